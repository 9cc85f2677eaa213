/*
 * Holds process-wide state for the wallpaper app: static identity fields and a page cache shared
 * across screens, plus instance fields describing what is being browsed. onCreate fills the
 * statics in a fixed order, because the AGENT string built last reads the display size, version,
 * device id and app name set before it. currURL turns the current status, base URL, type and page
 * into a request address, which currData and getCacheData look up in cache. createCurrPageData
 * instead slices the locally stored photo list into pages of VIEW_PAGE_SIZE.
 */
package com.dalvonix.lomowallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.lomowallpapers.data.DalvonixCategory;
import com.dalvonix.lomowallpapers.data.WallpaperBean;
import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	/**
	 * Keyed by the address currURL builds, so a page is found again only while status, currUrl,
	 * urlType and, in search mode, the search text are unchanged.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	public static final String FEEDBACK_KEY="YOUR_FEEDBACK_KEY";
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Items per page: sent as per= in search requests and used as the slice size in
	 * createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	
	/**
	 * Empty until onCreate sets it to the app's cache folder.
	 */
	public static String CACHE_PATH = "";
	// download image

	public static final int DOWNLOAD_IMAGE = 0x0A;

	public static final int WILL_DOWNLOAD_IMAGE = 0x02;

	public static final int START_LOAD_IMAGE = 0x04;

	public static final int SHOW_IMAGE = 0x05;

	public static final int PAGE_UNM = 0x08;

	public static final int NO_DATA = 0x0B;

	public static final int SHOW_PROCESS = 0x06;

	public static final int HIDE_PROCESS = 0x07;

	public static final int HIDE_DIALOG = 0x0C;

	public static final int IMAGE_LOADING = 0x0D;
	
	public static final int LOAD_MORE=0x0f;
	
	public static final int CHANGE_ONE=0x0e;
	// list pictures

	public static final int WILL_SHOW_VIEW = 0x01;

	public static final int SHOW_LIST = 0x03;

	public static final int WILL_LOAD_LIST = 0x10;
	
	// app visible status
	public static final int APP_STATUS_LAUNCHER = 0x01;

	public static final int APP_STATUS_SEARCH = 0x02;

	public static final int APP_STATUS_FAVORITE = 0x03;

	public static final int APP_STATUS_HISTORY = 0x04;
	
	public static final int APP_STATUS_CATEGORY = 0x05;

	/**
	 * Replaced in onCreate by the app string resource with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";

	public static String APPID;

	/**
	 * Stays null if the package lookup in onCreate fails.
	 */
	public static String VERSION;

	public static String OS;

	public static String DEVICEID;

	/**
	 * Set by initClientWH to either 320 or 480.
	 */
	public static int DW;

	public static int DH;

	public static String AGENT;

	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;

	public ArrayList<String> categoryTag;
	
	/**
	 * With 10 core and 10 maximum threads on an unbounded queue, at most 10 tasks run at once and
	 * the rest wait in order; the 3-second keep-alive applies only to threads beyond the core
	 * count.
	 */
	public ThreadPoolExecutor tpe=new  ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	private boolean isAdsense;

	private String currUrl;

	/**
	 * Holds one of the APP_STATUS_* codes; APP_STATUS_SEARCH switches currURL to the search form.
	 */
	private int status;

	private String urlType;

	/**
	 * The list createCurrPageData slices; it must be set before that method is called.
	 */
	private ArrayList<String> localPhotos;
	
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
	
	private DBOperate db;

	/**
	 * Ends in "?" so currURL can append the first parameter directly.
	 */
	private String search_url = "http://search.picfinder.example/search_pics_page.php?";
	@Override
	public void onCreate() {
		super.onCreate();
		
		// DBOperate's constructor creates its table here, once per process start.
		setDb(new DBOperate(this));
		
		this.initClientWH();
	
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
		        .getSystemService(TELEPHONY_SERVICE);
		// Read before AGENT is built, because AGENT embeds it.
		DEVICEID = mTelephonyMgr.getDeviceId();
	

		try {
			PackageInfo pi = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			VERSION = pi.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			AWLog.e("ini System err :" + e1.getMessage());
		}

		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// strip spaces from the app name
		while(APPNAME.indexOf(" ")>0){
			// replace removes every space at once, so this loop body runs at most once.
			APPNAME=APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		// Example: model X1, SDK 19 and release 4.4 give "X1_19_4.4".
		OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
				+ android.os.Build.VERSION.RELEASE;

		int minW = this.getWallpaperDesiredMinimumWidth();
		int minH = this.getWallpaperDesiredMinimumHeight();

		StringBuffer sb = new StringBuffer();
		// Example result: "4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>;
		// <DW>x<DH>; <minW>x<minH>; <language>)".
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		sb.append("(").append("Android").append(" ").append(
				android.os.Build.VERSION.RELEASE).append("; ");
		sb.append(android.os.Build.MODEL).append(" ").append(
				android.os.Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(minW).append("x").append(minH).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}

	/**
	 * Builds one of two forms. In search mode it is search_url plus the encoded search text, the
	 * page and VIEW_PAGE_SIZE. Otherwise it is currUrl + urlType + "/page_" + curPage, so base
	 * "base/", type "nature" and page 2 give "base/nature/page_2".
	 */
	public String currURL(int curPage) {
		String ret = null;
		if (this.getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			// Uri.encode escapes spaces and reserved characters in the typed text.
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(curPage);
			sb.append("&per=").append(DalvonixApp.VIEW_PAGE_SIZE);
			ret = sb.toString();
		} else {
			ret = this.getCurrUrl() + this.getUrlType() + "/page_" + curPage;
		}
		return ret;
	}

	public ArrayList<WallpaperBean> currData(int curPage) {
		// Returns the cached list even when it is empty; null only when the address was never
		// cached.
		if (DalvonixApp.cache.containsKey(this.currURL(curPage))) {
			return DalvonixApp.cache.get(this.currURL(curPage));
		}
		return null;
	}
	
	/**
	 * Pages are 1-based. With 10 photos, page 2 is indices 4 to 8 and page 3 is clipped to 8 to
	 * 10. A page starting past the end is empty. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int curPage){
		return localPhotos.subList(((curPage-1)*VIEW_PAGE_SIZE)>localPhotos.size()?localPhotos.size():((curPage-1)*VIEW_PAGE_SIZE),
				curPage*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():curPage*VIEW_PAGE_SIZE);
	}
	private void initClientWH() {
		WindowManager wm = (WindowManager) this.getSystemService(
				WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int heights = display.getHeight();
		int widths = display.getWidth();
		// Both sides must be under 500 for the small size: a 480x800 display gets 480x720, while a
		// 320x480 display gets 320x480.
		if (heights < 500 && widths < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	public ArrayList<WallpaperBean> getCacheData(int curPage) {
		ArrayList<WallpaperBean> ret = null;
		String curl = this.currURL(curPage);
		if (DalvonixApp.cache.containsKey(curl)) {
			ArrayList<WallpaperBean> retcache = DalvonixApp.cache.get(curl);
			// Unlike currData, an empty cached list also gives null, so an empty cached page reads
			// as a miss.
			if (retcache != null && retcache.size() > 0) {
				ret = retcache;
			}
		}
		return ret;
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
		// Changing the status changes which address currURL builds, and so which cache entry is
		// found.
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
