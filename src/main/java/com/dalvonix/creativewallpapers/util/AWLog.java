/*
 * Wraps android.util.Log under one fixed tag and drops every message unless the shared isDebug
 * switch is on; i, w and e add a level prefix to the text, while v and d pass it unchanged.
 */
package com.dalvonix.creativewallpapers.util;

import android.util.Log;

public class AWLog {
	private static final String tag = "wallapp";
	/**
	 * Starts false, so nothing is logged until some caller sets it to true.
	 */
	public static boolean isDebug = false;
	
	public static void v(String str){
	  if(isDebug){
		  Log.v(tag, str);
	  }
	}
	
	public static void i(String str){
		if(isDebug){
			Log.i(tag, "i:"+str);
		}
	}
	
	public static void w(String str){
		if(isDebug){
			Log.w(tag, "w:"+str);
		}
	}
	
	public static void e(String str){
      if(isDebug){
        Log.e(tag, "err:"+str);
      }
    }
	
	public static void d(String str){
	  if(isDebug){
	    Log.d(tag, str);
	  }
	}
}
