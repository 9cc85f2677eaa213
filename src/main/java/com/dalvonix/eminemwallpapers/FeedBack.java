/*
 * Shows a web feedback page in a WebView with JavaScript enabled, passing app, device and locale
 * details as query parameters. onCreate must run initParameter before addUrl, because addUrl reads
 * the fields that initParameter fills.
 */
package com.dalvonix.eminemwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.eminemwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity{
	
	WebView feedbackview;
	private DalvonixApp myApp;
	private String url = "https://feedback.example/?r=feedback/home";
	private String appid="com.example.feedback";
	private String os_lang="";
	private String agent;
	private String os;
	private static final String key="YOUR_FEEDBACK_KEY";
	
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
		StringBuffer sUrl =new StringBuffer(url);
		// Each value is appended as it stands, without URL encoding.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		// the key is masked so it does not end up in the log
		AWLog.i("feedback url:"+sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}
	
	private void initParameter() {
		appid=getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// os has the form model_sdk_release, joined with underscores.
		os=Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// agent reads like "4P_<name>A/<version>(Android <release>; <model> <sdk>; <deviceid>;
		// <width>x<height>; <lang>)", with the size taken from the default display.
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent=sb.toString();
	}

}
