/*
 * Shows one wallpaper full screen and lets the user swipe to the next or previous one, set it as
 * wallpaper, save it, share it or mark it as a favourite. Statuses 1, 2 and 5 take images from
 * per-page WallpaperBean lists in the app cache; statuses 3 and 4 take them from the string lists
 * that createCurrPageData builds. onCreate reads the page and position from the intent, then
 * onChangeBegin shows the current image if it is cached and otherwise posts messages that run
 * LoadImageListThread or LoadImageThread on app.tpe. Those workers send results back through
 * imageHandler to onShowImage, which draws only what still matches currPage and position.
 */
package com.dalvonix.nflwallpapers;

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
import com.dalvonix.nflwallpapers.data.WallpaperBean;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DalvonixTools;
import com.dalvonix.nflwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Two ImageViews take turns: the visible one holds the current image, and on a fling the other one
 * is revealed and animated in.
 */
public class PhotoActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

	private DalvonixApp app;
	/**
	 * Index within currPage; the code treats 3 as the last slot of a page when it wraps backwards
	 * or prefetches.
	 */
	private int position;
	private int pageCount;
	/**
	 * One-based page number: handlers drop pages at or below 0 and pages above pageCount.
	 */
	private int currPage;
	private ImageView showmenu;
	ImageView img1;
	ImageView img2;
	private ProgressBar loading;
	private int clientwidth;
	private int clientheight;
	private ImageButton favorite;
	private LinearLayout menus;
	/**
	 * Mirrors the star icon so that a tap on the favourite button knows whether to delete or save.
	 */
	private boolean isfavorite;
	private Animation left_out;
	private Animation right_in;
	private Animation in_left;
	private Animation out_right;
	private Animation fade_in;
	private Animation fade_out;
	/**
	 * URLs that a LoadImageThread is downloading at the moment, so a second worker for the same
	 * URL skips the download.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Direction of the last fling, used by willLoadMore to prefetch the neighbour in the direction
	 * of travel first.
	 */
	private boolean isNext;
	/**
	 * Maximum distance in pages between a request and currPage; farther requests are dropped, e.g.
	 * with currPage 3 a queued request for page 1 gives |1-3| = 2 > 1 and is ignored.
	 */
	private final static int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * The order matters: initData must set currPage and position, and initView must bind the
	 * views, before onChangeBegin draws the first image. initAdView needs the layout from
	 * setContentView.
	 */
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
	
	/**
	 * @Description: 换图开始
	 */
	void onChangeBegin(){
		// Shows the image at currPage/position from cache, then schedules prefetching of both
		// neighbours whether or not the cache hit.
		switch (app.getStatus()) {
		// 服务器数据
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage,position);
			break;
		// 本地数据
		case 3:
		case 4:
				readCacheForLocal(currPage,position);
			break;

		default:
			break;
		}
		willLoadMore(currPage,position);
	}
	
	/**
	 * Works out the next and the previous slot and asks handler (what 15) to preload them.
	 * Example: page 2, posi 3 gives next = page 3 posi 0 and previous = page 2 posi 2; page 2,
	 * posi 0 gives next = page 2 posi 1 and previous = page 1 posi 3. Requests that fall outside
	 * 1..pageCount are dropped later by the handler.
	 */
	private void willLoadMore(int page,int posi){
		int w_page = page;
		int w_posi = posi;
		int l_page;
		int l_posi;
		if (posi == 3) {
			w_page=page+1;
			w_posi=0;
			l_page=page;
			l_posi=posi-1;
		}else if(posi == 0){
			w_page=page;
			w_posi=posi+1;
			l_page=page-1;
			l_posi=3;
		}else {
			l_page=page;
			l_posi=posi-1;
			w_page=page;
			w_posi=posi+1;
		}
		int in_danlay = 2000;
		int out_danlay = 3000;
		// The neighbour in the direction of travel loads after 2000 ms and the other after 3000
		// ms, so the image the user is likely to see next is fetched first.
		if (isNext) {
			in_danlay = 2000;
			out_danlay = 3000;
		}else {
			in_danlay = 3000;
			out_danlay = 2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = w_page;
		msg.arg2 = w_posi;
		handler.sendMessageDelayed(msg, in_danlay);
		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = l_page;
		msg.arg2 = l_posi;
		handler.sendMessageDelayed(msg, out_danlay);
	}
	
	

	// 缓存图片显示与否
	private void readCacheForLocal(int page, int posi) {
		// Draws the cached file if there is one; if not, it clears the view with the darker
		// background and asks imageHandler to download it 500 ms later. A position past the end of
		// the list does nothing.
		List<String> al = app.createCurrPageData(page);
		if (posi < al.size()) {
			String url = al.get(posi);
			Bitmap bm = DalvonixTools.readImage(PhotoActivity.this, url,
					false);
			onShowImage(page, posi, bm == null, bm);
			if (bm == null) {
				Message msgg = imageHandler.obtainMessage();
				msgg.what = 2;
				msgg.arg1 = page;
				msgg.arg2 = posi;
				imageHandler.sendMessageDelayed(msgg, 500);
			}
		}
	}

	/**
	 * A null list means the page list itself is not loaded yet, so the view is cleared and handler
	 * (what 16) fetches the list after 500 ms; the list worker then shows or downloads the image.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> beans = app
				.getCacheData(page);
		if (beans == null) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else {
				// The page list is present, so only the bitmap can be missing; a miss draws the
				// darker background and queues a download through imageHandler.
				if (posi < beans.size()) {
					Bitmap bm = DalvonixTools.readImage(PhotoActivity.this,
							beans.get(posi).fullpic, false);
					onShowImage(page, posi, bm == null, bm);
					if (bm == null) {
						Message msgg = imageHandler.obtainMessage();
						msgg.what = 2;
						msgg.arg1 = page;
						msgg.arg2 = posi;
						imageHandler.sendMessageDelayed(msgg, 500);
					}
				}

		}
	}
	
	public void initAdView(){
		// The ad config expires after 5 minutes (1000 * 60 * 5 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(PhotoActivity.this, getString(R.string.adwhirl_key));
		
		// Converts 320x52 dp to pixels with rounding; at density 1.5 that is (int)(480 + 0.5) =
		// 480 by (int)(78 + 0.5) = 78.
		final float DENSITY = getResources().getDisplayMetrics().density;
		int width = (int)(320f*DENSITY+ 0.5f);
		int height = (int)(52f*DENSITY+ 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width,height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout,adWhirlLayoutParams);
		layout.invalidate();
	}
	
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		// The caller must supply position, pageCount and currPage as extras; getExtras() is
		// dereferenced with no null check.
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any display with a side over 500 px is treated as 480x800; for example, 720x1280 becomes
		// 480x800, while 320x480 keeps its real size.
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
		// Both image views send raw touches to one detector, which calls back into this activity's
		// onFling.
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

	GestureDetector mGestureDetector;

	/**
	 * A fling is ignored if it drifts more than 250 px vertically, and it counts only if it moves
	 * over 100 px horizontally faster than 200 px/s. A right-to-left fling advances and a
	 * left-to-right fling goes back.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// For server statuses with no cached list for currPage, swiping cannot compute the next
		// slot, so the user is told to wait for more to load.
		if (app.getStatus() != 4
				&& app.getStatus() != 3
				&& app.getCacheData(currPage) == null)
			tolMessage(getString(R.string.loadmore));
		else if (!(Math.abs(e1.getY() - e2.getY()) > 250)) {
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
				if (app.getStatus() != 4
						&& app.getStatus() != 3) {
					// The last image of the last page stops forward movement; returning early
					// leaves the visible view and position unchanged.
					if (currPage == pageCount
							&& position == app.getCacheData(currPage).size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					position++;
					// Passing the end of the current page's list wraps to slot 0 of the next page;
					// with 4 items, position 3 becomes page+1, position 0.
					if (position >= app.getCacheData(currPage).size()) {
						position = 0;
						currPage++;
					}
				} else {
					if (currPage == pageCount
							&& position == app.createCurrPageData(currPage)
									.size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					position++;
					if (position >= app.createCurrPageData(currPage).size()) {
						position = 0;
						currPage++;
					}
				}
				// Visibility is swapped before onChangeBegin so that onShowImage, which draws into
				// whichever view is visible, puts the new image into the incoming view.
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
				// Page 1, slot 0 is the first image, so it cannot go back further.
				if (position <= 0 && currPage == 1) {
					tolMessage(getString(R.string.firstpage));
				} else {
					position--;
					// Stepping back from slot 0 lands on slot 3 of the previous page.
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
		}
		return false;
	}

	/**
	 * @param page
	 *            :需要显示的页号
	 * @param posi
	 *            :需要显示的图片位置
	 * @param discolor
	 *            :显示加深
	 * @param bitmap
	 *            :需要显示的图片
	 */
	private void onShowImage(int page, int posi, boolean discolor,
			Bitmap bitmap) {
		// Late results for a slot the user has already left are recycled instead of drawn, because
		// only the current page and position may reach the screen.
		if (page == currPage && posi == position) {
			ImageView imageview = img1;
			if (img1.getVisibility() == ImageView.VISIBLE)
				imageview = img1;
			else
				imageview = img2;
			if (bitmap != null) {
				loading.setVisibility(LinearLayout.GONE);
				Animation animation = AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in);
				imageview.setAnimation(animation);
				imageview.setImageBitmap(bitmap);
				// The favourite star is refreshed only once a real bitmap is shown.
				toggleFavoriteStatus(page,posi);
			} else {
				imageview.setImageBitmap(null);
			}
			// discolor is true when no bitmap was found, giving a placeholder background while the
			// download is pending.
			if (discolor)
				imageview.setBackgroundResource(R.drawable.imageback);
			else
				imageview.setBackgroundDrawable(null);
		} else {
			if (bitmap != null)
				bitmap.recycle();
		}
	}
	
	/**
	 * Looks up the slot's URL in the database under type 3 and sets the star and isfavorite from
	 * whether any row comes back. For server statuses the URL is also saved under type 4 first;
	 * with no cached list it returns and leaves the star as it was.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app
					.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic,
						4);
				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			}else {
				return;
			}
			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(
					3,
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
	 * Returning true from onDown is needed for the detector to go on and report onFling.
	 */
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
		// Both branches follow the same toggle: when isfavorite, a successful delete turns the
		// star off and a failed one keeps it on; otherwise a successful save turns it on with a
		// success toast and a failure keeps it off with a failure toast. Statuses 3 and 4 use the
		// string URL; other statuses use the bean's fullpic and need the page list to be cached.
		case R.id.favorite:
			// 3: 收藏
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				if (isfavorite) {
					if (app.getDb().deletePhoto(
							app.createCurrPageData(currPage).get(position),
							3 + "")) {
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
				return;
			}
			if (app.getCacheData(currPage) == null) {
				tolMessage(getString(R.string.loadmore));
				break;
			}
			if (isfavorite) {
				if (app.getDb().deletePhoto(
						app.getCacheData(currPage).get(position).fullpic,
						3 + "")) {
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

			break;
		case R.id.showmenu:
			// Swaps the small menu toggle for the full menu bar; the fade animations swap them
			// back later.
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

	private final static int SAVETOSDCARD_DIALOG = 2;
	private final static int SET_WALLPAPER_DIALOG = 1;
	ProgressDialog saveToSDCardDialog;
	ProgressDialog setWallpaperDialog;

	/**
	 * Called through showDialog; the dialogs are kept in fields so that each task's onPostExecute
	 * can dismiss its own.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case SET_WALLPAPER_DIALOG:
			setWallpaperDialog = new ProgressDialog(PhotoActivity.this);
			setWallpaperDialog
					.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case SAVETOSDCARD_DIALOG:
			saveToSDCardDialog = new ProgressDialog(PhotoActivity.this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		default:
			return null;
		}
	}

	private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String imagePath = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> list = app.createCurrPageData(currPage);
				if (list != null && list.size() > 0
						&& position < list.size()) {
					imagePath = list.get(position);
				}else{
					tolMessage(getString(R.string.change_one));
					return;
				}
			}else {
				ArrayList<WallpaperBean> list = app
						.getCacheData(currPage);
				if (list != null && position < list.size()) {
					imagePath = list.get(position).fullpic;
				}else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			}
			Bitmap bm = DalvonixTools.readImage(PhotoActivity.this, imagePath,
					false);
			// No cached bitmap yet means there is nothing to share, so the user is asked to pick
			// another image.
			if (bm == null) {
				tolMessage(getString(R.string.change_one));
				return;
			}
			imagePath = DalvonixTools.writeBitmap2SDCard(bm);
			imagePath = "file://" + imagePath;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					app.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					app.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
			shareIntent.setType("image/png");
			startActivity(shareIntent);
		}
	}

	// 读取缓存后续操作
	Handler imageHandler = new Handler() {
		// Runs on the thread that created the activity: what 2 queues a download for a slot after
		// the same range check as handler, and what 5 hands a finished bitmap to onShowImage with
		// no placeholder.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				if(page <= 0 || page > pageCount || Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
					return;
				app.tpe.execute(new LoadImageThread(page, posi));
				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			}
			super.handleMessage(msg);
		}

	};

	Handler handler = new Handler() {
		// Background code reaches the UI through these codes: 16 loads a page list, 6 shows the
		// spinner, 14 shows the "change one" toast, and 15 preloads a neighbouring slot. Each
		// range check drops pages outside 1..pageCount or more than one page from currPage.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 16:
				int page = msg.arg1;
				int posi = msg.arg2;
				if(page <= 0 || page > pageCount || Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
					return;
				AWLog.i("Load list:" + page);
				app.tpe.execute(new LoadImageListThread(page, posi));
				break;
			case 6:
				loading.setVisibility(LinearLayout.VISIBLE);
				break;
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			case 15:
				page = msg.arg1;
				posi = msg.arg2;
				if(page <= 0 || page > pageCount || Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
					return;
				AWLog.i("willl load more>>>>" + page +">>>"+ posi);
				// For statuses 3 and 4 only the image has to be fetched; for server statuses a
				// missing page list has to be fetched first, and the list worker then loads the
				// image.
				if (app.getStatus() == 3 || app.getStatus() == 4) {
					if (posi < app.createCurrPageData(page).size()) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}
					break;
				}
				ArrayList<WallpaperBean> beans = app
						.getCacheData(page);
				if (beans == null)
					app.tpe.execute(new LoadImageListThread(page, posi));
				else {
					if (posi < beans.size())
						app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			}
		};
	};

	/**
	 * Downloads one full-size image on app.tpe and posts it to imageHandler (what 5) only if its
	 * slot is still current; otherwise the bitmap is recycled at once.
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
			// The user may have swiped away while this waited in the pool queue.
			if(Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
				return;
			// The spinner appears only for the slot on screen; preloads of neighbours load
			// silently.
			if (page == currPage && posi == position) {
				Message start = handler.obtainMessage();
				start.what = 6;
				start.sendToTarget();
			}
			String bigURL = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				bigURL = app.getCacheData(page).get(posi).fullpic;
				break;
			case 3:
			case 4:
				// Local entries are loaded through a rewritten URL with "s240", while server
				// entries use fullpic as it is.
				bigURL = StringUtil.reDoUrl(app.createCurrPageData(page).get(
						posi), "s240");
				break;
			}
			// The URL is removed again after cacheImage returns, whether it succeeded or not, so a
			// later request can retry.
			if (!runThreads.contains(bigURL)) {
				runThreads.add(bigURL);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						bigURL, false,false);
				runThreads.remove(bigURL);
				if (bitmap != null) {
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

	/**
	 * Fetches the WallpaperBean list for a page, stores it in DalvonixApp.cache under the page
	 * URL, then shows the requested slot from cache or queues a LoadImageThread for it.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageListThread(int page, int posi) {
			this.posi = posi;
			this.page = page;
		}

		@Override
		public void run() {
			if(Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
				return;
			String url = app.currURL(page);
			ArrayList<WallpaperBean> data = DataCenter.GetImageList(url);
			if (data != null && data.size() > 0) {
				DalvonixApp.cache.put(url, data);
					// The range is checked again because currPage can change while the list is
					// being fetched.
					if(Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
						return;
					if (posi < data.size()) {
						WallpaperBean bean = data.get(posi);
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
	 * Sets the current image as the system wallpaper in the background. A progress dialog shows
	 * meanwhile, and success or failure is reported as a toast.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if (result)
				tolMessage(getString(R.string.setwallsucc));
			else {
				tolMessage(getString(R.string.setwallfaild));
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(SET_WALLPAPER_DIALOG);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Any missing list, slot or bitmap posts what 14 and returns false, so the user sees
			// the "change one" toast and then the failure toast.
			String path = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> list = app.createCurrPageData(currPage);
				if (list != null && list.size() > 0
						&& position < list.size()) {
					path = list.get(position);
				}else {
					handler.sendEmptyMessage(14);
					return false;
				}
			}else {
				ArrayList<WallpaperBean> list = app
						.getCacheData(currPage);
				if (list != null && list.size() > 0
						&& position < list.size()) {
					path = list.get(position).fullpic;
				}else {
					handler.sendEmptyMessage(14);
					return false;
				}
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path,
					false,false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			}
			try {
				// The bitmap-taking setWallpaper that ContextWrapper provides can throw, for
				// example IOException; any exception counts as failure.
				setWallpaper(bitmap);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}
			return true;
		}
	}

	/**
	 * Saves the current image to external storage; doInBackground returns 0 for no image, 1 for
	 * storage not mounted, 2 for saved and 3 for a failed write, and onPostExecute turns each into
	 * a message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(SAVETOSDCARD_DIALOG);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String state = Environment.getExternalStorageState();
			if (!state.equals(Environment.MEDIA_MOUNTED))
				return 1;
			String path = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> list = app.createCurrPageData(currPage);
				if (list != null && list.size() > 0
						&& position < list.size()) {
					path = list.get(position);
				}else {
					return 0;
				}
			}else {
				ArrayList<WallpaperBean> list = app
						.getCacheData(currPage);
				if (list != null && position < list.size()) {
					path = list.get(position).fullpic;
				}else {
					return 0;
				}
			}
			// The URL is rewritten with "s" plus the desired wallpaper width; for a desired width
			// of 960 that is "s960".
			Bitmap bitmap = DalvonixTools.cacheImage(
					PhotoActivity.this,
					StringUtil.reDoUrl(path, "s"
							+ getWallpaperDesiredMinimumWidth()), false,false);
			if (bitmap == null) {
				return 0;
			} else {
				path = DalvonixTools.writeBitmap2SDCard(bitmap);
				if (path != null) {
					bitmap.recycle();
					return 2;
				} else {
					return 3;
				}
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
						.setIcon(R.drawable.sdcard).setTitle(
								R.string.check_sdcard).setPositiveButton(
								R.string.sure, null).show();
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
	 * Attached to both incoming-image animations: a swipe while the menu bar is showing fades it
	 * out, and at page 1, slot 0 a hidden menu bar fades in.
	 */
	private android.view.animation.Animation.AnimationListener animationListener = new android.view.animation.Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			if (menus.getVisibility() != LinearLayout.VISIBLE && currPage ==1 && position == 0) {
				menus.startAnimation(fade_in);
			}else if (menus.getVisibility() == LinearLayout.VISIBLE) {
				menus.startAnimation(fade_out);
			}
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
		}
	};
	
	/**
	 * Must run before the first fling, since onFling starts these animations and the listeners use
	 * menus and showmenu from initView.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		right_in.setAnimationListener(animationListener);
		in_left.setAnimationListener(animationListener);
		// Fading in hides the small toggle at the start and makes the menu bar visible at the end,
		// so it is not left half shown.
		fade_in.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if (menus.getVisibility() != LinearLayout.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != LinearLayout.VISIBLE)
					menus.setVisibility(LinearLayout.VISIBLE);
			}
		});
		// Once the fade-out ends, the menu bar is gone and the small toggle comes back.
		fade_out.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == LinearLayout.VISIBLE) {
					menus.setVisibility(LinearLayout.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * Must be called on the UI thread; background tasks send what 14 through handler instead of
	 * calling it directly.
	 */
	public void tolMessage(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

}
