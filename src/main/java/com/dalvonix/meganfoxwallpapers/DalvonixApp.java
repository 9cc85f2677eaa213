/*
 * Holds process-wide state: static device and version fields, a static page cache keyed by URL, a
 * shared thread pool, the database and the current browse mode. onCreate fills the statics in a
 * fixed order, and the screen class must be set first because the agent string built at the end
 * embeds DW and DH. currURL builds a page's URL from the status and either the search text or
 * currUrl plus urlType, and currData and getCacheData look that URL up in cache. Local photos are
 * paged separately, four per page, by createCurrPageData.
 */
package com.dalvonix.meganfoxwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.meganfoxwallpapers.data.DalvonixCategory;
import com.dalvonix.meganfoxwallpapers.data.WallpaperBean;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {
	 /**
	  * Static, so entries outlive any activity; keys are page URLs as built by currURL, so cached
	  * data is found only while status, currUrl and urlType match the values used when it was
	  * stored.
	  */
	 public static final HashMap<String,ArrayList<WallpaperBean>> cache 
	 									= new HashMap<String,ArrayList<WallpaperBean>>();
	 public static final HashMap<String,Integer> pageCache
	 									= new HashMap<String,Integer>();
	
	 public ArrayList<String> categoryTag;
	 public ArrayList<ArrayList<DalvonixCategory>> categoryChild ;
	 
	 /**
	  * Empty until onCreate sets it to the app's internal cache directory.
	  */
	 public static String CACHE_PATH ="";
	 /**
	  * Replaced in onCreate by the app string resource with spaces removed, so "Love Quotes"
	  * becomes "LoveQuotes".
	  */
	 public static String APPNAME = "WallpaperBox";
	 /**
	  * Set by initClientWH to either 320 by 480 or 480 by 720, never to the real display size.
	  */
	 public static int DW ;
	 public static int DH;
	 public static String VERSION ;	 
	 public static String AGENT ;
	 public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
	 public static String DEVICEID;
	 public static String APPID;	 
	 public static String OS;	
	 
	 /**
	  * Distinct codes from 1 to 16, with 9 not assigned; nothing in this class reads them.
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
	 
	 /**
	  * Values for status; only APP_STATUS_SEARCH changes behavior here, in currURL, and every
	  * other value builds the browse URL.
	  */
	 public static final int APP_STATUS_LAUNCHER = 1;
	 public static final int APP_STATUS_SEARCH = 2;
	 public static final int APP_STATUS_FAVORITE = 3;
	 public static final int APP_STATUS_HISTORY = 4;
	 public static final int APP_STATUS_CATEGORY = 5;
	 
	 /**
	  * Starts at 0, which matches none of the APP_STATUS values and so takes the browse branch of
	  * currURL.
	  */
	 private int status ;
	 
	 /**
	  * currURL appends q, page and per directly, so this base must end with ? or &.
	  */
	 private String search_url = "http://search.wallpapers.example/search_pics_page.php?";
	 private String currUrl;
	 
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
	 
	 private boolean isAdsense = false;
	 
	 /**
	  * Neither currURL nor createCurrPageData reads this constant, since both use a literal 4, so
	  * changing it alone does not change the page size.
	  */
	 public static final int       VIEW_PAGE_SIZE = 4;
	 /**
	  * Null until setLocalPhotos is called, and createCurrPageData needs it set.
	  */
	 private ArrayList<String> localPhotos;
	 
	 /**
	  * Ten core and ten maximum threads with an unbounded queue, so at most ten tasks run at once
	  * and the rest wait; the 3-second keep-alive only affects threads beyond the core count, so
	  * here it never applies.
	  */
	 public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10 ,
				   10,
				   3,
				   TimeUnit.SECONDS,
				   new LinkedBlockingQueue());
	 private DBOperate db;
	 
	 private String urlType;
	 public static final int SWIPE_MIN_DISTANCE = 100;
	 public static final int SWIPE_THRESHOLD_VELOCITY = 200;
	 public static final int SWIPE_MAX_OFF_PATH = 250;
    
    @Override
    public void onCreate() {
            super.onCreate();
            //加载数据库
            setDb(new DBOperate(this));
            // Must run before the agent string below, which embeds DW and DH.
            initClientWH();
            
            TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
            DEVICEID = mTelephonyMgr.getDeviceId();
            
            try {
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				VERSION = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("ini System err :"+e.getMessage());
			}
			
            CACHE_PATH = this.getCacheDir().getAbsolutePath();
            APPNAME = getString(R.string.app);
            
            while(APPNAME.indexOf(" ") > 0){
        		APPNAME = APPNAME.replace(" ", "");
        	}
            
            APPID =  getPackageName();
            
            OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.VERSION.RELEASE;	
                        
            // The system's preferred wallpaper size, which is also embedded in AGENT.
            int ww = getWallpaperDesiredMinimumWidth();
            int wh = getWallpaperDesiredMinimumHeight();
            
			StringBuffer sb = new StringBuffer();
			// Yields 4P_<name>A/<version>(Android <release>; <model> <sdk>; <device id>;
			// <DW>x<DH>; <wallpaper w>x<h>; <language>).
			sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
			sb.append("(").append("Android").append(" ").append(android.os.Build.VERSION.RELEASE).append("; ");
			sb.append(android.os.Build.MODEL).append(" ").append(android.os.Build.VERSION.SDK).append("; ");
			sb.append(DEVICEID).append("; ");
			sb.append(DW).append("x").append(DH).append("; ");
			sb.append(ww).append("x").append(wh).append("; ");
			sb.append(java.util.Locale.getDefault().getLanguage()).append(")");
			AGENT = sb.toString();
			
            
    }
    
    /**
     * 获取当前页的URL
     * @param page
     * @return url
     */
    public String currURL(int page){
   	 String url;
   	 // In search mode the query comes from the search box text, URL-encoded, and per=4 matches
   	 // four items per page.
   	 if(getStatus() == APP_STATUS_SEARCH){
   		 StringBuffer sb = new StringBuffer();
   		 sb.append(search_url);
   		 sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
   		 sb.append("&page=").append(page);
   		 sb.append("&per=4");
   		 url = sb.toString();
   	 }else{
   		 // In browse mode, currUrl "base/" with urlType "new" and page 2 gives "base/new/page_2";
   		 // no separator is added before urlType.
   		 url = getCurrUrl()+getUrlType() + "/page_"+page;
   	 }
   	 return url;
    }
    
    /**
     * 获取当前页缓存的图片，以便展示
     * @param page
     * @return
     */
    public ArrayList<WallpaperBean> currData(int page){
    	// Unlike getCacheData, an empty cached list is returned as it is; null means the URL was
    	// never cached or was stored as null.
    	return (cache.containsKey(currURL(page))?cache.get(currURL(page)):null);
	}
    
    /**
     * 对每次展示的本地图片进行分页
     * @param page
     * @return
     */
    public List<String> createCurrPageData(int page){
    	 // page is 1-based: with 10 photos, page 3 gives indices 8 to 10; page 0 throws, and a
    	 // start past the end gives an empty list.
    	 return localPhotos.subList((page-1)*4>localPhotos.size()?localPhotos.size():(page-1)*4, 4*page>localPhotos.size()?localPhotos.size():4*page);
    }
    

    private void initClientWH(){
    	WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    	Display d = wm.getDefaultDisplay();
    	// The small size is chosen only when both sides are under 500 pixels, so a 480 by 800
    	// display gets 480 by 720.
    	if(d.getHeight() < 500 && d.getWidth()<500){
    		DW = 320;
			DH = 480;
    	}else{
    		DW = 480;
			DH = 720; 
    	}
    }


    /**根据页码获取缓存的数据
     * @param page
     * @return
     */
    public ArrayList<WallpaperBean> getCacheData(int page){
    	String url = currURL(page);
    	if(cache.containsKey(url)){
   			ArrayList<WallpaperBean> beans = cache.get(url);
    		// An empty cached list counts as a miss, so callers treat it the same as an uncached
    		// page.
    		return (beans != null && beans.size()>0?beans:null);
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
