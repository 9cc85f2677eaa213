/*
 * Shows one wallpaper image full screen and lets the user swipe through a paged collection of four
 * items per page, where each item is identified by `currPage` and `position`. The app's status
 * picks the data source: statuses 3 and 4 read string lists from `createCurrPageData`, and the
 * others read `WallpaperBean` lists from `getCacheData`. A swipe updates `currPage` and
 * `position`, then `onChangeBegin` shows whatever is already available and posts delayed messages.
 * Those messages start background `LoadImageListThread` and `LoadImageThread` tasks on `app.tpe`,
 * and results come back through `imageHandler` and `handler`. Menu buttons toggle a favorite flag
 * in the database, set the wallpaper, save to external storage or share the current image.
 */
package com.dalvonix.lovequoteswallpapers;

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
import com.dalvonix.lovequoteswallpapers.data.WallpaperBean;
import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.DalvonixTools;
import com.dalvonix.lovequoteswallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Two stacked `ImageView`s, `img1` and `img2`, take turns: the visible one holds the current image
 * and the hidden one is swapped in on each swipe.
 */
public class PhotoActivity extends Activity implements OnClickListener,
		OnGestureListener {
	ImageView img1;
	ImageView img2;

	private LinearLayout menus;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	private DalvonixApp app;
	private ProgressBar loading;
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	private Animation fade_in;
	private Animation fade_out;

	private ImageButton favorite;

	/**
	 * Index of the current item inside `currPage`; the paging code treats it as ranging from 0 to
	 * 3.
	 */
	private int position;
	private int pageCount;
	private int currPage;

	private int clientheight;
	private int clientwidth;

	/**
	 * Set by the last swipe: true after moving forward, false after moving back. `willLoadMore`
	 * reads it to choose which neighbour to prefetch first.
	 */
	private boolean isNext;

	/**
	 * Mirrors the star icon, so the favorite button knows whether to delete or save.
	 */
	private boolean isfavorite;

	/**
	 * Background tasks and handler messages act only on pages within this distance of `currPage`.
	 * For example, with `currPage` 3, only pages 2 to 4 are loaded.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * URLs currently being fetched by a `LoadImageThread`; a task whose URL is already listed
	 * skips its fetch.
	 */
	private Vector<String> runThreads = new Vector<String>();

	GestureDetector mGestureDetector;

	private ImageView showmenu;

	/**
	 * `initData` must run before `onChangeBegin` because it sets `currPage` and `position`.
	 * `initView` must run before it as well, because `onShowImage` writes into `img1` and `img2`.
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
	 * Shows the current item from whatever is already cached, then schedules prefetching of its
	 * two neighbours. Status 1, 2 and 5 use the bean cache, 3 and 4 the string list, and any other
	 * status shows nothing.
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
	 * Works out the items on either side of (`page`, `posi`) with four items per page. For
	 * example, page 2 and posi 3 give next = page 3, posi 0 and prev = page 2, posi 2. Page 2 and
	 * posi 0 give prev = page 1, posi 3. Out-of-range pages such as 0 are filtered later by
	 * `handler`.
	 */
	private void willLoadMore(int page, int posi) {
		int prevPage;
		int prevPosi;
		int nextPage;
		int nextPosi;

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

		// The item in the direction of travel is requested first: after a forward swipe the next
		// item fires at 2000 ms and the previous at 3000 ms, and after a backward swipe the order
		// is reversed.
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		// Both messages go to `handler` as what 15, which checks the page range again when they
		// fire, because `currPage` may have changed by then.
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
	 * Indices past the end of the page's list are silently ignored.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url,
					false);
			onShowImage(page, posi, bitmap == null, bitmap);
			// No bitmap came back from `readImage`, so `onShowImage` has already put the
			// placeholder background in place. After 500 ms, `imageHandler` starts a
			// `LoadImageThread` for the same item.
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
	 * When the page's bean list is not cached yet, the view is cleared without a placeholder, and
	 * what 16 asks `handler` to fetch the list after 500 ms. When the list is cached but the
	 * bitmap is not, the method falls back to a delayed image load like `readCacheForLocal`.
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
			} else if (posi < beans.size()) {
				// Only indices inside the cached list are looked up; others are ignored.
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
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

	/*
	 * bottom banner
	 */
	public void initAdView() {
		// The value is in milliseconds: 1000 × 60 × 5 = 300000, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		final float DENSITY = metrics.density;

		// Converts a 320 × 52 dp banner to pixels, rounding to the nearest value. At density 1.5,
		// this gives 480.5 → 480 px wide and 78.5 → 78 px high.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);

		// Requests a redraw so the banner added to the bottom of the layout appears.
		layout.invalidate();
	}

	/**
	 * Background task for a page whose bean list is not cached: it fetches the list, stores it and
	 * then tries to show item `posi`.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			// Skips the network request if the user has already moved more than
			// `WILL_LOAD_PAGE_COUNT` pages away.
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				String url = app.currURL(page);
				ArrayList<WallpaperBean> result = DataCenter
						.GetImageList(url);
				// The list is cached under its URL only when it is non-empty, so a null or empty
				// result leaves the page uncached and a later swipe can try again.
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// Checked again because the list download may have taken long enough for
					// `currPage` to move on.
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						if (posi < result.size()) {
							WallpaperBean bean = result.get(posi);

							Bitmap bitmap = DalvonixTools.readImage(
									PhotoActivity.this, bean.fullpic, false);
							// When the image is not cached yet, the download is handed to a
							// `LoadImageThread` on the same executor. Otherwise the bitmap is
							// posted to the UI thread as what 5.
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
	 * Background task that downloads the image for one item and sends it to `imageHandler` if it
	 * is still the current item.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			// `currPage` and `position` are read from this worker thread without locking, so each
			// check here reflects the state at that moment.
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				// Turns the spinner on through `handler`, because views can only be changed on the
				// UI thread.
				if (page == currPage && posi == position) {
					handler.sendEmptyMessage(6);
				}
				// An unknown status leaves the URL empty, which is then fetched like any other
				// URL.
				String url="";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					url = app.getCacheData(page).get(posi).fullpic;
					break;
				case 3:
				case 4:
					url = app.createCurrPageData(page).get(posi);
					url = StringUtil.reDoUrl(url, "s240");
					break;
				default:
					break;
				}
				// Keeps two tasks for the same item, such as the prefetch and the retry from
				// `imageHandler`, from downloading it at once. The entry is removed again after
				// the fetch, whether or not it succeeded.
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(
							PhotoActivity.this, url, false,false);
					runThreads.remove(url);
					// A bitmap that belongs to an item the user has already swiped past is
					// recycled at once instead of being kept in memory.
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
	 * Handler on the UI thread for image results: what 5 displays a bitmap, and what 2 retries a
	 * missing image.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int page;
			int posi;
			switch (msg.what) {
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			case 2:
				page = msg.arg1;
				posi = msg.arg2;
				// Pages outside 1 to `pageCount`, or more than one page from `currPage`, are
				// dropped here.
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}
				}
				break;
			}
		}
	};

	/**
	 * Reads the starting item and page count from the launching intent's extras.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");

		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any screen wider or taller than 500 px is clamped to 480 × 800. For example, 720 × 1280
		// becomes 480 × 800, and 320 × 480 stays as it is.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
	}

	/**
	 * Both image views send their touches to one `GestureDetector`, which calls back into this
	 * activity's `onFling` and `onDown`.
	 */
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

		// The activity itself is the gesture listener.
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
	 * Puts `bitmap` into the visible image view if (`page`, `posi`) is still the current item, and
	 * otherwise recycles it. `discolor` shows a placeholder background while the image is missing.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		if (page == currPage && posi == position) {
			ImageView imageView;
			// Whichever view is visible is the target; this is why `onFling` swaps visibility
			// before calling `onChangeBegin`.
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
			// When `bitmap` is null and `discolor` is false, the view is left fully blank.
			// `readCacheForServer` does this while the page's list is still loading.
			if (discolor) {
				imageView.setBackgroundResource(R.drawable.imageback);
			} else {
				imageView.setBackgroundDrawable(null);
			}
		}else{
			// Recycling here means a caller must not use the bitmap after passing it for a stale
			// item.
			if(bitmap !=null){
				bitmap.recycle();
			}
		}
	}

	/**
	 * Sets the star icon and `isfavorite` from whether the database holds the item's URL under
	 * type 3. In the bean branch the URL is first saved under type 4, and the method returns
	 * early, leaving the star as it was, when that page's list is not cached.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if(beans !=null){
				app.getDb().savePhoto(beans.get(posi).fullpic,
					4);
			
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			}else{
				return ;
			}
			break;
		case 3:
		case 4:
			List<String> realdata = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3,
					realdata.get(posi));
			break;
		}
		// Any non-empty query result counts as a favorite.
		if (locadata != null && locadata.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	/**
	 * A horizontal drag of more than 100 px at more than 200 px/s moves to the next item (dragging
	 * left) or the previous one (dragging right). Drags with more than 250 px of vertical travel
	 * are ignored. Outside statuses 3 and 4, swiping works only once the current page's list is
	 * cached; otherwise a toast is shown.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		if (app.getStatus() == 4 || app.getStatus() == 3 || app.getCacheData(currPage)!=null) {
			if (Math.abs(e1.getY() - e2.getY()) > 250) {
				return false;
			}
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
				if (app.getStatus() == 4 || app.getStatus() == 3) { // local
					// On the last item of the last page the index is left unchanged and a toast is
					// shown.
					if (currPage == pageCount
							&& position == app.createCurrPageData(currPage).size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					// Moving past the end of the page's list wraps to item 0 of the next page. For
					// example, position 3 on a four-item page becomes page + 1, position 0.
					position++;
					if (position >= app.createCurrPageData(currPage).size()) {
						position = 0;
						currPage++;
					}
				} else {//server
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
				// Visibility is swapped before `onChangeBegin`, so `onShowImage` writes into the
				// view that is sliding in. The outgoing view keeps its old bitmap during its exit
				// animation.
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
			}
			// Moving back from position 0 lands on position 3 of the previous page. On page 1,
			// position 0 there is no earlier item, so only a toast is shown.
			if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
				if (position <= 0 && currPage == 1) {
					tolMessage(getString(R.string.firstpage));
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
				return false;
			}
		}else{
			tolMessage(getString(R.string.loadmore));
		}
		return false;
	}

	/**
	 * Returning true keeps the detector tracking the gesture; without it, `onFling` would not be
	 * reached.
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

	/**
	 * Dispatches the menu buttons. Favorite toggles the database entry for the current item, and
	 * the star follows the database call's result. Wallpaper and save run `AsyncTask`s, share runs
	 * on the UI thread, and showmenu swaps the small button for the full menu.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favorite:
			// Both branches do the same thing for their own data source: delete under type 3 if
			// the item is a favorite, otherwise save under type 3. Only a save shows a toast, for
			// success or failure.
			if (app.getStatus() == 4 || app.getStatus() == 3) {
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
			} else {// server
				// Without the page's bean list there is no URL to store, so a toast asks the user
				// to wait.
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
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * Sets the current item's image as the device wallpaper off the UI thread, with dialog 1 shown
	 * in the meantime.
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
			String path = "";
			switch (app.getStatus()) {
			case 3:
			case 4:
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					// toasts must be shown from the UI thread
					handler.sendEmptyMessage(14);
					return false;
				}
				path = data.get(position);
				break;
			default:
				ArrayList<WallpaperBean> bs = app.getCacheData(currPage);
				if (bs == null || bs.size() <= 0 || position >= bs.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				path = bs.get(position).fullpic;
				break;
			}
			// `cacheImage` may download the image, which is why this runs in `doInBackground`. A
			// missing list entry or bitmap sends what 14 and returns false, so `onPostExecute`
			// shows the failure toast as well.
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path,
					false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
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
	 * `showDialog` creates each id only once per activity and reuses it afterwards. The fields
	 * keep the created dialogs so the tasks can dismiss them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(PhotoActivity.this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case 2:
			saveToSDCardDialog = new ProgressDialog(PhotoActivity.this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		}
		return dialog;
	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Saves the current item's image to external storage. The result codes are: 0 for no image, 1
	 * when storage is not mounted, 2 when saved, and 3 when the write failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Anything other than `MEDIA_MOUNTED`, including read-only storage, returns 1, which
			// shows the storage alert dialog.
			String state = Environment.getExternalStorageState();
			if ((!state.equals(Environment.MEDIA_MOUNTED))) {
				return 1;
			} else {
				String path = "";
				switch (app.getStatus()) {
				case 3:
				case 4:
					List<String> data = app.createCurrPageData(currPage);
					if (data == null || data.size() <= 0 || position >= data.size()) {
						return 0;
					}
					path = data.get(position);
					break;
				default:
					ArrayList<WallpaperBean> bs = app.getCacheData(currPage);
					if (bs == null || position >= bs.size()) {
						return 0;
					}
					path = bs.get(position).fullpic;
					break;
				}

				// The URL is passed through `StringUtil.reDoUrl` with "s" plus the wallpaper's
				// desired minimum width. For example, a width of 960 passes "s960".
				String downloadUrl = StringUtil.reDoUrl(path, "s"
						+ getWallpaperDesiredMinimumWidth());

				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						downloadUrl, false, false);
				if (bitmap == null) {
					return 0;
				} else {
					// A null path from `writeBitmap2SDCard` means the write failed; the bitmap is
					// recycled only on success.
					String fileUrl = DalvonixTools.writeBitmap2SDCard(bitmap);
					if (fileUrl != null) {
						bitmap.recycle();
						return 2;
					} else {
						return 3;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dialog 2 was created through `showDialog` in `onPreExecute`, so `saveToSDCardDialog`
			// is set by the time this runs.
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
	 * Does nothing unless the app has a share title. It reads the current image from cache,
	 * without downloading, writes it to external storage and offers it to other apps through an
	 * `ACTION_SEND` intent.
	 */
	private void shareBitmap() {
		if(StringUtil.isNotNull(app.getShare_app_title())){
		String path = "";
		switch (app.getStatus()) {
		case 3:
		case 4:
			List<String> data = app.createCurrPageData(currPage);
			if (data == null || data.size() <= 0 || position >= data.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			path = data.get(position);
			break;
		default:
			ArrayList<WallpaperBean> bs = app.getCacheData(currPage);
			if (bs == null || position >= bs.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			path = bs.get(position).fullpic;
			break;
		}
		// This runs on the UI thread, so only `readImage` is used, not the downloading
		// `cacheImage`; an image not yet cached gives the "change one" toast.
		Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, path, false);
		if (bitmap == null) {
			tolMessage(getString(R.string.change_one));
		} else {
			path = DalvonixTools.writeBitmap2SDCard(bitmap);
			String imagePath = "file://" + path;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT,
			app.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
		}
	}

	/**
	 * Loads the slide animations used by `onFling`, plus the fades that show or hide the menu bar.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

		fade_in = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		// When a new image starts sliding in, a hidden menu fades in only for the very first item
		// (page 1, position 0). A visible menu fades out for any other item.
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
		// Mirrors the `right_in` listener for backward swipes, so the menu behaves the same in
		// both directions.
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
		// At the start of the fade-in the small showmenu button is hidden, and at the end the menu
		// bar is made visible. Until then the menu stays hidden while it animates.
		fade_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE){
					showmenu.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE){
					menus.setVisibility(View.VISIBLE);
				}
			}
		});
		// After the fade-out the menu is hidden and the showmenu button comes back, so the user
		// can reopen it.
		fade_out.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Shows a short toast; it must be called on the UI thread.
	 */
	public void tolMessage(String message) {
		Toast.makeText(PhotoActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Handler on the UI thread for the loading pipeline: what 6 shows the spinner, 14 shows the
	 * "change one" toast, 15 prefetches a neighbour, and 16 reloads a page's bean list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int page;
			int posi;
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			// Prefetch request from `willLoadMore`. Pages outside 1 to `pageCount`, or more than
			// one page from `currPage`, are dropped.
			case 15:
				page = msg.arg1;
				posi = msg.arg2;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						AWLog.i("willl load more>>>>" + page + ">>>"
								+ posi);
						// With statuses 3 and 4 the page's string list is used directly, so only
						// the image needs loading.
						if (app.getStatus() == 3 || app.getStatus() == 4) {
							if (posi < app.createCurrPageData(page).size()) {
								app.tpe.execute(new LoadImageThread(page, posi));
							}
							break;
						}
						// In the bean branch an uncached page first needs its list, which
						// `LoadImageListThread` fetches before it loads the image. A cached page
						// goes straight to `LoadImageThread`.
						ArrayList<WallpaperBean> beans = app.getCacheData(page);
						if (beans == null) {
							app.tpe.execute(new LoadImageListThread(page, posi));
						} else {
							if (posi < beans.size()) {
								app.tpe.execute(new LoadImageThread(page, posi));
							}
						}
					}
				}
				break;
			// Posted by `readCacheForServer` when the current page's list was missing. It starts
			// the list download if the page is still in range.
			case 16:
				page = msg.arg1;
				posi = msg.arg2;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						AWLog.i("Load list:"+page);
						app.tpe.execute(new LoadImageListThread(page, posi));
					}
				}
				break;
			}
		}
	};
}
