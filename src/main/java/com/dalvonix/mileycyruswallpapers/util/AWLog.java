/*
 * Wraps android.util.Log under the single tag "wallbox", prefixing i, w and e messages with a
 * level marker while v and d pass text unchanged.
 */
package com.dalvonix.mileycyruswallpapers.util;

import android.util.Log;

/**
 * Logging helpers that only write when isDebug is set.
 */
public class AWLog {
	/**
	 * Public and mutable, so any caller can turn all five helpers on at runtime.
	 */
	public  static boolean isDebug = false;
	private final static String tag = "wallbox";
	public static void v(String str){
		if(isDebug) Log.v(tag, str);
	}
	public static void i(String str){
		if(isDebug) Log.i(tag, "i:"+str);
	}
	public static void w(String str){
		if(isDebug) Log.w(tag, "w:"+str);
	}
	public static void e(String str){
		if(isDebug) Log.e(tag, "err:"+str);
	}
	public static void d(String str){
		if(isDebug) Log.d(tag,str);
	}
}
