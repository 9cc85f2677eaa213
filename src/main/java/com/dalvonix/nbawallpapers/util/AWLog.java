/*
 * Static wrapper that writes to logcat under one tag, but only while isDebug is true; i, w and e
 * prefix the message with a short level marker.
 */
package com.dalvonix.nbawallpapers.util;

import android.util.Log;

/**
 * 控制log日志.<br>
 * 设置是否为debug模式.
 * 把日志打到lodcat里.
 */
public class AWLog {

	private static final String tag = "wallpapers";

	/**
	 * Starts false, so every method here is a no-op until some caller sets it to true.
	 */
	public static boolean isDebug = false;



	public static void v(String m) {
		if (isDebug)
			Log.v(tag, m);
	}

	public static void i(String m) {
		if (isDebug)
			Log.i(tag, "i:" + m);
	}

	public static void w(String m) {
		if (isDebug)
			Log.w(tag, "w:" + m);
	}

	public static void e(String m) {
		if (isDebug)
			Log.e(tag, "err:" + m);
	}

	public static void d(String m) {
		if (isDebug)
			Log.d(tag, m);
	}

}
