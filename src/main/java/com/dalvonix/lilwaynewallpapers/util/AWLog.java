/*
 * Static logging helpers that forward to android.util.Log only while isDebug is true.
 */
package com.dalvonix.lilwaynewallpapers.util;

import android.util.Log;

/**
 * Wrapper around android.util.Log that writes every message under the tag "dalvonix".
 */
public class AWLog {
	/**
	 * Defaults to false, so every helper is silent until something sets this flag.
	 */
	public static boolean isDebug = false;
	private final static String tag = "dalvonix";
	
	
	public static void v(String msg){
		if (isDebug)
			Log.v(tag, msg);
	}
	
	/**
	 * i, w and e prefix the message with a level marker; v and d pass it unchanged.
	 */
	public static void i(String msg){
		if (isDebug)
			Log.i(tag, "i:" +msg);
	}
	
	public static void w(String msg){
		if (isDebug)
			Log.w(tag, "w:" +msg);
	}
	
	public static void e(String msg){
		if (isDebug)
			Log.e(tag, "err:" +msg);
	}
	
	public static void d(String msg){
		if (isDebug)
			Log.d(tag, msg);
	}

}
