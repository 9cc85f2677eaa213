/*
 * Holds process-wide state for the app: shared constants, device details filled once in onCreate,
 * a static page cache, a worker pool, the database wrapper and the current browsing mode. onCreate
 * creates DBOperate first, then measures the screen and gathers version and device data into the
 * static AGENT string. currURL turns the mode, base URL and type into a page URL, and currData and
 * getCacheData look that URL up in cache, so status, currUrl and urlType must be set before they
 * are called. createCurrPageData pages through localPhotos, which must be set first.
 */
package com.dalvonix.quoteswallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.quoteswallpapers.data.DalvonixCategory;
import com.dalvonix.quoteswallpapers.data.WallpaperBean;
import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static final int PAGE_UNM = 8;
	/**
	 * Page size used by createCurrPageData. The search URL in currURL asks for the same 4 per page
	 * through its own literal.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SWIPE_MAX_OFF_PATH = 250;

	/**
	 * Only APP_STATUS_SEARCH changes how currURL builds its URL. Every other value, and the
	 * default 0, takes the base URL path.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	/**
	 * Set by initClientWH in onCreate to 320x480 or 480x720 and copied into AGENT. Both are 0
	 * until then.
	 */
	public static int DW = 0;
	public static int DH = 0;

	public static final int WILL_LOAD_LIST = 16;
	public static final int WILL_SHOW_VIEW = 1;
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int SHOW_LIST = 3;
	public static final int START_LOAD_IMAGE = 4;
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;

	// pics缓存
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	public static String AGENT;

	public static String DEVICEID;

	public static String OS;

	/**
	 * Empty until onCreate sets it to the app's cache directory path.
	 */
	public static String CACHE_PATH = "";

	public static String VERSION;

	/**
	 * Replaced in onCreate by the app string resource with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";

	public static String APPID;

	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;

	/**
	 * Core and maximum sizes are both 10 and the queue is unbounded, so at most 10 tasks run at
	 * once and the rest wait instead of being rejected.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private int status;
	private String currUrl;
	private String urlType;
	/**
	 * Ends with a question mark, so currURL appends the q parameter straight after it.
	 */
	private String search_url = "http://search.wallpaper-service.example/search_pics_page.php?";

	/**
	 * Null until setLocalPhotos is called. createCurrPageData reads it directly.
	 */
	private ArrayList<String> localPhotos;

	private DBOperate db;

	@Override
	public void onCreate() {
		super.onCreate();

		// Created first, so the DBOperate constructor makes the tables before the rest of onCreate
		// runs.
		setDb(new DBOperate(this));
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Read here because AGENT, built below, embeds it.
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// String.replace removes every space in one pass, so "My App" becomes "MyApp".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();

		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// AGENT takes the form 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>;
		// <DW>x<DH>; <ww>x<wh>; <language>). On a large screen the fourth part reads 480x720.
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		// http 请求规范: (widthxheight)
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");// screen size
															// width*height
		sb.append(ww).append("x").append(wh).append("; ");// wallpaper size(ww*wh)
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}

	/**
	 * In search mode the query text is read from WallpapersBoxActivity.searchtext and URI-encoded.
	 * Otherwise the result is currUrl + urlType + "/page_" + page, so a currUrl of base/ with
	 * urlType art and page 2 gives base/art/page_2.
	 */
	public String currURL(int page) {
		String url;
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");
			url = sb.toString();
		} else {
			url = this.getCurrUrl() + this.getUrlType() + "/page_" + page;
		}
		return url;
	}

	/**
	 * Returns the cached list for the page URL even when it is empty, and null only when the URL
	 * is absent.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null;
	}

	/**
	 * Pages are 1-based with 4 items each. With 10 photos, page 1 covers 0..4 and page 3 covers
	 * 8..10, capped at size. A page past the end is empty. The result is a view of localPhotos, so
	 * structural changes to that list invalidate it.
	 */
	public List<String> createCurrPageData(int page) {
		// page must be at least 1, because page 0 gives a start index of -4 and subList throws.
		List<String> curr = localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE,
				page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos
						.size() : page * VIEW_PAGE_SIZE);
		return curr;
	}

	/**
	 * Picks the small size only when both sides are under 500 pixels. A 320x480 display maps to
	 * 320x480, but 480x800 maps to 480x720.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;

		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * Unlike currData, treats an empty or null cached list as a miss and returns null.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<WallpaperBean> list = null;
		if (cache.containsKey(url)) {
			list = cache.get(url);
			if (list != null && list.size() > 0) {
				return list;
			}
		}
		return null;
	}

	/**
	 * Plain holders filled through the setters below. This class itself never reads them.
	 */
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

	// adsence
	private boolean isAdsense;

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

	/**
	 * Returns the list itself, so changes made through it show up in later createCurrPageData
	 * pages.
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
