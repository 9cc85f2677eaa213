/*
 * A full-screen viewer that shows one wallpaper at a time, picked by a 1-based page number and a
 * position within that page; flinging left or right moves through the wallpapers. Each fling
 * updates currPage/position, swaps which of two ImageViews is visible and calls onChangeBegin.
 * onChangeBegin shows a stored image or schedules a load, then schedules delayed preloads of the
 * two neighbours. Loads are Runnables submitted to app.tpe, and their results come back through
 * two Handlers keyed by message codes. Any result for a page/position that is no longer current is
 * recycled instead of shown. When app.getStatus() is 3 or 4, paths come from the string list of
 * app.createCurrPageData; otherwise they come from the WallpaperBean lists of app.getCacheData.
 */
package com.dalvonix.lionelmessiwallpapers;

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
import com.dalvonix.lionelmessiwallpapers.data.WallpaperBean;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DalvonixTools;
import com.dalvonix.lionelmessiwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	/**
	 * Index of the shown image inside currPage; every load result is compared against this pair
	 * before it is displayed.
	 */
	private int position;
	/**
	 * 1-based page number: the range checks accept 1..pageCount, and a backward fling stops at
	 * page 1.
	 */
	private int currPage;
	private int pageCount;
	/**
	 * img1 and img2 alternate on each fling; whichever is VISIBLE receives the next image in
	 * onShowImage.
	 */
	ImageView img1;

	ImageView img2;
	/**
	 * Display size read in initData, replaced by 480x800 when either side exceeds 500.
	 */
	private int clientheight;
	private int clientwidth;
	GestureDetector mGestureDetector;
	private DalvonixApp app;
	/** 设置壁纸对话框 */
	ProgressDialog setWallpaperDialog;
	/** 保存到sdcard对话框 */
	ProgressDialog saveToSDCardDialog;
	private ProgressBar loading;
	private ImageView showmenu;
	private LinearLayout menus;
	private ImageButton favorite;
	/**
	 * Mirrors the star button; set by toggleFavoriteStatus and by the favourite click so a click
	 * knows whether to delete or save.
	 */
	private boolean isfavorite;
	/**
	 * URLs currently being fetched by LoadImageThread; a second thread that finds its URL here
	 * does nothing.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * 是否是下一个图片
	 */
	private boolean isNext;
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	private Animation fade_in, fade_out;
	/**
	 * Largest distance in pages from currPage for which list or image loads proceed. For example,
	 * with currPage 3, a request for page 5 (distance 2) is dropped.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * The ad view is sized 320x52 density-independent pixels, rounded to physical pixels. For
	 * example, density 1.5 gives (int)(480.5)=480 by (int)(78.5)=78, anchored bottom-centre of the
	 * photoview layout.
	 */
	public void initAdView() {

		/*
		 * Set the config expire timeout (milliseconds) to see changes to the
		 * ad configuration on the server. The following will set the timeout
		 * to 5 minutes. A low value may negatively impact performance.
		 */
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(PhotoActivity.this,
				getString(R.string.adwhirl_key));

		// We need to convert these values into Density Independent Pixels so
		// they look the same on all phones.
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Convert the width value.
		int smallAdWidth = (int) (320 * DENSITY + 0.5f);
		// Convert the height value.
		int smallAdHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				smallAdWidth, smallAdHeight);

		// Align to the bottom, centered horizontally.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// The root of R.layout.photoview must be a RelativeLayout for this cast and for the
		// addRule calls to apply.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Message code 2 requests a download of (arg1 page, arg2 position) and is dropped if the page
	 * is outside 1..pageCount or too far from currPage. Code 5 carries a finished bitmap to
	 * onShowImage, which still discards it if the user has moved on.
	 */
	Handler imageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
        	switch (msg.what) {
			case 2:
				/* 请求加载Image */
				int page = msg.arg1;
				int posi = msg.arg2;
				if(page<=0||page>pageCount||Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT){
					return;
				}
				app.tpe.execute(new LoadImageThread(page, posi));
				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			default:
				break;
        	}
        	super.handleMessage(msg);
        }
    };
    /**
     * Handles work that must happen on the UI thread. Code 6 shows the spinner, code 14 shows a
     * toast for background code, code 15 preloads a neighbour, and code 16 fetches a page's list.
     */
    Handler handler=new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case 6:
				//开始加载数据
				loading.setVisibility(View.VISIBLE);
				break;
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			case 15://预加载相邻page的list
				int page = msg.arg1;
				int posi = msg.arg2;
				// Re-checked at delivery time because these messages are sent with a delay and
				// currPage may have changed since.
				if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT){
					AWLog.i("willl load more>>>>" + page + ">>>" + posi);
					// Statuses 3 and 4 have a local string list and nothing to fetch, so only the
					// image is queued, and only when posi lies inside that list.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					// For other statuses, a page whose list is not cached gets a list fetch that
					// also loads the image; otherwise only the image is queued.
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					if (beans == null) {
						app.tpe.execute(new LoadImageListThread(page, posi));
					}else if(posi<beans.size()){
						app.tpe.execute(new LoadImageThread(page,posi));
					}
				}
				
				break;
			case 16:
				/* 滑动到下一个page,请求list数据  */
				int page16 = msg.arg1;
				int posi16 = msg.arg2;
				if(page16>0&&page16<=pageCount&&Math.abs(page16-currPage)<=WILL_LOAD_PAGE_COUNT){
					AWLog.i("Load list:" + page16);
					app.tpe.execute(new LoadImageListThread(page16, posi16));
				}
				break;
			default:
				break;
			}
    		
    	}
    	
    };
	/**
	 * Fetches the WallpaperBean list for a page from app.currURL(page) and stores it in
	 * DalvonixApp.cache under that URL. It then tries to read the image at posi with
	 * DalvonixTools.readImage; when that returns null, a LoadImageThread downloads it, otherwise
	 * the bitmap goes to imageHandler as code 5.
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
			// Checked before the fetch and again after it (below), since currPage can move while
			// the list downloads; the list is cached in either case.
			if(Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT)return;
			String url = app.currURL(page);
			ArrayList<WallpaperBean> result = DataCenter
					.GetImageList(url);
			// A null or empty list caches nothing and loads no image.
			if (result != null && result.size() > 0) {
				// 1,缓存数据
				DalvonixApp.cache.put(url, result);
				if(Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT)return;
				// 2.加载当前位置的图片
				if (posi < result.size()) {
					WallpaperBean bean = result.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(
							PhotoActivity.this, bean.fullpic, false);
					if (bitmap == null) {
						app.tpe.execute(new LoadImageThread(page, posi));
					} else {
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

	/**
	 * initData must run before onChangeBegin, which reads currPage/position. initView must run
	 * before any image or click arrives. requestWindowFeature must come before setContentView, or
	 * Android throws.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	/**
	 * Runs at start-up and after every fling, once currPage/position already name the new image.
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

		default:
			break;
		}
		// Neighbour preloads are scheduled even while the current image is still loading.
		willLoadMore(currPage, position);
	}
	/**
	 * 预加载下一张和上一张
	 * @param page
	 * @param posi
	 */
	private void willLoadMore(int page, int posi) {
		// Positions are treated as 0..3 within a page. For example, page 2 position 3 gives next
		// (3,0) and previous (2,2); page 2 position 0 gives next (2,1) and previous (1,3).
		// Out-of-range pages such as 0 are dropped later by handler code 15.
		int nextPage, nextPosi, prevPage, prevPosi;
		if (posi == 3) {
			nextPage = page + 1;
			nextPosi = 0;
			prevPage = page;
			prevPosi = posi - 1;
		} else if (posi == 0) {
			nextPage = page;
			nextPosi = posi + 1;
			prevPage = page - 1;
			prevPosi = 3;
		} else {
			nextPage = page;
			nextPosi = posi + 1;
			prevPage = page;
			prevPosi = posi - 1;
		}
		int time1,time2;
		// Forward: next fires after 2000 ms and previous after 3000 ms; backward reverses this, so
		// the image the user is heading towards loads first.
		if(isNext){
			time1=2000;
			time2=3000;
		}else{
			time1=3000;
			time2=2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = nextPage;
		msg.arg2 = nextPosi;
		handler.sendMessageDelayed(msg,time1);
		
		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = prevPage;
		msg.arg2 = prevPosi;
		handler.sendMessageDelayed(msg,time2);
	}
	/**
	 * 从本地读取数据
	 * @param page
	 * @param posi
	 */
	private void readCacheForLocal(int page,int posi){
		// Items are path strings; a posi beyond the list shows nothing and queues nothing.
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			// 加载当前位置的图片
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools
					.readImage(PhotoActivity.this, url,false);
			// discolor is true only when no bitmap was found, so the placeholder background shows
			// until the code 2 download, sent 500 ms later, delivers the image.
			onShowImage(page,posi, bitmap==null, bitmap);
			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	/**
	 * 读取缓存数据
	 * @param page
	 * @param posi
	 */
	private void readCacheForServer(int page,int posi){
		// No cached list means the page is unknown: the view is cleared without a placeholder, and
		// handler code 16 fetches the list after 500 ms.
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page,posi, false, null);
			/*将加载List数据交给handler处理*/
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else if (posi < beans.size()) {
			// 加载当前位置的图片
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,beans.get(posi).fullpic, false);
			onShowImage(page,posi, bitmap==null, bitmap);
			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
		
	}
	private void initData() {
		// position, pageCount and currPage come from the starting Intent's extras.
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);

		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();

		clientwidth = d.getWidth();
		// For example, 720x1280 becomes 480x800 because a side exceeds 500, while 320x480 is kept.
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
		/** 设置壁纸 */
		findViewById(R.id.wallpaper).setOnClickListener(this);
		/** 保存到sd卡 */
		findViewById(R.id.save).setOnClickListener(this);
		/** 分享 */
		findViewById(R.id.share).setOnClickListener(this);
		/*首先手势识别对象*/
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
	private void onShowImage(int page,int posi,boolean discolor, Bitmap bitmap) {
		if(page!=currPage||posi!=position){
			if(bitmap!=null){
				bitmap.recycle();
			}
			return ;
		}
		ImageView imageView;
		if (img1.getVisibility() == View.VISIBLE) {
			imageView = img1;
		} else {
			imageView = img2;
		}
		if (bitmap != null) {
			loading.setVisibility(View.GONE);
			// 增加动画
			imageView.setAnimation(AnimationUtils.loadAnimation(
					PhotoActivity.this, android.R.anim.fade_in));
			imageView.setImageBitmap(bitmap);
			//判断收藏状态
			toggleFavoriteStatus(page,posi);
		} else {
			imageView.setImageBitmap(null);
		}
		if (discolor) {
			imageView.setBackgroundResource(R.drawable.imageback);
		} else {
			imageView.setBackgroundDrawable(null);
		}

	}
	/**
	 * 更新收藏状态
	 * @param page
	 * @param posi
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		// 1,判断当前图片的状态
		List<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				locadata = app
						.getDb()
						.showPhoto(3,
								beans.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case 3:
		case 4:
			locadata = app
					.getDb()
					.showPhoto(3,
							app.createCurrPageData(page).get(posi));
			break;

		default:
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
	 * 借助OnGestureListener接口实现 如果手势是从右向左滑,表示要看下一篇
	 * 如果手势是从左向右滑，表示要看上一篇
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		if (app.getStatus() == 3
				|| app.getStatus() == 4
				|| app.getCacheData(currPage) != null) {
			if (Math.abs(e1.getY() - e2.getY()) > 250) {

				return false;
			}
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {// 向左滑
				if (app.getStatus() == 3
						|| app.getStatus() == 4) {
					if (currPage == pageCount
							&& position == app.createCurrPageData(currPage)
									.size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					// Advancing past the end of the list wraps to position 0 of the next page. For
					// example, page 2 with 4 items at position 3 becomes page 3 position 0.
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

				// Set before onChangeBegin so willLoadMore orders the preloads for this direction.
				isNext = true;
				if (img1.getVisibility() == View.VISIBLE) {
					// Visibility is swapped before onChangeBegin because onShowImage draws into
					// whichever view is visible at that moment.
					img1.setVisibility(View.INVISIBLE);
					img2.setVisibility(View.VISIBLE);
					onChangeBegin();
					// 图片进入动画
					img1.startAnimation(left_out);
					img2.startAnimation(right_in);
				} else {
					img2.setVisibility(View.INVISIBLE);
					img1.setVisibility(View.VISIBLE);
					onChangeBegin();
					img2.startAnimation(left_out);
					img1.startAnimation(right_in);
				}
			} else if (e2.getX() - e1.getX() > 100
					&& Math.abs(velocityX) > 200) {
				// Going back stops at position 0 (or below) of page 1.
				if (position <= 0 && currPage == 1) {
					tolMessage(getString(R.string.firstpage));
					return false;
				}
				position--;
				// Stepping back from position 0 lands on position 3 of the previous page, matching
				// the four-per-page layout used in willLoadMore.
				if (position == -1) {
					position = 3;
					currPage--;
				}
				isNext = false;
				if (img1.getVisibility() == View.VISIBLE) {
					img2.setVisibility(View.VISIBLE);
					img1.setVisibility(View.INVISIBLE);
					onChangeBegin();
					// 图片进入动画
					img1.startAnimation(out_right);
					img2.startAnimation(in_left);
				} else {
					img1.setVisibility(View.VISIBLE);
					img2.setVisibility(View.INVISIBLE);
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

	/**
	 * The favourite button uses path strings for statuses 3/4 and bean fullpic URLs otherwise, and
	 * saves or deletes each under value 3. A failed delete keeps the star on, and a failed save
	 * keeps it off.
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
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				if (isfavorite) {
					boolean result = app
							.getDb()
							.deletePhoto(
									app.createCurrPageData(currPage).get(
											position),
									String.valueOf(3));
					if (result) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					boolean result = app
							.getDb()
							.savePhoto(
									app.createCurrPageData(currPage).get(
											position),
									3);
					if (result) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			} else {
				// With no cached list there is no path to save or delete, so it only toasts.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.change_one));
					break;
				}
				if (isfavorite) {
					boolean result = app
							.getDb()
							.deletePhoto(
									app.getCacheData(currPage).get(position).fullpic,
									String.valueOf(3));
					if (result) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					boolean result = app
							.getDb()
							.savePhoto(
									app.getCacheData(currPage).get(position).fullpic,
									3);
					if (result) {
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

		// Hides the small menu toggle and reveals the full button row; the fade listeners in
		// initAnimation reverse this.
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 设置壁纸
	 */
	private void setWallpaper() {
		// This no-argument method only starts the task; the task's setWallpaper(bitmap) call
		// resolves to the Activity's inherited Bitmap overload.
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask. The dialogs
	 * are kept in fields so the tasks' onPostExecute can dismiss them; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog
					.setMessage(getString(R.string.setwallpapersing));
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
	 * 分享此wallpaper到其它地方
	 */
	private void shareBitmap() {
		// Runs on the UI thread, and only when StringUtil.isNotNull accepts the share title.
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			Bitmap bitmap = null;
			String path = null;
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0
						&& position < data.size()) {
					path = data.get(position);
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			} else {// 直接读取最大的图片
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && position < data.size()) {
					path = data.get(position).fullpic;
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			}
			// readImage with false reads a stored copy only; when none exists the user gets a
			// toast and nothing is shared.
			bitmap = DalvonixTools.readImage(PhotoActivity.this, path, false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				final String appPicName = DalvonixTools
						.writeBitmap2SDCard(bitmap);
				final String shareUri = "file://" + appPicName;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareUri));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}

	/**
	 * Result codes: 0 means no path or image, 1 means external storage is not mounted, 2 means
	 * saved and 3 means the write failed; onPostExecute turns each into a toast or alert.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Storage is checked first so an unmounted card returns 1 without loading anything.
			boolean sdCardExist = Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED);
			if (!sdCardExist) {
				return 1;
			}
			Bitmap bitmap = null;
			String path = null;
			if (app.getStatus() == 4
					|| app.getStatus() == 3) {
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0
						&& position < data.size()) {
					path = data.get(position);
				} else {
					return 0;
				}
			} else {// 直接读取最大的图片
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && position < data.size()) {
					path = data.get(position).fullpic;
				} else {
					return 0;
				}
			}
			// 按壁纸所需宽度加载图片
			bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					StringUtil.reDoUrl(path,
							"s"
									+ PhotoActivity.this
											.getWallpaperDesiredMinimumWidth()),
					false, false);
			if (bitmap == null) {
				return 0;
			}
			if (DalvonixTools.writeBitmap2SDCard(bitmap) != null) {
				bitmap.recycle();
				return 2;
			} else {
				return 3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog exists here because onPreExecute's showDialog(2) made onCreateDialog fill
			// saveToSDCardDialog.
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

				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
		}

	}

	/**
	 * Returning true makes the detector's onTouchEvent, and so the views' touch listeners, consume
	 * ACTION_DOWN, so the views keep receiving the later events that onFling needs.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * 按住某个条目，不松手时，下面方法被调动
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * 
	 * 滚动
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	/**
	 * 手指按压在屏幕上，下面的方法被调动
	 */
	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * 轻敲一下屏幕，下面方法被调用
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Downloads one image with DalvonixTools.cacheImage and sends it to imageHandler as code 5
	 * only if it is still the current image; otherwise the bitmap is recycled. It shows the
	 * spinner through handler code 6 when the requested image is the current one.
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
			// Drops the load when the user has already moved more than WILL_LOAD_PAGE_COUNT pages
			// away.
			if(Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT)return;
			Bitmap bitmap;
			if (page == PhotoActivity.this.currPage
					&& PhotoActivity.this.position == posi) {
				handler.sendEmptyMessage(6);
			}
			// Stays empty for any status other than the five handled below.
			String url = "";
			switch (PhotoActivity.this.app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// Relies on the page's WallpaperBean list being cached; each submitter for these
				// statuses checks for or has just filled that list.
				url = PhotoActivity.this.app.getCacheData(page).get(posi).fullpic;
				break;
			case 3:
			case 4:
				// Local paths are rewritten with StringUtil.reDoUrl and "s240" before download.
				url = StringUtil
						.reDoUrl(
								PhotoActivity.this.app.createCurrPageData(page)
										.get(posi), "s240");
				break;
			}
			// The same URL is not fetched by two threads at once; the later one returns without
			// showing anything.
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				bitmap = DalvonixTools.cacheImage(
						PhotoActivity.this, url, false, false);
				runThreads.remove(url);
				if (bitmap != null) {
					// Re-checked after the download because the user may have flung to another
					// image while it ran.
					if (page == PhotoActivity.this.currPage
							&& PhotoActivity.this.position == posi) {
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
	}
	/**
	 * Loads the four slide animations used by onFling and the shared fade pair used on the menu
	 * row, and wires their listeners.
	 */
	public void initAnimation() {
		// right_in 从右边进入动画
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		/** push_left_out 左边出去 */
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		/**
		 * 从左边回来动画
		 */
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		/**
		 * 右边出去
		 */
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		/**
		 * 淡进淡出 动画效果
		 */
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// 增加动画事件监听器
		right_in.setAnimationListener(new Animation.AnimationListener() {
			// At the first image (page 1, position 0) a hidden menu fades in; anywhere else a
			// visible menu fades out when the next slide starts.
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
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
		// Same menu rule as right_in, applied when sliding back.
		in_left.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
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
		// On start the small toggle is hidden; on end the menu row is made visible, so the row
		// appears only once the fade finishes.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}
		});
		// When the fade ends the menu row is removed and the small toggle shown again.
		fade_out.setAnimationListener(new Animation.AnimationListener() {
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
	 * Must run on the UI thread; background code reaches it through handler code 14.
	 */
	public void tolMessage(String str) {
		Toast.makeText(PhotoActivity.this, str, Toast.LENGTH_SHORT).show();
	}
	/**
	 * SetWallpaperTask 在后台线程中设置壁纸
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			// Checked because the dialog is cancelable and may already be gone.
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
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
		 * Picks the current path by status and loads the full image with cacheImage. Failures send
		 * code 14 so the toast runs on the UI thread, then return false. An exception from
		 * applying the wallpaper is logged and also returns false.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			String path = null;
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					// 提示须在主线程中显示
					handler.sendEmptyMessage(14);
					return false;
				}
				path = data.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				path = data.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path,
					false, false);
			if (bitmap == null) {// 壁纸加载失败
				handler.sendEmptyMessage(14);
				return false;
			}
			try {
				// Resolves to the Activity's inherited setWallpaper(Bitmap), not the no-argument
				// method of the enclosing class.
				setWallpaper(bitmap);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}
			return true;
		}
	}
}
