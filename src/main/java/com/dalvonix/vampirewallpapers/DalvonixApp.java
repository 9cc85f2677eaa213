/*
 * Application object holding app-wide state. Static constants cover message ids, app statuses and
 * paging. Static maps cache wallpaper lists keyed by page URL. Static device and app details are
 * filled in onCreate. Instance fields hold the current mode, URL parts, local photos, the database
 * and share or recommend texts. onCreate must run first: it opens the database, picks the display
 * size and then builds AGENT from values set earlier in the same method. currURL turns the mode
 * and a page number into a URL. currData and getCacheData use that URL as the key into cache, and
 * createCurrPageData pages through localPhotos.
 */
package com.dalvonix.vampirewallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.vampirewallpapers.data.DalvonixCategory;
import com.dalvonix.vampirewallpapers.data.WallpaperBean;
import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	/**
	 * One page holds 4 items; this is both the per= value of a search URL and the slice size in
	 * createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	// handle id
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
	
	/**
	 * Values for setStatus; currURL only tests for APP_STATUS_SEARCH and builds every other status
	 * the same way.
	 */
	public static final int APP_STATUS_LAUNCHER = 0x01;
	public static final int APP_STATUS_SEARCH = 0x02;
	public static final int APP_STATUS_FAVORITE = 0x03;
	public static final int APP_STATUS_HISTORY = 0x04;
	public static final int APP_STATUS_CATEGORY = 0x05;

	// cache
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	// thread pool this app use
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Set by initClientWH to 320x480 or 480x720.
	 */
	public static int DW;
	public static int DH;
	/**
	 * Empty until onCreate sets it to the app's cache directory.
	 */
	public static String CACHE_PATH = "";
	/**
	 * The default is replaced in onCreate by the app string resource with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static final String FEEDBACK_KEY = "FEEDBACK_KEY_PLACEHOLDER";
	public static String AGENT;
	public static String VERSION;
	public static String OS;
	public static String DEVICEID;

	// default content category
	public ArrayList<String> categoryTag;
	// default content category Child
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;

	// current app status
	private int status;
	// current url
	private String currUrl;
	// current url type
	private String urlType;

	// local photo list
	private ArrayList<String> localPhotos;
	
	private boolean isAdsense ;
	
	private DBOperate db;
	
	//share message
	private String share_app ;
	private String share_app_title ;
	private String share_app_description ;
	
	private String share_picture_title ;
	private String share_picture_description;
	
	
	//recommend app
	
	private String recommend_app ;
	private String recommend_app_version ;
	private String recommend_app_icon ;
	private String recommend_app_title ;
	private String recommend_app_description ;
	
	//基础URL
	private String search_url = "http://search.wallpaperbox.example/search_pics_page.php?";

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The DBOperate constructor also creates the photo table, so the database is ready before
		// any screen uses it.
		setDb(new DBOperate(this));

		// Must run before AGENT is built below, because AGENT includes DW x DH.
		initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// For example, "Vampire Wallpapers" becomes "VampireWallpapers"; a space at index 0 alone
		// is left because the test is > 0.
		while(APPNAME.indexOf(" ") > 0 ){
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		// Build.VERSION.SDK is the API level as a string, giving model_sdk_release.
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// The result has the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <DEVICEID>; <DW>x<DH>; <ww>x<wh>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}

	/**
	 * In search mode the URL is built from the search box; otherwise it comes from currUrl and
	 * urlType set earlier through the setters.
	 */
	public String currURL(int currPage) {
		String url;
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			// Uri.encode escapes the query text, so "dark night" on page 3 gives
			// ...search_pics_page.php?q=dark%20night&page=3&per=4.
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(currPage);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + currPage;
		}
		return url;
	}

	public ArrayList<WallpaperBean> currData(int currPage) {
		// Returns whatever is stored, even an empty list or a null value; getCacheData is
		// stricter.
		return (cache.containsKey(currURL(currPage))) ? cache
				.get(currURL(currPage)) : null;
	}

	public List<String> createCurrPageData(int currPage) {
		// Page 2 with a page size of 4 gives indices 4 to 8, clipped to the list size. localPhotos
		// must be set, and a page past the end is empty. The result is a view backed by localPhotos.
		return localPhotos.subList((currPage - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (currPage - 1) * VIEW_PAGE_SIZE,
				(currPage * VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos
						.size() : (currPage * VIEW_PAGE_SIZE));
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		// Only when both sides are under 500 px is the small size chosen; a 480x800 display gets
		// 480x720.
		if (display.getHeight() < 500 && display.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * Returns null for a missing, null or empty entry, so callers can treat null as "this page
	 * still needs loading".
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		String currUrl = currURL(page);
		return (cache.containsKey(currUrl) && (cache.get(currUrl) != null && cache
				.get(currUrl).size() > 0)) ? cache.get(currUrl) : null;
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
