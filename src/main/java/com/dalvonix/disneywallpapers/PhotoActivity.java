/*
 * Shows one wallpaper at a time full screen and lets the user fling between neighbouring images,
 * favourite, save, share or set the current one as wallpaper. The pair `currPage`/`position` names
 * the image on screen, and every loader checks against it before touching the views. Images come
 * either from per-page bean lists fetched into `app`'s cache (statuses 1, 2 and 5) or from page
 * URL lists built by `app` (statuses 3 and 4). Work runs on `app.tpe` or in AsyncTasks and reports
 * back through two Handlers, so views are only changed on the main thread. After each change
 * `onChangeBegin` shows the current image and schedules preloading of its two neighbours.
 */
package com.dalvonix.disneywallpapers;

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
import com.dalvonix.disneywallpapers.data.WallpaperBean;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DalvonixTools;
import com.dalvonix.disneywallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 大图活动
 */
public class PhotoActivity extends Activity implements OnClickListener, OnGestureListener {
	
	/**
	 * How many pages away from `currPage` a load may be and still run; with 1, loads for page 5
	 * are dropped while page 3 is current.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1; // 会提前加载的页面数
	
	/** 大图显示 */
	ImageView img1, img2;
	/** 进度条 */
	private ProgressBar loading;
	
	// 保存图片提示框
	ProgressDialog saveToSDCardDialog;
	
	// 设置壁纸提示框
	ProgressDialog setWallpaperDialog;
	
	/**
	 * Holds the action buttons; while it is hidden, `showmenu` is the tap target that brings it
	 * back.
	 */
	private LinearLayout menus;
	/** 最多页数 */
	private int pageCount;
	/** 当前位置 */
	private int position;
	/** 当前页 */
	private int currPage;
	/**
	 * Screen size taken in `initData`, replaced by 480x800 when either side exceeds 500.
	 */
	private int clientwidth, clientheight;
	/**
	 * Whether the current image is a favourite; the favourite button reads it to choose between
	 * delete and save.
	 */
	private boolean isfavorite;
	// 数据类
	private DalvonixApp app;
	// 收藏按钮
	private ImageButton favorite;
	/**
	 * Shown only while `menus` is hidden; tapping it swaps the two.
	 */
	private ImageView showmenu;
	/** 正在加载的图片地址 */
	private Vector<String> runThreads = new Vector<String>();
	/** 滑动监听 */
	GestureDetector mGestureDetector;
	// 动画效果
	private Animation fade_in, fade_out;
	/**
	 * Slide animations for the outgoing and incoming `ImageView` on forward
	 * (`left_out`/`right_in`) and backward (`out_right`/`in_left`) flings.
	 */
	private Animation left_out, right_in, out_right, in_left;
	/**
	 * Set by `onFling` before `onChangeBegin`; `willLoadMore` uses it to preload the neighbour in
	 * the direction of travel first.
	 */
	private boolean isNext; // 是否是下一页

