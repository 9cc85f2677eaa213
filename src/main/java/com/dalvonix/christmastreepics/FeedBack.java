/*
 * Shows a feedback web page in a JavaScript-enabled WebView, loading a URL whose query parameters
 * carry app and device details. onCreate must call initParameter before addUrl, because addUrl
 * reads the language, agent and os fields that initParameter sets. Otherwise agent and os would be
 * appended as "null".
 */
package com.dalvonix.christmastreepics;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.christmastreepics.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	WebView feedbackview;
	private String url = "https://feedback.example/?r=feedback/home";
	private String appid = "com.dalvonix.feedback";
	private String os_lang = "";
	private static final String key = "YOUR_FEEDBACK_KEY";
	private String agent;
	private String os;
	private DalvonixApp myApp;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp)getApplication();		
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());

	}

	/**
	 * The base url already contains a "?", so every parameter is appended with a leading "&". The
	 * app name is wrapped as "4P_" + APPNAME + "A", the same form used at the start of the agent
	 * string.
	 */
	private String addUrl() {

		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_" + DalvonixApp.APPNAME + "A");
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
		// The package name replaces the field's initial appid, so that initial value is never
		// sent.
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) this
				.getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		int dh = d.getHeight();
		int dw = d.getWidth();
		// os joins model, SDK and release with underscores, in the form model_sdk_release.
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		sb.append("4P_" + DalvonixApp.APPNAME + "A").append("/").append(DalvonixApp.VERSION);		
		// The agent has the form name/version(Android release; model sdk; deviceid; widthxheight;
		// language), where a width of 480 and a height of 800 appear as "480x800".
		sb.append("(").append("Android" ).append(" ")
		.append(Build.VERSION.RELEASE).append("; ").append(Build.MODEL)
				.append(" ").append(Build.VERSION.SDK).append("; ").append(
						DalvonixApp.DEVICEID).append("; ").append(dw).append("x")
				.append(dh).append("; ").append(os_lang).append(")");
		agent = sb.toString();
		
		
	}
}
