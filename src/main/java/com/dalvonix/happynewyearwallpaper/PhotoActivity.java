/*
 * Shows one wallpaper image at a time, full screen. The user can swipe between neighbouring images
 * and can set, save, share or favourite the current one. The image on screen is chosen by currPage
 * and position. Each swipe updates them, swaps which of two ImageViews is visible and calls
 * onChangeBegin, which draws from cache and schedules prefetching of the next and previous images.
 * Background loads run as LoadImageListThread and LoadImageThread on app.tpe. Their results come
 * back as imageHandler and handler messages rather than touching views from the worker. Statuses
 * 1, 2 and 5 read cached WallpaperBean page lists, while statuses 3 and 4 read string page lists
 * from app.createCurrPageData.
 */
package com.dalvonix.happynewyearwallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.happynewyearwallpaper.data.WallpaperBean;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DalvonixTools;
import com.dalvonix.happynewyearwallpaper.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own click listener for the menu buttons and its own gesture listener, so the swipe
 * logic in onFling drives all navigation between images.
 */
public class PhotoActivity extends Activity implements OnClickListener,OnGestureListener{

	private DalvonixApp app;
	ImageView img1,img2;
	private ProgressBar loading;
	private ImageView showmenu;
	private LinearLayout menus;
	private ImageButton favorite;
		
	/**
	 * position is the index within page currPage (pages count from 1 up to pageCount); all three
	 * start from the launching intent and together select the image on screen.
	 */
	private int position,pageCount,currPage;
	private boolean isfavorite;
	/**
	 * Screen size, clamped in initData.
	 */
	private int clientheight, clientwidth;
	
