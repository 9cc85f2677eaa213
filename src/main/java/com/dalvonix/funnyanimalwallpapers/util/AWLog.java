/*
 * Thin wrapper over android.util.Log that writes under the tag "wallpapers" only while isDebug is
 * true. i, w and e prefix the message with "i:", "w:" and "err:", while v and d pass it through
 * unchanged.
 */
package com.dalvonix.funnyanimalwallpapers.util;

import android.util.Log;

public class AWLog {
    /**
     * Public, static and false by default, so every call here is a no-op until some code sets it
     * to true.
     */
    public static boolean isDebug = false;
    private static final String tag = "wallpapers";
    
    public static void v(String message){
        if (isDebug) {
            Log.v(tag, message);
        }
    }

    public static void i(String message) {
        if (isDebug) {
            Log.i(tag, "i:" + message);
        }
    }

    public static void w(String message) {
        if (isDebug) {
            Log.w(tag, "w:" + message);
        }
    }

    public static void e(String message) {
        if (isDebug) {
            Log.e(tag, "err:" + message);
        }
    }
    
    public static void d(String message){
        if (isDebug) {
            Log.d(tag, message);
        }
    }
}
