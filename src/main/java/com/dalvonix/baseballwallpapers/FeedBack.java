/*
 * Shows a feedback web page in a WebView with JavaScript enabled, loading a URL whose query string
 * carries app, version, language, device and display details. onCreate must run initParameter
 * before addUrl, because addUrl reads appid, os_lang, agent and os, and initParameter is what
 * fills them.
 */
package com.dalvonix.baseballwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.baseballwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	WebView feedbackview;
	// url
	private String url = "https://feedback.example/?r=feedback/home";
	// 软件标识
	private String appid = "YOUR_FEEDBACK_APP_ID";
	// 语言参数
	private String os_lang = "";
	// 系统信息
	private String agent;
	// 系统标识
	private String os;
	private DalvonixApp  myApp;//程序引用

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp)getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		// JavaScript is switched on before the page loads, so scripts on the feedback page can
		// run.
		feedbackview.getSettings().setJavaScriptEnabled(true);
		// 初始化参数
		initParameter();
		// 加载反馈页面
		feedbackview.loadUrl(addUrl());
	}

	private static final String key = "YOUR_FEEDBACK_KEY";

	/**
	 * 拼接地址
	 */
	private String addUrl() {
		// Parameters are appended in a fixed order after the base URL, which already has a query
		// string, so each one starts with "&".
		StringBuffer sUrl = new StringBuffer(url);
		// 软件标识
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");
		// app id
		sUrl.append("&appid=").append(appid);
		// 软件版本
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		// 语言
		sUrl.append("&lang=").append(os_lang);
		// device id
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		// key
		sUrl.append("&key=").append(key);
		// agent
		sUrl.append("&agent=").append(agent);
		// os
		sUrl.append("&os=").append(os);
		// 日志中隐藏key
		AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));
		return sUrl.toString();

	}

	/**
	 * 初始化各项参数
	 */
	private void initParameter() {
		// The package name replaces the field's initial appid, so that initial value never reaches
		// the URL.
		appid = getPackageName();
		Locale locale = Locale.getDefault();
		// 语言
		os_lang = locale.getLanguage();
		// 获取宽高
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Display size in pixels, written into agent as width x height, for example 480x800.
		int dh = d.getHeight();
		int dw = d.getWidth();
		// 系统标识
		os = android.os.Build.MODEL + "_"
				+ android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;
		// 拼接agent
		StringBuffer sb = new StringBuffer();
		// 软件标识
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/")
				.append(DalvonixApp.VERSION);
		// Agent takes the form "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <deviceid>; <w>x<h>; <lang>)", while os is "<model>_<sdk>_<release>".
		sb.append("(").append("Android").append(" ").append(
				android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(
				android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}

}
