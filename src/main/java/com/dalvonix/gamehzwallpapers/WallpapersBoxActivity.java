/*
 * Shows wallpaper thumbnails four to a page. The user can swipe between pages, switch between
 * latest, popular and random order, search, browse categories, and open one thumbnail in
 * PhotoActivity. The mode number kept on the application object (1 latest, 2 search, 3 favorites,
 * 4 history, 5 category) decides where a page's entries come from: the shared server-list cache
 * keyed by app.currURL(page), or the local photo list. changeAppStatus starts LoadPageCountTask,
 * which sets pageCount and then calls onChangeBegin; that draws the page through onShowImage and
 * posts handler messages for any missing list or bitmap, which run LoadImageListThread and
 * LoadImageThread on app.tpe. Those workers report back only through handler and imageHandler, and
 * each step checks again that its page is still current or a neighbour.
 */
package com.dalvonix.gamehzwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.gamehzwallpapers.adapter.MyAdapter;
import com.dalvonix.gamehzwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.gamehzwallpapers.data.DalvonixCategory;
import com.dalvonix.gamehzwallpapers.data.DalvonixOperateLog;
import com.dalvonix.gamehzwallpapers.data.DalvonixProp;
import com.dalvonix.gamehzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.gamehzwallpapers.data.DataCenter;
import com.dalvonix.gamehzwallpapers.util.AWLog;
import com.dalvonix.gamehzwallpapers.util.DalvonixTools;
import com.dalvonix.gamehzwallpapers.util.HttpUtils;
import com.dalvonix.gamehzwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click listener for the buttons wired in initView and as the gesture listener
 * behind both page containers, so taps and flings on thumbnails land in the methods below.
 */
