/*
 * A full-screen viewer that pages through wallpapers one at a time. Each page is a list of items,
 * taken from a server-backed cache when app.getStatus() is 1, 2 or 5, or from a local list when it
 * is 3 or 4. A fling moves currPage/position, swaps which of two ImageViews is visible and calls
 * onChangeBegin. That shows the current image from disk if it is there; otherwise it posts delayed
 * messages, which two main-thread Handlers turn into LoadImageThread or LoadImageListThread jobs
 * on app.tpe. Workers skip pages more than one away from currPage and post bitmaps back with
 * what=5, and onShowImage recycles any bitmap whose page and position are no longer current.
 * Buttons set the wallpaper, save to SD card, share or toggle a favorite, with AsyncTasks
 * reporting through progress dialogs and toasts.
 */
package com.dalvonix.catwallpapers;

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
import com.dalvonix.catwallpapers.data.WallpaperBean;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DalvonixTools;
import com.dalvonix.catwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	private static final int WILL_LOAD_PAGE_COUNT = 1;
	
	private DalvonixApp app;
	
	/**
	 * Mirrors the star icon; toggleFavoriteStatus and the favorite click keep the two in step, and
	 * the click reads it to choose between delete and save.
	 */
	private boolean isfavorite ;
	
	private ImageView showmenu  ;
	
	private LinearLayout menus;
	
	
	private Animation fade_in , fade_out;

	ProgressDialog setWallpaperDialog, saveToSDCardDialog;

	/**
	 * Keys being fetched by LoadImageThread right now. Vector because pool threads add and remove
	 * entries; a second job for a key already listed returns without fetching.
	 */
	private Vector<String> runThreads = new Vector<String>();

	/**
	 * Pages are 1-based (page 0 is rejected and page 1 is the first); position is the 0-based
	 * index within the page.
	 */
	private int pageCount,currPage;// 总页数、当前页

	GestureDetector mGestureDetector;
	
	ImageView img1, img2;
	
	private ProgressBar loading;


	private Animation right_in, left_out ,in_left, out_right;
	
	
	
	private ImageButton favorite;

	private int clientheight, clientwidth;// 客户端宽度

	private int position;// 位置
	
	/**
	 * True after a forward (left) fling, false after a backward one; willLoadMore uses it to
	 * prefetch the neighbour in the direction of travel first.
	 */
	private boolean isNext;

	/**
	 * what=2 retries one image download; what=5 carries a decoded bitmap from a worker thread to
	 * onShowImage on the main thread.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page1 = msg.arg1;
				int posi1 = msg.arg2;
				// Drops requests for pages outside 1..pageCount or more than one page from the
				// current one, so delayed retries queued before fast flings start no downloads.
				if(page1 <= 0 ||page1>pageCount ||Math.abs(page1-currPage)>1){
					return ;
				}
				app.tpe.execute(new LoadImageThread(page1, posi1));
				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				int page = msg.arg1;
				int posi = msg.arg2;
				onShowImage(page,posi,false,bitmap);
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * what=6 shows the spinner, 14 shows a toast for background threads, 15 prefetches a
	 * neighbouring slot, 16 fetches a page's list.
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
				if(page <= 0 ||page>pageCount ||Math.abs(page-currPage)>1){
					return ;
				}
				AWLog.i("willl load more>>>>"+page+">>>"+posi);
				// Local mode: the list is always at hand, so an image is queued only when posi is
				// inside it; e.g. posi 3 on a page with 2 items is skipped.
				if(app.getStatus()==3||app.getStatus()==4){
					if(posi<app.createCurrPageData(page).size()){
						app.tpe.execute(new LoadImageThread(page,posi));
					}
					break;
				}
				// Server mode: with no cached list, the list job is queued and it loads the image
				// at posi itself; otherwise the image is loaded directly if posi is in range.
				ArrayList<WallpaperBean> _list =app.getCacheData(page);
				if(_list ==null){
					app.tpe.execute(new LoadImageListThread(page,posi));
				}else if(posi<_list.size()) {
					app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			case 16:
				int page2 = msg.arg1;
				int posi2 = msg.arg2;
				if(page2 <= 0 ||page2>pageCount ||Math.abs(page2-currPage)>1){
					return ;
				}
				AWLog.i("Load list:"+page2);
				app.tpe.execute(new LoadImageListThread(page2,posi2));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp)getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);

		
		// initData must come first because onChangeBegin reads currPage and position; initView
		// must precede onChangeBegin because onShowImage uses img1, img2, loading and favorite.
		initData();// 初始化数据
		
		initView();// 初始化界面


		initAdView();// 初始化广告

		
		initAnimation();
		
		onChangeBegin();
		
	}

	/**
	 * Shows the current slot with the loader for the active status, then schedules prefetch of
	 * both neighbours. For any other status only the prefetch runs.
	 */
	void onChangeBegin(){
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage,position);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage,position);
			break;
		}
		willLoadMore(currPage,position);
	}

	/**
	 * Finds the next and previous slots, with pages taken to hold positions 0–3. Example: page 2,
	 * posi 3 gives next (3,0) and previous (2,2); page 2, posi 0 gives (2,1) and (1,3). Page 0 or
	 * one past pageCount is dropped later by the guard in handler case 15.
	 */
	private void willLoadMore(int page,int posi) {
		int page1,posi1 ,page2,posi2;
		if (posi == 3) {
			page1 = page + 1;
			posi1 = 0;
			page2 = page;
			posi2 = posi-1;
		} else if(posi==0){
			page1 = page;
			posi1 = posi + 1;
			page2 = page-1;
			posi2 = 3;
		} else {
			page1 = page;
			posi1 = posi + 1;
			page2 = page;
			posi2 = posi-1;
		}
		int time1,time2;
		// Forward travel prefetches the next slot after 2 s and the previous after 3 s; backward
		// travel swaps the delays.
		if(isNext){
			time1 = 2000;
			time2=3000;
		}else{
			time1 = 3000;
			time2=2000;
		}
		Message msg = handler.obtainMessage();
		msg.what=15;
		msg.arg1=page1;
		msg.arg2=posi1;
		handler.sendMessageDelayed(msg, time1);
		
		Message msg2 = handler.obtainMessage();
		msg2.what=15;
		msg2.arg1=page2;
		msg2.arg2=posi2;
		handler.sendMessageDelayed(msg2, time2);
		
	}

	/**
	 * A disk hit is shown at once. On a miss the view is cleared onto the placeholder background
	 * and a download is queued through imageHandler 500 ms later. A posi past the list end shows
	 * nothing.
	 */
	private void readCacheForLocal(int page,int posi) {
		List<String> lists=app.createCurrPageData(page);
		if(posi<lists.size()){
			String key = lists.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, key, false);
			onShowImage(page, posi, bitmap==null, bitmap);
			if(bitmap ==null){
				Message msg = imageHandler.obtainMessage();
				msg.what=2;
				msg.arg1=page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	
	/**
	 * With no cached list the image is cleared and handler case 16 fetches the list after 500 ms;
	 * otherwise it works like the local path, with fullpic as the key.
	 */
	private void  readCacheForServer(int page,int posi) {
		String key ;
		ArrayList<WallpaperBean> beans=app.getCacheData(page);
		if (beans==null) {
			onShowImage(page, posi, false, null);
			Message msg =handler.obtainMessage();
			msg.what = 16;
			msg.arg1=page;
			msg.arg2=posi;
			handler.sendMessageDelayed(msg, 500);
			
		}else if(posi<beans.size()){
			key=beans.get(posi).fullpic;
			Bitmap localBitmap = DalvonixTools.readImage(this, key, false);
			onShowImage(page, posi,localBitmap==null,localBitmap);
			if(localBitmap ==null){
				Message msg = imageHandler.obtainMessage();
				msg.what=2;
				msg.arg1=page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	// 广告初始化
	public void initAdView() {
		// Ad configuration expires after 5 minutes (1000 * 60 * 5 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false); // 测试时设置为true
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,getString(R.string.adwhirl_key));
		float DENSITY = this.getResources().getDisplayMetrics().density;
		// 320x52 dp converted to pixels, with +0.5f rounding to nearest; at density 1.5,
		// 320*1.5+0.5 = 480.5 gives 480 and 52*1.5+0.5 = 78.5 gives 78.
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Reads the slot from the starting intent's extras; Bundle.getInt gives 0 for a missing key.
	 */
	private void initData() {

		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); // 为获取屏幕宽、高
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// If either side is over 500 px, both are replaced by a fixed 480x800, so a 720x1280
		// screen is recorded as 480x800.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}

	}

	private void initView() {
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView)findViewById(R.id.img2);

		loading = (ProgressBar) findViewById(R.id.process);
		
		showmenu = (ImageView)findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		
		menus = (LinearLayout)findViewById(R.id.menus);
		
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);

		findViewById(R.id.wallpaper).setOnClickListener(this);

		findViewById(R.id.save).setOnClickListener(this);

		findViewById(R.id.share).setOnClickListener(this);
		
		// One detector serves both image views; onDown returns true so the detector keeps getting
		// the gesture and can report flings.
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
	 * A result for any slot other than the current one is recycled, because it will never be
	 * shown. Otherwise it draws into whichever view is visible, which after a fling is the
	 * incoming one. A null bitmap clears the view and leaves the spinner; discolor picks the
	 * placeholder background.
	 */
	private void onShowImage(int page, int posi,boolean discolor, Bitmap bitmap) {
		if (page != currPage || posi != position) {
			if (bitmap != null) {
					bitmap.recycle();// 释放掉内存
			}
		} else {
			
			ImageView img ;
			if(img1.getVisibility()==View.VISIBLE ){
				img = img1;
			}else {
				img=img2;
			}
			if (bitmap != null) {
				loading.setVisibility(View.GONE);
				img.setAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
				img.setImageBitmap(bitmap);
				// The star is refreshed only when a real bitmap is displayed.
				toggleFavoriteStatus(page, posi);
			}else{
				img.setImageBitmap(null);
			}
			if(discolor){
				img.setBackgroundResource(R.drawable.imageback);
			}else{
				img.setBackgroundDrawable(null);
			}
		}
	}

	/**
	 * Sets the star from whether db.showPhoto(3, key) returns any rows. In server mode it first
	 * calls savePhoto(key, 4); with no cached list it returns and leaves the star unchanged. Any
	 * other status leaves locadata null, so the star turns off.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata=null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);
				locadata= app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			}else{
				return ;
			}
			break;
		case 3:
		case 4:
				locadata=app.getDb().showPhoto(3,
						app.createCurrPageData(page).get(posi));
			break;
		}
		if(locadata!=null&&locadata.size()>0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite=true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite=false;
		}
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// Flings are accepted only in local mode or once the current page's list is cached;
		// otherwise a "load more" toast is shown.
		if(app.getStatus()==3||app.getStatus()==4||app.getCacheData(currPage)!=null){
			// More than 250 px of vertical travel is not treated as a horizontal swipe.
			if (Math.abs(e1.getY() - e2.getY()) > 250) {
				return false;
				
			}
			// A leftward swipe of over 100 px at over 200 px/s moves forward. From the last item
			// of the last page it only toasts; past a page's end it wraps to position 0 of the
			// next page.
			if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) {
				// left
				if(app.getStatus()==3||app.getStatus()==4){
					if(currPage==pageCount&&position==app.createCurrPageData(currPage).size()-1){
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					position++;
					if(position>=app.createCurrPageData(currPage).size()){
						position=0;
						currPage++;
					}
				}else{
					if (currPage == pageCount&&position==app.getCacheData(currPage).size()-1)
					{
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					
					position++;
					if(position>=app.getCacheData(currPage).size()){
						position=0;
						currPage++;
					}
				}
				// Visibility is swapped before onChangeBegin so onShowImage draws into the
				// incoming view while the outgoing one slides out.
				if (img1.getVisibility() == View.VISIBLE) {
					img1.setVisibility(View.INVISIBLE);
					img2.setVisibility(View.VISIBLE);
					isNext=true;
					onChangeBegin();
					img1.startAnimation(left_out);
					img2.startAnimation(right_in);
				} else {
					img2.setVisibility(View.INVISIBLE);
					img1.setVisibility(View.VISIBLE);
					isNext=true;
					onChangeBegin();
					img2.startAnimation(left_out);
					img1.startAnimation(right_in);
				}
			} else if (((e2.getX() - e1.getX()) > 100)
					&& Math.abs(velocityX) > 200) {
				// right
				if (position <= 0&&currPage==1) {
					tolMessage(getString(R.string.firstpage));
				} else {
					position--;
					if (position == -1) {
						// 跳到上一页的最后一张
						position = 3;
						currPage--;
					}
					if (img1.getVisibility() == View.VISIBLE) {
						img2.setVisibility(View.VISIBLE);
						img1.setVisibility(View.INVISIBLE);
						isNext=false;
						onChangeBegin();
						img1.startAnimation(out_right);
						img2.startAnimation(in_left);
					} else {
						img1.setVisibility(View.VISIBLE);
						img2.setVisibility(View.INVISIBLE);
						isNext=false;
						onChangeBegin();
						img2.startAnimation(out_right);
						img1.startAnimation(in_left);
					}
				}
			}
		}else{
			tolMessage(getString(R.string.loadmore));
		}
		// Returns false in every case.
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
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
	public void onShowPress(MotionEvent e) {

	}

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
			shareBitmap();
			break;
		case R.id.favorite:
				// Server mode needs the page's list to know the key. The star follows the database
				// result: a failed delete leaves it on and a failed save leaves it off.
				if (app.getStatus() != 4 && app.getStatus() != 3) {
					if (app.getCacheData(currPage) == null) {
						tolMessage(getString(R.string.change_one));
						break;
					}
					if (isfavorite) {
						if(app.getDb().deletePhoto(app.getCacheData(currPage)
								.get(position).fullpic,String.valueOf(3))){
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite=false;
						}else{
							isfavorite=true;
							favorite.setImageResource(android.R.drawable.btn_star_big_on);
						}
					} else {
						if(app.getDb().savePhoto(
								app.getCacheData(currPage).get(position).fullpic,
								3)){
							favorite.setImageResource(android.R.drawable.btn_star_big_on);
							isfavorite=true;
							tolMessage(getText(R.string.favorite_succ).toString());
						}else{
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite=false;
							tolMessage(getText(R.string.favorite_fail).toString());
						}
					}
				} else {
					// Local mode toggles the same way, keyed by the raw item from
					// createCurrPageData.
					if (isfavorite) {
						if(app.getDb().deletePhoto(app.createCurrPageData(currPage)
								.get(position),String.valueOf(3))){
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite=false;
						}else{
							isfavorite=true;
							favorite.setImageResource(android.R.drawable.btn_star_big_on);
						}
					} else {
						if(app.getDb().savePhoto(
								app.createCurrPageData(currPage).get(position),
								3)){
							favorite.setImageResource(android.R.drawable.btn_star_big_on);
							isfavorite=true;
							tolMessage(getText(R.string.favorite_succ).toString());
						}else{
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite=false;
							tolMessage(getText(R.string.favorite_fail).toString());
						}
					}
				}
			break;
			
		case R.id.showmenu:
			// Tapping the handle hides it and reveals the button row.
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dg = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dg = setWallpaperDialog;
			break;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dg = saveToSDCardDialog;
			break;
		}
		return dg;
	}

	// 分享壁纸
	private void shareBitmap() {
		ArrayList<WallpaperBean> list;
		String key ;
		// Sharing is skipped without a message when no share title is set.
		if(!StringUtil.isNotNull(app.getShare_app_title())){
			return ;
		}
		if(app.getStatus()==3||app.getStatus()==4){
			List<String> keys=app.createCurrPageData(currPage);
			if (keys != null&&keys.size()>0&&position<keys.size()) {
				key = keys.get(position);
			} else {
				tolMessage(getString(R.string.change_one));
				return;
			}
		}else{
			list=app.getCacheData(currPage);
			if (list != null&&position<list.size()) {
				key = list.get(position).fullpic;
			} else {
				tolMessage(getString(R.string.change_one));
				return;
			}
		}
		
		// Reads only from the local image store and does not download, so an image not yet cached
		// gives a toast.
		Bitmap bitmap = DalvonixTools.readImage(this, key, false);

		if (bitmap == null) {
			tolMessage(getString(R.string.change_one));
			return;
		}
		
		String path = DalvonixTools.writeBitmap2SDCard(bitmap);
		String uri = "file://" + path;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
		share.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
		share.setType("image/png");
		startActivity(share);
	}

	/**
	 * Shows dialog 1, finds the current key in the background, loads it through cacheImage and
	 * applies it. Failures before the set call post handler message 14 and return false, which
	 * onPostExecute reports as a failed set.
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
		protected Boolean doInBackground(Integer... args) {
			String key ;
			ArrayList<WallpaperBean> list ;
			if(app.getStatus()==3||app.getStatus()==4){
				List<String>keys=app.createCurrPageData(currPage);
				if (keys == null||keys.size()<=0||position>=keys.size()) {
					// 后台线程不能直接弹 Toast，交给主线程处理
					handler.sendEmptyMessage(14);
					return false;
				}
				key=keys.get(position);
			}else{
				list=app.getCacheData(currPage);
				if (list == null||list.size()<=0||position>=list.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				key =list.get(position).fullpic;
			}
			
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, key,
					false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					// Resolves to the inherited Context.setWallpaper(Bitmap), not the outer
					// no-argument setWallpaper, because overload resolution matches the Bitmap
					// parameter.
					setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				return true;
			}
		}
	};

	/**
	 * Result codes: 1 storage not mounted, 0 no item or image, 3 write failed, 2 saved;
	 * onPostExecute maps each to an alert or toast.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... args) {
			String e = Environment.getExternalStorageState();
			if (!e.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String key;
			ArrayList<WallpaperBean> list;
			if(app.getStatus()==3||app.getStatus()==4){
				List<String>keys=app.createCurrPageData(currPage);
				if (keys == null||keys.size()<=0||position>=keys.size()) {
					return 0;
				}
				key=keys.get(position);
			}else{
				list=app.getCacheData(currPage);
				if (list == null||position>=list.size()) {
					return 0;
				}
				key =list.get(position).fullpic;
			}
				// Rewrites the key with "s" plus the desired minimum wallpaper width, e.g. "s960"
				// for a width of 960.
				key=StringUtil.reDoUrl(key,"s"+getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, key,false, false);
			if (bitmap == null) {
				return 0;
			}
			if (null == DalvonixTools.writeBitmap2SDCard(bitmap)) {
				return 3;
			}
			bitmap.recycle();
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The field was set by onCreateDialog(2) through showDialog in onPreExecute.
			saveToSDCardDialog.dismiss();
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
				tolMessage(getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
		}

	};

	/**
	 * Runs on an app.tpe worker. It skips pages more than one away and shows the spinner if it is
	 * loading the current slot. After fetching, it posts the bitmap only if that slot is still
	 * current, and recycles it otherwise.
	 */
	private class LoadImageThread implements Runnable {

		private int page, posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			if(Math.abs(page-currPage)>1) return ;
			if (page == currPage && posi == position)
				handler.sendEmptyMessage(6);
			String key = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// The server branch expects the page's list to be cached; callers in this class
				// queue this job only after seeing that list.
				key = app.getCacheData(page).get(posi).fullpic;
				break;
			case 3:
			case 4:
					// Local keys are rewritten with "s240" before fetching.
					key = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi),"s240");
				break;

			}
			if (runThreads.contains(key)) {
				return;
			}
			runThreads.add(key);

			Bitmap localBitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					key, false, false);
			// The key is removed right after the fetch, so a later request can try again when this
			// one returned null.
			runThreads.remove(key);
			if (localBitmap != null) {
				if (page != currPage || position != posi) {
					localBitmap.recycle();// 释放掉内存
				} else {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = posi;
					msg.obj = localBitmap;
					msg.what = 5;
					msg.sendToTarget();
				}
			}
		}
	}

	/**
	 * Fetches a page's item list from app.currURL(page) and stores it in DalvonixApp.cache under
	 * that URL. Then it shows the item at posi from disk, or queues its download. A null or empty
	 * list caches and shows nothing.
	 */
	class LoadImageListThread implements Runnable {
		
		private int page, posi;
		
		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}
		
		@Override
		public void run() {
			if(Math.abs(page-currPage)>1) return ;
			String url = app.currURL(page);
			ArrayList<WallpaperBean> beans = DataCenter.GetImageList(url);
			if (beans != null&&beans.size()>0) {
				DalvonixApp.cache.put(url, beans);// 写入缓存
				// Rechecked because the user may have flung away during the network call.
				if(Math.abs(page-currPage)>1) return ;
				if(posi<beans.size()){
					WallpaperBean bean = beans.get(posi);
					Bitmap localBitmap =DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
					if(localBitmap ==null){
						app.tpe.execute(new LoadImageThread(page,posi));
					}else{
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = localBitmap;
						msg.what = 5;
						msg.sendToTarget();
					}
				}
			}
		}
	}
	

	/**
	 * The slide animations are shared objects, so their listeners run on every fling that uses
	 * them.
	 */
	public void initAnimation() {

		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);

		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);


		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out= AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
		right_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// Fades the menu in at the very first item (page 1, position 0) if it is hidden;
				// otherwise fades a visible menu out.
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
					menus.startAnimation(fade_in);
				}
				else if(menus.getVisibility()==View.VISIBLE){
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
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
					menus.startAnimation(fade_in);
				}
				else if(menus.getVisibility()==View.VISIBLE){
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
		
		// fade_in hides the handle at start and shows the menus at end; fade_out reverses this
		// when it ends.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility()!=View.VISIBLE){
					showmenu.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE){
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
				if(menus.getVisibility()==View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
				
			}
		});
		
	}

	/**
	 * Must run on the main thread; background work reaches it through handler message 14 or
	 * onPostExecute.
	 */
	public void tolMessage(String s) {

		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}
}
