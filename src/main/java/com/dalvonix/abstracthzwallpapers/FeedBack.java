package com.dalvonix.abstracthzwallpapers;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalvonix.abstracthzwallpapers.util.AWLog;

/**
 * The feedback page, loaded with the client parameters of DalvonixApp.WE_NEED.
 */
public class FeedBack extends Activity {
	private static final String url = "https://feedback.example/?r=feedback/home";
	WebView feedbackview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		WebSettings feedbackviewSettings = feedbackview.getSettings();
		feedbackviewSettings.setJavaScriptEnabled(true);
		String feedbackUrl = url + "&" + DalvonixApp.WE_NEED;
		AWLog.i("feedback url:" + feedbackUrl.replace(DalvonixApp.FEEDBACK_KEY, "***"));
		feedbackview.loadUrl(feedbackUrl);
	}
}
