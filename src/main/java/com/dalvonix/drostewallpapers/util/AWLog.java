/*
 * Wraps android.util.Log under one fixed tag and drops every call unless the static isDebug flag
 * is set; i, w and e also prefix the message to mark its level.
 */
package com.dalvonix.drostewallpapers.util;

import android.util.Log;

/**
 * Logger facade for android development
 */
public class AWLog {
	private static final String tag = "dalvonix";
    
    /**
     * Off by default, so nothing is logged until something sets it to true.
     */
    public static boolean isDebug = false;

    public static void v(String message) {
        if(isDebug)
        	Log.v(tag, message);
    }

    public static void i(String message) {
        if(isDebug)
        	Log.i(tag , "i:"+ message);
    }

    public static void w(String message) {
    	if(isDebug)
    		Log.w(tag, "w:" + message);
    }

    public static void e(String message) {
    	if(isDebug)
    		Log.e(tag, "err:" + message);
    }

    public static void d(String message) {
    	if(isDebug)
    		Log.d(tag, message);
    }
}
