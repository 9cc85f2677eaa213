/*
 * Shows a feedback web page in a WebView with JavaScript enabled, passing app, device and locale
 * details as query parameters. onCreate runs initParameter before addUrl because the URL uses
 * appid, os_lang, os and agent, which initParameter fills.
 */
package com.dalvonix.funnypics;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalvonix.funnypics.util.AWLog;

import java.util.Locale;

/**
 * 反馈
 */
public class FeedBack extends Activity {
	
    //网络请求接口
    private String url = "https://feedback.example/?r=feedback/home";
    //反馈公钥，和服务端对应
    private static final String key = "YOUR_FEEDBACK_KEY";
    //包名
    private String appid = "com.dalvonix.feedback";
    //机型与系统版本
    private String os;
    //语言
    private String os_lang  = "";
    /**
     * Client description. For example, with a 480 by 800 window and language "en", it ends in ";
     * 480x800; en)".
     */
    private String agent;
    
    private DalvonixApp myApp;
    
    WebView feedbackview;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myApp = (DalvonixApp) getApplication();
		setContentView(R.layout.feedback);
		feedbackview = (WebView) findViewById(R.id.feedbackview);
		feedbackview.getSettings().setJavaScriptEnabled(true);
		// Must run before addUrl. Otherwise os and agent are appended as "null", and appid and
		// os_lang keep their defaults.
		initParameter();
		feedbackview.loadUrl(addUrl());

	}
	/**
	 * 拼装url地址
	 */
	private String addUrl(){
		// The base url already holds a "?", so each parameter is joined with "&".
		StringBuffer sUrl = new StringBuffer(url);
		sUrl.append("&app=").append("4P_").append(DalvonixApp.APPNAME+"A");				//应用名称
		sUrl.append("&appid=").append((appid));		//当前应用唯一标识
		sUrl.append("&v=").append(DalvonixApp.VERSION);															//应用版本
		sUrl.append("&lang=").append(os_lang);														//语言
		sUrl.append("&deviceid=").append(DalvonixApp.DEVICEID);	//设备ID
		sUrl.append("&key=").append(key);																	//公钥
		sUrl.append("&agent=").append(agent);															//客户端信息
		sUrl.append("&os=").append(os);																				//机器型号
		// Every occurrence of the key is replaced with asterisks before logging, so the key does
		// not appear in the log.
		AWLog.i("feedback url:"+sUrl.toString().replace(key, "***"));
		return sUrl.toString();
	}

	/**
	 * 初始化信息
	 */
	private void initParameter(){
		//包名获取
		appid = this.getPackageName();
		os_lang = Locale.getDefault().getLanguage();
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); // 获取屏幕宽、高用
		int dh = d.getHeight();
		int dw = d.getWidth();
		
		// Joins model, SDK and release with underscores, as MODEL_SDK_RELEASE.
		os = android.os.Build.MODEL+"_"+android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME+"A").append("/").append(DalvonixApp.VERSION);						//app名称+版本
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");	//系统版本
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");			//设备型号+系统版本
		sb.append(DalvonixApp.DEVICEID).append("; ");									//设备ID
		sb.append(dw).append("x").append(dh).append("; ");												//当前窗口信息
		sb.append(os_lang).append(")");																						//当前语言
		agent = sb.toString();
	}
	
}
