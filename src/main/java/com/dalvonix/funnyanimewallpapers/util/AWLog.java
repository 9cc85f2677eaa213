package com.dalvonix.funnyanimewallpapers.util;

import android.util.Log;

public class AWLog {
	private static final String tag = "wallpaperlog";
	
	/**
	 * Off by default: every method below returns without logging until this is set to true.
	 */
	public static boolean isDebug=false;
	
	/**
	 * 显示所有的系统运行信息
	 * @param msg
	 */
	public static void v(String msg) {
		if(!isDebug){return;}
		Log.v(tag, msg);
	}
	/**
	 * 系统正常的运行结果 ,前面加需要excute 正常的提示信息
	 * @param msg
	 */
	public static void i(String msg) {
		if(!isDebug){return;}
		// i, w and e prefix the message with its level; v and d log it as is.
		Log.i(tag, "i:" + msg);
	}
	/**
	 * 格式不规范的运行（存在的潜在危害）
	 * @param msg
	 */
	public static void w(String msg) {
		if(!isDebug){return;}
		Log.w(tag, "w:" + msg);
	}
	/**
	 * 运行中出现的错误信息
	 * @param msg
	 */
	public static void e(String msg) {
		if(!isDebug){return;}
		Log.e(tag, "err:" + msg);
	}
	
	
	/**
	 * 调试信息
	 * @param msg
	 */
	public static void d(String msg) {
		if(!isDebug){return;}
		Log.d(tag, msg);
	}
}
