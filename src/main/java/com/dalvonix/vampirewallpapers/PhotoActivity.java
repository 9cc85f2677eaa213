/*
 * Shows one wallpaper at a time, full screen. The image is found by a page number and a position
 * within that page, both taken from the launching intent. The user can swipe between images, or
 * favorite, save, share or set the current one as wallpaper. onChangeBegin draws the current image
 * from what is already cached and schedules delayed loads of its two neighbours; these run on
 * app.tpe and report back through imageHandler and handler, which redraw only if the result still
 * matches currPage and position. img1 and img2 take turns as the visible view so a swipe can slide
 * one out and the other in, while saving and setting wallpaper run in AsyncTasks that show dialogs
 * made by onCreateDialog.
 */
package com.dalvonix.vampirewallpapers;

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
import com.dalvonix.vampirewallpapers.data.WallpaperBean;
import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.DalvonixTools;
import com.dalvonix.vampirewallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements OnClickListener,
		OnGestureListener {
	/**
	 * How many pages away from currPage a load may be and still run. With 1, only the current page
	 * and its direct neighbours are fetched, so on page 3 a request for page 5 is dropped.
	 */
	private final static int WILL_LOAD_PAGE_COUNT = 1;
	private ImageButton favorite;
	private DalvonixApp app;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	private int clientheight;
	private int clientwidth;

	private int currPage;
	private int pageCount;

	private int position;

	ImageView img1;
	ImageView img2;
	private ProgressBar loading;
	private ImageView showmenu;
	private LinearLayout menus;

	/**
	 * URLs that a LoadImageThread is downloading at the moment, checked so that a URL already in
	 * progress is not fetched a second time.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Direction of the last swipe, true for forward; willLoadMore uses it to fetch the neighbour
	 * in that direction first.
	 */
	private boolean isNext;


	/**
	 * Whether the current image is stored under category 3 in the app database; set by
	 * toggleFavoriteStatus and flipped by the favorite button.
	 */
	private boolean isfavorite;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();

		// Window features must be requested before setContentView, so this order cannot change.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.photoview);
		// initData runs first because onChangeBegin relies on currPage, position and pageCount,
		// and the views and animations must exist before the first image is drawn.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Shows the image at currPage/position and starts neighbour prefetching; it runs at start-up
	 * and after every swipe, once position and currPage are updated. Statuses 1, 2 and 5 look the
	 * image up through the beans from app.getCacheData, statuses 3 and 4 through the path list
	 * from app.createCurrPageData; any other status draws nothing but still prefetches.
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
		willLoadMore(currPage, position);
	}

	/**
	 * Finds the previous and next slots around page/posi, treating positions 0 to 3 as one page,
	 * and posts a delayed message 15 for each. Page 2 position 3 asks for page 3 position 0 and
	 * page 2 position 2; page 2 position 0 asks for page 1 position 3 and page 2 position 1. Pages
	 * out of range, such as 0, are filtered later by the handler.
	 */
	private void willLoadMore(int page, int posi) {
		int nextPage = page;
		int nextPosi = posi + 1;
		int prevPage = page;
		int prevPosi = posi - 1;
		if (posi == 0) {
			prevPage = page - 1;
			prevPosi = 3;
			nextPage = page;
			nextPosi = posi + 1;
		} else if (posi == 3) {
			nextPage = page + 1;
			nextPosi = 0;
			prevPage = page;
			prevPosi = posi - 1;
		}
		// The neighbour in the swipe direction gets the 2000 ms delay and the other one 3000 ms,
		// so a forward swipe fetches the next image before the previous one.
		int next = 3000;
		int prev = 2000;
		if (isNext) {
			next = 2000;
			prev = 3000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = nextPage;
		msg.arg2 = nextPosi;
		handler.sendMessageDelayed(msg, next);

		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = prevPage;
		msg.arg2 = prevPosi;
		handler.sendMessageDelayed(msg, prev);
	}

	/**
	 * Reads the path at posi from the page list and tries the local image cache on this thread. On
	 * a miss it shows an empty placeholder and, 500 ms later, asks imageHandler to download the
	 * image. A posi past the end of the list does nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url,
					false);
			// The third argument is true on a miss, which puts the placeholder background behind
			// the empty view.
			onShowImage(page, posi, bitmap == null, bitmap);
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
	 * Works like readCacheForLocal but takes bean.fullpic from the cached page list. When the page
	 * list itself is not cached yet, it clears the view and asks handler to fetch the list first
	 * (message 16, after 500 ms).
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
				String url = beans.get(posi).fullpic;
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url,
						false);
				onShowImage(page, posi, bitmap == null, bitmap);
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

	public void initAdView() {
		// The ad configuration expires after five minutes (1000 * 60 * 5 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(PhotoActivity.this,
				getString(R.string.adwhirl_key));
		// Convert the dps to pixels
		final float scale = getResources().getDisplayMetrics().density;
		// Rounds dp to pixels: at density 1.5, 320 dp gives 480.5, truncated to 480, and 52 dp
		// gives 78.
		int adWidth = (int) (320 * scale + 0.5f);
		int adHeight = (int) (52 * scale + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The banner is pinned to the bottom centre of the root RelativeLayout, over the images.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Reads page, page count and position from the intent extras, so the activity has to be
	 * started with extras present; a null bundle here would throw.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
		WindowManager wm = (WindowManager) getSystemService("window");
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any screen wider or taller than 500 px is treated as 480 x 800, so a 720 x 1280 display
		// yields 480 x 800 while 320 x 480 is kept.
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
		// Both image views feed the same detector, so whichever one is visible drives swipes into
		// onFling.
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
	 * Draws a bitmap only if it belongs to the image the user is on now; results for any other
	 * slot are recycled at once to free their memory. The target is whichever of img1/img2 is
	 * visible. A null bitmap clears the view, and discolor picks the placeholder background or
	 * none. A successful draw also hides the spinner and refreshes the favorite star.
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
				imageView.setAnimation(AnimationUtils.loadAnimation(
						PhotoActivity.this, android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);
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
	 * Sets the star and isfavorite by querying the database for this image under category 3. For
	 * statuses 1, 2 and 5 it first records the image with category 4, and returns early if the
	 * page list is not cached; statuses 3 and 4 use the local path. A null or empty query result
	 * means not a favorite.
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
	 * Receives results on the main thread: what 5 carries a loaded bitmap in obj to draw, what 2
	 * asks for a download of page arg1, position arg2.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Repeats the range check because the user may have swiped away during the 500 ms
				// delay; page must lie in 1..pageCount and within WILL_LOAD_PAGE_COUNT of
				// currPage.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Main-thread handler for UI work asked for by background threads and for prefetching. Message
	 * 6 shows the spinner, 14 toasts change_one, 15 prefetches a slot and 16 fetches a page list.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 14:
				tolMessage(PhotoActivity.this.getString(R.string.change_one));
				break;
			case 15: {
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					ArrayList<WallpaperBean> beans;
					AWLog.i("willl load more>>>>" + page + ">>>" + posi);
					// For statuses 3 and 4 the list is built locally, so only a position check is
					// needed before downloading.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					beans = app.getCacheData(page);
					// Without a cached page list the list has to be fetched first;
					// LoadImageListThread then loads the image itself.
					if (beans == null) {
						app.tpe.execute(new LoadImageListThread(page, posi));
					} else {
						if (posi < beans.size())
							app.tpe.execute(new LoadImageThread(page, posi));
					}
				}
				break;
			}
			case 16: {
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page, posi));
				}
				break;
			}
			}
		}
	};

	/**
	 * Runs on app.tpe. It downloads the image list for page and stores it in DalvonixApp.cache
	 * under the page URL. It then shows the image at posi from the disk cache, or queues a
	 * LoadImageThread to download it. currPage is checked before and after the network call
	 * because the user may move on while it runs.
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
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				String url = app.currURL(page);
				ArrayList<WallpaperBean> result = DataCenter
						.GetImageList(url);
				// A null or empty list is not cached, so a later request will try again.
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						if (posi < result.size()) {
							WallpaperBean bean = result.get(posi);
							Bitmap bitmap = DalvonixTools.readImage(
									PhotoActivity.this, bean.fullpic, false);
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
		}
	}

	/**
	 * Runs on app.tpe and downloads one image through DalvonixTools.cacheImage. Statuses 1, 2 and
	 * 5 use the bean's fullpic; statuses 3 and 4 rewrite the local path with StringUtil.reDoUrl
	 * and "s240". The result goes to imageHandler only if the slot is still current; otherwise it
	 * is recycled.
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
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				if (page == currPage && posi == position) {
					// The spinner is shown through handler because this code runs off the main
					// thread.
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
					String path = app.createCurrPageData(page).get(posi);
					url = StringUtil.reDoUrl(path, "s" + 240);
					break;
				}

				Bitmap bitmap = null;
				// skip urls that another thread is already downloading
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
							false, false);
					// The URL is removed once cacheImage returns, even with a null result, so a
					// later request can try it again. A skipped request leaves bitmap null and
					// posts nothing.
					runThreads.remove(url);
				}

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

	/**
	 * Handles the toolbar buttons. For favorite, statuses 3 and 4 key the database row by the
	 * local path and the rest by fullpic of the cached bean, both under category 3. The star
	 * follows the database result, so a failed delete leaves it on and a failed save leaves it
	 * off.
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
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				if (isfavorite) {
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
					boolean saveFavFlag = app.getDb().savePhoto(
							app.createCurrPageData(currPage).get(position),
							3);
					if (saveFavFlag) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(this.getText(R.string.favorite_succ)
								.toString());
					} else {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(this.getText(R.string.favorite_fail)
								.toString());
					}
				}
			} else {
				// Without a cached list for the current page there is no URL to store, so the user
				// is told to wait for loading.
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
					boolean saveFavFlag = app.getDb().savePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							3);
					if (saveFavFlag) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(this.getText(R.string.favorite_succ)
								.toString());
					} else {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(this.getText(R.string.favorite_fail)
								.toString());
					}
				}
			}
			break;
		// Showing the menu replaces the small toggle with the full row of buttons.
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
	 * Shows dialog 1, fetches the current image in the background from disk or network, and
	 * installs it. It then dismisses the dialog and toasts success or failure. An empty list or a
	 * position past its end posts message 14 and fails without a download.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			String msg;
			if (result) {
				msg = PhotoActivity.this.getString(R.string.setwallsucc);

			} else {
				msg = PhotoActivity.this.getString(R.string.setwallfaild);
			}
			tolMessage(msg);

		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean rt = true;
			String url;
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				} else {
					url = data.get(position);
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				} else {
					url = (data.get(position)).fullpic;
				}
			}

			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
					false, false);
			if (bitmap == null) {

				handler.sendEmptyMessage(14);
				rt = false;
			} else {
				try {
					// This resolves to the inherited setWallpaper(Bitmap), not this class's
					// no-argument setWallpaper; any exception it throws is logged and counted as
					// failure.
					setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					rt = false;
				}
			}
			return rt;
		}

	}

	/**
	 * Creates dialogs 1 and 2 on the first showDialog call and keeps them in fields so the tasks
	 * can dismiss them later; both spin indefinitely and can be cancelled with back.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 2:
			dialog = saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);
			break;
		case 1:
			dialog = setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			((ProgressDialog) dialog).setIndeterminate(true);
			((ProgressDialog) dialog).setCancelable(true);

			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Saves the current image to external storage and returns a status handled in onPostExecute: 0
	 * means no image could be found or loaded, 1 storage not mounted, 2 saved, 3 writing failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int status;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				status = 1;
			} else {
				String url;
				if (app.getStatus() == 3
						|| app.getStatus() == 4) {
					List<String> data = app.createCurrPageData(currPage);
					if (data == null || data.size() <= 0 || position >= data.size()) {
						return 0;
					} else {
						url = data.get(position);
					}
				} else {
					ArrayList<WallpaperBean> data = app.getCacheData(currPage);
					if (data == null || position >= data.size()) {
						return 0;
					} else {
						url = (data.get(position)).fullpic;
					}
				}
				// The URL is rewritten with "s" plus the desired wallpaper width, so a desired
				// width of 960 passes "s960" to reDoUrl.
				url = StringUtil.reDoUrl(url, "s"
						+ getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						url, false, false);
				if (bitmap == null) {
					status = 0;
				} else {
					if (DalvonixTools.writeBitmap2SDCard(bitmap) == null) {
						status = 3;
					} else {
						bitmap.recycle();
						status = 2;
					}
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dialog 2 was created by showDialog in onPreExecute, so the field is set by the time
			// this runs.
			saveToSDCardDialog.dismiss();
			String msg = "";
			switch (result) {
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard)
				.setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				msg = PhotoActivity.this.getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME;
				tolMessage(msg);
				break;
			case 3:
				msg = PhotoActivity.this.getString(R.string.save_faild);
				tolMessage(msg);
				break;
			case 0:
				msg = PhotoActivity.this.getString(R.string.change_one);
				tolMessage(msg);
				break;
			}
		}
	}

	/**
	 * Shares the current image only when the app has a share title. Unlike saving, it reads the
	 * image only from the local cache. It writes a copy to external storage and sends it as an
	 * image/png stream with the app's title and description; a missing cached image toasts
	 * change_one instead.
	 */
	private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String url;
			Bitmap bitmap;
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> urls = app.createCurrPageData(currPage);
				if (urls == null || urls.size() <= 0 || position >= urls.size()) {
					tolMessage(PhotoActivity.this.getString(R.string.change_one));
					return;
				} else {
					url = urls.get(position);
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					tolMessage(PhotoActivity.this.getString(R.string.change_one));
					return;
				} else {
					url = data.get(position).fullpic;
				}
			}
			bitmap = DalvonixTools.readImage(this, url, false);
			if (bitmap == null) {
				tolMessage(PhotoActivity.this.getString(R.string.change_one));
			} else {
				String filename = DalvonixTools.writeBitmap2SDCard(bitmap);
				String filePath = "file://" + filename;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(filePath));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}

	GestureDetector mGestureDetector;

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the touch sequence, which the detector needs in order to report
		// the fling that follows.
		return true;
	}

	/**
	 * A horizontal fling of more than 100 px at over 200 px/s changes the image, and more than 250
	 * px of vertical drift cancels it. Moving left, e.g. from x 400 to x 250, advances, and moving
	 * right goes back. Swiping is allowed only for statuses 3 and 4 or when the current page list
	 * is cached.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");

		if (app.getStatus() == 3
				|| app.getStatus() == 4
				|| app.getCacheData(currPage) != null) {
			if (Math.abs(e1.getY() - e2.getY()) > 250) {
				return false;
			}
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {// 前浏览
				if (app.getStatus() == 3
						|| app.getStatus() == 4) {
					// Stops at the last image of the last page. Otherwise position steps forward
					// and wraps to 0 on the next page when it runs off the current list, e.g.
					// position 3 of a four-image page 2 becomes page 3 position 0.
					if (currPage == pageCount
							&& position == (app.createCurrPageData(currPage).size() - 1)) {
						tolMessage(this.getString(R.string.lastpage));
						return false;
					}
					position++;
					if (position >= app.createCurrPageData(currPage).size()) {
						position = 0;
						currPage++;
					}
				} else {
					if (currPage == pageCount
							&& position == (app.getCacheData(currPage).size() - 1)) {
						tolMessage(this.getString(R.string.lastpage));
						return false;
					}
					position++;
					if (position >= app.getCacheData(currPage).size()) {
						position = 0;
						currPage++;
					}
				}

				// The hidden view is made visible before onChangeBegin so onShowImage draws into
				// the view sliding in. isNext is set first so the prefetch order follows the
				// swipe.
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
				return false;
			} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {// 后浏览
				// Going back stops at page 1 position 0; stepping below 0 wraps to position 3 of
				// the previous page, the same four-per-page layout willLoadMore uses.
				if (position <= 0 && currPage == 1) {
					tolMessage(this.getString(R.string.firstpage));
					return false;
				}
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
		} else {
			tolMessage(this.getString(R.string.loadmore));
		}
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

	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	private Animation fade_in;
	private Animation fade_out;

	/**
	 * Loads the slide and fade animations. When an incoming slide starts, the menu fades in if it
	 * is hidden and the user is on the very first image; otherwise a visible menu fades out.
	 * fade_in hides the toggle at its start and shows the menu row at its end, and fade_out hides
	 * the row and shows the toggle again at its end.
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
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		in_left.setAnimationListener(new Animation.AnimationListener() {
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
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		fade_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		fade_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

	}
	/**
	 * Shows a short toast on the calling thread; background code reaches it through message 14 on
	 * handler.
	 */
	public void tolMessage(String message) {
		Toast.makeText(PhotoActivity.this, message, Toast.LENGTH_SHORT).show();
	}
}
