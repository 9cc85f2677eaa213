/*
 * Shows one picture at a time, full screen, and lets the user swipe through the pictures of a
 * paged list, with buttons to set it as wallpaper, save it to external storage, share it and mark
 * it as a favorite. Where each picture's URL comes from depends on app.getStatus(): states 1, 2
 * and 5 use a WallpaperBean list from app.getCacheData, and states 3 and 4 use a string list from
 * app.createCurrPageData. A swipe updates currPage and position, swaps which of the two image
 * views is visible and calls onChangeBegin. onChangeBegin shows the picture at once if it can be
 * read, and otherwise posts delayed messages to handler or imageHandler. Those handlers start
 * LoadImageListThread or LoadImageThread on app.tpe, and the workers post decoded bitmaps back to
 * imageHandler, where onShowImage drops any result that no longer matches currPage and position.
 * The pictures on either side of the current one are also requested before the user swipes to
 * them.
 */
package com.dalvonix.funnyquotespics;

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
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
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
import com.dalvonix.funnyquotespics.data.WallpaperBean;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DalvonixTools;
import com.dalvonix.funnyquotespics.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Implements OnClickListener for the menu buttons and OnGestureListener for swipes, which arrive
 * through mGestureDetector attached to both image views.
 */
public class PhotoActivity extends Activity implements OnClickListener, OnGestureListener {
    
    /**
     * Number of pages the prefetch steps across when a neighbour of the current position falls on
     * another page; willLoadMore adds it for the next page and subtracts it for the previous one.
     */
    private final static int WILL_LOAD_PAGE_COUNT = 1;

    private DalvonixApp app;

    /**
     * Two stacked views that alternate on each swipe: the outgoing one is set INVISIBLE and
     * animated out while the other becomes VISIBLE, and onShowImage always draws into whichever
     * one is VISIBLE.
     */
    ImageView img1, img2;
    private ImageView showmenu;
    private LinearLayout menus;
    
    private ImageButton favorite;
    
    /**
     * Direction of the last swipe, true for forward; willLoadMore gives the prefetch in that
     * direction the shorter delay.
     */
    private boolean isNext;
    
    private ProgressBar loading;
    
    private Animation right_in, out_right, fade_in, fade_out, left_out, in_left;
    /**
     * Screen size read in initData and capped to 480 by 800 when either side exceeds 500.
     */
    private int clientheight;
    private int clientwidth;
    /**
     * Index of the shown picture within page currPage; together with currPage it names the one
     * picture that onShowImage and the workers treat as current, and worker threads read both
     * fields.
     */
    private int position;
    /**
     * Current page number, counted from 1: a backward swipe stops at page 1 position 0, and the
     * handlers drop page numbers at or below 0.
     */
    private int currPage;
    /**
     * Highest valid page; forward swipes stop at its last picture and prefetch requests beyond it
     * are dropped.
     */
    private int pageCount;
    /**
     * Mirrors the star shown on the favorite button and decides whether a tap deletes or saves the
     * record.
     */
    private boolean isfavorite;
    
    /**
     * Built in initView with this activity as the listener; both image views pass their touch
     * events to it so that onFling sees swipes.
     */
    GestureDetector mGestureDetector;
  
    /**
     * Message codes: FETCH_IMAGE and LOADIMGE go to imageHandler (start a download, deliver a
     * bitmap), while LOADIMAGE, SET_WALLPAPER_FAIL, LOAD_IMAGE_LIST and LOAD_IMAGE_LIST_NO go to
     * handler.
     */
    private static final int FETCH_IMAGE = 2;
    private static final int LOADIMAGE = 6;
    private static final int LOADIMGE = 5;
    private static final int SET_WALLPAPER_FAIL = 14;
    private static final int LOAD_IMAGE_LIST = 15;
    private static final int LOAD_IMAGE_LIST_NO = 16;
 
