/*
 * Shows a feedback web page in a WebView with JavaScript enabled. In onCreate, initParameter first
 * fills appid, os_lang, os and agent from the device, and only after that does addUrl read them to
 * build the query string. If that order were reversed, os and agent would be appended as "null".
 */
package com.dalvonix.funnyquotespics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvonix.funnyquotespics.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	private String url = "https://feedback.example/?r=feedback/home";

	/**
	 * Replaced by the package name in initParameter before the URL is built.
	 */
	private String appid = "com.dalvonix.feedback";

	private String os_lang = "";

	private String os;

	private String agent;

	private DalvonixApp myApp;

	WebView feedbackview;

	private static final String key = "FEEDBACK_API_KEY";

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

	/**
	 * Each parameter starts with "&" because the base url already carries a query string. Values
	 * are appended as they are, without URL encoding.
	 */
	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);

		sUrl.append("&app=").append("4P_").append(
				DalvonixApp.APPNAME + "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);

		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);

		// the service key is masked in the log output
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
		// Joins model, SDK and release with underscores, e.g. model X, SDK 19 and release 4.4 give
		// "X_19_4.4".
		os = Build.MODEL + "_" + Build.VERSION.SDK
				+ "_" + Build.VERSION.RELEASE;

		// Builds "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>;
		// <width>x<height>; <lang>)", with width written before height.
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME + "A")
				.append("/")
				.append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(
				Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ").append(DalvonixApp.DEVICEID)
				.append("; ").append(dw).append("x").append(dh)
				.append("; ").append(os_lang).append(")");

		agent = sb.toString();
	}
}
