/*
 * Holds process-wide state for the app. onCreate opens the photo database, picks a screen-size
 * bucket, reads device and package details, and builds the AGENT user-agent string from them.
 * Browsing state (status, currUrl, urlType) decides the page URL that currURL builds, and that URL
 * is the key into the static cache map read by currData and getCacheData. Setting the state before
 * asking for a page therefore selects which cached list comes back. Local photos are paged four at
 * a time by createCurrPageData, and a fixed pool of ten threads is exposed for background work.
 */
package com.dalvonix.funnyanimewallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.funnyanimewallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimewallpapers.data.WallpaperBean;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application{
    /**
     * Integer codes. Every code declared in this class (1 to 8 and 10 to 16) has its own value, so
     * any one can be told apart from the rest.
     */
    public final static int DOWNLOAD_IMAGE=10;
    public final static int NO_DATA=11;
    public final static int HIDE_DIALOG=12;
    public final static int IMAGE_LOADING=13;
    public final static int CHANGE_ONE=14;
    public final static int LOAD_MORE=15;
    public final static int WILL_LOAD_LIST=16;
    /**show image*/
    public final static int SHOW_IMAGE=5;
    
    /**
     * Set by initClientWH to one of two fixed sizes, 320x480 or 480x720, not to the display's real
     * size.
     */
    public static int DW;
    public static int DH;
    
    /**
     * Keyed by the full page URL that currURL builds. This is a plain HashMap with no locking of
     * its own.
     */
    public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
    public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
    
    /**
     * Empty until onCreate sets it to the app's cache directory.
     */
    public static String CACHE_PATH="";
    
    /**
     * onCreate replaces this default with the app string resource, with its spaces removed.
     */
    public static String APPNAME="WallpaperBox";
    
    private String currUrl;
    private String urlType;
    /**
     * Items per page, used both for the search per= parameter and for local photo paging.
     */
    public final static int  VIEW_PAGE_SIZE = 4;
    public final static String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

    public static String AGENT ;
    
    private ArrayList<String> localPhotos;
    
    /**
     * Ends in "?", so currURL appends "q=" directly.
     */
    private String search_url = "http://search.wallpapers.example/search_pics_page.php?" ;
    
    private String share_app ;
    private String share_app_description ;
    private String share_app_title ;
    
    private String share_picture_title ;
    private String share_picture_description ;
    
    private String recommend_app ;
    private String recommend_app_version;
    private String recommend_app_icon;
    private String recommend_app_title;
    private String recommend_app_description;
    
    private boolean isAdsense ;
    
    public final static int SHOW_LIST=3;
    public final static int START_LOAD_IMAGE=4;
    
    public  final static int WILL_DOWNLOAD_IMAGE=2;
    public  final static int WILL_SHOW_VIEW=1;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_MIN_DISTANCE = 100;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public final static int  SHOW_PROCESS = 6;
    public final static int  HIDE_PROCESS = 7;
    public final static int  PAGE_UNM =8;
    public static String DEVICEID ;
    public static String VERSION;
    public static String OS;
    /**
     * Values stored in status; in this class only APP_STATUS_SEARCH changes how currURL builds its
     * URL.
     */
    public final static int APP_STATUS_LAUNCHER=1;
    public final static int APP_STATUS_SEARCH=2;
    public final static int APP_STATUS_FAVORITE=3;
    public final static int APP_STATUS_HISTORY=4;
    public final static int APP_STATUS_CATEGORY=5;
    public static String APPID;
    
    private DBOperate db;
    
    private int status;
    
    public ArrayList<String> categoryTag;
    public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
    /**
     * Core and maximum size are both 10, and the queue is unbounded, so tasks beyond ten wait in
     * the queue instead of being rejected. The 3-second keep-alive does not retire core threads by
     * default.
     */
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,
        new LinkedBlockingQueue<Runnable>());
    @Override
    public void onCreate() {
        super.onCreate();
        setDb(new DBOperate(this));
        // Must run before AGENT is built below, because AGENT embeds DW and DH.
        initClientWH();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        DEVICEID = tm.getDeviceId();
        try {
            PackageInfo pinfo =
                getPackageManager().getPackageInfo(getPackageName(),
                    0);
            // If the package lookup fails, VERSION stays null and AGENT contains the text "null".
            VERSION =pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AWLog.e("ini System err :" + e.getMessage());
        }
        CACHE_PATH = getCacheDir().getAbsolutePath();
        APPNAME = getString(R.string.app);
        // Strips spaces from the name, for example "Funny Pets" becomes "FunnyPets".
        while (DalvonixApp.APPNAME.indexOf(" ") > 0) {
            DalvonixApp.APPNAME = DalvonixApp.APPNAME.replace(" ", "");
        }
        APPID = getPackageName();
        // Built as MODEL_SDK_RELEASE, for example "Pixel_30_11".
        OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
            + android.os.Build.VERSION.RELEASE;
        int desired_width = getWallpaperDesiredMinimumWidth();
        int desired_height = getWallpaperDesiredMinimumHeight();
        // The result has the form "4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>;
        // <deviceid>; 480x720; <desired w>x<desired h>; en)".
        StringBuffer w_ua = new StringBuffer();
        w_ua.append("4P_").append(APPNAME).append("A/").append(DalvonixApp.VERSION);
        w_ua.append("(");
        w_ua.append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
        w_ua.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
        w_ua.append(DEVICEID).append("; ");
        w_ua.append(DalvonixApp.DW).append("x").append(DalvonixApp.DH).append("; ");
        w_ua.append(desired_width).append("x").append(desired_height).append("; ");
        w_ua.append(Locale.getDefault().getLanguage()).append(")");
        AGENT = w_ua.toString();
    }
    
    /**
     * In search mode, returns the search URL with the encoded text from the search box. Otherwise
     * returns currUrl + urlType + "/page_" + page, so page 3 ends in "/page_3".
     */
    public String currURL(int page){
        String u ;
        if(getStatus()==APP_STATUS_SEARCH){
            StringBuffer url = new StringBuffer();
            url.append(search_url);
            // Reads the static searchtext field of WallpapersBoxActivity, which must already be
            // set. For example, page 2 with the text "cute cat" gives
            // "...?q=cute%20cat&page=2&per=4".
            url.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
            url.append("&page=").append(page);
            url.append("&per="+VIEW_PAGE_SIZE);
            u = url.toString();
        }else{
            // currUrl and urlType must be set first, otherwise the URL contains "null".
            u = getCurrUrl()+ getUrlType()+"/page_"+page;
        }
        return u;
    }
    public ArrayList<WallpaperBean> currData(int page){
        // Returns null only when no entry exists; an empty list that is stored is returned as it
        // is.
        return cache.containsKey(currURL(page))?cache.get(currURL(page)):null;
    }
    /**
     * local photos of the given page
     * @param page
     * @return
     */
    public List<String> createCurrPageData(int page){
        // Both bounds are clamped to the list size. With 10 photos, page 3 returns items 8 to 9,
        // and page 4 returns an empty list. page must be at least 1, and localPhotos must have
        // been set. The result is a view backed by localPhotos.
        return localPhotos.subList((page-1)*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(page-1)*VIEW_PAGE_SIZE, (page*VIEW_PAGE_SIZE)>localPhotos.size()?localPhotos.size():(page*VIEW_PAGE_SIZE));
    }
    private void initClientWH() {
        // set device width
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Picks the small bucket only when both sides are under 500. For example, a 480x800
        // display has a height of 800, so it gets 480x720.
        if (display.getHeight() < 500 && display.getWidth() < 500) {
            DalvonixApp.DW = 320;
            DalvonixApp.DH = 480;
        } else {
            DalvonixApp.DW = 480;
            DalvonixApp.DH = 720;
        }
    }
    
    public ArrayList<WallpaperBean> getCacheData(int page){
        String url = currURL(page);
        ArrayList<WallpaperBean> list = null;
        if(cache.containsKey(url)){
            list = cache.get(url);
            // An empty stored list is reported as null, so callers treat it the same as a page
            // that is not cached.
            if(null==list||list.size()<=0){
                list = null; 
            }
        }
        return list;
    }
    public String getRecommend_app() {
        return recommend_app;
    }

    public void setRecommend_app(String recommendApp) {
        recommend_app = recommendApp;
    }

    
    

    public String getRecommend_app_version() {
        return recommend_app_version;
    }

    public void setRecommend_app_version(String recommendAppVersion) {
        recommend_app_version = recommendAppVersion;
    }

    public String getRecommend_app_icon() {
        return recommend_app_icon;
    }

    public void setRecommend_app_icon(String recommendAppIcon) {
        recommend_app_icon = recommendAppIcon;
    }

    public String getRecommend_app_title() {
        return recommend_app_title;
    }

    public void setRecommend_app_title(String recommendAppTitle) {
        recommend_app_title = recommendAppTitle;
    }

    public String getRecommend_app_description() {
        return recommend_app_description;
    }

    public void setRecommend_app_description(String recommendAppDescription) {
        recommend_app_description = recommendAppDescription;
    }

    public String getShare_app() {
        return share_app;
    }

    public void setShare_app(String share) {
        this.share_app = share;
    }

    public String getShare_app_description() {
        return share_app_description;
    }

    public void setShare_app_description(String shareDescription) {
        this.share_app_description = shareDescription;
    }

    public String getShare_app_title() {
        return share_app_title;
    }

    public void setShare_app_title(String shareTitle) {
        this.share_app_title = shareTitle;
    }

    public String getShare_picture_title() {
        return share_picture_title;
    }

    public void setShare_picture_title(String sharePictureTitle) {
        this.share_picture_title = sharePictureTitle;
    }

    public String getShare_picture_description() {
        return share_picture_description;
    }

    public void setShare_picture_description(String sharePictureDescription) {
        this.share_picture_description = sharePictureDescription;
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
     * currURL reads currUrl, urlType and status, so changing any of them changes which cache key
     * later page lookups use.
     */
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

    /**
     * Stores the reference as given; createCurrPageData pages over this list.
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
