package com.dalvonix.meganfoxwallpapers.util;

import android.util.Log;

/**
 * 一个用于log的封装或扩展类
 */
public class AWLog {
	/**
	 * debug的标签
	 */
	private static final String tag = "wallbox";

	/**
	 * Every method below drops its message unless this is set to true. It defaults to false, so
	 * nothing is logged by default.
	 */
	public static boolean isDebug = false;

	/**
	 * 输出verbose级别 的log
	 * 
	 * @param message
	 */
	public static void v(String message) {
		if (isDebug) {
			Log.v(tag, message);
		}
	}

	/**
	 * 输出info级别 的log
	 * 
	 * @param message
	 */
	public static void i(String message) {
		if (isDebug) {
			// i, w and e prefix the level to the message. v and d pass it through unchanged.
			Log.i(tag, "i:" + message);
		}
	}

	/**
	 * 输出warn级别 的log
	 * 
	 * @param message
	 */
	public static void w(String message) {
		if (isDebug) {
			Log.w(tag, "w:" + message);
		}
	}

	/**
	 * 输出错误级别 的log
	 * 
	 * @param message
	 */
	public static void e(String message) {
		if (isDebug) {
			Log.e(tag, "err:" + message);
		}
	}

	/**
	 * 输出调试级别 的log
	 * 
	 * @param message
	 */
	public static void d(String message) {
		if (isDebug) {
			Log.d(tag, message);
		}
	}

}
