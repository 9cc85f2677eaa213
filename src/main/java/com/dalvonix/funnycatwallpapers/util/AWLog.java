/*
 * Static logging wrappers under one shared tag that print only while isDebug is true; i, w and e
 * add a level prefix to the message.
 */
package com.dalvonix.funnycatwallpapers.util;

import android.util.Log;

//日志输出
public  class AWLog {
	private static final String tag ="dalvonix";
	
	/**
	 * False by default, so every call is dropped until something sets it to true.
	 */
	public static boolean isDebug = false;
	
	public static void v(String msg){
		if(isDebug){
			Log.v(tag, msg);
		}
	}
	public static void i(String msg){
		if(isDebug){
			Log.i(tag, "i:"+msg);
		}
	}
	public static void w(String msg){
		if(isDebug){
			Log.w(tag, "w:"+msg);
		}
	}
	public static void e(String msg){
		if(isDebug){
			Log.e(tag, "err:"+msg);
		}
	}
	
	public static void d(String msg){
		if(isDebug){
			Log.d(tag, msg);
		}
	}
}
