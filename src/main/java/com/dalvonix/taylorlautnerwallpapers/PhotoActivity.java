/*
 * Shows one wallpaper full screen and lets the user swipe between pictures, set the wallpaper,
 * save it, share it and mark it as a favourite. The picture shown is a page number plus an index
 * within that page, both read from the starting intent. The application object supplies each
 * page's data, either from a server-backed cache (statuses 1, 2, 5) or from a local list (statuses
 * 3, 4). onChangeBegin shows the current picture from storage and schedules delayed messages; the
 * two handlers turn those into Runnables on app.tpe, whose decoded bitmaps come back to
 * imageHandler and are shown only if they still match currPage and position. Two ImageViews
 * alternate so one slides out while the other slides in.
 */
package com.dalvonix.taylorlautnerwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import com.dalvonix.taylorlautnerwallpapers.data.WallpaperBean;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.DalvonixTools;
import com.dalvonix.taylorlautnerwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * @description 壁纸详细页面
 */
public class PhotoActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
	private DalvonixApp app;
	/**
	 * Only one of these is visible at a time; onShowImage draws into whichever is visible and
	 * onFling swaps them.
	 */
	ImageView img1, img2;
	private ImageView showmenu;
	private ProgressBar loading;
	private int clientwidth, clientheight;
	/**
	 * Zero-based index within currPage; onFling rolls it over across page borders.
	 */
	private int position;// 当前图片位置
	/**
	 * One-based: the load checks in the handlers accept only pages from 1 to pageCount.
	 */
	private int currPage;// 当前页
	private int pageCount;// 总页数
	private Animation right_in, left_out, in_left, out_right, fade_in, fade_out;// 动画
	private LinearLayout menus;
	private ImageButton favorite;
	/**
	 * Read by willLoadMore to decide which neighbour is fetched first.
	 */
	private boolean isNext;// 当图片向左移动时为ture向右移动反之
	private boolean isfavorite;
	/**
	 * Loads are queued only for pages within this distance of currPage, so with currPage 3 only
	 * pages 2, 3 and 4 are fetched.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;// 预加载页数
	/**
	 * Urls a LoadImageThread is downloading right now; a second task for the same url returns at
	 * once instead of downloading it again.
	 */
	private Vector<String> runThreads = new Vector<String>();

	/**
	 * Order matters: the window feature must be requested before setContentView, initData must set
	 * currPage and position before onChangeBegin reads them, and initView must find the views
	 * before the animation listeners and onShowImage touch them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.photoview);
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Shows the current picture at once from whatever is already stored, then schedules preloading
	 * of its neighbours. A status outside 1 to 5 skips the immediate read but still preloads.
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
	 * Works out the pictures just after and before (page, posi) and posts a what 15 message for
	 * each. Pages are taken to hold indexes 0 to 3: for page 2, index 3 the next is page 3, index
	 * 0 and the previous is page 2, index 2; for index 0 the previous is page - 1, index 3.
	 * Out-of-range pages such as 0 are filtered later by the handler.
	 */
	private void willLoadMore(int page, int posi) {
		int _page;
		int _posi;
		int _page_r;
		int _posi_r;
		if (posi == 3) {
			_page = page + 1;
			_posi = 0;
			_page_r = page;
			_posi_r = posi - 1;
		} else if (posi == 0) {
			_page = page;
			_posi = posi + 1;
			_page_r = page - 1;
			_posi_r = 3;
		} else {
			_page_r = page;
			_posi_r = posi - 1;
			_page = page;
			_posi = posi + 1;
		}
		int time1;
		int time2;
		// The neighbour in the direction of travel is requested after 2 s and the other after 3 s,
		// so moving forward favours the next picture and moving back favours the previous one.
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = _page;
		msg1.arg2 = _posi;
		handler.sendMessageDelayed(msg1, time1);

		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = _page_r;
		msg.arg2 = _posi_r;
		handler.sendMessageDelayed(msg, time2);
	}

	/**
	 * Reads the picture at posi of the page's local list from storage only and shows it; if
	 * nothing is stored yet, the placeholder background appears and a download is requested
	 * through imageHandler 500 ms later. An index past the end of the list does nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> _data = app.createCurrPageData(page);
		if (posi < _data.size()) {
			String fullurl = _data.get(posi);
			Bitmap _bitmap = null;
			_bitmap = DalvonixTools.readImage(this, fullurl, false);
			onShowImage(page, posi, (_bitmap == null), _bitmap);
			if (_bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * Like readCacheForLocal but for the server-backed cache. When the page's list isn't cached,
	 * the view is cleared without a placeholder and a what 16 message fetches the list after 500
	 * ms; that fetch then loads the picture itself.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> _data = app.getCacheData(page);
		if (_data == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else if (posi < _data.size()) {
			String fullurl = _data.get(posi).fullpic;
			Bitmap _bitmap = null;
			_bitmap = DalvonixTools.readImage(this, fullurl, false);
			onShowImage(page, posi, (_bitmap == null), _bitmap);
			if (_bitmap == null) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * Adds a banner at the bottom centre of the photoview layout, 320 x 52 dp converted to pixels
	 * with rounding: at density 1.5 that is (int) 480.5 = 480 by (int) 78.5 = 78 pixels.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, this.getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		int scaledWidth = (int) (320 * DENSITY + 0.5f);
		int scaledHeight = (int) (52 * DENSITY + 0.5f);
		// 宽
		int width = scaledWidth;
		// 高
		int height = scaledHeight;
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.photoview);
		adLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		adLayout.invalidate();
	}

	/**
	 * Reads the starting page, index and page count from the intent extras. The display size is
	 * capped: any screen wider or taller than 500 pixels, for example 720 x 1280, is recorded as
	 * 480 x 800, while 320 x 480 is kept.
	 */
	private void initData() {
		Bundle bundle = this.getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
		WindowManager manager = (WindowManager) getSystemService(Activity.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		clientheight = display.getHeight();
		clientwidth = display.getWidth();
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
	}

	/**
	 * Wires the buttons to onClick and routes touches on both image views to one GestureDetector,
	 * so swipes work whichever view is showing.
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
	 * Runs on the main thread, since it is created while the activity is constructed. what 2
	 * queues a LoadImageThread for a picture in range; what 5 carries a decoded bitmap in obj and
	 * hands it to onShowImage, which shows or recycles it.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				int _page = msg.arg1;
				int _posi = msg.arg2;
				// Accepts only pages 1..pageCount within WILL_LOAD_PAGE_COUNT of the page shown
				// now, since the user may have moved on during the 500 ms delay.
				if (_page > 0 && _page <= pageCount && Math.abs(_page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					app.tpe.execute(new LoadImageThread(_page, _posi));
				}
				break;
			case 5:
				Bitmap _bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, _bitmap);
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Main-thread handler that background code uses for UI work: 6 shows the spinner, 14 shows a
	 * toast, 15 preloads a neighbour and 16 fetches a page list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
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
				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("willl load more>>>>" + page + ">>>" + posi);
					// Local statuses have no list to fetch, so this branch breaks before the cache
					// check; the index is checked against the list size because willLoadMore's
					// guess of index 3 can overshoot a shorter page.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					ArrayList<WallpaperBean> _data = app.getCacheData(page);
					// Without the page's list, LoadImageListThread fetches it first and then loads
					// the picture itself.
					if (_data == null) {
						app.tpe.execute(new LoadImageListThread(page, posi));
					} else {
						if (posi < _data.size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
					}
				}
				break;
			case 16:
				int _page = msg.arg1;
				int _posi = msg.arg2;
				if (_page > 0 && _page <= pageCount && Math.abs(_page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("Load list:" + _page);
					app.tpe.execute(new LoadImageListThread(_page, _posi));
				}
				break;
			}
		};
	};

	/**
	 * Draws bitmap into the visible view only if (page, posi) is still the picture being shown; a
	 * stale bitmap is recycled so its memory is freed. discolor true puts the placeholder behind
	 * an empty view, false removes it. A non-null bitmap also hides the spinner and refreshes the
	 * star.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		if (page == currPage && posi == position) {
			ImageView _img;
			if (img1.getVisibility() == View.VISIBLE) {
				_img = img1;
			} else {
				_img = img2;
			}
			if (bitmap != null) {
				loading.setVisibility(View.GONE);
				_img.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				_img.setImageBitmap(bitmap);
				toggleFavoriteStatus(page, posi);
			} else {
				_img.setImageBitmap(null);
			}
			if (discolor) {
				_img.setBackgroundResource(R.drawable.imageback);
			} else {
				_img.setBackgroundDrawable(null);
			}
		} else {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * 设置预加载存储对应状态
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		// Sets the star from whether the picture's url is stored under type 3 in the database. For
		// server statuses it first records the url under type 4, and returns with the star
		// unchanged when the page list is missing. A status outside 1 to 5 leaves _data null,
		// which turns the star off.
		ArrayList<String> _data = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> bean = app.getCacheData(page);
			if (bean != null) {
				app.getDb().savePhoto(bean.get(posi).fullpic, 4);
				_data = app.getDb().showPhoto(3, bean.get(posi).fullpic);
			} else {
				return;
			}
			break;
		case 3:
		case 4:
			_data = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
			break;
		}
		if (_data != null && _data.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.i("onFling...");
		if (app.getStatus() == 4 || app.getStatus() == 3
				|| app.getCacheData(currPage) != null) {
			if (Math.abs(e1.getY() - e2.getY()) > 250) {
				return false;
			}
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
				if (app.getStatus() == 4 || app.getStatus() == 3) {
					// At the last picture of the last page, forward is refused. Otherwise position
					// advances and rolls over: on a page of 4, index 3 of page 2 becomes index 0
					// of page 3.
					if (currPage == pageCount && position == app.createCurrPageData(currPage).size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					position++;
					if (position >= app.createCurrPageData(currPage).size()) {
						position = 0;
						currPage++;
					}
				} else {
					if (currPage == pageCount && position == app.getCacheData(currPage).size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					position++;
					if (position >= app.getCacheData(currPage).size()) {
						position = 0;
						currPage++;
					}
				}

				// Visibility is swapped and isNext set before onChangeBegin, because onShowImage
				// draws into the view that is now visible and willLoadMore reads isNext for its
				// delays.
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
				// Going back from index 0 wraps to index 3 of the previous page, so page 2 index 0
				// becomes page 1 index 3; page 1 index 0 is refused with a toast.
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
		} else {
			tolMessage(getString(R.string.loadmore));
		}
		return false;

	}

	@Override
	public void onClick(View v) {
		// Favourite toggling adds or removes the current url under type 3 and keeps the star in
		// step with the database result: a failed delete leaves it on, a failed save leaves it
		// off.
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
				// In server mode the current page's list must be cached before the picture's url
				// can be found.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if (isfavorite) {
					if (app.getDb().deletePhoto((app.getCacheData(currPage).get(position)).fullpic, String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto((app.getCacheData(currPage).get(position)).fullpic, 3)) {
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
			// Swaps the menu toggle for the menu itself; the slide animation listeners later fade
			// the menu out again.
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	/**
	 * 设置墙纸入口
	 */
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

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
	 * 把当前图片写到SD卡后分享
	 */
	private void shareBitmap() {
		// Does nothing when StringUtil.isNotNull rejects the share title. The picture must already
		// be stored locally, else a toast asks for another one; it is then written to external
		// storage and offered to other apps as an image/png stream through a file uri, with the
		// configured title and description.
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String fullurl = "";
			if (app.getStatus() == 3 || app.getStatus() == 4) {
				List<String> _data = app.createCurrPageData(currPage);
				if (_data == null || _data.size() <= 0 || position >= _data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				fullurl = _data.get(position);
			} else {
				ArrayList<WallpaperBean> _data = app.getCacheData(currPage);
				if (_data == null || position >= _data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				fullurl = _data.get(position).fullpic;
			}
			Bitmap _bitmap = DalvonixTools.readImage(this, fullurl, false);
			if (_bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				String path = DalvonixTools.writeBitmap2SDCard(_bitmap);
				String url = "file://" + path;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}
		}
	}

	/**
	 * Shows dialog 1, then in the background finds the current picture's url, loads it with
	 * cacheImage and passes it to the inherited Context.setWallpaper(Bitmap); an exception there
	 * makes the result false. Toasts can't be raised from the background thread, so a missing
	 * picture posts what 14 to handler instead.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is cancelable, so the user may already have closed it.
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
			String fullurl = "";
			Bitmap _bitmap = null;
			if (app.getStatus() == 4 || app.getStatus() == 3) {
				List<String> _data = app.createCurrPageData(currPage);
				if (_data == null || _data.size() <= 0 || position >= _data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				fullurl = _data.get(position);
			} else {
				ArrayList<WallpaperBean> _data = app.getCacheData(currPage);
				if (_data == null || _data.size() <= 0 || position >= _data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				fullurl = _data.get(position).fullpic;
			}
			_bitmap = DalvonixTools.cacheImage(PhotoActivity.this, fullurl, false, false);
			if (_bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					setWallpaper(_bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * 存储到SD卡异步跑线程
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Dialog id 2 is built by onCreateDialog, which showDialog calls before this returns.
		 */
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		/**
		 * doInBackground(Params... params) 后台执行，比较耗时的操作都可以放在这里。
		 * 注意这里不能直接操作UI。此方法在后台线程执行，完成任务的主要工作，通常需要较长的时间。
		 * 在执行过程中可以调用publicProgress(Progress... values)来更新进度信息。
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			// Result codes for onPostExecute: 0 no picture or the download failed, 1 external
			// storage not mounted, 2 saved, 3 the write failed.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				String fullurl = "";
				Bitmap bm = null;
				if (app.getStatus() == 4 || app.getStatus() == 3) {
					List<String> _data = app.createCurrPageData(currPage);
					if (_data == null || _data.size() <= 0 || position >= _data.size()) {
						return 0;
					}
					fullurl = _data.get(position);
				} else {
					ArrayList<WallpaperBean> _data = app.getCacheData(currPage);
					if (_data == null || position >= _data.size()) {
						return 0;
					}
					fullurl = _data.get(position).fullpic;
				}
				// The url goes through reDoUrl with "s" plus the desired wallpaper width, so a
				// device wanting 960 pixels asks with "s960".
				bm = DalvonixTools.cacheImage(PhotoActivity.this, StringUtil.reDoUrl(fullurl, "s" + getWallpaperDesiredMinimumWidth()), false, false);
				if (bm == null) {
					return 0;
				}
				// 再保存到SDCard
				String path = DalvonixTools.writeBitmap2SDCard(bm);
				if (path != null) {
					bm.recycle(); // 将Bitmap所占的native内存回收
					return 2;
				} else {
					return 3;
				}
			} else {
				return 1;
			}
		}

		/**
		 * onPostExecute(Result result) 相当于Handler 处理UI的方式，
		 * 在这里面可以使用在doInBackground 得到的结果处理操作UI。
		 * 此方法在主线程执行，任务执行的结果作为此方法的参数返回
		 */
		@Override
		protected void onPostExecute(Integer result) {
			// Never null here, because onPreExecute ran showDialog(2) on the main thread first.
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
		}
	}

	/**
	 * Fetches the list for a page the cache lacks, stores it in DalvonixApp.cache keyed by the
	 * page's url, then shows or downloads the wanted picture. The distance to currPage is checked
	 * before the network call and again after it, since the user may swipe meanwhile. A null or
	 * empty result caches nothing.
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
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				ArrayList<WallpaperBean> result;
				String url = app.currURL(page);
				result = DataCenter.GetImageList(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT && posi < result.size()) {
						WallpaperBean bean = result.get(posi);
						// A picture already stored is posted as what 5; otherwise a
						// LoadImageThread downloads it.
						Bitmap _bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
						if (_bitmap == null) {
							app.tpe.execute(new LoadImageThread(page, posi));
						} else {
							Message imgmsg = imageHandler.obtainMessage();
							imgmsg.arg1 = page;
							imgmsg.arg2 = posi;
							imgmsg.obj = _bitmap;
							imgmsg.what = 5;
							imgmsg.sendToTarget();
						}
					}
				}
			}
		}
	}

	/**
	 * Downloads one picture with cacheImage on app.tpe and posts it to imageHandler if it is still
	 * the one shown; otherwise it is recycled at once. Only the current picture shows the spinner,
	 * so preloads run without it.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				if (page == currPage && posi == position) {
					handler.sendEmptyMessage(6);
				}
				String fullurl = "";
				// Server statuses take the cached list's url; every shown caller queues this only
				// after that list is cached. Local statuses rewrite the url with reDoUrl and
				// "s240".
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					fullurl = (app.getCacheData(page).get(posi)).fullpic;
					break;
				case 3:
				case 4:
					fullurl = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi), "s240");
					break;
				}
				// runThreads is a Vector shared by the pool's threads, so each task sees the
				// others' entries; the url is removed once cacheImage returns, whether or not it
				// produced a bitmap.
				if (runThreads.contains(fullurl)) {
					return;
				}
				runThreads.add(fullurl);
				Bitmap _bitmap = DalvonixTools.cacheImage(PhotoActivity.this, fullurl, false, false);
				runThreads.remove(fullurl);
				if (_bitmap != null) {
					if (page == currPage && position == posi) {
						Message imgmsg = imageHandler.obtainMessage();
						imgmsg.arg1 = page;
						imgmsg.arg2 = posi;
						imgmsg.obj = _bitmap;
						imgmsg.what = 5;
						imgmsg.sendToTarget();
					} else {
						_bitmap.recycle();
					}
				}
			}
		}
	}

	GestureDetector mGestureDetector;

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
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
	 * Loads the slide and fade animations. Each slide-in starts a fade: in when the menu is hidden
	 * and page 1, index 0 comes in, out when the menu is showing. The fade listeners then swap
	 * menus and showmenu visibility at the fade's start or end.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		right_in.setAnimationListener(new Animation.AnimationListener() {

			@Override // 当动画开始的时候执行。
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1 && position == 0) {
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
		in_left.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1 && position == 0) {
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
		fade_in.setAnimationListener(new Animation.AnimationListener() {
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
		fade_out.setAnimationListener(new Animation.AnimationListener() {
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
	};

	/**
	 * Called only on the main thread; background code posts what 14 to handler instead.
	 */
	public void tolMessage(String message) {
		Toast.makeText(PhotoActivity.this, message, Toast.LENGTH_SHORT).show();
	}
}
