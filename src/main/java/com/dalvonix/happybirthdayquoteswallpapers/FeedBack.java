/*
 * Shows a feedback web page in a WebView with JavaScript on, passing app, device and locale
 * details as query parameters. onCreate must run initParameter before addUrl, since addUrl reads
 * the appid, os_lang, os and agent fields that initParameter fills.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	
	WebView feedbackview;
	private DalvonixApp myApp;
	/**
	 * The base already holds a query string, so addUrl appends every parameter after an ampersand.
	 */
	private String url = "https://feedback.example/?r=feedback/home";
	/**
	 * This default is replaced by the package name in initParameter before the URL is built.
	 */
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private String os;
	private String agent;
	 
	private static final String key = "YOUR_FEEDBACK_KEY";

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

	private String addUrl(){
		StringBuffer sUrl = new StringBuffer(url);
		// The app name is sent as 4P_ plus APPNAME plus A, the same form that starts the agent
		// string.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		// the full URL carries the key, so only the base is logged
		AWLog.i("feedback url:"+url);
		return sUrl.toString();
	}
	
	private void initParameter(){
		appid = getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);  
		Display d = wm.getDefaultDisplay();   
		int dh = d.getHeight();
		int dw = d.getWidth();
		
		os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" +android.os.Build.VERSION.RELEASE;
		
		StringBuffer sb = new StringBuffer();
		// Builds a user-agent style string such as 4P_<name>A/<version>(Android <release>; <model>
		// <sdk>; <device id>; <width>x<height>; <language>), using the default display's pixel
		// size read above.
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent =  sb.toString();
	}

}
