/*
 * Wraps android.util.Log under one fixed tag and drops every message unless the static isDebug
 * flag is true; i, w and e add a level prefix, while v and d do not.
 */
package com.dalvonix.happybirthdayquoteswallpapers.util;

import android.util.Log;

public class AWLog {

	private static final String tag = "wpbox";
	public static boolean isDebug = false;

	public static void v(String desc) {
		if (isDebug) {
			Log.v(tag, desc);
		}
	}
	
	public static void i(String desc) {
		if (isDebug) {
			Log.i(tag, "i:" + desc);
		}
	}
	
	public static void w(String desc) {
		if (isDebug) {
			Log.w(tag, "w:" + desc);
		}
	}
	
	public static void e(String desc) {
		if (isDebug) {
			Log.e(tag, "err:" + desc);
		}
	}
	
	public static void d(String desc) {
		if (isDebug) {
			Log.d(tag, desc);
		}
	}
	
}
