/*
 * Shows one wallpaper at a time full screen and lets the user swipe through a paged list of them,
 * drawn either from server page lists or from locally stored pictures, depending on the app's
 * status value. A swipe changes currPage and position, swaps which of two ImageViews is visible,
 * and calls onChangeBegin, which shows the cached bitmap or queues loads for it and for both
 * neighbours. Loads run as Runnables on the app's tpe executor and post results back through two
 * main-thread Handlers; onShowImage keeps a bitmap only if it still matches currPage and position.
 * Buttons set the wallpaper, save to the SD card, share, or toggle a favourite flag stored in the
 * app database.
 */
package com.dalvonix.twilightwallpapers;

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
import com.dalvonix.twilightwallpapers.data.WallpaperBean;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.DalvonixTools;
import com.dalvonix.twilightwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Index of the shown picture within currPage; swipes, preloads and every button action resolve
	 * the current picture from this pair.
	 */
	private int position;
	/**
	 * Page numbers start at 1: handlers reject pages below 1 or above pageCount, and a backward
	 * swipe stops at page 1, position 0.
	 */
	private int currPage;
	private int pageCount;
	private Animation in_left;
	private Animation out_right;
	private Animation right_in;
	private Animation left_out;
	private Animation fade_in;
	private Animation fade_out;
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	private int clientheight;
	private int clientwidth;
	/**
	 * Both dialogs are built lazily in onCreateDialog and dismissed by the AsyncTask that opened
	 * them.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	private LinearLayout menus;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon; the favourite button reads it to choose between deleting and saving.
	 */
	private boolean isfavorite;
	private ProgressBar loading;
	private ImageView showmenu;
	private DalvonixApp app;
	/**
	 * Direction of the last swipe (true is forward), used by willLoadMore to preload the neighbour
	 * in that direction first.
	 */
	private boolean isNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// initData must run first because the later steps and onChangeBegin read currPage,
		// position and pageCount; onChangeBegin also needs the views from initView.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Shows the picture at currPage/position from whatever is cached, then schedules preloading of
	 * the pictures on either side.
	 */
	void onChangeBegin() {
		// statuses 1, 2 and 5 show server data, 3 and 4 show locally stored pictures
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// Values 1, 2 and 5 read WallpaperBean lists cached per page; 3 and 4 read URL lists
			// from app.createCurrPageData.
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
	 * Computes both neighbours assuming four pictures per page (positions 0 to 3). For example
	 * page 2, position 3 gives next (3, 0) and previous (2, 2); page 2, position 0 gives next (2,
	 * 1) and previous (1, 3). Page 1, position 0 gives previous page 0, which the handler drops
	 * because it requires a page above 0.
	 */
	private void willLoadMore(int page, int posi) {
		int nextPage, nextPosi;
		int prevPage, prevPosi;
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
			nextPage = prevPage = page;
			nextPosi = posi + 1;
			prevPosi = posi - 1;
		}
		int time1, time2;
		// After a forward swipe the next picture is requested at 2 s and the previous at 3 s;
		// after a backward swipe the delays are swapped.
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		// The handler re-checks the page against currPage on delivery, so a preload is dropped if
		// the user has moved more than one page away by then.
		Message msg = handler.obtainMessage();
		msg.what = LOAD_IMAGELIST_WILL;
		msg.arg1 = nextPage;
		msg.arg2 = nextPosi;
		handler.sendMessageDelayed(msg, time1);
		// A fresh Message is needed because the first one is already queued and cannot be reused.
		msg = handler.obtainMessage();

		msg.what = LOAD_IMAGELIST_WILL;
		msg.arg1 = prevPage;
		msg.arg2 = prevPosi;
		handler.sendMessageDelayed(msg, time2);

	}

	/**
	 * Reads the picture only from what readImage returns here; if nothing comes back it shows an
	 * empty view on the placeholder background and, after 500 ms, asks imageHandler to start a
	 * download. A position past the list end does nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, bitmap == null, bitmap);
			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = READ_IMAGE;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}

	}

	/**
	 * Without a cached list for the page it blanks the view (no placeholder) and after 500 ms
	 * posts LOAD_IMAGELIST to fetch the list; LoadImageListThread then loads the picture itself.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg1 = handler.obtainMessage();
			msg1.what = LOAD_IMAGELIST;
			msg1.arg1 = page;
			msg1.arg2 = posi;
			handler.sendMessageDelayed(msg1, 500);
		} else if (posi < beans.size()) {
			String url = beans.get(posi).fullpic;
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, bitmap == null, bitmap);
			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = READ_IMAGE;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}

	}

	public void initAdView() {
		// 1000 * 300 ms is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 300);

		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		float DENSITY = getResources().getDisplayMetrics().density;

		// Converts 320 x 52 dp to pixels, adding 0.5 to round; at density 1.5 this gives 480 x 78.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The ad is pinned to the bottom centre of the root RelativeLayout, on top of the images.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();

	}

	/**
	 * The launching Intent must carry extras; a missing key reads as 0.
	 */
	private void initData() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any display wider or taller than 500 px is treated as 480 x 800.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
	}

	/**
	 * Only one of the two is visible at a time and it holds the current picture; the other is the
	 * target for the next swipe.
	 */
	ImageView img1, img2;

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

		// The activity is the gesture listener, and both image views forward their touches so a
		// fling on either reaches onFling.
		mGestureDetector = new GestureDetector(this);

		img1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	// 获取图片
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Runs on the main thread, so it can update views posted from worker threads.
			switch (msg.what) {
			case READ_IMAGE:
				int ipage = msg.arg1, iposi = msg.arg2;
				// Requests for pages outside 1..pageCount or more than one page from currPage are
				// ignored.
				if (ipage > 0 && ipage <= pageCount) {
					if (Math.abs(ipage - currPage) > 1) { // 所显示图片间隔超过一个页面
						return;
					}
					app.tpe.execute(new LoadImageThread(ipage, iposi));
				}
				break;
			case SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				int page = msg.arg1, posi = msg.arg2;
				// onShowImage discards the bitmap if the user has since moved to another picture.
				onShowImage(page, posi, false, bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 显示大图片
	 * 
	 * @param page
	 * @param posi
	 * @param discolor
	 * @param bitmap
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		// A result for a picture that is no longer current is recycled right away to free its
		// memory instead of being shown.
		if (page != currPage || posi != position) {
			if (bitmap != null)
				bitmap.recycle();
			return;
		}
		// During a swipe visibility is switched before onChangeBegin runs, so the picture lands in
		// the incoming view while the outgoing one keeps the old image for its exit animation.
		ImageView imageView = img1.getVisibility() == View.VISIBLE ? img1 : img2;
		if (bitmap != null) {
			loading.setVisibility(View.GONE);
			imageView.setAnimation(AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_in));
			imageView.setImageBitmap(bitmap);
			// The star is refreshed only once a real bitmap is shown.
			toggleFavoriteStatus(page, posi);
		} else {
			imageView.setImageBitmap(null);
		}
		// discolor is true while a picture is still being fetched, which puts the placeholder
		// behind the empty view.
		if (discolor) {
			imageView.setBackgroundResource(R.drawable.imageback);
		} else {
			imageView.setBackgroundDrawable(null);
		}
	}

	@SuppressWarnings("unchecked")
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
			} else
				return;
			break;
		case 3:
		case 4:
			List<String> list = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3, list.get(posi));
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

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.i("onFling...");
		// Server pictures can be swiped only once the current page's list is cached; local
		// statuses are always allowed.
		if (app.getStatus() == 3 || app.getStatus() == 4 || app.getCacheData(currPage) != null)
			;
		else {
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		// A swipe drifting more than 250 px vertically is ignored.
		if (Math.abs(e1.getY() - e2.getY()) > 250) // 滑动的太偏
			return false;
		// Leftward drag of over 100 px at over 200 px/s moves forward.
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {// 左移
			if (app.getStatus() == 3 || app.getStatus() == 4) {
				if (currPage == pageCount && position == app.createCurrPageData(currPage).size() - 1) { // 最后一个页面的最后一张
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				// Moves past the end of the page list into position 0 of the next page; with four
				// pictures, position 3 becomes 4, which wraps to 0 on currPage + 1.
				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			} else {
				// The guard above ensures getCacheData(currPage) is not null here.
				if (currPage == pageCount && position == app.getCacheData(currPage).size() - 1) { // 最后一个页面的最后一张
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.getCacheData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}

			// Visibility is swapped before onChangeBegin so onShowImage writes into the view
			// sliding in.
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

		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {// 右移
			// Rightward drag of the same size moves back; the first picture of page 1 is the start
			// limit.
			if (position <= 0 && currPage == 1) {// 第一页的第一张
				tolMessage(getString(R.string.firstpage));
			} else {
				position--;
				// Stepping back from position 0 lands on position 3 of the previous page, again
				// assuming four pictures per page.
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
		// Always false, even after handling a swipe.
		return false;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(new Integer[] { 0 });
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.favorite:
			// Toggles the favourite: if starred, deletes the type 3 record and leaves the star on
			// if deleting fails; otherwise saves with type 3 and toasts the outcome.
			if (app.getStatus() == 3 || app.getStatus() == 4) {
				if (isfavorite) {
					if (app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position),
							String.valueOf(3))) {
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
				// A server picture can only be starred once its page list is cached.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.loadmore));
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
			// Swaps the small handle for the menu bar; the fade animations on later swipes swap
			// them back.
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(new Integer[] { 0 });
	}

	/**
	 * Loads the current picture on a worker thread with cacheImage and sets it as the system
	 * wallpaper; onPostExecute closes the dialog and toasts the result.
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
			// 1 is CONTEXT_MENU_ITEM_SETWALL, so onCreateDialog builds setWallpaperDialog on first
			// use.
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url;
			if (app.getStatus() == 3 || app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					// CHANGE_ONE goes through the main-thread handler because a toast cannot be
					// shown from this background thread.
					handler.sendEmptyMessage(CHANGE_ONE);
					return false;
				}
				url = data.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					handler.sendEmptyMessage(CHANGE_ONE);
					return false;
				}
				url = data.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(CHANGE_ONE);
				return false;
			} else {
				try {
					// Activity's own setWallpaper(Bitmap); any failure is logged and reported as
					// false.
					setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				return true;
			}

		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case CONTEXT_MENU_ITEM_SETWALL:
			setWallpaperDialog = new ProgressDialog(PhotoActivity.this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case CONTEXT_MENU_ITEM_SAVE:
			saveToSDCardDialog = new ProgressDialog(PhotoActivity.this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
		}
		return dialog;

	}

	static final int CONTEXT_MENU_ITEM_SETWALL = 1;
	static final int CONTEXT_MENU_ITEM_SAVE = 2;

	/**
	 * Result codes from SaveToSdCardTask, switched on in its onPostExecute.
	 */
	static final int SDCARD_ERROR = 1;
	static final int SAVE_SUCC = 2;
	static final int SAVE_FAIL = 3;
	/**
	 * Used both as a handler message and as a save result, meaning the picture is unavailable.
	 */
	static final int CHANGE_ONE = 14;
	/**
	 * Message codes; READ_IMAGE and SHOW_IMAGE go to imageHandler, the rest to handler.
	 */
	static final int SHOW_IMAGE = 5;
	static final int LOAD_IMAGE = 6;
	static final int LOAD_IMAGELIST = 16;
	static final int LOAD_IMAGELIST_WILL = 15;

	/**
	 * Requires mounted external storage, loads a copy of the current picture sized for the
	 * wallpaper, writes it to the SD card and reports the result as one of the codes above.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(CONTEXT_MENU_ITEM_SAVE);

		}

		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return SDCARD_ERROR;
			} else {
				String url;
				if (app.getStatus() == 3 || app.getStatus() == 4) {
					List<String> data = app.createCurrPageData(currPage);
					if (data == null || data.size() <= 0 || position >= data.size()) {
						return CHANGE_ONE;
					}
					url = data.get(position);
				} else {
					ArrayList<WallpaperBean> data = app.getCacheData(currPage);
					if (data == null || position >= data.size()) {
						return CHANGE_ONE;
					}
					url = data.get(position).fullpic;
				}

				// The URL is rewritten by StringUtil.reDoUrl with "s" plus the desired minimum
				// wallpaper width, e.g. "s960" for a width of 960.
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, StringUtil.reDoUrl(url, "s"
						+ PhotoActivity.this.getWallpaperDesiredMinimumWidth()), false, false);
				if (bitmap == null) {
					return CHANGE_ONE;
				} else {
					// writeBitmap2SDCard returns null on failure; the bitmap is recycled only
					// after a successful write.
					if (DalvonixTools.writeBitmap2SDCard(bitmap) != null) {
						bitmap.recycle();
						return SAVE_SUCC;
					} else {
						return SAVE_FAIL;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// saveToSDCardDialog exists here because onPreExecute showed it through
			// onCreateDialog.
			saveToSDCardDialog.dismiss();
			switch (result) {
			case SDCARD_ERROR:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case SAVE_SUCC:
				tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			case SAVE_FAIL:
				tolMessage(getString(R.string.save_faild));
				break;
			case CHANGE_ONE:
				tolMessage(getString(R.string.change_one));
				break;
			}
		}
	}

	private void shareBitmap() {
		// Sharing is available only when the app has a share title.
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String url;
			if (app.getStatus() == 3 || app.getStatus() == 4) {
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
			// Uses only what readImage returns, so a picture not yet loaded gives the change_one
			// toast instead of being shared.
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url, false);

			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + path;

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(android.content.Intent.EXTRA_TEXT, app.getShare_app_description());

				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));

				intent.setType("image/png");
				startActivity(intent);
			}
		}

	}

	/**
	 * Returning true lets the detector keep tracking the gesture so onFling can fire.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	GestureDetector mGestureDetector;

	/**
	 * right_in/left_out animate a forward swipe, in_left/out_right a backward one, and the fades
	 * show or hide the menu bar.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.slide_out_right);

		fade_in = AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_out);

		right_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// When the incoming picture starts sliding, a visible menu fades out; a hidden
				// menu fades in only when the target is page 1, position 0.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1 && position == 0)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE)
					menus.startAnimation(fade_out);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {

			}

		});
		in_left.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1 && position == 0)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE)
					menus.startAnimation(fade_out);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {

			}

		});
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				// The handle is hidden at the start of the fade-in and the menu made visible at
				// its end.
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

		fade_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// At the end of the fade-out the menu is hidden and the handle returned.
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	private static final int READ_IMAGE = 2;

	@SuppressWarnings("unchecked")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHANGE_ONE:
				tolMessage(getString(R.string.change_one));
				break;
			case LOAD_IMAGE:
				// onShowImage hides the spinner again once a bitmap is shown.
				loading.setVisibility(View.VISIBLE);
				break;
			case LOAD_IMAGELIST:
				int ipage = msg.arg1, iposi = msg.arg2;
				if (ipage > 0 && ipage <= pageCount) {
					// Same page-range and one-page-distance checks as imageHandler.
					if (Math.abs(ipage - currPage) > 1) { // 所显示图片间隔超过一个页面
						return;
					}
					AWLog.i("Load list:" + ipage);
					app.tpe.execute(new LoadImageListThread(ipage, iposi));
				}
				break;
			case LOAD_IMAGELIST_WILL:
				int tpage = msg.arg1, tposi = msg.arg2;
				if (tpage > 0 && tpage <= pageCount) {
					if (Math.abs(tpage - currPage) > 1) { // 所显示图片间隔超过一个页面
						return;
					}
					AWLog.i("willl load more>>>>" + tpage + ">>>" + tposi);
					// Local pictures need no list download, so only an in-range image load is
					// queued.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (tposi < app.createCurrPageData(tpage).size()) {
							app.tpe.execute(new LoadImageThread(tpage, tposi));
						}
						break;
					}
					// For server pictures, a missing page list is fetched first, and
					// LoadImageListThread then loads the image itself.
					ArrayList<WallpaperBean> beans = app.getCacheData(tpage);
					if (beans == null) {
						app.tpe.execute(new LoadImageListThread(tpage, tposi));
					} else {
						if (tposi < beans.size()) {
							app.tpe.execute(new LoadImageThread(tpage, tposi));
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * Loads the image list of a page into the cache, then the image at the
	 * given position.
	 */
	class LoadImageListThread implements Runnable {

		private int page, posi;

		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		/**
		 * Runs on the executor. The distance from currPage is checked before and after the network
		 * fetch because the user may swipe while the list downloads.
		 */
		public void run() {
			if (Math.abs(page - currPage) > 1) {
				return;
			}
			String url = app.currURL(page);
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);

			if (result != null && result.size() > 0) {
				// The list is cached only when it has entries, so a failed or empty fetch leaves
				// the page uncached and a later request will try again.
				DalvonixApp.cache.put(url, result);
				if (Math.abs(page - currPage) > 1) {
					return;
				}
				if (posi < result.size()) {
					WallpaperBean bean = result.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
					// If readImage returns nothing the picture is downloaded by a LoadImageThread;
					// otherwise it goes straight to imageHandler for display.
					if (bitmap == null) { // 没有下载
						app.tpe.execute(new LoadImageThread(page, posi));
					} else {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = SHOW_IMAGE;
						msg.sendToTarget();
					}
				}
			}
		}
	}

	public void tolMessage(String string) {
		Toast.makeText(this, string, Toast.LENGTH_SHORT).show();
	}

	/**
	 * URLs currently being downloaded by LoadImageThread, so a second request for the same URL
	 * returns instead of downloading again.
	 */
	private Vector<String> runThreads = new Vector<String>();

	private class LoadImageThread implements Runnable {
		private int page, posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		/**
		 * Runs on the executor: checks the page distance, shows the spinner if the target is the
		 * current picture, resolves its URL and downloads it with cacheImage.
		 */
		public void run() {
			if (Math.abs(page - currPage) > 1) { // 所显示图片间隔超过一个页面
				return;
			}
			if (page == currPage && posi == position) {
				handler.sendEmptyMessage(LOAD_IMAGE);
			}
			String url = "";

			switch (app.getStatus()) {
			case 3:
			case 4:
				List<String> data = app.createCurrPageData(page);
				url = data.get(posi);
				// Local pictures are fetched with the URL rewritten by reDoUrl using the "s240"
				// token.
				url = StringUtil.reDoUrl(url, "s240");
				break;
			case 1:
			case 2:
			case 5:
				url = app.getCacheData(page).get(posi).fullpic;
				break;
			}
			// A request whose URL is already in runThreads returns without downloading or showing
			// anything.
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
				runThreads.remove(url);
				if (bitmap != null) {
					// Shown only if the user is still on this picture; otherwise the bitmap is
					// recycled.
					if (page == currPage && position == posi) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = SHOW_IMAGE;
						msg.sendToTarget();
					} else {
						bitmap.recycle();
					}

				}
			}
		}
	}

}
