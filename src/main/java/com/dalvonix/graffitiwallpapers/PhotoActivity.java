/*
 * Shows one wallpaper at a time full screen and lets the user swipe through a paged list, four
 * entries per page as the index arithmetic assumes, with menu actions to set the picture as
 * wallpaper, save it, share it or mark it as a favorite. The app's status picks the source:
 * statuses 1, 2 and 5 read per-page WallpaperBean lists from the app's server cache, and 3 and 4
 * read per-page URL strings built by the app. onChangeBegin shows whatever is already on disk for
 * (currPage, position), then schedules downloads through two main-thread Handlers that hand
 * Runnables to the app's thread pool. Worker results come back as messages, so views are touched
 * only on the UI thread. currPage and position are shared between UI and workers, and the loading
 * steps recheck them so that stale results are dropped or recycled.
 */
package com.dalvonix.graffitiwallpapers;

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
import com.dalvonix.graffitiwallpapers.data.WallpaperBean;
import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.DalvonixTools;
import com.dalvonix.graffitiwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own click listener for the menu buttons and as the gesture listener behind both
 * image views; only onFling and onDown do real work among the gesture callbacks.
 */
public class PhotoActivity extends Activity implements OnClickListener,
		OnGestureListener {

	/**
	 * Shared by both image views' touch listeners, so a fling started on either view reaches
	 * onFling.
	 */
	GestureDetector mGestureDetector;

	/**
	 * img1 and img2 alternate: the visible one holds the current picture while the other animates
	 * out, and onShowImage draws into whichever is VISIBLE.
	 */
	ImageView img1;
	ImageView img2;

	/**
	 * Spinner shown through handler message 6 when a download starts for the item on screen, and
	 * hidden once a bitmap is displayed.
	 */
	private ProgressBar loading;

	/** 当前位置 */
	private int position;

	private ImageButton favorite;

	/**
	 * Button that reveals the menus layout; onClick hides the button and shows the layout.
	 */
	private ImageView showmenu;

	private LinearLayout menus;

	/**
	 * Mirrors the star icon; set from the database in toggleFavoriteStatus and flipped by the
	 * favorite button, so a click knows whether to delete or save.
	 */
	private boolean isfavorite;

	/**
	 * 是否往下一张
	 */
	private boolean isNext;

	private static final int WILL_LOAD_PAGE_COUNT = 1;

	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/**
	 * Screen size read in initData, capped to 480x800 on larger screens.
	 */
	private int clientwidth;
	private int clientheight;

	/**
	 * pageCount is the last valid 1-based page; pages outside 1..pageCount or more than one away
	 * from currPage are never loaded.
	 */
	private int pageCount;
	private int currPage;

	/**
	 * URLs that LoadImageThread is downloading right now; a Vector because pool threads add and
	 * remove entries.
	 */
	private Vector<String> runThreads = new Vector<String>();

	/**
	 * Application object holding the status, the page caches, the database and the executor tpe
	 * used for all background loading.
	 */
	private DalvonixApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// Must come before setContentView, otherwise the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);

		// Order matters: initData sets the page and position that onChangeBegin reads, and
		// initView binds the views that onShowImage writes into.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Displays the current item from whatever is already cached, then queues preloading of its
	 * neighbours; statuses other than 1 to 5 show nothing but still schedule preloads.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// 从服务器数据读取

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
	 * 延时预加载前后两张图片
	 */
	private void willLoadMore(int page, int posi) {
		// Index 3 rolls forward to index 0 of the next page and index 0 rolls back to index 3 of
		// the previous page. Example: page 2, posi 3 gives next (3,0) and prev (2,2); page 2, posi
		// 0 gives next (2,1) and prev (1,3).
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

		// The neighbour in the direction of travel is fetched first: after a forward swipe the
		// next item loads at 2 s and the previous at 3 s, after a backward swipe the reverse.
		int time1, time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		// No range check here; handler case 15 drops targets such as page 0 or pageCount+1, and
		// any that are no longer next to currPage once the delay ends.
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
	 * Shows the local entry if it is already on disk. When it is not, the view gets the
	 * placeholder background and a download is requested 500 ms later through imageHandler. An
	 * index past the page's list shows nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);

			// discolor is true exactly when no bitmap was found, so the placeholder background
			// marks a picture still to come.
			onShowImage(page, posi, bitmap == null ? true : false, bitmap);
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
	 * If the page's bean list is not cached yet, the view is cleared and handler message 16
	 * fetches the list, which then loads the picture. Otherwise it behaves like readCacheForLocal,
	 * using the bean's fullpic URL.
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
		} else {
			if (posi < beans.size()) {

				Bitmap bitmap = DalvonixTools.readImage(this,
						beans.get(posi).fullpic, false);

				onShowImage(page, posi, bitmap == null ? true : false, bitmap);
				if (bitmap == null) {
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
	 * Adds a 320x52 dp ad banner at the bottom centre of the photoview layout; the size is
	 * converted to pixels with rounding, e.g. density 1.5 gives 480x78 px.
	 */
	public void initAdView() {
		// Five minutes, in milliseconds (300000).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		// 1. Create an AdWhirlLayout instance.
		// Pass in an Activity and the Ad Whirl Key
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// Get the Screen Density
		float density = getResources().getDisplayMetrics().density;

		// Calculate the Width and Height of the AdWhirlLayout Container
		int width = (int) (320 * density + 0.5f); // 320 is the Width the
													// AdWhirlLayout renders
		int height = (int) (52 * density + 0.5f); // 52 is the Height the
													// AdWhirlLayout renders

		// 2. Create a LayoutParams instance for the AdWhirlLayout
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				width, height);
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// 3. Add the AdWhirlLayout to your layout container
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.photoview);
		relativeLayout.addView(adWhirlLayout, layout);
		relativeLayout.invalidate();
	}

	private void initData() {
		// The launching intent must carry extras, since bundle is used without a null check;
		// absent keys read as 0.
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display nCurrentDisplay = wm.getDefaultDisplay();
		clientheight = nCurrentDisplay.getHeight();
		clientwidth = nCurrentDisplay.getWidth();
		// Any dimension above 500 px replaces both values with 480x800, e.g. a 720x1280 screen is
		// stored as 480x800, while 320x480 is kept.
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

		mGestureDetector = new GestureDetector(this);
		// Routes every touch on either image view through this activity's gesture callbacks; the
		// view consumes the touch only when the detector returns true.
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
	 * Applies a result only if (page, posi) is still the item on screen; late results for an item
	 * the user has swiped away from are recycled instead, since no view will hold them.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		if (page == currPage && posi == position) {
			ImageView imageView = null;
			// onFling swaps visibility before calling onChangeBegin, so the visible view here is
			// the incoming one.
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
				// 设置正在看的图片收藏状态
				toggleFavoriteStatus(page, posi);
			} else {

				// No bitmap yet: clear the view so the previous picture does not linger while
				// loading.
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
	 * 判断当前查看的图片是否在收藏列表中设置状态
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		// Stays null for statuses outside 1 to 5, which leaves the star off.
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null) {
				// Before querying, the server URL is also stored through savePhoto with the number
				// 4; the favorite check itself looks up entries under 3, the same number the
				// favorite button saves and deletes with.
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			} else {

				// No bean list yet: the star keeps its current state.
				return;
			}

			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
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
	 * Handles horizontal swipes: a leftward fling of more than 100 px at over 200 px/s moves to
	 * the next item, a rightward one to the previous. Both end by swapping the two views and
	 * animating them, and the method returns false in every case.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");

		// With a server status nothing moves until the current page's list is cached, because the
		// bounds checks below need its size.
		if (app.getStatus() != 4 && app.getStatus() != 3) {
			if (app.getCacheData(currPage) == null) {
				tolMessage(getString(R.string.loadmore));
				return false;
			}
		}
		// 上下滑时屏幕不动
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) {

			if (app.getStatus() != 4 && app.getStatus() != 3) {

				// At the last item of the last page, stay put. Otherwise step forward and, past
				// the page's size, wrap to index 0 of the next page; e.g. page 2 with 4 items at
				// index 3 becomes page 3 index 0.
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
			} else {

				if (currPage == pageCount
						&& position == app.createCurrPageData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}
			// Visibility is swapped before onChangeBegin so onShowImage paints the incoming view;
			// the outgoing one then slides out left while the other slides in from the right.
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

		} else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 200) {
			// Only the first item of page 1 blocks going back. Stepping back from index 0 moves to
			// index 3 of the previous page.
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
	 * showmenu reveals the menu bar, wallpaper and save start their background tasks, share sends
	 * the picture, and favorite toggles the database entry.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		case R.id.wallpaper:
			setWallpaper();

			break;
		case R.id.save:
			// SAVE BITMAP
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			// 分享
			shareBitmap();
			break;
		case R.id.favorite:

			// Local statuses key the favorite by the page's URL string and server statuses by the
			// bean's fullpic; both use 3 as the list number.
			if (app.getStatus() == 4 || app.getStatus() == 3) {
				if (isfavorite) {
					// A failed delete leaves the item marked as favorite; a failed save leaves it
					// unmarked and shows a failure toast.
					if (app.getDb().deletePhoto(
							(String) app.createCurrPageData(currPage).get(
									position), String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {

						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(
							(String) app.createCurrPageData(currPage).get(
									position), 3)) {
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

				// Without the page's bean list there is no URL to store, so only the loadmore
				// toast is shown.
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
		}
	}

	private void setWallpaper() {

		new SetWallpaperTask().execute(0);
	}

	/**
	 * Builds the managed progress dialogs requested through showDialog: 1 for setting the
	 * wallpaper, 2 for saving. The activity creates each id once and reuses it, and the fields let
	 * the tasks dismiss them later.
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
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Saves the current picture to external storage off the UI thread. Result codes: 0 no picture
	 * available, 1 storage not mounted, 2 saved, 3 write failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {

			showDialog(2);

		}

		@Override
		protected Integer doInBackground(Integer... params) {

			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				String url = "";
				if (app.getStatus() == 4 || app.getStatus() == 3) {
					List<String> data = app.createCurrPageData(currPage);
					if (null == data || data.size() <= 0
							|| position >= data.size()) {
						return 0;
					}
					url = data.get(position);
				} else {
					ArrayList<WallpaperBean> data = app.getCacheData(currPage);
					if (null == data || position >= data.size()) {
						return 0;
					} else {
						url = data.get(position).fullpic;
					}
				}
				// The size tag comes from the wallpaper's desired minimum width, e.g. 960 gives
				// "s960", and is combined with the URL by reDoUrl before downloading.
				String size = "s" + getWallpaperDesiredMinimumWidth();
				url = StringUtil.reDoUrl(url, size);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						url, false, false);
				if (bitmap == null) {

					return 0;
				} else {
					// A non-null return from writeBitmap2SDCard counts as saved (2) and null as a
					// failed write (3); the bitmap is recycled only in the first case.
					if (null != DalvonixTools.writeBitmap2SDCard(bitmap)) {
						bitmap.recycle();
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
			// saveToSDCardDialog is set here because showDialog(2) in onPreExecute created it.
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
			}
		}
	}

	/**
	 * Loads the current picture from the cache or network and installs it as the system wallpaper;
	 * false comes back when no picture is available or setWallpaper throws.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {

			if (null != setWallpaperDialog && setWallpaperDialog.isShowing()) {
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

			if (app.getStatus() == 4 || app.getStatus() == 3) {
				List<String> data = app.createCurrPageData(currPage);
				if (null == data || data.size() <= 0 || position >= data.size()) {
					// Message 14 shows the change_one toast on the UI thread, besides the failure
					// toast from onPostExecute.
					handler.sendEmptyMessage(14);
					return false;
				}
				url = data.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (null == data || data.size() <= 0 || position >= data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				url = data.get(position).fullpic;
			}

			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
					false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					// Resolves to Context.setWallpaper(Bitmap), not the activity's no-argument
					// setWallpaper, because a Bitmap is passed.
					setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				return true;
			}
		}
	}

	/**
	 * Created on the UI thread, so its messages run there: 2 asks for a download of (arg1 page,
	 * arg2 index) if that page is still current or adjacent, and 5 displays the bitmap carried in
	 * obj.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				// 判断page是否在当前页或相邻页
				if (page <= 0 || page > pageCount
						|| (Math.abs(page - currPage)) > 1) {
					return;
				}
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
	 * 15 preloads a neighbour, fetching its page list first for server statuses when absent; 6
	 * shows the spinner; 16 fetches a page list; 14 shows the change_one toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Only pages 1..pageCount within one of currPage pass, e.g. with currPage 3 only
				// pages 2, 3 and 4.
				if (page <= 0 || page > pageCount
						|| (Math.abs(page - currPage)) > 1) {
					return;
				}
				AWLog.i("willl load more>>>>" + page + ">>>" + posi);
				// Local statuses need no list fetch; an index beyond the page's list is skipped.
				if (app.getStatus() == 3 || app.getStatus() == 4) {
					if (posi < app.createCurrPageData(page).size()) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}
					break;
				}
				ArrayList<WallpaperBean> beans = app.getCacheData(page);
				if (beans == null) {
					app.tpe.execute(new LoadImageListThread(page, posi));
				} else {
					if (posi < beans.size()) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}
				}
				break;
			case 6:// 加载图片
				loading.setVisibility(View.VISIBLE);

				break;
			case 16:
				// 判断page是否在当前页或相邻页
				page = msg.arg1;
				posi = msg.arg2;
				if (page <= 0 || page > pageCount
						|| (Math.abs(page - currPage)) > 1) {
					return;
				}
				AWLog.i("Load list:" + page);
				app.tpe.execute(new LoadImageListThread(page, posi));
				break;
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			}
		}

	};

	/**
	 * Downloads one picture on the pool; the range check is repeated because currPage may have
	 * moved while the task waited in the queue.
	 */
	private class LoadImageThread implements Runnable {
		private int page = 1;
		private int posi = 0;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) > 1) {
				return;
			}
			// Spinner only for the item on screen; a background preload stays silent.
			if (page == currPage && posi == position) {
				handler.sendEmptyMessage(6);
			}
			String url = "";
			// Local entries are requested with the "s240" tag; server entries use fullpic as is.
			switch (app.getStatus()) {
			case 3:
			case 4:
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi),
						"s240");
				break;
			case 1:
				url = app.getCacheData(page).get(posi).fullpic;
				break;
			case 2:
			case 5:
				url = app.getCacheData(page).get(posi).fullpic;
				break;
			}

			// 是否正在下载该图片，如果没有则下载
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
						false, false);
				// Removed right after the blocking download, so a later request for the same URL
				// can try again.
				runThreads.remove(url);

				if (bitmap != null) {
					// position and currPage are read after the download, so a result for an item
					// the user has left is recycled rather than posted.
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

	/**
	 * Fetches a page's bean list with DataCenter.GetImageList, stores it in DalvonixApp.cache
	 * under the page URL, then shows the requested picture from disk or queues a LoadImageThread
	 * for it.
	 */
	class LoadImageListThread implements Runnable {
		private int page = 1;
		private int posi = 0;

		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) > 1) {
				return;
			}
			String url = app.currURL(page);
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
			// A null or empty list is not cached, so the next request for the page fetches again.
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
			} else {
				return;
			}
			// Rechecked because the network fetch may take long enough for the user to move away.
			if (Math.abs(page - currPage) <= 1) {
				// 去下载
				if (posi < result.size()) {
					WallpaperBean bean = result.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
							bean.fullpic, false);
					if (bitmap == null) {
						app.tpe.execute(new LoadImageThread(page, posi));
					} else {
						// Posted even for an item that is not on screen; onShowImage recycles it
						// in that case.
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
	 * Must return true: onTouch returns the detector's result, and consuming ACTION_DOWN is what
	 * lets the image view receive the moves and release that make up a fling.
	 */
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

	/**
	 * Shares the current picture only when StringUtil.isNotNull accepts the share title. The
	 * picture must already be on disk; it is written to external storage and sent as a stream with
	 * the app's share title and description.
	 */
	private void shareBitmap() {
		String url = "";// 当前图片的高清url
		String share_app_title = app.getShare_app_title();
		if (StringUtil.isNotNull(share_app_title)) {

			if (app.getStatus() == 3 || app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (null == data || data.size() <= 0 || position >= data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				url = data.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (null == data || data.size() <= 0 || position >= data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				url = data.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				url = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + url;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				intent.setType("image/png");
				startActivity(intent);

			}
		}
	}

	/**
	 * Loads the slide and fade animations and wires them. Each slide-in fades the menu bar in when
	 * arriving at the first item of page 1 while it is hidden, and fades it out whenever it is
	 * shown.
	 */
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
				} else if (menus.getVisibility() == View.VISIBLE) {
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
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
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
		// Visibility changes only at the ends of the fades: fade_in hides the showmenu button at
		// start and shows the bar at its end, and fade_out hides the bar and brings the button
		// back at its end.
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

	// 向左飞入
	private Animation right_in;
	// 向左飞出
	private Animation left_out;
	// 向右飞入
	private Animation in_left;
	// 向右飞出
	private Animation out_right;
	private Animation fade_in;
	private Animation fade_out;

	// 显示短提示
	public void tolMessage(String mess) {
		Toast.makeText(this, mess, Toast.LENGTH_SHORT).show();
	}
}
