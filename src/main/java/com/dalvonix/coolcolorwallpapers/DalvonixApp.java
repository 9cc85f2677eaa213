/*
 * Application object holding process-wide state for the wallpaper screens: device and build
 * details gathered once in onCreate, the current browsing status, base URL and type, a static
 * cache of wallpaper lists keyed by request URL, a local photo list paged in fixed-size slices,
 * recommendation and sharing texts, and the DBOperate instance. currURL builds the request URL for
 * a page, and currData and getCacheData look up that exact string in the cache, so status, base
 * URL and type must be set before either is used. A fixed pool of ten threads is exposed for
 * background work.
 */
package com.dalvonix.coolcolorwallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.coolcolorwallpapers.data.DalvonixCategory;
import com.dalvonix.coolcolorwallpapers.data.WallpaperBean;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;


public class DalvonixApp extends Application {

    /**
     * VERSION, DEVICEID, AGENT, OS and APPID are filled in onCreate and stay null until then.
     */
    public static String              VERSION;
    public static String              DEVICEID;
    public static String              AGENT;
    public static String              CACHE_PATH        = "";
    public static String              OS;
    /**
     * Only a default until onCreate replaces it with the app string resource with spaces removed.
     */
    public static String              APPNAME           = "WallpaperBox";
    public static String              APPID;
    public static final String        FEEDBACK_KEY      = "YOUR_FEEDBACK_KEY";

    /**
     * Values for setStatus; currURL checks only APP_STATUS_SEARCH, and every other status takes
     * the base-URL path.
     */
    public static final int           APP_STATUS_LAUNCHER  = 1;

    public static final int           APP_STATUS_SEARCH  = 2;

    public static final int           APP_STATUS_FAVORITE  = 3;
    
    public static final int           APP_STATUS_HISTORY  = 4;

    public static final int           APP_STATUS_CATEGORY  = 5;

    /**
     * These codes are distinct from each other but reuse the numbers of the APP_STATUS values, so
     * the two sets cannot be told apart by value.
     */
    public static final int           WILL_SHOW_VIEW    = 1;

    public static final int           WILL_DOWNLOAD_IMAGE = 2;

    public static final int           SHOW_LIST         = 3;

    public static final int           START_LOAD_IMAGE  = 4;

    public static final int           SHOW_IMAGE        = 5;

    public static final int           SHOW_PROCESS      = 6;

    public static final int           HIDE_PROCESS      = 7;

    public static final int           PAGE_UNM          = 8;

    public static final int           DOWNLOAD_IMAGE    = 10;

    public static final int           NO_DATA           = 11;

    public static final int           HIDE_DIALOG       = 12;

    public static final int           IMAGE_LOADING     = 13;

    public static final int           CHANGE_ONE        = 14;

    public static final int           LOAD_MORE         = 15;

    public static final int           WILL_LOAD_LIST    = 16;

    /**
     * One page size shared by search requests, sent as per, and by the local slices of
     * createCurrPageData.
     */
    public static final int           VIEW_PAGE_SIZE    = 4;

    public static final int           SWIPE_MIN_DISTANCE = 100;

    public static final int           SWIPE_MAX_OFF_PATH = 250;

    public static final int           SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * Set by initClientWH before AGENT is built; 0 until onCreate runs.
     */
    public static int                 DW                = 0;

    public static int                 DH                = 0;

    /**
     * Core and maximum size are both 10 and the queue is unbounded, so at most ten tasks run at
     * once and the rest wait; the 3-second keep-alive affects only threads above the core size, of
     * which there are none.
     */
    public ThreadPoolExecutor         tpe               = new ThreadPoolExecutor(10, 10, 3,
                                                                TimeUnit.SECONDS,
                                                                new LinkedBlockingQueue<Runnable>());

    private String                    search_url        = "http://search.wallpapers.example/search_pics_page.php?";

    /**
     * Keys are the exact strings from currURL, so a lookup hits only when status, base URL, type
     * and page all match the request that filled the entry.
     */
    public static final HashMap<String, ArrayList<WallpaperBean>> cache             = new HashMap<String, ArrayList<WallpaperBean>>();

    public static final HashMap<String, Integer>                  pageCache        = new HashMap<String, Integer>();

    private ArrayList<String >        localPhotos       = null;

    private String                    recommend_app;

    private String                    recommend_app_version;

    private String                    recommend_app_icon;

    private String                    recommend_app_title;

    private String                    recommend_app_description;

    private String                    share_app;

    private String                    share_app_description;

    private String                    share_app_title;

    private String                    share_picture_title;

    private String                    share_picture_description;

    public ArrayList<String>          categoryTag;

    public ArrayList<ArrayList<DalvonixCategory>> categoryChild;

    private boolean                   isAdsense;

    private int                       status;

    private String                    currUrl;

    private String                    urlType;

    private DBOperate                 db;

