/*
 * Full-screen viewer that shows one wallpaper at a time, identified by a page number and a
 * position within that page, and steps through them with horizontal flings. Two image views take
 * turns: a fling flips their visibility, updates currPage and position, then onChangeBegin reads
 * the image from cache or schedules a load, and willLoadMore queues delayed preloads of the
 * neighbouring images. Loads run on the app's executor and report back through two Handlers bound
 * to the main thread, and a result is shown only if it still matches currPage and position;
 * otherwise its bitmap is recycled. Statuses 3 and 4 take image paths from createCurrPageData,
 * while statuses 1, 2 and 5 take them from downloaded WallpaperBean lists. Menu buttons set the
 * wallpaper, save to external storage, share, and toggle a favourite entry in the app database.
 */
package com.dalvonix.asiancelebritywallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.dalvonix.asiancelebritywallpapers.data.WallpaperBean;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.DalvonixTools;
import com.dalvonix.asiancelebritywallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

    /**
     * Largest page distance from currPage at which loads are still started or kept. With 1 and
     * currPage 5, only pages 4 to 6 load. The retry case in imageHandler uses a literal 1, which
     * has the same effect.
     */
    private static final int WILL_LOAD_PAGE_COUNT = 1;
    private DalvonixApp app;
    private int clientwidth;
    private int clientheight;
    /**
     * Created lazily by onCreateDialog for ids 1 and 2, and dismissed by the matching task.
     */
    ProgressDialog saveToSDCardDialog, setWallpaperDialog;
    /**
     * Index inside the current page. Backward flings wrap it to 3, so a page is treated as holding
     * positions 0 to 3.
     */
    private int position;
    private int pageCount;
    /**
     * Page numbers are 1-based: requests for page 0 or below are dropped, and page 1 with position
     * 0 is the first image.
     */
    private int currPage;

    /**
     * URLs a LoadImageThread is fetching right now. Vector is synchronized, so executor threads
     * can add and remove entries concurrently. A second thread that finds its URL listed skips the
     * download instead of waiting for it.
     */
    private Vector<String> runThreads = new Vector<String>();

    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there.
     * what 2 retries a load after a cache miss, and what 5 shows a bitmap that a worker produced.
     */
    Handler imageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 2:
                int page = msg.arg1;
                int posi = msg.arg2;
                // Range and distance are checked again because the user may have flung on during
                // the 500 ms delay. For example, if currPage moved from 3 to 5, a retry for page 3
                // is dropped.
                if (page > 0 && page <= pageCount) {
                    if (Math.abs(page - currPage) <= 1) {
                        app.tpe.execute(new LoadImageThread(page, posi));
                    }
                }
                break;
            case 5:
                Bitmap bitmap = (Bitmap) msg.obj;
                // A bitmap arrived, so no placeholder background is used. onShowImage recycles it
                // if the user has moved to another image.
                onShowImage(msg.arg1, msg.arg2, false, bitmap);
                break;
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Main-thread handler for preload requests (15), list downloads (16), the spinner (6) and the
     * load-failure toast (14), which workers cannot raise themselves.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 14:
                tolMessage(getString(R.string.change_one));
                break;
            case 15:
                int page = msg.arg1;
                int posi = msg.arg2;
                if (page > 0 && page <= pageCount) {
                    if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
                        AWLog.i("willl load more>>>>" + page + ">>>" + posi);
                        // For statuses 3 and 4 the page's paths come from createCurrPageData and
                        // no list download is needed. The break leaves the switch and skips the
                        // cached-list branch below.
                        if (app.getStatus() == 3 || app.getStatus() == 4) {
                            if (posi < app.createCurrPageData(page).size()) {
                                app.tpe.execute(new LoadImageThread(page, posi));
                            }
                            break;
                        }
                        // A null cache means the page's list has not been downloaded yet. The list
                        // thread fetches it and then the image, for example when preloading
                        // position 0 of the next page.
                        ArrayList<WallpaperBean> beans = app.getCacheData(page);
                        if (beans == null) {
                            app.tpe.execute(new LoadImageListThread(page, posi));
                        } else {
                            // Bounds check, because a page can hold fewer entries than the
                            // position the preload computed.
                            if (posi < beans.size()) {
                                app.tpe.execute(new LoadImageThread(page, posi));
                            }
                        }
                    }
                }
                break;
            case 6:
                // Sent by LoadImageThread when it starts the image currently on screen.
                // onShowImage hides the spinner again once a bitmap is shown.
                loading.setVisibility(View.VISIBLE);
                break;
            // Sent by readCacheForServer when the current page's list was not cached.
            case 16:
                int page2 = msg.arg1;
                int posi2 = msg.arg2;
                if (page2 > 0 && page2 <= pageCount) {
                    if (Math.abs(page2 - currPage) <= WILL_LOAD_PAGE_COUNT) {
                        AWLog.i("Load list:" + page2);
                        app.tpe.execute(new LoadImageListThread(page2, posi2));
                    }
                }
                break;
            default:
                break;
            }
        }
    };

    ImageView img1, img2;
    GestureDetector mGestureDetector;
    private ImageButton favorite;
    private boolean isfavorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DalvonixApp) getApplication();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.photoview);
        initData();
        initView();
        initAdView();
        initAnimation();
        onChangeBegin();
    }

    /**
     * Runs at creation and after every fling, always after currPage and position have been
     * updated. The status chooses how the image is read; for any other status nothing is read and
     * only the preloads are scheduled.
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
        // Preloads are scheduled whether or not the current image was found.
        willLoadMore(currPage, position);
    }

    // Schedules preloading of the neighbouring images; a page holds positions 0..3.
    private void willLoadMore(int page, int posi) {
        int preloadNextPage, nextPosi, preloadPrevPage, prevPosi;
        // Worked example: page 2, position 3 gives next 3/0 and previous 2/2. Page 2, position 0
        // gives next 2/1 and previous 1/3. On page 1, position 0, the previous target is page 0,
        // which case 15 later drops as out of range.
        if (posi == 3) {
            preloadNextPage = page + 1;
            nextPosi = 0;
            preloadPrevPage = page;
            prevPosi = posi - 1;
        } else if (posi == 0) {
            preloadNextPage = page;
            nextPosi = posi + 1;
            preloadPrevPage = page - 1;
            prevPosi = 3;
        } else {
            preloadNextPage = preloadPrevPage = page;
            nextPosi = posi + 1;
            prevPosi = posi - 1;
        }

        int forwarmTime, afterTime;
        // The direction of the last fling decides which neighbour loads first. After a forward
        // fling the next image is requested at 2 s and the previous one at 3 s; after a backward
        // fling the order is reversed.
        if (isNext) {
            forwarmTime = 2000;
            afterTime = 3000;
        } else {
            forwarmTime = 3000;
            afterTime = 2000;
        }
        // Both requests go through case 15, which checks the distance from currPage again when
        // they fire.
        Message msg3 = handler.obtainMessage();
        msg3.what = 15;
        msg3.arg1 = preloadNextPage;
        msg3.arg2 = nextPosi;
        handler.sendMessageDelayed(msg3, forwarmTime);

        Message msg4 = handler.obtainMessage();
        msg4.what = 15;
        msg4.arg1 = preloadPrevPage;
        msg4.arg2 = prevPosi;
        handler.sendMessageDelayed(msg4, afterTime);
    }

    /**
     * Shows the cached image at once if it is there. On a miss it clears the view, shows the
     * placeholder background and asks imageHandler to start a LoadImageThread after 500 ms. A
     * position beyond the page's data does nothing.
     */
    private void readCacheForLocal(int page, int posi) {
        List<String> data = app.createCurrPageData(page);
        if (posi < data.size()) {
            String url = data.get(posi);
            Bitmap bitmap = DalvonixTools.readImage(this, url, false);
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
     * If the page's list is not cached, clears the view and asks handler case 16 to download the
     * list after 500 ms. Otherwise it behaves like readCacheForLocal, using the bean's fullpic
     * URL.
     */
    private void readCacheForServer(int page, int posi) {
        ArrayList<WallpaperBean> beans = app.getCacheData(page);
        if (beans == null) {
            // discolor is false here, so both the image and the placeholder background are cleared
            // while the list loads.
            onShowImage(page, posi, false, null);
            Message msg2 = handler.obtainMessage();
            msg2.what = 16;
            msg2.arg1 = page;
            msg2.arg2 = posi;
            handler.sendMessageDelayed(msg2, 500);
        } else {
            if (posi < beans.size()) {
                String url = beans.get(posi).fullpic;
                Bitmap bitmap = DalvonixTools.readImage(this, url, false);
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
    }

    /**
     * Adds an ad layout of 320 x 52 dp, anchored bottom-centre in the root RelativeLayout. The
     * config expiry is 1000 * 60 * 5 ms, which is five minutes.
     */
    public void initAdView() {
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);//正式发布的时候记得改false...
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
        final float DENSITY = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding. At density 1.5, 320 * 1.5 + 0.5 = 480.5 becomes
        // 480, and 52 * 1.5 + 0.5 = 78.5 becomes 78.
        int adWidth = (int) (320 * DENSITY + 0.5f);
        int adHeight = (int) (52 * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout parent = (RelativeLayout) findViewById(R.id.photoview);
        parent.addView(adWhirlLayout, adWhirlLayoutParams);
        parent.invalidate();
    }

    /**
     * The launching intent must carry extras. Bundle.getInt returns 0 for a key that is missing.
     */
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        position = bundle.getInt("position");
        pageCount = bundle.getInt("pageCount");
        currPage = bundle.getInt("currPage");
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        clientheight = display.getHeight();
        clientwidth = display.getWidth();
        // If either dimension exceeds 500, both are replaced with 480 x 800. For example, 720 x
        // 1280 becomes 480 x 800, and 480 x 320 is kept.
        if (clientwidth > 500 || clientheight > 500) {
            clientwidth = 480;
            clientheight = 800;
        }
    }

    /**
     * Loaded in initAnimation. left_out and right_in serve forward flings, out_right and in_left
     * serve backward flings, and the fades show or hide the menu bar.
     */
    Animation left_out;
    Animation right_in;
    Animation fade_in;
    Animation fade_out;
    Animation in_left;
    Animation out_right;

    /**
     * Both image views feed their touches to one GestureDetector, so a fling on whichever view is
     * visible reaches onFling.
     */
    private void initView() {
        img1 = (ImageView) findViewById(R.id.img1);
        img2 = (ImageView) findViewById(R.id.img2);
        loading = (ProgressBar) findViewById(R.id.process);
        showmenu = (ImageView) findViewById(R.id.showmenu);
        showmenu.setOnClickListener(this);
        menus = (LinearLayout) findViewById(R.id.menus);
        favorite = (ImageButton) findViewById(R.id.favorite);
        favorite.setOnClickListener(this);
        findViewById(R.id.wallpaper).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);

        // The single-argument constructor makes this activity the gesture listener.
        mGestureDetector = new GestureDetector(this);
        img1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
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
     * Acts only when page and posi match the image on screen, and writes into whichever view is
     * visible. A stale bitmap is recycled, so callers must not use a bitmap after passing it here.
     * discolor shows the placeholder background while the image is missing.
     */
    private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
        if (page == currPage && posi == position) {
            ImageView imageView;
            if (img1.getVisibility() == View.VISIBLE) {
                imageView = img1;
            } else {
                imageView = img2;
            }
            if (bitmap != null) {
                loading.setVisibility(View.GONE);
                imageView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                imageView.setImageBitmap(bitmap);
                // The favourite star is refreshed only when a real bitmap is shown.
                toggleFavoriteStatus(page, posi);
            } else {
                imageView.setImageBitmap(null);
            }
            if (discolor) {
                imageView.setBackgroundResource(R.drawable.imageback);
            } else {
                imageView.setBackgroundDrawable(null);
            }
        } else {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Reads the database to set the star; it does not toggle anything. For statuses 1, 2 and 5 it
     * also stores the URL with savePhoto(..., 4) before looking it up under 3, and it returns
     * early with the star unchanged if the list is not cached. Any other status leaves locadata
     * null, so the star turns off.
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
            List<String> data = app.createCurrPageData(page);
            locadata = app.getDb().showPhoto(3, data.get(posi));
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
     * A swipe counts when the horizontal travel exceeds 100 px and the horizontal speed exceeds
     * 200 px/s. Vertical travel over 250 px cancels it. Finger moving left goes to the next image
     * and right to the previous one. Outside statuses 3 and 4 the current page's list must be
     * cached first. The method always returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        AWLog.i("onFling...");
        if (app.getStatus() != 4 && app.getStatus() != 3 && app.getCacheData(currPage) == null) {
            tolMessage(getString(R.string.loadmore));
            return false;
        }

        if (Math.abs(e1.getY() - e2.getY()) > 250) {
            return false;
        }

        if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
            if (app.getStatus() != 4 && app.getStatus() != 3) {
                // On the last page at its final index a toast is shown instead. Otherwise position
                // advances and wraps into the next page once it passes the page size; for example,
                // on a page of 4 entries, position 3 becomes 4 and then page+1, position 0.
                if (currPage == pageCount && position == app.getCacheData(currPage).size() - 1) {
                    tolMessage(getString(R.string.lastpage));
                    return false;
                }
                position++;
                if (position >= app.getCacheData(currPage).size()) {
                    position = 0;
                    currPage++;
                }
            } else {
                if (currPage == pageCount && position == app.createCurrPageData(currPage).size() - 1) {
                    tolMessage(getString(R.string.lastpage));
                    return false;
                }
                position++;

                if (position >= app.createCurrPageData(currPage).size()) {
                    position = 0;
                    currPage++;
                }
            }
            // Visibility is swapped before onChangeBegin so that onShowImage writes into the view
            // that is sliding in. isNext is set first because willLoadMore reads it.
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

        } else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
            // Stops at position 0 of page 1. Stepping back from position 0 lands on position 3 of
            // the previous page.
            if (position <= 0 && currPage == 1) {
                tolMessage(getString(R.string.firstpage));
                return false;
            } else {
                position--;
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
        return false;
    }

    /**
     * Direction of the last fling: true for forward. willLoadMore uses it to order the preloads.
     */
    private boolean isNext;
    private LinearLayout menus;
    private ImageView showmenu;
    private ProgressBar loading;

    public void onClick(View v) {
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

        // Adds or removes the current image's entry under 3, and the star follows the database
        // result: a failed delete leaves it on, and a failed save leaves it off. Outside statuses
        // 3 and 4 the current page's list must be cached, or only a toast is shown.
        case R.id.favorite:
            if (app.getStatus() == 4 || app.getStatus() == 3) {
                if (isfavorite) {
                    if (app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position), String.valueOf(3))) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    } else {
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }
                } else {
                    if (app.getDb().savePhoto(app.createCurrPageData(currPage).get(position), 3)) {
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
                if (app.getCacheData(currPage) == null) {
                    tolMessage(getString(R.string.loadmore));
                    break;
                }
                if (isfavorite) {
                    if (app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic, String.valueOf(3))) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    } else {
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }
                } else {
                    if (app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic, 3)) {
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
            // Swaps the menu button for the menu bar. The fade animations later reverse this.
            showmenu.setVisibility(View.GONE);
            menus.setVisibility(View.VISIBLE);
            break;
        }

    }

    /**
     * Entry point for the wallpaper button. The one-argument setWallpaper(bitmap) called inside
     * the task is the platform's Context method, not this one.
     */
    private void setWallpaper() {
        new SetWallpaperTask().execute(0);
    }

    /**
     * onPreExecute shows dialog 1 on the main thread, doInBackground loads the bitmap on a worker,
     * and onPostExecute dismisses the dialog and reports the outcome.
     */
    class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is cancelable, so the user may already have closed it.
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
            Boolean success;
            String path;
            Bitmap bitmap;
            if (app.getStatus() == 3 || app.getStatus() == 4) {
                List<String> data = app.createCurrPageData(currPage);
                // Empty data or an out-of-range position ends the task. Message 14 is used because
                // a toast cannot be raised from this background thread.
                if (data == null || data.size() <= 0 || position >= data.size()) {
                    handler.sendEmptyMessage(14);
                    return false;
                }
                path = data.get(position);
                bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path, false, false);
            } else {
                ArrayList<WallpaperBean> data = app.getCacheData(currPage);
                if (data == null || data.size() <= 0 || position >= data.size()) {
                    handler.sendEmptyMessage(14);
                    return false;
                }
                path = data.get(position).fullpic;
                bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path, false, false);
            }

            if (bitmap == null) {
                success = false;
                handler.sendEmptyMessage(14);
            } else {
                // Any exception from setting the wallpaper is logged and reported as a failure.
                try {
                    setWallpaper(bitmap);
                } catch (Exception e) {
                    AWLog.e(e.getMessage());
                    return false;
                }
                success = true;
            }
            return success;
        }
    }

    /**
     * The platform calls this once per id through showDialog and reuses the dialog afterwards, so
     * the fields keep pointing at the dialog that is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 1:
            setWallpaperDialog = new ProgressDialog(this);
            setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
            setWallpaperDialog.setIndeterminate(true);
            setWallpaperDialog.setCancelable(true);
            dialog = setWallpaperDialog;
            break;
        case 2:
            saveToSDCardDialog = new ProgressDialog(this);
            saveToSDCardDialog.setMessage(getString(R.string.savepicing));
            saveToSDCardDialog.setIndeterminate(true);
            saveToSDCardDialog.setCancelable(true);
            dialog = saveToSDCardDialog;
            break;
        }
        return dialog;
    }

    private void shareBitmap() {
        if (StringUtil.isNotNull(app.getShare_app_title())) {
            String path;
            if (app.getStatus() == 3 || app.getStatus() == 4) {
                List<String> data = app.createCurrPageData(currPage);
                if (data == null || data.size() <= 0 || position >= data.size()) {
                    tolMessage(getString(R.string.change_one));
                    return;
                }
                path = data.get(position);
            } else {
                ArrayList<WallpaperBean> data = app.getCacheData(currPage);
                // This branch has no size check, but position >= size still catches an empty list.
                if (data == null || position >= data.size()) {
                    tolMessage(getString(R.string.change_one));
                    return;
                }
                path = data.get(position).fullpic;

            }
            Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, path, false);
            if (bitmap == null) {
                tolMessage(getString(R.string.change_one));
            } else {
                path = DalvonixTools.writeBitmap2SDCard(bitmap);
                path = "file://" + path;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
                shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
                shareIntent.setType("image/png");
                startActivity(shareIntent);
            }
        }
    }

    /**
     * Result codes: 0 means no image or data, 1 means storage is not mounted, 2 means saved, and 3
     * means the write failed. onPostExecute maps each code to a message.
     */
    class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            showDialog(2);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            int result;
            Bitmap bitmap;
            // Without mounted external storage nothing is fetched.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                result = 1;
            } else {
                String path;
                if (app.getStatus() == 3 || app.getStatus() == 4) {
                    List<String> data = app.createCurrPageData(currPage);
                    if (data == null || data.size() <= 0 || position >= data.size()) {
                        result = 0;
                        return result;
                    }
                    path = data.get(position);
                } else {
                    ArrayList<WallpaperBean> data = app.getCacheData(currPage);
                    if (data == null || position >= data.size()) {
                        result = 0;
                        return result;
                    }
                    path = data.get(position).fullpic;
                }
                // Before fetching, the URL is rewritten with "s" followed by the wallpaper's
                // desired minimum width, so a width of 960 passes "s960".
                path = StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth());

                bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path, false, false);
                if (bitmap == null) {
                    result = 0;
                } else {
                    path = DalvonixTools.writeBitmap2SDCard(bitmap);
                    if (path != null) {
                        // The bitmap is recycled only after a successful write; on failure it is
                        // left as is.
                        bitmap.recycle();
                        result = 2;
                    } else {
                        result = 3;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Set by onCreateDialog(2) when onPreExecute called showDialog(2).
            saveToSDCardDialog.dismiss();
            switch (result) {
            case 0:
                tolMessage(getString(R.string.change_one));
                break;
            case 1:
                new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null).show();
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

    /**
     * Runs on the app's executor and downloads one page's list. The list is stored in
     * DalvonixApp.cache under the page URL. The thread then either posts the already-cached bitmap
     * through imageHandler (what 5) or queues a LoadImageThread to fetch it. A null or empty
     * result leaves the cache untouched and loads nothing.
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
            // Checked before the download in case the user moved on while this was queued, and
            // again afterwards because the download takes time.
            if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
                String url = app.currURL(page);
                ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
                if (result != null && result.size() > 0) {
                    DalvonixApp.cache.put(url, result);
                    if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
                        if (posi < result.size()) {
                            WallpaperBean bean = result.get(posi);
                            Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
                            if (bitmap == null) {
                                app.tpe.execute(new LoadImageThread(page, posi));
                            } else {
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

    /**
     * Resolves the image URL from the status and fetches it through the shared cache helper.
     * Statuses 3 and 4 rewrite the path with the fixed suffix "s240". The bitmap is posted only if
     * it is still the image on screen; otherwise it is recycled.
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
            if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
                if (page == currPage && posi == position) {
                    // The spinner is a view, so the request goes through handler to reach the main
                    // thread.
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
                    url = app.createCurrPageData(page).get(posi);
                    url = StringUtil.reDoUrl(url, "s" + 240);
                    break;

                }

                // The contains and add calls are separate, so two threads can both pass the check.
                // In the usual case a duplicate request for the same URL returns without loading
                // anything.
                if (!runThreads.contains(url)) {
                    runThreads.add(url);
                    Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
                    runThreads.remove(url);
                    if (bitmap != null) {
                        // Position may have changed during the download, so the current image is
                        // checked again here.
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
     * Returning true lets the detector keep tracking the gesture so that it can later report
     * onFling.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * Sliding in either image view also drives the menu bar. If the bar is hidden and the new
     * image is page 1, position 0, it fades in; if the bar is visible, it fades out. The value 0
     * compared against getVisibility is View.VISIBLE.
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
                if (menus.getVisibility() != 0 && currPage == 1 && position == 0) {
                    menus.startAnimation(fade_in);
                } else if (menus.getVisibility() == 0) {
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
                if (menus.getVisibility() != 0 && currPage == 1 && position == 0) {
                    menus.startAnimation(fade_in);
                } else if (menus.getVisibility() == 0) {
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
        // When the fade-in starts, the menu button is hidden, and when it ends, the bar is made
        // visible, so the bar and its button swap places.
        fade_in.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                AWLog.i("menus.getVisibility()" + menus.getVisibility());
                if (menus.getVisibility() != 0) {
                    showmenu.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (menus.getVisibility() != 0) {
                    menus.setVisibility(View.VISIBLE);
                }
            }
        });
        // After the fade-out the bar is hidden and the button comes back, the reverse of the
        // fade-in.
        fade_out.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (menus.getVisibility() == 0) {
                    menus.setVisibility(View.GONE);
                    showmenu.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Must be called on the main thread. Background tasks reach it through handler message 14 or
     * from onPostExecute.
     */
    public void tolMessage(String m) {
        Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
    }
}
