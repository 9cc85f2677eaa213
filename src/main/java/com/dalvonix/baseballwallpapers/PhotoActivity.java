/*
 * Full-screen viewer that shows one wallpaper at a time from paged lists held by the application
 * object: lists of WallpaperBean for statuses 1, 2 and 5, plain path lists for 3 and 4. onCreate
 * reads the starting page and position from the intent, then onChangeBegin draws the current
 * picture from cache and schedules delayed neighbour prefetches through handler. Cache misses go
 * through handler or imageHandler to LoadImageThread and LoadImageListThread on app.tpe, which
 * read currPage and position to decide whether a result is still wanted. Flings move currPage and
 * position, swap the two image views with slide animations and restart that cycle. The menu
 * buttons set the wallpaper, save to SD card, share, or toggle a favourite row in the app
 * database.
 */
package com.dalvonix.baseballwallpapers;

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
import com.dalvonix.baseballwallpapers.data.WallpaperBean;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.DalvonixTools;
import com.dalvonix.baseballwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own click listener for the menu buttons and as the gesture listener behind
 * mGestureDetector, so paging is driven from onFling.
 */
public class PhotoActivity extends Activity implements OnClickListener,
		OnGestureListener {
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * img1 and img2 take turns: the visible one holds the current picture and the other is the
	 * target of the next swipe.
	 */
	ImageView img1;
	ImageView img2;
	private ProgressBar loading;
	private ImageButton favorite;
	/**
	 * Valid pages run from 1 to pageCount; both handlers drop requests outside that range, and
	 * backward paging stops at page 1.
	 */
	private int pageCount;
	/**
	 * currPage and position are also read by the pool tasks to tell whether the picture they
	 * fetched is still wanted.
	 */
	private int currPage;
	private int position;
	private DalvonixApp app;

	/**
	 * Both dialogs are assigned only in onCreateDialog, after showDialog(1) or showDialog(2).
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app =  (DalvonixApp ) this.getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager. LayoutParams.FLAG_FULLSCREEN ,
				WindowManager. LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);

		// initView must run before onChangeBegin, because onShowImage draws into img1 or img2 and
		// uses loading and favorite.
		initData();
		initView();
		
		initAdView();
		
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Shows the picture at currPage and position from whatever is cached, then queues prefetch of
	 * both neighbours; called at startup and after each fling has already updated currPage and
	 * position.
	 */
	void onChangeBegin() {
		// statuses 1, 2 and 5 browse server data, 3 and 4 browse local data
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
	 * Works out the neighbours with a fixed four-slot page. Page 2, position 3 gives next (3, 0)
	 * and previous (2, 2); page 2, position 0 gives next (2, 1) and previous (1, 3). On page 1,
	 * position 0 the previous page is 0, which handler then drops.
	 */
	private void willLoadMore(int page, int posi) {
		int nextPage;
		int nextPosi;
		int prevPage;
		int prevPosi;

		// a page holds four pictures, positions 0 to 3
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
			nextPage = page;
			nextPosi = posi + 1;
			prevPage = page;
			prevPosi = posi - 1;
		}

		int time1;
		int time2;

		// The neighbour in the direction of travel is requested after 2000 ms and the other after
		// 3000 ms, so a forward swipe prefetches the next picture first.
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = nextPage;
		msg.arg2 = nextPosi;
		handler.sendMessageDelayed(msg, time1);

		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = prevPage;
		msg.arg2 = prevPosi;
		handler.sendMessageDelayed(msg, time2);
	}

	/**
	 * Positions past the end of the local list are ignored. A miss draws the placeholder
	 * background and asks imageHandler to download after 500 ms.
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
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * If the page list itself is not cached yet, the view is cleared without a placeholder and
	 * handler fetches the list after 500 ms. Otherwise a miss draws the placeholder and asks
	 * imageHandler to download the picture.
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
	
	public void initAdView(){
		// 1000*60*5 is 300000 ms.
		AdWhirlManager.setConfigExpireTimeout(1000*60*5);//五分钟更新广告
		
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		
		float DENSITY = this.getResources().getDisplayMetrics().density;
		// Converts 320x52 density-independent units to pixels, rounding to nearest; at density 1.5
		// that is 480.5 and 78.5, truncated to 480 by 78.
		int widthPixels = (int) (320 * DENSITY + 0.5f);
		int heightPixels = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(widthPixels, heightPixels);
		
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// The ad view is pinned to the bottom centre of the root RelativeLayout, over the picture.
		final RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.photoview);
		mainLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		mainLayout.invalidate();
	}

	private void initData() {
		// Expects the extras position, pageCount and currPage from the launching intent.
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// A dimension above 500 on either side replaces both with 480x800, so 720x1280 becomes
		// 480x800 while 320x480 is kept.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
	}

	private int clientwidth;
	private int clientheight;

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

		// Both image views feed the same detector, so whichever one is visible receives the fling.
		mGestureDetector = new GestureDetector(this);
		img1.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	GestureDetector mGestureDetector;
	private boolean isNext;

	/**
	 * Message 2 asks for a picture download, queued on app.tpe only when the page is in
	 * 1..pageCount and at most one page from currPage. Message 5 carries a finished bitmap in obj,
	 * which onShowImage keeps only if it is still current.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page1 = msg.arg1;
				int posi1 = msg.arg2;
				if (page1 <= 0 || page1 > pageCount) {
					return;
				}
				if (Math.abs(page1 - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page1, posi1));
				}
				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Downloads one picture on the pool thread and posts it to imageHandler only if it is still
	 * the one on screen.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			// Checked again here because the user may have paged away while this task sat in the
			// queue.
			if (Math.abs(page - currPage) <= 1) {
				// For the picture on screen, message 6 shows the spinner from the main thread.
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
					url = app.createCurrPageData(page).get(posi);
					// Local paths are rewritten through StringUtil.reDoUrl with "s240" before the
					// download.
					url = StringUtil.reDoUrl(url, "s240");
					break;
				}
				// skip urls that another thread is already downloading
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
							url, false, false);
					// The URL is removed once cacheImage returns, so a later request for the same
					// picture can run again.
					runThreads.remove(url);
					if (bitmap != null) {
						// Neighbour downloads are recycled here; only the bitmap for the current
						// page and position is posted, as message 5.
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
	 * Changes the screen only when page and posi still match the current picture; a stale bitmap
	 * is recycled instead. discolor true puts the placeholder background behind the image and
	 * false clears it. A null bitmap clears the image but leaves the spinner as it was.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		if (page == currPage && posi == position) {
			ImageView imageView = img1.getVisibility() == View.VISIBLE ? img1
					: img2;
			if (bitmap != null) {
				loading.setVisibility(View.GONE);

				imageView.setAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);

				// The star is refreshed only once a real bitmap is shown.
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
			if (bitmap != null)
				bitmap.recycle();
		}
	}
	
	/**
	 * Sets the star from whether showPhoto(3, url) returns any row, the same 3 the favourite
	 * button saves and deletes with. For server statuses it also calls savePhoto(url, 4) on each
	 * call, and does nothing when the page list is not cached.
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
	 * Runs on the main thread. 6 shows the spinner, 14 shows the change_one toast, 15 prefetches
	 * one neighbour and 16 fetches a page list. 15 and 16 ignore pages outside 1..pageCount or
	 * more than one page from currPage.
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
				if(page<=0||page>pageCount){
					return;
				}
				if (Math.abs(page - currPage) <= 1) {
					AWLog.i("willl load more>>>>"+page + ">>>" + posi);
					// Local lists are always available, so a position in range goes straight to a
					// picture download, and the break leaves the switch.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					// A server page without a cached list needs the list first;
					// LoadImageListThread then loads the picture itself.
					if (beans == null) {
						app.tpe.execute(new LoadImageListThread(page, posi));
					} else {
						if (posi < beans.size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
					}
				}
				break;
			case 16:
				int page2 = msg.arg1;
				int posi2 = msg.arg2;
				if(page2<=0||page2>pageCount){
					return;
				}
				if (Math.abs(page2 - currPage) <= 1) {
					AWLog.i("Load list:"+page2);
					app.tpe.execute(new LoadImageListThread(page2, posi2));
				}
				break;
			}
		}
	};

	/**
	 * Fetches the picture list for one server page and stores it under its URL in
	 * DalvonixApp.cache. It then tries to read the picture at posi, posting it as message 5 or
	 * queuing LoadImageThread when it cannot be read. A null or empty result stores nothing and
	 * shows nothing.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				String url = app.currURL(page);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// Rechecked after the network fetch, because currPage may have moved while it
					// ran.
					if (Math.abs(page - currPage) <= 1) {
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
	 * Mirrors the star on the favourite button and decides whether the next tap deletes or saves.
	 */
	private boolean isfavorite;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// For server statuses no paging is allowed until the current page list has arrived; the
		// loadmore toast is shown instead.
		if ((app.getStatus() != 4
				&& app.getStatus() != 3 && app
				.getCacheData(currPage) == null)) {
			tolMessage(getString(R.string.loadmore));
		} else {
			// Swipes drifting more than 250 px vertically are ignored. A horizontal move over 100
			// px at over 200 px/s counts; e1.x 400 to e2.x 250 is 150 px left, so it goes to the
			// next picture.
			if (!(Math.abs(e1.getY() - e2.getY()) > 250)) {
				if ((e1.getX() - e2.getX() > 100)
						&& (Math.abs(velocityX) > 200)) {
					if (app.getStatus() == 3
							|| app.getStatus() == 4) {
						// Stops at the last entry of the last page with the lastpage toast.
						if (currPage == pageCount
								&& position == app.createCurrPageData(currPage)
										.size() - 1) {
							tolMessage(getString(R.string.lastpage));
							return false;
						}
						// Moves forward and wraps onto the next page when past the list size: with
						// four entries, position 3 becomes 4, which is not less than 4, so
						// position becomes 0 and currPage goes up by one.
						position += 1;
						if (position >= app.createCurrPageData(currPage).size()) {
							position = 0;
							currPage += 1;
						}
					} else {
						if (currPage == pageCount
								&& position == (app.getCacheData(currPage)
										.size() - 1)) {
							tolMessage(getString(R.string.lastpage));
							return false;
						}
						position += 1;
						if (position >= app.getCacheData(currPage).size()) {
							position = 0;
							currPage += 1;
						}
					}
					// The incoming view is made visible before onChangeBegin, so onShowImage draws
					// into it while the slide animations run.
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
				} else if ((e2.getX() - e1.getX() > 100)
						&& (Math.abs(velocityX) > 200)) {
					// Backward paging assumes four pictures per page: position 0 on page 3 becomes
					// position 3 on page 2, and position 0 of page 1 only shows the firstpage
					// toast.
					if (position <= 0 && currPage == 1) {
						tolMessage(getString(R.string.firstpage));
					} else {
						position -= 1;
						if (position == -1) {
							position = 3;
							currPage -= 1;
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
		}
		// Returning false is the result for every branch.
		return false;
	}

	/**
	 * Save and wallpaper run as AsyncTasks, while share runs on the main thread.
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
				// When already a favourite, the row is deleted with type "3"; if the delete fails
				// the star stays on. Otherwise a save with type 3 sets the star from its result
				// and shows a success or failure toast.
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
				// Server pictures need their page list loaded before their URL can be known.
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
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Starts SetWallpaperTask; the Bitmap overload called inside the task is a different method.
	 */
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Sets the current picture as the system wallpaper in the background, behind progress dialog
	 * 1.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if (result) {
				tolMessage(getString(R.string.setwallsucc));
			} else {
				tolMessage(getString(R.string.setwallfaild));
			}
		}

		@Override
		protected void onPreExecute() {
			// showDialog(1) makes onCreateDialog build setWallpaperDialog, which onPostExecute
			// later dismisses.
			PhotoActivity.this.showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0) {
					if (position < data.size()) {
						url = data.get(position);
					} else {
						// Background code cannot show a toast, so message 14 asks handler to show
						// change_one. The false return then also shows setwallfaild in
						// onPostExecute, so the user sees two toasts.
						handler.sendEmptyMessage(14);
						return false;
					}
				} else {
					handler.sendEmptyMessage(14);
					return false;
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && data.size() > 0) {
					if (position < data.size()) {
						url = data.get(position).fullpic;
					} else {
						handler.sendEmptyMessage(14);
						return false;
					}
				} else {
					handler.sendEmptyMessage(14);
					return false;
				}
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
					false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					// Resolves to the inherited Context.setWallpaper(Bitmap), not this class's
					// no-argument setWallpaper; its IOException is logged and reported as false.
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
	 * Writes the current picture to external storage in the background, behind progress dialog 2;
	 * onPostExecute turns the result code into a message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		/**
		 * Returns 0 when there is no picture, 1 when no SD card is mounted,
		 * 2 on success and 3 when writing fails.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url;
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0) {
					if (position < data.size()) {
						url = data.get(position);
					} else {
						return 0;
					}
				} else {
					return 0;
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null) {
					if (position < data.size()) {
						url = data.get(position).fullpic;
					} else {
						return 0;
					}
				} else {
					return 0;
				}
			}
			// The URL is rewritten through StringUtil.reDoUrl with "s" plus the desired wallpaper
			// width, for example "s960" when that width is 960.
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
					false, false);
			if (bitmap == null) {
				return 0;
			} else {
				// A non-null return from writeBitmap2SDCard counts as success, the same value
				// shareBitmap uses as a file path. The bitmap is recycled only on this path.
				if (DalvonixTools.writeBitmap2SDCard(bitmap) != null) {
					bitmap.recycle();
					return 2;
				}
			}
			return 3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// saveToSDCardDialog already exists here, because onPreExecute called showDialog(2)
			// first.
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

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog
					.setMessage(getString(R.string.setwallpapersing));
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
		if (StringUtil.isNotNull(app.getShare_app_title())){
			String url;
			if (app.getStatus() == 3 || app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0) {
					if (position < data.size()) {
						url = data.get(position);
					} else {
						tolMessage(getString(R.string.change_one));
						return;
					}
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && position < data.size()) {
					url = data.get(position).fullpic;
				} else {
					tolMessage(getString(R.string.change_one));
					return ;
				}
			}

			// This read and the file write run on the main thread; a picture not yet cached gives
			// the change_one toast.
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			if(bitmap == null){
				tolMessage(getString(R.string.change_one));
			}else{
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				String imagePath = "file://" + path;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}
	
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
	 * Slide animations for forward (right_in, left_out) and backward (in_left, out_right) paging;
	 * the fade pair shows and hides the menu bar.
	 */
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	private LinearLayout menus;
	private ImageView showmenu;
	private Animation fade_in;
	private Animation fade_out;

	/**
	 * Builds the animations and links the menu bar to paging. When an incoming picture starts
	 * sliding, a visible menu fades out, and a hidden menu fades back in only on page 1, position
	 * 0. Fade-in hides the showmenu button at its start and reveals menus at its end, and fade-out
	 * swaps them back.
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

		fade_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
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
	 * Must be called on the main thread, which is why the background tasks post message 14 rather
	 * than calling this.
	 */
	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * URLs whose download is in progress; each Vector call is synchronized, so pool threads can
	 * share it.
	 */
	private Vector<String> runThreads = new Vector<String>();
}
