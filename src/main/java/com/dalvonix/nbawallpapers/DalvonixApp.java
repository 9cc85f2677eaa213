/*
 * On startup, fills process-wide static fields: device id, version, cache path, app name, OS
 * string, target display size and a user-agent string. It also holds state the screens share: a
 * per-URL cache of WallpaperBean pages, a fixed pool of 10 threads, recommendation and share
 * texts, category lists and the DBOperate instance. currURL builds each page URL from status,
 * currUrl, urlType and the search box, and currData and getCacheData look pages up in cache under
 * that URL, so those values must be set before paging. createCurrPageData instead slices the
 * localPhotos list into fixed pages.
 */
package com.dalvonix.nbawallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.nbawallpapers.data.DalvonixCategory;
import com.dalvonix.nbawallpapers.data.WallpaperBean;
import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	public static String VERSION;
	public static String AGENT;
	public static String DEVICEID;
	public static String APPID;
	public static String OS;
	/**
	 * Empty until onCreate sets it to the app cache directory's absolute path.
	 */
	public static String CACHE_PATH = "";
	/**
	 * onCreate replaces this default with the app string resource without spaces before AGENT is
	 * built from it.
	 */
	public static String APPNAME = "WallpaperBox";
	
	/**
	 * Values for status; in this class only APP_STATUS_SEARCH changes how currURL builds URLs.
	 */
	public static final int APP_STATUS_LAUNCHER = 0x0001;
	public static final int APP_STATUS_SEARCH = 0x0002;
	public static final int APP_STATUS_FAVORITE = 0x0003;
	public static final int APP_STATUS_HISTORY = 0x0004;
	public static final int APP_STATUS_CATEGORY = 0x0005;

	/**
	 * Distinct message codes; a new code that reused a value could not be told apart wherever
	 * codes are compared.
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
	public static final int SWIPE_MIN_DISTANCE = 100;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    /**
     * Page size for createCurrPageData only; the search branch of currURL hard-codes per=4, so
     * changing this alone leaves search pages at 4.
     */
    public static final int VIEW_PAGE_SIZE = 4;
    public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
    /**
     * initClientWH sets DW and DH to 320x480 or 480x720, and onCreate calls it before building
     * AGENT, which includes them.
     */
    public static int DW;
	public static int DH;
    
	/**
	 * Keyed by the full URL from currURL, so the same page number under another search text or
	 * category is a separate entry.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Core and maximum are both 10 with an unbounded queue, so at most 10 tasks run at once and
	 * the rest wait; the 3-second keep-alive does not reach core threads unless
	 * allowCoreThreadTimeOut is set.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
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
	private DBOperate db;
	private int status;
	private String urlType;
	/**
	 * Already ends in "?", so currURL appends "q=" right after it.
	 */
	private String search_url = "http://search.wallpaperbox.example/search_pics_page.php?";
	private ArrayList<String> localPhotos;

	@Override
	public void onCreate() {
		super.onCreate();
		// DBOperate's constructor opens the database and creates its table, so getDb is usable
		// once onCreate returns.
		this.setDb(new DBOperate(this));
		this.initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
		// getDeviceId can return null, which StringBuffer.append writes as "null" in AGENT.
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			// 获取当前版本
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			// If the lookup throws, VERSION stays null and AGENT shows "null" in its place.
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		// e.g. "Wallpaper Box" becomes "WallpaperBox"; a name whose only space is at index 0 keeps
		// it, because indexOf must be > 0.
		while(APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		APPID = this.getPackageName();
		OS = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();
		StringBuffer sb = new StringBuffer();
		// Format: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <deviceid>; <DW>x<DH>;
		// <wallpaper min width>x<height>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION).append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ").append(DEVICEID).append("; ").append(DW).append("x").append(DH).append("; ").append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}

	/**
	 * In search mode, text "red car" on page 2 gives search_url + "q=red%20car&page=2&per=4", read
	 * from the static WallpapersBoxActivity.searchtext view. Otherwise the URL is currUrl +
	 * urlType + "/page_2", with no separator added between currUrl and urlType.
	 */
	public String currURL(int page) {
		String url;
		if (this.getStatus()==DalvonixApp.APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(page);
			sb.append("&per=").append(4);
			url = sb.toString();
		} else {
			url = this.getCurrUrl() + this.getUrlType() + "/page_" + page;
		}
		return url;
	}

	/**
	 * Unlike getCacheData, returns a cached empty list as it is; null means the URL was never
	 * cached or was cached as null.
	 */
	public ArrayList<WallpaperBean> currData(int page) {
		if (cache.containsKey(currURL(page))) {
			return cache.get(currURL(page));
		} else {
			return null;
		}
	}
	
	/**
	 * Pages are 1-based. With 10 photos, page 1 covers indices 0-3, page 2 covers 4-7, and page 3
	 * covers 8-9 after the end is clamped. Page 4 is empty, and localPhotos must be set
	 * first.
	 */
	public List<String> createCurrPageData(int page){
		// Both bounds are clamped to the size, so a page past the end yields an empty view; page 0
		// or below gives a negative start, and subList throws. The result is a view backed by
		// localPhotos.
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(page-1)*VIEW_PAGE_SIZE,
				(page*VIEW_PAGE_SIZE)> localPhotos.size()?localPhotos.size():(page*VIEW_PAGE_SIZE));
	}

	private void initClientWH(){
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// Both sides must be under 500 for 320x480; a 480x800 display has height 800 and so gets
		// 480x720.
		if(d.getHeight()<500 && d.getWidth()<500){
			DW = 320;
			DH = 480;
		}else{
			DW = 480;
			DH = 720;
		}
	}
	
	/**
	 * A cached null or empty list counts as missing, so a single null check tells callers whether
	 * the page must still be loaded.
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		ArrayList<WallpaperBean> data = null;
		String url = currURL(page);
		if (cache.containsKey(url)) {
			data = cache.get(url);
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

	/**
	 * Changing status switches currURL, and so every cache lookup, between search and category
	 * URLs.
	 */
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