    /**
     * In search mode the query text is read from the static WallpapersBoxActivity.searchtext view,
     * which must exist by then. Otherwise the parts are joined as they stand: base URL base/, type
     * red and page 2 give base/red/page_2, with no slash added after the base.
     */
    public String currURL(int nextPage) {

        String requestUrl = "";
        
        if (getStatus() == APP_STATUS_SEARCH) {
            StringBuffer sb = new StringBuffer();
            sb.append(search_url);
            // Uri.encode escapes the query text, e.g. snow man becomes snow%20man.
            sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
            sb.append("&page=").append(nextPage);
            sb.append("&per=").append(VIEW_PAGE_SIZE);
            requestUrl = sb.toString();

        } else {
            requestUrl = getCurrUrl() + getUrlType() + "/" + "page_" + nextPage;
        }

        return requestUrl;
    }

    /**
     * Unlike getCacheData, a cached empty list is returned as is; null means the URL has no entry
     * or maps to null.
     */
    public ArrayList<WallpaperBean> currData(int nextPage) {
        ArrayList<WallpaperBean> result = null;

        if (cache.containsKey(currURL(nextPage))) {
            result = cache.get(currURL(nextPage));
        }

        return result;
    }
    
    
    /**
     * Pages are 1-based. With 10 photos, page 1 is [0,4) and page 3 is [8,10). page must be >= 1,
     * or subList throws; a page past the end is empty. The result is a view backed by localPhotos.
     */
    public List<String> createCurrPageData(int page){
        List<String > result = null;
        result = localPhotos.subList((page -1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page -1) * VIEW_PAGE_SIZE, (page *VIEW_PAGE_SIZE) > localPhotos.size() ? localPhotos.size():page * VIEW_PAGE_SIZE  );
        return result;
    }
    
    
    /**
     * The database is set up first, and initClientWH must run before AGENT is assembled because
     * AGENT embeds DW and DH.
     */
    public void onCreate() {
        super.onCreate();
        this.setDb(new DBOperate(this));
        initClientWH();



        TelephonyManager mTelephonyMgr = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null, and that then appears as the text null inside AGENT.
        DEVICEID = mTelephonyMgr.getDeviceId();

        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            VERSION = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AWLog.e("ini System err :" + e.getMessage());
        }

        CACHE_PATH = this.getCacheDir().getAbsolutePath();

        APPNAME = this.getString(R.string.app);

        // Removes spaces so APPNAME can sit inside AGENT and query parameters unencoded, e.g. Cool
        // Wallpapers becomes CoolWallpapers.
        while (APPNAME.indexOf(" ") > 0) {
            APPNAME = APPNAME.replace(" ", "");
        }

        APPID = this.getPackageName();
        OS = Build.MODEL + "_" + Build.VERSION.SDK + "_" + Build.VERSION.RELEASE;
        
        // The wallpaper size the launcher asks for, reported in AGENT next to the DW x DH bucket.
        int ww = getWallpaperDesiredMinimumWidth();
        int wh = getWallpaperDesiredMinimumHeight();
        
        StringBuffer sb = new StringBuffer();
        // AGENT reads 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>;
        // <DW>x<DH>; <ww>x<wh>; <language>), with no space before the parenthesis.
        sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
        sb.append("(");
        sb.append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
        sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
        sb.append(DEVICEID).append("; ");
        sb.append(DW).append("x").append(DH).append("; ");
        sb.append(ww).append("x").append(wh).append("; ");
        sb.append(Locale.getDefault().getLanguage());
        sb.append(")");
        AGENT = sb.toString();

    }


    private void initClientWH() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // Only a display under 500 on both sides gets the 320x480 bucket; 480x800 fails the height
        // test and gets 480x720, as does 600x400. getWidth and getHeight follow the current
        // rotation.
        if (d.getHeight() < 500 && d.getWidth() < 500) {
            DW = 320;
            DH = 480;
        } else {
            DW = 480;
            DH = 720;
        }

    }


    /**
     * Treats a cached null or empty list the same as a miss, so callers get either a non-empty
     * list or null.
     */
    public ArrayList<WallpaperBean> getCacheData(int nextPage) {

        String request_url = currURL(nextPage);

        ArrayList<WallpaperBean> result = null;

        if (cache.containsKey(request_url)) {
            result = cache.get(request_url);
            if (null == result || result.size() <= 0) {
                result = null;
            }
        }

        return result;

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
     * Starts at 0, which matches no APP_STATUS value, so currURL takes the base-URL path until
     * setStatus is called.
     */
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

    /**
     * Hands out the stored list itself; createCurrPageData returns views into this same list, so
     * changing its size breaks pages handed out earlier.
     */
    public ArrayList<String> getLocalPhotos() {
        return localPhotos;
    }

    /**
     * Must be called before createCurrPageData, since the field starts null.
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
