/*
 * Static logging wrappers that write under one fixed tag, and only while isDebug is true; i, w and
 * e prefix the message with their level, while v and d pass it unchanged.
 */
package com.dalvonix.dogwallpapers.util;

import android.util.Log;

public class AWLog {

	/**
	 * False by default, so every call here is silent until some code sets it true.
	 */
	public static boolean isDebug = false;
	private static final String tag = "wallpaperapp";
	
	
	public static void v(String msg) {
		if (isDebug)
			Log.v(tag, msg);

	}

	public static void i(String msg) {
		if (isDebug)
			Log.i(tag,"i:"+msg);

	}

	public static void w(String msg) {
		if (isDebug)
			Log.w(tag,"w:"+msg);

	}

	public static void e(String msg) {
		if (isDebug)
		Log.e(tag,"err:"+msg);

	}

	public static void d(String msg) {
		if (isDebug)
			Log.d(tag, msg);

	}

	

}
