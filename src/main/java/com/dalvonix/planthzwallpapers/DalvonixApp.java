/*
 * Holds process-wide state for the app. This includes static page caches keyed by request URL, the
 * current browsing mode, the search key, a local photo list, a database wrapper and a shared
 * thread pool. onCreate runs at startup and fills the static strings AGENT and WE_NEED from the
 * package version, device id, screen bucket and wallpaper size. currURL turns the current mode and
 * a page offset into a URL, which currData and getCacheData look up in cache. For that reason
 * setStatus, setCurrUrl, setUrlType or setSearch_key must be set before pages are requested.
 */
package com.dalvonix.planthzwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.planthzwallpapers.data.DalvonixCategory;
import com.dalvonix.planthzwallpapers.data.DalvonixProp;
import com.dalvonix.planthzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.planthzwallpapers.util.AWLog;
import com.dalvonix.planthzwallpapers.util.DBOperate;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	public static final int WILL_LOAD_LIST = 2;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int IMAGE_LOADING = 8;
	public static final int NO_SEND = 0;
	public static final int SHOW_IMAGE = 3;
	public static final int SHOW_PROCESS = 4;
	public static final int HIDE_PROCESS = 5;
	public static final int HIDE_DIALOG = 7;
	public static final int NO_DATA = 6;
	public static final int CHANGE_ONE = 9;
	public static final int SWIPE_MAX_OFF_PATH = 250;
	public static final int SWIPE_MIN_DISTANCE = 100;
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	public static final String SAVE_PICTURE = "SavePicture";
	public static final String VIEW_PICTURE = "ViewPicture";
	public static final String SET_PICTURE = "SetPicture";
	public static final String FAV_PICTURE = "FavPicture";
	public static final String UN_FAV_PICTURE = "UnFavPicture";
	public static final String VIEW_CATEGORY = "ViewCategory";
	public static final String VIEW_ALBUM = "ViewAlbum";		
	public static final int WILL_LOAD_PAGE_COUNT = 1;
	
	public static final Vector<String> runUrls = new Vector<String>();
	/**
	 * Maps a page URL from currURL to the wallpapers loaded for it; getCacheData treats an empty
	 * list the same as a missing key.
	 */
	public static final HashMap<String,ArrayList<DalvonixWallpaper>> cache = new HashMap<String,ArrayList<DalvonixWallpaper>>();
	public static final HashMap<String,Integer> pageCache = new HashMap<String,Integer>();	
	public static final ArrayList<String> categoryTag = new ArrayList<String>();
	public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
	public static final int APP_STATUS_LAUNCHER = 1;
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * Items per page, used both for local paging and for the per parameter of the search request.
	 */
	public static final int VIEW_PAGE_SIZE = 4;
	private ArrayList<String> localPhotos;
	public static String AGENT;
	public static boolean is_log = false;	
	public static String WE_NEED;
	public static String CACHE_PATH = "";
	public static String APPNAME = "WallpaperBox";
	public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	private static final String search_url = "http://search.dalvonix.example/pics_all_pageA.php?";
	private String search_key;
	private DalvonixProp prop;
	private String currUrl;
	private int status;
	private String urlType;
	private DBOperate db;
	public static int DW;
	public static int DH;
	/**
	 * Ten fixed threads over an unbounded queue, so extra tasks wait in the queue rather than
	 * being rejected. The 3-second keep-alive does not retire core threads by default.
	 */
	public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
	
	@Override
	public void onCreate() {
			super.onCreate();		
			db = new DBOperate(DalvonixApp.this);

			// Must run before AGENT is built below, because AGENT embeds DW and DH.
			initClientWH();
			TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			String deviceid = mTelephonyMgr.getDeviceId();
			// Stays null if the package lookup fails, and StringBuffer then appends the text
			// "null".
			String version = null;
			try {
				PackageInfo pi=getPackageManager().getPackageInfo(getPackageName(), 0);
				version =pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("ini System err :" + e.getMessage());
			}
			
		    CACHE_PATH = this.getCacheDir().getAbsolutePath();
		    APPNAME = getString(R.string.app);
	    	while (APPNAME.indexOf(" ") > 0) APPNAME = APPNAME.replace(" ", "");
	    	String appid = this.getPackageName();
	    	String os = Build.MODEL + "_"+ android.os.Build.VERSION.SDK 
						 + "_" + android.os.Build.VERSION.RELEASE;
			int ww = getWallpaperDesiredMinimumWidth();
			int wh = getWallpaperDesiredMinimumHeight();
			StringBuffer sb = new StringBuffer();
			// AGENT takes the form 4P_<name>A/<version>(Android <release>; <model> <sdk>;
			// <deviceid>; <DW>x<DH>; <ww>x<wh>; <lang>).
			sb.append("4P_").append(APPNAME).append("A/").append(version);
			sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
			sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
			sb.append(deviceid).append("; ");
			sb.append(DalvonixApp.DW).append("x").append(DalvonixApp.DH).append("; ");
			sb.append(ww).append("x").append(wh).append("; ");
			sb.append(Locale.getDefault().getLanguage()).append(")");
			AGENT = sb.toString();
			// WE_NEED is a ready-made query string. AGENT and os are URL-encoded because they
			// contain spaces, semicolons or parentheses.
			sb = new StringBuffer();
			sb.append("app=").append("4P_").append(APPNAME).append("A");
			sb.append("&appid=").append(appid);
			sb.append("&v=").append(version);
			sb.append("&lang=").append(Locale.getDefault().getLanguage());
			sb.append("&deviceid=").append(deviceid);
			sb.append("&ws=").append(ww).append("x").append(wh);
			sb.append("&key=").append(FEEDBACK_KEY);
			sb.append("&agent=").append(URLEncoder.encode(AGENT));
			sb.append("&os=").append(URLEncoder.encode(os));
			sb.append("&phonetype=android");
			WE_NEED = sb.toString();
			
			// Logging is on only when the log_status resource is exactly "1".
			is_log = getString(R.string.log_status).equals("1");
		}
	
	/**
	 * In search mode the URL carries the encoded search_key, the page and the page size 4, so
	 * search_key must be set first. In any other mode it is currUrl + urlType + "/page_" + offset,
	 * so "base/", "hot" and 2 give "base/hot/page_2".
	 */
	public String currURL(int offset){
		String url ;
		if(getStatus() == APP_STATUS_SEARCH){
			StringBuffer sb = new StringBuffer();
			sb.append(search_url);
			sb.append("q=").append(URLEncoder.encode(search_key));
			sb.append("&page=").append(offset);
			sb.append("&per=").append(VIEW_PAGE_SIZE);
			url = sb.toString();
		}else{
			url = currUrl+urlType+"/page_"+offset;
		}
		return url;
	}
	
	public ArrayList<DalvonixWallpaper> currData(int offset){
		// Returns null when the URL is not cached; unlike getCacheData, it returns an empty cached
		// list as is.
		return cache.containsKey(currURL(offset))?cache.get(currURL(offset)):null;
	}
	
	/**
	 * offset is 1-based. With 10 photos, offset 2 gives indexes 4 to 7 and offset 3 gives 8 to 9.
	 * An offset whose start passes the end is empty. The result is a view backed by localPhotos.
	 */
	public List<String> createCurrPageData(int offset){
		// Requires setLocalPhotos to have been called and an offset of at least 1, since offset 0
		// makes fromIndex -4 and subList throws.
		return localPhotos.subList((offset-1)*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(offset-1)*VIEW_PAGE_SIZE, offset*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():offset*VIEW_PAGE_SIZE);
	}
	
	private void initClientWH(){
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d= wm.getDefaultDisplay();
        // Only displays under 500 pixels in both directions get 320x480; a 480x800 screen fails
        // the height test and gets 480x720.
        if(d.getHeight()<500 && d.getWidth()<500){
        	DalvonixApp.DW = 320;
        	DalvonixApp.DH = 480;
        }else{
        	DalvonixApp.DW = 480;
        	DalvonixApp.DH = 720;
        }
	}
	/**
	 * Returns the cached list only when it holds at least one item and null otherwise, so an empty
	 * cached page reads as absent.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int offset){
		ArrayList<DalvonixWallpaper> _beans = null;
		String url = currURL(offset);
		if(cache.containsKey(url)){
			ArrayList<DalvonixWallpaper> _tmp = cache.get(url);
			if(_tmp !=null && _tmp.size()>0){
				_beans = _tmp;
			}
		}
		return _beans;
	}
	
	
	public DalvonixProp getProp() {
		return prop;
	}
	public void setProp(DalvonixProp prop) {
		this.prop = prop;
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

	public String getSearch_key() {
		return search_key;
	}

	public void setSearch_key(String search_key) {
		this.search_key = search_key;
	}
}
