/*
 * Application object holding the process-wide state the wallpaper screens share. onCreate opens
 * the database, picks a display size bucket and builds two identifying strings, AGENT and WE_NEED,
 * from package, device and locale data. Callers then set status, currUrl, urlType and search_key
 * so currURL can build the page address used as the key into the static cache. Local photo paging
 * reads the list passed to setLocalPhotos. The static collections belong to the class, so they
 * outlive any single screen.
 */
package com.dalvonix.flowerhzwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.flowerhzwallpapers.data.DalvonixCategory;
import com.dalvonix.flowerhzwallpapers.data.DalvonixProp;
import com.dalvonix.flowerhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.flowerhzwallpapers.util.AWLog;
import com.dalvonix.flowerhzwallpapers.util.DBOperate;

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
	 * Maps a page URL from currURL to the wallpapers loaded for it; lookups hit only when the key
	 * is rebuilt the same way.
	 */
	public final static HashMap<String, ArrayList<DalvonixWallpaper>> cache = new HashMap<String, ArrayList<DalvonixWallpaper>>();
	public final static HashMap<String,Integer> pageCache = new HashMap<String,Integer>();
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	
	/**
	 * Ten core and ten maximum threads with an unbounded queue, so extra tasks wait rather than
	 * being rejected and no thread beyond the core ten is created.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
	public static int DW;
	public static int DH;

	public static String CACHE_PATH = "";
	
	private String currUrl;
	private DBOperate db;
	private ArrayList<String> localPhotos;
	/**
	 * Has the same value, 1, as WILL_DOWNLOAD_IMAGE, so both cannot be case labels in one switch.
	 */
	public final static int WILL_LOAD_PAGE_COUNT = 0x01;

	public static final int WILL_DOWNLOAD_IMAGE = 0x01;
	public final static int WILL_LOAD_LIST = 0x02;
	public final static int SHOW_IMAGE = 0x03;
	public static final int SHOW_PROCESS = 0x04;
	public static final int HIDE_PROCESS = 0x05;
	public static final int NO_DATA = 0x06;
	public static final int HIDE_DIALOG = 0x07;
	public static final int IMAGE_LOADING = 0x08;
	
	public static final int CHANGE_ONE = 0x09;

	public final static String SAVE_PICTURE = "SavePicture";
	public final static String VIEW_ALBUM = "ViewAlbum";
	public final static String FAV_PICTURE = "FavPicture";
	public final static String UN_FAV_PICTURE = "UnFavPicture";
	public final static String SET_PICTURE = "SetPicture";
	public final static String VIEW_PICTURE = "ViewPicture";
	public final static String VIEW_CATEGORY = "ViewCategory";

	private static final String search_url = "http://search.picsource.example/pics_all_pageA.php?";
	/**
	 * Page size for local photo paging, matching the per=4 search parameter.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	private DalvonixProp prop;
	public static String AGENT;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static String WE_NEED;
	private int status;
	
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static String APPNAME="WallpaperBox";
	
	public static boolean is_log = false;
	
	private String urlType;
	private String search_key;

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DBOperate(this);
		// Must run before AGENT is built, since AGENT includes DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String deviceid = mTelephonyMgr.getDeviceId();
		// Stays null if the package lookup fails, and is then appended as "null".
		String version = null;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Strips spaces so APPNAME fits inside the agent and query values; a name whose only space
		// is at index 0 is left as is.
		while(APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		String appid = getPackageName();
			String os = Build.MODEL + "_" + Build.VERSION.SDK + "_"
					+ Build.VERSION.RELEASE;
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		StringBuffer sb = new StringBuffer();

		// The agent takes the form 4P_<name>A/<version>(Android <release>; <model> <sdk>;
		// <deviceid>; <DW>x<DH>; <ww>x<wh>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(version);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append(
				"; ");
		sb.append(deviceid).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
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
		// The agent is URL-encoded so its spaces, semicolons and parentheses survive as one query
		// value.
		sUrl.append("&agent=").append(URLEncoder.encode(sb.toString()));
		sUrl.append("&os=").append(URLEncoder.encode(os));
		sUrl.append("&phonetype=android");
		
		WE_NEED = sUrl.toString();
		
		// The logging flag comes from the log_status string resource; only "1" turns it on.
		is_log = this.getString(R.string.log_status).equals("1")?true:false;
	}

	public String currURL(int page) {
		String url = "";
		if(this.getStatus()==APP_STATUS_SEARCH){
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(URLEncoder.encode(search_key));
			sb.append( "&page=").append(page);
			sb.append("&per=4");
			url = sb.toString();
		}else{
			url = currUrl+urlType+"/page_"+ page;
		}
		return url;
	}

	/**
	 * Returns the cached list even when it is empty, unlike getCacheData, which turns an empty
	 * list into null.
	 */
	public ArrayList<DalvonixWallpaper> currData(int page) {
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null;
	}

	/**
	 * setLocalPhotos must have been called, and page must be at least 1: page 0 gives a start of
	 * -4 and subList throws.
	 */
	public List<String> createCurrPageData(int page) {

		// Pages are 1-based. With 10 photos, page 2 gives indices 4 to 8 and page 3 gives 8 to 10.
		// A page past the end is empty. The result is a view backed by localPhotos.
		return localPhotos.subList(((page - 1) * VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos.size() : ((page - 1) * VIEW_PAGE_SIZE), (page
				* VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
				: page * VIEW_PAGE_SIZE));
	}

	/**
	 * Buckets the display: 320x480 is used only when both sides are under 500 pixels, so a 480x800
	 * screen gets 480x720.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * null means either nothing is cached for this page or the cached list is empty; the caller
	 * sees both cases the same way.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		if (cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			return (beans == null || beans.size()<=0)  ? null : beans;
		} else {
			return null;
		}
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
