/*
 * Application object holding the process-wide state of a wallpaper browser. It keeps device and
 * build details gathered at startup, the current browse mode and base URL, a page cache, a shared
 * thread pool, the database helper and the share and recommend texts. onCreate fills the static
 * fields read by request code. currURL turns the mode and a page number into a page URL, and that
 * URL is the key for reading cached pages back with currData or getCacheData.
 */
package com.dalvonix.baseballwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.baseballwallpapers.data.DalvonixCategory;
import com.dalvonix.baseballwallpapers.data.WallpaperBean;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {



	/**
	 * Keyed by the exact URL that currURL builds, so entries are found only while the status, base
	 * URL, type and search text match those used when storing.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	/**
	 * Ten core and ten maximum threads with an unbounded queue, so at most ten tasks run at once
	 * and the rest wait. The 3-second keep-alive does not retire core threads by default.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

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

	private String search_url = "http://search.example/search_pics_page.php?";

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	/**
	 * Page size for the search request's per parameter and for slicing localPhotos in
	 * createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	/**
	 * Values for status; currURL checks only for APP_STATUS_SEARCH and treats every other value
	 * the same.
	 */
	public static final int APP_STATUS_LAUNCHER = 0x1;
	public static final int APP_STATUS_SEARCH = 0x2;
	public static final int APP_STATUS_FAVORITE = 0x3;
	public static final int APP_STATUS_HISTORY = 0x4;
	public static final int APP_STATUS_CATEGORY = 0x5;

	/**
	 * Filled in onCreate and read statically, so they hold null or their defaults until the
	 * Application has been created.
	 */
	public static String AGENT;
	public static String APPID;
	public static String OS;
	public static String DEVICEID;
	public static String VERSION;
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";

	/**
	 * Set by initClientWH to either 320x480 or 480x720.
	 */
	public static int DW, DH;

	private boolean isAdsense;

	private String currUrl;

	private int status;

	private String urlType;

	private String share_app;

	private String share_app_title;

	private String share_app_description;

	private String share_picture_title;

	private String share_picture_description;

	private String recommend_app;

	private String recommend_app_version;

	private String recommend_app_icon;

	private String recommend_app_title;

	private String recommend_app_description;

	private ArrayList<String> localPhotos;

	private DBOperate db;

	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;

	public ArrayList<String> categoryTag;

	@Override
	public void onCreate() {
		super.onCreate();
		// Database first, so its constructor has created the table before other code calls getDb.
		setDb(new DBOperate(this));
		// Must run before AGENT is built, because AGENT includes DW and DH.
		initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId may return null, which then appears as "null" in AGENT.
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			PackageInfo pi = this.getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();

		APPNAME = getString(R.string.app);
		// Strips every space, since the name goes into AGENT.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		// The system's requested wallpaper size, reported in AGENT beside the chosen DW x DH.
		int originW, originH;
		originW = getWallpaperDesiredMinimumWidth();
		originH = getWallpaperDesiredMinimumHeight();

		StringBuffer sb2 = new StringBuffer();
		// The result has the shape 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <device id>; <DW>x<DH>; <wallpaper w>x<h>; <language>).
		sb2.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb2.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb2.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb2.append(DEVICEID).append("; ");
		sb2.append(DW).append("x").append(DH).append("; ");
		sb2.append(originW).append("x").append(originH).append("; ");
		sb2.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb2.toString();
	}

	

	/**
	 * Search mode builds a query from the search box text, URI-encoded, with page and per. Any
	 * other status joins base URL, type and "/page_N", so base "B/", type "T" and page 2 give
	 * "B/T/page_2".
	 */
	public String currURL(int page) {
		String currUrl;
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			currUrl = sb.toString();
		} else {
			currUrl = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return currUrl;
	}

	/**
	 * Returns the cached list as stored, which may be empty, or null when there is no entry;
	 * currURL is evaluated twice.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		}
		return null;
	}

	/**
	 * Pages are 1-based. With 10 photos, page 2 gives subList(4, 8) and page 3 gives subList(8,
	 * 10). localPhotos must be set, and a page past the end gives an empty list. The result is a
	 * view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, page
				* VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
				: page * VIEW_PAGE_SIZE);
	}

	@SuppressWarnings("deprecation")
	private void initClientWH() {
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Both sides must be under 500 for the small size. Screens of 320x480 and 480x320 give
		// 320x480, while 480x800 gives 480x720.
		if (display.getHeight() < 500 && display.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * Unlike currData, this treats an empty cached list as a miss and returns null.
	 */
	public ArrayList<WallpaperBean> getCacheData(int nextPage) {
		ArrayList<WallpaperBean> result = null;

		String to = currURL(nextPage);
		if (cache.containsKey(to)) {
			ArrayList<WallpaperBean> temp = cache.get(to);
			if (temp != null && temp.size() > 0)
				result = temp;

		}

		return result;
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

	/**
	 * Defaults to 0, which matches no APP_STATUS constant, so currURL takes the non-search path
	 * until status is set.
	 */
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

	/**
	 * Must be set before createCurrPageData, which slices this list directly.
	 */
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
