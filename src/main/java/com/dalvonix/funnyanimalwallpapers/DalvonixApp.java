/*
 * Holds process-wide state for the wallpaper app. onCreate fills the static device and app
 * identity fields once and builds AGENT from them. The instance keeps the current browsing state
 * (status, currUrl, urlType, localPhotos), text settings and a shared thread pool. currURL turns
 * that state and a page number into a URL, and the same URL is the key into the static cache that
 * currData and getCacheData read.
 */
package com.dalvonix.funnyanimalwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.funnyanimalwallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimalwallpapers.data.WallpaperBean;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	/****************系统操作**************************/
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * Message codes; each value in this group is distinct.
	 */
	public static final int START_LOAD_IMAGE = 4;
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int PAGE_UNM = 8;
	public static final int SHOW_LIST = 3;
	public static final int WILL_SHOW_VIEW = 1;
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;
	public static final int WILL_LOAD_LIST = 16;

	
	//每页显示的图片个数
	public static final int VIEW_PAGE_SIZE = 4;
	
	/////////////////////应用使用的状态
	public static final int APP_STATUS_LAUNCHER = 1;
	/**
	 * currURL checks only for SEARCH; every other status builds its URL from currUrl and urlType.
	 */
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	
	////////////////////触摸操作/////////////////////
    public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	// 手机相关
	public static String APPID;
	/**
	 * Stays null if the package lookup in onCreate fails, and AGENT then carries the text "null".
	 */
	public static String VERSION;
	public static String DEVICEID;
	public static String AGENT;
	public static String OS;
	/**
	 * DW and DH hold the screen size bucket chosen by initClientWH, not the exact display size.
	 */
	public static int DW;
	public static int DH;

	/**
	 * Keyed by the URL that currURL returns for a page.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Set to the app's cache directory in onCreate; empty before that.
	 */
	public static String CACHE_PATH = "";
	
	@Override
	public void onCreate() {
		super.onCreate();

		// The database and the screen bucket come first, because DW and DH must be set before
		// AGENT is built below.
		this.setDb(new DBOperate(this));
		this.initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();

		PackageInfo info;
		try {
			info = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// replace removes every space it finds, so "Flower Box" becomes "FlowerBox" before it goes
		// into AGENT.
		while(APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Gives 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>; <DW>x<DH>;
		// <wallpaper w>x<h>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; "); 
		sb.append(ww).append("x").append(wh).append("; "); 
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}
	
	//获取当前使用的链接
	public String currURL(int page) {
		// Search URLs read the text in WallpapersBoxActivity.searchtext, so that view must exist
		// while the status is SEARCH; per=4 is written out and matches VIEW_PAGE_SIZE only by
		// value.
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");

			return sb.toString();
		} else {
			// Plain concatenation, e.g. currUrl "base/", urlType "hot" and page 2 give
			// "base/hot/page_2"; a null part shows up as "null".
			return getCurrUrl() + getUrlType() + "/page_" + page;
		}
	}
	
	//获取当前显示的列表
	public ArrayList<WallpaperBean> currData(int page){
		// Returns the stored list even when it is empty, unlike getCacheData; null when the key is
		// absent.
		return cache.containsKey(currURL(page))?cache.get(currURL(page)):null;
	}
	
	//获取当前页的数据
	public List<String> createCurrPageData(int page){
		// Pages are 1-based, four photos each. With 10 photos, page 2 gives subList(4, 8) and page
		// 3 gives subList(8, 10). A page past the end is empty. The result is a view
		// backed by localPhotos.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : page * VIEW_PAGE_SIZE);
	}
	
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Both sides must be under 500 for the small bucket: a 320x480 display gives 320x480,
		// while 480x800 or 320x600 gives 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}
	
	//返回当前缓存中的数据
	public ArrayList<WallpaperBean> getCacheData(int page) {
		// The URL depends on status, currUrl and urlType, so the same page number can hit a
		// different entry after any of them changes.
		String url = currURL(page);
		ArrayList<WallpaperBean> list = null;
		if (cache.containsKey(url)) {
			ArrayList<WallpaperBean> beans = cache.get(url);
			// An empty stored list is reported as null, the same as no entry.
			if (beans != null && beans.size() > 0)
				list = beans;
		}
		return list;
	}
	
	/**
	 * 系统服务
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	////////////////壁纸相关数据
	private String currUrl;
	/**
	 * Appended straight after currUrl, so any separator between them has to be part of one of the
	 * two.
	 */
	private String urlType;
	/**
	 * Compared against APP_STATUS_SEARCH in currURL to pick the URL form.
	 */
	private int status;
	/**
	 * Must be set before createCurrPageData runs, and the page passed there must be at least 1,
	 * since page 0 gives a start index of -4 and subList throws. The pages returned are subList
	 * views, so adding or removing items here makes later use of earlier pages throw
	 * ConcurrentModificationException.
	 */
	private ArrayList<String> localPhotos;
	/**
	 * currURL appends q= directly, so this prefix must keep its trailing '?'.
	 */
	private String search_url = "http://search.example/search_pics_page.php?";
	/////////////////分类
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;
	/////////////////本地数据库
	private DBOperate db;
	
	/////////////////////////几个app的推荐
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description; 
	////////////////////////推荐给朋友的app
	private String share_app_title;
	private String share_app_description;
	private String share_app;
	////////////////////////////分享图片的描述信息
	private String share_picture_title;
	private String share_picture_description;
	///////////////////////////是否要显示广告
	private boolean isAdsense;

	///////////应用的名字
	public static String APPNAME = "WallpaperBox";
	
	
	public String getRecommend_app() {
		return recommend_app;
	}



	public void setRecommend_app(String recommend_app) {
		this.recommend_app = recommend_app;
	}



	public String getRecommend_app_version() {
		return recommend_app_version;
	}



	public void setRecommend_app_version(String recommend_app_version) {
		this.recommend_app_version = recommend_app_version;
	}



	public String getRecommend_app_icon() {
		return recommend_app_icon;
	}



	public void setRecommend_app_icon(String recommend_app_icon) {
		this.recommend_app_icon = recommend_app_icon;
	}



	public String getRecommend_app_title() {
		return recommend_app_title;
	}



	public void setRecommend_app_title(String recommend_app_title) {
		this.recommend_app_title = recommend_app_title;
	}



	public String getRecommend_app_description() {
		return recommend_app_description;
	}



	public void setRecommend_app_description(String recommend_app_description) {
		this.recommend_app_description = recommend_app_description;
	}



	public String getShare_app() {
		return share_app;
	}



	public void setShare_app(String share_app) {
		this.share_app = share_app;
	}



	public String getShare_app_description() {
		return share_app_description;
	}



	public void setShare_app_description(String share_app_description) {
		this.share_app_description = share_app_description;
	}



	public String getShare_app_title() {
		return share_app_title;
	}



	public void setShare_app_title(String share_app_title) {
		this.share_app_title = share_app_title;
	}



	public String getShare_picture_title() {
		return share_picture_title;
	}



	public void setShare_picture_title(String share_picture_title) {
		this.share_picture_title = share_picture_title;
	}



	public String getShare_picture_description() {
		return share_picture_description;
	}



	public void setShare_picture_description(String share_picture_description) {
		this.share_picture_description = share_picture_description;
	}



	public boolean isAdsense() {
		return isAdsense;
	}



	public void setAdsense(boolean isAdsense) {
		this.isAdsense = isAdsense;
	}



	public DBOperate getDb() {
		return db;
	}



	/**
	 * Called from onCreate with a new DBOperate; getDb returns null before that.
	 */
	public void setDb(DBOperate db) {
		this.db = db;
	}



	public String getCurrUrl() {
		return currUrl;
	}



	public void setCurrUrl(String currUrl) {
		this.currUrl = currUrl;
	}



	public int getStatus() {
		return status;
	}



	/**
	 * Changing the status switches the currURL branch, and with it the cache keys that currData
	 * and getCacheData use.
	 */
	public void setStatus(int status) {
		this.status = status;
	}



	public String getUrlType() {
		return urlType;
	}



	public void setUrlType(String urlType) {
		this.urlType = urlType;
	}



	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}



	/**
	 * Keeps the caller's list itself, so later changes the caller makes show up in
	 * createCurrPageData.
	 */
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}
	
	
}
