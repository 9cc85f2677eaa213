/*
 * Wraps android.util.Log under one fixed tag. Every method drops its message unless the static
 * isDebug flag is set, and that flag starts false. i, w and e prefix a level marker to the text.
 */
package com.dalvonix.abstracthzwallpapers.util;

import android.util.Log;

public class AWLog {
	public static boolean isDebug=false; 
	private static final String tag="wallapp";
	public  static void v(String msg){
		if(isDebug){
			Log.v(tag, msg);
		}
	}	
	public static void i(String msg){
		if(isDebug){
			Log.i(tag, "i:"+msg);
		}
	}
	public  static void w(String msg){
		if(isDebug){
			Log.w(tag, "w:"+msg);
		}
	}
	public  static void e(String msg){
		if(isDebug){
			Log.e(tag, "err:"+msg);
		}
	}
	public  static void d(String msg){
		if(isDebug){
			Log.d(tag, msg);
		}
	}
}
