/*
 * Wraps android.util.Log under one fixed tag and drops every message unless the shared static
 * isDebug flag is true. The i, w and e methods also prefix a short level marker to the text.
 */
package com.dalvonix.quoteswallpapers.util;

import android.util.Log;

/**
 * 日志类
 * 
 */

public class AWLog {
	private static final String tag = "dalvonix";

	/**
	 * Starts false, so nothing is logged until some caller sets it.
	 */
	public static boolean isDebug = false;

	// verbose
	public static void v(final String msg) {
		if (isDebug) {
			Log.v(tag, msg);
		}
	}

	// informational
	public static void i(final String msg) {
		if (isDebug) {
			Log.i(tag, "i:" + msg);
		}
	}

	// warning
	public static void w(final String msg) {
		if (isDebug) {
			Log.w(tag, "w:" + msg);
		}
	}

	// error
	public static void e(final String msg) {
		if (isDebug) {
			Log.e(tag, "err:" + msg);
		}

	}

	// for debug
	public static void d(final String msg) {
		if (isDebug) {
			Log.d(tag, msg);
		}
	}

}
