/*
 * Shows a web feedback page in a WebView with JavaScript enabled. onCreate calls initParameter
 * before addUrl because addUrl reads os_lang, os and agent, which initParameter fills from the
 * locale, build properties and display size. The resulting query string identifies the app,
 * version, language, device id, key, user agent and OS.
 */
package com.dalvonix.funnyanimalwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvonix.funnyanimalwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	WebView feedbackview;
	
	private String url = "https://feedback.example/?r=feedback/home";
	/**
	 * Replaced by the package name in initParameter before any URL is built.
	 */
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private String os;
	private String agent;
	private DalvonixApp myApp;
	private final static String key = "YOUR_FEEDBACK_KEY";
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		myApp=(DalvonixApp)getApplication();
		setContentView(R.layout.feedback);
		
		feedbackview = (WebView)findViewById(R.id.feedbackview);
		WebSettings settings = feedbackview.getSettings();
		settings.setJavaScriptEnabled(true);
		
		initParameter();
		
		// If initParameter had not run first, lang would be empty and agent and os would be
		// appended as "null".
		feedbackview.loadUrl(addUrl());
	
	}

	private String addUrl(){
		
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		
		// The key is masked with "***" before the URL is logged; the unmasked URL is what gets
		// loaded.
		AWLog.i("feedback url:"+sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}
	
	private void initParameter(){
		
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Joined as MODEL_SDK_RELEASE using underscores.
		os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK+"_"+
				android.os.Build.VERSION.RELEASE;
		
		// Build UA
		StringBuffer sb = new StringBuffer();
		// Produces "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>;
		// <width>x<height>; <lang>)", with the width and height taken from the default display.
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();

	}


}
