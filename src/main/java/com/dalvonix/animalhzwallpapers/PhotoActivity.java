/*
 * Full-screen wallpaper viewer that pages through images with horizontal flings, switching between
 * two ImageViews so that one slides out while the other slides in. The shown item is set by
 * currPage and position, which start from the intent extras; depending on app.getStatus() its URL
 * comes from the per-page list returned by getCacheData or from createCurrPageData. Showing an
 * item first tries a synchronous cache read; on a miss, delayed messages to handler or
 * imageHandler queue LoadImageListThread or LoadImageThread on app.tpe. Worker results return
 * through imageHandler and are drawn only if they still match currPage and position, and
 * willLoadMore then schedules a prefetch of the neighbouring items. Buttons and the menu set the
 * wallpaper, save to external storage and MediaStore, share, and toggle a favourite row in the app
 * database.
 */
package com.dalvonix.animalhzwallpapers;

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
import android.provider.MediaStore.MediaColumns;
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
import com.dalvonix.animalhzwallpapers.data.DalvonixProp;
import com.dalvonix.animalhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.animalhzwallpapers.data.DataCenter;
import com.dalvonix.animalhzwallpapers.util.AWLog;
import com.dalvonix.animalhzwallpapers.util.DalvonixTools;
import com.dalvonix.animalhzwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements AdWhirlLayout.AdWhirlInterface,
		View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Index of the shown item inside its page; each fling moves it and it wraps across page
	 * boundaries.
	 */
	private int position;
	ImageView img1;
	ImageView img2;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	private DalvonixApp app;
	private ProgressBar loading;
	/**
	 * Page of the shown item, counted from 1: page 0 is rejected by the handlers and a backward
	 * fling stops at page 1. Worker threads read it to drop stale work.
	 */
	private int currPage;
	/**
	 * Upper bound for currPage, taken from the launching intent; the handlers ignore requests for
	 * pages above it.
	 */
	private int pageCount;
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Shares the onCreateDialog id space with ids 1 (set wallpaper) and 2 (save), so it must not
	 * reuse either of them.
	 */
	private static final int UPLOAD_DIALOG = 7;
	
	private ImageView favorite;
	
	/**
	 * Matches the star icon and decides whether a tap on it deletes or inserts the favourite row.
	 */
	private boolean isfavorite;
	
	/**
	 * Direction of the last fling (true means forward), which willLoadMore uses to pick the
	 * neighbour that is prefetched first.
	 */
	private boolean isNext;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// When DH is 480 or less, the title bar is hidden and the window goes full screen;
		// requestWindowFeature has to run before setContentView.
		if (DalvonixApp.DH <= 480) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.photoview);
		// Order matters: the views must exist before the ad is attached to the photoview layout,
		// and currPage, position, the views and the animations must all be set before the first
		// onChangeBegin.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	/**
	 * Shows the current item from cache, or queues a load for it, and then schedules the neighbour
	 * prefetch. A status outside the five listed shows nothing but still prefetches.
	 */
	void onChangeBegin()
	{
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
	 * 根据当前的pos预加载前一个 后一个 避免用户体验下降
	 * 
	 * @param page
	 * @param posi
	 */
	private void willLoadMore(int page, int posi) {
		
		// Works out the next and previous slots with four slots per page (0 to 3). Page 2 slot 3
		// gives next (3,0) and previous (2,2); page 2 slot 0 gives next (2,1) and previous (1,3).
		// On page 1 slot 0 the previous page is 0, which the handler rejects.
		int npage;
		int nposi;
		int ppage;
		int pposi;
		if (posi == 3) {
			npage = page + 1;
			nposi = 0;
			ppage = page;
			pposi = 2;
		} else if (posi == 0) {
			npage = page;
			nposi = 1;
			ppage = page - 1;
			pposi = 3;
		} else {
			pposi = posi - 1;
			nposi = posi + 1;
			ppage = page;
			npage = page;
		}
		//根据当前是上一张还是下一张  来控制预加载的先后顺序
		int mc1 = 2000;
		int mc2 = 3000;
		if(isNext)
		{
			mc1 = 2000;
			mc2 = 3000;
		}
		else{
			mc1 = 3000;
			mc2 = 2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = npage;
		msg.arg2 = nposi;
		handler.sendMessageDelayed(msg, mc1);
		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = ppage;
		msg2.arg2 = pposi;
		handler.sendMessageDelayed(msg2, mc2);
	}

	/**
	 * Runs on the main thread. what 2 requests a list or image load, what 4 shows the spinner and
	 * what 9 shows a toast. Worker threads send 4 and 9 here because views and toasts must be
	 * handled on the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int page = 0;
			int posi = 0;
			switch (msg.what) {
			//加载图片地址列表
			case 2:
				page = msg.arg1;
				posi = msg.arg2;
				// Drops slots computed past either end, such as page 0 from willLoadMore.
				if (page <= 0 || page > pageCount) {
					return;
				}
				// Ignores requests that went stale while delayed; with currPage 5, a request for
				// page 3 is dropped.
				if (Math.abs(page - currPage) <= 1) {
					AWLog.i("willl load list>>>>" + page + ">>>" + posi);
					// Statuses 3 and 4 need no list fetch, so only the slot index is checked
					// against the list size.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					// If the page's list is not cached yet, the list is fetched first;
					// LoadImageListThread then loads or shows the image for this slot.
					ArrayList<DalvonixWallpaper> data = app.getCacheData(page);
					if (data == null) {
						AWLog.i("load list");
						app.tpe.execute(new LoadImageListThread(page, posi));
					} else {
						if(posi < data.size())
						{
							AWLog.i("load picture");
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						
					}
				}
				break;
				//显示loading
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
	 * Main-thread receiver for worker results: what 3 carries a decoded Bitmap in obj, and what 1
	 * re-queues an image load after a cache miss.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int page = 0;
			int posi = 0;
			switch (msg.what) {
			case 3:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			case 1: // 本地图片 不在缓存中 把任务重新加入队列
				page = msg.arg1;
				posi = msg.arg2;
				// Applies the same range and staleness checks as handler's what 2, so a delayed
				// retry for a page the user has left does not start.
				if (page <= 0 || page > pageCount) {
					return;
				}
				if (Math.abs(page - currPage) <= 1)
				{
					app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * 加载本地图片的助手类
	 * @param page
	 * @param posi
	 */
	private void readCacheForLocal(int page, int posi) {
		// A slot past the end of the list does nothing. On a cache miss the view is cleared and
		// shows the placeholder background, and the load is queued 500 ms later through
		// imageHandler.
		List<String> urls = app.createCurrPageData(page);
		if(posi < urls.size())
		{
			String url = urls.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url);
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
	 * 加载网络图片的助手类
	 * @param page 页面索引
	 * @param posi 页面Item的索引
	 */
	private void readCacheForServer(int page, int posi) {
		// Without a cached list the view is cleared with no placeholder, and a handler what 2
		// message 500 ms later fetches the list. With a list, a cache miss behaves as in
		// readCacheForLocal.
		ArrayList<DalvonixWallpaper> data = app.getCacheData(page);
		if (data == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500); // 在500MS之后 - 再加载页面上的数据
		} else if(posi < data.size()){
			String url = data.get(posi).fullpic;
			Bitmap bitmap = DalvonixTools.readImage(this, url);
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
	 * 初始化数据
	 */
	private void initData() {
		// The launching intent must carry extras; getInt returns 0 for a missing key.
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
		
		
		// One detector serves both image views, so a fling on whichever view is visible reaches
		// onFling. onDown returns true so that the view keeps receiving the rest of the gesture.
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
	 * 显示图片
	 * @param page
	 * @param posi
	 * @param discolor
	 * @param bitmap
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		// Only draws for the current slot. The view that is visible at that moment gets the image,
		// and onFling makes the incoming view visible before it asks for the image. A bitmap for
		// any other slot is recycled because nothing else holds it.
		if (page == currPage && posi == position) {
			ImageView img = null;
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
				// The favourite star is refreshed only when a real bitmap is shown, so a blank
				// placeholder keeps the previous star state.
				toggleFavoriteStatus(page, posi);
			} else {
				img.setImageBitmap(null);
			}
			// discolor is true only on a cache miss, and then the placeholder background shows
			// under the empty image.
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
	 * 检查喜欢状态
	 * @param page
	 * @param posi
	 */
	private void toggleFavoriteStatus(int page, int posi)
	{
		// For the list-backed statuses, each display saves a type 4 row and a "ViewPicture" log
		// before it queries type 3, which are the favourite rows written by savePhoto(url, 3) in
		// onClick.
		ArrayList<String> result = null;
		switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> cache = app.getCacheData(page);
				if(cache !=null)
				{
					app.getDb().savePhoto(cache.get(posi).fullpic, 4);
					app.getDb().saveOperationLog("ViewPicture",cache.get(posi).fullpic);
					result =  app.getDb().showPhoto(3,cache.get(posi).fullpic);
				}
				else
				{	
					// With no list loaded, the star and isfavorite keep their previous values.
					return;
				}
				break;
			case 3:
			case 4:
				result =  app.getDb().showPhoto(3,
						app.createCurrPageData(page).get(posi));
				break;
		}
		
		// Any matching type 3 row turns the star on; a null or empty result turns it off.
		if(result!=null && result.size() > 0)
		{
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}
		else
		{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	GestureDetector mGestureDetector;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings are refused until the current page's list is loaded, except in statuses 3 and 4,
		// where the list is built locally.
		AWLog.i("onFling...");
		if (app.getStatus() != 4
				&& app.getStatus() != 3
				&& app.getCacheData(currPage) == null) // 如果还没加载列表
		{
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		// Mostly vertical gestures are ignored: more than 250 px of vertical travel cancels the
		// page change.
		if (Math.abs(e1.getY() - e2.getY()) > 250)
			return false;

		// Finger moving left by more than 100 px at over 200 px/s advances. Page 2 position 3 of 4
		// becomes position 4, which is not below the size, so it wraps to page 3 position 0. The
		// last item of the last page stops with a toast.
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) // LEFT
		{
			if (app.getStatus() != 4
					&& app.getStatus() != 3) {
				if (currPage == pageCount
						&& (position == app.getCacheData(currPage).size() - 1)) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}

				position++;
				if (position >= app.getCacheData(currPage).size()) {
					position = 0;
					currPage++;
				}
			} else {
				if (currPage == pageCount
						&& (position == app.createCurrPageData(currPage).size() - 1)) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}
			// The incoming view is made visible before onChangeBegin so that onShowImage writes
			// into it, and then the two slide animations start.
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
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) { // RIGHT
			// Going back from position 0 wraps to position 3 of the previous page, which matches
			// the four-slot layout in willLoadMore. Position 0 on page 1 only shows a toast.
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
		// Always returns false, whether or not the page changed.
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info:
		{
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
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
			
		case R.id.favorite:
		{
			// The URL stays empty for a status outside the five listed, and it is then passed to
			// the database calls as it is.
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
			// The star and isfavorite follow the result of the database call, not the intended
			// toggle, so a failed delete leaves the item marked as a favourite. The operation log
			// is written in both cases.
			if(isfavorite)
			{
				if(app.getDb().deletePhoto(url, String.valueOf(3)))
				{
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}else
				{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			}
			else
			{
				if(app.getDb().savePhoto(url, 3))
				{
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					tolMessage(getText(R.string.favorite_succ).toString());
				}else
				{
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					tolMessage(getText(R.string.favorite_fail).toString());
				}
				app.getDb().saveOperationLog("FavPicture", url);
			}
		}
		break;
		}
	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Shows progress dialog 1 before the work, resolves and downloads the image in the background,
	 * and reports the result with a toast after dismissing the dialog. A lookup failure also sends
	 * what 9, so the user can see two toasts.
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
			String url = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> list = app.createCurrPageData(currPage);
				if (list == null || list.size() <= 0) {
					handler.sendEmptyMessage(9);
					return false;
				}
				if(position >= list.size())
				{
					handler.sendEmptyMessage(9);
					return false;
				}
				url = list.get(position);

			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data == null) {
					handler.sendEmptyMessage(9);
					return false;
				}
				if(position >= data.size()){
					handler.sendEmptyMessage(9);
					return false;
				}
				url = data.get(position).fullpic;
			}
			if (StringUtil.isNull(url)) {
				return false;
			}
			// The URL is passed through reDoUrl with "s" plus the desired minimum wallpaper width
			// in pixels; a width of 960 gives "s960".
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				handler.sendEmptyMessage(9);
				return false;
			}
			try {
				// The finally block recycles the bitmap after setWallpaper returns or throws; a
				// successful true return still goes through it.
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				bitmap.recycle();
			}
			return false;
		}

	}
	/**
	 * 保存加载图片到SDCard 任务
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// The storage check comes before any lookup, so an unmounted card gives code 1 even
			// when no image exists.
			if (!Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED))
				return 1;// sdcard 不存在
			String url = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> list = app.createCurrPageData(currPage);
				if (list == null || list.size() <= 0)
					return 0;
				if(position >= list.size())
					return 0;
				url = list.get(position);
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data == null){
					return 0;
					
				}
				if(position >= data.size()){
					return 0;
				}
				url = data.get(position).fullpic;
			}
			if (StringUtil.isNull(url)) {
				return 0;// 没有找到
			}
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				return 0;
			} else {
				// The bitmap is recycled right after the save, so saveImageAndThumbnails must be
				// done with it before it returns.
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
				app.getDb().saveOperationLog("SavePicture", url);
				return 2;// 成功
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			case 2:
				tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			}

		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2:
		{
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		}
		case 1:
		{
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		}
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)
            .setTitle(R.string.upload_title)
            .setMessage(R.string.upload_licensed)
            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent it = new Intent(PhotoActivity.this,UploadActivity.class);
                    startActivity(it);
                }
            })
            .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
            .create();
		}
		// An unknown id returns null, so no dialog is shown.
		return null;
	}
	/**
	 * 分享图片 到第三方应用上
	 */
	private void shareBitmap() {
		// Nothing happens, and no message is shown, when the app properties are missing. The image
		// comes only from the local cache through readImage; there is no download.
		DalvonixProp prop = app.getProp();
		if (prop != null) {
			String url = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> list = app.createCurrPageData(currPage);
				if (list == null || list.size() <= 0
						|| position >= list.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				url = list.get(position);

			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				url = data.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			if(bitmap ==null){
				tolMessage(getString(R.string.change_one));
			}else{
				//保存到存储卡的实际路径
				String realPath = DalvonixTools.writeBitmap2SDCard(bitmap);
				//存储到第三方应用上的地址 需要增加file://
				String full =  "file://"+realPath;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra("android.intent.extra.SUBJECT",
						prop.getShare_app_title());
				
				shareIntent.putExtra("android.intent.extra.TEXT",
						prop.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(full));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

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

	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;

	/**
	 * left_out and right_in animate a forward fling; out_right and in_left animate a backward one.
	 */
	public void initAnimation() {

		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	/**
	 * Must be called on the main thread; background code sends handler message 9 instead.
	 */
	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void adWhirlGeneric() {
	}

	/**
	 * 用于加载BitmapData到本地的线程
	 * 
	 */
	private class LoadImageThread implements Runnable {
		private int page; //页面索引
		private int posi; //页面Item索引

		public LoadImageThread(int npage, int nposi) {
			this.page = npage;
			this.posi = nposi;
		}

		@Override
		public void run() {
			AWLog.i("page:" + page + ">currpage:" + currPage + ">posi:" + posi
					+ ">position:" + position);
			// Drops the work if the user has moved more than one page away since it was queued.
			if(Math.abs(page - currPage) > 1) return;
			if (page == currPage && posi == position) {
				// The spinner is shown only for the visible slot, and through the handler because
				// this runs off the main thread.
				handler.sendEmptyMessage(4); //显示LoadingProgress
			}
			String bitmapUrl = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> data = app.getCacheData(page);
				if (data != null) {
					bitmapUrl = data.get(posi).fullpic;
				}
				break;
			case 3:
			case 4:
				List<String> urls = app.createCurrPageData(page);
				if(posi < urls.size())
				{
					bitmapUrl = urls.get(posi);
				}
				break;
			}
			if (!StringUtil.isNull(bitmapUrl)) {
				// runUrls keeps a second task from downloading a URL that is already in progress;
				// the URL is removed once cacheImage returns.
				if(DalvonixApp.runUrls.contains(bitmapUrl)) return;
				DalvonixApp.runUrls.add(bitmapUrl);
				Bitmap bitmap = DalvonixTools
						.cacheImage(PhotoActivity.this, bitmapUrl);
				DalvonixApp.runUrls.remove(bitmapUrl);
				if (bitmap != null)
				{
					// currPage and position are checked again after the possibly slow download; a
					// bitmap the user has moved past is recycled at once.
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
	/**
	 * 加载列表数据
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;
		public LoadImageListThread(int npage, int nposi) {
			page =npage;
			posi = nposi;
		}
		@Override
		public void run() {
			if(Math.abs(page - currPage) <= 1){
				String url = app.currURL(page);
				ArrayList<DalvonixWallpaper> list = DataCenter.GetImageList(url);
				// A null or empty list stores nothing, so a later what 2 request for that page
				// fetches the list again.
				if (list != null && list.size() > 0) {
					DalvonixApp.cache.put(url, list);
					// Checked again after the network call. A cached image for a slot that is not
					// on screen is neither shown nor queued.
					if(Math.abs(page - currPage) <= 1 && posi < list.size()){
						DalvonixWallpaper bean = list.get(posi);
						Bitmap cache = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic);
						if(cache == null)
						{
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						else if(page == currPage && position == posi)
						{
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
							msg.obj = cache;
							msg.what = 3;
							msg.sendToTarget();
						}
					}
				}
			}
			

		}

	}
	/**
	 * Adds five items: info, more apps, upload, share and settings.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, this.getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, this.getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, this.getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, this.getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case MENU_APP:
			// Opens a market search; the catch keeps the activity from crashing when no installed
			// app handles the market scheme.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			result = true;
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// Shows the upload confirmation; UploadActivity starts only when the user presses OK.
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_INFO:
		{
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
		}
			result = true;
			break;
		case MENU_PREFERENCES:
		{
			Intent i = new Intent(this, SettingActivity.class);
			startActivity(i);
		}
			result = true;
			break;
		case MENU_SHARE:
		{
			DalvonixProp prop = app.getProp();
			// Shares only text, and only when a share title is configured; otherwise the tap does
			// nothing but is still reported as handled.
			if(prop != null && StringUtil.isNotNull(prop.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						prop.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
		}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	/**
	 * 初始化AdWhirl广告
	 */
	private void initAdView() {
		// How long the SDK should wait to retrieve a new ad background configuration.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		// Create the ad
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,getString(R.string.adwhirl_key));
		
		// Turns the 320x52 dp ad size into pixels with rounding: at density 1.5, 320*1.5+0.5 gives
		// 480 and 52*1.5+0.5 gives 78.
		final float DENSITY = getResources().getDisplayMetrics().density;
		int adWidth = (int)(320 * DENSITY + 0.5f);
		int adHeight = (int)(52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		// Pins the ad to the bottom centre of the photoview RelativeLayout, which must already be
		// inflated by setContentView.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout photoview = (RelativeLayout) findViewById(R.id.photoview);
		photoview.addView(adWhirlLayout, adWhirlLayoutParams);
		photoview.invalidate();

	}
	/**
	 * 将图片保存到SDCard并且插入MediaStore
	 * @param bm 图片
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// Writes the bitmap to external storage and then adds a MediaStore row for the file, so
		// gallery apps can list it. The bucket id is the path's hashCode, and the title and bucket
		// name are both the file name.
		String path =DalvonixTools.writeBitmap2SDCard(bm);

		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaColumns.TITLE, file.getName());
	    values.put(ImageColumns.BUCKET_ID, path.hashCode());
	    values.put(ImageColumns.BUCKET_DISPLAY_NAME, file.getName());
	    values.put(ImageColumns.MIME_TYPE, "image/jpeg");
	    values.put(ImageColumns.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(Images.Media.DATA, file.getAbsolutePath());
		Uri uri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
		uri.toString();
	}
}
