/*
 * Holds app-wide state shared by every screen through static fields and the single Application
 * instance. The static fields cover message codes, APP_STATUS_* modes, swipe thresholds, action
 * names, page caches and category lists. onCreate sizes the display bucket and then builds the
 * AGENT string and the WE_NEED query string, which embed that size and device details. The
 * browsing fields status, currUrl, urlType and search_key decide which page URL currURL builds.
 * currData and getCacheData look up the static cache by that URL. localPhotos feeds
 * createCurrPageData in pages of VIEW_PAGE_SIZE.
 */
package com.dalvonix.animalhzwallpapers;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.animalhzwallpapers.data.DalvonixCategory;
import com.dalvonix.animalhzwallpapers.data.DalvonixProp;
import com.dalvonix.animalhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.animalhzwallpapers.util.AWLog;
import com.dalvonix.animalhzwallpapers.util.DBOperate;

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

    /**
     * DW and DH are 0 until initClientWH sets them to 320x480 or 480x720.
     */
    public static int DW;

    public static int DH;

    /**
     * Both are null until onCreate builds them, so readers must run after the Application has been
     * created.
     */
    public static String AGENT, WE_NEED;

    public static final int SWIPE_THRESHOLD_VELOCITY = 200;

    public static final int SWIPE_MIN_DISTANCE = 100;

    public static final int SWIPE_MAX_OFF_PATH = 250;

    public static boolean is_log = false;

    public static final String SAVE_PICTURE = "SavePicture";

    public static final String SET_PICTURE = "SetPicture";

    public static final String FAV_PICTURE = "FavPicture";

    public static final String UN_FAV_PICTURE = "UnFavPicture";

    public static final String VIEW_PICTURE = "ViewPicture";

    public static final String VIEW_ALBUM = "ViewAlbum";

    public static final String VIEW_CATEGORY = "ViewCategory";

    public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";

    public static final int WILL_LOAD_LIST = 2;

    public static final int WILL_DOWNLOAD_IMAGE = 1;

    public static final int CHANGE_ONE = 9;

    public static final int APP_STATUS_LAUNCHER = 1;

    public static final int APP_STATUS_SEARCH = 2;

    public static final int APP_STATUS_FAVORITE = 3;

    public static final int APP_STATUS_HISTORY = 4;

    public static final int APP_STATUS_CATEGORY = 5;

    public static final int IMAGE_LOADING = 8;

    public static final int SHOW_PROCESS = 4;

    public static final int HIDE_PROCESS = 5;

    public static final int NO_DATA = 6;

    public static final int SHOW_IMAGE = 3;

    public static final int HIDE_DIALOG = 7;

    public static final int NO_SEND = 0;

    public static final int VIEW_PAGE_SIZE = 4;

    /**
     * A Vector, so each single call is synchronized, unlike the HashMap caches below.
     */
    public static final Vector<String> runUrls = new Vector<String>();

    /**
     * Keyed by the full URL from currURL(page), so a search page and a category page only share an
     * entry if their URLs are equal.
     */
    public static final java.util.HashMap<String, ArrayList<DalvonixWallpaper>> cache = new HashMap<String, ArrayList<DalvonixWallpaper>>();

    public static final java.util.HashMap<String, Integer> pageCache = new HashMap<String, Integer>();

    public static final ArrayList<String> categoryTag = new ArrayList<String>();

    public static final ArrayList<ArrayList<DalvonixCategory>> categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

    public static final int WILL_LOAD_PAGE_COUNT = 1;

    /**
     * Empty until onCreate replaces it with the absolute path of getCacheDir().
     */
    public static String CACHE_PATH = "";

    /**
     * onCreate overwrites this default with the R.string.app value, with its spaces removed.
     */
    public static String APPNAME ="WallpaperBox";

    private ArrayList<String> localPhotos;

    private String currUrl;

    /**
     * Holds one of the APP_STATUS_* values. Its default of 0 matches none of them, so currURL
     * builds the category form until a status is set.
     */
    private int status;

    private String urlType;

    private DBOperate db;

    private String search_key;

    private DalvonixProp prop;

    private static final String search_url = "http://search.example/pics_all_pageA.php?";

    /**
     * Core and maximum size are both 10, and the LinkedBlockingQueue is unbounded. At most 10
     * tasks run at once, and further tasks wait in the queue instead of being rejected.
     */
    public ThreadPoolExecutor tpe = new ThreadPoolExecutor(10, 10, 3, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    @Override
    public void onCreate() {
        super.onCreate();
        db = new DBOperate(this);
        // Must run before AGENT is built, because the agent string appends DW and DH.
        initClientWH();
        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        String deviceid = mTelephonyMgr.getDeviceId();
        // If the package lookup fails, version stays null, and StringBuffer appends it as the text
        // "null" in both AGENT and WE_NEED.
        String version = null;
        try {
            PackageInfo info = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AWLog.e("ini System err :" + e.getMessage());
        }
        CACHE_PATH = getCacheDir().getAbsolutePath();
        APPNAME = getString(R.string.app);
        // replace removes every space in one pass, so the body runs at most once. For example,
        // "Animal Wallpapers" becomes "AnimalWallpapers". A name whose only space is at index 0 is
        // left as is, because indexOf returns 0.
        while (APPNAME.indexOf(" ") > 0) {
            APPNAME = APPNAME.replace(" ", "");
        }
        String appid = getPackageName();
        String os = android.os.Build.MODEL + "_" + android.os.Build.VERSION.SDK + "_" + android.os.Build.VERSION.RELEASE;
        int ww = getWallpaperDesiredMinimumWidth();
        int wh = getWallpaperDesiredMinimumHeight();

        StringBuffer sb = new StringBuffer();
        // With APPNAME "Foo" and version "1.2", the result looks like "4P_FooA/1.2(Android 4.0;
        // MODEL 14; id; 480x720; 960x800; en)".
        sb.append("4P_").append(APPNAME).append("A/").append(version);
        sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
        sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
        sb.append(deviceid).append("; ");
        sb.append(DW).append("x").append(DH).append("; ");
        sb.append(ww).append("x").append(wh).append("; ").append(Locale.getDefault().getLanguage()).append(")");
        AGENT = sb.toString();

        StringBuffer sUrl = new StringBuffer();
        sUrl.append("app=").append("4P_").append(APPNAME + "A");
        sUrl.append("&appid=").append(appid);
        sUrl.append("&v=").append(version);
        sUrl.append("&lang=").append(Locale.getDefault().getLanguage());
        sUrl.append("&deviceid=").append(deviceid);
        sUrl.append("&ws=").append(ww).append("x").append(wh);
        sUrl.append("&key=").append(FEEDBACK_KEY);
        // The agent string is embedded a second time, URL-encoded, so its spaces and semicolons
        // survive as a query parameter.
        sUrl.append("&agent=").append(URLEncoder.encode(sb.toString()));
        sUrl.append("&os=").append(URLEncoder.encode(os));
        sUrl.append("&phonetype=android");
        WE_NEED = sUrl.toString();
        // Logging is on only when the log_status resource is exactly "1".
        is_log = getString(R.string.log_status).equals("1");

    }

    /**
     * In search mode, search_key must already be set, because it is encoded into the q parameter.
     * Any other status uses currUrl plus urlType, so a base ending in "list/" with type "top" and
     * page 2 gives "list/top/page_2".
     */
    public String currURL(int page) {
        if (getStatus() == APP_STATUS_SEARCH) {
            StringBuffer sb = new StringBuffer();
            sb.append(search_url);
            sb.append("q=").append(URLEncoder.encode(search_key));
            sb.append("&page=").append(page);
            sb.append("&per=").append(VIEW_PAGE_SIZE);
            return sb.toString();
        } else {
            return currUrl + urlType + "/page_" + page;
        }

    }

    /**
     * Returns whatever is stored for the page URL, including an empty list. getCacheData instead
     * turns an empty or null entry into null.
     */
    public ArrayList<DalvonixWallpaper> currData(int page) {
        if (cache.containsKey(currURL(page))) {
            return cache.get(currURL(page));
        }
        return null;
    }

    /**
     * Pages start at 1. With 10 photos, page 2 is subList(4, 8) and page 3 is subList(8, 10). A
     * page whose start is past the end gives an empty list. The result is a view backed by
     * localPhotos.
     */
    public List<String> createCurrPageData(int page) {
        // localPhotos must be set first. Page 0 gives a start of -4, so subList throws
        // IndexOutOfBoundsException.
        return localPhotos.subList((page - 1) * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : (page - 1) * VIEW_PAGE_SIZE,
                page * VIEW_PAGE_SIZE > localPhotos.size() ? localPhotos.size() : page * VIEW_PAGE_SIZE);
    }

    private void initClientWH() {
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        // Only a display under 500 pixels in both directions gets the small bucket. For example,
        // 480x800 has a height of 800, so it gets 480x720.
        if (d.getHeight() < 500 && d.getWidth() < 500) {
            DW = 320;
            DH = 480;
        } else {
            DW = 480;
            DH = 720;
        }
    }

    /**
     * null means there is no usable data: the URL is missing from the cache, or its entry is null
     * or empty, so callers need only a single null check.
     */
    public ArrayList<DalvonixWallpaper> getCacheData(int page) {
        ArrayList<DalvonixWallpaper> data = null;
        String url = currURL(page);
        if (cache.containsKey(url)) {
            data = cache.get(url);
            if (data == null || data.size() <= 0) {
                data = null;
            }
        }
        return data;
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

    /**
     * Changing the status switches the URL form built by currURL, and with it which cache entries
     * currData and getCacheData find.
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
