/*
 * Shows one wallpaper full screen, addressed by a page number and a position within that page, and
 * lets the user swipe to neighbours, mark a favourite, set it as wallpaper, save it or share it.
 * Page data comes from local lists when app status is 3 or 4 (plain URL strings), or from server
 * lists when status is 1, 2 or 5 (WallpaperBean lists cached per page, which may still be null).
 * Each change of image goes through onChangeBegin, which shows what is already available and
 * schedules background loads on app.tpe. The workers report back through imageHandler and handler,
 * and onShowImage draws a bitmap only if it still matches currPage and position. Two ImageViews
 * alternate: the VISIBLE one receives bitmaps, and swipes swap their visibility before the slide
 * animations run.
 */
package com.dalvonix.ladygagawallpapers;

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
import com.dalvonix.ladygagawallpapers.data.WallpaperBean;
import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.DalvonixTools;
import com.dalvonix.ladygagawallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * @ClassName: PhotoActivity
 * @Description: 显示大图
 */
public class PhotoActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	private ImageView showmenu;
	/**
	 * Page currently shown, counted from 1: a backward swipe stops at page 1 and every range check
	 * rejects page 0.
	 */
	private int currPage;
	/**
	 * Highest valid page number, taken from the launching intent; loads for pages beyond it are
	 * dropped.
	 */
	private int pageCount;

	/**
	 * Index of the shown image within currPage; backward swipes and preload arithmetic treat 3 as
	 * the last index of a page.
	 */
	private int position;
	private LinearLayout menus;

	private ProgressBar loading;

	private ImageButton favorite;

	/**
	 * img1 and img2 take turns as the shown view; whichever is VISIBLE receives loaded bitmaps,
	 * while the other slides out.
	 */
	ImageView img1;
	ImageView img2;

	GestureDetector mGestureDetector;

	ProgressDialog setWallpaperDialog;

	ProgressDialog saveToSDCardDialog;

	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	private Animation right_in;

	private Animation fade_in;
	private Animation fade_out;

	/**
	 * Direction of the last swipe, true for forward; willLoadMore uses it to preload the neighbour
	 * in that direction first.
	 */
	private boolean isNext;
	/**
	 * Mirrors the star icon; onClick reads it to decide whether a tap removes or adds the
	 * favourite.
	 */
	private boolean isfavorite;

	private int clientwidth;
	private int clientheight;

	private DalvonixApp app;

	/**
	 * URLs currently being downloaded by some LoadImageThread; Vector methods are synchronized, so
	 * pool threads can check and update it, and a worker finding its URL listed skips the
	 * download.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Maximum distance in pages from currPage at which a load is still started or delivered; with
	 * 1, only the current page and its two neighbours qualify.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Main-thread handler for single images: what 2 asks for a download, what 5 delivers a bitmap
	 * produced by a worker.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: // load image
				int page = msg.arg1;
				int posi = msg.arg2;
				// Requests outside 1..pageCount or more than one page from the current one are
				// dropped, e.g. a delayed retry for page 3 arriving after the user moved back to
				// page 1.
				if (page > 0
						&& page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					app.tpe.execute(new LoadImageThread(page, posi));
				} else {
					return;
				}
				break;
			case 5: // image loaded

				Bitmap bitmap = (Bitmap) msg.obj;
				// onShowImage recycles the bitmap itself if the user has moved on since the worker
				// finished.
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Order matters: initData supplies currPage, position and pageCount, initView finds the views
	 * onShowImage writes to, and onChangeBegin runs last because it may draw at once. The title
	 * feature must be requested before setContentView.
	 */
	@Override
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
	 * Shows the image at currPage/position from whatever is already available, then schedules
	 * preloads of its two neighbours. A status other than 1 to 5 only triggers the preloads.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		// locally stored lists
		case 3:
		case 4:
			readCacheForLocal(currPage, position);
			break;
		// lists loaded from the server
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);
			break;
		}
		willLoadMore(currPage, position);
	}

	/**
	 * Works out the images before and after (page, posi), treating a page as positions 0 to 3, and
	 * posts a what 15 message to handler for each. Example: page 2, posi 3 gives next (3, 0) and
	 * previous (2, 2); page 2, posi 0 gives next (2, 1) and previous (1, 3). Neighbours off either
	 * end, such as page 0, are rejected when the message is handled.
	 */
	private void willLoadMore(int page, int posi) {
		int nextPage, nextPosi, prevPage, prevPosi;

		// 3 is the last position on a page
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

		// The neighbour in the swipe direction is requested after 2 s and the other after 3 s, so
		// the image the user is likely to see next loads first.
		int time1 = 2000, time2 = 3000;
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

		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = prevPage;
		msg.arg2 = prevPosi;
		handler.sendMessageDelayed(msg, time2);
	}

	/**
	 * Local mode builds the page list synchronously, so only the image can be missing. A null
	 * bitmap shows the placeholder background and asks imageHandler for a download 500 ms later; a
	 * position past the end of the list shows nothing.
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
	 * Server mode: if the page list is not cached yet, the view is cleared and handler fetches the
	 * list (what 16) after 500 ms; otherwise it behaves like readCacheForLocal, using the bean's
	 * fullpic URL.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			// discolor is false here, so no placeholder background is shown while the list itself
			// is loading.
			onShowImage(page, posi, false, null);

			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);

		} else if (posi < beans.size()) {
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

	/**
	 * Adds an AdWhirl banner at the bottom centre of R.id.photoview, which must be a
	 * RelativeLayout for the cast and the layout rules.
	 */
	public void initAdView() {
		 AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		 AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		float DENSITY = getResources().getDisplayMetrics().density;

		// Converts the 320 x 52 dp banner to pixels with rounding: at density 1.5 this gives (int)
		// 480.5 = 480 by (int) 78.5 = 78.
		int sizeX = (int) (320 * DENSITY + 0.5f);
		int sizeY = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(sizeX, sizeY);
		 adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		 adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * The launching intent must carry extras holding these three ints.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any display wider or taller than 500 px is treated as 480 x 800; e.g. 720 x 1280 becomes
		// 480 x 800, while 320 x 480 is kept.
		if (clientwidth > 500
				|| clientheight > 500) {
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

		// Both image views forward raw touches to one detector, whose callbacks are this
		// activity's OnGestureListener methods, so a swipe works on whichever view is showing.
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
	 * Draws a result only if it still belongs to currPage/position, on the visible view; results
	 * for any other image are recycled at once, so a late bitmap never replaces the current one. A
	 * non-null bitmap also hides the spinner, fades in and refreshes the star; discolor picks the
	 * placeholder background or none.
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap) {
		if (page == currPage && posi == position) {
			ImageView imageView;
			if (img1.getVisibility() == View.VISIBLE) {
				imageView = img1;
			} else {
				imageView = img2;
			}
			if (bitmap != null) {
				loading.setVisibility(View.GONE);
				imageView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);
				toggleFavoriteStatus(page, posi);
			} else {
				imageView.setImageBitmap(null);
			}
			if (discolor) {
				imageView.setBackgroundResource(R.drawable.imageback);
			} else {
				imageView.setBackgroundDrawable(null);
			}
		} else {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Sets the star and isfavorite from whether showPhoto with type 3 returns a non-empty list for
	 * the current URL. In server mode the URL is first saved with type 4, and nothing changes if
	 * the page list is missing.
	 */
	private void toggleFavoriteStatus(int page, int posi) {
		ArrayList<String> locadata = null;

		switch (app.getStatus()) {
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3,
					app.createCurrPageData(page).get(posi));
			break;
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null) {
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);

				locadata = app.getDb().showPhoto(3,
						beans.get(posi).fullpic);
			} else {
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
	 * Handles swipes only once the current page's list is known. A move of more than 250 px
	 * vertically is ignored; otherwise a horizontal move of over 100 px at more than 200 px/s
	 * steps forward (leftward) or back (rightward). Every path returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.i("onFling...");

		if ((app.getStatus() == 3
				|| app.getStatus() == 4)
				|| app.getCacheData(currPage) != null) {

			if (Math.abs(e1.getY() - e2.getY()) > 250) {
				return false;
			}

			// Forward: stops with a toast at the last image of the last page; otherwise position
			// advances and rolls over to index 0 of the next page once it reaches the list size,
			// e.g. position 3 on a four-image page 2 becomes page 3, position 0.
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {

				if (app.getStatus() == 3
						|| app.getStatus() == 4) {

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

				// The views are swapped and onChangeBegin is called before the animations start,
				// so the incoming view is already the VISIBLE one that onShowImage writes into.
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
				// Back: stops at the first image; stepping back from index 0 lands on index 3 of
				// the previous page, so pages are assumed to hold four images.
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
			// In server mode with the page list still loading, swipes only show a toast.
			tolMessage(getString(R.string.loadmore));
		}
		return false;
	}

	/**
	 * Wallpaper and save run in AsyncTasks, share runs on the main thread, favorite toggles the
	 * database entry and star, and showmenu swaps the button for the menu.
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

			// If isfavorite, deletes the URL with type 3 and turns the star off only on success;
			// otherwise saves it and sets the star from the result, with a toast either way. The
			// server branch does the same with the bean's fullpic after checking that the page
			// list exists.
			if ((app.getStatus() == 3
					|| app.getStatus() == 4)) {
				if (isfavorite) {
					if (app.getDb()
							.deletePhoto(
									app.createCurrPageData(currPage).get(
											position),
									String.valueOf(3))) {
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
			} else {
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
			}
			break;

		case R.id.showmenu:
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

	/**
	 * Builds the progress dialogs requested by showDialog in the tasks: id 1 while setting the
	 * wallpaper, id 2 while saving. The fields are kept so onPostExecute can dismiss them; any
	 * other id gets null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		switch (id) {
		case 1: // setting wallpaper
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case 2: // saving to SD card
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		}
		return null;

	}

	private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String url = null;

			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> locadata = app.createCurrPageData(currPage);

				if (locadata != null && locadata.size() > 0
						&& position < locadata.size()) {
					url = locadata.get(position);
				} else {
					tolMessage(getString(R.string.change_one));
					return;
				}
			} else {
				ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
				if (beans == null || position >= beans.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}

				url = beans.get(position).fullpic;
			}

			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				String fileadress = DalvonixTools
						.writeBitmap2SDCard(bitmap);
				String uri = "file://" + fileadress;

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.putExtra(
						Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				sendIntent
						.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());

				Uri imageUri = Uri.parse(uri);
				sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

				sendIntent.setType("image/png");

				startActivity(sendIntent);
			}
		}

	}

	/**
	 * Shows dialog 1, picks the current URL on a worker thread, gets the bitmap from cacheImage
	 * and passes it to Context.setWallpaper(Bitmap); onPostExecute dismisses the dialog and
	 * reports success or failure.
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
			String url = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> locadata = app.createCurrPageData(currPage);
				if (locadata != null && locadata.size() > 0
						&& position < locadata.size()) {
					url = locadata.get(position);
				} else {
					// The toast is posted through handler so it appears on the main thread; the
					// false result then adds the failure toast as well.
					handler.sendEmptyMessage(14);
					return false;
				}

			} else {
				ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
				if (beans != null && beans.size() > 0 && position < beans.size()) {
					url = beans.get(position).fullpic;
				} else {
					handler.sendEmptyMessage(14);
					return false;
				}
			}

			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,
					false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				return true;
			}
		}
	}

	/**
	 * Saves the current image to external storage under dialog 2 and hands one of the result codes
	 * below to onPostExecute.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		// result: 0 no image, 1 no SD card, 2 saved, 3 write failed
		@Override
		protected Integer doInBackground(Integer... params) {
			String extSdState = Environment.getExternalStorageState();
			// Checked first, so without mounted storage no list lookup or download happens.
			if (!extSdState.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}

			String url = null;

			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> locadata = app.createCurrPageData(currPage);
				if (locadata != null && locadata.size() > 0
						&& position < locadata.size()) {
					url = locadata.get(position);
				} else {
					return 0;
				}
			} else {
				ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
				if (beans != null && position < beans.size()) {
					url = beans.get(position).fullpic;
				} else {
					return 0;
				}
			}

			// The fetched URL comes from reDoUrl applied to the list URL and "s" followed by the
			// desired minimum wallpaper width, e.g. "s960" when that width is 960.
			String url240 = StringUtil.reDoUrl(url, "s"
					+ PhotoActivity.this.getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url240, false, false);
			if (bitmap == null) {
				return 0;
			} else {
				String fileadress = DalvonixTools.writeBitmap2SDCard(bitmap);
				if (fileadress != null) {
					bitmap.recycle();
					return 2;
				}
				return 3;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			// saveToSDCardDialog is set by onCreateDialog(2), which showDialog(2) in onPreExecute
			// triggers before this runs.
			saveToSDCardDialog.dismiss();

			switch (result) {
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			// No storage gets an alert with a confirm button instead of a toast.
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(
						R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			}
		}

	}

	/**
	 * Returning true claims the gesture at touch down; the touch listeners return this value, so
	 * the views keep getting the MOVE and UP events the detector needs to report a fling.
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

	/**
	 * Loads the slide and fade animations and ties them to the menu: when an incoming slide
	 * starts, a visible menu fades out, and a hidden menu fades in only on the first image (page
	 * 1, position 0). fade_in hides the showmenu button at its start and makes the menu VISIBLE at
	 * its end; fade_out hides the menu and restores showmenu at its end.
	 */
	public void initAnimation() {

		right_in = AnimationUtils
				.loadAnimation(this, R.anim.push_right_in);

		left_out = AnimationUtils.loadAnimation(this,
				R.anim.push_left_out);

		in_left = AnimationUtils.loadAnimation(this,
				R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this,
				R.anim.slide_out_right);
		fade_in = AnimationUtils
				.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);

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

		fade_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}
			}

		});

		fade_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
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
	 * Main-thread handler for toasts (14), the loading spinner (6), neighbour preloads (15) and
	 * page list fetches (16); pool threads and tasks post here instead of touching views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 14: // image not available
				tolMessage(getString(R.string.change_one));
				break;
			case 6: // show the loading indicator
				loading.setVisibility(View.VISIBLE);
				break;
			case 15: // preload a neighbouring image
				int page = msg.arg1;
				int posi = msg.arg2;
				// Same window as imageHandler, checked at handling time: preloads queued before a
				// further swipe may no longer qualify.
				if (page > 0
						&& page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("willl load more>>>>" + page + ">>>" + posi);
					// Local lists always exist, so only the image is fetched; in server mode a
					// missing list is fetched first and LoadImageListThread then continues with
					// the image.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}

					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					if (beans == null) {
						app.tpe.execute(new LoadImageListThread(page, posi));
					} else if (posi < beans.size()) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}

				}
				break;
			case 16: // load the page list
				page = msg.arg1;
				posi = msg.arg2;
				if (page > 0
						&& page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("Load list:" + page);
					app
							.tpe
							.execute(new PhotoActivity.LoadImageListThread(page,
									posi));
				}
				break;
			}
		}
	};

	/**
	 * Fetches a server page list on a pool thread and stores it in DalvonixApp.cache under the
	 * page URL, then gets the requested image. The page distance is checked again after the
	 * network call, since the user may have swiped away meanwhile; a null or empty list caches
	 * nothing.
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
				String url = app.currURL(page);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);

					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT
							&& posi < result.size()) {

						WallpaperBean bean = result.get(posi);

						// A bitmap that readImage already yields goes straight to imageHandler as
						// what 5; otherwise a LoadImageThread downloads it.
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

	/**
	 * Downloads one image on a pool thread, first showing the spinner if it is the current image.
	 * Local URLs are rewritten by reDoUrl with "s240"; server URLs use fullpic, so that page list
	 * must be cached. The bitmap goes to imageHandler only if the image is still current when the
	 * download ends; otherwise it is recycled here.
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
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				if (page == currPage && posi == position) {
					handler.sendEmptyMessage(6);
				}
				String url = "";
				switch (app.getStatus()) {
				case 3:
				case 4:
					url = StringUtil.reDoUrl(app.createCurrPageData(page)
							.get(posi), "s240");
					break;
				case 1:
				case 2:
				case 5:
					url = app.getCacheData(page).get(posi).fullpic;
					break;
				}

				// A URL already in runThreads is skipped entirely, so a duplicate request neither
				// downloads nor delivers; the URL is removed right after the download, whether or
				// not a bitmap came back.
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false,
							false);
					runThreads.remove(url);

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
	}

	/**
	 * Short toast; it has to run on the main thread, which is why background code posts what 14
	 * instead.
	 */
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

}
