/*
 * Shows one wallpaper at a time in full screen and lets the user swipe between items, set the
 * shown image as wallpaper, save it to external storage, share it and mark it as a favourite. The
 * current item is the pair currPage and position; a swipe changes that pair, swaps which of the
 * two ImageViews is visible and calls onChangeBegin, which loads the item and queues prefetches of
 * its neighbours. Downloads run on the application's tpe executor and report back through two
 * Handlers, and onShowImage drops any result whose page and position no longer match the current
 * pair. The app status picks the data source: statuses 3 and 4 use path lists from
 * createCurrPageData, while statuses 1, 2 and 5 use WallpaperBean pages from getCacheData.
 */
package com.dalvonix.harrypotterwallpapers;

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
import com.dalvonix.harrypotterwallpapers.data.WallpaperBean;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.DalvonixTools;
import com.dalvonix.harrypotterwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener{
	
	/**
	 * Two image views take turns: one shows the current item while the other is hidden, so a swipe
	 * can animate the old one out and the new one in.
	 */
	ImageView img1;
	ImageView img2;
	private ProgressBar loading;
	
	/**
	 * Index of the shown item within its page; stepping back in onFling wraps to index 3, so pages
	 * are walked in groups of four.
	 */
	private int position;
	/**
	 * Last valid page number; pages are numbered from 1, as the first-page check in onFling and
	 * the page > 0 checks in the handlers show.
	 */
	private int pageCount ;
	private int currPage ;
	
	/**
	 * Direction of the last swipe, true for forward; willLoadMore uses it to prefetch the next
	 * item sooner when moving forward and the previous item sooner when moving back.
	 */
	private boolean isNext;
	private boolean isfavorite;
	
	GestureDetector mGestureDetector ;
	
	private DalvonixApp app ;
	private ImageButton favorite;
	
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	
	private Animation fade_in;
	private Animation fade_out;
	
	private ImageView showmenu;
	private LinearLayout menus;
	
	/**
	 * Prefetch window: the handlers and loader tasks ignore any page more than this many pages
	 * away from currPage.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	
	private int clientwidth,clientheight;
	/**
	 * URLs that LoadImageThread is downloading at the moment, so a second task for the same URL
	 * returns instead of downloading again. Worker threads share it, and Vector synchronizes each
	 * single call.
	 */
	private Vector<String> runThreads = new Vector<String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp)getApplication();
		// Window features must be requested before setContentView, so these calls stay ahead of
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		//綁定數據
		setContentView(R.layout.photoview);
		initData();
		initView();
			
		
		initAdView();
		initAnimation();
		
		// Runs after the views and animations exist, because loading calls onShowImage and touches
		// the spinner and the favourite button.
		onChangeBegin();
	}
	
	/**
	 * Loads the current item from the status's data source, then queues prefetches of its
	 * neighbours. It runs on create and after each accepted swipe, and only once currPage and
	 * position have been updated and the views swapped.
	 */
	void onChangeBegin(){
		switch(app.getStatus()){
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage,position);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage,position);
			break;
		}
		
		willLoadMore(currPage,position);
	}
	
	
	/**
	 * Works out the neighbouring items on the basis of four items per page (indices 0 to 3) and
	 * posts message 15 for each. Example: page 2 index 3 gives next page 3 index 0 and previous
	 * page 2 index 2; page 1 index 0 gives previous page 0 index 3, which handler case 15 drops
	 * because the page must be above 0.
	 */
	private void willLoadMore(int page,int posi){
		
		int nextPage,nextPosi;
		int prevPage,prevPosi;
		if(posi == 3){
			nextPage = page+1;
			nextPosi = 0;
			prevPage = page;
			prevPosi = posi-1;
		}else if(posi == 0){
			nextPage = page;
			nextPosi = posi+1;
			prevPage = page-1;
			prevPosi = 3;
		}else{
			nextPage = page;
			nextPosi = posi+1;
			prevPage = page;
			prevPosi = posi-1;
		}
		
		// Moving forward fetches the next item after 2 s and the previous after 3 s; moving back
		// swaps those delays.
		int time1,time2;
		if(isNext){
			time1 = 2000;
			time2 = 3000;
		}else{
			time1 = 3000;
			time2 = 2000;
		}
		
		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = nextPage;
		msg1.arg2 = nextPosi;
		handler.sendMessageDelayed(msg1, time1);
		
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = prevPage;
		msg2.arg2 = prevPosi;
		handler.sendMessageDelayed(msg2, time2);
	}
	
	
	/**
	 * Local mode: decodes the path through DalvonixTools.readImage. On a miss it shows the
	 * placeholder background and, after 500 ms, asks imageHandler to start a LoadImageThread. An
	 * index past the list does nothing.
	 */
	private void readCacheForLocal(int page,int posi){
		List<String> data = app.createCurrPageData(page);
		if(posi < data.size()){
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url, false);
			onShowImage(page,posi,(bitmap==null),bitmap);
			
			if(bitmap==null){
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	
	/**
	 * Server mode: if the page's list has not been fetched, it clears the view and asks the
	 * handler, after 500 ms, to fetch the list (message 16). Otherwise it tries readImage on the
	 * bean's fullpic and falls back to a delayed download, as in local mode.
	 */
	private void readCacheForServer(int page,int posi){
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if(beans == null){
			onShowImage(page,posi,false,null);
			
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		}else if(posi < beans.size()){
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, (beans.get(posi)).fullpic, false);
			onShowImage(page,posi,(bitmap==null),bitmap);
			
			if(bitmap==null){
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	
	/**
	 * Adds an AdWhirl banner at the bottom centre of the root layout. The 320 by 52 size is in
	 * density-independent units, converted to pixels with rounding; at density 1.5 that is 480 by
	 * 78 pixels. The configuration expiry is five minutes, given in milliseconds.
	 */
	public void initAdView() {
		// 广告设置
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		float DENSITY = this.getResources().getDisplayMetrics().density;
		int WIDTH = 320;
		int HEIGHT = 52;

		int AD_WIDTH = (int) (WIDTH * DENSITY + 0.5f);
		int AD_HEIGHT = (int) (HEIGHT * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				AD_WIDTH, AD_HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	
	/**
	 * Reads the starting item and the page count from the launching intent's extras, so getExtras
	 * must not be null here. The screen size is clamped: if either side exceeds 500, both are
	 * replaced with 480 by 800, so a 720 by 1280 display is stored as 480 by 800.
	 */
	private void initData(){
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
		
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight(); 
		clientwidth = d.getWidth(); 
		
		if(clientwidth>500||clientheight>500){
			clientwidth = 480;
			clientheight = 800;
		}
		
	}
	
	private void initView(){
		img1 = (ImageView)findViewById(R.id.img1);
		img2 = (ImageView)findViewById(R.id.img2);
		loading = (ProgressBar)findViewById(R.id.process);
		
		showmenu = (ImageView)findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		
		menus = (LinearLayout)findViewById(R.id.menus);
		
		favorite = (ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		
		// The activity itself is the gesture listener, and both image views pass their touches to
		// it. Because onDown returns true, each listener consumes the down event, so the fling
		// that follows still arrives.
		mGestureDetector = new GestureDetector(this);
		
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
	 * Applies a loaded bitmap only if it still belongs to the current item; a stale one, from a
	 * swipe made during the download, is recycled to free its memory. The target is whichever view
	 * is visible, which is why onFling swaps visibility before calling onChangeBegin. discolor
	 * true puts the imageback placeholder behind an empty view, and a non-null bitmap also hides
	 * the spinner and refreshes the favourite star.
	 */
	private void onShowImage(int page,int posi , boolean discolor,Bitmap bitmap ){
		
		if(page != currPage || posi != position){
			//放棄處理
            if(bitmap != null){
                bitmap.recycle();
            }
            return;
		}
		
		ImageView imageView = null;
    	if(img1.getVisibility() == View.VISIBLE){
    		imageView = img1;
    	}else{
    		imageView = img2;
    	}
        
        if(bitmap!=null){
        	loading.setVisibility(View.GONE);
        	
        	imageView.setAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
        	imageView.setImageBitmap(bitmap);
        	toggleFavoriteStatus(page,posi);
        }else{
            imageView.setImageBitmap(null);
        }
        
        if(discolor){
            imageView.setBackgroundResource(R.drawable.imageback);
        }else{
            imageView.setBackgroundDrawable(null);
        }
	}
	
	
	/**
	 * Sets the star from whether the photo has a type 3 record in the app database. In server
	 * statuses it first records the photo under type 4. It returns early, leaving the star as it
	 * was, when the page's list is missing.
	 */
	private void toggleFavoriteStatus(int page,int posi) {
		ArrayList<String> locadata = null;
		switch(app.getStatus()){
    	case 1:
    	case 2:
    	case 5:
    		ArrayList<WallpaperBean> beans = app.getCacheData(page);
    		if(beans != null ){
    			app.getDb().savePhoto(beans.get(posi).fullpic, 4);
    			locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
    		}else{
    			return;
    		}
    		break;
    	case 3:
    	case 4:
    		locadata = app.getDb().showPhoto(3,app.createCurrPageData(page).get(posi));
    		break;
    	}
		
		if(locadata != null && locadata.size() > 0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * 移動
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		AWLog.i("onFling...");
		
		// Server statuses cannot be swiped until the current page's bean list is cached; the user
		// is told to wait for more to load.
		if(app.getStatus() != 4 
				&& app.getStatus() != 3 
				&& app.getCacheData(currPage) == null)
		{
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		
		
		// Flings with more than 250 pixels of vertical drift are ignored, so only mostly
		// horizontal swipes change the item.
		if(Math.abs(e1.getY() -  e2.getY()) > 250){
			return false;
		}
		
		//左 <- 右
		if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) {
			if(app.getStatus() == 4 
					|| app.getStatus() == 3 )
			{
				// Stops at the last item of the last page. Otherwise the index advances and wraps
				// to index 0 of the next page once it passes the page size; with four items, page
				// 2 index 3 becomes page 3 index 0.
				if(currPage == pageCount && position == (app.createCurrPageData(currPage).size() - 1)){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position ++;
				if(position >= app.createCurrPageData(currPage).size()){
					position = 0;
					currPage++;
				}
				
			}else{
				// Same rule, applied to the cached bean list.
				if(currPage == pageCount && position == (app.getCacheData(currPage).size() - 1)){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				
				position ++;
				if(position >= app.getCacheData(currPage).size()){
					position = 0;
					currPage++;
				}
			}
			
			// Visibility is swapped before onChangeBegin so the new image lands in the view that
			// slides in while the old view animates out.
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
			
		//右 -> 左
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			// Stops at the first item of page 1. Stepping back from index 0 moves to index 3 of
			// the previous page whatever that page's size, so page 3 index 0 becomes page 2 index
			// 3.
			if(position <= 0 && currPage == 1){
				tolMessage(getString(R.string.firstpage));
				return false;
			}
			
			position --;
			if(position == -1){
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
		// Always false, whether or not the item changed.
		return false;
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
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save:
			(new SaveToSdCardTask()).execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		// Toggles the favourite. When marked, it deletes the type 3 record and keeps the star on
		// if deletion fails; when unmarked, it saves a type 3 record and shows a toast with the
		// outcome. The key is the local path or the bean's fullpic, depending on status.
		case R.id.favorite:
			if(app.getStatus() == 4 
					|| app.getStatus() == 3)
			{
				if(isfavorite){
					if(app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position),String.valueOf( 3 ))){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					}else{
						isfavorite = true ;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					if(app.getDb().savePhoto(app.createCurrPageData(currPage).get(position),3)){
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
				// In server statuses nothing can be toggled until the page's list is cached.
				if(app.getCacheData(currPage) == null){
					tolMessage(getString(R.string.change_one));
					break;
				}
				if(isfavorite){
					if(app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic,String.valueOf( 3 ))){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					}else{
						isfavorite = true ;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					if(app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic,3)){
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
		// Shows the action menu at once; the fade animations hide it or show it again during
		// swipes.
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void setWallpaper(){
		(new SetWallpaperTask()).execute(0);
	}
	
	
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	/**
	 * Builds the progress dialogs shown by the two tasks: id 1 for setting the wallpaper, id 2 for
	 * saving. Activity calls this once per id and reuses the result, so the fields keep the
	 * instance that the tasks later dismiss.
	 */
	@Override   
    protected Dialog onCreateDialog(int id) {   
	Dialog dialog = null;
        switch(id) {   
	        case 1:  
	        	setWallpaperDialog= new ProgressDialog(PhotoActivity.this);
	        	setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
	        	setWallpaperDialog.setIndeterminate(true);
	        	setWallpaperDialog.setCancelable(true);   
	           	dialog = setWallpaperDialog;        
	            break;   
	        case 2:     
	        	saveToSDCardDialog= new ProgressDialog(PhotoActivity.this);
	        	saveToSDCardDialog.setMessage(getString(R.string.savepicing));
	        	saveToSDCardDialog.setIndeterminate(true);
	        	saveToSDCardDialog.setCancelable(true);   
	           	dialog = saveToSDCardDialog;        
	            break;  
	    }   
  	return dialog;   
	}   
	
	
	/**
	 * Sets the current item as the device wallpaper off the UI thread. onPreExecute shows dialog
	 * 1, doInBackground resolves the URL and bitmap, and onPostExecute dismisses the dialog and
	 * reports success or failure. The item is read from currPage and position when the background
	 * step runs, not when the button was pressed.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{
		
		@Override
		protected void onPostExecute(Boolean bools) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			
			if(bools){//..显示成功
				tolMessage(getString(R.string.setwallsucc));
			}else{
				tolMessage(getString(R.string.setwallfaild));
			}
			
			super.onPostExecute(bools);
		}
		
		protected void onPreExecute() {
	        showDialog(1);   
		}
		
		protected Boolean doInBackground(Integer... params) {
			String url ;
			if(app.getStatus() != 3 && app.getStatus() != 4){
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if(data == null ||data.size() <= 0 || position >= data.size())
				{
					// toast must be shown on the UI thread
					handler.sendEmptyMessage(14);
					return false;
				}
				url = data.get(position).fullpic;
			}else{
				List<String> datalist = app.createCurrPageData(currPage);
				if(datalist == null || datalist.size() <= 0 || position >= datalist.size())
				{
					handler.sendEmptyMessage(14);
					return false;
				}
				url = datalist.get(position);
			}
			
			// cacheImage may download the image; a null result means it could not be obtained.
			Bitmap bm = DalvonixTools.cacheImage(PhotoActivity.this, url, false,false);
			
			if(bm == null){
				handler.sendEmptyMessage(14);
				return false;
			}
			
			try {
				// Calls Context.setWallpaper(Bitmap); any exception is logged and reported as
				// failure.
				setWallpaper(bm);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}
			return true;
		}
		
	}
	
	
	/**
	 * Saves the current item to external storage and returns a code that onPostExecute handles: 0
	 * no image data, 1 storage not mounted, 2 saved, 3 write failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer,Integer, Integer>{
		
		protected void onPreExecute() {
			showDialog(2);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				return 1;
			}

			String url = "";
			if(app.getStatus() != 3 && app.getStatus() != 4){
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if(data == null || position >= data.size()){
					return 0;
				}else{
					url = data.get(position).fullpic;
				}
			}else{
				List<String> datalist = app.createCurrPageData(currPage);
				if(datalist == null || datalist.size() <= 0 || position >= datalist.size())
				{
					return 0;
				}
				url = datalist.get(position);
			}
				
			// The URL passes through StringUtil.reDoUrl with a token made of "s" and the desired
			// minimum wallpaper width, for example "s960" when that width is 960.
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth()), false, false);
			
			if(bitmap == null){
				return 0;
			}else{
				
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				if(path == null){
					return 3;
				}else{

					// The bitmap is recycled only after a successful write.
					bitmap.recycle();
					return 2;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismissed in every case; dialog 2 was created through onCreateDialog when
			// onPreExecute called showDialog(2).
			saveToSDCardDialog.dismiss();
            switch(result){
            case 0://..没有图片数据
            	tolMessage(getString(R.string.change_one));
            break;
            case 1://SDCard没有装载........
            	new AlertDialog.Builder(PhotoActivity.this)//SD卡的状态不正确
	            .setIcon(R.drawable.sdcard)
	            .setTitle(R.string.check_sdcard)
				.setPositiveButton(R.string.sure, null)
				.show();
            	break;
            case 2://保存文件成功
            	tolMessage(getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
            break;
            case 3://保存文件失败
            	tolMessage(getString(R.string.save_faild));
            break;
            }
			super.onPostExecute(result);
		}
		
	}
	
	
	/**
	 * 分享连接
	 */
	private void shareBitmap(){
		// Does nothing unless a share title is configured. Reads the image through readImage only,
		// writes a copy to the SD card and shares it in an ACTION_SEND intent with the app's title
		// and description; when data or image is missing it shows the change_one toast.
		if(StringUtil.isNotNull(app.getShare_app_title())){
			String url ;
			if(app.getStatus() != 3 && app.getStatus() != 4){
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if(data == null || position >= data.size()){
					tolMessage(getString(R.string.change_one));
					return;
				}else{
					url = data.get(position).fullpic;
				}
			}else{
				List<String> datalist = app.createCurrPageData(currPage);
				if(datalist == null || datalist.size() <= 0 || position >= datalist.size())
				{
					tolMessage(getString(R.string.change_one));
					return;
				}
				url = datalist.get(position);
			}
			
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url, false);
			if(bitmap == null){
				tolMessage(getString(R.string.change_one));
			}else{
				String ss = "";
				ss = DalvonixTools.writeBitmap2SDCard(bitmap);
				
				ss = "file://" + ss;
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(ss));

				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}

	
	/**
	 * Loads the slide animations used by onFling and the fades for the action menu. When a
	 * slide-in starts, the menu fades in only if it is hidden and the new item is the very first
	 * one (page 1, index 0); if it is visible it fades out. fade_in hides the show-menu button at
	 * its start and shows the menu at its end; fade_out hides the menu and shows the button at its
	 * end.
	 */
	public void initAnimation(){
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in );
        left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out );
        in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left );
        out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right );
        
        fade_in =  AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fade_out =  AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        
        right_in.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE && currPage ==1 && position == 0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility() == View.VISIBLE){
					menus.startAnimation(fade_out);
				}
			}
        });
        
        in_left.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE && currPage ==1 && position == 0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility() == View.VISIBLE){
					menus.startAnimation(fade_out);
				}
			}
        });
        
        fade_in.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE){
					menus.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility() != View.VISIBLE){
					showmenu.setVisibility(View.GONE);
				}
			}
        });
        
        fade_out.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility() == View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
        });
	}
	
	
	public void tolMessage(String text){
		Toast toast = Toast.makeText(this,text,Toast.LENGTH_SHORT);
		toast.show();
	}
	
	
	/**
	 * Main-thread handler for loader messages: 6 shows the spinner, 14 shows the change_one toast
	 * for background tasks, 15 prefetches an item and 16 fetches a page's bean list. Cases 15 and
	 * 16 drop pages outside 1..pageCount or more than one page from currPage.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 6 : //载入库存图片
				loading.setVisibility(View.VISIBLE);
				break;
			case 14:
				 tolMessage(getString(R.string.change_one));
				 break;
			case 15://事先加载图片数据
				int page = msg.arg1;
				int posi = msg.arg2;
				if(page > 0 && page <= pageCount && Math.abs(page - currPage )<= WILL_LOAD_PAGE_COUNT ){
					AWLog.i("willl load more>>>>"+page+">>>"+posi);
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					
					// In server statuses a page not yet fetched gets a list task, which then loads
					// the image itself; a fetched page gets an image task if the index is in
					// range.
					ArrayList<WallpaperBean> beans = app .getCacheData(page);
					if(beans  == null){
						app.tpe.execute(new LoadImageListThread(page,posi));
					}else if( posi < beans .size()){
						app.tpe.execute(new LoadImageThread(page,posi));
					}
				}
				break;
				
			case 16://载入Image list
				int pageto16 = msg.arg1;
				int posito16 = msg.arg2;
				if(pageto16 > 0 && pageto16 <= pageCount && Math.abs(pageto16 - currPage )<= WILL_LOAD_PAGE_COUNT ){
					AWLog.i("Load list:"+pageto16);
					app.tpe.execute(new LoadImageListThread(pageto16,posito16));
				}
				break;
			}
		};
	};
	
	
	/**
	 * Handler for image work: 2 starts a download for a page inside the window, and 5 hands the
	 * bitmap in msg.obj to onShowImage, which drops it if the item has changed.
	 */
	Handler imageHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            switch(msg.what){
            case 2://执行对线程到载入Image数据
                int page =msg.arg1;
                int posi =msg.arg2;
                if(page > 0 && page <= pageCount && Math.abs(page - currPage )<= WILL_LOAD_PAGE_COUNT  ){
                     app.tpe.execute(new LoadImageThread(page,posi));
                }
                break;
                
            case 5:

                //显示Image
            	Bitmap bitmap = (Bitmap)msg.obj;
                onShowImage(msg.arg1,msg.arg2,false,bitmap);
                break;
            }
            super.handleMessage(msg);
        };
    };
    
    
    /**
     * Downloads one item's image on the tpe executor. It checks the window again because currPage
     * may have moved since it was queued, and it shows the spinner when loading the current item.
     * It posts the bitmap to imageHandler only if the item is still current and recycles it
     * otherwise.
     */
    private class LoadImageThread implements Runnable{
        private int page,posi;

        public LoadImageThread(int page,int posi) {
            this.page = page;
            this.posi = posi;
        }
        
        public void run()
        {
        	
        	if(Math.abs(page - currPage )<= WILL_LOAD_PAGE_COUNT ){
            	
        		if(page == currPage && posi == position){
        			handler.sendEmptyMessage(6);
        		}
        		
            	String url = "";
            	switch(app.getStatus()){
            	case 1:
            	case 2:
            	case 5:
            		url = app.getCacheData(page).get(posi).fullpic;
            		break;
            	case 3:
            	case 4:
            		// Local paths pass through StringUtil.reDoUrl with the "s240" token before
            		// download.
            		url =  StringUtil.reDoUrl(app.createCurrPageData(page).get(posi),"s240");
            		break;
            	}
            	
            	// Returns if another task is already downloading this URL; the entry is removed
            	// once cacheImage returns.
            	if(runThreads.contains(url))return;
            	runThreads.add(url);
            	
            	Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false,false);
            	runThreads.remove(url);
	            if(bitmap != null){
	            	if(page == currPage && position == posi){
		                //载入图片
		                Message msg = imageHandler.obtainMessage(); 
		                msg.arg1 = page;
		                msg.arg2 =  posi;
		                msg.obj = bitmap;
		                msg.what = 5;
		                msg.sendToTarget();
	            	}else{
	            		bitmap.recycle();
	            	}
	            }
        	}
        }
    }
    
    
    
	/**
	 * Fetches a page's bean list from DataCenter using app.currURL(page) and stores a non-empty
	 * result in DalvonixApp.cache under that URL. It then loads the requested item: through
	 * readImage, posting it straight to imageHandler, or else by queuing a LoadImageThread. A null
	 * or empty list stores nothing and shows nothing.
	 */
	class LoadImageListThread implements Runnable{
	     private int page,posi;

	     public LoadImageListThread(int page,int posi) {
	          this.page = page;
	          this.posi = posi;
	     }
	     
	     public void run()
	     {
	          if(Math.abs(page - currPage )<= 1 ){
	               String url = app.currURL(page);
	               ArrayList<WallpaperBean> result =  DataCenter.GetImageList(url);
	               if (result != null && result.size() > 0){
	            	   DalvonixApp.cache.put(url, result);
	                  
	                   if(Math.abs(page - currPage )<= WILL_LOAD_PAGE_COUNT  &&  posi < result .size()){
	                  		WallpaperBean bean = result .get(posi);
	                  		Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
	                  		
	                  		if(bitmap == null){
	                  			app.tpe.execute(new LoadImageThread(page,posi));
	                  		}else{
	                  	        Message msg = imageHandler.obtainMessage(); 
	                  	        msg.arg1 = page;
	                  	        msg.arg2 =  posi;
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
