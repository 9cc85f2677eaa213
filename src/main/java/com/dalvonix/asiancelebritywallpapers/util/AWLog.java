/*
 * Thin wrappers over android.util.Log under one tag; each writes only while isDebug is true and
 * adds a prefix for the info, warning and error levels.
 */
package com.dalvonix.asiancelebritywallpapers.util;

import android.util.Log;

/**
 * 日志管理
 * 
 */
public class AWLog {
	private final static String tag = "wallapp";

	public static boolean isDebug = false;

	public static void v(String msg) {
		if (isDebug)
			Log.v(tag, msg);
	}

	public static void i(String msg) {
		if (isDebug)
			Log.i(tag, "i:" + msg);
	}

	public static void w(String msg) {
		if (isDebug)
			Log.w(tag, "w:" + msg);
	}

	public static void e(String msg) {
		if (isDebug)
			Log.e(tag, "err:" + msg);
	}

	public static void d(String msg) {
		if (isDebug)
			Log.d(tag, msg);
	}

}
