/*
 * Shows one wallpaper full screen, picked by a page number and an index inside that page, and lets
 * the user swipe to the neighbouring images; it can also set the shown image as wallpaper, save
 * it, share it or mark it as a favourite. Where an image comes from depends on app.getStatus():
 * statuses 1, 2 and 5 use per-page WallpaperBean lists from app.getCacheData, and statuses 3 and 4
 * use per-page path lists from app.createCurrPageData. Loading runs as Runnables on app.tpe, whose
 * results come back as messages to handler and imageHandler, so every view change and toast
 * happens on the UI thread. Each result carries its page and index and is drawn only if these
 * still match currPage and position; otherwise the bitmap is recycled. Two ImageViews take turns,
 * the visible one holding the current image, so a swipe can slide the old one out while the new
 * one slides in.
 */
package com.dalvonix.cristianoronaldowallpapers;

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
import com.dalvonix.cristianoronaldowallpapers.data.WallpaperBean;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.DalvonixTools;
import com.dalvonix.cristianoronaldowallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
    /**
     * Index of the shown image inside its page; back swipes wrap it to 3 and willLoadMore treats 3
     * as the last index, so those paths assume four images per page.
     */
    private int position;
    /**
     * Number of the last page; pages count from 1, and load requests for pages outside
     * 1..pageCount are dropped.
     */
    private int pageCount;
    /**
     * Page of the shown image; it moves by one whenever a swipe crosses a page boundary.
     */
    private int currPage;

    private ProgressBar loading;
    private ImageButton favorite;
    private LinearLayout menus;

    /**
     * Whether the shown image is stored in favourite category 3; set by toggleFavoriteStatus and
     * by the favourite button, and it decides whether the next press deletes or saves.
     */
    private boolean isfavorite;
    /**
     * Direction of the last swipe, true for forward; willLoadMore reads it to order the two
     * prefetch delays.
     */
    private boolean isNext;
    GestureDetector mGestureDetector;

    /**
     * URLs whose download is running in LoadImageThread, so a second request for the same URL is
     * skipped; Vector gives synchronized add, contains and remove across the executor threads.
     */
    private Vector<String> runThreads = new Vector<String>();
    /**
     * Greatest distance from currPage at which background loads still run; because currPage can
     * change while a message or Runnable waits, the distance is checked again when it runs.
     */
    private static final int WILL_LOAD_PAGE_COUNT = 1;

    private DalvonixApp app;

    private Animation out_right;
    private Animation in_left;
    private Animation left_out;
    private Animation right_in;
    private Animation fade_in;
    private Animation fade_out;

    /**
     * Button that opens the menu bar; it is hidden while menus is shown and shown again when menus
     * fades out.
     */
    private ImageView showmenu;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DalvonixApp) getApplication();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.photoview);

        // initData must set currPage and position before onChangeBegin reads them, and initView
        // must bind the image views and spinner before onChangeBegin draws into them.
        initData();
        initView();
        initAdView();
        initAnimation();

        onChangeBegin();
    }

    /**
     * Shows the image at (currPage, position) from the source that fits the current status, then
     * schedules both neighbours. It runs on create and after each swipe, once the view
     * visibilities have been swapped. A status outside 1 to 5 shows nothing, but the prefetch is
     * still scheduled.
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
        default:
            break;
        }
        willLoadMore(currPage, position);
    }

    /**
     * Works out the image before and after (page, posi) and posts a message 15 for each. Example:
     * page 2, index 3 gives next page 3 index 0 and previous page 2 index 2; page 2, index 0 gives
     * next page 2 index 1 and previous page 1 index 3. Neighbours off either end, such as page 0,
     * are still posted and are dropped by the range check in handler.
     */
    private void willLoadMore(int page, int posi) {
        // Determine image before and after the current image
        int nextPage = 0;
        int prevPage = 0;
        int nextPosi = 0;
        int prevPosi = 0;
        if (posi == 3) {
            nextPage = page + 1;
            prevPage = page;
            nextPosi = 0;
            prevPosi = posi - 1;
        } else if (posi == 0) {
            nextPage = page;
            prevPage = page - 1;
            nextPosi = posi + 1;
            prevPosi = 3;
        } else {
            prevPage = page;
            nextPage = page;
            nextPosi = posi + 1;
            prevPosi = posi - 1;
        }

        // The neighbour in the swipe direction is loaded first
        int delay1 = 2000;
        int delay2 = 3000;
        if (isNext) {
            delay1 = 2000;
            delay2 = 3000;
        } else {
            delay1 = 3000;
            delay2 = 2000;
        }

        // obtainMessage ties the message to handler, so the decision to load is made on the UI
        // thread when the delay runs out, against the currPage of that moment.
        final Message msg1 = handler.obtainMessage();
        msg1.what = 15;
        msg1.arg1 = nextPage;
        msg1.arg2 = nextPosi;
        handler.sendMessageDelayed(msg1, delay1);

        final Message msg2 = handler.obtainMessage();
        msg2.what = 15;
        msg2.arg1 = prevPage;
        msg2.arg2 = prevPosi;
        handler.sendMessageDelayed(msg2, delay2);
    }

    /**
     * Looks up the path at posi on the page; if readImage gives no bitmap, the placeholder
     * background is shown and imageHandler is asked to download the image after 500 ms. An index
     * past the end of the list shows nothing.
     */
    private void readCacheForLocal(int page, int posi) {
        List<String> list = app.createCurrPageData(page);
        if (posi < list.size()) {
            String url = list.get(posi);
            Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url, false);
            onShowImage(page, posi, bitmap == null, bitmap);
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
     * Reads the image from the cache; if the page list is not cached yet,
     * it is requested from the server.
     */
    private void readCacheForServer(int page, int posi) {
        // A null list means the page list has not been fetched: the view is cleared without a
        // placeholder, and message 16 fetches the list after 500 ms, after which
        // LoadImageListThread shows the image.
        ArrayList<WallpaperBean> pages = app.getCacheData(page);
        if (pages == null) {
            onShowImage(page, posi, false, null);
            final Message msg = handler.obtainMessage();
            msg.what = 16;
            msg.arg1 = page;
            msg.arg2 = posi;
            handler.sendMessageDelayed(msg, 500);
        } else if (posi < pages.size()) {

            // With the list present, a null from readImage shows the placeholder and queues
            // imageHandler message 2 to download the full picture after 500 ms.
            Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, pages.get(posi).fullpic, false);
            onShowImage(page, posi, bitmap == null, bitmap);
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
     * Adds the ad container at the bottom centre of the root view R.id.photoview, which must be a
     * RelativeLayout; the ad configuration expires after 1000 * 60 * 5 = 300000 ms, that is five
     * minutes.
     */
    public void initAdView() {

        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(PhotoActivity.this, getString(R.string.adwhirl_key));

        // Convert dip to pixels
        final float scale = getResources().getDisplayMetrics().density;

        // 320 by 52 density-independent pixels, rounded to the nearest pixel: at density 1.5, 320
        // * 1.5 + 0.5 = 480.5 becomes 480 and 52 * 1.5 + 0.5 = 78.5 becomes 78.
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams((int) (320 * scale + 0.5f),
                                                                                          (int) (52 * scale + 0.5f));
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // Find the root container, add and show the ad container
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.photoview);
        mainLayout.addView(adWhirlLayout, adWhirlLayoutParams);
        mainLayout.invalidate();
    }

    private void initData() {
        // The launching Intent must carry the extras position, pageCount and currPage; with no
        // extras at all getExtras returns null and the reads below throw, while a single missing
        // key reads as 0.
        Bundle bundle = this.getIntent().getExtras();
        position = bundle.getInt("position");
        pageCount = bundle.getInt("pageCount");
        currPage = bundle.getInt("currPage");
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        clientheight = display.getHeight();
        clientwidth = display.getWidth();// Screen width
        // If either side is over 500 px, both are replaced with 480 by 800, so 720 by 1280 becomes
        // 480 by 800 while 320 by 480 is kept.
        if (clientwidth > 500 || clientheight > 500) {
            clientwidth = 480;
            clientheight = 800;
        }
    }

    private int clientwidth;
    private int clientheight;
    ImageView img1;
    ImageView img2;

    private void initView() {
        img1 = (ImageView)findViewById(R.id.img1);
        img2 = (ImageView)findViewById(R.id.img2);
        loading = (ProgressBar) findViewById(R.id.process);
        showmenu = (ImageView) findViewById(R.id.showmenu);
        showmenu.setOnClickListener(this);

        menus = (LinearLayout) findViewById(R.id.menus);
        favorite = (ImageButton) findViewById(R.id.favorite);
        favorite.setOnClickListener(this);

        findViewById(R.id.wallpaper).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);

        // Both image views feed one detector, because after any swipe either of them can be the
        // visible one.
        mGestureDetector = new GestureDetector(this);
        img1.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Passing the detector's result back claims ACTION_DOWN, since onDown returns
                // true, so the rest of the gesture reaches this view and onFling can fire.
                return mGestureDetector.onTouchEvent(event);
            }
        });
        img2.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * UI-thread handler for image work: message 2 queues a download of page arg1, index arg2 on
     * app.tpe, and message 5 carries a finished Bitmap in obj to onShowImage.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case 2:
                final int p = msg.arg1;
                final int posi = msg.arg2;
                // Drops pages outside 1..pageCount or more than one page away from currPage, which
                // may have moved during the 500 ms delay.
                if (p <= 0 || p> pageCount || Math.abs(p - currPage)>1) {
                    return;
                }
                app.tpe.execute(new LoadImageThread(p, posi));
                break;
            case 5:
                final Bitmap b = (Bitmap) msg.obj;
                onShowImage(msg.arg1, msg.arg2, false, b);
                break;

            default:
                break;

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Draws into whichever ImageView is visible, but only while (page, posi) still names the shown
     * image; a result that arrives after the user swiped away is recycled to free its pixel
     * memory. disable selects the placeholder background, used while the image is still being
     * fetched.
     */
    private void onShowImage(int page, int posi, boolean disable, Bitmap b) {
    	ImageView mImageView;

        if (page == currPage && posi == position) {
            if (img1.getVisibility() == View.VISIBLE) {
                mImageView = img1;
            } else {
                mImageView = img2;
            }
            if (b != null) {
                loading.setVisibility(View.GONE);
                mImageView.setAnimation(AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_in));
                mImageView.setImageBitmap(b);
                // The star is refreshed only once a real bitmap is shown, by which point the
                // callers have confirmed that the index exists in the page list.
                toggleFavoriteStatus(page, posi);
            } else {
                mImageView.setImageBitmap(null);
            }

            if (disable) {
            	mImageView.setBackgroundResource(R.drawable.imageback);
            } else {
            	mImageView.setBackgroundDrawable(null);
            }
        } else {
            if (b != null) {
                b.recycle();
            }
        }

    }

    /**
     * Sets the star and isfavorite from whether the database holds the image in category 3. For
     * statuses 1, 2 and 5 it first records the full picture URL under category 4, and if the page
     * list is not cached it returns and leaves the star as it was. Local statuses look up the path
     * directly; any other status leaves urls null, so the star turns off.
     */
    private void toggleFavoriteStatus(int page, int posi) {
        List<String> urls = null;
        switch (app.getStatus()) {
        case 1:
        case 2:
        case 5:
            ArrayList<WallpaperBean> obj = app.getCacheData(page);
            if (obj != null) {
                app.getDb().savePhoto(obj.get(posi).fullpic, 4);
                urls = app.getDb().showPhoto(3, obj.get(posi).fullpic);
            } else {
                return;
            }
            break;
        case 3:
        case 4:
            List<String> pids = app.createCurrPageData(page);
            urls = app.getDb().showPhoto(3, pids.get(posi));
            break;
        default:
            break;
        }
        if (urls != null && urls.size() > 0) {
            favorite.setImageResource(android.R.drawable.btn_star_big_on);
            isfavorite = true;
        } else {
            favorite.setImageResource(android.R.drawable.btn_star_big_off);
            isfavorite = false;
        }
    }

    @Override
    public boolean onDown(final MotionEvent e) {
        return true;
    }

    /**
     * Turns a horizontal fling into next or previous image. Navigating needs the current page's
     * list, which is always available for statuses 3 and 4 and otherwise must be cached; without
     * it the loadmore toast is shown. Flings that drift more than 250 px vertically are ignored,
     * and a swipe needs over 100 px of travel and over 200 px/s of horizontal speed. The method
     * returns false in every case.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        AWLog.i("onFling...");
        if (app.getStatus() == 4 || app.getStatus() == 3
                || app.getCacheData(currPage) != null) {
            if (Math.abs(e1.getY() - e2.getY()) > 250) {
                return false;
            }
            // Swipe to the left or right side of the screen
            if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
            	
            	// Forward is refused at the last index of page pageCount; otherwise the index
            	// moves on and wraps to index 0 of the next page when it reaches the list size,
            	// e.g. size 4: index 3 becomes 4, so the page goes up by one and the index becomes
            	// 0.
            	if (app.getStatus() == 4 || app.getStatus() == 3){
            		if (currPage == pageCount && position == app.createCurrPageData(currPage).size() - 1) {
                        tolMessage((getString(R.string.lastpage)));
                        return false;
                    }
                    ++position;
                    if (position >= app.createCurrPageData(currPage).size()) {
                        position =0;
                        ++currPage;
                    }
            	}else{
            		// Same steps with the cached bean list, which the check above has proved
            		// non-null.
            		if (currPage == pageCount && position == app.getCacheData(currPage).size() - 1) {
                        tolMessage((getString(R.string.lastpage)));
                        return false;
                    }
                    ++position;
                    if (position >= app.getCacheData(currPage).size()) {
                        position =0;
                        ++currPage;
                    }
            	}
            	
                // The incoming view is made visible before onChangeBegin so that onShowImage draws
                // into it; the old view then slides out to the left while the new one slides in
                // from the right.
                if (img1.getVisibility() == View.VISIBLE) {
                	img1.setVisibility(View.INVISIBLE);
                    img2.setVisibility(View.VISIBLE);
                	isNext = true;
                    onChangeBegin();
                    img1.startAnimation(left_out);
                    img2.startAnimation(right_in);
                }else{
                	img2.setVisibility(View.INVISIBLE);
                    img1.setVisibility(View.VISIBLE);
                    isNext = true;
                    onChangeBegin();
                    img2.startAnimation(left_out);
                    img1.startAnimation(right_in);
                }
                

            } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
                // Back is refused at index 0 of page 1; stepping back from index 0 of any later
                // page goes to index 3 of the page before.
                if (position <= 0 && currPage == 1) {
                    tolMessage((getString(R.string.firstpage)));
                } else {
                    --position;
                    if (position == -1) {
                        position = 3;
                        --currPage;
                    }
                    if (img1.getVisibility() == View.VISIBLE) {
                    	img2.setVisibility(View.VISIBLE);
                        img1.setVisibility(View.INVISIBLE);
                        isNext = false;
                        onChangeBegin();
                        img1.startAnimation(out_right);
                        img2.startAnimation(in_left);
                    }else{
                    	img1.setVisibility(View.VISIBLE);
                        img2.setVisibility(View.INVISIBLE);
                        isNext = false;
                        onChangeBegin();
                        img2.startAnimation(out_right);
                        img1.startAnimation(in_left);
                    }
                }
            }
        } else {
            tolMessage((getString(R.string.loadmore)));
        }
        return false;
    }


    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        case R.id.wallpaper:
            setWallpaper();
            break;
        case R.id.save:
            new SaveToSdCardTask().execute(0);
            break;
        case R.id.share:
            shareBitmap();
            break;
        case R.id.favorite:
            // Statuses 3 and 4 key favourites by the page path, the others by the bean's fullpic;
            // both write category 3, which toggleFavoriteStatus reads back. A failed delete leaves
            // the star on and a failed save leaves it off.
            if (app.getStatus() == 4 || app.getStatus() == 3) {
                if (isfavorite) {
                    boolean delete = app.getDb()
                            .deletePhoto(app.createCurrPageData(currPage).get(position), String.valueOf(3));
                    if (delete) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    } else {
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }

                } else {
                    boolean save = app.getDb().savePhoto(app.createCurrPageData(currPage).get(position),
                                                         3);
                    if (save) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                        isfavorite = true;
                        tolMessage((getText(R.string.favorite_succ).toString()));
                    } else {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                        tolMessage((getText(R.string.favorite_fail).toString()));
                    }
                }
            } else {
                // Without a cached page list there is no URL to store, so only the toast is shown.
                if (app.getCacheData(currPage) == null) {
                    tolMessage((getString(R.string.loadmore)));
                    break;
                }
                if (isfavorite) {
                    boolean delete = app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic,
                                                             String.valueOf(3));
                    if (delete) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    } else {
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }
                } else {
                    boolean save = app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic,
                                                         3);
                    if (save) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                        isfavorite = true;
                        tolMessage((getText(R.string.favorite_succ).toString()));
                    } else {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                        tolMessage((getText(R.string.favorite_fail).toString()));
                    }
                }
            }
            break;
        case R.id.showmenu:
            showmenu.setVisibility(View.GONE);
            menus.setVisibility(View.VISIBLE);
            break;

        default:
            break;
        }
    }

    private void setWallpaper() {
        new SetWallpaperTask().execute(0);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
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
            saveToSDCardDialog.setMessage(getString(R.string.savepicing));
            saveToSDCardDialog.setIndeterminate(true);
            saveToSDCardDialog.setCancelable(true);
            dialog = saveToSDCardDialog;
            break;
        default:
            return null;
        }
        return dialog;
    }

    ProgressDialog setWallpaperDialog;
    ProgressDialog saveToSDCardDialog;

    /**
     * Sets the current image as the system wallpaper: onPreExecute shows dialog 1, doInBackground
     * finds and fetches the image off the UI thread, and onPostExecute closes the dialog and
     * reports the Boolean result.
     */
    class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
                setWallpaperDialog.dismiss();
            }
            if (result) {
                tolMessage(getString(R.string.setwallsucc));
            } else {
                tolMessage(getString(R.string.setwallfaild));
            }
        }

        @Override
        protected void onPreExecute() {
            showDialog(1);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            boolean bool = false;
            String p = "";
            if (app.getStatus() == 4 || app.getStatus() == 3) {
                List<String> data = app.createCurrPageData(currPage);
                if (data != null && data.size() > 0 && position < data.size()) {
                    p = data.get(position);
                } else {
                    // Toasts must be shown on the UI thread
                    handler.sendEmptyMessage(14);
                    return false;
                }
            } else {
                ArrayList<WallpaperBean> pages = app.getCacheData(currPage);
                if (pages != null && pages.size() > 0 && position < pages.size()) {
                    p = pages.get(position).fullpic;
                } else {
                    handler.sendEmptyMessage(14);
                    return false;
                }
            }
            // cacheImage may go to the network, so it stays in doInBackground; a null bitmap posts
            // message 14, so the user sees the change_one toast followed by the failure toast.
            Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, p, false, false);
            if (bitmap == null) {
                handler.sendEmptyMessage(14);
                bool = false;
            } else {
                try {
                    // Activity's setWallpaper(Bitmap) can throw; the error is logged and false is
                    // returned, which onPostExecute reports as failure.
                    setWallpaper(bitmap);
                } catch (Exception e) {
                    AWLog.e(e.getMessage());
                    return false;
                }
                bool = true;
            }
            return bool;
        }
    }

    

    /**
     * Saves a copy of the current image to external storage. doInBackground returns a code for
     * onPostExecute: 0 when no image exists for the index or the fetch failed, 1 when storage is
     * not mounted, 2 when saved, 3 when writing failed.
     */
    class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            showDialog(2);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Only MEDIA_MOUNTED counts as present, so storage that is mounted read-only also
            // yields code 1.
            final boolean sdcardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            int errorcode = 0;
            if (!sdcardExist) {
                errorcode = 1;
            } else {
                String p = "";
                if (app.getStatus() == 4 || app.getStatus() == 3) {
                    List<String> data = app.createCurrPageData(currPage);
                    if (data != null && data.size() > 0 && position < data.size()) {
                        p = data.get(position);
                    } else {
                        errorcode = 0;
                        return errorcode;
                    }
                } else {
                    ArrayList<WallpaperBean> pages = app.getCacheData(currPage);
                    if (pages != null && position < pages.size()) {
                        p = pages.get(position).fullpic;
                    } else {
                        errorcode = 0;
                        return errorcode;
                    }
                }
                // Asks for the variant named by "s" plus the desired wallpaper width, e.g. a width
                // of 960 gives the token "s960".
                p = StringUtil.reDoUrl(p, "s" + getWallpaperDesiredMinimumWidth());
                Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, p, false, false);
                if (bitmap == null) {
                    errorcode = 0;
                } else {
                    final String _path = DalvonixTools.writeBitmap2SDCard(bitmap);
                    if (_path != null) {
                        errorcode = 2;
                        bitmap.recycle();
                    } else {
                        errorcode = 3;
                    }
                }
            }
            return errorcode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // The field is set here because onPreExecute's showDialog(2) built the dialog before
            // this task could finish.
            saveToSDCardDialog.dismiss();
            switch (result) {
            case 1:
                new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
                        .setPositiveButton(R.string.sure, null).show();
                break;
            case 0:
                tolMessage((getString(R.string.change_one)));
                break;
            case 2:
                tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
                break;
            case 3:
                tolMessage(getString(R.string.save_faild));
                break;
            default:
                break;
            }
        }
    }

    private void shareBitmap() {
        if (StringUtil.isNotNull(app.getShare_app_title())) {
            String path = "";
            if (app.getStatus() == 4 || app.getStatus() == 3) {
                List<String> data = app.createCurrPageData(currPage);
                if (data != null && data.size() > 0 && position < data.size()) {
                    path = data.get(position);
                } else {
                    tolMessage((getString(R.string.change_one)));
                    return;
                }
            } else {
                ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
                if (beans != null && position < beans.size()) {
                    path = beans.get(position).fullpic;
                } else {
                    tolMessage((getString(R.string.change_one)));
                    return;
                }
            }
            Bitmap bt = DalvonixTools.readImage(PhotoActivity.this, path, false);
            if (bt == null) {
                tolMessage((getString(R.string.change_one)));
                return;
            } else {
                String local = DalvonixTools.writeBitmap2SDCard(bt);
                String iconUri = "file://" + local;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
                sendIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(iconUri));
                sendIntent.setType("image/png");
                startActivity(sendIntent);
            }
        }
    }

    /**
     * Fetches the list for one page from app.currURL(page), stores it in DalvonixApp.cache under
     * that URL, then shows or downloads the image at posi. A null or empty list stores nothing and
     * shows nothing.
     */
    class LoadImageListThread implements Runnable {

        private int page;
        private int posi;

        public LoadImageListThread(int page, int posi) {
            this.page = page;
            this.posi = posi;
        }

        @Override
        public void run() {
            // Checked before the network call so that requests left over from earlier swipes do
            // not fetch.
            if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
                return;
            }
            String url = app.currURL(page);

            ArrayList<WallpaperBean> datas = DataCenter.GetImageList(url);
            if (datas != null && datas.size() > 0) {
                DalvonixApp.cache.put(url, datas);
                // Checked again because currPage can change while GetImageList is running.
                if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT && posi < datas.size()) {
                    WallpaperBean bean = datas.get(posi);
                    final Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
                    if (bitmap == null) {
                        app.tpe.execute(new LoadImageThread(page, posi));
                    } else {
                        // Message 5 goes to imageHandler, so onShowImage runs on the UI thread and
                        // drops the bitmap itself if the user has moved on.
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

    /**
     * Downloads one image by page and index on an executor thread and hands it to imageHandler if
     * it is still the shown image. The page's list must be at hand (cached beans for statuses 1, 2
     * and 5, local paths for 3 and 4); callers queue it only after seeing the list with the index
     * in range.
     */
    private class LoadImageThread implements Runnable {
        private int page;
        private int posi;

        public LoadImageThread(int page, int posi) {
            this.page = page;
            this.posi = posi;
        }

        @Override
        public void run() {
            if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
                return;
            }
            // The spinner is only for the shown image, and goes through handler because views
            // cannot be touched from this thread.
            if (page == currPage && posi == position) {
                handler.sendEmptyMessage(6);
            }
            String url = "";
            Bitmap bitmap = null;
            switch (app.getStatus()) {
            case 1:
            case 2:
            case 5:
                url = app.getCacheData(page).get(posi).fullpic;
                break;
            case 3:
            case 4:
                url = app.createCurrPageData(page).get(posi);
                // Local paths are rewritten with the token "s240" before fetching.
                url = StringUtil.reDoUrl(url, "s240");
                break;
            default:
                break;
            }

            // Skip images that are already being downloaded
            if (!runThreads.contains(url)) {
                // Add, fetch and remove all run on this thread, so the URL stays listed for the
                // whole download.
                runThreads.add(url);
                bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
                runThreads.remove(url);
                if (bitmap != null) {
                    // currPage and position are read again after the download; a bitmap for an
                    // image swiped away meanwhile is recycled.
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

    /**
     * UI-thread handler for requests from other code: 6 shows the spinner, 14 shows the change_one
     * toast, 15 prefetches a neighbour given as page arg1 and index arg2, and 16 fetches a page
     * list that is not cached.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            int p;
            int posi;
            switch (msg.what) {
            case 6:
                loading.setVisibility(View.VISIBLE);
                break;
            case 14:
                tolMessage((getString(R.string.change_one)));
                break;
            case 15:
                p = msg.arg1;
                posi = msg.arg2;
                // Neighbours off either end and pages left behind by later swipes stop here.
                if (p <= 0 || p > pageCount || Math.abs(p - currPage)>WILL_LOAD_PAGE_COUNT) {
                    return;
                }
                AWLog.i("willl load more>>>>" + p + ">>>" + posi);
                // Statuses 3 and 4 always have their path list, so only the image download is
                // queued, and only if the index exists.
                if (app.getStatus() == 3 || app.getStatus() == 4) {
                    if (posi < app.createCurrPageData(p).size()) {
                        app.tpe.execute(new LoadImageThread(p, posi));
                    }
                    break;
                }
                ArrayList<WallpaperBean> pages = app.getCacheData(p);
                // A missing list is fetched first, and LoadImageListThread then loads the image
                // itself.
                if (pages == null) {
                    app.tpe.execute(new LoadImageListThread(p, posi));
                } else {
                    if (posi < pages.size()) {
                        app.tpe.execute(new LoadImageThread(p, posi));
                    }
                }
                break;
            case 16:
                posi = msg.arg2;
                p = msg.arg1;
                // Same range test as message 15, with the value 1 of WILL_LOAD_PAGE_COUNT written
                // out.
                if (p <= 0 || p> pageCount || Math.abs(p - currPage)>1) {
                    return;
                }
                AWLog.i("Load list:" + p);
                app.tpe.execute(new LoadImageListThread(p, posi));
                break;

            default:
                break;
            }
        }
    };

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {
    }

    @Override
    public void onShowPress(final MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        return false;
    }

    /**
     * Loads the slide animations used by onFling and the fades used for the menu bar. The
     * listeners on the two incoming slides toggle the bar at each swipe: it fades in when hidden
     * and the target is the first image of page 1, and fades out when shown. fade_in hides the
     * showmenu button at start and shows menus at end; fade_out hides menus and brings showmenu
     * back at end.
     */
    public void initAnimation() {
        right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

        right_in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // onFling has already updated currPage and position when this slide starts, so the
                // test is on the image being moved to.
                if (menus.getVisibility() != View.VISIBLE && currPage == 1 && position == 0) {
                    menus.startAnimation(fade_in);
                } else if (menus.getVisibility() == View.VISIBLE) {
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
        in_left.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (menus.getVisibility() != View.VISIBLE && currPage == 1 && position == 0) {
                    menus.startAnimation(fade_in);
                } else if (menus.getVisibility() == View.VISIBLE) {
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
                AWLog.i("menus.getVisibility()" + menus.getVisibility());
                if (menus.getVisibility() != View.VISIBLE) {
                    showmenu.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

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
                if (menus.getVisibility() == View.VISIBLE) {
                    menus.setVisibility(View.GONE);
                    showmenu.setVisibility(View.VISIBLE);
                }
            }
        });
    }



    /**
     * Short toast; it must run on the UI thread, which is why the background tasks post message 14
     * instead of calling this.
     */
    public void tolMessage(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

}
