/*
 * Static logging wrappers that write under one shared tag. Every call is silent until isDebug is
 * set to true, and i, w and e add a short level prefix to the message.
 */
package com.dalvonix.christmastreepics.util;

import android.util.Log;

public class AWLog {
	private static final String tag = "dalvonix";
	public static boolean isDebug = false;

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
