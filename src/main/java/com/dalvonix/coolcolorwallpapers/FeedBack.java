/*
 * Shows a feedback web page in a WebView with JavaScript enabled, adding app and device details to
 * the URL as query parameters. onCreate must call initParameter before addUrl. initParameter fills
 * appid, os_lang, os and agent, which addUrl reads. Called the other way round, os and agent would
 * be appended as the text "null".
 */
package com.dalvonix.coolcolorwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvonix.coolcolorwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
    private static final String key = "YOUR_FEEDBACK_KEY";
    private DalvonixApp myApp;
    WebView feedbackview;
    private String agent;
    private String os;
    /**
     * The base URL already carries a query, so addUrl adds every parameter with "&".
     */
    private String url = "https://feedback.example/?r=feedback/home";
    private String appid = "com.dalvonix.feedback";
    private String os_lang = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (DalvonixApp) this.getApplication();
        this.setContentView(R.layout.feedback);
        feedbackview = (WebView) this.findViewById(R.id.feedbackview);
        WebSettings webview = feedbackview.getSettings();
        webview.setJavaScriptEnabled(true);
        initParameter();
        // 显示url的内容
        feedbackview.loadUrl(addUrl());
    }

    private String addUrl() {
        StringBuffer sUrl = new StringBuffer(url);
        // The app value "4P_" + APPNAME + "A" is the same prefix that starts the agent string.
        // Values are appended as they are, without URL encoding.
        sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");
        sUrl.append("&appid=").append(appid);
        sUrl.append("&v=").append(DalvonixApp.VERSION);
        sUrl.append("&lang=").append(os_lang);
        sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
        sUrl.append("&key=").append(key);
        sUrl.append("&agent=").append(agent);
        sUrl.append("&os=").append(os);
        AWLog.i("feedback url:" + sUrl.toString());
        return sUrl.toString();
    }

    private void initParameter() {
        // Replaces the default appid with the running package name.
        appid = getPackageName();
        os_lang = Locale.getDefault().getLanguage();
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // Width and height come from the default display in pixels, as reported for the current
        // orientation.
        int dh = d.getHeight();
        int dw = d.getWidth();
        // Joins model, SDK level and release with underscores, so a model "X1" on SDK "30" release
        // "11" gives "X1_30_11".
        os = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
        StringBuffer sb = new StringBuffer();
        // Builds a user-agent-like string of the form 4P_<APPNAME>A/<VERSION>(Android <release>;
        // <model> <sdk>; <deviceid>; <width>x<height>; <lang>), for example ending "; 1080x1920;
        // en)".
        sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/").append(DalvonixApp.VERSION);
        sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
        sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
        sb.append(DalvonixApp.DEVICEID).append("; ");
        sb.append(dw).append("x").append(dh).append("; ");
        sb.append(os_lang).append(")");
        agent = sb.toString();
    }
}
