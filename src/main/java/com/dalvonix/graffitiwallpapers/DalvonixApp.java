/*
 * Holds process-wide state for the app. onCreate fills static device and identity fields, ending
 * in the AGENT string, and creates the DBOperate instance. status, currUrl and urlType decide
 * which listing URL currURL builds for a page number. That URL is the key into the static cache,
 * which currData and getCacheData read. createCurrPageData pages through localPhotos, which must
 * be set first.
 */
package com.dalvonix.graffitiwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.graffitiwallpapers.data.DalvonixCategory;
import com.dalvonix.graffitiwallpapers.data.WallpaperBean;
import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	
	// the status of app
	public static final int APP_STATUS_LAUNCHER = 1;
	/**
	 * getStatus is compared against these values. In this class only APP_STATUS_SEARCH changes how
	 * currURL builds its URL.
	 */
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * cached data
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;
	
	/******** message type *******/
	public static final int VIEW_PAGE_SIZE = 4;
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
	
	// =================================================
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * These statics are null, zero or their defaults until onCreate has run.
	 */
	public static String DEVICEID ;
	public static String APPID;
	public static String VERSION;
	public static String AGENT;
	public static String OS;
	/**
	 * initClientWH sets DW and DH to 320x480 or 480x720, and AGENT reports them.
	 */
	public static int DW;
	public static int DH;
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";
	

	/**
	 * Core and maximum are both 10 and the queue is unbounded, so extra tasks wait in the queue
	 * instead of starting more threads. The 3-second keep-alive only affects threads above the
	 * core count, so it never applies here.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue());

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

	private boolean isAdsense;

	/**
	 * In search mode this reads the text of WallpapersBoxActivity.searchtext. For "red car" and
	 * page 2 it appends "q=red%20car&page=2&per=4" to search_url. Otherwise it concatenates
	 * currUrl, urlType and "/page_" plus the page: "A/", "b" and 3 give "A/b/page_3".
	 */
	public String currURL(int page) {
		String url;
		if(getStatus() == APP_STATUS_SEARCH){
			StringBuffer search = new StringBuffer();
			search.append(search_url);
			search.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			search.append("&page=").append(page);
			search.append("&per=4");
			url = search.toString();
		}else{
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	/**
	 * Returns null when the page was never cached. Unlike getCacheData, it returns a cached empty
	 * list as it is.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		} else {
			return null;
		}
	}

	/**
	 * Pages are 1-based, four per page. With 10 photos, page 2 is indices 4 to 8 and page 3 is 8
	 * to 10. A page past the last one is empty. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		// The start index is clamped as well, so subList never receives a start above its end.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE,
				(page * VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos
						.size() : (page * VIEW_PAGE_SIZE));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The database is opened first so its tables exist before any other code runs.
		// initClientWH must run before the agent string is built, because the agent includes DW
		// and DH.
		setDb(new DBOperate(this));
		initClientWH();

		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		DalvonixApp.DEVICEID = mTelephonyMgr.getDeviceId();
		// version
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the lookup fails, VERSION stays null and appears as "null" in AGENT.
			DalvonixApp.VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		DalvonixApp.CACHE_PATH = getCacheDir().getAbsolutePath();
		DalvonixApp.APPNAME = getString(R.string.app);
		// Strips spaces from the app name, e.g. "Wallpaper Box" becomes "WallpaperBox".
		while (DalvonixApp.APPNAME.indexOf(" ") > 0) {
			DalvonixApp.APPNAME = DalvonixApp.APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		DalvonixApp.OS = android.os.Build.MODEL + "_"
				+ android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		// The result has the form 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device
		// id>; <DW>x<DH>; <wallpaper w>x<h>; <language>).
		StringBuffer agent = new StringBuffer();
		agent.append("4P_").append(DalvonixApp.APPNAME).append("A/")
				.append(DalvonixApp.VERSION);
		agent.append("(").append("Android").append(" ")
				.append(android.os.Build.VERSION.RELEASE).append("; ");
		agent.append(android.os.Build.MODEL).append(" ")
				.append(android.os.Build.VERSION.SDK).append("; ");
		agent.append(DalvonixApp.DEVICEID).append("; ");
		agent.append(DW).append("x").append(DH).append("; ");
		agent.append(ww).append("x").append(wh).append("; ");
		agent.append(Locale.getDefault().getLanguage());
		agent.append(")");
		DalvonixApp.AGENT = agent.toString();

	}

	/**
	 * Missing and empty lists both give null, so callers treat an empty cached page as not loaded.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<WallpaperBean> list = null;
		if (DalvonixApp.cache.containsKey(url)) {
			ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(url);
			if (beans != null && beans.size() > 0) {
				list = beans;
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

	/**
	 * Combined with urlType, this forms the prefix of non-search page URLs in currURL.
	 */
	private String currUrl;

	private int status;

	public String getUrlType() {
		return urlType;
	}

	public void setUrlType(String urlType) {
		this.urlType = urlType;
	}

	private String urlType;

	private String search_url = "http://search.example/search_pics_page.php?";

	/**
	 * The getter and setter hand over the list itself, so createCurrPageData views the same object
	 * the caller holds.
	 */
	private ArrayList<String> localPhotos;

	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}

	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}
	private DBOperate db;
	/**
	 * Uses the 320x480 size only when both display dimensions are under 500. For example, a
	 * 480x800 display gets 480x720, and a 320x480 display gets 320x480.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DalvonixApp.DW = 320;
			DalvonixApp.DH = 480;
		} else {
			DalvonixApp.DW = 480;
			DalvonixApp.DH = 720;
		}
	}
}
