/*
 * Shows a feedback web page in a WebView with JavaScript enabled, passing app and device details
 * as query parameters. onCreate must call initParameter before addUrl, because addUrl reads appid,
 * os_lang, os and agent. If the order is reversed, os and agent are appended as the text "null".
 */
package com.dalvonix.mileycyruswallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.mileycyruswallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	WebView feedbackview;
	private String url = "https://support.example/?r=feedback/home";
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private static final String key = "FEEDBACK_API_KEY";
	private String os;
	private String agent;
	private DalvonixApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp)getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	/**
	 * The base url already holds a "?", so every parameter is joined with "&". The log line prints
	 * the base url, not the built one.
	 */
	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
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

		// This overrides the field's initial appid with the package name, so the initial value is
		// never sent.
		appid = getPackageName();
		os_lang = Locale.getDefault().getLanguage();

		WindowManager WM = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = WM.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();

		// For example, MODEL "Pixel", SDK "30" and RELEASE "11" give "Pixel_30_11".
		os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;

		// The result looks like "4P_<APPNAME>A/<VERSION>(Android 11; Pixel 30; <DEVICEID>;
		// 1080x1920; en)". Width comes before height, and there is no space before "(".
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME+"A");
		sb.append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ")
				.append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ")
				.append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();

	}

}
