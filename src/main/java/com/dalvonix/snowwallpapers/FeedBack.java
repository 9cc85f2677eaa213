/*
 * Shows a feedback web page in a WebView with JavaScript enabled, passing app and device details
 * as query parameters. onCreate must call initParameter before addUrl, because addUrl reads the
 * appid, language, agent and os fields that initParameter sets.
 */
package com.dalvonix.snowwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.snowwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity{
	
	WebView feedbackview;
	private String url = "https://feedback.example/?r=feedback/home";
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private static final String key = "YOUR_FEEDBACK_KEY";
	private String agent;
	private String os;
	private DalvonixApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp)getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) this.findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
		
	}

	/**
	 * The base url already carries a query, so every parameter is added with a leading "&".
	 */
	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		
		// the key is masked so it never reaches the log
		AWLog.i("feedback url:"+sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}
	
	private void initParameter(){
		// Overwrites the field's initial value, so the URL always carries this package name.
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh=d.getHeight();
		int dw=d.getWidth();	
		os=Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// Builds an agent string of the form prefix/version(Android release; model sdk; device id;
		// width x height; language). A 480 by 800 display adds "480x800", with width first.
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
}
