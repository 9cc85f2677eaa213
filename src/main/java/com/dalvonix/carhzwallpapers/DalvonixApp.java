/*
 * Application object that, on start, gathers device and app details into shared static strings and
 * holds the browsing state that is used to build page URLs. onCreate opens the local database and
 * picks a target size from the display. It then builds AGENT and the WE_NEED query string from the
 * version, device id, wallpaper size and language. currURL turns the status, search key, base URL
 * and type into a page URL, which is the key for the static cache of fetched lists, while
 * createCurrPageData pages the locally stored addresses instead. The setters have to be called
 * before currURL or createCurrPageData, which read those fields without checks.
 */
package com.dalvonix.carhzwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.carhzwallpapers.data.DalvonixCategory;
import com.dalvonix.carhzwallpapers.data.DalvonixProp;
import com.dalvonix.carhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.carhzwallpapers.util.AWLog;
import com.dalvonix.carhzwallpapers.util.DBOperate;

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
	 * Fixed pool of 10 threads. Core and maximum sizes are equal and the queue is unbounded, so
	 * extra tasks wait in the queue instead of adding threads. The 3-second keep-alive never
	 * applies, because core threads do not time out by default.
	 */
	public ThreadPoolExecutor				tpe							= new ThreadPoolExecutor(
																				10,
																				10,
																				3,
																				TimeUnit.SECONDS,
																				new LinkedBlockingQueue<Runnable>());
	public static final Vector<String>		runUrls						= new Vector<String>();

	public final static int					WILL_DOWNLOAD_IMAGE			= 1;
	public final static int					WILL_LOAD_LIST				= 2;
	public final static int					WILL_LOAD_PAGE_COUNT		= 1;
	public final static int					SHOW_IMAGE					= 3;
	public final static int					SHOW_PROCESS				= 4;
	public final static int					HIDE_PROCESS				= 5;
	public final static int					NO_DATA						= 6;
	public final static int					HIDE_DIALOG					= 7;
	public final static int					IMAGE_LOADING				= 8;
	public final static int					CHANGE_ONE					= 9;
	public final static int					NO_SEND						= 0;
	public final static int					SWIPE_MIN_DISTANCE			= 100;
	public final static int					SWIPE_THRESHOLD_VELOCITY	= 200;
	public final static int					SWIPE_MAX_OFF_PATH			= 250;
	/**
	 * Values for status; of these, only APP_STATUS_SEARCH changes how currURL builds a URL.
	 */
	public final static int					APP_STATUS_LAUNCHER			= 1;
	public final static int					APP_STATUS_SEARCH			= 2;
	public final static int					APP_STATUS_FAVORITE			= 3;
	public final static int					APP_STATUS_HISTORY			= 4;
	public final static int					APP_STATUS_CATEGORY			= 5;

	/**
	 * Sent as the key parameter in WE_NEED.
	 */
	public final static String				FEEDBACK_KEY				= "YOUR_FEEDBACK_KEY";
	public final static String				FAV_PICTURE					= "FavPicture";
	public final static String				UN_FAV_PICTURE				= "UnFavPicture";
	public final static String				SAVE_PICTURE				= "SavePicture";
	public final static String				SET_PICTURE					= "SetPicture";
	public final static String				VIEW_PICTURE				= "ViewPicture";
	public final static String				VIEW_CATEGORY				= "ViewCategory";
	public final static String				VIEW_ALBUM					= "ViewAlbum";

	/**
	 * Items per page, used both as the search request's per parameter and for slicing localPhotos
	 * in createCurrPageData.
	 */
	public final static int					VIEW_PAGE_SIZE				= 4;
	/**
	 * Fetched lists keyed by the full page URL from currURL; being static, entries outlive any one
	 * screen.
	 */
	public static final HashMap<String, ArrayList<DalvonixWallpaper>>	cache				= new HashMap<String, ArrayList<DalvonixWallpaper>>();
	public static final HashMap<String, Integer>			pageCache			= new HashMap<String, Integer>();
	public static final ArrayList<String>			categoryTag					= new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>>				categoryChild				= new ArrayList<ArrayList<DalvonixCategory>>();
	/**
	 * Target wallpaper width and height set by initClientWH: 320x480 on small displays, 480x720
	 * otherwise.
	 */
	public static int						DW;
	public static int						DH;
	public static String					AGENT;
	/**
	 * Empty until onCreate sets it to the app's cache directory.
	 */
	public static String					CACHE_PATH					= "";
	/**
	 * Default value until onCreate replaces it with the app string resource, with spaces removed.
	 */
	public static String					APPNAME						= "WallpaperBox";	
	/**
	 * Query string of device and app details with no leading ? or &, built in onCreate.
	 */
	public static String					WE_NEED;
	/**
	 * True only when the log_status string resource is exactly "1".
	 */
	public static boolean										is_log						= false;

	private DalvonixProp			prop;
	private String				currUrl;
	private String				urlType;
	/**
	 * One of the APP_STATUS_ values; it is 0 until set, which currURL treats like any non-search
	 * status.
	 */
	private int					status;
	private ArrayList<String>	localPhotos;
	private DBOperate			db;
	private String				search_key;
	/**
	 * Base for search pages; it already ends with ?, so currURL appends parameters directly.
	 */
	private static final String	search_url					= "http://search.picfeed.example/pics_all_pageA.php?";

	@Override
	public void onCreate() {
		super.onCreate();
		// Constructing it also creates the photo table, so getDb returns a ready instance.
		this.db = new DBOperate(this);

		// Runs before the agent is built, because the agent includes DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String deviceid = mTelephonyMgr.getDeviceId();
		// Stays null if the package lookup fails, and then appears as "null" in both AGENT and
		// WE_NEED.
		String version = null;
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();

		APPNAME = getString(R.string.app);
		// replace removes all spaces in one pass; if the first space is at index 0, the loop never
		// runs and every space stays.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		String appid = getPackageName();
		String os = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;

		// The system's desired minimum wallpaper size, reported as ws and inside the agent.
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		// agent : 4P_<app>A/<version>(Android <release>; <model> <sdk>;
		// <deviceid>; <DW>x<DH>; <ww>x<wh>; <language>)

		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A/").append(version);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(deviceid).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();

		StringBuffer sUrl = new StringBuffer();
		// With APPNAME Box, version 1.0 and language en, the string starts
		// app=4P_BoxA&appid=<package>&v=1.0&lang=en.
		sUrl.append("app=").append("4P_").append(APPNAME + "A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(version);
		sUrl.append("&lang=").append(Locale.getDefault().getLanguage());
		sUrl.append("&deviceid=").append(deviceid);
		sUrl.append("&ws=").append(ww).append("x").append(wh);
		sUrl.append("&key=").append(FEEDBACK_KEY);
		// The agent and os strings contain spaces, semicolons and parentheses, so they are
		// URL-encoded; the one-argument encode uses the platform default charset.
		sUrl.append("&agent=").append(URLEncoder.encode(sb.toString()));
		sUrl.append("&os=").append(URLEncoder.encode(os));
		sUrl.append("&phonetype=android");

		WE_NEED = sUrl.toString();

		is_log = getString(R.string.log_status).equals("1");
	}

	public String currURL(int pageIndex) {
		String url = "";
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(URLEncoder.encode(this.search_key));
			sb.append("&page=").append(pageIndex);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = this.getCurrUrl() + this.getUrlType() + "/page_" + pageIndex;
		}
		return url;
	}

	public ArrayList<DalvonixWallpaper> currData(int pageIndex) {
		// Returns the cached list for this page, or null when none is cached; unlike getCacheData,
		// it also returns an empty cached list.
		return (cache.containsKey((currURL(pageIndex)))) ? cache.get((currURL(pageIndex))) : null;
	}

	/**
	 * Pages start at 1. With VIEW_PAGE_SIZE 4, page 3 covers indices 8 to 11, cut at the list end.
	 * The result is a view backed by localPhotos, and a page starting past the end is empty.
	 */
	public List<String> createCurrPageData(int pageIndex) {
		List<String> data = null;
		// Both bounds are clamped to the list size, so with 10 items page 3 gives indices 8 to 10
		// and page 4 gives 10 to 10. Page 0 or less makes a negative start, and subList throws
		// IndexOutOfBoundsException.
		data = localPhotos
				.subList((pageIndex - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (pageIndex - 1) * VIEW_PAGE_SIZE, pageIndex * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
						: pageIndex * VIEW_PAGE_SIZE);

		return data;
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// The small size is chosen only when both sides are under 500 pixels; a 480x800 display,
		// for example, gets 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * Returns null both when the page is not cached and when its cached list is empty, so an empty
	 * cached list reads as a miss.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int pageNo) {
		String url = this.currURL(pageNo);
		ArrayList<DalvonixWallpaper> list = null;
		if (cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			if (beans != null && beans.size() > 0) {
				list = beans;
			}
		}
		return list;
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
