/*
 * Application object holding process-wide state for the wallpaper screens. It keeps device and
 * client identity strings computed once in onCreate, static page caches keyed by request URL, the
 * current browsing mode and source URL, and a list of local photos. It also holds recommendation
 * and sharing texts, a database and a thread pool. currURL builds a page's request address from
 * status, currUrl and urlType, and currData and getCacheData look that address up in cache. Those
 * fields must therefore be set before pages are read. Static identity fields hold defaults or null
 * until onCreate runs.
 */
package com.dalvonix.lionelmessiwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.lionelmessiwallpapers.data.DalvonixCategory;
import com.dalvonix.lionelmessiwallpapers.data.WallpaperBean;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

	/**反馈服务密钥**/
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	
	/**每页显示item数量**/ 
	public static final int VIEW_PAGE_SIZE = 4;

	/**
	 * Set from the package's versionName in onCreate, and stays null if that lookup fails.
	 */
	public static String VERSION;

	/**
	 * One of two fixed client sizes chosen by initClientWH, not the real screen size.
	 */
	public static int DW,DH;

	public static String DEVICEID;

	////////////////////////////用户请求数据///////////////////////////////
	public static final HashMap<String,ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
	public static final HashMap<String,Integer> pageCache = new HashMap<String, Integer>();
	/**
	 * Replaced by the app cache directory's absolute path in onCreate.
	 */
	public static String CACHE_PATH = "";
	/**
	 * A default until onCreate overwrites it with the app name string resource with its spaces
	 * removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static String APPID;
	public static String OS;
	public static String AGENT;
	
	/**
	 * Message codes. Each value in this group from here through PAGE_UNM is distinct, so a handler
	 * can switch on them.
	 */
	public static final int DOWNLOAD_IMAGE = 10;
	public static final int NO_DATA = 11;
	public static final int HIDE_DIALOG = 12;
	public static final int IMAGE_LOADING = 13;
	public static final int CHANGE_ONE = 14;
	public static final int LOAD_MORE = 15;
	public static final int WILL_LOAD_LIST = 16; 
	public static final int WILL_DOWNLOAD_IMAGE = 2;
	public static final int SHOW_PROCESS = 6;
	public static final int HIDE_PROCESS = 7;
	public static final int START_LOAD_IMAGE = 4;
	public static final int SHOW_IMAGE = 5;
	public static final int SHOW_LIST = 3;
	public static final int WILL_SHOW_VIEW = 1;
	public static final int PAGE_UNM = 8;
	
	/**
	 * Values for status; only APP_STATUS_SEARCH changes how currURL builds addresses.
	 */
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;

	/**
	 * Backing list for createCurrPageData, which must not be called before this is set.
	 */
	private ArrayList<String> localPhotos;
	
	private int status;

	public ArrayList<String> categoryTag;
	public ArrayList<ArrayList<DalvonixCategory>> categoryChild;


	/**
	 * Fixed pool of ten threads with an unbounded queue, so extra tasks wait instead of being
	 * rejected. Core and maximum sizes are equal, so the three-second keep-alive never shrinks it.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	
	private String recommend_app ;
	private String recommend_app_version;
	private String recommend_app_icon;;
	private String recommend_app_title ;
	private String recommend_app_description ;
	private String share_app; 
	private String share_app_description ;
	private String share_app_title; 
	private String share_picture_title; 
	private String share_picture_description ;
	
	private boolean isAdsense;
	
	
	private String currUrl;
	private String urlType; 
	/**
	 * Base for search requests; currURL appends its query parameters straight after the trailing
	 * "?".
	 */
	private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	
	private DBOperate db;

	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;

	
	@Override
	public void onCreate(){

		super.onCreate();

		// DBOperate creates its table while it is constructed, so storage is ready before any
		// screen asks for it.
		this.setDb(new DBOperate(this));
		
		// Must run before AGENT is built below, because AGENT embeds DW and DH.
		initClientWH();
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DEVICEID = mTelephonyMgr.getDeviceId();
		try{
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			VERSION =pinfo.versionName;
		}catch (PackageManager.NameNotFoundException e) {
			// On failure VERSION stays null, and AGENT will then contain the text "null".
			AWLog.e("ini System err :" + e.getMessage());
		}
		
		CACHE_PATH = getCacheDir().getAbsolutePath();
		APPNAME = getString(R.string.app);
		
		// Removes every space, e.g. "My App" becomes "MyApp". A name whose only space is at index
		// 0 is left as is.
		while (APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		
		APPID = this.getPackageName();
		OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
		
		int ww = getWallpaperDesiredMinimumWidth();
		int wh = getWallpaperDesiredMinimumHeight();
		
		StringBuffer sb = new StringBuffer();
		// The result has the form 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device
		// id>; <client size>; <wallpaper min size>; <language>).
		sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
		
		sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(DEVICEID).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");
		AGENT = sb.toString();
	}
	
	

	
	/**
	 * Search mode encodes the text in WallpapersBoxActivity.searchtext and adds the page and
	 * per-page count. Other modes join currUrl, urlType and "/page_N". For example, base "x/",
	 * type "new" and page 2 give "x/new/page_2", so any separator must already be in those fields.
	 */
	public String currURL(int currpage){
		String result = "";
		if(getStatus() == DalvonixApp.APP_STATUS_SEARCH){
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
			sb.append("&page=").append(currpage);
			sb.append("&per=").append(VIEW_PAGE_SIZE);//每页最多显示
			result = sb.toString();
		}else{
			result = getCurrUrl()+getUrlType() + "/page_"+ currpage;
		}
		
		return result;
	}
	
	/**
	 * Returns the cached list for the page's address, which may be null or empty. getCacheData
	 * treats empty as missing.
	 */
	public ArrayList<WallpaperBean> currData(int currpage){
		if(cache.containsKey(currURL(currpage))){
			return  cache.get(currURL(currpage));
		}
		
		return null;
	}

	/**
	 * Pages start at 1; e.g. with 10 photos, page 3 gives items 8 to 9. Returns a view backed by
	 * localPhotos, and a page past the end is empty.
	 */
	public List<String> createCurrPageData(int currPage) {
		// Each bound is the smaller of its index and the list size. For example, 10 photos on page
		// 2 give items 4 to 7. Page 0 yields a start of -4, and subList throws.
		return localPhotos.subList(
				(currPage - 1) * VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(currPage - 1) * VIEW_PAGE_SIZE, currPage * VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():currPage * VIEW_PAGE_SIZE);
		
	}

	/**
	 * Only whether both display sides are under 500 pixels matters. A 480x800 screen has height
	 * 800, so it gets 480x720, while a 320x480 screen gets 320x480.
	 */
	private void  initClientWH(){
		WindowManager wm =(WindowManager)getSystemService(Context.WINDOW_SERVICE); 
		Display d = wm.getDefaultDisplay(); 
		if(d.getHeight()<500&&d.getWidth()<500)
		{
			DW = 320;
			DH = 480;
			
		}
		else{
			DW = 480;
			DH = 720;
		}

	}


	public ArrayList<WallpaperBean> getCacheData(int currpage) {
		
		String url = currURL(currpage);
		if(cache.containsKey(url)){
			ArrayList<WallpaperBean> al = cache.get(url);
			if(al !=null&& al.size()>0){
				return al;
			}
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




	/**
	 * currURL joins this directly with urlType, with no separator added between them.
	 */
	public void setCurrUrl(String currUrl) {
		this.currUrl = currUrl;
	}




	public int getStatus() {
		return status;
	}




	/**
	 * Switching to APP_STATUS_SEARCH makes currURL use search_url and ignore currUrl and urlType,
	 * so lookups use different cache keys.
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




	/**
	 * The list is stored by reference, so views returned by createCurrPageData read it directly
	 * and depend on its size staying put.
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
