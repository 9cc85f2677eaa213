/*
 * Shows one wallpaper at a time, full screen, and lets the user step between images with
 * horizontal flings, then favorite, save, share or set the shown image as wallpaper. The shown
 * image is identified by the fields currPage and position, which the fling code moves.
 * onChangeBegin then draws the image from the local cache if it can, and posts delayed messages
 * that fetch missing lists or images on app.tpe worker threads. Workers send finished bitmaps back
 * through imageHandler, and onShowImage discards any result whose page and position no longer
 * match the shown image. Which data source is used depends on app.getStatus(): status 3 or 4 reads
 * path lists from createCurrPageData, and every other status reads wallpaper lists from
 * getCacheData.
 */
package com.dalvonix.sportshzwallpapers;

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
import com.dalvonix.sportshzwallpapers.data.DalvonixProp;
import com.dalvonix.sportshzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.sportshzwallpapers.data.DataCenter;
import com.dalvonix.sportshzwallpapers.util.AWLog;
import com.dalvonix.sportshzwallpapers.util.DalvonixTools;
import com.dalvonix.sportshzwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the toolbar buttons and as the gesture listener for both
 * image views. Only onFling in that listener does real work.
 */
public class PhotoActivity extends Activity implements
		AdWhirlInterface,OnClickListener, OnGestureListener {

	/**
	 * Option menu ids. MENU_FIRST + 2 is not used, so the ids skip from MENU_APP to
	 * MENU_PREFERENCES.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Dialog id for the upload prompt, kept apart from ids 1 and 2, which onCreateDialog uses for
	 * the progress dialogs.
	 */
	private static final int UPLOAD_DIALOG = 7;
	
	/**
	 * Star button. Its drawable is kept in step with isfavorite by toggleFavoriteStatus and the
	 * favorite click handler.
	 */
	private ImageView favorite;
	GestureDetector mGestureDetector;
	private DalvonixApp app;

	/**
	 * Whether the shown image is a favorite. The favorite click reads it to decide between
	 * deleting and saving.
	 */
	private boolean isfavorite;
	/**
	 * Index of the shown image within currPage. Together with currPage it identifies the image
	 * that every loader result is checked against before it is drawn.
	 */
	private int position;
	/**
	 * Last page number. Pages count from 1, so the handlers accept only page numbers from 1 to
	 * pageCount.
	 */
	private int pageCount;
	private int currPage;
	/**
	 * Direction of the last fling. willLoadMore uses it to fetch the image in that direction
	 * first.
	 */
	private boolean isNext;

	/**
	 * img1 and img2 take turns as the visible view. A fling hides one, shows the other and
	 * animates both, and onShowImage always draws into whichever one is visible.
	 */
	ImageView img1;
	ImageView img2;
	private ProgressBar loading;

	/**
	 * Progress dialogs built by onCreateDialog and kept here so that the task's onPostExecute can
	 * dismiss them.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
		// On displays no taller than 480 the title bar and status bar are removed.
		// requestWindowFeature must be called before setContentView, or the platform throws.
		if (DalvonixApp.DH <= 480) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.photoview);
		// Order matters here. initData sets currPage and position, initView binds img1 and img2,
		// and only then can onChangeBegin draw the first image.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Runs on the main thread, so workers use it to trigger UI work: code 2 fetches a list or an
	 * image, code 4 shows the spinner, and code 9 shows a "change one" toast.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Requests for page 0, for pages past pageCount, or for pages more than one page
				// away from the shown one are dropped. For example, with currPage 3 a request for
				// page 5 is ignored, because the user has already moved on.
				if(page > 0 && page <= pageCount && Math.abs(page - currPage ) <=1) {
					AWLog.i("willl load list>>>>" + page + ">>>"+ posi);
					// Local lists never need fetching, so only the image is loaded, and only when
					// posi falls inside that page's path list.
					if(app.getStatus() == 3 || app.getStatus() == 4) {
						if(posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					// A server list not yet cached is fetched first by LoadImageListThread, which
					// then loads the image itself. Without the list there is no URL to load.
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
					if(beans == null) {
						AWLog.i("load list");
						app.tpe.execute(new LoadImageListThread(page, posi));
					}else {
						if(posi < beans.size()) {
							AWLog.i("load picture");
							app.tpe.execute(new LoadImageThread(page, posi));
						}
					}
				}
				break;
			case 4:// Loading Start
				loading.setVisibility(View.VISIBLE);
				break;
			case 9:
				tolMessage(getString(
						R.string.change_one));
				break;
			}
		};
	};

	/**
	 *  change the picture action start here
	 */
	void onChangeBegin() {
		// Status 1, 2 or 5 reads from getCacheData and may have to wait for a list, while status 3
		// or 4 reads the local path list. Any other status draws nothing but still prefetches the
		// neighbours.
		switch(app.getStatus()) {
		// lists loaded from the server
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage,position);
			break;
		// lists stored locally
		case 3:
		case 4:
			readCacheForLocal(currPage,position);
			break;
		default:
		}
		willLoadMore(currPage,position);
	}
	

	/**
	 * Queues delayed loads for the images on either side of (page, posi). The code assumes that
	 * page positions run from 0 to 3, so a step past 3 wraps to position 0 of the next page and a
	 * step before 0 wraps to position 3 of the previous page. For example, page 2, posi 3 with
	 * isNext true queues (3,0) after 2000 ms and (2,2) after 3000 ms. The direction of travel is
	 * fetched first; out-of-range pages such as 0 are dropped later by the handler's guard.
	 */
	private void willLoadMore(int page, int posi) {
		int page1;
		int posi1;
		int page2;
		int posi2;
		
		if(posi == 3) {
			page1 = page+1;
			posi1 = 0;
			
			page2 = page;
			posi2 = 2;
			
		}else if(posi == 0) {
			page1 = page;
			posi1 = 1;
			
			page2 = page -1;
			posi2 = 3;
		}else {
			page1 = page;
			posi1 = posi +1;
			
			page2 = page;
			posi2 = posi -1;
		}
		int time1,time2;
		if(isNext) {
			time1 = 2000;
			time2 = 3000;
		}else {
			time1 = 3000;
			time2 = 2000;
		}
		
		Message msg1 = handler.obtainMessage();
		msg1.what = 2;
		msg1.arg1 = page1;
		msg1.arg2 = posi1;
		handler.sendMessageDelayed(msg1, time1);
		
		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = page2;
		msg2.arg2= posi2;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * Draws the locally listed image if it is already on disk. Otherwise it shows the placeholder
	 * background and asks imageHandler to download the image 500 ms later.
	 */
	private void readCacheForLocal(int page,int posi) {
		List<String> data = app.createCurrPageData(page);
		if(posi < data.size()){
			String url=data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this,url);
			onShowImage(page,posi, bitmap == null, bitmap);
			if(bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500L);
			}
		}
		
	}
	/**
	 * With no cached list, an empty view without the placeholder is shown and message 2 fetches
	 * the list. With a list, the same disk check and delayed download as the local case apply.
	 */
	private void readCacheForServer(int page,int posi) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans == null) {
			onShowImage(page,posi,false, null);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500L);
		}else {
			if(posi < beans.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, beans.get(posi).fullpic);
				onShowImage(page,posi, bitmap == null, bitmap);
				if(bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = page;
					msg.arg2 = posi;
					imageHandler.sendMessageDelayed(msg, 500L);
				}
			}
		}
	}
	
	private void initData(){
		Bundle bundle = this.getIntent().getExtras();
		// Reads the launching intent's extras, which must be present: getExtras() returning null
		// would throw here. Missing keys read as 0.
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
	}

	private void initView() {
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		loading = (ProgressBar) findViewById(R.id.process);
		favorite = ((ImageView) findViewById(R.id.favorite));
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);
		// Both image views pass every touch to one detector, so a fling works on whichever view is
		// showing.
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
	 * Code 1 starts a download for an image that is still within one page of the shown one. Code 3
	 * carries a finished bitmap in obj to onShowImage, on the main thread.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				int page = msg.arg1;
				int posi = msg.arg2;
				if(page > 0 && page <= pageCount && Math.abs(page - currPage ) <=1) {
					app.tpe.execute(new LoadImageThread(page, posi));
					break;
				}
				// Out-of-range requests return here without reaching super.handleMessage.
				return;
			case 3:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1,msg.arg2,false, bitmap);
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Downloads one image and hands it to imageHandler only if it is still the shown image.
	 * Otherwise it recycles the bitmap at once to free its memory.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;
		public LoadImageThread(int page,int posi) {
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			AWLog.i("page:"+page+">currpage:"+currPage+">posi:"+posi+">position:"+position);
			if(Math.abs(page - currPage ) <=1){
				String url = "";
				// The spinner is shown only for the image the user is looking at, not for
				// neighbour prefetches.
				if (page==currPage&&posi==position)
					handler.sendEmptyMessage(4);

				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if(bean != null) {
						url = bean.get(posi).fullpic;
					}
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);
					if(posi < urls.size()) {
						url = urls.get(posi);
					}
					break;
				}
				// runUrls marks URLs being downloaded, so a second request for the same URL, for
				// example the delayed neighbour load and the fling load, is skipped instead of
				// downloading twice.
				if (!StringUtil.isNull(url)&&!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
					// If the mark were left behind, later requests for this URL would always be
					// skipped.
					DalvonixApp.runUrls.remove(url);// 不论成功与否都必须删除缓存标记
					if(bitmap != null) {
						if (page == currPage&&PhotoActivity.this.position == posi) {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
							msg.obj = bitmap;
							msg.what = 3;
							msg.sendToTarget();
						}else {
							bitmap.recycle();
						}
					}
				}
				
			}
		}

	}
	

	/**
	 * Fetches a page's wallpaper list from the server and stores it in DalvonixApp.cache under the
	 * page URL from app.currURL. It then shows the requested image from disk or, if the image is
	 * not on disk yet, queues a LoadImageThread for it.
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
			if(Math.abs(page - currPage ) <=1) {
				String url = app.currURL(page);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				// A null or empty result is not cached, so a later request fetches the list again.
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// The page check runs again because the user may have flung away during the
					// network call.
					if(Math.abs(page - currPage ) <=1 && posi < result.size()) {
						DalvonixWallpaper bean = result.get(posi);
						Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic);
						if (bitmap == null) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}else{
							if (page==currPage&&position==posi){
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

	/**
	 * show image
	 * 
	 * @param page
	 * @param posi
	 * @param needShowProgressDialog
	 * @param bitmap
	 */
	private void onShowImage(int page,int posi, boolean needShowProgressDialog,Bitmap bitmap) {
		if (currPage != page || position != posi) {//如果已经不是要显示的图片，直接返回
			if(bitmap != null) bitmap.recycle();
			return ;
		}
		// Draws into the currently visible view, which is why the fling code swaps visibility
		// before calling onChangeBegin.
		ImageView imageView = (img1.getVisibility()==View.VISIBLE?img1:img2);
		if (bitmap != null) {
			loading.setVisibility(View.GONE);
			imageView.setAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			imageView.setImageBitmap(bitmap);
			// Favorite state is refreshed only once a real bitmap is drawn, so the star matches
			// the image on screen.
			toggleFavoriteStatus(page,posi);
		}else{
			imageView.setImageBitmap(null);
		}
		// The imageback background acts as a placeholder while the image is still being
		// downloaded.
		if (needShowProgressDialog) {
			imageView.setBackgroundResource(R.drawable.imageback);
		} else {
			imageView.setBackgroundDrawable(null);
		}
	}

	/**
	 * Sets the star from whether showPhoto finds the URL stored under type 3, the type the
	 * favorite button saves with. For server lists it also records the view under type 4 and
	 * writes a ViewPicture log entry. With no cached list it returns and leaves the star
	 * unchanged.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);
				app.getDb().saveOperationLog("ViewPicture",
						beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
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
		if (locadata != null&&locadata.size()>0) {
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
		// For server statuses, a fling before the current page's list has arrived only shows the
		// "load more" toast, because the list size needed for paging is unknown.
		if (app.getStatus()!=4
				&& app.getStatus()!=3 
				&& (app.getCacheData(currPage)==null)) {
			tolMessage(getString(R.string.loadmore));
		} else {
			// Flings that travel more than 250 px vertically are ignored. Otherwise, at least 100
			// px of horizontal travel at more than 200 px/s is needed. Leftward travel (e1.x >
			// e2.x) moves forward, and rightward travel moves back.
			if (Math.abs((e1.getY() - e2.getY())) > 250)
				return false;
			else if ((e1.getX() - e2.getX()) > 100
					&& Math.abs(velocityX) > 200) {
				if (app.getStatus()==4
						|| app.getStatus()==3 ) {
					// Forward stops on the last item of the last page. Otherwise position advances
					// and wraps to 0 of the next page once it reaches the real list size. For
					// example, on a 4-item page position 3 becomes page + 1, position 0.
					if (currPage == pageCount
							&& position == app.createCurrPageData(currPage)
									.size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					position++;
					if (position >= app.createCurrPageData(currPage).size()) {
						position = 0;
						currPage=currPage+1;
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
						currPage=currPage+1;
					}
				}
				// The incoming view is made visible before onChangeBegin, so the new image lands
				// in it while the outgoing view animates away.
				if(img1.getVisibility() == View.VISIBLE){
					img1.setVisibility(View.INVISIBLE);
					img2.setVisibility(View.VISIBLE);
					isNext = true;
					onChangeBegin();//换图
					img1.startAnimation(left_out);
					img2.startAnimation(right_in);
				}else{
					img2.setVisibility(View.INVISIBLE);
					img1.setVisibility(View.VISIBLE);
					isNext = true;
					onChangeBegin();//换图
					img2.startAnimation(left_out);
					img1.startAnimation(right_in);
				}

			} else if ((e2.getX() - e1.getX()) > 100
					&& Math.abs(velocityX) > 200) {
				// Back stops at position 0 of page 1. Otherwise position steps back, and from 0 it
				// wraps to position 3 of the previous page, whatever that page's real size is.
				if (position <= 0&&currPage==1) {
					tolMessage(getString(R.string.firstpage));
					return false;
				} else {
					position--;
					if(position == -1){
						position= 3;
						currPage--;
					}
					if(img1.getVisibility() == View.VISIBLE){
						img2.setVisibility(View.VISIBLE);
						img1.setVisibility(View.INVISIBLE);
						isNext = false;
						onChangeBegin();//换图
						img1.startAnimation(out_right);
						img2.startAnimation(in_left);
					}else{
						img1.setVisibility(View.VISIBLE);
						img2.setVisibility(View.INVISIBLE);
						isNext = false;
						onChangeBegin();//换图
						img2.startAnimation(out_right);
						img1.startAnimation(in_left);
					}
				}
			}
		}
		return false;
	}

	public void onClick(View v) {
		Intent i = null;
		switch (v.getId()) {
		case R.id.info:
			i = new Intent(this, FeedBack.class);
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

			// Resolves the shown image's URL. With status 1, 2 or 5 and no cached list, it shows a
			// toast and stops before touching favorites.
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
				url = app.createCurrPageData(currPage).get( position );
				break;
			}
			// When deleting fails, the item stays marked as a favorite. When saving fails, it
			// stays unmarked. Either way a log entry is written.
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog(
						"UnFavPicture", url);
			} else {
				if (app.getDb().savePhoto(url,
						3)) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					tolMessage(getText(R.string.favorite_succ)
							.toString());
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					tolMessage(getText(R.string.favorite_fail)
							.toString());
				}
				app.getDb().saveOperationLog(
						"FavPicture", url);
			}

			break;
		default:
			break;
		}
	}

	private void setWallpaper() {
		SetWallpaperTask setWallpaperTask = new SetWallpaperTask();
		setWallpaperTask.execute(0);
	}

	/**
	 * Dialogs are created once per id by the legacy managed-dialog API. Id 1 belongs to
	 * SetWallpaperTask, id 2 to SaveToSdCardTask, and UPLOAD_DIALOG to the upload menu item.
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
			saveToSDCardDialog
					.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		case UPLOAD_DIALOG:
			// Confirming opens UploadActivity. Cancel only closes the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			dialog = builder.setTitle(
					R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it=new Intent(PhotoActivity.this,UploadActivity.class);
									startActivity(it);
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Saves the shown image to external storage and the media store, off the main thread.
	 * doInBackground returns 1 when storage is not mounted, 0 when there is no image, and 2 on
	 * success, and onPostExecute turns each into a message.
	 */
	class SaveToSdCardTask extends
			AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState()
					.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url = "";			

			if (app.getStatus() != 3 && app.getStatus() != 4) {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
				if (beans != null&&position < beans.size()) {
					url = beans.get(position).fullpic;
				}else{
					return 0;
				}
			} else {
				List<String> data = app.createCurrPageData(currPage);
				if(data != null && data.size() >0 && position < data.size()){
					url = data.get(position);
				}else{
					return 0;
				}
			}
			if(StringUtil.isNull(url)){
				return 0;
			}
			// The URL is rewritten with "s" followed by the desired wallpaper width, for example
			// "s960" for a width of 960. The bitmap saved is therefore the one fetched from that
			// rewritten URL.
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap == null) {
				return 0;
			}
			saveImageAndThumbnails(bitmap);
			// The bitmap is recycled right after writing, so it must not be used after
			// saveImageAndThumbnails.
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
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
					.setIcon(R.drawable.sdcard)
					.setTitle(R.string.check_sdcard).setPositiveButton(
						R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			case 0:
				tolMessage(getString(
						R.string.change_one));
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Sets the shown image as the device wallpaper in the background and reports the outcome in a
	 * toast. It resolves the URL the same way as SaveToSdCardTask.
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
			boolean b = false;
			String url = "";
			if (app.getStatus() != 3 && app.getStatus() != 4) {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
				if (beans != null&&position < beans.size()) {
					url = beans.get(position).fullpic;
				}else{
					// Toasts cannot be shown from this worker thread, so message 9 asks the
					// main-thread handler to show the "change one" toast.
					handler.sendEmptyMessage(9);
					return false;
				}
			} else {
				List<String> data = app.createCurrPageData(currPage);
				if(data != null && data.size() >0 && position < data.size()){
					url = data.get(position);
				}else{
					handler.sendEmptyMessage(9);
					return false;
				}
			}
			// An empty URL fails without message 9, so only the generic failure toast from
			// onPostExecute appears.
			if(StringUtil.isNull(url)){
				return false;
			}
			url = StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap == null) {
				handler.sendEmptyMessage(9);
				return false;
			}
			try {
				// Any exception from setting the wallpaper or from logging is caught and logged,
				// and the result stays false. The finally block recycles the bitmap on every path.
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				b = true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			} finally {
				bitmap.recycle();
			}

			return b;
		}

	}

	/**
	 * Shares the shown image only if it is already on disk. It writes a copy to external storage
	 * and sends it as a file URI, with the subject and text from the app properties. If those
	 * properties are null, it returns without any message.
	 */
	private void shareBitmap() {
		DalvonixProp prop = app.getProp();
		if (prop == null)
			return;
		String url = "";
		if (app.getStatus()==3
				|| app.getStatus()==4) {
			List<String> data = app.createCurrPageData(currPage);
			if(data != null && data.size() >0 && position < data.size()){
				url = data.get(position);
			}else{
				tolMessage(getString(
						R.string.change_one));
				return;
			}
		} else {
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
			if (beans != null&&position < beans.size()) {
				url = beans.get(position).fullpic;
			}else{
				tolMessage(getString(
						R.string.change_one));
				return;
			}
		}
		Bitmap bitmap = DalvonixTools.readImage(this, url);
		if(bitmap == null) {
			tolMessage(getString(
					R.string.change_one));
		}else{
			String path = com.dalvonix.sportshzwallpapers.util.DalvonixTools
					.writeBitmap2SDCard(bitmap);
			String a_url = "file://" + path;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT, prop
					.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(a_url));
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
	}

	/**
	 * save image to gallery and create thumbnails in gallery
	 * 
	 * @param bm
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		// Writes the bitmap through writeBitmap2SDCard, then adds a MediaStore row for that file
		// so that gallery apps list it. The bucket id is derived from the path's hashCode.
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, file.getName());
		values.put(Images.Media.BUCKET_ID, path.hashCode());
		values.put(Images.Media.BUCKET_DISPLAY_NAME, file.getName());
		values.put("mime_type", "image/jpeg");
		values.put(Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put(Images.Media.DATA, file.getAbsolutePath());
		Uri url = this.getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		url.toString();
	}

	/**
	 * Returning true here makes the touch listener claim the gesture. If it returned false, the
	 * views would not receive the later move and up events, and onFling would never fire.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {
	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Must run before any fling, because onFling starts these animations directly.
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
	/**
	 * Implement AdWhirlInterface
	 */
	public void adWhirlGeneric() {
	}

	private void initAdView() {
		// The ad configuration expires after 5 minutes (1000 × 60 × 5 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		final float DENSITY = getResources().getDisplayMetrics().density;
		// Calculate the dimensions of the ad
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.photoview);
		layout.addView(adWhirlLayout,adWhirlLayoutParams);
		layout.invalidate();
		
	}
	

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
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
				'P');
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it = null;
		switch (item.getItemId()) {
		case MENU_INFO:
			it = new Intent(this, FeedBack.class);
			startActivity(it);
			return true;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			it = new Intent(Intent.ACTION_VIEW, uri);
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
		case MENU_SHARE:
			DalvonixProp prop = app.getProp();
			// The app is shared as plain text only when a share title is configured. Otherwise the
			// item is consumed without doing anything.
			if (prop != null && StringUtil.isNotNull(prop.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop
						.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop
						.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		// Unlike the other items, this one falls through to super after showing the dialog,
		// instead of returning true.
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
