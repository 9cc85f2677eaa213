/*
 * Holds process-wide state shared by the wallpaper screens: message codes, one thread pool, page
 * caches keyed by request URL, device and user-agent strings built at startup, and the current
 * browsing mode with its URL parts. currURL turns a page index into both the request address and
 * the cache key. currData and getCacheData look pages up by that key, and createCurrPageData
 * splits the locally stored photo list into pages.
 */
package com.dalvonix.funnycatwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.funnycatwallpapers.data.DalvonixCategory;
import com.dalvonix.funnycatwallpapers.data.WallpaperBean;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	
	
	/**
	 * WILL_SHOW_VIEW and the codes below use 1 to 16 with 9 unused; a new code must not reuse a
	 * taken value.
	 */
	public static final int WILL_DOWNLOAD_IMAGE = 2;

	public static final int SHOW_LIST = 3;

	public static final int START_LOAD_IMAGE = 4;
	
	public static final int SHOW_IMAGE = 5;
	
	public static final int  SHOW_PROCESS= 6;
	
	public static final int HIDE_PROCESS = 7;
	
	public static final int PAGE_UNM=8;
	
	public static final int WILL_SHOW_VIEW =1;
	
	public static final int DOWNLOAD_IMAGE =10;
	
	public static final int NO_DATA =11;
	
	public static final int HIDE_DIALOG =12;
	
	public static final int IMAGE_LOADING =13;
		
	public static final int CHANGE_ONE =14;
	
	public static final int LOAD_MORE=15;
	
	public static final int WILL_LOAD_LIST=16;
	
	/**
	 * Ten fixed threads with an unbounded queue: extra tasks wait in line instead of being
	 * rejected or starting more threads. The 3-second keep-alive does not apply to core threads
	 * unless allowCoreThreadTimeOut is set.
	 */
	public ThreadPoolExecutor tpe=new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	/**
	 * Static, so cached pages outlive any single screen; keyed by the URL that currURL builds, so
	 * each distinct mode, type, query and page gets its own entry.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache=new HashMap<String, ArrayList<WallpaperBean>>();
	
	public static final HashMap<String, Integer> pageCache=new HashMap<String, Integer>();
	
	//user's phone cache path
	public static String CACHE_PATH="";
	
	public static final int SWIPE_MIN_DISTANCE =100;
    public static final int SWIPE_MAX_OFF_PATH =250;
    public static final int SWIPE_THRESHOLD_VELOCITY =200;
    
	/**
	 * This default holds until onCreate replaces it with the app-name string resource with its
	 * spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String AGENT;
	public static String OS;
	/**
	 * DH and DW are set by initClientWH to one of two fixed sizes, not the exact screen size.
	 */
	public static int DH;
	public static int DW;
	
	/**
	 * Values for status; only APP_STATUS_SEARCH changes how currURL builds an address.
	 */
	public static final int APP_STATUS_LAUNCHER=1;
	public static final int APP_STATUS_SEARCH=2;
	public static final int APP_STATUS_FAVORITE=3;
	public static final int APP_STATUS_HISTORY=4;
	public static final int APP_STATUS_CATEGORY=5;
	
	
	public String currURL(int index){
		// Search mode reads WallpapersBoxActivity.searchtext at call time, URL-encodes it and adds
		// page and per. For example, text "cat" with index 2 gives search_url +
		// "q=cat&page=2&per=4".
		if(getStatus()==APP_STATUS_SEARCH){
			StringBuffer buffer=new StringBuffer();
			buffer.append(search_url);
			buffer.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			buffer.append("&page=").append(index);
			buffer.append("&per=").append(VIEW_PAGE_SIZE);
			return buffer.toString();
		}else{
			// Every other mode joins the base URL, the type and the page, so base "b/", type "new"
			// and index 3 give "b/new/page_3".
			return getCurrUrl()+getUrlType()+"/page_"+index;
		}
	}
	
	/**
	 * Null for a page never cached; unlike getCacheData, a cached empty list is returned as it is.
	 */
	public ArrayList<WallpaperBean> currData(int index){
		//current page  load data
		return cache.containsKey(currURL(index))?cache.get(currURL(index)):null;
	}
	
	/**
	 * Pages are 1-based. With 10 photos, index 2 gives subList(4, 8) and index 3 gives subList(8,
	 * 10); index 4 starts past the end and is empty. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData( int index){
			// Both bounds are clamped to the size, so a page past the end gives an empty list. An
			// index of 0 or below makes the start negative and subList throws, and localPhotos
			// must be set before the call.
			return localPhotos.subList((index-1)*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(index-1)*VIEW_PAGE_SIZE,(index)*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(index)*VIEW_PAGE_SIZE);
	}
	
	
	public static final String  FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * VERSION is filled from the package versionName in onCreate and stays null if that lookup
	 * fails.
	 */
	public static String VERSION;
	/**
	 * DEVICEID comes from TelephonyManager.getDeviceId, which returns null when no device ID is
	 * available.
	 */
	public static String DEVICEID;
	
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	
	private String share_app;
	private String share_app_title;
	private String share_app_description;
	
	private String search_url="http://search.wallpapers.example/search_pics_page.php?";
	
	private String share_picture_title;
	private String share_picture_description;
	
	private boolean isAdsense;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;
	
	/**
	 * The page size both for local paging and for the per parameter of search requests.
	 */
	public static final int VIEW_PAGE_SIZE=4;
	
	private String currUrl;
	private int status;
	private String urlType;
	
	/**
	 * Null until setLocalPhotos runs.
	 */
	private ArrayList<String> localPhotos;
	
	private DBOperate db;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The order matters: the database is ready before anything else runs, and DW, DH, VERSION,
		// DEVICEID and APPNAME are all set before AGENT is built from them.
		setDb(new DBOperate(this));
		initClientWH();
		
		TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
	
		try{
			
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			VERSION = info.versionName;
		}catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :"+e.getMessage());
		}
		CACHE_PATH=this.getCacheDir().getAbsolutePath();
		
		// APPNAME with spaces removed is what goes into the user agent; the loop stops early when
		// the first space is at index 0.
		APPNAME =this.getString(R.string.app);
		while(APPNAME.indexOf(" ")>0)
		{
			APPNAME=APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		// For example, model M, SDK 8 and release R give "M_8_R".
		OS =Build.MODEL + "_" + 
		Build.VERSION.SDK + "_" + 
		Build.VERSION.RELEASE;
		
		
		int desiredMinimumWidth=getWallpaperDesiredMinimumWidth();
		int desiredMinimumHeight=getWallpaperDesiredMinimumHeight();
		
		//user agent: 4P_APPNAME A/VERSION(Android RELEASE; MODEL SDK; DEVICEID; screen WxH; wallpaper WxH; lang)
		StringBuffer buffer=new StringBuffer();
		buffer.append("4P_").append(APPNAME).append("A/").append(VERSION);
		buffer.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		buffer.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		buffer.append(DEVICEID).append("; ");
		// DW x DH here is the bucket chosen by initClientWH, while the next pair is the wallpaper
		// size the system wants.
		buffer.append(DW).append("x").append(DH).append("; ");
		buffer.append(desiredMinimumWidth).append("x").append(desiredMinimumHeight).append("; ");
		buffer.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = buffer.toString();
		
	}
	
	private void initClientWH(){
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// There are only two buckets: when both sides are under 500 px the size is 320x480, and
		// otherwise 480x720. A 480x800 display has height 800 and so gets 480x720; getWidth and
		// getHeight follow the current orientation.
		if(display.getHeight()<500 && display.getWidth()<500){
			DW=320;
			DH=480;
		}else{
			DW=480;
			DH=720;
		}
	}
	
	/**
	 * A cached empty list is treated like a miss and returns null, so callers only need to test
	 * for null before loading.
	 */
	public ArrayList<WallpaperBean> getCacheData(int pageIndex){
		String url=currURL(pageIndex);
		if(cache.containsKey(url)){
			ArrayList<WallpaperBean> data=cache.get(url);
			return data != null && data.size() >0 ? data : null;
		}else{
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

	/**
	 * status picks the branch in currURL; set it together with currUrl and urlType before asking
	 * for page URLs.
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

	public void setDb(DBOperate db) {
		this.db = db;
	}
	
	
}
