/*
 * Shows a feedback web page in a WebView with JavaScript enabled, passing app and device details
 * as query parameters. onCreate must call initParameter before addUrl, because addUrl reads the
 * fields it fills. Loading first would send an empty lang, the default appid, and "null" for agent
 * and os.
 */
package com.dalvonix.ladygagawallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvonix.ladygagawallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	WebView feedbackview;

	private DalvonixApp myApp;

	private String url = "https://feedback.example/?r=feedback/home";
	/**
	 * Replaced with the package name in initParameter before the URL is built.
	 */
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private String agent;
	private String os;

	private static final String key = "YOUR_FEEDBACK_KEY";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) getApplication();

		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		WebSettings s = feedbackview.getSettings();
		s.setJavaScriptEnabled(true);

		initParameter();

		feedbackview.loadUrl(addUrl());

	}

	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);

		// The base url already contains '?', so every parameter is appended with '&'.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);

		// The key is masked only in the log line; the loaded URL still carries it.
		AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));

		return sUrl.toString();
	}

	private void initParameter() {

		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Size of the default display, later written into agent as width x height.
		int dh = d.getHeight();
		int dw = d.getWidth();

		// Joins model, SDK and release with underscores, e.g. model X, SDK 19, release 4.4 gives
		// "X_19_4.4".
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		// Builds a user-agent-style string: 4P_<APPNAME>A/<VERSION>(Android <release>; <model>
		// <sdk>; <deviceid>; <w>x<h>; <lang>).
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/")
				.append(DalvonixApp.VERSION);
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
