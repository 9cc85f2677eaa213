/*
 * Application object holding process-wide state. Its static fields are a page-URL-keyed cache of
 * wallpaper lists, screen size buckets, and device and app identity strings, all filled in
 * onCreate, which also builds the AGENT string from them. Its instance fields hold the current
 * browsing mode (status), a base URL and type, a local photo list for paging, the database helper
 * and a shared thread pool. currURL turns the mode and a page number into the URL, and currData
 * and getCacheData use that URL as the cache key, so both depend on status, currUrl and urlType at
 * call time.
 */
package com.dalvonix.christmaswallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.christmaswallpapers.data.DalvonixCategory;
import com.dalvonix.christmaswallpapers.data.WallpaperBean;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	/**
	 * Keys are URLs exactly as currURL builds them, so a lookup only hits while mode, base URL,
	 * type and search text are unchanged.
	 */
	public final static HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	// screen params
	public static int DW = 0;
	/**
	 * DW and DH stay 0 until initClientWH runs in onCreate, which sets them to either 320x480 or
	 * 480x720.
	 */
	public static int DH = 0;
	/**
	 * Read from TelephonyManager in onCreate, and also embedded in AGENT.
	 */
	public static String DEVICEID;
	public static String CACHE_PATH = "";
	/**
	 * Built in onCreate as model, SDK and release joined by underscores.
	 */
	public static String OS;
	public static String VERSION;
	/**
	 * onCreate replaces this default with the app string resource, with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String AGENT;
	public static final int WILL_SHOW_VIEW = 1;
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int SHOW_LIST = 3;
	public static final int START_LOAD_IMAGE = 4;
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int PAGE_UNM = 8;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;
	public static final int WILL_LOAD_LIST = 16;

	// app status in different panel
	public static final int APP_STATUS_LAUNCHER = 1;
	/**
	 * Of these modes, only APP_STATUS_SEARCH changes how currURL builds a URL.
	 */
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	// gesture
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// view page size
	public static final int VIEW_PAGE_SIZE = 4;

	// feedback key
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;

	private String share_app;
	private String share_app_title;
	private String share_app_description;
	private String share_picture_title;
	private String share_picture_description;

	/**
	 * currUrl and urlType are joined directly in currURL with no separator, so currUrl must end
	 * with whatever separator the type needs.
	 */
	private String currUrl;
	private int status;
	private String urlType;
	
	/**
	 * Ten core and ten maximum threads with an unbounded queue: work beyond ten running tasks
	 * waits in the queue instead of being rejected, and the 3-second keep-alive only affects
	 * threads above the core size.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10,10,3,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());

	private ArrayList<String> localPhotos;
	private DBOperate db;
	private boolean isAdsense;
	private String search_url = "http://search.picservice.example/search_pics_page.php?";

	@Override
	public void onCreate() {
		super.onCreate();
		// The DBOperate constructor creates the photo table, so the database is ready before any
		// screen asks for it.
		db = new DBOperate(this);
		// ini screen params
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// If package info is not found, VERSION stays null and AGENT will contain "null" in
			// its place.
			VERSION = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// replace removes every space in one pass, so "My Tree Pics" becomes "MyTreePics".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Example: APPNAME "Pics", VERSION "1.0", release "4.0", model "M", SDK "14", DW 480, DH
		// 720, wallpaper 960x800, language "en" give "4P_PicsA/1.0(Android 4.0; M 14; <id>;
		// 480x720; 960x800; en)".
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ");
		sb.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}

	/**
	 * In search mode the URL is search_url plus the encoded search box text, page number and a
	 * fixed per-page count. Otherwise it is currUrl + urlType + "/page_" + page; for example base
	 * B, type "tree" and page 2 give "Btree/page_2".
	 */
	public String currURL(int page) {
		String url = null;
		 if(getStatus() == DalvonixApp.APP_STATUS_SEARCH){
			 url = new StringBuffer().append(search_url).append("q=")
			 .append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()))
			 .append("&page=")
			 .append(page)
			 .append("&per=4").toString();
		}else{
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	/**
	 * Returns the cached list even if it is empty, and null only when the URL was never cached;
	 * getCacheData instead treats an empty list as missing.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		}
		return null;
	}

	/**
	 * Pages start at 1 and setLocalPhotos must have run. With 10 photos, page 3 gives indices 8 to
	 * 10 (two items), and page 4 is empty. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList((page - 1) * DalvonixApp.VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * DalvonixApp.VIEW_PAGE_SIZE, page
				* DalvonixApp.VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos
				.size() : page * DalvonixApp.VIEW_PAGE_SIZE);
	}

	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;

	/**
	 * Only two size buckets exist. A display under 500 on both sides gets 320x480, and anything
	 * else gets 480x720, so a 480x800 screen maps to 480x720 because 800 is not below 500.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DalvonixApp.DW = 320;
			DalvonixApp.DH = 480;
		} else {
			DalvonixApp.DW = 480;
			DalvonixApp.DH = 720;
		}
	}

	/**
	 * Returns null both when nothing is cached for the page URL and when the cached list is null
	 * or empty.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		ArrayList<WallpaperBean> list = null;
		String url = currURL(page);
		if (cache.containsKey(url)) {
			ArrayList<WallpaperBean> data = cache.get(url);
			if (data != null && data.size() > 0) {
				list = data;
			}
		}
		return list;
	}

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

	public String getCurrUrl() {
		return currUrl;
	}

	public void setCurrUrl(String currUrl) {
		this.currUrl = currUrl;
	}

	public int getStatus() {
		return status;
	}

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
	 * Must be set before createCurrPageData is called; that method returns views over this list.
	 */
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}
}
