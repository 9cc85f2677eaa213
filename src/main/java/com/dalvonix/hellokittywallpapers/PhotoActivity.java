/*
 * Shows one wallpaper at a time, full screen, picked by a 1-based page number and a position
 * within that page, and lets the user swipe between images and set, save, share or favourite the
 * current one. Depending on the app status, a page's image list comes from the app's cache of
 * server lists or from locally built page data. Each image is first read from a local image cache
 * and otherwise fetched on the app's thread pool. Background runnables post bitmaps to
 * imageHandler, and onShowImage discards any whose page and position no longer match currPage and
 * position, which each swipe changes. After every change, handler schedules delayed preloads of
 * the neighbouring images.
 */
package com.dalvonix.hellokittywallpapers;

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
import com.dalvonix.hellokittywallpapers.data.WallpaperBean;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DalvonixTools;
import com.dalvonix.hellokittywallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Also acts as click listener for the menu buttons and as gesture listener for both image views;
 * among the gesture callbacks only onDown and onFling do any work.
 */
public class PhotoActivity extends Activity implements OnClickListener,
		OnGestureListener {

	private static final int WILL_LOAD_PAGE_COUNT = 1;

	private ImageView showmenu;

	private Animation right_in, left_out, out_right, in_left, fade_in, fade_out;

	/**
	 * currPage and position name the image on screen. Background loads compare against them to
	 * decide whether a result is still wanted, and navigation treats positions 0 to 3 as one page.
	 */
	private int currPage, position;
	private int pageCount;

	private int clientheight, clientwidth;

	/**
	 * True after a forward swipe and false after a backward one; willLoadMore uses it to choose
	 * which neighbour to preload first.
	 */
	private boolean isNext;
	/**
	 * Mirrors the star shown on the favourite button; onClick reads it to decide between deleting
	 * and saving.
	 */
	private boolean isfavorite;

	private ImageButton favorite;

	/**
	 * Both dialogs are built in onCreateDialog and kept here so the tasks' onPostExecute can
	 * dismiss them.
	 */
	ProgressDialog saveToSDCardDialog;
	ProgressDialog setWallpaperDialog;

	private LinearLayout menus;
	ImageView img1, img2;

	private ProgressBar loading;

	private DalvonixApp app;

	/**
	 * URLs that a LoadImageThread is downloading right now. A thread skips a URL that is already
	 * listed, so concurrent preloads do not fetch the same image twice; a Vector is used because
	 * pool threads add and remove entries.
	 */
	private Vector<String> runThreads = new Vector<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// The no-title feature must be requested before setContentView, or the framework throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// Order matters: onChangeBegin reads the extras loaded by initData, writes into the views
		// found by initView, and later swipes use the animations from initAnimation.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Runs once at start and again after every swipe, after currPage and position have been moved.
	 * It shows the current image, or starts loading it, and then queues preloads of its
	 * neighbours.
	 */
	void onChangeBegin() {
		// statuses 1, 2 and 5 read from the server cache, 3 and 4 from local data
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
	 * Works out the images just before and after (page, posi), taking four images per page.
	 * Example: page 2, posi 3 gives next (3, 0) and previous (2, 2); page 2, posi 0 gives next (2,
	 * 1) and previous (1, 3). On page 1, posi 0, the previous page is 0, which handler rejects
	 * when the message arrives.
	 */
	private void willLoadMore(int page, int posi) {
		int nextPage;
		int nextPosi;
		int prevPage;
		int prevPosi;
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
		// The image in the direction of travel is preloaded first: a forward swipe loads the next
		// image after 2 s and the previous one after 3 s, and a backward swipe reverses these
		// delays.
		int time1, time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		// Both requests go through handler so that the page bounds are checked when the message is
		// delivered, by which time currPage may have moved on.
		Message msg1 = handler.obtainMessage();
		msg1.what = MSG_LOAD_MORE;
		msg1.arg1 = nextPage;
		msg1.arg2 = nextPosi;
		handler.sendMessageDelayed(msg1, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = MSG_LOAD_MORE;
		msg2.arg1 = prevPage;
		msg2.arg2 = prevPosi;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * Runs on the main thread. MSG_LOAD starts a download of one image, and MSG_IMAGE hands a
	 * finished bitmap to onShowImage, which drops it if the user has since swiped away.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Pages outside 1..pageCount, or more than one page from the current one, are
				// ignored. Example: with currPage 3, a request for page 5 is dropped.
				if (page <= 0 || page > pageCount
						|| (Math.abs(page - currPage) > 1))
					return;
				app.tpe.execute(new LoadImageThread(page, posi));
				break;
			case MSG_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * MSG_LOAD and MSG_IMAGE are handled by imageHandler; the rest are handled by handler.
	 */
	private static final int MSG_LOADLIST = 16;

	private static final int MSG_LOAD = 2;
	private static final int MSG_IMAGE = 5;

	private static final int MSG_LOAD_MORE = 15;

	private static final int MSG_LOADING_SHOW = 6;
	private static final int MSG_CHANGE_BACK = 14;

	/**
	 * Runs on the main thread: shows the loading bar, shows toasts that background tasks cannot
	 * show themselves, and turns preload requests into pool jobs.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADING_SHOW:
				loading.setVisibility(View.VISIBLE);
				break;
			case MSG_CHANGE_BACK:
				tolMessage(getString(R.string.change_one));
				break;
			case MSG_LOAD_MORE:
				int lpage = msg.arg1;
				int lpos = msg.arg2;
				if (lpage <= 0 || lpage > pageCount
						|| (Math.abs(lpage - currPage) > 1))
					return;
				AWLog.i("willl load more>>>>" + lpage + ">>>" + lpos);
				// For local statuses the page's list is built in memory, so only the image needs
				// fetching, and only if the position exists on that page.
				if (app.getStatus() == 3 || app.getStatus() == 4) {
					if (lpos < app.createCurrPageData(lpage).size()) {
						app.tpe.execute(new LoadImageThread(lpage, lpos));
					}
					break;
				}

				// For server statuses, a page whose list is not cached yet gets its list fetched
				// first; LoadImageListThread then loads the image as well.
				ArrayList<WallpaperBean> data = app.getCacheData(lpage);
				if (data == null) {
					app.tpe.execute(new LoadImageListThread(lpage, lpos));
				} else {
					if (lpos < data.size())
						app.tpe.execute(new LoadImageThread(lpage, lpos));
				}
				break;
			// Sent by readCacheForServer, 500 ms after it finds no cached list for the page on
			// screen.
			case MSG_LOADLIST:
				lpage = msg.arg1;
				lpos = msg.arg2;
				if (lpage <= 0 || lpage > pageCount
						|| (Math.abs(lpage - currPage) > 1))
					return;
				AWLog.i("Load list:" + lpage);
				app.tpe.execute(new LoadImageListThread(lpage, lpos));
				break;
			}
		}
	};

	/**
	 * Adds a banner 320 by 52 dp, bottom-centred, converted to pixels with rounding. Example: at
	 * density 1.5, 320*1.5+0.5 = 480.5 gives 480 px and 52*1.5+0.5 = 78.5 gives 78 px. The config
	 * timeout is 5 minutes in milliseconds.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float density = getResources().getDisplayMetrics().density;
		int scaledWidth = (int) (320 * density + 0.5f);
		int scaledHeight = (int) (52 * density + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// The starting intent must carry position, pageCount and currPage; currPage counts from 1,
		// as the first-page check in onFling assumes.
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any display with a side over 500 px is replaced by a fixed 480 by 800. Example: 720 by
		// 1280 becomes 480 by 800, and a 600 by 400 display also becomes 480 by 800.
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
		// Both image views feed one GestureDetector, so a swipe is caught whichever view is
		// visible.
		mGestureDetector = new GestureDetector(this);
		img1.setOnTouchListener(new ImageView.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new ImageView.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * Puts a result into whichever of img1 and img2 is visible. A result for an image other than
	 * the current one is recycled and dropped. A null bitmap clears the view and leaves the
	 * loading bar as it is. discolor puts a placeholder background behind an image that could not
	 * be read yet, and the favourite star is refreshed only when a real bitmap arrives.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		if (page != currPage || posi != position) {
			if (bitmap != null)
				bitmap.recycle();
			return;
		}
		ImageView imageView;
		if (img1.getVisibility() == View.VISIBLE) {
			imageView = img1;
		} else {
			imageView = img2;
		}
		if (bitmap == null) {
			imageView.setImageBitmap(null);
		} else {
			loading.setVisibility(View.GONE);
			
			imageView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			imageView.setImageBitmap(bitmap);
			
			toggleFavoriteStatus(page, posi);
		}
		if (discolor) {
			imageView.setBackgroundResource(R.drawable.imageback);
		} else {
			imageView.setBackgroundDrawable(null);
		}
	}

	/**
	 * Reads, and does not change, the favourite state of (page, posi), setting the star and
	 * isfavorite from whether the image is stored under category 3. For server statuses it also
	 * records the image under category 4 first.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		List<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> data = app.getCacheData(page);
			// With no cached list for the page, it returns early and the star keeps its previous
			// state.
			if (data == null)
				return;
			app.getDb().savePhoto(data.get(posi).fullpic, 4);
			locadata = app.getDb().showPhoto(3,
					data.get(posi).fullpic);
			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
			break;
		}
		if (locadata == null || locadata.size() <= 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}
	}

	GestureDetector mGestureDetector;

	/**
	 * Positions past the end of the page do nothing. When the image is not in the local cache, a
	 * placeholder background is shown and a download is queued on imageHandler after 500 ms.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url,
							false);
			onShowImage(page, posi, bitmap == null, bitmap);
			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = MSG_LOAD;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * With no list cached for the page, the view is cleared and handler is asked to fetch the list
	 * after 500 ms. Otherwise it behaves like readCacheForLocal, using the bean's fullpic as the
	 * key.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> data = app.getCacheData(page);
		if (data == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = MSG_LOADLIST;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else {
			if (posi < data.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, data.get(posi).fullpic, false);
				onShowImage(page, posi, bitmap == null, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = MSG_LOAD;
					msg.arg1 = page;
					msg.arg2 = posi;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}
		}
	}


	/**
	 * A leftward swipe (start X more than 100 px right of end X, speed over 200 px/s) moves
	 * forward, and the opposite swipe moves back. Drift of more than 250 px vertically cancels the
	 * swipe. Example: down at x=400 and up at x=250 with velocityX -900 moves forward. It always
	 * returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// For server statuses nothing can move until the current page's list is cached, because
		// stepping forward needs that list's size.
		if (app.getStatus() != 4
				&& app.getStatus() != 3
				&& app.getCacheData(currPage) == null) {
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (app.getStatus() != 4
					&& app.getStatus() != 3) {
				if (currPage == pageCount
						&& position == app.getCacheData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				// Forward movement wraps to position 0 of the next page. Example: in a list of 4,
				// position 3 becomes 4, which is not below 4, so it turns into page+1, position 0.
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
			// Visibility is swapped before onChangeBegin so that the new image lands in the
			// incoming view; then the old view slides out to the left and the new one slides in
			// from the right.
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
			if (position <= 0 && currPage == 1) {
				tolMessage(getString(R.string.firstpage));
				return false;
			}
			// Backward movement wraps to position 3 of the previous page, since pages are taken to
			// hold four images.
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
		
		return false;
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
			// Favourites use category 3: the fullpic of the WallpaperBean for server statuses, the
			// page string for local ones. The star follows the outcome of the database call, so a
			// failed delete leaves it on.
			if (app.getStatus() != 4
					&& app.getStatus() != 3) {
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.change_one));
					break;
				}
				if (isfavorite) {
					if (app.getDb().deletePhoto(app
							.getCacheData(currPage).get(position).fullpic, String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else if (app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic, 3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					tolMessage(getText(R.string.favorite_succ).toString());
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					tolMessage(getText(R.string.favorite_fail).toString());
				}
			} else {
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
				} else if (app.getDb().savePhoto(
						app.createCurrPageData(currPage).get(position), 3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					tolMessage(getText(R.string.favorite_succ).toString());
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					tolMessage(getText(R.string.favorite_fail).toString());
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
	 * This overload only starts the task. Inside the task, setWallpaper(bitmap) resolves to the
	 * inherited Context method that takes a Bitmap, not to this one.
	 */
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		default:
			break;
		}
		return dialog;
	}

	private void shareBitmap() {
		String url;
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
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
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url,
							false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				String imageuri = "file://" + path;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageuri));
				intent.setType("image/png");
				startActivity(intent);
			}
		}
	}

	/**
	 * Returning true consumes the down event, which GestureDetector needs before it will report a
	 * later fling.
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
	 * Loads the slide animations used for image swaps and wires listeners that fade the menu bar.
	 * When an incoming image starts to slide, a visible menu fades out; a hidden menu fades back
	 * in only at page 1, position 0.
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
						&& position == 0)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE)
					menus.startAnimation(fade_out);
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
						&& position == 0)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE)
					menus.startAnimation(fade_out);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		// At the start of the fade-in the show-menu button is hidden, and at its end the menu is
		// made visible.
		fade_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE)
					showmenu.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE)
					menus.setVisibility(View.VISIBLE);
			}
		});
		fade_out.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// After the fade-out, the menu is hidden and the show-menu button takes its place.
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
	 * Toasts must be shown on the main thread, which is why background code posts MSG_CHANGE_BACK
	 * to handler instead of calling this.
	 */
	public void tolMessage(String str) {
		Toast.makeText(PhotoActivity.this, str, Toast.LENGTH_SHORT).show();
	}

	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Runs off the main thread. It finds the current image's URL for the app status, loads it
		 * through cacheImage (which can fetch it), and sets it as the wallpaper. Failures before
		 * the wallpaper step also post MSG_CHANGE_BACK, so the user sees that toast as well as the
		 * failure toast.
		 */
		protected Boolean doInBackground(Integer... args) {
			String url;
			if (app.getStatus() != 3
					&& app.getStatus() != 4) {
				ArrayList<WallpaperBean> data = app
						.getCacheData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					handler.sendEmptyMessage(MSG_CHANGE_BACK);
					return false;
				}
				url = data.get(position).fullpic;
			} else {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					handler.sendEmptyMessage(MSG_CHANGE_BACK);
					return false;
				}
				url = data.get(position);
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
					false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(MSG_CHANGE_BACK);
				return false;
			} else {
				try {
					setWallpaper(bitmap);
				} catch (Exception ex) {
					AWLog.e(ex.getMessage());
					return false;
				}
				return true;
			}
		}

		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if (result) {
				tolMessage(getString(R.string.setwallsucc));
			} else {
				tolMessage(getString(R.string.setwallfaild));
			}
		}

		protected void onPreExecute() {
			showDialog(1);
		}

	}

	/**
	 * Result codes shared between doInBackground and onPostExecute: 0 no image available, 1
	 * external storage not mounted, 2 saved, 3 write failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		protected Integer doInBackground(Integer... args) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			} else {
				String url;
				if (app.getStatus() != 3
						&& app.getStatus() != 4) {
					ArrayList<WallpaperBean> data = app.getCacheData(currPage);
					if (data == null || position >= data.size()) {
						return 0;
					}
					url = data.get(position).fullpic;
				} else {
					List<String> data = app.createCurrPageData(currPage);
					if (data == null || data.size() <= 0 || position >= data.size()) {
						return 0;
					}
					url = data.get(position);
				}
				// Adding the char 's' to a String gives string concatenation. Example: a desired
				// minimum width of 960 gives the token "s960", which reDoUrl then uses to rewrite
				// the URL.
				url = StringUtil.reDoUrl(url, 's'+String.valueOf(getWallpaperDesiredMinimumWidth()));
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						url, false, false);
				if (bitmap == null) {
					return 0;
				}
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				if (path == null) {
					return 3;
				} else {
					// The bitmap is recycled only after a successful write.
					bitmap.recycle();
					return 2;
				}
			}
		}

		protected void onPostExecute(Integer result) {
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

		protected void onPreExecute() {
			showDialog(2);
		}

	}

	/**
	 * Runs on the pool. It fetches a page's image list, stores it in DalvonixApp.cache under the
	 * page URL, and then shows or downloads the requested image. The distance check is repeated
	 * after the fetch because the user may have swiped away in the meantime.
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
			if (Math.abs(this.page - currPage) > 1) {
				return;
			}
			String url = app.currURL(page);
			ArrayList<WallpaperBean> data = DataCenter.GetImageList(url);

			if (data == null || data.size() <= 0) {
				return;
			} else {
				DalvonixApp.cache.put(url, data);
				if (Math.abs(this.page - currPage) > 1) {
					return;
				}
				if (posi < data.size()) {
					WallpaperBean bean = data.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
									bean.fullpic, false);
					// An image not in the local cache is handed to a LoadImageThread; a cached one
					// goes straight to imageHandler, whose onShowImage still checks that it is
					// current.
					if (bitmap == null) {
						app.tpe.execute(new LoadImageThread(page, posi));
					} else {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = MSG_IMAGE;
						msg.sendToTarget();
					}
				}
			}
		}
	}

	/**
	 * Downloads one image on the pool, showing the loading bar only when it is the image on
	 * screen. Local-status URLs go through reDoUrl with "s"+240 first. A finished bitmap is sent
	 * to imageHandler if it is still current and recycled otherwise.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.posi = position;
		}

		@Override
		public void run() {
			if (Math.abs(this.page - currPage) > 1) {
				return;
			}
			if (page == currPage && posi == position)
				handler.sendEmptyMessage(MSG_LOADING_SHOW);
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				url = app.getCacheData(page)
						.get(posi).fullpic;
				break;
			case 3:
			case 4:
				url = StringUtil.reDoUrl(
						app.createCurrPageData(page).get(posi), "s"+240);

				break;
			}
			// Skipping a URL already in runThreads means that at most one of several preloads for
			// that URL reaches cacheImage.
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(
						PhotoActivity.this, url, false, false);
				runThreads.remove(url);
				if (bitmap == null) {
					return;
				} else {
					// The same check runs again on the main thread in onShowImage, because a swipe
					// can happen between this post and its delivery.
					if (page == currPage && posi == position) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = MSG_IMAGE;
						msg.sendToTarget();
					}else{
						bitmap.recycle();
					}
				}
			}
		}

	}

}
