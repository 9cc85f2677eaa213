/*
 * Application object that builds process-wide state at startup and answers page queries for the
 * browsing screens. onCreate opens the favorites database, picks a target wallpaper size, and
 * assembles the AGENT string and the WE_NEED query string from the app name, version, device id
 * and locale. Screens then set status, currUrl, urlType and search_key. From those plus a page
 * number, currURL builds a request URL, which is also the key into the static cache map read by
 * currData and getCacheData. Local photo lists are paged separately through createCurrPageData.
 */
package com.dalvonix.celebrityhzwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.celebrityhzwallpapers.R;
import com.dalvonix.celebrityhzwallpapers.data.DalvonixCategory;
import com.dalvonix.celebrityhzwallpapers.data.DalvonixProp;
import com.dalvonix.celebrityhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.celebrityhzwallpapers.util.AWLog;
import com.dalvonix.celebrityhzwallpapers.util.DBOperate;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Application class
 * 
 * 
 */
public class DalvonixApp extends Application {
	/**
	 * A fixed pool of 10 threads with an unbounded queue: extra tasks wait in the queue instead of
	 * being rejected. The 3-second keep-alive only affects threads above the core size, and there
	 * are none.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private String currUrl;
	public static boolean is_log;
	private String urlType;
	public static String AGENT;
	private ArrayList<String> localPhotos;
	// 收藏数据库
	private DBOperate db;

	public static String WE_NEED;

	/**
	 * DW and DH are set by initClientWH, which onCreate calls before building AGENT.
	 */
	public static int DW;

	public static int DH;

	public static String APPNAME = "WallpaperBox";

	public static String CACHE_PATH = "";
	public final static int SHOW_PROCESS = 4;
	public final static int NO_DATA = 6;
	public final static int HIDE_PROCESS = 5;

	public final static int WILL_DOWNLOAD_IMAGE = 1;
	public final static int SHOW_IMAGE = 3;
	public final static int WILL_LOAD_LIST = 2;
	public final static int IMAGE_LOADING = 8;

	// 应用状态：从首页、搜索、收藏、历史或分类进入
	public final static int APP_STATUS_LAUNCHER = 1;
	public final static int APP_STATUS_SEARCH = 2;
	public final static int APP_STATUS_FAVORITE = 3;
	public final static int APP_STATUS_HISTORY = 4;
	// 来自分类
	public final static int APP_STATUS_CATEGORY = 5;

	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String SAVE_PICTURE = "SavePicture";

	public static final int WILL_LOAD_PAGE_COUNT = 1;

	public static final int VIEW_PAGE_SIZE = 4;

	/**
	 * Keyed by the URL from currURL, so each page of each listing or search is cached separately
	 * for the whole process.
	 */
	public static final HashMap<String, ArrayList<DalvonixWallpaper>> cache = new HashMap<String, ArrayList<DalvonixWallpaper>>();

	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	public static final ArrayList<String> categoryTag = new ArrayList<String>();

	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	private int status; // one of the APP_STATUS_* values
	private String search_key;

	public static final int CHANGE_ONE = 0x09;
	public static final int NO_SEND = 0x00;
	public static final int HIDE_DIALOG = 0x07;

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	// The minimum distance to consider a swipe
	public static final int SWIPE_MIN_DISTANCE = 100;
	// The maximum distance to consider a swipe
	public static final int SWIPE_MAX_OFF_PATH = 250;
	// The threshold velocity for a swipe
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	private static final String search_url = "http://search.wallpaper-service.example/pics_all_pageA.php?";

	/**
	 * A Vector, so adds and removes from pool threads are synchronized per call.
	 */
	public static final Vector<String> runUrls = new Vector<String>();

	private DalvonixProp prop;

