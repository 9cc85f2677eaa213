/*
 * Runs a full-screen wallpaper viewer that pages through images by horizontal flings, in pages of
 * up to four, and lets the user favorite, save, share or set the shown image as wallpaper. Two
 * ImageViews take turns: a fling swaps which one is visible, moves currPage and position, then
 * onChangeBegin shows the new image from storage or schedules a background fetch. Fetches run on
 * app.tpe and report back through two Handlers, which drop any request whose page is out of range
 * or more than one page from currPage. A finished bitmap is shown only if it still matches
 * currPage and position. The status from app picks the data source: statuses 1, 2 and 5 use
 * wallpaper beans from app.getCacheData, while 3 and 4 use URL strings from
 * app.createCurrPageData.
 */
package com.dalvonix.hzwallpapers3d;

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
import android.provider.MediaStore.Images;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlLayout.AdWhirlInterface;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.hzwallpapers3d.data.DalvonixProp;
import com.dalvonix.hzwallpapers3d.data.DalvonixWallpaper;
import com.dalvonix.hzwallpapers3d.data.DataCenter;
import com.dalvonix.hzwallpapers3d.util.AWLog;
import com.dalvonix.hzwallpapers3d.util.DalvonixTools;
import com.dalvonix.hzwallpapers3d.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements AdWhirlInterface,
		OnClickListener, OnGestureListener {

	private final static int MENU_INFO = 1;

	private final static int MENU_APP = 2;

	private final static int MENU_PREFERENCES = 4;

	private final static int MENU_UPLOAD = 5;

	private final static int MENU_SHARE = 6;

	/**
	 * Id passed to showDialog for the upload licence prompt; ids 1 and 2 are the wallpaper and
	 * save progress dialogs built in onCreateDialog.
	 */
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Last valid page number. The handlers reject any page above it, and onFling stops forward
	 * paging on it.
	 */
	private int pageCount;

	/**
	 * Page being viewed. It counts from 1: the handlers reject page 0 and below, and backward
	 * flings stop at page 1.
	 */
	private int currPage;

	/**
	 * Index of the shown image inside currPage. A backward wrap sets it to 3.
	 */
	private int position;

	/**
	 * img1 and img2 alternate as the visible view, so the outgoing image can animate out while the
	 * incoming one animates in.
	 */
	ImageView img1;

	ImageView img2;

	private ProgressBar loading;

	private ImageView favorite;

	private boolean isfavorite;

	private DalvonixApp app;

	/**
	 * True after a forward fling and false after a backward one. willLoadMore uses it to preload
	 * the image in the direction of travel first.
	 */
	private boolean isNext;

	private Animation in_left;

	private Animation out_right;

	private Animation left_out;

	private Animation right_in;

	/**
	 * Kept as fields so each AsyncTask's onPostExecute can dismiss the dialog that onCreateDialog
	 * built.
	 */
	ProgressDialog saveToSDCardDialog;

	ProgressDialog setWallpaperDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (DalvonixApp) getApplication();
		// requestWindowFeature only takes effect before setContentView, so the full-screen setup
		// must stay above it.
		if(DalvonixApp.DH <= 480){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.photoview);
		
		// Must run before onChangeBegin, which reads currPage and position from the launching
		// Intent's extras.
		initData();
		
		initView();
		
		initAdView();

		initAnimation();

		onChangeBegin();
	}

	/**
	 * Shows the image at currPage/position in the currently visible view, then queues preloads of
	 * its neighbours. Statuses outside 1 to 5 show nothing, but the preloads are still queued.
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
		default:
			break;
		}

		willLoadMore(currPage, position);
	}

	// Preloads the neighbouring images; a page holds positions 0 to 3
	private void willLoadMore(int page, int posi) {
		// Worked example: page 2, posi 3 gives next (3, 0) and prev (2, 2); page 2, posi 0 gives
		// next (2, 1) and prev (1, 3); posi 1 gives next (2, 2) and prev (2, 0). A prev page of 0
		// is later dropped by the handler's range check.
		int nextPage = page;
		int nextPosi = posi;

		int prevPage = page;
		int prevPosi = posi;

		if (posi == 3) {
			nextPage++;
			nextPosi = 0;

			prevPage = page;
			prevPosi = 2;
		} else if (posi == 0) {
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
		// Going forward, the next image is requested at 2 s and the previous one at 3 s; going
		// backward, the order flips.
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		Message msg1 = handler.obtainMessage();
		msg1.what = 2;
		msg1.arg1 = nextPage;
		msg1.arg2 = nextPosi;
		handler.sendMessageDelayed(msg1, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = prevPage;
		msg2.arg2 = prevPosi;
		handler.sendMessageDelayed(msg2, time2);

	}

	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		// An index past the list size does nothing, so the view keeps whatever it last showed.
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			// A null bitmap means the image is not stored yet. The view is cleared, the
			// placeholder background is set, and a download is queued 500 ms later through
			// imageHandler.
			onShowImage(page, posi, bitmap == null, bitmap);
			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}

	}

	private void readCacheForServer(int page, int posi) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// The bean list for this page is not cached yet. The view is cleared without a
		// placeholder, and handler is asked to fetch the list after 500 ms. The list thread then
		// loads the image.
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else {
			if (posi < beans.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this,beans.get(posi).fullpic);
				
				onShowImage(page, posi, bitmap == null, bitmap);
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

	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// getExtras is dereferenced directly, so the launching Intent must carry position,
		// pageCount and currPage.
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
	}

	GestureDetector mGestureDetector;

	private void initView() {
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		loading = (ProgressBar) findViewById(R.id.process);

		favorite = (ImageView) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);

		// Both image views share one detector, so a fling works whichever view is visible. Only
		// onDown and onFling do work in this class's listener.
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
	 * Handles what 1, which queues a LoadImageThread for an in-range page, and what 3, which shows
	 * a bitmap a worker thread has finished loading. This handler is created on the main thread,
	 * so the views are touched only on the UI thread.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Rejects pages outside 1..pageCount and pages more than one away from currPage.
				// For example, with currPage 5, a request for page 3 left over from earlier flings
				// is ignored.
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > 1) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page, posi));
				break;
			case 3:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			}
			super.handleMessage(msg);

		}

	};

	/**
	 * Handles what 2, the preload request, and two UI requests from worker threads: 4 shows the
	 * spinner and 9 shows the pick-another toast.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > 1) {
					return;
				}
				AWLog.i("willl load list>>>>" + page + ">>>" + posi);
				// Statuses 3 and 4 always have a URL list, so only the image needs loading. Other
				// statuses may first need the page's bean list fetched.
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
				break;
			case 4:
				loading.setVisibility(View.VISIBLE);
				break;
			case 9:
				tolMessage(getString(R.string.change_one));
				break;
			}

		}
	};

	/**
	 * Fetches the bean list for a page, stores it in the shared cache under its URL, and then
	 * shows or downloads the image at posi.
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
			// The distance to currPage is checked before and after the network fetch, because the
			// user may fling away while the list downloads.
			if (Math.abs(page - currPage) > 1) {
				return;
			}

			String url = app.currURL(page);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				if (Math.abs(page - currPage) > 1) {
					return;
				}
				if (posi < result.size()) {
					DalvonixWallpaper bean = result.get(posi);
					// The image may already be stored from an earlier visit. In that case it is
					// shown at once, and a download is queued only when readImage returns null.
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic);
					if (bitmap == null) {
						app.tpe.execute(new LoadImageThread(page, posi));
					} else {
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

	/**
	 * Downloads one image through DalvonixTools.cacheImage and posts it to imageHandler if the
	 * user is still on it; otherwise the bitmap is recycled.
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
			if (Math.abs(page - currPage) > 1) {
				return;
			}

			// The spinner appears only for the image on screen; background preloads stay silent.
			if (page == currPage && posi == position) {
				handler.sendEmptyMessage(4);
			}

			String url = "";
			ArrayList<DalvonixWallpaper> bean;
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				bean = app.getCacheData(page);
				if (bean != null) {
					// bean.get(posi) has no bounds check here; callers check posi against the list
					// size before queuing this task.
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
			// runUrls holds URLs being downloaded, so a second task for the same URL, such as a
			// preload and a direct load, returns early instead of downloading twice.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				// Re-checked after the download because currPage and position may have changed
				// while it ran.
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

	/**
	 * Shows the bitmap only if (page, posi) is still the current image. The target is whichever of
	 * img1/img2 is visible, which after a fling is the incoming view, because onFling swaps
	 * visibility before calling onChangeBegin. discolor puts the placeholder background behind an
	 * empty view. Bitmaps for other positions are recycled, since nothing else holds them.
	 */
	private void onShowImage(int page, int posi, boolean discolor,
			Bitmap bitmap) {
		if (page == currPage && posi == position) {
			ImageView imageView = img1.getVisibility() == View.VISIBLE ? img1
					: img2;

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
		} else if (bitmap != null) {
			bitmap.recycle();
		}
	}

	/**
	 * Runs each time an image is shown. For bean statuses it records the image in the db under
	 * category 4 and logs the view, and for every status it checks whether the URL is stored under
	 * category 3, which the favorite button writes to. The star is then set to match.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			} else {
				// The bean list is missing, so the star and isfavorite keep the values from the
				// previous image.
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

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// Bean-based statuses need the current page's list to know the page size; until it is
		// cached, flings are refused with a loading toast.
		if (app.getStatus() != 4
				&& app.getStatus() != 3) {
			if (app.getCacheData(currPage) == null) {
				tolMessage(getString(R.string.loadmore));
				return false;
			}
		}
		// A fling counts only if it drifts under 250 px vertically. It pages forward when the
		// finger moves over 100 px left at over 200 px/s, and backward for the mirrored move
		// right.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) { // next
			if (app.getStatus() != 4
					&& app.getStatus() != 3) {
				// The last image of the last page ends forward paging. For example, with pageCount
				// 3 and four beans on page 3, a fling at position 3 only shows a toast.
				if (currPage == pageCount
						&& position == app.getCacheData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}

				position++;
				// Passing the end of the page's list wraps to position 0 on the next page, so a
				// short page ends early.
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
			// Visibility is swapped before onChangeBegin so that onShowImage loads the new image
			// into the view that is sliding in.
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
		} else {
			if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
				// On page 1 at position 0 there is nothing earlier. Elsewhere, stepping back from
				// 0 assumes the previous page is full and lands on position 3.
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

		// Returning false lets the touch continue; the page change has already happened above.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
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

		// Toggles favorite status in the db under category 3. If the delete fails, the star stays
		// on; if the save fails, it stays off. The log entry is written whatever the outcome.
		case R.id.favorite:
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
				if (beans == null) {
					return;
				}
				url = beans.get(position).fullpic;
				break;
			case 3:
			case 4:
				url = app.createCurrPageData(currPage).get(position);
				break;
			}
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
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
	 * Builds the dialogs shown by showDialog: 1 is the wallpaper progress, 2 is the save progress,
	 * and UPLOAD_DIALOG asks the user to accept the upload terms before opening UploadActivity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			dialog = setWallpaperDialog;
			setWallpaperDialog.setCancelable(true);
			break;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			dialog = saveToSDCardDialog;
			saveToSDCardDialog.setCancelable(true);
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it = new Intent(PhotoActivity.this,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Sets the current image as the system wallpaper in the background. The progress dialog is
	 * shown in onPreExecute and dismissed in onPostExecute.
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
			String url;
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				List<String> data = app.createCurrPageData(currPage);
				// doInBackground cannot show a toast itself, so failures post what 9 to handler,
				// which shows it on the UI thread.
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					handler.sendEmptyMessage(9);
					return false;
				}
				url = data.get(position);
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					handler.sendEmptyMessage(9);
					return false;
				}
				url = data.get(position).fullpic;
			}
			if (StringUtil.isNull(url)) {
				return false;
			}
			// Rewrites the URL using the desired minimum wallpaper width, so a width of 960 passes
			// "s960". The image fetched for the wallpaper can therefore differ from the one on
			// screen.
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				handler.sendEmptyMessage(9);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			} finally {
				// Recycled in finally so the bitmap is freed after setWallpaper whether it
				// succeeded or threw.
				bitmap.recycle();
			}

		}

	}

	/**
	 * Saves the current image to external storage. The result code tells onPostExecute what to
	 * show: 0 is no image available, 1 is storage not mounted, 2 is saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url;
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					return 0;
				}
				url = data.get(position);
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					return 0;
				}
				url = data.get(position).fullpic;
			}
			if (StringUtil.isNull(url)) {
				return 0;
			}
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				return 0;
			}
			// Recycled only after saveImageAndThumbnails has written it out, since that call still
			// reads the pixels.
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", url);
			return 2;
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
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			}
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true from onDown is needed for GestureDetector to keep following the gesture;
		// with false, onFling would never be called.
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

	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void adWhirlGeneric() {
	}
	
	private void initAdView(){

		// Ad configuration is cached for five minutes (1000 * 60 * 5 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		float DENSITY = getResources().getDisplayMetrics().density;

		// The 320 x 52 dp banner is converted to pixels and rounded; at density 1.5 that is 480 x
		// 78 px.
		int scaledWidth = (int) (320f * DENSITY + 0.5f);
		int scaledHeight = (int) (52f * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);

		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * Writes the bitmap to external storage and inserts a MediaStore row for the file, so it shows
	 * up in gallery apps. The bucket id is the hash of the file path.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues(7);
		values.put(Images.Media.TITLE, file.getName());
		values.put(Images.Media.BUCKET_ID, path.hashCode());
		values.put(Images.Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put("mime_type", "image/jpeg");
		values.put(Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(Images.Media.DATA, file.getAbsolutePath());
		getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values).toString();
	}
	
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		// Needs the app's share properties for the subject and text; without them the share button
		// does nothing.
		if (prop != null) {
			String url;
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				url = data.get(position);
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				url = data.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				url = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + url;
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
	
	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
				'P');
		return true;
	}

	/* Handles item selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handler;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			handler = true;
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// Without an app that handles market: URIs, startActivity throws
			// ActivityNotFoundException; it is caught and logged so the menu tap does nothing
			// instead of crashing.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			
			handler = true;
			break;
		case MENU_UPLOAD:
			// Only shows the licence prompt; UploadActivity opens from that dialog's positive
			// button.
			showDialog(UPLOAD_DIALOG);
			handler = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			DalvonixProp prop = app.getProp();
			if (prop != null && StringUtil.isNotNull(prop.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			handler = true;
			break;
		case MENU_PREFERENCES:
			Intent in = new Intent(this, SettingActivity.class);
			startActivity(in);
			handler = true;
			break;
		default:
			handler = super.onOptionsItemSelected(item);
		}
		return handler;
	}
}
