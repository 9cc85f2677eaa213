/*
 * Process-wide application object that, on start, opens the local database, picks a display size
 * bucket, and builds the user-agent string AGENT and the query string WE_NEED from device and
 * package details. It also keeps browsing state: status decides whether currURL builds a search
 * URL from search_key or a category page URL from currUrl and urlType. Fetched page lists live in
 * the static cache keyed by that URL, and currData and getCacheData read them back.
 * createCurrPageData pages localPhotos four at a time. Static fields are shared by every caller in
 * the process.
 */
package com.dalvonix.sportshzwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.sportshzwallpapers.data.DalvonixCategory;
import com.dalvonix.sportshzwallpapers.data.DalvonixProp;
import com.dalvonix.sportshzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.sportshzwallpapers.util.AWLog;
import com.dalvonix.sportshzwallpapers.util.DBOperate;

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

	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_ALBUM = "ViewAlbum";
	public static final String VIEW_CATEGORY = "ViewCategory";

	/**
	 * Set by initClientWH to one of two fixed sizes rather than the real screen size, and read
	 * when AGENT is built.
	 */
	public static int DW;
	public static int DH;
	public static final int NO_SEND = 0;

	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	public static final int WILL_LOAD_PAGE_COUNT = 1;
	public static final int WILL_LOAD_LIST = 2;
	public static final int WILL_DOWNLOAD_IMAGE = 1;

	public static final int SHOW_IMAGE = 3;
	public static final int SHOW_PROCESS = 4;
	public static final int HIDE_PROCESS = 5;
	public static final int NO_DATA = 6;
	public static final int HIDE_DIALOG = 7;
	public static final int IMAGE_LOADING = 8;
	public static final int CHANGE_ONE = 9;

	/**
	 * Page length used by createCurrPageData; the search URL also asks for four results per page.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	public static String AGENT;
	public static String WE_NEED;

	public static final Vector<String> runUrls = new Vector<String>();

	/**
	 * Keyed by the full page URL from currURL, so the same page under a different search key or
	 * type is stored as a separate entry.
	 */
	public static final HashMap<String, ArrayList<DalvonixWallpaper>> cache = new HashMap<String, ArrayList<DalvonixWallpaper>>();

	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	public static boolean is_log = false;

	private String currUrl;
	private int status;

	private String urlType;

	/**
	 * Ten core and ten maximum threads with an unbounded queue, so extra tasks wait in the queue
	 * instead of creating more threads.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private ArrayList<String> localPhotos;

	private DalvonixProp prop;

	private DBOperate db;

	private static final String search_url = "http://search.example/pics_all_pageA.php?";

	private String search_key;

	// 滑动手势
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	@Override
	public void onCreate() {
		super.onCreate();
		db = new DBOperate(this);
		// Must run before the AGENT block, which reads DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);

		String deviceid = mTelephonyMgr.getDeviceId();
		// If the package lookup fails, version stays null and shows up as the text "null" in AGENT
		// and WE_NEED.
		String version = null;
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			version = info.versionName;

		} catch (PackageManager.NameNotFoundException e) {

			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);

		// One replace removes every space, so the loop body runs at most once; "My App" becomes
		// "MyApp".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		// appid
		String appid = this.getPackageName();

		String os = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		StringBuffer sb = new StringBuffer();
		// With APPNAME "Box" and version "1.0", the string starts "4P_BoxA/1.0(Android ". It
		// continues with release, model, SDK, device id, the DW x DH bucket, the wallpaper minimum
		// size and the language, each separated by "; ".
		sb.append("4P_").append(APPNAME).append("A/").append(version);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		sb.append(deviceid).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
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
		// The agent and os values are URL-encoded because they contain spaces, semicolons and
		// slashes; the other values are appended as they are.
		sUrl.append("&agent=").append(URLEncoder.encode(sb.toString()));
		sUrl.append("&os=").append(URLEncoder.encode(os));
		sUrl.append("&phonetype=").append("android");

		WE_NEED = sUrl.toString();

		// Logging is on only when the log_status string resource is exactly "1".
		is_log = getString(R.string.log_status).equals("1");
	}

	public String currURL(int page) {
		// Search mode requires search_key to be set first, since encoding a null key throws.
		// Otherwise a null currUrl or urlType shows up as the text "null". For example, currUrl
		// "base/" and urlType "sky" give "base/sky/page_2".
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(URLEncoder.encode(search_key));
			sb.append("&page=").append(page);
			sb.append("&per=4");

			return sb.toString();
		} else {
			return currUrl + urlType + "/page_" + page;
		}
	}

	public ArrayList<DalvonixWallpaper> currData(int page) {
		// Returns a stored empty list as it is, whereas getCacheData treats an empty list the same
		// as a missing one.
		return (cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null);
	}

	/**
	 * localPhotos must be set with setLocalPhotos first. Any structural change to that list makes
	 * a view returned earlier throw ConcurrentModificationException.
	 */
	public List<String> createCurrPageData(int page) {
		// Pages are 1-based, and the result is a view backed by localPhotos. With 10 photos, page
		// 2 is [4,8) and page 3 is [8,10). Page 0 throws
		// IndexOutOfBoundsException, and page 4 and beyond are empty.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, page
				* VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
				: page * VIEW_PAGE_SIZE);
	}

	private void initClientWH() {

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		// Both sides must be under 500 pixels for the small 320x480 bucket; a 480x800 display has
		// a height of 800 and so gets 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}

	}

	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		ArrayList<DalvonixWallpaper> list = null;

		String url = currURL(page);

		if (cache.containsKey(url)) {
			ArrayList<DalvonixWallpaper> beans = cache.get(url);
			// Returns null for a missing key, a null entry or an empty list, so callers only need
			// to test for null.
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
