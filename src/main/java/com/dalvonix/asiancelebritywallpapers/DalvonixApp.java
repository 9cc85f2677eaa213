/*
 * Holds process-wide state for the wallpaper app. On creation it fills static device and app
 * identity fields and builds an agent string from them. It keeps the current mode, base URL and
 * URL type, which currURL combines into a page URL. Wallpaper lists loaded elsewhere are cached in
 * static maps keyed by that URL, and currData and getCacheData read them back. It also slices a
 * local photo list into pages of VIEW_PAGE_SIZE and exposes a shared ten-thread executor and a
 * database helper.
 */
package com.dalvonix.asiancelebritywallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.asiancelebritywallpapers.data.DalvonixCategory;
import com.dalvonix.asiancelebritywallpapers.data.WallpaperBean;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	/**
	 * Four items per page, used both for local paging and as the per parameter of search URLs.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	/**
	 * These are filled in onCreate, where the default APPNAME is replaced by the app string
	 * resource with its spaces removed.
	 */
	public static String CACHE_PATH = "", APPNAME = "WallpaperBox", AGENT,
			DEVICEID, APPID, VERSION, OS;

	/**
	 * A chosen target image size rather than the real display size: initClientWH sets either
	 * 320x480 or 480x720.
	 */
	public static int DW = 0, DH = 0;
	/**
	 * Stays null until setLocalPhotos is called, and createCurrPageData needs it to be set.
	 */
	private ArrayList<String> localPhotos = null;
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
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int WILL_SHOW_VIEW = 1;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	private String share_app;
	private String share_app_description;
	private String share_app_title;
	private String share_picture_title;
	private String share_picture_description;
	private boolean isAdsense;
	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	private String currUrl;
	private String urlType;
	/**
	 * The key is the full page URL from currURL and the value is that page's wallpapers. The map
	 * is static, so every instance shares it.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Only APP_STATUS_SEARCH changes how currURL builds a URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * Starts as 0, which matches none of the APP_STATUS values, until setStatus is called.
	 */
	private int status;

	/**
	 * Core and maximum size are both 10 and the queue is an unbounded LinkedBlockingQueue, so any
	 * task beyond ten running ones waits in the queue instead of starting a new thread.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	private DBOperate db;

	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";

	@Override
	public void onCreate() {
		super.onCreate();
		this.setDb(new DBOperate(this));
		// This has to run before AGENT is built, because DW and DH are written into it.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();

		// If the lookup fails, VERSION stays null and StringBuffer writes "null" in its place
		// inside AGENT.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			VERSION = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// Removes spaces from the name, so "Wallpaper Box" becomes "WallpaperBox".
		while (APPNAME.indexOf(" ") > 0)
			APPNAME = APPNAME.replace(" ", "");
		APPID = getPackageName();
		// Joins model, SDK and release with underscores, as in model_sdk_release.
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;
		// The launcher's desired wallpaper size, which goes into AGENT right after DW x DH.
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();

		// The result has the form "4P_" + APPNAME + "A/" + VERSION + "(Android release; model sdk;
		// deviceid; DWxDH; wwxwh; lang)", where each part is filled from the values above.
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ")
				.append(android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ")
				.append(android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}

	/**
	 * In search mode the text is appended URL-encoded, with page and per=4. Otherwise the URL is
	 * currUrl + urlType + "/page_" + page, e.g. base + "hot" + "/page_3".
	 */
	public String currURL(int page) {
		String url;
		// The search text comes from a static view in WallpapersBoxActivity, so search mode relies
		// on that view already existing.
		if (getStatus() == DalvonixApp.APP_STATUS_SEARCH) {
			StringBuffer su = new StringBuffer();
			su.append(search_url);
			su.append("q=").append(
					Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			su.append("&page=").append(page);
			su.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			url = su.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + page;
		}

		return url;
	}

	/**
	 * Returns the cached list for this page's URL even when it is empty, or null when nothing is
	 * cached. Unlike getCacheData, it does not treat an empty list as missing.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		} else {
			return null;
		}
	}

	/**
	 * pageIndex is 1-based. With 10 photos, page 2 gives indices 4..8 and page 3 gives 8..10. The
	 * result is a view backed by localPhotos. A page whose start is past the end gives an
	 * empty list.
	 */
	public List<String> createCurrPageData(int pageIndex) {
		int s = (pageIndex - 1) * VIEW_PAGE_SIZE;
		int e = pageIndex * VIEW_PAGE_SIZE;
		// The two clamps keep s <= e <= size for any pageIndex of 1 or more, so subList stays in
		// range.
		if (e > localPhotos.size()) {
			e = localPhotos.size();
		}
		if (s > localPhotos.size()) {
			s = localPhotos.size();
		}
		return localPhotos.subList(s, e);
	}

	/**
	 * A display under 500 in both width and height gets 320x480, and any other display gets
	 * 480x720. For example, 480x800 fails the height test and gets the larger size.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if (d.getHeight() < 500 && d.getWidth() < 500) {
			DalvonixApp.DW = 320;
			DalvonixApp.DH = 480;
		} else {
			DalvonixApp.DW = 480;
			DalvonixApp.DH = 720;
		}
	}

	/**
	 * Works like currData, except that a cached list that is null or empty is returned as null, so
	 * callers only ever get non-empty pages.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		String currURL = currURL(page);
		ArrayList<WallpaperBean> data = null;
		if ((cache.containsKey(currURL))) {
			ArrayList<WallpaperBean> temp = cache.get(currURL);

			if (temp != null && temp.size() > 0) {
				data = temp;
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
