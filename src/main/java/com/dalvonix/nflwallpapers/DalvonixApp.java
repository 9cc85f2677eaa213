/*
 * Application subclass that holds process-wide state: a screen-size bucket, device and version
 * identifiers, a user-agent string, shared page caches and the current browse mode. onCreate runs
 * once at process start and fills these in a set order. AGENT is built last because it reads DW,
 * DH, DEVICEID, VERSION and APPNAME. currURL builds the page URL either from the search text or
 * from currUrl plus urlType. That same URL is the key into the static cache read by currData and
 * getCacheData. createCurrPageData pages the local photo list by VIEW_PAGE_SIZE.
 */
package com.dalvonix.nflwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.nflwallpapers.data.DalvonixCategory;
import com.dalvonix.nflwallpapers.data.WallpaperBean;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 公共的一些参数初始化.
 */
public class DalvonixApp extends Application {

	/**
	 * DW and DH are set by initClientWH to one of two fixed buckets, 320x480 or 480x720, not to
	 * the real display size.
	 */
	public  static int DW;
	public  static int DH;
	/**
	 * Sets the page size in createCurrPageData; currURL writes per=4 literally, so changing this
	 * constant alone does not change search paging.
	 */
	public  static final int VIEW_PAGE_SIZE = 4;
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
	 * These are values for status; among the shown code, only APP_STATUS_SEARCH changes how
	 * currURL builds the URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	public static String DEVICEID;
	public static String OS;
	public static String AGENT;
	
	
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * Keyed by the string that currURL returns for a page. Because the map is static and final,
	 * entries live for the whole process.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>(); 
	public static final HashMap<String,Integer> pageCache = new HashMap<String,Integer>();
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;
	/**
	 * A fixed pool of 10 threads with an unbounded queue, so extra tasks wait instead of being
	 * rejected. The 3-second keep-alive does not apply to core threads unless
	 * allowCoreThreadTimeOut is enabled.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public static String VERSION;
	/**
	 * Empty until onCreate sets it to the app's cache directory.
	 */
	public static String CACHE_PATH = "";
	//	以下为网络参数
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	private String share_app;	
	private String share_app_title;	
	private String share_app_description;	
	private String share_picture_description;	
	private String share_picture_title;	
	private boolean isAdsense = false;
	
	private String currUrl;
	private int status;
	private String urlType;
	/**
	 * Ends in "?" so that currURL can append "q=" directly.
	 */
	private String search_url = "http://search.picturesite.example/search_pics_page.php?";
	/**
	 * Null until setLocalPhotos is called; createCurrPageData throws NullPointerException before
	 * then.
	 */
	private ArrayList<String> localPhotos;
	
	
	
	private DBOperate db;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The database comes first; the DBOperate constructor also creates the photo table.
		this.setDb(new DBOperate(this));
		// Must run before AGENT is built, since AGENT includes DW and DH.
		this.initClientWH();
	
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId can return null, for example without telephony; StringBuffer then appends
		// the text "null" into AGENT.
		DEVICEID = mTelephonyMgr.getDeviceId();

		try{
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
			VERSION = info.versionName;
		}catch(PackageManager.NameNotFoundException e){
			// On failure VERSION stays null, and AGENT then contains "null" for the version.
			AWLog.e("ini System err :"+e.getMessage());
		}
		
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		
		// Strips spaces from the app name, for example "My App" becomes "MyApp", to match the
		// space-free app parameter that formateUrl sends.
		while(APPNAME.indexOf(" ") > 0){
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		// Build.VERSION.SDK is the API level as a string.
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		
		StringBuffer buffer = new StringBuffer();
		// The layout is 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <DEVICEID>;
		// <DW>x<DH>; <ww>x<wh>; <language>).
		buffer.append("4P_").append(APPNAME).append("A/").append(VERSION);
		buffer.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		buffer.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		buffer.append(DEVICEID).append("; ");
		buffer.append(DW).append("x").append(DH).append("; ");
		buffer.append(ww).append("x").append(wh).append("; ");
		buffer.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = buffer.toString();
	}
	
	
	/**
	 * Builds the URL for a 1-based page. That string is also the key into cache, so both branches
	 * must produce the same text for the same page.
	 */
	public String currURL(int page) {
		
		String url;
		if(this.getStatus() == DalvonixApp.APP_STATUS_SEARCH ){
			StringBuffer buf = new StringBuffer();
			buf.append(search_url);
			// Reads the static search field of WallpapersBoxActivity, which must already exist;
			// Uri.encode percent-encodes the query, so a space becomes %20.
			buf.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			buf.append("&page=").append(page);
			buf.append("&per=").append(4);
			url = buf.toString();
		}else{
			// Plain concatenation: currUrl "A", urlType "b" and page 2 give "Ab/page_2". A null
			// part becomes the text "null".
			url = getCurrUrl() + getUrlType() + "/page_"+page;
		}
		return url;	
	}
	
