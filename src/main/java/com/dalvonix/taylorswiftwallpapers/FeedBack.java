/*
 * Shows a web feedback page in a WebView with JavaScript enabled, passing app, device and locale
 * details as query parameters. onCreate calls initParameter first because addUrl reads the
 * os_lang, agent and os fields that initParameter sets. Called in the other order, StringBuffer
 * would append "null" for agent and os.
 */
package com.dalvonix.taylorswiftwallpapers;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvonix.taylorswiftwallpapers.util.AWLog;

import java.util.Locale;

/**
 * APP反馈意见
 * 
 * 
 */
public class FeedBack extends Activity {

	WebView feedbackview;

	private DalvonixApp myApp;

	private String url = "https://feedback.example/?r=feedback/home";

	private static final String key = "YOUR_FEEDBACK_KEY";

	// 当前包
	private String appid = "com.dalvonix.feedback";

	// AGENT
	private String agent;

	// 系统
	private String os;

	private String os_lang = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) this.getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		WebSettings settings = feedbackview.getSettings();
		settings.setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());

	}

	/**
	 * 添加反馈所需参数
	 */
	private String addUrl() {
		// The base url already carries a "?" query, so each parameter is joined with "&".
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append(
				"4P_").append(DalvonixApp.APPNAME + "A");

		sUrl.append("&appid=").append(appid);

		sUrl.append("&v=").append(DalvonixApp.VERSION);

		sUrl.append("&lang=").append(os_lang);

		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);

		sUrl.append("&key=").append(key);

		sUrl.append("&agent=").append(agent);

		sUrl.append("&os=").append(os);

		// The key is masked with "***" only in the log line, and the returned url still contains
		// it.
		AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));

		return sUrl.toString();
	}

	private void initParameter() {
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		// "window" is the literal value of Context.WINDOW_SERVICE.
		WindowManager wm = (WindowManager) this.getSystemService("window");
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Joins model, SDK level and release with underscores, in the form MODEL_SDK_RELEASE.
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		/*
		 * AGENT
		 */
		StringBuffer sb = new StringBuffer();

		// The agent reads name/version(Android release; model sdk; deviceid; WxH; lang), and a
		// 480-wide, 800-high display gives "480x800".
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
