/*
 * Holds process-wide state for the wallpaper app. On creation it opens the photo database, picks a
 * nominal screen size, and fills static fields with the device id, version name, space-free app
 * name, cache path and a composed agent string. currURL builds page URLs, switching on status
 * between a search query and a path from currUrl and urlType. Those URLs key the static cache of
 * WallpaperBean lists that currData and getCacheData read.
 */
package com.dalvonix.twilightwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.twilightwallpapers.data.DalvonixCategory;
import com.dalvonix.twilightwallpapers.data.WallpaperBean;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	/**
	 * Page size used both for the per parameter of search URLs and for createCurrPageData, so
	 * changing it changes the request and the local slicing together.
	 */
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
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Values for status; currURL tests the literal 2, which equals APP_STATUS_SEARCH, so any other
	 * value, including the default 0, takes the path branch.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;

	public static final int APP_STATUS_SEARCH = 2;

	public static final int APP_STATUS_FAVORITE = 3;

	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	/**
	 * This and the static device fields below are set in onCreate and hold null or 0 until the
	 * Application has been created.
	 */
	public static String DEVICEID;

	public static String OS;

	public static String VERSION;
	
	public static String AGENT;
	
	public static int DW;
	
	public static int DH;
	public static String APPID;
	
	/**
	 * Fixed pool of 10 threads: core equals max, so the 3-second keep-alive retires none, and the
	 * unbounded queue holds extra tasks instead of rejecting them.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private String currUrl;
	
	private String urlType;

	private int status;

	private ArrayList<String> localPhotos;

	private String recommend_app;

	private String recommend_app_version;

	private String recommend_app_icon;

	private String recommend_app_title;

	private String recommend_app_description;

	private String share_app;

	private String share_app_description;

	private String share_app_title;

	private String share_picture_title;

	private String share_picture_description;

	private boolean isAdsense;
	private DBOperate db;
	
	
	
	private String search_url = "http://search.wallpaper-host.example/search_pics_page.php?";
	
	/**
	 * Keyed by the full URL from currURL, so one page number maps to different entries when
	 * status, currUrl, urlType or the search text change.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();

	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	public static String CACHE_PATH = "";
	
	/**
	 * Default until onCreate replaces it with the app string resource minus its spaces; AGENT
	 * embeds it.
	 */
	public static String APPNAME ="WallpaperBox";
	
	
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	
	public ArrayList<String> categoryTag;
	@Override
	public void onCreate() {
		super.onCreate();
		// Opened first so getDb returns a ready DBOperate once onCreate has run; its constructor
		// also creates the photo table.
		setDb(new DBOperate(this));
		// Must run before AGENT is built below, because DW and DH are written into it.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// If the lookup fails, VERSION stays null and StringBuffer writes "null" into AGENT.
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// replace removes every space at once, so "My App" becomes "MyApp" in a single pass.
		while (APPNAME.indexOf(" ") > 0){
			APPNAME = APPNAME.replace(" ","");
			
		}	
		APPID = this.getPackageName();
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;
		int ww =getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		
		// The agent is "4P_", APPNAME, "A/" and VERSION, then in parentheses the Android release,
		// model and SDK, device id, DW x DH, the desired wallpaper size and the language,
		// separated by "; ".
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; "); 
        sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; "); 
        sb.append(DEVICEID).append("; ");
        sb.append(DW).append("x").append(DH).append("; ");
        sb.append(ww).append("x").append(wh).append("; ");
        sb.append(Locale.getDefault().getLanguage()).append(")");
        AGENT = sb.toString();
	}

	public String currURL(int page) {
		String s;
		// 2 is APP_STATUS_SEARCH; the search text is read at call time and URI-encoded, so spaces
		// and symbols are escaped.
		if (this.getStatus() == 2) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			s = sb.toString();
		} else {
			// No separator is added: currUrl "base/", urlType "t" and page 3 give "base/t/page_3".
			s = getCurrUrl() +getUrlType() +"/page_" + page;
		}
		return s;
	}

	/**
	 * Returns the cached list, even an empty one, or null when the page URL was never cached.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		} else {
			return null;
		}

	}

	/**
	 * page is 1-based and the end index is clamped to the list size: with 10 photos, page 3 gives
	 * subList(8, 10). localPhotos must be set first, and a start past the size gives
	 * an empty list.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, page
				* VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
				: page * VIEW_PAGE_SIZE);

	}
	
	/**
	 * Only when both sides are under 500 pixels is the size 320x480; a 480x800 display fails on
	 * height and gets 480x720.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d.getHeight() < 500
				&& d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	public ArrayList<WallpaperBean> getCacheData(int cpage) {
		// Computes the URL once; a missing key, a null value and an empty list all return null.
		String url = currURL(cpage);
		ArrayList<WallpaperBean> list=null;
		if (cache.containsKey(url)) {
			list = cache.get(url);
			// empty cached pages count as missing
			if (list == null || list.size() <= 0) {
				list = null;
			}
		} else {
			list = null;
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
