/*
 * Shows a feedback web page in a WebView with JavaScript enabled. onCreate calls initParameter
 * before addUrl because addUrl reads appid, os_lang, os and agent, which initParameter fills in;
 * called earlier, os and agent would be appended as "null". The page URL carries app name,
 * version, language, device id, key, agent and os as query parameters.
 */
package com.dalvonix.taylorlautnerwallpapers;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.taylorlautnerwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
    WebView feedbackview;
    private static final String key = "YOUR_FEEDBACK_KEY";
    /**
     * The base URL already has a query string, so addUrl joins every parameter with "&".
     */
    private String url = "https://feedback.example/?r=feedback/home";
    /**
     * Replaced by the package name in initParameter before the URL is built.
     */
    private String appid = "com.dalvonix.feedback";
    private String os_lang = "";
    private String os;
    private String agent;
    private DalvonixApp myApp;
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
    private String addUrl() {
        StringBuffer sUrl = new StringBuffer(url);
        // The app value is "4P_" plus APPNAME plus "A", the same prefix that begins the agent
        // string.
        sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");
        sUrl.append("&appid=").append(appid);
        sUrl.append("&v=").append(DalvonixApp.VERSION);
        sUrl.append("&lang=").append(os_lang);
        sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
        sUrl.append("&key=").append(key);
        sUrl.append("&agent=").append(agent);
        sUrl.append("&os=").append(os);
        // Only the log line masks the key; the returned URL keeps it.
        AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));
        return sUrl.toString();
    }

    private void initParameter() {
        // 获得packagename
        appid = getPackageName();
        // 获得当前语言
        os_lang = Locale.getDefault().getLanguage();
        // 获得当前分辨率
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // Width and height are used only in the agent string, width first, as in 480x800.
        int dh = d.getHeight();
        int dw = d.getWidth();
        // 机型_API版本_OS版本
        os = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
        StringBuffer sb = new StringBuffer();
        // Agent format: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>;
        // <w>x<h>; <lang>).
        sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/").append(DalvonixApp.VERSION);
        sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
        sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
        sb.append(DalvonixApp.DEVICEID).append("; ");
        sb.append(dw).append("x").append(dh).append("; ");
        sb.append(os_lang).append(")");
        agent = sb.toString();
    }
}
