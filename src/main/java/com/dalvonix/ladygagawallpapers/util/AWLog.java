/*
 * Thin wrapper over android.util.Log with one fixed tag that drops every message unless the static
 * isDebug flag is true; i, w and e prefix the text with a level marker, while v and d pass it
 * unchanged.
 */
package com.dalvonix.ladygagawallpapers.util;

import android.util.Log;

public class AWLog {
    private final static String tag = "wpbox";
    /**
     * Public and mutable, so any caller can switch logging on at run time; it starts out false.
     */
    public static boolean isDebug = false;

    public static void v(String msg) {
        if (isDebug) {
            Log.v(tag, msg);
        }
    }

    public static void i(String msg) {
        if (isDebug) {
            Log.i(tag, "i:" + msg);
        }
    }

    public static void w(String msg) {
        if (isDebug) {
            Log.w(tag, "w:" + msg);
        }
    }

    public static void e(String msg) {
        if (isDebug) {
            Log.e(tag, "err:" + msg);
        }
    }

    public static void d(String msg) {
        if (isDebug) {
            Log.d(tag, msg);
        }
    }
}
