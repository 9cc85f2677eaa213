/*
 * Shows a feedback web page in a WebView with JavaScript enabled. In onCreate, initParameter must
 * run before addUrl, because it fills appid, os_lang, os and agent, which addUrl then appends as
 * query parameters.
 */
package com.dalvonix.lilwaynewallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import java.util.Locale;

public class FeedBack extends Activity {
	WebView feedbackview;
	private String url = "https://feedback.example/?r=feedback/home";
	private static final String  key = "YOUR_FEEDBACK_KEY";
	private String os; 
	private String agent;
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private DalvonixApp myApp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp)getApplication();
        setContentView(R.layout.feedback);
        feedbackview = (WebView)findViewById(R.id.feedbackview);
        feedbackview.getSettings().setJavaScriptEnabled(true);
        initParameter();
        feedbackview.loadUrl(addUrl());
    }
	
	private String addUrl()
	{
		// Each parameter starts with "&" because the base url already carries a query string.
		// Values are appended as they are.
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		return sUrl.toString();
	}
	
	private void initParameter()
	{
		// The package name replaces the default appid set on the field.
		appid = getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// For example, model "X1", SDK "30" and release "11" give "X1_30_11".
		os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// The agent has the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <deviceid>; <width>x<height>; <lang>), with width before height.
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
}
