/*
 * Shows a feedback web page inside the app. onCreate first gathers device and app details into
 * fields. It then builds the page address from them as query parameters and loads it in a WebView
 * with JavaScript enabled.
 */
package com.dalvonix.harrypotterwallpapers;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.harrypotterwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

    private DalvonixApp myApp;
    
    private String url ="https://feedback.example/?r=feedback/home";
    private String appid = "com.dalvonix.feedback";
    private String os = "";
    private String agent = "";
    private String os_lang = "";
    
    private static final String key              = "YOUR_FEEDBACK_KEY";
    
    WebView feedbackview = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (DalvonixApp) getApplication();
        
        setContentView(R.layout.feedback);
        
        feedbackview = (WebView) findViewById(R.id.feedbackview);
        feedbackview.getSettings().setJavaScriptEnabled(true);
        
        // initParameter must run before addUrl, because addUrl reads appid, os_lang, os and agent,
        // which otherwise keep their empty defaults.
        initParameter();
        feedbackview.loadUrl(addUrl());
    }
    
    
    /**
     * Appends app name, package, version, language, device id, key, agent and os to the base
     * address as query parameters, in that order.
     */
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
        // the full url carries the key, so only the base is logged
        AWLog.i("feedback url:" +url);
        return sUrl.toString();
    }
    
    private void initParameter() {

        // The package name replaces the default appid.
        appid = this.getPackageName();
        os_lang = Locale.getDefault().getLanguage();
        
        WindowManager windowManager = (WindowManager)getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        int dh = display.getHeight();
        int dw = display.getWidth();

        // os joins model, SDK level and release with underscores.
        os = Build.MODEL + "_" + Build.VERSION.SDK
                + "_" + Build.VERSION.RELEASE;

        // agent reads like "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>;
        // <width>x<height>; <lang>)", with screen size given in pixels.
        StringBuffer sb = new StringBuffer();
        sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/")
                .append(DalvonixApp.VERSION);
        sb.append("(").append("Android")
                .append(" ").append(Build.VERSION.RELEASE).append("; ");
        sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
                .append("; ");
        sb.append(DalvonixApp.DEVICEID).append("; ");
        sb.append(dw).append("x").append(dh).append("; ");
        sb.append(os_lang).append(")");

        agent = sb.toString();

    }
}
