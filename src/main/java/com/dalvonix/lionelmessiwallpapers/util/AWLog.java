package com.dalvonix.lionelmessiwallpapers.util;

import android.util.Log;

public class AWLog {
	/**
	 * All output is dropped unless isDebug is set, and every entry uses the "dalvonix" tag.
	 */
	public static boolean isDebug=false;
	private static final String tag="dalvonix";
	
	public static void v(String msg){
		if(isDebug)
			Log.v(tag, msg);
	}
	
	public static void i(String msg){
		if(isDebug)
			Log.i(tag, "i:"+msg);
	}
	
	public static void w(String msg){
		if(isDebug)
			Log.w(tag, "w:"+msg);
	}
	
	public static void e(String msg){
		if(isDebug)
			Log.e(tag, "err:"+msg);
	}
	
	public static void d(String msg){
		if(isDebug)
			Log.d(tag, msg);
	}
}
