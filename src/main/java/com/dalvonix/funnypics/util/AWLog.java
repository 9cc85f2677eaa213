/*
 * Wraps android.util.Log with one fixed tag and a global switch: every method drops its message
 * unless isDebug is true, and i, w and e prefix the text with a level marker.
 */
package com.dalvonix.funnypics.util;

import android.util.Log;

public class AWLog {

	private static final String tag="dalvonix";
	/**
	 * False by default, so nothing is logged until some code sets this to true.
	 */
	public static boolean isDebug=false;

	public static void v(String content) {
		if (isDebug)
			Log.v(tag, content);
	}

	public static void i(String content) {
		if (isDebug)
			Log.i(tag, "i:"+content);
	}

	public static void w(String content) {
		if (isDebug)
			Log.w(tag, "w:"+content);
	}

	public static void e(String content) {
		if (isDebug)
			Log.e(tag, "err:"+content);
	}

	public static void d(String content) {
		if (isDebug)
			Log.d(tag, content);
	}

}
