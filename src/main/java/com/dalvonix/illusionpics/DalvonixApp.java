/*
 * Holds process-wide state for the app. On start it opens the database, picks a display size
 * bucket, and builds identity strings (device id, version, OS, user agent) into static fields. The
 * browsing mode in status, together with currUrl and urlType or the search text, decides the URL
 * for each page. That URL is the key into the static cache of downloaded wallpaper lists, while
 * local photos are paged from localPhotos with the same page size. A shared ten-thread pool is
 * exposed for background work.
 */
package com.dalvonix.illusionpics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.illusionpics.data.DalvonixCategory;
import com.dalvonix.illusionpics.data.WallpaperBean;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	public static final int START_LOAD_IMAGE = 4;
	public static final int WILL_SHOW_VIEW = 1;
	public static final int SHOW_LIST = 3;
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int PAGE_UNM = 8;
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	/**
	 * Page size used both as the per parameter of search URLs and as the slice length for local
	 * photo pages.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;
	public static final int WILL_LOAD_LIST = 16;
	/**
	 * Values for status; within this class, only APP_STATUS_SEARCH changes how currURL builds a
	 * URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * Set by initClientWH to 320x480 or 480x720, and written into AGENT.
	 */
	public static int DW;
	public static int DH;
	private String currUrl;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * These are filled in onCreate and keep their defaults until the Application has been created.
	 */
	public static String DEVICEID;
	public static String VERSION;
	public static String OS;
	public static String CACHE_PATH = "";
	public static String APPID;
	public static String APPNAME = "WallpaperBox";
	public static String AGENT;
	private boolean isAdsense;
	/**
	 * Ends with "?" so that currURL can append "q=" directly.
	 */
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	private int status;
	private DBOperate db;
	private String share_app;
	private String share_app_title;
	private String share_app_description;
	private String share_picture_title;
	private String share_picture_description;
	private String urlType;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	private ArrayList<String> localPhotos;
	/**
	 * Keyed by the full page URL from currURL, so the same page number in a different mode,
	 * category or search text is a separate entry.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Core and maximum sizes are both 10 and the queue is unbounded, so at most ten tasks run at
	 * once and further tasks wait in the queue.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
	@Override
	public void onCreate() {
		super.onCreate();
		// Constructing DBOperate here creates both tables at startup.
		setDb(new DBOperate(this));
		// Must run before AGENT is built, because AGENT includes DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager)     
        getSystemService(Context.TELEPHONY_SERVICE);   
		// A null id is appended to AGENT as the text "null".
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// Strips spaces so that "Wallpaper Box" becomes "WallpaperBox" inside AGENT.
		while(APPNAME.indexOf(" ") > 0){
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Produces 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>; <DW>x<DH>;
		// <wallpaper w>x<h>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		
	}
	

	public String currURL(int page){
		String url = null;
		if(getStatus() == APP_STATUS_SEARCH){
			StringBuffer sb = new StringBuffer();
				sb.append(search_url);
				sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
				sb.append("&page=").append(page);
				sb.append("&per=");
				sb.append(VIEW_PAGE_SIZE);
			url = sb.toString();
		}else{
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}
	
	public ArrayList<WallpaperBean> currData(int page){
		// Returns whatever is stored for the URL, which may be an empty list; the result is null
		// only when the key is absent or mapped to null.
		return DalvonixApp.cache.containsKey(currURL(page)) ? DalvonixApp.cache.get(currURL(page)) : null;
	}
	
	/**
	 * Pages start at 1. With 6 photos, page 2 gives subList(4, 6). A page past the end gives an
	 * empty list, a page below 1 throws, and the result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page){
		// localPhotos must be set through setLocalPhotos first; each bound is clamped to the list
		// size.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE,page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() :page * VIEW_PAGE_SIZE);
	}
	
	
	private void initClientWH() {
		WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Both sides must be under 500 for the small bucket. A 320x480 display gets 320x480, but a
		// 480x800 display gets 480x720 because its height is 800.
		if(d.getHeight() < 500 && d.getWidth() < 500){
			DW = 320;
			DH = 480;
		}else{
			DW = 480;
			DH = 720;
		}
	}

	public ArrayList<WallpaperBean> getCacheData(int page){	
		String url = this.currURL(page);
		ArrayList<WallpaperBean> result = null;
		// Unlike currData, this also reports an empty cached list as null, so an empty page counts
		// as a miss here.
		if(DalvonixApp.cache.containsKey(url)){
			ArrayList<WallpaperBean> temp = DalvonixApp.cache.get(url);
			if(temp != null && temp.size() >0){
				result = temp;
			}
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
