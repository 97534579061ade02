/*
 * Joins the given segments with a slash via TextUtils, returning at once when none are given.
 */
package com.sellatro.dexoraplayer;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static void joinPath(String... paths) {
            if (paths.length == 0) {
                return;
            }
            TextUtils.join("/", paths);
        }
    }
}
