/*
 * Shows a feedback web page in a WebView with JavaScript enabled, passing app and device details
 * as query parameters. onCreate calls initParameter to fill appid, os_lang, os and agent from the
 * package, default locale, build and display, then addUrl appends those fields and static
 * DalvonixApp values to the base url. addUrl relies on that order: called first, it would send the
 * default appid, an empty lang and the text null for agent and os.
 */
package com.dalvonix.carwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.carwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	WebView feedbackview;
	/**
	 * The base address already has a query, so every parameter is appended with "&".
	 */
	private String url = "https://feedback.example/?r=feedback/home";

	private String agent;
	private String os;
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private DalvonixApp myApp;

	private static final String key = "YOUR_FEEDBACK_KEY";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) getApplication();

		this.setContentView(R.layout.feedback);

		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);

		initParameter();

		feedbackview.loadUrl(addUrl());

	}

	private String addUrl() {

		StringBuffer sUrl = new StringBuffer(url);
		// The app name gets the same 4P_ prefix and A suffix as the start of agent.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");// APP
		sUrl.append("&appid=").append(appid);// Package Name
		sUrl.append("&v=").append(DalvonixApp.VERSION);// 版本号
		sUrl.append("&lang=").append(os_lang);

		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);// key
		sUrl.append("&agent=").append(agent);// 客户端信息
		sUrl.append("&os=").append(os);// 客户端信息

		// the key is masked in the log output
		AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}

	private void initParameter() {
		// 包名
		this.appid = this.getPackageName();

		// 系统语言
		Locale locale = Locale.getDefault(); // 系统语言

		this.os_lang = locale.getLanguage();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();

		// For example MODEL X1, SDK 19 and RELEASE 4.4 give X1_19_4.4.
		this.os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK
				+ "_" + android.os.Build.VERSION.RELEASE;

		// Builds 4P_<name>A/<version>(Android <release>; <model> <sdk>; <deviceid>;
		// <width>x<height>; <lang>).
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append(
				"/").append(DalvonixApp.VERSION);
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
