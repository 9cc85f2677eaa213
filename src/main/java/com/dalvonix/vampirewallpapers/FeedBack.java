/*
 * Shows a feedback web page in a WebView with JavaScript enabled, passing app and device details
 * as query parameters. onCreate runs initParameter before addUrl because addUrl reads the
 * language, agent and os values that initParameter fills. In the other order the lang parameter
 * would be empty and agent and os would be appended as the text null.
 */
package com.dalvonix.vampirewallpapers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.vampirewallpapers.util.AWLog;

import java.util.Locale;

public class FeedBack extends Activity {
	private String os_lang = "";
	private String os;
	private String agent;
	private DalvonixApp myApp;
	private static final String key = "YOUR_FEEDBACK_KEY";
		/**
		 * Replaced by the package name in initParameter before the URL is built.
		 */
		private String appid = "com.dalvonix.feedback";
		WebView feedbackview;
		private String url = "https://feedback-service.example/?r=feedback/home";

		public void onCreate(Bundle icicle) {
			super.onCreate(icicle);
			myApp = (DalvonixApp) this.getApplication();
			
			setContentView(R.layout.feedback);
			feedbackview = (WebView) findViewById(R.id.feedbackview);
			feedbackview.getSettings().setJavaScriptEnabled(true);
			initParameter();
			String surl = addUrl();
			feedbackview.loadUrl(surl);
		}

		private String addUrl() {
			// Every parameter starts with & because the base url already carries a query string.
			StringBuffer sUrl = new StringBuffer(url);
			sUrl.append("&app=").append("4P_").append(
					DalvonixApp.APPNAME+"A");
			sUrl.append("&appid=").append(appid);
			sUrl.append("&v=").append(DalvonixApp.VERSION);
			sUrl.append("&lang=").append(os_lang);
			sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);
			sUrl.append("&key=").append(key);
			sUrl.append("&agent=").append(agent);			
			sUrl.append("&os=").append(os);
			// 日志中隐藏 key
			AWLog.i("feedback url:"+sUrl.toString().replace(key, "***"));
			return sUrl.toString();
		}

		private void initParameter() {
			// 获取包名
			appid = this.getPackageName();
			// 获取当前手机使用语言
			Locale locale = Locale.getDefault();
			os_lang = locale.getLanguage();
			WindowManager wm = (WindowManager) FeedBack.this
					.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			// Width and height go into the agent as width x height, for example 480x800.
			int dh = d.getHeight();
			int dw = d.getWidth();

			// Joins model, SDK and release with underscores.
			os = Build.MODEL + "_" + Build.VERSION.SDK + "_"
					+ Build.VERSION.RELEASE;
			StringBuffer sb = new StringBuffer();
			// The agent reads 4P_, APPNAME, A, slash, VERSION, then in brackets Android release,
			// model and SDK, device id, screen size and language, separated by semicolons.
			sb.append("4P_").append(
					DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);
			sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
			sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
					.append("; ");
			sb.append(DalvonixApp.DEVICEID).append("; ");
			sb.append(dw).append("x").append(dh).append("; ");
			sb.append(os_lang).append(")");
			agent = sb.toString();
		}
	}
