/*
 * Shows wallpapers full screen one at a time, each picked by a 1-based page number and a position
 * inside that page, and steps between them on horizontal flings. Two ImageViews take turns: a
 * fling swaps which one is visible, animates both, then calls onChangeBegin to fill the incoming
 * one from cache and to schedule neighbour preloads through two Handlers. Those Handlers hand
 * LoadImageListThread and LoadImageThread to the app's tpe executor, and decoded bitmaps come back
 * through imageHandler to onShowImage. Worker threads read currPage and position to drop results
 * the user has already swiped past. Menu buttons set the wallpaper, save or share the image, and
 * toggle a favourite record in the app database.
 */
package com.dalvonix.nbawallpapers;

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
import com.dalvonix.nbawallpapers.data.WallpaperBean;
import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.DalvonixTools;
import com.dalvonix.nbawallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Handles the menu button clicks and, through the GestureDetector built in initView, the flings
 * made on either image view.
 */
public class PhotoActivity extends Activity implements
		android.view.View.OnClickListener, OnGestureListener {
	/**
	 * Zero-based index of the shown image inside currPage; together with currPage it is the
	 * identity that stale loads are checked against.
	 */
	private int position;
	/**
	 * Highest page number; preload messages for pages above it are ignored.
	 */
	private int pageCount;
	private boolean isfavorite = false;
	private ImageView img1, img2;
	ProgressDialog setWallpaperDialog, saveToSDCardDialog;
	/**
	 * How many pages away from currPage a queued load may be and still run; with 1, a load for
	 * page 5 is dropped once the user is on page 7.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	private LinearLayout menus;

	/**
	 * Page numbers start at 1: the handlers reject page 0, and a right fling stops at page 1.
	 */
	private int currPage;
	private ProgressBar loading;
	private DalvonixApp app;
	/**
	 * Direction of the last fling; willLoadMore uses it to preload the neighbour in that direction
	 * first.
	 */
	private boolean isNext; // 是否是下一张
	/**
	 * URLs that LoadImageThread is downloading now, shared across executor threads; a URL already
	 * listed makes a second task skip it.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private ImageView showmenu;
	private ImageButton favorite;
	private int clientwidth, clientheight;
	GestureDetector mGestureDetector;

	/**
	 * right_in and left_out animate a forward fling; in_left and out_right animate a backward one.
	 */
	private Animation right_in; // 向右滑动进入
	private Animation left_out; // 向左侧滑出
	private Animation in_left; // 向左滑动进入
	private Animation out_right; // 向右侧滑出
	private Animation fade_in, fade_out;

	/**
	 * Order matters: the feature request must come before setContentView, initData must set the
	 * page and position before onChangeBegin reads them, and initView must bind the views that
	 * onShowImage uses.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((DalvonixApp) getApplication());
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
	 * Status 1, 2 or 5 reads WallpaperBean lists from getCacheData; status 3 or 4 reads plain URL
	 * lists from createCurrPageData. Called at start and after every fling, once the visible view
	 * has been swapped.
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
		// Preloading runs even when the current image was already cached, so the neighbours are
		// ready for the next fling.
		willLoadMore(currPage, position);
	}

	// 预先加载
	private void willLoadMore(int page, int posi) {
		int nextPage, nextPosi, prevPage, prevPosi;
		if (posi == 3) {
			nextPage = page + 1;
			nextPosi = 0;
			prevPage = page;
			prevPosi = posi - 1;
		} else if (posi == 0) {
			nextPage = page;
			nextPosi = posi + 1;
			prevPage = page - 1;
			prevPosi = 3;
		} else {
			prevPage = page;
			prevPosi = posi - 1;
			nextPage = page;
			nextPosi = posi + 1;
		}
		int time1, time2;
		// After a forward fling the next image is requested after 2 s and the previous one after 3
		// s; after a backward fling the order is reversed.
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		// Page and position travel in arg1 and arg2; handler case 15 decides whether to fetch the
		// list or only the image.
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
	 * Shows the image for a local URL if DalvonixTools.readImage can produce it. Otherwise
	 * onShowImage clears the view and sets the placeholder background, and imageHandler message 2
	 * starts a download 500 ms later. A position past the list end shows nothing.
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
				imageHandler.sendMessageDelayed(msg, 500l);
			}
		}
	}

	/**
	 * When the page's list is not cached yet, the view is cleared without a placeholder and
	 * message 16 fetches the list 500 ms later; the list task then loads the image itself.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500l);
		} else if (posi < beans.size()) {
			Bitmap bitmap = DalvonixTools.readImage(this, beans.get(posi).fullpic,
					false);
			onShowImage(page, posi, bitmap == null, bitmap);
			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500l);
			}
		}
	}

	public void initAdView() {
		// 1000 * 60 * 5 ms is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,getString(R.string.adwhirl_key));
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		// Converts 320×52 dp to pixels, rounding to nearest with +0.5; at density 1.5 this gives
		// 480×78 px.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * The starting intent must carry extras; getInt yields 0 for any of the three keys that is
	 * missing.
	 */
	private void initData() {
		Bundle bundle = this.getIntent().getExtras();
		this.position = bundle.getInt("position");
		this.pageCount = bundle.getInt("pageCount");
		this.currPage = bundle.getInt("currPage");
		WindowManager wm = (WindowManager) this.getSystemService("window");
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// A screen with either side above 500 px is treated as 480×800; 720×1280 becomes 480×800,
		// while 320×480 is kept.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
	}

	/**
	 * 初始化界面控件操作
	 */
	private void initView() {
		img1 = (ImageView) this.findViewById(R.id.img1);
		img2 = (ImageView) this.findViewById(R.id.img2);
		loading = (ProgressBar) this.findViewById(R.id.process);
		showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		menus = (LinearLayout) this.findViewById(R.id.menus);
		favorite = (ImageButton) this.findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);

		// The activity itself is the gesture listener. Both image views forward their touches, so
		// whichever one is visible receives the fling.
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

	/**
	 * Created on the UI thread, so its cases may touch views. Case 2 starts a download if the page
	 * is still near; case 5 displays a bitmap that a worker posted.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				// The user may have flung away during the 500 ms delay, so the page is checked
				// again against currPage.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					app.tpe.execute(new LoadImageThread(page, posi));
				}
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
	 * Shows the bitmap only if (page, posi) is still the current image, in whichever ImageView is
	 * visible. A bitmap for an image no longer shown is recycled, since nothing else holds it.
	 * discolor chooses the placeholder background.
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
				imageView.setAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);
				// The star is refreshed only once a real bitmap is shown, not for the empty
				// placeholder.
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
	 * Sets the star and isfavorite from the database. In status 1, 2 or 5 it first saves the URL
	 * with type 4 on each display and returns early if the list is not cached. In either status a
	 * non-empty type 3 lookup for the URL, the type that the favourite button saves, lights the
	 * star.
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
			List<String> urls = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3, urls.get(posi));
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
	 * Main-thread handler. Case 6 shows the spinner for workers, case 14 shows a toast, case 15
	 * preloads a neighbour and case 16 fetches a page list.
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
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("willl load more>>>>" + page + ">>>" + posi);
					// Local lists need no fetching, so only the image is loaded; the break leaves
					// the whole switch.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					// A missing list is fetched first, and LoadImageListThread then loads the
					// image at posi itself.
					if (beans == null) {
						app.tpe.execute(new LoadImageListThread(page, posi));
					} else if (posi < beans.size()) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}
				}
				break;
			case 16:
				int page1 = msg.arg1;
				int posi1 = msg.arg2;
				if (page1 > 0 && page1 <= pageCount
						&& Math.abs(page1 - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("Load list:" + page1);
					app.tpe.execute(new LoadImageListThread(page1, posi1));
				}
				break;
			}
		}
	};

	/**
	 * 列表数据加载次线程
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
			// A task can wait in the executor while the user moves on, so stale pages are dropped
			// before any network work.
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
				return;
			}
			String url = app.currURL(page);
			ArrayList<WallpaperBean> data = DataCenter.GetImageList(url);
			// A null or empty result stores nothing, so getCacheData stays null for that page and
			// onFling keeps refusing to move.
			if (data != null && data.size() > 0) {
				DalvonixApp.cache.put(url, data);
				if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT
						&& posi < data.size()) {
					WallpaperBean wall = data.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
							wall.fullpic, false);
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

	/**
	 * 图片加载次线程
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
				return;
			}
			// Message 6 is sent because views can only be changed on the UI thread.
			if (page == currPage && posi == position) {
				handler.sendEmptyMessage(6);
			}
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// In these statuses the task is only queued once the page's list is cached.
				url = app.getCacheData(page).get(posi).fullpic;
				break;
			case 3:
			case 4:
				url = app.createCurrPageData(page).get(posi);
				// Local URLs are passed through StringUtil.reDoUrl with "s240" before downloading.
				url = StringUtil.reDoUrl(url, "s240");
				break;
			}
			// Skips a URL that another task is already fetching, so the same image is not
			// downloaded twice at once.
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
						false, false);
				// Removed once the download ends, whatever its result, so a later request can try
				// again.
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

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Moves between images; every exit returns false. The gesture must stay within 250 px
	 * vertically and travel more than 100 px horizontally at over 200 px/s. A left fling advances
	 * and a right fling goes back.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// Status 3 or 4 always continues; otherwise the current page's list must be loaded, or a
		// toast asks the user to wait.
		if (app.getStatus() == 4
				|| app.getStatus() == 3
				|| app.getCacheData(currPage) != null) {

		} else {
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			// Fling left
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				// Stops at the last item of the last page, using that page's real list length.
				if (currPage == pageCount
						&& position == app.createCurrPageData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				// Moving past the end of the list starts the next page: page 2, position 3 in a
				// four-item list becomes page 3, position 0.
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			} else {
				if (currPage == pageCount
						&& position == app.getCacheData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.getCacheData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}
			// Visibility is swapped before onChangeBegin, so onShowImage writes into the incoming
			// view while the outgoing one animates away.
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
			// Fling right
			if (position <= 0 && currPage == 1) {
				tolMessage(getString(R.string.firstpage));
				return false;
			}
			position--;
			// Going back from position 0 lands on position 3 of the previous page.
			if (position == -1) { // 上一页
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
	 * For the favourite button, the star and isfavorite follow the database result: a failed
	 * delete keeps it on, a failed save keeps it off. Server-backed statuses need the current
	 * page's list first.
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
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				if (isfavorite) {
					boolean succ = app.getDb().deletePhoto(
							app.createCurrPageData(currPage).get(position),
							String.valueOf(3));
					if (succ) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					boolean succ = app.getDb().savePhoto(
							app.createCurrPageData(currPage).get(position),
							3);
					if (succ) {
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
					boolean succ = app
							.getDb()
							.deletePhoto(
									app.getCacheData(currPage).get(position).fullpic,
									String.valueOf(3));
					if (succ) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					boolean succ = app.getDb().savePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							3);
					if (succ) {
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
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 设置成壁纸
	 */
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * 设置壁纸异步请求
	 * 
	 * 
	 */
	class SetWallpaperTask extends
			AsyncTask<Integer, Integer, Boolean> {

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
			String url = "";
			Boolean b;
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				url = data.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				url = data.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
					false, false);
			if (bitmap == null) {// 如果为空
				handler.sendEmptyMessage(14);
				b = false;
			} else {
				try {
					setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					b = false;
					return b;
				}
				b = true;
			}
			return b;
		}
	}

	/**
	 * 保存到SD卡异步请求
	 * 
	 * 
	 */
	class SaveToSdCardTask extends
			AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer result;
			if (!Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				result = 1;
				return result;
			}
			ArrayList<WallpaperBean> data = null;
			String url = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data1 = app.createCurrPageData(currPage);
				if (data1 == null || data1.size() <= 0
						|| position >= data1.size()) {
					result = 0;
					return result;
				}
				url = data1.get(position);
			} else {
				data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					result = 0;
					return result;
				} else {
					url = data.get(position).fullpic;
				}
			}
			// Adds "s" plus the desired minimum wallpaper width, for example "s960", to the URL
			// through StringUtil.reDoUrl before downloading.
			url = StringUtil.reDoUrl(url, "s"
					+ getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
					false, false);
			if (bitmap == null) {
				result = 0;
				return result;
			} else {
				String filepath = DalvonixTools.writeBitmap2SDCard(bitmap);
				if (filepath != null) {
					bitmap.recycle();
					result = 2;
					return result;
				}
			}
			result = 3;
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Created by onCreateDialog(2) when onPreExecute first called showDialog(2), so it
			// exists here.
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
				tolMessage(getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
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
	 * 对话框样式
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			this.setWallpaperDialog = new ProgressDialog(this);
			this.setWallpaperDialog
					.setMessage(getString(R.string.setwallpapersing));
			this.setWallpaperDialog.setIndeterminate(true);
			this.setWallpaperDialog.setCancelable(true);
			return this.setWallpaperDialog;
		case 2:
			this.saveToSDCardDialog = new ProgressDialog(this);
			this.saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			this.saveToSDCardDialog.setIndeterminate(true);
			this.saveToSDCardDialog.setCancelable(true);
			return this.saveToSDCardDialog;
		}
		return null;
	}

	/**
	 * 通过第三者分享
	 * 
	 */
	private void shareBitmap() {
		if (!StringUtil.isNotNull(app.getShare_app_title())) {
			return;
		}
		String url = "";
		if (app.getStatus() == 3
				|| app.getStatus() == 4) {
			List<String> data = app.createCurrPageData(currPage);
			if (data == null || data.size() <= 0 || position >= data.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			url = data.get(position);
		} else {
			ArrayList<WallpaperBean> data = app.getCacheData(currPage);
			if (data == null || position >= data.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			url = data.get(position).fullpic;
		}
		Bitmap bitmap = DalvonixTools.readImage(this, url, false);
		if (bitmap == null) {
			tolMessage(getString(R.string.change_one));
		} else {
			String filepath = DalvonixTools.writeBitmap2SDCard(bitmap);
			Uri uri = Uri.parse("file://" + filepath);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					app.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
	}

	/**
	 * The other gesture callbacks do nothing and consume nothing.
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

	// 初始化动画效果
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		right_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else {
					if (menus.getVisibility() == View.VISIBLE) {
						menus.startAnimation(fade_out);
					}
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
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else {
					if (menus.getVisibility() == View.VISIBLE) {
						menus.startAnimation(fade_out);
					}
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

		fade_out.setAnimationListener(new AnimationListener() {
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
     * Toast
     * @param msg
     */
	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

}
