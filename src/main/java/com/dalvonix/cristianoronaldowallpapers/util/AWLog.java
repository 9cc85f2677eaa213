/*
 * Writes to android.util.Log under one fixed tag, but only while the static isDebug flag is true.
 * The flag starts false, so every call is a no-op until code sets it. Info, warn and error
 * messages get a short prefix; verbose and debug do not.
 */
package com.dalvonix.cristianoronaldowallpapers.util;

import android.util.Log;

public class AWLog {

	final private static String tag = "dalvonix";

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
