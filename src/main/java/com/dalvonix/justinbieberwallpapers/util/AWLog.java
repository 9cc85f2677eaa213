/*
 * Debug logging that is silent until isDebug is set true, writing every message under one shared
 * tag; the i, w and e variants add a short prefix.
 */
package com.dalvonix.justinbieberwallpapers.util;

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
