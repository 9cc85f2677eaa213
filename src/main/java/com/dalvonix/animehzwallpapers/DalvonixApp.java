/*
 * Holds process-wide state for the wallpaper app. In onCreate it opens the database helper, picks
 * a nominal display size, and builds a user-agent string and a request query string from device,
 * package and locale details, storing them in static fields for other code to read. Instance
 * fields track the current mode, base URL, list type, search key and local photo list. currURL
 * combines these with a page number into the key for the static cache map, which currData and
 * getCacheData read. So status, search_key, currUrl and urlType must be set before page data is
 * requested.
 */
package com.dalvonix.animehzwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.animehzwallpapers.data.DalvonixCategory;
import com.dalvonix.animehzwallpapers.data.DalvonixProp;
import com.dalvonix.animehzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.animehzwallpapers.util.AWLog;
import com.dalvonix.animehzwallpapers.util.DBOperate;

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

	
	@Override
	public void onCreate() {
		super.onCreate();
		
		
		this.db = new DBOperate(this);

		// This must run before the user agent is built, because DW and DH are appended there and
		// stay 0 until it runs.
		initClientWH();
		TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// If the id is null, StringBuffer appends it as the text "null".
		String deviceid = mTelephonyMgr.getDeviceId(); // 取出IMEI

		// version stays null if the package lookup fails, and the strings below then contain
		// "null".
		String version = null;
		try {
			PackageInfo info = this.getPackageManager()
					.getPackageInfo(this.getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			AWLog.e("ini System err :" + e.getMessage());
		}


		CACHE_PATH = this.getCacheDir().getAbsolutePath();
		
		APPNAME = this.getString(R.string.app);
		
		// This removes the spaces from the app name, so "Anime HZ" becomes "AnimeHZ".
		while(APPNAME.indexOf(" ")>0){
			APPNAME = APPNAME.replace(" ", "");
		}
		
		String appid = this.getPackageName();
		String os = Build.MODEL + "_" + Build.VERSION.SDK + "_"
				+ Build.VERSION.RELEASE;

		int ww = this.getWallpaperDesiredMinimumWidth();
		int wh = this.getWallpaperDesiredMinimumHeight();

		StringBuffer sb = new StringBuffer();
		// The result has the form 4P_<name>A/<version>(Android <release>; <model> <sdk>;
		// <deviceid>; 480x720; <ww>x<wh>; <lang>).
		sb.append("4P_").append(APPNAME).append("A/").append(version);
		sb.append("(").append("Android").append(" ")
				.append(Build.VERSION.RELEASE).append("; ");
		sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
		sb.append(deviceid).append("; ");
		sb.append(DW).append("x").append(DH).append("; ");
		sb.append(ww).append("x").append(wh).append("; ");
		sb.append(Locale.getDefault().getLanguage()).append(")");

		AGENT = sb.toString();

		// The query string has no leading "?". The agent and os values are URL-encoded because
		// they contain spaces, semicolons and parentheses.
		StringBuffer sUrl = new StringBuffer();
		sUrl.append("app=").append("4P_").append(APPNAME+"A");
		sUrl.append("&appid=").append(appid);
		sUrl.append("&v=").append(version);
		sUrl.append("&lang=").append(Locale.getDefault().getLanguage());
		sUrl.append("&deviceid=").append(deviceid);
		sUrl.append("&ws=").append(ww).append("x").append(wh);		
		sUrl.append("&key=").append(FEEDBACK_KEY);
		sUrl.append("&agent=").append(URLEncoder.encode(sb.toString()));
		sUrl.append("&os=").append(URLEncoder.encode(os));
		sUrl.append("&phonetype=android");
		WE_NEED = sUrl.toString();

		// Logging is on only when the resource string is exactly "1".
		is_log = this.getString(R.string.log_status).equals("1");
	}

	
	public String currURL(int page) {
	    String s;
	    if (getStatus() == APP_STATUS_SEARCH)
	    {
	      StringBuffer sb = new StringBuffer();
	      sb.append("http://search.wallpapers.example/pics_all_pageA.php?");
	      sb.append("q=").append(URLEncoder.encode(this.search_key));
	      sb.append("&page=").append(page);
	      sb.append("&per="+DalvonixApp.VIEW_PAGE_SIZE);
	      s = sb.toString();
	    }
	    else {
	      s = this.currUrl + this.urlType + "/page_" + page;
	    }
	    return s;
	  }
	
	
	 /**
	  * This returns the cached list even when it is empty, unlike getCacheData.
	  */
	 public ArrayList<DalvonixWallpaper> currData(int page)
	  {
	    return (cache.containsKey(currURL(page))) ? (ArrayList)cache.get(currURL(page)) : null;
	  }
	
	  /**
	   * Pages are 1-based, with four items per page: page 2 covers indices 4 to 7. The start and
	   * end are clamped to the list size. The result is a subList view backed by localPhotos.
	   */
	  public List<String> createCurrPageData(int page) {
	    // For example, with 6 photos, page 2 gives subList(4,6) and page 3 gives subList(6,6),
	    // which is empty.
	    return this.localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > this.localPhotos.size() ? this.localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, 
	      page * VIEW_PAGE_SIZE > this.localPhotos.size() ? this.localPhotos.size() : page * VIEW_PAGE_SIZE);
	  }

	/**
	 * 320x480 is chosen only when both sides are under 500 pixels; a 480x800 display gets 480x720.
	 */
	private void initClientWH() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if(d.getHeight()<500&&d.getWidth()<500){
			DW = 320;
			DH = 480;			
		}else{
			DW = 480;
			DH = 720;			
		}
	}


	  /**
	   * This returns null both when the page is not cached and when its cached list is null or
	   * empty.
	   */
	  public ArrayList<DalvonixWallpaper> getCacheData(int page)
	  {
	    String url = currURL(page);

	    ArrayList list = null;

	    if (cache.containsKey(url)) {
	      ArrayList w = (ArrayList)cache.get(url);
	      if ((w != null) && (w.size() > 0)) {
	        list = w;
	      }
	    }
	    return list;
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

	
	 /**
	  * Ten fixed threads with an unbounded queue: extra tasks wait in the queue rather than being
	  * rejected. Core threads do not time out by default, so the 3-second keep-alive has no
	  * effect.
	  */
	 public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3L, TimeUnit.SECONDS, new LinkedBlockingQueue());
	 
	 /**
	  * These are message codes. WILL_DOWNLOAD_IMAGE and WILL_LOAD_PAGE_COUNT both equal 1.
	  */
	 public static final int NO_SEND = 0;
	 public static final int WILL_DOWNLOAD_IMAGE = 1;
	 public static final int WILL_LOAD_LIST = 2;
	 public static final int WILL_LOAD_PAGE_COUNT = 1;
	  public static final int SHOW_IMAGE = 3;
	  public static final int SHOW_PROCESS = 4;
	  public static final int HIDE_PROCESS = 5;
	  public static final int NO_DATA = 6;
	  public static final int HIDE_DIALOG = 7;
	  public static final int IMAGE_LOADING = 8;
	  public static final int CHANGE_ONE = 9;
	  /**
	   * This sets the per= value in search URLs and the slice size in createCurrPageData.
	   */
	  public static final int VIEW_PAGE_SIZE = 4;
	  /**
	   * Of these modes, only APP_STATUS_SEARCH changes how currURL builds its URL.
	   */
	  public static final int APP_STATUS_LAUNCHER = 1;
	  public static final int APP_STATUS_SEARCH = 2;
	  public static final int APP_STATUS_FAVORITE = 3;
	  public static final int APP_STATUS_HISTORY = 4;
	  public static final int APP_STATUS_CATEGORY = 5;
	  public static final String FAV_PICTURE = "FavPicture";
	  public static final String UN_FAV_PICTURE = "UnFavPicture";
	  public static final String SET_PICTURE = "SetPicture";
	  public static final String SAVE_PICTURE = "SavePicture";
	  public static final String VIEW_PICTURE = "ViewPicture";
	  public static final String VIEW_CATEGORY = "ViewCategory";
	  public static final String VIEW_ALBUM = "ViewAlbum";
	  
	  public static final Vector<String> runUrls = new Vector();
	  /**
	   * This map is keyed by currURL results and shared across the whole process.
	   */
	  public static final HashMap<String, ArrayList<DalvonixWallpaper>> cache = new HashMap();
	  public static final HashMap<String, Integer> pageCache = new HashMap();
	  
	  public static final ArrayList<String> categoryTag = new ArrayList();
	  public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList();
	  /**
	   * These are set only by initClientWH, to 320x480 or 480x720.
	   */
	  public static int DW;
	  public static int DH;
	  public static String AGENT;
	  public static String WE_NEED;
	  public static boolean is_log;
	  public static final int SWIPE_MIN_DISTANCE = 100;
	  public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	  public static final int SWIPE_MAX_OFF_PATH = 250;
	  public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	  private DalvonixProp prop;
	  private String currUrl;
	  private int status;
	  private String urlType;
	  private ArrayList<String> localPhotos;
	  private String search_key;
	  private DBOperate db;
	  /**
	   * This is overwritten in onCreate with the app's cache directory.
	   */
	  public static String CACHE_PATH = "";
	  
	  private static final String search_url = "http://search.wallpapers.example/pics_all_pageA.php?";
	  /**
	   * This default is replaced in onCreate by the app_name resource with its spaces removed.
	   */
	  public static String APPNAME = "WallpaperBox";
	  
}