	/**
	 * Window features must be requested before `setContentView`, and `onChangeBegin` runs last
	 * because it needs the extras from `initData`, the views from `initView` and the loaded
	 * animations.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// 初始化数据
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	
	/** 开始响应动作 */
	void onChangeBegin() {
		// 从缓存中读出图片
		switch (app.getStatus()) {
		// Statuses 1, 2 and 5 go through the per-page bean cache, while 3 and 4 go through
		// `createCurrPageData`; any other status only schedules preloads.
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position); // 从缓存中读图
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage, position); // 从缓存中读图
			break;
		}
		// Neighbours are scheduled even when the current image was found in cache, so the next
		// fling can be served from cache.
		willLoadMore(currPage, position);
	}
	
	/**
	 * Works out the previous and next image around (page, posi), with index 3 as the last slot of
	 * a page. For example, posi 3 on page 2 gives next (3,0) and prev (2,2), while posi 0 on page
	 * 2 gives next (2,1) and prev (1,3). A previous page of 0 is dropped later by the range check
	 * in `handler`.
	 */
	private void willLoadMore(int page, int posi) {
		int nextPage = page, nextPosi = posi;
		int prevPage = page, prevPosi = posi;
		if(posi == 3) {
			nextPage++; nextPosi = 0;
			prevPosi = posi - 1;
		} else if(posi == 0) {
			nextPosi++;
			prevPage--; prevPosi = 3;
		} else {
			prevPosi = posi - 1;
			nextPosi = posi + 1;
		}
		
		int time1, time2;
		// Going forward, the next image is requested after 2 s and the previous one after 3 s;
		// going back, the order is reversed.
		if(isNext) { time1 = 2000; time2 = 3000; }
		else { time1 = 3000; time2 = 2000; }
		
		// 预加载下一页
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = nextPage;
		msg.arg2 = nextPosi;
		handler.sendMessageDelayed(msg, time1);
		// 预加载上一页
		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = prevPage;
		msg.arg2 = prevPosi;
		handler.sendMessageDelayed(msg, time2);
	}
	
	/**
	 * The image is shown at once if it is already readable; otherwise the blank view gets a
	 * placeholder background and a download is queued via `imageHandler` after 500 ms. A `posi`
	 * past the end of the list does nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		// 从缓存中读图
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, bitmap == null, bitmap);
			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500L);
			}
		}
	}
	
	/**
	 * If the bean list for the page is not cached yet, the view is cleared and message 16 fetches
	 * the list half a second later. Once the list arrives, `LoadImageListThread` delivers the
	 * image.
	 */
	private void readCacheForServer(int page, int posi) {
		// 从缓冲中取出某页的数据
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			// 读取不到相应的bean，请求之
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500L); // 从服务器中读取信息
		} else if (posi < beans.size()) {
			Bitmap bitmap = DalvonixTools.readImage(this,
					beans.get(posi).fullpic, false);
			onShowImage(page, posi, bitmap == null, bitmap);
			if (bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500L);
			}
		}
	}
	
	/** 显示广告 */
	public void initAdView() {
		// The ad config is kept for five minutes (1000 ms * 60 * 5).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// 根据密度，换算成合适实际像素的尺寸
		final float scale = getResources().getDisplayMetrics().density;
		// Converts 320x52 dp to pixels, rounding by adding 0.5 before truncation; at density 1.5
		// this gives 480x78.
		int width = (int) (320 * scale + 0.5f);
		int height = (int) (52 * scale + 0.5f);
		// 设定广告条的宽高
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				width, height);
		// 将广告条加入到布局中
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adParams);
		layout.invalidate();
	}
	
	/** 初始化数据 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// 初始位置
		position = bundle.getInt("position");
		// 所属分类页数
		pageCount = bundle.getInt("pageCount");
		// 第xx页
		currPage = bundle.getInt("currPage");
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		// 高度
		clientheight = d.getHeight();
		// 宽度
		clientwidth = d.getWidth();
		// Either dimension over 500 replaces both with fixed 480x800; for example, 720x1280
		// becomes 480x800.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
	}
	
	/** 初始化视图 */
	private void initView() {
		// 大图
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		// 加载进度条
		loading = (ProgressBar) findViewById(R.id.process);
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		menus = (LinearLayout) findViewById(R.id.menus);
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		
		// 滑动监听
		mGestureDetector = new GestureDetector(this);
		// Both image views feed the same detector, so flings work on whichever one is currently
		// visible.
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
	
	/** 显示图片 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		// Only the image still on screen is drawn, and it goes into whichever view is visible. A
		// bitmap for an image the user has already flung past is recycled instead, which frees its
		// memory right away.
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
			
			// `discolor` is true when a download is pending, so the empty view shows the
			// placeholder background until the bitmap arrives.
			if (discolor) {
				imageView.setBackgroundResource(R.drawable.imageback);
			} else {
				imageView.setBackgroundDrawable(null);
			}
		} else {
			// 释放内存
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * 切换收藏状态
	 * 
	 * @param page
	 *            页数
	 * @param posi
	 *            位置
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		// For cached-bean statuses, the URL is first passed to `savePhoto` with type 4, then
		// type-3 records are queried. If the page list is not cached, the method returns early and
		// the star keeps its old state. The star is lit when the query returns at least one row.
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> onlineList = app.getCacheData(page);
			if(onlineList != null) {
				app.getDb().savePhoto(onlineList.get(posi).fullpic, 4);
				locadata = app.getDb().showPhoto(3, onlineList.get(posi).fullpic);
			}
			else return;
			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
			break;
		}
		if(locadata != null && locadata.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	
	/**
	 * The gesture is ignored if the vertical travel exceeds 250 px. A page turn needs more than
	 * 100 px of horizontal travel and a speed above 200 px/s. For example, dragging from x=400 to
	 * x=250 at 600 px/s moves forward. The method always returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		if (app.getStatus() != 4 && app.getStatus() != 3 && app.getCacheData(currPage)==null) {
			tolMessage(getString(R.string.loadmore));
		} else if (Math.abs(e1.getY() - e2.getY()) > 250) {
			// 滑动的距离太大了
		} else { // 切换图片
			if(e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) { // right to left。下一张
				if(app.getStatus() != 4 && app.getStatus() != 3) {
					// Forward motion stops at the last item of page `pageCount`; otherwise
					// `position` wraps to 0 on the next page when it passes the end of the current
					// list.
					if(currPage == pageCount &&  position == app.getCacheData(currPage).size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					} else {
						position = position + 1;
						if(position >= app.getCacheData(currPage).size()){
							position = 0;
							currPage = currPage + 1;
						}
					}
				} else {
					if(currPage == pageCount &&  position == app.createCurrPageData(currPage).size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					} else {
						position = position + 1;
						if(position >= app.createCurrPageData(currPage).size()){
							position = 0;
							currPage = currPage + 1;
						}
					}
				}
				// Visibility is swapped before `onChangeBegin`, because `onShowImage` draws into
				// the view that is visible, which must be the incoming one.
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
				
			} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) { // left to right，上一张
				// Going back from position 0 on page 1 is refused; from position 0 on a later
				// page, it lands on slot 3 of the previous page.
				if(position <= 0 && currPage == 1) {
					tolMessage(getString(R.string.firstpage));
				} else {
					position = position - 1;
					if (position == -1) {
						position = 3;
						currPage = currPage - 1;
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
				
			} else { // 斜滑
				// 这里既不翻页了，也不返回
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:// 设为壁纸
			setWallpaper();
			break;
		case R.id.save:// 保存
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.favorite:// 收藏操作
			// For statuses 3 and 4, the key is the page URL; otherwise it is the bean's `fullpic`.
			// In both cases the star and `isfavorite` follow what the database call returned, not
			// what was requested.
			if (app.getStatus() == 4 || app.getStatus() == 3) {
				if (isfavorite) {
					if (app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position), String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(app.createCurrPageData(currPage).get(position), 3)) {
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
				// A favourite cannot be toggled before the page list has loaded, since there is no
				// URL to store yet.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if (isfavorite) {
					if (app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic, String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else { // 没删除成功
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic, 3)) {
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
		case R.id.showmenu: // 显示菜单选项
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	// 设置壁纸
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}
	
	/**
	 * Ids 1 and 2 match the `showDialog` calls in `SetWallpaperTask` and `SaveToSdCardTask`, and
	 * the dialogs are kept in fields so the tasks can dismiss them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1: // 设置壁纸提示框
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case 2:// 保存图片
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		}
		return dialog;
	}
	
	/** 分享图片 */
	private void shareBitmap() {
		// Nothing happens unless `StringUtil.isNotNull` accepts the configured share title.
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			Bitmap bitmap = null;
			String url = null;
			switch (app.getStatus()) {
			case 3:
			case 4:
				List<String> urls = app.createCurrPageData(currPage);
				if (urls == null || urls.size() <= 0|| position >= urls.size()) {
					tolMessage(getString(R.string.change_one));
					return ;
				}
				url = urls.get(position);
				break;
			default:
				ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
				if (beans == null || position >= beans.size()) {
					tolMessage(getString(R.string.change_one));
					return ;
				}
				url = beans.get(position).fullpic;
				break;
			}
			
			bitmap = DalvonixTools.readImage(this, url, false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + path;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT,app.getShare_app_description());
				Uri uri = Uri.parse(url);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/png");
				startActivity(intent);
			}

		}
		
	}
	
	/**
	 * Returning true on the down event lets the image view keep receiving the rest of the gesture;
	 * without it `onFling` would never be called.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		/** true 处理 */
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
	
	/** 初始化动画 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);// 下一个进入
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);// 上一个离开
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);// 上一个进入
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);// 下一个离开
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Runs when a forward slide starts.
		right_in.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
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
		// Runs when a backward slide starts, with the same menu logic as the forward slide.
		in_left.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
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
		// While fading in, `showmenu` disappears at the start and `menus` becomes visible at the
		// end, so only one of the two is on screen.
		fade_in.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}
		});
		// After fading out, `menus` is removed and `showmenu` returns so the user can bring the
		// buttons back.
		fade_out.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
		
	}
	
	/**
	 * Runs on the main thread, so workers post results here. Message 5 shows a finished bitmap,
	 * and `onShowImage` recycles it if the user has moved on. Message 2 queues a download when the
	 * page lies in 1..`pageCount` and is within `WILL_LOAD_PAGE_COUNT` of `currPage`.
	 */
	Handler imageHandler = new Handler() {
		// 信息处理
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5: {
				// 图片已下载好，显示出来
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			}
			case 2: { // 将搜索图片加入队列
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					LoadImageThread loadImageTask = new LoadImageThread(page, posi);
					app.tpe.execute(loadImageTask);
				}
				break;
			}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Also runs on the main thread. 14 shows the "change one" toast, 6 shows the spinner, 15
	 * preloads one neighbour, and 16 fetches a page's bean list. Preload and list requests for
	 * pages out of range or too far from `currPage` are dropped.
	 */
	Handler handler = new Handler() {
		// 信息处理
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 14: // 无法加载该图时提醒信息
				tolMessage(getString(R.string.change_one));
				break;
			case 6:// 显示进度条
				loading.setVisibility(View.VISIBLE);
				break;
			case 15: // 将搜索图片加入队列
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("willl load more>>>>" + page + ">>>" + posi);
					// For statuses 3 and 4, the URL list is always available, so the image is
					// fetched directly when `posi` is within it.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					// 如果是网络图片，那么看看本页是否已经读过了
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					// For a page with no cached list, the list is fetched first, and that task
					// then fetches the image at `posi`.
					if(beans == null) { // 此页无数据
						LoadImageListThread loadImageListTask = new LoadImageListThread(page, posi);
						app.tpe.execute(loadImageListTask);
					} else { // 读取图片地址，再下载图片
						if(posi < beans.size()) {
							LoadImageThread loadImageTask = new LoadImageThread(page, posi);
							app.tpe.execute(loadImageTask);
						}
					}
				}
				break;
			case 16: // 加载图片列表
				page = msg.arg1;
				posi = msg.arg2;
				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("Load list:" + page);
					LoadImageListThread loadImageListTask = new LoadImageListThread(page,posi);
					app.tpe.execute(loadImageListTask);
				}
				break;
			}
		}
	};
	/** 设置壁纸 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result) { // 提示设置成功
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
			// 初始化数据
			String url = null;
			if (app.getStatus() == 4 || app.getStatus() == 3){
				List<String> urls = app.createCurrPageData(currPage);
				if (urls == null || urls.size() <= 0 || position >= urls.size()) {
					// 提示需在主线程显示
					handler.sendEmptyMessage(14);
					return false;
				}
				url = urls.get(position);
			} else {
				ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
				if (beans == null || beans.size() <= 0 || position >= beans.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				url = beans.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools
					.cacheImage(PhotoActivity.this, url, false, false);
			if (bitmap == null) {
				// 显示提示层
				handler.sendEmptyMessage(14);
				return false;
			}
			try {
				// With a Bitmap argument this resolves to the inherited
				// `Context.setWallpaper(Bitmap)`, not the activity's no-argument `setWallpaper`,
				// and any exception counts as failure.
				setWallpaper(bitmap);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}
			
			return true;
		}
	}
	
	/** 装载图片 **/
	private class LoadImageThread implements Runnable {
		private int posi, page;
		
		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}
		
		@Override
		public void run() {
			// The distance is checked again at run time, since `currPage` may have moved while the
			// task waited in the pool.
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				// 当前图片显示进度圈
				if (page == currPage && posi == position) {
					handler.sendEmptyMessage(6);
				}
				
				// 初始化数据
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					url = app.getCacheData(page).get(posi).fullpic;
					break;
				case 3:
				case 4:
					url = app.createCurrPageData(page).get(posi);
					// For statuses 3 and 4, the URL is passed through `StringUtil.reDoUrl` with
					// "s240" before download.
					url = StringUtil.reDoUrl(url, "s240");
					break;
				}
				// `runThreads` holds URLs currently downloading, so a second request for the same
				// URL is skipped rather than fetched twice.
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url, false, false);
					runThreads.remove(url);
					if (bitmap != null) {
						// The current image may have changed during the download; a stale bitmap
						// is recycled instead of posted.
						if (page == currPage && position == posi) {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
							msg.obj = bitmap;
							msg.what = 5; // 网络图片要显示
							msg.sendToTarget();
						} else {
							// 释放内存
							bitmap.recycle();
						}
					}
				}
			}
		}
		
	}
	
	/** 装载图片列表 **/
	class LoadImageListThread implements Runnable {
		private int page, posi;
		
		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}
		
		@Override
		public void run() {
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				// 初始化地址
				String url = app.currURL(page);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// The user may have flung further during the network call, so the distance is
					// checked again before following up with the image.
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
						if (posi < result.size()) {
							WallpaperBean bean = result.get(posi);
							
							Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
							if (bitmap == null) {
								LoadImageThread loadImageTask = new LoadImageThread(page, posi);
								app.tpe.execute(loadImageTask);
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
		}
		
	}
	
	/** 保存图片 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			String url = null;
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			} else {
				switch (app.getStatus()) {
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(currPage);
					if (urls == null || urls.size() <= 0 || position >= urls.size()) {
						return 0;
					}
					url = urls.get(position);
					break;
				default:
					ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
					if (beans != null && position < beans.size()) {
						// 有，就取出来
						url = beans.get(position).fullpic;
					} else {
						// 还没有，无法保存
						return 0;
					}
					break;
				}
				// The URL is rewritten with "s" plus the desired wallpaper width, for example
				// "s960" when that width is 960.
				url = StringUtil.reDoUrl(url, "s"
						+ getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						url, false, false);
				if (bitmap == null) {
					return 0;
				} else {
					String path = DalvonixTools.writeBitmap2SDCard(bitmap);
					if (path != null) {
						bitmap.recycle();
						return 2;
					} else
						return 3;
				}
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// `onPreExecute` showed dialog 2, which makes `onCreateDialog` set this field before
			// the task finishes.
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
				tolMessage(getString(R.string.save_success) + " "+ DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
		}
		
	}
	
	/** 显示提示消息 */
	public void tolMessage(String message) {
		// Uses the short toast duration; the method is called from main-thread code, including the
		// Handlers that relay worker errors.
		Toast.makeText(PhotoActivity.this, message, Toast.LENGTH_SHORT).show();
	}
	
}
