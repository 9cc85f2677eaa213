/*
 * Shows wallpapers full screen one at a time and lets the user swipe between them, mark
 * favourites, set the wallpaper, save to external storage or share. The current item is the pair
 * currPage and position; each swipe moves that pair, swaps which of the two ImageViews is visible
 * and calls onChangeBegin. onChangeBegin reads the item from the app's list or cache and posts
 * delayed messages that prefetch the neighbouring items. Downloads run on app.tpe, and results
 * come back through the two Handlers to the UI thread. Every result is checked against the current
 * pair, so images for items already swiped past are recycled and never shown.
 */
package com.dalvonix.lomowallpapers;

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
import com.dalvonix.lomowallpapers.data.WallpaperBean;
import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.DalvonixTools;
import com.dalvonix.lomowallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements OnClickListener,
		OnGestureListener {
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Index inside the current page; the swipe code treats a page as positions 0 to 3, wrapping 3
	 * to 0 forward and -1 to 3 backward.
	 */
	private int position;// 当前图片位置

	/**
	 * Highest valid page number; handler messages for pages above it or below 1 are dropped.
	 */
	private int pageCount;
	private int clientwidth;
	private int clientheight;

	/**
	 * Two views alternate on each swipe so one can slide out while the other slides in; whichever
	 * is VISIBLE receives the next image.
	 */
	ImageView img1, img2;

	private Animation in_left, out_right, right_in, left_out;
	private Animation fade_in, fade_out;

	private ImageView showmenu;
	private LinearLayout menus;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon; onClick reads it to decide between deleting and saving the favourite.
	 */
	private boolean isfavorite;

	/**
	 * Direction of the last swipe, true for forward; willLoadMore uses it to prefetch the
	 * neighbour in that direction first.
	 */
	private boolean isNext;

	/**
	 * One-based page number of the shown item, updated together with position on each swipe.
	 */
	private int currPage;

	/**
	 * URLs currently being downloaded by LoadImageThread, shared across pool threads so the same
	 * URL is not fetched twice at once.
	 */
	private Vector<String> vector;

	private DalvonixApp app;

	private ProgressBar loading;

	GestureDetector mGestureDetector;

	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/**
	 * The download set must exist before any worker thread can run, so it is created here rather
	 * than in onCreate.
	 */
	public PhotoActivity() {
		vector = new Vector<String>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.photoview);
		initData();
		initView();
		initAdView();
		initAnimation();
		
		// Runs last because it needs the extras read by initData and the views found by initView
		// to place the first image.
		onChangeBegin();
	}

	/**
	 * 当需要取图片时的处理</br>
	 */
	void onChangeBegin() {
		// Statuses 1, 2 and 5 resolve the item from the per-page bean cache; 3 and 4 resolve it
		// from the string list; any other status loads nothing, but neighbours are still
		// prefetched.
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5: // 从服务器列表读取
			readCacheForServer(currPage, position);
			break;
		case 3:
		case 4: // 从本地列表读取
			readCacheForLocal(currPage, position);
			break;
		default:
			break;
		}
		// Prefetching is scheduled on every change, whether or not the current image was found
		// locally.
		willLoadMore(currPage, position);
	}

	/**
	 * Works out the next and previous item around (page, posi) and posts a message 15 for each;
	 * handler then starts a list or image load if that page is within one of currPage. Example:
	 * page 2, posi 3 gives next (3, 0) and previous (2, 2); page 1, posi 0 gives previous (0, 3),
	 * which handler drops because page 0 is below 1.
	 */
	private void willLoadMore(int page, int posi) {
		int nextPage = page, nextPosi = posi;
		int prevPage = page, prevPosi = posi;
		if (posi == 3) {
			nextPage = page + 1;
			nextPosi = 0;
			prevPosi = posi - 1;
		} else if (posi == 0) {
			nextPosi = posi + 1;
			prevPage = page - 1;
			prevPosi = 3;
		} else {
			nextPosi = posi + 1;
			prevPosi = posi - 1;
		}
		// After a forward swipe the next item is requested at 2000 ms and the previous at 3000 ms;
		// after a backward swipe the delays swap, so the direction of travel loads first.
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
		msg.arg1 = nextPage;
		msg.arg2 = nextPosi;
		handler.sendMessageDelayed(msg, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = prevPage;
		msg2.arg2 = prevPosi;
		handler.sendMessageDelayed(msg2, time2);

	}

	/**
	 * Looks up the URL for posi in the page's string list and shows it straight from the local
	 * image cache if present. Otherwise it shows an empty placeholder and asks imageHandler to
	 * download it after 500 ms; a posi beyond the list does nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size()) {
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			// A null bitmap sets discolor, so the view gets the placeholder background while the
			// download runs.
			onShowImage(page, posi, (bitmap == null), bitmap);
			if (bitmap == null) { // 如果当前页没有缓存到本地，则进行异步加载</br>
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * Same as readCacheForLocal but uses the bean cache for the page. When that page's list is not
	 * cached yet, the image is cleared and message 16 fetches the list first; LoadImageListThread
	 * then shows or downloads the image.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null); // 如果取不到cache，则清除当前图片</br>
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			// The 500 ms delay lets a quick series of swipes pass; the handler re-checks that the
			// page is still within one of currPage before starting the fetch.
			handler.sendMessageDelayed(msg, 500);
		} else {
			if (posi < beans.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this,
						beans.get(posi).fullpic, false);
				onShowImage(page, posi, (bitmap == null), bitmap);
				if (bitmap == null) { // 如果当前页没有缓存到本地，则进行异步加载</br>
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
	 * Adds an AdWhirl banner centred at the bottom of the photoview layout. The ad configuration
	 * expires after five minutes, and the 320 by 52 dp size is converted to pixels with +0.5
	 * rounding, e.g. density 1.5 gives 480 by 78.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);// 5 Min.
        AdWhirlTargeting.setTestMode(false);
        
        AdWhirlLayout adWhirlLayout =new AdWhirlLayout(this, this.getString(R.string.adwhirl_key));
        float DENSITY = getResources().getDisplayMetrics().density; 
        int scaledWidth = (int)(320 * DENSITY + 0.5f);
        int scaledHeight = (int)(52 * DENSITY + 0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams =
                        new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.photoview);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
	}

	/**
	 * Reads the starting item and page count from the launching Intent's extras; a missing extras
	 * Bundle would throw here.
	 */
	private void initData() {
		Bundle bundle = this.getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any display wider or taller than 500 px is recorded as 480 by 800; e.g. 720 by 1280
		// becomes 480 by 800, while 320 by 480 is kept.
		if (clientwidth > 500 || clientheight > 500) {
			clientwidth = 480;
			clientheight = 800;
		}
	}

	private void initView() {
		img1 = (ImageView) this.findViewById(R.id.img1);
		img2 = (ImageView) this.findViewById(R.id.img2);
		loading = (ProgressBar) findViewById(R.id.process);

		showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		menus = (LinearLayout) findViewById(R.id.menus);
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);

		// Both image views route touches to this detector, which calls back onDown and onFling on
		// this activity.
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
	 * Puts a bitmap into the visible view only if (page, posi) is still the current item.
	 * Otherwise the bitmap is recycled so late downloads for items already swiped past free their
	 * memory and do not overwrite the current one.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {

		if (page != currPage || posi != position) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}
		ImageView imageView = null;
		// Swipe code changes visibility before calling onChangeBegin, so the visible view here is
		// the one sliding in.
		if (img1.getVisibility() == View.VISIBLE) {
			imageView = img1;
		} else
			imageView = img2;

		// On success the spinner shown by message 6 is hidden and the favourite star is refreshed
		// for this item; a null bitmap just blanks the view.
		if (bitmap != null) {
			loading.setVisibility(View.GONE);
			imageView.setAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			imageView.setImageBitmap(bitmap);
			toggleFavoriteStatus(page, posi);
		} else {
			imageView.setImageBitmap(null);
		}
		// discolor true shows the placeholder background behind a missing image; false removes any
		// background.
		if (discolor)
			imageView.setBackgroundResource(R.drawable.imageback);
		else {
			imageView.setBackgroundDrawable(null);
		}

	}

	/**
	 * 读取图片时，判断当前图片是否存在于Faviorte中</br>
	 * @param page
	 * @param posi
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		// Stays null for unknown statuses, which leaves the star off.
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null) {
				// For cached server items it first stores the URL in the db with type 4, then asks
				// whether a type 3 record exists, the type onClick saves and deletes as
				// favourites. If the page's beans are gone it returns without touching the star.
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);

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

		default:
			break;
		}

		// Any matching row means the item is a favourite.
		if (locadata != null && locadata.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	/**
	 * Handles swipes only when the current page's data is available: statuses 3 and 4 always have
	 * their list, other statuses need the bean cache, otherwise a "load more" toast is shown.
	 * Always returns false.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		if (app.getStatus() == 3
				|| app.getStatus() == 4
				|| app.getCacheData(currPage) != null) {
			// A fling that moves more than 250 px vertically is ignored, so diagonal drags are not
			// taken as page turns.
			if (Math.abs(e1.getY() - e2.getY()) > 250)
				return false;

			// Finger moved left by over 100 px at more than 200 px/s horizontally: go to the next
			// item.
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
				if (app.getStatus() == 3
						|| app.getStatus() == 4) {
					// Stops at the final item of the final page. Example: pageCount 5 with four
					// items on page 5 stops at currPage 5, position 3.
					if (currPage == pageCount
							&& position == app.createCurrPageData(currPage)
									.size() - 1) {
						tolMessage(this.getString(R.string.lastpage));
						return false;
					}
					// Moving past the page's last item wraps to position 0 of the next page, e.g.
					// page 2 position 3 becomes page 3 position 0.
					position++;
					if (position >= app.createCurrPageData(currPage).size()) {
						position = 0;
						currPage++;
					}
				} else {
					if (currPage == pageCount
							&& position == app.getCacheData(currPage).size() - 1) {
						tolMessage(this.getString(R.string.lastpage));
						return false;
					}
					position++;
					if (position >= app.getCacheData(currPage).size()) {
						position = 0;
						currPage++;
					}
				}

				// Visibility is swapped before onChangeBegin so onShowImage writes into the
				// incoming view; the outgoing view keeps its old image while it animates out.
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

				// Only the first item of page 1 blocks a backward swipe.
				if (position <= 0 && currPage == 1) {
					tolMessage(this.getString(R.string.firstpage));
				} else {
					position--;
					// Stepping back from position 0 lands on position 3 of the previous page, e.g.
					// page 3 position 0 becomes page 2 position 3.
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

	/**
	 * Returning true claims the down event so the detector goes on to report the fling.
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
	 * Loads the slide and fade animations once. Listeners on the two slide-in animations toggle
	 * the menu bar each time an image arrives, and the fade listeners apply the matching
	 * visibility when a fade starts or ends.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);

		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		right_in.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			// Fades the menu in when arriving on the first item of page 1 with the menu hidden;
			// otherwise a visible menu fades out on every swipe.
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}
		});
		in_left.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1
						&& position == 0) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
			}
		});

		// Visibility is only switched at the end of the fade, while the menu toggle button is
		// hidden as soon as the fade starts.
		fade_in.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE)
					menus.setVisibility(View.VISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE)
					showmenu.setVisibility(View.GONE);
			}
		});
		// Once the fade-out ends the menu is hidden and the toggle button that reopens it is shown
		// again.
		fade_out.setAnimationListener(new AnimationListener() {

			public void onAnimationEnd(Animation animation) {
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

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Sets the current item as the system wallpaper off the UI thread, showing dialog 1 until it
	 * finishes. Errors inside the background step are reported through handler message 14, since
	 * toasts must be made on the UI thread.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result)
				tolMessage(getString(R.string.setwallsucc));
			else
				tolMessage(getString(R.string.setwallfaild));

		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			WallpaperBean bean = null;
			String url = "";
			if (app.getStatus() == 3 
					|| app.getStatus() == 4 ) {
				List<String>data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0
						&& position < data.size()) {
					url = data.get(position);
				}else{
					// Besides this toast, the false result also makes onPostExecute show the
					// failure toast.
					handler.sendEmptyMessage(14);
					return false;
				}				
			}else{
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null && data.size() > 0
						&& position < data.size()) {
					bean = data.get(position);
					url = bean.fullpic;
				}else{
					handler.sendEmptyMessage(14);
					return false;
				}
			}
			
			Bitmap bitmap = null;
			// cacheImage may go to the network, which is why this runs in doInBackground.
			if ((bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false)) == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					// Resolves to the Context method setWallpaper(Bitmap), not the no-argument
					// private method of this activity; any exception is logged and reported as
					// failure.
					setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Called by showDialog only the first time an id is shown, so each ProgressDialog is built
	 * once and kept in its field for the tasks to dismiss later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(this.getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);

			dialog = setWallpaperDialog;
			break;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(this.getString(R.string.savepicing));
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
	 * Sends the current image through an ACTION_SEND chooser. It only runs when a share title is
	 * set and only uses an image already in the local cache, with no download. Any lookup miss
	 * shows the "change one" toast.
	 */
	private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String url = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data != null && data.size() > 0
						&& position < data.size()) {
					url = data.get(position);
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data != null 
						&& position < data.size()) {
					WallpaperBean bean = data.get(position);
					url = bean.fullpic;
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			}

			Bitmap bitmap = null;
			bitmap = DalvonixTools.readImage(this, url, false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				url = DalvonixTools.writeBitmap2SDCard(bitmap);
				url = "file://" + url;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				intent.setType("image/png");
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Saves the current image to external storage. Result codes go from doInBackground to
	 * onPostExecute: 0 no image available, 1 storage not mounted, 2 saved, 3 write failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Integer result = 0;
			String sdState = Environment.getExternalStorageState();
			if (!sdState.equals(Environment.MEDIA_MOUNTED)) {
				result = 1;
			} else {
				String url = "";
				if (app.getStatus() == 3
						|| app.getStatus() == 4) {
					List<String> data = app.createCurrPageData(currPage);
					if (data != null && data.size() > 0
							&& position < data.size()) {
						url = data.get(position);
					} else {
						return result;
					}
				} else {
					ArrayList<WallpaperBean> data = app.getCacheData(currPage);
					if (data == null || position >= data.size()) {
						return 0;
					} else {
						WallpaperBean bean = data.get(position);
						url = bean.fullpic;
					}
				}

				Bitmap bitmap = null;
				// The URL is rewritten with a token made of "s" and the desired minimum wallpaper
				// width, e.g. "s960" when that width is 960, before the image is fetched.
				url = StringUtil.reDoUrl(url, "s" + PhotoActivity.this.getWallpaperDesiredMinimumWidth());
				bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
				if (bitmap == null) {
					result = 0;
				} else {
					if (DalvonixTools.writeBitmap2SDCard(bitmap) != null) {
						bitmap.recycle();
						result = 2;
					} else
						result = 3;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// saveToSDCardDialog was created by showDialog(2) in onPreExecute, so it is set before
			// this runs.
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 0:
				tolMessage(PhotoActivity.this.getString(R.string.change_one));
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard)// 提示sd卡不可用 
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(PhotoActivity.this.getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(PhotoActivity.this.getString(R.string.save_faild));
			default:
				break;
			}
		}
	}

	public void tolMessage(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Dispatches the bottom menu buttons. Favourite toggles a type 3 db record for the current URL
	 * and sets the star from the db call's result. Wallpaper and save run their tasks, share opens
	 * the chooser, and the toggle button reveals the menu bar.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.favorite://收藏/取消收藏
			if (app.getStatus() == 3 || app.getStatus() == 4) {
				if (isfavorite) {
					// If deleting fails the star stays on, so the icon always follows what the db
					// reported.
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
							app.createCurrPageData(currPage).get(position), 3)) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite .setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			} else {
				// For server statuses the current page's beans may not be cached yet, in which
				// case nothing is changed.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.change_one));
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
							app.getCacheData(currPage).get(position).fullpic, 3)) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite .setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			}

			break;
		case R.id.wallpaper: // 设为壁纸
			setWallpaper();
			break;
		case R.id.save: // 保存
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share: // 分享
			shareBitmap();
			break;
		case R.id.showmenu: 
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * Downloads one item's image on app.tpe and, if that item is still current, hands the bitmap
	 * to imageHandler. Work for pages more than one away from currPage is skipped because the user
	 * has moved on.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				// Shows the spinner only when the current item itself is being fetched, not a
				// neighbour.
				if (page == currPage && posi==position)
					handler.sendEmptyMessage(6);

				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					url = app.getCacheData(page).get(posi).fullpic;
					break;
				case 3:
				case 4:
					// Local-list URLs are rewritten with "s240" before download.
					url = app.createCurrPageData(page).get(posi);
					url = StringUtil.reDoUrl(url, "s240");
					break;
				default:
					break;
				}

				// The URL stays in the set only during cacheImage, so a second request for the
				// same image while it downloads is skipped.
				if (!vector.contains(url)) {
					vector.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
					vector.remove(url);

					if (bitmap != null) {
						// Checked again after the download because the user may have swiped while
						// it ran; otherwise the bitmap is recycled.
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

	}

	/**
	 * 加载当前图片
	 */
	Handler imageHandler = new Handler() {

		// Runs on the UI thread. Message 2 starts an image download for (arg1, arg2) when the page
		// is valid and within one of currPage; message 5 displays a finished bitmap through
		// onShowImage, which re-checks that it is still current.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Pages outside 1..pageCount return at once, before super.handleMessage.
				if(page <=0 || page>pageCount) return;
				if ((Math.abs(page - currPage) <= 1)) {
					app.tpe.execute(new LoadImageThread(page, posi));
				}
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
	 * Fetches a page's wallpaper list from the URL given by app.currURL and stores it in app.cache
	 * under that URL. Then it either shows the item from local cache or queues a LoadImageThread.
	 * An empty or null list stores nothing.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageListThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}

		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				String url = app.currURL(page);
				ArrayList<WallpaperBean> result = (ArrayList<WallpaperBean>) DataCenter.GetImageList(url);
				if (result != null && result.size() > 0) {
					app.cache.put(url, result);
					// Re-checks distance from currPage because the list download may take long
					// enough for the user to swipe away.
					if ((Math.abs(page - currPage) <= 1) && (posi < result.size())) {
						WallpaperBean bean = result.get(posi);
						Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
						if (bitmap == null) {// 缓存中不存在，从网络下载图片
							app.tpe.execute(new LoadImageThread(page, posi));
						} else {
							// 图片在本地存在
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
	 * 加载图片列表Handler</br> 当缓存中没有图片时，发送消息从网络上获取图片列表</br> 当缓存中存在该图片时，直接从缓存中显示图片</br>
	 */
	Handler handler = new Handler() {
		// Runs on the UI thread. Message 16 fetches a page list, 6 shows the spinner, 15
		// prefetches a neighbour scheduled by willLoadMore, and 14 shows the "change one" toast
		// posted from background tasks.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 16:
				int page = msg.arg1;
				int posi = msg.arg2;
				if(page <=0 || page>pageCount) return;
				if ((Math.abs(page - currPage) <= 1)) {
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page, posi));
				}
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;

			case 15:
				int pg = msg.arg1;
				int ps = msg.arg2;
				// Drops prefetch targets before page 1 or after pageCount, such as the previous
				// item of page 1 position 0.
				if(pg <=0 || pg > pageCount) return;
				if ((Math.abs(pg - currPage) <= 1)) {
					AWLog.i("willl load more>>>>" + pg + ">>>" + ps);
					// The string list is always available for statuses 3 and 4, so only the image
					// is fetched; other statuses first need the page's bean list, loaded by
					// LoadImageListThread when missing.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (ps < app.createCurrPageData(pg).size()) {
							app.tpe.execute(new LoadImageThread(pg, ps));
						}
						break;
					}
					ArrayList<WallpaperBean> beans = app.getCacheData(pg);
					if (beans == null) {
						 app.tpe.execute(new LoadImageListThread(pg, ps));
					} else {
						if (ps < beans.size()) {
							app.tpe.execute(new LoadImageThread(pg, ps));
						}
					}
				}
				break;
			case 14:
				tolMessage(PhotoActivity.this.getString(R.string.change_one));
				break;
			default:
				break;
			}
		}
	};

}
