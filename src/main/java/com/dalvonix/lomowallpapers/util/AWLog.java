/*
 * Thin wrappers over android.util.Log under one tag that print nothing unless isDebug is set true,
 * which it is not by default. i, w and e prefix the message with its level.
 */
package com.dalvonix.lomowallpapers.util;

import android.util.Log;

public class AWLog {
	public static boolean isDebug = false;
	private static final String tag = "wallpapers";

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
