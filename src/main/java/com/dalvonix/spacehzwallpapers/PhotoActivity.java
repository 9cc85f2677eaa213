/*
 * Shows one wallpaper image at a time, addressed by a 1-based page number and a slot within that
 * page, and lets the user swipe between images, mark favorites, set the wallpaper, save to
 * external storage and share. For statuses 1, 2 and 5 the page lists come from the app's cache of
 * wallpaper beans, and for 3 and 4 from a URL list the app builds locally. A fling moves
 * currPage/position, swaps which of the two image views is visible, and calls onChangeBegin, which
 * shows the current image if it is cached and schedules delayed preloads of its neighbours.
 * Runnables on app.tpe fetch lists and bitmaps and post results back through imageHandler or
 * handler. onShowImage discards any result that no longer matches the current page and slot.
 */
package com.dalvonix.spacehzwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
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
import com.dalvonix.spacehzwallpapers.data.DalvonixProp;
import com.dalvonix.spacehzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.spacehzwallpapers.data.DataCenter;
import com.dalvonix.spacehzwallpapers.util.AWLog;
import com.dalvonix.spacehzwallpapers.util.DalvonixTools;
import com.dalvonix.spacehzwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Swipes on either image view go through the gesture callbacks, clicks on the toolbar views go
 * through onClick, and the ad callback does nothing.
 */