public class WallpapersBoxActivity extends Activity implements AdWhirlLayout.AdWhirlInterface, View.OnClickListener,
        GestureDetector.OnGestureListener {
    /**
     * Dialog ids for showDialog and onCreateDialog. They are separate from the handler message
     * codes, so HANDLER_SHOW_NO_DATA and HANDLER_CLOSE_DIALOG can share the values 6 and 7 without
     * conflict.
     */
    private static final int ALERT_LOAD_DATA = 1;
    private static final int NO_DATA = 2;
    private static final int FLINISH_APP = 3;
    private static final int NO_SEARCH_DATA = 4;
    private static final int NO_FAVORITE_DATA = 5;
    private static final int NO_HISTORY_DATA = 6;
    private static final int UPLOAD_DIALOG = 7;

    /**
     * Sort-order values handed to app.setUrlType. The tab buttons pick one, and entering mode 1 or
     * opening a category resets it to LATEST.
     */
    private static final String RANDOM = "_RANDOM";
    private static final String LATEST = "_LATEST";
    private static final String POPULAR = "_POPULAR";

    /**
     * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected.
     */
    private static final int MENU_INFO = Menu.FIRST;
    private static final int MENU_APP = Menu.FIRST + 1;
    private static final int MENU_PREFERENCES = Menu.FIRST + 3;
    private static final int MENU_UPLOAD = Menu.FIRST + 4;
    private static final int MENU_SHARE = Menu.FIRST + 5;
    /**
     * Action of the broadcast InitAppTask sends when the recommended app is not installed.
     */
    private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.gamehzwallpapers.alert";
    /**
     * One-based page currently on screen. Worker threads read it to drop work for pages the user
     * has moved away from, and onShowImage ignores any result whose page no longer matches it.
     */
    private int currPage;
    public ProgressDialog dialog_load_data;
    public AlertDialog dialog_no_data;
    public AlertDialog dialog_no_search_data;
    public AlertDialog dialog_no_favorite_data;
    public AlertDialog dialog_no_history_data;

    private TextView btn_page;
    private TextView btn_popular;
    private TextView btn_latest;
    private TextView btn_random;
    private DalvonixApp app;
    private Context context;
    /**
     * Direction of the last swipe, true for forward; willLoadMore uses it to request the page in
     * that direction first.
     */
    private boolean isNext;
    /**
     * Number of pages in the current mode, set by LoadPageCountTask on its background thread. Zero
     * means no data, and the handlers bound every prefetch by it.
     */
    private int pageCount;
    private ViewFlipper viewFlipper;
    private Animation right_in;
    private Animation left_out;
    private Animation in_left;
    private Animation out_right;
    /**
     * Labels for the page-picker dialog, one per page, rebuilt together with pageCount.
     */
    private String[] pagenum;
    public GestureDetector mGestureDetector;
    /**
     * Spinners over the four thumbnail slots, indexed by the same slot position as the ImageViews;
     * this one list is used whichever container is visible.
     */
    private ArrayList<ProgressBar> processs;
    /**
     * The two page containers take turns: onFling keeps one visible and the other invisible, and
     * onShowImage draws into the visible one, so a swipe can slide the old page out while the new
     * one fills.
     */
    public RelativeLayout view1;
    public RelativeLayout view2;
    /**
     * Maps the keys "view1" and "view2" to the four ImageViews of each container, in slot order.
     */
    private HashMap<String, ArrayList<ImageView>> imageViewMap;
    public EditText searchtext;
    private ExpandableListView catelist;
    private ProgressBar loading;
    private ProgressBar press_load_category;
    private RelativeLayout view_search;
    private LinearLayout view_menus;
    private ImageView btn_toggle_search;
    private Gallery categallery;
    private MyGalleryAdapter galleryAdapter;
    private MyAdapter myAdapter;


    /**
     * Callback required by AdWhirlLayout.AdWhirlInterface; nothing is done here.
     */
    public void adWhirlGeneric() {
    }

    /**
     * Runs the cache-pruning and log-upload tasks scheduled in startJob on its own thread;
     * cancelled in onDestroy.
     */
    Timer timer = new Timer();

    /**
     * Builds the screen and enters mode 1. initAdView adds the banner to the root layout found by
     * id, so it must follow setContentView. initMainView must build imageViewMap before any page
     * is drawn, which happens once LoadPageCountTask publishes progress.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AWLog.i("onCreate...");
        context = this;
        app = ((DalvonixApp) getApplication());

        // When DalvonixApp.DH is 480 or less, the title bar and status bar are dropped.
        // requestWindowFeature only works before setContentView, which is why this runs first.
        if (DalvonixApp.DH <= 480) {
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        setContentView(R.layout.wallpaperbox);

        initView();
        initAdView();

        initAnimation();
        initMainView();
        this.changeAppStatus(1);
    }

    // status: 1 latest, 2 search, 3 favorites, 4 history, 5 category
    private void changeAppStatus(int status) {
        // An empty search box is rejected with a toast before the stored mode changes, so the
        // screen stays in its previous mode.
        if (status == 2 && searchtext.getText().length() == 0) {
            DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
            return;
        }
        // The mode lives on the application object because worker threads and the timer tasks read
        // it through app.getStatus().
        if (app.getStatus() != status) {
            app.setStatus(status);
        }
        switch (app.getStatus()) {
            case 1:
                // Mode 1 is the only path that calls startJob, so only it schedules the timers and
                // starts InitAppTask; in this code only onCreate enters it.
                currPage = 1;
                app.setUrlType(LATEST);
                app.setCurrUrl(getString(R.string.default_url));
                startJob();
                break;
            case 2:
                if(searchtext.getText().length() == 0){
                    DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
                   break;
                }

                // The typed text becomes the search key held by the application object, and the
                // soft keyboard is closed so the results are not hidden behind it.
                app.setSearch_key(searchtext.getText().toString());
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);

                // no tab id: all tabs shown unselected
                buttonCheck(3);
                currPage = 1;
                new LoadPageCountTask().execute(0);
                break;
            case 3:
                buttonCheck(3);
                currPage = 1;
                new LoadPageCountTask().execute(0);
                break;
            case 4:
                buttonCheck(3);
                currPage = 1;
                new LoadPageCountTask().execute(0);
                break;
            case 5:
                // Mode 5 keeps the current URL and URL type; callers that change the sort tab
                // highlight it with buttonCheck themselves before calling here.
                currPage = 1;
                new LoadPageCountTask().execute(0);
                break;
        }

    }

    /**
     * Highlights one of the three sort tabs (white text on the selected drawable) and unselects
     * the other two. Any other id, such as the 3 passed for search, favorites and history, leaves
     * all three unselected.
     */
    void buttonCheck(int id) {
        switch (id) {
            case R.id.btn_popular:
                btn_latest.setTextColor(getResources().getColor(android.R.color.black));
                btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);

                btn_random.setTextColor(getResources().getColor(android.R.color.black));
                btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);

                btn_popular.setBackgroundResource(R.drawable.button_center_select);
                btn_popular.setTextColor(getResources().getColor(android.R.color.white));
                break;
            case R.id.btn_latest:
                btn_latest.setTextColor(getResources().getColor(android.R.color.white));
                btn_latest.setBackgroundResource(R.drawable.button_left_radius_select);

                btn_random.setTextColor(getResources().getColor(android.R.color.black));
                btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);

                btn_popular.setTextColor(getResources().getColor(android.R.color.black));
                btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
                break;
            case R.id.btn_random:
                btn_latest.setTextColor(getResources().getColor(android.R.color.black));
                btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);

                btn_random.setTextColor(getResources().getColor(android.R.color.white));
                btn_random.setBackgroundResource(R.drawable.button_right_radius_select);

                btn_popular.setTextColor(getResources().getColor(android.R.color.black));
                btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
                break;
            default:
                btn_latest.setTextColor(getResources().getColor(android.R.color.black));
                btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);

                btn_random.setTextColor(getResources().getColor(android.R.color.black));
                btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);

                btn_popular.setTextColor(getResources().getColor(android.R.color.black));
                btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
                break;

        }

    }


    /**
     * Called from handler case 8, which LoadImageThread sends only while its page is current. The
     * slot's spinner is shown and its image cleared to the placeholder until imageHandler case 3
     * delivers the bitmap.
     */
    private void showImageProcess(int page, int posi) {
        processs.get(posi).setVisibility(View.VISIBLE);
        onShowImage(page, posi, true, null);
    }

    private void startJob() {
        // With no active network the only way forward is the dialog. Its button sets isflinish, so
        // finish() closes the activity instead of asking for confirmation.
        ConnectivityManager connec = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connec.getActiveNetworkInfo() == null) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.net_err_title)
                    .setMessage(R.string.net_err)
                    .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            isflinish = true;
                            finish();
                        }
                    }).show();
        } else {
            // Cache pruning first runs after one minute and then every minute.
            CacheFileMonitorTimer task = new CacheFileMonitorTimer();
            timer.schedule(task, 60000, 60000);
            // Log upload runs only when DalvonixApp.is_log is set, first after two minutes and
            // then every five.
            if (DalvonixApp.is_log) {
                timer.schedule(new SendOperateLogTimer(), 120000, 300000);
            }
            new LoadPageCountTask().execute(0);
            // From Honeycomb on, plain execute() runs AsyncTasks one at a time. InitAppTask can
            // sleep for the alert delay, so it goes to the thread pool to keep it from holding up
            // LoadPageCountTask and LoadCategorysTask.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            } else {
                new InitAppTask().execute(0);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling the timer stops both timer tasks, and a cancelled Timer accepts no new
        // schedules.
        super.onDestroy();
        AWLog.i("onDestory...");
        if (timer != null) {
            timer.cancel();
        }
    }


    /**
     * Draws currPage from the server cache in modes 1, 2 and 5, or from the local list in modes 3
     * and 4. It then updates the page label and queues list requests for the two neighbouring
     * pages. For page 3 of 10 the label reads "3/10" and pages 2 and 4 are requested.
     */
    void onChangeBegin() {

        switch (app.getStatus()) {
            case 2:
            case 1:
            case 5:

                readCacheForServer(currPage);
                break;
            case 3:
            case 4:

                readCacheForLocal(currPage);
                break;
        }
        btn_page.setText(currPage + "/" + pageCount);
        willLoadMore(currPage);
    }

    /**
     * Posts list requests (handler case 2) for the next and previous pages, the one in the swipe
     * direction first. After a forward swipe, page +1 goes after 2 s and page -1 after 3 s; a
     * backward swipe reverses this. The handler drops out-of-range pages, so on page 1 the request
     * for page 0 does nothing, and it skips pages already cached.
     */
    private void willLoadMore(int currpage) {
        int time1, time2;
        if (isNext) {
            time1 = 2 * 1000;
            time2 = 3 * 1000;
        } else {
            time1 = 3 * 1000;
            time2 = 2 * 1000;
        }

        // 2: load the image list of a page
        Message msg1 = handler.obtainMessage();
        msg1.what = 2;
        msg1.arg1 = currpage + 1;
        handler.sendMessageDelayed(msg1, time1);

        Message msg2 = handler.obtainMessage();
        msg2.what = 2;
        msg2.arg1 = currpage - 1;
        handler.sendMessageDelayed(msg2, time2);

    }

    /**
     * Fills the four slots from the local photo list for favorites and history. Each URL is
     * rewritten with StringUtil.reDoUrl and "s240" before a cached bitmap is looked up. A miss
     * shows the placeholder and asks imageHandler to download the image after 500 ms, and slots
     * beyond the list are cleared without a background.
     */
    private void readCacheForLocal(int page) {
        List<String> data = app.createCurrPageData(page);
        // Local lists need no list fetch, so the list spinner is hidden straight away.
        loading.setVisibility(View.GONE);
        for (int i = 0; i < 4; i++) {
            if (i < data.size()) {
                String url = data.get(i);
                Bitmap bitmap = DalvonixTools.readImage(this, StringUtil.reDoUrl(url, "s240"));

                onShowImage(page, i, true, bitmap);
                if (bitmap == null) {
                    // 1: load a single image
                    final Message msg = imageHandler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = page;
                    msg.arg2 = i;
                    imageHandler.sendMessageDelayed(msg, 500L);
                }
            } else {
                onShowImage(page, i, false, null);
            }

        }
    }

    /**
     * Fills the four slots from the cached server list for this page. With no list yet, all slots
     * are cleared and a list fetch (handler case 2) is posted after 500 ms; that fetch delivers
     * the thumbnails itself when it finishes.
     */
    private void readCacheForServer(int page) {
        ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);

        if (beans == null) {

            for (int i = 0; i < 4; i++) {
                onShowImage(page, i, false, null);
            }

            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg1 = page;

            handler.sendMessageDelayed(msg, 500L);
        } else {
            // A list fetch for a page the user has left sends no hide message, so it is hidden here.
            loading.setVisibility(View.GONE);
            for (int i = 0; i < 4; i++) {

                // A page may hold fewer than four wallpapers. A cached thumbnail shows at once; a
                // miss shows the placeholder and schedules a download through imageHandler case 1.
                if (i < beans.size()) {
                    Bitmap bitmap = DalvonixTools.readImage(this, beans.get(i).thumbnail);
                    onShowImage(page, i, (bitmap == null) ? true : false, bitmap);

                    if (bitmap == null) {
                        final Message msg = imageHandler.obtainMessage();
                        msg.what = 1;
                        msg.arg1 = page;
                        msg.arg2 = i;
                        imageHandler.sendMessageDelayed(msg, 500L);
                    }
                } else {

                    onShowImage(page, i, false, null);
                }
            }

        }
    }

    /**
     * Puts one bitmap, or nothing, into a slot of the visible container. Results for any page
     * other than currPage are recycled and dropped, since a late worker may deliver after the user
     * has swiped on. discolor picks the placeholder background, and only a real bitmap hides the
     * slot's spinner and fades in.
     */
    private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
        if (page != currPage) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        ArrayList<ImageView> imageViews;
        // This visibility check means callers must swap the containers before drawing, as onFling
        // does.
        if (view1.getVisibility() == View.VISIBLE) {
            imageViews = imageViewMap.get("view1");
        } else {
            imageViews = imageViewMap.get("view2");
        }

        ImageView imageview = imageViews.get(position);

        if (bitmap != null) {
            processs.get(position).setVisibility(View.GONE);
            imageview.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            imageview.setImageBitmap(bitmap);
        } else {
            imageview.setImageBitmap(null);
        }

        if (discolor) {
            imageview.setBackgroundResource(R.drawable.imageback);
        } else {
            imageview.setBackgroundDrawable(null);
        }

    }

    /**
     * Adds the five items in display order: info, more apps, upload, share, settings. Returning
     * true lets the menu appear.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
        menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
        menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
        menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
        menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
        return true;
    }

    /**
     * Handles the five menu items; every branch except upload and unknown ids reports the item as
     * handled.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        boolean flag;
        switch (item.getItemId()) {
            case MENU_INFO:
                i = new Intent(this, FeedBack.class);
                startActivity(i);
                flag = true;
                break;


            case MENU_PREFERENCES:
                Intent it = new Intent(this, SettingActivity.class);
                startActivity(it);
                flag = true;
                break;
            // Opens the store search. If nothing can handle market: links, the
            // ActivityNotFoundException is logged and nothing else happens.
            case MENU_APP:

                Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
                Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(it1);
                } catch (ActivityNotFoundException e) {
                    AWLog.i("no activity to open " + uri);
                }

                flag = true;
                break;
            // Shows the upload licence dialog, then still passes the item to the superclass and
            // returns its result.
            case MENU_UPLOAD:
                showDialog(UPLOAD_DIALOG);
                flag = super.onOptionsItemSelected(item);
                break;
            case MENU_SHARE:

                // Sharing needs the properties InitAppTask loads. Before they arrive, or when they
                // have no share title, the item does nothing but still counts as handled.
                DalvonixProp prop=app.getProp();

                if (prop != null && StringUtil.isNotNull(prop.getShare_app_title())) {
                    Intent shareIntent = new Intent(
                            android.content.Intent.ACTION_SEND);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
                    shareIntent.setType("text/plain");
                    startActivity(shareIntent);
                }
                flag = true;
                break;

            default:
                flag = super.onOptionsItemSelected(item);
                break;
        }
        return flag;
    }

    /**
     * Loads the four slide animations shared by the search/menu toggle and by page swipes; the
     * same Animation objects are reused for every run.
     */
    public void initAnimation() {
        right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
        out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
    }

    /**
     * Swaps the search bar and the sort tabs with a slide. Leaving search returns to mode 5, which
     * reloads the current category through LoadPageCountTask. Opening search leaves the mode as it
     * is until a search is submitted. Either way, the four slots of the current page are cleared
     * to the placeholder afterwards.
     */
    private void toggleSearchAndMenu() {

        if (view_search.getVisibility() == View.VISIBLE) {
            view_search.startAnimation(left_out);
            view_menus.startAnimation(right_in);
            view_search.setVisibility(View.GONE);
            view_menus.setVisibility(View.VISIBLE);
            btn_toggle_search.setImageResource(android.R.drawable.ic_menu_search);
            changeAppStatus(5);
        } else {

            view_menus.startAnimation(left_out);
            view_search.startAnimation(right_in);
            view_search.setVisibility(View.VISIBLE);
            view_menus.setVisibility(View.INVISIBLE);
            btn_toggle_search.setImageResource(R.drawable.large_tiles_48);
        }

        for (int i = 0; i < 4; i++) {

            onShowImage(currPage, i, true, null);
        }
    }

    /**
     * Routes clicks from the buttons that initView registers with this activity.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info:
                Intent i = new Intent(this, FeedBack.class);
                startActivity(i);
                break;
            case R.id.btn_tags:


                // Categories load in the background while the flipper moves on at once; the
                // spinner shown by LoadCategorysTask covers the wait.
                new LoadCategorysTask().execute(true);


                viewFlipper.showNext();


                break;
            case R.id.btn_latest:
                // The sort tabs change only the URL type; mode 5 then reloads from page 1 with the
                // current URL and the new type.
                buttonCheck(R.id.btn_latest);
                app.setUrlType(LATEST);
                changeAppStatus(5);
                break;
            case R.id.btn_popular:
                app.setUrlType(POPULAR);
                buttonCheck(R.id.btn_popular);
                changeAppStatus(5);
                break;
            case R.id.btn_random:
                buttonCheck(R.id.btn_random);
                app.setUrlType(RANDOM);
                changeAppStatus(5);
                break;
            case R.id.btn_search:
                changeAppStatus(2);
                break;

            case R.id.btn_page:
                // The picker's item index is zero-based, so item 0 is page 1. The page is redrawn
                // into the container already visible, with no swipe animation.
                new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(
                        R.drawable.book).setItems(pagenum,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                currPage = which + 1;
                                onChangeBegin();
                            }
                        }).show();
                break;
            case R.id.btn_upload:
                showDialog(UPLOAD_DIALOG);
                break;
            case R.id.btn_toggle_search:
                toggleSearchAndMenu();
                break;
            case R.id.btn_home:
                // btn_tags and btn_home both call showNext, so each press toggles the flipper to
                // its other page.
                viewFlipper.showNext();
                break;
        }
    }

    /**
     * Returning true from onDown is what makes GestureDetector go on to report the tap or fling
     * for this touch.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }

    public void onShowPress(MotionEvent motionevent) {
    }

    /**
     * Maps the tap to a slot with DalvonixTools.get4Position and opens PhotoActivity on that
     * wallpaper. In server modes the current page's list must be cached and non-empty, and a tap
     * on an empty slot (for example slot 3 when the page has three wallpapers) is ignored.
     * Favorites and history check the local list the same way. The return value is false on every
     * path.
     */
    public boolean onSingleTapUp(MotionEvent motionevent) {
        int position = -1;

        switch (app.getStatus()) {
            case 2:
            case 1:
            case 5:

                // The cache is looked up with app.currURL(currPage), the same key
                // LoadImageListThread stores under.
                if (DalvonixApp.cache.containsKey(app.currURL(currPage))
                        && DalvonixApp.cache.get(app.currURL(currPage)) != null
                        && DalvonixApp.cache.get(app.currURL(currPage)).size() > 0) {
                    ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(currPage));
                    position = DalvonixTools.get4Position(motionevent.getX(), motionevent.getY());
                    if (position >= beans.size()) {
                        return false;
                    }
                } else {
                    return false;
                }
                break;
            case 3:
            case 4:
                List<String> data = app.createCurrPageData(currPage);
                position = DalvonixTools.get4Position(motionevent.getX(), motionevent.getY());

                if (position >= data.size()) {
                    return false;
                }

                break;
        }

        // PhotoActivity receives the slot, the page count and the current page so it can locate
        // the wallpaper itself.
        if (position >= 0) {
            Intent i = new Intent(this, PhotoActivity.class);
            i.putExtra("position", position);
            i.putExtra("pageCount", pageCount);
            i.putExtra("currPage", currPage);
            this.startActivity(i);
        }

        return false;
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2,
                            float distanceX, float distanceY) {
        return false;
    }

    public void onLongPress(MotionEvent motionevent) {
    }

    /**
     * Turns a horizontal fling into a page change. More than 250 px of vertical travel cancels it;
     * otherwise at least 100 px sideways at more than 200 px/s is needed. For example, a fling
     * from x=400 to x=250 at 900 px/s goes forward one page.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        AWLog.d("...onFling...");

        if (Math.abs(e1.getY() - e2.getY()) > 250) {
            // mostly vertical swipe: ignored
        } else if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {

            // On the last page a forward fling only shows a toast.
            if ((currPage) >= pageCount) {
                DalvonixTools.tolMessage(this, getString(R.string.lastpage));
            } else {

                // The order matters: currPage advances and the containers swap visibility before
                // onChangeBegin, so the new page is drawn into the container sliding in while the
                // old one slides out left. From page 3 with view1 showing, page 4 lands in view2.
                currPage = currPage + 1;
                if ((this.view1).getVisibility() == View.VISIBLE) {
                    (this.view1).setVisibility(View.INVISIBLE);
                    (this.view2).setVisibility(View.VISIBLE);
                    this.isNext = true;
                    onChangeBegin();
                    (this.view1).startAnimation(this.left_out);
                    (this.view2).startAnimation(this.right_in);
                } else {
                    (this.view2).setVisibility(View.INVISIBLE);
                    (this.view1).setVisibility(View.VISIBLE);
                    this.isNext = true;
                    onChangeBegin();
                    (this.view2).startAnimation(this.left_out);
                    (this.view1).startAnimation(this.right_in);

                }
            }

        } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
            // Mirrors the forward case: page 1 refuses with a toast, otherwise currPage drops by
            // one and the new page slides in from the left.
            if ((currPage - 1) <= 0) {
                DalvonixTools.tolMessage(this, getString(R.string.firstpage));
            } else {

                (currPage)--;

                if ((this.view1).getVisibility() == View.VISIBLE) {
                    (this.view2).setVisibility(View.VISIBLE);
                    (this.view1).setVisibility(View.INVISIBLE);
                    this.isNext = false;
                    onChangeBegin();
                    (this.view1).startAnimation(this.out_right);
                    (this.view2).startAnimation(this.in_left);

                } else {
                    (this.view1).setVisibility(View.VISIBLE);
                    (this.view2).setVisibility(View.INVISIBLE);
                    this.isNext = false;
                    onChangeBegin();
                    (this.view2).startAnimation(this.out_right);
                    (this.view1).startAnimation(this.in_left);
                }
            }

        }

        return false;
    }

    /**
     * Collects the four ImageViews of each container into imageViewMap. Touches on either
     * container go to one GestureDetector, whose callbacks are this activity's onDown,
     * onSingleTapUp and onFling.
     */
    private void initMainView() {
        int[] imgs01 = new int[]{R.id.img1_0, R.id.img1_1, R.id.img1_2,
                R.id.img1_3};

        ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
        for (int i = 0; i < imgs01.length; i++) {
            imageViews1.add((ImageView) findViewById(imgs01[i]));
        }
        int[] imgs02 = new int[]{R.id.img2_0, R.id.img2_1, R.id.img2_2,
                R.id.img2_3};

        ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
        for (int i = 0; i < imgs02.length; i++) {
            imageViews2.add((ImageView) findViewById(imgs02[i]));
        }

        imageViewMap = new HashMap<String, ArrayList<ImageView>>();
        imageViewMap.put("view1", imageViews1);
        imageViewMap.put("view2", imageViews2);

        view1 = (RelativeLayout) findViewById(R.id.view1);
        view2 = (RelativeLayout) findViewById(R.id.view2);

        this.mGestureDetector = new GestureDetector(this);
        view1.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {

                return mGestureDetector.onTouchEvent(motionevent);
            }

        });
        view2.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {

                return mGestureDetector.onTouchEvent(motionevent);
            }

        });
        view1.setLongClickable(true);
        view2.setLongClickable(true);
    }

    /**
     * Looks up the controls, the list and category spinners and the four slot spinners, and sets
     * this activity as the click listener for the buttons.
     */
    private void initView() {
        view_menus = (LinearLayout) findViewById(R.id.view_menus);
        findViewById(R.id.btn_tags).setOnClickListener(this);
        findViewById(R.id.btn_home).setOnClickListener(this);
        viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
        btn_popular = (TextView) findViewById(R.id.btn_popular);
        btn_popular.setOnClickListener(this);
        btn_latest = (TextView) findViewById(R.id.btn_latest);
        btn_latest.setOnClickListener(this);
        btn_random = (TextView) findViewById(R.id.btn_random);
        btn_random.setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.btn_upload).setOnClickListener(this);
        findViewById(R.id.info).setOnClickListener(this);
        btn_toggle_search = (ImageView) findViewById(R.id.btn_toggle_search);
        btn_toggle_search.setOnClickListener(this);

        loading = (ProgressBar) findViewById(R.id.loading);
        press_load_category = (ProgressBar) findViewById(R.id.press_load_category);

        int[] processid = new int[]{R.id.process0, R.id.process1,
                R.id.process2, R.id.process3};
        processs = new ArrayList<ProgressBar>();
        for (int i = 0; i < processid.length; i++) {
            processs.add((ProgressBar) findViewById(processid[i]));
        }
        btn_page = (TextView) findViewById(R.id.btn_page);
        btn_page.setOnClickListener(this);


        view_search = (RelativeLayout) findViewById(R.id.view_search);
        searchtext = (EditText) findViewById(R.id.searchtext);

        catelist = (ExpandableListView) findViewById(R.id.catelist);


        // Picking a category flips back to the thumbnails and changes mode. The Favorites and
        // History entries seeded by LoadCategorysTask map to modes 3 and 4. Any other entry
        // becomes the current URL with the latest tab selected, and the visit is saved as a
        // "ViewCategory" log row, which SendOperateLogTimer may upload later.
        catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, final int childPosition, long id) {

                viewFlipper.showNext();
                // groupPosition indexes DalvonixApp.categoryChild, which LoadCategorysTask keeps
                // aligned with categoryTag.
                final DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);


                if (("Favorites").equals(ac.getTitle())) {
                    changeAppStatus(3);
                } else if (("History").equals(ac.getTitle())) {
                    changeAppStatus(4);
                } else {
                    app.setCurrUrl(ac.getSourceurl());
                    app.setUrlType(LATEST);
                    buttonCheck(R.id.btn_latest);
                    app.getDb().saveOperationLog("ViewCategory", app.getCurrUrl());
                    changeAppStatus(5);
                }
                return false;
            }
        });

        categallery = (Gallery) findViewById(R.id.categallery);

        // The gallery lists the same categoryTag entries as the list's groups, so a gallery
        // position is also a group index.
        categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterview, View view,
                                       int position, long id) {
                view.setBackgroundResource(R.drawable.button_all_radius_unselect);
                catelist.setSelectedGroup(position);
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        AWLog.i("onPause...");
    }

    /**
     * Gate for finish(): while false, finish() asks first. It is set only by the exit dialog and
     * the no-network dialog.
     */
    private boolean isflinish = false;

    /**
     * While isflinish is false, any finish request, such as the back key, shows the exit dialog
     * instead. Only after confirmation does the database helper close and the activity really
     * finish.
     */
    @Override
    public void finish() {
        AWLog.i("finish...");
        if (isflinish) {
            app.getDb().dbHelper.close();
            super.finish();
        } else {
            showDialog(FLINISH_APP);
        }
    }

    /**
     * Places a 320 × 52 dp AdWhirl banner bottom-centred in the root layout, refetching the
     * AdWhirl config after five minutes. Dips become pixels with rounding: at density 1.5, 320 ×
     * 1.5 + 0.5 = 480.5 gives 480 px wide, and 52 × 1.5 + 0.5 = 78.5 gives 78 px high.
     */
    private void initAdView() {
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

        AdWhirlTargeting.setTestMode(false);

        final AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

        float density = this.getResources().getDisplayMetrics().density;
        final int scaledWidth = (int) (320 * density + 0.5f);
        final int scaledHeight = (int) (52 * density + 0.5f);

        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
                scaledWidth, scaledHeight);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();


    }


    /**
     * Downloads one thumbnail for a page slot on app.tpe and hands it to imageHandler.
     */
    private class LoadImageThread implements Runnable {

        private int page;
        private int position;

        public LoadImageThread(int page, int position) {
            this.page = page;
            this.position = position;
        }

        @Override
        public void run() {
            // Pages more than one away from currPage are skipped, since the user has moved on.
            if (Math.abs(page - currPage) > 1) {
                return;
            }
            // The slot spinner is requested only when the page is on screen.
            if (page == currPage) {
                // 8: show the download progress of an image
                Message msg = handler.obtainMessage();
                msg.what = 8;
                msg.arg1 = page;
                msg.arg2 = position;
                msg.sendToTarget();
            }

            // An entry missing from the list leaves the URL empty.
            String url = "";
            switch (app.getStatus()) {
                case 2:
                case 1:
                case 5:
                    ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
                    if (bean != null && position < bean.size()) {
                        url = bean.get(position).thumbnail;
                    }
                    break;
                case 3:
                case 4:
                    List<String> urls = app.createCurrPageData(page);
                    if (position < urls.size()) {
                        url = StringUtil.reDoUrl(urls.get(position), "s240");
                    }
                    break;
            }

            // DalvonixApp.runUrls holds URLs being fetched, so a slot requested twice, for example
            // by readCacheForServer and by LoadImageListThread, is downloaded once.
            if (!DalvonixApp.runUrls.contains(url)) {
                DalvonixApp.runUrls.add(url);
            } else {
                return;
            }
            Bitmap bitmap = DalvonixTools.cacheImage(context, url);
            // The URL is released whether or not the download succeeded, so a failed one can be
            // requested again later.
            DalvonixApp.runUrls.remove(url);
            if (bitmap != null) {
                // If the user changed page during the download, the bitmap is recycled instead of
                // shown.
                if (page == currPage) {

                    // 3: show a loaded image
                    Message msg = imageHandler.obtainMessage();
                    msg.arg1 = page;
                    msg.arg2 = position;
                    msg.obj = bitmap;
                    msg.what = 3;
                    msg.sendToTarget();

                } else {
                    bitmap.recycle();
                }

            }
        }
    }

    /**
     * Works out how many pages the current mode has, then draws the current page. Server modes ask
     * DataCenter.LoadPageCount for the URL of page 0 and keep positive answers in
     * DalvonixApp.pageCache. Favorites and history count the local photos, four to a page.
     */
    private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            // Shows the loading dialog, dismissed in onPostExecute.
            showDialog(ALERT_LOAD_DATA);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            switch (app.getStatus()) {
                case 2:
                case 1:
                case 5:

                    String url = app.currURL(0);
                    // Counts of zero or less are not cached, so the next visit asks again.
                    if (DalvonixApp.pageCache.containsKey(url)) {
                        pageCount = (DalvonixApp.pageCache.get(url)).intValue();
                    } else {
                        pageCount = DataCenter.LoadPageCount(url);
                        if (pageCount > 0) {
                            DalvonixApp.pageCache.put(url, pageCount);
                        }
                    }
                    break;
                case 3:
                case 4:
                    ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
                    if (localTemp != null && localTemp.size() > 0) {
                        app.setLocalPhotos(localTemp);
                        // Ceiling division by four: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
                        // give 2, and 1 gives 1.
                        pageCount = (localTemp.size() - 1) / 4 + 1;
                    } else {
                        app.setLocalPhotos(new ArrayList<String>());
                        pageCount = 0;
                    }
                    break;
            }
            // With pages, the labels are built and publishProgress moves to the UI thread to draw
            // the page; with none, the handler shows the mode's no-data dialog.
            if (pageCount > 0) {
                pagenum = new String[pageCount];
                String page = getString(R.string.page);
                for (int i = 0; i < pageCount; i++) {
                    pagenum[i] = page + " " + (i + 1);
                }
                publishProgress(0);
            } else {
                handler.sendEmptyMessage(HANDLER_SHOW_NO_DATA);
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onChangeBegin();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog may already be gone if the user cancelled it.
            if (dialog_load_data != null && dialog_load_data.isShowing()) {
                dialog_load_data.dismiss();
            }
        }

    }

    /**
     * Handler message code, separate from the dialog ids.
     */
    private final static int HANDLER_SHOW_NO_DATA = 6;
    /**
     * Runs on the UI thread and carries requests from onChangeBegin, readCacheForServer and the
     * workers. Code 2 fetches a page's list, 4 and 5 show and hide the list spinner, 8 shows a
     * slot spinner, and the last two show and close the no-data dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: // load the image list of a page
                    int page = msg.arg1;
                    // Bounds are checked at delivery, not when posting, because the user may have
                    // swiped in the meantime. Page 0, pages past pageCount and pages two or more
                    // away are dropped.
                    if (page <= 0 || page > pageCount || Math.abs(page - currPage) > 1) {
                        return;
                    }

                    // A cached list needs no fetch; onChangeBegin draws from it when the page is
                    // reached.
                    if (app.getCacheData(page) == null) {
                        app.tpe.execute(new LoadImageListThread(page));
                    }


                    break;
                case 4: // show loading indicator
                    loading.setVisibility(View.VISIBLE);
                    break;
                case 5: // hide loading indicator
                    loading.setVisibility(View.GONE);
                    break;
                case 8: // show the download progress of an image
                    int img_page = msg.arg1;
                    int posi = msg.arg2;
                    showImageProcess(img_page, posi);
                    break;
                case HANDLER_SHOW_NO_DATA:

                    for (int i = 0; i < 4; i++) {
                        // currPage and pageCount are both set to 1 first, so the page check in
                        // onShowImage passes and all four slots are cleared.
                        onShowImage(currPage = pageCount = 1, i, false, null);
                    }

                    switch (app.getStatus()) {
                        case 1:
                            showDialog(NO_DATA);
                            break;
                        case 2:
                            showDialog(NO_SEARCH_DATA);
                            break;
                        case 3:
                            showDialog(NO_FAVORITE_DATA);
                            break;
                        case 4:
                            showDialog(NO_HISTORY_DATA);
                            break;
                        case 5:
                            showDialog(NO_DATA);
                            break;
                    }
                    // The no-data dialog closes itself two seconds later through
                    // HANDLER_CLOSE_DIALOG.
                    Message msg1 = handler.obtainMessage();
                    msg1.what = HANDLER_CLOSE_DIALOG;
                    handler.sendMessageDelayed(msg1, 2000);


                    break;

                case HANDLER_CLOSE_DIALOG:
                    // Closing the dialog in search mode puts focus back in the search box; in the
                    // other modes it also calls viewFlipper.showNext. The dialog fields are filled
                    // by onCreateDialog, so a dialog never shown is skipped.
                    switch (app.getStatus()) {
                        case 1:
                        case 5:
                            if (dialog_no_data != null) {
                                dialog_no_data.dismiss();
                                viewFlipper.showNext();
                            }
                            break;
                        case 2:
                            if (dialog_no_search_data != null) {
                                dialog_no_search_data.dismiss();
                                searchtext.requestFocus();
                            }
                            break;
                        case 3:
                            if (dialog_no_favorite_data != null) {
                                dialog_no_favorite_data.dismiss();
                                viewFlipper.showNext();
                            }
                            break;
                        case 4:
                            if (dialog_no_history_data != null) {
                                dialog_no_history_data.dismiss();
                                viewFlipper.showNext();
                            }
                            break;

                    }
                    break;
            }

        }
    };
    private final static int HANDLER_CLOSE_DIALOG = 7;

    /**
     * Runs on the UI thread. Code 1 queues a LoadImageThread for a slot if its page is still in
     * range and within one of currPage. Code 3 draws a loaded bitmap, which onShowImage drops if
     * the page has changed.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // load a single image
                    int page = msg.arg1;
                    if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= 1) {
                        app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
                    }
                    break;

                case 3: // show a loaded image

                    Bitmap bitmap = (Bitmap) msg.obj;
                    onShowImage(msg.arg1, msg.arg2,(bitmap != null) ? false : true, bitmap);

                    break;
            }
        }
    };

    /**
     * Fetches the wallpaper list for one page on app.tpe, caches it, and starts or delivers each
     * thumbnail.
     */
    class LoadImageListThread implements Runnable {
        private int page;

        public LoadImageListThread(int page) {
            this.page = page;
        }

        @Override
        public void run() {
            // Like LoadImageThread, it skips pages more than one away and uses runUrls to avoid
            // fetching the same list twice at once.
            if (Math.abs(page - currPage) <= 1) {
                if (page == currPage) {
                    handler.sendEmptyMessage(4);
                }
                String url = app.currURL(page);
                if (!DalvonixApp.runUrls.contains(url)) {
                    DalvonixApp.runUrls.add(url);
                } else {
                    return;
                }

                ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
                DalvonixApp.runUrls.remove(url);
                // Only non-empty lists are cached, so an empty or failed fetch is tried again the
                // next time the page comes up.
                if (result != null && result.size() > 0) {
                    DalvonixApp.cache.put(url, result);

                    if (Math.abs(page - currPage) <= 1) {
                        // The list spinner is hidden whenever the page is still near, not only
                        // when it is current.
                        handler.sendEmptyMessage(5);

                        for (int i = 0; i < result.size(); i++) {
                            DalvonixWallpaper bean = result.get(i);

                            // Thumbnails already cached are posted straight to imageHandler case
                            // 3; each of the rest gets its own LoadImageThread.
                            Bitmap bitmap = DalvonixTools.readImage(context, bean.thumbnail);

                            if (bitmap == null) {
                                app.tpe.execute(new LoadImageThread(page, i));
                            } else {
                                Message msg = imageHandler.obtainMessage();
                                msg.arg1 = page;
                                msg.arg2 = i;
                                msg.obj = bitmap;
                                msg.what = 3;
                                msg.sendToTarget();
                            }
                        }

                    }
                } else if (page == currPage) {
                    // A failed or empty fetch for the current page still hides the spinner.
                    handler.sendEmptyMessage(5);
                }
            }
        }

    }

    /**
     * Builds dialogs for showDialog. The activity keeps each created dialog and reuses it, so this
     * runs once per id and the dialog_* fields keep pointing at the instance the handler later
     * dismisses.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ALERT_LOAD_DATA:

                // The loading dialog can be cancelled by the user; LoadPageCountTask carries on
                // regardless.
                dialog_load_data = new ProgressDialog(this);
                dialog_load_data.setMessage(getString(R.string.load_data));
                dialog_load_data.setIndeterminate(true);
                dialog_load_data.setCancelable(true);
                return dialog_load_data;

        }
        AlertDialog dialog = null;

        switch (id) {
            case NO_DATA:
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_data).create();
                dialog_no_data = (AlertDialog) dialog;
                break;

            case FLINISH_APP:
                dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
                        .setMessage(R.string.flinishapp).setPositiveButton(
                                R.string.alert_ok, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int whichButton) {

                                // Confirming exit sets the flag so this second finish() call
                                // really closes.
                                isflinish = true;
                                finish();
                            }
                        }).setNegativeButton(
                                R.string.alert_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog,
                                                final int whichButton) {
                            }
                        }).create();

                return dialog;
            case NO_SEARCH_DATA:
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_search_data).create();
                dialog_no_search_data = (AlertDialog) dialog;
                break;

            case NO_FAVORITE_DATA:
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_favorite_data).create();
                dialog_no_favorite_data = (AlertDialog) dialog;
                break;
            case NO_HISTORY_DATA:
                dialog = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_histroy_data).create();
                dialog_no_history_data = (AlertDialog) dialog;
                break;
            case UPLOAD_DIALOG:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.upload_title).setMessage(
                                R.string.upload_licensed).setPositiveButton(
                                R.string.alert_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent it = new Intent(context, UploadActivity.class);
                                startActivity(it);
                            }
                        }).setNegativeButton(
                                R.string.alert_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
                return dialog;

        }

        return dialog;
    }

    /**
     * Builds the category list on the flipper's category page. DalvonixApp.categoryTag holds group
     * names, and categoryChild holds the entries of each group at the same index; group 0 is "My",
     * with the Favorites and History entries.
     */
    class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

        public final int SHOW_CATEGORY = 1;
        public final int SHOW_CATEGORY_IMAGE = 2;

        @Override
        protected void onPreExecute() {

            press_load_category.setVisibility(View.VISIBLE);
            // doInBackground fills categoryTag and categoryChild in place, so the list shown
            // from an earlier try lets them go until SHOW_CATEGORY gives it a new adapter.
            catelist.setAdapter((MyAdapter) null);
        }


        @Override
        protected Boolean doInBackground(Boolean... values) {
            // More than one group means the list was fetched before, so it is shown without
            // another request. With only "My", an earlier fetch failed and this one retries.
            if (DalvonixApp.categoryTag.size() > 1) {
                publishProgress(SHOW_CATEGORY);
                return true;
            }


            // The "My" group is seeded only once, keeping it at index 0.
            if (DalvonixApp.categoryTag.size() == 0) {
                DalvonixApp.categoryTag.add("My");
                ArrayList<DalvonixCategory> tempAcs = new ArrayList<DalvonixCategory>();

                DalvonixCategory favorite = new DalvonixCategory();
                favorite.setTitle("Favorites");
                tempAcs.add(favorite);
                DalvonixCategory history = new DalvonixCategory();
                history.setTitle("History");
                tempAcs.add(history);
                DalvonixApp.categoryChild.add(tempAcs);
            }


            ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
            if (datas != null && datas.size() > 0) {
                for (DalvonixCategory dalvonixCategory : datas) {
                    String section = dalvonixCategory.getSection();


                    // Each category joins the group of its section. A new section adds a tag and,
                    // at the same index, a new child list, which keeps both lists aligned.
                    if (!DalvonixApp.categoryTag.contains(section)) {

                        DalvonixApp.categoryTag.add(section);
                    }

                    int posi = DalvonixApp.categoryTag.indexOf(section);
                    ArrayList<DalvonixCategory> cates = null;
                    if (posi < DalvonixApp.categoryChild.size()) {
                        cates = DalvonixApp.categoryChild.get(posi);
                    } else {
                        cates = new ArrayList<DalvonixCategory>();
                        DalvonixApp.categoryChild.add(cates);
                    }

                    cates.add(dalvonixCategory);

                }

                // The list is shown before covers load. Each cover fetched through
                // DalvonixTools.cacheCategoryImage is attached to its entry and triggers a redraw
                // through SHOW_CATEGORY_IMAGE.
                publishProgress(SHOW_CATEGORY);
                for (int i = 0; i < DalvonixApp.categoryChild.size(); i++) {
                    ArrayList<DalvonixCategory> acs = DalvonixApp.categoryChild.get(i);
                    for (int j = 0; j < acs.size(); j++) {
                        DalvonixCategory ac = acs.get(j);
                        if (("Favorites").equals(ac.getTitle()) || ("History").equals(ac.getTitle())) {
                            continue;
                        }
                        String url = ac.getCover();

                        Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
                        if (bitmap != null) {
                            ac.setBitmap(bitmap);
                            publishProgress(SHOW_CATEGORY_IMAGE);

                        }

                    }
                }
            } else {
                publishProgress(SHOW_CATEGORY);
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case SHOW_CATEGORY:
                    press_load_category.setVisibility(View.GONE);
                    myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
                    catelist.setAdapter(myAdapter);
                    galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
                    // The gallery appears only with more than two groups, that is "My" plus at
                    // least two sections.
                    if (DalvonixApp.categoryTag.size() > 2) {
                        categallery.setAdapter(galleryAdapter);
                    } else {
                        categallery.setVisibility(View.GONE);
                    }


                    // All groups open expanded.
                    for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
                        catelist.expandGroup(i);
                    }

                    break;
                case SHOW_CATEGORY_IMAGE:
                    myAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }


        }


    }

    /**
     * On the timer thread, uploads the stored operation logs once there are at least 30, sending
     * the concatenated toString of each row. Rows are deleted by id only when the server answers
     * "1"; otherwise they stay for the next run five minutes later.
     */
    class SendOperateLogTimer extends TimerTask {


        @Override
        public void run() {

            ArrayList<DalvonixOperateLog> logs = app.getDb().showOperateLog();

            if (logs != null && logs.size() >= 30) {

                StringBuffer sb = new StringBuffer();
                for (DalvonixOperateLog log : logs) {
                    sb.append(log.toString());
                }
                AWLog.i("log:" + sb.toString());
                String url = "http://wallpapers.example/operation.php";
                String result = HttpUtils.postOperateLog(url, sb.toString());
                AWLog.i("operate log result :" + result);
                if ("1".equals(result)) {
                    for (DalvonixOperateLog log : logs) {
                        app.getDb().deleteOperateLog(log.getId());
                    }
                }

            }

        }

    }

    /**
     * On the timer thread, counts the app's private files whose names do not start with "cate_".
     * Once there are more than 10, it deletes all of them and keeps the "cate_" files. With 12
     * such files and 3 "cate_" files, the 12 are deleted.
     */
    class CacheFileMonitorTimer extends TimerTask {

        @Override
        public void run() {

            String[] files = fileList();
            if (files != null && files.length > 0) {
                AWLog.i("curr cache file count :" + files.length);
                int count = 0;
                for (String s : files) {
                    if (!s.startsWith("cate_")) {
                        count++;
                    }
                }
                if (count > 10) {
                    for (String s : files) {
                        if (s.startsWith("cate_")) {
                            continue;
                        }

                        // Modes 1 to 5 all delete the file; any other mode value deletes nothing.
                        switch (app.getStatus()) {
                            case 2:
                            case 1:
                            case 5:
                                deleteFile(s);
                                break;
                            case 3:
                            case 4:
                                deleteFile(s);
                                break;
                        }

                    }
                }
            }

        }

    }

    /**
     * Loads the app properties in the background and stores them for the share menu. After the
     * configured delay, it broadcasts an alert if the recommended app is missing.
     */
    private class InitAppTask extends AsyncTask<Integer, String, Integer> {
        static final int ALREADY_INSTALL = 1;
        static final int NEED_UPDATE = 2;
        static final int NEED_INSTALL = 3;
        static final int NET_ERROR = 4;
        static final int NO_ALERT = 5;

        @Override
        protected Integer doInBackground(Integer... params) {
            // The response of this request is not used.
            HttpUtils.requestXML("http://wallpapers.example/status.php");
            DalvonixProp result = DataCenter.loadAppProp();


            if (result == null) {
                return NET_ERROR;
            } else {
                app.setProp(result);
            }
            // An alert time of zero or less turns the alert off.
            if (result.getRecoment_alert_time() <= 0) {
                return NO_ALERT;
            }

            // The recommended app's icon must be fetched through cacheCategoryImage; if that
            // fails, no alert is sent.
            Bitmap bitmap = DalvonixTools
                    .cacheCategoryImage(context, result.getRecommend_app_icon());

            if (bitmap == null) {
                return NET_ERROR;
            }


            try {
                // The delay is in seconds: an alert time of 30 waits 30 000 ms on this pool
                // thread.
                Thread.sleep(result.getRecoment_alert_time() * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            try {

                // getPackageInfo throws NameNotFoundException when the package is absent, and that
                // exception is the only path to an alert.
                getPackageManager().getPackageInfo(
                        result.getRecommend_app(), 0);

                // recommended app already installed: no alert
                return 6;

            } catch (PackageManager.NameNotFoundException e) {
                AWLog.e("has not this app");
                return NEED_INSTALL;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // NEED_INSTALL broadcasts ALERT_MESSAGE_ACTION with the recommended app's package,
            // version, icon, title and description from the stored properties.
            switch (result) {
                case ALREADY_INSTALL:
                    AWLog.i("Alert already intall");
                    break;

                case NEED_UPDATE:

                    DalvonixProp prop = app.getProp();
                    Intent it = new Intent();
                    it.setAction(ALERT_MESSAGE_ACTION);
                    it.putExtra("app", prop.getRecommend_app());
                    it.putExtra("app_version", prop.getRecommend_app_version());
                    it.putExtra("app_icon", prop.getRecommend_app_icon());
                    it.putExtra("title", prop.getRecommend_app_title());
                    it.putExtra("description", prop.getRecommend_app_description());

                    context.sendBroadcast(it);

                    break;
                case NEED_INSTALL:
                    DalvonixProp prop1 = app.getProp();
                    Intent it1 = new Intent();
                    it1.setAction(ALERT_MESSAGE_ACTION);
                    it1.putExtra("app", prop1.getRecommend_app());
                    it1.putExtra("app_version", prop1.getRecommend_app_version());
                    it1.putExtra("app_icon", prop1.getRecommend_app_icon());
                    it1.putExtra("title", prop1.getRecommend_app_title());
                    it1.putExtra("description", prop1.getRecommend_app_description());

                    context.sendBroadcast(it1);
                    break;
                case NET_ERROR:
                    AWLog.i("Alert NET err");
                    break;

                case NO_ALERT:
                    AWLog.i("NO ALERT");
                    break;
            }


        }

    }
}
