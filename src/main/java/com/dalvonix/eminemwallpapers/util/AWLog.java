/*
 * Static logging wrappers that write under one tag only when isDebug is true; i, w and e add a
 * level prefix to the message.
 */
package com.dalvonix.eminemwallpapers.util;

import android.util.Log;

public class AWLog{
	private final static String tag="wallbox";
	/**
	 * Defaults to false, so every call is silent until some code sets it.
	 */
	public static boolean isDebug=false;
	public static void v(String msg) {
		if(isDebug){
			Log.v(tag, msg);
		}
		return;
	}
	public static void i(String msg) {
		if(isDebug){
			Log.i(tag, "i:"+msg);
		}
		return;
	}
	public static void w(String msg) {
		if(isDebug){
			Log.w(tag, "w:"+msg);
		}
		return;
	}
	public static void e(String msg) {
		if(isDebug){
			Log.e(tag, "err:"+msg);
		}
		return;
	}
	public static void d(String msg) {
		if(isDebug){
			Log.d(tag, msg);
		}
		return;
	}
}