	public ArrayList<WallpaperBean> currData(int page) {
		// This returns a stored null or empty list as is, whereas getCacheData turns both into
		// null.
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page)) : null;
	}

	/**
	 * page starts at 1. With 10 photos, page 2 gives indices 4 to 8 and page 3 gives 8 to 10. A
	 * page starting past the end is empty. The result is a view of localPhotos, and adding to or
	 * removing from that list invalidates it.
	 */
	public List<String> createCurrPageData(int page) {
			// A page below 1 gives a negative start index, so subList throws
			// IndexOutOfBoundsException.
			return localPhotos.subList((page - 1) * DalvonixApp.VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * DalvonixApp.VIEW_PAGE_SIZE, 
					page*DalvonixApp.VIEW_PAGE_SIZE> localPhotos.size() ? localPhotos.size():page*DalvonixApp.VIEW_PAGE_SIZE);
	}
	
	
	
	 private void initClientWH(){
	
	 WindowManager wm = (WindowManager)
	 getSystemService(Context.WINDOW_SERVICE);
	 Display d = wm.getDefaultDisplay();
	
	 // The small bucket needs both sides under 500. A 480x800 display has a height of 500 or more,
	 // so it gets 480x720.
	 if (d.getHeight() < 500 && d.getWidth() < 500){
	
	 DW = 320;
	 DH = 480;
	 }else {
	 DW = 480;
	 DH = 720;
	 }
	 }

	
	/**
	 * Returns null when the page's entry is missing, null or empty; otherwise it returns the
	 * cached list itself.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page){
		ArrayList<WallpaperBean> data = null;
		String k = currURL(page);
		if(cache.containsKey(k)){
			ArrayList<WallpaperBean> temp = cache.get(k);
			if(null != temp && temp.size() > 0){
				data = temp; 
			}
		} 
		return data;
	}
	
	
	/**
	 * @return the recommend_app
	 */
	public String getRecommend_app() {
		return recommend_app;
	}
	/**
	 * @param recommend_app the recommend_app to set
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
	 * @param recommend_app_version the recommend_app_version to set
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
	 * @param recommend_app_icon the recommend_app_icon to set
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
	 * @param recommend_app_title the recommend_app_title to set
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
	 * @param recommend_app_description the recommend_app_description to set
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
	 * @param share_app the share_app to set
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
	 * @param share_app_description the share_app_description to set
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
	 * @param share_app_title the share_app_title to set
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
	 * @param share_picture_title the share_picture_title to set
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
	 * @param share_picture_description the share_picture_description to set
	 */
	public void setShare_picture_description(String share_picture_description) {
		this.share_picture_description = share_picture_description;
	}

	public boolean isAdsense() {
		return isAdsense;
	}

	/**
	 * @param isAdsense the isAdsense to set
	 */
	public void setAdsense(boolean isAdsense) {
		this.isAdsense = isAdsense;
	}

	/**
	 * Used as the prefix in currURL's non-search branch.
	 */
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
	 * currURL compares this with APP_STATUS_SEARCH each time it runs.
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
	 * Stores the reference; lists returned earlier by createCurrPageData are views of the previous
	 * list.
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
