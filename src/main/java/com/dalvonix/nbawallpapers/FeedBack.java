/*
 * Shows a remote feedback page in a JavaScript-enabled WebView. The URL query carries the app
 * name, package id, version, language, device id, key, a user-agent style string and an OS string.
 * initParameter must run before addUrl because it fills appid, os_lang, agent and os. Without it,
 * agent and os would be appended as "null".
 */
package com.dalvonix.nbawallpapers;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.nbawallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	private static final String key = "YOUR_FEEDBACK_KEY";
	WebView feedbackview;
	private DalvonixApp myApp;
	private String url = "https://feedback.example/?r=feedback/home";
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private String agent;
	private String os;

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
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		// The key is masked in the log output, but the returned URL still contains it.
		AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}

	private void initParameter() {
		// The package name replaces the field's initial appid value.
		appid = getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		int dh;
		int dw;

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		dh = d.getHeight();
		dw = d.getWidth();

		// Joins model, SDK level and release with underscores.
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// The screen size is written as width x height.
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}

}
