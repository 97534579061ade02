/*
 * Joins the given segments with a slash via TextUtils, returning an empty string at once when none are given.
 */
package com.sellatro.dexoraplayer;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static String joinPath(String... paths) {
            if (paths.length == 0) {
                return "";
            }
            return TextUtils.join("/", paths);
        }
    }
}
