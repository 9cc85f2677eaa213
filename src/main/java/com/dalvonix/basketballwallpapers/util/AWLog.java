/*
 * Sends log messages under one fixed tag, dropping each one unless the shared isDebug flag is set;
 * i, w and e also add a level prefix to the text.
 */
package com.dalvonix.basketballwallpapers.util;

import android.util.Log;

public class AWLog {
	private static final String tag = "dalvonix";
	/**
	 * False by default, so nothing is logged until some code sets it to true.
	 */
	public static boolean isDebug = false;

	public static void v(String tag1) {
		if (isDebug) {
			Log.v(tag, tag1);
		}
	}

	public static void i(String tag1) {
		if (isDebug) {
			Log.i(tag, "i:" + tag1);
		}
	}

	public static void w(String tag1) {
		if (isDebug) {
			Log.w(tag, "w:" + tag1);
		}
	}

	public static void e(String tag1) {
		if (isDebug) {
			Log.e(tag, "err:" + tag1);
		}
	}

	public static void d(String tag1) {
		if (isDebug) {
			Log.d(tag, tag1);
		}
	}

}
