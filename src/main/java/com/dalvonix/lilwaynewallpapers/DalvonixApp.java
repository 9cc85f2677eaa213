/*
 * Application subclass holding process-wide state that the screens share. onCreate opens the
 * DBOperate, picks one of two display size classes, reads device id and version, and assembles the
 * AGENT string from them, so those statics hold real values only after it runs. currURL turns the
 * browse mode and a page number into a request URL, which also keys the static cache that currData
 * and getCacheData read; status, currUrl and urlType therefore need setting before pages are
 * requested. createCurrPageData pages through a separately supplied localPhotos list, and tpe
 * offers a fixed pool of ten worker threads.
 */
package com.dalvonix.lilwaynewallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.lilwaynewallpapers.data.DalvonixCategory;
import com.dalvonix.lilwaynewallpapers.data.WallpaperBean;
import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application {

    /**
     * Shared integer codes, all distinct from one another; 9 is skipped.
     */
    public static final int SHOW_LIST = 3;
    public static final int WILL_DOWNLOAD_IMAGE = 2;
    public static final int WILL_SHOW_VIEW = 1;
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

    public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
    public static final int WILL_LOAD_LIST = 16;

    private String currUrl;
    private String urlType;
    /**
     * Browse modes held in status; of these, only APP_STATUS_SEARCH changes how currURL builds its
     * URL.
     */
    public static final int APP_STATUS_LAUNCHER = 1;
    public static final int APP_STATUS_SEARCH = 2;
    public static final int APP_STATUS_FAVORITE = 3;
    public static final int APP_STATUS_HISTORY = 4;
    public static final int APP_STATUS_CATEGORY = 5;
    private int status;
    /**
     * Ends in '?', so currURL appends q= straight after it.
     */
    private String search_url = "http://search.example/search_pics_page.php?";
    private boolean isAdsense;

    /**
     * Slice size for createCurrPageData; the search request in currURL writes per=4 as its own
     * literal.
     */
    public static final int VIEW_PAGE_SIZE = 4;

    /**
     * Static, so cached pages outlive any single screen; keys are full URLs from currURL, so
     * search and category pages with different URLs never overwrite each other.
     */
    public static final HashMap<String, ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
    public static final HashMap<String, Integer> pageCache = new HashMap<String, Integer>();
    /**
     * Filled in onCreate with the app's internal cache directory.
     */
    public static String CACHE_PATH = "";
    /**
     * Default until onCreate overwrites it with the app string resource, spaces removed.
     */
    public static String APPNAME = "WallpaperBox";
    public static String APPID;
    public static String VERSION;
    public static String AGENT;
    /**
     * DW and DH hold one of two fixed size classes chosen by initClientWH, not the exact screen
     * size.
     */
    public static int DW;
    public static int DH;
    public static String DEVICEID;
    public static String OS;
    public static final int SWIPE_MIN_DISTANCE = 100;
    public static final int SWIPE_MAX_OFF_PATH = 250;
    public static final int SWIPE_THRESHOLD_VELOCITY = 200;
    public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
    public ArrayList<String> categoryTag;
    private String recommend_app;
    private String recommend_app_version;
    private String recommend_app_icon;
    private String recommend_app_title;
    private String recommend_app_description;

    private String share_app;
    private String share_app_title;
    private String share_app_description;
    private String share_picture_description;
    private String share_picture_title;

    /**
     * Core and maximum are both ten and the queue is unbounded, so extra tasks wait rather than
     * spawn threads; the three-second keep-alive only affects threads above core size, so none
     * ever time out.
     */
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3,
            TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private ArrayList<String> localPhotos;
    private DBOperate db;

    @Override
    public void onCreate() {
        super.onCreate();

        // Opening DBOperate first creates the photo table before any screen can query it.
        setDb(new DBOperate(this));
        initClientWH();
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can return null, for instance on devices without telephony; AGENT then
        // carries the text null.
        DEVICEID = mTelephonyMgr.getDeviceId();
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            // If the lookup fails, VERSION stays null and appears as null in AGENT and in
            // formateUrl.
            VERSION = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AWLog.e("ini System err :" + e.getMessage());
        }

        CACHE_PATH = getCacheDir().getAbsolutePath();

        APPNAME = getString(R.string.app);
        // replace removes all spaces in one pass, so the loop runs at most once; e.g. "My App"
        // becomes "MyApp".
        while (APPNAME.indexOf(" ") > 0) {
            APPNAME = APPNAME.replace(" ", "");
        }
        APPID = getPackageName();
        OS = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_"
                + android.os.Build.VERSION.RELEASE;

        int ww = getWallpaperDesiredMinimumWidth();
        int wh = getWallpaperDesiredMinimumHeight();
        // Shape: 4P_<APPNAME>A/<VERSION>(Android <release>; <model> <sdk>; <device id>; <DW>x<DH>;
        // <ww>x<wh>; <language>).
        StringBuffer sb = new StringBuffer();
        sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
        sb.append("(").append("Android").append(" ")
                .append(android.os.Build.VERSION.RELEASE).append("; ");
        sb.append(android.os.Build.MODEL).append(" ")
                .append(android.os.Build.VERSION.SDK).append("; ");
        sb.append(DEVICEID).append("; ");
        // initClientWH already ran earlier in onCreate, so DW and DH hold their size class here.
        sb.append(DW).append("x").append(DH).append("; ");
        sb.append(ww).append("x").append(wh).append("; ");
        sb.append(Locale.getDefault().getLanguage()).append(")");
        AGENT = sb.toString();
    }

    /**
     * Search mode gives search_url + q=<encoded search text>&page=<n>&per=4, reading the text from
     * WallpapersBoxActivity.searchtext. Every other status, including an unset 0, gives currUrl +
     * urlType + "/page_" + page, e.g. "X/" and "cars" with page 2 give "X/cars/page_2".
     */
    public String currURL(int page) {
        if (getStatus() == APP_STATUS_SEARCH) {
            StringBuffer sb = new StringBuffer();
            sb.append(search_url);
            sb.append("q=").append(Uri.encode(
                    WallpapersBoxActivity.searchtext.getText().toString()));
            sb.append("&page=").append(page);
            sb.append("&per=" + 4);
            return sb.toString();
        }
        return getCurrUrl() + getUrlType() + "/" + "page_" + page;
    }

    public ArrayList<WallpaperBean> currData(int page) {
        // Returns the cached list as stored, even an empty one, or null when the URL was never
        // cached.
        if (cache.containsKey(currURL(page)))
            return cache.get(currURL(page));
        else
            return null;
    }

    /**
     * page is 1-based and the end index is clamped to the list size. Example: 10 photos, page 3
     * gives subList(8, 10). A page past the end is empty, and localPhotos must be set first. The
     * result is a view backed by localPhotos.
     */
    public List<String> createCurrPageData(int page) {
        // With page 0 or lower the start index goes negative and subList throws; for page 1 upward
        // the clamping keeps start at or below end.
        return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE, page
                * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size()
                : page * VIEW_PAGE_SIZE);
    }

    /**
     * A display under 500 px on both sides maps to 320x480; any other, e.g. 480x800, maps to
     * 480x720.
     */
    private void initClientWH() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d.getHeight() < 500 && d.getWidth() < 500) {
            DW = 320;
            DH = 480;
        } else {
            DW = 480;
            DH = 720;
        }
    }

    /**
     * Unlike currData, a cached null or empty list also gives null, so null covers both not cached
     * and cached empty.
     */
    public ArrayList<WallpaperBean> getCacheData(int currPage) {
        ArrayList<WallpaperBean> tmp;
        String url = currURL(currPage);
        if (DalvonixApp.cache.containsKey(url)) {
            tmp = DalvonixApp.cache.get(url);
            if (tmp == null || tmp.size() <= 0) {
                tmp = null;
            }
        } else {
            tmp = null;
        }
        return tmp;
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

    /**
     * Returns the stored list itself; changing its size afterwards invalidates subList views
     * already taken by createCurrPageData.
     */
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
