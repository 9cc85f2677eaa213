/*
 * Writes log lines under one fixed tag through android.util.Log, but only while isDebug is true;
 * i, w and e put a level prefix on the message.
 */
package com.dalvonix.twilightwallpapers.util;

import android.util.Log;

public class AWLog {
	
	/**
	 * Starts false, so every method here does nothing until some code sets it to true.
	 */
	public static boolean isDebug = false;
	
	private static final String tag = "wallbox";
	
	public static void v(String msg){
        if(isDebug){
        	Log.v(tag, msg);
        }
	}
	
	public static void i(String msg){
        if(isDebug){
        	Log.i(tag, "i:" + msg);
        }
	}
	
	public static void w(String msg){
        if(isDebug){
        	Log.w(tag, "w:" + msg);
        }
	}
	
	public static void e(String msg){
		if(isDebug){
	       	Log.e(tag, "err:" + msg);
	    }
	}
	
	public static void d(String msg){
		if(isDebug){
	       	Log.d(tag, msg);
	    }
	}
}
