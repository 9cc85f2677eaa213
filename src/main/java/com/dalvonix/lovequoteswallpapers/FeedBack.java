/*
 * Shows a feedback page in a WebView with JavaScript enabled, adding query parameters that
 * describe the app and the device. onCreate calls initParameter first to fill appid, os_lang, os
 * and agent, and only then does addUrl read them. If the order were reversed, the URL would carry
 * the initial appid, an empty lang, and "null" for agent and os.
 */
package com.dalvonix.lovequoteswallpapers;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvonix.lovequoteswallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	
	private String url = "https://feedback.example/?r=feedback/home";
	private String appid = "YOUR_APP_ID";
	private static final String key = "YOUR_FEEDBACK_KEY";
	
	private String agent;
	private String os;
	private String os_lang = "";
	
	WebView feedbackview;
	
	private DalvonixApp myApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp)getApplication();
		setContentView(R.layout.feedback);
		
		feedbackview = (WebView)findViewById(R.id.feedbackview);
		WebSettings webSettings = feedbackview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		initParameter();
		
		feedbackview.loadUrl(addUrl());
		
	}
	
	private String addUrl(){
		StringBuffer sUrl = new StringBuffer(url);
		// The base URL already holds a query, so each parameter starts with "&".
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		
		// Only the logged copy has the key replaced by "***"; the returned URL keeps it.
		AWLog.i("feedback url:"+sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}
	
	private void initParameter(){
		appid = getPackageName();
		os_lang =Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager)this.getSystemService(WINDOW_SERVICE); 
		Display d = wm.getDefaultDisplay();
		
		int dh = d.getHeight();
		int dw = d.getWidth();
		// os joins model, SDK and release with "_".
		os = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		// agent looks like "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>;
		// 1080x1920; en)", with width before height.
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
}
