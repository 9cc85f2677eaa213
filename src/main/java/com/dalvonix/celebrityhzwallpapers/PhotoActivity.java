/*
 * Shows one wallpaper full screen and lets the user swipe between wallpapers grouped into numbered
 * pages. Depending on app.getStatus(), the items come from a server list cache or from a local
 * list. currPage and position name the shown item. A successful swipe updates them, swaps which of
 * the two ImageViews is visible, and calls onChangeBegin, which shows the image if it is already
 * cached and schedules background loads for it and its two neighbours. Loads run on app.tpe as
 * LoadImageThread or LoadImageListThread and post results back through handler and imageHandler,
 * which run on the thread that created the activity. onShowImage drops any result that no longer
 * matches the current item, and the buttons and menu act on that same item.
 */
package com.dalvonix.celebrityhzwallpapers;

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
import android.provider.MediaStore.Images.ImageColumns;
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
import com.dalvonix.celebrityhzwallpapers.data.DalvonixProp;
import com.dalvonix.celebrityhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.celebrityhzwallpapers.data.DataCenter;
import com.dalvonix.celebrityhzwallpapers.util.AWLog;
import com.dalvonix.celebrityhzwallpapers.util.DalvonixTools;
import com.dalvonix.celebrityhzwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own gesture listener, as the click listener for the toolbar buttons and favourite
 * star, and as the ad layout callback.
 */
