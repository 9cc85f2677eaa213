/*
 * Wraps android.util.Log under one shared tag and drops every call unless isDebug is true; i, w
 * and e add a level prefix to the message.
 */
package com.dalvonix.happynewyearwallpaper.util;

import android.util.Log;

public class AWLog {
	/**
	 * Off by default, so nothing is logged until some code sets this to true.
	 */
	public static boolean isDebug=false;
	private static final String tag="wallpaperlog";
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
