/*
 * Holds process-wide state for the wallpaper screens: message codes, action names, status codes,
 * URL-keyed caches and two strings built once at start. onCreate opens DBOperate and picks a
 * target display size. It then builds AGENT, a description of the app, device, screen sizes and
 * language, and WE_NEED, a query string with the same details plus AGENT encoded. Screens set
 * status, currUrl, urlType and search_key, and currURL(page) turns these into a page URL. That URL
 * also serves as the key that currData and getCacheData look up in cache. Local photos are paged
 * by createCurrPageData in blocks of VIEW_PAGE_SIZE.
 */
package com.dalvonix.abstracthzwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.abstracthzwallpapers.data.DalvonixCategory;
import com.dalvonix.abstracthzwallpapers.data.DalvonixProp;
import com.dalvonix.abstracthzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.abstracthzwallpapers.util.AWLog;
import com.dalvonix.abstracthzwallpapers.util.DBOperate;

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

	private String currUrl;
	private DBOperate db;
	/**
	 * Handler message codes; WILL_LOAD_PAGE_COUNT and WILL_DOWNLOAD_IMAGE both have the value 1.
	 */
	public static final int WILL_LOAD_PAGE_COUNT = 1;
	public static final int WILL_DOWNLOAD_IMAGE = 1;
	public static final int WILL_LOAD_LIST = 2;
	public static final int SHOW_IMAGE = 3;
	public static final int SHOW_PROCESS = 4;
	public static final int HIDE_PROCESS = 5;
	public static final int NO_DATA =6;
	public static final int HIDE_DIALOG = 7;
	public static final int IMAGE_LOADING = 8;
	public static final int CHANGE_ONE=9;
	/**
	 * Action names, kept as strings rather than ints.
	 */
	public static final String VIEW_CATEGORY= "ViewCategory";
	public static final String VIEW_ALBUM= "ViewAlbum";
	public static final String VIEW_PICTURE= "ViewPicture";
	public static final String SAVE_PICTURE= "SavePicture";
	public static final String SET_PICTURE= "SetPicture";
	public static final String FAV_PICTURE= "FavPicture";
	public static final String UN_FAV_PICTURE= "UnFavPicture";
	public static final int NO_SEND=0;
	/**
	 * Empty until onCreate sets it to the absolute path of the app cache directory.
	 */
	public static String CACHE_PATH = "";
	/**
	 * Replaced in onCreate by the app string resource with spaces removed.
	 */
	public static String APPNAME = "WallpaperBox";
	public static final int SWIPE_MIN_DISTANCE = 100;//手势左右有效距离
	public static final int SWIPE_MAX_OFF_PATH = 250;//手势上下有效距离
	public static final int SWIPE_THRESHOLD_VELOCITY = 200;//绘图控制手势每页移动的距离
	public static final int APP_STATUS_LAUNCHER = 1;//更新当前状态
	public static final int APP_STATUS_SEARCH = 2;
	public static final int APP_STATUS_FAVORITE = 3;
	public static final int APP_STATUS_HISTORY = 4;
	public static final int APP_STATUS_CATEGORY = 5;
	/**
	 * Set in onCreate to true only when the log_status resource equals "1".
	 */
	public static boolean is_log = false;
	public static final int VIEW_PAGE_SIZE = 4;//显示页面大小
    /**
     * Both stay 0 until initClientWH runs in onCreate and sets 320x480 or 480x720.
     */
    public static int DW = 0;
    public static int DH = 0;
    private ArrayList<String> localPhotos = null;//本地查看图片列表
    /**
     * Vector synchronizes each call, so the list can be touched from the pool threads below.
     */
    public static final Vector<String> runUrls = new Vector<String>();
    /**
     * Keys are the URLs produced by currURL(page).
     */
    public static final HashMap<String, ArrayList<DalvonixWallpaper>> cache = new HashMap<String, ArrayList<DalvonixWallpaper>>();//图片Bean列表信息缓存
    public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();//图片Bean总页数缓存
    public static final ArrayList<String> categoryTag = new ArrayList<String>();//第一级目录list
    public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();//第二级目录list
    private DalvonixProp prop;//客户端移动应用配置参数
    /**
     * Core and maximum size are both 10 and the queue is unbounded, so at most 10 tasks run at
     * once and the rest wait. The 3-second keep-alive applies only to threads above the core size,
     * so it has no effect here.
     */
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,TimeUnit.SECONDS,new LinkedBlockingQueue());
    private int status;
    private String search_key;//搜索关键字
    private String urlType;//图片URL类型字符串
    public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
    public static String AGENT;
    public static String WE_NEED;
    @Override
    public void onCreate() {
    	super.onCreate();
    	db = new DBOperate(this);
        // Runs before AGENT is built, because AGENT embeds DW and DH.
        initClientWH();
    	// The device ID goes into both AGENT and the deviceid parameter of WE_NEED.
    	TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
	    String deviceid = mTelephonyMgr.getDeviceId(); 
	    // Stays null if the package lookup fails, and is then appended as the text "null".
	    String version=null;
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			version =info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
	        AWLog.e("ini System err :"+e.getMessage());
		}
	    CACHE_PATH = getCacheDir().getAbsolutePath();
	    APPNAME = getString(R.string.app);
	    // Removes spaces before APPNAME goes into AGENT and the app parameter; for example,
	    // "Abstract HZ Wallpapers" becomes "AbstractHZWallpapers".
	    while(APPNAME.indexOf(" ")>0){
	       APPNAME = APPNAME.replace(" ", "");
	    }
	    String appid = getPackageName();
	    String os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK+"_"+android.os.Build.VERSION.RELEASE;
	    int ww = this.getWallpaperDesiredMinimumWidth();
	    int wh = this.getWallpaperDesiredMinimumHeight();
        // Produces 4P_<APPNAME>A/<version>(Android <release>; <model> <sdk>; <deviceid>;
        // <DW>x<DH>; <ww>x<wh>; <language>).
        StringBuffer sb =new StringBuffer();
        sb.append("4P_").append(APPNAME).append("A/")
        .append(version);	        
        sb.append("(").append("Android").append(" ")
        .append(android.os.Build.VERSION.RELEASE).append("; ");
        sb.append(android.os.Build.MODEL).append(" ")
        .append(android.os.Build.VERSION.SDK).append("; ");
        sb.append(deviceid).append("; ");
        sb.append(DW).append("x").append(DH).append("; ");
        sb.append(ww).append("x").append(wh).append("; ");
        sb.append(Locale.getDefault().getLanguage()).append(")");
        AGENT = sb.toString();
        // The agent and os values are URL-encoded because they contain spaces, semicolons and
        // parentheses.
        StringBuffer sUrl =new StringBuffer();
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
        is_log = getString(R.string.log_status).equals("1");
    }
    private static final String search_url = "http://search.wallpaper-service.example/pics_all_pageA.php?";//图片搜索接口URL(当前状态==APP_STATUS_SEARCH)
    /**
     * In search status, it builds a query with the URL-encoded key, the page and per=4. Otherwise
     * it concatenates currUrl, urlType, "/page_" and the page; for example, currUrl "X/", urlType
     * "latest" and page 2 give "X/latest/page_2".
     */
    public String currURL(int page){
        String url = "";
        if(getStatus()==APP_STATUS_SEARCH){
	        StringBuffer sb = new StringBuffer();
	        sb.append(search_url)
	          .append("q=").append(URLEncoder.encode(search_key))
	          .append("&page=").append(page)
	          .append("&per=").append(VIEW_PAGE_SIZE);
	        url=sb.toString();
        }else{
            url = currUrl+urlType+"/page_"+page;
        }
    	return url;
    }
    /**
     * Returns the cached list even when it is empty, whereas getCacheData treats an empty list as
     * null.
     */
    public ArrayList<DalvonixWallpaper> currData(int page){
    	return  (DalvonixApp.cache.containsKey(currURL(page))?
    			DalvonixApp.cache.get(currURL(page)):null);
    }
    /**
     * Pages start at 1 and hold VIEW_PAGE_SIZE items. With 10 photos, page 1 is items 0–3 and page
     * 3 is items 8–9. page must be at least 1; a page past the last gives an empty list. The result
     * is a view backed by localPhotos.
     */
    public List<String> createCurrPageData(int page){
    	return  localPhotos.subList(((page-1)*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(page-1)*VIEW_PAGE_SIZE),(page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*VIEW_PAGE_SIZE));
    }
    /**
     * Only when both dimensions are under 500 does the 320x480 target apply; a 480x800 display
     * gets 480x720 because its height is at least 500.
     */
    private void initClientWH(){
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
	/**
	 * Returns the cached list only if it exists and has at least one item; a missing key, a null
	 * entry or an empty list all give null.
	 */
	public ArrayList<DalvonixWallpaper> getCacheData(int page){
		String url = currURL(page);
		ArrayList<DalvonixWallpaper> beans = null;
		if(DalvonixApp.cache.containsKey(url)){
		  beans = DalvonixApp.cache.get(url);
		  if(beans!=null&&beans.size()>0){
			  return beans;
		  }
		}
		return null;
	}
	public String getSearch_key() {
		return search_key;
	}
	public void setSearch_key(String searchKey) {
		search_key = searchKey;
	}
}
