/*
 * Shows a feedback web page in a WebView with JavaScript enabled. The page URL carries app,
 * version, language, device and user-agent details in its query. onCreate must call initParameter
 * before addUrl, because addUrl reads the fields that initParameter fills.
 */
package com.dalvonix.funnyanimewallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Locale;

public class FeedBack extends Activity {

	WebView feedbackview;
	private static final String key = "YOUR_FEEDBACK_KEY";
	private DalvonixApp myApp;
	private String url = "https://feedback.example/?r=feedback/home";
	/**
	 * Replaced with the package name in initParameter before the URL is built.
	 */
	private String appid = "YOUR_APP_ID";
	private String os_lang = "";
	/**
	 * os and agent stay null until initParameter runs; StringBuffer would then append them as the
	 * text "null".
	 */
	private String os;
	private String agent;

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

	/**
	 * The app value is "4P_" plus APPNAME plus "A", the same prefix the agent string starts with.
	 * Values are appended as they stand, without encoding.
	 */
	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(FeedBack.key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		return sUrl.toString();
	}

	/**
	 * With APPNAME "Fun", VERSION "2.1", release "4.4", model "M1", SDK "19", device id "abc", a
	 * 720x1280 display and "en", os becomes "M1_19_4.4". The agent becomes "4P_FunA/2.1(Android
	 * 4.4; M1 19; abc; 720x1280; en)".
	 */
	private void initParameter() {
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
}
