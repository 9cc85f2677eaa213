/*
 * Gates android.util.Log calls under one tag behind the static isDebug flag; i, w and e prefix
 * their level to the text, while v and d do not.
 */
package com.dalvonix.taylorlautnerwallpapers.util;

import android.util.Log;

public class AWLog {
    private static final String tag = "wpbox";
    /**
     * False by default, so nothing is logged until some code sets it.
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
