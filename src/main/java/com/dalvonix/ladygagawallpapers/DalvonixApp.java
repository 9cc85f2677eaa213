/*
 * Holds process-wide state for the wallpaper app: the photo database, device and version details,
 * a screen-size bucket, a user-agent string, and the current browse URL and mode. onCreate fills
 * the static fields that other classes read, such as DEVICEID, VERSION, APPNAME and AGENT, so
 * those are only meaningful after it runs. currURL turns a page number into a URL according to the
 * current status. That URL is the key into the static cache read by currData and getCacheData.
 * Local photos are paged separately by createCurrPageData.
 */
package com.dalvonix.ladygagawallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.ladygagawallpapers.data.DalvonixCategory;
import com.dalvonix.ladygagawallpapers.data.WallpaperBean;
import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	/**
	 * The default is replaced in onCreate by the app string resource with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	public ArrayList<String> categoryTag;
	/**
	 * Message codes, each a distinct number.
	 */
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_LIST = 3;
	public static final int START_LOAD_IMAGE = 4;
	public static final int HIDE_PROCESS = 7;
	public static final int PAGE_UNM = 8;
	public static final int SHOW_PROCESS = 6;
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;
	public static final int WILL_LOAD_LIST = 16;
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int WILL_SHOW_VIEW = 1;
	/**
	 * Values for status; only APP_STATUS_SEARCH changes how currURL builds a URL.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

	/**
	 * Wallpaper lists keyed by the full page URL from currURL, shared across instances because it
	 * is static.
	 */
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	private String currUrl;
	private int status;
	private String urlType;
	/**
	 * Local photos shown per page by createCurrPageData.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	private DBOperate db;
	private boolean isAdsense;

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
	private String search_url = "http://search.example/search_pics_page.php?";

	private ArrayList<String> localPhotos;
	/**
	 * Screen bucket chosen by initClientWH: either 320x480 or 480x720.
	 */
	public static int DW, DH;
	public static String DEVICEID;
	public static String OS;
	public static String VERSION;
	public static String APPID;
	public static String AGENT;

	/**
	 * Core and maximum are both 10 and the queue is unbounded, so at most 10 threads run and
	 * further tasks wait in the queue.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	public static String CACHE_PATH = "";
	public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The database wrapper is built first, which also creates the photo table.
		setDb(new DBOperate(this));
		// DW and DH must be set before the agent string below, which includes them.
		initClientWH();
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			VERSION = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}

		CACHE_PATH = getCacheDir().getAbsolutePath();

		APPNAME = getString(R.string.app);
		// All spaces are removed, so "My App" becomes "MyApp" in user-agent strings and request
		// parameters.
		while (APPNAME.indexOf(" ") > 0) {

			APPNAME = APPNAME.replace(" ", "");

		}
		APPID = getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		int WW = DalvonixApp.this.getWallpaperDesiredMinimumWidth();
		int HH = DalvonixApp.this.getWallpaperDesiredMinimumHeight();

		// The result has the shape "4P_NameA/1.0(Android release; model sdk; deviceid; 480x720;
		// WxH; en)", where WxH is the wallpaper's desired minimum size.
		StringBuffer sb = new StringBuffer();
		sb.append("4P_").append(DalvonixApp.APPNAME).append("A/").append(DalvonixApp.VERSION);
		sb.append("(");
		sb.append("Android").append(" ");
		sb.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ");
		sb.append(Build.VERSION.SDK).append("; ");
		sb.append(DalvonixApp.DEVICEID).append("; ");
		sb.append(DalvonixApp.DW).append("x").append(DalvonixApp.DH).append("; ");
		sb.append(WW).append("x").append(HH).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		DalvonixApp.AGENT = sb.toString();
	}

	public String currURL(int p) {
		String url = null;
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(p);
			sb.append("&per=4");
			url = sb.toString();
		} else {
			url = getCurrUrl() + getUrlType() + "/page_" + p;
		}
		return url;
	}

	public ArrayList<WallpaperBean> currData(int p) {

		// Returns whatever is stored under the URL, which can be an empty list; getCacheData
		// instead treats an empty list as missing.
		return cache.containsKey(currURL(p)) ? cache.get(currURL(p)) : null;
	}

	public List<String> createCurrPageData(int page) {

		// Pages start at 1 and are VIEW_PAGE_SIZE long, with the last page clipped. With 10
		// photos, page 3 gives subList(8, 10). page must be at least 1, or subList throws; a
		// page past the end is empty.
		return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : page * VIEW_PAGE_SIZE);
	}

	/**
	 * Only two buckets: a 480x800 display is not under 500 on both sides and gets 480x720, while
	 * 320x480 gets 320x480.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display.getHeight() < 500 && display.getWidth() < 500) {
			DW = 320;
			DH = 480;
		} else {
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * 根据当前的PageID获取当前页面的数据 如果没有，则返回Null
	 * 
	 * @return
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		// Null means no usable data: no entry for the URL, a null entry or an empty list.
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