    /**
     * requestWindowFeature has to come before setContentView, and initData and initView must set
     * currPage, position, pageCount and the views before onChangeBegin shows the first picture;
     * initAdView needs the photoview layout that setContentView provides.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (DalvonixApp)getApplication();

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
     * Shows the picture at currPage and position from the source that matches the app state, then
     * schedules prefetch of its neighbours; for any state outside 1 to 5, only the prefetch runs.
     */
    void onChangeBegin(){
        switch(app.getStatus()) {
        // lists fetched from the server
        case 1:
        case 2:
        case 5:
            readCacheForServer(currPage, position);
            break;
        // locally stored lists
        case 3:
        case 4:
            readCacheForLocal(currPage, position);
            break;
        }
        willLoadMore(currPage, position);
    }
    
    //load 1 for each side
    private void willLoadMore(int currPage, int posi) {
        // Works out the neighbouring page and position on each side, treating positions 0 to 3 as
        // one page. From page 2 position 3, the next is page 3 position 0 and the previous is page
        // 2 position 2. From page 2 position 0, the next is page 2 position 1 and the previous is
        // page 1 position 3.
        int next_pages = currPage;
        int next_posi = posi;
        int pre_pages = currPage;
        int pre_posi = posi;
        if(posi == 3) {
            next_pages += WILL_LOAD_PAGE_COUNT;
            next_posi = 0;
            pre_posi--;
        } else if(posi == 0) {
            next_posi++;
            pre_pages -= WILL_LOAD_PAGE_COUNT;
            pre_posi = 3;
        }else {
            next_posi++;
            pre_posi--;
        }
        // The neighbour in the swipe direction is requested after 2 seconds and the other after 3;
        // handler compares the page with currPage only when the message arrives.
        int next_pages_delay = 3000;
        int pre_pages_delay = 3000;
        if(isNext) {
            next_pages_delay = 2000;
        }else {
            pre_pages_delay = 2000;
        }
        

        // Both neighbours use LOAD_IMAGE_LIST, so handler decides whether the page list or only
        // the picture still has to be fetched.
        Message message = handler.obtainMessage();
        message.what = LOAD_IMAGE_LIST;
        message.arg1 = next_pages;
        message.arg2 = next_posi;
        handler.sendMessageDelayed(message, next_pages_delay);
        
        Message message2 = handler.obtainMessage();
        message2.what = LOAD_IMAGE_LIST;
        message2.arg1 = pre_pages;
        message2.arg2 = pre_posi;
        handler.sendMessageDelayed(message2, pre_pages_delay);
    }
    
    /**
     * URLs that some LoadImageThread is currently downloading; a second thread asking for the same
     * URL returns at once instead of fetching it again.
     */
    private Vector<String> runThreads = new Vector<String>();

