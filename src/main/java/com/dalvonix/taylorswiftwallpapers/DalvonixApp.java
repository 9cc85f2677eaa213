/*
 * Application object that sets up process-wide state at start. It creates a DBOperate store and
 * stores the screen size class, device id, version, app name, cache path and a user-agent string
 * in static fields. It also holds the shared browsing state: the status mode, base URL and type,
 * which currURL combines with a page number into a list address that also keys the static page
 * cache. getCacheData and currData read that cache for a page, and createCurrPageData slices the
 * local photo list. The integer constants are handler message codes and mode values.
 */
package com.dalvonix.taylorswiftwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.taylorswiftwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorswiftwallpapers.data.WallpaperBean;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	// 线程更新照片
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * handler事件处理
	 */
	public static final int WILL_SHOW_VIEW = 1;
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int SHOW_LIST = 3;
	/**
	 * 开始加载图片
	 */
	public static final int START_LOAD_IMAGE = 4;
	/**
	 * 列表显示完成，现在思考显示图片
	 */
	public static final int SHOW_IMAGE = 5;
	/**
	 * 显示进度
	 */
	public static final int SHOW_PROCESS = 6;
	/**
	 * 隐藏进度
	 */
	public static final int HIDE_PROCESS = 7;
	/**
	 * 页数不正确
	 */
	public static final int PAGE_UNM = 8;


	public static final int DOWNLOAD_IMAGE = 10;
	/**
	 * 没有找到数据
	 */
	public static final int NO_DATA = 11;
	/**
	 * 关闭确认对话框
	 */
	public static final int HIDE_DIALOG = 12;

	/**
	 * let user know image is loading
	 */
	public static final int IMAGE_LOADING = 13;

	/**
	 * change image
	 */
	public static final int CHANGE_ONE = 14;
	/**
	 * 加载更多数据
	 */
	public static final int LOAD_MORE = 15;
	
	public static final int WILL_LOAD_LIST = 16;
	/**
	 * 应用启动器
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	/**
	 * 应用搜索
	 */
	public static final int APP_STATUS_SEARCH = 2;
	/**
	 * 收藏
	 */
	public static final int APP_STATUS_FAVORITE = 3;
	/**
	 * 历史
	 */
	public static final int APP_STATUS_HISTORY = 4;
	/**
	 * 分类
	 */
	public static final int APP_STATUS_CATEGORY = 5;
	
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	
	/**
	 * Items per page: currURL sends it as per for searches, and createCurrPageData slices local
	 * lists by it.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	// -------------------系统属性：start-----------------------
	public static String DEVICEID;
	// 手机操作系统
	public static String OS;
	// 客户屏幕宽度
	public static int DW;
	/**
	 * DW and DH hold one of two fixed size classes chosen by initClientWH, not the real display
	 * size.
	 */
	public static int DH;

	/**
	 * Built once in onCreate from app, OS, device and size values.
	 */
	public static String AGENT;

	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
	// ----------------------系统属性：end------------------------

	// -----------------------应用属性：start----------------------
	public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	/**
	 * The cache map above is keyed by currURL results; both maps are static, so their entries last
	 * as long as the process.
	 */
	public static final HashMap<String,Integer> pageCache = new HashMap<String,Integer>();
	/**
	 * Empty until onCreate sets it to the app's internal cache directory.
	 */
	public static String CACHE_PATH = "";
	/**
	 * Default name, replaced in onCreate by the app string resource with its spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String VERSION;
	private String currUrl;
	/**
	 * Holds one of the APP_STATUS values; only APP_STATUS_SEARCH changes how currURL builds
	 * addresses.
	 */
	private int status;
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	private String urlType;
	private String share_app;
	private String share_app_title;
	private String share_app_description;
	private String share_picture_description;
	private String share_picture_title;
	private String recommend_app;
	private String recommend_app_version;
	private String recommend_app_icon;
	private String recommend_app_title;
	private String recommend_app_description;
	/**
	 * Favorites or history entries paged by createCurrPageData; must be set before that method is
	 * called.
	 */
	private ArrayList<String> localPhotos;
	private boolean isAdsense;
	private DBOperate db;

	// ----------------------应用属性：end------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		// Creating DBOperate also creates the photo table, so the store is ready before any
		// activity runs.
		DBOperate d = new DBOperate(this);
		setDb(d);
		// Must run before the agent string is built, because the agent includes DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		// Read once here; both formateUrl and the agent string use it.
		DEVICEID = mTelephonyMgr.getDeviceId();
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
			VERSION = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure VERSION stays null; the error is only logged and setup continues.
			AWLog.e("ini System err :" + e.getMessage());
		}
		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		APPNAME = this.getString(R.string.app);
		// Strips every space so the label becomes a single word for the agent and URL parameters;
		// a space at index 0 alone does not start the loop.
		while (APPNAME.indexOf(" ") > 0) {
			APPNAME = APPNAME.replace(" ", "");
		}

		APPID = this.getPackageName();

		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		// Produces text shaped like 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device
		// id>; 480x720; <wallpaper width>x<wallpaper height>; <language>), with 480x720 coming
		// from initClientWH.
		StringBuffer agent = new StringBuffer();
		agent.append("4P_").append(APPNAME).append("A/").append(VERSION);
		agent.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		agent.append(Build.MODEL).append(" ").append(Build.VERSION.SDK)
				.append("; ");
		agent.append(DEVICEID).append("; ");
		agent.append(DW).append("x").append(DH).append("; ");
		agent.append(ww).append("x").append(wh).append("; ");
		agent.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = agent.toString();
	}

	public String currURL(int page) {
		// Search mode builds a query on the search endpoint from the URL-encoded text of
		// WallpapersBoxActivity.searchtext, plus the page number and page size.
		if (getStatus() == APP_STATUS_SEARCH) {
			StringBuffer search = new StringBuffer();
			search.append(search_url);
			search.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			search.append("&page=").append(page);
			search.append("&per=").append(VIEW_PAGE_SIZE);
			return search.toString();
		} else {
			// Other modes join currUrl, urlType and a page suffix: currUrl x/, urlType top and
			// page 3 give x/top/page_3.
			String typeUrl = getCurrUrl() + getUrlType() + "/page_" + page;
			return typeUrl;
		}
	}

	public ArrayList<WallpaperBean> currData(int page) {
		// Computes currURL twice; a key mapped to null or to an empty list is returned as is,
		// unlike getCacheData.
		if(DalvonixApp.cache.containsKey(currURL(page))){
			return DalvonixApp.cache.get(currURL(page));
		}
		return null;
	}
	/**
	 * 创建当前页的收藏或历史数据
	 */
	public List<String> createCurrPageData(int page){
		// Page is 1-based. With 10 photos, page 2 gives indexes 4 to 7 and page 3 gives 8 and 9.
		// Page 0 or a null localPhotos throws; a start index past the size gives an empty list. The
		// result is a view backed by localPhotos.
		return localPhotos.subList((page-1)*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(page-1)*VIEW_PAGE_SIZE, ((page*VIEW_PAGE_SIZE)>localPhotos.size())?localPhotos.size():(page*VIEW_PAGE_SIZE));
	}

	/**
	 * get client windows width and height
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// The small 320x480 class is used only when both sides are under 500 pixels; a 480x800
		// screen gets 480x720.
		if(d.getHeight()<500 && d.getWidth()<500){
			DW = 320;
			DH = 480;
		}else{
			DW = 480;
			DH = 720;
		}
	}

	/**
	 * 获得相应页的缓存数据，不存在或为空时返回null
	 */
	public ArrayList<WallpaperBean> getCacheData(int page) {
		String url = currURL(page);
		// Missing keys, null values and empty lists all return null, so callers need to test only
		// for null.
		if (DalvonixApp.cache.containsKey(url)) {
			ArrayList<WallpaperBean> p = DalvonixApp.cache.get(url);
			if (p != null && p.size() > 0) {
				return p;
			}else{
				return null;
			}
		}else{
			return null;
		}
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
