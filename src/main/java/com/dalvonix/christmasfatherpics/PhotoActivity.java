/*
 * Shows one image at a time full screen and lets the user swipe between images grouped into
 * numbered pages, with position as the index inside the current page. Images come either from the
 * app's cached WallpaperBean lists (status 1, 2 or 5) or from the string list built by
 * createCurrPageData (status 3 or 4). Each change of image goes through onChangeBegin, which shows
 * the image from local storage if it can; otherwise it posts messages that run LoadImageListThread
 * or LoadImageThread on the app's executor. Their results return through imageHandler to
 * onShowImage, which drops any result whose page and position are no longer current. Delayed
 * WILL_LOAD_MORE messages prefetch the neighbours on both sides, and the menu buttons set the
 * wallpaper, save, share, or toggle a favourite record in the app's database.
 */
package com.dalvonix.christmasfatherpics;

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
import com.dalvonix.christmasfatherpics.data.WallpaperBean;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DalvonixTools;
import com.dalvonix.christmasfatherpics.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Image Show
 */
public class PhotoActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener{

	/**
	 * How far from currPage, in pages, a load may reach; every handler case and loader thread
	 * drops work whose page differs from currPage by more than this, so only the current page and
	 * one on each side are fetched.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * currPage starts at the page passed in the intent and counts from 1; position is the index
	 * inside that page; pageCount bounds currPage from above.
	 */
	private int position,currPage,pageCount;
	/**
	 * Screen size read in initData, replaced by 480 by 800 on larger screens; nothing else here
	 * reads it.
	 */
	private int clientheight,clientwidth;
	/**
	 * URLs that LoadImageThread is downloading right now, so a second task for the same URL skips
	 * the download instead of repeating it.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private DalvonixApp app;
	private ProgressBar loading;
	private ImageView showmenu;
	private LinearLayout menus;
	private ImageButton favorite;
	/**
	 * Mirrors whether the shown image has a favourite record; toggleFavoriteStatus and onClick set
	 * it, and onClick reads it to choose between delete and save.
	 */
	private boolean isfavorite;
	private boolean isNext;//Whether the last fling moved to the next image.
	/**
	 * The two image views take turns: the visible one shows the current image while the other
	 * slides out during a swipe.
	 */
	ImageView img1;
	ImageView img2;
	GestureDetector mGestureDetector;
	/**
	 * Each is created once by onCreateDialog, for ids 1 and 2, and dismissed by the matching task.
	 */
	ProgressDialog setWallpaperDialog,saveToSDCardDialog;
	private Animation 
	in_left,out_right,
	right_in,left_out,
	fade_in,fade_out;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp)getApplication();
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.photoview);
		// initData must fill currPage and position, and initView and initAnimation must find the
		// views and build the animations, before onChangeBegin shows the first image.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	
	/**
	 * Shows the image at currPage and position, then schedules prefetching of its neighbours;
	 * called at start and after every successful swipe, once the fields and the visible view have
	 * been updated.
	 */
	void onChangeBegin(){
		// Statuses 3 and 4 read the local list and 1, 2 and 5 read the cached bean list; any other
		// status loads nothing now but still schedules prefetching.
		switch(app.getStatus()){
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);//Read image that you want display first.
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage, position);
			break;
		}
		willLoadMore(currPage, position);//Check whether should load more.
	}
	
	/**
	 * Check whether should load more.
	 * @param pageNum
	 * @param position
	 */
	private void willLoadMore(int pageNum,int position) {
		// Neighbours assume four images per page: position 3 rolls forward to index 0 of the next
		// page, and position 0 rolls back to index 3 of the previous page. For page 2 position 0
		// the next is page 2 position 1 and the previous is page 1 position 3; for page 2 position
		// 3 they are page 3 position 0 and page 2 position 2. The handler later drops out-of-range
		// pages such as page 0.
		int nextPosi,nextPage;
		int prevPosi,prevPage;
		if(position ==  3){
			nextPage = pageNum + 1;
			nextPosi = 0;
			prevPage = pageNum;
			prevPosi = position-1;
		}else if(position == 0){
			nextPage = pageNum;
			nextPosi = position+1;
			prevPage = pageNum - 1;
			prevPosi = 3;
		}else{
			prevPage = pageNum;
			prevPosi = position-1;
			nextPage = pageNum;
			nextPosi = position+1;
		}
		int time1 , time2;
		// The neighbour in the direction of the last swipe is requested one second sooner: 2000 ms
		// against 3000 ms.
		if(isNext){
			time1 = 2000;
			time2 = 3000;
		}else{
			time1 = 3000;
			time2 = 2000;
		}
		// Both requests are delayed so the current image's own load starts first; when they arrive
		// the handler checks them again against currPage, which may have moved since.
		Message msg1 = handler.obtainMessage();
		msg1.what = WILL_LOAD_MORE;
		msg1.arg1 = nextPage;
		msg1.arg2 = nextPosi;
		handler.sendMessageDelayed(msg1, time1);
		Message msg2 = handler.obtainMessage();
		msg2.what =  WILL_LOAD_MORE;
		msg2.arg1 = prevPage;
		msg2.arg2 = prevPosi;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * Tries the local-list image from storage first; if readImage returns nothing, shows the
	 * background image and asks imageHandler to download it 500 ms later. A position beyond the
	 * list size leaves the view as it is.
	 */
	private void readCacheForLocal(int pageNum,int position){
		List<String> locadata = app.createCurrPageData(pageNum);
		if(position < locadata.size()){
			String fullpic = locadata.get(position);
			Bitmap bitmap = DalvonixTools.readImage(this, fullpic, false);
			// dismis is true exactly when no bitmap was found, so the background image appears
			// while the download runs.
			onShowImage(pageNum, position, bitmap==null, bitmap);
			if(bitmap == null){
				Message msg = imageHandler.obtainMessage();
				msg.what = LOAD_READ_IMAGE;
				msg.arg1 = pageNum;
				msg.arg2 = position;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	/**
	 * Works like readCacheForLocal for the bean lists, except that a page without a cached list
	 * shows an empty view and posts WILL_LOAD_PAGE to fetch the list first.
	 */
	private void readCacheForServer(int pageNum,int position){
		ArrayList<WallpaperBean> cachedata = app.getCacheData(pageNum);
		// getCacheData returns null until LoadImageListThread has stored the page's list.
		if(cachedata == null){
			onShowImage(pageNum, position, false, null);
			Message msg = handler.obtainMessage();
			msg.what = WILL_LOAD_PAGE;
			msg.arg1 = pageNum;
			msg.arg2 = position;
			handler.sendMessageDelayed(msg, 500);
		}else{
			if(position < cachedata.size()){
				WallpaperBean bean = cachedata.get(position);
				Bitmap bitmap = DalvonixTools.readImage(this, bean.fullpic, false);
				onShowImage(pageNum, position, bitmap==null, bitmap);
				if(bitmap == null){
					Message msg = imageHandler.obtainMessage();
					msg.what = LOAD_READ_IMAGE;
					msg.arg1 = pageNum;
					msg.arg2 = position;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}
		}
	}
	
    public void initAdView(){
    	// Ad configuration is cached for five minutes: 5 * 60 * 1000 = 300000 ms.
    	AdWhirlManager.setConfigExpireTimeout(5 * 60 * 1000);// 5 mins.
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		// Converts a 320 by 52 dp banner to pixels, adding 0.5 to round to the nearest pixel; at
		// density 1.5 this gives 480 by 78.
		final float DENSITY =  getResources().getDisplayMetrics().density; 
		int WIDTH_PIXELS = (int) (320 * DENSITY + 0.5f); 
		int HEIGHT_PIXELS = (int) (52 * DENSITY + 0.5f); 
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(WIDTH_PIXELS, HEIGHT_PIXELS); 
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); 
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL); 
		// The banner is added in code to the root layout, pinned to its bottom centre above the
		// images.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.photoview); 
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
    }
    
	private void initData(){
		// Needs an extras bundle with position, pageCount and currPage; getInt yields 0 for a
		// missing key.
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");//Hot photos pageCount.
		currPage = bundle.getInt("currPage");
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d =wm.getDefaultDisplay();
		clientheight = d.getHeight()  ;
		clientwidth = d.getWidth();
		// Example: a 320 by 480 screen keeps its size, while 480 by 854 or 540 by 960 becomes 480
		// by 800.
		if(clientwidth > 500 || clientheight >500){
			clientwidth = 480;
			clientheight = 800;
		}
	}

	private void initView(){
		img1 = (ImageView)this.findViewById(R.id.img1);
		img2 = (ImageView)this.findViewById(R.id.img2);
		loading = (ProgressBar)this.findViewById(R.id.process);
		showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		menus = (LinearLayout)this.findViewById(R.id.menus);
		favorite = (ImageButton) this.findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);
		// One detector serves both image views and calls back into this activity, where only
		// onDown and onFling do anything.
		mGestureDetector = new GestureDetector(this); 
		// Returning the detector's result lets onDown's true claim the touch, so the later move
		// and up events arrive and a fling can be detected.
		img1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return	mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return	mGestureDetector.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * Runs on the main thread. Loader threads post LOAD_READ_IMAGE_SUCC_DO with the bitmap in obj
	 * so that only this thread touches views; LOAD_READ_IMAGE starts a download.
	 */
	Handler imageHandler = new Handler(){// for load image.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case LOAD_READ_IMAGE:
				int pageNum = msg.arg1;
				int position = msg.arg2;
				// Only pages 1 to pageCount within one page of currPage are loaded; a message for
				// page 3 while currPage is 1 is ignored.
				if(pageNum > 0 && pageNum <= pageCount 
						&& Math.abs(pageNum - currPage)<=WILL_LOAD_PAGE_COUNT){
					app.tpe.execute(new LoadImageThread(pageNum, position));
				}
				break;
			case LOAD_READ_IMAGE_SUCC_DO:
				Bitmap bmp = (Bitmap)msg.obj;
				int pageNum1 = msg.arg1;
				int position1 = msg.arg2;
				onShowImage(pageNum1, position1, false, bmp);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Main-thread handler for list loads, prefetches, the loading spinner and toasts requested by
	 * background tasks.
	 */
	Handler handler = new Handler(){
	
		public void handleMessage(Message msg) {
			switch(msg.what){
			case WILL_LOAD_PAGE:
				int pageNum = msg.arg1;
				int position = msg.arg2;
				if(pageNum > 0 && pageNum <= pageCount 
						&& Math.abs(pageNum - currPage)<=WILL_LOAD_PAGE_COUNT){//only load currPage - 1 (or + 1);
					AWLog.i("Load list:" + pageNum);
					app.tpe.execute(new LoadImageListThread(pageNum, position));

				}
				break;
			// Sent by LoadImageThread when it starts loading the image on screen; onShowImage
			// hides the spinner again once a bitmap arrives.
			case LOADING:
				loading.setVisibility(View.VISIBLE);
				break;
			// Prefetches one neighbour for willLoadMore. Local-list statuses go straight to
			// LoadImageThread; bean statuses fetch the page list first if it is not cached, since
			// LoadImageThread needs it for the URL.
			case WILL_LOAD_MORE:
				int pageNum1 = msg.arg1;
				int position1 = msg.arg2;
				if(pageNum1 > 0 && pageNum1 <= pageCount 
						&& Math.abs(pageNum1 - currPage)<=WILL_LOAD_PAGE_COUNT){
					AWLog.i("willl load more>>>>"+pageNum1+ ">>>"+position1);
					if(app.getStatus()==3||app.getStatus()==4){
						if(position1<app.createCurrPageData(pageNum1).size()){
							app.tpe.execute(new LoadImageThread(pageNum1,position1));
						}
						// This break ends the whole switch case, so the bean-list branch below
						// runs only for the other statuses.
						break;
					}
					ArrayList<WallpaperBean> cachedata = app.getCacheData(pageNum1);
					if(cachedata == null){
						app.tpe.execute(new LoadImageListThread(pageNum1, position1));
					}else{
						if(position1 < cachedata.size()){//IndexOutofBound.
							app.tpe.execute(new LoadImageThread(pageNum1, position1));
						}
					}
				}
				break;
			// Background tasks that found no usable image post this so the toast shows on the main
			// thread.
			case CHANGE_ONE:
				tolMessage(getString(R.string.change_one));
				break;
			}
		}
	};
	
	/**
	 * Displays bitmap only if page and position still name the current image, since a slow load
	 * can finish after the user has swiped away; otherwise the bitmap is recycled at once to free
	 * its memory. A null bitmap clears the visible view, and dismis picks between the background
	 * image and none.
	 */
	private void onShowImage(int pageNum,int position,boolean dismis,Bitmap bitmap){
		if(pageNum==currPage && position == this.position){//prevent change position.
			ImageView imgv;
			// The visible view is the target; onFling makes the incoming view visible before
			// calling onChangeBegin, so the new image lands in it.
			if(img1.getVisibility()==View.VISIBLE){
				imgv = img1;
			}else{
				imgv = img2;
			}
			if (bitmap != null){
				loading.setVisibility(View.GONE);
				Animation an = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				imgv.setAnimation(an);
				imgv.setImageBitmap(bitmap);
				// The favourite state is refreshed only when an actual image is shown, not for an
				// empty view.
				toggleFavoriteStatus(pageNum,position);
			}else{
				imgv.setImageBitmap(null);
			}
			if(dismis){
				imgv.setBackgroundResource(R.drawable.imageback);
			}else{
				imgv.setBackgroundDrawable(null);
			}
		}else{//release memory immediate.
			if(bitmap != null)
				bitmap.recycle();
		}
	}
	
	/**
	 * Sets the star and isfavorite from whether the database holds a type 3 record for the shown
	 * image. For bean statuses it first saves the image under type 4, and it returns with nothing
	 * changed if the page list is not cached. A status other than 1 to 5 leaves locadata null, so
	 * the star shows off.
	 */
	private void toggleFavoriteStatus(int pageNum,int position) {
		ArrayList<String> locadata = null;
		switch(app.getStatus()){
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(pageNum);
			if(beans!=null){
				app.getDb().savePhoto(beans.get(position).fullpic, 4);
				locadata = app.getDb().showPhoto(3, beans.get(position).fullpic);
			}else{
				return;
			}
			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(pageNum).get(position));
			break;
		}
		if(locadata != null && locadata.size() >0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			this.isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			this.isfavorite = false;
		}
	}

	/**
	 * A fling needs more than 100 px of horizontal travel and a horizontal speed above 200 px per
	 * second; more than 250 px of vertical travel cancels it.
	 */
	private static final int MY_FLING_MIN_DISTANCE = 100;
	private static final int MY_FLING_MIN_VELOCITY = 200;

	/**
	 * Decides the swipe direction, moves currPage and position, swaps the two views with slide
	 * animations and reloads through onChangeBegin. Every path returns false.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// For bean statuses the current page list must be cached, since both the page size and the
		// last-image test read it; otherwise the user is told to wait and nothing moves.
		if(app.getStatus()==3 || app.getStatus() == 4 ||
				app.getCacheData(currPage) != null){
			//Nothing.
		}else{
			tolMessage(getString(R.string.loadmore));//prevent load extra page.
			return false;
		}
		if((Math.abs(e1.getY()-e2.getY())) > 250 ){//if the vertical distance is greater than 250, then return.
			return false;
		}
		// e1 is the down event, so a positive e1.x minus e2.x means the finger moved left, which
		// advances. Example: down at x 400, up at x 250 with velocity -900 moves forward.
		if(e1.getX() - e2.getX() > MY_FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > MY_FLING_MIN_VELOCITY) {//left next
			if(app.getStatus()==3 || app.getStatus() == 4){
				if(currPage == this.pageCount && this.position == app.createCurrPageData(currPage).size()-1){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				// Advancing past the end of the list wraps to index 0 of the next page: with a
				// list of four, position 3 on page 2 becomes position 0 on page 3.
				this.position++;
				if(this.position >= app.createCurrPageData(currPage).size()){
					this.position = 0;
					this.currPage++;
				}
			}else{
				if(currPage==this.pageCount && this.position == app.getCacheData(currPage).size()-1){
					tolMessage(getString(R.string.lastpage));//the last photo
					return false;
				}
				this.position++;
				if(this.position >= app.getCacheData(currPage).size()){
					this.position = 0;
					this.currPage++;
				}
			}
			if(img1.getVisibility()==View.VISIBLE){
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.VISIBLE);
				// isNext and the visibility swap must be set before onChangeBegin, which reads
				// both: isNext orders the prefetch delays and the visible view receives the image.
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
		}else if(e2.getX() - e1.getX() > MY_FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > MY_FLING_MIN_VELOCITY) {//right previous
			// Going back from position 0 of page 1 is refused.
			if(this.position <= 0 && currPage == 1){
				tolMessage(getString(R.string.firstpage));//the first photo
				return false;
			}
			position--;
			// Going back from index 0 lands on index 3 of the previous page, the same
			// four-per-page layout willLoadMore assumes.
			if(this.position == -1){
				this.position = 3;
				this.currPage--;
			}
			
			if(img1.getVisibility()==View.VISIBLE){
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
		return false;
	}

	/**
	 * Fetches one page's bean list on an executor thread, stores it in the app cache under the
	 * page's URL, then shows or downloads the requested image. currPage is checked before and
	 * again after the fetch because the user may swipe away in between.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int posi;
		public LoadImageListThread(int page , int posi) {
			super();
			this.page = page;
			this.posi = posi;
		}
		
		@Override
		public void run() {
			if(Math.abs(page - currPage)<=WILL_LOAD_PAGE_COUNT){
				String currurl = app.currURL(page);
				ArrayList<WallpaperBean> beans = DataCenter.GetImageList(currurl);
				if(beans != null && beans.size() > 0){
					// Stored under currurl, the key that getCacheData reads back.
					DalvonixApp.cache.put(currurl, beans);
					if(Math.abs(page - currPage)<=WILL_LOAD_PAGE_COUNT && posi < beans.size()){
						WallpaperBean bean = beans.get(posi);
						// A stored copy is posted straight to the main thread; without one, the
						// download is handed to a new LoadImageThread.
						Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
						if(bitmap == null){
							app.tpe.execute(new LoadImageThread(page, posi));//load new;
						}else{
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
							msg.obj = bitmap;
							msg.what = LOAD_READ_IMAGE_SUCC_DO;
							msg.sendToTarget();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Loads one image and shows it if it is still the current one.
	 */
	private class LoadImageThread implements Runnable{
		
		private int page;
		private int posi;
		
		public LoadImageThread(int page , int posi) {
			super();
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			// Skips requests more than one page away from currPage, since the user may have moved
			// on after the task was queued.
			if(Math.abs(page - currPage)<=WILL_LOAD_PAGE_COUNT){
				// The spinner is shown only when the image being loaded is the one on screen, not
				// for prefetches.
				if(page == currPage && posi == position){
					handler.sendEmptyMessage(LOADING);
				}

				String url ="";
				switch(app.getStatus()){
				case 1:
				case 2:
				case 5:
					// Precondition: for bean statuses the page list is already cached, since it is
					// read here without a null check.
					url = app.getCacheData(page).get(posi).fullpic;
					break;
				case 3:
				case 4:
					List<String>  localurls = app.createCurrPageData(page);
					// For local statuses the stored string is passed through reDoUrl with "s240"
					// before the download.
					url = StringUtil.reDoUrl(localurls.get(posi),"s240");
					break;
				}
				// runThreads stops two tasks from downloading the same URL together; the later
				// task returns without showing anything and leaves the display to the first.
				if(!runThreads.contains(url)){
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false,false);
					runThreads.remove(url);
					if(bitmap != null){
						// The current image may have changed during the download; a stale bitmap
						// is recycled instead of shown.
						if(page == currPage && position == posi){
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
							msg.obj = bitmap;
							msg.what = LOAD_READ_IMAGE_SUCC_DO;
							msg.sendToTarget();
						}else{//release memory immediate.
							bitmap.recycle();
						}
					}
				}
			}
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	public void onShowPress(MotionEvent e) {}

	public boolean onSingleTapUp(MotionEvent e) {return false;}
	
	/**
	 * Dispatches the menu buttons. The favourite case deletes or saves a type 3 record for the
	 * shown image depending on isfavorite, then sets the star from the database call's result, so
	 * a failed delete keeps the star on and a failed save keeps it off.
	 */
	public void onClick(View v) {
		switch(v.getId()){
			// The menu toggle hides itself and reveals the button row; the fade_out listener
			// restores it later.
			case R.id.showmenu:
				showmenu.setVisibility(View.GONE);
				menus.setVisibility(View.VISIBLE);
				break;
				case R.id.save:
					new SaveToSdCardTask().execute(0);
					break;
				case R.id.share:
					shareBitmap();
					break;
				case R.id.wallpaper:
					setWallpaper();
					break;
				case R.id.favorite:
					if(app.getStatus()==3 || app.getStatus() == 4){
						if(isfavorite){
							if(app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position), String.valueOf(3))){
								favorite.setImageResource(android.R.drawable.btn_star_big_off);
								isfavorite = false;
							}else{
								isfavorite = true;
								favorite.setImageResource(android.R.drawable.btn_star_big_on);
							}
						}else{
							boolean suc = app.getDb().savePhoto(app.createCurrPageData(currPage).get(position), 3);
							if(suc){
								favorite.setImageResource(android.R.drawable.btn_star_big_on);
								isfavorite = true;
								tolMessage(getText(R.string.favorite_succ).toString());
							}else{
								favorite.setImageResource(android.R.drawable.btn_star_big_off);
								isfavorite = false;
								tolMessage(getText(R.string.favorite_fail).toString());
							}
						}
					}else{
						// For bean statuses the page list may still be loading; without it there
						// is no fullpic to record, so the user is asked to wait.
						if(app.getCacheData(currPage) == null){
							tolMessage(getString(R.string.change_one));
							break;
						}
						if(isfavorite){
							if(app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic, String.valueOf(3))){
								favorite.setImageResource(android.R.drawable.btn_star_big_off);
								isfavorite = false;
							}else{
								isfavorite = true;
								favorite.setImageResource(android.R.drawable.btn_star_big_on);
							}
						}else{
							boolean suc = app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic, 3);
							if(suc){
								favorite.setImageResource(android.R.drawable.btn_star_big_on);
								isfavorite = true;
								tolMessage(getText(R.string.favorite_succ).toString());
							}else{
								favorite.setImageResource(android.R.drawable.btn_star_big_off);
								isfavorite = false;
								tolMessage(getText(R.string.favorite_fail).toString());
							}
						}
					}
					break;
		}
	}
	
	/**
	 * Message codes: LOAD_READ_IMAGE and LOAD_READ_IMAGE_SUCC_DO go to imageHandler and the rest
	 * go to handler; each handler switches on what by itself.
	 */
	private static final int LOAD_READ_IMAGE = 2;
	private static final int LOAD_READ_IMAGE_SUCC_DO = 5;
	private static final int LOADING = 6;
	private static final int CHANGE_ONE = 14;
	private static final int WILL_LOAD_MORE = 15;
	private static final int WILL_LOAD_PAGE = 16;
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Sets the current image as the wallpaper off the main thread behind progress dialog 1.
	 * doInBackground returns false with a toast when the index is out of range or the download
	 * fails, and false without one if setWallpaper throws.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog != null &&
					setWallpaperDialog.isShowing()){
				setWallpaperDialog.dismiss();
			}
			if(result){
				tolMessage(getString(R.string.setwallsucc));
			}else{
				tolMessage(getString(R.string.setwallfaild));
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// showDialog runs on the main thread before doInBackground and creates the dialog
			// through onCreateDialog on first use.
			showDialog(1);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String fullpic = "";
			if(app.getStatus()==3 || app.getStatus() == 4){
				List<String> datas = app.createCurrPageData(currPage);
				if(datas != null && datas.size() > 0 && position < datas.size()){
					fullpic = datas.get(position);
				}else{
					handler.sendEmptyMessage(CHANGE_ONE);
					return false;
				}
			}else{
				ArrayList<WallpaperBean> datas = app.getCacheData(currPage);
				if(datas != null && datas.size() > 0 && position < datas.size()){
					fullpic = datas.get(position).fullpic;
				}else{
					handler.sendEmptyMessage(CHANGE_ONE);
					return false;
				}
			}
			// cacheImage reads from the network or disk, so it runs here on the background thread.
			Bitmap b = DalvonixTools.cacheImage(PhotoActivity.this, fullpic, false,false);
			if(b== null){
				handler.sendEmptyMessage(CHANGE_ONE);
				return false;
			}else{
				try {
					// setWallpaper(Bitmap) is the Context method, not this class's no-argument
					// setWallpaper.
					setWallpaper(b);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
			}
			return true;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {// 运行一次
		// Ids 1 and 2 match the showDialog calls of SetWallpaperTask and SaveToSdCardTask; each
		// dialog is kept in a field so the task's onPostExecute can dismiss it. Any other id
		// yields null.
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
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

	/**
	 * Share to the other app as an image.
	 */
	private void shareBitmap(){
		// Sharing is skipped silently when isNotNull rejects the share title. The image is read
		// from local storage only; if it is absent the user is told to pick another one, and
		// nothing is downloaded.
		if(StringUtil.isNotNull(app.getShare_app_title())){
			String fullpicurl="";
			Bitmap bm = null;
			if(app.getStatus()==3 || app.getStatus() == 4){
				List<String> datas = app.createCurrPageData(currPage);
				if(datas != null && datas.size() > 0){
					if(position < datas.size()){
						fullpicurl = datas.get(position);
					}else{
						tolMessage(getString(R.string.change_one));
						return ;
					}
				}else{
					tolMessage(getString(R.string.change_one));
					return ;
				}
			}else{
				ArrayList<WallpaperBean> datas = app.getCacheData(currPage);
				if(datas != null && position < datas.size() ){
					fullpicurl = datas.get(position).fullpic;
				}else{
					tolMessage(getString(R.string.change_one));
					return ;
				}
			}
			bm = DalvonixTools.readImage(this, fullpicurl, false);
			if(bm == null){
				tolMessage(getString(R.string.change_one));
			}else{
				// The bitmap is written to external storage and offered to the chosen app as a
				// file URI with read permission granted, together with the app's share title and
				// description.
				String fileFullPath = DalvonixTools.writeBitmap2SDCard(bm);
				String uri = "file://" + fileFullPath;
				Intent share = new Intent(Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				share.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
				share.setType("image/png");
				startActivity(share);
			}
		}
	}
	
	/**
	 * Saves the current image to external storage behind progress dialog 2. The result code picks
	 * the outcome in onPostExecute: 0 no image, 1 storage not mounted, 2 saved, 3 write failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int ret = 2;
			String sdStatus = Environment.getExternalStorageState();
			if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				ret = 1;
			} else {
				String fullpic = "";
				if(app.getStatus()==3 || app.getStatus() == 4){
					List<String> datas = app.createCurrPageData(currPage);
					if(datas != null && datas.size() > 0){
						if(position < datas.size()){
							fullpic = datas.get(position);
						}else{
							return 0;
						}
					}else{
						return 0;
					}
				}else{
					ArrayList<WallpaperBean> datas = app.getCacheData(currPage);
					if(datas != null && position < datas.size() ){
						fullpic = datas.get(position).fullpic;
					}else{
						return 0;
					}
				}
				// Requests the image at the wallpaper's minimum width by passing "s" plus that
				// width to reDoUrl, for example "s960" when the desired width is 960.
				fullpic = StringUtil.reDoUrl(fullpic, "s"+ getWallpaperDesiredMinimumWidth());
				Bitmap b = DalvonixTools.cacheImage(PhotoActivity.this,fullpic, false,false);
				if (b == null){
					ret = 0;
				}else{
					String fullpath = DalvonixTools.writeBitmap2SDCard(b);
					// A null path from writeBitmap2SDCard means the write failed; the bitmap is
					// recycled here only on success.
					if (fullpath != null) {
						b.recycle();
						ret = 2;
					} else {
						ret = 3;
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// onPreExecute's showDialog(2) created saveToSDCardDialog through onCreateDialog, so
			// it is set by now.
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 1:// sdcard not ready
				new AlertDialog.Builder(PhotoActivity.this)
				.setIcon(R.drawable.sdcard)
				.setTitle(R.string.check_sdcard)
				.setPositiveButton(R.string.sure,null)
				.show();
				break;
			case 2:// success
				tolMessage(getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			case 3:// failed
				tolMessage(getString(R.string.save_faild));
				break;
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			}
		}
	}

	
	/**
	 * Loads the slide and fade animations used by onFling and ties the menu row to them. Each
	 * incoming slide fades the menus out if they are shown, or fades them in when it lands on the
	 * first image of page 1. fade_in hides the toggle at its start and shows the menus at its end;
	 * fade_out hides the menus and restores the toggle at its end.
	 */
	public void initAnimation(){
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
		right_in.setAnimationListener(new Animation.AnimationListener() {// 左移后
					public void onAnimationStart(Animation animation) {
						if(menus.getVisibility() != View.VISIBLE && 
								currPage == 1 && position==0 ){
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
		in_left.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationStart(Animation animation) {
						if(menus.getVisibility() != View.VISIBLE && 
								currPage == 1 && position==0 ){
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
		fade_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				if(menus.getVisibility() != View.VISIBLE){
					showmenu.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE){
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
				if(menus.getVisibility() == View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Shows msg as a short toast; callers must be on the main thread, which is why background
	 * tasks post CHANGE_ONE instead of calling this.
	 */
	public void tolMessage(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
