/*
 * Application object that holds process-wide state for the wallpaper screens: static caches keyed
 * by page URL, category lists, message and status codes, and the screen size class. onCreate opens
 * the database, chooses DW and DH, and builds the user agent and the WE_NEED query string from the
 * device, package and locale. currURL produces a page URL either from the search key or from
 * currUrl plus urlType, depending on status. currData and getCacheData look that URL up in the
 * static cache.
 */
package com.dalvonix.gamehzwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.gamehzwallpapers.data.DalvonixCategory;
import com.dalvonix.gamehzwallpapers.data.DalvonixProp;
import com.dalvonix.gamehzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.gamehzwallpapers.util.AWLog;
import com.dalvonix.gamehzwallpapers.util.DBOperate;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	/**
	 * Shared static list of URLs; Vector synchronizes each individual call.
	 */
	public final static Vector<String> runUrls = new Vector<String>();// this status will show active
																								 // thread
	// will include cache data and background data
	public final static HashMap<String, ArrayList<DalvonixWallpaper>> cache = new HashMap<String, ArrayList<DalvonixWallpaper>>();
	/**
	 * Static map from a string key to a page number.
	 */
	public final static HashMap<String, Integer> pageCache  = new HashMap<String, Integer> ();
	/**
	 * Category tags paired by index with the child lists in categoryChild.
	 */
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	/**
	 * WILL_DOWNLOAD_IMAGE and WILL_LOAD_PAGE_COUNT share the value 1, so code that switches on
	 * them cannot tell them apart.
	 */
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int WILL_LOAD_PAGE_COUNT = 1;
	public static final int WILL_LOAD_LIST = 2;
	public static final int NO_SEND = 0;
	public static final int SHOW_IMAGE = 3;
	public static final int SHOW_PROCESS = 4;
	public static final int HIDE_PROCESS = 5;
	public static final int NO_DATA = 6;
	public static final int HIDE_DIALOG = 7;
	public static final int IMAGE_LOADING = 8;
	public static final int CHANGE_ONE = 9;

	/**
	 * Only APP_STATUS_SEARCH changes how currURL builds a page URL; every other status uses
	 * currUrl and urlType.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	public static String APPNAME = "WallpaperBox";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	
	/**
	 * Set in initClientWH to either 320x480 or 480x720.
	 */
	public static int DW;
	public static int DH;
	
	public static String CACHE_PATH = "";
	/**
	 * Query string assembled in onCreate; it stays null until onCreate has run.
	 */
	public static String WE_NEED;
	/**
	 * Used both as the per-page count in search URLs and as the slice size for local photos.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static String AGENT;
	public static boolean is_log = false;
	
	public static final String FEEDBACK_KEY  = "YOUR_FEEDBACK_KEY";
	
	
	// Gets horizontal rate distance.
	public static final int SWIPE_MIN_DISTANCE = 100;
	// Gets slid up and down to speed threshold.
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	// Get the rate of go to the spread out downalong the X axis.
	public static final int SWIPE_MAX_OFF_PATH = 250;
	
	private DalvonixProp prop;
	//current app status
	private int status;
	
	
	private String currUrl;
	private String urlType;
	
	private String search_key;

	/**
	 * With 10 core threads, 10 maximum threads and an unbounded queue, at most 10 tasks run at
	 * once and any further tasks wait in the queue.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor( 10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	//local photos with savepicture and favpicture
	private ArrayList<String> localPhotos;
	private DBOperate db;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The database is opened first, before any screen can ask for it through getDb.
		this.db=new DBOperate(this);
		// Must run before the agent string is built, because that string includes DW and DH.
		this.initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
        .getSystemService(TELEPHONY_SERVICE); 
		String deviceid = mTelephonyMgr.getDeviceId();
		// get version number
		String version = null;
		try {
			// ---get the package info---
			PackageManager pm = this.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Strips the spaces from the app name so it can be used inside the agent and query values.
		while(APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		
		// Calculate appid
		String appid = this.getPackageName();
		String os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK
		+ "_" + android.os.Build.VERSION.RELEASE;
		// get wallpaper size
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		
		
		StringBuffer sb = new StringBuffer();
		// Shape: 4P_<name>A/<version>(Android <release>; <model> <sdk>; <deviceid>; <DW>xDH;
		// <ww>x<wh>; <lang>).
		sb.append("4P_").append(APPNAME).append("A/").append(version);
		sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(deviceid).append("; ").append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		
		StringBuffer sUrl = new StringBuffer();
		sUrl.append("app=").append("4P_").append(APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(version);
		sUrl.append("&lang=").append(Locale.getDefault().getLanguage());
		sUrl.append("&deviceid=").append(deviceid);
		sUrl.append("&ws=").append(ww).append("x").append(wh);
		sUrl.append("&key=").append(FEEDBACK_KEY);
		// The agent and os strings contain spaces and semicolons, so they are URL-encoded before
		// being appended.
		sUrl.append("&agent=").append(URLEncoder.encode(sb.toString()));
		sUrl.append("&os=").append(URLEncoder.encode(os));
		sUrl.append("&phonetype=android");
		WE_NEED = sUrl.toString();
		// True only when the log_status resource is exactly "1".
		is_log = getString(R.string.log_status).equals("1")?true:false;
		
	}
	private static final String search_url = "http://search.picsearch.example/pics_all_pageA.php?";
	// gets the url
	public String currURL(int pageID) {
		String url = null;
		// Search example: key "cat dog" on page 2 gives search_url + "q=cat+dog&page=2&per=4".
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(URLEncoder.encode(search_key));
			sb.append("&page=").append(pageID);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = this.currUrl + this.urlType + "/page_" + pageID;
		}
		return url;
	}

	public ArrayList<DalvonixWallpaper> currData(int pageID) {
		// Returns whatever is cached for the URL, including an empty list; it returns null when
		// the key is missing.
		return cache.containsKey(this.currURL(pageID)) ? cache.get(this.currURL(pageID))
				: null;
	}

	// assembly local data
	public List<String> createCurrPageData(int pageid) {
		// Pages are 1-based and the result is a view backed by localPhotos. With 6 photos, page 2
		// gives indices 4 to 5, and page 3 is empty because 8 is greater than 6.
		return localPhotos.subList((pageid - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (pageid - 1) * VIEW_PAGE_SIZE,
				pageid * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos
						.size() : pageid * VIEW_PAGE_SIZE);
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Both dimensions must be under 500 to get the small size; a 480x800 display gets 480x720.
		if(d.getHeight()<500&&d.getWidth()<500){
			DW = 320;
			DH = 480;
		}
		else {
			DW = 480;
			DH = 720;
		}
	}
	
	/*
	 * get current file url and check is save or not it in the cache
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int pageID){
		// Unlike currData, an empty cached list is reported as null, so callers treat it as not
		// yet loaded.
		String url = this.currURL(pageID);
		ArrayList<DalvonixWallpaper> rec = null;
		if (cache.containsKey(url)){
			ArrayList<DalvonixWallpaper> data = cache.get(url);
			if (data!=null&&data.size()>0)
				rec = data;
		}
		return rec;
	}
	public DalvonixProp getProp() {
		return prop;
	}

	public void setProp(DalvonixProp prop) {
		this.prop = prop;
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

	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}
	public DBOperate getDb() {
		return db;
	}
	public void setDb(DBOperate db) {
		this.db = db;
	}
	public String getSearch_key() {
		return search_key;
	}
	public void setSearch_key(String search_key) {
		this.search_key = search_key;
	}
	
}
