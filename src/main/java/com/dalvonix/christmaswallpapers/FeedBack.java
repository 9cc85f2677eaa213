/*
 * Activity that shows a feedback page in a WebView with JavaScript enabled. It loads a URL whose
 * query string carries app identity, version, language, device id, key, an agent string and an OS
 * string. onCreate must call initParameter before addUrl, because addUrl reads appid, os_lang,
 * agent and os, which initParameter sets; otherwise agent and os would be appended as "null".
 */
package com.dalvonix.christmaswallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.christmaswallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	/**
	 * The base URL already has a query, so addUrl adds every parameter with "&".
	 */
	private String url = "https://feedback.example/?r=feedback/home";
	private String appid = "YOUR_APP_ID";
	private String os_lang = "";
	private static final String key="YOUR_FEEDBACK_KEY";
	private String os;
	private String agent;
	private DalvonixApp myApp;
	WebView feedbackview;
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
    private String  addUrl(){
    	StringBuffer sUrl = new StringBuffer(this.url);
    	sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
    	sUrl.append("&appid=").append(appid);
    	sUrl.append("&v=").append(DalvonixApp.VERSION);
    	sUrl.append("&lang=").append(os_lang);
    	sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
    	sUrl.append("&key=").append(key);
    	sUrl.append("&agent=").append(agent);
    	sUrl.append("&os=").append(os);
    	AWLog.i("feedback url:"+sUrl.toString());
    	return sUrl.toString();
    }
    /**
     * Replaces appid with the package name and builds the agent value in the form
     * "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>; <width>x<height>;
     * <lang>)". For example, a 480x800 display yields "480x800".
     */
    private void initParameter() {
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// The OS value joins model, SDK and release with underscores.
		os = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		// This local variable shadows the agent field, which is assigned only on the last line.
		StringBuffer agent = new StringBuffer();
		agent.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		agent.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		agent.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		agent.append(DalvonixApp.DEVICEID).append("; ");
		agent.append(dw).append("x").append(dh).append("; ");
		agent.append(os_lang).append(")");
		this.agent = agent.toString();
	}
}
