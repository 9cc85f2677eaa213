/*
 * Static logging wrappers that write under one fixed tag and only while isDebug is true. The i, w
 * and e methods prefix the message with a level marker; v and d log it as given.
 */
package com.dalvonix.funnyquotespics.util;

import android.util.Log;

/**
 * This is Log.d(), Log.i() do Log print of tool
 */
public class AWLog {
	private static final String tag = "dalvonix";

	/**
	 * False by default, so every method stays silent until some caller sets this flag.
	 */
	public static boolean isDebug = false;

	public static void v(String log) {
		if (isDebug) {
			Log.v(tag, log);
		}
	}

	public static void i(String log) {
		if (isDebug) {
			Log.i(tag, "i:" + log);
		}
	}

	public static void w(String log) {
		if (isDebug) {
			Log.w(tag, "w:" + log);
		}
	}
	public static void e(String log) {
		if (isDebug) {
			Log.e(tag, "err:" + log);
		}
	}
	public static void d(String log) {
		if (isDebug) {
			Log.d(tag, log);
		}
	}
}
