/*
 * Opens a feedback web page in a WebView with JavaScript enabled. The page URL is built by adding
 * query parameters for the app name, package, version, language, device id, key, a user-agent
 * style string and an OS string. initParameter must run before addUrl, because addUrl reads
 * os_lang, agent and os, which initParameter fills.
 */
package com.dalvonix.hellokittywallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.hellokittywallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	
	 WebView feedbackview;
	 private DalvonixApp myApp;
	 private String url = "https://feedback-service.example/?r=feedback/home";
	 private String appid = "com.dalvonix.feedback";
	 private String os_lang = "";
	 private String agent;
	 private String os;
	 

	 private static final String key = "YOUR_FEEDBACK_KEY";
	 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView)findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
		
	}
	
	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		// The app name sent here matches the one at the start of the agent string, which has a
		// "4P_" prefix and an "A" suffix.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+ "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		
		// the key is masked so it never reaches the log
		AWLog.i("feedback url:"+sUrl.toString().replace(key, "***"));
		
		return sUrl.toString();
	}
	
	private void initParameter(){
		// The package name replaces the default appid before the URL is built.
		appid = getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		
		// Model, SDK level and release joined by underscores, such as "<model>_19_4.4".
		os = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		
		StringBuffer sb = new StringBuffer();
		// Builds a string such as "4P_<APPNAME>A/<VERSION>(Android 4.4; <model> 19; <DEVICEID>;
		// 1080x1920; en)", where the size is width x height of the default display.
		sb.append("4P_").append(DalvonixApp.APPNAME+ "A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
		
	}
}
