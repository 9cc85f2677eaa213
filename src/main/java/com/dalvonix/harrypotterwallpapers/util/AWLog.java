/*
 * Wraps android.util.Log under one fixed tag and drops every message unless the shared isDebug
 * flag is set; info, warning and error messages get a short prefix.
 */
package com.dalvonix.harrypotterwallpapers.util;

import android.util.Log;

public class AWLog {
	/**
	 * False by default, so all five methods log nothing until some code sets this to true.
	 */
	public static boolean isDebug = false;

	private static final String tag = "wallpapers";

	public static void v(final String msg) {
		if (AWLog.isDebug) {
			Log.v(tag, msg);
		}
	}

	public static void i(final String msg) {
		if (AWLog.isDebug) {
			Log.i(tag, "i:" + msg);
		}
	}

	public static void w(final String msg) {
		if (AWLog.isDebug) {
			Log.w(tag, "w:" + msg);
		}
	}

	public static void e(final String msg) {
		if (AWLog.isDebug) {
			Log.e(tag, "err:" + msg);
		}
	}

	public static void d(final String msg) {
		if (AWLog.isDebug) {
			Log.d(tag, msg);
		}
	}
}
