/*
 * Holds process-wide state: a static cache of wallpaper lists keyed by request URL, and client
 * identity values computed once in onCreate, ending in the AGENT string. It also holds the current
 * browse status and URL parts, the local photo list and the DBOperate instance. currURL turns the
 * status and a page number into the URL that currData and getCacheData look up. createCurrPageData
 * slices localPhotos into pages.
 */
package com.dalvonix.creativewallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.creativewallpapers.data.DalvonixCategory;
import com.dalvonix.creativewallpapers.data.WallpaperBean;
import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	/**
	 * Keyed by the full URL from currURL, so each mode, type and page has its own entry; being
	 * static it lasts for the process, and nothing here removes entries.
	 */
	public final static HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();

	public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;

	/**
	 * The page size for localPhotos; currURL's search form asks for the same 4 per page as a
	 * literal.
	 */
	public final static int VIEW_PAGE_SIZE = 4;

	/**
	 * Core and max are both 10, so the 3-second keep-alive does not retire them by default, and
	 * the unbounded queue holds extra tasks instead of rejecting them.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public static String AGENT;
	public static String OS;
	public static String VERSION;
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String DEVICEID;

	/**
	 * A size bucket set by initClientWH, either 320x480 or 480x720, not the real display size.
	 */
	public static int DW;
	public static int DH;

	public static final int HIDE_DIALOG = 12;
	public final static int CHANGE_ONE = 14;

	private boolean isAdsense;

	/**
	 * These codes, with HIDE_DIALOG and CHANGE_ONE, all differ, using 1 to 16 except 9.
	 */
	public final static int WILL_SHOW_VIEW = 1;
	public final static int WILL_DOWNLOAD_IMAGE = 2;
	public final static int SHOW_LIST = 3;
	public final static int START_LOAD_IMAGE = 4;
	public final static int SHOW_IMAGE = 5;
	public final static int SHOW_PROCESS = 6;
	public final static int HIDE_PROCESS = 7;
	public final static int PAGE_UNM = 8;
	public final static int DOWNLOAD_IMAGE = 10;
	public final static int NO_DATA = 11;
	public final static int IMAGE_LOADING = 13;

	public final static int LOAD_MORE = 15;

	public final static int WILL_LOAD_LIST = 16;

	public static String CACHE_PATH = "";
	

	public final static int SWIPE_MIN_DISTANCE = 100;
	public final static int SWIPE_MAX_OFF_PATH = 250;
	public final static int SWIPE_THRESHOLD_VELOCITY = 200;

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
	private String currUrl;
	private String urlType;
	private DBOperate db;
	/**
	 * Holds an APP_STATUS_* value; only APP_STATUS_SEARCH changes currURL, and the default 0 takes
	 * the currUrl form.
	 */
	private int status;
	private ArrayList<String> localPhotos;

	
	public final static String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	

	public final static int APP_STATUS_LAUNCHER = 1;
	public final static int APP_STATUS_SEARCH = 2;
	public final static int APP_STATUS_FAVORITE = 3;
	public final static int APP_STATUS_HISTORY = 4;
	public final static int APP_STATUS_CATEGORY = 5;

	private String search_url = "http://search.wallpaper-service.example/search_pics_page.php?";

	@Override
	public void onCreate() {
		super.onCreate();

		setDb(new DBOperate(this));
		
		// Runs before AGENT is built below, since DW and DH are read into it.
		initClientWH();

		// 1 get device IMEI
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// getDeviceId may return null, which then appears as the text null in AGENT.
		DEVICEID = mTelephonyMgr.getDeviceId(); // deviceID

		// 2 get App version
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			DalvonixApp.VERSION = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		// cache dir
		CACHE_PATH = getCacheDir().getAbsolutePath();

		// 3 get appname
		DalvonixApp.APPNAME = this.getString(R.string.app);

		// replace drops all spaces in one pass, e.g. "My App" becomes "MyApp", before the name
		// goes into AGENT.
		while (DalvonixApp.APPNAME.indexOf(" ") > 0) {
			DalvonixApp.APPNAME = DalvonixApp.APPNAME.replace(" ", "");
		}

		// 4 get app package
		DalvonixApp.APPID = this.getPackageName();

		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.VERSION.RELEASE;

		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		StringBuffer sb = new StringBuffer();
		// With name MyApp, version 1.0, release 4.0, model M, SDK 14, bucket 480x720, wallpaper
		// 960x800 and language en, AGENT reads "4P_MyAppA/1.0(Android 4.0; M 14; <device id>;
		// 480x720; 960x800; en)".
		sb.append("4P_").append(DalvonixApp.APPNAME).append("A/").append(DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(DalvonixApp.DW).append("x").append(DalvonixApp.DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");

		DalvonixApp.AGENT = sb.toString();
	}

	/**
	 * In search mode the text "red car" and page 2 give search_url plus
	 * "q=red%20car&page=2&per=4". Otherwise currUrl "base/", urlType "nature" and page 3 give
	 * "base/nature/page_3"; no separator is added after currUrl.
	 */
	public String currURL(int page) {
		// 根据状态.配置URL
		String url;
		if(getStatus() == APP_STATUS_SEARCH)  {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(4);
			
			url = sb.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		
		return url;
	}

	public ArrayList<WallpaperBean> currData(int page) {
		// Returns the stored list as it is, even when empty or null, unlike getCacheData; a
		// missing key also gives null.
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page)) : null;
	}

	/**
	 * Needs setLocalPhotos first. The result is a subList view backed by localPhotos, not a copy,
	 * so a structural change to localPhotos makes it unusable.
	 */
	public List<String> createCurrPageData(int page) {
		// page is 1-based. With 10 photos, page 2 gives items 4 to 7 and page 3 gives items 8 to
		// 9. page must be at least 1, or subList throws; a page past the end
		// is empty.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, (page * VIEW_PAGE_SIZE) > localPhotos.size() ? (localPhotos.size()) : (page * VIEW_PAGE_SIZE));
	}
	
	
	

	/**
	 * Only a display under 500 in both height and width gets 320x480; for example, 480x800 fails
	 * the height test and gets 480x720.
	 */
	private void initClientWH() {
    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    Display d = wm.getDefaultDisplay(); 
    
    if(d.getHeight() < 500 && d.getWidth() < 500 ) {
    	DW = 320;
    	DH = 480;
    } else {
    	DW = 480;
    	DH = 720;
    }
    
	}

	/**
	 * Null for a missing key, a null entry or an empty list, so a cached empty page reads the same
	 * as a miss.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		ArrayList<WallpaperBean> cacheData = null;
		String url = currURL(page);

		if (DalvonixApp.cache.containsKey(url)) {
			cacheData = DalvonixApp.cache.get(url);
			// 如果返回的数据为null 也置null
			if (null == cacheData || cacheData.size() <= 0)
				cacheData = null;
		} 
		
		return cacheData;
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
	 * currURL appends urlType straight onto this, so changing either value changes every page's
	 * cache key.
	 */
	public void setCurrUrl(String currUrl) {
		this.currUrl = currUrl;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Changing the status switches the URL form currURL builds, and with it the cache entries
	 * currData and getCacheData read.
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
	 * Kept by reference; createCurrPageData slices this same list.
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
