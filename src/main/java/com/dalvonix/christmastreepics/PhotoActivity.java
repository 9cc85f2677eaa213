/*
 * Shows wallpaper pictures one at a time in full screen and moves between them with horizontal
 * flings, where every picture is addressed by a page number and a position within that page.
 * Depending on app.getStatus(), a page's picture list comes either from app.getCacheData or from
 * app.createCurrPageData. Each change of picture runs onChangeBegin, which shows whatever can
 * already be read, then posts delayed messages to two handlers. Those handlers start runnables on
 * app.tpe that fetch lists and images and post the bitmaps back, and onShowImage drops any result
 * whose page and position are no longer current. The menu sets the wallpaper, saves to external
 * storage, shares the picture, or toggles a favorite record in app.getDb().
 */
package com.dalvonix.christmastreepics;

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
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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
import com.dalvonix.christmastreepics.data.WallpaperBean;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.DalvonixTools;
import com.dalvonix.christmastreepics.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements OnClickListener,
		OnGestureListener {

	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/** 总页数 */
	private int pageCount;
	/** 客户端的有效绘图高 */
	private int clientheight;
	/** 客户端的有效绘图宽 */
	private int clientwidth;
	/** 当前页数 */
	private int currPage;
	/** 当前的DataID */
	private int position;
	private LinearLayout menus;
	/**
	 * True after a forward fling and false after a backward one; willLoadMore uses it to load the
	 * neighbor in the direction of travel first.
	 */
	private boolean isNext;
	private ImageView showmenu;
	/**
	 * The two views take turns: the visible one holds the current picture while the other plays
	 * its exit animation, and onShowImage always draws into whichever is visible.
	 */
	ImageView img1, img2;
	/**
	 * URLs that LoadImageThread is downloading right now, so two pool threads never fetch the same
	 * URL at once; a Vector is used because its methods are synchronized.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private ImageButton favorite;
	private boolean isfavorite;
	private ProgressBar loading;
	private Animation in_left;
	private Animation out_right;

	private Animation right_in;
	private Animation left_out;
	private Animation fade_in;
	private Animation fade_out;

	private DalvonixApp app;
	/**
	 * Both dialogs are built in onCreateDialog when the tasks call showDialog, and they are
	 * dismissed in the tasks' onPostExecute.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// initData must run before onChangeBegin because it sets currPage and position, and
		// initView must run first so the image views and the gesture detector exist.
		initData();
		initView();
		initAdView();
		initAnimation();
		
		onChangeBegin();
	}
	
	void onChangeBegin()
	{
		// statuses 1, 2 and 5 read from the server cache, 3 and 4 from local data
		switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// With no cached list, this shows an empty frame and asks handler (message 16) to
				// fetch the page list.
				readCacheForServer(currPage, position);
				break;
			case 3:
			case 4:
				readCacheForLocal(currPage, position);
				break;
		}
		// Prefetching of the neighbors runs whichever source served the current picture.
		willLoadMore(currPage, position);
	}
	
	/**
	 * 向前向后的图片有可能还没有下载到SDcard或者没有下载到本地，因此在这里进行初始化。
	 */
	private void willLoadMore(int page,int posi)
	{
		int nextPage, nextPosi, prevPage, prevPosi;
		
		// Pages are walked as four slots, 0 to 3. For example, page 2 position 3 gives next (3,0)
		// and previous (2,2), and page 2 position 0 gives next (2,1) and previous (1,3).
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
			prevPage = page;
			prevPosi = posi - 1;

			nextPage = page;
			nextPosi = posi + 1;
		}
		
		int time1,time2;
		
		// A forward move loads the next picture after 2 s and the previous one after 3 s, and a
		// backward move swaps the two delays.
		if(isNext)
		{
			time1 = 2000;
			time2 = 3000;
		}
		else
		{
			time1 = 3000;
			time2 = 2000;
		}
		
		// Message 15 in handler checks the range, so a neighbor such as page 0 or pageCount+1 is
		// dropped there rather than here.
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = nextPage;
		msg.arg2 = nextPosi;
		handler.sendMessageDelayed(msg, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = prevPage;
		msg2.arg2 = prevPosi;
		handler.sendMessageDelayed(msg2, time2);
	}
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		// Only a position within the list is shown; for a missing picture, onShowImage paints the
		// placeholder background and message 2 retries it in 500 ms on the pool.
		if (posi < data.size()) {
			String url = data.get(posi);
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

	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A position past the end of a cached list is ignored, leaving the view as it was.
			if (posi < beans.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, beans.get(posi).fullpic, false);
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
	public void initAdView() {
		// The ad configuration expires after 1000*60*5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = this.getResources().getDisplayMetrics().density;
		// The 320 by 52 dp banner is converted to pixels with +0.5 for rounding; at density 1.5
		// this gives 480.5 → 480 and 78.5 → 78.
		float w = 320.0f * DENSITY + 0.5f;
		float h = 52.0f * DENSITY + 0.5f;
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams((int)w, (int)h);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * 初始化相关数据
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// The starting picture comes from the launching Intent's extras; a missing key reads as 0.
		this.position = bundle.getInt("position");
		this.pageCount = bundle.getInt("pageCount");
		this.currPage = bundle.getInt("currPage");
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		this.clientheight = d.getHeight();
		this.clientwidth = d.getWidth();
		// If either side is over 500 px the size is fixed at 480x800, so a 720x1280 screen becomes
		// 480x800 while a 320x480 screen keeps its own size.
		if (this.clientwidth > 500 || this.clientheight > 500) {
			this.clientwidth = 480;
			this.clientheight = 800;
		}
	}

	/**
	 * 初始化主界面
	 */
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

		// Both image views send their touches to one detector, and this activity receives its
		// callbacks, with onFling doing the work.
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
	 * 显示图片数据,将数据重新定位
	 * 
	 * @param page
	 *            页码
	 * @param posi
	 *            数据位置
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		// Loads finish out of order, so a bitmap for a picture the user has already left is
		// recycled and not shown.
		if (page != currPage || posi != position) {
			// the image no longer belongs to the current position
			if(bitmap!=null)
			{
				bitmap.recycle();
			}
			return;
		}
		
		ImageView imageView;
		// The fling handlers change visibility before calling onChangeBegin, so this picks the
		// view that is moving in.
		if (img1.getVisibility() == View.VISIBLE)
			imageView = img1;
		else
			imageView = img2;

		if (bitmap != null) {
			loading.setVisibility(View.GONE);
			imageView.setAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			imageView.setImageBitmap(bitmap);
			toggleFavoriteStatus(page, posi);

		} else {
			imageView.setImageBitmap(null);
		}
		// Callers pass discolor=true when no bitmap could be read, so the view shows the imageback
		// placeholder; a picture or a plain wait clears the background.
		if (discolor) {
			imageView.setBackgroundResource(R.drawable.imageback);
		} else {
			imageView.setBackgroundDrawable(null);
		}
	}

	/**
	 * Sets the star from whether a record exists for this picture's URL with the value 3. For
	 * statuses 1, 2 and 5 the URL is also saved with the value 4 first, and a page with no cached
	 * list leaves the star as it was.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<WallpaperBean> beans = app.getCacheData(page);
				if (beans == null) {
					return;
				}
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
				break;
			case 3:
			case 4:
				locadata = app.getDb().showPhoto(3,
						app.createCurrPageData(page).get(posi));
				break;
		}
		if (locadata == null || locadata.size() <= 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}
	}

	GestureDetector mGestureDetector;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// For cache-backed statuses, no swiping happens until the current page's list has arrived,
		// since the bounds checks below need its size.
		if (app.getStatus() != 4 && app.getStatus() != 3) {
			if(app.getCacheData(currPage) == null){
				tolMessage(getString(R.string.loadmore));
				return false;
			}
		}
		// Flings that drift more than 250 px vertically are ignored. A move counts when it covers
		// more than 100 px horizontally at over 200 px/s, and leftward motion advances.
		if (Math.abs(e1.getY() - e2.getY()) > 250)
			return false;
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (app.getStatus() != 4 && app.getStatus() != 3) {
				// The last picture is the final entry of page pageCount. Otherwise position runs
				// past the list's end and wraps, so with four entries position 3 on page 2 becomes
				// position 0 on page 3.
				if (currPage == pageCount && position == (app.getCacheData(currPage).size() - 1)) {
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
						&& position == (app.createCurrPageData(currPage).size() - 1)) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}
			// The visibility swap must come before onChangeBegin so onShowImage writes into the
			// incoming view; the outgoing view then slides out to the left.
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
			// Going back stops at page 1 position 0. Stepping back from position 0 wraps to
			// position 3 of the previous page, taking four entries per page as willLoadMore does.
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

		// Returns false whether or not a fling was handled.
		return false;
	}

	/**
	 * Message 2 downloads a picture on the pool after the same range and distance checks as
	 * message 15, and message 5 carries a finished bitmap back to the UI thread for onShowImage.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 2: {
					int page = msg.arg1;
					int posi = msg.arg2;
					// Pages outside 1..pageCount, or more than one page away from the current
					// page, are skipped, so delayed retries for old pages cost nothing.
					if (page <= 0 || page > pageCount) {
						return;
					}
					if (Math.abs(page - currPage) > 1) {
						return;
					}
					app.tpe.execute(new LoadImageThread(page, posi));
				}
					break;
				case 5: {
					Bitmap bitmap = (Bitmap) msg.obj;
					onShowImage(msg.arg1, msg.arg2, false, bitmap);
				}
					break;
			}
			super.handleMessage(msg);
		};
	};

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
				// The favorite key is the current picture's URL, taken from the local list or from
				// the cached bean's fullpic. When the database call fails, the star is set back to
				// the state from before the tap.
				if (app.getStatus() == 4 || app.getStatus() == 3) {
					if (isfavorite) {
						if (app.getDb().deletePhoto(
								app.createCurrPageData(currPage)
										.get(position),
								String.valueOf(3))) {
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite = false;
						} else {
							isfavorite = true;
							favorite.setImageResource(android.R.drawable.btn_star_big_on);
						}
					} else {
						if (app.getDb().savePhoto(
								app.createCurrPageData(currPage)
										.get(position),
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
					}

				} else {
					// With no cached list there is no URL to store, so the user is asked to wait.
					if (app.getCacheData(currPage) == null) {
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
							tolMessage(getText(R.string.favorite_succ)
									.toString());
						} else {
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite = false;

							tolMessage(getText(R.string.favorite_fail)
									.toString());
						}
					}
				}
				break;
			case R.id.showmenu:
				// Showing the menu hides the toggle button; fade_out's listener reverses this once
				// a later slide begins.
				showmenu.setVisibility(View.GONE);
				menus.setVisibility(View.VISIBLE);
				break;
		}
	}
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if(result){
				tolMessage(getString(R.string.setwallsucc));
			}else{
				tolMessage(getString(R.string.setwallfaild));
			}
		}

		@Override
		protected void onPreExecute() {
			// Dialog id 1 is built in onCreateDialog, which also stores it in setWallpaperDialog
			// for onPostExecute to dismiss.
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String path;
			// toasts are posted through the handler since this runs off the UI thread
			if (app.getStatus() != 3 && app.getStatus() != 4) {
				ArrayList<WallpaperBean> data = app
						.getCacheData(currPage);
				if (data != null && data.size() > 0) {
					if (position < data.size()) {
						path = data.get(position).fullpic;
					} else {
						handler.sendEmptyMessage(14);
						return false;
					}
				} else {
					handler.sendEmptyMessage(14);
					return false;
				}
			} else {
				List<String> data_local = app
						.createCurrPageData(currPage);
				if (data_local != null && data_local.size() > 0) {
					if (position < data_local.size()) {
						path = data_local.get(position);
					} else {
						handler.sendEmptyMessage(14);
						return false;
					}
				} else {
					handler.sendEmptyMessage(14);
					return false;
				}
			}
			Bitmap bitmap = DalvonixTools.cacheImage(
					PhotoActivity.this, path, false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					// This is Activity's own setWallpaper(Bitmap), not the no-argument method of
					// this class.
					setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				return true;
			}
		}
	}
		
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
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

	private void shareBitmap() {
		// Sharing does nothing at all unless the app has a share title.
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String path;
			if (app.getStatus() != 3 && app.getStatus() != 4) {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && position < data.size()) {
					path = data.get(position).fullpic;
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			} else {
				List<String> data_local = app.createCurrPageData(currPage);
				if (data_local != null && data_local.size() > 0 && position < data_local.size()) {
					path = data_local.get(position);
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			}
			// The image is read from the local cache only (readImage, not cacheImage), so a
			// picture that has not been downloaded yet asks the user to pick another.
			Bitmap bitmap = DalvonixTools.readImage(this, path, false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				String path1 = DalvonixTools.writeBitmap2SDCard(bitmap);
				// 建立Intent，调用系统发送功能
				String urlString = "file://"+path1;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(urlString));
				intent.setType("image/png");
				startActivity(intent);
			}
		}
	}
	/**
	 * Returns 0 when there is no picture or it could not be fetched, 1 when external storage is
	 * not mounted, 2 when the write succeeded and 3 when it failed; onPostExecute maps each code
	 * to a message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer>{
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String path;
			int status = 0;
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				status = 1;
			} else {
				if (app.getStatus() != 3 && app.getStatus() != 4) {
					ArrayList<WallpaperBean> data = app.getCacheData(currPage);
					if (data != null  && position < data.size()) {
						path = data.get(position).fullpic;
					} else {
						return 0;
					}
				} else {
					List<String> data_local = app
							.createCurrPageData(currPage);
					if (data_local != null && data_local.size() > 0 && position < data_local.size()) {
						path = data_local.get(position);
					} else {
						return 0;
					}
				}
				// The path is rewritten through StringUtil.reDoUrl with "s" plus the desired
				// wallpaper width, so a width of 960 passes "s960".
				path = StringUtil.reDoUrl(path,
						"s" + getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path, false, false);
				if (bitmap == null) {
					return 0;
				}
				if (DalvonixTools.writeBitmap2SDCard(bitmap) != null) {
					status = 2;
					bitmap.recycle();
				} else {
					status = 3;
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			saveToSDCardDialog.dismiss();
			switch (result.intValue()) {
				case 0:
					tolMessage(getString(R.string.change_one));
					break;
				case 1:
					new AlertDialog.Builder(PhotoActivity.this)
							.setIcon(R.drawable.sdcard)
							.setTitle(R.string.check_sdcard)
							.setPositiveButton(R.string.sure, null).show();
					break;
				case 2:tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
					break;
				case 3:tolMessage(getString(R.string.save_faild));
					break;
			}
		}
		
		
	}
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on the down event tells the view to keep delivering this gesture to the
		// detector; without it onFling would never fire.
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

	/**
	 * Downloads one picture into the cache on an app.tpe thread and hands it to imageHandler only
	 * if it is still the current picture.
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
			// Checked again on the pool thread because the user may have flung further while this
			// task sat in the queue.
			if (Math.abs(page - currPage) > 1) {
				return;
			}
			// Message 6 shows the spinner only for the current picture; prefetching a neighbor
			// stays silent.
			if (page == currPage && posi == position) {
				handler.sendEmptyMessage(6);
			}
			String url = "";
			switch (app.getStatus()) {
				case 2:
				case 1:
				case 5:
					url = app.getCacheData(page).get(posi).fullpic;
					break;
				case 3:
				case 4:
					// Local entries are rewritten through StringUtil.reDoUrl with "s240" before
					// download.
					url = StringUtil.reDoUrl(
							app.createCurrPageData(page).get(posi),
							"s240");
					break;
			}
			// Skips the work if another thread already has this URL in progress; the entry is
			// removed once cacheImage returns.
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
						false, false);
				runThreads.remove(url);
				if (bitmap != null) {
					// A bitmap that arrives after the user has moved on is recycled here, since
					// the UI thread would discard it anyway.
					if (page == currPage && position == posi) {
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

	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// When a slide-in begins, the menu fades in only on the very first picture (page 1
		// position 0) while hidden, and a visible menu always fades out.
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
		// The fade-in hides the toggle button at once but makes the menu VISIBLE only at its end.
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
	public void tolMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Serves the UI thread: 6 shows the spinner, 14 shows the change_one toast, 15 starts
	 * prefetching a neighbor picture, and 16 starts loading a page's list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 6:
					loading.setVisibility(View.VISIBLE);
					break;
				case 14:
					tolMessage(getString(R.string.change_one));
					break;
				case 15: {
					int page = msg.arg1;
					int posi = msg.arg2;
					if (page <= 0 || page > pageCount) {
						return;
					}
					if (Math.abs(page - currPage) > 1) {
						return;
					}
					AWLog.i("willl load more>>>>" + page + ">>>" + posi);
					// Local statuses already hold their lists, so only the index needs checking
					// before the download starts.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					ArrayList<WallpaperBean> data = app.getCacheData(page);
					// If the neighbor's page list has not arrived, the list fetch is queued, and
					// that in turn loads the picture.
					if (data == null) {
						app.tpe.execute(new LoadImageListThread(page, posi));
					} else {
						if (posi < data.size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
					}
				}
					break;
				case 16: {
					int page = msg.arg1;
					int posi = msg.arg2;
					if (page <= 0 || page > pageCount) {
						return;
					}
					if (Math.abs(page - currPage) > 1) {
						return;
					}
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page, posi));
				}
					break;
			}
		};
	};
	/**
	 * Fetches a page's picture list from app.currURL(page), stores it in DalvonixApp.cache under
	 * that URL, then shows the picture at posi from disk or queues its download.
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
			if (Math.abs(page - currPage) > 1) {
				return;
			}
			String url = app.currURL(page);
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				// Distance is checked again after the network call, which may have taken long
				// enough for the user to move away.
				if (Math.abs(page - currPage) > 1) {
					return;
				}
				if (posi < result.size()) {
					WallpaperBean bean = result.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
							bean.fullpic, false);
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
}
