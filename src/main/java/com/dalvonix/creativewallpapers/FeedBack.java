/*
 * Shows a feedback web page in a JavaScript-enabled WebView, identifying the app and device
 * through the query string. onCreate fills the language, OS and agent fields in initParameter
 * first and only then builds the URL in addUrl. In the other order, the OS and agent parameters
 * would read "null" and the language would be empty.
 */
package com.dalvonix.creativewallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.creativewallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	WebView feedbackview;

	private String url = "https://feedback.example/?r=feedback/home";
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private String os;
	private String agent;
	private static final String key = "YOUR_FEEDBACK_KEY";
	private DalvonixApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp=(DalvonixApp) getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	/**
	 * The base URL already holds a query, so every parameter is appended with a leading "&".
	 */
	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_")
				.append(DalvonixApp.APPNAME).append("A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		AWLog.i("feedback url:" + url);
		return sUrl.toString();
	}

	private void initParameter() {
		// appid is replaced by the package name, so the field's initial value is never sent.
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager display = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		int dh = display.getDefaultDisplay().getHeight();
		int dw = display.getDefaultDisplay().getWidth();
		os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;
		// agent follows the pattern 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <device id>; <width>x<height>; <language>).
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME).append("A").append("/")
				.append(DalvonixApp.VERSION);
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
