/*
 * Holds process-wide state for the app. At startup it opens the photo database, picks a display
 * size class, and fills static fields for device id, version, model, cache path and user agent.
 * Instance fields hold the current browsing mode (status), the base URL and type, the local photo
 * list, and share and recommendation texts that other screens set. currURL builds a page URL from
 * that mode, and currData and getCacheData use the same URL as the key into the static cache map.
 * So status, currUrl and urlType must be set before paging.
 */
package com.dalvonix.snowwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.snowwallpapers.data.DalvonixCategory;
import com.dalvonix.snowwallpapers.data.WallpaperBean;
import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	/**
	 * Ten core and ten maximum threads with an unbounded queue: extra tasks wait in the queue and
	 * no further threads are made. The 3-second keep-alive covers only threads above the core
	 * count, so none of the ten time out.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Keyed by the full page URL from currURL, so the same page number under another mode, type or
	 * search text gets its own entry. Being static, it lasts as long as the process.
	 */
	public  static final HashMap<String,ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public  static final HashMap<String,Integer> pageCache = new HashMap<String, Integer>();
	public static String AGENT;
	/**
	 * Empty until onCreate sets it to the app's cache directory.
	 */
	public static String CACHE_PATH = "";//缓存目录
	/**
	 * onCreate replaces this default with the app's string resource, spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID; 
	public static String VERSION; 
	public static String OS; 
	public static String DEVICEID; 
	/**
	 * Set by initClientWH to one of two fixed size classes, not the real screen size; DW below is
	 * paired with it.
	 */
	public static  int DH; 
	public static  int DW; 
	public static final int LOAD_MORE = 15;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
  
	private String currUrl ;  
	private String urlType ;
	private String search_url ="http://search.wallpaper.example/search_pics_page.php?";
	private int status;
 
	/**
	 * Values for status. Of these, only APP_STATUS_SEARCH changes how currURL builds its URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	
	private boolean isAdsense;
	
	public static final  String  FEEDBACK_KEY ="YOUR_FEEDBACK_KEY"; 
	/**
	 * Items per page, sent as the search "per" parameter and used by createCurrPageData to slice
	 * localPhotos.
	 */
	public static final  int  VIEW_PAGE_SIZE =4;
	public static final  int  WILL_DOWNLOAD_IMAGE =2;
	public static final  int  WILL_SHOW_VIEW =1;
 
	public static final  int  SHOW_IMAGE =5;
	public static final int START_LOAD_IMAGE = 4;
	public static final int SHOW_LIST = 3;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int PAGE_UNM = 8;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int IMAGE_LOADING = 13;
	public static final int HIDE_DIALOG = 12;
	
	
	public static final int NO_DATA = 11;
	public static final int CHANGE_ONE = 14;
	public static final int WILL_LOAD_LIST = 16;
	//分享
	private String share_app;
	private String share_app_description;
	private String share_app_title;
	private String share_picture_title;
	private String share_picture_description; 
	//推荐
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	private ArrayList<String> localPhotos;
	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	
 
	
	@Override
	public void onCreate() {
		super.onCreate();
		// DBOperate's constructor creates the table, so the database is ready before any screen
		// uses getDb.
		setDb(new DBOperate(this));
		// Must run before AGENT is built, since the agent string includes DW x DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		//设备Id
		DEVICEID = mTelephonyMgr.getDeviceId();
		//版本
		PackageInfo info;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
			 VERSION = info.versionName ;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :"+e.getMessage());
			 
		}
		  
		/*获取程序的cache目录 */
		CACHE_PATH = getCacheDir().getAbsolutePath() ;
		/*应用名字 */
		APPNAME = getString(R.string.app);
		// Removes spaces before APPNAME goes into AGENT; replace already clears all of them in one
		// pass.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		
		APPID = getPackageName ();
		
		OS = Build.MODEL+"_"+ Build.VERSION.SDK +"_"+ Build.VERSION.RELEASE ;
		int ww =getWallpaperDesiredMinimumWidth() ;
		int wh =getWallpaperDesiredMinimumHeight() ;
		//UA
		StringBuffer sb = new StringBuffer();
		// Gives the form 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <DEVICEID>;
		// <DW>x<DH>; <ww>x<wh>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);//应用
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");//OS
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");//hard
		sb.append(DEVICEID).append("; ");//DEVICEID
		sb.append(DW).append("x").append(DH).append("; ");//PIC Size
		sb.append(ww).append("x").append(wh).append("; ");//wp Size
		sb.append(Locale.getDefault().getLanguage()).append(")");
		
		
		AGENT = sb.toString();
		
		 
	}
	
	public String currURL(int page)
	{
		String url ;
		// Search mode reads the query straight from WallpapersBoxActivity.searchtext, so that view
		// must exist, and URI-encodes it. Page 2 ends with "q=<text>&page=2&per=4".
		if(getStatus() ==APP_STATUS_SEARCH)
		{
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE );
			url =sb.toString();
		}else
		{
			// Joined with no separator between currUrl and urlType. For example, currUrl "base/"
			// with urlType "t" on page 3 gives "base/t/page_3", so currUrl must end with whatever
			// separator is needed.
			url = getCurrUrl()+getUrlType()+"/page_"+page;
		}
		
		return url;
	}
	
	public ArrayList<WallpaperBean> currData(int page)
	{
	   String url= currURL(page);
	    // Returns the cached list even when it is empty; null means only that the URL has no cache
	    // entry.
	    if(cache.containsKey(url))
		{
			ArrayList<WallpaperBean> temp =cache.get(url);
			return temp;
		}
		return null;
	}
	
	
	/**
	 * Pages are 1-based with VIEW_PAGE_SIZE (4) items each, so page 2 of 6 photos gives indices 4
	 * and 5. A page past the end is empty. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page)
	{
		
		// localPhotos must be set first. A page below 1 gives a negative start index, and subList
		// then throws.
		return localPhotos.subList((page-1) *VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(page-1) *VIEW_PAGE_SIZE,(page*VIEW_PAGE_SIZE >localPhotos.size()?localPhotos.size() : page*VIEW_PAGE_SIZE )); 	
	}
	
	/**
	 * 初始化屏幕的宽和高
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// 320x480 is used only when both sides are under 500 px. A 400x600 display still gets
		// 480x720, because its height is not under 500.
		if(!(d.getHeight() < 500 && d.getWidth() <500))
		{
				  DW = 480 ;
				  DH = 720;	 
				  
		}else{
			DW = 320 ;
			DH = 480;
		}
	}
	
	
	
	public ArrayList<WallpaperBean> getCacheData(int page){
		String url =currURL(page);
		
		ArrayList<WallpaperBean> temp = null;
			if(cache.containsKey(url))
			{
				temp =cache.get(url);
				// Unlike currData, an empty or null cached list is reported as null, so null here
				// means there is no usable data for this page.
				if(temp==null || temp.size() <=0)
				{
					return null;
				}
			}
		return temp;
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
	 * The list is stored as given, not copied, and the page views from createCurrPageData are
	 * backed by this same list.
	 */
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}


	/**
	 * Assigned once in onCreate. Other code reaches the shared DBOperate only through getDb.
	 */
	private DBOperate db;
	
	
	public DBOperate getDb() {
		return db;
	}


	public void setDb(DBOperate db) {
		this.db = db;
	} 
	
	
	
}
