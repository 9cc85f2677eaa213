/*
 * Shows a feedback web page in a WebView with JavaScript enabled, passing app and device details
 * as query parameters. onCreate must call initParameter before addUrl, because addUrl reads appid,
 * os_lang, os and agent, which initParameter fills; until then os and agent are null.
 */
package com.dalvonix.catwallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.catwallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {

	WebView feedbackview;
	private String url = "https://feedback.example/?r=feedback/home";
	private String appid = "YOUR_APP_ID";
	private String os_lang = "";
	private String os;
	private String agent;
	private static final String key = "YOUR_FEEDBACK_KEY";
	private DalvonixApp myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) this.getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		initParameter();
		feedbackview.loadUrl(addUrl());
	}

	private String addUrl() {
		// The base url already holds a query, so every added parameter starts with "&".
		StringBuffer sUrl = new StringBuffer(url);
		// The app name is wrapped as "4P_" + name + "A"; for APPNAME "Cats" this gives "4P_CatsA",
		// the same string used at the start of agent.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME + "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(DalvonixApp.VERSION);
		sUrl.append("&lang=").append(os_lang);
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
		sUrl.append("&key=").append(key);
		sUrl.append("&agent=").append(agent);
		sUrl.append("&os=").append(os);
		// the key is masked so it never reaches the log
		AWLog.i("feedback url:" + sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}

	private void initParameter() {
		// The package name replaces the field's initial value before addUrl reads it.
		appid = getPackageName();
		os_lang = Locale.getDefault().getLanguage();

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// The display size is used only inside the agent string, width first.
		int dh = d.getHeight();
		int dw = d.getWidth();
		// Joins model, SDK and release with underscores, e.g. model "X1", SDK "23", release "6.0"
		// gives "X1_23_6.0".
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		// Builds a user-agent style string such as "4P_CatsA/1.0(Android 6.0; X1 23; <deviceid>;
		// 720x1280; en)".
		StringBuffer sb = new StringBuffer();
		sb.append("4P_"+DalvonixApp.APPNAME + "A").append("/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE)
				.append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}
  

}
