/*
 * Static logging wrappers that pass messages to android.util.Log under one fixed tag, and only
 * while isDebug is true; i, w and e add a short level prefix to the text.
 */
package com.dalvonix.michaeljacksonwallpapers.util;

import android.util.Log;

public class AWLog {
private static final String tag = "dalvonix";
	
	/**
	 * False by default, so every logging call here does nothing until something sets this to true.
	 */
	public static boolean isDebug = false;

	public AWLog() {

	}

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
