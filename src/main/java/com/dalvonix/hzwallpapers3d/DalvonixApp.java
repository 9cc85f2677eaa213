/*
 * Process-wide application state for the wallpaper browser. onCreate opens DBOperate, buckets the
 * screen into DW and DH, and builds the AGENT user-agent string and the WE_NEED query string from
 * package, device and locale data. Listing state lives in currUrl, urlType, status and search_key:
 * currURL turns these plus a page number into a URL, which keys the static cache read by currData
 * and getCacheData. createCurrPageData pages the localPhotos list in steps of VIEW_PAGE_SIZE.
 */
package com.dalvonix.hzwallpapers3d;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.hzwallpapers3d.data.DalvonixCategory;
import com.dalvonix.hzwallpapers3d.data.DalvonixProp;
import com.dalvonix.hzwallpapers3d.data.DalvonixWallpaper;
import com.dalvonix.hzwallpapers3d.util.AWLog;
import com.dalvonix.hzwallpapers3d.util.DBOperate;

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
	public final static int NO_SEND = 0;

	public final static int WILL_DOWNLOAD_IMAGE = 1;
	public final static int WILL_LOAD_LIST = 2;
	public final static int SHOW_IMAGE = 3;
	public final static int SHOW_PROCESS = 4;
	public final static int HIDE_PROCESS = 5;
	public final static int NO_DATA = 6;
	public static final int HIDE_DIALOG = 7;
	public static final int IMAGE_LOADING = 8;
	public static final int CHANGE_ONE = 9;

	/**
	 * Items per page in createCurrPageData; the search URL in currURL also asks for 4 per page,
	 * written as a literal.
	 */
	public final static int VIEW_PAGE_SIZE = 4;

	public final static String VIEW_CATEGORY = "ViewCategory";
	public final static String VIEW_ALBUM = "ViewAlbum";
	public final static String VIEW_PICTURE = "ViewPicture";
	public final static String SET_PICTURE = "SetPicture";
	public final static String SAVE_PICTURE = "SavePicture";
	public final static String FAV_PICTURE = "FavPicture";
	public final static String UN_FAV_PICTURE = "UnFavPicture";

	/**
	 * Core and maximum size are both 10 and the queue is unbounded, so at most 10 tasks run at
	 * once, extra tasks wait instead of being rejected, and the 3-second keep-alive never retires
	 * a thread.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	public final static Vector<String> runUrls = new Vector<String>();
	/**
	 * Static, so shared by the whole process; keys are page URLs exactly as currURL builds them.
	 */
	public final static HashMap<String, ArrayList<DalvonixWallpaper>> cache = new HashMap<String, ArrayList<DalvonixWallpaper>>();
	public final static HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	public final static ArrayList<String> categoryTag = new ArrayList<String>();
	public final static ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

	/**
	 * Empty until onCreate sets it to the app's cache directory.
	 */
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";// replaced from resources in onCreate

	/**
	 * Query string assembled in onCreate; null before that.
	 */
	public static String WE_NEED;

	public final static String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static boolean is_log = false;
	private static final String search_url = "http://search.example/pics_all_pageA.php?";
	public static String AGENT = null;

	/**
	 * Filled by initClientWH with 320 x 480 or 480 x 720.
	 */
	public static int DW;
	public static int DH;

	public static final int WILL_LOAD_PAGE_COUNT = 1;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * currURL checks only APP_STATUS_SEARCH; any other status uses the category URL form.
	 */
	public static final int APP_STATUS_CATEGORY = 5;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_LAUNCHER = 1;

	private String currUrl;
	private String urlType;
	private DalvonixProp prop;
	private DBOperate db;
	private ArrayList<String> localPhotos;
	private int status;
	private String search_key;

	@Override
	public void onCreate() {
		super.onCreate();

		db = new DBOperate(this);
		// Must run before AGENT is built, since DW and DH are appended to it; otherwise they would
		// read 0x0.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Needs the READ_PHONE_STATE permission; a null id is appended as the text null.
		String deviceid = mTelephonyMgr.getDeviceId();
		// Stays null if the package lookup fails, and then appears as null in AGENT and WE_NEED.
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
		// Strips spaces, so a name like Wallpaper Box becomes WallpaperBox.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		String appid = getPackageName();
		String os = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		StringBuffer sb = new StringBuffer();

		// Shape: 4P_<APPNAME>A/<version>(Android <release>; <model> <sdk>; <deviceid>; <DW>x<DH>;
		// <ww>x<wh>; <lang>).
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
		// Only agent and os are URL-encoded, since they hold spaces, parentheses and semicolons;
		// the other values are appended raw.
		sUrl.append("&agent=").append(URLEncoder.encode(sb.toString()));
		sUrl.append("&os=").append(URLEncoder.encode(os));
		sUrl.append("&phonetype=android");

		WE_NEED = sUrl.toString();

		// log_status must be exactly "1" to enable logging; any other text leaves is_log false.
		is_log = getString(R.string.log_status).equals("1");
	}

	public String currURL(int page) {
		String rs = "";
		// Search mode uses the search endpoint with the encoded key, so search_key must be set
		// before this status is chosen.
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(URLEncoder.encode(search_key));
			sb.append("&page=").append(page);
			sb.append("&per=").append("4");
			rs = sb.toString();
		} else {
			// With urlType "cat" and page 2 the URL is currUrl followed by cat/page_2.
			rs = currUrl + urlType + "/page_" + page;
		}
		return rs;
	}

	public ArrayList<DalvonixWallpaper> currData(int page) {
		ArrayList<DalvonixWallpaper> rs = null;
		// Returns the cached list as stored, possibly empty, or null on a miss; getCacheData also
		// turns an empty list into null.
		if (cache.containsKey(currURL(page))) {
			rs = cache.get(currURL(page));
		}
		return rs;
	}

	/**
	 * Pages are 1-based. With 10 photos, page 2 gives subList(4, 8) and page 3 gives (8, 10). A
	 * page past the end is empty. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		// localPhotos must be set first. Page 0 gives a start of -4, which subList rejects with
		// IndexOutOfBoundsException.
		int len = localPhotos.size();
		int start = (page - 1) * VIEW_PAGE_SIZE > len ? len : (page - 1) * VIEW_PAGE_SIZE;
		int end = (page * VIEW_PAGE_SIZE) > len ? len : page * VIEW_PAGE_SIZE;
		return localPhotos.subList(start, end);
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		// Small only when both sides are under 500 pixels; a 480 x 800 display falls in the larger
		// bucket because its height is 800.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}

	}

	public ArrayList<DalvonixWallpaper> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> list = null;
		if (cache.containsKey(url)) {
			list = cache.get(url);
			// A cached null or empty list is reported the same as a miss.
			if (list == null || list.size() <= 0) {
				list = null;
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
		// The list is kept by reference, so later changes to it show through in
		// createCurrPageData's views.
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
