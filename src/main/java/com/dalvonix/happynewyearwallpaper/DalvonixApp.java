/*
 * Application object holding process-wide state: a fixed pool of ten threads, static caches of
 * wallpaper pages keyed by request URL, message codes, screen and device values, and the database
 * wrapper. onCreate fills the static identity fields (device id, version, app name, package and
 * model) and combines them into AGENT, so those statics hold real values only after the
 * application is created. currURL builds page requests from status, currUrl and urlType; currData
 * and getCacheData look those URLs up in cache, and createCurrPageData pages through localPhotos
 * four at a time.
 */
package com.dalvonix.happynewyearwallpaper;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.happynewyearwallpaper.data.DalvonixCategory;
import com.dalvonix.happynewyearwallpaper.data.WallpaperBean;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	/**
	 * Ten core and ten maximum threads with an unbounded queue: extra tasks wait in the queue
	 * instead of adding threads, and the 3-second keep-alive applies only above the core size, so
	 * idle core threads stay.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	/**
	 * Keyed by the URL from currURL, so the same page number in a different mode or category maps
	 * to a different entry.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	
	/**
	 * Message codes, all distinct; together they cover 0x01 to 0x10 except 0x09.
	 */
	public static final int CHANGE_ONE = 0x0e;
	public static final int HIDE_PROCESS = 0x07;
	public static final int HIDE_DIALOG = 0x0c;
	public static final int SHOW_PROCESS = 0x06;
	public static final int LOAD_MORE = 0x0f;
	public static final int PAGE_UNM = 0x08;
	public static final int SHOW_IMAGE = 0x05;
	public static final int SHOW_LIST = 0x03;
	public static final int IMAGE_LOADING = 0x0d;
	public static final int DOWNLOAD_IMAGE = 0x0a;
	public static final int START_LOAD_IMAGE = 0x04;
	public static final int WILL_DOWNLOAD_IMAGE = 0x02;
	public static final int NO_DATA = 0x0b;
	public static final int WILL_SHOW_VIEW = 0x01;
	public static final int WILL_LOAD_LIST = 0x10;

	
	/**
	 * Page size used by createCurrPageData; the search branch of currURL writes a literal per=4 of
	 * its own.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	/**
	 * Set by initClientWH to one of two fixed sizes rather than the real display size.
	 */
	public static int DW;
	public static int DH;
	private String currUrl;
	private String urlType;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Empty until onCreate replaces it with the path of the app's internal cache directory.
	 */
	public static String CACHE_PATH = "";
	
	public static String OS;
	/**
	 * Used only until onCreate loads it from R.string.app with the spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static String APPID;
	public static String VERSION;
	public static String DEVICEID;
	private boolean isAdsense;
	
	
	public static String AGENT;
	
	public static final int APP_STATUS_LAUNCHER = 0x01;
	public static final int APP_STATUS_SEARCH = 0x02;
	public static final int APP_STATUS_FAVORITE = 0x03;
	public static final int APP_STATUS_HISTORY = 0x04;
	public static final int APP_STATUS_CATEGORY = 0x05;
	
	/**
	 * Holds one of the APP_STATUS_ codes; only APP_STATUS_SEARCH changes how currURL builds URLs,
	 * and the default 0 takes the non-search branch.
	 */
	private int status;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Creating the wrapper first also creates the photo table before anything else runs.
		setDb(new DBOperate(this));
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		DEVICEID = mTelephonyMgr.getDeviceId();

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName() , 0); 
			// If the package lookup fails, VERSION stays null and appears as the text "null" in
			// AGENT.
			VERSION = info.versionName; 
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :"+e.getMessage());
		}
		
		CACHE_PATH = getCacheDir().getAbsolutePath();
		
		APPNAME = getString(R.string.app);
		
		// replace removes every space in one pass, so this runs at most once; a name whose only
		// spaces are at index 0 keeps them, since indexOf must be above 0.
		while(APPNAME.indexOf(" ") > 0) {
			APPNAME =  APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		OS  = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		
		// These wallpaper sizes are used only inside AGENT.
		int wallpaperWidth = this.getWallpaperDesiredMinimumWidth();
		int wallpaperHeight = this.getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		/**
		 * 4P_<APPNAME>A/<VERSION>(Android <RELEASE>; <MODEL> <SDK>; <DEVICEID>; <DW>x<DH>; <WALLPAPER W>x<WALLPAPER H>; <LANG>)
		 */
		sb.append("4P_").append(DalvonixApp.APPNAME).append("A/").append(VERSION);
		// With APPNAME Foo, version 1.0, release 4.0, model M and SDK 14, AGENT starts
		// "4P_FooA/1.0(Android 4.0; M 14; ".
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// DW and DH are already set because initClientWH runs earlier in onCreate; running it
		// later would append "0x0".
		sb.append(DalvonixApp.DW).append("x").append(DalvonixApp.DH).append("; ");
		sb.append(wallpaperWidth).append("x").append(wallpaperHeight).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	
	}
	
	/**
	 * In search mode the query is built from the encoded search box text. Other modes append
	 * urlType and "/page_N" to currUrl; for example, page 2 gives <currUrl><urlType>/page_2.
	 */
	public String currURL(int page) {
		String url = "";
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			// Reads the live text from the static searchtext field of WallpapersBoxActivity, so
			// that field must be set before search mode builds a URL.
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");
			url = sb.toString();
		} else {
			url = getCurrUrl()+getUrlType()+"/page_"+page;
		}
		return url;
	}
	
	/**
	 * Returns a view of localPhotos for a 1-based page. With 10 photos, page 2 gives indices 4 to
	 * 8 and page 3 gives 8 to 10. A page below 1 throws, and a page past the end is empty.
	 */
	public List<String> createCurrPageData(int page) {
		// setLocalPhotos must have been called first, since localPhotos starts out null.
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(page-1)*VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*VIEW_PAGE_SIZE);
	}
	
	/**
	 * Unlike getCacheData, an entry holding an empty list is returned as it is rather than as
	 * null.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		} else {
			return null;
		}
	}
	
	private void initClientWH() {
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Both sides must be under 500 for the small size; for example, a 480x854 display has a
		// height of 854, so it gets 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
		
	}
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;
	/**
	 * The trailing "?" lets currURL append q= directly.
	 */
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	
	/**
	 * Treats a missing key, a null value and an empty list alike by returning null, so callers
	 * need to test only for null.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		String url = currURL(page);
		if (cache.containsKey(url)) {
			ArrayList<WallpaperBean> beans = cache.get(url);
			if (beans != null && beans.size() > 0) {
				return beans;
			} else {
				return null;
			}
			
		} else {
			return null;
		}
	}
	
	/**
	 * Plain fields for a recommended app, mirroring the five extras that AlertActivity reads.
	 */
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	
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

	private String share_app;
	private String share_app_description;
	private String share_app_title;
	private String share_picture_title;
	private String share_picture_description;
	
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
	/**
	 * Null until setLocalPhotos is called; the list is stored as given, so the caller and
	 * createCurrPageData work on the same list.
	 */
	private ArrayList<String> localPhotos;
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
	/**
	 * Set in onCreate; getDb returns null before then.
	 */
	private DBOperate db;
}