	@Override
	public void onCreate() {
		super.onCreate();

		// Created first; DBOperate's constructor also creates the table.
		db = new DBOperate(DalvonixApp.this);

		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Reading the device id needs the phone-state permission; the value is used in both AGENT
		// and WE_NEED.
		String deviceid = mTelephonyMgr.getDeviceId();
		// Stays null if the package lookup fails, and then "null" appears in the strings below.
		String version = null;
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Removes spaces, so "Cat Wallpapers" becomes "CatWallpapers". As in formateUrl, a space
		// only at index 0 would stay.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		String appid = getPackageName();
		String osw = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Gives a string like "4P_NameA/1.0(Android R; MODEL SDK; ID; 480x720; WWxWH; en)".
		sb.append("4P_").append(APPNAME).append("A/").append(version);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(deviceid).append("; ");
		sb.append(DalvonixApp.DW).append("x").append(DalvonixApp.DH)
				.append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
		StringBuffer sUrl = new StringBuffer();
		sUrl.append("app=").append("4P_").append(APPNAME + "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(version);
		sUrl.append("&lang=").append(Locale.getDefault().getLanguage());
		sUrl.append("&deviceid=").append(deviceid);
		sUrl.append("&ws=").append(ww).append("x").append(wh);
		sUrl.append("&key=").append(FEEDBACK_KEY);
		// The agent and os values are URL-encoded because they hold spaces, parentheses and
		// semicolons.
		sUrl.append("&agent=").append(URLEncoder.encode(sb.toString()));
		sUrl.append("&os=").append(URLEncoder.encode(osw));
		sUrl.append("&phonetype=").append("android");
		WE_NEED = sUrl.toString();
		// Logging is on only when the log_status resource is exactly "1".
		is_log = getString(R.string.log_status).equals("1");

	}

	public String currURL(int mCurrentPage) {
		String mCurrURL;
		// Search mode needs search_key set beforehand, because encoding a null key throws.
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(URLEncoder.encode(search_key));
			sb.append("&page=").append(mCurrentPage);
			// Each search page asks for VIEW_PAGE_SIZE (4) results.
			sb.append("&per=" + VIEW_PAGE_SIZE);
			mCurrURL = sb.toString();

		} else {
			mCurrURL = getCurrUrl() + getUrlType() + "/page_" + mCurrentPage;
		}

		return mCurrURL;
	}

	/**
	 * Pages are 1-based with VIEW_PAGE_SIZE items: with 10 photos, page 2 covers indices 4 to 8
	 * and page 3 covers 8 to 10. Page must be at least 1; a page past the end is empty. The result
	 * is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		// localPhotos must be set through setLocalPhotos before this is called.
		List<String> data = localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE,
				page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
						: page * VIEW_PAGE_SIZE);
		return data;
	}

	public ArrayList<DalvonixWallpaper> currData(int mCurrentPage) {
		// Returns the cached list even when it is empty. getCacheData returns null in that case.
		return cache.containsKey(currURL(mCurrentPage)) ? cache
				.get(currURL(mCurrentPage)) : null;
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// Both sides must be under 500 to count as small. For example, 320x480 gives 320x480,
		// while 480x800 gives 480x720.
		if (display.getHeight() < 500 && display.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	public ArrayList<DalvonixWallpaper> getCacheData(int currentPage) {
		String url = currURL(currentPage);
		if (cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			// Null covers both a page never fetched and a page stored as null or empty, so callers
			// can treat either as a need to load.
			if (beans != null && beans.size() > 0) {
				return beans;
			} else {
				return null;
			}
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

	/**
	 * @return the localPhotos
	 */
	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}

	/**
	 * @param localPhotos
	 *            the localPhotos to set
	 */
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

	/**
	 * @return the db
	 */
	public DBOperate getDb() {
		return db;
	}

	/**
	 * @param db
	 *            the db to set
	 */
	public void setDb(DBOperate db) {
		this.db = db;
	}

	/**
	 * @return the search_key
	 */
	public String getSearch_key() {
		return search_key;
	}

	/**
	 * @param search_key
	 *            the search_key to set
	 */
	public void setSearch_key(String search_key) {
		this.search_key = search_key;
	}

}
