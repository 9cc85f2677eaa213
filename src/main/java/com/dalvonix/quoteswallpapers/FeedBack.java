/*
 * Shows a feedback web page in a JavaScript-enabled WebView, passing app and device details as
 * query parameters. onCreate must call initParameter before addUrl, because the URL reads the
 * os_lang, os and agent fields that initParameter fills.
 */
package com.dalvonix.quoteswallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.quoteswallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	private DalvonixApp myApp;
	/**
	 * This default is replaced by the package name in initParameter.
	 */
	private String appid = "com.dalvonix.feedback";
	private String os;
	private String os_lang = "";
	private String agent;

	private String url = "https://feedback.example/?r=feedback/home";
	private static final String key = "YOUR_FEEDBACK_KEY";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) getApplication();
		setContentView(R.layout.feedback);
		feedbackview=(WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());

	}
	

	WebView feedbackview;

	
	private String addUrl()
	{
		// The base url already carries a query, so every parameter is appended with a leading &.
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_" + DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		// The key is replaced with asterisks in the log, while the returned URL keeps it.
		AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}
	
	private void initParameter()
	{
		appid = getPackageName();
		/* 系统语言 */
		Locale l = Locale.getDefault();
		os_lang = l.getLanguage();

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Model, SDK level and release are joined with underscores, so model X on SDK 30, release
		// 11 gives "X_30_11".
		os = Build.MODEL
				+ "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;

		StringBuffer sb = new StringBuffer();

		// Builds a user-agent style string: app name and version, then Android release, model,
		// SDK, device id, screen width x height, and language in parentheses.
		sb.append("4P_" + DalvonixApp.APPNAME+"A").append("/" + DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");

		agent = sb.toString();
	}
}
