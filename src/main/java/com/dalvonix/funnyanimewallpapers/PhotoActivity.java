/*
 * Full-screen viewer that shows one wallpaper at a time, identified by a page number and an index
 * within that page, and lets the user swipe between images, set one as wallpaper, save it to
 * external storage, share it or mark it as favourite. Image URLs come either from lists built by
 * createCurrPageData (statuses 3 and 4) or from WallpaperBean lists returned by getCacheData
 * (statuses 1, 2 and 5). onChangeBegin shows the current image from cache and posts delayed
 * handler messages that hand LoadImageThread or LoadImageListThread to the app's executor for the
 * current image and its two neighbours. Results come back through imageHandler and onShowImage,
 * which draws only the image that is still current. The two ImageViews take turns as the incoming
 * and outgoing view during swipe animations.
 */
package com.dalvonix.funnyanimewallpapers;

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
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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
import com.dalvonix.funnyanimewallpapers.data.WallpaperBean;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimewallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements OnClickListener, OnGestureListener {
    private DalvonixApp app;
    ImageView img1, img2;
    /**
     * Index of the shown image within currPage; the swipe and preload code treat it as zero-based.
     */
    private int position;
    /**
     * One-based number of the shown page; the handlers reject page numbers at or below 0 and above
     * pageCount.
     */
    private int currPage;
    private int pageCount;
    private int clientheight, clientwidth;
    private ProgressBar loading;
    private ImageButton favorite;
    
    private Animation in_left;
    private Animation out_right;
    private Animation fade_in;
    private Animation fade_out;
    private Animation right_in;
    private Animation left_out;

    private LinearLayout menus;
    private ImageView showmenu;
    private boolean isfavorite;
    
    /**
     * URLs that a LoadImageThread is downloading right now, so a second request for the same URL
     * is skipped instead of fetching it twice; a Vector because executor threads add and remove
     * entries.
     */
    private Vector<String> runThreads=new Vector<String>();
    ProgressDialog saveToSDCardDialog; 
    ProgressDialog setWallpaperDialog; 
    
    private static final int WILL_LOAD_PAGE_COUNT=1;
    /**
     * True after a forward swipe, false after a backward one; willLoadMore uses it to fetch the
     * neighbour in the swipe direction first.
     */
    private boolean isNext;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(DalvonixApp) getApplication();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window myWindow =   this.getWindow();   
		myWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
			                           WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// initData must run before onChangeBegin because it sets currPage, position and pageCount
		// from the intent extras.
		initData();
		initView();
		initAdView();
		initAnimation();
		  onChangeBegin();
	}
	
	/**
	 * Called on create and after every swipe, once currPage and position point at the new image.
	 * Other status values skip the immediate display but still schedule the preloads.
	 */
	void onChangeBegin(){
	    // 1、2、5：在线数据；3、4：本地数据
	    switch(app.getStatus()){
         case 1:
         case 2:
         case 5:readCacheForServer(currPage,position);break;
         case 3:
         case 4:
            readCacheForLocal(currPage, position);break;
        }
	    //预加载前后相邻的图片
	    willLoadMore(currPage, position);
	}
	
	/**
	 * Computes the page and index of the images just after and just before the current one, with
	 * four images per page (indices 0 to 3), and posts message 15 for each. Example: page 2, index
	 * 3 gives next (3, 0) and previous (2, 2); page 2, index 0 gives next (2, 1) and previous (1,
	 * 3). Neighbours off either end, such as page 0, are dropped by the guard in handler.
	 */
	private void willLoadMore(int currPage,int position){
	    int nextCurrPage=currPage;
	    int nextPosi=position;
	    int lastCurrPage=currPage;
	    int lastPosi=position;
        if(position==3){
            nextCurrPage=currPage+1;
            nextPosi=0;
            lastPosi=position-1;
        }else if(position==0){
            nextPosi=position+1;
            lastCurrPage=currPage-1;
            lastPosi=3;
        }else{
            lastPosi=position-1;
            nextPosi=position+1;
        }
        // The neighbour in the swipe direction is requested after 2 seconds and the other after 3,
        // so a forward swipe fetches the next image first.
        int nextTime=2000;
        int lastTime=3000;
        if(isNext){
            nextTime=2000;
            lastTime=3000;
        }else{
            nextTime=3000;
            lastTime=2000;
        }
        // Each request carries the page in arg1 and the index in arg2; by delivery time the user
        // may have moved on, which the handler checks.
        Message msg=handler.obtainMessage();
        msg.what=15;
        msg.arg1=nextCurrPage;
        msg.arg2=nextPosi;
        handler.sendMessageDelayed(msg, nextTime);
        Message msg2=handler.obtainMessage();
        msg2.what=15;
        msg2.arg1=lastCurrPage;
        msg2.arg2=lastPosi;
        handler.sendMessageDelayed(msg2, lastTime);
    }
	
	/**
	 * Shows the image for a local-list entry straight from the image cache; an index past the list
	 * end shows nothing.
	 */
	private void readCacheForLocal(int currPage, int pos) {
        List<String> photoUrls = app.createCurrPageData(currPage);
        if (pos < photoUrls.size()) {
            String url=photoUrls.get(pos);
            Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,url, false);
            // A cache miss draws an empty view on the placeholder background, and message 2 half a
            // second later starts a LoadImageThread for it.
            onShowImage(currPage, pos, bitmap==null, bitmap);
            if(bitmap==null){
                Message msg = imageHandler.obtainMessage();
                msg.what = 2;
                msg.arg1=currPage;
                msg.arg2=pos;
                imageHandler.sendMessageDelayed(msg, 500);
            }
        }
    
    }

	/**
	 * Server-list variant: if the page's WallpaperBean list is not cached yet, clear the view and
	 * post message 16 after 500 ms so LoadImageListThread fetches the list before the image.
	 */
	private void readCacheForServer(int currPage,int pos) {
	    ArrayList<WallpaperBean> bean = app.getCacheData(currPage);
        if(bean==null){
            onShowImage(currPage, pos, false, null);
            Message msg = handler.obtainMessage();
            msg.what = 16;
            msg.arg1=currPage;
            msg.arg2=pos;
            handler.sendMessageDelayed(msg, 500);
        }else{
            if (pos < bean.size()) {
                String url=bean.get(pos).fullpic;
                Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,url, false);
                onShowImage(currPage, pos, bitmap==null, bitmap);
                if(bitmap==null){
                    Message msg = imageHandler.obtainMessage();
                    msg.what = 2;
                    msg.arg1=currPage;
                    msg.arg2=pos;
                    imageHandler.sendMessageDelayed(msg, 500);
                }
            }
        }
    }
    
    /**
     * Adds an AdWhirl banner docked at the bottom centre of the photoview layout; the ad config
     * expires after 1000 * 60 * 5 = 300000 ms, five minutes.
     */
    public void initAdView()
	{
        AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,  getString(R.string.adwhirl_key));
		
		// Converts the 320 x 52 dp banner size to pixels, rounding to nearest; at density 1.5 that
		// is (int) 480.5 = 480 by (int) 78.5 = 78.
		float DENSITY = getResources().getDisplayMetrics().density;
    	int ADVIEW_WIDTH = (int)(320 *  DENSITY + 0.5f);
    	int ADVIEW_HEIGHT = (int)(52 * DENSITY +0.5f);

    	RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
        		ADVIEW_WIDTH, ADVIEW_HEIGHT);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();

    }
	
	/**
	 * Reads the starting page, index and page count from the launching intent's extras; the extras
	 * bundle must be present.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount=bundle.getInt("pageCount");
		currPage=bundle.getInt("currPage");
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any side over 500 pixels replaces both dimensions with 480 x 800, so a 720 x 1280 screen
		// is recorded as 480 x 800 while a 320 x 480 screen is kept.
		if(clientwidth>500||clientheight>500){
		    clientwidth=480;
		    clientheight=800;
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
		
        // Both images forward touches to mGestureDetector, which is read when a touch arrives, so
        // it only has to be assigned before the first touch, not before these listeners.
        img1.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
        }});
        img2.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
        }});
		
       // The activity is its own gesture listener, so onDown and onFling below receive the
       // gestures.
       mGestureDetector = new GestureDetector(this);//创建手势

	}

	/*
	 * 加载完图片组件刷新
	 */
	Handler imageHandler = new Handler() {
		// Runs on the main thread. Message 2 starts a download for the page in arg1 and index in
		// arg2; message 5 delivers a decoded bitmap in obj for the same pair.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
			    int p=msg.arg1;
			    int pos=msg.arg2;
			    // Drops stale requests: pages outside 1 to pageCount, or more than one page from
			    // the page now shown. With currPage 3, pages 2 to 4 pass and page 5 is dropped.
			    if( p<=0 ||p>pageCount || Math.abs(p-currPage)>1){
			        return;
			    }
			    app.tpe.execute(new LoadImageThread(p, pos));
				break;
			case 5:
				Bitmap bitmap=(Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2,false, bitmap);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Main-thread handler for UI updates posted from worker threads and for delayed preload
	 * requests: 6 shows the spinner, 14 shows the change_one toast, 15 preloads one image, 16
	 * fetches a page list.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
		        case 6:loading.setVisibility(View.VISIBLE);break;
		        case 14:tolMessage(getString(R.string.change_one));break;
		        case 15:
		            int p=msg.arg1;
	                int pos=msg.arg2;
	                if( p<=0||p>pageCount||Math.abs(p-currPage) >1){
	                    return;
	                }
	                AWLog.i("willl load more>>>>"+p+">>>"+pos);
	                // Local lists are built on demand, so only the index needs a bounds check
	                // before downloading.
	                if (app.getStatus() == 3 || app.getStatus() == 4) {
	                    if (pos < app.createCurrPageData(p).size()) {
	                        app.tpe.execute(new LoadImageThread(p, pos));
	                    }
	                    break;
	                }
	                // For server data the page list is fetched first if it is not cached;
	                // LoadImageListThread then loads the image itself.
	                ArrayList<WallpaperBean> bean = app.getCacheData(p);
	                if(bean==null){
	                    app.tpe.execute(new LoadImageListThread(p, pos));
	                }else{
	                    if (pos < bean.size()) {
	                        app.tpe.execute(new LoadImageThread(p, pos));
	                    }
	                }
	                break;
		        case 16:
		            int pp=msg.arg1;
	                int posi=msg.arg2;
	                if( pp<=0 || pp>pageCount ||Math.abs(pp-currPage) >1){
	                    return;
	                }
	                AWLog.i("Load list:"+pp);
	                app.tpe.execute(new LoadImageListThread(pp, posi));
		    }
		}
	};
	
	/**
	 * Draws a bitmap only if (page, pos) is still the image on screen, into whichever ImageView is
	 * visible; a bitmap for any other image is recycled, since the user has swiped past it.
	 * discolor selects the placeholder background for a missing image.
	 */
	private void onShowImage(int page,int pos,boolean discolor,Bitmap bitmap) {
	    if(page==currPage&&pos==position){//当前显示
	        ImageView imageView=img1.getVisibility()==View.VISIBLE?img1:img2;
	        if(!(bitmap==null)){//有图片
	            // A real bitmap hides the spinner and refreshes the star for this image.
	            loading.setVisibility(View.GONE);
	            imageView.setAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
	            imageView.setImageBitmap(bitmap);
	            toggleFavoriteStatus(page,pos);
	        }else{
	            imageView.setImageBitmap(null);
	        }
	        
	        if(discolor){
	            imageView.setBackgroundResource(R.drawable.imageback);
	        }else{
	            imageView.setBackgroundDrawable(null);
	        }
	    }else { //不是当前要显示的图片回收
	        if(bitmap!=null){
	            bitmap.recycle();
	            bitmap=null;
	        }
	    }

    }
	
	/**
	 * Sets the star icon and isfavorite from the database lookup showPhoto(3, url) for the shown
	 * image; a null or empty result means not a favourite. For server data it first calls
	 * savePhoto(url, 4), and returns without touching the star while the page list is not cached.
	 */
	private void toggleFavoriteStatus(int page,int pos){
	    List<String> result=null;
	    switch(app.getStatus()){
            case 1:
            case 2:
            case 5:
                ArrayList<WallpaperBean> data=app.getCacheData(page);
                if( data!=null){
                    app.getDb().savePhoto(data.get(pos).fullpic,4);
                    result=app.getDb().showPhoto(3,data.get(pos).fullpic);
                }else{
                    return;
                }
                break;
            case 3:
            case 4: result=app.getDb().showPhoto(3,app.createCurrPageData(page).get(pos));break;
	    }
        if(result==null||result.size()<=0){
            favorite.setImageResource(android.R.drawable.btn_star_big_off);
            isfavorite=false;
        }else{
            favorite.setImageResource(android.R.drawable.btn_star_big_on);
            isfavorite=true;
        }
	}

	public void tolMessage(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	/**
	 * Runs the wallpaper job on an AsyncTask; the argument 0 is not read by doInBackground.
	 */
	private void setWallpaper(){
	    new SetWallpaperTask().execute(0);
	}
	
	/**
	 * Shows progress dialog 1, loads the current image in the background and applies it, then
	 * reports success or failure with a toast.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null) {
				if (setWallpaperDialog.isShowing()) {
					setWallpaperDialog.dismiss();
				}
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
		protected Boolean doInBackground(Integer... args) {
			// Failures on the worker thread post message 14 so the toast is shown by the
			// main-thread handler; onPostExecute then shows the setwallfaild toast as well.
			String url = null;
			if (app.getStatus() != 3
					&& app.getStatus() != 4) {
				ArrayList<WallpaperBean> serverData = app.getCacheData(currPage);
				if ((null == serverData || serverData.size() <= 0 || position >= serverData
						.size())) {
				    handler.sendEmptyMessage(14);
				    return false;
				    }else{
				        url = serverData.get(
	                            position).fullpic;	
				    }
				
			} else {
				List<String> localData = app.createCurrPageData(currPage);
				if ((null == localData || localData.size() <= 0
						|| position >= localData.size())) {
					    handler.sendEmptyMessage(14);
                        return false;
				} else {
					url = localData.get(position);
				}
			}
			// A null bitmap from cacheImage counts as failure.
			Bitmap source = DalvonixTools
					.cacheImage(PhotoActivity.this, url,false,false);
			if (source == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				Bitmap bitmap = source;
				try {
					// Resolves to the inherited setWallpaper(Bitmap) overload, not this activity's
					// no-argument method; any exception it throws is logged and reported as
					// failure.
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
	 * Saves the current image to external storage. doInBackground returns a code that
	 * onPostExecute turns into a message: 0 no data or image, 1 storage not mounted, 2 saved, 3
	 * write failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer...args) {
			if (Environment.MEDIA_MOUNTED.equals(Environment
					.getExternalStorageState())) {
				String url = null;
				if (app.getStatus() != 3
						&& app.getStatus() != 4) {
					ArrayList<WallpaperBean> serverData = app.getCacheData(currPage);

					if ((null == serverData || position >= serverData.size())) {
						return 0;
					} else {
						url = serverData.get(position).fullpic;
					}
				} else {
					List<String> localData = app
							.createCurrPageData(currPage);
					if ((null == localData || localData.size() <= 0 || position >= localData
							.size())) {
						return 0;
					} else {
						url = localData.get(position);
					}
				}
				// Fetches the URL rewritten by StringUtil.reDoUrl with "s" plus the wallpaper's
				// desired minimum width, for example "s960" for a width of 960.
				Bitmap source = DalvonixTools
						.cacheImage(
								PhotoActivity.this,
								StringUtil.reDoUrl(url, "s"
										+ getWallpaperDesiredMinimumWidth()),
								false,false);
				if (source == null) {
				    return 0;
				} else {
					Bitmap bitmap = source;
					String earthPath = DalvonixTools
							.writeBitmap2SDCard(bitmap);
					// A non-null path from writeBitmap2SDCard counts as saved (code 2), null as a
					// failed write (code 3).
					if (null != earthPath) {
						bitmap.recycle();
						bitmap = null;
						return 2;
					} else {
						return 3;
					}
				}

			} else {
				return 1;
			}
		}
		@Override
		protected void onPostExecute(Integer result) {
			// The dialog field is set by onCreateDialog when onPreExecute calls showDialog(2), so
			// it exists by now.
			saveToSDCardDialog.dismiss();
			switch(result){
			case 0:
			    tolMessage(getString(R.string.change_one));
			    break;
			case 1:
                new AlertDialog.Builder(PhotoActivity.this)
                        .setIcon(R.drawable.sdcard)
                        .setTitle(R.string.check_sdcard)
                        .setPositiveButton(R.string.sure, null).show();
			    break;
			case 2:
			    tolMessage(getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
			    break;
			case 3:
			    tolMessage(getString(R.string.save_faild));
			    break;
              default:break;
			}
			
		}
	}
	/**
	 * Builds the progress dialogs for showDialog ids 1 (set wallpaper) and 2 (save); the activity
	 * keeps each created dialog and calls this only the first time an id is shown. Other ids yield
	 * null.
	 */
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
		default:
			break;
		}
		return dialog;
	}
    private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String bitmapPath = null;
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> localData = app.createCurrPageData(currPage);
				if (null == localData || localData.size() <= 0
						|| position >= localData.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				} else {
					bitmapPath = localData.get(position);
				}
			} else {
				ArrayList<WallpaperBean> serverData = app.getCacheData(currPage);
				if (null == serverData || position >= serverData.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				} else {
					bitmapPath = serverData.get(position).fullpic;
				}
			}
			// Unlike the tasks, this runs on the main thread; a null bitmap ends with the
			// change_one toast.
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
					bitmapPath,false);
			if (null == bitmap) {
				tolMessage(getString(R.string.change_one));
			} else {
				String earthPath = DalvonixTools.writeBitmap2SDCard(bitmap);
				String uri = "file://" + earthPath;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}

	}

	/**
	 * Dispatches the menu buttons. Favourite toggles the shown image in the database under value
	 * 3, deleting when isfavorite is set and saving otherwise, and sets the star to match the
	 * outcome, so a failed delete leaves the star on and a failed save leaves it off.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.share:
			this.shareBitmap();
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.favorite:
		    if(app.getStatus()==3||app.getStatus()==4){
		        if (isfavorite) {
		            if(app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position), String.valueOf(3))){
		                favorite.setImageResource(android.R.drawable.btn_star_big_off);
		                isfavorite = false;
		            }else{
		                isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
		            }
		        } else {
		            if(app.getDb().savePhoto(app.createCurrPageData(currPage).get(position), 3)){
		                favorite.setImageResource(android.R.drawable.btn_star_big_on);
		                isfavorite = true;
		                tolMessage(getText(R.string.favorite_succ).toString());
		            }else{
		                favorite.setImageResource(android.R.drawable.btn_star_big_off);
		                isfavorite=false;
		                tolMessage(getText(R.string.favorite_fail).toString());
		            }
		        }
		    }else if(app.getCacheData(currPage)==null){
		        tolMessage(getString(R.string.loadmore));
		    }else{
		        if(isfavorite){
		            if (app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic, String.valueOf(3)) ) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    }else{
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }
		        }else{
		            if(app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic, 3)) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                        isfavorite=true;
                        tolMessage(getText(R.string.favorite_succ).toString());
                    }else{
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite=false;
                        tolMessage(getText(R.string.favorite_fail).toString());
                    }
		        }
		    }
			break;
		// Tapping the small handle swaps it for the full menu bar.
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		default:break;
		}
	}
	
	@Override
    public boolean onDown(MotionEvent e) {
        return true;
    }
    @Override
    public void onLongPress(MotionEvent e) {
    }
    /**
     * Turns a horizontal fling into a move to the next or previous image. Flings with more than
     * 250 pixels of vertical travel do nothing; otherwise horizontal travel must exceed 100 pixels
     * and speed 200 pixels per second. Always returns false.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {// 执行滑动
        AWLog.i("onFling...");
        // With server data the page list must be cached, because the bounds checks below read its
        // size.
        if (app.getStatus() != 3 && 
                app.getStatus() != 4 &&
                app.getCacheData(currPage)==null) {//服务器数据还未加载完成
             tolMessage(getString(R.string.loadmore));
             return false;
         }
        
        if( Math.abs(e1.getY()-e2.getY())>250){
            
        }else if (e1.getX()-e2.getX() > 100&& Math.abs(velocityX)>200) {// 向左滑动
            if (app.getStatus() == 3 || app.getStatus() == 4) {
               if (currPage == pageCount&&position==app.createCurrPageData(currPage).size()-1) {
                   tolMessage(getString(R.string.lastpage));
                   return false;
               }
               position++;
               if(position>=app.createCurrPageData(currPage).size()){
                   position=0;
                   currPage++;
               }
           }else{
               if (currPage == pageCount&&position==app.getCacheData(currPage).size()-1) {
                   tolMessage(getString(R.string.lastpage));
                   return false;
                }
                
                position++;
                if(position>=app.getCacheData(currPage).size()){
                    position=0;
                    currPage++;
                }
           }
           // Visibility is swapped before onChangeBegin so onShowImage draws into the incoming
           // view; isNext is set first so the preload order follows this swipe.
           if (img1.getVisibility() == View.VISIBLE) {
               img1.setVisibility(View.INVISIBLE);
               img2.setVisibility(View.VISIBLE);
               isNext=true;
               onChangeBegin();
               img1.startAnimation(left_out);
               img2.startAnimation(right_in);
               
           } else {
               img2.setVisibility(View.INVISIBLE);
               img1.setVisibility(View.VISIBLE);
               isNext=true;
               onChangeBegin();
               img2.startAnimation(left_out);
               img1.startAnimation(right_in);
               
           }
        } else if (e2.getX()-e1.getX() >100&& Math.abs(velocityX)>200){
            
            // Backward: index 0 of page 1 only toasts firstpage. Stepping back from index 0 wraps
            // to index 3 of the previous page, the same four-per-page layout willLoadMore uses.
            if(position<=0&&currPage==1){
                tolMessage(getString(R.string.firstpage));
            }else{
                position--;
                if(position==-1){
                    position=3;
                    currPage--;
                }
                
                if (img1.getVisibility() == View.VISIBLE) {
                    img2.setVisibility(View.VISIBLE);
                    img1.setVisibility(View.INVISIBLE);
                    isNext=false;
                    onChangeBegin();
                    img1.startAnimation(out_right);
                    img2.startAnimation(in_left);
                    
                } else {
                    img1.setVisibility(View.VISIBLE);
                    img2.setVisibility(View.INVISIBLE);
                    isNext=false;
                    onChangeBegin();
                    img2.startAnimation(out_right);
                    img1.startAnimation(in_left);
                    
                }
            }
            
        }
        
        return false;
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
    GestureDetector mGestureDetector;

	
	/**
	 * Loads the swipe and fade animations and chains them to toggle the menu bar: each incoming
	 * slide (right_in, in_left) fades the menus in when landing on index 0 of page 1 while they
	 * are hidden, and fades them out when they are showing.
	 */
	public void initAnimation() {

		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
		right_in.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
                    menus.startAnimation(fade_in);
                }else if(menus.getVisibility()==View.VISIBLE){
                    menus.startAnimation(fade_out);
                }
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
            }
        });
		
	    in_left.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
                if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
                    menus.startAnimation(fade_in);
                }else if(menus.getVisibility()==View.VISIBLE){
                    menus.startAnimation(fade_out);
                }
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
            }
        });

       
        // fade_in hides the showmenu handle as it starts and makes the menus visible when it ends;
        // fade_out at its end hides the menus and shows the handle again.
        fade_in.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
                AWLog.i("menus.getVisibility()"+menus.getVisibility());
                if(menus.getVisibility()!=View.VISIBLE)
                    showmenu.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
                if(menus.getVisibility()!=View.VISIBLE)
                    menus.setVisibility(View.VISIBLE);
            }
        });
        
        fade_out.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
               if(menus.getVisibility()==View.VISIBLE){
                   menus.setVisibility(View.GONE);
                   showmenu.setVisibility(View.VISIBLE);
                   
               }
            }
        });

	}

    /**
     * Executor task that downloads one image with DalvonixTools.cacheImage and hands it to
     * imageHandler as message 5, or recycles it if the user has swiped elsewhere meanwhile.
     */
    private class LoadImageThread implements Runnable {

        private int page;
        private int posi;
        public LoadImageThread(int currPage, int pos) {
            page=currPage;
            posi=pos;
        }
     
        @Override
        public void run() {
            // Skips pages more than one away from the page now shown, as the handler guards do.
            if(Math.abs(page-currPage)>1){
                return;
            }
            // Only the image on screen shows the spinner, through message 6 because views must be
            // changed on the main thread.
            if(page==currPage&&posi==position){
                handler.sendEmptyMessage(6);
            }
            String imgUrl="";
            switch(app.getStatus()){
                case 3:
                case 4:
                    // Local entries are fetched through the URL rewritten by reDoUrl with "s240";
                    // server entries use fullpic as stored.
                    imgUrl=StringUtil.reDoUrl(app.createCurrPageData(page).get(posi),"s240");
                    break;
                case 1:
                case 2:
                case 5:
                    imgUrl=app.getCacheData(page).get(posi).fullpic;
                    break;
            }
            
           // Marks the URL as in flight so overlapping preload and display requests for it do not
           // download twice; it is removed once cacheImage returns.
           if(!runThreads.contains(imgUrl)){
              runThreads.add(imgUrl);
              Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,imgUrl, false,false);
              runThreads.remove(imgUrl);
              if(bitmap!=null){
                  // Checked again after the download, since currPage and position may have changed
                  // while it ran.
                  if(page==currPage&&posi==position){//当前显示
                      Message msg = imageHandler.obtainMessage();
                      msg.arg1 = page;
                      msg.arg2=posi;
                      msg.obj=bitmap;
                      msg.what = 5;
                      msg.sendToTarget();
                  }else{//已经滑动,要显示的图片回收
                      bitmap.recycle();
                  }
              }
              
           }
        }
    }
    
    /**
     * Fetches a page list from the server, stores it in DalvonixApp.cache under the page URL, then
     * loads the requested photo.
     */
    class LoadImageListThread implements Runnable {

        private int page;
        private int posi;
        public LoadImageListThread(int currPage, int pos) {
            page=currPage;
            posi=pos;
        }
     
        @Override
        public void run() {
                // Checked before and after the network fetch, since the user may swipe away while
                // GetImageList runs.
                if(Math.abs(page-currPage)>1){
                    return;
                }
                String strUrl = app.currURL(page); 
                ArrayList<WallpaperBean> imageList = DataCenter.GetImageList(strUrl);
               
                // A null or empty list caches nothing, so a later request fetches it again.
                if(imageList!=null&&imageList.size() >0){
                    DalvonixApp.cache.put(strUrl, imageList);
                    //加载完成，立刻加载图片
                    if(Math.abs(page-currPage)>1||posi>=imageList.size()){
                        return;
                    }
                    WallpaperBean bean=imageList.get(posi);
                    // A cache hit is shown at once through message 5; a miss queues a
                    // LoadImageThread to download the image.
                    Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic,false);
                    if(bitmap==null){
                        app.tpe.execute(new LoadImageThread(page, posi));
                    }else{
                        Message msg = imageHandler.obtainMessage();
                        msg.arg1 = page;
                        msg.arg2=posi;
                        msg.obj=bitmap;
                        msg.what = 5;
                        msg.sendToTarget();
                    }
                    
                }
                
        }
    }
   
}
