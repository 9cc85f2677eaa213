/*
 * Shows one wallpaper at a time full screen, lets the user swipe between neighbouring images
 * across pages, and offers set-as-wallpaper, save, share and favorite actions. The shown image is
 * identified by a page number plus an index within that page, and onChangeBegin shows it from
 * cache and schedules loads for its two neighbours. Missing page lists and images are fetched by
 * LoadImageListThread and LoadImageThread on app.tpe. Those report back through the two Handlers,
 * so onShowImage runs on the UI thread and only shows a bitmap that still matches currPage and
 * position. Two ImageViews alternate: the one made visible receives the next image while slide
 * animations run.
 */
package com.dalvonix.mileycyruswallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.mileycyruswallpapers.data.WallpaperBean;
import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.DalvonixTools;
import com.dalvonix.mileycyruswallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
    private static final int WILL_LOAD_PAGE_COUNT = 1;
    private ImageButton favorite;
    /**
     * Display size read in initData, replaced by 480 by 800 when either side exceeds 500 pixels.
     */
    private int clientheight, clientwidth;
    /**
     * Index of the shown image within currPage; willLoadMore and the backward fling treat 3 as the
     * last index of a page.
     */
    private int position;
    /**
     * Highest page number, from the launching Intent; the forward fling stops at its last image
     * and the Handlers ignore pages above it.
     */
    private int pageCount;
    /**
     * Page of the shown image; pages count from 1, since the backward fling stops at page 1 and
     * the Handlers drop page 0.
     */
    private int currPage;
    private ImageView showmenu;
    private LinearLayout menus;
    private DalvonixApp app;
    /**
     * URLs being downloaded right now by LoadImageThread, so a second task for the same URL is
     * skipped instead of downloading it again; a Vector because tasks run on worker threads.
     */
    private Vector<String> runThreads = new Vector<String>();

    /**
     * Whether the shown image is stored as a favorite with type 3; set by toggleFavoriteStatus and
     * flipped by the favorite button.
     */
    private boolean isfavorite;

    /**
     * Kept so the tasks can dismiss the dialogs that onCreateDialog built for showDialog ids 1 and
     * 2.
     */
    ProgressDialog setWallpaperDialog, saveToSDCardDialog;
    private ProgressBar loading;
    /**
     * Two views alternate so one can slide out while the other slides in; whichever is VISIBLE is
     * the one onShowImage fills.
     */
    ImageView img1, img2;

    private Animation left_out, right_in, in_left, out_right, fade_in, fade_out;

    /**
     * Direction of the last fling, true for forward; willLoadMore uses it to fetch the neighbour
     * in that direction first.
     */
    private boolean isNext;

    GestureDetector mGestureDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DalvonixApp) getApplication();
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The window features above must be requested before setContentView, which is why the
        // title bar and notification bar are handled first.
        setContentView(R.layout.photoview);
        // initData runs first because the later steps read position and currPage; onChangeBegin
        // runs last since it needs the views and animations already set up.
        initData();
        initView();
        initAdView();
        initAnimation();
        onChangeBegin();
    }

    /**
     * Status 1, 2 or 5 reads from the per-page WallpaperBean lists of app.getCacheData, status 3
     * or 4 from the string lists of app.createCurrPageData; any other status shows nothing but
     * still schedules neighbour loads.
     */
    void onChangeBegin() {
        switch (app.getStatus()) {
            case 1:
            case 2:
            case 5:
                readCacheForServer(currPage, position);
                break;
            case 3:
            case 4:
                readCacheForLocal(currPage, position);
                break;
        }
        willLoadMore(currPage, position);
    }

    /**
     * Picks the images just after and just before the current one, crossing page edges at index 3
     * and index 0, and posts a what 15 message for each. Example: page 2 index 3 gives page 3
     * index 0 and page 2 index 2; page 1 index 0 gives page 1 index 1 and page 0 index 3, which
     * the handler drops because pages start at 1.
     */
    private void willLoadMore(int page, int posi) {
        int will_load1_page;
        int will_load1_posi;
        int will_load2_page;
        int will_load2_posi;
        
        if (posi == 3) {
        	will_load1_page = page + 1;
        	will_load1_posi = 0;
        	will_load2_page = page;
        	will_load2_posi = posi - 1;
        } else if (posi == 0) {
        	will_load1_page = page;
        	will_load1_posi = posi + 1;
        	will_load2_page = page - 1;
        	will_load2_posi = 3;
        } else {
            will_load2_page = page;
        	will_load2_posi = posi - 1;
        	will_load1_page = page;
        	will_load1_posi = posi + 1;
        }
        
        // The neighbour in the direction of travel is requested after 2000 ms and the other after
        // 3000 ms, so a forward swipe prefetches the next image first and a backward swipe the
        // previous one.
        int time1, time2;
        if (isNext) {
            time1 = 2000;
            time2 = 3000;
        } else {
            time1 = 3000;
            time2 = 2000;
        }

        Message msg1 = handler.obtainMessage();
        msg1.what = 15;
        msg1.arg1 = will_load1_page;
        msg1.arg2 = will_load1_posi;
        handler.sendMessageDelayed(msg1, time1);

        Message msg2 = handler.obtainMessage();
        msg2.what = 15;
        msg2.arg1 = will_load2_page;
        msg2.arg2 = will_load2_posi;
        handler.sendMessageDelayed(msg2, time2);
    }

    /**
     * Shows the image for the given slot from the local image cache without a download; when it is
     * not cached, the view is cleared with the placeholder background and imageHandler starts a
     * LoadImageThread after 500 ms. An index past the end of the list shows nothing.
     */
    private void readCacheForLocal(int page, int posi) {
        List<String> data = app.createCurrPageData(page);
        if (posi < data.size()) {
            String url = data.get(posi);
            Bitmap bitmap = DalvonixTools.readImage(this, url, false);
            // discolor is true only when the bitmap is missing, so the placeholder background
            // stands in for the absent image.
            this.onShowImage(page, posi, bitmap != null ? false : true, bitmap);
            if (bitmap == null) {
                Message msg = imageHandler.obtainMessage();
                msg.what = 2;
                msg.arg1 = page;
                msg.arg2 = posi;
                imageHandler.sendMessageDelayed(msg, 500);
            }
        }
    }

    /**
     * When the page's list has not been fetched yet, the view is cleared without a placeholder and
     * handler what 16 starts LoadImageListThread after 500 ms, which then loads the image too;
     * otherwise it works like readCacheForLocal using the bean's fullpic.
     */
    private void readCacheForServer(int page, int posi) {
        ArrayList<WallpaperBean> beans = app.getCacheData(page);
        if (beans == null) {
            this.onShowImage(page, posi, false, null);

            Message msg = handler.obtainMessage();
            msg.what = 16;
            msg.arg1 = page;
            msg.arg2 = posi;
            handler.sendMessageDelayed(msg, 500);
        } else {
            if (posi < beans.size()) {
                Bitmap bitmap = DalvonixTools.readImage(this, beans.get(posi).fullpic, false);
                this.onShowImage(page, posi, bitmap != null ? false : true, bitmap);
                if (bitmap == null) {
                    Message msg = imageHandler.obtainMessage();
                    msg.what = 2;
                    msg.arg1 = page;
                    msg.arg2 = posi;
                    imageHandler.sendMessageDelayed(msg, 500);
                }
            }
        }
    }

    /**
     * Adds an ad banner of 320 by 52 density-independent pixels at the bottom centre of the
     * photoview layout. Example: at density 1.5 the width is 320 * 1.5 + 0.5 = 480.5, truncated to
     * 480, and the height 52 * 1.5 + 0.5 = 78.5, truncated to 78; the added 0.5 rounds to nearest.
     */
    public void initAdView() {
        // 1000 * 60 * 5 ms is five minutes.
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(PhotoActivity.this, getString(R.string.adwhirl_key));

        final float scale = this.getResources().getDisplayMetrics().density;
        int widthPixels = (int) (320 * scale + 0.5f);
        int heightPixels = (int) (52 * scale + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(widthPixels, heightPixels);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout layout = (RelativeLayout) this.findViewById(com.dalvonix.mileycyruswallpapers.R.id.photoview);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
    }

    /**
     * Reads the starting index, page and page count from the launching Intent's extras; a missing
     * key gives 0 from getInt.
     */
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        position = bundle.getInt("position");
        pageCount = bundle.getInt("pageCount");
        currPage = bundle.getInt("currPage");

        // 得到当前显示的客户区域大小
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        clientheight = d.getHeight();
        clientwidth = d.getWidth();
        // Any display wider or taller than 500 pixels is treated as 480 by 800.
        if (clientwidth > 500 || clientheight > 500) {
            clientwidth = 480;
            clientheight = 800;
        }
    }

    private void initView() {
        img1 = (ImageView) this.findViewById(R.id.img1);
        img2 = (ImageView) this.findViewById(R.id.img2);

        loading = (ProgressBar) this.findViewById(R.id.process);

        showmenu = (ImageView) this.findViewById(R.id.showmenu);
        showmenu.setOnClickListener(this);
        menus = (LinearLayout) this.findViewById(R.id.menus);

        favorite = (ImageButton) this.findViewById(R.id.favorite);
        favorite.setOnClickListener(this);
        this.findViewById(R.id.wallpaper).setOnClickListener(this);
        this.findViewById(R.id.save).setOnClickListener(this);
        this.findViewById(R.id.share).setOnClickListener(this);

        // The Activity itself is the listener, so onFling and the other gesture callbacks below
        // are driven by touches on either image.
        mGestureDetector = new GestureDetector(this);

        // Returning the detector's result lets the view keep the gesture: because onDown returns
        // true, the view receives the rest of the touch stream and a fling can be recognised.
        img1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        img2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Runs on the UI thread. Results for a slot the user has already left are dropped and their
     * bitmaps recycled, so late loads never replace the current image. With a bitmap, the spinner
     * is hidden, the image fades in and the star is refreshed; without one, the view is only
     * emptied.
     */
    private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
        if (page == currPage && posi == position) {

            ImageView iii = null;
            // The view made VISIBLE by onFling before it calls onChangeBegin is the one that
            // receives the new image.
            if (img1.getVisibility() == View.VISIBLE) {
                iii = img1;
            } else {
                iii = img2;
            }
            if (bitmap != null) {
                loading.setVisibility(View.GONE);
                iii.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                iii.setImageBitmap(bitmap);
                this.toggleFavoriteStatus(page, posi);
            } else {
                iii.setImageBitmap(null);
            }

            if (discolor) {
                iii.setBackgroundResource(R.drawable.imageback);
            } else {
                iii.setBackgroundDrawable(null);
            }
        } else {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Sets the star from whether the slot's URL is stored with type 3 in app.getDb(). For status
     * 1, 2 or 5 it also saves the bean URL with type 4 each time an image is shown, and returns
     * without touching the star if the page list is absent. Any other status leaves locadata null,
     * so the star is turned off.
     */
    private void toggleFavoriteStatus(int page, int posi) {
        ArrayList<String> locadata = null;
        switch (app.getStatus()) {
            case 1:
            case 2:
            case 5:
                ArrayList<WallpaperBean> beans = app.getCacheData(page);
                if (beans != null) {
                    app.getDb().savePhoto(beans.get(posi).fullpic, 4);
                    locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
                } else {
                    return;
                }
                break;
            case 3:
            case 4:
                locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
                break;
        }
        if (locadata != null && locadata.size() > 0) {
            favorite.setImageResource(android.R.drawable.btn_star_big_on);
            isfavorite = true;
        } else {
            favorite.setImageResource(android.R.drawable.btn_star_big_off);
            isfavorite = false;
        }
    }

    /**
     * A swipe counts only when its vertical travel is at most 250 pixels, its horizontal travel
     * exceeds 100 pixels and its horizontal speed exceeds 200 pixels per second. Right-to-left
     * moves forward, left-to-right moves back. For status 1, 2 or 5 the current page's list must
     * be loaded, else a load-more toast is shown. Always returns false.
     */
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        AWLog.i("onFling...");
        if (app.getStatus() == 4 || app.getStatus() == 3
                || app.getCacheData(currPage) != null) {
            if (!(Math.abs(e1.getY() - e2.getY()) > 250)) {
                if (e1.getX() - e2.getX() > 100) {
                    if (Math.abs(velocityX) > 200) {
                        if (app.getStatus() == 4 || app.getStatus() == 3) {
                            // Forward stops at the last image of page pageCount.
                            if (currPage == pageCount
                                    && position == app.createCurrPageData(currPage).size() - 1) {
                                tolMessage(getString(R.string.lastpage));
                                return false;
                            } else {
                                position++;
                            }
                            // Passing the end of the page moves to index 0 of the next page.
                            // Example: with 4 images on page 2, index 3 plus one becomes page 3
                            // index 0.
                            if (position >= app.createCurrPageData(currPage).size()) {
                                position = 0;
                                currPage++;
                            }
                        } else {
                            if (currPage == pageCount && position == app.getCacheData(currPage).size() - 1) {
                                tolMessage(getString(R.string.lastpage));
                                return false;
                            } else {
                                position++;
                            }
                            if (position >= app.getCacheData(currPage).size()) {
                                position = 0;
                                currPage++;
                            }
                        }

                        // Visibility is swapped and isNext set before onChangeBegin so that
                        // onShowImage fills the incoming view and willLoadMore prefetches forward
                        // first; the outgoing view then slides out left while the incoming one
                        // slides in from the right.
                        if (img1.getVisibility() == View.VISIBLE) {
                            img1.setVisibility(View.INVISIBLE);
                            img2.setVisibility(View.VISIBLE);
                            isNext = true;
                            onChangeBegin();
                            img1.startAnimation(left_out);
                            img2.startAnimation(right_in);
                        } else {
                            img2.setVisibility(View.INVISIBLE);
                            img1.setVisibility(View.VISIBLE);
                            isNext = true;
                            onChangeBegin();
                            img2.startAnimation(left_out);
                            img1.startAnimation(right_in);
                        }
                        
                    }
                } else if (e2.getX() - e1.getX() > 100) {
                    if (Math.abs(velocityX) > 200) {

                        // Backward stops at index 0 of page 1.
                        if (position <= 0 && currPage == 1) {
                            tolMessage(this.getString(R.string.firstpage));
                            return false;
                        } else {
                            position--;
                        }

                        // Stepping before index 0 lands on index 3 of the previous page, so going
                        // back takes pages to hold four images. Example: page 3 index 0 becomes
                        // page 2 index 3.
                        if (position == -1) {
                            position = 3;
                            currPage--;
                        }
                        if (img1.getVisibility() == View.VISIBLE) {
                            img2.setVisibility(View.VISIBLE);
                            img1.setVisibility(View.INVISIBLE);
                            isNext = false;
                            onChangeBegin();
                            img1.startAnimation(out_right);
                            img2.startAnimation(in_left);
                        } else {
                            img1.setVisibility(View.VISIBLE);
                            img2.setVisibility(View.INVISIBLE);
                            isNext = false;
                            onChangeBegin();
                            img2.startAnimation(out_right);
                            img1.startAnimation(in_left);
                        }

                    }

                }
            }
        } else {
            tolMessage(getString(R.string.loadmore));
        }
        return false;
    }

    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.wallpaper:
                setWallpaper();
                break;
            case R.id.save:
                new SaveToSdCardTask().execute(0);
                break;
            case R.id.share:
                this.shareBitmap();
                break;
            case R.id.favorite:
                // Toggles the type 3 record for the shown URL, taken from the string list for
                // status 3 or 4 and from the bean's fullpic otherwise; the star and isfavorite
                // follow the database result, so a failed delete leaves the star on and a failed
                // save leaves it off.
                if (app.getStatus() == 4 || app.getStatus() == 3) {
                    if (isfavorite) {
                        if (app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position),
                                String.valueOf(3))) {
                            favorite.setImageResource(android.R.drawable.btn_star_big_off);
                            isfavorite = false;
                        } else {
                            isfavorite = true;
                            favorite.setImageResource(android.R.drawable.btn_star_big_on);
                        }
                    } else {

                        if (app.getDb().savePhoto(app.createCurrPageData(currPage).get(position),
                                3)) {
                            favorite.setImageResource(android.R.drawable.btn_star_big_on);
                            isfavorite = true;
                            tolMessage(getText(R.string.favorite_succ).toString());
                        } else {
                            favorite.setImageResource(android.R.drawable.btn_star_big_off);
                            isfavorite = false;
                            tolMessage(getText(R.string.favorite_fail).toString());
                        }
                    }
                } else {
                    // Without the page list there is no URL to store, so the user is asked to load
                    // more.
                    if (app.getCacheData(currPage) == null) {
                        tolMessage(getString(R.string.loadmore));
                        break;
                    }
                    if (isfavorite) {
                        if (app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic,
                                String.valueOf(3))) {
                            favorite.setImageResource(android.R.drawable.btn_star_big_off);
                            isfavorite = false;
                        } else {
                            isfavorite = true;
                            favorite.setImageResource(android.R.drawable.btn_star_big_on);
                        }
                    } else {

                        if (app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic,
                                3)) {
                            favorite.setImageResource(android.R.drawable.btn_star_big_on);
                            isfavorite = true;
                            tolMessage(getText(R.string.favorite_succ).toString());
                        } else {
                            favorite.setImageResource(android.R.drawable.btn_star_big_off);
                            isfavorite = false;
                            tolMessage(getText(R.string.favorite_fail).toString());
                        }
                    }
                }
                break;
            case R.id.showmenu:
                // The menu button hides itself and shows the action menu; the slide-in listeners
                // fade the menu out again on the next swipe.
                showmenu.setVisibility(View.GONE);
                menus.setVisibility(View.VISIBLE);
                break;
        }
    }

    private void setWallpaper() {
        new SetWallpaperTask().execute(0);
    }

    /**
     * Shows dialog 1, loads the current image on a worker thread and installs it as the wallpaper,
     * then dismisses the dialog and toasts the result.
     */
    class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
                setWallpaperDialog.dismiss();
            }

            if (result == true) {
                tolMessage(PhotoActivity.this.getString(R.string.setwallsucc));
            } else {
                tolMessage(PhotoActivity.this.getString(R.string.setwallfaild));
            }
        }

        @Override
        protected void onPreExecute() {
            showDialog(1);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // currPage and position are read on the worker thread, so the image used is the one
            // current when doInBackground runs.
            String url;
            if (app.getStatus() == 4 || app.getStatus() == 3) {
                List<String> data = app.createCurrPageData(currPage);
                if (data != null && data.size() > 0 && position < data.size()) {
                    url = data.get(position);
                } else {
                    // What 14 makes handler show the change_one toast; returning false then also
                    // triggers the failure toast in onPostExecute.
                    handler.sendEmptyMessage(14);
                    return false;
                }
            } else {
                ArrayList<WallpaperBean> data = app.getCacheData(currPage);
                if (data != null && data.size() > 0 && position < data.size()) {
                    url = data.get(position).fullpic;
                } else {
                    handler.sendEmptyMessage(14);
                    return false;
                }
            }
            // cacheImage is the same call LoadImageThread uses for images that readImage did not
            // find in the cache.
            Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
            if (bitmap == null) {
                handler.sendEmptyMessage(14);
                return false;
            }

            try {
                // The Bitmap argument selects Context.setWallpaper(Bitmap), not the private
                // no-argument setWallpaper of this class; any exception it throws is logged and
                // reported as failure.
                setWallpaper(bitmap);
            } catch (Exception e) {
                AWLog.e(e.getMessage());
                return false;
            }
            return true;
        }

    }

    /**
     * Builds the cancelable progress dialogs for showDialog ids 1 (set wallpaper) and 2 (save);
     * the Activity keeps and reuses the dialog per id, so this runs only the first time each is
     * shown. Other ids return null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog dialog = null;
        switch (id) {
            case 1:
                setWallpaperDialog = new ProgressDialog(PhotoActivity.this);
                setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
                setWallpaperDialog.setIndeterminate(true);
                setWallpaperDialog.setCancelable(true);
                dialog = setWallpaperDialog;
                break;
            case 2:
                saveToSDCardDialog = new ProgressDialog(PhotoActivity.this);
                saveToSDCardDialog.setMessage(this.getString(R.string.savepicing));
                saveToSDCardDialog.setIndeterminate(true);
                saveToSDCardDialog.setCancelable(true);
                dialog = saveToSDCardDialog;
                break;
        }
        return dialog;
    }

    /**
     * Result codes: 1 when external storage is not mounted, 0 when no URL or image is available, 2
     * when the file was written and 3 when writing failed; onPostExecute maps each to a dialog or
     * toast.
     */
    class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            showDialog(2);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            String state = Environment.getExternalStorageState();
            if (!state.equals(Environment.MEDIA_MOUNTED)) {
                return 1;
            } else {
                String url;
                if (app.getStatus() == 4 || app.getStatus() == 3) {
                    List<String> data = app.createCurrPageData(currPage);
                    if (data != null && data.size() > 0 && position < data.size()) {
                        url = data.get(position);
                    } else {
                        return 0;
                    }
                } else {
                    ArrayList<WallpaperBean> data = app.getCacheData(currPage);
                    if (data != null && position < data.size()) {
                        url = data.get(position).fullpic;
                    } else {
                        return 0;
                    }
                }

                // The URL is rewritten by StringUtil.reDoUrl with an "s" tag built from the
                // wallpaper's desired minimum width; for a width of 960 the tag is "s960".
                String smallReal =  StringUtil.reDoUrl(url, new StringBuilder().append("s").append(getWallpaperDesiredMinimumWidth()).toString());
                        
                Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, smallReal, false, false);
                
                if (bitmap == null) {
                    return 0;
                }
                
                String saveFile = DalvonixTools.writeBitmap2SDCard(bitmap);
                
                if (saveFile != null) {
                    // The bitmap is recycled only after a successful write.
                    bitmap.recycle();
                    return 2;
                } else {
                    return 3;
                }
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Dismisses the field directly, relying on onPreExecute having shown dialog 2 and so
            // created it.
            saveToSDCardDialog.dismiss();
            switch (result) {
                case 1:
                    new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(
                            R.string.check_sdcard).setPositiveButton(R.string.sure, null).show();
                    break;
                case 2:
                    tolMessage(PhotoActivity.this.getString(R.string.save_success) + " "
                            + DalvonixApp.APPNAME);
                    break;
                case 3:
                    tolMessage(PhotoActivity.this.getString(R.string.save_faild));
                    break;
                case 0:
                    tolMessage(PhotoActivity.this.getString(R.string.change_one));
                    break;
            }
        }

    }

    private void shareBitmap() {


        if (StringUtil.isNotNull(app.getShare_app_title())) {
            String url;
            if (app.getStatus() == 4 || app.getStatus() == 3) {
                List<String> data = app.createCurrPageData(currPage);
                if (data != null && data.size() > 0 && position < data.size()) {
                    url = data.get(position);
                } else {
                    tolMessage(getString(R.string.change_one));
                    return;
                }
            } else {
                ArrayList<WallpaperBean> data = app.getCacheData(currPage);
                if (data != null && position < data.size()) {
                    url = data.get(position).fullpic;
                } else {
                    tolMessage(getString(R.string.change_one));
                    return;
                }
            }
            Bitmap bitmap = DalvonixTools.readImage(this, url, false);
            if (bitmap == null) {
                tolMessage(getString(R.string.change_one));
                return;
            }

            String saveFile = DalvonixTools.writeBitmap2SDCard(bitmap);
            Intent shareintent =new Intent(Intent.ACTION_SEND);

            // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read the attached URI.
            shareintent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 添加分享内容标题
            shareintent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
            shareintent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description()) ;
            // 添加分享内容的显示图片 参数类型：Uri
            shareintent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + saveFile));
            shareintent.setType("image/png");
            startActivity(shareintent);
        }
    }

    /**
     * Returning true here is what lets the GestureDetector go on to report onFling for the same
     * touch.
     */
    public boolean onDown(MotionEvent e) {
        return true;
    }

    public void onLongPress(MotionEvent e) {
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * 设置动画
     */
    public void initAnimation() {
        // load the animation
        right_in = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.push_right_in);
        // The right_in and in_left listeners below decide on each slide whether the action menu
        // fades in or out; the fade listeners then swap it with the menu button.
        left_out = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.push_left_out);
        in_left = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.slide_in_left);
        out_right = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.slide_out_right);
        fade_in = AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_out);

        // set animation listener
        right_in.setAnimationListener(new Animation.AnimationListener() {
            // When a new image slides in, an open menu fades out; a closed menu fades back in only
            // on the very first image, page 1 index 0.
            @Override
            public void onAnimationStart(Animation animation) {
                if (menus.getVisibility() != View.VISIBLE) {
                    if (currPage == 1 && position == 0) {
                        menus.startAnimation(fade_in);
                    }
                } else {
                    menus.startAnimation(fade_out);
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        // Same rule for images sliding in from the left on a backward swipe.
        in_left.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (menus.getVisibility() != View.VISIBLE) {
                    if (currPage == 1 && position == 0) {
                        menus.startAnimation(fade_in);
                    }
                } else {
                    menus.startAnimation(fade_out);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }
        });

        fade_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // hide the menu button while the menu fades in
                AWLog.i("menus.getVisibility()" + menus.getVisibility());
                if (menus.getVisibility() != View.VISIBLE) {
                    showmenu.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            // The menu becomes visible only once the fade ends, after the button was hidden at its
            // start.
            @Override
            public void onAnimationEnd(Animation animation) {
                if (menus.getVisibility() != View.VISIBLE) {
                    menus.setVisibility(View.VISIBLE);
                }
            }
        });

        fade_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // After fading out, the menu is removed and the menu button returns, so the user
                // can open it again.
                if (menus.getVisibility() == View.VISIBLE) {
                    menus.setVisibility(View.GONE);
                    showmenu.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Short toast helper used by the tasks, the Handlers and the click and fling handlers.
     */
    public void tolMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs on the UI thread. What 2 starts a LoadImageThread for page arg1 and index arg2; what 5
     * hands the bitmap in obj to onShowImage, which discards it if the user has moved on.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 处理图片
            switch (msg.what) {
                case 2:
                    int p1 = msg.arg1;
                    int s1 = msg.arg2;
                    // Only pages from 1 to pageCount and at most one page from currPage are
                    // loaded. Example: with currPage 3 and pageCount 5, pages 2 to 4 pass; page 1
                    // or 6 is ignored.
                    if (p1 > 0 && p1 <= pageCount && Math.abs(p1 - currPage) <= 1) {
                        app.tpe.execute(new LoadImageThread(p1, s1));
                    }
                    break;
                case 5:
                    Bitmap bitmap = (Bitmap) msg.obj;
                    onShowImage(msg.arg1, msg.arg2, false, bitmap);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on the UI thread. What 6 shows the spinner, 14 shows the change_one toast, 16 fetches a
     * page list, and 15 prefetches a neighbour for willLoadMore, all page requests under the same
     * range test as imageHandler.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6:
                    loading.setVisibility(View.VISIBLE);
                    break;

                case 16:
                    int p1 = msg.arg1;
                    int s1 = msg.arg2;
                    if (p1 > 0 && p1 <= pageCount && Math.abs(p1 - currPage) <= 1) {
                        AWLog.i("Load list:" + p1);
                        app.tpe.execute(new LoadImageListThread(p1, s1));
                    }
                    break;

                case 15:
                    int p2 = msg.arg1;
                    int s2 = msg.arg2;
                    if (p2 > 0 && p2 <= pageCount && Math.abs(p2 - currPage) <= 1) {
                        AWLog.i("willl load more>>>>" + p2 + ">>>" + s2);
                        // For status 3 or 4 the list is local, so only the image is loaded;
                        // otherwise a missing list is fetched first and LoadImageListThread then
                        // loads the image.
                        if (app.getStatus() == 3 || app.getStatus() == 4) {
                            if (s2 < app.createCurrPageData(p2).size()) {
                                app.tpe.execute(new LoadImageThread(p2, s2));
                            }
                            break;
                        }
                        ArrayList<WallpaperBean> beans = app.getCacheData(p2);
                        if (beans == null) {
                            app.tpe.execute(new LoadImageListThread(p2, s2));
                        } else {
                            if (s2 < beans.size()) {
                                app.tpe.execute(new LoadImageThread(p2, s2));
                            }
                        }
                    }
                    break;

                case 14:
                    tolMessage(getString(R.string.change_one));

                default:
                    break;
            }
        }
    };

    /**
     * Loads one image on app.tpe and posts it to imageHandler as what 5 when it still matches the
     * shown slot. Status 1, 2 or 5 uses the bean's fullpic; status 3 or 4 uses the string
     * rewritten by reDoUrl with "s240". For status 1, 2 or 5 its callers queue it only once the
     * page list is present.
     */
    private class LoadImageThread implements Runnable {
        private int page;
        private int posi;

        public LoadImageThread(int currentpage, int pos) {
            page = currentpage;
            posi = pos;
        }

        public void run() {
            // Tasks queued before the user swiped far away are skipped once their page is more
            // than one page from currPage.
            if (Math.abs(page - currPage) <= 1) {
                if (page == currPage && posi == position) {
                    // Only the shown slot turns on the spinner; what 6 is posted because views may
                    // be changed only on the UI thread.
                    handler.sendEmptyMessage(6);
                }
                String url = "";
                switch (app.getStatus()) {
                    case 1:
                    case 2:
                    case 5:
                        url = app.getCacheData(page).get(posi).fullpic;
                        break;
                    case 3:
                    case 4:
                        url = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi), "s" + 240);
                        break;
                    default:
                        break;
                }

                // runThreads keeps two tasks for the same URL from downloading it at the same
                // time; the second one just ends, and the first one's result is posted if still
                // current.
                if (!runThreads.contains(url)) {
                    runThreads.add(url);
                    Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
                    runThreads.remove(url);
                    if (bitmap != null) {
                        // currPage and position are read again after the download because the user
                        // may have swiped meanwhile; unused bitmaps are recycled at once.
                        if (page == currPage && position == posi) {
                            Message msg = imageHandler.obtainMessage();
                            msg.arg1 = page;
                            msg.arg2 = posi;
                            msg.obj = bitmap;
                            msg.what = 5;
                            msg.sendToTarget();
                        } else {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Downloads a page's image list, stores it in DalvonixApp.cache under the page URL, and then
     * loads the requested image. If that image is already on disk it is posted as what 5;
     * otherwise a LoadImageThread downloads it.
     */
    class LoadImageListThread implements Runnable {
        private int page, posi;

        public LoadImageListThread(int page, int posi) {
            this.page = page;
            this.posi = posi;
        }

        @Override
        public void run() {
            // Skips pages the user has already moved more than one page away from.
            if (Math.abs(page - currPage) <= 1) {
                String url = app.currURL(page);
                // The list is downloaded on this worker thread; a null or empty result stores
                // nothing, so a later request fetches it again.
                ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
                if (result != null && result.size() > 0) {
                    DalvonixApp.cache.put(url, result);
                    // Checked again because the list download may have taken long enough for the
                    // user to move on.
                    if (Math.abs(page - currPage) <= 1) {
                        if (posi < result.size()) {
                            WallpaperBean bean = result.get(posi);
                            Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
                            if (bitmap == null) {
                                app.tpe.execute(new LoadImageThread(page, posi));
                            } else {
                                // The bitmap is not checked against position here; onShowImage
                                // does that on the UI thread and recycles it if it no longer
                                // matches.
                                Message msg = imageHandler.obtainMessage();
                                msg.arg1 = page;
                                msg.arg2 = posi;
                                msg.obj = bitmap;
                                msg.what = 5;
                                msg.sendToTarget();
                            }
                        }
                    }

                }
            }
        }
    }
}
