/*
 * Shows wallpapers as a grid of four thumbnails per page and pages through them with horizontal
 * flings between two layouts that take turns being visible. Server lists (statuses 1, 2 and 5) are
 * cached per URL on the application object, while favorites and history (statuses 3 and 4) come
 * from local data. LoadPageCountTask works out pageCount and then calls onChangeBegin, which fills
 * the visible slots from the caches, queues missing lists and thumbnails through two Handlers, and
 * schedules prefetch of the neighbouring pages. Background runnables on app.tpe post their results
 * back as messages, and results for any page other than currPage are dropped. The activity also
 * hosts category navigation in a ViewFlipper, the options menu, dialogs, an ad banner, and timers
 * that prune cache files and upload operation logs.
 */
package com.dalvonix.animalhzwallpapers;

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
import com.dalvonix.animalhzwallpapers.adapter.MyAdapter;
import com.dalvonix.animalhzwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.animalhzwallpapers.data.DalvonixCategory;
import com.dalvonix.animalhzwallpapers.data.DalvonixOperateLog;
import com.dalvonix.animalhzwallpapers.data.DalvonixProp;
import com.dalvonix.animalhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.animalhzwallpapers.data.DataCenter;
import com.dalvonix.animalhzwallpapers.util.AWLog;
import com.dalvonix.animalhzwallpapers.util.DalvonixTools;
import com.dalvonix.animalhzwallpapers.util.HttpUtils;
import com.dalvonix.animalhzwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements GestureDetector.OnGestureListener,
        View.OnClickListener, AdWhirlLayout.AdWhirlInterface {

    /**
     * Application object shared with the background runnables: it holds the status, URL state,
     * list caches and the tpe executor they run on.
     */
    private DalvonixApp app;
    private Context context;

    /**
     * showNext is used both to open the category list and to return from it to the grid, so each
     * call toggles what is on screen.
     */
    private ViewFlipper viewFlipper;
    private LinearLayout view_menus;// menu
    private ImageView btn_toggle_search;

    private TextView btn_page;

    private RelativeLayout view_search;
    public EditText searchtext;

    private TextView btn_popular, btn_latest, btn_random;

    private ProgressBar loading, press_load_category;

    /**
     * Groups come from DalvonixApp.categoryTag and children from categoryChild, and both listeners
     * index these two lists with the same group position.
     */
    private ExpandableListView catelist;
    private MyAdapter myAdapter;

    private Gallery categallery;
    private MyGalleryAdapter galleryAdapter;

    /**
     * currPage is 1-based and meant to stay in 1..pageCount. pageCount is written by
     * LoadPageCountTask on its worker thread. The runnables read currPage to decide whether their
     * work is still wanted.
     */
    private int pageCount, currPage;
    /**
     * One label per page for the page picker, so dialog index which maps to page which + 1.
     */
    private String[] pagenum;

    /**
     * Two page layouts, only one of them visible after each flip; onShowImage always draws into
     * whichever one is visible.
     */
    public RelativeLayout view1, view2;
    public GestureDetector mGestureDetector;
    private Animation left_out, in_left, right_in, out_right;

    /**
     * Keys "view1" and "view2" map to that layout's four ImageViews in slot order 0 to 3.
     */
    private HashMap<String, ArrayList<ImageView>> imageViewMap;

    /**
     * One spinner per slot, shared by both layouts: showImageProcess shows it and onShowImage
     * hides it once a bitmap arrives.
     */
    private ArrayList<ProgressBar> processs;
    public ProgressDialog dialog_load_data;

    public AlertDialog dialog_no_data;
    public AlertDialog dialog_no_search_data;
    public AlertDialog dialog_no_favorite_data;

    public AlertDialog dialog_no_history_data;

    /**
     * Direction of the last fling, true for forward; willLoadMore uses it to decide which
     * neighbour page is fetched first.
     */
    private boolean isNext;

    /**
     * Menu ids and dialog ids overlap in value (MENU_PREFERENCES and NO_SEARCH_DATA are both 4),
     * which works because menu ids only go to Menu.add and dialog ids only go to showDialog.
     */
    private final static int ALERT_LOAD_DATA = 1,
            NO_DATA = 2,
            MENU_INFO = 1,
            MENU_APP = 2,
            FLINISH_APP = 3,
            MENU_PREFERENCES = 4,
            NO_SEARCH_DATA = 4,
            NO_FAVORITE_DATA = 5,
            NO_HISTORY_DATA = 6,
            MENU_UPLOAD = 5,
            MENU_SHARE = 6,
            UPLOAD_DIALOG = 7;

    /**
     * Action of the broadcast InitAppTask sends, carrying the recommended-app extras.
     */
    private final static String ALERT_MESSAGE_ACTION = "com.dalvonix.animalhzwallpapers.alert";

    /**
     * Tab values stored through app.setUrlType; changeAppStatus(1) and category picks reset the
     * value to LATEST.
     */
    private final static String POPULAR = "_POPULAR";
    private final static String LATEST = "_LATEST";
    private final static String RANDOM = "_RANDOM";

    /**
     * Created while the activity is being built on the main thread, so its messages are handled on
     * the UI thread. Codes: 2 fetches the list for page arg1, 4 shows and 5 hides the loading bar,
     * 6 handles an empty result, 7 dismisses the empty-result dialog, and 8 shows a slot spinner.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                //load the page list when it is not in the memory
                case 2:
                    int load_page = msg.arg1;
                    // A list is fetched only for a page in 1..pageCount that is within one page of
                    // currPage and has no cached list. Example: with currPage 3 and pageCount 5,
                    // pages 2, 3 and 4 pass, page 5 is dropped, and page 0 (sent by willLoadMore
                    // from page 1) is dropped too.
                    if (load_page > 0 && load_page <= pageCount && Math
                            .abs(load_page - currPage) <= 1 && app
                            .getCacheData(load_page) == null) {
                        app.tpe.execute(new LoadImageListThread(load_page));
                    }
                    break;
                case 4:
                    loading.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    loading.setVisibility(View.GONE);
                    break;
                case 6:
                    // Setting currPage before each onShowImage call lets its page check pass, so
                    // all four slots of the visible layout are cleared and the counts fall back to
                    // a single page.
                    for (int i = 0; i < 4; i++) {
                        currPage=pageCount=1;
                        onShowImage(currPage, i, false, null);
                    }
                    // Statuses 1 and 5 share the generic no-data message; any other status shows
                    // no dialog here.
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
                        case 5:
                            showDialog(NO_DATA);
                            break;
                        case 4:
                            showDialog(NO_HISTORY_DATA);
                            break;
                    }

                    // dismiss the no data alert after 2 seconds
                    Message msg1 = handler.obtainMessage();
                    msg1.what = 7;
                    handler.sendMessageDelayed(msg1, 2000);
                    break;
                // Runs two seconds after case 6. Server, favorites and history results also flip
                // the ViewFlipper, while an empty search puts focus back in the search box so the
                // user can retype.
                case 7:
                    switch (app.getStatus()) {
                        case 1:
                        case 5:
                            // These fields are filled by onCreateDialog the first time showDialog
                            // is called for that id, so they stay null until the matching dialog
                            // has been shown once.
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
                // Sent by LoadImageThread when it starts work on a slot of the current page.
                case 8:
                    int page = msg.arg1, posi = msg.arg2;
                    showImageProcess(page, posi);
                    break;
            }
        }
    };
    /**
     * One Timer runs both TimerTasks scheduled in startJob on its own thread, not on the UI
     * thread; onDestroy cancels it.
     */
    Timer timer = new Timer();
    /**
     * Code 1 starts a LoadImageThread for slot arg2 of page arg1, using the same page-window check
     * as handler case 2 but without the cache check. Code 3 hands the bitmap in obj to
     * onShowImage.
     */
    Handler imageHandler = new Handler() { //handler the wallpaper image
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    int page = msg.arg1;
                    if (page > 0 && page <= pageCount && Math
                            .abs(page - currPage) <= 1) {
                        app.tpe.execute(new LoadImageThread(page,
                                msg.arg2));
                    }
                    break;
                case 3:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    // A null bitmap turns isprocess on, so the slot keeps its placeholder
                    // background instead of going blank.
                    onShowImage(msg.arg1, msg.arg2, bitmap != null ? false
                            : true, bitmap);
                    break;
            }
        }
    };

    /**
     * show the current page
     *
     * @see {@link #currPage}
     */
    void onChangeBegin() {
        // Server statuses read from the per-URL list cache, and favorites and history read from
        // the local photo list.
        switch (app.getStatus()) {
            case 1:
            case 5:
            case 2:
                readCacheForServer(currPage);
                break;
            case 3:
            case 4:
                readCacheForLocal(currPage);
                break;
        }

        // Page label, e.g. "3/7" on the third of seven pages.
        btn_page.setText(currPage + "/" + pageCount);
        // Prefetch runs on every page change, including the first page after a reload.
        willLoadMore(currPage);
    }

    /**
     * load more pictures to cache
     *
     * @param page current index page
     */
    private void willLoadMore(int page) {
        // After a forward fling the next page is requested after 2 s and the previous one after 3
        // s; after a backward fling the delays are swapped. Pages that fall outside the range are
        // dropped by handler case 2, which also checks against currPage as it is when the message
        // arrives.
        int time1, time2;
        if (isNext) {
            time1 = 2000;
            time2 = 3000;
        } else {
            time1 = 3000;
            time2 = 2000;
        }
        //load next page
        Message msg1 = handler.obtainMessage();
        msg1.what = 2;
        msg1.arg1 = page + 1;
        handler.sendMessageDelayed(msg1, time1);
        // load pre page
        Message msg2 = handler.obtainMessage();
        msg2.what = 2;
        msg2.arg1 = page - 1;
        handler.sendMessageDelayed(msg2, time2);
    }

    /**
     * finish() only really closes the activity when this is true; otherwise it asks for
     * confirmation. It is set by the confirm dialog's OK button and by the no-network dialog.
     */
    private boolean isflinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AWLog.i("onCreate...");
        context = this;
        app = (DalvonixApp) getApplication();
        if (DalvonixApp.DH <= 480) {
            // Window features must be requested before setContentView, which is why this comes
            // first.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            //hide status bar
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.wallpaperbox);
        // initView must run before the ad banner is added to the root layout, and initMainView
        // must run before changeAppStatus, because onShowImage needs view1 and imageViewMap.
        initView();

        initAdView();

        initAnimation();
        initMainView();

        // Starts in status 1, which also runs startJob to check the network and start the timers.
        changeAppStatus(1);
    }

    /**
     * @param id status: 1 latest, 2 search, 3 favorites, 4 history, 5 refresh
     */
    private void changeAppStatus(int id) {

        // An empty search only shows a toast and leaves the current status unchanged, because this
        // check comes before setStatus.
        if (id == 2 && searchtext.getText().length() == 0) {
            DalvonixTools.tolMessage(this,getString(R.string.input_not_null));
            return;
        }
        if (app.getStatus() != id) {
            app.setStatus(id);
        }

        // Only status 1 resets the URL to the default and goes through startJob. The other
        // statuses reload the page count for the URL or local list already in place.
        switch (app.getStatus()) {
            /**
             * get data from server
             */
            case 1:
                currPage = 1;
                app.setUrlType(LATEST);
                app.setCurrUrl(getString(R.string.default_url));

                startJob();
                break;
            case 2:
				if (searchtext.getText().length() == 0) {
					DalvonixTools.tolMessage(this,getString(R.string.input_not_null));
                    return;
                }
                // The search key is stored on app before LoadPageCountTask runs.
                app.setSearch_key(searchtext.getText().toString());
                //close inputmethod
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(
                        searchtext.getApplicationWindowToken(), 0);
                //clear the tag selection
                buttonCheck(3);
                currPage = 1;
                new LoadPageCountTask().execute(0);
                break;

            /**
             * get data from local db
             */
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
                currPage = 1;
                new LoadPageCountTask().execute(0);
                break;
        }

    }

    /**
     * check tag button
     *
     * @param id
     */
    void buttonCheck(int id) {
        // Each tab case makes that tab white on its select drawable and the other two black on
        // unselect drawables; any other id unselects all three.
        switch (id) {
            case R.id.btn_latest:
                btn_latest.setBackgroundResource(
                        R.drawable.button_left_radius_select);
                btn_latest.setTextColor(
                        getResources().getColor(android.R.color.white));
                btn_popular.setBackgroundResource(
                        R.drawable.button_center_unselect);
                btn_popular.setTextColor(
                        getResources().getColor(android.R.color.black));
                btn_random.setBackgroundResource(
                        R.drawable.button_right_radius_unselect);
                btn_random.setTextColor(
                        getResources().getColor(android.R.color.black));
                break;
            case R.id.btn_popular:
                btn_latest.setBackgroundResource(
                        R.drawable.button_left_radius_unselect);
                btn_latest.setTextColor(
                        getResources().getColor(android.R.color.black));
                btn_popular.setTextColor(
                        getResources().getColor(android.R.color.white));
                btn_popular.setBackgroundResource(
                        R.drawable.button_center_select);
                btn_random.setTextColor(
                        getResources().getColor(android.R.color.black));
                btn_random.setBackgroundResource(
                        R.drawable.button_right_radius_unselect);
                break;
            case R.id.btn_random:
                btn_latest.setTextColor(
                        getResources().getColor(android.R.color.black));
                btn_latest.setBackgroundResource(
                        R.drawable.button_left_radius_unselect);
                btn_popular.setTextColor(
                        getResources().getColor(android.R.color.black));
                btn_popular.setBackgroundResource(
                        R.drawable.button_center_unselect);
                btn_random.setTextColor(
                        getResources().getColor(android.R.color.white));
                btn_random.setBackgroundResource(
                        R.drawable.button_right_radius_select);
                break;
            default:
                btn_latest.setTextColor(
                        getResources().getColor(android.R.color.black));
                btn_latest.setBackgroundResource(
                        R.drawable.button_left_radius_unselect);
                btn_popular.setTextColor(
                        getResources().getColor(android.R.color.black));
                btn_popular.setBackgroundResource(
                        R.drawable.button_center_unselect);
                btn_random.setTextColor(
                        getResources().getColor(android.R.color.black));
                btn_random.setBackgroundResource(
                        R.drawable.button_right_radius_unselect);
                break;
        }
    }

    /**
     * show image process in the view
     *
     * @param page
     * @param posi
     */
    private void showImageProcess(int page, int posi) {
        // The spinner is shown first, and onShowImage then clears the slot to its placeholder
        // background.
        processs.get(posi).setVisibility(View.VISIBLE);
        onShowImage(page, posi, true, null);
    }

    /**
     * do init jobs
     */
    private void startJob() {
        ConnectivityManager connec = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The dialog's button sets isflinish so that
        // finish() exits directly instead of asking again.
        if (connec.getActiveNetworkInfo() == null) {
            // no network connection
            new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
                    .setMessage(R.string.net_err).setPositiveButton(
                    R.string.sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            isflinish = true;
                            finish();
                        }
                    }).show();
        } else {
            CacheFileMonitorTimer task = new CacheFileMonitorTimer();
            // The cache-file check first runs after one minute and then every minute.
            timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
            if (DalvonixApp.is_log) {
                // The log upload runs only when DalvonixApp.is_log is set, first after two minutes
                // and then every five.
                timer.schedule(new SendOperateLogTimer(), 2 * 60 * 1000, 5 * 60 * 1000);
            }
            new LoadPageCountTask().execute(0);
            // From Honeycomb on, plain execute runs AsyncTasks one at a time on a single thread.
            // InitAppTask can sleep for the recommended-app delay, so it is put on the thread pool
            // where it cannot hold back LoadPageCountTask or LoadCategorysTask.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            } else {
                new InitAppTask().execute(0);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AWLog.i("onDestory...");
        if (timer != null) {
            // Cancelling the timer stops both scheduled tasks.
            timer.cancel();
        }
    }

    /**
     * read data from cache when is local
     *
     * @param page
     */
    private void readCacheForLocal(int page) {
        // Slots past the end of the page's list are cleared, so a last page with, say, two photos
        // shows two thumbnails and two empty slots.
        List<String> data = app.createCurrPageData(page);
        int len = 4;
        loading.setVisibility(View.GONE);
        for (int i = 0; i < len; i++) {
            if (i < data.size()) {
                String url = data.get(i);
                // The thumbnail is looked up under the URL as passed through StringUtil.reDoUrl
                // with "s240", the same form LoadImageThread fetches for statuses 3 and 4, so a
                // later read finds what that thread stored.
                Bitmap bitmap = DalvonixTools.readImage(context,
                        StringUtil.reDoUrl(url, "s240"));
                // isprocess is always true here, so the slot keeps the placeholder background even
                // when a bitmap is found.
                onShowImage(page, i, true, bitmap);
                if (bitmap == null) {
                    // A missing thumbnail is retried through imageHandler code 1 after 500 ms.
                    Message msg = imageHandler.obtainMessage();
                    msg.what = 1;
                    msg.arg1 = page;
                    msg.arg2 = i;
                    imageHandler.sendMessageDelayed(msg, 500);
                }
            } else {
                onShowImage(page, i, false, null);
            }
        }
    }

    /**
     * read data from cache when is not local
     *
     * @param page
     */
    private void readCacheForServer(int page) {
        ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
        int len = 4;
        if (beans == null) {
            // With no cached list, all four slots are cleared and the list is requested through
            // handler code 2 after 500 ms. LoadImageListThread then posts the thumbnails itself.
            for (int i = 0; i < len; i++) {
                onShowImage(page, i, false, null);
            }
            Message msg = handler.obtainMessage();
            msg.what = 2;
            msg.arg1 = page;
            handler.sendMessageDelayed(msg, 500);
        } else {
            // A list fetch for a page the user has left sends no hide message, so it is hidden here.
            loading.setVisibility(View.GONE);
            for (int i = 0; i < len; i++) {
                if (i < beans.size()) {
                    // A thumbnail already cached is shown at once. A missing one keeps the
                    // placeholder and is fetched through imageHandler code 1.
                    Bitmap bitmap = DalvonixTools.readImage(this,
                            beans.get(i).thumbnail);
                    onShowImage(page, i, bitmap == null ? true : false,
                            bitmap);
                    if (bitmap == null)//when it isn't in cache
                    {
                        Message msg = imageHandler.obtainMessage();
                        msg.what = 1;
                        msg.arg1 = page;
                        msg.arg2 = i;
                        imageHandler.sendMessageDelayed(msg, 500);
                    }
                } else {
                    onShowImage(page, i, false, null);
                }
            }
        }
    }

    /**
     * show pictures in the imageview
     *
     * @param page
     * @param posi
     * @param isprocess
     * @param bitmap
     */
    private void onShowImage(int page, int posi, boolean isprocess,
                             Bitmap bitmap) {
        // A result for any page other than currPage is never shown, so its bitmap is recycled
        // here; callers must not use a bitmap again after passing it in.
        if (page != currPage) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        ArrayList<ImageView> imgs;
        // Results always go into the slots of the layout that is visible now, which is why onFling
        // switches visibility before calling onChangeBegin.
        if (view1.getVisibility() == View.VISIBLE) {
            imgs = imageViewMap.get("view1");
        } else {
            imgs = imageViewMap.get("view2");
        }
        ImageView iv = imgs.get(posi);

        // An arriving bitmap hides that slot's spinner and fades in.
        if (bitmap != null) {
            processs.get(posi).setVisibility(View.GONE);
            final Animation myFadeInAnimation = AnimationUtils
                    .loadAnimation(this, android.R.anim.fade_in);
            iv.setAnimation(myFadeInAnimation);
            iv.setImageBitmap(bitmap);
        } else {
            // Without a bitmap the image is cleared, but the slot's spinner is left as it is.
            iv.setImageBitmap(null);
        }
        // isprocess chooses between the placeholder background and no background at all.
        if (isprocess) {
            iv.setBackgroundResource(R.drawable.imageback);
        } else {
            iv.setBackgroundDrawable(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item ids are the MENU_* constants that onOptionsItemSelected switches on.
        menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
                android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
                'I');
        menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
                R.drawable.google_android_market).setAlphabeticShortcut('A');
        menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
                android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
        menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
                android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
        menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
                android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
                'P');
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i = null;
        boolean ret = true;
        switch (item.getItemId()) {
            case MENU_INFO:
                i = new Intent(this, FeedBack.class);
                startActivity(i);
                break;
            case MENU_APP:
                Uri uri = Uri.parse("market://search?q=pub:WallboxStudio");
                // A market URI needs an installed store app; without one, startActivity throws
                // ActivityNotFoundException, which is only logged.
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(it);
                } catch (ActivityNotFoundException e) {
                    AWLog.i("no activity to open " + uri);
                }
                break;
            case MENU_PREFERENCES:
                i = new Intent(this, SettingActivity.class);
                startActivity(i);
                break;
            case MENU_UPLOAD:
                showDialog(UPLOAD_DIALOG);
				
            default:
                ret = super.onOptionsItemSelected(item);
                break;
            case MENU_SHARE:
                i = null;
                // Props are set by InitAppTask, so sharing does nothing until they have loaded and
                // carry a share title.
                DalvonixProp appProp = app.getProp();
                if (appProp != null && StringUtil.isNotNull(appProp.getShare_app_title())) {
                    i = new Intent(Intent.ACTION_SEND);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    i.putExtra(Intent.EXTRA_SUBJECT, appProp.getShare_app_title());
                    i.putExtra(Intent.EXTRA_TEXT, appProp.getShare_app_description());
                    i.setType("text/plain");
                    startActivity(i);
                }
                break;
        }
        return ret;
    }


    /**
     * Forward flings use left_out with right_in and backward flings use out_right with in_left.
     * toggleSearchAndMenu reuses left_out and right_in.
     */
    public void initAnimation() {
        right_in = AnimationUtils
                .loadAnimation(this, R.anim.push_right_in);
        left_out = AnimationUtils
                .loadAnimation(this, R.anim.push_left_out);
        in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
        out_right = AnimationUtils
                .loadAnimation(this, R.anim.push_out_right);
    }

    private void toggleSearchAndMenu() {
        // Closing the search bar reloads the current URL with status 5, which leaves search
        // results behind.
        if (view_search.getVisibility() == View.VISIBLE) { // show view menus
            view_search.startAnimation(left_out);
            view_menus.startAnimation(right_in);
            view_search.setVisibility(View.GONE);
            view_menus.setVisibility(View.VISIBLE);
            btn_toggle_search
                    .setImageResource(android.R.drawable.ic_menu_search);
            changeAppStatus(5);
        } else {//show view_search
            view_menus.startAnimation(left_out);
            view_search.startAnimation(right_in);
            view_search.setVisibility(View.VISIBLE);
            // The menu bar is made INVISIBLE rather than GONE, so it keeps its layout space while
            // the search bar shows.
            view_menus.setVisibility(View.INVISIBLE);
            btn_toggle_search
                    .setImageResource(R.drawable.large_tiles_48);
        }

        // All four slots get placeholders; the reload started by status 5 fills them later through
        // onChangeBegin.
        for (int i = 0; i < 4; i++) {
            onShowImage(currPage, i, true, null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info:
                Intent i = new Intent(this, FeedBack.class);
                startActivity(i);
                break;
            case R.id.btn_tags:
                // The category load starts before the flip, so the list shows its own progress bar
                // until the data arrives.
                new LoadCategorysTask().execute(true);
                viewFlipper.showNext(); // show navigation categorys
                break;
            case R.id.btn_latest:
                buttonCheck(R.id.btn_latest);
                app.setUrlType(LATEST);
                // Each tab stores its value and then reloads the page count with status 5 for the
                // same category URL.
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
            //show the pages menu
            case R.id.btn_page:
                new AlertDialog.Builder(this).setTitle(R.string.page_num)
                        .setIcon(R.drawable.book).setItems(pagenum,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // which is 0-based, so the first entry opens page 1.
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
                viewFlipper.showNext();
                break;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        int posi = -1;// index the pictures [top-left,top-right,bottom-left,bottom-right]

        switch (app.getStatus()) {

            case 1:
            case 5:
            case 2:
                // For server statuses a tap counts only when the current page's list is cached and
                // non-empty.
                if (!DalvonixApp.cache.containsKey(app.currURL(currPage))) {
                    return false;
                }
                ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache
                        .get(app.currURL(currPage));
                if (beans == null || beans.size() <= 0) {
                    return false;
                }

                //when the tap hits an empty slot it returns.
                posi = DalvonixTools.get4Position(e.getX(), e.getY());
                if (posi >= beans.size()) {
                    return false;
                }
                break;
            case 3:
            case 4:
                List<String> data = app.createCurrPageData(currPage);
                posi = DalvonixTools.get4Position(e.getX(), e.getY());
                if (posi >= data.size()) {
                    return false;
                }
                break;
        }

        // posi stays -1 for any status not handled above, so nothing opens. The handler always
        // returns false.
        if (posi >= 0) {
            Intent i = new Intent(this, PhotoActivity.class);
            i.putExtra("position", posi);
            i.putExtra("pageCount", pageCount);
            i.putExtra("currPage", currPage);
            startActivity(i);
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        AWLog.d("...onFling...");
        // Flings that drift more than 250 px vertically are ignored.
        if (Math.abs(e1.getY() - e2.getY()) > 250) {
            return false;
        }
        // A left swipe needs more than 100 px of travel and more than 200 px/s of horizontal
        // speed. Example: moving from x=400 to x=250 at 500 px/s moves to the next page, while
        // moving from x=400 to x=330 does nothing.
        if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
            if (currPage >= pageCount) {
                DalvonixTools.tolMessage(context,getString(R.string.lastpage));
                return false;
            }
            currPage++;
            // The layouts swap visibility before onChangeBegin so that onShowImage fills the
            // incoming layout while the outgoing one animates away.
            if (view1.getVisibility() == View.VISIBLE) {
                view1.setVisibility(View.INVISIBLE);
                view2.setVisibility(View.VISIBLE);

                isNext = true;
                onChangeBegin();
                view1.startAnimation(left_out);
                view2.startAnimation(right_in);
            } else {
                view2.setVisibility(View.INVISIBLE);
                view1.setVisibility(View.VISIBLE);

                isNext = true;
                onChangeBegin();
                view2.startAnimation(left_out);
                view1.startAnimation(right_in);
            }
        } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
            // The backward branch uses the same thresholds and stops at page 1 with a toast.
            if (currPage <= 1) {
                DalvonixTools.tolMessage(context,getString(R.string.firstpage));
                return false;
            }
            currPage--;
            if (view1.getVisibility() == View.VISIBLE) {
                view2.setVisibility(View.VISIBLE);
                view1.setVisibility(View.INVISIBLE);

                isNext = false;
                onChangeBegin();
                view1.startAnimation(out_right);
                view2.startAnimation(in_left);
            } else {
                view1.setVisibility(View.VISIBLE);
                view2.setVisibility(View.INVISIBLE);

                isNext = false;
                onChangeBegin();
                view2.startAnimation(out_right);
                view1.startAnimation(in_left);
            }
        }

        return false;
    }

    private void initMainView() {
        // The id order fixes slot indexes 0 to 3, which must match processs and get4Position.
        int[] imgs1 = {R.id.img1_0, R.id.img1_1,
                R.id.img1_2, R.id.img1_3,};
        ArrayList<ImageView> __imgs1 = new ArrayList<ImageView>();
        int len = imgs1.length;
        for (int i = 0; i < len; i++) {
            __imgs1.add((ImageView) findViewById(imgs1[i]));
        }

        int[] imgs2 = {R.id.img2_0, R.id.img2_1,
                R.id.img2_2, R.id.img2_3,};
        ArrayList<ImageView> __imgs2 = new ArrayList<ImageView>();
        for (int i = 0; i < imgs2.length; i++) {
            __imgs2.add((ImageView) findViewById(imgs2[i]));
        }
        imageViewMap = new HashMap<String, ArrayList<ImageView>>();
        imageViewMap.put("view1", __imgs1);
        imageViewMap.put("view2", __imgs2);

        view1 = (RelativeLayout) findViewById(R.id.view1);
        view2 = (RelativeLayout) findViewById(R.id.view2);

        // The activity is the gesture listener, and both layouts feed their touches to the same
        // detector, so flings and taps work on whichever layout is shown.
        mGestureDetector = new GestureDetector(this);
        //set finger touch listener
        view1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        view2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        view1.setLongClickable(true);
        view2.setLongClickable(true);
    }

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
        press_load_category = (ProgressBar) findViewById(
                R.id.press_load_category);

        int[] processid = {R.id.process0, R.id.process1,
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
        // Picking a child returns to the grid. The titles Favorites and History switch to local
        // statuses 3 and 4; any other child sets its source URL, resets to the latest tab, logs a
        // ViewCategory operation and reloads with status 5.
        catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                viewFlipper.showNext();
                DalvonixCategory appc = DalvonixApp.categoryChild
                        .get(groupPosition).get(childPosition);
                if ("Favorites".equals(appc.getTitle())) {// my favorite
                    changeAppStatus(3);
                } else if ("History".equals(appc.getTitle())) {// my history
                    changeAppStatus(4);
                } else {
                    app.setCurrUrl(appc.getSourceurl());
                    app.setUrlType(LATEST);
                    buttonCheck(R.id.btn_latest);
                    app.getDb().saveOperationLog("ViewCategory",
                            app.getCurrUrl()); // save operate user log
                    changeAppStatus(5);
                }

                return false;
            }
        });

        categallery = (Gallery) findViewById(R.id.categallery);
        // The gallery adapter is built from categoryTag, so a gallery position is also the list's
        // group index.
        categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                //reset the selected tag's background and jump to its group
                view.setBackgroundResource(
                        R.drawable.button_all_radius_unselect);
                catelist.setSelectedGroup(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

    }


    @Override
    public void onPause() {
        super.onPause();
        AWLog.i("onPause...");
    }

    @Override
    public void finish() {
        AWLog.i("finish...");
        // The real close also closes the database helper. Otherwise the FLINISH_APP dialog asks
        // first, and its OK sets isflinish and calls finish again.
        if (isflinish) {
            app.getDb().dbHelper.close();
            super.finish();
        } else {
            showDialog(FLINISH_APP);
        }
    }

    /**
     * handle load categorys :1,show main ui
     */
    class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
        /**
         * Progress codes: SHOW_CATEGORY builds the adapters, and SHOW_CATEGORY_IMAGE refreshes
         * them after each cover loads.
         */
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
        protected Boolean doInBackground(Boolean... params) {
            // More than one group means server sections were loaded before, so the cached lists
            // are shown again without fetching.
            if (DalvonixApp.categoryTag.size() > 1) {
                publishProgress(SHOW_CATEGORY);
            } else {
                // The local group is added only once, at index 0, holding the Favorites and
                // History entries.
                if (DalvonixApp.categoryTag.size() == 0) {
                    DalvonixApp.categoryTag.add("My");
                    ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
                    DalvonixCategory f = new DalvonixCategory();
                    f.setTitle("Favorites");
                    myCate.add(f);
                    DalvonixCategory h = new DalvonixCategory();
                    h.setTitle("History");
                    myCate.add(h);
                    DalvonixApp.categoryChild.add(myCate);
                }

                ArrayList<DalvonixCategory> datas = DataCenter
                        .getCategoryList(
                                getString(R.string.category_url));
                if (datas != null && datas.size() > 0) {

                    for (DalvonixCategory temp : datas) {
                        String section = temp.getSection();
                        // Sections are added in the order they first appear, and categoryChild is
                        // kept parallel to categoryTag. Example: items in sections A, B, A give
                        // tags [My, A, B] and child lists [Favorites, History], [A1, A3], [B2].
                        if (!DalvonixApp.categoryTag.contains(section)) {
                            DalvonixApp.categoryTag.add(section);
                        }

                        int posi = DalvonixApp.categoryTag.indexOf(section);

                        ArrayList<DalvonixCategory> cates;
                        // A group index below the child list count means that group's list already
                        // exists.
                        if (posi < DalvonixApp.categoryChild.size()) {
                            cates = DalvonixApp.categoryChild.get(posi);
                        } else {
                            cates = new ArrayList<DalvonixCategory>();
                            DalvonixApp.categoryChild.add(cates);
                        }
                        cates.add(temp);
                    }

                    // The lists are shown before the covers load, then each cover that loads
                    // triggers an adapter refresh.
                    publishProgress(SHOW_CATEGORY);
                    for (int i = 0; i < DalvonixApp.categoryChild.size(); i++) {
                        ArrayList<DalvonixCategory> acs = DalvonixApp.categoryChild
                                .get(i);
                        for (int j = 0; j < acs.size(); j++) {
                            DalvonixCategory ac = acs.get(j);
                            // The two local entries have no cover, so they are skipped.
                            if ("Favorites".equals(ac.getTitle())
                                    || "History".equals(ac.getTitle())) {
                                continue;
                            }
                            String url = ac.getCover();
                            Bitmap bitmap = DalvonixTools.cacheCategoryImage(
                                    context, url);
                            if (bitmap != null) {
                                ac.setBitmap(bitmap);
                                publishProgress(SHOW_CATEGORY_IMAGE);
                            }
                        }
                    }
                } else {
                    // A failed or empty fetch still shows the groups already present, including
                    // the local group.
                    publishProgress(SHOW_CATEGORY);
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case SHOW_CATEGORY:
                    press_load_category.setVisibility(View.GONE);
                    myAdapter = new MyAdapter(context,
                            DalvonixApp.categoryTag,
                            DalvonixApp.categoryChild);
                    catelist.setAdapter(myAdapter);

                    galleryAdapter = new MyGalleryAdapter(context,
                            DalvonixApp.categoryTag);
                    // The gallery is shown only with more than two groups, that is the local group
                    // plus at least two server sections.
                    if (DalvonixApp.categoryTag.size() > 2) {
                        categallery.setAdapter(galleryAdapter);
                    } else {
                        categallery.setVisibility(View.GONE);
                    }

                    int len = DalvonixApp.categoryTag.size();
                    // Every group starts expanded.
                    for (int i = 0; i < len; i++) {
                        catelist.expandGroup(i);
                    }
                    break;
                case SHOW_CATEGORY_IMAGE:
                    myAdapter.notifyDataSetChanged();
                    break;
            }
        }

    }

    class LoadImageListThread implements Runnable {
        private int page;

        public LoadImageListThread(int page) {
            this.page = page;
        }

        @Override
        public void run() {
            // The page may have left the one-page window while this waited in the executor queue.
            if (Math.abs(page - currPage) > 1) {
                return;
            }
            if (page == currPage) {
                // Only the current page shows the loading bar.
                handler.sendEmptyMessage(4);
            }
            String url = app.currURL(page);
            ArrayList<DalvonixWallpaper> data = null;

            // runUrls marks URLs in flight, so a second request for the same list while one is
            // running does nothing.
            if (!DalvonixApp.runUrls.contains(url)) {
                DalvonixApp.runUrls.add(url);
                data = DataCenter.GetImageList(url);
                DalvonixApp.runUrls.remove(url);
                if (data != null && data.size() > 0) {
                    // The list is cached even if the user has moved on, so a later visit can reuse
                    // it.
                    DalvonixApp.cache.put(url, data);
                    if (Math.abs(page - currPage) > 1) {
                        return;
                    }
                    handler.sendEmptyMessage(5);
                    // Each item's cached thumbnail is posted through imageHandler code 3, and
                    // missing ones are queued as LoadImageThread jobs.
                    for (int i = 0; i < data.size(); i++) {
                        DalvonixWallpaper bean = data.get(i);
                        Bitmap bitmap = DalvonixTools.readImage(context,
                                bean.thumbnail);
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
                } else if (page == currPage) {
                    // An empty or failed fetch for the current page still hides the loading bar.
                    handler.sendEmptyMessage(5);
                }
            }
        }
    }

    /**
     * handle image load task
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
            if (Math.abs(page - currPage) > 1) {
                return;
            }
            // The slot spinner is shown only for the current page, through handler code 8.
            if (page == currPage) {
                Message msg = handler.obtainMessage();
                msg.what = 8;
                msg.arg1 = page;
                msg.arg2 = position;
                msg.sendToTarget();
            }
            String url = "";

            // The URL source follows the status: the cached server list for 1, 2 and 5, and the
            // local list in its "s240" form for 3 and 4.
            switch (app.getStatus()) {
                case 1:
                case 5:
                case 2:
                    ArrayList<DalvonixWallpaper> bean = app
                            .getCacheData(page);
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
            // A thumbnail already being fetched by another job is not fetched twice.
            if (DalvonixApp.runUrls.contains(url)) {
                return;
            }
            DalvonixApp.runUrls.add(url);
            Bitmap bitmap = DalvonixTools.cacheImage(context, url);
            DalvonixApp.runUrls.remove(url);
            if (bitmap != null) {
                // By the time the download ends the user may have paged away; the bitmap is then
                // recycled instead of posted.
                if (page == currPage) {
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

    private void initAdView() {
        // The timeout is 1000 * 60 * 5 ms, which is five minutes.
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);

        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
                getString(R.string.adwhirl_key));

        final float DENSITY = getResources().getDisplayMetrics().density;

        // Converts dp to px with rounding. Example: at density 1.5 the width is 320 * 1.5 + 0.5 =
        // 480.5, giving 480, and the height is 52 * 1.5 + 0.5 = 78.5, giving 78.
        int adWhirlWidth = (int) (320 * DENSITY + 0.5f);
        int adWhirlHeight = (int) (52 * DENSITY + 0.5f);

        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
                adWhirlWidth, adWhirlHeight);
        // The banner sits at the bottom centre of the root wallpaperbox layout.
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout l = (RelativeLayout) findViewById(R.id.wallpaperbox);
        l.addView(adWhirlLayout, adWhirlLayoutParams);
        l.invalidate();
    }

    /**
     * load data init data
     */
    private class LoadPageCountTask
            extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected void onPreExecute() {
            // The progress dialog stays up until onPostExecute, whether or not any pages were
            // found.
            showDialog(ALERT_LOAD_DATA);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {

            switch (app.getStatus()) {
                case 1:
                case 5:
                case 2:
                    // The page-0 URL serves as the key for the page count. Only positive counts
                    // are stored in pageCache, so a failed lookup is tried again next time.
                    String url = app.currURL(0);
                    if (DalvonixApp.pageCache.containsKey(url)) {
                        pageCount = DalvonixApp.pageCache.get(url);
                    } else {
                        pageCount = DataCenter.LoadPageCount(url);
                        if (pageCount > 0) {
                            DalvonixApp.pageCache.put(url, pageCount);
                        }
                    }
                    break;
                case 3:
                case 4:
                    ArrayList<String> localTemp = app.getDb().showPhoto(
                            app.getStatus(), null);
                    if (localTemp != null && localTemp.size() > 0) {
                        app.setLocalPhotos(localTemp);
                        // The count rounds up to whole pages of four: 9 photos give 8 / 4 + 1 = 3
                        // pages, 4 photos give 1 page and 1 photo gives 1 page.
                        pageCount = (localTemp.size() - 1) / 4 + 1;
                    } else {
                        app.setLocalPhotos(new ArrayList<String>());
                        pageCount = 0;
                    }
                    break;
            }

            if (pageCount > 0) {
                pagenum = new String[pageCount];
                String page = getString(R.string.page);
                for (int i = 0; i < pageCount; i++) {
                    pagenum[i] = page + " " + (i + 1);
                }
                // onProgressUpdate runs on the UI thread, so onChangeBegin can touch views from
                // here.
                publishProgress(0);
            } else {
                // Zero pages goes to handler code 6, which clears the grid and shows the empty
                // dialog for the status.
                handler.sendEmptyMessage(6);
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onChangeBegin();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog_load_data != null && dialog_load_data.isShowing()) {
                dialog_load_data.dismiss();
            }
        }
    }

    /**
     * handle alert dialog of ui,need follow steps called as : 1,create 2,show
     * 3,dismiss
     *
     * @param id ALERT_LOAD_DATA loading picture data,NO_DATA no picture data
     * @return {@link Dialog}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only the first time each id is shown and reuses that dialog
        // afterwards, so the dialog fields are each set once.
        Dialog alert = null;
        switch (id) {
            case FLINISH_APP:
                alert = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(
                        R.string.alert_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                isflinish = true;
                                finish();
                            }
                        }).setNegativeButton(R.string.alert_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).create();
                break;
            case ALERT_LOAD_DATA:
                dialog_load_data = new ProgressDialog(this);
                dialog_load_data.setMessage(getString(R.string.load_data));
                dialog_load_data.setIndeterminate(true);
                // Cancelable lets the back key close the dialog; the task carries on and
                // onPostExecute checks isShowing before dismissing.
                dialog_load_data.setCancelable(true);
                alert = dialog_load_data;
                break;
            case NO_DATA:
                dialog_no_data = new AlertDialog.Builder(this).setMessage(
                        R.string.no_data).create();
                alert = dialog_no_data;
                break;
            case NO_SEARCH_DATA:
                dialog_no_search_data = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_search_data).create();
                alert = dialog_no_search_data;
                break;
            case NO_FAVORITE_DATA:
                dialog_no_favorite_data = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_favorite_data).create();
                alert = dialog_no_favorite_data;
                break;
            case NO_HISTORY_DATA:
                dialog_no_history_data = new AlertDialog.Builder(this)
                        .setMessage(R.string.no_histroy_data).create();
                alert = dialog_no_history_data;
                break;
            case UPLOAD_DIALOG:
                alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.upload_title)
                        .setMessage(R.string.upload_licensed).setPositiveButton(
                        R.string.alert_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Intent it = new Intent(context, UploadActivity.class);
                                startActivity(it);
                            }
                        }).setNegativeButton(R.string.alert_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).create();
                break;
        }
        return alert;
    }


    @Override
    public void adWhirlGeneric() {

    }

    private class InitAppTask extends AsyncTask<Integer, String, Integer> {
        /**
         * Result codes read by onPostExecute; codes without a case there, such as 6, show nothing.
         */
        final static int ALREADY_INSTALL = 1;
        final static int NEED_UPDATE = 2;
        final static int NEED_INSTALL = 3;
        final static int NET_ERROR = 4;
        final static int NO_ALERT = 5;

        @Override
        protected Integer doInBackground(Integer... params) {

            HttpUtils.requestXML("http://status.wallbox.example/status.php");


            // The loaded props are stored on app, where the share menu and onPostExecute read
            // them.
            DalvonixProp appProp = DataCenter.loadAppProp();

            if (appProp == null) {
                return NET_ERROR;
            } else {
                app.setProp(appProp);
                // A non-positive alert delay turns the recommendation off.
                if (appProp.getRecoment_alert_time() <= 0) {
                    return NO_ALERT;
                }
                // The icon must be cached before any alert; if it is not, the result counts as a
                // network error.
                Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
                        appProp.getRecommend_app_icon());
                if (bitmap == null) {
                    return NET_ERROR;
                } else {
                    try {
                        // The delay is in seconds, so 30 becomes 30000 ms; multiplying by a long
                        // keeps the product a long.
                        Thread.sleep(
                                appProp.getRecoment_alert_time() * 1000l);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    try {
                        // getPackageInfo throws NameNotFoundException when the package is not
                        // installed, which leads to the install alert.
                        getPackageManager().getPackageInfo(
                                appProp.getRecommend_app(), 0);
                        // app is installed: no alert
                        return 6;
                    } catch (PackageManager.NameNotFoundException e) {
                        AWLog.e("has not this app");
                        return NEED_INSTALL;
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            switch (result) {
                case NET_ERROR:
                    AWLog.i("Alert NET err");
                    break;
                case NO_ALERT:
                    AWLog.i("NO ALERT");
                    break;
                case NEED_INSTALL:
                // Both codes broadcast ALERT_MESSAGE_ACTION with the recommended app's name,
                // version, icon, title and description for any receiver that listens for it.
                case NEED_UPDATE:
                    DalvonixProp appProp = app.getProp();
                    Intent it = new Intent();
                    it.setAction(ALERT_MESSAGE_ACTION);
                    it.putExtra("app", appProp.getRecommend_app());
                    it.putExtra("app_version",
                            appProp.getRecommend_app_version());
                    it.putExtra("app_icon", appProp.getRecommend_app_icon());
                    it.putExtra("title", appProp.getRecommend_app_title());
                    it.putExtra("description",
                            appProp.getRecommend_app_description());
                    context.sendBroadcast(it);
                    break;
                case WallpapersBoxActivity.InitAppTask.ALREADY_INSTALL:
                    AWLog.i("Alert already intall");
                    break;
            }
        }
    }

    class SendOperateLogTimer extends TimerTask {
        @Override
        public void run() {
            ArrayList<DalvonixOperateLog> logs = app.getDb()
                    .showOperateLog();
            // Logs are uploaded only once at least 30 entries are pending, as one string of each
            // entry's toString.
            if (logs == null || logs.size() < 30) {
                return;
            }
            StringBuffer sb = new StringBuffer();
            for (DalvonixOperateLog log : logs) {
                sb.append(log.toString());
            }
            AWLog.i("log:" + sb.toString());
            String url = "http://status.wallbox.example/operation.php";
            String result = HttpUtils.postOperateLog(url, sb.toString());
            AWLog.i("operate log result :" + result);
            // The reply "1" means the upload was accepted, and each sent entry is deleted by id;
            // any other reply keeps them for the next run.
            if ("1".equals(result)) {
                for (DalvonixOperateLog log : logs) {
                    app.getDb().deleteOperateLog(log.getId());
                }
            }

        }
    }

    class CacheFileMonitorTimer extends TimerTask {
        @Override
        public void run() {
            // fileList lists the app's private files; names starting with "cate_" are never
            // counted or deleted.
            String[] files = fileList();
            if (files == null || files.length <= 0) {
                return;
            }
            AWLog.i("curr cache file count :" + files.length);
            int count = 0;
            for (String t : files) {
                if (t.startsWith("cate_")) {
                    continue;
                }
                count++;
            }
            // Pruning starts only above ten other files and then removes all of them. Example: 11
            // files are all deleted, while 10 are all kept.
            if (count <= 10) {
                return;
            }
            // For every status handled below, each file not starting with "cate_" is deleted.
            switch (app.getStatus()) {
                case 1:
                case 5:
                case 2:
                    for (String file : files) {
                        if (file.startsWith("cate_")) {
                            continue;
                        }
                        deleteFile(file);
                    }
                    break;
                case 3:
                case 4:
                    for (String file : files) {
                        if (file.startsWith("cate_")) {
                            continue;
                        }
                        deleteFile(file);
                    }
                    break;
            }
        }

    }

}