    /**
     * Shows a picture from the string list of the local states (3 and 4) and does nothing when
     * posi is past the end of the list. If readImage returns null, the view is cleared with the
     * loading background and a FETCH_IMAGE retry goes to imageHandler 500 ms later.
     */
    private void readCacheForLocal( final int page,final int posi) {
        List<String> beans = app.createCurrPageData(page);
        if(posi < beans.size()) {
            String imageUrl = beans.get(posi);
            Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
                    imageUrl, false);
            onShowImage(page, posi, bitmap == null, bitmap);
            
            if (bitmap == null) {
                Message message = imageHandler.obtainMessage();
                message.what = FETCH_IMAGE;
                message.arg1 = page;
                message.arg2 = posi;
                imageHandler.sendMessageDelayed(message, 500);
            }
        }
    }
    
    /**
     * Shows a picture from the page's WallpaperBean list. With no list yet, the view is cleared
     * without the loading background and a LOAD_IMAGE_LIST_NO message fetches the list 500 ms
     * later; with a list, it acts like readCacheForLocal but uses the bean's fullpic URL.
     */
    private void readCacheForServer(final int page,final int posi) {
        ArrayList<WallpaperBean> beans = app.getCacheData(page);
        if (beans == null) {
            onShowImage(page, posi, false, null);
            Message message = handler
                    .obtainMessage();
            message.what = LOAD_IMAGE_LIST_NO;
            message.arg1 = page;
            message.arg2 = posi;
            handler.sendMessageDelayed(message, 500);
        } else {
            if(posi < beans.size()) {
                Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
                        beans.get(posi).fullpic, false);
                onShowImage(page, posi, bitmap == null, bitmap);
                
                if (bitmap == null) {
                    Message message = imageHandler.obtainMessage();
                    message.what = FETCH_IMAGE;
                    message.arg1 = page;
                    message.arg2 = posi;
                    imageHandler.sendMessageDelayed(message, 500);
                }
            }
        }
    }
    
	/**
	 * Adds an AdWhirl banner pinned to the bottom centre of the photoview layout, with the config
	 * expiry set to five minutes (1000 * 60 * 5 ms).
	 */
	public void initAdView() {

		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		// init AdWhirlLayout
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

        // set the layout params
        float DENSITY = this.getResources().getDisplayMetrics().density;
        int AD_WIDTH=320;
        int AD_HEIGHT=52;
        // Converts 320 by 52 dp to pixels with rounding: at density 1.5 that gives (int)(480 +
        // 0.5) = 480 by (int)(78 + 0.5) = 78.
        int widthInPixels = (int) (AD_WIDTH * DENSITY + 0.5f);
        int heightInPixels = (int) (AD_HEIGHT * DENSITY + 0.5f);
        
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(widthInPixels, heightInPixels);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL); 

        // adds the adapter's view to the layout and sets its layout params/listeners

        RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.photoview);        
        mainLayout.addView(adWhirlLayout, adWhirlLayoutParams);
        mainLayout.invalidate();
	}
    
    private void initData() {
        // Reads the position, page count and page passed in by the launching activity; getExtras
        // is used without a null check, so the intent must carry extras.
        Bundle bundle = this.getIntent().getExtras();
        position = bundle.getInt("position");
        pageCount = bundle.getInt("pageCount");
        currPage = bundle.getInt("currPage");

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        clientheight = d.getHeight();
        clientwidth = d.getWidth();
        // Any screen with a side over 500 px is treated as 480 by 800, so 720 by 1280 becomes 480
        // by 800, while 320 by 480 is kept.
        if(clientwidth > 500 || clientheight > 500) {
            clientwidth = 480;
            clientheight = 800;
        }
    }
    
    /**
     * Binds the views and routes clicks from showmenu, favorite, wallpaper, save and share to
     * onClick.
     */
    private void initView()  {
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
        
        mGestureDetector = new GestureDetector(this);
        
        // The listener returns the detector's result, so onDown returning true keeps the rest of
        // the touch stream coming to this view, which is what lets onFling fire.
        img1.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        img2.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });
    }

    /**
     * Draws a result only if it is for the picture that is now current; a bitmap for any other
     * page or position is recycled. isLoading chooses between the imageback placeholder background
     * and no background, and a null bitmap clears the picture.
     */
    private void onShowImage(int page, int posi, boolean isLoading, Bitmap loadedImage) {

        if (page == currPage && posi == position) {
            // This is the view made VISIBLE by the latest swipe, since onFling swaps visibility
            // before it calls onChangeBegin.
            ImageView image = (img1.getVisibility() == View.VISIBLE) ? img1
                    : img2;
            
            if (loadedImage != null){
                loading.setVisibility(View.GONE);
                image.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                image.setImageBitmap(loadedImage);
                
                //update favorite and wallpaper
                toggleFavoriteStatus(page, posi);
            }
            else {
            	image.setImageBitmap(null);
            }

            if (isLoading) {
                image.setBackgroundResource(R.drawable.imageback);
            } else {
                image.setBackgroundDrawable(null);
            }
        } else {
            // Recycling frees the stale bitmap's pixels right away, so the sender must not use it
            // afterwards.
            if (loadedImage != null)
                loadedImage.recycle();
        }
    }
    
    /**
     * Refreshes the star for the shown picture by asking the database for records of kind 3, the
     * kind the favorite button saves and deletes. In the server states it also saves the URL with
     * kind 4 on every call, and it returns without touching the star if the page list is missing.
     * For any state outside 1 to 5, search stays null and the star is turned off.
     */
    private void toggleFavoriteStatus(int currentPage, int currentPosition){
		ArrayList<String> search = null;
		switch(app.getStatus()) {
		case 1:
		case 2:
		case 5:
		    ArrayList<WallpaperBean> beans = app.getCacheData(currentPage);
		    if(beans != null) {
		        app.getDb().savePhoto(beans.get(currentPosition).fullpic,
		                4);
                search = app.getDb().showPhoto(3,
                        beans.get(currentPosition).fullpic);
		    }else {
		        return;
		    }
            break;
		case 3:
        case 4:
            List<String> localBeans = app.createCurrPageData(currentPage);
            search = app.getDb().showPhoto(3,
                    localBeans.get(currentPosition));
            break;
		}

		if (search != null && search.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}		
    }

    /**
     * A fling counts as a swipe when it travels more than 100 px horizontally at more than 200
     * px/s.
     */
    final static int FLING_MIN_DISTANCE = 100, FLING_MIN_VELOCITY = 200;   
    /**
     * Moves to the next or previous picture. In the server states nothing happens until the
     * current page's list has loaded, and a fling that drifts more than 250 px vertically is
     * ignored. The method returns false in every case.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        AWLog.i("onFling...");
        if(app.getStatus() != 4 && app.getStatus() != 3) {
            if(app.getCacheData(currPage) == null) {
            	tolMessage(getString(R.string.loadmore));
                return false;
            }
        }
        if (Math.abs(e1.getY() - e2.getY()) > 250){
             return false;
        }      
        // Finger moved left, so go forward. In both sources the last picture of page pageCount
        // stops the swipe. Otherwise position advances and wraps to 0 on the next page once it
        // passes the end of the list, so position 3 of a 4-item page 2 becomes page 3 position 0.
        if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
        	if(app.getStatus() == 4 || app.getStatus() == 3) {
    			if (currPage == pageCount && position == app.createCurrPageData(currPage).size() - 1) {
                    tolMessage(getString(R.string.lastpage));
                    return false;// 最后一张
                }
                position++;
                if (position >= app.createCurrPageData(currPage).size()) {// 下一页
                    position = 0;
                    currPage++;
                }
        	}else {
                if (currPage == pageCount && position == app.getCacheData(currPage).size() - 1) {
                    tolMessage(getString(R.string.lastpage));
                    return false;// 最后一张
                }
                position++;
                if (position >= app.getCacheData(currPage).size()) {// 下一页
                    position = 0;
                    currPage++;
                }
        	}

            // Visibility is swapped before onChangeBegin because onShowImage draws into whichever
            // view is VISIBLE; the animations then slide the old view out to the left and the new
            // one in from the right.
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
        } else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
                && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
            if (position <= 0 && currPage == 1) {
                tolMessage(getString(R.string.firstpage));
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
     * The remaining gesture callbacks are not used; onScroll and onSingleTapUp return false.
     */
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

    /**
     * Dispatches the menu buttons. Wallpaper and save run in AsyncTasks behind progress dialogs,
     * share runs on the UI thread, and showmenu swaps the small menu icon for the full menu bar.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.wallpaper:
            setWallpaper();
            break;
        case R.id.save:
            new SaveToSdCardTask().execute(0);
            break;
        case R.id.share:
            shareBitmap();
            break;
        // Toggles the favorite record for the current picture's URL. The star and isfavorite
        // follow the database result, so a failed delete leaves the star on and a failed save
        // leaves it off, with a failure toast.
        case R.id.favorite:
            if(app.getStatus() == 4 || app.getStatus() == 3) {
                if(isfavorite) {
                	boolean result = app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position), String.valueOf(3));
                	if(result) {
	                    favorite.setImageResource(android.R.drawable.btn_star_big_off);
	                    isfavorite = false;
                	}else {
                		isfavorite = true;
	                    favorite.setImageResource(android.R.drawable.btn_star_big_on);
                	}
                }else {
                	boolean result = app.getDb().savePhoto(app.createCurrPageData(currPage).get(position), 3);
                	if(result) {
	                    favorite.setImageResource(android.R.drawable.btn_star_big_on);
	                    isfavorite = true;
	                    tolMessage(getText(R.string.favorite_succ).toString());
                	}else {
                		favorite.setImageResource(android.R.drawable.btn_star_big_off);
                		isfavorite = false;
                		tolMessage(getText(R.string.favorite_fail).toString());
                	}
                }
            }else {
                // In the server states the URL comes from the page list, so a tap before the list
                // has loaded only shows the loadmore toast.
                if(app.getCacheData(currPage) == null) {
                    tolMessage(getString(R.string.loadmore));
                    break;
                }
                if(isfavorite) {
                	boolean result = app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic, String.valueOf(3));
                	if(result) {
	                    favorite.setImageResource(android.R.drawable.btn_star_big_off);
	                    isfavorite = false;
                	}else {
                		isfavorite = true;
	                    favorite.setImageResource(android.R.drawable.btn_star_big_on);
                	}
                }else {
                	boolean result = app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic, 3);
                	if(result) {
	                    favorite.setImageResource(android.R.drawable.btn_star_big_on);
	                    isfavorite = true;
	                    tolMessage(getText(R.string.favorite_succ).toString());
                	}else {
                		favorite.setImageResource(android.R.drawable.btn_star_big_off);
	                    isfavorite = false;
	                    tolMessage(getText(R.string.favorite_fail).toString());
                	}
                }
            }
            break;
        case R.id.showmenu:
            showmenu.setVisibility(View.GONE);
            menus.setVisibility(View.VISIBLE);
            break;
        }
    }
    
    /**
     * Created by onCreateDialog for ids 1 and 2 the first time showDialog asks for them, and
     * reused by the activity after that.
     */
    ProgressDialog setWallpaperDialog;
    ProgressDialog saveToSDCardDialog;
    
    private void setWallpaper(){
        new SetWallpaperTask().execute(0);
    }

    /**
     * Builds the indeterminate, cancelable progress dialogs: id 1 for SetWallpaperTask and id 2
     * for SaveToSdCardTask; any other id yields null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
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
    
    /**
     * Saves the current picture to external storage off the UI thread and reports the outcome as
     * an integer: 0 means no picture or the download failed, 1 means storage is not mounted, 2
     * means saved and 3 means the write failed.
     */
    class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer>{

        @Override
        protected void onPreExecute() {
            showDialog(2);
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            if (!Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                return 1;
            }
            String imageUrl = "";

            // currPage and position are read when the background work runs, so they name the
            // picture that is current at that moment.
            if (app.getStatus() == 4 || app.getStatus() == 3) {                   
                    List<String> beans = app.createCurrPageData(currPage);
                    if (beans != null && beans.size() > 0) {
                        int score = position;
                        if(score < beans.size()) {
                            imageUrl = beans.get(score);
                        }else {
                            return 0;
                        }
                    }else {
                        return 0;
                    }
            } else {
                ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
                if (beans != null) {
                    int score = position;
                    if(score < beans.size()) {
                        imageUrl = beans.get(position).fullpic;
                    }else {
                        return 0;
                    }
                }else {
                    return 0;
                }
            }

            // Before downloading, the URL is passed through StringUtil.reDoUrl with "s" followed
            // by the wallpaper's desired minimum width.
            Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
                    StringUtil.reDoUrl(imageUrl, "s"+getWallpaperDesiredMinimumWidth()), false, false);
            if (bitmap == null) {
                return 0;
            }
            
            String savePath = DalvonixTools.writeBitmap2SDCard(bitmap);
            if (savePath != null) {
                bitmap.recycle();
                return 2;
            }else {
                return 3;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // onPreExecute already called showDialog(2), so saveToSDCardDialog has been created by
            // the time this runs.
            saveToSDCardDialog.dismiss();
            switch (result) {
            case 0:
                tolMessage(getString(R.string.change_one));
                break;
            case 1:
                new AlertDialog.Builder(PhotoActivity.this)
                        .setIcon(R.drawable.sdcard).setTitle(
                                R.string.check_sdcard).setPositiveButton(
                                R.string.sure, null).show();
                break;
            case 2:
                tolMessage(getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
                break;
            case 3:
                tolMessage(getString(R.string.save_faild));
                break;
            }
        }
        
    }
    
    private void shareBitmap() {
        if (StringUtil.isNotNull(app.getShare_app_title())) {
            String imageUrl = "";
            if (app.getStatus() == 4 || app.getStatus() == 3) {                   
                List<String> beans = app.createCurrPageData(currPage);
                if (beans != null && beans.size() > 0) {
                    int score = position;
                    if(score < beans.size()) {
                        imageUrl = beans.get(score);
                    }else {
                        tolMessage(getString(R.string.change_one));
                        return;
                    }
                }else {
                    tolMessage(getString(R.string.change_one));
                    return;
                }
            } else {
                ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
                if (beans == null || position >= beans.size()) {
                    tolMessage(getString(R.string.change_one));
                    return;
                }
                imageUrl = beans.get(position).fullpic;
            }

            Bitmap bitmap = DalvonixTools.readImage(this, imageUrl, false);
            if (bitmap == null) {
                tolMessage(getString(R.string.change_one));
            } else {
                String shareablepath = DalvonixTools
                        .writeBitmap2SDCard(bitmap);
                String tempShareableFile = "file://" + shareablepath;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
                intent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
                intent.putExtra(Intent.EXTRA_STREAM, Uri
                        .parse(tempShareableFile));
                intent.setType("image/png"); // share the photo as a png file

                startActivity(intent);
            }
        }
    }
    
    /**
     * Downloads the current picture and installs it as the system wallpaper through the activity's
     * setWallpaper(Bitmap), behind progress dialog 1.
     */
    class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{

        @Override
        protected void onPostExecute(Boolean result) {
            // Checked for null and for showing, because the dialog is cancelable and may already
            // be dismissed.
            if(setWallpaperDialog != null && setWallpaperDialog.isShowing()){
                setWallpaperDialog.dismiss();
            }
            if(result) {
                tolMessage(getString(R.string.setwallsucc));
            }else {
                tolMessage(getString(R.string.setwallfaild));
            }
        }

        @Override
        protected void onPreExecute() {
            showDialog(1);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            String imageUrl = "";
            // toasts must be shown on the UI thread, so go through the handler
            if (app.getStatus() == 4 || app.getStatus() == 3) {                   
                List<String> beans = app.createCurrPageData(currPage);
                if (beans != null && beans.size() > 0) {
                    int score = position;
                    if(score < beans.size()) {
                        imageUrl = beans.get(score);
                    }else {
                        handler.sendEmptyMessage(SET_WALLPAPER_FAIL);
                        return false;
                    }
                }else {
                    handler.sendEmptyMessage(SET_WALLPAPER_FAIL);
                    return false;
                }
            } else {
                ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
                if (beans != null && beans.size() > 0) {
                    if(position < beans.size()) {
                        imageUrl = beans.get(position).fullpic;
                    }else {
                        handler.sendEmptyMessage(SET_WALLPAPER_FAIL);
                        return false;
                    }
                }else {
                    handler.sendEmptyMessage(SET_WALLPAPER_FAIL);
                    return false;
                }
            }
            // Unlike saving, the wallpaper uses the fullpic or string URL as it stands, without
            // reDoUrl.
            Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
                    imageUrl, false, false);
            if (bitmap == null) {
                handler.sendEmptyMessage(SET_WALLPAPER_FAIL);
                return false;
            }else {
                // An exception from setWallpaper is logged and reported only through the false
                // result, without the SET_WALLPAPER_FAIL toast.
                try {
                    setWallpaper(bitmap);
                } catch (Exception e) {
                    AWLog.e(e.getMessage());
                    return false;
                }
            }
            return true;
        }
        
    }

    
    /**
     * GestureDetector only goes on to report flings when the down event returns true.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
    
    /**
     * Loads the swipe and fade animations and ties the menu bar to them. Each slide-in fades out a
     * visible menu, and arriving at page 1 position 0 with the menu hidden fades it back in.
     * fade_in's start hides the showmenu icon and its end shows menus; fade_out's end hides menus
     * and brings back showmenu.
     */
    public void initAnimation(){
        
        right_in = AnimationUtils.loadAnimation(this ,R.anim.push_right_in);
        left_out = AnimationUtils.loadAnimation(this ,R.anim.push_left_out);
        in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
        
        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);  
        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        
        right_in.setAnimationListener(new Animation.AnimationListener() {  
            public void onAnimationStart(Animation animation) {
                if(menus.getVisibility() != View.VISIBLE && currPage == 1 && position == 0) {
                    menus.startAnimation(fade_in); 
                }else if(menus.getVisibility() == View.VISIBLE) {
                    menus.startAnimation(fade_out);
                }
            }
            
            public void onAnimationRepeat(Animation animation) {  
  
            }  
          
            public void onAnimationEnd(Animation animation) {  
  
            }  
        });
               
        in_left.setAnimationListener(new Animation.AnimationListener() {  
            public void onAnimationStart(Animation animation) {
                if(menus.getVisibility() != View.VISIBLE && currPage == 1 && position == 0) {
                    menus.startAnimation(fade_in); 
                }else if(menus.getVisibility() == View.VISIBLE) {
                    menus.startAnimation(fade_out);
                }
            }
          
            public void onAnimationRepeat(Animation animation) {  
  
            }  
          
            public void onAnimationEnd(Animation animation) {  
  
            }  
        });
        
        fade_in.setAnimationListener(new Animation.AnimationListener() {  
            public void onAnimationStart(Animation animation) {
                AWLog.i("menus.getVisibility()"+menus.getVisibility());
                if(menus.getVisibility() != View.VISIBLE) {
                    showmenu.setVisibility(View.GONE);
                }
            }
          
            public void onAnimationRepeat(Animation animation) {  
  
            }  
          
            public void onAnimationEnd(Animation animation) {
                if(menus.getVisibility() != View.VISIBLE) {
                    menus.setVisibility(View.VISIBLE);
                }
            }  
        });  
        
        fade_out.setAnimationListener(new Animation.AnimationListener() {  
            public void onAnimationStart(Animation animation) {
                
            }  
          
            public void onAnimationRepeat(Animation animation) {  
  
            }  
          
            public void onAnimationEnd(Animation animation) {
                if(menus.getVisibility() == View.VISIBLE) {
                    menus.setVisibility(View.GONE);
                    showmenu.setVisibility(View.VISIBLE);
                }                
            }  
        });
    }
    
    /**
     * Runs on the UI thread: it shows the progress bar for LOADIMAGE, shows a toast for
     * SET_WALLPAPER_FAIL from the wallpaper task, and turns delayed prefetch messages into worker
     * jobs on app.tpe.
     */
    Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOADIMAGE:
                loading.setVisibility(View.VISIBLE);
                break;
            case SET_WALLPAPER_FAIL:
                tolMessage(getString(R.string.change_one));
                break;
            case LOAD_IMAGE_LIST:
                int next_page = msg.arg1;
                int next_posi = msg.arg2;
                // Drops requests for pages outside 1 to pageCount, or more than one page away from
                // currPage, which may have moved since the message was posted.
                if (next_page <= 0 || next_page > pageCount)
                    break;
                if (Math.abs(next_page - currPage) > 1)
                    break;

                AWLog.i("willl load more>>>>"+next_page+">>>"+next_posi);
                // The local states have their lists at hand, so only the picture is loaded, and
                // only when the position exists on that page.
                if (app.getStatus() == 3 || app.getStatus() == 4) {
                    if (next_posi < app.createCurrPageData(next_page).size()) {
                        app.tpe.execute(new LoadImageThread(next_page, next_posi));
                    }
                    break;
                }
                ArrayList<WallpaperBean> beans = app.getCacheData(next_page);
                if (beans == null) {
                    app.tpe.execute(new LoadImageListThread(next_page, next_posi));                     
                }else { //already have list, only need load image of current position
                    if(next_posi < beans.size()) {
                        app.tpe.execute(new LoadImageThread(next_page, next_posi));
                    }
                }
                break;
            // Posted by readCacheForServer when the page list was missing; the same range checks
            // run before the list is fetched.
            case LOAD_IMAGE_LIST_NO:
                int cur_page = msg.arg1;
                int cur_posi = msg.arg2;
                if (cur_page <= 0 || cur_page > pageCount)
                    return;
                if (Math.abs(cur_page - currPage) > 1)
                    return;

                AWLog.i("Load list:"+cur_page);
                app.tpe.execute(new LoadImageListThread(cur_page,
                        cur_posi));
                break;
            }
        }
    };
    
    /**
     * Handles worker results and retries. LOADIMGE hands the bitmap to onShowImage, which keeps it
     * only if it is still current; FETCH_IMAGE starts a LoadImageThread after the same page range
     * checks that handler uses.
     */
    Handler imageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case LOADIMGE:
                Bitmap bitmap = (Bitmap) msg.obj;
                onShowImage(msg.arg1, msg.arg2, false, bitmap);
                break;
            case FETCH_IMAGE:
                int page = msg.arg1;
                int posi = msg.arg2;
                if (page <= 0 || page > pageCount)
                    return;
                if(Math.abs(page - currPage) > 1) 
                    return;
                app.tpe.execute(new LoadImageThread(page, posi));
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Downloads a page's WallpaperBean list through DataCenter.GetImageList, stores a non-empty
     * list in DalvonixApp.cache under the page URL, then shows or fetches the picture at posi. The
     * distance to currPage is checked both before and after the network call, because the user can
     * swipe on while it runs.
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
            if (Math.abs(page - currPage) > 1)
                return;

            String url = app.currURL(page);
            ArrayList<WallpaperBean> beans = DataCenter
                    .GetImageList(url);
            
            if (beans != null && beans.size() > 0) {
                DalvonixApp.cache.put(url, beans);
                
                if(Math.abs(page - currPage) > 1) 
                    return;
                if(posi < beans.size()) {
                    WallpaperBean bean = beans.get(posi);
                    // If the picture can already be read it goes straight to imageHandler;
                    // otherwise a LoadImageThread downloads it.
                    Bitmap bitmap = DalvonixTools.readImage(
                            PhotoActivity.this, bean.fullpic, false);
                    if (bitmap == null) {
                        app.tpe.execute(new LoadImageThread(page, posi));                   
                    } else {
                        Message message = imageHandler.obtainMessage();
                        message.arg1 = page;
                        message.arg2 = posi;
                        message.obj = bitmap;
                        message.what = LOADIMGE;
                        message.sendToTarget();
                    }
                }
            }
        }
    }
    
    /**
     * Downloads one picture on app.tpe and posts it to imageHandler only if it is still the
     * current one.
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
            if (Math.abs(page - currPage) > 1)
                return;

            // The progress bar is shown through handler because views may only be changed on the
            // UI thread.
            if (page == currPage && posi == position) {
                handler.sendEmptyMessage(LOADIMAGE);
            }

            // States 1, 2 and 5 take fullpic from the loaded page list; states 3 and 4 take the
            // string URL and pass it through StringUtil.reDoUrl with "s240".
            String imageUrl = "";
            switch(app.getStatus()) {
            case 1:
            case 2:
            case 5:
                ArrayList<WallpaperBean> beans = app.getCacheData(page);
                imageUrl = beans.get(posi).fullpic;
                break;
            case 3:
            case 4:
                List<String> remoteBeans = app.createCurrPageData(page);
                imageUrl = remoteBeans.get(posi);
                imageUrl = StringUtil.reDoUrl(imageUrl, "s240");
                break;
            }
            // Skips the download when another LoadImageThread is already fetching this URL; the
            // URL is removed again once cacheImage returns, whether or not it produced a bitmap.
            if(runThreads.contains(imageUrl)) {
                return;
            }else {
                runThreads.add(imageUrl);
            }
            
            Bitmap bitmap = DalvonixTools.cacheImage(
                    PhotoActivity.this, imageUrl, false, false);

            runThreads.remove(imageUrl);
            if (bitmap == null) {
				//cache fail
            } else {
                // A swipe during the download makes the result stale, so it is recycled here
                // instead of posted.
                if (page != currPage || position != posi) {
                    bitmap.recycle();
                    return;
                }
                Message message = imageHandler.obtainMessage();
                message.arg1 = page;
                message.arg2 = posi;
                message.obj = bitmap;
                message.what = LOADIMGE;
                message.sendToTarget();
            }
        }
    }
    
    /**
     * Shows a short toast; it changes the UI, so worker threads reach it through handler.
     */
    public void tolMessage(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
}
