/*
 * Answers two permission questions: whether this app's manifest requests a given permission, and
 * whether every permission in an array is currently granted.
 */
package com.sellatro.dexoraplayer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ListUtils;
import unnamed.MathUtils;
import unnamed.PackageFlags;

public final class PermissionHelper {

  /**
   * Reads requestedPermissions for this package and compares names with equals; a failed lookup,
   * null package info or empty list all give false.
   */
  public static boolean declaresPermission(Context context, String permission) {
    String[] requestedPermissions;
    try {
      PackageManager packageManager = context.getPackageManager();
      PackageInfo packageInfo;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // From API 33 the lookup flags come from PackageFlags.permissionFlags(); older levels pass
        // GET_PERMISSIONS.
        packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageFlags.permissionFlags());
      } else {
        packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
      }
      if (packageInfo != null) {
        requestedPermissions = packageInfo.requestedPermissions;
      } else {
        requestedPermissions = null;
      }
    } catch (Exception e) {
      requestedPermissions = null;
    }
    if (requestedPermissions != null && requestedPermissions.length != 0) {
      List list = ListUtils.asList(Arrays.copyOf(requestedPermissions, requestedPermissions.length));
      if (new ArrayList<>(list).contains(permission)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Stops at the first permission not granted; an empty array returns true.
   */
  public static boolean hasAllPermissions(Context context, String[] permissions) {
    for (String permission : permissions) {
      if (MathUtils.checkPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
