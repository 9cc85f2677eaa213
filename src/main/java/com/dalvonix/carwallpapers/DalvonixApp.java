/*
 * Holds process-wide state: device and version details gathered once in onCreate, message and mode
 * constants, wallpaper lists keyed by page URL, the local photo list paged for display, and the
 * shared DBOperate. onCreate creates the database and fixes the display size, then reads the
 * device id, version and cache path and folds them into AGENT. currURL turns the current mode, URL
 * parts and page number into the key that currData and getCacheData look up in cache.
 */
package com.dalvonix.carwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.carwallpapers.data.DalvonixCategory;
import com.dalvonix.carwallpapers.data.WallpaperBean;
import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	/**
	 * Core and maximum are both ten, with an unbounded queue. The pool never grows past ten
	 * threads, further tasks wait in the queue without limit, and the 3-second keep-alive does not
	 * stop core threads.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(
			10, 10, 3, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>());
    /**
     * DW and DH are set by initClientWH to one of two fixed sizes, not the real screen size.
     */
    public static int DW;
    public static int DH;
	public static String  VERSION;
	public static String DEVICEID;
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String AGENT;
	/**
	 * Page size for remote pages (per= in search URLs) and for local pages in createCurrPageData.
	 */
	public static  final int VIEW_PAGE_SIZE=4;
	public static String OS;
	/**
	 * Values 1 to 8 and 10 to 16 each appear once in this group, with 9 free, so a new code should
	 * take an unused value.
	 */
	public static final int SHOW_LIST = 3;
    public static final int WILL_DOWNLOAD_IMAGE = 2;
    public static final int SHOW_IMAGE =5;
    public static final int START_LOAD_IMAGE = 4;
	public static final int WILL_SHOW_VIEW = 1;
    public static final int CHANGE_ONE = 14;
    public static final int LOAD_MORE = 15;
    public static final int WILL_LOAD_LIST= 16;
	public static final int SHOW_PROCESS=6;
	public static final int HIDE_PROCESS=7;
	public static final int PAGE_UNM=8;
	public static final int DOWNLOAD_IMAGE=10;
	public static final int NO_DATA=11;
	public static final int HIDE_DIALOG=12;
	public static final int IMAGE_LOADING=13;
	public static final int APP_STATUS_LAUNCHER=1;	
	public static final int APP_STATUS_SEARCH=2;	
	public static final int APP_STATUS_FAVORITE=3;	
	public static final int APP_STATUS_HISTORY=4;	
	public static final int APP_STATUS_CATEGORY=5;	
	private int status;	
	
    public static final int SWIPE_MIN_DISTANCE = 100;  
    public static final int SWIPE_MAX_OFF_PATH = 250;  
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;  
      
    
    public static final String FEEDBACK_KEY = "FEEDBACK_KEY_PLACEHOLDER";
      
	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	
	//cache store which data type it is 
	public static final HashMap<String,ArrayList<WallpaperBean>> cache = new HashMap<String,ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	private String share_app;
	private String share_app_description;
	private String share_app_title;
	private String recommend_app;
	private String recommend_app_description;
	private String recommend_app_title;
	private String recommend_app_version;
	private String recommend_app_icon;
	private boolean isAdsense=false;
	private String share_picture_title;
	private String share_picture_description;
	private String currUrl;
	/**
	 * Ends with '?', so currURL appends the first parameter directly.
	 */
	private String search_url="http://search.example/search_pics_page.php?";
	private String urlType;
	private ArrayList<String> localPhotos;
	private DBOperate db;
	
	/**
	 * In search mode the search box text is encoded with Uri.encode. Text "red car" on page 2
	 * gives search_url followed by q=red%20car&page=2&per=4. Any other status joins currUrl,
	 * urlType and "/page_N" with no separator added, so "base/", "new" and page 3 give
	 * "base/new/page_3".
	 */
	public String currURL(int curr_page) {
		String url = "";
		if (getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			// search text
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			// requested page
			sb.append("&page=").append(curr_page);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = getCurrUrl()+getUrlType()+"/page_"+curr_page;
		}
		return url;
	}

	/**
	 * An empty stored list is returned as is, unlike getCacheData; a URL with no entry gives null.
	 */
	public ArrayList<WallpaperBean> currData(int currpage) {
		return DalvonixApp.cache.containsKey(currURL(currpage)) ? DalvonixApp.cache.get(currURL(currpage)) : null;
	}

	/**
	 * Calling this before setLocalPhotos throws NullPointerException. A structural change to
	 * localPhotos makes a returned view fail on later use, as with any ArrayList.subList.
	 */
	public List<String> createCurrPageData(int page) {
		// Pages start at 1. With 10 photos, page 1 is [0,4) and page 3 is [8,10). A page past the
		// end is empty, and page 0 makes subList throw. The result is a view backed by localPhotos.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, (page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : page * VIEW_PAGE_SIZE));
	}

	/**
	 * initClientWH and the version lookup must run before AGENT is built, since AGENT includes DW,
	 * DH and VERSION. With APPNAME "Car" and VERSION "1.2" on a large display, AGENT reads
	 * 4P_CarA/1.2(Android <release>; <model> <sdk>; <device id>; 480x720; <wallpaper w>x<wallpaper
	 * h>; <language>).
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
						.getSystemService(Context.TELEPHONY_SERVICE);
		 // getDeviceId can return null, which StringBuffer writes into AGENT as "null".
		 DEVICEID = mTelephonyMgr.getDeviceId();
		try{
			PackageInfo	pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = pInfo.versionName;
		}catch(PackageManager.NameNotFoundException e){
			// VERSION then keeps its previous value, null in a fresh process.
			AWLog.e("ini System err :"+e.getMessage());
		}
		 CACHE_PATH=this.getCacheDir().getAbsolutePath();
		  		APPNAME=this.getString(R.string.app);
		// strip spaces from the app name
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		  		APPID = this.getPackageName();
		 OS = Build.MODEL + "_" + Build.VERSION.SDK
						+ "_" + Build.VERSION.RELEASE;
		 // The wallpaper size the system asks for, reported in AGENT next to the fixed DW and DH.
		 int ww = getWallpaperDesiredMinimumWidth();
		 int wh = getWallpaperDesiredMinimumHeight();
		 StringBuffer sb = new StringBuffer();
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
     * Only a display under 500 in both width and height gets 320x480. A 480x800 display has height
     * 800 and so gets 480x720.
     */
    private void initClientWH() {
        WindowManager wm = ((WindowManager) getSystemService("window"));
        Display d = wm.getDefaultDisplay();
        // get current actual size
        if(d.getHeight() < 500 && d.getWidth() < 500){
            DalvonixApp.DW = 320;
            DalvonixApp.DH = 480;
        }else{
            DalvonixApp.DW = 480;
            DalvonixApp.DH = 720;
        }
    }
    
    /**
     * Returns null both when the URL has no entry and when its list is null or empty, so an empty
     * cached page counts as a miss.
     */
    public ArrayList<WallpaperBean> getCacheData(int currpage){
    	ArrayList<WallpaperBean> networkData=null;
    	String url = currURL(currpage);
    	if(cache.containsKey(url)){//check whether can read cache 
    		ArrayList<WallpaperBean> tempList = DalvonixApp.cache.get(url);
    		if(tempList!=null&&tempList.size()>0){
    		 networkData = tempList;
    		}
    	}
    	return networkData;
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
	 * Expects an APP_STATUS_ value; any value other than APP_STATUS_SEARCH makes currURL use
	 * currUrl and urlType.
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

	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}

	/**
	 * Stores the caller's list itself, so later edits to it change what createCurrPageData pages
	 * over.
	 */
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

	public DBOperate getDb() {
		return db;
	}

	/**
	 * onCreate calls this first, so getDb returns the instance to code running after
	 * Application.onCreate unless it is replaced.
	 */
	public void setDb(DBOperate db) {
		this.db = db;
	}
}
