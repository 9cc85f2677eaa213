/*
 * Wraps android.util.Log under one fixed tag and drops every message unless isDebug is on. i, w
 * and e prefix their text, while v and d pass it through as is.
 */
package com.dalvonix.catwallpapers.util;

import android.util.Log;

/**
 * The Class AWLog
 */

public class AWLog {
	private static final String tag = "dalvonix";
	/**
	 * Starts false, so nothing is logged until some caller sets it to true.
	 */
	public static boolean isDebug = false;

	public static void v(String o) {
		if (isDebug) {
			Log.v(tag, o);
		}
	}

	public static void i(String o) {
		if (isDebug) {
			Log.i(tag, "i:" + o);
		}
	}

	public static void w(String o) {
		if (isDebug) {
			Log.w(tag, "w:" + o);
		}
	}

	public static void e(String o) {
		if (isDebug) {
			Log.e(tag, "err:" + o);
		}
	}

	public static void d(String o) {
		if (isDebug) {
			Log.d(tag, o);
		}
	}

}
