/*
 * Wraps android.util.Log under one fixed tag and drops every message while isDebug is false; i, w
 * and e add a level prefix to the text.
 */
package com.dalvonix.nflwallpapers.util;

import android.util.Log;

public class AWLog {
	private static final String tag = "dalvonix";
	/**
	 * Starts false, so nothing is logged until a caller sets it.
	 */
	public static boolean isDebug = false;
	public static void v(String msg) {
		if(isDebug)Log.v(tag, msg);
	}
	public static void i(String msg) {
		if(isDebug)Log.i(tag, "i:"+msg);
	}
	public static void w(String msg) {
		if(isDebug)Log.w(tag, "w:"+msg);
	}
	public static void e(String msg) {
		if(isDebug)Log.e(tag, "err:"+msg);
	}
	public static void d(String msg) {
		if(isDebug)Log.d(tag, msg);
	}
}
