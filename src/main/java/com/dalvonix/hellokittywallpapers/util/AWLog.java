/*
 * Static logging wrappers over android.util.Log under one tag; every call is dropped unless
 * isDebug is true, and i, w and e prefix their message.
 */
package com.dalvonix.hellokittywallpapers.util;

import android.util.Log;

public class AWLog {

	private static final String tag = "dalvonix";
	/**
	 * Starts false, so nothing is logged until some code sets it.
	 */
	public static boolean isDebug = false;

	/**
	 * Verbose
	 */
	public static void v(String msg) {
		if (isDebug) {
			Log.v(tag, msg);
		}
	}

	/**
	 * Info
	 */
	public static void i(String msg) {
		if (isDebug) {
			Log.i(tag, "i:" + msg);
		}
	}

	/**
	 * Warning
	 */
	public static void w(String msg) {
		if (isDebug) {
			Log.w(tag, "w:" + msg);
		}
	}

	/**
	 * Error
	 */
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
