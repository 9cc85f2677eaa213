/*
 * Holds app-wide state for a wallpaper browser. onCreate opens the database, picks a screen size
 * class, and builds device, version and user-agent strings. The current mode (status), base URL
 * and type form the page URLs that key the static cache of WallpaperBean lists. currData and
 * getCacheData look up a page only by recomputing currURL, so they find it only while status,
 * currUrl, urlType and the search text still match what they were when it was stored. Local photo
 * paths are paged with the same page size.
 */
package com.dalvonix.harrypotterwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.harrypotterwallpapers.data.DalvonixCategory;
import com.dalvonix.harrypotterwallpapers.data.WallpaperBean;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	private boolean isAdsense;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	private String share_app;
	private String share_app_description;
	private String share_app_title;
	private String share_picture_title;
	private String share_picture_description;
	/**
	 * Set to one of two fixed sizes by initClientWH in onCreate, and zero before that.
	 */
	public static int DW;
	public static int DH;
	/**
	 * These are the values for status; currURL treats only APP_STATUS_SEARCH differently.
	 */
	public static final int APP_STATUS_LAUNCHER=1;
	public static final int APP_STATUS_SEARCH=2;
	public static final int APP_STATUS_FAVORITE=3;
	public static final int APP_STATUS_HISTORY=4;
	public static final int APP_STATUS_CATEGORY=5;
	public static String AGENT;
	private String currUrl;
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;
	private DBOperate db;
	
	/**
	 * Returns whatever list is stored under this page's key, including an empty one, or null on a
	 * miss.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if(cache.containsKey(currURL(page))){
			return (ArrayList<WallpaperBean>) cache.get(currURL(page));
		}
		return null;

	}
	
	/**
	 * This string is the cache key. Search mode reads the search box text and URL-encodes it.
	 * Otherwise it is currUrl + urlType + "/page_" + page, so page 2 gives ".../page_2".
	 */
	public String currURL(int page){
		String currurl="";
		// Search keys include the live search box text, so the same page number maps to a new key
		// after the text changes.
		if(getStatus()==APP_STATUS_SEARCH){	
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			// Uri.encode escapes the typed text, so spaces or & in it cannot break the query.
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per="+VIEW_PAGE_SIZE);
			currurl = sb.toString();
		}else{
			// A null currUrl or urlType becomes the text null inside the key.
			currurl = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return currurl;
	}

	/**
	 * 1-based page of VIEW_PAGE_SIZE items. With 6 photos, page 2 is subList(4, 6). A page past
	 * the end is empty. localPhotos must be set first. The result is a
	 * view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		// page must be at least 1, because only the upper side is clamped: page 0 gives from = -4,
		// and subList throws.
		int from=(page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
				: (page - 1) * VIEW_PAGE_SIZE;
		int to=page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
				: page * VIEW_PAGE_SIZE;
		return localPhotos.subList(from
				, to);
	}

	/**
	 * Picks 320x480 only when both sides are under 500, so a 480x800 display gets 480x720.
	 */
	private void initClientWH() {
		 WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);        
         Display display = wm.getDefaultDisplay();         
         if ((display.getHeight()<500)&&(display.getWidth()<500)){
        	 DW = 320;
        	 DH = 480;
 		} else {
 			DW = 480;
 			DH = 720;
 		}
	}

	/**
	 * Uses the same key as currData but treats an empty list as a miss, so callers get either a
	 * non-empty list or null.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {

		String currurl = currURL(page);
		ArrayList<WallpaperBean> data = null;

		if (cache.containsKey(currurl)) {
			data = cache.get(currurl);
			if (data != null && data.size() > 0) {
				return data;
			} else {
				return null;
			}
		} else {
			return null;
		}

	}

	/**
	 * Sets the items per page for both local-photo paging and the per= parameter of search keys.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	/**
	 * The codes below all have distinct values from 1 to 16, with 9 not used.
	 */
	public static final int NO_DATA = 11;

	public static final int DOWNLOAD_IMAGE = 10;

	public static final int WILL_LOAD_LIST = 16;

	public static final int LOAD_MORE = 15;

	public static final int CHANGE_ONE = 14;

	public static final int IMAGE_LOADING = 13;

	public static final int HIDE_DIALOG = 12;

	public static final int PAGE_UNM = 8;

	public static final int HIDE_PROCESS = 7;

	public static final int SHOW_PROCESS = 6;

	public static final int SHOW_IMAGE = 5;

	public static final int START_LOAD_IMAGE = 4;

	public static final int SHOW_LIST = 3;

	public static final int WILL_DOWNLOAD_IMAGE = 2;

	public static final int WILL_SHOW_VIEW = 1;

	/**
	 * Static, so cached pages are shared across instances and last as long as the process.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Ends with ?, so currURL can append q= directly.
	 */
	private String search_url = "http://search.wallpaperhost.example/search_pics_page.php?";
	/**
	 * Holds this default until onCreate replaces it with the app name string with its spaces
	 * removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String VERSION = null;

	public static String CACHE_PATH = "";
	public static String OS;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	public static String DEVICEID;
	/**
	 * Ten core and ten maximum threads over an unbounded queue, so at most ten tasks run at once
	 * and the rest wait. The 3-second keep-alive never applies, because no threads exist above the
	 * core size.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	@Override
	public void onCreate() {
		super.onCreate();
		// The DBOperate constructor creates the photo table, so the database is ready before
		// anything else runs.
		setDb(new DBOperate(this));
		// Must run before AGENT is built, because DW and DH are written into it.
		initClientWH();
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId(); 
		try{
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the lookup fails, VERSION stays null and AGENT carries the text null.
			VERSION = pi.versionName;
		}catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Removes spaces, so a name such as Happy Wallpapers becomes HappyWallpapers.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		int SWidth=getWallpaperDesiredMinimumWidth();
		int SHeight=getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		
		// Builds 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>; <DW>x<DH>;
		// <wallpaper width>x<height>; <language>).
		sb.append("4P_").append(APPNAME).append("A").append("/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(SWidth).append("x").append(SHeight).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}

	public String getRecommend_app() {
		return recommend_app;
	}

	public void setRecommend_app(String recommendApp) {
		recommend_app = recommendApp;
	}

	public String getRecommend_app_version() {
		return recommend_app_version;
	}

	public void setRecommend_app_version(String recommendAppVersion) {
		recommend_app_version = recommendAppVersion;
	}

	public String getRecommend_app_icon() {
		return recommend_app_icon;
	}

	public void setRecommend_app_icon(String recommendAppIcon) {
		recommend_app_icon = recommendAppIcon;
	}

	public String getRecommend_app_title() {
		return recommend_app_title;
	}

	public void setRecommend_app_title(String recommendAppTitle) {
		recommend_app_title = recommendAppTitle;
	}

	public String getRecommend_app_description() {
		return recommend_app_description;
	}

	public void setRecommend_app_description(String recommendAppDescription) {
		recommend_app_description = recommendAppDescription;
	}

	public String getShare_app() {
		return share_app;
	}

	public void setShare_app(String shareApp) {
		share_app = shareApp;
	}

	public String getShare_app_description() {
		return share_app_description;
	}

	public void setShare_app_description(String shareAppDescription) {
		share_app_description = shareAppDescription;
	}

	public String getShare_app_title() {
		return share_app_title;
	}

	public void setShare_app_title(String shareAppTitle) {
		share_app_title = shareAppTitle;
	}

	public String getShare_picture_title() {
		return share_picture_title;
	}

	public void setShare_picture_title(String sharePictureTitle) {
		share_picture_title = sharePictureTitle;
	}

	public String getShare_picture_description() {
		return share_picture_description;
	}

	public void setShare_picture_description(String sharePictureDescription) {
		share_picture_description = sharePictureDescription;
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
	 * currURL reads status on every call, so changing it switches the key scheme for all later
	 * cache lookups.
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	public String getUrlType() {
		return urlType;
	}

	/**
	 * Appended directly after currUrl in non-search keys, with no separator added between them.
	 */
	public void setUrlType(String urlType) {
		this.urlType = urlType;
	}

	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}

	/**
	 * createCurrPageData returns subList views of this list, so structurally changing it
	 * afterwards invalidates pages already handed out.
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