	/**
	 * Slide animations for the two swipe directions plus fades for the menu bar, loaded once in
	 * initAnimation.
	 */
	private Animation right_in,left_out,in_left,out_right,fade_in,fade_out;
	/**
	 * Direction of the last swipe; willLoadMore uses it to prefetch the image in that direction
	 * first.
	 */
	private boolean isNext;
	GestureDetector mGestureDetector;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	
	/**
	 * Order matters: initData must set currPage and position before onChangeBegin reads them, and
	 * initView must bind img1, img2 and menus before the animation listeners and onShowImage use
	 * them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// Must run before setContentView, since Android rejects window feature requests once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
	 * 切换操作
	 */
	@SuppressWarnings("unchecked")
	void onChangeBegin(){

		// Statuses 1, 2 and 5 take the address from a cached WallpaperBean list, and statuses 3
		// and 4 take it from the string list; any other status draws nothing but still schedules
		// prefetch.
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage,position);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage,position);
			break;
		default:
			break;
		}
		// Prefetch runs even after a cache hit, so the neighbours are being fetched before the
		// next swipe.
		willLoadMore(currPage,position);
	}
	
	/**
	 * Works out the images just after and just before (page, posi), treating position 3 as the
	 * last of a page and wrapping to position 0 of the next page or 3 of the previous one. It then
	 * posts two delayed message 15s to handler. For example, page 2 posi 3 gives next (3, 0) and
	 * previous (2, 2), while page 2 posi 0 gives next (2, 1) and previous (1, 3). Targets outside
	 * 1..pageCount, such as page 0, are dropped by the handler's range check.
	 */
	private void willLoadMore(int page,int posi){
			int nextPage;
			int nextPosi;
			int prevPage;
			int prevPosi;
			if (posi == 3) {
				 nextPage = page + 1;
				 nextPosi = 0;
				 prevPage = page;
				 prevPosi = posi -1;
			} else if(posi == 0){
				 nextPage = page ;
				 nextPosi = posi + 1;
				 prevPage = page - 1;
				 prevPosi = 3;
			}
			else{
				 prevPage = page ;
				 prevPosi = posi - 1;
				 nextPage = page ;
				 nextPosi = posi + 1;
			}
			
			int time1,time2;
			// The neighbour in the swipe direction is fetched after 2 seconds and the other after
			// 3, so the likelier next image starts loading first.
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
	 * Looks up the address in the page's string list and tries readImage. A miss shows an empty
	 * view with the imageback background and, after 500 ms, asks imageHandler to start a
	 * LoadImageThread. A position past the list's end does nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);	
		if(posi < data.size()){
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url,false);
			onShowImage(page, posi,bitmap==null, bitmap);
			if(bitmap == null){
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * When the page's WallpaperBean list is not cached yet, this clears the view and after 500 ms
	 * sends message 16 so LoadImageListThread fetches the list and then the image. Once the list
	 * is cached it works like readCacheForLocal, using the bean's fullpic address.
	 */
	@SuppressWarnings("unchecked")
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if(beans == null){
			onShowImage(page, posi, false,null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg,500);
		}else{
			if(posi < beans.size()){
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, beans.get(posi).fullpic,false);
				onShowImage(page, posi,bitmap==null, bitmap);
				if(bitmap == null){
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
	 * Adds an AdWhirl banner pinned to the bottom centre of the photoview layout, with its config
	 * expiring after five minutes.
	 */
	public void initAdView() {

		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float density = getResources().getDisplayMetrics().density;
		// Converts 320 by 52 density-independent pixels to pixels, with +0.5 rounding to nearest;
		// at density 1.5 this gives 480 by 78.
		int width = (int) (320 * density + 0.5f);
		int height = (int) (52 * density + 0.5f);
		
		LayoutParams adWhirlLayoutParams = new LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		RelativeLayout  rl  =(RelativeLayout)findViewById(R.id.photoview);
		
		rl.addView(adWhirlLayout,adWhirlLayoutParams);
		rl.invalidate();
	}

	/**
	 * Reads the extras position, pageCount and currPage that select the starting image, then
	 * records the screen size.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Service.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		
		// Any screen wider or taller than 500 px is treated as 480 by 800, so 720 by 1280 becomes
		// 480 by 800 while 320 by 480 is kept.
		if(clientwidth > 500 || clientheight > 500){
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
		
		
		// Both image views feed their touches to one detector whose callbacks are this activity's
		// OnGestureListener methods, so a fling on whichever view is showing reaches onFling.
		mGestureDetector = new GestureDetector(this);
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
	 * Draws a bitmap only if (page, posi) is still the image on screen, using whichever of img1
	 * and img2 is visible; otherwise the bitmap is recycled at once. A null bitmap clears the view
	 * and leaves the spinner as it was. discolor chooses the imageback placeholder background over
	 * none. Showing a real bitmap hides the spinner, fades the image in and refreshes the
	 * favourite star.
	 */
	@SuppressWarnings("unchecked")
	private void onShowImage(int page, int posi, boolean discolor,
			Bitmap bitmap) {
		if(page == currPage && posi == position){
			ImageView imageView = null;
			if(img1.getVisibility() == View.VISIBLE){
				imageView = img1;
			}else{
				imageView = img2;
			}
			if(bitmap != null){
				loading.setVisibility(View.GONE);
				imageView
						.setAnimation(AnimationUtils.loadAnimation(this,
								android.R.anim.fade_in));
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
		}else{
			if(bitmap != null){
				bitmap.recycle();
			}
		}
	}

	/**
	 * Sets the star and isfavorite from whether db.showPhoto(3, address) returns any rows for the
	 * current address. For statuses 1, 2 and 5 it first records the address with savePhoto(...,
	 * 4). For those statuses it also returns without touching the star when the page list is not
	 * cached. For any status outside 1 to 5, locadata stays null and the star turns off.
	 */
	@SuppressWarnings("unchecked")
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if(beans != null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			}
			else{
				return;
			}
			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
			break;
		default:
			break;
		}
		
		if (locadata != null && locadata.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
			
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}


	/**
	 * Message 2 starts a LoadImageThread after a cache miss if its page is within 1..pageCount and
	 * at most one page from currPage. Message 5 carries a loaded bitmap in obj to onShowImage,
	 * which drops it if the user has moved on.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page,posi));
				
				}
				break;
			case 5:
				Bitmap bitmap = (Bitmap)msg.obj;
				onShowImage(msg.arg1, msg.arg2, false,bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Addresses that LoadImageThread is downloading right now, so a second request for the same
	 * address, such as a prefetch overlapping a direct load, is skipped.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Message 14 shows the change_one toast, 6 shows the spinner, 15 prefetches one neighbouring
	 * image and 16 fetches a page list. Messages 15 and 16 are ignored unless the page lies in
	 * 1..pageCount and at most one page from currPage; with currPage 3, pages 2 to 4 pass.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 15:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("willl load more>>>>"+page+">>>"+posi);
					// String-list statuses never fetch a page list, only check the position
					// against it.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					if(beans == null){
						//如果没有
						app.tpe.execute(new LoadImageListThread(page,posi));
					}else{
						//如果有，但是没有图片数据
						if(posi < beans.size()){
							app.tpe.execute(new LoadImageThread(page,posi));
						}
					}
				}
				break;
			case 16:
				page = msg.arg1;
				posi = msg.arg2;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page,posi));
				}
				break;
			}
		}
	};

	// 加载列表
	class LoadImageListThread implements Runnable {
		private int page, posi;

		@SuppressWarnings("unchecked")
		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		/**
		 * Fetches the WallpaperBean list for the page from app.currURL(page) and stores it in
		 * DalvonixApp.cache keyed by that address. The distance check repeats after the download
		 * because currPage may have changed meanwhile. It then reads the wanted image: a hit goes
		 * to imageHandler as message 5, and a miss starts a LoadImageThread. A null or empty list
		 * is not cached and nothing further happens.
		 */
		@Override
		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				String url = app.currURL(page);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);

				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					if (Math.abs(page - currPage) <= 1) {
						if (posi < result.size()) {
							//加载某张图片
							WallpaperBean bean = result.get(posi);
							Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic,false);
							if(bitmap == null){
								app.tpe.execute(new LoadImageThread(page,posi));
							}
							else{
								//通知显示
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

	// 图片在子线程里加载
	private class LoadImageThread implements Runnable {
		private int page, posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		/**
		 * Loads the image at (page, posi) through DalvonixTools.cacheImage. It hands the result to
		 * imageHandler as message 5 only if that image is still on screen, and otherwise recycles
		 * it. For the current image it first shows the spinner through handler message 6, since
		 * views must be changed on the main thread. Statuses 3 and 4 rewrite the address with the
		 * s240 token via StringUtil.reDoUrl; statuses 1, 2 and 5 read fullpic from the page's
		 * cached list.
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage && posi == position) {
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
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi), "s240");
					break;
				}
				// The address is marked in flight for the length of the download and cleared
				// afterwards, so overlapping requests for it are skipped rather than queued.
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(
							PhotoActivity.this, url, false,false);
					runThreads.remove(url);
					if (bitmap != null) {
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
	 * Returning true marks the down event as consumed, so the touch listeners keep receiving the
	 * rest of the gesture and onFling can fire.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
	}
	/**
	 * A fling moves to the next image when the finger travels more than 100 px left at over 200
	 * px/s, and to the previous one for the same movement to the right. A fling that drifts more
	 * than 250 px vertically is ignored. The incoming view is made visible before onChangeBegin so
	 * onShowImage draws into it, then the outgoing view slides out while the incoming one slides
	 * in. It always returns false.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		AWLog.i("onFling...");
		// 判断上下滑动
		if(
				app.getStatus() != 4 &&
				app.getStatus() != 3 &&
				app.getCacheData(currPage) == null
			)//防止列表还没加载就点击浏览图片
		{
			// For list statuses, swiping is refused until the current page's list has loaded.
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		// 左滑动
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {//下一张
			switch (app.getStatus()) {
			case 4:
			case 3:
				// The last image of the last page stops forward movement. Otherwise, stepping past
				// the page's list end wraps to position 0 of the next page; with a size of 4 and
				// position 3, the result is (currPage + 1, 0).
				if(currPage == pageCount && position == app.createCurrPageData(currPage).size()-1){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
				break;
			default:
				if(currPage == pageCount && position == app.getCacheData(currPage).size()-1){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.getCacheData(currPage).size()) {
					position = 0;
					currPage++;
				}
				break;
			}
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
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {//上一张
			// Going back from position 0 wraps to position 3 of the previous page; on page 1 at
			// position 0 only a toast is shown.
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
	 * The favourite button flips isfavorite, calling deletePhoto(address, 3 as text) when starred
	 * and savePhoto(address, 3) otherwise; a failed call restores the star's earlier state. For
	 * list statuses it does nothing until the current page's list is cached. The showmenu button
	 * hides itself and reveals the menu bar.
	 */
	@Override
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
		case R.id.favorite:
			if(app.getStatus() == 3 || app.getStatus() == 4){
				if(isfavorite){
					if (app.getDb().deletePhoto(
							app.createCurrPageData(currPage).get(position),
							String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					}else{
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					if ( app.getDb().savePhoto(
							app.createCurrPageData(currPage).get(position),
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
				
			}else if(app.getCacheData(currPage) != null){
				if(isfavorite){
					if (app.getDb().deletePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						
					}
					else{
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					if (app.getDb().savePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							3)) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} 
					else{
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
	
	// 设置为壁纸
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}
	
	/**
	 * Created on the first showDialog(1) or showDialog(2) and dismissed by the matching task's
	 * onPostExecute.
	 */
	ProgressDialog setWallpaperDialog,saveToSDCardDialog;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true); // 循环滚动
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true); // 循环滚动
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		}
		return dialog;
	}
		
	/**
	 * Shows dialog 1, then in the background resolves the current image's address from the string
	 * list or the cached bean list. It loads the image with cacheImage and passes it to the
	 * activity's setWallpaper(Bitmap). A missing address or image both sends handler message 14
	 * and returns false, so the change_one toast is followed by setwallfaild.
	 */
	class SetWallpaperTask  extends AsyncTask<Integer,Integer,Boolean>{
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog !=null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result) {
				tolMessage(getString(R.string.setwallsucc));
			} else {
				tolMessage(getString(R.string.setwallfaild));
			}
		}
		@SuppressWarnings("unchecked")
		@Override
		protected void onPreExecute() {
			showDialog(1);
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			String url;
			if( app.getStatus() == 4 || 
					app.getStatus() == 3){
				List<String> data = app.createCurrPageData(currPage);	
				if(data != null && data.size() > 0 && position < data.size()){
					url = data.get(position);
				}else{
					handler.sendEmptyMessage(14);
					return false;
				}
			}else{
				ArrayList<WallpaperBean> data =  app.getCacheData(currPage);
				if(data != null && data.size() > 0 && position < data.size()){
					url = data.get(position).fullpic;
				}else{
					handler.sendEmptyMessage(14);
					return false;
				}
			}
			Bitmap bm = DalvonixTools.cacheImage(PhotoActivity.this, url,false,false);
			if (bm == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					// This is the Bitmap overload, not the no-argument setWallpaper that starts
					// this task; any exception it throws is logged and reported as failure.
					setWallpaper(bm);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				return true;
			}
		}
	}
	/**
	 * Result codes: 0 means no image for the current position, 1 means external storage is not
	 * mounted, 2 means saved and 3 means the write failed. onPostExecute maps each code to a toast
	 * or, for 1, an alert dialog.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer,Integer,Integer>{
		@SuppressWarnings("unchecked")
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String sdStaus = Environment.getExternalStorageState();
			if (!sdStaus.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			
			String url = "";
			
			if(app.getStatus() == 4 || 
					app.getStatus() == 3){
				List<String> data = app.createCurrPageData(currPage);	
				if(data != null && data.size() > 0 && position < data.size()){
					url = data.get(position);
				}else{
					return 0;
				}
			}else{
				ArrayList<WallpaperBean> data =  app.getCacheData(currPage);
				if(data != null && position < data.size()){
					url = data.get(position).fullpic;
				}
				else{
					return 0;
				}
			}
			// Passes reDoUrl a size token built from the wallpaper's desired minimum width before
			// loading; a width of 960 gives s960.
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bm = DalvonixTools.cacheImage(PhotoActivity.this, url,false,false);
			if (bm == null) {
				return 0;
			} else {
				String filePath = DalvonixTools.writeBitmap2SDCard(bm);
				if (filePath == null) {
					return 3;
				} else {
					bm.recycle();
					return 2;
				}
			}
		}

		protected void onPostExecute(Integer result) {
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard)
				.setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			default:
				break;
			}
		}
	}

	// 分享到其他应用
	private void shareBitmap() {
		if(StringUtil.isNotNull(app.getShare_app_title())){
			
			String imgPath;
			if(app.getStatus() == 4 || 
					app.getStatus() == 3){
				List<String> data = app.createCurrPageData(currPage);	
				if(data != null && data.size() > 0 && position < data.size()){
					imgPath = data.get(position);
				}else{
					tolMessage(getString(R.string.change_one));
					return;
				}
			}else{
				ArrayList<WallpaperBean> datas = app.getCacheData(currPage);
				if(datas != null && position < datas.size()){
					imgPath = datas.get(position).fullpic;
				}else{
					tolMessage(getString(R.string.change_one));
					return;
				}
			}
			Bitmap bitmap = DalvonixTools.readImage(this, imgPath,false);
			if(bitmap == null){
				tolMessage(getString(R.string.change_one));
				return;
			}else{
				imgPath =DalvonixTools.writeBitmap2SDCard(bitmap);
			}
			
			String uri = "file://" + imgPath;
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
			share.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));

			share.setType("image/png");

			PhotoActivity.this.startActivity(share);
			
		}
		
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	
	/**
	 * Each slide-in animation, when it starts, fades the menu bar in if the bar is hidden and the
	 * first image (page 1, position 0) is shown, and fades it out if the bar is visible. fade_in
	 * hides the showmenu button at its start and shows the menu bar at its end. fade_out hides the
	 * bar and brings showmenu back at its end.
	 */
	public void initAnimation(){
		
		right_in = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.push_left_out);		 
		in_left = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.slide_out_right);
		
		fade_in = AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_out);
		
		right_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE && currPage == 1 && position == 0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility() == View.VISIBLE){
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
		
		in_left.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE && currPage == 1 && position == 0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility() == View.VISIBLE){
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
		
		
		
		fade_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i( "menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility() != View.VISIBLE){
					showmenu.setVisibility(View.GONE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE){
					menus.setVisibility(View.VISIBLE);
				}
			}
		});
		
		fade_out.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility() == View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
		
	}
	
	/**
	 * Toasts must be shown from a thread with a Looper, which is why background tasks post message
	 * 14 instead of calling this directly.
	 */
	public void tolMessage(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
	
}
