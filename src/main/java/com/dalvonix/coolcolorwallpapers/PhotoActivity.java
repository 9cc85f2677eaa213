/*
 * Shows one wallpaper at a time in a full-screen pager, addressed by a 1-based page number and a
 * position within that page, and lets the user swipe between items, mark favourites, set the
 * wallpaper, save to external storage or share. A swipe updates currPage and position, flips which
 * of two ImageViews is visible and calls onChangeBegin. onChangeBegin shows whatever bitmap is
 * already cached and posts delayed messages for anything missing. The two Handlers turn those
 * messages into LoadImageListThread and LoadImageThread runnables on the app's executor, and the
 * runnables post finished bitmaps back to imageHandler, where onShowImage drops any result whose
 * page and position are no longer current. App statuses 3 and 4 take items from URL lists via
 * createCurrPageData, while 1, 2 and 5 take WallpaperBean lists from getCacheData, and every
 * action branches on that split.
 */
package com.dalvonix.coolcolorwallpapers;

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
import com.dalvonix.coolcolorwallpapers.data.WallpaperBean;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.DalvonixTools;
import com.dalvonix.coolcolorwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Also acts as the click listener for the menu buttons and as the gesture listener behind both
 * image views; among the gesture callbacks, only onDown and onFling do real work.
 */
