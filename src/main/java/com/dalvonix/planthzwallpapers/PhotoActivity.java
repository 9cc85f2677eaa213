/*
 * Shows one wallpaper image full screen and lets the user swipe through a paged list, set the
 * shown image as wallpaper, save it to external storage, share it or toggle it as a favourite. The
 * current item is the pair currPage and position. Each swipe moves that pair, swaps which of two
 * image views is visible and calls onChangeBegin, which shows any cached bitmap and schedules
 * preloads of both neighbours. Work leaves the UI thread as app.tpe runnables, and results come
 * back through two Handlers that drop items more than one page from the current one. Status codes
 * 1, 2 and 5 read wallpaper lists from getCacheData, while 3 and 4 read URL strings from
 * createCurrPageData.
 */
package com.dalvonix.planthzwallpapers;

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
import com.dalvonix.planthzwallpapers.data.DalvonixProp;
import com.dalvonix.planthzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.planthzwallpapers.data.DataCenter;
import com.dalvonix.planthzwallpapers.util.AWLog;
import com.dalvonix.planthzwallpapers.util.DalvonixTools;
import com.dalvonix.planthzwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the gesture listener so that flings on either image view, routed through
 * mGestureDetector, drive paging.
 */
public class PhotoActivity extends Activity implements AdWhirlLayout.AdWhirlInterface,
		View.OnClickListener, GestureDetector.OnGestureListener {

	private DalvonixApp app;

	/**
	 * The two image views take turns: the visible one holds the current picture, and the other
	 * slides in on the next swipe.
	 */
	ImageView img1;

	ImageView img2;

	private ProgressBar loading;

	private Animation in_left;

	private Animation out_right;

	private Animation right_in;

	private Animation left_out;

	/**
	 * Direction of the last swipe, true for forward; willLoadMore uses it to fetch the neighbour
	 * in that direction first.
	 */
	private boolean isNext;

	/**
	 * One-based page number: onFling treats 1 as the first page, and the handlers drop pages below
	 * 1 or above pageCount.
	 */
	private int currPage;

	/**
	 * Zero-based index within currPage; a backward swipe from 0 wraps to 3 on the previous page.
	 */
	private int position;

	/**
	 * Mirrors the star icon and decides whether a tap on it deletes or saves the favourite.
	 */
	private boolean isfavorite;

	private ImageView favorite;

	private int pageCount;

	GestureDetector mGestureDetector;

	/**
	 * Set when onCreateDialog first builds dialog 1 and dismissed by SetWallpaperTask; null until
	 * then.
	 */
	ProgressDialog setWallpaperDialog;

	ProgressDialog saveToSDCardDialog;

	private static final int MENU_INFO = Menu.FIRST;

	private static final int MENU_APP = Menu.FIRST + 1;

	private static final int MENU_PREFERENCES = Menu.FIRST + 3;

	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	
	private static final int MENU_SHARE = Menu.FIRST+5;

	/**
	 * Kept apart from ids 1 and 2, which the two background tasks pass to showDialog.
	 */
	private static final int UPLOAD_DIALOG = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
		// requestWindowFeature must be called before setContentView, so the full-screen choice is
		// made here; screens taller than 480 keep the title bar.
		if (DalvonixApp.DH <= 480) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.photoview);

		// initData and initView must run before onChangeBegin, because showing an image reads
		// currPage, position and the image, spinner and star views.
		initData();
		initView();
		initAdView();
		initAnimation();
		this.onChangeBegin();
	}

	/**
	 * Shows the current item at once from whatever is cached, then queues delayed loads of its two
	 * neighbours; a status outside 1 to 5 shows nothing but still preloads.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		// server-backed lists
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);
			break;
		// local lists
		case 3:
		case 4:
			readCacheForLocal(currPage, position);
			break;
		}
		// 预加载图片
		willLoadMore(currPage, position);
	}

	/**
	 * Works out the items just after and just before (page, posi), taking positions 0 to 3 as one
	 * page, and posts a what 2 message for each to handler. For example, page 2, posi 0 gives next
	 * (2, 1) and previous (1, 3), and posi 3 gives next (3, 0) and previous (2, 2). Out-of-range
	 * pages such as 0 are posted anyway and dropped by handler.
	 */
	private void willLoadMore(int page, int posi) {
		int poix = page;
		int poiy = posi;
		int ypage;
		int yposi;
		if (poiy == 3) {
			ypage = poix + 1;
			yposi = 0;
			poiy = 2;
		} else if (poiy == 0) {
			ypage = poix;
			yposi = 1;
			poix = poix - 1;
			poiy = 3;
		} else {
			poiy = poiy - 1;
			ypage = poix;
			yposi = posi + 1;
		}
		int one;
		int two;
		// The neighbour in the swipe direction is posted at 2000 ms and the other at 3000 ms, so
		// the likelier next image starts loading first.
		if (isNext) {
			one = 2000;
			two = 3000;
		} else {
			one = 3000;
			two = 2000;
		}
		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = ypage;
		msg2.arg2 = yposi;
		handler.sendMessageDelayed(msg2, one);

		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = poix;
		msg.arg2 = poiy;
		handler.sendMessageDelayed(msg, two);
	}

	/**
	 * Reads the URL from createCurrPageData and decodes it through readImage. When that yields no
	 * bitmap, the empty view gets the placeholder background and imageHandler is asked to download
	 * the image 500 ms later. A posi past the end of the list shows nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			onShowImage(page, posi, (bitmap == null ? true : false), bitmap);
			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * If the page's list is not cached yet, clears the view and asks handler to fetch the list
	 * after 500 ms; otherwise it works like readCacheForLocal, using each wallpaper's fullpic.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else {
			if (posi < beans.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, beans.get(posi).fullpic);
				onShowImage(page, posi, (bitmap == null ? true : false), bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = page;
					msg.arg2 = posi;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}
		}
	}

	/**
	 * Bundle.getInt returns 0 for a missing key, which would leave currPage at 0, a page the
	 * handlers refuse to load.
	 */
	private void initData() {
		Bundle bundle = this.getIntent().getExtras();
		this.position = bundle.getInt("position");
		this.pageCount = bundle.getInt("pageCount");
		this.currPage = bundle.getInt("currPage");
	}

	private void initView() {
		img1 = (ImageView) this.findViewById(R.id.img1);
		img2 = (ImageView) this.findViewById(R.id.img2);
		loading = (ProgressBar) this.findViewById(R.id.process);
		favorite = (ImageView) this.findViewById(R.id.favorite);
		favorite.setOnClickListener(this);

		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);
		this.findViewById(R.id.info).setOnClickListener(this);

		// The touch listeners return the detector's result, so a view keeps receiving a gesture
		// only when onDown returns true.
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
	 * Draws a bitmap only if (page, posi) is still the current item, into whichever image view is
	 * visible; a stale result is recycled to free its pixels. discolor selects the placeholder
	 * background for an item still loading, and the star is refreshed only when a real bitmap
	 * arrives.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		if (page == currPage && posi == position) {
			ImageView imageView;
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
	 * Updates the star by asking the database for a record of type 3, the type onClick saves
	 * favourites under. For statuses 1, 2 and 5 it also stores the picture under type 4 and logs
	 * ViewPicture, so this runs for each displayed image. With no cached list it returns and
	 * leaves the star as it was.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				app
						.getDb()
						.savePhoto(beans.get(posi).fullpic,
								4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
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
	 * Pages on a horizontal swipe: leftward moves forward and rightward moves back, each needing
	 * over 100 px of travel and over 200 px/s of horizontal speed. More than 250 px of vertical
	 * travel cancels the swipe. Statuses 1, 2 and 5 cannot page until the current page's list is
	 * cached. Every branch returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		if (this.app.getStatus() != 4
				&& this.app.getStatus() != 3
				&& this.app.getCacheData(this.currPage) == null) {
			this.tolMessage(this.getString(R.string.loadmore));
			return false;
		}
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}

		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (this.app.getStatus() == 4
					|| this.app.getStatus() == 3) {
				// Forward stops at the last index of the last page. Otherwise position steps on
				// and wraps to 0 of the next page past the list's end; for example, page 2,
				// position 3 of 4 becomes page 3, position 0.
				if (currPage == pageCount
						&& position == this.app.createCurrPageData(currPage).size() - 1) {
					this.tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= this.app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			} else {
				if (currPage == pageCount
						&& position == this.app.getCacheData(currPage).size() - 1) {
					this.tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= this.app.getCacheData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}

			// The incoming view is made visible before onChangeBegin, because onShowImage draws
			// into whichever view is visible; only then do the slide animations start.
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
			// Backward stops at position 0 of page 1; from position 0 of any other page it wraps
			// to position 3 of the page before.
			if (position <= 0 && currPage == 1) {
				this.tolMessage(this.getString(R.string.firstpage));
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
		return false;
	}

	/**
	 * Save and wallpaper run as AsyncTasks so the download stays off the UI thread.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case R.id.wallpaper:
			this.setWallpaper();
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			this.shareBitmap();
			break;
		case R.id.favorite:
			// url stays empty for a status outside 1 to 5.
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> beans = this.app.getCacheData(currPage);
				if (beans == null) {
					tolMessage(getString(R.string.loadmore));
					return;
				}
				url = beans.get(position).fullpic;
				break;
			case 3:
			case 4:
				url = this.app.createCurrPageData(currPage).get(position);
				break;
			}
			// A failed delete leaves the star on; UnFavPicture is logged whether or not the delete
			// succeeded, as FavPicture is below.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}// 如果已经收藏
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {
				if (app.getDb().savePhoto(url, 3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					tolMessage(getText(R.string.favorite_succ).toString());
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					tolMessage(getText(R.string.favorite_fail).toString());
				}
				app.getDb().saveOperationLog("FavPicture", url);
			}
			break;
		}
	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Managed dialogs are cached by id, so this runs once per id, and the progress fields keep the
	 * instances the tasks later dismiss.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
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
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(PhotoActivity.this).setTitle(

			R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it = new Intent(PhotoActivity.this,
											UploadActivity.class);
									PhotoActivity.this.startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
		}
		return null;
	}

	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			String url = "";
			if (this.app.getStatus() == 4
					|| this.app.getStatus() == 3) {
				List<String> data = this.app
						.createCurrPageData(this.currPage);
				if (data != null && data.size() > 0 && position < data.size()) {
					url = data.get(position);
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			} else {
				ArrayList<DalvonixWallpaper> data = this.app
						.getCacheData(this.currPage);
				if (data != null && position < data.size()) {
					url = data.get(position).fullpic;
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			}
			
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
				return;
			} else {
				url = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://"+url;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}

	/**
	 * Loads the current picture at wallpaper size and installs it. The progress dialog shown in
	 * onPreExecute is closed in onPostExecute, which toasts success or failure.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is cancelable, so the user may already have closed it.
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result.booleanValue()) {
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
			Boolean result = false;
			String url = "";
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0 && position < data.size()) {
					url = data.get(position);
				} else {
					// doInBackground runs off the UI thread, so its toasts go through handler as
					// what 9.
					handler.sendEmptyMessage(9);
					return false;
				}
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data != null && position < data.size()) {
					url = data.get(position).fullpic;
				} else {
					handler.sendEmptyMessage(9);
					return false;
				}
			}
			// An empty URL returns false without the what 9 toast; onPostExecute still reports
			// failure.
			if (StringUtil.isNull(url)) {
				return false;
			}

			// The size tag is "s" plus the launcher's desired minimum width, for example "s960"
			// for 960; cacheImage then fetches that URL.
			url = StringUtil.reDoUrl(url, "s"
					+ PhotoActivity.this.getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				handler.sendEmptyMessage(9);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				result = true;
			} catch (Exception ex) {
				AWLog.e(ex.getMessage());
				result = false;
			} finally {
				bitmap.recycle();
			}
			return result;

		}

	}

	/**
	 * Saves the current picture at wallpaper size to external storage and the media index. The
	 * result code is 0 for no picture, 1 for storage not mounted and 2 for saved; onPostExecute
	 * maps each to a toast or a dialog.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Starts at 0, so every early return without a picture reports code 0.
			Integer result = 0;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				result = 1;
			} else {
				String fileURL = "";
				if (app.getStatus() == 4
						|| app.getStatus() == 3) {
					List<String> data = app
							.createCurrPageData(currPage);
					if (data != null && data.size() > 0
							&& position < data.size()) {
						fileURL = data.get(position);
					} else {
						return 0;
					}
				} else {
					ArrayList<DalvonixWallpaper> data = app
							.getCacheData(currPage);
					if (data != null && position < data.size()) {
						fileURL = data.get(position).fullpic;
					} else {
						return 0;
					}
				}
				if (StringUtil.isNull(fileURL)) {
					return 0;
				}

				String url = StringUtil.reDoUrl(fileURL, "s"
						+ PhotoActivity.this.getWallpaperDesiredMinimumWidth());

				Bitmap bitmap = DalvonixTools
						.cacheImage(PhotoActivity.this, url);
				if (bitmap == null) {
					return 0;
				}

				// The bitmap is recycled only after it has been written out.
				saveImageAndThumbnails(bitmap);

				bitmap.recycle();

				app.getDb().saveOperationLog("SavePicture", url);

				result = 2;
			}
			return result;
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
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			}
		}
	}

	/**
	 * Runs on the UI thread. what 1 queues a LoadImageThread for an item whose local read failed,
	 * and what 3 hands a worker's bitmap to onShowImage, which checks again that the item is
	 * current. Pages outside 1 to pageCount, or more than one page from currPage, are dropped; for
	 * example, page 5 is dropped while on page 3.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page <= 0 || page > pageCount) {
					return;
				}
				if (Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			case 3:
				Bitmap bitmap2 = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap2);
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * what 2 starts the fetch for one item: statuses 3 and 4 go straight to LoadImageThread when
	 * posi is in range, and other statuses first fetch an uncached page list with
	 * LoadImageListThread. what 4 shows the spinner and what 9 shows the change_one toast for
	 * workers.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page <= 0 || page > pageCount) {
					return;
				}
				if (Math.abs(page - currPage) <= 1) {
					AWLog.i("willl load list>>>>" + page + ">>>" + posi);
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
					if (beans == null) {
						AWLog.i("load list");
						app.tpe.execute(new LoadImageListThread(page, posi));
					} else {
						if (posi < beans.size()) {
							AWLog.i("load picture");
							app.tpe.execute(new LoadImageThread(page, posi));
						}
					}
				}
				break;
			case 4:
				loading.setVisibility(View.VISIBLE);
				break;
			case 9:
				tolMessage(getString(R.string.change_one));
				break;
			}
		};
	};

	/**
	 * Runs on app.tpe. It downloads one page's wallpaper list, stores it in DalvonixApp.cache
	 * under the page URL, then gets the wanted item shown, from a local read if possible or else
	 * by queueing LoadImageThread. The distance from currPage is checked again after the download,
	 * because the user may have swiped away while it ran.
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
			if (Math.abs(page - currPage) <= 1) {
				String url = app.currURL(page);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					if (Math.abs(page - currPage) <= 1) {
						if (posi < result.size()) {
							DalvonixWallpaper bean = result.get(posi);
							Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
									bean.fullpic);
							if (bitmap == null) {
								app.tpe.execute(new LoadImageThread(page, posi));
							} else {
								// Only the current item is posted to imageHandler.
								if (page == currPage && position == posi) {
									Message msg = imageHandler.obtainMessage();
									msg.arg1 = page;
									msg.arg2 = posi;
									msg.obj = bitmap;
									msg.what = 3;
									msg.sendToTarget();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on app.tpe. It downloads one item's image with cacheImage and posts it to imageHandler
	 * as what 3 if it is still current, recycling it otherwise. When the item is current, it first
	 * asks handler to show the spinner.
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
			AWLog.i("page:" + page + ">currpage:" + currPage + ">posi:" + posi
					+ ">position:" + position);
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage && posi == position) {
					handler.sendEmptyMessage(4);
				}
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null) {
						url = bean.get(posi).fullpic;
					}
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);
					if (posi < urls.size()) {
						url = urls.get(posi);
					}
					break;
				}
				if (StringUtil.isNull(url)) {
					return;
				}

				// DalvonixApp.runUrls holds URLs being downloaded; if another worker already has
				// this URL, this one does nothing and leaves the download to that worker.
				if (DalvonixApp.runUrls.contains(url)) {
					// 该图片正在下载去了
				} else {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						if (page == currPage && position == posi) {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
							msg.obj = bitmap;
							msg.what = 3;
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
	 * Returning true claims the down event; with false the views would get no further events and
	 * onFling would not fire.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Forward swipes pair left_out with right_in, and backward swipes pair out_right with in_left.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void adWhirlGeneric() {

	}

	/**
	 * Adds the ad banner centred at the bottom of the photoview layout. Its size is 320 by 52 dp
	 * turned into pixels and rounded; for example, density 1.5 gives 480 by 78. The config timeout
	 * is 1000 * 60 * 5 ms, five minutes.
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		int scaledWidth = (int) (320 * DENSITY + 0.5f);
		int scaledHeight = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.photoview);

		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Save image on the SDCard
	 * 
	 * @param bm
	 *            The bitmap to save
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// Writes the bitmap to a file first, then inserts a MediaStore row pointing at that path
		// so gallery apps can list it. The bucket id is the path's hashCode, and the title and
		// bucket name are the file name.
		String url = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(url);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, url.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
				.toString();
	}

	/* 建立Menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All items use order Menu.NONE, so they appear in the order they are added here.
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_INFO, Menu.NONE, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(Menu.NONE, MENU_APP, Menu.NONE, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');

		menu.add(Menu.NONE, MENU_UPLOAD, Menu.NONE, getText(R.string.upload))
		.setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut(
				'U');
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, getText(R.string.share))
		.setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut(
				'S');
		
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE,
				getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
				'P');

		return true;
	}

	/* Menu下按键操作 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP: {
			// Without an app to handle this market URI, startActivity throws
			// ActivityNotFoundException, which is only logged.
			Uri uri = Uri.parse("market://search?q=pub:Dalvonix");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
		}
			return true;
		case MENU_PREFERENCES: {
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
		}
			return true;
		// Upload breaks out instead of returning, so it ends in super.onOptionsItemSelected.
		case MENU_UPLOAD: {
			this.showDialog(UPLOAD_DIALOG);
		}
			break;
		case MENU_SHARE: {
			DalvonixProp prop = this.app.getProp();
			// Shares only the app title and description as plain text, and only when a title is
			// set.
			if(prop != null && StringUtil.isNotNull(prop.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
		}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
