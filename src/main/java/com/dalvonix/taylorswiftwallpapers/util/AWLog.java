/*
 * Debug logging wrapper that writes every message under one tag, but only while the public static
 * isDebug is true, which is off by default. i, w and e add a level prefix to the message.
 */
package com.dalvonix.taylorswiftwallpapers.util;

import android.util.Log;

public class AWLog {
	private static final String tag = "dalvonix";
	public static boolean isDebug = false;

	public static void v(String message) {
		if (isDebug) {
			Log.v(tag, message);
		}
	}
	
	public static void i(String message){
		if(isDebug){
			Log.i(tag,"i:"+message);
		}
	}
	
	public static void w(String message){
		if(isDebug){
			Log.w(tag,"w:"+message);
		}
	}
	
	public static void e(String message){
		if(isDebug){
			Log.e(tag,"err:"+message);
		}
	}
	
	public static void d(String message){
		if(isDebug){
			Log.d(tag, message);
		}
	}
}
