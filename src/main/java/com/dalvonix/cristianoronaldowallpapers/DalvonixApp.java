/*
 * Application-wide state for the wallpaper app. onCreate picks a 320x480 or 480x720 target size
 * from the screen, fills static device and build fields, and folds them into the AGENT string.
 * Screens share paged data through it: currURL builds a page address from status, currUrl and
 * urlType, or from the search text while searching, and that address is the key into the static
 * cache of WallpaperBean lists. Local photos are paged separately, VIEW_PAGE_SIZE entries at a
 * time, by createCurrPageData. The remaining fields hold recommended-app and share settings.
 */
package com.dalvonix.cristianoronaldowallpapers;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.dalvonix.cristianoronaldowallpapers.data.DalvonixCategory;
import com.dalvonix.cristianoronaldowallpapers.data.WallpaperBean;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.DBOperate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DalvonixApp extends Application{
  
  public static final String FEEDBACK_KEY = "YOUR_FEEDBACK_KEY";
  
  private String search_url = "http://search.example/search_pics_page.php?";
  
  public static String DEVICEID;
  public static String VERSION;
  /**
   * Keyed by the full page URL from currURL, so the same page number under another category or
   * search query is a separate entry; being static, it outlives any single activity.
   */
  public static final HashMap<String,ArrayList<WallpaperBean>> cache = new HashMap<String, ArrayList<WallpaperBean>>();
  public static final HashMap<String, Integer> pageCache = new HashMap<String , Integer>();
  public static final int WILL_SHOW_VIEW = 1;
  public static final int WILL_DOWNLOAD_IMAGE = 2;
  public static final int SHOW_LIST = 3;
  public static final int  START_LOAD_IMAGE = 4;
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
  /**
   * Set by initClientWH to either 320x480 or 480x720.
   */
  public static int DW , DH ;
  /**
   * Empty until onCreate replaces it with the cache directory path.
   */
  public static String CACHE_PATH = "";
  /**
   * Default until onCreate loads the app string resource and strips its spaces.
   */
  public static String APPNAME = "WallpaperBox";
  public static String APPID;
  public static String OS;
  public static final int APP_STATUS_LAUNCHER = 1;
  public static final int APP_STATUS_SEARCH = 2;
  public static final int APP_STATUS_FAVORITE = 3;
  public static final int APP_STATUS_HISTORY = 4;
  public static final int APP_STATUS_CATEGORY = 5;
  public static String AGENT ;
  
  /**
   * Must be set through setLocalPhotos before createCurrPageData is called.
   */
  private ArrayList<String> localPhotos;
  public static final int SWIPE_MIN_DISTANCE = 100;
  public static final int SWIPE_THRESHOLD_VELOCITY = 200;
  public static final int SWIPE_MAX_OFF_PATH = 250;
  public static final int WILL_LOAD_LIST = 16;
  
  private int status;
  private String urlType;
  private String currUrl;
  private DBOperate db;
  private boolean isAdsense;
  /**
   * Entries per page of local photos; the search URL also requests 4 results per page.
   */
  public static final int VIEW_PAGE_SIZE = 4;
  public ArrayList<ArrayList<DalvonixCategory>> categoryChild;
  public ArrayList<String> categoryTag;
  
  /**
   * Ten core and ten maximum threads with an unbounded queue, so at most ten tasks run and the
   * rest wait; core threads do not time out by default, so the 3 second keep-alive does not shrink
   * the pool.
   */
  public ThreadPoolExecutor tpe  = new ThreadPoolExecutor(10,10,3,TimeUnit.SECONDS,new LinkedBlockingQueue<Runnable>());
  
  @Override
  public void onCreate() {
    super.onCreate();
    setDb(new DBOperate(this));
    // Must run before AGENT is built, because DW and DH go into it.
    initClientWH();
    TelephonyManager mTelephonyMgr; 
    mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    // getDeviceId may return null, for example on devices without telephony; StringBuffer then
    // appends the text "null" to AGENT.
    DEVICEID = mTelephonyMgr.getDeviceId();
    try {
      PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
      VERSION = info.versionName;
    } catch (PackageManager.NameNotFoundException ex) {
      AWLog.e("ini System err :" + ex.getMessage());
    }
    CACHE_PATH = getCacheDir().getAbsolutePath();
    
    APPNAME = getString(R.string.app);
    // Removes spaces so the name fits inside AGENT and the query string; replace removes them all
    // at once, but a name whose only space is its first character keeps it, because the loop tests
    // for an index above 0.
    while(APPNAME.indexOf(" ")>0){
      APPNAME = APPNAME.replace(" ", "");
    }
    
    APPID = getPackageName();
    
    // For model "X1", SDK "19" and release "4.4", OS is "X1_19_4.4".
    OS = Build.MODEL+"_"+Build.VERSION.SDK+"_"+Build.VERSION.RELEASE;
    
    int windowWidth = getWallpaperDesiredMinimumWidth();
    int windowHeight = getWallpaperDesiredMinimumHeight();
    StringBuffer sb = new StringBuffer();
    // For APPNAME "Walls", VERSION "1.0", release 4.4, model X1, SDK 19, a 480x720 target and a
    // 960x800 wallpaper size, AGENT reads "4P_WallsA/1.0(Android 4.4; X1 19; <device id>; 480x720;
    // 960x800; en)".
    sb.append("4P_").append(APPNAME).append("A/").append(VERSION);
    sb.append("(").append("Android").append(" ").append(Build.VERSION.RELEASE).append("; ");
    sb.append(Build.MODEL).append(" ").append(Build.VERSION.SDK).append("; ");
    sb.append(DEVICEID).append("; ");
    sb.append(DW).append("x").append(DH).append("; ");
    sb.append(windowWidth).append("x").append(windowHeight).append("; ");
    sb.append(Locale.getDefault().getLanguage()).append(")");
    AGENT = sb.toString();
    
    
  }
  
  //get the url of current pageNo and page status 
  public String currURL(int pageNo){
    String url ;
    // Search mode ignores currUrl and urlType and builds the address from the URL-encoded text of
    // WallpapersBoxActivity.searchtext.
    if(getStatus()==APP_STATUS_SEARCH){
      StringBuffer sb = new StringBuffer();
      sb.append(search_url);
      sb.append("q=").append(Uri.encode(WallpapersBoxActivity.searchtext.getText().toString()));
      sb.append("&page=").append(pageNo);
      sb.append("&per=").append(4);
      url = sb.toString();
    }else{
      url = getCurrUrl()+getUrlType()+ "/page_"+pageNo;
    }
    return url;
  }
  
  //get Current ArrayList<WallpaperBean> data by this url and pageNo
  public ArrayList<WallpaperBean> currData(int pageNo){
    // Null when the page URL is not a key; unlike getCacheData, this can return an empty list.
    return cache.containsKey(currURL(pageNo))?cache.get(currURL(pageNo)):null;
  }

  
  //get Current page data ArrayList from LocalPhotos ArrayList<String>
  public List<String> createCurrPageData(int page){
    // page is 1-based and both ends are clamped to the list size: with 10 photos, page 3 gives
    // indexes 8 to 10, which is 2 items, and page 4 gives 10 to 10, an empty list.
    return localPhotos.subList((page-1)*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():(page-1)*VIEW_PAGE_SIZE, page*VIEW_PAGE_SIZE>localPhotos.size()?localPhotos.size():page*VIEW_PAGE_SIZE);
  }
  
  //get the device size
  private void initClientWH(){
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // Only screens under 500 pixels on both sides get 320x480; a 480x800 screen gets 480x720.
    if(display.getHeight()<500 && display.getWidth()<500){
      //320x480
      DW = 320;
      DH = 480;
    }else{
      //480x720
      DW = 480;
      DH = 720;
      
    }
  }
  
  public ArrayList<WallpaperBean> getCacheData(int page){
    ArrayList<WallpaperBean> arraylist = null;
    String currUrl = currURL(page);
    // A missing key, a null list and an empty list all give null, so callers need to test only one
    // case.
    if(cache.containsKey(currUrl)){
      ArrayList<WallpaperBean> temp = cache.get(currUrl);
      if(temp!=null && temp.size()>0)
        arraylist = temp;
    }
    return arraylist;
  }
  
  /**
   * Recommended-app details, set and read only through the accessors below.
   */
  private String recommend_app;
  private String recommend_app_version;
  private String recommend_app_icon;
  private String recommend_app_title;
  private String recommend_app_description;
  
  /**
   * Share texts for the app and for a picture, stored through the accessors below.
   */
  private String share_app;
  private String share_app_description;
  private String share_app_title;
  private String share_picture_title;
  private String share_picture_description;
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
