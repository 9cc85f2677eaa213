/*
 * Static logging wrapper that writes every message under one fixed tag, but only while the shared
 * isDebug flag is true; i, w and e also prefix the level to the text.
 */
package com.dalvonix.disneywallpapers.util;

import android.util.Log;

public class AWLog {
	private static final String tag = "wallbox";

	/**
	 * False by default, so every call is silently dropped until some code sets it to true.
	 */
	public static boolean isDebug = false;

	public static void v(String message) {
		if (isDebug) {
			Log.v(tag, message);
		}
	}
	public static void i(String message) {
		if (isDebug) {
			Log.i(tag, "i:"+message);
		}
	}
	public static void w(String message) {
		if (isDebug) {
			Log.w(tag, "w:"+message);
		}
	}
	public static void e(String message) {
		if (isDebug) {
			Log.e(tag, "err:" +message);
		}
	}
	public static void d(String message) {
		if (isDebug) {
			Log.d(tag, message);
		}
	}
}
