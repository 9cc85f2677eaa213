/*
 * Shows one wallpaper at a time in full screen, lets the user fling between neighbouring images
 * across pages, and lets them set, save, share or favourite the shown image. The shown image is
 * identified by currPage and position, and onChangeBegin either reads it from the local image
 * cache or schedules a background load, while willLoadMore queues delayed prefetches of the next
 * and previous image. Background Runnables on the application's executor fetch page lists and
 * images and post bitmaps back through imageHandler. onShowImage draws a bitmap only if it still
 * matches currPage and position, and recycles it otherwise. Two ImageViews alternate visibility so
 * that a slide-out and a slide-in animation can run together, and the application's status value
 * chooses the data source each time.
 */
package com.dalvonix.michaeljacksonwallpapers;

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
import com.dalvonix.michaeljacksonwallpapers.data.WallpaperBean;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DalvonixTools;
import com.dalvonix.michaeljacksonwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own click listener for the menu buttons and as the gesture listener fed by touches
 * on both image views.
 */
public class PhotoActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * How many pages away from currPage a delayed download in imageHandler may still start; the
	 * other range checks in this class write the same limit as a literal 1.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * img1 and img2 swap visibility on each fling, and onShowImage always draws into whichever one
	 * is visible.
	 */
	ImageView img1;

	ImageView img2;

	private ProgressBar loading;

	private ImageButton favorite;

	private Animation in_left;

	private Animation out_right;

	private Animation fade_in;

	private Animation fade_out;

	private Animation right_in;

	private Animation left_out;

	private ImageView showmenu;

	private LinearLayout menus;

	GestureDetector mGestureDetector;

	/**
	 * Zero-based index of the shown image within currPage; the paging code assumes at most four
	 * images per page (indices 0 to 3).
	 */
	private int position;

	/**
	 * Highest valid page number, read from the intent; handlers drop any load for a page above it.
	 */
	private int pageCount;

	/**
	 * One-based page number: handlers reject page 0 or less, and a backward fling stops at page 1.
	 */
	private int currPage;

	/**
	 * Mirrors the star icon and decides whether the next favourite click deletes or saves.
	 */
	private boolean isfavorite;

	private DalvonixApp app;

	/**
	 * Display size from initData, replaced by 480x800 when either side exceeds 500.
	 */
	private int clientheight;

	private int clientwidth;

	/**
	 * Direction of the last fling, true for forward; willLoadMore uses it to prefetch that
	 * direction first.
	 */
	private boolean isNext;

	/**
	 * URLs that LoadImageThread is downloading right now; several executor threads add and remove
	 * entries, and a request for a URL already listed is skipped rather than downloaded twice.
	 */
	private Vector<String> runThreads = new Vector<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// The window feature must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// initData must run before onChangeBegin, because that call needs currPage and position
		// from the intent.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * 跟换图片
	 */
	void onChangeBegin() {
		// Statuses 1, 2 and 5 use the per-page bean lists cached from the server, and 3 and 4 use
		// the in-memory list of image strings; any other status shows nothing but still
		// prefetches.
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

		// Runs on the first display and after every fling, so the neighbours of the new image are
		// always queued.
		willLoadMore(currPage, position);
	}

	/**
	 * Computes both neighbours assuming four images per page; for example, page 2 position 3 gives
	 * next page 3 position 0 and previous page 2 position 2, and page 2 position 0 gives previous
	 * page 1 position 3. Out-of-range pages such as 0 are filtered when handler case 15 runs.
	 */
	private void willLoadMore(int page, int posi) {
		int nextPage, nextposi;
		int prevPage, prevposi;

		if (posi == 3) {
			nextPage = page + 1;
			nextposi = 0;
			prevPage = page;
			prevposi = posi - 1;
		} else if (posi == 0) {
			nextPage = page;
			nextposi = posi + 1;
			prevPage = page - 1;
			prevposi = 3;
		} else {
			nextPage = page;
			nextposi = posi + 1;
			prevPage = page;
			prevposi = posi - 1;
		}
		int time1;
		int time2;
		// Both delays exceed the 500 ms retry that readCache... uses for the current image, and
		// the image in the fling direction is asked for first.
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		// Both messages reach case 15, which rechecks the range against currPage at delivery, so
		// prefetches made stale by later flings are dropped.
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = nextPage;
		msg.arg2 = nextposi;
		handler.sendMessageDelayed(msg, time1);

		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = prevPage;
		msg1.arg2 = prevposi;
		handler.sendMessageDelayed(msg1, time2);
	}

	/**
	 * Local mode reads the disk cache synchronously; on a miss it shows an empty view with the
	 * placeholder background and asks imageHandler to download the image in 500 ms. A position at
	 * or past the list size does nothing.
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
	 * Server mode: while the page list is not cached, the view is cleared without a placeholder
	 * and handler case 16 fetches the list in 500 ms; otherwise the flow matches
	 * readCacheForLocal.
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
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
						beans.get(posi).fullpic, false);
				onShowImage(page, posi, bitmap == null, bitmap);
				// 判断本地是否存在缓存图片，不存在则下载新图片,没有提示图片，则去加载图片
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
	 * Downloads one image on the application's executor and hands it to imageHandler only if it is
	 * still the shown image.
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
			// Skips all work if the user has moved more than one page away since the task was
			// queued.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage && posi == position) {
					// The spinner is shown through handler because handler was created on the main
					// thread, where views must be touched.
					handler.sendEmptyMessage(6);
				}
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					// Server mode expects the page list to be cached already; both callers queue
					// this task only after finding the list.
					url = app.getCacheData(page).get(posi).fullpic;
					break;
				case 3:
				case 4:
					// Local mode downloads the string rewritten by reDoUrl, while
					// readCacheForLocal looks up the unmodified string.
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(
							posi), "s" + 240);
					break;
				default:
					break;
				}
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
							url, false, false);
					// Removed right after the download returns, so a later request for the same
					// URL, such as one after a failure, can try again.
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
							// The user moved on during the download, so the bitmap is freed
							// instead of shown.
							bitmap.recycle();
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches the list for a page from app.currURL(page), stores it in the shared static cache
	 * under that URL, then shows the requested image from disk or queues a download. A null or
	 * empty result stores and shows nothing.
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
				ArrayList<WallpaperBean> result = DataCenter
						.GetImageList(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// Checked again because the network call can take long enough for currPage to
					// change.
					if (Math.abs(page - currPage) <= 1) {
						if (posi < result.size()) {
							WallpaperBean bean = result.get(posi);
							Bitmap bitmap = DalvonixTools.readImage(
									PhotoActivity.this, bean.fullpic, false);
							// Disk cache miss, so the download runs as a separate executor task.
							if (bitmap == null) {
								app.tpe.execute(new LoadImageThread(page, posi));
							} else {
								// May post a bitmap that is no longer current; onShowImage then
								// recycles it.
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
	 * Adds a 320x52 dp banner at the bottom centre of the photo layout.
	 */
	public void initAdView() {
		// Ad configuration is kept for 1000*60*5 = 300000 ms.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); // 单位：毫秒
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 1.5, 320*1.5+0.5 = 480.5 gives 480 and
		// 52*1.5+0.5 = 78.5 gives 78.
		int w = (int) (320 * DENSITY + 0.5f);
		int h = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				w, h);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Main-thread handler: 6 shows the spinner, 14 shows a toast on behalf of background tasks, 15
	 * prefetches one neighbour and 16 fetches a page list.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			case 15:
				int page_2 = msg.arg1;
				int posi_2 = msg.arg2;
				// The page must lie between 1 and pageCount and within one page of currPage when
				// the message arrives.
				if (page_2 > 0 && page_2 <= pageCount
						&& Math.abs(page_2 - currPage) <= 1) {
					AWLog.i("willl load more>>>>" + page_2 + ">>>" + posi_2);
					// Local lists come from createCurrPageData without a network call, so the
					// image download starts at once; the break skips the server path.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi_2 < app.createCurrPageData(page_2).size()) {
							app.tpe.execute(new LoadImageThread(page_2, posi_2));
						}
						break;
					}
					ArrayList<WallpaperBean> beans = app.getCacheData(page_2);
					// No cached list yet, so the list is fetched first and that task then loads
					// the image.
					if (beans == null) {
						app.tpe.execute(new LoadImageListThread(page_2,
								posi_2));
					} else {
						if (posi_2 < beans.size()) {
							app.tpe.execute(new LoadImageThread(page_2,
									posi_2));
						}
					}
				}
				break;
			// Sent by readCacheForServer when the shown page has no cached list.
			case 16:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page, posi));
				}
				break;
			
			}
		}

	};

	/**
	 * Image handler: 2 starts a download if the page is still in range, and 5 displays a finished
	 * bitmap.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					app.tpe.execute(new LoadImageThread(page, posi));
					break;
				}
				// Out-of-range requests return here without reaching super.handleMessage.
				return;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				// onShowImage shows the bitmap only if it is still the current image, else
				// recycles it.
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The launching intent must carry extras, since getExtras returns null otherwise and the
	 * getInt calls would throw; a missing key reads as 0.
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
		// For example, a 720x1280 display becomes 480x800, while a 320x480 display keeps its size.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;// 默认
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

		// Both image views feed one detector with this activity as listener, so a fling on either
		// one reaches onFling.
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

	/**
	 * Draws into the visible view, which after a fling is the incoming one, because onFling flips
	 * visibility before onChangeBegin. discolor selects the placeholder background, and a null
	 * bitmap clears the previous picture so it does not linger under a new position.
	 */
	private void onShowImage(int page, int posi, boolean discolor,
			Bitmap bitmap) {
		if (page == currPage && posi == position) {
			ImageView img;
			if (img1.getVisibility() == View.VISIBLE) {
				img = img1;
			} else {
				img = img2;
			}
			if (bitmap != null) {
				loading.setVisibility(View.GONE);
				img.setAnimation(AnimationUtils.loadAnimation(
						PhotoActivity.this, android.R.anim.fade_in));
				img.setImageBitmap(bitmap);
				// The favourite star is refreshed only when an image is actually shown.
				toggleFavoriteStatus(page, posi);
			} else {
				img.setImageBitmap(null);
			}
			if (discolor) {
				img.setBackgroundResource(R.drawable.imageback);
			} else {
				img.setBackgroundDrawable(null);
			}
		} else {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * 改变收藏状态
	 * 
	 * @param page
	 * @param posi
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		// Looks the shown image up under type 3 and sets the star from the result. In server mode
		// it first saves the URL under type 4, and it returns without touching the star when the
		// page list is missing.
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
		default:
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

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// In server mode with no list for the current page, flings are blocked with a load-more
		// toast.
		if (app.getStatus() != 4
				&& app.getStatus() != 3
				&& app.getCacheData(currPage) == null) {
			tolMessage(getString(R.string.loadmore));
		} else if (!(Math.abs(e1.getY() - e2.getY()) > 250)) {
			// A leftward swipe moves to the next image.
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
				// 下一张
				if (app.getStatus() == 4
						|| app.getStatus() == 3) {
					// The last image of the last page cannot advance.
					if (currPage == pageCount
							&& position == app.createCurrPageData(currPage)
									.size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					// On a four-image page, position 3 becomes 4, which is not below the size of
					// 4, so it wraps to position 0 on currPage+1.
					position++;
					if (position >= (app.createCurrPageData(currPage).size())) {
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
					if (position >= (app.getCacheData(currPage).size())) {
						position = 0;
						currPage++;
					}
				}
				// Visibility is flipped before onChangeBegin so the new image lands in the
				// incoming view; then the outgoing view slides out while the incoming one slides
				// in.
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
				// A rightward swipe goes back, except from the first image of page 1.
				if (position <= 0 && currPage == 1) {
					tolMessage(getString(R.string.firstpage));
				} else {
					position--;
					// Going back across a page boundary lands on index 3 of the previous page.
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

	/**
	 * On the first image (page 1, position 0), both slide-in animations fade a hidden menu in;
	 * after any other slide-in they fade a visible menu out. fade_in hides the show-menu button at
	 * its start and shows the menu at its end, and fade_out hides the menu and restores the
	 * button. onShowImage loads its own fade-in, so these listeners do not run for image fades.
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
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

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
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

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
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}
		});
		fade_out.setAnimationListener(new Animation.AnimationListener() {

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
			// The favourite key is the image string in local mode and fullpic in server mode; on
			// failure the star keeps the state it had before the click.
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				if (isfavorite) {
					if (app.getDb().deletePhoto(
							app.createCurrPageData(currPage).get(position),
							String.valueOf(3))) {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite
								.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(
							app.createCurrPageData(currPage).get(position),
							3)) {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			} else {
				// Without the page list the shown image's URL cannot be resolved.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if (isfavorite) {
					if (app.getDb().deletePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							String.valueOf(3))) {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite
								.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							3)) {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			}
			break;
		case R.id.showmenu:
			// Reveals the menu directly, without the fade animation.
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/**
	 * Ids 1 and 2 match the showDialog calls in the two tasks; the framework caches each managed
	 * dialog after it is first created, so these fields are set once and then reused. Other ids
	 * return null.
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
			break;
		}

		return dialog;
	}

	/**
	 * In the background it resolves the shown image, loads it with cacheImage (which may download)
	 * and applies it as the wallpaper; missing data or a null bitmap also posts toast 14 through
	 * handler.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is cancelable, so it may already be gone.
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
			String path;
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0
						&& position < data.size()) {
					path = data.get(position);
				} else {
					// toasts must be shown on the UI thread
					handler.sendEmptyMessage(14);
					return false;
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && data.size() > 0
						&& position < data.size()) {
					path = data.get(position).fullpic;
				} else {
					handler.sendEmptyMessage(14);
					return false;
				}
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path,
					false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					// Calls the Context method that takes a Bitmap, not the private no-argument
					// setWallpaper of this class.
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
	 * Must be called on the main thread; background code goes through handler message 14.
	 */
	public void tolMessage(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Result codes: 0 means the image is unavailable, 1 storage is not mounted, 2 saved and 3 the
	 * write failed; onPostExecute maps each to a message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}

			String path;

			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0
						&& position < data.size()) {
					path = data.get(position);
				} else {
					return 0;
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && position < data.size()) {
					path = data.get(position).fullpic;
				} else {
					return 0;
				}
			}

			// Requests the variant named by the desired wallpaper width; for example, a width of
			// 960 passes "s960" to reduce.
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, StringUtil
					.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth()),
					false, false);
			if (bitmap == null) {
				return 0;
			}
			String phtoPath = DalvonixTools.writeBitmap2SDCard(bitmap);
			if (phtoPath != null) {
				// The bitmap is recycled only after a successful write.
				bitmap.recycle();
				return 2;
			} else {
				return 3;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			// Not null here, because onPreExecute's showDialog(2) created it through
			// onCreateDialog.
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard)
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
	 * share photo
	 */
	private void shareBitmap() {
		// Shares only when the application has a non-empty share title. It reads the image from
		// the local cache only, so an image not yet downloaded cannot be shared, then writes a
		// copy to external storage and sends its file URI as a PNG with the title and description.
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String path;

			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0
						&& position < data.size()) {
					path = data.get(position);
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && position < data.size()) {
					path = data.get(position).fullpic;
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			}

			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, path, false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			// path now holds the written file's location instead of the source URL.
			path = DalvonixTools.writeBitmap2SDCard(bitmap);
			String uriString = "file://" + path;
			Uri uri = Uri.parse(uriString);
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
			share.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
			share.putExtra(Intent.EXTRA_STREAM, uri);
			share.setType("image/png");
			startActivity(share);
		}
	}
}
