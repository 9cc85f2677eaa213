/*
 * Shows one wallpaper at a time from a paged list, full screen on short displays, and lets the
 * user swipe between items and set, save, share or favourite the current one. The item on screen
 * is identified by currPage and position, which come from the launching Intent and are moved by
 * onFling, which then calls onChangeBegin to show a cached image or queue loads. The list and
 * image loads run on app.tpe as LoadImageListThread and LoadImageThread, and their results come
 * back through handler and imageHandler on the UI thread. There, onShowImage discards any bitmap
 * whose page and position no longer match. Two ImageViews take turns as the visible one so the
 * outgoing and incoming images can animate together.
 */
package com.dalvonix.abstracthzwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.abstracthzwallpapers.data.DalvonixProp;
import com.dalvonix.abstracthzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.abstracthzwallpapers.data.DataCenter;
import com.dalvonix.abstracthzwallpapers.util.AWLog;
import com.dalvonix.abstracthzwallpapers.util.DalvonixTools;
import com.dalvonix.abstracthzwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own click listener for the toolbar buttons and its own gesture listener for
 * both image views. AdWhirlInterface only requires adWhirlGeneric.
 */
public class PhotoActivity extends Activity implements
		AdWhirlLayout.AdWhirlInterface, View.OnClickListener, GestureDetector.OnGestureListener {

	/**
	 * After each fling exactly one of these is VISIBLE, and onShowImage always draws into
	 * whichever one that is.
	 */
	ImageView img1, img2;
	private ImageView favorite;
	/**
	 * currPage is 1-based and runs up to pageCount. position is the index within that page, and
	 * the page arithmetic in willLoadMore and in the backward fling assumes it runs from 0 to 3.
	 */
	private int position, pageCount,currPage;
	private ProgressBar loading;
	GestureDetector mGestureDetector;
	private DalvonixApp app;
	/**
	 * Mirrors the star icon. toggleFavoriteStatus sets it when an image is shown, and the favorite
	 * click flips it.
	 */
	private boolean isfavorite = false;
	/**
	 * Records the direction of the last swipe, so willLoadMore can prefetch the neighbour in that
	 * direction first.
	 */
	private boolean isNext;
	private Animation right_in, left_out, in_left, out_right;
	/**
	 * Created on first use by onCreateDialog for ids 1 and 2, and dismissed by the matching task's
	 * onPostExecute.
	 */
	ProgressDialog setWallpaperDialog, saveToSDCardDialog;

	/**
	 * UPLOAD_DIALOG is a dialog id for onCreateDialog, kept apart from ids 1 and 2. The MENU_
	 * values are the item ids that onOptionsItemSelected switches on.
	 */
	private static final int UPLOAD_DIALOG = 7;
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_SHARE = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// The title and status bars are hidden only when DalvonixApp.DH is 480 or less.
		// requestWindowFeature has to run before setContentView or the platform rejects it.
		if(DalvonixApp.DH<=480){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.photoview);
		// The order matters here. initData must set currPage and position, and initView must find
		// img1, img2 and loading, before onChangeBegin reads them. initAdView needs the content
		// view already set to find R.id.photoview.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	/**
	 * Shows the current item if it is cached, or schedules its load. Then it schedules both
	 * neighbours. Favorites and History read URL lists from createCurrPageData; the others read
	 * wallpaper lists from getCacheData.
	 */
	void onChangeBegin(){
		// read Memorty cache
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			readCacheForServer(currPage, position);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			readCacheForLocal(currPage, position);
			break;
		}

		// will load more data and pictures
		willLoadMore(currPage, position);
	}
	// 加载前后2张图片
	private void willLoadMore(int page, int posi) {
		// Neighbours are worked out as if every page holds four items. Position 3 rolls forward to
		// position 0 of the next page, and position 0 rolls back to position 3 of the previous
		// page. For example, page 2 at position 3 gives next (3, 0) and previous (2, 2), while
		// page 2 at position 0 gives next (2, 1) and previous (1, 3).
		int nextPage, nextPosi, prevPage, prevPosi;
		if (posi == 3) {
			nextPage = page + 1;
			nextPosi = 0;

			prevPage = page;
			prevPosi = 2;
		} else if (posi == 0) {
			nextPage = page;
			nextPosi = 1;

			prevPage = page - 1;
			prevPosi = 3;
		} else {
			prevPage = page;
			prevPosi = posi - 1;

			nextPage = page;
			nextPosi = posi + 1;
		}
		int time1, time2;
		// The neighbour in the swipe direction is requested after 2 seconds and the other after 3.
		// After a backward swipe the delays swap, so the previous item is fetched first.
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		// Out-of-range pages such as 0 are not filtered here. handler drops them when the message
		// fires, along with any request left more than one page away by later swipes.
		Message msg1 = handler.obtainMessage();
		msg1.what = DalvonixApp.WILL_LOAD_LIST;
		msg1.arg1 = nextPage;
		msg1.arg2 = nextPosi;
		handler.sendMessageDelayed(msg1, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = DalvonixApp.WILL_LOAD_LIST;
		msg2.arg1 = prevPage;
		msg2.arg2 = prevPosi;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * read data from local provider
	 * 
	 * @param page
	 * @param posi
	 */
	private void readCacheForLocal(int page, int posi) {
		// A position past the end of the list shows nothing and queues nothing.
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			// When readImage returns null, the view is cleared and given the placeholder
			// background (discolor true). A WILL_DOWNLOAD_IMAGE retry is then queued on
			// imageHandler after 500 ms.
			onShowImage(page, posi, bitmap == null, bitmap);
			if (bitmap == null) {
				Message msg = this.imageHandler.obtainMessage();
				msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
				msg.arg1 = page;
				msg.arg2 = posi;
				this.imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * read data from server,memory or sdcard
	 * 
	 * @param page
	 * @param posi
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<DalvonixWallpaper> beans = app
				.getCacheData(page);
		// Without the page list there is no URL yet. The view is cleared without a placeholder,
		// and a WILL_LOAD_LIST for this same page is sent so handler fetches the list first.
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg = this.handler.obtainMessage();
			msg.what = DalvonixApp.WILL_LOAD_LIST;
			msg.arg1 = page;
			msg.arg2 = posi;
			this.handler.sendMessageDelayed(msg, 500);
		} else {
			// Once the list is present, this follows the same path as readCacheForLocal: show the
			// image if readImage has it, otherwise show the placeholder and queue a download.
			if (posi < beans.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this,
						beans.get(posi).fullpic);
				onShowImage(page, posi, bitmap == null, bitmap);
				if (bitmap == null) {
					Message msg = this.imageHandler.obtainMessage();
					msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
					msg.arg1 = page;
					msg.arg2 = posi;
					this.imageHandler.sendMessageDelayed(msg, 500);
				}
			}
		}
	}

	private void initData() {
		Bundle bundle = this.getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, so an Intent without these extras starts at
		// page 0, which handler treats as out of range.
		this.position = bundle.getInt("position");
		this.pageCount = bundle.getInt("pageCount");
		this.currPage = bundle.getInt("currPage");
	}

	private void initView() {
		this.img1 = (ImageView) findViewById(R.id.img1);
		this.img2 = (ImageView) findViewById(R.id.img2);
		loading = (ProgressBar) findViewById(R.id.process);

		favorite = (ImageView) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);

		// GestureDetector(this) reports to this activity's OnGestureListener methods. Both image
		// views forward their touches to it, so a fling works on whichever view is showing.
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
	 * A forward swipe uses right_in and left_out. A backward swipe uses in_left and out_right.
	 */
	public void initAnimation() {
		this.right_in = AnimationUtils
				.loadAnimation(this, R.anim.push_right_in);
		this.left_out = AnimationUtils
				.loadAnimation(this, R.anim.push_left_out);
		this.in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		this.out_right = AnimationUtils.loadAnimation(this,
				R.anim.push_out_right);
	}

	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		// Only a result for the item now on screen is drawn. Any other bitmap is recycled here,
		// because no one else holds it once a loader has handed it over.
		if (page == this.currPage && posi == this.position) {
			ImageView imageView = null;
			if (img1.getVisibility() == View.VISIBLE) {
				imageView = img1;
			} else {
				imageView = img2;
			}
			if (bitmap != null) {
				// The spinner is hidden only when a real bitmap arrives. A null result leaves it
				// in whatever state SHOW_PROCESS put it.
				loading.setVisibility(View.GONE);
				Animation myanimation = AnimationUtils
						.loadAnimation(this, android.R.anim.fade_in);
				imageView.setAnimation(myanimation);
				imageView.setImageBitmap(bitmap);
				// This runs only when an image is actually displayed. So the History row and the
				// ViewPicture log are written per successful display, not per swipe.
				toggleFavoriteStatus(page, posi);
			} else {
				imageView.setImageBitmap(null);
			}
			// When discolor is true, the imageback drawable sits behind the empty view while a
			// download is pending. A delivered bitmap arrives with discolor false and clears it.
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
	 * Outside Favorites and History, every call also stores the URL under History and logs a ViewPicture
	 * entry. The item counts as a favourite when showPhoto finds at least one Favorites row for it. If
	 * the page list is not cached, the star is left unchanged.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			ArrayList<DalvonixWallpaper> beans = app
					.getCacheData(page);
			if (beans != null) {
				// beans.get(posi) is read without a size check, so posi is expected to lie inside
				// the cached list.
				app.getDb().savePhoto(beans.get(posi).fullpic,
						DalvonixApp.APP_STATUS_HISTORY);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(DalvonixApp.APP_STATUS_FAVORITE,
						beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			locadata = app.getDb().showPhoto(DalvonixApp.APP_STATUS_FAVORITE,
					app.createCurrPageData(page).get(posi));
			break;
		}
		// locadata stays null when the status matches no case, and that path turns the star off.
		if (locadata != null && locadata.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// Outside Favorites and History, no swipe is allowed until the current page list has
		// arrived.
		if (this.app.getStatus() == DalvonixApp.APP_STATUS_HISTORY
				|| this.app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE) {
			
		}else if(this.app.getCacheData(currPage)==null){
			tolMessage(getString(R.string.loadmore));
			return false;
		} 
		// A gesture that drifts vertically by more than SWIPE_MAX_OFF_PATH is not treated as a
		// page swipe.
		if (Math.abs(e1.getY() - e2.getY()) > DalvonixApp.SWIPE_MAX_OFF_PATH) {
			return false;
		}
		
		// A leftward swipe, where the start x is greater than the end x, advances. It must cover
		// more than SWIPE_MIN_DISTANCE and be faster than SWIPE_THRESHOLD_VELOCITY.
		if (e1.getX() - e2.getX() > DalvonixApp.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > DalvonixApp.SWIPE_THRESHOLD_VELOCITY) {

			if (this.app.getStatus() == DalvonixApp.APP_STATUS_HISTORY
					|| this.app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE) {

				// Advancing stops at the last item of the last page. Otherwise position rolls over
				// to 0 of the next page when it reaches the page size. For example, page 1 of 3
				// with four items at position 3 becomes position 4, which is not below 4, so it
				// moves to page 2, position 0.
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

			} else {

				if (currPage == pageCount && position == app
								.getCacheData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.getCacheData(currPage)
						.size()) {
					position = 0;
					currPage++;
				}
			}

			// The hidden view is made visible before onChangeBegin runs. That way onShowImage
			// draws the new item into the incoming view, and then both slide animations start
			// together.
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

		} else if (e2.getX() - e1.getX() > DalvonixApp.SWIPE_MIN_DISTANCE && Math.abs(velocityX) > DalvonixApp.SWIPE_THRESHOLD_VELOCITY) {
			// Going back stops at position 0 of page 1. Stepping back from position 0 lands on
			// position 3 of the previous page, which again assumes four items per page.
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

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save:
			// Saving runs off the UI thread. The argument 0 is not read by SaveToSdCardTask.
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.info:
			Intent i = new Intent(this, FeedBack.class);
			this.startActivity(i);
			break;
		case R.id.share:
			this.shareBitmap();
			break;
		case R.id.favorite:
			String path = "";
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Outside Favorites and History the current page list must be cached before a
				// favourite can be toggled. Without it the user is told to wait.
				ArrayList<DalvonixWallpaper> beans = this.app.getCacheData(currPage);
				if (beans == null) {
					tolMessage(getString(R.string.loadmore));
					return;
				}
				path = beans.get(position).fullpic;
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				path = this.app.createCurrPageData(currPage).get(
						position);
				break;
			}
			// When removing, the star follows whether deletePhoto reported success. The
			// UnFavPicture log is written either way.
			if (isfavorite) {
				if (this.app.getDb().deletePhoto(path,
						String.valueOf(DalvonixApp.APP_STATUS_FAVORITE))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
				}
				app.getDb().saveOperationLog("UnFavPicture", path);
			} else {
				// When adding, the star turns on and the success toast shows only if savePhoto
				// returns true. The FavPicture log is written in both cases.
				if (this.app.getDb().savePhoto(path,
						DalvonixApp.APP_STATUS_FAVORITE)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					tolMessage(getText(R.string.favorite_succ).toString());
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					tolMessage(getText(R.string.favorite_fail).toString());
				}
				app.getDb().saveOperationLog("FavPicture", path);
			}
			break;
		}
	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Shows dialog 1 while it runs. doInBackground runs off the UI thread, so user messages go
	 * through handler (CHANGE_ONE shows a toast).
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {

			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result) {
				tolMessage(PhotoActivity.this.getString(R.string.setwallsucc));
			} else {
				tolMessage(PhotoActivity.this.getString(R.string.setwallfaild));
			}
		}

		@Override
		protected void onPreExecute() {
			// showDialog(1) calls onCreateDialog, which stores the dialog in setWallpaperDialog so
			// onPostExecute can dismiss it.
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			boolean flag = false;
			String path = null;
			if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> data = app
						.getCacheData(currPage);
				if (data != null && position < data.size()) {
					path = data.get(position).fullpic;
				} else {
					// A missing list or out-of-range position sends a CHANGE_ONE toast and returns
					// false. onPostExecute then adds the failure toast as well.
					handler.sendEmptyMessage(DalvonixApp.CHANGE_ONE);
					return flag;
				}
			} else {
				List<String> datas = app.createCurrPageData(currPage);
				if (datas != null && datas.size() > 0
						&& position < datas.size()) {
					path = datas.get(position);
				} else {
					handler.sendEmptyMessage(DalvonixApp.CHANGE_ONE);
					return flag;
				}
			}

			// An empty path returns false without the CHANGE_ONE toast, so only the failure toast
			// appears.
			if (StringUtil.isNull(path)) {
				return flag;
			}
			// The URL passed to cacheImage is rebuilt by StringUtil.reDoUrl with the token "s"
			// followed by the desired minimum wallpaper width. For example, a width of 960 gives
			// "s960".
			path = StringUtil.reDoUrl(path, "s"
					+ PhotoActivity.this.getWallpaperDesiredMinimumWidth());
			Bitmap bm = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bm == null) {
				handler.sendEmptyMessage(DalvonixApp.CHANGE_ONE);
				return flag;
			}

			try {
				// This calls the inherited Context.setWallpaper(Bitmap) overload, not this
				// activity's no-argument setWallpaper. Any thrown exception is logged and reported
				// as failure, and the finally block recycles the bitmap only after it has been
				// used.
				setWallpaper(bm);
				flag = true;
				app.getDb().saveOperationLog(
						"SetPicture", path);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				flag = false;
			} finally {
				if (bm != null)
					bm.recycle();
			}
			return flag;
		}
	}

	/**
	 * Reports one result code to onPostExecute: 0 means no image could be found or loaded, 1 means
	 * external storage is not mounted, and 2 means the image was saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			// Dialog id 2 is built by onCreateDialog and kept in saveToSDCardDialog for
			// onPostExecute to dismiss.
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int type = 0;

			String sdStatus = Environment.getExternalStorageState();
			// Any state other than MEDIA_MOUNTED, including read-only media, is reported as code 1
			// and nothing is written.
			if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				type = 1;
			} else {

				String path = null;
				if (PhotoActivity.this.app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE
						&& PhotoActivity.this.app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
					ArrayList<DalvonixWallpaper> data = PhotoActivity.this.app
							.getCacheData(currPage);
					if (data != null && position < data.size()) {
						path = data.get(position).fullpic;
					} else {
						return 0;
					}
				} else {
					List<String> datas = PhotoActivity.this.app
							.createCurrPageData(currPage);
					if (datas != null && datas.size() > 0
							&& position < datas.size()) {
						path = datas.get(position);
					} else {
						return 0;
					}
				}
				if (StringUtil.isNull(path)) {
					return 0;
				}
				path = StringUtil.reDoUrl(path, "s"
						+ getWallpaperDesiredMinimumWidth());

				Bitmap bm = DalvonixTools.cacheImage(PhotoActivity.this, path);
				if (bm == null) {
					return 0;
				}
				// The bitmap is written and registered with MediaStore before it is recycled.
				// After that the code is set to 2 and the SavePicture log is written.
				saveImageAndThumbnails(bm);
				bm.recycle();
				type = 2;
				app.getDb().saveOperationLog(
						"SavePicture", path);
			}
			return type;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				// Code 1 shows an alert with a single confirm button and no action, rather than a
				// toast.
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Loads one image for (page, posi) on app.tpe. It posts the bitmap to imageHandler only if
	 * that item is still on screen.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			AWLog.i("page:"+this.page+">currpage:"+PhotoActivity.this.currPage+">posi:"+this.posi+">position:"+PhotoActivity.this.position);
			
			// The task is skipped if the user has moved more than one page away since it was
			// queued.
			if (Math.abs(this.page - PhotoActivity.this.currPage) > 1) {
				return;
			}
			// The spinner is shown only for the item on screen, via handler SHOW_PROCESS so the view is
			// touched on the UI thread.
			if (this.page == currPage && this.posi == position) {
				// The spinner request is sent before the download starts, so it appears while the
				// wait happens.
				PhotoActivity.this.handler.sendEmptyMessage(DalvonixApp.SHOW_PROCESS);
			} 
			
			String url = "";
			switch (PhotoActivity.this.app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				ArrayList<DalvonixWallpaper> bean = PhotoActivity.this.app
						.getCacheData(this.page);
				// If the page list is not cached, url stays empty and the thread returns below
				// without loading.
				if(bean!=null){
					url = bean.get(this.posi).fullpic;
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				List<String> urls = PhotoActivity.this.app.createCurrPageData(this.page);
				if(this.posi<urls.size()){
					url =urls.get(this.posi);
				}
				break;
			}
			if(StringUtil.isNull(url)){
				return;
			}
			// DalvonixApp.runUrls holds URLs that are being fetched, so a second request for the
			// same URL returns at once instead of downloading again. The URL is removed as soon as
			// cacheImage returns, whether or not it produced a bitmap.
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(
					PhotoActivity.this, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				// currPage and position are checked again after the download because a swipe may
				// have happened meanwhile. A stale bitmap is recycled here, and onShowImage checks
				// once more on the UI thread.
				if (this.page == PhotoActivity.this.currPage
						&& PhotoActivity.this.position == this.posi) {
					Message msg = PhotoActivity.this.imageHandler
							.obtainMessage();			
					msg.arg1 = this.page;
					msg.arg2 = this.posi;
					msg.obj = bitmap;
					msg.what = DalvonixApp.SHOW_IMAGE;
					msg.sendToTarget();
				} else {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * WILL_LOAD_LIST requests a load for (page, posi). The page must lie in 1..pageCount and within one
	 * page of currPage. An uncached list goes to LoadImageListThread; otherwise LoadImageThread
	 * loads the image.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_LOAD_LIST:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Requests for page 0 or beyond pageCount are dropped, as are those more than one
				// page from currPage. For example, with currPage 1 at position 0, willLoadMore
				// asks for (0, 3), and that request ends here.
				if (page <= 0 || page > PhotoActivity.this.pageCount
						|| Math.abs(page - PhotoActivity.this.currPage) > 1) {
					return;
				}
				AWLog.i("willl load list>>>>" + page + ">>>" + posi);
				// Favorites and History (3, 4) have no server list; LoadImageThread reads their URLs.
				if (PhotoActivity.this.app.getStatus() == DalvonixApp.APP_STATUS_FAVORITE || PhotoActivity.this.app.getStatus() == DalvonixApp.APP_STATUS_HISTORY) {
					PhotoActivity.this.app.tpe.execute(new LoadImageThread(page, posi));
					break;
				}
				ArrayList<DalvonixWallpaper> beans = PhotoActivity.this.app
						.getCacheData(page);
				if (beans == null) {
					AWLog.i("load list");
					PhotoActivity.this.app.tpe.execute(new LoadImageListThread(page,
							posi));
				} else {
					// A position past the cached list's size queues nothing.
					if (posi < beans.size()) {
						AWLog.i("load picture");
						PhotoActivity.this.app.tpe.execute(new LoadImageThread(page, posi));
					}
				}
				break;
			case DalvonixApp.SHOW_PROCESS:
				// Only onShowImage hides the spinner again, and only when a bitmap is drawn.
				loading.setVisibility(View.VISIBLE);
				break;
			case DalvonixApp.CHANGE_ONE:
				tolMessage(getString(R.string.change_one));
				break;
			}
		};
	};

	/**
	 * WILL_DOWNLOAD_IMAGE retries a missing image under the same page limits as handler. SHOW_IMAGE carries a
	 * loaded bitmap in obj for onShowImage.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page <= 0 || page > PhotoActivity.this.pageCount
						|| Math.abs(page - PhotoActivity.this.currPage) > 1) {
					return;
				}
				// No list check is made here, because LoadImageThread looks up the URL itself and
				// returns if the list is missing.
				PhotoActivity.this.app.tpe.execute(new LoadImageThread(page, posi));
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// discolor is false here, so the arriving image also clears the placeholder
				// background.
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Fetches the list for one page, caches it in DalvonixApp.cache under the page URL, then loads
	 * or delivers the requested item. An empty or null result caches nothing.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (Math.abs(page - PhotoActivity.this.currPage) > 1) {
				return;
			}
			// currURL(page) is used both to fetch the list and as the key in DalvonixApp.cache.
			String url = PhotoActivity.this.app.currURL(page);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			if (result == null || result.size() <= 0) {
				return;
			} else {
				DalvonixApp.cache.put(url, result);
				// currPage is checked again after the network fetch, which may have taken long
				// enough for the user to move away. The list stays cached even if the user has.
				if (Math.abs(page - PhotoActivity.this.currPage) > 1
						|| posi >= result.size()) {
					return;
				}

				DalvonixWallpaper bean = result.get(posi);
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
						bean.fullpic);
				// If readImage cannot supply the image yet, a LoadImageThread is chained to
				// download it. Otherwise the bitmap goes to imageHandler, but only while the item
				// is still current.
				if (bitmap == null) {
					PhotoActivity.this.app.tpe.execute(new LoadImageThread(page, posi));
				} else {
					if (this.page == PhotoActivity.this.currPage
							&& PhotoActivity.this.position == this.posi) {
						Message msg = PhotoActivity.this.imageHandler
								.obtainMessage();
						msg.arg1 = this.page;
						msg.arg2 = this.posi;
						msg.obj = bitmap;
						msg.what = DalvonixApp.SHOW_IMAGE;
						msg.sendToTarget();
					}
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(this
					.getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(this.getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		// The upload dialog's OK button opens UploadActivity, and Cancel simply closes the dialog.
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title)
            .setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent it = new Intent(PhotoActivity.this, UploadActivity.class);
                    PhotoActivity.this.startActivity(it);
                }
            }).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface di, int which) {
                    //nothing
                }
            }).create();
		}
		return dialog;
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	
	private void shareBitmap(){
		// Sharing does nothing at all while app.getProp() returns null.
		DalvonixProp prop = app.getProp();
        if(prop!=null){
        	String path  = null;
        	if (PhotoActivity.this.app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE
        			&& PhotoActivity.this.app.getStatus() != DalvonixApp.APP_STATUS_HISTORY) {
				ArrayList<DalvonixWallpaper> data = PhotoActivity.this.app
						.getCacheData(currPage);
				if (data != null && position < data.size()) {
					path = data.get(position).fullpic;
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			} else {
				List<String> datas = PhotoActivity.this.app
						.createCurrPageData(currPage);
				if (datas != null && datas.size() > 0
						&& position < datas.size()) {
					path = datas.get(position);
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			}
			// The current image must already be readable through readImage. Sharing does not
			// download it, and shows the change_one toast instead.
			Bitmap bm = DalvonixTools.readImage(this, path);
			if(bm==null){
				tolMessage(getString(R.string.change_one));
			}else{
				path = DalvonixTools.writeBitmap2SDCard(bm);
				path = "file://"+path;
				Intent shareIntent=new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
	        	shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
	        	shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path)); 
	        	shareIntent.setType("image/png"); 
	        	startActivity(shareIntent); 
			}
        }
	}
	
	/**
	 * Returning true on the down event keeps the gesture with GestureDetector. The touch listeners
	 * pass this result on, and without it the fling would never be reported.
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
	 * This is required by AdWhirlInterface and does nothing.
	 */
	public void adWhirlGeneric() {
	}

	private void initAdView() {
		// The ad configuration is treated as fresh for 1000 * 60 * 5 ms, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		float DENSITY = getResources().getDisplayMetrics().density;
		// The banner is 320 by 52 density-independent pixels, converted to pixels and rounded. At
		// density 1.5 that gives (int) 480.5 = 480 by (int) 78.5 = 78.
		int lwidth = (int) (320f * DENSITY + 0.5f);
		int lheight = (int) (52f * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				lwidth, lheight);
		// The banner is pinned to the bottom centre of R.id.photoview, above the images.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	private void saveImageAndThumbnails(Bitmap bm) {
		// The image is written to storage first. Then a MediaStore row is inserted with the file
		// name as its title and bucket name, and the path's hash code as its bucket id, so gallery
		// apps can list it.
		String filepath = DalvonixTools.writeBitmap2SDCard(bm);

		File file = new File(filepath);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.Media.BUCKET_ID, filepath.hashCode());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		Uri url = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		url.toString();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All five items share group 0 and order 0, so they appear in the order they are added.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}
	
	/**
	 * MENU_UPLOAD leaves handled false, so the result then comes from super. MENU_SHARE does
	 * nothing while getProp is null.
	 */
	@Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent it;
        boolean handled = false;
        switch (item.getItemId()) {
            case MENU_INFO:
            	Intent i = new Intent(this, FeedBack.class);
            	startActivity(i);
                handled = true;
                break; 
            case MENU_APP:
            	// If no activity can handle this market URI, the ActivityNotFoundException is only
            	// logged, and the item still counts as handled.
            	Uri uri = Uri.parse("market://search?q=pub:SampleStudio");
		    	Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(it1);
				} catch (ActivityNotFoundException e) {
					AWLog.i("no activity to open " + uri);
				}
                handled = true;
                break; 
            case MENU_PREFERENCES:
                it = new Intent(this, SettingActivity.class);
                startActivity(it);
                handled = true;
                break;                 
            case MENU_UPLOAD:
                showDialog(UPLOAD_DIALOG);
                break;
            case MENU_SHARE: 
                DalvonixProp prop = app.getProp();
                // This shares plain text only, with no image. It also does nothing when the share
                // title is empty.
                if(prop != null && StringUtil.isNotNull(prop.getShare_app_title())){
                	Intent shareIntent=new Intent(Intent.ACTION_SEND);
                	shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                	shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
                	shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
                	shareIntent.setType("text/plain"); 
                	startActivity(shareIntent);                  
                }
                handled = true;
                break;                                                 
        }
        return handled || super.onOptionsItemSelected(item);
    }
}
