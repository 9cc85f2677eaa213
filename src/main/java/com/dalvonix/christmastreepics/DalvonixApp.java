/*
 * Application class holding process-wide state for the wallpaper screens: a display size class,
 * device and version strings, a user-agent string, a page-keyed cache of WallpaperBean lists and a
 * 10-thread executor. onCreate fills DEVICEID, VERSION, DW, DH, APPNAME and OS, and then builds
 * AGENT from them. currURL chooses the page URL from status: search mode builds a query from the
 * search box text, and the other modes append urlType and the page number to currUrl. currData and
 * getCacheData look that URL up in the static cache, while createCurrPageData pages the local
 * photo list instead.
 */
package com.dalvonix.christmastreepics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.christmastreepics.data.DalvonixCategory;
import com.dalvonix.christmastreepics.data.WallpaperBean;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application
{
	/**
	 * Set by initClientWH to either 320x480 or 480x720, so it is a size class and not the real
	 * screen size.
	 */
	public static int DW;
	public static int DH;
	public static String OS;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;

	public final static int SWIPE_MIN_DISTANCE = 100;
	public final static int SWIPE_MAX_OFF_PATH = 250;
	public final static int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Message codes with distinct values. 9 is skipped.
	 */
	public final static int WILL_SHOW_VIEW     = 1;
	public final static int WILL_DOWNLOAD_IMAGE= 2;
	public final static int SHOW_LIST          = 3;
	public final static int START_LOAD_IMAGE   = 4;
	public final static int SHOW_IMAGE         = 5;
	public final static int SHOW_PROCESS       = 6;
	public final static int HIDE_PROCESS       = 7;
	public final static int PAGE_UNM           = 8;
	public final static int DOWNLOAD_IMAGE     = 10;
	public final static int NO_DATA            = 11;
	public final static int HIDE_DIALOG        = 12;
	public final static int IMAGE_LOADING      = 13;
	public final static int CHANGE_ONE         = 14;
	public final static int LOAD_MORE          = 15;
	public final static int WILL_LOAD_LIST     = 16;
	/**
	 * Items per page. currURL sends it as per, and createCurrPageData uses it as the slice size.
	 */
	public final static int VIEW_PAGE_SIZE     = 4;
	
	/**
	 * Values for status. In this class only APP_STATUS_SEARCH changes what currURL builds.
	 */
	public final static int APP_STATUS_LAUNCHER        = 1;
	public final static int APP_STATUS_CATEGORY = 5;
	public final static int APP_STATUS_FAVORITE        = 3;
	public final static int APP_STATUS_HISTORY         = 4;
	public final static int APP_STATUS_SEARCH         = 2;
	
	public static String VERSION;
	/**
	 * Static, so it is shared across the process and outlives activities. Keys are full page URLs
	 * from currURL, so a change to status, currUrl, urlType or the search text gives a different
	 * entry.
	 */
	public final static HashMap<String,ArrayList<WallpaperBean>>cache = new HashMap<String,ArrayList<WallpaperBean>>();
	public final static HashMap<String,Integer> pageCache = new HashMap<String,Integer>();
	public static String APPID;
	public static String CACHE_PATH = "";
	/**
	 * A default until onCreate replaces it with the app name string resource with its spaces
	 * stripped.
	 */
	public static String APPNAME = "WallpaperBox";
	public final static String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static String AGENT;
	public static String DEVICEID;
	
	public ThreadPoolExecutor tpe;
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
	
	private ArrayList<String> localPhotos;
	
	private DBOperate db;
	
	public  DalvonixApp()
	{
		// Core and maximum are both 10, and the queue has no bound, so extra tasks wait rather
		// than start new threads. The 3-second keep-alive does not end core threads by default.
		tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}
	
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	private boolean isAdsense;
	private String currUrl;
	private int status;
	private String urlType;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The database is created first, so the table exists before any screen queries it.
		setDb(new DBOperate(DalvonixApp.this));
		// DW and DH are set here because AGENT below includes them.
		DalvonixApp.this.initClientWH();
		TelephonyManager mTelephonyMgr = 
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs phone-state permission and may return null, in which case AGENT shows
		// "null".
		DalvonixApp.DEVICEID = mTelephonyMgr.getDeviceId();
		
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			DalvonixApp.VERSION = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure VERSION stays null, and AGENT and any URL built with it show "null".
			AWLog.e("ini System err :" + e.getMessage());
		}

		// CACHE_PATH, APPNAME, APPID and OS are static fields, so these instance-qualified writes
		// set process-wide values.
		DalvonixApp.this.CACHE_PATH = this.getCacheDir().getAbsolutePath();
		
		DalvonixApp.this.APPNAME= this.getString(R.string.app);
		// If the first space is at index 0 the loop is skipped and no spaces are removed.
		// Otherwise one replace strips them all.
		while(DalvonixApp.this.APPNAME.indexOf(" ")>0){
			DalvonixApp.this.APPNAME=DalvonixApp.this.APPNAME.replace(" ", "");
		}
		DalvonixApp.this.APPID = this.getPackageName();
		DalvonixApp.this.OS= android.os.Build.MODEL+"_"+android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;
		
		
		// The launcher's requested wallpaper size, which can differ from DW and DH.
		int ww = DalvonixApp.this.getWallpaperDesiredMinimumWidth();
		int wh = DalvonixApp.this.getWallpaperDesiredMinimumHeight();
		
		StringBuffer sb = new StringBuffer();
		// Produces text such as "4P_AppA/1.0(Android 4.4; ModelX 19; id; 480x720; 960x800; en)".
		sb.append("4P_").append(DalvonixApp.this.APPNAME).append("A/").append(DalvonixApp.this.VERSION);
		sb.append("(").append("Android"
				).append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.this.DEVICEID).append("; ");
		sb.append(DalvonixApp.this.DW).append("x").append(DalvonixApp.this.DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		DalvonixApp.AGENT = sb.toString();
	}
	
	/**
	 * page is not checked. Search mode URL-encodes the text of WallpapersBoxActivity's static
	 * search box, so that view must already exist. Other modes give "null" in the URL if currUrl
	 * or urlType was never set.
	 */
	public String currURL(int page){
		String url = "";
		if(getStatus()==DalvonixApp.APP_STATUS_SEARCH)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = sb.toString();
		}
		else
		{
			url = getCurrUrl()+getUrlType()+"/page_"+page;
		}
		
		return url;
	}
	
	public ArrayList<WallpaperBean> currData(int page){
		// Unlike getCacheData, a stored null or empty list is returned as it is.
		return cache.containsKey(currURL(page))?cache.get(currURL(page)):null;
	}

	/**
	 * Pages start at 1. With 10 photos, page 2 covers indices 4 to 8 and page 3 covers 8 to 10.
	 * A page past the end is empty. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page)
	{
		// page must be at least 1, because page 0 gives a start of -4, which subList rejects.
		// setLocalPhotos must have been called first. For example, 3 photos on page 1 give
		// subList(0, 3).
		return this.localPhotos.subList((page-1)*DalvonixApp.VIEW_PAGE_SIZE > this.localPhotos.size() ? this.localPhotos.size() : (page-1)*DalvonixApp.VIEW_PAGE_SIZE, 
				page*DalvonixApp.VIEW_PAGE_SIZE>this.localPhotos.size()? this.localPhotos.size():page*DalvonixApp.VIEW_PAGE_SIZE) ;
	}
	
	private void initClientWH(){
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// The small size is chosen only when both sides are under 500. A 480x800 screen gets
		// 480x720 because only its width is under 500.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DalvonixApp.this.DW = 320;
			DalvonixApp.this.DH = 480;
		} else {
			DalvonixApp.this.DW = 480;
			DalvonixApp.this.DH = 720;
		}
	}
	
	
	/**
	 * Returns null both when the URL is not cached and when the cached list is null or empty, so
	 * an empty page counts as missing.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page){
		ArrayList<WallpaperBean> list = null;
		String url = currURL(page);
		if(DalvonixApp.cache.containsKey(url)){
			ArrayList<WallpaperBean> tmps = DalvonixApp.cache.get(url);
			if(null!=tmps&&tmps.size()>0){
				list =tmps;
			}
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

	/**
	 * The list is stored as given, and createCurrPageData returns views backed by this same list.
	 */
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
