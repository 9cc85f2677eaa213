/*
 * Opens a feedback web page in a WebView with JavaScript enabled, passing app and device details
 * as query parameters. onCreate calls initParameter before addUrl because addUrl reads the
 * language, agent and OS strings that initParameter fills. The static DalvonixApp values APPNAME,
 * VERSION and DEVICEID are read as they stand, so they should already be set by the application's
 * onCreate.
 */
package com.dalvonix.asiancelebritywallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.asiancelebritywallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	WebView feedbackview;
	/**
	 * The base address already has a query part, which is why every parameter is appended with
	 * "&".
	 */
	private String url = "https://feedback.example/?r=feedback/home";
	/**
	 * This default is replaced by the package name in initParameter.
	 */
	private String appid = "com.dalvonix.feedback";
	private static final String key = DalvonixApp.FEEDBACK_KEY;
	private String os_lang = "";
	private DalvonixApp myApp;
	private String agent;
	private String os;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) this.getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		// For example, APPNAME "WallpaperBox" gives app=4P_WallpaperBoxA.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);

		AWLog.i("feedback url:" + sUrl.toString());

		return sUrl.toString();
	}

	private void initParameter() {
		appid = getPackageName();
		
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// This is the real display size, unlike the fixed DW and DH targets.
		int dh = d.getHeight();
		int dw = d.getWidth();
		os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// Same format as DalvonixApp.AGENT, but uses the real display size and leaves out the
		// wallpaper dimensions.
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/").append(DalvonixApp.VERSION);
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
