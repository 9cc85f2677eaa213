/*
 * Shows one wallpaper at a time full screen and lets the user swipe through paged image lists,
 * with a menu to set the image as wallpaper, save it, share it or toggle it as a favorite. The
 * shared state is the pair currPage and position: every change goes through onChangeBegin, which
 * shows the image from the local cache or queues a download, then schedules the neighbours for
 * prefetch. Background runnables on app.tpe and AsyncTasks hand results back through the two
 * main-thread handlers. onShowImage drops any result whose page and position no longer match the
 * current pair. app.getStatus() decides whether items come from cached WallpaperBean lists
 * (statuses 1, 2, 5) or from string lists built by createCurrPageData (statuses 3, 4).
 */
package com.dalvonix.lilwaynewallpapers;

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
import com.dalvonix.lilwaynewallpapers.data.WallpaperBean;
import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.DalvonixTools;
import com.dalvonix.lilwaynewallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Two ImageViews take turns: the one that becomes visible on a swipe receives the new image while
 * the other animates out. Touches on either view feed one GestureDetector, whose callbacks are
 * implemented here.
 */
public class PhotoActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/** 位置 */
	private int position;
	/** 当前的page */
	private int currPage;
	/** 分页的数量 */
	private int pageCount;
	/** 客户端的宽度 */
	private int clientwidth;
	/** 客户端的高度 */
	private int clientheight;

	ImageView img1;
	ImageView img2;
	private ImageView showmenu;
	private ProgressBar loading;
	private ImageButton favorite;

	private boolean isfavorite;
	private DalvonixApp app;
	GestureDetector mGestureDetector;
	private LinearLayout menus;
	/** 右边进来的动画 */
	private Animation right_in;
	/** 左边出去的动画 */
	private Animation left_out;
	/** 左边进来的动画 */
	private Animation in_left;
	/** 右边出去的动画 */
	private Animation out_right;

	/** 显示菜单的动作 */
	private Animation fade_in;
	/** 隐藏菜单的动作 */
	private Animation fade_out;
	/**
	 * Set on each swipe before onChangeBegin so that willLoadMore prefetches the image in the
	 * swipe direction first.
	 */
	private boolean isNext;

	/** 存放正在运行的线程的url地址 */
	private Vector<String> runThreads = new Vector<String>();

	/**
	 * The window flags and setContentView must come before initView and initAdView, which look up
	 * views in the inflated layout. onChangeBegin runs last because it needs the data, the views
	 * and the app status.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();

		// 全屏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);

		initData();
		initView();

		initAdView();

		initAnimation();

		onChangeBegin();
	}

	/**
	 * 当图片有变化的时候被显示
	 */
	void onChangeBegin() {
		// Statuses 1, 2 and 5 read WallpaperBean lists from the server cache; statuses 3 and 4
		// read string lists. Any other status shows nothing but still schedules prefetch.
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:// 从服务器上加载，且有缓存的数据
			readCacheForServer(currPage, position);
			break;
		case 3:
		case 4:// 显示本地数据 表示位收藏和下载
			readCacheForLocal(currPage, position);
			break;
		default:
			break;
		}

		// Prefetch is scheduled on every change, even when the current image was found locally.
		willLoadMore(currPage, position);
	}

	/**
	 * 将要加载更多
	 * 
	 * @param page
	 * @param posi
	 */
	private void willLoadMore(int page, int posi) {
		// The code treats a page as positions 0 to 3. For example, page 2, position 3 gives next
		// (3, 0) and previous (2, 2); page 2, position 0 gives next (2, 1) and previous (1, 3).
		// Out-of-range pages such as 0 are filtered later by the message-15 handler.
		int nextpage, nextPosi;
		int prevPage, prevPosi;
		if (posi == 3) {
			nextpage = page + 1;
			nextPosi = 0;
			prevPage = page;
			prevPosi = posi - 1;
		} else if (posi == 0) {
			nextpage = page;
			nextPosi = posi + 1;
			prevPage = page - 1;
			prevPosi = 3;
		} else {
			nextpage = page;
			nextPosi = posi + 1;
			prevPage = page;
			prevPosi = posi - 1;
		}

		// The neighbour in the direction of travel is fetched after 2 s and the other after 3 s.
		// The delay also lets fast swipes move currPage, so the handler's distance check drops
		// prefetches that are no longer near.
		int time1 = 2000;
		int time2 = 3000;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = nextpage;
		msg.arg2 = nextPosi;
		handler.sendMessageDelayed(msg, time1);

		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = prevPage;
		msg.arg2 = prevPosi;
		handler.sendMessageDelayed(msg, time2);
	}

	/**
	 * Looks only in the local image cache (readImage with false). On a miss it shows a placeholder
	 * background and asks imageHandler to download after 500 ms. A position past the end of the
	 * list does nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> mydata = app.createCurrPageData(page);
		if (posi < mydata.size()) {
			String url = mydata.get(posi);

			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, bitmap == null, bitmap);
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
	 * When the page's bean list is not cached yet, the view is cleared without a placeholder and
	 * message 16 asks for the list after 500 ms. The list loader then shows or downloads the
	 * image.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> data = app.getCacheData(page);
		if (data == null) {
			onShowImage(page, posi, false, null);

			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);

		} else {
			if (posi < data.size()) {
				WallpaperBean bean = data.get(posi);
				Bitmap bitmap = DalvonixTools.readImage(this, bean.fullpic,
						false);
				onShowImage(page, posi, bitmap == null, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = page;
					msg.arg2 = posi;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}
		}

	}

	/**
	 * Adds a banner of 320 by 52 dp at the bottom centre of the root layout, converted to pixels
	 * with rounding. For example, at density 1.5 it is (int)(480.5) = 480 by (int)(78.5) = 78
	 * pixels.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(300000L);
		AdWhirlTargeting.setTestMode(false);

		final AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// Dip scale the view
		final float DENSITY = getResources().getDisplayMetrics().density;

		final int p1 = (int) (320 * DENSITY + 0.5f);
		final int p2 = (int) (52 * DENSITY + 0.5f);
		final RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				p1, p2);

		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		final RelativeLayout mainLayout = (RelativeLayout) this
				.findViewById(R.id.photoview);
		mainLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		mainLayout.invalidate();
	}

	/**
	 * The extras are read without a null check, so the starting intent must supply position,
	 * pageCount and currPage.
	 */
	private void initData() {
		Bundle bundle = this.getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		this.clientheight = d.getHeight();
		this.clientwidth = d.getWidth();

		// Any screen with a side over 500 pixels is clamped to 480 by 800. For example, 720 by
		// 1280 becomes 480 by 800, while 320 by 480 is kept.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
	}

	private void initView() {
		img1 = (ImageView) this.findViewById(R.id.img1);
		img2 = (ImageView) this.findViewById(R.id.img2);

		loading = (ProgressBar) this.findViewById(R.id.process);

		showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);

		menus = (LinearLayout) this.findViewById(R.id.menus);
		favorite = (ImageButton) this.findViewById(R.id.favorite);
		favorite.setOnClickListener(this);

		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);

		// onDown returns true so the detector keeps receiving the rest of the gesture and can
		// report onFling.
		mGestureDetector = new GestureDetector(this);

		img1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

	}

	/**
	 * 执行显示图片
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		// 判断当前图片已经变化
		if (page != this.currPage || posi != this.position) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}

		// Targets whichever view is visible now. onFling swaps visibility before calling
		// onChangeBegin, so the image lands in the incoming view.
		ImageView img;
		if (img1.getVisibility() == View.VISIBLE)
			img = img1;
		else
			img = img2;

		if (bitmap != null) {
			loading.setVisibility(View.GONE);
			img.setAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			img.setImageBitmap(bitmap);

			// 检查是否收藏
			this.toggleFavoriteStatus(page, posi);
		} else
			img.setImageBitmap(null);

		if (discolor)
			img.setBackgroundResource(R.drawable.imageback);
		else
			img.setBackgroundDrawable(null);
	}

	/** 检查收藏状态 */
	private void toggleFavoriteStatus(int page, int posi) {
		List<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> data = app.getCacheData(page);
			if (data != null) {
				app.getDb().savePhoto(data.get(posi).fullpic, 4);

				locadata = app.getDb().showPhoto(3, data.get(posi).fullpic);

			} else
				return;
			break;
		case 3:
		case 4:
			List<String> mydata = app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3, mydata.get(posi));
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
	 * Created as a field initializer while the activity is built on the main thread, so its
	 * messages run on the UI thread. Message 2 downloads one image on the pool; message 5 displays
	 * a finished bitmap.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:// 加载单张图片
				int page = msg.arg1;
				int posi = msg.arg2;

				// Pages start at 1. The request is ignored unless the page is in range and at most
				// one page away from the current one, because the user may have moved on since it
				// was queued.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1)
					app.tpe.execute(new LoadImageThread(page, posi));
				break;
			case 5:// 显示加载完成数据
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			default:
				break;
			}
			// Message 15 prefetches a neighbour, message 16 loads a page's list, message 14 shows
			// the retry toast and message 6 shows the spinner. Background tasks send 14 and 6
			// because only this thread may touch views.
			super.handleMessage(msg);
		}
	};

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15:
				int page = msg.arg1;
				int posi = msg.arg2;

				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("willl load more>>>>" + page + ">>>" + posi);
					// Local string lists are always available, so only a range check is needed.
					// The break leaves the whole case, skipping the server branch below.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}

					// Without a cached list, the list loader fetches it first and then loads the
					// image itself.
					ArrayList<WallpaperBean> data = app.getCacheData(page);
					if (data == null)
						app.tpe.execute(new LoadImageListThread(page, posi));
					else if (posi < data.size())
						app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			case 16:
				page = msg.arg1;
				posi = msg.arg2;

				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page, posi));
				}
				break;
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	@Override
	public boolean onDown(MotionEvent e) {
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

	/**
	 * A fling counts only if the vertical drift is at most 250 pixels and it moves over 100 pixels
	 * horizontally at more than 200 pixels per second. A leftward fling moves forward and a
	 * rightward fling moves back. It returns false in every case.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");

		// 远程图片未加载完毕
		if (app.getStatus() != 4 && app.getStatus() != 3
				&& app.getCacheData(currPage) == null) {
			tolMessage(getString(R.string.loadmore));
			return false;
		}

		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}

		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			// left
			if (app.getStatus() != 4 && app.getStatus() != 3) {
				// The last image is the final index of the last page. For example, with pageCount
				// 5 and a four-item list, swiping left at (5, 3) only shows a toast.
				if (currPage == pageCount // 最后一页
						&& position == app.getCacheData(currPage).size() - 1) { // 最后关图片
					tolMessage(getString(R.string.lastpage));
					return false;
				}

				// Moving past the end of the list wraps to position 0 of the next page. For
				// example, (2, 3) with four items becomes (3, 0).
				position++;
				if (position >= app.getCacheData(currPage).size()) {
					position = 0;
					currPage++;
				}

			} else {
				if (currPage == pageCount // 最后一页
						&& position == app.createCurrPageData(currPage).size() - 1) { // 最后关图片
					tolMessage(getString(R.string.lastpage));
					return false;
				}

				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}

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
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) { // right
			// Moving back from position 0 wraps to position 3 of the previous page, the same
			// four-per-page layout willLoadMore assumes. Page 1, position 0 is the first image.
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
		// Statuses 3 and 4 key favorites by the list string; the other statuses key them by the
		// bean's fullpic. In both branches, a failed delete keeps the star on and a failed save
		// keeps it off, so the star follows the database result.
		case R.id.favorite:
			// 从服务器上获取的数据 或从本地获取的数据
			if (app.getStatus() == 4 || app.getStatus() == 3) {
				if (isfavorite) {
					boolean suc = app.getDb().deletePhoto(
							app.createCurrPageData(currPage).get(position),
							String.valueOf(3));

					if (suc) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}

				} else {
					boolean suc = app.getDb().savePhoto(
							app.createCurrPageData(currPage).get(position), 3);

					if (suc) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;

						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;

						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			} else { // 从服务器上获取的数据
				// The star may have been toggled before the page's list arrived, so a missing list
				// shows a toast instead of indexing into null.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.change_one));
					break;
				}
				if (isfavorite) {
					boolean suc = app.getDb().deletePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							String.valueOf(3));

					if (suc) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}

				} else {
					boolean suc = app.getDb().savePhoto(
							app.getCacheData(currPage).get(position).fullpic, 3);

					if (suc) {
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
			// 隐藏自己,显示细节菜单
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	ProgressDialog setWallpaperDialog;

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	ProgressDialog saveToSDCardDialog;

	/**
	 * Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask. The tasks
	 * keep references to these dialogs so that onPostExecute can dismiss them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:// set wallpaper
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case 2:// save photo
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		}
		return null;
	}

	/**
	 * Does nothing unless a share title is set. It shares only an image already in the local
	 * cache: the image is written to external storage and sent as a file URI with the app's title
	 * and description.
	 */
	private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String url = null;
			if (app.getStatus() == 3 || app.getStatus() == 4) {
				List<String> mydata = app.createCurrPageData(currPage);
				if (mydata == null || mydata.size() <= 0
						|| position >= mydata.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				url = mydata.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}

				url = data.get(position).fullpic;
			}

			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			if (bitmap == null)
				tolMessage(getString(R.string.change_one));
			else {
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				String imgPath = "file://" + path;

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imgPath));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}

		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and show and dismiss dialog 1.
	 * doInBackground reports a missing item or image through handler message 14, because it runs
	 * off the UI thread.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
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

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = "";
			if (app.getStatus() == 3 || app.getStatus() == 4) {
				List<String> mydata = app.createCurrPageData(currPage);
				if (mydata != null && mydata.size() > 0
						&& position < mydata.size())
					url = mydata.get(position);
				else {
					// 后台线程不能直接弹出Toast
					handler.sendEmptyMessage(14);
					return false;
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && data.size() > 0 && position < data.size()) {
					url = data.get(position).fullpic;
				} else {
					handler.sendEmptyMessage(14);
					return false;
				}
			}

			// Unlike the share path, cacheImage may fetch the image when it is not cached locally.
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
					false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			}

			try {
				// Resolves to the Context setWallpaper(Bitmap) overload, not the no-argument
				// method of this activity. Any exception it throws makes the result false.
				setWallpaper(bitmap);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}
			return true;
		}

	}

	/**
	 * Result codes map to the cases in onPostExecute: 1 means external storage is not mounted, 0
	 * means the item or image is missing, 2 means the image was written and 3 means the write
	 * failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// 检查是否有SDCard
			String sdcard = Environment.getExternalStorageState();
			if (!sdcard.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}

			String url = "";
			if (app.getStatus() == 3 || app.getStatus() == 4) {
				List<String> mydata = app.createCurrPageData(currPage);
				if (mydata == null || mydata.size() <= 0
						|| position >= mydata.size())
					return 0;
				url = mydata.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || position >= data.size())
					return 0;

				url = data.get(position).fullpic;
			}

			// 图片变化过快,这里可能为空
			url = StringUtil.reDoUrl(url, "s"
					+ PhotoActivity.this.getWallpaperDesiredMinimumWidth());

			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
					false, false);
			if (bitmap == null) {
				return 0;
			}

			String fullname = DalvonixTools.writeBitmap2SDCard(bitmap);
			if (fullname != null) {
				bitmap.recycle();
				return 2;
			} else
				return 3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dialog 2 was created in onCreateDialog during onPreExecute, so this field is set by
			// the time this method runs.
			saveToSDCardDialog.dismiss();

			switch (result) {
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)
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

	}

	/**
	 * Downloads one image for (page, posi) on the pool and posts it to imageHandler as message 5.
	 * A result for an image that is no longer current is recycled instead.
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
			if (Math.abs(page - currPage) <= 1) {
				// Shows the spinner only when this download is for the image on screen;
				// onShowImage hides it again.
				if (page == currPage && posi == position)
					handler.sendEmptyMessage(6);

				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> data = app.getCacheData(page);
					url = data.get(posi).fullpic;
					break;
				case 3:
				case 4:
					List<String> mydata = app.createCurrPageData(page);
					url = mydata.get(posi);
					// Local items are fetched through reDoUrl with the token s240.
					url = StringUtil.reDoUrl(url, "s240");
					break;
				}

				// runThreads holds the URLs being fetched now. A second request for the same URL
				// returns at once, and the URL is removed after cacheImage returns, whether or not
				// a bitmap came back.
				if (runThreads.contains(url)) {
					return;
				}
				runThreads.add(url);

				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						url, false, false);

				runThreads.remove(url);
				if (bitmap != null) {
					if (page == currPage && position == posi) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = 5;
						msg.sendToTarget();
					} else
						bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Fetches a page's bean list, stores it in DalvonixApp.cache under the page URL, then shows
	 * the requested image from the local cache or queues a LoadImageThread to download it. An
	 * empty or null list is not cached, so a later message 15 or 16 will try again.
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
			if (Math.abs(page - currPage) <= 1) {
				String url = app.currURL(page);

				ArrayList<WallpaperBean> data = DataCenter.GetImageList(url);
				if (data != null && data.size() > 0) {
					DalvonixApp.cache.put(url, data);

					// 加载细图
					if (Math.abs(page - currPage) <= 1 && posi < data.size()) {
						WallpaperBean bean = data.get(posi);

						Bitmap bitmap = DalvonixTools.readImage(
								PhotoActivity.this, bean.fullpic, false);

						if (bitmap == null) {
							app.tpe.execute(new LoadImageThread(page, posi));
						} else {
							Message msg = PhotoActivity.this.imageHandler
									.obtainMessage();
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

	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

		fade_in = AnimationUtils
				.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);

		// Each slide-in that starts shows the menu again at the first image (page 1, position 0)
		// if it is hidden. Otherwise it fades out a visible menu, so the menu closes on every
		// other image.
		right_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}
		});
		in_left.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}
		});

		// fade_in hides the show-menu button as it starts and makes the menu visible as it ends.
		// fade_out reverses this when it ends. Both check visibility first, so running either one
		// twice has no extra effect.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// 显示菜单
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());

				if (menus.getVisibility() != View.VISIBLE)
					showmenu.setVisibility(View.GONE);
			}
		});

		fade_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				// 隐藏菜单
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
			}
		});
	}

	/**
	 * Must be called on the UI thread. Background code reaches it through handler message 14.
	 */
	public void tolMessage(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
