/*
 * Holds process-wide state as an Application subclass. onCreate fills the static screen sizes and
 * the version, device id, OS and user-agent strings once per process, and other screens read them
 * directly. Browsing state (status, base URL and URL type), set through setters, decides what
 * currURL builds. That URL is the key into the static cache of picture lists read by currData and
 * getCacheData. It also keeps the local photo list paged by createCurrPageData, a shared database
 * helper, a ten-thread pool and plain text fields for recommended and shared apps.
 */
package com.dalvonix.christmasfatherpics;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.christmasfatherpics.data.DalvonixCategory;
import com.dalvonix.christmasfatherpics.data.WallpaperBean;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
    /**
     * Status codes for getStatus; only APP_STATUS_SEARCH changes how currURL builds its address.
     */
    public final static int                 APP_STATUS_LAUNCHER     = 1;
    public final static int                 APP_STATUS_SEARCH       = 2;
    public final static int                 APP_STATUS_FAVORITE     = 3;
    public final static int                 APP_STATUS_HISTORY      = 4;
    public final static int                 APP_STATUS_CATEGORY     = 5;
    public final static int                 PAGE_UNM                = 8;
    public final static int                 HIDE_PROCESS            = 7;
    /**
     * Target picture size chosen by initClientWH from the display, either 320x480 or 480x720; DH
     * also sets the full-picture size requested in DataCenter.
     */
    public static int                       DW;
    public static int                       DH;
    /**
     * Event codes; several reuse numbers from the status codes above (SHOW_IMAGE and
     * APP_STATUS_CATEGORY are both 5, WILL_SHOW_VIEW and APP_STATUS_LAUNCHER are both 1), so a
     * bare number does not say which group it belongs to.
     */
    public static final int                 SHOW_IMAGE              = 5;
    public static final int                 START_LOAD_IMAGE        = 4;
    public static final int                 SHOW_LIST               = 3;
    public static final int                 SHOW_PROCESS            = 6;
    public static final int                 WILL_DOWNLOAD_IMAGE     = 2;
    public static final int                 WILL_SHOW_VIEW          = 1;
    public static final int                 DOWNLOAD_IMAGE          = 10;
    public static final int                 IMAGE_LOADING           = 13;
    public static final int                 NO_DATA                 = 11;
    public static final int                 HIDE_DIALOG             = 12;
    public static final int                 CHANGE_ONE              = 14;
    public static final int                 LOAD_MORE               = 15;
    public static final int                 WILL_LOAD_LIST          = 16;
    public static final int                 SWIPE_MIN_DISTANCE      = 100;
    public static final int                 SWIPE_MAX_OFF_PATH      = 250;
    public static final int                 SWIPE_THRESHOLD_VELOCITY= 200;
    
    private void initClientWH() {
        WindowManager wm = (WindowManager) this.getSystemService("window");
        Display d = wm.getDefaultDisplay(); // 获取屏幕信息
        // The small size is used only when both sides are under 500 pixels: a 320x480 display
        // gives 320x480, while 480x800 fails the height test and gives 480x720.
        if (d.getHeight() < 500&&d.getWidth()<500) {
        	DW = 320;
            DH = 480;
		}else {
			DW = 480;
            DH = 720;
		}
    }

    public static String     VERSION;

    public static String     DEVICEID;

    public static String     AGENT;
    public static String     APPID;
    public static String     OS;
    public static String     CACHE_PATH = "";
    public static String     APPNAME    = "WallpaperBox";
    

    /**
     * Keyed by the full page URL from currURL, so each page of each list or search is cached
     * separately; it is a plain HashMap with no locking of its own.
     */
    public static final HashMap<String, ArrayList<WallpaperBean>> cache         = new HashMap<String, ArrayList<WallpaperBean>>();
    public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
    
    public static final HashMap<String, Integer> pageCache      = new HashMap<String, Integer>();
    /**
     * Core and maximum size are both 10 and the queue is unbounded, so at most 10 tasks run at
     * once and the rest wait. Since core threads do not time out by default, the 3-second
     * keep-alive has no effect.
     */
    public ThreadPoolExecutor                               tpe            = new ThreadPoolExecutor(10,
    		                                                                                10,
                                                                            3,
                                                                            TimeUnit.SECONDS,
                                                                            new LinkedBlockingQueue());
    /**
     * Photos per page for createCurrPageData; the search URL asks for the same count with a
     * literal 4.
     */
    public static final int                 VIEW_PAGE_SIZE = 4;
    private String                          search_url     ="http://search.picsvendor.example/search_pics_page.php?";
    public ArrayList<String>                categoryTag;
    public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
    private ArrayList<String> localPhotos;
    private String recommend_app;
    private String recommend_app_version;
    private String recommend_app_icon;
    private String recommend_app_title;
    private String recommend_app_description;
    private String share_app;
    private String share_app_title;
    private String share_app_description;
    private String share_picture_title;
    private String share_picture_description;
    
    private String currUrl;
    private boolean isAdsense;
    private int status;
    private String urlType;
    @Override
    public void onCreate() {
        super.onCreate();
        db=new DBOperate(this);
        // Must run before AGENT is built below, since the agent embeds DW and DH.
        initClientWH();
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        DEVICEID = mTelephonyMgr.getDeviceId();
        try {   
        	PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);   
        	VERSION = info.versionName;   
        	}catch (PackageManager.NameNotFoundException e) {   
        		AWLog.e("ini System err :"+e.getMessage());   
        		}
        CACHE_PATH = this.getCacheDir().getAbsolutePath();
        APPNAME = this.getString(R.string.app);
        //去掉空格
        while (APPNAME.indexOf(" ")>0) {
			APPNAME = APPNAME.replace(" ", "");
		}
        APPID = this.getPackageName();
        OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
        int ww = this.getWallpaperDesiredMinimumWidth();
        int wh = this.getWallpaperDesiredMinimumHeight();
        // The agent has the form 4P_ + APPNAME + A/ + VERSION, followed in parentheses by the
        // Android release, model and SDK, device id, DW x DH, desired wallpaper size and language.
        // On a small display the fourth slot reads 320x480.
        StringBuffer sb = new StringBuffer();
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
     * Builds the address for page number view of the current list. In search mode it uses the
     * URL-encoded search box text, the page number and 4 per page. Otherwise it joins currUrl +
     * urlType + /page_ + view, so base B, type T and page 2 give B + T + /page_2, and any
     * separator between base and type must already be in one of them.
     */
    public String currURL(int view) {
        String url ;
        if (getStatus() == APP_STATUS_SEARCH) {
            StringBuffer sb = new StringBuffer();
            sb.append(search_url);
            sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
            sb.append("&page=").append(view);
            sb.append("&per=4");
            return sb.toString();
        }else{
        	url=getCurrUrl()+getUrlType() + "/page_" + view;
        	
        }
        
        return url;
    }
    
    /**
     * Returns whatever is stored for the page URL, which may be an empty list, because unlike
     * getCacheData it does not treat an empty list as absent. In search mode the URL is rebuilt
     * from the search box on each call.
     */
    public ArrayList<WallpaperBean> currData(int view) {
    	if (cache.containsKey(currURL(view))) {
			return cache.get(currURL(view));
		}else {
			return null;
		}
    	}
    
    /**
     * Pages are 1-based: with 10 photos page 2 gives indexes 4 to 8 and page 3 gives 8 to 10. The
     * result is a view over localPhotos, and pagei below 1 throws
     * IndexOutOfBoundsException, while a page past the end is empty.
     */
    public List<String> createCurrPageData(int pagei){
    	// setLocalPhotos must have been called first; both bounds are clamped to the list size.
    	List<String> buffer = localPhotos.subList((pagei-1) * VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(pagei-1) * VIEW_PAGE_SIZE, pagei * VIEW_PAGE_SIZE >localPhotos.size()?localPhotos.size():pagei*VIEW_PAGE_SIZE);
    	return buffer;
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

	/**
	 * Same lookup as currData, but an empty or null stored list also gives null, so null covers
	 * both uncached and empty pages.
	 */
	public ArrayList<WallpaperBean> getCacheData(int view){
		String currUrl = currURL(view);
		ArrayList<WallpaperBean> currData=null;
		if (cache.containsKey(currUrl)) {
			ArrayList<WallpaperBean> temp = cache.get(currUrl);
			if (temp!=null && temp.size()>0) {
				currData=temp;
			}
		}
		return currData;
	}
	public int getStatus() {
		return status;
	}
	/**
	 * Setting APP_STATUS_SEARCH makes currURL ignore currUrl and urlType.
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
	 * Stores the reference, so later changes to the caller's list show up in createCurrPageData.
	 */
	public void setLocalPhotos(ArrayList<String> localPhotos) {
		this.localPhotos = localPhotos;
	}
	/**
	 * Created in onCreate; setDb replaces it for every later getDb caller.
	 */
	private DBOperate db ;
	public DBOperate getDb() {
		return db;
	}
	public void setDb(DBOperate db) {
		this.db = db;
	}
	

}
