/*
 * Shows wallpaper images full screen one at a time, each addressed by a 1-based page and a
 * position inside that page, and moves between them with horizontal flings. Two ImageViews take
 * turns being visible, so the outgoing and incoming images can animate together. When the image
 * for the current page and position is not found by DalvonixTools.readImage, the UI-thread
 * handlers queue LoadImageListThread or LoadImageThread on app.tpe, and these post decoded bitmaps
 * back through imageHandler. Image URLs come from cached WallpaperBean lists for statuses 1, 2 and
 * 5, and from app.createCurrPageData for statuses 3 and 4. The menu buttons set the wallpaper,
 * save to the SD card, share the image and toggle a favourite record in app.getDb().
 */
package com.dalvonix.funnycatwallpapers;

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
import android.view.View.OnClickListener;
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
import com.dalvonix.funnycatwallpapers.data.WallpaperBean;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DalvonixTools;
import com.dalvonix.funnycatwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 
 * 图片浏览类
 * 
 */
public class PhotoActivity extends Activity implements OnClickListener,
		GestureDetector.OnGestureListener {

	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Created in onCreateDialog for ids 1 and 2, and dismissed by the onPostExecute of the
	 * matching task.
	 */
	ProgressDialog saveToSDCardDialog, setWallpaperDialog;
	private DalvonixApp app;
	/**
	 * Index of the shown image inside currPage; the neighbour and back-fling arithmetic treats 3
	 * as the last index of a page.
	 */
	private int position;
	/**
	 * Counts from 1: the handlers reject page 0, and currPage 1 with position 0 is treated as the
	 * first image.
	 */
	private int currPage;
	/**
	 * Upper bound used by the handlers before queuing loads, and by onFling to detect the last
	 * image.
	 */
	private int pageCount;
	private int clientwidth;
	private int clientheight;
	/**
	 * Exactly one of these is VISIBLE at a time, and onShowImage writes into whichever one that
	 * is.
	 */
	ImageView img1, img2;
	private ImageView showmenu;
	private LinearLayout menus;
	private ImageButton favorite;
	private ProgressBar loading;
	/**
	 * Mirrors the star icon, and decides whether a favourite tap deletes or saves.
	 */
	private boolean isfavorite;
	/**
	 * URLs that LoadImageThread is downloading right now; a Vector, so each add, contains and
	 * remove call from pool threads is synchronized.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Direction of the last fling (true for forward); willLoadMore uses it to prefetch the
	 * neighbour in that direction first.
	 */
	private boolean isNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// initData must run first because onChangeBegin reads the currPage, position and pageCount
		// it sets; initView must run before onChangeBegin because onShowImage touches img1, img2
		// and loading.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}


	/**
	 * Shows the current item from the source that the status selects, then schedules prefetch of
	 * both neighbours; a status outside 1 to 5 shows nothing but still prefetches.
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
	 * Works out the previous and next coordinates on the assumption of four items per page,
	 * indices 0 to 3: page 2, posi 3 gives next (3,0) and prev (2,2); page 2, posi 0 gives next
	 * (2,1) and prev (1,3). Handler case 15 drops any target outside 1..pageCount, so from page 1,
	 * posi 0 the prev page 0 is discarded.
	 */
	private void willLoadMore(int page, int posi) {
		int next_page = 0;
		int next_posi = 0;
		int prev_page = 0;
		int prev_posi = 0;
		if (posi == 3) {
			next_page = page + 1;
			next_posi = 0;
			prev_page = page;
			prev_posi = posi - 1;
		} else if (posi == 0) {
			next_page = page;
			next_posi = posi + 1;
			prev_page = page - 1;
			prev_posi = 3;
		} else {
			prev_page = page;
			prev_posi = posi - 1;
			next_page = page;
			next_posi = posi + 1;
		}
		int time1 = 0, time2 = 0;
		// After a forward fling the next image is requested after 2 s and the previous one after 3
		// s; after a backward fling the delays are swapped.
		if (isNext) {
			time1 = 2 * 1000;
			time2 = 3 * 1000;
		} else {
			time1 = 3 * 1000;
			time2 = 2 * 1000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = next_page;
		msg.arg2 = next_posi;
		handler.sendMessageDelayed(msg, time1);
		// A fresh Message is obtained because the one just queued cannot be sent a second time.
		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = prev_page;
		msg.arg2 = prev_posi;
		handler.sendMessageDelayed(msg, time2);

	}

	/**
	 * Reads the image for a local status from the cache on the UI thread. On a miss it shows the
	 * placeholder background and, 500 ms later, asks imageHandler to download it. If posi lies
	 * past the end of the list, nothing is shown.
	 */
	private void readCacheForLocal(int page, int posi) {

		List<String> urls = app.createCurrPageData(page);
		if (posi < urls.size()) {
			String imgurl = urls.get(posi);
			Bitmap bit = DalvonixTools.readImage(this, imgurl, false);
			onShowImage(page, posi, bit==null, bit);
			if (bit == null) {

				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500L);

			}
		}
	}

	/**
	 * While the page's bean list is not cached yet, it clears the current view without a
	 * placeholder and, after 500 ms, has handler case 16 fetch the list. Once the list is cached
	 * it behaves like readCacheForLocal, reading the bean's fullpic.
	 */
	private void readCacheForServer(int page, int posi) {

		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500L);

		} else {
			if (posi < beans.size()) {
				String imgurl = beans.get(posi).fullpic;
				Bitmap bit = DalvonixTools.readImage(this, imgurl, false);
				onShowImage(page, posi, bit ==null, bit);
				if (bit == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = page;
					msg.arg2 = posi;
					imageHandler.sendMessageDelayed(msg, 500L);

				}
			}
		}
	}

	public void initAdView() {
		// Ad configuration expires after 1000 * 60 * 5 = 300000 ms, that is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		// Converts a 320 x 52 dp banner to pixels, rounding to the nearest pixel; at density 1.5
		// this gives 480 x 78.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.photoview);
		rootLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		rootLayout.invalidate();
	}

	/**
	 * The launching intent must carry extras; missing position, pageCount or currPage keys read as
	 * 0.
	 */
	private void initData() {

		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();

		// If either side exceeds 500 px, both are replaced by 480 x 800 whatever the orientation:
		// 720 x 1280 becomes 480 x 800, while 320 x 480 is kept.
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

		// One detector, with this activity as its listener, serves both image views, so onFling
		// handles swipes on whichever view is visible.
		mGestureDetector = new GestureDetector(this);
		img1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		img2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

	}

	GestureDetector mGestureDetector;

	/**
	 * Applies a bitmap only if page and posi are still the current item; a stale bitmap is
	 * recycled because no view will hold it. A non-null bitmap hides the spinner, fades into the
	 * visible view and refreshes the star; showloading switches the placeholder background on or
	 * off.
	 */
	private void onShowImage(int page, int posi, boolean showloading, Bitmap bit) {

		if (page == currPage && posi == position) {
			ImageView currentImageView = null;
			if (img1.getVisibility() == View.VISIBLE) {
				currentImageView = img1;
			} else {
				currentImageView = img2;
			}
			if (bit != null) {
				loading.setVisibility(View.GONE);
				currentImageView.setAnimation(AnimationUtils.loadAnimation(
						this, android.R.anim.fade_in));
				currentImageView.setImageBitmap(bit);
				toggleFavoriteStatus(page, posi);
			}else{
				currentImageView.setImageBitmap(null);
			}
			if(showloading){
				currentImageView.setBackgroundResource(R.drawable.imageback);
			}else{
				currentImageView.setBackgroundDrawable(null);
			}
		} else {
			if (bit != null) {
				bit.recycle();
			}
		}

	}

	/**
	 * For statuses 1, 2 and 5 it records the shown URL with savePhoto(url, 4) on each display,
	 * then turns the star on if showPhoto(3, url) returns any row. If the bean list is missing it
	 * returns and leaves the icon as it is. Any other status leaves be null, so the star goes off.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> be = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			final List<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				be = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			} else {
				return;
			}
			break;

		case 3:
		case 4:
			List<String> urls = app.createCurrPageData(page);
			be = app.getDb()
					.showPhoto(3, urls.get(posi));
			break;
		}

		if (be != null && be.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		AWLog.i("onFling...");
		// For remote statuses, while the current page's list is not cached, a fling only shows the
		// load-more toast.
		if (this.app.getStatus() != 4
				&& app.getStatus() != 3
				&& app.getCacheData(currPage) == null) {
			tolMessage(getString(R.string.loadmore));
		} else {
			// Gestures with more than 250 px of vertical travel are ignored; a page turn needs
			// over 100 px of horizontal travel and more than 200 px/s of horizontal speed.
			float height = Math.abs(e1.getY() - e2.getY());
			if (height > 250f) {
				return false;
			}

			// A right-to-left swipe moves forward: position is incremented and wraps to 0 on
			// currPage + 1 once it reaches the page size. At the last index of page pageCount it
			// shows a toast and does not move.
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
				
				if (app.getStatus() != 4
						&& app.getStatus() != 3) {
					if ((currPage == pageCount && position == app
							.getCacheData(currPage).size() - 1)) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}

					position++;

					if (position >= app.getCacheData(currPage).size()) {
						position = 0;
						currPage++;
					}

				} else {
					if ((currPage == pageCount && position == app.createCurrPageData(currPage)
							.size() - 1)) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}

					position++;

					if (position >= app.createCurrPageData(currPage).size()) {
						position = 0;
						currPage++;
					}

				}

				// Visibility is swapped before onChangeBegin so that onShowImage writes into the
				// incoming view; the outgoing view then animates out.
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

			} else if (e2.getX() - e1.getX() > 100
					&& Math.abs(velocityX) > 200) {
				// A backward swipe stops at page 1, position 0. Otherwise position -1 wraps to
				// index 3 of the previous page, so from (3,0) it goes to (2,3).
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
		}
		// The result is always false, whether or not the fling turned the page.
		return false;
	}

	@Override
	public void onClick(View v) {
		// Favourite taps flip the record: when favourited it calls deletePhoto with type "3", and
		// on failure the star stays on; otherwise it calls savePhoto with type 3 and shows a
		// success or failure toast. Remote statuses first need the current page's list to be
		// cached.
		switch (v.getId()) {
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save:
			SaveToSdCardTask task = new SaveToSdCardTask();
			task.execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.favorite:
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				if (isfavorite) {
					List<String> urls = app.createCurrPageData(currPage);
					boolean be = app.getDb().deletePhoto(urls.get(position),
							String.valueOf(3));
					if (be) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					List<String> urls = app.createCurrPageData(currPage);
					boolean be = app.getDb().savePhoto(urls.get(position),
							3);
					if (be) {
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
					final List<WallpaperBean> beans = app.getCacheData(currPage);

					boolean be = app.getDb().deletePhoto(beans.get(position).fullpic,
							String.valueOf(3));
					if (be) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					final List<WallpaperBean> beans = app.getCacheData(currPage);
					boolean be = app.getDb().savePhoto(beans.get(position).fullpic,
							3);
					if (be) {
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
			// The showmenu button and the menu bar replace each other; the fade_out listener
			// reverses this.
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;

		}
	}

	private void setWallpaper() {
		SetWallpaperTask task = new SetWallpaperTask();
		task.execute(0);
	}

	/**
	 * Created as a field on the UI thread, so it runs worker results on that thread. Case 2 queues
	 * a download if the page is in range and within one page of currPage; case 5 displays a bitmap
	 * posted by a worker.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, posi));

				}

				break;
			case 5:
				Bitmap bit = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bit);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Also bound to the UI thread. Case 16 fetches a page list, case 15 prefetches a neighbour,
	 * and cases 6 and 14 let background code show the spinner or the change_one toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 16:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page, posi));
				}
				break;
			case 15:
				int page1 = msg.arg1;
				int posi1 = msg.arg2;
				if (page1 > 0 && page1 <= pageCount
						&& Math.abs(page1 - currPage) <= 1) {
					AWLog.i("willl load more>>>>" + page1 + ">>>" + posi1);
					// For local statuses only the image is needed, because the list comes from
					// createCurrPageData and does not have to be fetched.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi1 < app.createCurrPageData(page1).size()) {
							app.tpe.execute(new LoadImageThread(page1, posi1));
						}
						break;
					}
					ArrayList<WallpaperBean> beans = app.getCacheData(page1);
					if (beans == null) {
						app.tpe.execute(new LoadImageListThread(page1, posi1));
					} else {
						if (posi1 < beans.size()) {
							app.tpe.execute(new LoadImageThread(page1, posi1));
						}
					}
				}

				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Fetches a page list and caches it in DalvonixApp.cache under the page URL. It then shows the
	 * requested item from the image cache or queues LoadImageThread for it. A null or empty list
	 * leaves the cache untouched.
	 */
	class LoadImageListThread implements Runnable {

		private int page, posi;


		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			// 试下在网络查询
			if (Math.abs(page - currPage) <= 1) {
				// The distance check above is repeated because currPage may have moved while this
				// runnable waited in app.tpe.
				String url = app.currURL(page);
				ArrayList<WallpaperBean> be = DataCenter.GetImageList(url);
				if (be != null && be.size() > 0) {
					DalvonixApp.cache.put(url, be);
					// Checked again after the network call, since a fling may have happened while
					// the list was downloading.
					if (Math.abs(page - currPage) <= 1 && posi < be.size()) {
						WallpaperBean image = be.get(posi);
						Bitmap bit = DalvonixTools
								.readImage(PhotoActivity.this, image.fullpic,
										false);
						if (bit == null) {
							app.tpe.execute(new LoadImageThread(page, posi));
						} else {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
							msg.obj = bit;
							msg.what = 5;
							msg.sendToTarget();

						}
					}
				}
			}
		}

	}

	/**
	 * Downloads one image for page and posi on a pool thread. It shows the spinner if the item is
	 * current, skips a URL that another runnable is already fetching, and then posts the bitmap to
	 * imageHandler if the item is still current, or recycles it if not.
	 */
	private class LoadImageThread implements Runnable {

		private int page, posi;


		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			// 试下在网络查询
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage && posi == position) {
					handler.sendEmptyMessage(6);
				}
				String url = "";

				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					// Every caller shown queues this for a remote status only after finding or
					// storing the page's bean list.
					url = beans.get(posi).fullpic;
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);
					// For local statuses the stored URL is passed through StringUtil.reDoUrl with
					// "s" + 240 before it is downloaded.
					url = StringUtil.reDoUrl(urls.get(posi), "s" + 240);
					break;

				}
				// If a prefetch and a fallback ask for the same URL, the second runnable returns
				// without downloading or posting anything.
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bit = DalvonixTools.cacheImage(PhotoActivity.this,
							url, false, false);
					runThreads.remove(url);
					if (bit != null) {
						// Compares against the fields at the moment the download finishes, so an
						// image the user has already swiped past is recycled.
						if (page == currPage && position == posi) {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
							msg.obj = bit;
							msg.what = 5;
							msg.sendToTarget();
						} else {
							bit.recycle();
						}
					}

				}
			}
		}
	}

	/** 动画处理 */
	private Animation right_in, left_out, out_right, in_left, fade_in, fade_out;

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on the down event makes the view's touch listener claim the gesture, so
		// the later move and up events reach the detector and onFling can fire.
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
	 * The listeners on right_in and in_left fade the menu out on any page turn while it is
	 * visible, and fade it in when it is hidden and the new item is page 1, position 0. fade_in
	 * hides the showmenu button as it starts and shows the menus when it ends; fade_out swaps them
	 * back when it ends.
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
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}

		});
		in_left.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}

		});
		fade_in.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}
			}

		});
		fade_out.setAnimationListener(new AnimationListener() {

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

			@Override
			public void onAnimationStart(Animation animation) {

			}

		});
	}


	/**
	 * Sets the current image as the wallpaper. onPreExecute shows dialog 1; doInBackground reads
	 * currPage and position only when it runs, so a fling made after the tap changes which image
	 * is used. A missing item or bitmap sends message 14 and returns false, so the failure toast
	 * follows.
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

			String imgurl = "";
			boolean succ = false;
			if (app.getStatus() != 3
					&& app.getStatus() != 4) {
				ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
				if (beans == null || beans.size() <= 0 || position >= beans.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				imgurl = beans.get(position).fullpic;
			} else {
				List<String> urls = app.createCurrPageData(currPage);
				if (urls == null || urls.size() <= 0 || position >= urls.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				imgurl = urls.get(position);
			}
			Bitmap bit = DalvonixTools.cacheImage(PhotoActivity.this, imgurl,
					false, false);
			if (bit == null) {
				handler.sendEmptyMessage(14);

			} else {
				try {
					// This one-argument overload is the inherited Context method, not the
					// no-argument setWallpaper() of this class that starts this task.
					setWallpaper(bit);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				succ = true;
			}

			return succ;
		}

	}
	
	
	

	
	/**
	 * Saves the current image to external storage. The result codes are 0 for an item or bitmap
	 * that is not available, 1 for storage that is not mounted, 2 for saved and 3 for a failed
	 * write; onPostExecute maps each code to a toast or a dialog.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = 0;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				result = 1;// 没插sd卡
			} else {
				String imgurl = "";
				if (app.getStatus() != 3
						&& app.getStatus() != 4) {
					ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
					if (beans == null || position >= beans.size()) {
						return 0;
					}
					imgurl = beans.get(position).fullpic;
				} else {
					List<String> urls = app.createCurrPageData(currPage);

					if (urls == null || urls.size() <= 0
							|| position >= urls.size()) {
						return 0;
					}
					imgurl = urls.get(position);
				}
				// Before the download, the URL is passed through StringUtil.reDoUrl with "s" plus
				// the desired minimum wallpaper width.
				Bitmap bit = DalvonixTools.cacheImage(PhotoActivity.this,
						StringUtil.reDoUrl(imgurl, "s"
								+ getWallpaperDesiredMinimumWidth()), false,
						false);
				if (bit == null) {
					return 0;// 图片为空
				}
				String be = DalvonixTools.writeBitmap2SDCard(bit);
				if (be != null) {// 保存成功
					bit.recycle();
					result = 2;
				} else {
					result = 3;// 保存失败
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard).setTitle(
								R.string.check_sdcard).setPositiveButton(
								R.string.sure, null).show();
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
	 * Managed dialogs are built once for each id and then reused by showDialog; the fields keep
	 * references so the tasks can dismiss them. Ids other than 1 and 2 return null.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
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

	private void shareBitmap() {
		if(StringUtil.isNotNull(app.getShare_app_title())){
			String url = "";
			if (app.getStatus() != 3
					&& app.getStatus() != 4) {
				List<WallpaperBean> beans = app.getCacheData(currPage);
				if (beans == null || position >= beans.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				 url = beans.get(position).fullpic;
			} else {
				List<String> urls = app.createCurrPageData(currPage);
				if (urls == null || urls.size() <= 0 || position >= urls.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				 url = urls.get(position);
			}
			Bitmap bit = DalvonixTools.readImage(this, url, false);
			if (bit == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				String be = DalvonixTools.writeBitmap2SDCard(bit);
				
				String imgurl = "file://" + be;
				Intent intent = new Intent(Intent.ACTION_SEND);  
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());  
				intent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());  
				Uri uri=Uri.parse(imgurl);   
				intent.putExtra(Intent.EXTRA_STREAM, uri);  
				intent.setType("image/png");  
				startActivity(intent); 

			}
		}
		
	}

	/**
	 * Shows a short toast; background tasks reach it through handler message 14 or from their
	 * onPostExecute.
	 */
	public void tolMessage(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
}
