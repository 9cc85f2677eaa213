/*
 * Shows a feedback web page in a WebView with JavaScript enabled. onCreate calls initParameter
 * first, which fills appid, language, os and agent. addUrl then joins those values with the app
 * constants into the query string that is loaded, so these two calls must stay in this order.
 */
package com.dalvonix.cristianoronaldowallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.cristianoronaldowallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	WebView feedbackview;
	private static final String key = "YOUR_FEEDBACK_KEY";
	private String url = "https://feedback.example/?r=feedback/home";
	private String agent;
	private String appid = "com.dalvonix.feedback";
	private String os;
	private String os_lang = "";
	private DalvonixApp myApp;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) this.getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	
	private String addUrl() {
		// The base url already carries a query, so every added parameter starts with "&".
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A"); 
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent); 
		sUrl.append("&os=").append(os); 
		AWLog.i("feedback url:"+url);
		return sUrl.toString();
	}
	
	private void initParameter() {
		// Replaces the field's default appid with the running package name.
		appid = this.getPackageName();
		Locale locale = Locale.getDefault();
		os_lang = locale.getLanguage();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Size comes from the default display in its current orientation and is used only in the
		// agent's width x height part.
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Takes the form model_sdk_release.
		os = Build.MODEL+"_"+Build.VERSION.SDK+ "_" + Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// 4P_<app>A/<version>(Android <release>; <model> <sdk>; <deviceid>; <width>x<height>; <lang>)
		
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
}
