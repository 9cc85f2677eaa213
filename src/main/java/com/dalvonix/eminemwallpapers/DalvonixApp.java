/*
 * Holds process-wide state for the wallpaper app: static device and build details filled in once
 * by onCreate, a static page cache keyed by request URL, a shared thread pool, and per-instance
 * settings behind getters and setters. currURL turns the current browse or search mode plus a page
 * number into the URL that serves as the cache key, which currData and getCacheData look up;
 * createCurrPageData pages the locally stored photo list instead. DEVICEID, VERSION, CACHE_PATH,
 * APPID, OS and AGENT stay unset until onCreate has run.
 */
package com.dalvonix.eminemwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.eminemwallpapers.data.DalvonixCategory;
import com.dalvonix.eminemwallpapers.data.WallpaperBean;
import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	/** 应用包名 */
	public static String APPID;
	/** 应用名称，请去掉所有空格 */
	public static String APPNAME = "WallpaperBox";

	/**
	 * Set in onCreate from TelephonyManager and embedded in AGENT.
	 */
	public static String DEVICEID;

	/**
	 * Model, SDK and release joined by underscores.
	 */
	public static String OS;

	/**
	 * The package versionName; stays null if the package lookup in onCreate fails.
	 */
	public static String VERSION;

	/**
	 * User-agent style string assembled at the end of onCreate from the fields above.
	 */
	public static String AGENT;

	/**
	 * Target width picked by initClientWH: 320 or 480.
	 */
	public static int DW;

	/**
	 * Target height paired with DW: 480 or 720.
	 */
	public static int DH;

	/** 查看详情X方向上允许的操作幅度 */
	public static final int SWIPE_MIN_DISTANCE = 100;
	/** 查看详情X方向上允许的操作速度 */
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/** 查看详情Y方向上允许的最大操作幅度 */
	public static final int SWIPE_MAX_OFF_PATH = 250;

	/** 开始加载图片 */
	public final static int START_LOAD_IMAGE = 0x04;
	/** 显示图片 */
	public final static int SHOW_IMAGE = 0x05;
	/** 显示加载过程 */
	public final static int SHOW_PROCESS = 0x06;
	/** 显示缩略图列表 */
	public final static int SHOW_LIST = 0x03;
	/** 隐藏过程 */
	public final static int HIDE_PROCESS = 0x07;
	/** 页数未设置 */
	public final static int PAGE_UNM = 0x08;
	/** 显示指定图片 */
	public static final int WILL_SHOW_VIEW = 0x01;
	/** 准备下载图片 */
	public static final int WILL_DOWNLOAD_IMAGE = 0x02;
	/** 下载图片 */
	public static final int DOWNLOAD_IMAGE = 0x0a;
	/** 无数据 */
	public static final int NO_DATA = 0x0b;
	/** 关闭对话框 */
	public static final int HIDE_DIALOG = 0x0c;
	/** 当前图片循环中未改变 */
	public static final int IMAGE_LOADING = 0x0d;

	/**
	 * These continue the message codes above in decimal; together the codes are 1 to 8 and 10 to
	 * 16, all distinct.
	 */
	public static final int CHANGE_ONE = 14;

	public static final int LOAD_MORE = 15;

	public static final int WILL_LOAD_LIST = 16;
	/** 缓存 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	/** 缓存页数 */
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	/**
	 * Empty until onCreate sets it to the app's internal cache directory.
	 */
	public static String CACHE_PATH = "";
	/**
	 * The value 4 is also written literally as per=4 in currURL and in createCurrPageData, so a
	 * page size change must touch all three.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	/**
	 * Modes stored in status; in this class only APP_STATUS_SEARCH changes how currURL builds a
	 * URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 0x01;
	public static final int APP_STATUS_SEARCH = 0x02;
	public static final int APP_STATUS_FAVORITE = 0x03;
	public static final int APP_STATUS_HISTORY = 0x04;
	public static final int APP_STATUS_CATEGORY = 0x05;

	/**
	 * Ten threads with an unbounded LinkedBlockingQueue, so tasks beyond ten wait in the queue
	 * rather than being rejected.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3l,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	/**
	 * In search mode currURL appends q, page and per to this base.
	 */
	private String search_url = "http://search.picsource.example/search_pics_page.php?";
	/**
	 * Joined to urlType with no separator, so any slash between them must be part of one of the
	 * two strings.
	 */
	private String currUrl;
	private boolean isAdsense;

	private String share_app;
	private String share_app_description;
	private String share_app_title;
	private String share_picture_title;
	private String share_picture_description;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	/**
	 * Starts at 0, which matches none of the APP_STATUS constants until setStatus is called.
	 */
	private int status;
	private String urlType;
	/**
	 * Source list for createCurrPageData; null until setLocalPhotos is called.
	 */
	private ArrayList<String> localPhotos;
	private DBOperate db;

	public String currURL(int page) {
		String url = null;
		// Example: search text "red car" and page 2 give the base followed by
		// q=red%20car&page=2&per=4; the text is read live from WallpapersBoxActivity.searchtext on
		// every call.
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");
			url = sb.toString();
		} else {
			// Example: currUrl "base/", urlType "new" and page 3 give "base/new/page_3".
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	public ArrayList<WallpaperBean> currData(int page) {
		// Returns the cached list even when it is empty, unlike getCacheData, or null when the URL
		// was never cached.
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		}
		return null;
	}

	/**
	 * Pages are 1-based with 4 items each: with 10 photos, page 2 gives indices 4 to 7 and page 3
	 * gives 8 and 9. Page 4 starts past the end, so it is empty. The result is a view backed by
	 * localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		// Both bounds are clamped to the list size so subList never gets an end past it. Page must
		// be at least 1; page 0 gives a start of -4, which subList rejects. Structural changes to
		// localPhotos after this call make the returned view unusable.
		return localPhotos.subList((page - 1) * 4 > localPhotos.size() ? localPhotos.size() : (page - 1) * 4,
				page * 4 > localPhotos.size() ? localPhotos.size() : page * 4);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The database comes first; the DBOperate constructor also creates the photo table.
		this.setDb(new DBOperate(this));
		// DW and DH must be set here, before AGENT below embeds them.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// If the lookup fails VERSION stays null and AGENT then shows the text "null" in its
			// place.
			VERSION = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Spaces are removed because APPNAME is embedded in AGENT, e.g. "Wallpaper Box" becomes
		// "WallpaperBox".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		// The minimum wallpaper size the system reports, sent in AGENT next to DW and DH.
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Format: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <DEVICEID>; <DW>x<DH>;
		// <ww>x<wh>; <language>).
		sb.append("4P_").append(APPNAME).append("A").append("/").append(VERSION);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// initialize display size
		Display d = wm.getDefaultDisplay();
		// Only when both sides are under 500 is the small size used: a 320x480 display gives
		// 320x480, while 480x800 gives 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	public ArrayList<WallpaperBean> getCacheData(int page) {
		ArrayList<WallpaperBean> objs = null;
		String url = currURL(page);
		if (cache.containsKey(url)) {
			objs = cache.get(url);
			// A missing entry, a null entry and an empty list all give null, so null tells the
			// caller the page still has to be fetched.
			if (null != objs && objs.size() > 0) {
				return objs;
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

	public void setShare_picture_description(
			String share_picture_description) {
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
