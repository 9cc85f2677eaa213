/*
 * Full-screen viewer that pages through wallpapers one image at a time, using horizontal flings to
 * move between images and pages, and offering favorite, set-as-wallpaper, save and share actions
 * on the current image. Lists come either from the app's server-list cache (status 1, 2, 5) or
 * from locally built lists (status 3, 4), and currPage/position always name the image being shown.
 * Background work runs on app.tpe and reports back through two main-thread handlers: imageHandler
 * displays decoded bitmaps, and handler shows toasts and the spinner and schedules prefetches.
 * Results for any image other than the current one are thrown away, because the user may have
 * swiped while a load was running.
 */
package com.dalvonix.quoteswallpapers;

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
import com.dalvonix.quoteswallpapers.data.WallpaperBean;
import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.DalvonixTools;
import com.dalvonix.quoteswallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements OnClickListener, OnGestureListener {
	/**
	 * Largest page distance from currPage at which load requests are still honoured; for example,
	 * with currPage 3 a request for page 5 (distance 2) is dropped.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	GestureDetector mGestureDetector;
	private int position;
	private int pageCount;
	private int currPage;
	private boolean isNext;
	private int clientheight;
	private int clientwidth;
	private DalvonixApp app;
	private ImageView showmenu;
	private LinearLayout menus;
	private ImageButton favorite;
	private boolean isfavorite;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	ImageView img1;
	ImageView img2;
	private ProgressBar loading;
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	private Animation fade_in;
	private Animation fade_out;
	/**
	 * URLs currently being fetched by LoadImageThread workers, used so the same URL is not
	 * downloaded twice at once; a Vector because several pool threads add and remove entries.
	 */
	private Vector<String> runThreads=new Vector<String>();
	/**
	 * Created as a field, so it is bound to the main thread and may touch views. what 5 carries a
	 * decoded bitmap in obj with page/position in arg1/arg2; what 2 is a delayed retry that starts
	 * a download.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Rejects page 0 (reached by stepping back from page 1), pages past pageCount, and
				// pages the user has already swiped away from.
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page, posi));
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// initData must run before onChangeBegin because it sets currPage and position, and
		// initView must too because onShowImage uses img1, img2 and loading.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	/**
	 * Shows the current image right away when it can be read, otherwise schedules its load, then
	 * queues prefetches for both neighbours. After a swipe it is called only once visibility has
	 * been swapped, so onShowImage paints the incoming view.
	 */
	void onChangeBegin(){
		switch (app.getStatus()) {
		// lists loaded from the server
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);
			break;
		// locally stored lists
		case 3:
		case 4:
			readCacheForLocal(currPage, position);
			break;
		default:
			break;
		}
		willLoadMore(currPage, position);
	}
	/**
	 * Works out the neighbours assuming positions 0 to 3 on each page. For example, page 2
	 * position 3 gives next (3,0) and previous (2,2), and page 2 position 0 gives next (2,1) and
	 * previous (1,3). Neighbours that fall out of range are dropped later by handler case 15.
	 */
	private void willLoadMore(int page,int posi){
		int nextPage=0;
		int nextPosi=0;
		int time1=0;
		int time2=0;
		int prevPage=0;
		int prevPosi=0;
		if(posi==3){
			nextPage=page+1;
			nextPosi=0;
			prevPage=page;
			prevPosi=posi-1;
		}else if(posi==0){
			nextPage=page;
			nextPosi=posi+1;
			prevPage=page-1;
			prevPosi=3;
		}else{
			prevPage=page;
			prevPosi=posi-1;
			nextPage=page;
			nextPosi=posi+1;
		}
		// The neighbour in the direction of the last swipe is fetched first (after 2 s), and the
		// other one after 3 s.
		if(isNext){
			time1=2000;
			time2=3000;
		}else{
			time1=3000;
			time2=2000;
		}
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
	 * Local lists: if the image cannot be read yet, clears the view, shows the placeholder
	 * background, and posts a 500 ms retry (what 2) that starts a LoadImageThread. A position
	 * beyond the list leaves the view untouched.
	 */
	private void readCacheForLocal(int page,int posi){
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url, false);
			onShowImage(page, posi, bitmap==null, bitmap);
			if(bitmap==null){
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	/**
	 * Server lists: when the page's list is cached, it behaves like readCacheForLocal. When the
	 * list is not cached, it blanks the view and asks handler (what 16) to fetch the list first,
	 * after 500 ms.
	 */
	private void readCacheForServer(int page,int posi){
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans != null) {
			if (posi < beans.size()) {
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
						beans.get(posi).fullpic, false);
				onShowImage(page, posi, bitmap==null, bitmap);
				if(bitmap==null){
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = page;
					msg.arg2 = posi;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}
		}else{
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		}
	}
	/**
	 * Places a 320×52 dp ad bar at the bottom centre of the photo layout. Pixels are density × dp
	 * rounded to nearest; for example, at density 1.5 it is 480.5 → 480 by 78.5 → 78. The ad
	 * configuration expires after 5 minutes (300000 ms).
	 */
	public void initAdView(){
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout=new AdWhirlLayout(this,getString(R.string.adwhirl_key));
		float DENSITY=getResources().getDisplayMetrics().density;
		int scaledWidth = (int)(320 * DENSITY + 0.5f);
	    int scaledHeight = (int)(52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams=new RelativeLayout.LayoutParams(scaledWidth,scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout=(RelativeLayout)findViewById(R.id.photoview);
		layout.addView(adWhirlLayout,adWhirlLayoutParams);
		layout.invalidate();
	}
	/**
	 * The launching intent must carry extras "position", "pageCount" and "currPage"; without them
	 * getExtras() is null and the first get fails.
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
		// If either screen side exceeds 500 px, both sides are fixed at 480×800; for example,
		// 720×1280 becomes 480×800, while 320×480 is kept.
		if (clientwidth > 500 || clientheight > 500) {
			clientheight = 800;
			clientwidth = 480;
		}
	}
	private void initView() {
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		loading=(ProgressBar)findViewById(R.id.process);
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		menus = (LinearLayout) findViewById(R.id.menus);
		favorite=(ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		// The activity itself is the gesture listener, and both image views feed it their touches,
		// so whichever view is visible drives onFling.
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
	 * Ignores anything not for the current page/position, recycling its bitmap so late downloads
	 * do not leak memory. Otherwise it draws into whichever view is visible. A null bitmap clears
	 * the view, and discolor selects the placeholder background.
	 */
	private void onShowImage(int page,int posi,boolean discolor,Bitmap bitmap){
		if (page != currPage || posi != position) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		} else {
			ImageView imageView;
			if (img1.getVisibility() == View.VISIBLE) {
				imageView = img1;
			} else {
				imageView = img2;
			}
			if (bitmap != null) {
				loading.setVisibility(View.GONE);
				imageView
						.setAnimation(AnimationUtils.loadAnimation(this,
								android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);
				// The favorite star is refreshed only when a real bitmap arrives, so it always
				// matches the image on screen.
				toggleFavoriteStatus(page, posi);
			}else{
				imageView.setImageBitmap(null);
			}
			if (discolor) {
				imageView.setBackgroundResource(R.drawable.imageback);
			} else {
				imageView.setBackgroundDrawable(null);
			}
		}
	}
	/**
	 * Sets the star and isfavorite by looking up entries of type 3, the type onClick uses when
	 * saving favorites. For server lists it first saves the URL with type 4 each time an image is
	 * displayed. If the server list for the page is missing, it returns and leaves the star as it
	 * was.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				locadata = app.getDb()
						.showPhoto(3,
								beans.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
			break;
		default:
			break;
		}
		if (locadata != null && locadata.size() > 0) {
			favorite
					.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite
					.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.i("onFling...");
		// Swiping is refused (with the "load more" toast) while the current server page's list has
		// not been fetched, because the bounds checks below need its size.
		if (app.getStatus() == 4
				|| app.getStatus() == 3
				|| app.getCacheData(currPage) != null) {
			if (Math.abs(e1.getY() - e2.getY()) > 250) {
				return false;
			}
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
				if (app.getStatus() == 4
						|| app.getStatus() == 3) {
					if (currPage == pageCount
							&& position == app.createCurrPageData(currPage)
									.size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					// Forward wraps to the next page at the end of the list; for example, position
					// 3 in a 4-item list becomes position 0 of currPage+1.
					position++;
					if (position >= app.createCurrPageData(currPage).size()) {
						position = 0;
						currPage++;
					}
				} else {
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
				// The hidden view is made visible before onChangeBegin so the new image is drawn
				// into it, then the two views animate in opposite directions.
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
			} else if (e2.getX() - e1.getX() > 100
					&& Math.abs(velocityX) > 200) {
				// Stepping back from position 0 lands on position 3 of the previous page, which
				// assumes that page holds four items.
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
			}
		} else {
			tolMessage(getString(R.string.loadmore));
		}
		return false;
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
	public void onShowPress(MotionEvent e) {}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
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
			this.shareBitmap();
			break;
		case R.id.favorite:
			if (app.getStatus() != 4
					&& app.getStatus() != 3) {
				// Without the server list, there is no URL to save or delete, so the user is told
				// to load more.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if(isfavorite){
					if (app.getDb().deletePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							String.valueOf(3))) {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite
								.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					if (app.getDb().savePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							3)) {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			} else {
				if(isfavorite){
					if (app.getDb().deletePhoto(
							app.createCurrPageData(currPage).get(position),
							String.valueOf(3))) {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite
								.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					if (app.getDb().savePhoto(
							app.createCurrPageData(currPage).get(position),
							3)) {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite
								.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			}
			break;
		// The collapsed menu handle is swapped for the full action bar.
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}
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
	 * Sets the current image as wallpaper in the background.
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
		/**
		 * Runs off the main thread and resolves the image path from whichever list the status
		 * selects. Each failure path also posts what 14, so the user sees the "change one" toast
		 * as well as the failure toast from onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			Bitmap bitmap;
			String path;
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				List<String> data = app
						.createCurrPageData(currPage);
				if (data != null && data.size() > 0 && position < data.size()) {
					path = data.get(position);
				}else{
					handler.sendEmptyMessage(14);
					return false;
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && data.size() > 0 && position < data.size()) {
					path = data.get(position).fullpic;
				}else{
					handler.sendEmptyMessage(14);
					return false;
				}
			}
			// Applies the bitmap through the Context wallpaper API; any exception it throws is
			// logged and reported as failure.
			bitmap = DalvonixTools.cacheImage(PhotoActivity.this,path,
					false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			}
			try {
				setWallpaper(bitmap);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}
			return true;
		}
	}
	/**
	 * Saves the current image to the SD card in the background.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}
		/**
		 * Returns a code that onPostExecute maps to a message: 0 means no image or path, 1 means
		 * external storage is not mounted, 2 means saved, and 3 means the write failed.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			String status = Environment.getExternalStorageState();
			if (status.equals(Environment.MEDIA_MOUNTED)) {
				Bitmap bitmap = null;
				String path = "";
				if (app.getStatus() == 4
						|| app.getStatus() == 3) {
					List<String> data = app
							.createCurrPageData(currPage);
					if (data != null && data.size() > 0
							&& position < data.size()) {
						path = data.get(position);
					}else{
						return 0;
					}
				} else {
					ArrayList<WallpaperBean> data = app.getCacheData(currPage);
					if (data != null && position < data.size()) {
						path = data.get(position).fullpic;
					}else{
						return 0;
					}
				}
				// Loads the path as rewritten by StringUtil.reDoUrl with "s" plus the desired
				// minimum wallpaper width, rather than the stored path itself.
				bitmap = DalvonixTools.cacheImage(PhotoActivity.this, StringUtil.reDoUrl(path, "s" + getWallpaperDesiredMinimumWidth()),
						false, false);
				if (bitmap != null) {
					String filePath = DalvonixTools.writeBitmap2SDCard(bitmap);
					if (filePath != null) {
						bitmap.recycle();
						return 2;
					} else {
						return 3;
					}
				}else{
					return 0;
				}
			} else {
				return 1;
			}
		}
		@Override
		protected void onPostExecute(Integer i) {
			// No null check is needed, because onPreExecute has already shown dialog 2, which set
			// saveToSDCardDialog.
			saveToSDCardDialog.dismiss();
			switch (i) {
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
				tolMessage(getString(R.string.save_success) + " "+DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
		}
	}
	/**
	 * Runs on the main thread: it reads the current image, writes a copy to external storage, and
	 * offers it to other apps as an image/png ACTION_SEND with the app's share title and
	 * description. It does nothing when StringUtil.isNotNull rejects the share title.
	 */
	private void shareBitmap() {
		if (!StringUtil.isNotNull(app.getShare_app_title())) {
			return;
		}
		Bitmap bitmap = null;
		String path = "";
		if (app.getStatus() == 4
				|| app.getStatus() == 3) {
			List<String> data = app
					.createCurrPageData(currPage);
			if (data != null && data.size() > 0 && position < data.size()) {
				path = data.get(position);
			}else{
				tolMessage(getString(R.string.change_one));
				return;
			}
		} else {
			ArrayList<WallpaperBean> data = app.getCacheData(currPage);
			if (data != null && position < data.size()) {
				path = data.get(position).fullpic;
			}else{
				tolMessage(getString(R.string.change_one));
				return;
			}
		}
		bitmap = DalvonixTools.readImage(PhotoActivity.this, path,
				false);
		if(bitmap==null){
			tolMessage(getString(R.string.change_one));
			return;
		}
		String filePath = DalvonixTools.writeBitmap2SDCard(bitmap);
		String fileName = "file://" + filePath;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT,
				app.getShare_app_title());
		shareIntent.putExtra(Intent.EXTRA_TEXT,
				app.getShare_app_description());
		Uri uri = Uri.parse(fileName);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType("image/png");
		startActivity(shareIntent);
	}
	public void initAnimation(){
		right_in = AnimationUtils.loadAnimation(this,R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in=AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out=AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// When either incoming-slide animation starts, the menu bar fades in only if it is hidden
		// and the first image (page 1, position 0) is coming in. Otherwise a visible bar fades
		// out, so browsing hides the actions until the handle is tapped.
		right_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
					menus.startAnimation(fade_out);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		in_left.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
					menus.startAnimation(fade_out);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		// Fade-in hides the handle at its start and shows the bar at its end. Fade-out, below,
		// reverses this only after it finishes.
		fade_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility()!=View.VISIBLE){
					showmenu.setVisibility(View.GONE);
				}
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE){
					menus.setVisibility(View.VISIBLE);
				}
			}
		});
		fade_out.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()==View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	public void tolMessage(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;
		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}
		@Override
		public void run() {
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
				return;
			}
			if (page == currPage&&posi==position) {
				handler.sendEmptyMessage(6);
			}
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// Assumes the server list for this page is already cached, since both callers
				// check it before scheduling this thread.
				url = app.getCacheData(page).get(posi).fullpic;
				break;
			case 3:
			case 4:
				// Local images are fetched via the URL StringUtil.reDoUrl builds with "s240".
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi),"s240");
				break;
			default:
				break;
			}
			// If another worker is already fetching this URL, this one returns and leaves display
			// to that worker.
			if(runThreads.contains(url)){
				return;
			}else{
				runThreads.add(url);
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url,false, false);
			runThreads.remove(url);
			if (bitmap != null) {
				// Re-checked after the download, because the user may have swiped while it ran.
				// Bitmaps for other images are recycled instead of being shown.
				if (page == currPage&&position==posi) {
					// Hand the bitmap to the UI thread for display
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
	/**
	 * Also bound to the main thread. what 14 shows the "change one" toast, 15 prefetches a
	 * neighbour, 16 fetches a missing server list, and 6 shows the spinner.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			case 15:
				// Loads the more data and caches it.
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
					return;
				}
				AWLog.i("willl load more>>>>" + page+">>>"+posi);
				if (app.getStatus() == 3 || app.getStatus() == 4) {
					if (posi < app.createCurrPageData(page).size()) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}
					break;
				}
				// For server lists, a missing page list is fetched first, and LoadImageListThread
				// then loads the image itself.
				ArrayList<WallpaperBean> beans=app.getCacheData(page);
				if(beans==null){
					app.tpe.execute(new LoadImageListThread(page,posi));
					return;
				}
				if(posi<beans.size()){
					app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			case 16:
				page = msg.arg1;
				posi = msg.arg2;
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
					return;
				}
				AWLog.i("Load list:"+page);
				app.tpe.execute(new LoadImageListThread(page,posi));
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	/**
	 * Fetches the server list for a page on a pool thread, stores it in DalvonixApp.cache under
	 * the page URL, and then gets the image at posi. A null or empty result caches nothing and
	 * shows nothing.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;
		public LoadImageListThread(int page,int posi) {
			this.page = page;
			this.posi = posi;
		}
		@Override
		public void run() {
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
				return;
			}
			String url = app.currURL(page);
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				// Checked again after the network call, because currPage may have moved on while
				// the list was downloading.
				if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
					return;
				}
				if(posi<result.size()){
					WallpaperBean bean=result.get(posi);
					// A readable image is posted straight to imageHandler, which still filters it
					// against the current position. Otherwise a LoadImageThread is started to
					// download it.
					Bitmap bitmap=DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
					if(bitmap==null){
						app.tpe.execute(new LoadImageThread(page, posi));
					}else{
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
