/*
 * Application subclass holding process-wide state for the wallpaper screens. onCreate opens the
 * photo database, picks a target image size and fills static fields: device id, version, app name,
 * package, OS string and user agent. Other code such as StringUtil.formateUrl reads these fields,
 * so they hold real values only after onCreate has run. The instance fields for the current URL,
 * URL type and status decide which page URL currURL builds, and that URL is the key into the
 * static cache read by currData and getCacheData.
 */
package com.dalvonix.drostewallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.drostewallpapers.data.DalvonixCategory;
import com.dalvonix.drostewallpapers.data.WallpaperBean;
import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	public static final int PAGE_UNM = 8;

	/**
	 * Exactly 10 threads with an unbounded queue, so extra tasks wait in line instead of being
	 * rejected.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Ends in "?" so that currURL can append "q=" directly.
	 */
	private String search_url = "http://search.wallpaperhost.example/search_pics_page.php?";

	public static String AGENT;
	/**
	 * A default only; onCreate replaces it with the app-name string resource, spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String OS;

	public static int DW; // Devices Width
	public static int DH;

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * Keyed by the full page URL from currURL, so a change of status, base URL, URL type or search
	 * text points to different entries.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	private String currUrl;
	private String urlType;
	private int status;
	private boolean isAdsense;
	// app_status

	public static final int APP_STATUS_LAUNCHER = 1;
	/**
	 * Only APP_STATUS_SEARCH changes how currURL builds a URL; every other status uses the
	 * currUrl/urlType path.
	 */
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	public static String VERSION;
	public static String DEVICEID;

	
	public static final int WILL_SHOW_VIEW = 1;
	public static final int WILL_DOWNLOAD_IMAGE = 2;

	public static final int SHOW_LIST = 3;
	public static final int START_LOAD_IMAGE = 4;
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;
	public static final int WILL_LOAD_LIST = 16;
	/**
	 * Slice length for createCurrPageData: page n covers indices 4(n-1) to 4n.
	 */
	public static final int VIEW_PAGE_SIZE = 4;



	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Empty until onCreate sets it to the app's cache directory.
	 */
	public static String CACHE_PATH = "";

	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;
	private ArrayList<String> localPhotos;


	private  String recommend_app;
	private  String recommend_app_version;
	private  String recommend_app_icon;
	private  String recommend_app_title;
	private  String recommend_app_description;

	private  String share_app;
	private  String share_app_description;
	private  String share_app_title;
	private  String share_picture_title;
	private  String share_picture_description;

	private DBOperate db;

	@Override
	public void onCreate() {

		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before AGENT is built below, because AGENT embeds DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Can be null when no id is available. It then shows up as "null" in AGENT and in the
		// query string from formateUrl.
		DEVICEID = mTelephonyMgr.getDeviceId();
		// get the version
		try {
			PackageInfo packageInfo = this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0);
			// If the package lookup fails, VERSION stays null.
			VERSION = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		// ini the app name and id
		APPNAME = this.getString(R.string.app);
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = this.getPackageName();
		
		// For model "X", SDK "19" and release "4.4" this gives "X_19_4.4".
		OS =  Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;

		int ww= this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		
		StringBuffer sb = new StringBuffer();
		// For APPNAME "Box" and version "1.0" AGENT reads like "4P_BoxA/1.0(Android 4.4; X 19; id;
		// 480x720; 960x800; en)".
		sb.append("4P_").append(APPNAME).append("A").append("/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		
		AGENT = sb.toString();
		

	}

	public String currURL(int pageId) {
		String url = "";
		if(getStatus()==APP_STATUS_SEARCH){
			 StringBuffer sb = new StringBuffer();
			 sb.append(search_url);
			 sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			 sb.append("&page=").append(pageId);
			 sb.append("&per=4");		 
			  url = sb.toString();
		}else{
			 url = getCurrUrl()+ getUrlType()+"/page_"+pageId;
		}
		return url ;
	}

	public ArrayList<WallpaperBean> currData(int pageId) {
		// Returns null only when no entry exists; a cached empty list is returned as is, unlike
		// getCacheData.
		if (cache.containsKey(currURL(pageId))){
			return cache.get(currURL(pageId));
		}else return null;
	}
	
	
	/**
	 * Uses a 1-based page index. With 10 photos, page 3 gives indices 8 to 10, which is two items.
	 * The result is a view backed by localPhotos, and a page past the end is empty.
	 */
	public List<String> createCurrPageData(int currPageIndex){
		// Both bounds are clamped to the list size, so a page past the end gives start equal to
		// end. A page index below 1 makes startIndex negative, and subList then throws
		// IndexOutOfBoundsException.
		int startIndex = (currPageIndex - 1) * DalvonixApp.VIEW_PAGE_SIZE > localPhotos
				.size() ? localPhotos.size() : (currPageIndex - 1) * DalvonixApp.VIEW_PAGE_SIZE;
		int endIndex = currPageIndex * DalvonixApp.VIEW_PAGE_SIZE > localPhotos
				.size() ? localPhotos.size() : currPageIndex
				* DalvonixApp.VIEW_PAGE_SIZE;
		
		// If localPhotos changes size afterwards, using the returned view throws
		// ConcurrentModificationException.
		return localPhotos.subList(startIndex, endIndex);
		
	}
	
	
	private void initClientWH(){
		
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE); 
		Display d=wm.getDefaultDisplay();
		// The small 320x480 size is chosen only when both sides are under 500 pixels; a 480x800
		// display gets 480x720.
		if(d.getHeight()<500&&d.getWidth()<500){
			DW = 320;DH = 480;
		}else{
			DW = 480;DH = 720;
		}
	}

   /**
    * Returns null for a missing, null or empty entry, so a non-null result always holds at least
    * one bean.
    */
   public ArrayList<WallpaperBean> getCacheData(int pageID){
	   ArrayList<WallpaperBean>  returnData = null;
	   String cur_url = currURL(pageID);
	   if(cache.containsKey(cur_url)){
		   ArrayList<WallpaperBean> list =cache.get(cur_url); 
		   if(list!=null&&list.size()>0){
			   returnData = list;
		   }
	   }
	   return returnData;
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

/**
 * currURL joins this prefix straight to urlType and "/page_N", so any needed separator must
 * already be inside these strings.
 */
public void setCurrUrl(String currUrl) {
	this.currUrl = currUrl;
}

public int getStatus() {	
	return status;
}

/**
 * APP_STATUS_SEARCH switches currURL to search URLs; any other value uses currUrl and urlType.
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
 * Keeps the caller's list itself, without a copy; createCurrPageData slices this same list.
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