public class PhotoActivity extends Activity implements
		AdWhirlLayout.AdWhirlInterface, View.OnClickListener, GestureDetector.OnGestureListener {

	/**
	 * The two views take turns: the visible one receives each image and the other is animated out
	 * on the next swipe.
	 */
	ImageView img1, img2;
	GestureDetector mGestureDetector;
	private DalvonixApp app;
	private ProgressBar loading;
	private ImageView favorite;
	/**
	 * Slot within the current page. Backward wrapping and preloading treat slot 3 as the last one,
	 * while forward wrapping uses the real list size.
	 */
	private int position = 0;
	/**
	 * Handlers ignore any page outside 1..pageCount.
	 */
	private int pageCount = 0;
	/**
	 * Pages count from 1: a back swipe stops at page 1, and the handlers reject page 0 and below.
	 */
	private int currPage;
	/**
	 * isNext records the direction of the last swipe and sets which neighbour preloads first;
	 * isfavorite mirrors the star shown for the current image.
	 */
	private boolean isNext, isfavorite;
	// 控制页面变换的动画
	private Animation right_in;// 从右进入
	private Animation left_out;// 向左退出
	private Animation in_left;// 从左进入
	private Animation out_right;// 向右退出
	/**
	 * Both dialogs are built lazily in onCreateDialog (ids 1 and 2), and the tasks dismiss them
	 * when they finish.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	// 菜单
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Dialog id passed to showDialog from the upload menu item.
	 */
	private static final int UPLOAD_DIALOG = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// requestWindowFeature only works before setContentView, so the fullscreen switch must
		// stay above it.
		if (DalvonixApp.DH <= 480) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.photoview);
		// initData must run before onChangeBegin reads page and slot, and initView must run before
		// onShowImage touches the views.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Runs on the main thread. Message 3 carries a decoded bitmap to display, and message 1 asks
	 * for a download of the given page and slot.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				int page1 = msg.arg1;
				int position1 = msg.arg2;
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(page1, position1, false, bitmap);
				break;
			case 1:
				int page2 = msg.arg1;
				int position2 = msg.arg2;
				// Downloads only pages at most one away from the current page, e.g. with currPage
				// 5 a request for page 7 is dropped.
				if (page2 <= 0 || page2 > pageCount
						|| Math.abs(page2 - currPage) > 1) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page2, position2));
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Statuses outside 1 to 5 show nothing here, but neighbour preloading is still scheduled.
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
	 * Works out the previous and next slot, assuming four slots per page. For example, page 2 slot
	 * 3 gives next (3,0) and previous (2,2), and page 2 slot 0 gives next (2,1) and previous
	 * (1,3). Neighbours that fall off the ends, such as page 0, are dropped later by handler.
	 */
	private void willLoadMore(int currPage2, int position2) {
		int time1 = 0;
		int time2 = 0;
		int nextPage = 0;
		int nextPosi = 0;
		int prevPage = 0;
		int prevPosi = 0;
		if (position2 == 3) {
			nextPage = currPage2 + 1;
			nextPosi = 0;
			prevPage = currPage2;
			prevPosi = 2;
		} else if (position2 == 0) {
			nextPage = currPage2;
			nextPosi = 1;
			prevPage = currPage2 - 1;
			prevPosi = 3;
		} else {
			prevPage = currPage2;
			prevPosi = position2 - 1;
			nextPage = currPage2;
			nextPosi = position2 + 1;
		}
		// After a forward swipe the next image is requested at 2 s and the previous one at 3 s.
		// After a backward swipe the order is reversed.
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

	/**
	 * Tries the local image cache first. On a miss it clears the view with the placeholder
	 * background and asks imageHandler to download after 500 ms. A slot beyond the list does
	 * nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		// 在本地读取
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url);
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

	// 从服务器数据的缓存读取
	private void readCacheForServer(int page, int posi) {
		// With no list cached for the page, the view is cleared without the placeholder and
		// handler message 2 is sent after 500 ms. That message fetches the list with
		// LoadImageListThread and then the image.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
			return;
		}
		if (posi < beans.size()) {
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
					beans.get(posi).fullpic);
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

	/**
	 * getInt returns 0 for a missing key, so a launch without these extras starts at page 0, slot
	 * 0.
	 */
	private void initData() {
		Bundle bundle = this.getIntent().getExtras();
		position = bundle.getInt("position");// 当前浏览图像的位置
		pageCount = bundle.getInt("pageCount");// 共计的页数
		currPage = bundle.getInt("currPage");// 当前的页码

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

		// One detector serves both views. onDown returns true, so the detector keeps receiving the
		// rest of each gesture.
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
	 * A result for any other page or slot is recycled and dropped, so a late load for an image
	 * already swiped past cannot overwrite the current one. onFling flips visibility before
	 * calling onChangeBegin, so the visible view here is the incoming one.
	 */
	private void onShowImage(int page1, int position1, boolean discolor, Bitmap bitmap) {
		if(page1 != currPage || position1 != position ){
			if(bitmap != null){
				bitmap.recycle();
			}
			return;
		}
		ImageView imageView = null;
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
			// The star is refreshed only once a real bitmap is shown.
			toggleFavoriteStatus(page1, position1);
		}else {
			imageView.setImageBitmap(null);
		}
		// discolor is true only on a cache miss, and it puts the placeholder background behind the
		// empty view.
		if (discolor) {
			imageView.setBackgroundResource(R.drawable.imageback);
		} else {
			imageView.setBackgroundDrawable(null);
		}
	}

	/**
	 * For server statuses it records the viewed image under kind 4, logs the view, and then looks
	 * up kind-3 records, the kind the favorite click saves. A found record turns the star on. An
	 * unknown status leaves locadata null, so the star goes off.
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

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * Refuses to move while a server-backed page list is still unloaded. Vertical travel over 250
	 * px voids the gesture. Leftward travel over 100 px at more than 200 px/s goes forward, and
	 * rightward travel goes back. For example, e1.x 400, e2.x 250 and velocity -600 means next.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		if (app.getStatus() != 4
				&& app.getStatus() != 3
				&& app.getCacheData(currPage) == null) {
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		if (Math.abs(e1.getY() - e2.getY()) > 250)// 这样的滑动无效
			return false;
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (app.getStatus() != 4
					&& app.getStatus() != 3) {
				// Blocks swiping past the last slot of the last page.
				if (currPage == pageCount
						&& position == app.getCacheData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}

				// Forward wrap uses the list size: slot 3 of a four-item page becomes slot 0 of
				// the next page.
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

			// Visibility is swapped before onChangeBegin so the new image lands in the incoming
			// view, while the outgoing view slides out to the left.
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
			// Back wrap from slot 0 goes to slot 3 of the previous page.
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
		// Returns false whatever happened.
		return false;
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info:
			Intent i = new Intent(PhotoActivity.this, FeedBack.class);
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
		// Finds the current image's URL the same way as the loaders; it is left empty for an
		// unknown status.
		case R.id.favorite:
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
				if (beans == null) {
					tolMessage(getString(R.string.loadmore));
					return;
				}
				url = beans.get(position).fullpic;
				break;
			case 3:
			case 4:
				url = app.createCurrPageData(currPage).get(position);
				break;
			}
			// Removes or adds the kind-3 record. If the database call fails, the star returns to
			// its previous state. The action is logged in both cases.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url, String.valueOf(3))) {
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
	 * Fetches a page list over the network, caches it under the page URL, and then shows the
	 * wanted slot from the local image cache or queues LoadImageThread to download it.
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
			// The distance check is repeated after the fetch because the user may have swiped away
			// while it ran.
			if (Math.abs(page - currPage) > 1)
				return;
			String url = app.currURL(page);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			if (result == null || result.size() <= 0)
				return;
			DalvonixApp.cache.put(url, result);
			if (Math.abs(page - currPage) > 1)
				return;
			if (posi < result.size()) {
				DalvonixWallpaper bean = result.get(posi);
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
						bean.fullpic);
				if (bitmap == null) {
					app.tpe.execute(new LoadImageThread(page, posi));
				} else {
					// show image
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

	// 加载图片
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		/**
		 * Shows the spinner only when loading the image on screen. The static runUrls set stops
		 * two tasks from downloading the same URL at once. The bitmap is posted only if it is
		 * still current; otherwise it is recycled.
		 */
		@Override
		public void run() {
			AWLog.i("page:" + page + ">currpage:" + currPage + ">posi:" + posi
					+ ">position:" + position);
			if (Math.abs(page - currPage) > 1)
				return;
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
				if (posi < urls.size())
					url = urls.get(posi);
				break;
			}
			// Empty when the list is missing, the slot is out of range or the status is unknown.
			if (StringUtil.isNull(url)) {
				return;
			}
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap == null) {
				return;
			}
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

	/**
	 * Main-thread handler. Message 2 is a load request for a page and slot, 4 shows the spinner,
	 * and 9 shows the "change one" toast for background tasks that cannot show it themselves.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				int page1 = msg.arg1;
				int posi1 = msg.arg2;
				if (page1 <= 0 || page1 > pageCount
						|| Math.abs(page1 - currPage) > 1) {
					break;
				}
				AWLog.i("willl load list>>>>" + page1 + ">>>" + posi1);
				// Local statuses have no list to fetch, so they go straight to the image download
				// when the slot exists.
				if (app.getStatus() == 3 || app.getStatus() == 4) {
					if (posi1 < app.createCurrPageData(page1).size()) {
						app.tpe.execute(new LoadImageThread(page1, posi1));
					}
					break;
				}
				// A missing server list is fetched first; LoadImageListThread then loads the
				// image.
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(page1);
				if (beans == null) {
					AWLog.i("load list");
					app.tpe.execute(new LoadImageListThread(page1, posi1));
				} else {
					if (posi1 < beans.size()) {
						AWLog.i("load picture");
						app.tpe.execute(new LoadImageThread(page1, posi1));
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
	 * showDialog keeps the created dialog per id, so each progress dialog field is set the first
	 * time its task runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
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
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(PhotoActivity.this).setTitle(
					R.string.upload_title).setMessage(
					R.string.upload_licensed).setPositiveButton(
					R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent it = new Intent(PhotoActivity.this,
									UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
					}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Downloads the current image at wallpaper size off the main thread and installs it. The
	 * progress dialog and result toast run on the main thread.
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
		protected Boolean doInBackground(Integer... arg0) {
			String path = "";
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				List<String> data = app.createCurrPageData(currPage);
				// Failures reach the user through handler message 9, because this runs off the
				// main thread.
				if (data == null || data.size() <= 0 || position >= data.size()) {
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
			if (StringUtil.isNull(path)) {
				return false;
			}
			// The size token comes from the desired wallpaper width, e.g. a width of 960 gives
			// "s960".
			path = StringUtil.reDoUrl(path, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				handler.sendEmptyMessage(9);
				return false;
			}
			try {
				// This calls the Context overload that takes a Bitmap, not the no-argument method
				// of this class. The finally block recycles the bitmap on success and on
				// exception.
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", path);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}finally{
				bitmap.recycle();
			}
		}

	}

	/**
	 * Returns 1 when external storage is not mounted, 0 when no image could be found or
	 * downloaded, and 2 after saving. onPostExecute turns these into a toast or a dialog.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			final String status = Environment.getExternalStorageState();
			if (!status.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String path = "";
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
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
			// Uses the same wallpaper-width size token as SetWallpaperTask.
			path = StringUtil.reDoUrl(path, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path);
			if (bitmap == null) {
				return 0;
			}
			// The bitmap is recycled only after it has been written and registered.
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", path);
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
				AlertDialog.Builder builder = new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null);
				builder.show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			}
		}

	}

	/**
	 * Runs on the main thread and reads only from the local image cache, so an image not yet
	 * cached gets the "change one" toast. It writes the bitmap to external storage and shares it
	 * as a file URI of type image/png.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop == null) {
			return;
		}
		String path = "";
		if (app.getStatus() == 4
				|| app.getStatus() == 3) {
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
		Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, path);
		if (bitmap == null) {
			tolMessage(getString(R.string.change_one));
			return;
		}
		// writeBitmap2SDCard returns a plain path, which gets the file scheme prefix before being
		// parsed as a URI.
		path = DalvonixTools.writeBitmap2SDCard(bitmap);
		path = "file://" + path;
		Intent shareIntent = new Intent(Intent.ACTION_SEND); 
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title()); 
		shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description()); 
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
		shareIntent.setType("image/png");
		startActivity(shareIntent);
	}

	/**
	 * Writes the bitmap to storage and inserts a MediaStore row so the gallery can list it. The
	 * bucket id is the hash of the path, and the title and bucket name are the file name.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		final ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		ContentResolver cr = getContentResolver();
		cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
	}

	/**
	 * Loaded once; the fling handler reuses the same four Animation objects on every swipe.
	 */
	public void initAnimation() {
		// 布局从右晃入，向左摇出的动画
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		// 布局从左晃入，向右摇出的动画
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void adWhirlGeneric() {

	}

	/**
	 * Adds a 320x52 dp banner at the bottom centre and converts it to pixels with rounding. At
	 * density 1.5, 52*1.5+0.5 is 78.5, giving 78 px high and 480 px wide. Ad configuration expires
	 * after 5 minutes.
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 *60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		int adHeight = (int) (52 * DENSITY + 0.5f);
		int adWidth = (int) (320 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.photoview);
		relativeLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		relativeLayout.invalidate();
	}

	/**
	 * All items share order 0, so they appear in the order they are added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO: {
			Intent i = new Intent(PhotoActivity.this, FeedBack.class);
			startActivity(i);
			return true;
		}

		case MENU_PREFERENCES: {
			Intent it = new Intent(PhotoActivity.this, SettingActivity.class);
			startActivity(it);
			return true;
		}
		case MENU_APP: {
			// A missing store app is caught and logged instead of crashing the activity.
			Uri uri = Uri.parse("market://search?q=pub:Dalvonix");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		}
		// Breaks out instead of returning, so the result comes from the superclass call below.
		case MENU_UPLOAD: {
			showDialog(UPLOAD_DIALOG);
			break;
		}
		case MENU_SHARE: {
			// Shares text only, and only when a non-empty title is configured.
			DalvonixProp prop = app.getProp();
			if (prop != null && StringUtil.isNotNull(prop.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND); 
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title()); 
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent); 
			}
			return true;
		}
		}

		return super.onOptionsItemSelected(item);
	}

}
