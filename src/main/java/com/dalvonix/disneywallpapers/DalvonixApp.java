/*
 * Holds process-wide state: static device and app information, integer codes, a URL-keyed
 * in-memory cache of wallpaper pages, and the current navigation state. onCreate fills the statics
 * in order: database, display size, device id, version, cache path, app name, package id and OS
 * string. It then assembles AGENT from them. currURL turns status, base URL, type and page number
 * into a request URL that is also the cache key; currData and getCacheData read pages back through
 * it. createCurrPageData cuts localPhotos into pages of VIEW_PAGE_SIZE.
 */
package com.dalvonix.disneywallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.disneywallpapers.data.DalvonixCategory;
import com.dalvonix.disneywallpapers.data.WallpaperBean;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	/**
	 * Keyed by the string currURL(page) returns; static, so it lasts for the whole process, and
	 * nothing here clears it.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();

	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	/**
	 * Set to the app's internal cache directory in onCreate.
	 */
	public static String CACHE_PATH = "";

	/**
	 * The codes from 1 to 16 below are distinct from each other except that START_LOAD_IMAGE
	 * shares 4 with VIEW_PAGE_SIZE, which is a page size rather than a code.
	 */
	public static final int WILL_LOAD_LIST = 16;

	public static final int LOAD_MORE = 15;

	public static final int CHANGE_ONE = 14;

	public static final int IMAGE_LOADING = 13;

	public static final int HIDE_DIALOG = 12;

	public static final int NO_DATA = 11;

	public static final int DOWNLOAD_IMAGE = 10;

	public static final int PAGE_UNM = 8;

	public static final int HIDE_PROCESS = 7;

	public static final int SHOW_PROCESS = 6;

	/**
	 * Items per local page in createCurrPageData; the search URL's per=4 is a separate literal, so
	 * changing this constant does not change it.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	public static final int SWIPE_MAX_OFF_PATH = 250;

	public static final int SWIPE_MIN_DISTANCE = 100;

	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public static final int WILL_SHOW_VIEW = 0x01;

	public static final int WILL_DOWNLOAD_IMAGE = 2;

	public static final int SHOW_IMAGE = 5;

	public static final int SHOW_LIST = 3;

	public static final int START_LOAD_IMAGE = 4;

	/** 当前树形的父节点 */
	private String currUrl;

	/**
	 * Starts at 0, which matches none of the APP_STATUS_ values; only APP_STATUS_SEARCH changes
	 * how currURL builds the URL.
	 */
	private int status;

	public static final int APP_STATUS_LAUNCHER = 0x01;

	public static final int APP_STATUS_SEARCH = 0x02;

	public static final int APP_STATUS_FAVORITE = 0x03;

	public static final int APP_STATUS_HISTORY = 0x04;

	public static final int APP_STATUS_CATEGORY = 0x05;

	/**
	 * Read from TelephonyManager in onCreate and copied into AGENT; it can be null, which then
	 * shows up as "null".
	 */
	public static String DEVICEID;

	public static String AGENT;

	/**
	 * Replaced in onCreate by the app-name string with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	private String urlType;

	private boolean isAdsense;

	/**
	 * Must be set before createCurrPageData is called, or subList throws a NullPointerException.
	 */
	private ArrayList<String> localPhotos;

	private String recommend_app, recommend_app_title, recommend_app_description, recommend_app_icon,
			recommend_app_version;

	private String share_app, share_app_title, share_app_description, share_picture_title, share_picture_description;

	/** 当前树形 */
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;

	/** 默认Tag */
	public ArrayList<String> categoryTag;

	/**
	 * Core and maximum sizes are both 10 and the queue is unbounded, so at most 10 tasks run at
	 * once and the rest wait. The 3-second keep-alive affects only threads above the core size, so
	 * here it has no effect.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3L, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());

	public static String APPID;

	public static String VERSION;

	/**
	 * One of two fixed pairs chosen by initClientWH, not the real screen size.
	 */
	public static int DW, DH;

	public static String OS;

	private DBOperate db;

	@Override
	public void onCreate() {
		super.onCreate();

		// Runs first so the table exists before any other code uses the database.
		this.setDb(new DBOperate(this));

		// Must run before AGENT is built, since AGENT embeds DW and DH.
		initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		// Needs the READ_PHONE_STATE permission.
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// VERSION stays null in that case, and AGENT then contains "null".
			AWLog.e("ini System err :" + e.getMessage());
		}

		// set cach path

		CACHE_PATH = getCacheDir().getAbsolutePath();

		APPNAME = getString(R.string.app);

		// One replace removes every space, e.g. "Wallpaper Box" becomes "WallpaperBox"; a name
		// whose only space is at index 0 skips the loop.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = getPackageName();

		// Has the form <model>_<sdk>_<release>.
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;

		int wallpaperWidth = getWallpaperDesiredMinimumWidth();
		int wallpaperHeight = getWallpaperDesiredMinimumHeight();

		// 4P_<app>A/<version>(Android <release>; <model> <sdk>; <deviceid>; <display>; <wallpaper size>; <lang>)

		StringBuffer sb = new StringBuffer();
		// No space comes before "("; with a 480x720 display, a 960x800 wallpaper and language en,
		// the tail reads "; 480x720; 960x800; en)".
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(wallpaperWidth).append("x").append(wallpaperHeight).append("; ");

		sb.append(Locale.getDefault().getLanguage()).append(")");

		AGENT = sb.toString();

	}

	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";

	public String currURL(int page) {
		String currUrl = "";
		// In search mode the query comes from WallpapersBoxActivity.searchtext, so that view must
		// already exist; e.g. text "red car" and page 2 give search_url +
		// "q=red%20car&page=2&per=4".
		if (this.getStatus() == APP_STATUS_SEARCH) {

			StringBuffer sb = new StringBuffer();

			sb.append(search_url);

			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));

			sb.append("&page=").append(page);

			sb.append("&per=4");

			currUrl = sb.toString();

		} else {
			currUrl = getCurrUrl() + getUrlType() + "/page_" + page;

		}

		return currUrl;

	}

	/**
	 * Returns whatever list is stored, including an empty one, and null only when the key is
	 * absent.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		}
		return null;
	}

	public List<String> createCurrPageData(int page) {

		// page is 1-based. With 10 photos, page 2 gives subList(4,8) and page 3 gives (8,10). Page
		// 0 throws IndexOutOfBoundsException, and a page past the end is empty. The result is a
		// view backed by localPhotos.
		List<String> sub = localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, (page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page * VIEW_PAGE_SIZE)));

		// The view stays tied to localPhotos; if that list is structurally changed afterwards,
		// using the view throws ConcurrentModificationException.
		return sub;
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// 320x480 is chosen only when both sides are under 500; e.g. a 480x800 display gets
		// 480x720 because 800 is not below 500.
		if (display.getHeight() < 500 && display.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}

	}

	public ArrayList<WallpaperBean> getCacheData(int page) {
		String url = currURL(page);

		if (cache.containsKey(url)) {
			ArrayList<WallpaperBean> data = cache.get(url);
			// Unlike currData, an empty cached list is reported as null, so callers can treat it
			// as not loaded.
			if (null != data && data.size() > 0) {

				return data;
			}
		}
		return null;
	}

	/**
	 * @return the recommend_app
	 */
	public String getRecommend_app() {
		return recommend_app;
	}

	/**
	 * @param recommend_app
	 *            the recommend_app to set
	 */
	public void setRecommend_app(String recommend_app) {
		this.recommend_app = recommend_app;
	}

	/**
	 * @return the recommend_app_version
	 */
	public String getRecommend_app_version() {
		return recommend_app_version;
	}

	/**
	 * @param recommend_app_version
	 *            the recommend_app_version to set
	 */
	public void setRecommend_app_version(String recommend_app_version) {
		this.recommend_app_version = recommend_app_version;
	}

	/**
	 * @return the recommend_app_icon
	 */
	public String getRecommend_app_icon() {
		return recommend_app_icon;
	}

	/**
	 * @param recommend_app_icon
	 *            the recommend_app_icon to set
	 */
	public void setRecommend_app_icon(String recommend_app_icon) {
		this.recommend_app_icon = recommend_app_icon;
	}

	/**
	 * @return the recommend_app_title
	 */
	public String getRecommend_app_title() {
		return recommend_app_title;
	}

	/**
	 * @param recommend_app_title
	 *            the recommend_app_title to set
	 */
	public void setRecommend_app_title(String recommend_app_title) {
		this.recommend_app_title = recommend_app_title;
	}

	/**
	 * @return the recommend_app_description
	 */
	public String getRecommend_app_description() {
		return recommend_app_description;
	}

	/**
	 * @param recommend_app_description
	 *            the recommend_app_description to set
	 */
	public void setRecommend_app_description(String recommend_app_description) {
		this.recommend_app_description = recommend_app_description;
	}

	/**
	 * @return the share_app
	 */
	public String getShare_app() {
		return share_app;
	}

	/**
	 * @param share_app
	 *            the share_app to set
	 */
	public void setShare_app(String share_app) {
		this.share_app = share_app;
	}

	/**
	 * @return the share_app_description
	 */
	public String getShare_app_description() {
		return share_app_description;
	}

	/**
	 * @param share_app_description
	 *            the share_app_description to set
	 */
	public void setShare_app_description(String share_app_description) {
		this.share_app_description = share_app_description;
	}

	/**
	 * @return the share_app_title
	 */
	public String getShare_app_title() {
		return share_app_title;
	}

	/**
	 * @param share_app_title
	 *            the share_app_title to set
	 */
	public void setShare_app_title(String share_app_title) {
		this.share_app_title = share_app_title;
	}

	/**
	 * @return the share_picture_title
	 */
	public String getShare_picture_title() {
		return share_picture_title;
	}

	/**
	 * @param share_picture_title
	 *            the share_picture_title to set
	 */
	public void setShare_picture_title(String share_picture_title) {
		this.share_picture_title = share_picture_title;
	}

	/**
	 * @return the share_picture_description
	 */
	public String getShare_picture_description() {
		return share_picture_description;
	}

	/**
	 * @param share_picture_description
	 *            the share_picture_description to set
	 */
	public void setShare_picture_description(String share_picture_description) {
		this.share_picture_description = share_picture_description;
	}

	/**
	 * @return the isAdsense
	 */
	public boolean isAdsense() {
		return isAdsense;
	}

	/**
	 * @param isAdsense
	 *            the isAdsense to set
	 */
	public void setAdsense(boolean isAdsense) {
		this.isAdsense = isAdsense;
	}

	/**
	 * @return the currUrl
	 */
	public String getCurrUrl() {
		return currUrl;
	}

	/**
	 * @param currUrl
	 *            the currUrl to set
	 */
	public void setCurrUrl(String currUrl) {
		this.currUrl = currUrl;
	}

	/**
	 * @return the status
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * @param status
	 *            the status to set
	 */
	public void setStatus(int status) {
		// Set this to APP_STATUS_SEARCH before calling currURL to get search URLs; any other value
		// selects the paged-category form.
		this.status = status;
	}

	/**
	 * @return the urlType
	 */
	public String getUrlType() {
		return urlType;
	}

	/**
	 * @param urlType
	 *            the urlType to set
	 */
	public void setUrlType(String urlType) {
		this.urlType = urlType;
	}

	/**
	 * @return the localPhotos
	 */
	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}

	/**
	 * @param localPhotos
	 *            the localPhotos to set
	 */
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		// Stores the given list itself, so later changes made by the caller show through here and
		// in createCurrPageData's views.
		this.localPhotos = localPhotos;
	}

	/**
	 * @return the db
	 */
	public DBOperate getDb() {
		return db;
	}

	/**
	 * @param db
	 *            the db to set
	 */
	public void setDb(DBOperate db) {
		this.db = db;
	}

}
