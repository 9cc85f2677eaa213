/*
 * Application object holding process-wide state: device and build details filled once in onCreate,
 * a static cache of wallpaper lists keyed by page URL, the current browsing mode and URL parts, a
 * local photo list, and the DBOperate instance. currURL builds the key for a page, either a search
 * query or currUrl plus urlType plus "/page_N", and currData and getCacheData look that key up in
 * cache. Static fields keep their defaults until onCreate runs, and AGENT needs DW, DH and
 * DEVICEID set first.
 */
package com.dalvonix.funnypics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.funnypics.data.DalvonixCategory;
import com.dalvonix.funnypics.data.WallpaperBean;
import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
 * 应用运行过程 数据信息
 */
public class DalvonixApp extends Application {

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
	
// program home div type (1.launcher 2.search 3.favorite)
	public static final int APP_STATUS_LAUNCHER = 1;
	/**
	 * Status values for setStatus; only APP_STATUS_SEARCH changes how currURL builds a page URL.
	 */
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	
	
// application base info
	public static String APPID;
	/**
	 * Filled in onCreate; until then these hold null or 0, and CACHE_PATH holds an empty string.
	 */
	public static String VERSION;
	public static String OS;
	public static int DW;
	public static int DH;
	public static String DEVICEID;
	public static String CACHE_PATH="";
	public static String AGENT; // agent of http
	
	
	/**
	 * Default name, replaced in onCreate by the app string resource with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static final int SWIPE_MIN_DISTANCE = 100;	
	public static final int SWIPE_MAX_OFF_PATH = 250;
	
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	/**
	 * Items per page, used for the per= search parameter and for slicing localPhotos in
	 * createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	
// program needs data for global .
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	
//thread pool
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue());
	
	/**
	 * Recommended-app and share texts held through setters and getters; nothing in this class
	 * fills them.
	 */
	private String recommend_app ;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	
	private String share_app;
	private String share_app_description;
	private String share_app_title;
	private String share_picture_title;
	private String share_picture_description;
	
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;
	
	
	/**
	 * Base URL for non-search pages; currURL appends urlType and "/page_N" to it.
	 */
	private String currUrl;
	
	private String search_url = "http://search.pics.example/search_pics_page.php?";
	
	private boolean isAdsense ;
	
	private int status ;

	private String urlType ;
	private ArrayList<String> localPhotos;
	
	private DBOperate db;
	
	/**
	 * Example: currUrl "base/", urlType "cats", page 2 gives "base/cats/page_2". In search mode it
	 * reads the WallpapersBoxActivity search box text, URL-encodes it and yields search_url
	 * followed by q=..., &page=2&per=4.
	 */
	public String currURL(int page){
		if(getStatus()==DalvonixApp.APP_STATUS_SEARCH){
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			return sb.toString();
		}
		return getCurrUrl()+getUrlType()+"/page_"+page;  
		 
	}
	
	public ArrayList<WallpaperBean> currData(int page){
		// Returns null when the key is missing, but an empty list if one was stored under it.
		if(cache.containsKey(currURL(page))){
			return cache.get(currURL(page));
		} 
		return null;
	}
	
	/**
	 * Pages are 1-based over localPhotos, so page 2 of 6 photos gives indexes 4 and 5. A page
	 * past the end is empty. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page){
		// Both bounds are clamped to the list size, so any page of 1 or more is valid; page 0
		// gives a start of -4 and subList throws. localPhotos must be set first.
		return localPhotos
				.subList((page-1)*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(page-1)*VIEW_PAGE_SIZE,
						page*VIEW_PAGE_SIZE>localPhotos.size()
						?localPhotos.size():page*VIEW_PAGE_SIZE);
	}
	
	public void onCreate() {
		super.onCreate();
		// Opening the database here creates the photo table at each process start.
		setDb(new DBOperate(this));
		
		// DW and DH must be set before the AGENT string below reads them.
		initClientWH();
		
	    TelephonyManager mTelephonyMgr =  (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	    // Stored as returned, possibly null, and written into AGENT.
	    DEVICEID = mTelephonyMgr.getDeviceId();
	    
		try {
			PackageInfo pkinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			// If the lookup fails VERSION stays null and AGENT shows it as "null".
			VERSION = pkinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :"+e.getMessage());
		} 
		
		CACHE_PATH=getCacheDir().getAbsolutePath();
		
		APPNAME =getString(R.string.app); 
		// E.g. "My App Name" becomes "MyAppName".
		while (APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		
		APPID =  getPackageName();
		OS = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		
		StringBuffer sb = new StringBuffer();
		// Builds 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>; <DW>x<DH>;
		// <wallpaper width>x<height>; <language>).
		sb.append("4P_").append(APPNAME).append("A").append("/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}
	
	private void initClientWH(){
		 WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		  Display display = wm.getDefaultDisplay();
		 //Set the attributesDW
		 if((display.getHeight()<500&&display.getWidth()<500)){
			 DW = 320;
			 DH = 480;
		 }else {
			 DW = 480;
			 DH = 720;
		 }
	}

	
	/**
	 * Unlike currData, an entry that is null or empty also yields null, so a non-null result
	 * always has items.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page){
		String key = currURL(page);
		ArrayList<WallpaperBean> res =null;
		if(cache.containsKey(key)){
			res = cache.get(key);
			if(res!=null&&res.size()>0){
				return res;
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
	 * Pass one of the APP_STATUS values; it decides whether currURL builds a search URL.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getUrlType() {
		return urlType;
	}

	/**
	 * Path segment placed between currUrl and "/page_N".
	 */
	public void setUrlType(String urlType) {
		this.urlType = urlType;
	}

	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}

	/**
	 * Kept by reference; createCurrPageData returns views into this list, so later changes to it
	 * show in those views.
	 */
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

	public DBOperate getDb() {
		return db;
	}

	/**
	 * Set once in onCreate; replacing it changes which DBOperate later getDb callers see.
	 */
	public void setDb(DBOperate db) {
		this.db = db;
	}
	
}
