package com.dalvonix.christmasfatherpics;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.christmasfatherpics.util.AWLog;

import java.util.Locale;

/**
 * Loads the feedback page in a WebView; the query values come from DalvonixApp statics, which are
 * filled when the application is created.
 */
public class FeedBack extends Activity {
	private String url = "https://feedback.picsvendor.example/?r=feedback/home";
	private String appid = "com.dalvonix.feedback";
	private static final String key = DalvonixApp.FEEDBACK_KEY;
	private String os_lang = "";
	private String os;
	private String agent;
	private DalvonixApp myApp ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) this.getApplication();
		setContentView(R.layout.feedback);

		feedbackview = (WebView) this.findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		// Must run before addUrl, which reads os_lang, os and agent; it also replaces appid with
		// this package name.
		initParameter();

		feedbackview.loadUrl(addUrl());
	}

	private String addUrl() {
		StringBuffer sUrl = new StringBuffer(url);
		// Gives e.g. "4P_WallpaperBoxA", the same prefix as DalvonixApp.AGENT.
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");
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

	WebView feedbackview;

	private void initParameter() {
		appid = getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		WindowManager wm = (WindowManager) this.getSystemService("window");
		Display d = wm.getDefaultDisplay(); // 获取屏幕信息
		int dh = d.getHeight();
		int dw = d.getWidth();
		os = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME + "A").append("/").append(
				DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(
				Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// Unlike DalvonixApp.AGENT, this uses the real display pixels rather than DW x DH and
		// leaves out the wallpaper size.
		sb.append(dw).append("x").append(dh).append("; ");
		sb.append(os_lang).append(")");
		agent = sb.toString();
	}

}
