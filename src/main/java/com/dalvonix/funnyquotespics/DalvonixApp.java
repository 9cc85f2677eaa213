/*
 * Application object that sets up process-wide state at startup: it opens the photo database,
 * picks a display size preset, reads device and package details and builds a client agent string.
 * Screens later use it to build the page URL for the current browse or search mode, look up lists
 * of WallpaperBean in a static URL-keyed cache, slice locally stored photos into pages and share
 * one thread pool along with recommendation and share texts.
 */
package com.dalvonix.funnyquotespics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.funnyquotespics.data.DalvonixCategory;
import com.dalvonix.funnyquotespics.data.WallpaperBean;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	/**
	 * Number of items per page, used by createCurrPageData to slice localPhotos.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	public static final int SWIPE_MAX_OFF_PATH = 250;

	public static final int SWIPE_MIN_DISTANCE = 100;

	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	/**
	 * Values for status; currURL only treats APP_STATUS_SEARCH differently and builds the browse
	 * URL for every other value.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;

	public static final int APP_STATUS_SEARCH = 2;

	public static final int APP_STATUS_FAVORITE = 3;

	public static final int APP_STATUS_HISTORY = 4;

	public static final int APP_STATUS_CATEGORY = 5;

	/**
	 * Keyed by the exact string currURL returns, so a page is found again only if status, urlType,
	 * currUrl or the search text are unchanged. Being static, it outlives any single screen.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	private boolean isAdsense;
	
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

	private String currUrl;
	private int status;
	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
		
	private String urlType;
	
	/**
	 * Filled once in onCreate.
	 */
	public static String AGENT;
	/**
	 * Empty until onCreate sets it to the app's cache directory.
	 */
	public static String CACHE_PATH = "";
	/**
	 * The default is replaced in onCreate by the app string resource with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String DEVICEID;
	public static String VERSION;
	public static String OS;
	/**
	 * Set by initClientWH to one of two fixed presets rather than to the real screen size.
	 */
	public static int DW;
	public static int DH;

	/**
	 * Message codes; each value is distinct, but they are not in numeric order.
	 */
	public static final int SHOW_LIST = 3;
	public static final int START_LOAD_IMAGE = 4;
	public static final int WILL_SHOW_VIEW = 1;
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int PAGE_UNM = 8;
	public static final int IMAGE_LOADING = 13;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;
	public static final int WILL_LOAD_LIST=16;
	
	/**
	 * Core and maximum size are both 10, so the pool never grows past 10 threads; the unbounded
	 * queue makes extra tasks wait instead of being rejected.
	 */
	public ThreadPoolExecutor tpe=new ThreadPoolExecutor(10, 10, 3L, TimeUnit.SECONDS, new LinkedBlockingQueue());  

	private ArrayList<String> localPhotos;
	
	private DBOperate db;
	
	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}

	/**
	 * Ends in "?", so currURL appends the query parameters directly.
	 */
	private String search_url = "http://search.example/search_pics_page.php?";

	@Override
	public void onCreate() {
		super.onCreate();
		// Constructing DBOperate creates the photo table, so the database is ready before any
		// screen runs.
		setDb(new DBOperate(this));	
		// Must run before AGENT is built below, since the agent string includes DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();

		APPNAME = getString(R.string.app);
		// replace removes every space in one pass, e.g. "Funny Pics" becomes "FunnyPics"; the loop
		// ends once no space is left after index 0.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Gives "4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>; <DW>x<DH>;
		// <wallpaper w>x<h>; <language>)".
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ");
		sb.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ");
		sb.append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage());
		sb.append(")");
		AGENT = sb.toString();

	}

	/**
	 * In search mode the text comes from WallpapersBoxActivity.searchtext and is escaped by
	 * Uri.encode (e.g. "funny cat" becomes "funny%20cat"), with per fixed at 4. Any other mode
	 * joins currUrl, urlType and the page, e.g. "A/" + "top" + page 2 gives "A/top/page_2".
	 */
	public String currURL(int page) {
		String url = "";
		if (getStatus() == APP_STATUS_SEARCH) {

			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");

			url = sb.toString();

		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	/**
	 * Returns an empty cached list as it is; unlike getCacheData, only a missing key gives null.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		} else {
			return null;
		}
	}

	/**
	 * Pages start at 1, and a page past the last one is empty. With 10 photos, page 2 spans
	 * indexes 4 to 8 and page 3 spans 8 to 10. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		// setLocalPhotos must have run first, or this throws. Structural changes to localPhotos
		// make earlier views throw on later access.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(page - 1) * VIEW_PAGE_SIZE, (page) * VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(page) * VIEW_PAGE_SIZE);
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		// The small preset applies only when both sides are under 500; for example, 320 by 600
		// gets 480 by 720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}

	}

	/**
	 * Null covers both a missing entry and an empty or null list, so a null result means the page
	 * has no usable data.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		ArrayList<WallpaperBean> data=null;
		String url = currURL(page);
		if(cache.containsKey(url)){
			data = cache.get(url);
			if(data!=null&&data.size()>0){
				return data;
			}
			else{
				return null;
			}
		}
		else{
			return null;
		}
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

	/**
	 * Returns the stored list itself, so changes made by callers also affect the pages from
	 * createCurrPageData.
	 */
	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}

	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

}
