/*
 * A full-screen viewer that shows one wallpaper at a time and lets the user fling between images,
 * each addressed by a 1-based page and a position within that page. For launcher, search and
 * category status a page's list comes from server WallpaperBean lists held by the app; for
 * favorite and history status it comes from URL lists built by app.createCurrPageData.
 * onChangeBegin shows the current image from the local cache, or posts delayed messages to the two
 * Handlers, which queue LoadImageListThread or LoadImageThread on app.tpe; workers send bitmaps
 * back through imageHandler, and onShowImage draws one only if it still matches currPage and
 * position. Neighbouring images are prefetched the same way, and the menu sets the wallpaper,
 * saves, shares or toggles the favorite record in the app database.
 */
package com.dalvonix.illusionpics;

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
import android.util.DisplayMetrics;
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
import com.dalvonix.illusionpics.data.WallpaperBean;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.DalvonixTools;
import com.dalvonix.illusionpics.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements
		android.view.View.OnClickListener,GestureDetector.OnGestureListener{

	/**
	 * URLs that a LoadImageThread is downloading right now. A second thread that finds its URL
	 * here returns without downloading. Executor threads add and remove entries, and a Vector
	 * synchronizes each single call.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private int pageCount;
	private int currPage;
	private int position;
	/**
	 * Largest page distance from currPage at which a load is still started or finished. With 1, a
	 * request for page 5 is dropped while page 3 is shown.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	private int clientheight;
	private int clientwidth;
	private boolean isfavorite;

	private DalvonixApp app;

	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	/**
	 * Direction of the last fling, true for forward. willLoadMore uses it to prefetch the image in
	 * that direction first.
	 */
	private boolean isNext;

	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	private Animation fade_in;
	private Animation fade_out;
	GestureDetector mGestureDetector;
	private ImageButton favorite;
	private ImageView showmenu;
	private LinearLayout menus;
	private ProgressBar loading;
	
	/**
	 * Created on the main thread, so it runs there. It takes decoded bitmaps from worker threads
	 * and delayed download requests from the readCache methods.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Pages run from 1 to pageCount. The distance check drops requests made stale
				// because the user flung elsewhere during the 500 ms delay.
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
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
	 * Main-thread messages for the progress bar, the "change one" toast, and the delayed list and
	 * image loads that drive prefetching.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case DalvonixApp.SHOW_PROCESS:
				loading.setVisibility(View.VISIBLE);
				break;
			case DalvonixApp.CHANGE_ONE:
				tolMessage(getString(R.string.change_one));
				break;
			case DalvonixApp.LOAD_MORE:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Neighbour positions from willLoadMore can fall outside the valid pages (page 0
				// before page 1, pageCount + 1 after the last). Those messages are dropped here.
				if (page <= 0 || page > pageCount || Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
					break;
				AWLog.i("willl load more>>>>" + page + ">>>" + posi);
				// Local lists need no list download, so only the image thread is queued, and only
				// if the position exists in that page's list.
				if (app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
					if (posi < app.createCurrPageData(page).size())
						app.tpe.execute(new LoadImageThread(page, posi));
					break;
				}
				// 根据存储状态
				// 对于服务器端，如果有了列表就去加载 大图，通过 时间差把握顺序性；如果没有那就去加载列表之后再递归加载大图
				// 对于本地端，加载不存在缓存问题，
				ArrayList<WallpaperBean> beans = app.getCacheData(page);
				// No list yet for this server page, so the list is fetched first;
				// LoadImageListThread then loads the image itself.
				if (beans == null) {
					app.tpe.execute(new LoadImageListThread(page, posi));
				} else {
					if (posi < beans.size())
						app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			case DalvonixApp.WILL_LOAD_LIST:
				int page1 = msg.arg1;
				int posi1 = msg.arg2;
				if (page1 <= 0 || page1 > pageCount || Math.abs(page1 - currPage) > WILL_LOAD_PAGE_COUNT)
					;
				else {
					AWLog.i("Load list:" + page1);
					app.tpe.execute(new LoadImageListThread(page1, posi1));
				}
				break;
			}
		}

	};

	public void tolMessage(String string) {
		Toast.makeText(PhotoActivity.this, string, Toast.LENGTH_SHORT)
				.show();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) (PhotoActivity.this.getApplication());
		// A window feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// 初始化数据
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	
	/**
	 * Called after currPage or position changes. It shows the current image synchronously where it
	 * can, then schedules prefetching of its two neighbours.
	 */
	void onChangeBegin() {

		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER: // 当前状态为服务器分类
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			readCacheForServer(currPage, position);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE: // 当前状态为本地分类
		case DalvonixApp.APP_STATUS_HISTORY:
			readCacheForLocal(currPage, position);
			break;
		default:
			break;
		}
		// 第一个先加载到内存页面，第二个是提前加载到缓存，和图片的加载不存在互斥性 将会将要显示的内容按照消息的异步机制加载到内存
		willLoadMore(currPage, position);
	}


	/**
	 * Pages hold positions 0 to 3, so neighbours wrap across pages. Example: page 2, posi 3 gives
	 * next (3, 0) and prev (2, 2); page 1, posi 0 gives prev (0, 3), which the handler later drops
	 * as page 0.
	 */
	private void willLoadMore(int page, int posi) {
		int nextPage = page;
		int nextPosi = posi;
		int prevPage = page;
		int prevPosi = posi;
		if (posi == 3) {
			nextPage = page + 1;
			nextPosi = 0;
			prevPosi = posi - 1;
		} else if (posi == 0) {
			prevPage = page - 1;
			prevPosi = 3;
			nextPosi = posi + 1;
		} else {
			prevPosi = posi - 1;
			nextPosi = posi + 1;
		}
		int time1 = 2000;
		int time2 = 3000;
		// The neighbour in the fling direction is requested after 2 s and the other after 3 s, so
		// the likely next image loads first.
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what = DalvonixApp.LOAD_MORE;
		msg1.arg1 = nextPage;
		msg1.arg2 = nextPosi;
		handler.sendMessageDelayed(msg1, time1);
		Message msg2 = handler.obtainMessage();
		msg2.what = DalvonixApp.LOAD_MORE;
		msg2.arg1 = prevPage;
		msg2.arg2 = prevPosi;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * Local images: the URL for this slot is read from the on-disk cache with readImage. On a miss
	 * the placeholder background is shown (discolor true) and a download is requested after 500
	 * ms. A position past the list's end does nothing.
	 */
	private void readCacheForLocal(int page, int posi) {

		List<String> data = app.createCurrPageData(page);

		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url,false);
			onShowImage(page, posi, bitmap == null, bitmap);

			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}

		}
	}

	/**
	 * Server images: with no cached list, the view is cleared and a list load is scheduled after
	 * 500 ms. With a list, the slot's fullpic is read from the cache, and a download is scheduled
	 * on a miss.
	 */
	private void readCacheForServer(int page, int posi) {

		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = DalvonixApp.WILL_LOAD_LIST;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else if (posi < beans.size()) {
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, beans.get(posi).fullpic,false);
			onShowImage(page, posi, bitmap == null, bitmap);

			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * Adds a 320 by 52 dp AdWhirl banner at the bottom centre of the photoview layout. Example at
	 * density 1.5: 320 * 1.5 + 0.5 = 480.5 becomes 480 px, and 52 * 1.5 + 0.5 = 78.5 becomes 78
	 * px.
	 */
	public void initAdView() {

		// Five minutes in milliseconds.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float DENSITY = metrics.density;
		int width = (int) (320 * DENSITY + 0.5f);
		int hight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, hight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * The launching intent must carry extras with position, pageCount and currPage. Otherwise
	 * getExtras returns null and getInt fails.
	 */
	private void initData() {

		Bundle bundle = this.getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// A display over 500 px in either dimension is clamped to 480 by 800. Example: 720 by 1280
		// becomes 480 by 800.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
		
	}

	/**
	 * Two stacked views that swap on every fling. The visible one holds the current image while
	 * the other animates out.
	 */
	ImageView img1; 
	ImageView img2; 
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
		
		
		// Both views feed the same detector, so a fling on either reaches onFling. The listener
		// returns the detector's result, and because onDown returns true the view keeps receiving
		// the rest of the gesture.
		mGestureDetector= new GestureDetector(this);//创建一个手势侦测对象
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
	 * Results for a slot that is no longer current have their bitmap recycled to free memory. The
	 * current slot is drawn into the visible view with a fade-in, the progress bar is hidden, and
	 * the favorite star is refreshed.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {

		if (page == currPage && posi == position) {

			ImageView imageView = null;
			if (img1.getVisibility() == View.VISIBLE) {
				imageView = img1;
			} else {
				imageView = img2;
			}
			if (bitmap != null) {

				loading.setVisibility(View.GONE);
				imageView.setAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);
				toggleFavoriteStatus(page, posi);
			} else {
				// A null bitmap clears the previous picture, so the old image does not stay on
				// screen while the new one loads.
				imageView.setImageBitmap(null);
			}

			// discolor selects the placeholder background, which is shown while the image is still
			// missing.
			if (discolor) {
				imageView.setBackgroundResource(R.drawable.imageback);
			} else {
				imageView.setBackgroundDrawable(null);
			}
		} else {
			if (bitmap != null)
				bitmap.recycle();
		}
	}

	/**
	 * Each time a server image is shown, its fullpic is also saved with history status. The star
	 * then reflects whether a favorite record exists for the image. If the list is missing the
	 * method returns early; for any other status locadata stays null and the star turns off.
	 */
	private void toggleFavoriteStatus(int page, int posi) {

		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER: // 服务器分类
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic, DalvonixApp.APP_STATUS_HISTORY);
				locadata = app.getDb().showPhoto(DalvonixApp.APP_STATUS_FAVORITE, beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE: // 本地分类
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(DalvonixApp.APP_STATUS_FAVORITE,
					app.createCurrPageData(page).get(posi));
			;
		}
		// A null or empty query result means the image is not a favorite.
		if (locadata == null || locadata.size() <= 0) { // 表示未收藏
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		AWLog.i("onFling...");
		
		// While the current server page's list has not arrived, positions cannot be resolved, so
		// flings are refused with a toast.
		if(app.getStatus()!= DalvonixApp.APP_STATUS_HISTORY && app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getCacheData(currPage) == null)
		{
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		
		// Too much vertical travel means this is not a horizontal swipe.
		if (Math.abs(e1.getY() - e2.getY()) > DalvonixApp.SWIPE_MAX_OFF_PATH)
			return false;
		// A fling to the left (start x greater than end x), fast enough, moves forward.
		if (e1.getX() - e2.getX() > DalvonixApp.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > DalvonixApp.SWIPE_THRESHOLD_VELOCITY) {
			if (app.getStatus()== DalvonixApp.APP_STATUS_HISTORY || app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE) {
				// The last image is the final index of the last page's list.
				if (currPage == pageCount
						&& position == app.createCurrPageData(currPage).size() - 1) {
					tolMessage(this.getString(R.string.lastpage));
					return false;
				}
				position++;
				// Moving past the list's end wraps to position 0 of the next page. Example: page 2
				// has 4 items at position 3, so position becomes 4, which is at least 4, giving
				// page 3, position 0.
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			} else {
				if (currPage == pageCount
						&& position == app.getCacheData(currPage).size() - 1) {
					tolMessage(this.getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.getCacheData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}

			// Visibility swaps before onChangeBegin, so onShowImage draws into the incoming view.
			// Then both views animate.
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
		
		} else if (e2.getX() - e1.getX() > DalvonixApp.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > DalvonixApp.SWIPE_THRESHOLD_VELOCITY) {
			// Going back is blocked only at position 0 of page 1. Position -1 wraps to 3 on the
			// previous page, matching four images per page.
			if (position > 0 || currPage != 1) {

				position--;
				if (position == -1) {
					position = 3;
					currPage--;
				}
				if (img1.getVisibility() == View.VISIBLE) {
					img1.setVisibility(View.INVISIBLE);
					img2.setVisibility(View.VISIBLE);
					isNext = false;
					onChangeBegin();
					img1.startAnimation(out_right);
					img2.startAnimation(in_left);
				} else {
					img2.setVisibility(View.INVISIBLE);
					img1.setVisibility(View.VISIBLE);
					isNext = false;
					onChangeBegin();
					img1.startAnimation(in_left);
					img2.startAnimation(out_right);
				}
			} else {
				tolMessage(this.getString(R.string.firstpage));
			}
		} 
		return false;
	}

	/**
	 * The star button writes to or deletes from the favorite records, keyed by fullpic for server
	 * images and by the list string for local ones. A failed delete keeps the star on, and a
	 * failed save turns it off with a toast.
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
			if (app.getStatus()!= DalvonixApp.APP_STATUS_HISTORY && app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE) {
				// Without the server list there is no fullpic to store, so the click is ignored.
				if (app.getCacheData(currPage) == null)
					break;
				if (isfavorite) // 当前状态为favorite，点击之后转化为不收藏
				{
					if (app.getDb().deletePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							String.valueOf(DalvonixApp.APP_STATUS_FAVORITE))) { // 删除成功 
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(
							app.getCacheData(currPage).get(position).fullpic, DalvonixApp.APP_STATUS_FAVORITE)) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			} else { // 本地目录下的收藏
				if (isfavorite) {
					if (app.getDb().deletePhoto(
							app.createCurrPageData(currPage).get(position),
							String.valueOf(DalvonixApp.APP_STATUS_FAVORITE))) { // 删除成功
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(
							app.createCurrPageData(currPage).get(position), DalvonixApp.APP_STATUS_FAVORITE)) {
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
		// Replaces the show-menu button with the menu bar.
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			
			break;
		}

	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);

	}

	/**
	 * Downloads one image on app.tpe and sends it to imageHandler if it is still the current slot.
	 * It shows the progress bar first when it loads the visible image.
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
			// Re-checked because the task may have waited in the executor while the user flung on.
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
				return;

			if (page == currPage && posi == position) { // 根据posi判断显示或者隐藏
				handler.sendEmptyMessage(DalvonixApp.SHOW_PROCESS);
			}
			String url = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<WallpaperBean> beans = app.getCacheData(page);
				url = beans.get(posi).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				url = app.createCurrPageData(page).get(posi);
				// Local URLs are rewritten by reDoUrl with the suffix "s240" before download.
				url = StringUtil.reDoUrl(url, "s" + 240);
				break;
			}

			if (runThreads.contains(url))
				return;

			runThreads.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
				false,false);
			// The URL is removed once cacheImage returns, even with a null bitmap, so a later
			// request can try again.
			runThreads.remove(url);

			if (bitmap != null) {
				// The user may have flung during the download. A bitmap for another slot is
				// recycled instead of being sent.
				if (page == currPage && position == posi) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = posi;
					msg.obj = bitmap;
					msg.what = DalvonixApp.SHOW_IMAGE;
					msg.sendToTarget();
				} else {
					bitmap.recycle();
					bitmap = null;
				}
			}
		}
	}

	/**
	 * Fetches a server page's WallpaperBean list, stores it in DalvonixApp.cache under that page's
	 * URL, then shows or downloads the requested slot. A null or empty list stores nothing and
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
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
				return;
			String url = app.currURL(page);
			ArrayList<WallpaperBean> beans = DataCenter.GetImageList(url);
			if (beans != null && beans.size() > 0) {
				DalvonixApp.cache.put(url, beans); // 设置管理器的缓存

				// The distance is checked again after the network fetch, since currPage may have
				// moved during it.
				if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT
						&& posi < beans.size()) {
					// 检验缓存中有没有
					WallpaperBean bean = beans.get(posi);

					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
							bean.fullpic,false);
					// On a cache miss a separate LoadImageThread downloads the image; a hit is
					// sent straight to imageHandler.
					if (bitmap == null)
						app.tpe.execute(new LoadImageThread(page, posi));
					else {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = DalvonixApp.SHOW_IMAGE;
						msg.sendToTarget();
					}

				}

			}
		}
	}

	// 使用android自带wallpaper取设置壁纸
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Runs on the main thread. It closes the dialog opened by onPreExecute and toasts the
		 * result.
		 */
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();

			if (result) {
				tolMessage(getString(R.string.setwallsucc));
			}
			else {
				tolMessage(getString(R.string.setwallfaild));
			}
		}

		/**
		 * showDialog(1) makes onCreateDialog build setWallpaperDialog, which onPostExecute then
		 * dismisses.
		 */
		protected void onPreExecute() {
			showDialog(1);
		}

		/**
		 * The default branch joins the server statuses, so an unknown status uses the server list.
		 * Every failure posts CHANGE_ONE for a toast on the main thread and returns false, so
		 * onPostExecute shows the failure toast as well.
		 */
		protected Boolean doInBackground(Integer... params) {

			String path = null;
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
			default:
				ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
				if (beans==null || beans.size()<=0 || position >= beans.size()) {
					handler.sendEmptyMessage(DalvonixApp.CHANGE_ONE);
					return false;
				} else {
					path = beans.get(position).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data = app.createCurrPageData(currPage);
				if (data==null||data.size()<=0 || position >= data.size()){
					handler.sendEmptyMessage(DalvonixApp.CHANGE_ONE);
					return false;
				}else
					path = data.get(position);
				break;
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path, false,false);
			if (bitmap == null) {
				handler.sendEmptyMessage(DalvonixApp.CHANGE_ONE);
				return false;
			} else {
				try {
					// The Bitmap argument selects Context.setWallpaper(Bitmap), not this
					// activity's no-argument setWallpaper.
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
	 * Builds dialog 1 for setting the wallpaper and dialog 2 for saving. Each is stored in its
	 * field so the tasks can dismiss it. showDialog calls this only the first time an id is shown,
	 * so the fields keep the same instances.
	 */
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog dialog = null;

		switch(id)
		{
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
	
	/**
	 * Result codes read by onPostExecute: 1 means external storage is not mounted; 0 means no
	 * image for this slot or the download failed; 2 means saved; 3 means the write failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer,Integer,Integer>{   

		@Override
		protected void onPreExecute()
		{
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			
			String path =null;
			switch(app.getStatus())
			{
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
			default:
				ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
				if (beans==null || position >= beans.size()) {
					return 0;
				} else {
					path = beans.get(position).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> data = app.createCurrPageData(currPage);
				if (data==null || data.size()<=0 || position >= data.size()){
					return 0;
				}
				else
					path = data.get(position);
				break;
			}
			
			// The URL is rewritten with "s" plus the desired minimum wallpaper width. Example: a
			// width of 960 passes "s960" to reDoUrl.
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, StringUtil.reDoUrl(path, "s"+ getWallpaperDesiredMinimumWidth()), false,false);
			if(bitmap == null)
			{
				return 0;
			}else{
				if(null != DalvonixTools.writeBitmap2SDCard(bitmap))
				{
					bitmap.recycle();
					return 2;
				}else{
					return 3;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			
			// The field was set by onCreateDialog(2) when onPreExecute called showDialog.
			saveToSDCardDialog.dismiss();
			switch(result){
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard)
                .setTitle(R.string.check_sdcard)
                .setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			case 0:
				tolMessage(getString(R.string.change_one));
			}
			
		
		}
	}
	private void shareBitmap(){
		
		if(!StringUtil.isNotNull(app.getShare_app_title())) return;
		
		String path =null;
		switch(app.getStatus())
		{
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
		default:
			ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
			if (beans==null || position >= beans.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			} else {
				path = beans!=null?beans.get(position).fullpic:"";
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> data = app.createCurrPageData(currPage);
			if (data==null || data.size()<=0||position >= data.size()){
				tolMessage(getString(R.string.change_one));
				return;
			}
			else
				path =data!=null?data.get(position):"";
			break;
		}
		Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, path, false);
		if(bitmap == null)
		{
			tolMessage(getString(R.string.change_one));
		}else{
			path = DalvonixTools.writeBitmap2SDCard(bitmap);
			path = "file://"+path;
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
	 * Returning true on down lets GestureDetector keep tracking the gesture, so it can later
	 * report a fling.
	 */
	@Override
	public boolean onDown(MotionEvent e) {

		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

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
	 * Loads the slide and fade animations. Listeners tie the menu bar to each swipe: right_in and
	 * in_left, one of which starts on every fling, fade the menu in when it is hidden and the
	 * first image (page 1, position 0) is reached, or fade it out when it is showing.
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
				if(menus.getVisibility()!=View.VISIBLE && currPage==1 && position==0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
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
				if(menus.getVisibility()!=View.VISIBLE && currPage==1 && position==0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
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
		
		// fade_in hides the show-menu button at its start and makes the menu bar visible at its
		// end.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility()!=View.VISIBLE){
					showmenu.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE){
					menus.setVisibility(View.VISIBLE);
				}
			}
		});
		// At its end, fade_out hides the menu bar and brings back the show-menu button, which
		// onClick uses to reopen it.
		fade_out.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()==View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
	
	
	}
}
