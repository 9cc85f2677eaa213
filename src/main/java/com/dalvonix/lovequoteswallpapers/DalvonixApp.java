/*
 * Process-wide Application holding the state the screens share. It keeps a static page cache keyed
 * by request URL, a worker pool, the local-photo list, a database handle, and strings for apps to
 * recommend or share. onCreate fills the static identity fields (device id, version, app name, OS,
 * user-agent) and the nominal display size once per process. The mode set through setStatus,
 * together with currUrl, urlType and the search text, decides which URL currURL builds. That URL
 * is the key currData and getCacheData look up.
 */
package com.dalvonix.lovequoteswallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.lovequoteswallpapers.data.DalvonixCategory;
import com.dalvonix.lovequoteswallpapers.data.WallpaperBean;
import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Keys are the exact strings from currURL. An entry is found only while status, currUrl,
	 * urlType and the search text match the values used when it was stored.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	/**
	 * Only APP_STATUS_SEARCH changes how currURL builds a URL; every other status takes the
	 * currUrl path.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	private String search_url = "http://search.picsource.example/search_pics_page.php?";
	private String urlType;
	private int status;
	/**
	 * Ten core and ten maximum threads over an unbounded queue, so the pool never grows past ten
	 * and extra tasks wait. The 3-second keep-alive stops no thread, because core threads do not
	 * time out by default.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	private String share_app;
	private String share_app_title;
	private String share_app_description;
	private String share_picture_title;
	private String share_picture_description;
	private boolean isAdsense;
	private String currUrl;
	private DBOperate db;
	private ArrayList<String> localPhotos;
	/**
	 * Holds the nominal size from initClientWH, which is only ever 320x480 or 480x720.
	 */
	public static int DW;
	public static int DH;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;

	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Both sides must be under 500 for the small size. A 320x480 display gives 320x480, while
		// 480x800 has height 800 and gives 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * In search mode it builds a query from the search box text, URI-encoded, plus page and
	 * per=VIEW_PAGE_SIZE. For "red rose" on page 2 the tail is q=red%20rose&page=2&per=4. This
	 * mode reads WallpapersBoxActivity.searchtext, so that view must already exist.
	 */
	public String currURL(int page) {
		String url;
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		} else {
			// Joins the parts with no separator added, so base "B/" with type "love" on page 3
			// gives "B/love/page_3". An unset currUrl or urlType shows up as "null" in the string.
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}
		return url;
	}

	/**
	 * Returns a 1-based page of VIEW_PAGE_SIZE items as a view backed by localPhotos. With 10
	 * photos, page 2 is indices 4 to 7 and page 3 is 8 to 9. Page 0 throws, and a page starting
	 * past the end is empty. localPhotos must be set first.
	 */
	public List<String> createCurrPageData(int page){
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page-1)*VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : page*VIEW_PAGE_SIZE);
	}
	
	/**
	 * Returns null when the page is not cached, but may return an empty list; getCacheData treats
	 * an empty list as missing.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as currData, except an empty cached list also yields null, so null covers both
	 * missing and empty entries.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		ArrayList<WallpaperBean> tmpData = cache.containsKey(currURL(page)) ? cache
				.get(currURL(page)) : null;
		if (tmpData != null && tmpData.size() > 0) {
			return tmpData;
		}
		return null;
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
	
	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		// Must run before AGENT is built below, since the agent reads DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// getDeviceId needs the READ_PHONE_STATE permission and may return null, which then
		// appears as "null" in AGENT.
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, VERSION stays null and AGENT carries "null" in its place.
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// replace removes every space in one pass, so "A B C" becomes "ABC". The loop only runs
		// while indexOf finds a space past index 0.
		while(APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		
		// Joins model, SDK level and release with underscores, e.g. "M_19_4.4".
		OS = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		
		StringBuffer agent = new StringBuffer();
		// The result looks like 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device
		// id>; <DW>x<DH>; <wallpaper min width>x<height>; <language>), with no space before the
		// parenthesis.
		agent.append("4P_").append(APPNAME).append("A/").append(VERSION);
		agent.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		agent.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		agent.append(DEVICEID).append("; ");
		agent.append(DW).append("x").append(DH).append("; ");
		agent.append(ww).append("x").append(wh).append("; ");
		agent.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = agent.toString();
	}
	
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SHOW_LIST = 3;
	public static final int START_LOAD_IMAGE = 4;
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int PAGE_UNM = 8;
	/**
	 * Items per page, used both for the search request's per parameter and by createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE  = 15;
	public static final int WILL_SHOW_VIEW = 1;
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int WILL_LOAD_LIST = 16;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	/**
	 * Written once in onCreate and null before it runs; AGENT also depends on DW and DH being set
	 * first.
	 */
	public static String VERSION;
	public static String APPID;
	public static String DEVICEID;
	public static String AGENT;
	public static String OS;
	/**
	 * Empty until onCreate stores the app's internal cache directory.
	 */
	public static String CACHE_PATH = "";
	/**
	 * Default only: onCreate replaces it with the app string resource, minus its spaces.
	 */
	public static String APPNAME = "WallpaperBox";
}
