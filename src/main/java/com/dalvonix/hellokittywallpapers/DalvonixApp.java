/*
 * Holds process-wide state for the wallpaper app. At startup it opens the database, picks a
 * display size class, and fills static device, version and user-agent strings. currURL builds each
 * page's address from the current status, either a search query or currUrl plus urlType.
 * Downloaded pages are looked up in a static cache keyed by that address, while local photos are
 * paged out of localPhotos. The int constants are shared codes, and the APP_STATUS values are what
 * status is compared against.
 */
package com.dalvonix.hellokittywallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.hellokittywallpapers.data.DalvonixCategory;
import com.dalvonix.hellokittywallpapers.data.WallpaperBean;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;

	public static final int WILL_LOAD_LIST = 16;

	/**
	 * One size drives both the search per= parameter and local paging in createCurrPageData, so
	 * changing it changes both.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	/**
	 * Static, so page data outlives any activity; keys are full URLs from currURL, so search and
	 * category pages are stored separately.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();

	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	public static final int WILL_SHOW_VIEW = 1;

	public static final int START_LOAD_IMAGE = 4;

	public static final int SHOW_IMAGE = 5;

	public static final int PAGE_UNM = 8;

	public static final int IMAGE_LOADING = 13;
	public static final int NO_DATA = 11;

	public static final int HIDE_DIALOG = 12;

	public static final int DOWNLOAD_IMAGE = 10;

	public static final int WILL_DOWNLOAD_IMAGE = 2;

	/**
	 * Core and maximum are both 10 and the queue is unbounded, so extra tasks wait in the queue
	 * rather than adding threads; the 3-second keep-alive only affects threads above the core
	 * size.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private String urlType;
	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;

	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Empty until onCreate sets it to the app's cache directory path.
	 */
	public static String CACHE_PATH = "";
	/**
	 * Replaced in onCreate by the app string resource with spaces removed; the user agent embeds
	 * it.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String VERSION;
	public static String DEVICEID;
	public static String OS;
	public static String AGENT;
	private int status;
	public static final int SHOW_LIST = 3;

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
	 * Prefix for non-search page URLs, concatenated directly with urlType, so any separator must
	 * already be part of one of them.
	 */
	private String currUrl;
	private boolean isAdsense;

	/**
	 * Ends in "?", so currURL can append "q=" directly.
	 */
	private String search_url = "http://search.example/search_pics_page.php?";

	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	/**
	 * Set by initClientWH to 320x480 or 480x720; both stay 0 until onCreate runs.
	 */
	public static int DH = 0;
	public static int DW = 0;

	private DBOperate db;
	private ArrayList<String> localPhotos;

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before the agent is built, since the agent includes DW x DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On this failure VERSION stays null, and StringBuffer then appends the text "null"
			// into the agent.
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Strips spaces, e.g. "My App" becomes "MyApp".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		// Yields MODEL_SDK_RELEASE, three build fields joined by underscores.
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;

		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		// Builds "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>; <DW>x<DH>;
		// <ww>x<wh>; <lang>)".
		StringBuffer agent = new StringBuffer();
		agent.append("4P_").append(APPNAME).append("A/").append(VERSION);
		agent.append("(").append("Android").append(" ")
				.append(android.os.Build.VERSION.RELEASE).append("; ");
		agent.append(android.os.Build.MODEL).append(" ")
				.append(android.os.Build.VERSION.SDK).append("; ");
		agent.append(DEVICEID).append("; ");
		agent.append(DW).append("x").append(DH).append("; ");
		agent.append(ww).append("x").append(wh).append("; ");
		agent.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = agent.toString();

	}

	/**
	 * In search mode the text from searchtext is appended URL-encoded. Otherwise the URL is
	 * currUrl + urlType + "/page_" + index.
	 */
	public String currURL(int index) {
		String url = "";
		// Reads the search box through WallpapersBoxActivity's static field, so that view must
		// exist whenever status is APP_STATUS_SEARCH. Text "red cat" with index 2 gives search_url
		// + "q=red%20cat&page=2&per=4".
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(index);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			// For example, currUrl "<base>/", urlType "castle" and index 3 give
			// "<base>/castle/page_3".
			url = getCurrUrl() + getUrlType() + "/page_" + index;
		}
		return url;
	}

	/**
	 * Returns whatever is stored for the page, which may be an empty list; getCacheData treats an
	 * empty list as a miss instead. currURL is computed twice, so search text changing in between
	 * can make the two lookups differ.
	 */
	public ArrayList<WallpaperBean> currData(int index) {
		if (this.cache.containsKey(currURL(index))) {
			return cache.get(currURL(index));
		} else {
			return null;
		}
	}

	/**
	 * index is 1-based. Example: index 2 with 6 photos gives subList(4, 6). An index past
	 * the end gives an empty list. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int index) {
		// Both bounds are clamped to the list size; index must be at least 1, because index 0
		// gives start -4 and subList throws. localPhotos must be set first.
		return localPhotos.subList((index - 1) * DalvonixApp.VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (index - 1) * DalvonixApp.VIEW_PAGE_SIZE,
				(index * DalvonixApp.VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos
						.size() : index * DalvonixApp.VIEW_PAGE_SIZE));
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Only when both sides are under 500 pixels is the small size chosen: a 320x480 screen
		// gives 320x480, but 400x600 gives 480x720 because its height is 600.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}


	/**
	 * Unlike currData, an empty cached list counts as absent here, so the caller sees null and can
	 * reload.
	 */
	public ArrayList<WallpaperBean> getCacheData(int currPage) {
		String url = currURL(currPage);
		if (cache.containsKey(url)) {
			ArrayList<WallpaperBean> data = cache.get(url);
			if (data != null && data.size() > 0) {
				return data;
			}
		}
		return null;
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

	/**
	 * currURL switches to the search address only when this equals APP_STATUS_SEARCH; any other
	 * value uses currUrl plus urlType.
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

	/**
	 * Returns the live list; the pages from createCurrPageData are views backed by it, and
	 * ArrayList makes those views throw ConcurrentModificationException after a structural change
	 * here.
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

	/**
	 * Called from onCreate, so getDb returns null only before the application has started.
	 */
	public void setDb(DBOperate db) {
		this.db = db;
	}
}
