/*
 * Static logging helpers that write to android.util.Log under one shared tag. They log only while
 * the global isDebug switch is on, and i, w and e prefix their level to the message.
 */
package com.dalvonix.christmasfatherpics.util;

import android.util.Log;

public class AWLog {

	/**
	 * False at start, so every call here does nothing until some code sets it to true.
	 */
	public static boolean isDebug=false;
	private static final String tag="wallpapers";
	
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
