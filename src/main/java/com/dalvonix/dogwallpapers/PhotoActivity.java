/*
 * Shows one wallpaper at a time in full screen, indexed by a 1-based page and a position within
 * that page, and lets the user fling between items, set the wallpaper, save it, share it or mark
 * it as a favorite. The app status picks the data source: statuses 3 and 4 use the app's local
 * page lists, while 1, 2 and 5 use page lists of WallpaperBean fetched from a server and held in
 * the app cache. Each change of item first reads the image from cache on the UI thread. It then
 * posts delayed messages to two Handlers, which queue LoadImageListThread or LoadImageThread on
 * the app's executor. Workers post finished bitmaps back through imageHandler to onShowImage,
 * which drops any result whose page and position are no longer current.
 */
package com.dalvonix.dogwallpapers;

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
import com.dalvonix.dogwallpapers.data.WallpaperBean;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.DalvonixTools;
import com.dalvonix.dogwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * @Description 大图片显示的Activity
 * 
 */
public class PhotoActivity extends Activity implements View.OnClickListener,
        GestureDetector.OnGestureListener {

    private static final int WILL_LOAD_PAGE_COUNT = 1;

    /**
     * Index within currPage; the wrap logic in willLoadMore and in the backward fling treats 3 as
     * the last index, so it assumes four items per page.
     */
    private int position;
    private int pageCount;
    /**
     * 1-based current page; the first-page check uses 1, and every handler rejects a page below 1
     * or above pageCount.
     */
    private int currPage;

    /**
     * img1 and img2 alternate as the shown view: a fling swaps their visibility, and onShowImage
     * always draws into whichever one is visible.
     */
    ImageView img1;
    ImageView img2;

    /**
     * Direction of the last fling, set before onChangeBegin; willLoadMore uses it to preload the
     * item in that direction first. It starts false, so on first open the previous item is
     * requested before the next one.
     */
    private boolean isNext;
    private Animation right_in;
    private Animation left_out;
    private Animation in_left;
    private Animation out_right;
    private Animation fade_in;
    private Animation fade_out;
    private ProgressBar loading;
    private LinearLayout menus;
    private ImageView showmenu;
    private ImageButton favorite;

    private boolean isfavorite;
    private DalvonixApp app;

    private int clientwidth;
    private int clientheight;

    GestureDetector mGestureDetector;

    /**
     * URLs that LoadImageThread is downloading at the moment, so a second task for the same URL
     * returns at once instead of fetching it again.
     */
    private Vector<String> runThreads = new Vector<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, or Android throws. initData must
        // come before onChangeBegin, which reads currPage and position; initView must come before
        // it too, since onShowImage uses the views.
        super.onCreate(savedInstanceState);
        app = (DalvonixApp) getApplication();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.photoview);

        initData();
        initView();
        initAdView();
        initAnimation();
        onChangeBegin();
    }

    /**
     * Shows the current item from cache right away, then schedules the neighbours to preload. A
     * status outside 1 to 5 shows nothing and only schedules the preload.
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
     * Finds the item after and before (page, posi) and asks handler to load both. For example,
     * page 2 posi 3 gives next (3,0) and prev (2,2), and page 2 posi 0 gives next (2,1) and prev
     * (1,3). Page 1 posi 0 gives prev (0,3), which case 15 of handler drops because the page is
     * not above 0.
     */
    private void willLoadMore(int page, int posi) {
        int nextPage;
        int nextPosi;
        int prevPage;
        int prevPosi;
        if (posi == 3) {
            nextPage = page + 1;
            nextPosi = 0;
            prevPage = page;
            prevPosi = posi -1;
        } else if (posi == 0){
            nextPage = page;
            nextPosi = posi + 1;
            prevPage = page - 1;
            prevPosi = 3;
        } else {
            nextPage = page;
            nextPosi = posi + 1;
            prevPage = page;
            prevPosi = posi -1;
        }
        int time1;
        int time2;
        // After a forward fling the next item is requested at 2 s and the previous one at 3 s;
        // after a backward fling the order is reversed.
        if (isNext) {
            time1 = 2000;
            time2 = 3000;
        } else {
            time1 = 3000;
            time2 = 2000;
        }
            Message msg = handler.obtainMessage();
            msg.what = 15;
            msg.arg1 = nextPage;
            msg.arg2 = nextPosi;
            handler.sendMessageDelayed(msg, time1);
            
            Message msg1 = handler.obtainMessage();
            msg1.what = 15;
            msg1.arg1 = prevPage;
            msg1.arg2 = prevPosi;
            handler.sendMessageDelayed(msg1, time2);
    }

    /**
     * Reads the local item synchronously. On a miss it shows an empty view with the placeholder
     * background, then imageHandler message 2 queues a download after 500 ms. A position past the
     * list end shows nothing.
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
     * A null list means the page's bean list has not been fetched yet. The view is cleared with no
     * placeholder, and handler message 16 starts LoadImageListThread after 500 ms, which fetches
     * the list and then the image.
     */
    private void readCacheForServer(int page, int posi) {
        ArrayList<WallpaperBean> beans = app.getCacheData(page);
        if (beans == null) {
            onShowImage(page, posi, false, null);
            Message msg = handler.obtainMessage();
            msg.what = 16;
            msg.arg1 = page;
            msg.arg2 = posi;
            handler.sendMessageDelayed(msg, 500);
        } else if (posi < beans.size()) {
            Bitmap bitmap = DalvonixTools.readImage(this,
                    beans.get(posi).fullpic, false);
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
     * Adds a 320x52 dp ad view centred at the bottom of the layout. Each dp size is turned into
     * pixels with +0.5 rounding, for example density 1.5 gives 480x78 px. The ad configuration
     * expires after 300000 ms, which is five minutes.
     */
    public void initAdView() {
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);

        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
                getString(R.string.adwhirl_key));
        float DENSITY = getResources().getDisplayMetrics().density;
        int sixtyPX = (int) (320 * DENSITY + 0.5f);
        int fortyPX = (int) (52 * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
                sixtyPX, fortyPX);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
    }

    /**
     * The launching intent must carry extras with position, pageCount and currPage. Any screen
     * wider or taller than 500 px is recorded as 480x800, so 720x1280 becomes 480x800 while
     * 320x480 is kept.
     */
    private void initData() {
        Bundle bundle = getIntent().getExtras();
        position = bundle.getInt("position");
        pageCount = bundle.getInt("pageCount");
        currPage = bundle.getInt("currPage");
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        clientheight = d.getHeight();
        clientwidth = d.getWidth();
        if (clientwidth > 500 || clientheight > 500) {
            clientwidth = 480;
            clientheight = 800;
        }
    }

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

        // Both image views forward touches to this one detector. Since onDown returns true, the
        // detector keeps getting the rest of each gesture and can report onFling.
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
     * Created on the UI thread, so workers use it to get results back onto that thread. Message 2
     * queues a download only for a page in 1..pageCount that is within one page of currPage.
     * Message 5 carries a finished bitmap to onShowImage.
     */
    Handler imageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 2:
                int page = msg.arg1;
                int posi = msg.arg2;
                if (page > 0 && page <= pageCount && Math.abs(page -currPage)<=1) 
                    app.tpe.execute(new LoadImageThread(page, posi));
                break;
            case 5:
                Bitmap bitmap = (Bitmap) msg.obj;
                onShowImage(msg.arg1, msg.arg2, false, bitmap);
                break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * A result for an item the user has already left is recycled and ignored, so late workers
     * never overwrite the shown image. discolor true puts the placeholder background behind an
     * empty view, and a real bitmap also hides the spinner and refreshes the favorite star.
     */
    private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
        if (page != currPage || posi != position) {
            if (bitmap != null) 
                bitmap.recycle();
            return;
        }
        ImageView imageView;
        // Because onFling swaps visibility before calling onChangeBegin, the visible view here is
        // already the one sliding in.
        if (img1.getVisibility() == View.VISIBLE) 
            imageView = img1;
        else
            imageView = img2;
        if (bitmap != null) {
            loading.setVisibility(View.GONE);
            imageView.setAnimation(AnimationUtils.loadAnimation(this,
                    android.R.anim.fade_in));
            imageView.setImageBitmap(bitmap);
            toggleFavoriteStatus(page, posi);
        } else 
            imageView.setImageBitmap(null);
        if (discolor) 
            imageView.setBackgroundResource(R.drawable.imageback);
        else 
            imageView.setBackgroundDrawable(null);
    }

    /**
     * Sets the star from whether the database's showPhoto(3, url) returns any rows. For server
     * items, savePhoto(url, 4) runs first, each time the image is shown. If the server list is
     * missing, the star is left unchanged; any other status turns it off.
     */
    private void toggleFavoriteStatus(int page, int posi) {
        List<String> locadata = null;
        switch (app.getStatus()) {
        case 3:
        case 4:
            locadata = app.createCurrPageData(page);
            locadata = app.getDb().showPhoto(3,
                    locadata.get(posi));
            break;
        case 1:
        case 2:
        case 5:
            ArrayList<WallpaperBean> beans = app.getCacheData(page);
            if (beans != null) {
                app.getDb().savePhoto(beans.get(posi).fullpic, 4);
                locadata = app.getDb().showPhoto(3,
                        beans.get(posi).fullpic);
            } else 
                return;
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
     * Flings count only when the current page's data is at hand: always for local statuses, and
     * for server statuses only once its list is cached. Otherwise the loadmore toast is shown. A
     * gesture drifting more than 250 px vertically is ignored.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        AWLog.i("onFling...");
        if (app.getStatus() == 4
                || app.getStatus() == 3
                || (app.getCacheData(currPage)) != null) {
            if (Math.abs(e1.getY() - e2.getY()) > 250)
               return false; 
            // A leftward swipe moves forward: the start x must exceed the end x by more than 100
            // px at a speed over 200 px/s. For example, 400 to 250 at -800 px/s qualifies. On the
            // last item of the last page the lastpage toast is shown instead.
            if ((e1.getX() - e2.getX() > 100)
                    && Math.abs(velocityX) > 200)  {
                if ((app.getStatus() == 4 || app.getStatus() == 3)) {
                    if (currPage == pageCount
                            && position == app.createCurrPageData(currPage).size() - 1) {
                        tolMessage(getString(R.string.lastpage));
                        return false;
                    }
                    // Passing the end of the page's list wraps to position 0 of the next page, for
                    // example page 1 position 3 of four becomes page 2 position 0.
                    position++;
                    if (position >= app.createCurrPageData(currPage).size()) 
                    {
                        position = 0;
                        currPage++;
                    }
                } else {
                    if (currPage == pageCount
                            && position == (app.getCacheData(currPage)).size() - 1) {
                        tolMessage(getString(R.string.lastpage));
                        return false;
                    }
                    position++;
                    if (position >= app.getCacheData(currPage).size()) {
                        position = 0;
                        currPage++;
                    }
                }

                // Visibility and isNext must be set before onChangeBegin, so the loaded image goes
                // to the incoming view and the preload order follows the direction.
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
            } else if ((e2.getX() - e1.getX() > 100)
                    && Math.abs(velocityX) > 200) {
                // A rightward swipe moves back. Position -1 wraps to index 3 of the previous page,
                // so page 3 position 0 becomes page 2 position 3.
                if (position <= 0 && currPage == 1) 
                    tolMessage(getString(R.string.firstpage));
                else {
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
        } else 
            tolMessage(getString(R.string.loadmore));
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.save:
            new SaveToSdCardTask().execute(0);
            break;
        case R.id.wallpaper:
            setWallpaper();
            break;
        case R.id.favorite:
            // For local items the favorite key is the local path. When already marked, a failed
            // delete keeps the star on; otherwise a save is tried and its result sets both the
            // star and the toast.
            if (app.getStatus() == 4
                    || app.getStatus() == 3) {
                List<String> list = app.createCurrPageData(currPage);
                if (isfavorite) {
                    if (app.getDb().deletePhoto(list.get(position),
                            String.valueOf(3))) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    } else {
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }
                } else if (app.getDb()
                        .savePhoto(list.get(position), 3)) {
                    favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    isfavorite = true;
                    tolMessage(getText(R.string.favorite_succ).toString());
                } else {
                    favorite.setImageResource(android.R.drawable.btn_star_big_off);
                    isfavorite = false;
                    tolMessage(getText(R.string.favorite_fail).toString());
                }
            } else {
                // For server items the key is the bean's fullpic. Without a cached list there is
                // nothing to mark, so the user is told to pick another.
                if (app.getCacheData(currPage) == null) {
                    tolMessage(getString(R.string.change_one));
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
                } else if (app.getDb()
                        .savePhoto(app.getCacheData(currPage).get(position).fullpic, 3)) {
                    favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    isfavorite = true;
                    tolMessage(getText(R.string.favorite_succ).toString());
                } else {
                    favorite.setImageResource(android.R.drawable.btn_star_big_off);
                    isfavorite = false;
                    tolMessage(getText(R.string.favorite_fail).toString());
                }
            }

            break;
        case R.id.share:
            shareBitmap();
            break;
        case R.id.showmenu:
            // Replaces the menu button with the action menu; the fade animations in initAnimation
            // hide it again.
            showmenu.setVisibility(View.GONE);
            menus.setVisibility(View.VISIBLE);
            break;

        }
    }

    /**
     * Built by onCreateDialog(1) when SetWallpaperTask calls showDialog(1), and dismissed in
     * onPostExecute.
     */
    ProgressDialog setWallpaperDialog;

    private void setWallpaper() {
        new SetWallpaperTask().execute(0);
    }

    /**
     * Shows progress dialog 1, then downloads or loads the current item off the UI thread and sets
     * it as the system wallpaper. If the item or bitmap is missing, the worker posts handler
     * message 14 and also returns false, so the user sees both the change_one and setwallfaild
     * toasts.
     */
    class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
                setWallpaperDialog.dismiss();
            if (result)
                tolMessage(getString(R.string.setwallsucc));
            else
                tolMessage(getString(R.string.setwallfaild));
        }
        
        @Override
        protected void onPreExecute() {
            showDialog(1);
        }
        
        @Override
        protected Boolean doInBackground(Integer... params) {
            String path;
            if (app.getStatus() == 4
                    || app.getStatus() == 3) {
                List<String> data = app.createCurrPageData(currPage);
                if (data != null && data.size() > 0 && position < data.size())
                    path = data.get(position);
                else {
                    // toasts must be shown on the UI thread
                    handler.sendEmptyMessage(14);
                    return false;
                }
            } else {
                ArrayList<WallpaperBean> data = app.getCacheData(currPage);
                if (data != null && data.size() > 0 && position < data.size())
                    path = data.get(position).fullpic;
                else {
                    handler.sendEmptyMessage(14);
                    return false;
                }
            }

            Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path,
                    false, false);
            if (bitmap == null) {
                handler.sendEmptyMessage(14);
                return false;
            } else {
                try {
                    // Activity's own setWallpaper(Bitmap), not the private no-argument method of
                    // the same name; failures are logged and reported as false.
                    setWallpaper(bitmap);
                } catch (Exception e) {
                    AWLog.e(e.getMessage());
                    return false;
                }
                return true;
            }
        }
    }

    ProgressDialog saveToSDCardDialog;
    
    /**
     * Result codes for onPostExecute: 0 means no item or no bitmap, 1 means external storage is
     * not mounted, 2 means saved, and 3 means the write failed.
     */
    class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer>{
        
        @Override
        protected void onPreExecute() {
            showDialog(2);
        }
        
        @Override
        protected Integer doInBackground(Integer... params) {
            String path;
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED))
                return 1;
            else {
                if (app.getStatus() == 4
                        || app.getStatus() == 3) {
                    List<String> data = app.createCurrPageData(
                            currPage);
                    if (data != null && data.size() > 0
                            && position < data.size())
                        path = data.get(position);
                    else 
                        return 0;
                } else {
                    ArrayList<WallpaperBean> data = app.getCacheData(currPage);
                    if (data == null || position >= data.size())
                        return 0;
                    path = data.get(position).fullpic;
                }
                // The path is rewritten with "s" plus the desired wallpaper width, for example
                // "s960" when that width is 960, before the image is fetched for saving.
                Bitmap bitmap = DalvonixTools
                        .cacheImage(
                                PhotoActivity.this,
                                StringUtil
                                        .reDoUrl(path,
                                                "s"
                                                        + getWallpaperDesiredMinimumWidth()),
                                false, false);
                if (bitmap == null) return 0;
                if (DalvonixTools.writeBitmap2SDCard(bitmap) != null){
                    bitmap.recycle();
                    return 2;
                } else {
                    return 3;
                }
            
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // showDialog(2) in onPreExecute creates this dialog through onCreateDialog on first
            // use, so it is set before any result arrives.
            saveToSDCardDialog.dismiss();
            switch (result) {
            case 0:
                tolMessage(getString(R.string.change_one));
                break;
            case 1:
                new AlertDialog.Builder(PhotoActivity.this)
                        .setIcon(R.drawable.sdcard)
                        .setTitle(
                                PhotoActivity.this
                                        .getString(R.string.check_sdcard))
                        .setPositiveButton(R.string.sure, null).show();
                break;
            case 2:
                tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
                break;
            case 3:
                tolMessage(getString(R.string.save_faild));
                break;
            }
        }
        
    }

    /**
     * showDialog calls this only the first time an id is used and reuses the dialog after that.
     * Both dialogs can be cancelled, but the task keeps running.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case 1:
            setWallpaperDialog = new ProgressDialog(this);
            setWallpaperDialog
                    .setMessage(getString(R.string.setwallpapersing));
            setWallpaperDialog.setIndeterminate(true);
            setWallpaperDialog.setCancelable(true);
            return setWallpaperDialog;
        case 2:
            saveToSDCardDialog = new ProgressDialog(this);
            saveToSDCardDialog.setMessage(getString(R.string.savepicing));
            saveToSDCardDialog.setIndeterminate(true);
            saveToSDCardDialog.setCancelable(true);
            return saveToSDCardDialog;
        }
        return null;
    }

    private void shareBitmap() {
        if (!StringUtil.isNotNull(app.getShare_app_title())) return;
        String path;
        Bitmap bitmap = null;
        if (app.getStatus() == 4
                || app.getStatus() == 3) {
            List<String> data = app.createCurrPageData(currPage);
            if (data != null && data.size() > 0 && position < data.size())
                path = data.get(position);
            else {
                tolMessage(getString(R.string.change_one));
                return;
            }
        } else {
            ArrayList<WallpaperBean> data = app.getCacheData(currPage);
            if (data == null || position >= data.size()){
                tolMessage(getString(R.string.change_one));
                return;
            }
            path = data.get(position).fullpic;
        }
        bitmap = DalvonixTools.readImage(PhotoActivity.this, path,
               false);
        if (bitmap == null) 
            tolMessage(getString(R.string.change_one));
        else {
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

    /**
     * Fetches the bean list for a page, skipping pages more than one away from currPage. On
     * success it stores the list in DalvonixApp.cache under the page URL. If the wanted position's
     * image is already in cache, it posts it as message 5; otherwise it queues LoadImageThread. An
     * empty or null list stores nothing.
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
            if (Math.abs(page -currPage)>1) return;
            String url = app.currURL(page);
            ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
            if (result != null && result.size() > 0) {
                DalvonixApp.cache.put(url, result);
                // Checked again because the user may have flung away during the network fetch.
                if (Math.abs(page -currPage)<=1 && posi < result.size()) {
                    WallpaperBean bean = result.get(posi);
                    Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
                    if (bitmap == null)  
                        app.tpe.execute(new LoadImageThread(page, posi));
                    else {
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
     * Downloads one item's image on the executor. If the item is the current one, the spinner is
     * shown first through handler message 6. The finished bitmap goes to imageHandler only if the
     * item is still current; otherwise it is recycled at once.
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
            if (Math.abs(page -currPage)>1) return;
            if (page == currPage && posi == position)
                handler.sendEmptyMessage(6);
            Bitmap bitmap = null;
            String url = "";
            switch (app.getStatus()) {
            case 3:
            case 4:
                // Local items are fetched through a URL rewritten with "s240"; server items use
                // the bean's fullpic directly.
                url  = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi), "s240");
                break;
            case 1:
            case 2:
            case 5:
                url = app.getCacheData(page).get(posi).fullpic;
                break;
            }
            // Returns early when the same URL is already downloading, so two preloads of one item
            // do not fetch it twice.
            if (runThreads.contains(url)) return;
            runThreads.add(url);
            bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
            runThreads.remove(url);
            if (bitmap == null) return;
            if (page == currPage && position == posi) {
                Message msg = imageHandler.obtainMessage();
                msg.arg1 = page;
                msg.arg2 = posi;
                msg.obj = bitmap;
                msg.what = 5;
                msg.sendToTarget();
            } else  {
                bitmap.recycle();
            }
        }
        
    }
    
    /**
     * Toasts must be shown from the UI thread; workers reach this through handler message 14.
     */
    public void tolMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void initAnimation() {
        right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
        in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        
        // At the start of each slide, a hidden menu fades in only when arriving at page 1 position
        // 0, and a shown menu fades out. So after any other slide only the menu button remains.
        right_in.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (menus.getVisibility() != View.VISIBLE
                        && currPage == 1 && position ==0) 
                    menus.startAnimation(fade_in);
                else if (menus.getVisibility() == View.VISIBLE) 
                   menus .startAnimation(fade_out);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
            }
        });
        in_left.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if (menus.getVisibility() != View.VISIBLE
                        && currPage == 1 && position ==0) 
                    menus.startAnimation(fade_in);
                else if (menus.getVisibility() == View.VISIBLE) 
                    menus.startAnimation(fade_out);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
            }
        });
        // Fading in hides the menu button at the start and makes the menu visible at the end.
        fade_in.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                AWLog.i("menus.getVisibility()" + menus.getVisibility());
                if (menus.getVisibility() != View.VISIBLE) 
                    showmenu.setVisibility(View.GONE); 
                
            }
            
            public void onAnimationRepeat(Animation animation) {
                
            }
            
            public void onAnimationEnd(Animation animation) {
               if (menus.getVisibility() != View.VISIBLE) 
                   menus.setVisibility(View.VISIBLE);
            }
        });
        
        // Once faded out, the menu is gone and the small menu button is shown again.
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
     * UI-thread handler: 6 shows the spinner, 14 shows the change_one toast, 15 preloads a
     * neighbour from willLoadMore, and 16 fetches a missing server list. Cases 15 and 16 ignore
     * pages outside 1..pageCount or more than one page from currPage.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 6:
                loading.setVisibility(View.VISIBLE);
                break;
            case 14:
                tolMessage(getString(R.string.change_one));
                break;
            case 15:
                int page = msg.arg1;
                int posi = msg.arg2;
                if (page > 0 && page <= pageCount && Math.abs(page -currPage)<=1) {
                    AWLog.i("willl load more>>>>"+page +">>>"+posi);
                    // Local pages are always at hand, so only the image is queued, and only for a
                    // position within the list.
                    if (app.getStatus() == 3 || app.getStatus() == 4) {
                        if (posi < app.createCurrPageData(page).size()) {
                            app.tpe.execute(new LoadImageThread(page, posi));
                        }
                        break;
                    }
                    ArrayList<WallpaperBean> beans = app.getCacheData(page);
                    // Server pages may still lack a list; the list task fetches it and then goes
                    // on to the image.
                    if (beans == null){
                        app.tpe.execute(new LoadImageListThread(page, posi));
                    } else {
                        if (posi < beans.size()) 
                            app.tpe.execute(new LoadImageThread(page, posi));
                    }
                }
                break;
            case 16:
                page = msg.arg1;
                posi = msg.arg2;
                if (page > 0 && page <= pageCount && Math.abs(page -currPage)<=1) {
                    AWLog.i("Load list:"+page);
                    app.tpe.execute(new LoadImageListThread(page, posi));
                }
                break;
            }
        }

    };

}