public class PhotoActivity extends Activity implements
		GestureDetector.OnGestureListener, View.OnClickListener, AdWhirlLayout.AdWhirlInterface {
	/**
	 * Dialog ids 1 and 2 are requested directly by SetWallpaperTask and SaveToSdCardTask, and 7 is
	 * the upload confirmation; the MENU_ ids below only need to differ from each other.
	 */
	private static final int UPLOAD_DIALOG = 7;
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	private static final int MENU_PREFERENCES = 4;

	/**
	 * Index of the shown item within currPage. Swipes wrap it to 0 on the next page, or to 3 on
	 * the previous page.
	 */
	private int position;
	/**
	 * 1-based page of the shown item; page 1 is treated as the first page and pageCount as the
	 * last.
	 */
	private int currPage;
	private int pageCount;
	private ProgressBar loading;
	/**
	 * The visible view shows the current item while the other one animates out during a swipe;
	 * which one is visible decides where onShowImage draws.
	 */
	ImageView img1, img2;
	private ImageView favorite;
	private Animation left_out, right_in, in_left, out_right;
	ProgressDialog setWallpaperDialog, saveToSDCardDialog;
	/**
	 * Direction of the last swipe, read by willLoadMore to prefetch the item ahead of the user
	 * first.
	 */
	private boolean isNext;
	private DalvonixApp app;
	/**
	 * Mirrors the star icon so a click on the star knows whether to add or remove the favourite.
	 */
	private boolean isfavorite;
	GestureDetector mGestureDetector;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((DalvonixApp) getApplication());
		// requestWindowFeature only works before setContentView, so the full-screen choice must
		// come first.
		if (DalvonixApp.DH <= 480) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.photoview);
		// initData must run before onChangeBegin, which reads currPage and position, and initView
		// must run before it too, because onShowImage draws into img1 or img2.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Statuses 1, 2 and 5 read from the server list cache, and 3 and 4 from the local list. Any
	 * other status shows nothing but still schedules the neighbour loads.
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
		willLoadMore(currPage,position);
	}
	
	/**
	 * Works out the next and previous item, assuming four positions per page (0 to 3), and
	 * schedules a load for each. For example, page 2 position 3 gives next (3,0) and previous
	 * (2,2). Page 2 position 0 gives next (2,1) and previous (1,3).
	 */
	private void willLoadMore(int page,int posi) {
		int tempPage,tempPosi;
		int pPage,pPosi;
		if(posi==3){
			tempPage=page + 1;
			tempPosi=0;
			pPage=page;
			pPosi=2;
		}else if(posi==0){
			tempPage=page;
			tempPosi=1;
			pPage=page-1;
			pPosi=3;
		}else{
			tempPage=page;
			tempPosi=posi + 1;
			pPage=page;
			pPosi=posi-1;
		}
		int time1,time2;
		// After a forward swipe the next item loads at 2000 ms and the previous one at 3000 ms; a
		// backward swipe swaps the two delays.
		if(isNext){
			time1=2000;
			time2=3000;
		}else{
			time1=3000;
			time2=2000;
		}
		// handler discards pages outside 1..pageCount or more than one page from currPage, so a
		// previous item on page 0 is dropped there.
		Message msg1 = handler.obtainMessage();
		msg1.what = 2;
		msg1.arg1 = tempPage;
		msg1.arg2 = tempPosi;
		handler.sendMessageDelayed(msg1, time1);
		
		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = pPage;
		msg2.arg2 = pPosi;
		handler.sendMessageDelayed(msg2,time2);
	}

	/**
	 * Shows the item if its image is already cached. Otherwise it clears the view, shows the
	 * placeholder background, and asks imageHandler to start a download after 500 ms. A position
	 * past the end of the list does nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url);
			onShowImage(page, posi,bitmap==null, bitmap);
			if(bitmap==null){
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
		// The page list is not cached yet, so the view is cleared without a placeholder and
		// message 2 goes through handler, which starts LoadImageListThread for this page.
		if (beans == null) {
			onShowImage(page, posi,false, null);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else {
			if (posi < beans.size()) {
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
						beans.get(posi).fullpic);
				onShowImage(page, posi, bitmap==null, bitmap);
				if(bitmap==null){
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
	 * Expects the launching intent to carry extras; a missing key reads as 0.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
	}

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
		// Both image views feed the same detector, so a fling works whichever view is visible.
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
	 * Draws only when page and posi still match the current item. discolor chooses the placeholder
	 * background for an item that is still downloading.
	 */
	private void onShowImage(int page, int posi,
			boolean discolor,Bitmap bitmap) {
		if (page == currPage && posi == position) {
			ImageView imageView;
			if (img1.getVisibility() == View.VISIBLE)
				imageView = img1;
			else
				imageView = img2;
			if (bitmap != null) {
				// A real bitmap hides the spinner that LoadImageThread turned on through message
				// 4, and refreshes the star for the new item.
				loading.setVisibility(View.GONE);
				imageView.setAnimation(AnimationUtils.loadAnimation(
						PhotoActivity.this, android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);
				toggleFavoriteStatus(page, posi);
			}else{
				imageView.setImageBitmap(null);   
			}
			if (discolor) {
				imageView.setBackgroundResource(R.drawable.imageback);
			} else
				imageView.setBackgroundDrawable(null);
		}else{
			// The result belongs to an item the user has already left, so its memory is released
			// at once instead of being kept.
			if(bitmap!=null){
				bitmap.recycle();
			}
		}
	}

	/**
	 * Queries the local database for a type-3 record of the item's URL, and sets the star and
	 * isfavorite from whether one exists.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				// In server mode each display also saves the URL as type 4 and logs a ViewPicture
				// entry.
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			}else{
				// No list for this page yet, so the star keeps its previous state.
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
		}
		else {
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
		// Swipes are allowed only in local mode or once the current page's server list is cached,
		// because the position arithmetic needs the list size.
		if (app.getStatus() == 4
				|| app.getStatus() == 3
				|| app.getCacheData(currPage) != null) {
			// Mostly vertical moves, with more than 250 px of vertical travel, are ignored.
			if (Math.abs(e1.getY() - e2.getY()) > 250.0F)
				return false;
			// A leftward drag of over 100 px at over 200 px/s moves forward.
			if (e1.getX() - e2.getX() > 100.0F
					&& Math.abs(velocityX) > 200.0F) {
				// right to left flip
				if (app.getStatus() != 4
						&& app.getStatus() != 3) {
					// On the last page the last item stops the swipe with a toast.
					if (currPage == pageCount
							&& position == app.getCacheData(currPage).size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					} else {
						position++;
						// With a four-item list, position 3 becomes 4, which is past the end, so
						// it wraps to position 0 of the next page.
						if (position >= app.getCacheData(currPage).size()) {
							position = 0;
							currPage++;
						}
					}
				} else {
					if (currPage == pageCount
							&& position == app.createCurrPageData(currPage)
									.size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					} else {
						position++;
						if (position >= app.createCurrPageData(currPage)
								.size()) {
							position = 0;
							currPage++;
						}
					}
				}
				// Visibility is swapped before onChangeBegin so that onShowImage draws into the
				// incoming view, which then slides in while the old one slides out.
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
			} else if (e2.getX() - e1.getX() > 100.0F
					&& Math.abs(velocityX) > 200.0F) {
				// left to right flip
				if (position <= 0 && currPage == 1) {
					tolMessage(getString(R.string.firstpage));
				} else {
					// Position -1 wraps to 3 on the previous page, which assumes earlier pages
					// hold four items.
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
		} else {
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		// Every path returns false, whether or not the swipe moved.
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
		case R.id.favorite:
			// Resolves the item URL the same way toggleFavoriteStatus does; in server mode a click
			// before the list arrives is ignored.
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				if (app.getCacheData(currPage) == null)
					return;
				url = app.getCacheData(currPage).get(position).fullpic;
				break;
			case 3:
			case 4:
				url = app.createCurrPageData(currPage).get(position);
				break;
			}
			// If the delete fails the star stays on. The unfavourite is logged either way, and the
			// method returns so it does not add the item again.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb()
						.saveOperationLog("UnFavPicture", url);
				return;
			}
			// Saving as type 3 is what toggleFavoriteStatus later reads as a favourite.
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
			break;
		}
	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * showDialog creates each dialog once and then reuses it. The fields keep the two progress
	 * dialogs so the tasks can dismiss them.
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
					.setNegativeButton(R.string.alert_cancel, null).create();

			break;
		}
		return dialog;
	}

	/**
	 * Resolves the current item's URL, loads a copy sized for the wallpaper and applies it off the
	 * main thread, reporting the result by toast.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
			protected void onPostExecute(Boolean result) {
				// The dialog is cancelable, so it may already be gone by the time the task
				// finishes.
				if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if (result) {
				tolMessage(getString(R.string.setwallsucc));
			}
			else{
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
			// Local mode reads a plain URL list and server mode reads the fullpic field; in both a
			// missing list or an out-of-range position fails.
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					// Message 9 shows the change_one toast on the main thread, in addition to the
					// failure toast from onPostExecute.
					handler.sendEmptyMessage(9);
					return false;
				}
				path = data.get(position);
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					handler.sendEmptyMessage(9);
					return false;
				}
				path = data.get(position).fullpic;
			}
			// An empty path fails without message 9, so only the failure toast appears.
			if (StringUtil.isNull(path)) {
				return false;
			}
			// The suffix passed to reDoUrl is "s" plus the launcher's desired minimum width, for
			// example "s960" when that width is 960.
			path = StringUtil.reDoUrl(path, "s"
					+ PhotoActivity.this.getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					path);
			if (bitmap == null) {
				handler.sendEmptyMessage(9);
				return false;
			}else{
				try {
					PhotoActivity.this.setWallpaper(bitmap);
					app.getDb().saveOperationLog(
							"SetPicture", path);
					return true;
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}finally{
					// The bitmap is released whether setWallpaper succeeds or throws.
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Returns 0 when there is no image to save, 1 when external storage is not mounted, and 2
	 * after a successful save. onPostExecute maps each code to a toast or dialog.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The storage check comes first, so a missing card is reported even when the item is
			// also unavailable.
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (!sdCardExist)
				return 1; // for sdcard fail
			String path;
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					return 0;
				}
				path = data.get(position);
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					return 0;
				}
				path = data.get(position).fullpic;
			}
			if (StringUtil.isNull(path)) {
				return 0;
			}
			path = StringUtil.reDoUrl(path, "s"
					+ PhotoActivity.this.getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					path);
			if (bitmap == null) {
				return 0;
			} else {
				// The bitmap is recycled only after saveImageAndThumbnails has written it out.
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
				app.getDb().saveOperationLog("SavePicture", path);
				return 2;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing())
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
			}
		}
	}

	/**
	 * Shares the cached image of the current item as a file stream, together with the share title
	 * and description from app.getProp(). Without those properties it does nothing.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop == null) {
			return;
		}
		String path = "";
		if (app.getStatus() == 3
				|| app.getStatus() == 4) {
			List<String> data = app.createCurrPageData(currPage);
			if (data == null || data.size() <= 0 || position >= data.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			path = data.get(position);
		} else {
			ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
			if (data == null || position >= data.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			path = data.get(position).fullpic;
		}
		// Uses readImage, which the loaders treat as a read of the cached copy, so an item not yet
		// downloaded gives the change_one toast instead of being fetched.
		Bitmap bitmap = DalvonixTools.readImage(this, path);
		if (bitmap == null) {
			tolMessage(getString(R.string.change_one));
			return;
		}
		path = DalvonixTools.writeBitmap2SDCard(bitmap);
		String url = "file://" + path;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				prop.getShare_app_description());
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		shareIntent.setType("image/png");
		startActivity(shareIntent);
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Only flings are handled; scrolls, taps and long presses are ignored.
	 */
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
	 * Forward swipes use left_out and right_in, and backward swipes use out_right and in_left.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	/**
	 * Shows a short toast; it must be called on the main thread, which is why background code
	 * posts message 9 instead.
	 */
	public void tolMessage(String message) {
		Toast.makeText(PhotoActivity.this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void adWhirlGeneric() {
	}

	private void initAdView() {
		// 1000 * 60 * 5 is 300000 ms, so the ad configuration is fetched again after five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float density = getResources().getDisplayMetrics().density;
		// Converts a 320 x 52 dp banner to pixels, rounding to nearest; at density 1.5, 320 * 1.5
		// + 0.5 = 480.5 gives 480 and 52 * 1.5 + 0.5 = 78.5 gives 78.
		int w = (int) (320 * density + 0.5f);
		int h = (int) (52 * density + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				w, h);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The banner is pinned to the bottom centre of the root layout of photoview.
		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Writes the bitmap to external storage and inserts a MediaStore row for the file, so gallery
	 * apps can list it.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, file.getName());
		// The bucket id is the hash of the full file path and the bucket name is the file name, so
		// each saved file gets its own bucket.
		values.put(ImageColumns.BUCKET_ID, path.hashCode());
		values.put(ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
		values.put("_data", file.getAbsolutePath());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		Uri uri = getContentResolver().insert(
				Images.Media.EXTERNAL_CONTENT_URI, values);
		uri.toString();
	}

	/**
	 * Adds five items in group 0 with order 0, each with an icon and a letter shortcut.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu
				.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
				'P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			// Opens a store search; on a device without an app for this scheme the failure is only
			// logged.
			Uri uri = Uri.parse("market://search?q=pub:ExampleStudio");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;
		case MENU_UPLOAD:
			// Breaks instead of returning, so the result comes from super.onOptionsItemSelected.
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			DalvonixProp prop = app.getProp();
			// Shares text only, and only when a non-empty share title is configured.
			if (prop != null && StringUtil.isNotNull(prop.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop
						.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Message 1 asks for a download of (arg1, arg2) on app.tpe. Message 3 carries a finished
	 * bitmap in obj for onShowImage.
	 */
	Handler imageHandler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
				case 1:
					int page=msg.arg1;
					int posi=msg.arg2;
					// Same range and distance filter as handler, checked when the message runs,
					// since the user may have swiped during the delay.
					if (page <= 0 || page > pageCount
							|| Math.abs(page - currPage) > 1)
						break;
					app.tpe.execute(new LoadImageThread(page, posi));
					break;
				case 3:
					Bitmap bitmap=(Bitmap) msg.obj;
					onShowImage(msg.arg1, msg.arg2, false, bitmap);
					break;
			}
			super.handleMessage(msg);
		}
	};
	

	/**
	 * Message 2 loads the item (arg1, arg2), message 4 shows the spinner and message 9 shows the
	 * change_one toast. It runs on the thread that created the activity, so background threads use
	 * it to touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > 1)
					break;
				AWLog.i("willl load list>>>>" + page + ">>>" + posi);
				// In local mode the list is built on demand, so only the image needs loading.
				if (app.getStatus() == 3 || app.getStatus() == 4) {
					if (posi < app.createCurrPageData(page).size()) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}
					break;
				}
				// In server mode a page whose list is not cached gets the list first;
				// LoadImageListThread then reads or downloads the image.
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
	 * Downloads one item's image on app.tpe and posts it to imageHandler if it is still the
	 * current item. It reads currPage and position, which the main thread changes on every swipe,
	 * from this pool thread.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			AWLog.i("page:" + page + ">currpage:" + currPage + ">posi:" + posi
					+ ">position:" + position);
			// Skips the work when the user has already moved more than one page away.
			if (Math.abs(page - currPage) <= 1) {
				// The spinner is turned on only for the item actually on screen.
				if (page == currPage && posi == position)
					handler.sendEmptyMessage(4);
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
					if (posi < urls.size())
						url = urls.get(posi);
					break;
				}
				// DalvonixApp.runUrls holds URLs that are being downloaded, so a second request
				// for the same URL returns at once instead of downloading again.
				if(StringUtil.isNull(url)||DalvonixApp.runUrls.contains(url)){
					return;
				}else{
					DalvonixApp.runUrls.add(url);
				}
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						url);
				// The URL is removed whether or not the download produced a bitmap, so a failed
				// item can be retried later.
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// The check is repeated after the download because a swipe may have changed
					// the current item meanwhile; onShowImage checks once more on the main thread.
					if (page == currPage && position == posi) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = 3;
						msg.sendToTarget();
					}else{
						bitmap.recycle();
					}
				}
			}
		}
	}

	/**
	 * Fetches a page's wallpaper list, stores it in DalvonixApp.cache under the page URL, and then
	 * shows or downloads the requested item on that page.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (Math.abs(page - currPage) > 1)
				return;
			// The page URL from app.currURL is also the cache key, and getCacheData later reads
			// the list under that key.
			String url = app.currURL(page);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			// An empty or failed fetch caches nothing, so a later handler message for this page
			// will try the list again.
			if (result == null || result.size() <= 0) {
				return;
			}
			DalvonixApp.cache.put(url, result);
			// The network call may take a while, so the distance from currPage is checked again
			// before any image work.
			if (Math.abs(page - currPage) > 1)
				return;
			if (posi < result.size()) {
				DalvonixWallpaper bean = result.get(posi);
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
						bean.fullpic);
				if (bitmap == null)
					// not cached yet, download it
					app.tpe.execute(new LoadImageThread(page, posi));
				else {
					// An image already on disk is posted for display only if it is still the
					// current item.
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
