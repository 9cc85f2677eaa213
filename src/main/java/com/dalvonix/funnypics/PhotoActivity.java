/*
 * Shows one image at a time full screen and moves through a paged list with horizontal flings.
 * Entries come either from server results cached per page (status 1, 2 or 5) or from local lists
 * (status 3 or 4). Each move updates currPage and position, swaps two ImageViews and calls
 * onChangeBegin, which shows the image if it can be read at once and otherwise schedules
 * background loads on app.tpe, then prefetches the neighbors after a delay. Worker runnables hand
 * results back through two Handlers, and onShowImage draws a bitmap only if its page and position
 * are still current, recycling it otherwise. A menu offers wallpaper, SD-card saving, sharing and
 * a favorite toggle, with an ad banner at the bottom.
 */
package com.dalvonix.funnypics;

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
import com.dalvonix.funnypics.data.WallpaperBean;
import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.DalvonixTools;
import com.dalvonix.funnypics.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements OnClickListener,
		OnGestureListener {
	private ProgressBar loading;
	/**
	 * Two views that take turns: the visible one holds the current image, and the hidden one is
	 * the one the next fling slides in.
	 */
	ImageView img1, img2;
	/**
	 * currPage is 1-based and bounded by pageCount; position is the index within that page, and
	 * the navigation code treats 3 as the last index of a page.
	 */
	private int position, clientheight, clientwidth, currPage, pageCount;

	private LinearLayout menus;
	private ImageView showmenu;
	private ImageButton favorite;
	/**
	 * URLs a LoadImageThread is downloading right now, so a second request for the same URL is
	 * skipped instead of being downloaded twice.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * isfavorite mirrors the star on the favorite button; isNext records whether the last fling
	 * went forward and decides which neighbor willLoadMore prefetches first.
	 */
	private boolean isfavorite, isNext;
	GestureDetector mGestureDetector;
	private DalvonixApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// Window features must be requested before setContentView, so the title bar and
		// full-screen flags are set first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏
		setContentView(R.layout.photoview);
		// initData supplies currPage, position and pageCount, and initView binds the views
		// onShowImage writes to, so both must run before onChangeBegin.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	
	/**
	 * Loads the image at currPage/position from the source that matches the app status, then
	 * queues prefetches of its neighbors; any other status shows nothing and only queues the
	 * prefetch.
	 */
	void onChangeBegin(){
		// 状态 1、2、5 读取服务器缓存数据, 3、4 读取本地数据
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
		// 加载下一页和前一页的数据
		willLoadMore(currPage, position);
	}
	
	/**
	 * 检查并获取前后页的数据
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Works out the entries just before and after (page, posi) and posts a what-15 message for
	 * each. Examples: page 2, posi 3 gives next (3, 0) and previous (2, 2); page 2, posi 0 gives
	 * next (2, 1) and previous (1, 3); page 2, posi 1 gives (2, 2) and (2, 0). Pages out of range,
	 * such as 0, are dropped later by the handler's bounds check.
	 */
	private void willLoadMore(int page,int posi){
		int nextPage, nextPosi;
		int prevPage, prevPosi;
		if(posi == 3){
			nextPage = page + WILL_LOAD_PAGE_COUNT;
			nextPosi = 0;
			prevPage = page;
			prevPosi = posi - 1;
		}else if(posi == 0){
			nextPage = page;
			nextPosi = posi + 1;
			prevPage = page - WILL_LOAD_PAGE_COUNT;
			prevPosi = 3;
		}else{
			prevPage = page;
			prevPosi = posi - 1;
			nextPage = page;
			nextPosi = posi + 1;
		}
		// The neighbor in the direction of travel is fetched after 2 seconds and the other after
		// 3, so a forward fling loads the next image first.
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
	 * Shows a local entry straight from DalvonixTools.readImage when it returns a bitmap. When it
	 * returns null, the view gets the gray background and a what-2 message 500 ms later starts a
	 * LoadImageThread. A posi past the end of the page's list does nothing.
	 */
	private void readCacheForLocal(int page,int posi){

		List<String> data = app.createCurrPageData(page);
		if(posi < data.size()){
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, (bitmap == null ) , bitmap);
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
	 * With no cached list for the page, the view is cleared without the gray background and a
	 * what-16 message 500 ms later fetches the list. With a list, this works like
	 * readCacheForLocal but uses the bean's fullpic URL.
	 */
	private void readCacheForServer(int page,int posi){
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if(beans == null){
			onShowImage(page, posi, false , null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		}else if(posi < beans.size()){
			WallpaperBean bean = beans.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, bean.fullpic, false);
			onShowImage(page, posi, (bitmap == null ) , bitmap);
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
	 * Image messages: what 2 starts a LoadImageThread, and what 5 carries a decoded bitmap back to
	 * the main thread for onShowImage.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1; int posi = msg.arg2;
				// Requests are dropped when the page is outside 1..pageCount or more than
				// WILL_LOAD_PAGE_COUNT away from the page now shown. For example, with currPage 5
				// only pages 4 to 6 pass, so delayed messages from earlier flings lapse.
				if(page > 0 && page <= pageCount && Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT){
					app.tpe.execute(new LoadImageThread(page,posi));
				}
				break;
			case 5:
				page = msg.arg1; posi = msg.arg2;
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(page,posi,false,bitmap);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Main-thread handler: 6 shows the progress bar, 14 shows the failure toast, 15 prefetches one
	 * neighbor, and 16 fetches a page's list.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 14:
				tolMessage(getString(R.string.change_one));// 获取失败
				break;
			case 15:
				int page = msg.arg1; int posi = msg.arg2;
				if(page > 0 && page <= pageCount && Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT){
					AWLog.i("willl load more>>>>" + page + ">>>" + posi);
					// In local mode this break leaves the whole switch, so the server lookup below
					// never runs for status 3 or 4.
					if(app.getStatus() == 3 || app.getStatus() == 4){
						if(posi < app.createCurrPageData(page).size()){
							app.tpe.execute(new LoadImageThread(page,posi));
						}
						break;
					}
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					// In server mode, an uncached page list is fetched by LoadImageListThread,
					// which then loads the image; with the list cached, only the image is needed.
					if(beans == null ){
						app.tpe.execute(new LoadImageListThread(page,posi));
					}else{
						if(posi < beans.size()){
							app.tpe.execute(new LoadImageThread(page,posi));
						}
					}
				}
				break;
			case 16:
				page = msg.arg1; posi = msg.arg2;
				if(page > 0 && page <= pageCount && Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT){
					AWLog.i("Load list:"+page);
					app.tpe.execute(new LoadImageListThread(page,posi));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Adds an AdWhirl banner of 320 by 52 dp to the bottom center of the photoview RelativeLayout.
	 */
	public void initAdView() {
		// Set the time for config caching (5 minutes)
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		// Disable test mode
		AdWhirlTargeting.setTestMode(false);

		// Create the adwhirl layout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		// convert dpi to pix
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 1.5 the banner is (int)480.5 = 480 by
		// (int)78.5 = 78 pixels.
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);

		// Set the adwhirl layout params
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		// Add the adwhirl layout to our display
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Reads position, pageCount and currPage from the launching intent; getExtras returns null
	 * when no extras were put, so the caller must supply them.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
		
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); // 获取屏幕宽、高用
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		
		// Any screen wider or taller than 500 pixels is treated as 480 by 800; for example, 720 by
		// 1280 becomes 480 by 800.
		if (clientwidth > 500 || clientheight > 500) {// 大屏统一按 480*800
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
		// Both image views feed their touches to one detector whose callbacks are this activity,
		// so a fling on either view reaches onFling.
		mGestureDetector = new GestureDetector(this);
		img1.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	/**显示指定页和位置的bitmap,因为这比较的复杂,将其独立出来
	 * 除去停止加载进度条.动画改变,数据源收藏检查..
	 * 不是当前显示的图片则回收
	 * @param discolor 是否显示灰色背景
	 */
	private void onShowImage(int page,int posi,boolean discolor,Bitmap bitmap){
		// Only the entry now shown is drawn; late results for any other entry are recycled because
		// nothing will display them.
		if(page == currPage && posi == position){
			// After a fling the views have already been swapped, so this picks the incoming view.
			ImageView imageView = img1.getVisibility() == View.VISIBLE ? img1 : img2;
			if (bitmap != null) {
					loading.setVisibility(View.GONE);
					imageView.setAnimation(AnimationUtils.loadAnimation(this,
							android.R.anim.fade_in));
					imageView.setImageBitmap(bitmap);
					// The favorite star is refreshed only when a real bitmap arrives.
					toggleFavoriteStatus(page,posi);// 刷新收藏状态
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
	
	/** 刷新收藏状态 */
	private void toggleFavoriteStatus(int page,int posi) {
		// Sets the star from whether the database holds the URL under category 3, the category the
		// favorite button writes. In server mode it first saves the URL under category 4, and it
		// returns without touching the star if the page's list is not cached. Any other status
		// leaves locadata null, which turns the star off.
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<WallpaperBean> beans = app.getCacheData(page);
				if(beans != null){
					app.getDb().savePhoto(beans.get(posi).fullpic, 4);
					locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
				}else return;
				break;
			case 3:
			case 4:
				locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
				break;
		}
		if ((locadata != null) && (locadata.size() > 0)) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	
	/**
	 * A swipe is ignored if it moves more than 250 pixels in Y. A horizontal swipe needs more than
	 * 100 pixels and a speed above 200 pixels per second. For example, from x 400 to x 250 at 800
	 * px/s counts as next. Every path returns false.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY) {
		AWLog.i("onFling...");
		// In server mode nothing can move until the current page's list is cached, so only the
		// loadmore toast is shown.
		if(app.getStatus() != 3 && app.getStatus() != 4 
				&& app.getCacheData(currPage) == null){
			tolMessage(getString(R.string.loadmore));
		} else if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		} else if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			// 下一页..
			if(app.getStatus() != 3 && app.getStatus() != 4 ){
				// At the last index of the last page the fling stops with a toast.
				if((currPage == pageCount) && (position == app.getCacheData(currPage).size() - 1)){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				// Moving past the end of the page's list wraps to position 0 of the next page; for
				// example, position 3 on a 4-entry page 2 becomes page 3, position 0.
				position++;
				if(position >= app.getCacheData(currPage).size()){
					position = 0;
					currPage++;
				}
			}else{
				if((currPage == pageCount) && (position == app.createCurrPageData(currPage).size() - 1)){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if(position >= app.createCurrPageData(currPage).size()){
					position = 0;
					currPage++;
				}
			}
			
			// Visibility is swapped before onChangeBegin so onShowImage writes to the incoming
			// view, and isNext is set before it so willLoadMore fetches the forward neighbor
			// first.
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
			// 上一页..

			if((position <= 0 && currPage == 1 )){
				tolMessage(getString(R.string.firstpage));
				return false;
			}
			
			// Going back from position 0 lands on position 3 of the previous page, whatever that
			// page's size; for example, page 2, position 0 becomes page 1, position 3.
			position--;

			if (position == -1) { // 这一页上一张没数据了..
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
		return false;
	}

	/**
	 * The favorite branch adds or removes the current URL in category 3 of the database, then sets
	 * the star and isfavorite from whether the save or delete reported success.
	 */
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
			if ((app.getStatus() == 3)
					|| (app.getStatus() == 4)) {
				if (isfavorite) {
					// A failed delete leaves the entry marked as a favorite.
					if (app.getDb().deletePhoto(
							app.createCurrPageData(currPage).get(position),
							String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(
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
			} else {
				// In server mode the toggle needs the page's cached list to find the fullpic URL.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if (isfavorite) {
					if (app.getDb().deletePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(
							app.getCacheData(currPage).get(position).fullpic,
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
		// The showmenu icon and the menus bar swap places.
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/*
	 * 设置墙纸
	 */
	private void setWallpaper() {
		// Hands the work to SetWallpaperTask; this no-argument method is separate from the
		// inherited setWallpaper(Bitmap) the task calls.
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Kept as fields so the tasks can dismiss the dialogs created in onCreateDialog.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/**
	 * Builds the progress dialog for showDialog(1) (setting the wallpaper) and showDialog(2)
	 * (saving to the SD card); any other id yields null.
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

	/**
	 * Fetches a page's image list from the server off the main thread, stores it in
	 * DalvonixApp.cache under the page URL, then shows or downloads the image at posi.
	 */
	class LoadImageListThread implements Runnable{
		private int page,posi;
		public LoadImageListThread(int page,int posi){
			this.page = page;this.posi = posi;
		}
		public void run() {
			// currPage can change while this waits in the executor or on the network, so the
			// distance is checked before the fetch and again after it.
			if(Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				String url = app.currURL(page);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				// An empty or null result caches nothing, so a later what-15 or what-16 message
				// tries again.
				if(result != null && result.size() > 0){
					DalvonixApp.cache.put(url,result);
					if(Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT && posi < result.size()){
						WallpaperBean bean = result.get(posi);
						Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
						// If the image is not readable yet, a LoadImageThread downloads it.
						// Otherwise the bitmap goes to the main thread as what 5, where
						// onShowImage drops it if it is no longer current.
						if(bitmap == null){
							app.tpe.execute(new LoadImageThread(page,posi));
						}else{
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page; msg.arg2 = posi;
							msg.obj = bitmap;
							msg.what = 5;
							msg.sendToTarget();
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * Downloads one image through DalvonixTools.cacheImage off the main thread and passes it to
	 * imageHandler if it is still the entry shown.
	 */
	private class LoadImageThread implements Runnable {
		private int page,posi;
		public LoadImageThread(int page,int posi){
			this.page = page;this.posi = posi;
		}
		public void run() {
			if(Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT){
				// The progress bar is shown only when this entry is the current one; views can be
				// touched only on the main thread, so message 6 does it there.
				if(page == currPage && posi == position){
					handler.sendEmptyMessage(6);
				}
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					// Server entries use the cached bean's fullpic; local URLs go through
					// StringUtil.reDoUrl with "s240".
					url = app.getCacheData(page).get(posi).fullpic;
					break;
				case 3:
				case 4:
					 url = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi),"s240");
					 break;
				}
				// Only the thread that added the URL downloads it; another request for a URL
				// already in flight returns without a result.
				if (!runThreads.contains(url)) {// 同一个url只下载一次
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url,false,false);
					runThreads.remove(url);
					if (bitmap != null) {
						if(page == currPage && posi == position){
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page; msg.arg2 = posi;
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
	}

	/**
	 * Sets the current image as wallpaper in the background, shows dialog 1 while it runs and a
	 * toast for the outcome.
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
			String url;
			// A missing list, an empty list or a position past its end fails. Message 14 puts the
			// failure toast on the main thread, because doInBackground runs on a worker.
			if(app.getStatus() == 3 || app.getStatus() == 4){
				List<String> data = app.createCurrPageData(currPage);
				if((data == null) || data.size() <= 0 || position >= data.size()){
					handler.sendEmptyMessage(14);
					return false;
				}
				url = data.get(position);
			}else{
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if((data == null) || data.size() <= 0 || position >= data.size()){
					handler.sendEmptyMessage(14);
					return false;
				}
				url = data.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false,false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			}
			try {
				// Resolves to the inherited setWallpaper(Bitmap); any exception it throws is
				// logged and counts as failure.
				setWallpaper(bitmap);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}
			return true;
		}
	}
	public void tolMessage(String s) {
		Toast.makeText(PhotoActivity.this, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Saves the current image to the SD card in the background. doInBackground returns 0 when no
	 * entry or bitmap is available, 1 when external storage is not mounted, 2 on success and 3
	 * when writing fails; onPostExecute maps each code to a toast or dialog.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String sdStatus = Environment.getExternalStorageState();
			if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {// SD卡可用
				String url;
				if(app.getStatus() == 3 || app.getStatus() == 4){
					List<String> data = app.createCurrPageData(currPage);
					if((data == null) || data.size() <= 0 || position >= data.size()){
						return 0;
					}
					url = data.get(position);
				}else{
					ArrayList<WallpaperBean> data = app.getCacheData(currPage);
					if((data == null) || position >= data.size()){
						return 0;
					}
					url = data.get(position).fullpic;
				}
				
				// The URL is rewritten with "s" plus the wallpaper's desired minimum width, for
				// example "s960" for a width of 960.
				url = StringUtil.reDoUrl(url,"s"+getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url,false,false);
				if (bitmap == null) {
					return 0;// 网络中出错
				}

				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				if (path != null) {
					bitmap.recycle();
					return 2;// 图片保存成功
				} else
					return 3;// 图片保存失败
			} else {
				return 1;// SD卡不存在或无法使用
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// saveToSDCardDialog was created by showDialog(2) in onPreExecute.
			saveToSDCardDialog.dismiss();
			switch (result) {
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
				tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
		}
	}

	private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String path; Bitmap bitmap = null;
			if((app.getStatus() == 4) || (app.getStatus() == 3)){
				List<String> data = app.createCurrPageData(currPage);
				if((data == null) || data.size() <= 0 || position >= data.size()){
					tolMessage(getString(R.string.change_one));
					return;
				}
				path = data.get(position);
				bitmap = DalvonixTools.readImage(this, path, false);
			}else{
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if((data == null) || position >= data.size()){
					tolMessage(getString(R.string.change_one));
					return;
				}
				path = data.get(position).fullpic;
				bitmap = DalvonixTools.readImage(this, path, false);
			}
			if(bitmap == null){
				tolMessage(getString(R.string.change_one));
			}else{
				path = DalvonixTools.writeBitmap2SDCard(bitmap);
				String url = "file://" + path;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 读权限
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,app.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				shareIntent.setType("image/png"); // 分享出的文件格式类型
				startActivity(shareIntent);
			}
		}
	}

	private Animation fade_in, fade_out, left_out, right_in, in_left, out_right;

	/**
	 * Returning true on the down event lets the detector receive the rest of the gesture and
	 * report onFling.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	/** 初始化动画 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// At the start of each slide-in, the menus bar fades out if shown, or fades in when the
		// new image is page 1, position 0 and the bar is hidden.
		right_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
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
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});
		// fade_in hides the showmenu icon at its start and shows the menus bar at its end;
		// fade_out hides the bar and restores the icon when it ends.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"
						+ menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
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
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
	}
}
