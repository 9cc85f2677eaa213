/*
 * Application subclass holding process-wide state for the wallpaper screens: device and version
 * strings built once in onCreate, a static URL-keyed cache of fetched wallpaper lists, message
 * codes, the current browsing mode with its base URL and type, and a list of local photos served
 * four per page. currURL turns the mode and a page number into a URL, and currData and
 * getCacheData use that URL as the cache key. The static DEVICEID, VERSION, DW, DH and AGENT stay
 * unset until onCreate runs, so they must not be read earlier.
 */
package com.dalvonix.dogwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.dogwallpapers.data.DalvonixCategory;
import com.dalvonix.dogwallpapers.data.WallpaperBean;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * DW and DH hold a target size chosen by initClientWH from two fixed pairs, not the screen's
	 * real size.
	 */
	public static int DW;
	public static int DH;
	public static String VERSION;
	public static String OS;
	public static String AGENT;

	/**
	 * Keys are strings built by currURL, so a lookup hits only with the same status, base URL,
	 * type, search text and page used when storing.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String,Integer> pageCache = new HashMap<String, Integer>();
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
	 * Same page size as the literal 4 in currURL's per= parameter and in createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	/**
	 * Values for status; currURL treats APP_STATUS_SEARCH specially and every other value as
	 * browsing by base URL and type.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	public static String DEVICEID;
	/**
	 * In search mode with text "red car" and page 2, this gives search_url +
	 * "q=red%20car&page=2&per=4"; otherwise, with base URL u and type t, it gives u + t +
	 * "/page_2". The search branch reads the static searchtext view on WallpapersBoxActivity, so
	 * that view must already exist.
	 */
	public String currURL(int page) {
		String r = "";
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");
			r = sb.toString();
		}else{
			r = getCurrUrl() + getUrlType()+"/page_"+(page);
		}
		return r;
	}
	/**
	 * Builds the URL twice and returns whatever is stored, so it can return an empty list or a
	 * stored null, unlike getCacheData.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if(cache.containsKey(currURL(page))){
			return cache.get(currURL(page));
		}else{
			return null;
		}
	}
	/**
	 * Pages are 1-based, 4 items each: with 10 photos, page 2 is indices 4 to 8 and page 3 is 8 to
	 * 10. page must be at least 1, or subList throws; a page past the end is empty. The
	 * result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page){
		return localPhotos.subList((page-1)*4 > localPhotos.size() ? localPhotos.size() : (page-1)*4,(page*4)> localPhotos.size()? localPhotos.size() :(page*4));
	}
	/**
	 * currUrl, status and urlType together decide which key currURL produces.
	 */
	private String currUrl;
	private int status;
	private String urlType;
	/**
	 * Must be set through setLocalPhotos before createCurrPageData is called, because that method
	 * dereferences it.
	 */
	private ArrayList<String> localPhotos;

	private DBOperate db;

	/**
	 * Recommended-app and share texts, written and read by other classes through the plain
	 * accessors below.
	 */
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
	private boolean isAdsense;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;
	/**
	 * Empty until onCreate sets it to the app's cache directory path.
	 */
	public static String CACHE_PATH = "";
	/**
	 * Replaced in onCreate by the app string resource with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;

	@Override
	public void onCreate() {
		super.onCreate();
		// The database object is set first, so getDb returns it as soon as onCreate has run.
		setDb(new DBOperate(this));
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// DEVICEID also goes into AGENT below; if the device reports no ID, StringBuffer writes
		// "null" there.
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// The loop runs only when the first space is past index 0, and then a single replace
		// removes every space.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		// The launcher's desired minimum wallpaper size, added to AGENT next to DW and DH.
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		
		// Builds 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>; DWxDH; wwxwh;
		// <language>); DW and DH must be set already, which is why initClientWH runs earlier.
		final StringBuffer thumba = new StringBuffer();
		thumba.append("4P_").append(APPNAME).append("A/").append(VERSION);
		thumba.append("(").append("Android").append(" ").append(
				Build.VERSION.RELEASE).append("; ");
		thumba.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		thumba.append(DEVICEID).append("; ");
		thumba.append(DW).append("x").append(DH).append("; ");
		thumba.append(ww).append("x").append(wh).append("; ");
		thumba.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = thumba.toString();
		
	}
	
	/**
	 * Chooses 320x480 only when both sides are under 500 pixels: a 320x480 screen gets 320x480,
	 * while a 480x800 screen has height 800 and gets 480x720.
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
	 * Treats a cached null or empty list as a miss and returns null, so a non-null result always
	 * has at least one item.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page){
		String url = currURL(page);
		if(cache.containsKey(url)){
			ArrayList<WallpaperBean> r = cache.get(url);
			if(null != r && r.size()>0){
				return r;
			}
		}
		return null;
	}

	/**
	 * Ten fixed threads with an unbounded queue, so tasks beyond ten wait instead of being
	 * rejected; with core and maximum equal, the 3-second keep-alive does not stop core threads.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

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
	 * Keeps the caller's list itself, and createCurrPageData returns views into it, so later
	 * changes to that list show up in the pages.
	 */
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

	public boolean isAdsense() {
		return isAdsense;
	}

	public void setAdsense(boolean isAdsense) {
		this.isAdsense = isAdsense;
	}

	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}


}
