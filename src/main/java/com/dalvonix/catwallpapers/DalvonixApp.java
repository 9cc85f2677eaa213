/*
 * Application object holding process-wide state for the wallpaper screens. onCreate opens the
 * photo database, picks a target image size from the display, and fills static identity fields
 * such as device id, version, app name and OS, which are then combined into a user-agent string.
 * currURL builds a page's URL from the current status, either a search query or the current base
 * URL plus type. currData and getCacheData look pages up in the static cache keyed by that URL,
 * and createCurrPageData slices the local photo list into pages.
 */
package com.dalvonix.catwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.catwallpapers.data.DalvonixCategory;
import com.dalvonix.catwallpapers.data.WallpaperBean;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	public static String DEVICEID;// 设备ID，唯一标示
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;
	/**
	 * Target image width and height, set by initClientWH to either 320x480 or 480x720.
	 */
	public static int DW, DH;
	/**
	 * Default value only; onCreate replaces it with the app string resource, with spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String OS; // OS
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";// feedback_key
	// 请求的用户代理
	public static String AGENT;

	/**
	 * Filled in onCreate with the absolute path of the app's cache directory.
	 */
	public static String CACHE_PATH = "";

	public static String VERSION;// 版本号
	public static String APPID;
	/**
	 * Values for status; currURL branches only on APP_STATUS_SEARCH and treats every other value
	 * as browsing.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	// 收藏
	public static final int APP_STATUS_FAVORITE = 3;
	// 浏览历史
	public static final int APP_STATUS_HISTORY = 4;
	// 分类浏览
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * Starts at 0, which matches none of the status constants until setStatus is called.
	 */
	private int status;
	private String urlType;
	private ArrayList<String> localPhotos;
	private boolean isAdsense;// 是否启用广告

	/**
	 * Core and maximum size are both 10 and the queue is unbounded, so at most 10 tasks run at
	 * once and the rest wait; the pool never grows past core size, so the 3-second keep-alive
	 * never retires threads.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private String recommend_app, recommend_app_version, recommend_app_icon,
			recommend_app_title, recommend_app_description, share_app,
			share_app_description, share_app_title, share_picture_title,
			share_picture_description;
	public final static int SWIPE_MIN_DISTANCE = 100;
	public final static int SWIPE_MAX_OFF_PATH = 250;
	public final static int SWIPE_THRESHOLD_VELOCITY = 200;

	public final static int WILL_DOWNLOAD_IMAGE = 2;
	public final static int START_LOAD_IMAGE = 4;
	public final static int SHOW_IMAGE = 5;
	public final static int LOAD_MORE = 15;
	/**
	 * Used both as the per= search parameter and as the slice size in createCurrPageData, so both
	 * kinds of page hold 4 items.
	 */
	public final static int VIEW_PAGE_SIZE = 4;
	public final static int SHOW_LIST = 0x3;
	public final static int SHOW_PROCESS = 0x6;
	public final static int WILL_LOAD_LIST = 0x10;
	public final static int PAGE_UNM = 0x8;
	public final static int HIDE_DIALOG = 0x0C;
	public final static int CHANGE_ONE = 0x0E;
	public final static int IMAGE_LOADING = 0x0D;
	public final static int NO_DATA = 0x0B;
	public final static int WILL_SHOW_VIEW = 0x01;
	public final static int DOWNLOAD_IMAGE = 0x0A;
	public final static int HIDE_PROCESS = 0x7;

	/**
	 * Already ends in "?", so currURL appends "q=" directly.
	 */
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";// 搜索图片
	/**
	 * Static, so it outlives activities and is shared by every caller; its keys are the strings
	 * currURL returns.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();// 缓存当前数据
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();// 缓存当前数据
	private String currUrl;
	private DBOperate db;

	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before the agent string is built, since that string reads DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {

			// If the lookup fails, VERSION stays null, and StringBuffer appends the text "null"
			// into AGENT.
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// replace removes every space in one pass, e.g. "A B C" becomes "ABC"; the loop only
		// re-checks.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = this.getPackageName();
		// Produces a string of the form MODEL_SDK_RELEASE.
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Resulting form: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>;
		// <DW>x<DH>; <ww>x<wh>; <lang>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT =  sb.toString();
	}

	public String currURL(int page) {
		String url;
		// Search mode reads the query from WallpapersBoxActivity's static search field, which must
		// already exist at this point.
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			// Uri.encode percent-escapes the query, e.g. a space becomes %20.
			sb.append("q=")
					.append(Uri.encode(WallpapersBoxActivity.searchtext.getText()
							.toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			// With base "B/" and type "T", page 2 gives "B/T/page_2"; a null base or type is
			// concatenated as the text "null".
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	public ArrayList<WallpaperBean> currData(int page) {
		// Unlike getCacheData, this returns a cached empty list as it is, and gives null only for
		// a missing key.
		return cache.containsKey(currURL(page))? cache.get(currURL(page)):null ;
	}

	/**
	 * Pages are 1-based. With 10 photos, page 2 gives indexes 4 to 8 and page 3 gives 8 to 10.
	 * Page 4 gives an empty list. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		// Both bounds are clamped to size, so a page past the end yields an empty view; page 0 or
		// below gives a negative start and throws IndexOutOfBoundsException.
		List<String> data = localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE,
				page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
						: page * VIEW_PAGE_SIZE);
		return data;
	}

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Only a display under 500 in both dimensions gets 320x480; for example, 480x800 has
		// height 800 and gets 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * cached data of the page, or null if missing or empty
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		ArrayList<WallpaperBean> data = null;
		String key = currURL(page);
		if (cache.containsKey(key)) {
			data = cache.get(key);
			if (data == null || data.size() <= 0) {
				data = null;
			}
		}
		return data;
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

	public void setShare_picture_description(
			String share_picture_description) {
		this.share_picture_description = share_picture_description;
	}

	public boolean isAdsense() {
		return isAdsense;
	}

	public void setAdsense(boolean isAdsense) {
		this.isAdsense = isAdsense;
	}

	/**
	 * currUrl, urlType and status together decide the URLs currURL builds, so changing any of them
	 * moves every cache lookup to new keys.
	 */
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

	/**
	 * Must be set before createCurrPageData is called; the pages it returns are views into this
	 * same list.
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
