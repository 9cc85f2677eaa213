/*
 * Application object that fills shared static settings once at startup and holds the app's current
 * browsing state. onCreate opens the photo database, fixes DW and DH, reads the device id and
 * version name, and builds OS and AGENT from them. currURL turns the browsing status, base URL,
 * type and a page number into a page URL. That URL is the key into the static cache, which
 * currData and getCacheData read. createCurrPageData pages through the local photo list in steps
 * of VIEW_PAGE_SIZE.
 */
package com.dalvonix.basketballwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.basketballwallpapers.data.DalvonixCategory;
import com.dalvonix.basketballwallpapers.data.WallpaperBean;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	/**
	 * Not the real screen size: initClientWH sets 320 or 480 here, and DH to 480 or 720, chosen by
	 * the display size.
	 */
	public static int DW; // 手机宽度

	public static int DH; // 手机高度

	// 手势
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Photos per page for createCurrPageData; search requests also ask for 4 per page.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	/**
	 * Wallpaper lists keyed by the full page URL from currURL, so each page of each category or
	 * query is cached separately.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	public static final int WILL_SHOW_VIEW = 0x01;

	public static final int WILL_DOWNLOAD_IMAGE = 2;

	public static final int SHOW_IMAGE = 5;

	public static final int START_LOAD_IMAGE = 4;

	public static final int SHOW_LIST = 3;

	public static final int HIDE_PROCESS = 7;

	public static final int SHOW_PROCESS = 6;

	public static final int PAGE_UNM = 8;

	public static final int DOWNLOAD_IMAGE = 10;

	public static final int NO_DATA = 11;

	public static final int HIDE_DIALOG = 12;
	
	public static final int IMAGE_LOADING = 13;

	public static final int CHANGE_ONE = 14;

	public static final int LOAD_MORE = 15;
	
	public static final int WILL_LOAD_LIST = 16;
	
	private DBOperate db;

	private String share_app;
	private String share_app_description;

	private String share_app_title;
	private String share_picture_description;

	private String share_picture_title;

	private String recommend_app;

	private String recommend_app_description;

	private String recommend_app_icon;

	private String recommend_app_title;

	private String recommend_app_version;

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	/**
	 * Filled with the app's cache directory path in onCreate.
	 */
	public static String CACHE_PATH = "";

	/**
	 * VERSION, DEVICEID, OS and AGENT stay null until onCreate sets them; VERSION stays null if
	 * the package lookup fails.
	 */
	public static String VERSION;
	public static String DEVICEID;
	public static String OS;
	public static String AGENT;


	public static String APPID;

	/**
	 * Default only; onCreate replaces it with the app string resource with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";

	private String currUrl;

	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	/**
	 * Holds one of the APP_STATUS_ values; currURL only checks whether it is APP_STATUS_SEARCH.
	 */
	private int status;

	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;

	private String urlType;

	private String search_url = "http://search.example/search_pics_page.php?";

	private ArrayList<String> localPhotos;

	// 建立队列
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	@Override
	public void onCreate() {
		super.onCreate();
		// The database is set up first; its constructor already creates the photo table.
		setDb(new DBOperate(this));
		// 1.先初始化手机的参数
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		// 2.初始化各种变量
		PackageInfo pi;
		try {
			pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the lookup fails, VERSION stays null and later appears as "null" inside AGENT.
			VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Strips spaces, e.g. "Ball Walls" becomes "BallWalls".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		// Joins the model, SDK level and release with underscores.
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		
		int ww=this.getWallpaperDesiredMinimumWidth();
		int wh=this.getWallpaperDesiredMinimumHeight();
		StringBuffer buffer=new StringBuffer();
		// Reads as 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>; <DW>x<DH>;
		// <wallpaper width>x<height>; <language>).
		buffer.append("4P_").append(APPNAME).append("A").append("/").append(VERSION);
		buffer.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		buffer.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		buffer.append(DEVICEID).append("; ");
		// Uses the fixed DW and DH from initClientWH, which is why that call comes earlier in
		// onCreate.
		buffer.append(DW).append("x").append(DH).append("; ");
		buffer.append(ww).append("x").append(wh).append("; ");
		buffer.append(Locale.getDefault().getLanguage()).append(")");
		
		AGENT = buffer.toString();
	}

	public String currURL(int page) {

		String url;
		if (getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
			StringBuffer params = new StringBuffer();
			params.append(search_url);
			params.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			params.append("&page=").append(page);
			params.append("&per=4");

			url = params.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	public ArrayList<WallpaperBean> currData(int page) {
		// Unlike getCacheData, this returns an empty cached list as it is.
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		} else {
			return null;
		}

	}

	/**
	 * Pages start at 1. With 10 photos, page 2 gives indices 4 to 8 and page 3 gives 8 to 10. The
	 * result is a view backed by localPhotos, and a page whose start lies past the list size
	 * gives an empty list.
	 */
	public List<String> createCurrPageData(int page) {
		// localPhotos must already be set through setLocalPhotos, and page must be at least 1:
		// page 0 gives a start of -4 and subList throws.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, page
				* VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
				: page * VIEW_PAGE_SIZE);
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// A display counts as small only when both sides are under 500 pixels; 480x800 has a
		// height of 800, so it gets 480x720.
		if ((d.getHeight() < 500) && d.getWidth() < 500) {
			DalvonixApp.DW = 320;
			DalvonixApp.DH = 480;
		} else {
			DalvonixApp.DW = 480;
			DalvonixApp.DH = 720;
		}
	}

	public ArrayList<WallpaperBean> getCacheData(int page) {
		String url = currURL(page);
		ArrayList<WallpaperBean> list = null;
		if (DalvonixApp.cache.containsKey(url)) {
			ArrayList<WallpaperBean> container = DalvonixApp.cache.get(url);
			list = container;
			// An empty or null cached entry is reported as null, the same as a cache miss.
			if (container == null || container.size() <= 0) {
					list = null;
			}
		}
		return list;
	}

	public String getRecommend_app() {
		return recommend_app;
	}

	public void setRecommend_app(String recomment_app) {
		this.recommend_app = recomment_app;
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

	private boolean isAdsense;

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

}
