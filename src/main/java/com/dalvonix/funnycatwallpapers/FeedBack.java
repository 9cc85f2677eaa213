/*
 * Activity that shows a feedback web page in a WebView with JavaScript enabled. onCreate must call
 * initParameter before addUrl, because addUrl appends os_lang, agent and os, which are filled
 * there. Otherwise those values would be empty or the text "null". The query carries the app name,
 * package id, version, language, device id and key. It also carries an agent string built from the
 * app, Android release, model, SDK level, device id, screen size and language.
 */
package com.dalvonix.funnycatwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.funnycatwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	WebView feedbackview;
	/**
	 * Overwritten with the package name in initParameter.
	 */
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private static final String key = "YOUR_FEEDBACK_KEY";
	private String url = "https://feedback.example/?r=feedback/home";
	private DalvonixApp myApp;
	private String os;
	private String agent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) this.getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) this.findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A"); // app名字
		sUrl.append("&appid=").append(appid); // 应用ID
		sUrl.append("&v=").append(DalvonixApp.VERSION); // 应用版本号
		sUrl.append("&lang=").append(os_lang); // 手机语言
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID); // 设备ID
		sUrl.append("&key=").append(key); // KEY
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		// The key is masked only in this log line; the returned URL keeps it.
		AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}

	private void initParameter() {
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); // 为获取屏幕宽、高
		int dh = d.getHeight();
		int dw = d.getWidth();
		// os joins model, SDK string and release with underscores.
		os = android.os.Build.MODEL + "_"
				+ android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/")
				.append(DalvonixApp.VERSION);

		sb.append("(").append("Android").append(" ")
				.append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ")
				.append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// Example: a 720 by 1280 display adds "720x1280; ".
		sb.append(dw).append("x").append(dh).append("; ");

		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
}
