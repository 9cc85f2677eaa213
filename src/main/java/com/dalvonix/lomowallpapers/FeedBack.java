/*
 * Shows a remote feedback page in a WebView with JavaScript enabled. The page URL carries device
 * and app details as query parameters. onCreate must call initParameter before addUrl, because
 * addUrl reads appid, os_lang, agent and os, and initParameter sets them.
 */
package com.dalvonix.lomowallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.lomowallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	

	private String url="https://feedback.example/?r=feedback/home";
	WebView feedbackview;
	private String appid="YOUR_APP_ID";
	private static final String key="YOUR_FEEDBACK_KEY";
	private String os_lang="";
	private String agent;
	private String os;
	private DalvonixApp myApp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp=(DalvonixApp)this.getApplication();
		this.setContentView(R.layout.feedback);
		feedbackview=(WebView)findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	
	private String addUrl()
	{
		StringBuffer sUrl=new StringBuffer(url);
		// The "4P_" + APPNAME + "A" value uses the same prefix that initParameter puts at the
		// start of the agent string.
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
        // Overwrites the field's initial value with the package name, so the initial value never
        // reaches the URL.
        appid=this.getPackageName();
        os_lang=Locale.getDefault().getLanguage();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
        Display d=wm.getDefaultDisplay();
        int dh=d.getHeight();
        int dw=d.getWidth();
	    // Build.VERSION.SDK is the API level as a string, giving values shaped like
	    // model_apilevel_release.
	    os=Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		StringBuffer sb=new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// Width and height are those of the default display, written as widthxheight.
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		
		agent=sb.toString();
		

        
}
}
