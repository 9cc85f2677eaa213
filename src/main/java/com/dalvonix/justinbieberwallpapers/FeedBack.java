/*
 * Shows a feedback web page in a WebView with JavaScript enabled, loading a URL whose query string
 * describes this app and the device. onCreate calls initParameter before addUrl because addUrl
 * reads the os_lang, agent and os fields that initParameter fills; in the other order they would
 * go into the URL empty or null.
 */
package com.dalvonix.justinbieberwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.justinbieberwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	WebView feedbackview;
	private String url="https://feedback.example/?r=feedback/home";
	/**
	 * Replaced by the package name in initParameter before the URL is built.
	 */
	private String appid="com.dalvonix.feedback";
	private String os_lang="";
	private String agent;
	private String os;
	private final static String key="YOUR_FEEDBACK_KEY";
	private DalvonixApp myApp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp =(DalvonixApp) getApplication();
		setContentView(R.layout.feedback);
		feedbackview=(WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		
		feedbackview.loadUrl(addUrl());
	}
	/**
	 * Appends each parameter to the base url, which already contains a query string, so every pair
	 * starts with an ampersand.
	 */
	private String addUrl(){
		StringBuffer s_url=new StringBuffer(url);
		s_url.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		s_url.append("&appid=").append(appid);
		s_url.append("&v=").append(DalvonixApp.VERSION);
		s_url.append("&lang=").append(os_lang);
		s_url.append("&deviceid=").append(DalvonixApp.DEVICEID);
		s_url.append("&key=").append(this.key);
		s_url.append("&agent=").append(agent);
		s_url.append("&os=").append(os);
		AWLog.i("feedback url:"+url);
		return s_url.toString();
	}
	private void initParameter(){
		appid=this.getPackageName();
		os_lang=Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) this
		.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Joins model, SDK level and release with underscores, so model X on SDK 19 with release
		// 4.4 gives X_19_4.4.
		os=android.os.Build.MODEL+"_"+android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;
		// Builds a user-agent style string: app name and version, then Android release, model and
		// SDK, device id, screen width x height and language inside parentheses, separated by
		// semicolons.
		StringBuffer sb=new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent=sb.toString();
	}
	
}
