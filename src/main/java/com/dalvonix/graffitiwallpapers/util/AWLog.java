/*
 * Logs under one shared tag, with i, w and e adding a level prefix; every method stays silent
 * unless the static isDebug flag, false by default, is set.
 */
package com.dalvonix.graffitiwallpapers.util;

import android.util.Log;

public class AWLog {
	public static boolean isDebug = false;
	private static final String tag = "dalvonix";
	
	public static void v(String s){
		if(isDebug)
			Log.v(tag, s);
	}
	public static void i(String s){
		if(isDebug)
			Log.i(tag, "i:"+s);
	}
	public static void w(String s){
		if(isDebug)
			Log.w(tag, "w:"+s);
	}
	public static void e(String s){
		if(isDebug)
			Log.e(tag, "err:"+s);
	}
	public static void d(String s){
		if(isDebug)
			Log.d(tag, s);
	}
}
