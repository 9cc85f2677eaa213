/*
 * Application-wide state for the wallpaper client. onCreate fills static device and app details
 * (device id, version, cache path, app name, OS string and a user agent built from them), so those
 * hold values only after it has run. Instance fields hold the current browsing mode: status
 * decides whether currURL builds a search URL or currUrl + urlType + "/page_N", and that URL is
 * the key into the static cache read by currData and getCacheData. Locally stored photos are paged
 * separately by createCurrPageData over localPhotos.
 */
package com.dalvonix.justinbieberwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.justinbieberwallpapers.data.DalvonixCategory;
import com.dalvonix.justinbieberwallpapers.data.WallpaperBean;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Global context
 */
public class DalvonixApp extends Application {
	/**
	 * Items per page: the per= value of search URLs and the slice length in createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	
	public static String DEVICEID;
	public static String VERSION;
	public static String CACHE_PATH = "";
	/**
	 * onCreate replaces this with the app string resource, spaces removed; this value holds only
	 * until then.
	 */
	public static String APPNAME = "WallpaperBox"; //project name
	public static String APPID; //applicationId
	public static String OS;
	
	public static String AGENT; //user agent
	/**
	 * initClientWH sets DW and DH to either 320x480 or 480x720, never the exact screen size.
	 */
	public static int DW;//DW = screen width
	public static int DH;//DH = screen height

	/**client request app status*/
	public static final int APP_STATUS_LAUNCHER = 1; //launcher
	public static final int APP_STATUS_SEARCH = 2;  //search status
	public static final int APP_STATUS_FAVORITE = 3;//favorite status
	public static final int APP_STATUS_HISTORY = 4; //history status
	public static final int APP_STATUS_CATEGORY = 5; //category status
	
	/**handler action status*/
	public static final int WILL_SHOW_VIEW = 1;
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int SHOW_LIST = 3;
	public static final int START_LOAD_IMAGE = 4;
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int PAGE_UNM  = 8;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	
	/** handler message  for image page*/
	public static final int LOAD_MORE = 15;
	public static final int WILL_LOAD_LIST = 16;

	/**the swrip picture at view image mode*/
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**current status*/
	private int status;
	
	/**data cache*/
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Core and maximum size are both 10 and the queue is unbounded, so at most ten tasks run at
	 * once and the rest wait instead of being rejected.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, 
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	/**
	 * currURL joins currUrl, urlType and "/page_N" with no separator between the first two: base/
	 * + wallpapers on page 3 gives base/wallpapers/page_3.
	 */
	private String currUrl;
	private String urlType; //appended to currUrl before the page part
	/**
	 * Source list for createCurrPageData; while it is null that method throws
	 * NullPointerException.
	 */
	private ArrayList<String> localPhotos;
	
	/**share app*/
	private String share_app;
	private String share_app_title;
	private String share_app_description;
	
	private String share_picture_title;
	private String share_picture_description;
	
	/**recommend app*/
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	
	/**Adsense*/
	private boolean isAdsense;
	
	/**app search url*/
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	
	/**feedback secrect key*/
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	
	/** local database*/
	private DBOperate db;
	
	/**App categories*/
	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The database comes first, then initClientWH must run before the user agent is built,
		// because AGENT embeds DW and DH.
		this.setDb(new DBOperate(this));
		//initial the basic information for this client.
		initClientWH();
		
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);  
		DEVICEID = mTelephonyMgr.getDeviceId();
		// If the package lookup fails, VERSION stays null and appears as the text null in AGENT.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName() , 0 );
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		
		CACHE_PATH = getCacheDir().getAbsolutePath();
		
		APPNAME = getString(R.string.app);
		// replace removes every space in one pass, so "Wallpaper Box" becomes "WallpaperBox" and
		// the loop ends after one turn.
		while(APPNAME.indexOf(" ") > 0 ) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Layout is 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>; DWxDH;
		// wallpaper minimum WxH; <language>), e.g. ending in "; 480x720; 960x800; en)" on a large
		// screen.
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
	 * Create the url by current status.
	 * @param page the data page
	 */
	public String currURL(int page){
		
		String url ;
		// Search mode URI-encodes the text of WallpapersBoxActivity.searchtext: "blue sky" on page
		// 2 gives search_url + q=blue%20sky&page=2&per=4. Any other status uses the stored base
		// URL and type, and a null in either shows up as the text null.
		if (getStatus() == APP_STATUS_SEARCH) {
			url = new StringBuffer(search_url).append("q=")
				.append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()))
				.append("&page=").append(page).append("&per=").append(VIEW_PAGE_SIZE).toString();
			
		} else {
			url = getCurrUrl() + getUrlType() +"/page_"+page;
		}
		return url;
	}
	
	public ArrayList<WallpaperBean> currData(int page){
		
		// Returns the cached list even when it is empty and null when the key is absent, whereas
		// getCacheData also turns an empty list into null. currURL runs twice, so both calls give
		// the same key only if status and the URL fields stay unchanged in between.
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page)) : null;
	
	}
	
	/**
	 * page is 1-based: with 4 per page, page 2 covers indices 4 to 7, and the last page is cut at
	 * the list size. A page below 1 throws IndexOutOfBoundsException; a page past the end is empty.
	 */
	public List<String> createCurrPageData(int page) {
		// Both bounds are clamped to the list size, so with 10 photos page 3 is indices 8 to 9 and
		// page 4 is an empty view. The result is a subList view backed by localPhotos, not a copy,
		// so structural changes to that list invalidate it.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, 
				page * VIEW_PAGE_SIZE > localPhotos.size() ? 
				localPhotos.size() : page * VIEW_PAGE_SIZE);
	}
	
	//init client wallpaper width and height
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Both sides under 500 pixels selects 320x480; a 480x800 screen gets 480x720 because its
		// height is 500 or more.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			// display 320x480
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}
	
	/**
	 * get cache data by page index
	 * @param page
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		// Null for a missing key, a null value or an empty list, so any non-null result holds at
		// least one wallpaper.
		ArrayList<WallpaperBean> rt = null;
		String key = currURL(page);
		if (cache.containsKey(key)) {
			ArrayList<WallpaperBean> temp = cache.get(key);
			if (temp != null && temp.size() > 0)
				rt = temp;
		}
		return rt;
		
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

	public String getShare_app_title() {
		return share_app_title;
	}

	public void setShare_app_title(String share_app_title) {
		this.share_app_title = share_app_title;
	}
	
	public String getShare_app_description() {
		return share_app_description;
	}

	public void setShare_app_description(String share_app_description) {
		this.share_app_description = share_app_description;
	}

	public String getShare_app() {
		return share_app;
	}

	public void setShare_app(String share_app) {
		this.share_app = share_app;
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
	 * APP_STATUS_SEARCH makes currURL build a search URL; every other value uses currUrl and
	 * urlType.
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

	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

	public DBOperate getDb() {
		return db;
	}

	/**
	 * onCreate sets this to a DBOperate opened on the application context, which also creates the
	 * photo table.
	 */
	public void setDb(DBOperate db) {
		this.db = db;
	}

}