public class PhotoActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * 1-based page being shown: the first-page check in onFling compares it with 1, and the
	 * handlers reject pages below 1. Worker runnables read it to decide whether their result is
	 * still wanted.
	 */
	private int currPage;
	/**
	 * Index of the shown item inside currPage. onFling wraps it to 0 when it passes the page's
	 * list size and to 3 when it drops below 0.
	 */
	private int position;
	/**
	 * Last valid page number, taken from the launching intent; preload and list requests for pages
	 * above it are dropped.
	 */
	private int pageCount;

	/**
	 * URLs currently being downloaded by a LoadImageThread, so a second runnable for the same URL
	 * skips the download. Vector synchronizes each call, which matters because several executor
	 * threads touch it.
	 */
	private Vector<String> runThreads = new Vector<String>();

	private DalvonixApp app;
	/**
	 * The two image views take turns: the visible one holds the current picture, and a swipe makes
	 * the other one visible and animates both.
	 */
	ImageView img1;
	ImageView img2;

	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	private Animation fade_in;
	private Animation fade_out;

	private ProgressBar loading;
	private ImageView showmenu;
	private LinearLayout menus;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon; onClick reads it to choose between deleting and saving the favourite.
	 */
	private boolean isfavorite;

	GestureDetector mGestureDetector;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	private static final int WILL_LOAD_PAGE_COUNT = 1;
    
    private int clientwidth;
    private int clientheight ;
    
	/**
	 * Direction of the latest swipe, true for forward; willLoadMore reads it to decide which
	 * neighbour to fetch first.
	 */
	private boolean isNext;

	/**
	 * requestWindowFeature has to run before setContentView or the platform throws. initData must
	 * fill currPage and position before onChangeBegin reads them, and initView must bind the views
	 * that onShowImage writes to.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Shows the item at (currPage, position) from cache if it can, then schedules preloading of
	 * its neighbours. A status outside 1 to 5 shows nothing here but still preloads.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 3:
		case 4:
			readCacheForLocal(currPage, position);
			break;
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);
			break;
		}

		willLoadMore(currPage, position);
	}

	/**
	 * Works out the items after and before (page, posi), treating position 3 as the last slot of a
	 * page, and posts both as delayed what=15 messages. Example: page 2, posi 3 gives next (3, 0)
	 * and previous (2, 2), while page 2, posi 0 gives next (2, 1) and previous (1, 3). Neighbours
	 * outside 1..pageCount, such as page 0 from posi 0 on page 1, are filtered by the handler, not
	 * here.
	 */
	private void willLoadMore(int page, int posi) {
		int currPage_next = page;
		int currPositon_next = posi + 1;

		int currPage_pre = page;
		int currPositon_pre = posi - 1;

		if (posi == 3) {
			currPage_next = page + 1;
			currPositon_next = 0;

			currPage_pre = page;
			currPositon_pre = posi - 1;

		} else if (posi == 0) {
			currPage_next = page;
			currPositon_next = posi + 1;

			currPage_pre = page - 1;
			currPositon_pre = 3;
		}
		int will_delay = 2000;
		int after_next_delay;
		int after_pre_delay;
		// The neighbour in the swipe direction is fetched first: after a forward swipe, the next
		// item is requested after 2000 ms and the previous one after 3000 ms, and the other way
		// round after a backward swipe.
		if (isNext) {
			after_next_delay = will_delay;
			after_pre_delay = will_delay + 1000;
		} else {
			after_next_delay = will_delay + 1000;
			after_pre_delay = will_delay;
		}

		// obtainMessage binds the message to handler, which was created on the UI thread, so the
		// delayed requests are handled there.
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = currPage_next;
		msg.arg2 = currPositon_next;
		handler.sendMessageDelayed(msg, after_next_delay);

		Message msg_pre = handler.obtainMessage();
		msg_pre.what = 15;
		msg_pre.arg1 = currPage_pre;
		msg_pre.arg2 = currPositon_pre;
		handler.sendMessageDelayed(msg_pre, after_pre_delay);

	}

	/**
	 * Local-mode display; an index past the end of the page's URL list does nothing. A cache miss
	 * shows an empty view with the placeholder background and asks imageHandler to download the
	 * item after 500 ms.
	 */
	private void readCacheForLocal(int page, int posi) {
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
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * Server-mode display. Without a cached list for the page, the view is cleared with no
	 * placeholder and a what=16 message asks for the list after 500 ms. With a list, a cached
	 * bitmap is shown or a download is scheduled as in local mode, and an index past the list's
	 * end does nothing.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg_load_list = handler.obtainMessage();
			msg_load_list.what = 16;
			msg_load_list.arg1 = page;
			msg_load_list.arg2 = posi;
			handler.sendMessageDelayed(msg_load_list, 500);
		}else if (posi < beans.size()) {
			WallpaperBean bean = beans.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, bean.fullpic, false);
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
	 * Adds a banner of 320 by 52 density-independent pixels at the bottom centre of the photoview
	 * layout. The config timeout is 1000 * 60 * 5 = 300000 ms, five minutes.
	 */
	public void initAdView() {
                AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
                AdWhirlTargeting.setTestMode(false);
                
                AdWhirlLayout adWhirlLayout=new  AdWhirlLayout(this,getString(R.string.adwhirl_key));  
                float DENSITY = getResources().getDisplayMetrics().density;
                // Adding 0.5 before the int cast rounds to the nearest pixel: at density 1.5 the
                // width is 480.5, giving 480, and the height 78.5, giving 78.
                int w = (int) (320 * DENSITY + 0.5f);
                int h = (int) (52 * DENSITY + 0.5f);
                RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(w,h);  
                adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);  
                adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);    
                
                RelativeLayout rl= (RelativeLayout) this.findViewById(R.id.photoview);  
                rl.addView(adWhirlLayout, adWhirlLayoutParams);  
                rl.invalidate();
	}

	/**
	 * getExtras returns null when no extras were put, so the launching intent must carry them; a
	 * missing key yields 0 from getInt.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

        WindowManager wm = (WindowManager) getSystemService("window");
        Display d = wm.getDefaultDisplay();
        clientheight  = d.getHeight();
        clientwidth = d.getWidth();
        // Either dimension above 500 replaces both, so a 720x1280 screen and a 320x600 screen both
        // end up as 480x800.
        if (clientwidth > 500 || clientheight > 500) {
            // cap the client size on larger screens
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
		// GestureDetector(this) uses this activity as its listener; both image views feed it their
		// touches, so a swipe works on whichever view is visible.
		mGestureDetector = new GestureDetector(this);
	       img1.setOnTouchListener(new View.OnTouchListener() { 
	            public boolean onTouch(View v,MotionEvent event) 
	            {    
	              return mGestureDetector.onTouchEvent(event);
	            } 
	      });    
	       
	       img2.setOnTouchListener(new View.OnTouchListener() { 
	            public boolean onTouch(View v,MotionEvent event) 
	            {    
	              return mGestureDetector.onTouchEvent(event);
	            } 
	      }); 
	}

	/**
	 * Runs on the UI thread. what=5 shows a bitmap finished by a worker. what=2 starts a download,
	 * but only when the item's page lies in 1..pageCount and at most one page from currPage, so
	 * stale requests from earlier swipes are dropped.
	 */
	Handler imageHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			case 2:
                int page = msg.arg1;
                int posi = msg.arg2;
                if (page > 0 && page <= pageCount ) {
                    if (Math.abs(page - currPage) <= 1) {
                        app.tpe.execute(new LoadImageThread(page, posi));
                    }
                }
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Applies a result only if (page, posi) is still the shown item; a late bitmap for an item the
	 * user has left is recycled at once to free its memory. The target is whichever image view is
	 * visible, which is why onFling flips visibility before calling onChangeBegin. A null bitmap
	 * clears the picture but leaves the spinner as it was.
	 */
	private void onShowImage(final int page, final int posi,
			final boolean discolor, final Bitmap bitmap) {

		if (page == currPage && posi == position) {
			ImageView img = img1.getVisibility() == View.VISIBLE ? img1 : img2;
			if (bitmap != null) {
				loading.setVisibility(View.GONE);
				// A fresh fade animation is loaded here rather than the fade_in field, whose
				// listener would otherwise change the menu bar.
				img.setAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
				img.setImageBitmap(bitmap);
				// The star is refreshed only when a picture is actually shown.
				toggleFavoriteStatus(page, posi);
			} else {
				img.setImageBitmap(null);
			}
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
	 * Sets the star from showPhoto(3, url): a non-empty result means favourite. In server mode the
	 * URL is first passed to savePhoto with 4, and without a cached list the method returns with
	 * the star unchanged. Any other status leaves locadata null, so the star goes off.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		List<String> locadata = null;
		switch (app.getStatus()) {
		case 3:
		case 4:
			locadata = app.createCurrPageData(page);
			String url_local = locadata.get(posi);
			locadata = app.getDb().showPhoto(3, url_local);
			break;
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null) {
				WallpaperBean bean = beans.get(posi);
				String url = bean.fullpic;
				app.getDb().savePhoto(url, 4);
				locadata = app.getDb().showPhoto(3, url);
			}else{
				return;
			}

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
	 * Returning true claims the gesture at touch-down. Otherwise the touch listener would report
	 * the down event as unhandled, the view would get no further events, and onFling would never
	 * fire.
	 */
	@Override
	public boolean onDown(MotionEvent e) {

		return true;
	}

	/**
	 * A fling counts when it moves over 100 px sideways at more than 200 px/s horizontally and
	 * under 250 px vertically. In server mode it is refused with a hint while the current page's
	 * list is not cached. Every path returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
        if (app.getStatus() != 4
                && app.getStatus() != 3 
                && app.getCacheData(currPage) == null) {
            tolMessage(getString(R.string.loadmore));
            return false;
        }else if ((Math.abs((e1.getY() - e2.getY())) > 250)) {
			return false;
		}
		// left
		if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) {
			if (app.getStatus() != 4
					&& app.getStatus() != 3) {
				// Going forward from the last item of the last page stops with a toast. Otherwise,
				// with a list of four for example, position 3 plus one reaches 4, which is at
				// least the size, so the view moves to position 0 of the next page.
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
			} else {
				if (currPage == pageCount
						&& position == app.createCurrPageData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}

			// Visibility flips and isNext is set before onChangeBegin, because onShowImage draws
			// into the visible view and willLoadMore reads isNext; the animations then slide the
			// old view out and the new one in.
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
			// right
		} else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 200) {
			// Going back from position 0 of page 1 stops with a toast. Otherwise, dropping below 0
			// moves to position 3 of the previous page, the same last slot willLoadMore assumes.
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

	/**
	 * The showmenu button only swaps itself for the menu bar; the bar is hidden again through the
	 * fade_out listener.
	 */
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
            // Toggles the favourite for the shown item's URL: the cached bean's fullpic in server
            // mode, the raw URL in local mode. isfavorite decides between delete and save, and
            // after a failed call the star and the flag are set back to their previous state.
            if (app.getStatus() != 4
                    && app.getStatus() != 3) {
                // In server mode there is no URL to store until the current page's list is cached,
                // so the user is asked to load more.
                if (app.getCacheData(currPage) == null) {
                    tolMessage(getString(R.string.loadmore));
                } else if (isfavorite) {
                    boolean succ = app.getDb().deletePhoto(
                            app.getCacheData(currPage).get(position).fullpic,
                            String.valueOf(3));
                    if (succ) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    } else {
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }
                } else {
                    boolean succ = app.getDb().savePhoto(
                            app.getCacheData(currPage).get(position).fullpic,
                            3);
                    if (succ) {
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
                String url = app.createCurrPageData(currPage).get(position);
                if (isfavorite) {
                    boolean succ = app.getDb().deletePhoto(url, String.valueOf(3));
                    if (succ) {
                        favorite.setImageResource(android.R.drawable.btn_star_big_off);
                        isfavorite = false;
                    } else {
                        isfavorite = true;
                        favorite.setImageResource(android.R.drawable.btn_star_big_on);
                    }
                } else {
                    boolean succ = app.getDb().savePhoto(url, 3);
                    if (succ) {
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
	 * Builds the two progress dialogs the tasks request: id 1 for setting the wallpaper, id 2 for
	 * saving. showDialog creates each dialog once and reuses it, so the fields keep pointing at
	 * the dialogs the tasks later dismiss.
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
		}
		return dialog;

	}

	/**
	 * Sets the system wallpaper from the shown item on a background thread while dialog 1 is
	 * showing.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			// The isShowing check covers a dialog the user has already cancelled.
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result) {
				tolMessage(getString(R.string.setwallsucc));
			} else {
				tolMessage(getString(R.string.setwallfaild));
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
			super.onPreExecute();
		}

		/**
		 * Resolves the current item's URL, gets its bitmap through cacheImage and hands it to the
		 * platform. A missing item or null bitmap also posts what=14, so the user sees that hint
		 * and then the failure toast from onPostExecute.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					// toasts must be shown from the UI thread
					handler.sendEmptyMessage(14);
					return false;
				}
				url = data.get(position);

			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				WallpaperBean wallpaperBean = data.get(position);
				url = wallpaperBean.fullpic;
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false,
					false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			}

			try {
				// Resolves to the inherited setWallpaper(Bitmap), not the no-argument method
				// above; any exception it throws becomes a false result.
				setWallpaper(bitmap);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}

			return true;
		}
	}

	/**
	 * Saves a copy of the shown item to external storage and returns a code for onPostExecute: 0
	 * for no item or image, 1 for storage not mounted, 2 for saved, 3 for a failed write.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		public SaveToSdCardTask() {
			super();
		}

		@Override
		protected void onPreExecute() {
			showDialog(2);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url = "";
			WallpaperBean bean = null;
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0
						|| position >= data.size()) {
					return 0;
				}
				url = data.get(position);

			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					return 0;
				}
				bean = data.get(position);
				url = bean.fullpic;
			}

			// The URL is rewritten with "s" plus the wallpaper's desired minimum width, for
			// example "s960" for a width of 960, before the fetch.
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false,
					false);
			if (bitmap == null) {
				return 0;
			}
			// A non-null path means the file was written; null leads to code 3.
			String path = DalvonixTools.writeBitmap2SDCard(bitmap);
			if (path != null) {
				bitmap.recycle();
				return 2;
			} else {
				return 3;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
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
			super.onPostExecute(result);
		}
	}

	/**
	 * Writes the shown item's cached bitmap to external storage and sends the file in an
	 * ACTION_SEND intent. Nothing happens when StringUtil.isNotNull rejects the share title, and a
	 * missing item or a cache miss gives a hint instead. The read and the write run on the UI
	 * thread.
	 */
	private void shareBitmap() {

		if (!StringUtil.isNotNull(app.getShare_app_title())) {
			return;
		}
		String url = "";
		if (app.getStatus() == 3
				|| app.getStatus() == 4) {
			List<String> data = app.createCurrPageData(currPage);
			if (data == null || data.size() <= 0 || position >= data.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			url = data.get(position);

		} else {
			ArrayList<WallpaperBean> data = app.getCacheData(currPage);
			if (data == null || position >= data.size()) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			WallpaperBean bean = data.get(position);
			url = bean.fullpic;
		}

		Bitmap bitmap = DalvonixTools.readImage(this, url, false);
		if (bitmap == null) {
			tolMessage(getString(R.string.change_one));
			return;
		}
		String file_url_in_sdcard = DalvonixTools.writeBitmap2SDCard(bitmap);
		file_url_in_sdcard = "file://" + file_url_in_sdcard;
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		
		shareIntent
		.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
        
		shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
        
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(file_url_in_sdcard));

		shareIntent.setType("image/png");

		startActivity(shareIntent);
	}

	/**
	 * Worker that downloads the item list for a page from app.currURL(page) and stores it in
	 * DalvonixApp.cache under that URL, then shows or fetches the requested item.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int posi;
		public LoadImageListThread(int page, int posi) {
			super();
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			// The user may have moved on while this runnable waited in the executor, so pages more
			// than one away from currPage are not fetched.
			if(Math.abs(page - currPage) > 1) return;
			String url = app.currURL(page);
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				// Checked again because the network fetch can take long enough for the user to
				// swipe further.
				if (Math.abs(page - currPage) <= 1) {
					if (posi < result.size()) {
						WallpaperBean bean = result.get(posi);
						Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
								bean.fullpic, false);
						// A locally cached bitmap goes straight to imageHandler as what=5;
						// otherwise a LoadImageThread downloads it.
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
	/**
	 * Worker that downloads one item's bitmap; it is queued by what=2 and what=15 messages and by
	 * LoadImageListThread.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;
		

		public LoadImageThread(int page, int posi) {
			super();
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
            if (Math.abs(page - currPage) > 1 ) return;

            // The spinner is shown through handler because views may only be touched on the UI
            // thread; onShowImage hides it when the picture arrives.
            if (page == currPage && posi == position) {
                handler.sendEmptyMessage(6);
            }
			
			String url = "";
			switch (app.getStatus()) {
			case 3:
			case 4:
				List<String> data = app.createCurrPageData(page);
				// Local mode fetches the URL rewritten with "s240"; server mode fetches the bean's
				// fullpic as is.
				url = StringUtil.reDoUrl(data.get(posi), "s240");

				break;
			case 1:
			case 2:
			case 5:
				ArrayList<WallpaperBean> beans = app.getCacheData(page);
				WallpaperBean bean = beans.get(posi);
				url = bean.fullpic;
				break;
			}

			// A URL already in runThreads is being fetched by another runnable, so this one does
			// nothing. The entry is removed as soon as cacheImage returns, with or without a
			// bitmap.
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
						false, false);
				runThreads.remove(url);
				if (null != bitmap) {
					// A bitmap for an item the user has left is recycled here instead of being
					// sent. onShowImage still rechecks, since the user can swipe again before the
					// message is handled.
					if (page != currPage || position != posi) {
						bitmap.recycle();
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
	 * UI-thread handler for worker requests and delayed preloads: 14 shows the change_one hint, 6
	 * shows the spinner, 16 loads a page's list, and 15 preloads a neighbour. Messages 15 and 16
	 * are dropped when their page is outside 1..pageCount or more than one page from currPage.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);

				break;
            case 16:
                int page = msg.arg1;
                int posi = msg.arg2;
                if (page > 0 && page <= pageCount ) {
                    if (Math.abs(page - currPage) <= 1) {
                        AWLog.i("Load list:" + page);
                        app.tpe.execute(new LoadImageListThread(page, posi));
                    }
                }
                break;
			case 15:
				int page1 = msg.arg1;
				int posi1 = msg.arg2;
                if (page1 > 0 && page1 <= pageCount ) {
                    if (Math.abs(page1 - currPage) <= 1) {
                        AWLog.i("willl load more>>>>" + page1 + ">>>" + posi1);
                        
                        // In local mode no list has to be fetched first, so only the position is
                        // checked, and the break skips the server branch.
                        if (app.getStatus() == 3 || app.getStatus() == 4) {
                            if (posi1 < app.createCurrPageData(page1).size()) {
                                app.tpe.execute(new LoadImageThread(page1, posi1));
                            }
                            break;
                        }
                        // In server mode an uncached list is fetched first, and
                        // LoadImageListThread then fetches the item itself.
                        ArrayList<WallpaperBean> beans = app.getCacheData(page1);
                        if (beans == null) {
                            app.tpe.execute(new LoadImageListThread(page1, posi1));
                        }else{
                            if (posi1 < beans.size()) {
                                app.tpe.execute(new LoadImageThread(page1, posi1));
                            }
                        }

                    }
                }
				break;
			}
		};
	};

	/**
	 * Loads the four slide animations used by onFling and two fades for the menu bar. Whenever the
	 * bar is showing, a slide-in fades it out; with the bar hidden, only arriving at position 0 of
	 * page 1 fades it in. The fade listeners then set the final visibility of the bar and the
	 * showmenu button.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		right_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage==1 && position==0) {
					menus.startAnimation(fade_in);
				}else if (menus.getVisibility() == View.VISIBLE) {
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
				if (menus.getVisibility() != View.VISIBLE && currPage==1 && position==0) {
					menus.startAnimation(fade_in);
				}else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}
		});
		fade_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// The bar is made visible when the fade ends; the showmenu button was already
				// hidden when the fade started.
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}
			}
		});
		fade_out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

				// Hides the bar and brings back the showmenu button so the user can open the menu
				// again.
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {

			}
		});
	}

	/**
	 * Must be called on the UI thread, which is why background code posts what=14 instead of
	 * calling it.
	 */
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
