/*
 * Shows a feedback web page in a WebView with JavaScript on, passing app and device details as
 * query parameters. onCreate must call initParameter before addUrl. initParameter fills the
 * language, os and agent strings from the locale, Build fields and screen size, and addUrl appends
 * them with app constants and the fixed key to the base URL.
 */
package com.dalvonix.lionelmessiwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.lionelmessiwallpapers.util.AWLog;

import java.util.Locale;

/**
 * 反馈activity
 * 
 */
public class FeedBack extends Activity {

	WebView feedbackview;

	private final static String key = "YOUR_FEEDBACK_KEY";
	private String url = "https://feedback.example/?r=feedback/home";
	private String appid = "com.example.feedback";
	private String os_lang = "";
	private String os;
	private String agent;

	private DalvonixApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myApp = (DalvonixApp) getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);

		// Must run before addUrl, which would otherwise append an empty language and the text
		// "null" for os and agent.
		initParameter();
		feedbackview.loadUrl(addUrl());

	}

	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		// The base URL already carries a query, so every parameter is joined with "&".
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);

		// keep the service key out of the log
		AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));

		return sUrl.toString();
	}

	// 初始化参数
	private void initParameter() {

		appid = getPackageName();
		os_lang = Locale.getDefault().getLanguage();

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int dh = display.getHeight();
		int dw = display.getWidth();

		// Example: model X on SDK 19 with release 4.4 gives "X_19_4.4".
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/")
				.append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// Width comes first, so a 720 by 1280 portrait screen gives "720x1280".
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");

		agent = sb.toString();
	}
}
