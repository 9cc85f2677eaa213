/*
 * Wraps android.util.Log under one fixed tag and writes only while the static isDebug switch is
 * on. The i, w and e methods prefix the text with its level, while v and d pass it unchanged.
 */
package com.dalvonix.coolcolorwallpapers.util;

import android.util.Log;

public class AWLog {

    private static final String tag = "wallbox";

    /**
     * Public, static and false by default, so every call below is silent until some code sets it
     * to true.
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
