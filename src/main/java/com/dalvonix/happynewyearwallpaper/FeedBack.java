/*
 * Shows a feedback web page in a WebView and passes device and app details to it as query
 * parameters. onCreate calls initParameter first to fill the language, OS and agent fields, then
 * addUrl joins them into the URL that is loaded.
 */
package com.dalvonix.happynewyearwallpaper;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.happynewyearwallpaper.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	/**
	 * The base URL already holds a query string, so addUrl starts every added parameter with "&".
	 */
	private String url = "https://feedback.example/?r=feedback/home";
	private String appid = "com.example.feedback";
	private String os_lang = "";
	private String os;

	private String agent;

	private DalvonixApp myApp;

	private static final String key = "YOUR_FEEDBACK_KEY";

	WebView feedbackview;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) getApplication();
		setContentView(R.layout.feedback);

		feedbackview = (WebView) this.findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		// This must run before addUrl, which reads os_lang, os and agent; otherwise they would be
		// sent as "" or null.
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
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
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) this.getSystemService("window");
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// For example, a device with model X, SDK 10 and release 2.3.3 gives "X_10_2.3.3".
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		// Builds a user-agent-style string such as "4P_<APPNAME>A/<VERSION>(Android 2.3.3; X 10;
		// <DEVICEID>; 480x800; en)", with the width written before the height.
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/").append(
				DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(
				Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append(
				"; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}

}
