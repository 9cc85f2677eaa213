/*
 * Application object holding process-wide settings and state for the wallpaper screens. onCreate
 * opens the local database, picks a target image size from the display, and builds the AGENT
 * string from the device id, version, model and sizes. Instance getters and setters carry the
 * current browse mode, base URL, type and saved photo list. currURL, the cache lookups and
 * createCurrPageData combine these into page URLs and page slices. Fetched pages are cached in a
 * static map keyed by page URL, and tpe is a shared fixed pool for background work.
 */
package com.dalvonix.taylorlautnerwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.taylorlautnerwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorlautnerwallpapers.data.WallpaperBean;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	/**
	 * Items per page, used both as the per= value in search URLs and as the slice size in
	 * createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;

	public static final int SWIPE_MIN_DISTANCE = 100;

	public static final int SWIPE_MAX_OFF_PATH = 250;

	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	
	/**
	 * From here to PAGE_UNM the codes are pairwise distinct, so each can be told apart from the
	 * others in one switch.
	 */
	public static final int DOWNLOAD_IMAGE = 10;

	public static final int NO_DATA = 11;

	public static final int HIDE_DIALOG = 12;

	public static final int IMAGE_LOADING = 13;

	public static final int CHANGE_ONE = 14;

	public static final int LOAD_MORE = 15;

	public static final int SHOW_LIST = 3;

	public static final int WILL_SHOW_VIEW = 1;
	
	public static final int WILL_LOAD_LIST = 16;

	public static final int WILL_DOWNLOAD_IMAGE = 2;

	public static final int START_LOAD_IMAGE = 4;

	public static final int SHOW_IMAGE = 5;

	public static final int SHOW_PROCESS = 6;

	public static final int HIDE_PROCESS = 7;

	public static final int PAGE_UNM = 8;

	/**
	 * Browse modes held in status; of these only APP_STATUS_SEARCH changes how currURL builds a
	 * URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;

	public static final int APP_STATUS_SEARCH = 2;

	public static final int APP_STATUS_FAVORITE = 3;

	public static final int APP_STATUS_HISTORY = 4;

	public static final int APP_STATUS_CATEGORY = 5;

	public static String DEVICEID;
	
	/**
	 * Keyed by the full page URL from currURL, so the same page number under another mode, base
	 * URL or type is a separate entry.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	
	public static String CACHE_PATH = "";

	public static String AGENT;

	public static int DW;

	public static int DH;

	public static String APPNAME = "WallpaperBox";

	public static String APPID;

	public static String VERSION;

	public static String OS;

	private int status;

	private ArrayList<String> localPhotos;
	
	private String search_url = "http://search.wallpapersearch.example/search_pics_page.php?";

	private String currUrl;

	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;

	public ArrayList<String> categoryTag;

	private String share_app_title;

	private String share_app_description;

	private String share_app;

	private boolean isAdsense;

	private String recommend_app;

	private String recommend_app_version;

	private String recommend_app_icon;

	private String recommend_app_title;

	private String recommend_app_description;

	private DBOperate db;

	private String urlType;

	/**
	 * Core and maximum are both 10 with an unbounded queue, so at most 10 tasks run at once and
	 * the rest wait. The 3-second keep-alive only affects threads above the core count, which this
	 * pool never creates.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	@Override
	public void onCreate() {
		super.onCreate();
		this.setDb(new DBOperate(this));
		// Must run before AGENT is built below, because AGENT reads DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		// Read once here into the static DEVICEID, which AGENT embeds.
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Removes spaces, e.g. "My Walls" becomes "MyWalls", before the name is placed in AGENT.
		while(APPNAME.indexOf(" ") >0){
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		// AGENT takes the form 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>;
		// <DW>x<DH>; <wallpaper w>x<h>; <language>).
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A").append("/").append(
				VERSION);
		sb.append("(").append("Android").append(" ").append(
				Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}

	public String currURL(int page) {
		String url = "";
		// Search mode builds a query from the static search field, e.g. page 2 appends q=<encoded
		// text>&page=2&per=4 to search_url. Any other mode joins currUrl, urlType and the page,
		// e.g. base/ plus sports at page 3 gives base/sports/page_3.
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	public ArrayList<WallpaperBean> currData(int page) {
		// Returns whatever is stored, including an empty list; getCacheData below instead treats
		// an empty list as a miss.
		return (cache.containsKey(currURL(page))) ? cache.get(currURL(page))
				: null;
	}

	/**
	 * Requires setLocalPhotos to have been called and page to be at least 1; page 0 would make the
	 * start index -4.
	 */
	public List<String> createCurrPageData(int page) {
		// A view onto localPhotos, not a copy. With 10 photos, page 2 gives [4,8) and page 3 gives
		// [8,10). Page 4 would start at 12, past the size, and is
		// empty.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, (page * VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos.size() : page * VIEW_PAGE_SIZE);
	}

	private void initClientWH() {

		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();// 取得窗口属性
		// Both sides must be under 500 for the small size: a 320x480 display gets 320x480, while
		// 480x800 gets 480x720 because its height is 800.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}

	}

	public ArrayList<WallpaperBean> getCacheData(int page) {
		String url = currURL(page);
		if (cache.containsKey(url)) {
			ArrayList<WallpaperBean> beans = cache.get(url);
			if (beans != null && beans.size() > 0)
				return beans;
		}
		// Null for an absent key and for a null or empty list alike, so callers need only one
		// check.
		return null;
	}

	public String getShare_app_title() {
		return share_app_title;
	}

	public void setShare_app_title(String share_app_title) {
		this.share_app_title = share_app_title;
	}

	public String getShare_app_description() {
		return share_app_description;
	}

	public void setShare_app_description(String share_app_description) {
		this.share_app_description = share_app_description;
	}

	public String getShare_app() {
		return share_app;
	}

	public void setShare_app(String share_app) {
		this.share_app = share_app;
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

	
	
	private String share_picture_title;

	private String share_picture_description;
	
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
