/*
 * The Application object sets up shared state at startup and builds the links and page slices that
 * the screens use. onCreate opens the database, picks a display size class, reads the device id
 * and version name, and then assembles the AGENT string. AGENT must be built last because it reads
 * all of those values. currURL turns the current status, base url, type and page into a link, and
 * that link is the key into the static cache map that currData and getCacheData read. Paging of
 * local photos slices the localPhotos list into pages of VIEW_PAGE_SIZE.
 */
package com.dalvonix.michaeljacksonwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.michaeljacksonwallpapers.data.DalvonixCategory;
import com.dalvonix.michaeljacksonwallpapers.data.WallpaperBean;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	private boolean isAdsense;

	private String currUrl;

	private int status;

	private String urlType;

	public static String CACHE_PATH = "";

	/**
	 * The pool has ten core and ten maximum threads and an unbounded queue, so it never grows past
	 * ten threads and extra tasks wait in the queue instead of being rejected.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	// 每页显示4条
	public static final int VIEW_PAGE_SIZE = 4;

	private String recommend_app;

	private String recommend_app_icon;

	private String recommend_app_version;

	private String recommend_app_title;

	private String recommend_app_description;

	private String share_app;

	private String share_app_title;

	private String share_app_description;

	private String share_picture_title;

	private String share_picture_description;

	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;

	private ArrayList<String> localPhotos;

	// 当前状态为launcher状态 1
	public static final int APP_STATUS_LAUNCHER = 1;
	// 当前状态为搜索状态 2
	public static final int APP_STATUS_SEARCH = 2;
	// 当前状态为favorite3
	public static final int APP_STATUS_FAVORITE = 3;
	// 当前状态为history4
	public static final int APP_STATUS_HISTORY = 4;
	// 当前状态为category5
	public static final int APP_STATUS_CATEGORY = 5;

	/**
	 * These are distinct int codes from 1 to 8 and from 10 to 16; 9 is not among them.
	 */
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

	private String search_url = "http://search.wallpaper-service.example/search_pics_page.php?";

	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Being static, the cached pages outlive any one screen; keys are links from currURL and
	 * values are lists of wallpaper beans.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();

	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

	private DBOperate db;

	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String VERSION;
	public static String DEVICEID;
	public static String AGENT;
	public static String OS;
	public static int DW;
	public static int DH;

	@Override
	public void onCreate() {
		super.onCreate();
		// setDb runs first, so getDb is non-null for any component started after onCreate.
		setDb(new DBOperate(this));
		initClientWH();

		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Read before AGENT is built below, which embeds this value.
		DEVICEID = mTelephonyMgr.getDeviceId();
		// 获取版本号
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = pi.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Removes spaces, so "My App" becomes "MyApp" before the name is placed in AGENT.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = getPackageName();

		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();

		// 这里作为app的agent
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME).append("A/").append(
				DalvonixApp.VERSION);
		sb.append("(").append("Android").append(" ").append(
				Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append(
				"; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		// DW and DH are already set here because initClientWH runs near the start of onCreate.
		sb.append(DalvonixApp.DW).append("x").append(DalvonixApp.DH)
				.append("; ");
		// ww and wh are the wallpaper's desired minimum size, kept apart from the display class
		// above.
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(java.util.Locale.getDefault().getLanguage()).append(")");

		AGENT = sb.toString();

	}

	/**
	 * In search status, the text of the search box is URL-encoded and paging is passed as page and
	 * per; otherwise, with currUrl "base/" and urlType "new", page 3 gives "base/new/page_3".
	 */
	public String currURL(int page) {
		StringBuffer sb = null;
		String currurl = null;
		// 如果当前为搜索状态，按照搜索链接查询
		if (getStatus() == APP_STATUS_SEARCH) {
			sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			currurl=sb.toString();
		} else {
			currurl = this.getCurrUrl() + this.getUrlType() + "/page_" + page;
		}
		return currurl;
	}

	public ArrayList<WallpaperBean> currData(int page) {
		// Returns null only when the key is missing; an empty list stored under the key is
		// returned as is, unlike getCacheData.
		return cache.containsKey(currURL(page)) ? cache.get(currURL(page))
				: null;
	}

	/**
	 * startPosition is 1-based and localPhotos must already be set. With 10 photos, page 2 gives
	 * subList(4, 8) and page 3 gives subList(8, 10). Page 4 starts past the end and is empty. The
	 * result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int startPosition) {

		// Clamping both bounds to size keeps subList from throwing for pages that lie past the
		// end.
		return localPhotos.subList((startPosition - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (startPosition - 1) * VIEW_PAGE_SIZE,
				(startPosition * VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos
						.size()
						: (startPosition * VIEW_PAGE_SIZE));

	}

	private void initClientWH() {

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Both sides must be under 500 for the small class; a 480x800 screen has a height of 800
		// and so gets 480x720.
		if (d.getHeight() < 500 && d.getWidth() < 500) {

			DW = 320;
			DH = 480;

		} else {
			DW = 480;
			DH = 720;
		}
	}

	public ArrayList<WallpaperBean> getCacheData(int page) {
		// Returns the list only when it exists and is not empty; a missing key, a null value or an
		// empty list all give null.
		String key = currURL(page);
		return cache.containsKey(key) ? (cache.get(key) != null && cache.get(
				key).size() > 0) ? cache.get(key) : null : null;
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

	/**
	 * Views that createCurrPageData already returned stay backed by the old list after this field
	 * is replaced.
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
