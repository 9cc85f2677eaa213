/*
 * Opens a web feedback page in a WebView with JavaScript enabled and passes app and device details
 * as query parameters. onCreate fills the device fields through initParameter first and then
 * builds the address with addUrl. That order must be kept, or those parameters are sent as "null".
 */
package com.dalvonix.illusionpics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvonix.illusionpics.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	private String url = "https://feedback.example/?r=feedback/home";
	private String appid = "com.dalvonix.feedback";
	/**
	 * The key is sent in the request but is masked as *** in the logged address.
	 */
	private static final String key = "YOUR_FEEDBACK_KEY";
	private DalvonixApp myApp;
	WebView feedbackview;
	private String os;
	private String agent;
	private String os_lang = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		WebSettings feedbackviewSettings = feedbackview.getSettings();
		feedbackviewSettings.setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}
	
	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		// The app value wraps APPNAME, so a name X is sent as 4P_XA.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		AWLog.i("feedback url:"+sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}

	private void initParameter() {
		// The package name replaces the field's default appid before the address is built.
		appid = getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);  
		Display d = wm.getDefaultDisplay();
		int dh =d.getHeight();
		int dw =d.getWidth();
		os = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		// The agent has the form 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device
		// id>; <width>x<height>; <language>).
		sb.append(DalvonixApp.DEVICEID).append("; ").append(dw).append("x").append(dh).append("; ").append(os_lang).append(")");
		agent = sb.toString();
	}

}
