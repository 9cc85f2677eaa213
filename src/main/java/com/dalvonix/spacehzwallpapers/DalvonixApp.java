/*
 * Application subclass holding process-wide state for the wallpaper browser. Static caches hold
 * wallpaper lists keyed by page URL and category lists, alongside message and status codes. The
 * instance keeps the database, current source URL, list type, search key and local photo list.
 * onCreate opens the database, picks a display size class, and builds the AGENT user-agent string
 * and the WE_NEED query string from device, package and locale data. currURL picks either the
 * search endpoint or currUrl plus urlType paging, and currData and getCacheData look up the cache
 * by that URL, so status and the matching URL fields must be set before calling them.
 */
package com.dalvonix.spacehzwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.spacehzwallpapers.data.DalvonixCategory;
import com.dalvonix.spacehzwallpapers.data.DalvonixProp;
import com.dalvonix.spacehzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.spacehzwallpapers.util.AWLog;
import com.dalvonix.spacehzwallpapers.util.DBOperate;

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
	
	public final static Vector<String> runUrls = new Vector<String>();
	/**
	 * Keys are the full URLs that currURL returns, so an entry is found again only while status,
	 * currUrl, urlType and search key match those used when it was stored.
	 */
	public final static HashMap<String, ArrayList<DalvonixWallpaper>> cache = new HashMap<String, ArrayList<DalvonixWallpaper>>();
	public final static HashMap<String, Integer> pageCache =  new HashMap<String, Integer>();
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	
	/** next page , page + 1 */
	public final static int WILL_LOAD_PAGE_COUNT = 1;
	
	public final static int WILL_LOAD_LIST = 2;
	
	/** batch image download */
	public final static int WILL_DOWNLOAD_IMAGE = 1;
	
	/** show page view image view **/
	public final static int SHOW_IMAGE = 3;
	
	public final static int SHOW_PROCESS = 4;
	public final static int HIDE_PROCESS = 5;
	public final static int NO_DATA = 6;
	public final static int HIDE_DIALOG = 7;
	public final static int IMAGE_LOADING = 8;
	public final static int CHANGE_ONE = 9;
	
	public final static int NO_SEND = 0;
	
	/**
	 * Items per page, used both as the search per= value and for slicing localPhotos.
	 */
	public final static int VIEW_PAGE_SIZE = 4;
	
	public static final String VIEW_CATEGORY="ViewCategory";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE="FavPicture";
	public static final String UN_FAV_PICTURE="UnFavPicture";

	public static boolean  is_log = false;
	public final static String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	
	private DBOperate db;
	private String currUrl;
	
	/**
	 * Fixed pool of 10 threads. With an unbounded LinkedBlockingQueue, extra tasks wait in the
	 * queue instead of adding threads, and the 3-second keep-alive does not retire core threads
	 * unless allowCoreThreadTimeOut is set.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	/**
	 * Filled in onCreate with the app's cache directory.
	 */
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";
	public static String AGENT;
	public static String WE_NEED;
	/**
	 * DW and DH are set by initClientWH and embedded in AGENT.
	 */
	public static int DW;
	public static int DH;
	
	private DalvonixProp prop;
	
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;
	
	//search 
	private static final String search_url = "http://search.wallpapers.example/pics_all_pageA.php?";
	private String search_key;
	
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		db = new DBOperate(this);
		// This must run before AGENT is built, because AGENT reads DW and DH.
		initClientWH();
		
		TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE); 
		String deviceid = mTelephonyMgr.getDeviceId();
		// If the package lookup fails, version stays null and StringBuffer appends the text "null"
		// in both AGENT and WE_NEED.
		String version = null;
		try {
		    PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
		    version = info.versionName;
		}catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// The loop runs only while a space sits after index 0. One replace removes every space, so
		// "Snow Walls" becomes "SnowWalls", but " Snow" starts with its only space and is left
		// unchanged.
		while (APPNAME.indexOf(" ")>0) {
			APPNAME = APPNAME .replace(" ", "");
		}
		String appid = this.getPackageName();
		String os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK +"_" + android.os.Build.VERSION.RELEASE;
		
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		
		StringBuffer sb = new StringBuffer();
		// The resulting shape is 4P_<APPNAME>A/<version>(Android <release>; <model> <sdk>;
		// <deviceid>; <DW>x<DH>; <ww>x<wh>; <lang>).
		sb.append("4P_").append(APPNAME).append("A/").append(version);
		sb.append("(");
		sb.append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");//firmware version
		sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");//machine type and SDK
		sb.append(deviceid).append("; "); // deviceID
		sb.append(DW).append("x").append(DH).append("; "); //display size
		sb.append(ww).append("x").append(wh).append("; "); //wallpaper size
		sb.append(Locale.getDefault().getLanguage()).append(")");

		AGENT= sb.toString();
		StringBuffer sUrl = new StringBuffer();
		
		sUrl.append("app=").append("4P_").append(APPNAME+"A"); // appname 
		sUrl.append("&appid=").append(appid); // appid
		sUrl.append("&v=").append(version); // version
		sUrl.append("&lang=").append(Locale.getDefault().getLanguage()); //lang
		sUrl.append("&deviceid=").append(deviceid); //device id
		sUrl.append("&ws=").append(ww).append("x").append(wh);
		sUrl.append("&key=").append(FEEDBACK_KEY); //key
		// The agent and os texts contain spaces, semicolons and parentheses, so they are
		// URL-encoded. The one-argument URLEncoder.encode uses the platform default charset.
		sUrl.append("&agent=").append(URLEncoder.encode(sb.toString())); //agent
		sUrl.append("&os=").append(URLEncoder.encode(os)); //os
		sUrl.append("&phonetype=android"); // phone type
		
		WE_NEED = sUrl.toString();
		// Logging turns on only when the log_status resource is exactly "1".
		is_log = this.getString(R.string.log_status).equals("1");
	}

	
	public String currURL(int page){
		String url;
		// search_key is appended URL-encoded.
		if(getStatus() == APP_STATUS_SEARCH){
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);//search api
			sb.append("q=").append(URLEncoder.encode(search_key));
			// For key "snow day" and page 2 this yields the search URL followed by
			// q=snow+day&page=2&per=4.
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			// No separator is added between currUrl and urlType, so currUrl "X/" with type "new"
			// and page 3 gives "X/new/page_3".
			url = getCurrUrl()+urlType+"/page_"+page;
		}
		return url;
	}
	
	public ArrayList<DalvonixWallpaper> currData(int page){
		// This returns a cached list even when it is empty, unlike getCacheData, which treats an
		// empty list as a miss.
		if(DalvonixApp.cache.containsKey(currURL(page))){
			return DalvonixApp.cache.get(currURL(page));
		}else
			return null;
	}
	
	/**
	 * localPhotos must be set through setLocalPhotos before this is called.
	 */
	public List<String> createCurrPageData(int page){
		// Pages are 1-based: with 10 photos, page 3 is subList(8,10), two items. A page that
		// starts past the end is empty, and the result is a view backed by localPhotos.
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size():(page-1)*VIEW_PAGE_SIZE, (page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size():page*VIEW_PAGE_SIZE)) ;
	}
	
	private void initClientWH() {
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Only a display under 500 px on both sides gets 320x480. A 480x800 display, for example,
		// falls to 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}
	
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		ArrayList<DalvonixWallpaper> result = null;
		String url = currURL(page);
		// Missing and empty entries both give null, so callers treat an empty cached page like an
		// uncached one.
		if(DalvonixApp.cache.containsKey(url)){
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(url);
			if(beans!=null && beans.size() > 0){
				return beans;
			}
		}
		return result;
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
