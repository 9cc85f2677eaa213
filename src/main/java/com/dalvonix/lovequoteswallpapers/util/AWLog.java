package com.dalvonix.lovequoteswallpapers.util;

import android.util.Log;

/**
 * Every method here does nothing unless isDebug is true; all output uses the "dalvonix" tag.
 */
public class AWLog {
	private static final String tag = "dalvonix";
	
	/**
	 * Off by default, so release builds log nothing unless this is switched on at runtime.
	 */
	public static boolean isDebug = false;
	public static void v(String msg){
		if(isDebug) {Log.v(tag, msg);}
	}

	public  static void i(String msg){
		if(isDebug) {Log.i(tag, "i:" + msg);}
	}
	
	public  static void w(String msg){
		if(isDebug) {Log.w(tag, "w:" + msg);}
	}
	
	public  static void e(String msg){
		if(isDebug) {Log.e(tag, "err:" + msg);}
	}
	
	public  static void d(String msg){
		if(isDebug) {Log.d(tag, msg);}
	}
	
}
