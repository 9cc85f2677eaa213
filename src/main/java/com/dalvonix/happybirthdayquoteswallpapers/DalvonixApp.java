/*
 * Holds process-wide state for the app. onCreate opens the database, picks the display size class,
 * reads the device id, version and app name, and composes the AGENT user-agent string from them.
 * currURL turns the current status, base URL, type and page into a page URL, which serves as the
 * key for the static cache read by currData and getCacheData. createCurrPageData instead pages the
 * in-memory localPhotos list, and the remaining getters and setters carry recommendation, sharing
 * and browsing values.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixCategory;
import com.dalvonix.happybirthdayquoteswallpapers.data.WallpaperBean;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;

	/**
	 * Ten core and ten maximum threads, so the 3-second keep-alive does not shrink the pool; the
	 * unbounded queue makes extra tasks wait instead of being rejected.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	/**
	 * Keyed by the string from currURL(page), so search and category pages with the same number
	 * are stored apart.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	public static final int WILL_SHOW_VIEW = 1;
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int SHOW_LIST = 3;
	public static final int START_LOAD_IMAGE = 4;
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int PAGE_UNM = 8;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;
	public static final int WILL_LOAD_LIST = 16;
	
	/**
	 * Browsing modes held in status; currURL treats APP_STATUS_SEARCH separately and all other
	 * modes alike.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	
	public static String DEVICEID;
	public static String VERSION;
	public static String CACHE_PATH = "";
	/**
	 * Default until onCreate replaces it with the app string resource minus its spaces.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	
	/**
	 * Set by initClientWH to 320×480 or 480×720.
	 */
	public static int DW;
	public static int DH;
	/**
	 * Page size for createCurrPageData; the search URL's per=4 uses the same count.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static String OS;
	
	public static String AGENT; //user-agent
	
	/**
	 * onCreate does not set these; they stay null, or false for isAdsense, until their setters are
	 * called.
	 */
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
	
	private int status;
	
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

	private String currUrl;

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

	private String urlType;

	public ArrayList<String> getLocalPhotos() {
		return localPhotos;
	}

	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}

	/**
	 * Must be set before createCurrPageData, which pages this list in place.
	 */
	private ArrayList<String> localPhotos;

	/**
	 * Order matters: initClientWH sets DW and DH, and DEVICEID is read before AGENT is built from
	 * them. If the package lookup fails, VERSION stays null and the text "null" appears in AGENT.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		setDb(new DBOperate(this));
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// replace removes every space in one pass, so "My App" becomes "MyApp".
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();
		// MODEL, SDK and RELEASE joined by underscores.
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK+"_"+ android.os.Build.VERSION.RELEASE;
		
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		
		// AGENT reads like 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>;
		// <DW>x<DH>; <ww>x<wh>; <language>).
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE)
				.append("; ");
		sb.append(Build.MODEL).append(" ").append(
				android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}

	/**
	 * In search mode the URL is search_url plus the URL-encoded text of
	 * WallpapersBoxActivity.searchtext, the page and per=4. Otherwise it is currUrl + urlType +
	 * "/page_" + page, e.g. "base/" + "new" + page 2 gives "base/new/page_2". Because the search
	 * text is read at call time, the same page can map to different URLs.
	 */
	public String currURL(int page) {

		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=4");
			return sb.toString();
		} else {
			return getCurrUrl() + getUrlType() + "/page_" + page;
		}

	}

	public ArrayList<WallpaperBean> currData(int page) {
		// Returns the cached list as stored, empty lists included, or null when the URL is absent.
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null;
	}

	/**
	 * Pages are 1-based: page 2 covers indices 4 to 7, and the end is clamped to the list size.
	 * With 6 photos, page 2 holds items 4 and 5. page must be at least 1; a page past the end is
	 * empty. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int page) {
		// Structural changes to localPhotos afterwards make the returned view unusable. With 6
		// photos, page 3 clamps both ends to 6 and yields an empty list.
		return localPhotos.subList(((page - 1) * VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos.size() : ((page - 1) * VIEW_PAGE_SIZE), (page * VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos.size() : (page * VIEW_PAGE_SIZE));
	}

	/**
	 * There are only two size classes: a 480×800 screen gets 480×720 because one side reaches 500,
	 * and only screens with both sides under 500 get 320×480.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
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
	 * Unlike currData, an empty cached list comes back as null, so callers see an empty page the
	 * same as an uncached one.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page){
		String url = currURL(page);
		ArrayList<WallpaperBean> beans = null;
		if (cache.containsKey(url)) {
			beans = cache.get(url);
			beans = (beans != null && beans.size() >0)?beans:null;
		}
		return beans;
	}

	/**
	 * Ends with '?', so currURL appends q= directly.
	 */
	private String search_url = "http://search.wallpaper-service.example/search_pics_page.php?";
	private DBOperate db;

	public DBOperate getDb() {
		return db;
	}

	public void setDb(DBOperate db) {
		this.db = db;
	}
}
