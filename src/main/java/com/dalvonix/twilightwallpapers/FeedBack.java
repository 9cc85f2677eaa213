/*
 * Shows a feedback web page in a WebView with JavaScript enabled, passing app and device details
 * as query parameters. onCreate calls initParameter before addUrl, because addUrl reads appid,
 * os_lang, os and agent, which are filled only there.
 */
package com.dalvonix.twilightwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.twilightwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	WebView feedbackview;
	private DalvonixApp myApp;
	private String url = "https://feedback.example/?r=feedback/home";
	private static final String key = "YOUR_FEEDBACK_KEY";
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private String os ;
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
	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		// The app value is "4P_", then APPNAME, then a trailing "A", the same prefix the agent
		// string uses.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		
		AWLog.i("feedback url:"+sUrl.toString());
		return sUrl.toString();
	}
	
	private void initParameter() {
		// The package name replaces the appid field's initial value before the URL is built.
		appid = getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// The os value joins model, SDK level and release with underscores.
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// The result has the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <device id>; <width>x<height>; <language>), with the size taken in pixels from the
		// default display.
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE)
				.append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}

}
