/*
 * Shows one wallpaper at a time, addressed by a page (currPage) and an index within it (position),
 * and lets the user swipe between images, mark favourites, set the wallpaper, save to external
 * storage or share. Images come either from cached per-page lists of DalvonixWallpaper beans (app
 * statuses 1, 2 and 5) or from per-page URL lists (statuses 3 and 4). onChangeBegin shows the
 * current image from what is already cached, then schedules delayed loads of its neighbours. Two
 * Handlers carry work between threads: handler queues list or image loads onto the app's executor
 * tpe, and imageHandler brings decoded bitmaps back to the UI thread. Background loaders check
 * currPage and position again before posting, so a result for an image the user has swiped away
 * from is not shown.
 */
package com.dalvonix.animehzwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.animehzwallpapers.data.DalvonixProp;
import com.dalvonix.animehzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.animehzwallpapers.data.DataCenter;
import com.dalvonix.animehzwallpapers.util.AWLog;
import com.dalvonix.animehzwallpapers.util.DalvonixTools;
import com.dalvonix.animehzwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements AdWhirlLayout.AdWhirlInterface, View.OnClickListener,
		GestureDetector.OnGestureListener {
	/**
	 * The two views take turns: whichever is VISIBLE is where onShowImage draws, and the other is
	 * the one sliding away.
	 */
	ImageView img1;
	ImageView img2;
	/**
	 * Page of the shown image; it is checked against 1 and pageCount, so pages count from 1.
	 */
	private int currPage;
	/**
	 * Index of the shown image within currPage, counting from 0.
	 */
	private int position;
	private Animation right_in, left_out, in_left, out_right;
	private ProgressBar loading;
	GestureDetector mGestureDetector;
	/**
	 * Last page number, read from the intent; forward swipes and prefetching stop there.
	 */
	private int pageCount;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	/**
	 * Direction of the last swipe; true means forward, which makes willLoadMore request the next
	 * image before the previous one.
	 */
	private boolean isNext;
	private ImageView favorite;
	/**
	 * Tracks whether the shown image is stored as a favourite (photo type 3); set by
	 * toggleFavoriteStatus and by the favourite button.
	 */
	private boolean isfavorite;
	private DalvonixApp app;
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Dialog id for the upload prompt; ids 1 and 2 are already taken by the progress dialogs, so
	 * this one must differ from both.
	 */
	private static final int UPLOAD_DIALOG = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (DalvonixApp) this.getApplication();
		
		// Full screen with no title only when DalvonixApp.DH is 480 or less; requestWindowFeature
		// has to run before setContentView.
		if (DalvonixApp.DH <= 480) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);			
		}
		setContentView(R.layout.photoview);
		// initData must run before onChangeBegin because it sets currPage and position, and
		// initView must run first because it finds the views that onShowImage draws into.
		this.initData();
		this.initView();
		this.initAdView();
		this.initAnimation();
		this.onChangeBegin();
	}

	/**
	 * Called on create and after each swipe, once the indices have been moved; the status picks
	 * which cache the image is read from.
	 */
	void onChangeBegin() {
		switch (this.app.getStatus()) {
		case 1:
		case 2:
		case 5:
			this.readCacheForServer(currPage, position);
			break;
		case 3:
		case 4:
			this.readCacheForLocal(currPage, position);
			break;
		default:
			break;
		}
		// Prefetching is scheduled for every status, including those that read nothing above.
		this.willLoadMore(currPage, position);
	}

	/**
	 * 预读取前后2个图片
	 * 
	 * @param page
	 * @param posi
	 */
	private void willLoadMore(int page, int posi) {
		// Neighbours assume four images per page, positions 0 to 3. For example, page 2 at posi 3
		// gives next (3, 0) and previous (2, 2), and page 2 at posi 0 gives next (2, 1) and
		// previous (1, 3). A page such as 0 is filtered out later by handler.
		int nextPage, nextPosi;
		int prevPage, prevPosi;
		if (posi == 3) {//在最后的图片
			nextPage = page + 1;
			nextPosi = 0;

			prevPage = page;
			prevPosi = 2;
		} else if (posi == 0) {//在头一个图片
			nextPage = page;
			nextPosi = 1;

			prevPage = page - 1;
			prevPosi = 3;
		} else {//中间图片
			nextPage = page;
			nextPosi = (posi + 1);

			prevPage = page;
			prevPosi = (posi - 1);
		}
		// The image in the swipe direction goes first: a forward swipe requests the next image
		// after 2 s and the previous after 3 s, and a backward swipe reverses the delays.
		int time1 = 2000, time2 = 3000;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		// Both requests go through handler's what 2 case, which decides whether to fetch the page
		// list or the image.
		Message msg1 = handler.obtainMessage();
		msg1.what = 2;
		msg1.arg1 = nextPage;
		msg1.arg2 = nextPosi;
		handler.sendMessageDelayed(msg1, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = prevPage;
		msg2.arg2 = prevPosi;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * 从SDCARD读取图片
	 * 
	 * @param page
	 * @param posi
	 */
	private void readCacheForLocal(int page, int posi) {
		// If readImage gives null, the view is cleared with the placeholder background, and a what
		// 1 message asks imageHandler to start a LoadImageThread 500 ms later.
		List<String> data = app.createCurrPageData(page);
		// A position past the end of the list shows nothing and schedules nothing here.
		if (posi < data.size()) {			
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			onShowImage(page, posi, (null == bitmap), bitmap);
			if (null == bitmap) {
				Message msg = imageHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}

	/**
	 * 从服务器上读取数据
	 * 
	 * @param page
	 * @param posi
	 */
	private void readCacheForServer(int page, int posi) {
		// A null page list means the list is not cached yet: the view is cleared without the
		// placeholder, and handler's what 2 path starts a LoadImageListThread after 500 ms.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (null == beans) {
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// With the list present, this follows the same decode-or-schedule steps as
			// readCacheForLocal, using the bean's fullpic URL.
			if (posi < beans.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this,
						beans.get(posi).fullpic);
				onShowImage(page, posi, (null == bitmap), bitmap);
				if (null == bitmap) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = page;
					msg.arg2 = posi;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}
		}
	}

	private void initData() {
		// Each key missing from the extras reads as 0 through getInt.
		Bundle bundle = this.getIntent().getExtras();
		this.position = bundle.getInt("position");
		this.pageCount = bundle.getInt("pageCount");
		this.currPage = bundle.getInt("currPage");
	}

	private void initView() {
		this.img1 = (ImageView) this.findViewById(R.id.img1);
		this.img2 = (ImageView) this.findViewById(R.id.img2);
		this.loading = (ProgressBar) this.findViewById(R.id.process);
		this.favorite = (ImageView) this.findViewById(R.id.favorite);
		this.favorite.setOnClickListener(this);
		this.findViewById(R.id.wallpaper).setOnClickListener(this);
		this.findViewById(R.id.save).setOnClickListener(this);
		this.findViewById(R.id.share).setOnClickListener(this);
		this.findViewById(R.id.info).setOnClickListener(this);
		// Both image views feed the same detector, so a fling on either reaches onFling. onDown
		// returns true so the detector goes on receiving the rest of the gesture.
		this.mGestureDetector = new GestureDetector(this);
		this.img1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return PhotoActivity.this.mGestureDetector.onTouchEvent(event);
			}

		});
		this.img2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return PhotoActivity.this.mGestureDetector.onTouchEvent(event);
			}

		});
	}

	/**
	 * Draws only when (page, posi) still equal the shown indices; any other bitmap is recycled.
	 * discolor selects the placeholder background, which is used when no bitmap could be decoded.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		if (page == currPage && posi == position) {
			// Targets the visible view; onFling swaps visibility before calling onChangeBegin, so
			// this is the view sliding in.
			ImageView imageView = img1.getVisibility() == View.VISIBLE ? img1
					: img2;
			if (null != bitmap) {
				loading.setVisibility(View.GONE);
				imageView.setAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);				
				// The star is refreshed only when a real bitmap is shown.
				this.toggleFavoriteStatus(page, posi);
			} else {
				imageView.setImageBitmap(null);
			}
			if (discolor) {
				imageView.setBackgroundResource(R.drawable.imageback);
			} else {
				imageView.setBackgroundDrawable(null);
			}
		} else {
			if (null != bitmap)
				bitmap.recycle();
		}
	}
	/**
	 * Sets the star and isfavorite from whether showPhoto with type 3 finds the URL. For statuses
	 * 1, 2 and 5 it also stores the image with savePhoto type 4 and writes a ViewPicture log each
	 * time it is shown. If the page list is missing, it returns and leaves the star unchanged.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;
		switch (this.app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<DalvonixWallpaper> beans = this.app.getCacheData(page);
			if (null != beans) {
				this.app.getDb().savePhoto(beans.get(posi).fullpic, 4);// 浏览
				this.app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = this.app.getDb().showPhoto(3, beans.get(posi).fullpic);// 收藏
			} else {
				return;
			}
			break;
		case 3:
		case 4:
			locadata = this.app.getDb().showPhoto(3,
					this.app.createCurrPageData(page).get(posi));
			break;
		// For any other status locadata stays null, so the star is turned off.
		default:
			break;
		}
		if (null != locadata && locadata.size() > 0) {
			this.favorite.setImageResource(android.R.drawable.btn_star_big_on);
			this.isfavorite = true;
		} else {
			this.favorite.setImageResource(android.R.drawable.btn_star_big_off);
			this.isfavorite = false;
		}
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {		
		AWLog.i("onFling...");
		// Swiping is refused with the loadmore toast until the current page list is cached;
		// statuses 3 and 4 skip this check because their lists come from createCurrPageData.
		if (this.app.getStatus() == 3 || this.app.getStatus() == 4
				|| this.app.getCacheData(currPage) != null) {
		} else {
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		// A fling that drifts more than 250 px vertically is ignored; a swipe needs more than 100
		// px of horizontal travel and a speed above 200.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		// A left fling moves forward. For example, on a page whose list holds 4 entries, position
		// 3 becomes position 0 of the next page.
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) { // 向左滑动
			if (this.app.getStatus() == 3 || this.app.getStatus() == 4) {
				// The end is reached only at the last entry of page pageCount.
				if (currPage == pageCount
						&& position == (this.app.createCurrPageData(currPage)
								.size() - 1)) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= this.app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			} else {
				if (currPage == pageCount
						&& position == (this.app.getCacheData(currPage).size() - 1)) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= this.app.getCacheData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}
			// Visibility is swapped before onChangeBegin so that onShowImage draws into the
			// incoming view; the outgoing view then slides out left and the incoming one slides in
			// from the right.
			if (img1.getVisibility() == View.VISIBLE) {
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.VISIBLE);
				this.isNext = true;
				this.onChangeBegin();
				img1.startAnimation(left_out);
				img2.startAnimation(right_in);
			} else {
				img2.setVisibility(View.INVISIBLE);
				img1.setVisibility(View.VISIBLE);
				this.isNext = true;
				this.onChangeBegin();
				img2.startAnimation(left_out);
				img1.startAnimation(right_in);
			}
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			// A right fling moves back and stops at position 0 of page 1. Stepping back from
			// position 0 lands on position 3 of the previous page, matching the four-per-page
			// indexing of willLoadMore.
			if (position <= 0 && currPage == 1) {
				tolMessage(getString(R.string.firstpage));
				return false;
			} else {
				position--;
				if (position == -1) {
					position = 3;
					currPage--;
				}
			}

			if (img1.getVisibility() == View.VISIBLE) {
				img2.setVisibility(View.VISIBLE);
				img1.setVisibility(View.INVISIBLE);
				this.isNext = false;
				this.onChangeBegin();
				img1.startAnimation(out_right);
				img2.startAnimation(in_left);
			} else {
				img1.setVisibility(View.VISIBLE);
				img2.setVisibility(View.INVISIBLE);
				this.isNext = false;
				this.onChangeBegin();
				img2.startAnimation(out_right);
				img1.startAnimation(in_left);
			}
		}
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

	public void initAnimation() {
		this.right_in = AnimationUtils.loadAnimation(this,
				R.anim.push_right_in);
		this.left_out = AnimationUtils.loadAnimation(this,
				R.anim.push_left_out);
		this.in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		this.out_right = AnimationUtils
				.loadAnimation(this, R.anim.push_out_right);
	}

	public void tolMessage(String str) {
		Toast.makeText(PhotoActivity.this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void adWhirlGeneric() {
	}	
	private void initAdView() {
		// Ad configuration expires after five minutes (1000 * 60 * 5 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(PhotoActivity.this,
				this.getString(R.string.adwhirl_key));

		final float DENSITY = PhotoActivity.this.getResources()
				.getDisplayMetrics().density;
		// The banner is 320 x 52 dp, converted to pixels with rounding; at density 1.5 that is 480
		// x 78 px.
		final int WIDTH = (int) (320 * DENSITY + 0.5f);
		final int HEIGHT = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				WIDTH, HEIGHT);
		// Pinned to the bottom centre of the photoview layout, which is cast to RelativeLayout so
		// these rules apply.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);		
		RelativeLayout layout = (RelativeLayout) this
				.findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Runs on the UI thread. what 2 is a load request for page arg1 and position arg2, what 4
	 * shows the spinner, and what 9 shows the change_one toast so background work can report
	 * failures.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Requests are dropped for pages outside 1..pageCount or more than one page from
				// currPage, so prefetches left over from fast swipes do nothing.
				if (page > 0
						&& page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("willl load list>>>>"+page+">>>"+posi);
					// For statuses 3 and 4 the list comes from createCurrPageData, so only the
					// image is loaded, and only when posi is inside the list.
					if (PhotoActivity.this.app.getStatus() == 3 || PhotoActivity.this.app.getStatus() == 4) {
						if (posi < PhotoActivity.this.app.createCurrPageData(page).size()) {
							PhotoActivity.this.app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					ArrayList<DalvonixWallpaper> beans = PhotoActivity.this.app.getCacheData(page);
					// With no cached list, the list is fetched first, and LoadImageListThread then
					// loads the image itself.
					if (null == beans) {
						AWLog.i("load list");
						PhotoActivity.this.app.tpe.execute(new LoadImageListThread(page,posi));
					} else {						
						if (posi < beans.size()) {
							AWLog.i("load picture");
							PhotoActivity.this.app.tpe.execute(new LoadImageThread(page, posi));
						}
					}
				}
				break;
			case 4:
				PhotoActivity.this.loading.setVisibility(View.VISIBLE);
				break;
			case 9:
				tolMessage(PhotoActivity.this.getString(R.string.change_one));
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save:
			// Saving runs in SaveToSdCardTask; its Integer argument is not read.
			new SaveToSdCardTask()
			.execute(new Integer[] { Integer.valueOf(0) });
			
			break;
		case R.id.wallpaper:
			this.setWallpaper();
			break;
		case R.id.share:
			this.shareBitmap();
			break;		
		case R.id.info:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;		
		// The URL is found as for display: the bean's fullpic for statuses 1, 2 and 5, or the list
		// entry for 3 and 4. If no page list is cached, the click does nothing.
		case R.id.favorite:
			String url = "";
			switch (this.app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> beans = this.app.getCacheData(currPage);
				if (null == beans) {
					return;
				}
				url = beans.get(position).fullpic;
				break;
			case 3:
			case 4:
				url = this.app.createCurrPageData(currPage).get(position);
				break;
			}
			// After removal the star follows deletePhoto's result and stays on if the delete
			// fails. Both branches write the log entry whether or not the database call succeeded.
			if (isfavorite) {
				if (this.app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					this.favorite
							.setImageResource(android.R.drawable.btn_star_big_off);
					this.isfavorite = false;
				} else {
					this.isfavorite = true;
					this.favorite
							.setImageResource(android.R.drawable.btn_star_big_on);
				}
				this.app.getDb().saveOperationLog("UnFavPicture",
						url);
			} else {
				if (this.app.getDb().savePhoto(url,
						3)) {
					this.favorite
							.setImageResource(android.R.drawable.btn_star_big_on);
					this.isfavorite = true;
					this.tolMessage(this.getText(R.string.favorite_succ)
							.toString());
				} else {
					this.favorite
							.setImageResource(android.R.drawable.btn_star_big_off);
					this.isfavorite = false;
					this.tolMessage(this.getText(R.string.favorite_fail)
							.toString());
				}
				this.app.getDb().saveOperationLog("FavPicture", url);
			}
			break;
		default:
			break;
		}
	}	private void setWallpaper() {
		new SetWallpaperTask().execute(new Integer[] { Integer.valueOf(0) });
	}
	/**
	 * Ids 1 and 2 build the progress dialogs shown by SetWallpaperTask and SaveToSdCardTask; the
	 * fields keep them so onPostExecute can dismiss them. Since these dialogs are created through
	 * showDialog, the activity builds each id once and reuses it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		switch (id) {
		case 1:
			this.setWallpaperDialog = new ProgressDialog(this);
			this.setWallpaperDialog
					.setMessage(getString(R.string.setwallpapersing));
			this.setWallpaperDialog.setIndeterminate(true);
			this.setWallpaperDialog.setCancelable(true);
			result = this.setWallpaperDialog;
			break;
		case 2:
			this.saveToSDCardDialog = new ProgressDialog(this);
			this.saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			this.saveToSDCardDialog.setIndeterminate(true);
			this.saveToSDCardDialog.setCancelable(true);
			result = this.saveToSDCardDialog;
			break;			
		case UPLOAD_DIALOG:
			result = new AlertDialog.Builder(this) 
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								// OK opens UploadActivity; Cancel only closes the dialog.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* 用户选择OK之后的操作 */
									Intent it = new Intent(
											PhotoActivity.this,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* 用户选择取消之后的操作 */
								}
							}).create();
			break;
		default:
			break;
		}

		return result;
	}	/**
	 * 读取图片,缓存,再分享
	 */
	private void shareBitmap(){
		// The share subject and text come from the app's DalvonixProp; without it, nothing
		// happens.
		DalvonixProp prop = this.app.getProp();
		if(null == prop){
			return;
		}
		String url = "";
		Bitmap bitmap = null;		
		// An empty list, or a position past its end, gives the change_one toast instead of a
		// share.
		if (this.app.getStatus() == 3 || this.app.getStatus() == 4 ) {
			List<String> data = app.createCurrPageData(currPage);
			if (data == null || data.size() <= 0 || position >= data.size()) {
				this.tolMessage(getString(R.string.change_one));
				return;
			} else {
				url = data.get(position);
			}
		} else {
			ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
			if (data == null || position >= data.size()) {
				this.tolMessage(getString(R.string.change_one));
				return;
			} else {
				url = data.get(position).fullpic;
			}
		}
		bitmap = DalvonixTools.readImage(this, url);
		if (bitmap == null) {
			this.tolMessage(getString(R.string.change_one));
		} else {
			url = DalvonixTools.writeBitmap2SDCard(bitmap);
			url = "file://" + url;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					prop.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			shareIntent.setType("image/png");
			startActivity(shareIntent);			
		}
	}	 
	
	/**
	 * Sets the current image as the wallpaper off the UI thread. onPreExecute shows dialog 1,
	 * doInBackground loads a sized copy of the image, and onPostExecute dismisses the dialog and
	 * shows a toast with the outcome.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		protected void onPostExecute(Boolean result) {			
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if(result){
				PhotoActivity.this.tolMessage(PhotoActivity.this.getString(R.string.setwallsucc));
			} else {			
				PhotoActivity.this.tolMessage(PhotoActivity.this.getString(R.string.setwallfaild));
			}
			
		}

		protected void onPreExecute() {
			
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = "";
			if (app.getStatus() == 3 || app.getStatus() == 4 ) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {					
					// doInBackground runs off the UI thread, so failures reach the user through
					// handler's what 9 instead of a direct toast.
					handler.sendEmptyMessage(9);
					return false;
				} else {
					url = data.get(position);
				}
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					handler.sendEmptyMessage(9);
					return false;
				} else {
					url = data.get(position).fullpic;
				}
			}
			if (StringUtil.isNull(url)) {
				return false;
			}
			// reDoUrl rewrites the URL with "s" plus the desired wallpaper width, for example
			// "s960" for a width of 960; cacheImage then loads that URL.
			url = StringUtil.reDoUrl(url,
					("s" + PhotoActivity.this.getWallpaperDesiredMinimumWidth()));
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				handler.sendEmptyMessage(9);
				return false;
			} else {
				try {
					// This is the inherited setWallpaper(Bitmap) from Context, not the activity's
					// method with no arguments.
					setWallpaper(bitmap);
					app.getDb().saveOperationLog("SetPicture", url);
					return true;
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				} finally {
					// finally recycles the bitmap whether setting the wallpaper succeeded or
					// threw.
					bitmap.recycle();
				}
			} 
		}

	}

	/**
	 * Result codes: 0 means nothing to save or the load failed, 1 means external storage is not
	 * mounted, and 2 means saved. onPostExecute maps each code to a toast or a dialog.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		protected void onPreExecute() {
			
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			int ok = 0;
					
			// The mount state is checked first, so no image is fetched when storage is
			// unavailable.
			if (!android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url = "";
			if (app.getStatus() == 3 || app.getStatus() == 4 ) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					return 0;
				} else {
					url = data.get(position);
				}
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					return 0;
				} else {
					url = data.get(position).fullpic;
				}
			}
			if (StringUtil.isNull(url)) {
				return ok;
			}
			url = StringUtil.reDoUrl(url,
					("s" + PhotoActivity.this.getWallpaperDesiredMinimumWidth()));
			// Uses the same sized URL as SetWallpaperTask.
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
				return ok;
			} else {
				saveImageAndThumbnails(bitmap);
				bitmap.recycle();
				app.getDb().saveOperationLog("SavePicture", url);
				ok = 2;
			}
			return ok;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
			switch (result) {
			case 0:
				PhotoActivity.this.tolMessage(PhotoActivity.this
						.getString(R.string.change_one));
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
						.setIcon(R.drawable.sdcard)
						.setTitle(R.string.check_sdcard).setPositiveButton(
								R.string.sure, null).show();
				break;
			case 2:
				PhotoActivity.this.tolMessage(PhotoActivity.this
						.getString(R.string.save_success)
						+ " " + DalvonixApp.APPNAME);
				break;
			default:
				break;
			}
		}

	}
	
	/**
	 * Writes the bitmap with writeBitmap2SDCard and inserts the resulting path into the MediaStore
	 * images table so gallery apps can list it. The bucket id is the hash of the full path, and
	 * the bucket name is the file name.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, file.getName());
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, file
				.getName());
		values.put("mime_type", "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		values.put("_data", file.getAbsolutePath());
		ContentResolver resolver = getContentResolver();
		Uri uri = resolver.insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		uri.toString();
	}
	

	/**
	 * Runnable for the app's executor that loads one image through cacheImage and hands it to
	 * imageHandler only if it is still the one on screen.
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
			AWLog.i("page:"+page+">currpage:"+currPage+">posi:"+posi+">position:"+position);
			// Skipped when the user has moved more than one page away since the request was
			// queued.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage && posi == position) {
					// The spinner is shown only for the image on screen, and it is posted through
					// handler because this runs off the UI thread.
					handler.sendEmptyMessage(4);
				}
				String url = "";

				switch (PhotoActivity.this.app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<DalvonixWallpaper> bean = PhotoActivity.this.app
							.getCacheData(page);
					if (null != bean) {
						url = bean.get(posi).fullpic;
					}
					break;
				case 3:
				case 4:
					List<String> urls = PhotoActivity.this.app
							.createCurrPageData(page);
					if (posi < urls.size()) {
						url = urls.get(posi);
					}
					break;
				default:
					break;
				}
				if (StringUtil.isNull(url)) {
					return;
				}
				// DalvonixApp.runUrls marks URLs being fetched, so a second request for the same
				// URL returns at once while the first is running; the URL is removed once
				// cacheImage returns.
				if (DalvonixApp.runUrls.contains(url)) {
					return;
				}
				DalvonixApp.runUrls.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
						url);
				DalvonixApp.runUrls.remove(url);
				if (bitmap != null) {
					// Checked again after the load because currPage and position may have changed
					// meanwhile; a bitmap for another image is recycled here.
					if (page == currPage && PhotoActivity.this.position == posi) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = 3;
						msg.sendToTarget();						
					} else {
						bitmap.recycle();
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the UI thread. what 1 queues a LoadImageThread after the same page checks as
	 * handler's what 2, and what 3 passes a decoded bitmap to onShowImage, which checks again that
	 * it is current.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0
						&& page <= PhotoActivity.this.pageCount
						&& Math.abs(page - PhotoActivity.this.currPage) <= 1) {
					PhotoActivity.this.app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;			
			case 3:
				Bitmap bitmap = (Bitmap) msg.obj;
				PhotoActivity.this.onShowImage(msg.arg1, msg.arg2, false,
						bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Fetches a page list with DataCenter.GetImageList from app.currURL(page) and stores it in
	 * DalvonixApp.cache keyed by that URL, then shows or loads the requested image.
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
				String url = PhotoActivity.this.app.currURL(page);
				ArrayList<DalvonixWallpaper> result = DataCenter
						.GetImageList(url);
				// A null or empty result is not cached, so the next request for the page fetches
				// the list again.
				if (null == result || result.size() <= 0) {
					return;
				} else {
					DalvonixApp.cache.put(url, result);
				}
				// Checked again after the network call. If readImage gives null for the image, a
				// LoadImageThread is queued to load it.
				if (Math.abs(page - currPage) <= 1 && posi < result.size()) {
					DalvonixWallpaper bean = result.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this,
							bean.fullpic);
					if (bitmap == null) {
						PhotoActivity.this.app.tpe.execute(new LoadImageThread(page, posi));
					} else {
						// A bitmap for an image that is no longer shown is not posted.
						if (page == currPage && position == posi) {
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
	/**
	 * All items share order 0, so they appear in the order they are added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, this.getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, this.getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, this.getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, this.getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
				'P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean b = false;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			b = true;
			break;
		case MENU_APP:
			// The catch keeps the activity running on devices that have no app for the market
			// scheme.
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			b = true;
			break;
		case MENU_PREFERENCES:
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			b = true;
			break;
		case MENU_UPLOAD:
			// Shows the upload prompt; the return value comes from the superclass.
			showDialog(UPLOAD_DIALOG);
			b = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// Shares text only, and only when a share title is set; the item counts as handled
			// either way.
			DalvonixProp prop = this.app.getProp();
			if (null != prop && StringUtil.isNotNull(prop.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
						shareIntent.putExtra(Intent.EXTRA_TEXT,
								prop.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			b = true;
			break;
		default:
			b = super.onOptionsItemSelected(item);
			break;
		}
		return b;
	}
}
