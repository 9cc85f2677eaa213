/*
 * Shows a feedback page in a WebView with JavaScript enabled. The loaded URL carries the app name,
 * app id, version, language, device id, key, an agent string and an OS string as query parameters.
 * onCreate must run initParameter before addUrl, because addUrl reads the appid, os_lang, agent
 * and os values that initParameter fills in.
 */
package com.dalvonix.basketballwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.basketballwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
   	private String url = "https://feedback.example/?r=feedback/home";
   	private String appid = "com.dalvonix.feedback";
   
   	private static final String key = "FEEDBACK_KEY_PLACEHOLDER";
   
   	private String os_lang = "";
    private DalvonixApp myApp;
    private String agent;
    private String os;
    /** Called when the activity is first created. */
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
    WebView feedbackview;
    
    /**
     * The base url already holds a query, so each parameter is appended with a leading ampersand.
     */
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
        // the key is masked in the log output
        AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));
        return sUrl.toString();
    }
	/**
	 * Replaces the default appid with the package name. os joins model, SDK and release with
	 * underscores. agent takes the form name/version(Android release; model sdk; device id;
	 * widthxheight; language), for example ending in "; 720x1280; en)".
	 */
	private void initParameter(){
			appid = this.getPackageName();
			os_lang = Locale.getDefault().getLanguage();
		
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		    Display d = wm.getDefaultDisplay();
		        int dh = d.getHeight();
		        int dw = d.getWidth();
		        os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK
					+ "_" + android.os.Build.VERSION.RELEASE;	
		        
		        StringBuffer sb = new StringBuffer();
		        sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
		        sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		        sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		        sb.append(DalvonixApp.DEVICEID).append("; ");
		        sb.append(dw).append("x").append(dh).append("; ");
		        sb.append(os_lang).append(")");
		        
		        agent = sb.toString();
	}
    
}
