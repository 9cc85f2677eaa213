/*
 * Shows a web feedback page in a WebView and passes app, locale, device and screen details as
 * query parameters. onCreate must call initParameter before addUrl, because addUrl reads the
 * appid, os_lang, agent and os fields that initParameter fills. The key is masked in the logged
 * URL but sent as-is in the URL that is loaded.
 */
package com.dalvonix.drostewallpapers;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.drostewallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	
	/**
	 * The base URL already carries a query string, so addUrl appends every parameter with "&".
	 */
	private String url = "https://feedback-service.example/?r=feedback/home";
	private static final String key = "YOUR_FEEDBACK_KEY";
	/**
	 * This default is replaced by the running package name in initParameter.
	 */
	private String appid = "com.dalvonix.feedback";
	private String os;
	private String agent;
	private String os_lang = "";
	WebView feedbackview;
	private DalvonixApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    myApp = (DalvonixApp)getApplication();
	    setContentView(R.layout.feedback);
	    feedbackview = (WebView)findViewById(R.id.feedbackview);
	    
	    // Enable JavaScript.
	    feedbackview.getSettings().setJavaScriptEnabled(true);
	    initParameter();
	    feedbackview.loadUrl(addUrl());
	}
	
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
		
		// Replacing the key with asterisks keeps it out of log output only; the returned URL is
		// unchanged.
		AWLog.i("feedback url:"+sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}
	
	private void initParameter(){
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
        WindowManager wm = (WindowManager) this.getSystemService(this.WINDOW_SERVICE);
       	Display d = wm.getDefaultDisplay();
    	int dh = d.getHeight();
    	int dw = d.getWidth();
		// The format is model_SDK_release; for example, model X1 on SDK 19 with release 4.4 gives
		// "X1_19_4.4".
		os = android.os.Build.MODEL+"_"+android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;
		
		// The agent follows the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <deviceid>; <width>x<height>; <lang>), with the screen size taken from the default
		// display.
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
}
