/*
 * Shows a feedback web page in a WebView with JavaScript enabled, loading a URL whose query string
 * carries app and device details. onCreate must call initParameter before addUrl, because addUrl
 * reads the package id, language, agent and os strings that initParameter fills in. Without that
 * order, agent and os would be appended as "null".
 */
package com.dalvonix.meganfoxwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.meganfoxwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	WebView feedbackview;
	/**
	 * The base URL already has a query, so every parameter is appended with "&".
	 */
	private String url = "https://feedback.example/?r=feedback/home";
	private DalvonixApp myApp;
	private String agent;
	private String os;
	/**
	 * Replaced by the package name in initParameter before the URL is built.
	 */
	private String appid = "com.dalvonix.feedback";
	private final static String key = "YOUR_FEEDBACK_KEY";
	private String os_lang = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	private String addUrl() {

		StringBuffer sUrl = new StringBuffer(url);
		// The app name gets the same prefix and "A" suffix that initParameter puts at the start of
		// the agent string.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		// The key is masked before the URL is logged.
		AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}

	private void initParameter() {
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Joins model, SDK level and release with underscores.
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/")
				.append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append(
				"; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// Records the default display's width and height in pixels, for example "480x800".
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
}
