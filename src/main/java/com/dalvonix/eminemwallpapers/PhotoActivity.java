/*
 * Shows wallpapers one at a time in full screen, paging through a list addressed by page number
 * and index, and lets the user swipe between them and set, save, share or favourite the current
 * one. The pair (currPage, position) names the shown picture; onFling moves it, swaps which of the
 * two ImageViews is visible, and calls onChangeBegin to load it. app.getStatus() picks the source:
 * for 1, 2 and 5 the index comes from cached WallpaperBean lists that may need fetching, for 3 and
 * 4 from a local list of paths. Loading runs as Runnables on app.tpe and reports back through the
 * two Handlers, so Bitmaps reach the views on the main thread, where onShowImage recycles any
 * result whose page and index no longer match the current ones. After each change willLoadMore
 * schedules delayed prefetches of the previous and next picture.
 */
package com.dalvonix.eminemwallpapers;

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
import com.dalvonix.eminemwallpapers.data.WallpaperBean;
import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.DalvonixTools;
import com.dalvonix.eminemwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * @Title: 壁纸浏览Activity
 * @Description: 手势左右滑动
 */
public class PhotoActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
	// 载入下一页的预警界线
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Two views that alternate: the visible one shows the current picture while the other animates
	 * in or out during a swipe, and onShowImage draws into whichever of them is VISIBLE.
	 */
	ImageView img1, img2;
	private ProgressBar loading;
	private LinearLayout menus;
	private ImageView showmenu;
	/**
	 * Mirrors the star button; set by toggleFavoriteStatus when a picture appears and by the
	 * favourite click, and decides whether the next click deletes or saves.
	 */
	private boolean isfavorite;
	private ImageButton favorite;

	GestureDetector mGestureDetector;
	/**
	 * Screen size read in initData, replaced by 480x800 when either side exceeds 500.
	 */
	private int clientheight;
	private int clientwidth;
	private Animation in_left;
	private Animation out_right;
	private Animation left_out;
	private Animation right_in;
	private Animation fade_in;
	private Animation fade_out;
	
	/**
	 * Page number of the shown picture, starting at 1 (a backward swipe stops at page 1) and
	 * bounded by pageCount; background Runnables read it to decide whether their result is still
	 * wanted.
	 */
	private int currPage;
	/**
	 * Index of the shown picture within currPage.
	 */
	private int position;
	private int pageCount;
	/**
	 * True after a forward swipe; willLoadMore uses it to prefetch the picture in the swipe
	 * direction first.
	 */
	private boolean isNext;
	private DalvonixApp app;
	/**
	 * URLs LoadImageThread is downloading right now, used to skip a second download of the same
	 * URL; a Vector so the pool threads can add, check and remove entries concurrently.
	 */
	private Vector<String> runThreads = new Vector<String>();

	ProgressDialog setWallpaperDialog, saveToSDCardDialog;

	/**
	 * Main-thread handler for image work: what 2 retries a load of (arg1 page, arg2 index), what 5
	 * delivers a decoded Bitmap in obj for display.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int page, posi;
			switch (msg.what) {
				case 2:
					page = msg.arg1;
					posi = msg.arg2;
					// Window check shared by the handlers: with WILL_LOAD_PAGE_COUNT 1 and
					// currPage 4 only pages 3 to 5 pass, and page 0 or a page past pageCount is
					// dropped.
					if (page <= 0 || page > pageCount
							|| Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
						return;
					app.tpe.execute(new LoadImageThread(page, posi));
					break;
				case 5:
					Bitmap bitmap = (Bitmap) msg.obj;
					// onShowImage recycles this bitmap if the user has already moved to another
					// picture.
					onShowImage(msg.arg1, msg.arg2, false, bitmap);
					break;
			}

			super.handleMessage(msg);
		}
	};
	/**
	 * Main-thread handler for control messages: 6 shows the spinner, 15 prefetches a neighbour, 16
	 * fetches a page's list, 14 shows the change_one toast for background tasks that cannot show
	 * one themselves.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 6:
					loading.setVisibility(View.VISIBLE);
					break;

				case 15:
					int page, posi;
					page = msg.arg1;
					posi = msg.arg2;
					if (page <= 0 || page > pageCount
							|| Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
						return;
					AWLog.i("willl load more>>>>" + page + ">>>" + posi);
					// Local sources need no list fetch; load only if the index exists on that
					// page.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					ArrayList<WallpaperBean> beans;
					beans = app.getCacheData(page);
					// Server list not cached yet: fetch it first, and LoadImageListThread then
					// loads the picture itself.
					if (beans == null) {
						app.tpe.execute(new LoadImageListThread(page, posi));
						return;
					}
					// Page shorter than the index, e.g. index 3 on a page holding two pictures:
					// nothing to prefetch.
					if (posi >= beans.size()) {
						return;
					}
					app.tpe.execute(new LoadImageThread(page, posi));
					break;

				case 16:
					page = msg.arg1;
					posi = msg.arg2;
					if (page <= 0 || page > pageCount
							|| Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
						return;
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page, posi));
					break;

				case 14:
					tolMessage(getString(R.string.change_one));
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// Must come before setContentView, as the framework requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// Order matters: initData sets currPage and position before onChangeBegin reads them,
		// initView binds the views onShowImage writes to, and initAnimation creates the animations
		// onFling starts.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Loads the picture at (currPage, position) from the source the app status selects, then
	 * queues neighbour prefetches; statuses other than 1 to 5 get only the prefetch.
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
	 * Works out the previous and next (page, index) around the given one and posts each as a
	 * delayed what-15 message. Index 3 is taken as a page's last slot: from (2, 3) the neighbours
	 * are (2, 2) and (3, 0); from (2, 0) they are (1, 3) and (2, 1).
	 */
	private void willLoadMore(int page, int posi) {
		Message msg;
		int ppage, pposi, npage, nposi;
		if (posi == 3) {
			ppage = page;
			pposi = posi - 1;
			npage = page + 1;
			nposi = 0;
		} else if (posi == 0) {
			ppage = page - 1;
			pposi = 3;
			npage = page;
			nposi = posi + 1;
		} else {
			ppage = page;
			pposi = posi - 1;
			npage = page;
			nposi = posi + 1;
		}
		int later1, later2;
		// The neighbour in the swipe direction is fetched after 2 s and the other after 3 s; a
		// backward swipe swaps the delays.
		if (isNext) {
			later1 = 2000;
			later2 = 3000;
		} else {
			later1 = 3000;
			later2 = 2000;
		}

		// Out-of-range targets such as page 0 or pageCount + 1 are filtered when the message is
		// handled, not here.
		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = npage;
		msg.arg2 = nposi;
		handler.sendMessageDelayed(msg, later1);// 下一个

		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = ppage;
		msg.arg2 = pposi;
		handler.sendMessageDelayed(msg, later2);// 上一个
	}

	/**
	 * 读取本地缓存的图片文件
	 * 
	 * @param page 页码
	 * @param posi 索引
	 */
	private void readCacheForLocal(int page, int posi) {
		Message msg;
		// Shows the picture if readImage returns it; if not, clears the view with the imageback
		// placeholder and retries through imageHandler after 500 ms, which downloads it. An index
		// past the list is ignored.
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, (bitmap == null), bitmap);
			if (bitmap == null) {
				msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * Without a cached list the view is cleared and a what-16 message fetches the list after 500
	 * ms; with one, the picture's fullpic is read like the local path and retried through
	 * imageHandler when readImage returns null.
	 */
	private void readCacheForServer(int page, int posi) {
		Message msg;
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
			return;
		}

		if (posi < beans.size()) {
			String url = beans.get(posi).fullpic;
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, (bitmap == null), bitmap);
			if (bitmap == null) {
				msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * 广告位初始化
	 */
	public void initAdView() {
		// 1000 * 60 * 5 ms is 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);// 指定配置信息的缓存时间
		AdWhirlTargeting.setTestMode(false);
		// AdWhirl banner, 父容器RelativeLayout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// width and height
		float density = getResources().getDisplayMetrics().density;
		// Converts 320x52 dp to pixels, rounding to nearest: at density 1.5, 320 * 1.5 + 0.5 =
		// 480.5 gives 480 and 52 * 1.5 + 0.5 = 78.5 gives 78.
		int w320 = (int) (320 * density + 0.5f);
		int h50 = (int) (52 * density + 0.5f);
		// 创建广告banner,并设置属性 屏幕下方 屏幕水平居中
		RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
				w320, h50);
		layout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// 查找父容器并添加banner view
		RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.photoview);
		parentLayout.addView(adWhirlLayout, layout);
		parentLayout.invalidate();// 父容器重画
	}

	private void initData() {
		// Requires the starting intent to carry extras with position, pageCount and currPage;
		// without extras the bundle is null and the next line throws.
		Bundle bundle = this.getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any display with a side over 500 px is treated as 480x800, e.g. 720x1280 becomes 480x800
		// while 320x480 is kept.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
	}

	/**
	 * 初始化控件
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

		// The activity itself is the gesture listener; both views feed their touches to the same
		// detector so a swipe works whichever one is visible.
		mGestureDetector = new GestureDetector(this);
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
	 * Draws a result only if it is for the shown (page, index); late results for other pictures
	 * are recycled to free their pixels. A null bitmap clears the view, and discolor puts the
	 * imageback drawable behind it as a placeholder.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		if (page == currPage && (posi == position)) {
			ImageView img;
			if (img1.getVisibility() == View.VISIBLE)
				img = img1;
			else
				img = img2;
			if (bitmap != null) {
				loading.setVisibility(View.GONE);
				img.setAnimation(AnimationUtils.loadAnimation(PhotoActivity.this,
						android.R.anim.fade_in));
				img.setImageBitmap(bitmap);
				// The star is refreshed only once a real bitmap is shown.
				toggleFavoriteStatus(page, posi);
			} else {
				img.setImageBitmap(null);
			}
			if (discolor)
				img.setBackgroundResource(R.drawable.imageback);
			else
				img.setBackgroundDrawable(null);
		} else {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Sets the star from the database: the picture counts as a favourite when showPhoto(3, url)
	 * returns any row. For server sources it first saves the URL with type 4, and leaves the star
	 * unchanged when the page list is not cached.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<WallpaperBean> beans = app.getCacheData(page);
				if (beans != null) {
					app.getDb().savePhoto(beans.get(posi).fullpic,
							4);
					locadata = app.getDb().showPhoto(3,
							beans.get(posi).fullpic);
				} else
					return;
				break;
			case 3:
			case 4:
				List<String> data = app.createCurrPageData(page);
				locadata = app.getDb().showPhoto(3,
						data.get(posi));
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
	 * Handles horizontal swipes of at least 100 px with horizontal speed over 200 and vertical
	 * drift of at most 250 px. It advances or rewinds (currPage, position), swaps the visible
	 * ImageView, loads the new picture, then animates both views; every path returns false.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2,
			float velocityX, float velocityY) {

		AWLog.i("onFling...");
		// 如果是从网络下载过来的图片并且没有缓存数据，则提示后不作处理
		if (app.getStatus() != 4
				&& app.getStatus() != 3
				&& app.getCacheData(currPage) == null) {
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		// 上下滑动过程中界面不响应
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}

		// A leftward swipe (start X greater than end X) goes forward.
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (app.getStatus() != 4
					&& app.getStatus() != 3) {
				// At the last picture of the last page nothing moves; otherwise step on, wrapping
				// to index 0 of the next page when the index reaches the page size.
				if (currPage == pageCount
						&& position == app.getCacheData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				} else {
					position++;
					if (position >= app.getCacheData(currPage).size()) {
						position = 0;
						currPage++;
					}
				}
			} else {
				if (currPage == pageCount
						&& position == app.createCurrPageData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				} else {
					position++;
					if (position >= app.createCurrPageData(currPage).size()) {
						position = 0;
						currPage++;
					}
				}
			}
			// onChangeBegin runs after the visibility swap so onShowImage draws into the newly
			// visible view.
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
			// Backward stops at index 0 of page 1; otherwise a step below 0 wraps to index 3 of
			// the previous page, a fixed four-per-page count rather than the cached size.
			if (position <= 0 && currPage == 1) {
				tolMessage(getString(R.string.firstpage));
				return false;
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
	 * 按钮点击事件
	 */
	public void onClick(View v) {
		// Menu buttons: wallpaper and save start AsyncTasks, share runs on the main thread,
		// favourite toggles the type-3 database row for the current URL, and showmenu reveals the
		// menu.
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
				// Local sources: the favourite key is the path string itself.
				if (app.getStatus() == 4
						|| app.getStatus() == 3) {
					List<String> da = app.createCurrPageData(currPage);
					if (isfavorite) {
						// A failed delete leaves the star on and a failed save leaves it off, so
						// the button follows the database result.
						if (app.getDb().deletePhoto(da.get(position),
								String.valueOf(3))) {
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite = false;
						} else {
							isfavorite = true;
							favorite.setImageResource(android.R.drawable.btn_star_big_on);
						}
					} else {
						if (app.getDb().savePhoto(da.get(position),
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

					return;
				}

				// Server sources need the cached list to find the picture's fullpic.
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
					if (app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic,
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

				break;
			case R.id.showmenu:
				showmenu.setVisibility(View.GONE);
				menus.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * 设置壁纸
	 */
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Shows dialog 1, resolves the current URL off the main thread, gets the bitmap through
	 * cacheImage and sets it as the system wallpaper; the result is true only when setWallpaper
	 * returns without throwing.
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
			// The first showDialog(1) makes onCreateDialog build setWallpaperDialog, which
			// onPostExecute later dismisses.
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url;
			if(app.getStatus()==3||app.getStatus()==4){
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0 && position < data.size()){
					url = data.get(position);
				} else {
					// 通过主线程提示
					handler.sendEmptyMessage(14);
					return false;
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && data.size() > 0 && position < data.size()) {
					url = data.get(position).fullpic;
				} else {
					handler.sendEmptyMessage(14);
					return false;
				}
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
			if (bitmap == null) {
				// A null bitmap posts the change_one toast here, and the false result then adds
				// the setwallfaild toast.
				handler.sendEmptyMessage(14);
			} else {
				try {
					// PhotoActivity.super calls the framework's Context.setWallpaper, not this
					// class's private setWallpaper().
					PhotoActivity.super.setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Ids 1 and 2 match the showDialog calls in the two tasks; the dialogs are kept in fields so
	 * onPostExecute can dismiss them. Any other id gives null.
	 */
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
		}

		return dialog;
	}

	/**
	 * Returns a code for onPostExecute: 0 no picture or the load returned null, 1 no mounted
	 * external storage, 2 written, 3 write returned no path.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String url;
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				// sdcard未连接或未安装
				return 1;
			}
			if (app.getStatus()==3||app.getStatus()==4){
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0&&position<data.size()) {
					url = data.get(position);
				} else {
					return 0;
				}
			} else{
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null&&position<data.size()) {
					url = data.get(position).fullpic;
				} else {
					return 0;
				}
			}
			// Passes reDoUrl the suffix "s" plus the desired minimum wallpaper width, e.g. "s960"
			// when that width is 960.
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
			if (bitmap == null){
				// 加载出错
				return 0;
			} else {
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				if (path != null) {
					bitmap.recycle();
					// 写入成功SD
					return 2;
				} else {
					return 3;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// saveToSDCardDialog is set because onPreExecute's showDialog(2) created it before
			// this runs.
			saveToSDCardDialog.dismiss();
			switch (result) {
				case 0:
					tolMessage(getString(R.string.change_one));
					break;
				case 1:
					// sdcard未连接或未安装
					new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).
							setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null).show();
					break;
				case 2:
					tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
					break;
				case 3:
					tolMessage(getString(R.string.save_faild));
					break;
			}
		}
	}

	private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String uri = null;
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				uri = data.get(position);

			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				uri = data.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, uri,
					false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			uri = DalvonixTools.writeBitmap2SDCard(bitmap);
			uri = "file://" + uri;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					app.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					app.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
	}

	/**
	 * Runs on app.tpe: fetches a server page list, stores it in DalvonixApp.cache under the page
	 * URL, then reads the requested picture. Each stage checks the page is still within one of
	 * currPage, and a null or empty list ends it. A picture readImage returns goes straight to
	 * imageHandler as what 5; otherwise LoadImageThread downloads it.
	 */
	class LoadImageListThread implements Runnable {
		private int page, posi;

		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				String url = app.currURL(page);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
				} else
					return;
				// Checked again because the user may have swiped during the network fetch.
				if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					if (posi >= result.size())
						return;

					WallpaperBean bean = result.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
							bean.fullpic, false);
					if (bitmap == null) {
						app.tpe.execute(new LoadImageThread(page, posi));
					} else {
						Message message = imageHandler.obtainMessage();
						message.arg1 = page;
						message.arg2 = posi;
						message.obj = bitmap;
						message.what = 5;
						message.sendToTarget();
					}
				}
			}
		}
	}

	/**
	 * Downloads one picture on app.tpe and posts it to imageHandler if it is still the shown one,
	 * else recycles it.
	 */
	private class LoadImageThread implements Runnable {
		private int page, posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				if (page == currPage && (posi == position)) {
					// The spinner appears only for the shown picture; prefetches stay silent, and
					// onShowImage hides it once a bitmap arrives.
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
						// Local sources load with the "s240" suffix passed to reDoUrl.
						url = StringUtil.reDoUrl(url, "s" + 240);
						break;
				}
				// 同一图片正在下载时不重复加载
				if (runThreads.contains(url)) {
					return;
				}
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
						false, false);
				runThreads.remove(url);
				if (bitmap != null) {
					// The index may have changed during the download, so the shown picture is
					// checked again before posting.
					if (page == currPage && (position == posi)) {
						Message message = imageHandler.obtainMessage();
						message.arg1 = page;
						message.arg2 = posi;
						message.obj = bitmap;
						message.what = 5;
						message.sendToTarget();
					} else
						bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Returning true keeps GestureDetector tracking the gesture so it can later report onFling.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Loads the swipe and fade animations. Starting a swipe-in fades the menu out if it is shown,
	 * or fades it in when arriving at the first picture (page 1, index 0).
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		right_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1 && position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {

			}
		});
		in_left.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1 && position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {

			}
		});

		fade_in.setAnimationListener(new Animation.AnimationListener() {

			// fade_in hides the showmenu button at its start and shows the menu at its end;
			// fade_out swaps them back at its end.
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}

			}
		});
		fade_out.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}

			}
		});
	}

	/**
	 * Short toast; must be called on the main thread, which is why background tasks post message
	 * 14 instead.
	 */
	public void tolMessage(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
}
