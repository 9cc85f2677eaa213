/*
 * Shows one wallpaper full screen and lets the user swipe through pages of images, from either
 * server-backed page lists or local URL lists depending on the app status. The current item is
 * held in currPage and position. Each swipe updates them, swaps the two ImageViews and calls
 * onChangeBegin, which shows a cached image or queues a download and schedules preloads of the
 * neighbouring items. Background runnables on the app's executor post results to two main-thread
 * handlers, and onShowImage draws a bitmap only if it still matches the current item. Menu buttons
 * set the wallpaper, save, share or toggle a favourite through AsyncTasks and the app database.
 */
package com.dalvonix.drostewallpapers;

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
import android.util.DisplayMetrics;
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
import com.dalvonix.drostewallpapers.data.WallpaperBean;
import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.DalvonixTools;
import com.dalvonix.drostewallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements OnClickListener,OnGestureListener {
	/**
	 * Maximum page distance from currPage at which loads are still started or finished; with 1,
	 * only the current page and its two neighbours are fetched.
	 */
	private final static int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * URLs currently being downloaded by a LoadImageThread, so a second runnable for the same URL
	 * skips its download instead of fetching it again.
	 */
	private Vector<String> runThreads=new Vector<String>();
	GestureDetector mGestureDetector;	
	ImageView img1, img2;
	private ProgressBar loading;
	private int position;
	private int pageCount;
	private int currPage;
	private boolean isNext;
	private int clientwidth;
	private int clientheight;
	private Animation out_right, in_left,right_in, left_out,fade_in,fade_out;
	private ImageButton favorite;
	private LinearLayout menus;
	private ImageView showmenu;
	/**
	 * Star state of the current image, kept in step with the favorite button's icon and read by
	 * onClick to choose delete or save.
	 */
	private boolean isfavorite;
	private DalvonixApp app;
	/**
	 * Created lazily by onCreateDialog ids 1 and 2 and dismissed in the matching task's
	 * onPostExecute.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	/**
	 * Runs on the main thread: what 2 starts a download for a page and position, and what 5
	 * carries a finished bitmap to onShowImage.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Drops requests for pages outside 1..pageCount or too far from the current page,
				// since the user may have swiped away during the delay.
				if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT){
					app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Main-thread handler used by background code and delayed preloads: 6 shows the spinner, 14
	 * shows a toast, 15 preloads a neighbour and 16 fetches a page list.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			case 15:
				int page = msg.arg1;
				int posi = msg.arg2;
				if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT){
					AWLog.i("willl load more>>>>"+page+">>>"+posi);
					// For statuses 3 and 4 the URL list comes from createCurrPageData, so no list
					// fetch is needed and only the position is bounds-checked.
					if(app.getStatus()==3||app.getStatus()==4){
						if(posi<app.createCurrPageData(page).size()){
							app.tpe.execute(new LoadImageThread(page,posi));
						}
						break;
					}
					// A null cache entry means the page list is not fetched yet, so the list
					// thread loads it and then the image; otherwise only the image is loaded.
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					if (beans == null) {
						app.tpe.execute(new LoadImageListThread(page, posi));
					} else {
						if(posi<beans.size()){
							app.tpe.execute(new LoadImageThread(page, posi));
						}
					}
				}
				break;
			case 16:
				int page_ = msg.arg1;
				int posi_ = msg.arg2;
				if(page_>0&&page_<=pageCount&&Math.abs(page_-currPage)<=WILL_LOAD_PAGE_COUNT){
					AWLog.i("Load list:"+page_);
					app.tpe.execute(new LoadImageListThread(page_, posi_));
				}
				break;
			}
		}
	};

	/**
	 * initData must run before onChangeBegin because it sets currPage and position, and initView
	 * must run first so the ImageViews and spinner exist when onShowImage runs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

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
	 * Works out the items before and after (page, posi), treating 3 as the last position on a
	 * page, and schedules a what-15 preload for each. For page 2, posi 3: next is (3,0) and
	 * previous is (2,2). For page 1, posi 0, the previous page is 0, which handler case 15
	 * rejects.
	 */
	private void willLoadMore(int page,int posi){
		int nextpage ;
		int nextposi ;
		int prevpage ;
		int prevposi ;
		if(posi==3){
			nextpage = page+1;
			nextposi=0;
			prevpage = page;
			prevposi = posi-1;
		}else if(posi==0){
			nextpage = page;
			nextposi = posi+1;
			prevpage = page-1;
			prevposi = 3;
		}else{
			nextpage = page;
			nextposi = posi+1;
			prevpage = page;
			prevposi = posi-1;
		}
		
		int time1;
		int time2;
		// The neighbour in the swipe direction is preloaded first, after 2 s, and the other after
		// 3 s.
		if (isNext) {
			time1 = 2000;//next
			time2 = 3000;//prev
			
		}else{
			time1 = 3000;//next
			time2 = 2000;//prev
		}
		Message m1 = handler.obtainMessage();
		m1.what = 15;
		m1.arg1 = nextpage;
		m1.arg2 = nextposi;
		handler.sendMessageDelayed(m1, time1);
		
		Message m2 = handler.obtainMessage();
		m2.what = 15;
		m2.arg1 = prevpage;
		m2.arg2 = prevposi;
		handler.sendMessageDelayed(m2, time2);
	}

	/**
	 * Reads the local-status image from disk. On a miss it shows the placeholder background and
	 * asks imageHandler to download it 500 ms later.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> listUrl = app.createCurrPageData(page);
		if (posi < listUrl.size()) {
			String url = listUrl.get(posi);
			Bitmap tmp = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, tmp == null, tmp);
			if (tmp == null) {
				Message mgs = imageHandler.obtainMessage();
				mgs.what = 2;
				mgs.arg1 = page;
				mgs.arg2 = posi;
				imageHandler.sendMessageDelayed(mgs, 500);
			}
		}
	}

	/**
	 * With no cached page list it clears the view and asks for the list after 500 ms. With a list
	 * it tries the disk copy first and schedules a download on a miss, as readCacheForLocal does.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message mgs = handler.obtainMessage();
			mgs.what = 16;
			mgs.arg1 = page;
			mgs.arg2 = posi;
			handler.sendMessageDelayed(mgs, 500);
		} else {
			if(posi<beans.size()){
				Bitmap tmp = DalvonixTools.readImage(this, beans.get(posi).fullpic, false);
				onShowImage(page, posi, tmp == null, tmp);
				if (tmp == null) {
					Message mgs = imageHandler.obtainMessage();
					mgs.what = 2;
					mgs.arg1 = page;
					mgs.arg2 = posi;
					imageHandler.sendMessageDelayed(mgs, 500);
				}
			}
		}
	}

	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		// 320x52 dp banner at the bottom centre
		int adViewWidth=(int) (320.0f * density + 0.5f);
		int adViewHeight=(int) (52.0f * density + 0.5f);
		// Converts dp to pixels with rounding; at density 1.5 the banner is (int)480.5 = 480 by
		// (int)78.5 = 78 pixels.
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adViewWidth,adViewHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout adViewLayout = (RelativeLayout) findViewById(R.id.photoview);
		adViewLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		adViewLayout.invalidate();
	}

	/**
	 * Reads position, pageCount and currPage from the launching intent's extras and the display
	 * size.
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
		// Any display wider or taller than 500 px is replaced by a fixed 480x800 size; for
		// example, 720x1280 becomes 480x800.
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
		// Both image views pass touches to the same detector, so whichever view is showing can
		// receive flings.
		mGestureDetector = new GestureDetector(this);
		img1.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}

	/**
	 * Draws only when (page_, posi_) is still the current item, on whichever of img1 and img2 is
	 * visible. A null bitmap clears the view, and isRGB adds the placeholder background while
	 * loading.
	 */
	private void onShowImage(int page_, int posi_, boolean isRGB,
			Bitmap bitmap) {
		if (page_ == currPage && posi_ == position) {
			ImageView tmp;
			if (img1.getVisibility() == View.VISIBLE) {
				tmp = img1;
			} else {
				tmp = img2;
			}
			if (bitmap != null) {
				loading.setVisibility(View.GONE);
				tmp.setAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
				tmp.setImageBitmap(bitmap);
				toggleFavoriteStatus(page_,posi_);
			} else {
				tmp.setImageBitmap(null);
			}
			if (isRGB) {
				tmp.setBackgroundResource(R.drawable.imageback);
			} else
				tmp.setBackgroundDrawable(null);
		}else{
			// The result belongs to an item the user has already swiped away from, so its bitmap
			// is recycled instead of shown.
			if(bitmap!=null)
				bitmap.recycle();
		}
	}
	
	/**
	 * Sets the star icon and isfavorite from whether the database has a type-3 entry for the
	 * item's URL. For server statuses it first records the URL under type 4, and it returns
	 * without change when the page list is not cached.
	 */
	private void toggleFavoriteStatus(int currPage_,int position_){
		ArrayList<String> locadata=null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(currPage_);
			if(beans!=null){
				app.getDb().savePhoto(beans.get(position_).fullpic, 4);
				locadata = app.getDb().showPhoto(3, beans.get(position_).fullpic);
			}else{
				return;
			}
			break;
		case 3:
		case 4:
			List<String> listUrl = app.createCurrPageData(currPage_);
			locadata = app.getDb().showPhoto(3, listUrl.get(position_));
			break;
		}
		
		if (locadata != null && locadata.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			isfavorite = false;
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
		}
	}

	/**
	 * A horizontal fling of over 100 px at over 200 px/s moves to the next item (leftward) or
	 * previous item (rightward). The new view slides in while onChangeBegin loads the new item. It
	 * always returns false.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// Server-backed paging needs the current page's list to know its size, so flings are
		// refused until that list is cached.
		if(app.getStatus()==4||app.getStatus()==3){
		}else{
			if(app.getCacheData(currPage)==null){
				tolMessage(getString(R.string.loadmore));
				return false;
			}
		}
		// Gestures drifting more than 250 px vertically are ignored, so diagonal swipes do not
		// page.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if(app.getStatus()==4||app.getStatus()==3){
				if (currPage == pageCount
						&& position == app.createCurrPageData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				// Advances inside the page and rolls over to position 0 of the next page once past
				// the list size; for example, with 4 items, position 3 becomes page+1, position 0.
				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}else{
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
			
			// Visibility is swapped before onChangeBegin so that onShowImage draws into the view
			// that is sliding in.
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
			// Going back from page 1, position 0 is refused with a toast.
			if (position <= 0 && currPage == 1) {
				tolMessage(getString(R.string.firstpage));
			} else {
				position--;
				// Stepping back from position 0 moves to position 3 of the previous page, matching
				// the four-per-page layout used in willLoadMore.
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
	 * Routes menu buttons: wallpaper and save run AsyncTasks, share runs on the UI thread,
	 * favorite toggles the database entry and showmenu reveals the menu bar.
	 */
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
			if(app.getStatus()==4||app.getStatus()==3){
				if (isfavorite) {
					// If the database call fails, the star is kept in its previous state so the
					// icon still matches isfavorite.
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
			}else{
				// Server items cannot be favourited before their page list is cached, because the
				// URL comes from that list.
				if(app.getCacheData(currPage)==null){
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
			}
			
			break;
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}

	}
	
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}
	
	/**
	 * Called through showDialog(1) and showDialog(2) from the tasks' onPreExecute; other ids
	 * return null.
	 */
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
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Shares nothing when the share title is empty. Otherwise it looks up the current item's URL,
	 * reads its cached image, writes it to external storage and sends it with ACTION_SEND as an
	 * image/png file URI with the app's title and description.
	 */
	private void shareBitmap() {
		if (!StringUtil.isNotNull(app.getShare_app_title()))
			return;
		String url = null;

		if (app.getStatus() == 3
				|| app.getStatus() == 4) {
			List<String> data = app.createCurrPageData(currPage);
			if (data == null || data.size() <= 0
					|| position >= data.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			url =  data.get(position);
		} else {
			ArrayList<WallpaperBean> data = app.getCacheData(currPage);
			if (data == null || position >= data.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			url = data.get(position).fullpic;
		}
		// Only an image already on disk can be shared; no download is started here, so an image
		// not yet cached gives the change_one toast.
		Bitmap b = DalvonixTools.readImage(this, url,false);
		if(b==null){
			tolMessage(getString(R.string.change_one));
			return;
		}else{
			String fileName = DalvonixTools.writeBitmap2SDCard(b);
			fileName = "file://" + fileName;
			Intent i = new Intent(Intent.ACTION_SEND);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			i.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
			i.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse(fileName));
			i.setType("image/png");
			startActivity(i);
		}
	}
	

	/**
	 * Returning true makes the touch listeners consume ACTION_DOWN, so the view keeps receiving
	 * the rest of the gesture and the detector can report flings.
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
	 * Loads the slide animations used by onFling and the menu fade animations, and links them so
	 * each page transition fades the menu bar.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		right_in.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				
				// When an item slides in, hidden menus fade in only on page 1, position 0; menus
				// already visible fade out.
				if (menus.getVisibility() != View.VISIBLE&&currPage==1&&position==0) {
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
		in_left.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE&&currPage==1&&position==0) {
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
		// fade_in hides the showmenu button as it starts and makes the menu bar visible when it
		// ends; fade_out reverses this.
		fade_in.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility()!=View.VISIBLE)
					showmenu.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE)
					menus.setVisibility(View.VISIBLE);
			}

		});
		fade_out.setAnimationListener(new AnimationListener() {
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
	 * Shows a short toast; it must be called on the main thread, which is why background code
	 * posts what 14 instead.
	 */
	public void tolMessage(String string) {
		Toast mToast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
		mToast.show();
	}

	
	/**
	 * Load Image List
	 *
	 */
	class LoadImageListThread implements Runnable{
		/**
		 * Page and position to load; once the list arrives, the image at posi is shown or
		 * downloaded.
		 */
		private int page;
		private int posi;
		public LoadImageListThread(int page,int posi){
			this.page = page;
			this.posi = posi;
		}
		/**
		 * Fetches the page's image list over the network and stores it in the shared cache under
		 * the page URL, so getCacheData finds it later. It then reads the requested image from
		 * disk or queues its download.
		 */
		public void run() {
			if(Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT){
				String urlr = app.currURL(page);
				ArrayList<WallpaperBean> beans = DataCenter.GetImageList(urlr);
				if (beans != null && beans.size() > 0) {
					DalvonixApp.cache.put(urlr, beans);
					// Checked again after the network fetch because currPage may have changed
					// while it ran.
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						if (posi < beans.size()) {
							WallpaperBean bimage = beans.get(posi);
							Bitmap tmp = DalvonixTools.readImage(
									PhotoActivity.this, bimage.fullpic, false);
							// A disk miss is passed on to LoadImageThread; a hit goes to
							// imageHandler as what 5, because views may only be touched on the
							// main thread.
							if (tmp == null) {
								app.tpe.execute(new LoadImageThread(
										page, posi));
							} else {
								Message msg = imageHandler.obtainMessage();
								msg.arg1 = page;
								msg.arg2 = posi;
								msg.obj = tmp;
								msg.what = 5;
								msg.sendToTarget();
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Download Image
	 *
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;
		public LoadImageThread(int page,int posi){
			this.page = page;
			this.posi = posi;
		}

		/**
		 * Shows the spinner if this is the current item, resolves the URL for the current status,
		 * downloads the image through cacheImage and posts it as what 5 only if it is still the
		 * current item.
		 */
		public void run() {
			if(Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT){
				if (page == currPage && posi == position) {
					handler.sendEmptyMessage(6);
				}
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					url = beans.get(posi).fullpic;
					break;

				case 3:
				case 4:
					List<String> listUrl_ = app.createCurrPageData(page);
					url = listUrl_.get(posi);
					// For statuses 3 and 4 the stored URL is passed through reDoUrl with "s240"
					// before download.
					url = StringUtil.reDoUrl(url, "s240");
					break;
				}
				
				// skip urls that another thread is already downloading
				if(runThreads.contains(url)){
				}else{
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, 
							url, false,false);
					runThreads.remove(url);
					// The current-item check is repeated after the download, since the user may
					// have swiped meanwhile; stale bitmaps are recycled.
					if (null != bitmap) {
						if (page == currPage && position == posi) {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
							msg.obj = bitmap;
							msg.what = 5;
							msg.sendToTarget();
						}else{
							bitmap.recycle();
						}
					}
				}
				
			}
		}
	}

	/**
	 * Setwallpaper ASyncTask
	 *
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Dismisses the progress dialog only if it was created and is still showing, then reports
		 * the result.
		 */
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

		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Picks the current item's URL from the local list or the cached bean list. Missing
			// data or a failed download posts what 14, which shows the change_one toast, and then
			// returns false.
			String url = "";
			if (app.getStatus() == 3||app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position>= data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				} else
					url = data.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || data.size() <= 0 || position>= data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				} else
					url = data.get(position).fullpic;
			}
			Bitmap bmp = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
			if (bmp == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					setWallpaper(bmp);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				return true;
			}
		}
	}
	
	/**
	 * Save SD Card ASyncTask
	 *
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Result codes: 1 means no external storage mounted, 0 means no item or image could be
		 * found, 2 means saved, and 3 means the write failed.
		 */
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String sdStatus = Environment.getExternalStorageState();
			if (!sdStatus.equals(Environment.MEDIA_MOUNTED))
				return 1;
			else {
				String url = "";

				if (app.getStatus() == 3
						|| app.getStatus() == 4) {
					List<String> data = app.createCurrPageData(currPage);
					if (data == null || data.size() <= 0 || position>= data.size()) {
						return 0;
					} else
						url = data.get(position);
				} else {
					ArrayList<WallpaperBean> data = app.getCacheData(currPage);
					if (data == null || position>= data.size()) {
						return 0;
					} else
						url = data.get(position).fullpic;
				}
				// The URL is rewritten with "s" plus the wallpaper's desired minimum width; a
				// width of 960 gives "s960".
				Bitmap b = DalvonixTools.cacheImage(PhotoActivity.this, StringUtil
						.reDoUrl(url,
								"s"+getWallpaperDesiredMinimumWidth()),
						false,false);
				if(b==null)return 0;
				// The bitmap is recycled only after a successful write; the saved path itself is
				// not used.
				if (DalvonixTools.writeBitmap2SDCard(b)!=null) {
					b.recycle();
					return 2;
				}
				return 3;
			}
		}

		/**
		 * Dismisses the save dialog and maps each result code to an alert or a toast.
		 */
		protected void onPostExecute(Integer result) {
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null)
						.show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			}
		}
	}
}
