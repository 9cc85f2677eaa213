/*
 * Application object holding process-wide state for the wallpaper screens: device, version and
 * screen data gathered in onCreate, a User-Agent string, the browsing status and base URL, static
 * per-URL page caches, a shared thread pool, the photo database and the list of local photos.
 * currURL builds the request URL for a page from the current status. currData and getCacheData
 * look up cached results under that URL, and createCurrPageData slices the local photo list into
 * pages of VIEW_PAGE_SIZE.
 */
package com.dalvonix.mileycyruswallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.mileycyruswallpapers.data.DalvonixCategory;
import com.dalvonix.mileycyruswallpapers.data.WallpaperBean;
import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	
	public static String APPNAME = "WallpaperBox";
	public static String APPID;

	/**
	 * Values for setStatus; among the code here, only APP_STATUS_SEARCH changes how currURL builds
	 * its URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	/**
	 * Base URL for pages outside search mode; currURL appends urlType and "/page_N" to it.
	 */
	private String currUrl;// 当前页面的url
	
	private int status;
	
	// 以某种类型的url作为key的值和page页
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();// url 作为key
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();// url 作为key
	
	
	public static String AGENT;
	/**
	 * Set by initClientWH to either 320x480 or 480x720, and included in AGENT.
	 */
	public static int DW = 0;
	public static int DH = 0;
	public static String CACHE_PATH = "";
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static String OS;
	
	public static String VERSION;
	public static String DEVICEID;

	/**
	 * Used both as the per= value of search requests and as the slice size in createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;// 一个urlconnection请求所获得的数据个数

	public ArrayList<ArrayList<DalvonixCategory>> categoryChild = null;
	public ArrayList<String> categoryTag = null;

	
	private String share_app = null;
	private String share_app_description = null;
	private String share_app_title = null;
	private String share_picture_description = null;
	private String share_picture_title = null;
	private String recommend_app = null;
	private String recommend_app_version = null;
	private String recommend_app_icon = null;
	private String recommend_app_title = null;
	private String recommend_app_description = null;
	private boolean isAdsense = false;
	
	private String urlType = null;
	
	/**
	 * Core and maximum size are both 10 and the queue is unbounded, so the pool never grows past
	 * 10 threads and extra tasks wait in the queue; the 3-second keep-alive only affects threads
	 * beyond the core count.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS,// 线程死亡时间
			new LinkedBlockingQueue<Runnable>());
	
	/**
	 * Null until setLocalPhotos is called, and createCurrPageData needs it to be set.
	 */
	private ArrayList<String> localPhotos;//下载好的所有本地图片
	
	private DBOperate db;
	
	public static final int WILL_SHOW_VIEW = 0x01;
	public static final int WILL_DOWNLOAD_IMAGE = 0x02;
	public static final int SHOW_LIST = 0x03;
	public static final int START_LOAD_IMAGE = 0x04;
	public static final int SHOW_IMAGE = 0x05;
	public static final int SHOW_PROCESS = 0x06;
	public static final int HIDE_PROCESS = 0x07;
	public static final int PAGE_UNM = 0x08;
	public static final int DOWNLOAD_IMAGE = 0x0A;
	public static final int NO_DATA = 0x0B;
	public static final int HIDE_DIALOG = 12;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;// 加载产看更多
	public static final int WILL_LOAD_LIST = 16;//准备加载好列表内容

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Ends in '?', so currURL appends "q=" directly.
	 */
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";

	public void onCreate() {
		super.onCreate();
		
		// DBOperate's constructor also creates the photo table.
		setDb(new DBOperate(this));

		// Must run before AGENT is built below, because AGENT includes DW and DH.
		initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Requires the READ_PHONE_STATE permission; the value is used in AGENT and in request
		// parameters.
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// If the lookup fails, VERSION stays null and StringBuffer.append writes it as "null"
			// in AGENT.
			VERSION = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = this.getCacheDir().getAbsolutePath();

		APPNAME = getString(R.string.app);
		// Removes the spaces from the app name, for example "Wallpaper Box" becomes
		// "WallpaperBox".
		while (APPNAME.indexOf(" ") > 0) {

			APPNAME = APPNAME.replace(" ", "");
		}
		
		APPID = this.getPackageName();
		
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		int wallpaperWidth = this.getWallpaperDesiredMinimumWidth();
		int wallpaperHeight = this.getWallpaperDesiredMinimumHeight();

		StringBuffer sb = new StringBuffer();
		// The result has this shape: "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
		// <deviceid>; <DW>x<DH>; <wallpaper w>x<wallpaper h>; <language>)".
		sb.append("4P_").append(APPNAME).append("A").append("/").append(VERSION);

		sb.append("(").append("Android").append(" ").append(
				Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append(
				"; ");

		sb.append(DEVICEID).append("; ").append(DW).append("x").append(DH)
				.append("; ").append(wallpaperWidth).append("x").append(
						wallpaperHeight).append("; ");

		sb.append(Locale.getDefault().getLanguage()).append(")");

		AGENT = sb.toString();

	}

	


	// 根据page_id 来区分当前应该传递哪个url
	public String currURL(int page_unm) {
		
		// Search mode gives, for example, "...search_pics_page.php?q=red%20car&page=2&per=4";
		// other modes give currUrl + urlType + "/page_2", with a null part written as "null".
		String result_url = null;
		
		if( getStatus() == DalvonixApp.APP_STATUS_SEARCH){
			
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			// Reads the static search field of WallpapersBoxActivity, so that screen must already
			// have set it.
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page_unm);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			
			result_url = sb.toString();

		}else{
			
			result_url = getCurrUrl() + getUrlType() + "/page_" + page_unm;
			
		}
		
		return result_url;
	
	}
	
	/**
	 * 获得某个页面的数据
	 * 
	 */
	public ArrayList<WallpaperBean> currData(int pageNo) {

		// Returns the cached list as stored, even when it is empty; getCacheData is the variant
		// that turns an empty list into null.
		if (DalvonixApp.cache.containsKey(currURL(pageNo))) {
			
			return DalvonixApp.cache.get(currURL(pageNo));
		}

		return null;
	}
	
	
	public List<String> createCurrPageData(int pageNo){
		
		// Pages are 1-based; with 10 photos, page 2 gives subList(4, 8) and page 3 gives
		// subList(8, 10). pageNo must be at least 1, or subList throws; a page
		// past the end is empty. The result is a view backed by localPhotos.
		return getLocalPhotos().subList((pageNo - 1)*DalvonixApp.VIEW_PAGE_SIZE > getLocalPhotos().size()?getLocalPhotos().size():(pageNo - 1)*DalvonixApp.VIEW_PAGE_SIZE, (pageNo)*DalvonixApp.VIEW_PAGE_SIZE > getLocalPhotos().size()?getLocalPhotos().size():(pageNo)*DalvonixApp.VIEW_PAGE_SIZE);
		
	}

	/** 初始化客户端的信息 */
	private void initClientWH() {
		
		WindowManager windowManager = (WindowManager) this
		.getSystemService(Context.WINDOW_SERVICE);
		
		Display display = windowManager.getDefaultDisplay();
		
		// Only a display under 500 pixels in both width and height gets 320x480; a 480x800 display
		// gets 480x720.
		if(display.getHeight() < 500&&display.getWidth() < 500){
			
			DW = 320;
			DH = 480;
			
		}else{
			
			DW = 480;
			DH = 720;
			
		}
		
	}
	
	public ArrayList<WallpaperBean> getCacheData(int pageNo) {
	
		String id = currURL(pageNo);
		ArrayList<WallpaperBean> arr = null;
		if (DalvonixApp.cache.containsKey(id)) {
			arr = DalvonixApp.cache.get(id);
			// An empty or null cached entry is reported as null, the same as a page that was never
			// cached.
			return arr != null&&arr.size() > 0? arr : null;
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
	 * Changing the status changes the keys currURL produces, so pages cached under another mode
	 * are no longer found.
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
