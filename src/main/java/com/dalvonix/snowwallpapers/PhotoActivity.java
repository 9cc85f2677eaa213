/*
 * Full-screen viewer that shows one wallpaper at a time and pages through a list of pictures with
 * horizontal flings, alternating between two ImageViews. The picture is chosen by currPage and
 * position, and is read from app.getCacheData for statuses 1, 2 and 5 or from
 * app.createCurrPageData for statuses 3 and 4. Pictures or lists missing from the cache are
 * fetched on app.tpe worker threads. The workers post results back through two main-thread
 * Handlers, and onShowImage drops any result whose page and position are no longer current. The
 * menu sets the wallpaper, saves to the SD card, shares the picture or toggles a favorite row in
 * app.getDb().
 */
package com.dalvonix.snowwallpapers;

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
import com.dalvonix.snowwallpapers.data.WallpaperBean;
import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.DalvonixTools;
import com.dalvonix.snowwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 显示大图时，也要通过多线程来加载实现，因为大图要从服务器进行下载，并且要设置壁纸，所以更需要通过多线程或异步线程进行下载。
 */
public class PhotoActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Preloads and fetches run only for pages whose distance from currPage is at most this value.
	 * With currPage 3, pages 2 to 4 qualify and page 5 is skipped.
	 */
	private final static int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Played by onFling on a forward swipe: the incoming view uses right_in and the outgoing view
	 * uses left_out.
	 */
	private Animation right_in;
	private Animation left_out;

	/**
	 * Played by onFling on a backward swipe: the incoming view uses in_left and the outgoing view
	 * uses out_right.
	 */
	private Animation in_left;
	private Animation out_right;

	/**
	 * Fade the menu bar in or out. Their listeners in initAnimation switch menus and showmenu once
	 * the fade ends.
	 */
	private Animation fade_in;
	private Animation fade_out;

	/**
	 * Page of the picture on screen. It is compared with page numbers from 1 to pageCount.
	 */
	private int currPage;
	// 记录图片位置
	private int position;
	/**
	 * Set by onFling to true on a forward swipe and false on a backward swipe. willLoadMore reads
	 * it to decide which neighbour is preloaded first.
	 */
	private boolean isNext;
	// 记录总页数
	private int pageCount;

	/**
	 * Holds the shared caches, the database, the status value and the tpe executor used by every
	 * loader.
	 */
	private DalvonixApp app;
	// 记录屏幕的高度和宽度
	private int clientheight;
	/**
	 * Set from the display size, but replaced by 480x800 when either side is over 500 pixels.
	 */
	private int clientwidth;

	/**
	 * Spinner. handler message 6 makes it visible for the current picture, and onShowImage hides
	 * it once a bitmap arrives.
	 */
	private ProgressBar loading;
	/**
	 * 用来翻页的GestureDetector
	 */
	GestureDetector mGestureDetector;

	/**
	 * Two views that take turns: the one that is VISIBLE holds the current picture, and onFling
	 * swaps them so one can animate out while the other animates in.
	 */
	ImageView img1;
	ImageView img2;

	/**
	 * Tapping showmenu hides it and shows menus. The fade animations switch the two back and forth
	 * later.
	 */
	private ImageView showmenu;
	private LinearLayout menus;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon. The favorite click reads it to choose between deleting and saving.
	 */
	private boolean isfavorite;

	/**
	 * 记录正在加载图片的线程，若图片已经在后台加载，则无需在添加任务
	 */
	private Vector<String> runThreads = new Vector<String>();

	/**
	 * The init calls run in order: initView must find the views before initAnimation's listeners
	 * and onChangeBegin's onShowImage use them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
	 * Shows the current picture from whichever cache the status selects, then schedules preloads
	 * of its neighbours. Statuses other than 1 to 5 show nothing but still schedule the preloads.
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
	 * Works out the neighbours of (page, posi), treating each page as four pictures at indexes 0
	 * to 3, and posts two delayed handler messages with what 15. Page 2 index 3 gives next (3,0)
	 * and previous (2,2); page 2 index 0 gives next (2,1) and previous (1,3). Out-of-range pages
	 * such as 0 are filtered by the handler.
	 */
	private void willLoadMore(int page, int posi) {
		int c_page = page;
		int c_posi = posi;
		int n_page = page;
		int n_posi = posi;
		if (posi == 3) {
			n_page++;
			n_posi = 0;

			c_posi--;
		} else if (posi == 0) {
			n_posi++;

			c_page--;
			c_posi = 3;
		} else {
			c_posi--;

			n_posi++;
		}

		// The neighbour in the direction of travel is requested after 2000 ms and the other after
		// 3000 ms. isNext starts false, so on first open the previous picture is requested first.
		int ntime = 2000;
		int otime = 3000;
		if (!isNext) {
			ntime = 3000;
			otime = 2000;
		}

		Message msg = handler.obtainMessage();
		msg.what = 15;// 预加载下一张
		msg.arg1 = n_page;
		msg.arg2 = n_posi;
		handler.sendMessageDelayed(msg, ntime);

		msg = handler.obtainMessage();
		msg.what = 15;// 预加载上一张
		msg.arg1 = c_page;
		msg.arg2 = c_posi;
		handler.sendMessageDelayed(msg, otime);
	}

	/**
	 * 读取本地图片
	 * 
	 * @param page
	 *            页
	 * @param posi
	 *            页面中图片的位置
	 */
	private void readCacheForLocal(int page, int posi) {
		// Shows nothing when posi is past the end of the page's list.
		List<String> list = app.createCurrPageData(page);
		if (posi < list.size()) {
			String filename = list.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, filename, false);
			// A missing bitmap puts a placeholder background on the view. Message 2 then asks
			// imageHandler to start a LoadImageThread half a second later.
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
	 * Unlike the string list, a missing bean list blanks the view without the placeholder and
	 * queues message 16, which fetches the list itself. The list loader then shows or downloads
	 * the picture.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> list = app.getCacheData(page);
		if (list == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;// 加载图片列表
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else {
			if (posi < list.size()) {
				String filename = list.get(posi).fullpic;
				Bitmap bitmap = DalvonixTools.readImage(this, filename, false);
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
	 * 初始化广告窗体
	 */
	public void initAdView() {
		// Ad configuration expires after 1000*60*5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// 获取手机像素密度， 用于适配不同手机的屏幕
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts a 320x52 dp banner to pixels with rounding: at density 1.5, 320*1.5+0.5 = 480.5
		// gives 480, and 52*1.5+0.5 = 78.5 gives 78.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// 把生成的广告栏添加到窗口上(窗口必须是RelativeLayout)
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		// The banner is aligned to the bottom and centred horizontally, so it only takes effect
		// inside a RelativeLayout.
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * 初始化获取传过来的信息
	 */
	private void initData() {
		// Reads the extras position, pageCount and currPage. getExtras returns null when the
		// intent carries no extras.
		Bundle b = this.getIntent().getExtras();
		position = b.getInt("position");
		pageCount = b.getInt("pageCount");
		currPage = b.getInt("currPage");
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Example: an 800x1280 display exceeds 500 on both sides, so the values become 480 and
		// 800. A 320x480 display keeps its own size.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
	}

	/**
	 * 初始化view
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

		// The activity itself is the gesture listener, and both image views forward every touch to
		// this detector so that onFling fires.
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

	// 用来显示加载好的图片
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		// The target view is the one currently VISIBLE, which onFling has already switched to the
		// incoming view.
		if (page == currPage && posi == position) {
			ImageView temp;
			if (img1.getVisibility() == View.VISIBLE) {
				temp = img1;
			} else {
				temp = img2;
			}
			if (bitmap != null) {
				loading.setVisibility(View.GONE);
				temp.setAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
				temp.setImageBitmap(bitmap);
				toggleFavoriteStatus(page, posi);
			} else {
				temp.setImageBitmap(null);
			}

			if (discolor) {
				temp.setBackgroundResource(R.drawable.imageback);
			} else {
				temp.setBackgroundDrawable(null);
			}
		} else {
			// A bitmap for a page or position the user has moved away from is recycled instead of
			// displayed.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Sets the star and isfavorite from a database lookup under type 3. For statuses 1, 2 and 5,
	 * the picture is first stored under type 4.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		List<String> list = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				list = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			} else {
				// With no cached list for the page, the star and isfavorite keep their previous
				// values.
				return;
			}
			break;
		case 3:
		case 4:
			list = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
			break;
		}
		if (list != null && list.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	/**
	 * A fling that starts at least 100 px right of where it ends, at over 200 px/s, moves forward;
	 * the mirror case moves back. Flings with more than 250 px of vertical travel are ignored.
	 * Always returns false.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// 当前页的数据尚未加载时不翻页
		if (app.getStatus() != 4 && app.getStatus() != 3) {
			if (app.getCacheData(currPage) == null) {
				tolMessage(getString(R.string.loadmore));
				return false;
			}
		}
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			// 斜滑时不翻页
			return false;
		}

		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {

			if (app.getStatus() != 4 && app.getStatus() != 3) {
				// Forward stops only on the last index of the last page. Elsewhere, going past the
				// end of a page's list wraps to index 0 of the next page.
				if (currPage == pageCount
						&& position == app.getCacheData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position = position + 1;
				if (position >= app.getCacheData(currPage).size()) {
					position = 0;
					currPage = currPage + 1;
				}
			} else {
				if (currPage == pageCount
						&& position == app.createCurrPageData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position = position + 1;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage = currPage + 1;
				}
			}

			// Visibility is swapped before onChangeBegin so the new picture is drawn into the
			// incoming view, and the animations start afterwards.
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
			// Going back wraps from index 0 to index 3 of the previous page, the same
			// four-per-page layout willLoadMore assumes. Page 1 index 0 is the first picture and
			// stops the fling.
			if (position <= 0 && currPage == 1) {
				tolMessage(getString(R.string.firstpage));
				return false;
			}
			position = position - 1;
			if (position == -1) {
				position = 3;
				currPage = currPage - 1;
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save:
			AsyncTask<Integer, Integer, Integer> saveToSdCardTask = new SaveToSdCardTask();
			saveToSdCardTask.execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		// Removes or adds the type-3 row for the current picture. The star follows the database
		// result, so a failed delete leaves it on and a failed save leaves it off.
		case R.id.favorite:
			// Statuses 3 and 4 use the string list. Every other status needs the bean list for
			// currPage, and a toast asks the user to wait when it is not loaded yet.
			if (app.getStatus() != 4 && app.getStatus() != 3) {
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
			}
			break;
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setWallpaper() {
		AsyncTask<Integer, Integer, Boolean> setWallpaperTask = new SetWallpaperTask();
		setWallpaperTask.execute(0);
	}

	/**
	 * Calls showDialog(1) before the work starts and dismisses that dialog afterwards. Background
	 * failures before the wallpaper call post message 14 so the "change one" toast appears on the
	 * main thread.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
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

		protected void onPreExecute() {
			PhotoActivity.this.showDialog(1);
		}

		/**
		 * Reads currPage and position on the worker thread, so a fling during the task changes
		 * which picture is used. Returns false when the list, the index or the bitmap is missing,
		 * or when setting the wallpaper throws.
		 */
		protected Boolean doInBackground(Integer... params) {
			String filename;

			if (app.getStatus() != 3 && app.getStatus() != 4) {
				ArrayList<WallpaperBean> list = app.getCacheData(currPage);
				if (list == null || list.size() <= 0 || position >= list.size()) {
					// 提示需在主线程中显示
					handler.sendEmptyMessage(14);
					return false;
				}
				filename = list.get(position).fullpic;
			} else {
				List<String> list = app.createCurrPageData(currPage);
				if (list == null || list.size() <= 0 || position >= list.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				filename = list.get(position);
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					filename, false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);// 提示换一张
				return false;
			}
			try {
				// This is Context.setWallpaper(Bitmap), not the activity's no-argument method. It
				// can throw on failure, which is logged and reported as false.
				setWallpaper(bitmap);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}
			return true;
		}
	}

	ProgressDialog setWallpaperDialog, saveToSDCardDialog;

	/**
	 * Activity keeps the dialog it gets for each id and reuses it on later showDialog calls, so
	 * each ProgressDialog is built once. Ids 1 and 2 match SetWallpaperTask and SaveToSdCardTask.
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
	 * Does nothing unless the app has a non-empty share title. Otherwise it writes the current
	 * picture to the SD card and sends it with ACTION_SEND as a file URI, typed image/png, with
	 * the share title and description.
	 */
	private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String filename;
			if (app.getStatus() != 3 && app.getStatus() != 4) {
				ArrayList<WallpaperBean> list = app.getCacheData(currPage);
				if (list == null || position >= list.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				filename = list.get(position).fullpic;
			} else {
				List<String> list = app.createCurrPageData(currPage);
				if (list == null || list.size() <= 0 || position >= list.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				filename = list.get(position);
			}
			Bitmap bitmap = DalvonixTools.readImage(this, filename, false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			String filepath = DalvonixTools.writeBitmap2SDCard(bitmap);

			filepath = "file://" + filepath;
			// Create the intent
			final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

			// Let the receiver read the shared file
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					app.getShare_app_title());
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					app.getShare_app_description());
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM,
					Uri.parse(filepath));
			shareIntent.setType("image/png");

			startActivity(shareIntent);
		}
	}

	/**
	 * Result codes used by onPostExecute: 1 no mounted external storage, 0 no picture or bitmap, 3
	 * write failed, 2 saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		protected void onPreExecute() {
			PhotoActivity.this.showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String filename;
			// 测试SDcard是否存在
			if (!Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			if (app.getStatus() != 3 && app.getStatus() != 4) {
				ArrayList<WallpaperBean> list = app.getCacheData(currPage);
				if (list == null || position >= list.size()) {
					return 0;
				}
				filename = list.get(position).fullpic;
			} else {
				List<String> list = app.createCurrPageData(currPage);
				if (list == null || list.size() <= 0 || position >= list.size()) {
					return 0;
				}
				filename = list.get(position);
			}
			// Rewrites the file name with "s" plus the desired wallpaper width, for example "s960"
			// when the launcher wants 960 pixels, and fetches that picture.
			filename = StringUtil.reDoUrl(filename, "s"
					+ PhotoActivity.this.getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					filename, false, false);
			if (bitmap == null) {
				return 0;
			}
			String path = DalvonixTools.writeBitmap2SDCard(bitmap);
			if (path == null) {
				return 3;
			}
			// The bitmap is recycled only after a successful write.
			bitmap.recycle();
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Assumes showDialog(2) in onPreExecute created the dialog through onCreateDialog.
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
	 * Returning true here lets GestureDetector keep tracking the gesture, which onFling needs. The
	 * other callbacks are unused.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Loads the four slide and two fade animations and links them to the menu bar. right_in and
	 * in_left drive the incoming view of each swipe and toggle the menus.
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
				// When the incoming picture starts sliding, a hidden menu bar fades in only on the
				// first picture (page 1, index 0); a visible one always fades out.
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
		// The fade-in hides showmenu at its start and makes menus VISIBLE at its end. The fade-out
		// reverses this when it ends.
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

	public void tolMessage(String message) {
		Toast toast = Toast.makeText(PhotoActivity.this, message,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Created on the main thread, so its messages run there. Message 2 starts a picture download
	 * for a page within range and within one page of currPage. Message 5 hands a finished bitmap
	 * to onShowImage.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 开始加载图片
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}
				}
				break;
			case 5: {// 图片加载完成
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	// 下面是加载网络图片的方法
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			// currPage may have changed while the task waited in the executor, so the distance is
			// checked again before any work.
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				if (page == currPage && posi == position) {
					handler.sendEmptyMessage(6);// 显示加载进度
				}
				String filename = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5: {
					filename = app.getCacheData(page).get(posi).fullpic;
					break;
				}
				case 3:
				case 4:
					// For statuses 3 and 4, the name is rewritten with "s240" before fetching,
					// unlike the bean path, which uses fullpic unchanged.
					filename = StringUtil.reDoUrl(app.createCurrPageData(page)
							.get(posi), "s240");
					break;
				}
				// runThreads holds names being fetched, so a second task for the same name returns
				// without downloading or posting anything.
				if (!runThreads.contains(filename)) {
					runThreads.add(filename);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
							filename, false, false);
					runThreads.remove(filename);
					if (bitmap != null) {
						// The bitmap is compared with currPage and position again after the
						// download, and onShowImage repeats that check on the main thread.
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
	 * Main-thread handler for control messages: 6 shows the spinner, 16 fetches a page's list, 15
	 * preloads a neighbour picture, and 14 shows the "change one" toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:// 显示加载进度
				loading.setVisibility(View.VISIBLE);
				break;
			case 16:// 加载图片列表
				int next_page = msg.arg1;
				int next_posi = msg.arg2;
				if (next_page > 0 && next_page <= pageCount) {
					if (Math.abs(next_page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						AWLog.i("Load list:" + next_page);
						app.tpe.execute(new LoadImageListThread(next_page,
								next_posi));
					}
				}
				break;
			case 15: {// 预加载相邻图片
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						AWLog.i("willl load more>>>>" + page + ">>>" + posi);
						// Statuses 3 and 4 only need an index check against the string list. For
						// the other statuses, a missing bean list is fetched first, and
						// LoadImageListThread then loads the picture.
						if (app.getStatus() == 3 || app.getStatus() == 4) {
							if (posi < app.createCurrPageData(page).size()) {
								app.tpe.execute(new LoadImageThread(page, posi));
							}
							break;
						}
						ArrayList<WallpaperBean> list = app.getCacheData(page);
						if (list == null) {
							app.tpe.execute(new LoadImageListThread(page, posi));
						} else if (posi < list.size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
					}
				}
				break;
			}
			case 14:// 提示换一张
				tolMessage(getString(R.string.change_one));
				break;
			}
		}
	};

	/**
	 * Fetches the bean list for page from app.currURL and stores it in DalvonixApp.cache under
	 * that URL. It then shows the requested picture if it is readable from the cache, or queues a
	 * LoadImageThread to download it.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				String url = app.currURL(page);
				ArrayList<WallpaperBean> list = DataCenter.GetImageList(url);
				// An empty or null list is not cached, so a later request for that page tries the
				// fetch again.
				if (list != null && list.size() > 0) {
					DalvonixApp.cache.put(url,list);
					// Checked again because the list fetch can take long enough for the user to
					// move more than one page away.
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						if (posi < list.size()) {
							WallpaperBean bean = list.get(posi);
							Bitmap bitmap = DalvonixTools.readImage(
									PhotoActivity.this, bean.fullpic,false);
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

}
