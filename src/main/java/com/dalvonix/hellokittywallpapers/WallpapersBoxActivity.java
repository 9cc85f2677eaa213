/*
 * Shows wallpaper thumbnails as pages of four and lets the user page, search, sort and pick
 * categories, with favorites and history read from a local database. changeAppStatus stores a mode
 * number in the shared DalvonixApp, and LoadPageCountTask then computes pageCount and calls
 * onChangeBegin to fill the current page. onChangeBegin either paints cached data or posts delayed
 * messages to handler and imageHandler. Those messages queue LoadImageListThread and
 * LoadImageThread on app.tpe, and finished bitmaps return through imageHandler to onShowImage,
 * which paints only if the page is still currPage. currPage, pageCount and runThreads are shared
 * between the UI thread and the pool threads, and LoadCategorysTask fills the category list shown
 * in the flipper.
 */
package com.dalvonix.hellokittywallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.hellokittywallpapers.data.DalvonixCategory;
import com.dalvonix.hellokittywallpapers.data.WallpaperBean;
import com.dalvonix.hellokittywallpapers.util.AWLog;
import com.dalvonix.hellokittywallpapers.util.DalvonixTools;
import com.dalvonix.hellokittywallpapers.util.HttpUtils;
import com.dalvonix.hellokittywallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the buttons wired in initView and as the gesture listener for
 * the detector built in initMainView, so taps and flings on either page grid arrive at
 * onSingleTapUp and onFling.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	/**
	 * Ids passed to showDialog and built by onCreateDialog; NO_DATA through NO_HISTORY_DATA are
	 * picked by mode when handler message 11 reports an empty result.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * URLs whose fetch is in progress; a worker that finds its URL here returns without fetching,
	 * and each call on the Vector is synchronized because pool threads add and remove entries.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Item ids for onCreateOptionsMenu and onOptionsItemSelected, counted up from Menu.FIRST so
	 * they never clash with the platform's reserved zero id.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Action of the broadcast that InitAppTask.onPostExecute sends with the recommended-app
	 * extras.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.hellokittywallpapers.alert";

	/**
	 * LATEST, POPULAR and RANDOM are handed to app.setUrlType by the sort buttons and by category
	 * picks, which reset the type to LATEST.
	 */
	private static final String LATEST = "_LATEST";

	private static final String POPULAR = "_POPULAR";

	private static final String RANDOM = "_RANDOM";

	private ViewFlipper viewFlipper;

	/**
	 * Keys "view1" and "view2" each map to four ImageViews in slot order 0 to 3, built in
	 * initMainView; onShowImage picks the list of whichever grid is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	private ImageView showmenu;

	private TextView popularbutton;

	private TextView latestbutton;

	private TextView randombutton;

	public static EditText searchtext;

	private ImageButton searchbutton;

	private ExpandableListView catelist;

	private ProgressBar loading;

	/**
	 * Per-slot spinners, indexed like the ImageView lists; showImageProcess shows one and
	 * onShowImage hides it once a bitmap lands on the current page.
	 */
	private ArrayList<ProgressBar> processs;

	private TextView pageText;

	/**
	 * 1-based page on screen; pool threads read it to drop work for pages the user has left, so a
	 * change here cancels nothing already running but makes its result be discarded.
	 */
	public int currPage;

	/**
	 * Written on a background thread by LoadPageCountTask; 0 means the current mode has no data,
	 * and every prefetch request is bounded by it.
	 */
	public int pageCount;

	public Animation right_in;

	public Animation left_out;

	public Animation in_left;

	public Animation out_right;

	public Animation fade_in;

	public Animation fade_out;

	private RelativeLayout searchview;

	private LinearLayout menus;

	/**
	 * Labels for the page picker opened from pageText, rebuilt each time LoadPageCountTask finds
	 * at least one page.
	 */
	private String[] pagenum;

	private Gallery categallery;

	public GestureDetector mGestureDetector;

	/**
	 * Two page grids that onFling alternates; after a page change exactly one is VISIBLE, and
	 * onShowImage draws into that one.
	 */
	public RelativeLayout view1, view2;

	/**
	 * Direction of the last fling, read by willLoadMore to prefetch the page ahead sooner than the
	 * page behind.
	 */
	private boolean isNext;

	/**
	 * The dialog fields are assigned in onCreateDialog the first time each id is shown; handler
	 * message 12 dismisses the no-data ones and LoadPageCountTask dismisses loadDataDialog.
	 */
	public ProgressDialog loadDataDialog;

	public AlertDialog nodataDialog;

	public AlertDialog noSearchDataDialog;

	public AlertDialog noFavoriteDialog;

	public AlertDialog noHistoryDialog;

	private DalvonixApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DalvonixApp) getApplication();
		// The window feature must be requested before setContentView, which the platform enforces
		// by throwing otherwise.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
				LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// Views are bound before the ad, the animations and the grids are set up, and
		// changeAppStatus(1) runs last because its network check, tasks and handlers all touch
		// these fields.
		initView();
		initAdView();
		initAnimation();
		initMainView();

		changeAppStatus(1);

	}

	// App status: 1 initial/latest, 2 search, 3 favorites, 4 history, 5 category
	private void changeAppStatus(int newStatus) {
		// A blank search is rejected with a toast before the stored mode changes, so the previous
		// mode and page keep working.
		if (newStatus == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The new status is stored only after a blank search has been turned away above.
		if (app.getStatus() != newStatus) {
			app.setStatus(newStatus);
		}

		// Case 1 is the only branch that calls startJob, so the cache timer, category load and
		// settings fetch begin only from onCreate; other modes just recount pages.
		switch (app.getStatus()) {
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				// The keyboard is hidden before loading so the result grid is not covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);

				// 3 is not a view id, so buttonCheck falls to its default branch and unselects all
				// three sort buttons, because search, favorites and history are not sorted lists.
				buttonCheck(3);
				currPage = 1;
				new LoadPageCountTask().execute(0);
			}
			break;
		case 3:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		// Callers set the URL type, the category URL and the button highlight before choosing mode
		// 5, so this branch only resets to page 1 and recounts.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Called through handler message 13 when a LoadImageThread starts on the current page: the
	 * slot's spinner appears and onShowImage clears the slot to the placeholder background.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * Created on the UI thread, so each message runs there; pool threads post here instead of
	 * touching views. Codes: 11 empty result, 12 dialog timeout, 13 slot spinner, 15 neighbour
	 * preload, 16 list load, 6 and 7 show and hide the loading bar.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 11:
				// no data: clear the page and tell the user
				for (int i = 0; i < 4; i++) {
					// currPage is forced to 1 before each call so onShowImage's page check passes
					// and all four slots on page 1 are blanked.
					currPage = pageCount = 1;
					onShowImage(1, i, false, null);
				}

				switch (app.getStatus()) {
				case 1:
					showDialog(NO_DATA);
					break;
				case 2:
					showDialog(NO_SEARCH_DATA);
					break;
				case 3:
					showDialog(NO_FAVORITE_DATA);
					break;
				case 4:
					showDialog(NO_HISTORY_DATA);
					break;
				case 5:
					showDialog(NO_DATA);
					break;
				}

				// Message 12 is posted two seconds later to close the no-data dialog, since those
				// dialogs have no buttons.
				Message msg1 = handler.obtainMessage();
				msg1.what = 12;
				handler.sendMessageDelayed(msg1, 2 * 1000);
				break;
			case 12:
				// no-data dialog timeout
				switch (app.getStatus()) {
				case 1:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						// After the dialog closes, the flipper advances to its next child, except
						// in search mode where focus returns to the search box so the user can
						// retype.
						viewFlipper.showNext();
					}
					break;
				case 2:
					if (noSearchDataDialog != null) {
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3:
					if (noFavoriteDialog != null) {
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if (noHistoryDialog != null) {
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 5:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				break;
			case 13:
				showImageProcess(msg.arg1);
				break;
			case 15:
				// preload a neighbouring page list if not cached yet
				int page = msg.arg1;
				// Example: currPage 3 and pageCount 3 make willLoadMore post pages 4 and 2; page 4
				// fails the upper bound and page 2 is fetched only when the user is still within
				// one page of it and its list is not cached.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1
						&& app.getCacheData(page) == null) {
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;
			case 16:
				// Unlike 15 this skips the cache test, because readCacheForServer posts it only
				// after finding the list missing.
				page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {

					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;
			// 6 and 7 toggle the global loading bar; LoadImageListThread sends 6 only for the
			// current page and 7 when the current page's list arrives or fails.
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			}
		};
	};

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection; the dialog then sets isflinish so finish
		// skips its confirm dialog and closes the activity.
		NetworkInfo info = connec.getActiveNetworkInfo();
		if (info == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int i) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First sweep after 60 seconds, then every 60 seconds, on the Timer's own thread.
			timer.schedule(task, 60 * 1000, 60 * 1000);

			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, execute runs tasks one after another, and InitAppTask may sleep
			// for a server-given number of seconds, so it goes to the thread pool to avoid holding
			// up the other two tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Runs on the Timer thread. With fewer than 60 private files nothing happens; at 60 or more,
	 * every file whose name does not start with "cate_" is deleted while the mode is 1 to 5.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String path : files) {
						if (!path.startsWith("cate_")) {
							switch (app.getStatus()) {
							case 1:
							case 2:
							case 5:
								deleteFile(path);
								break;
							case 3:
							case 4:
								deleteFile(path);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Single Timer thread started by startJob and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			// Cancelling stops the periodic sweep; without it the Timer thread would keep running
			// after the activity is destroyed.
			timer.cancel();
		}
	}

	/**
	 * Pool task that fetches the bean list for one page, caches it under the page URL in
	 * DalvonixApp.cache, and for the current page hands each thumbnail to the screen or to a
	 * LoadImageThread.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		public void run() {
			// Work queued for a page more than one away from currPage is dropped, since the user
			// has already moved on.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);
				// The URL is the dedupe key, so two preload messages for the same page cause a
				// single download.
				if (!runThreads.contains(url)) {
					runThreads.add(url);

					ArrayList<WallpaperBean> result = DataCenter
							.GetImageList(url);
					// A null or empty result is not cached, so a later visit to the page retries
					// the download.
					if (result != null && result.size() > 0) {
						DalvonixApp.cache.put(url, result);
						runThreads.remove(url);
						// For whole numbers an absolute difference below 1 means page equals
						// currPage; neighbour pages are only cached, and their thumbnails load
						// when the user arrives.
						if (Math.abs(page - currPage) < 1) {
							handler.sendEmptyMessage(7);
							for (int i = 0; i < result.size(); i++) {
								WallpaperBean bean = result.get(i);
								Bitmap bitmap = DalvonixTools.readImage(
										WallpapersBoxActivity.this,
										bean.thumbnail, false);
								// readImage finds only stored thumbnails; a miss is handed to a
								// separate LoadImageThread so this task does not download each
								// slot in turn.
								if (bitmap == null) {
									app.tpe.execute(new LoadImageThread(page, i));
								} else {
									Message msg = imageHandler.obtainMessage();
									msg.arg1 = page;
									msg.arg2 = i;
									msg.obj = bitmap;
									msg.what = 5;
									msg.sendToTarget();
								}
							}
						}
					} else {
						runThreads.remove(url);
						if (page == currPage) {
							handler.sendEmptyMessage(7);
						}
					}
				}

			}
		}
	}

	/**
	 * Pool task that loads one thumbnail slot: it finds the slot's URL from the current mode,
	 * downloads it through cacheImage, and posts it to imageHandler if the page is still on
	 * screen.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;

		}

		public void run() {
			if (Math.abs(page - currPage) <= 1) {

				// Message 13 makes the UI thread show this slot's spinner while the download runs.
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();

				}

				String url = "";

				// Server modes read the thumbnail from the cached bean list; local modes take the
				// stored path from createCurrPageData and rewrite it with reDoUrl and "s240". An
				// index past the end leaves url empty.
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size()) {
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					}
					break;

				}

				// An empty url means the slot has no entry, and a URL already in runThreads means
				// another task is fetching it; both cases post nothing.
				if (!StringUtil.isNull(url)) {
					if (!runThreads.contains(url)) {
						runThreads.add(url);
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, false, false);
						runThreads.remove(url);
						// If the user changed page during the download, the bitmap is recycled at
						// once instead of being kept for a page that is not shown.
						if (bitmap != null) {
							if (page == currPage) {
								Message msg = imageHandler.obtainMessage();
								msg.arg1 = page;
								msg.arg2 = position;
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
	}

	/**
	 * UI-thread handler for thumbnails: 5 paints a bitmap, 2 queues a LoadImageThread for a slot
	 * that readCacheForLocal or readCacheForServer could not find.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 5:
				// show a loaded thumbnail
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap keeps the placeholder background so the slot still shows as
				// loading.
				onShowImage(msg.arg1, msg.arg2, (bitmap != null) ? false : true,
						bitmap);
				break;

			case 2:
				// load a thumbnail that is not cached yet
				int page = msg.arg1;
				// These requests arrive 500 ms after posting, so the page is checked again in case
				// the user flipped away meanwhile.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			}
			super.handleMessage(msg);
		};
	};

	/**
	 * Fills the grid for currPage and starts neighbour preloads; called after a page count, after
	 * a page pick, and on each fling after the grids are swapped. The label reads e.g. "3/7".
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage);
			break;
		}

		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Up to four local entries are looked up in the thumbnail store; hits paint at once, misses
	 * show the placeholder and post imageHandler message 2 after 500 ms, and slots beyond the data
	 * are cleared.
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				Bitmap bitmap;
				bitmap = DalvonixTools.readImage(this,
						StringUtil.reDoUrl(data.get(i), "s240"), false);
				onShowImage(page, i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = page;
					msg.arg2 = i;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				onShowImage(page, i, false, null);
			}
		}
	}

	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);

		// With no cached list all four slots are blanked and handler message 16 asks for the list
		// after 500 ms, which also lets a quick run of flings skip pages the user passes.
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}

			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);

		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {

					// Same slot rule as readCacheForLocal: a stored thumbnail paints now, a miss
					// gets the placeholder and a delayed message 2.
					Bitmap bitmap = DalvonixTools.readImage(this,
							beans.get(i).thumbnail, false);
					onShowImage(page, i, (bitmap != null) ? false : true,
							bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = page;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					onShowImage(page, i, false, null);
				}
			}
		}

	}

	/**
	 * Every bitmap for the screen passes through here; one for a page other than currPage is
	 * recycled and dropped. A null bitmap clears the slot, and showProcess picks the placeholder
	 * background instead of none.
	 */
	private void onShowImage(int page, int i, boolean showProcess,
			Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}

		ImageView imageview = null;
		ArrayList<ImageView> imageViews;
		if (view1.getVisibility() == View.VISIBLE) {
			imageViews = imageViewMap.get("view1");
		} else {
			imageViews = imageViewMap.get("view2");
		}
		if (imageViews != null) {
			imageview = imageViews.get(i);
			imageview.setImageBitmap(bitmap);
			if (showProcess) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}

		// The spinner stays up until a real bitmap arrives, so clearing a slot with null does not
		// hide it.
		if (bitmap != null && page == currPage) {
			processs.get(i).setVisibility(View.GONE);
		}

	}

	/**
	 * Schedules message 15 for both neighbours, favouring the fling direction. Example: forward to
	 * page 4 asks for page 5 after 2000 ms and page 3 after 3000 ms; backward swaps the delays.
	 */
	private void willLoadMore(int page) {

		int left, right;

		if (isNext) {
			left = 2000;
			right = 3000;
		} else {
			left = 3000;
			right = 2000;
		}

		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = page + 1;

		handler.sendMessageDelayed(msg1, left);

		msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = page - 1;

		handler.sendMessageDelayed(msg1, right);

	}

	/**
	 * Computes pageCount for the current mode on a background thread, then either renders page
	 * currPage through onChangeBegin on the UI thread or reports an empty result through handler
	 * message 11.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Value handed to publishProgress; onProgressUpdate ignores it and always calls
		 * onChangeBegin.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Local modes read the database quickly, so only server modes show the load dialog.
			switch (app.getStatus()) {
			case 3:
			case 4:
				break;
			default:
				showDialog(ALERT_LOAD_DATA);
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:

				String url = app.currURL(0);
				// Counts are cached under the page-0 URL; only positive counts are stored, so a
				// failed or empty lookup is retried on the next visit.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}

				break;
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Ceiling of size/4: 9 photos give (8/4)+1 = 3 pages, 4 photos give 1, and an
					// empty list gives 0.
					pageCount = ((localTemp.size() - 1) / 4) + 1;
				} else {
					// An empty list replaces the stored photos so createCurrPageData does not
					// serve the previous mode's entries.
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}

			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// onChangeBegin touches views, so it runs through publishProgress on the UI thread
				// rather than from here.
				publishProgress(CHANGE_VIEW);
			} else {
				handler.sendEmptyMessage(11);
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Mirrors onPreExecute: the dialog is dismissed only for the modes that showed it.
			switch (app.getStatus()) {
			case 3:
			case 4:
				break;
			default:
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;
			}
		}
	}

	/**
	 * Slot order 0 to 3 here matches the spinner list and the positions used for taps, so index i
	 * means the same slot everywhere. Both grids send their touches to one GestureDetector, which
	 * calls this activity's gesture methods.
	 */
	private void initMainView() {
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) findViewById(imgs1[i]));
		}

		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView) findViewById(imgs2[i]));
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		mGestureDetector = new GestureDetector(this);

		view1.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}

		});

		view2.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}

		});

		view1.setLongClickable(true);
		view2.setLongClickable(true);

	}

	/**
	 * Binds the header controls, the search box, the per-slot spinners and the category views, and
	 * makes this activity the click listener for every button that onClick handles.
	 */
	private void initView() {
		menus = (LinearLayout) findViewById(R.id.menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.menubutton).setOnClickListener(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		popularbutton = (TextView) findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);

		latestbutton = (TextView) findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);

		randombutton = (TextView) findViewById(R.id.random);
		randombutton.setOnClickListener(this);

		searchbutton = (ImageButton) findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);

		loading = (ProgressBar) findViewById(R.id.loading);

		int[] processid = { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };

		processs = new ArrayList<ProgressBar>();

		for (int i = 0; i < processid.length; i++) {
			ProgressBar p = (ProgressBar) findViewById(processid[i]);
			processs.add(p);
		}

		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);

		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);

		searchtext = (EditText) findViewById(R.id.searchtext);

		searchview = (RelativeLayout) findViewById(R.id.searchview);

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// The flipper is advanced before the mode changes, so the view switch happens
				// whatever load follows.
				viewFlipper.showNext();

				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				// Titles "Favorites" and "History" pick the local modes 3 and 4; any other child
				// sets its source URL, resets sorting to latest and loads it as mode 5.
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(3);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(4);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(5);
				}

				return false;
			}
		});

		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// Gallery and list both index app.categoryTag, so the selected gallery position is
			// also the group to jump to.
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	/**
	 * Fetches the settings JSON, stores the recommended-app and share texts on app in the device
	 * language, and may, after a server-set delay, check whether the recommended package is
	 * installed. NO_ALERT means the delay is 0; NET_ERROR covers an empty reply, bad JSON or a
	 * missing icon; NEED_INSTALL means the package was not found.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {

			// The reply to this request is not read; only the settings request below is parsed.
			HttpUtils.requestXML("http://status.example/status.php");

			String result = HttpUtils.requestXML("http://settings.example/setting");
			String locale = "zh".equals(Locale.getDefault().getLanguage()) ? "cn" : "en";
			try {
				if (result != null && result.length() > 0) {
					JSONObject json = new JSONObject(result);

					// Each getString, getJSONObject and getLong throws JSONException when its key
					// is missing, which ends the parse with NET_ERROR and leaves the fields
					// already set in place.
					app.setRecommend_app(json.getString("recommend_app"));

					app.setRecommend_app_version(json
							.getString("recommend_app_version"));

					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));

					JSONObject recommend_app_titles = json
							.getJSONObject("recommend_app_title");

					JSONObject recommend_app_descriptions = json
							.getJSONObject("recommend_app_description");

					// The language "zh" selects the "cn" strings; every other language gets "en".
					if (locale.equals("cn")) {
						app
								.setRecommend_app_title(recommend_app_titles
										.getString("cn"));
						app
								.setRecommend_app_description(recommend_app_descriptions
										.getString("cn"));
					} else {
						app
								.setRecommend_app_title(recommend_app_titles
										.getString("en"));
						app
								.setRecommend_app_description(recommend_app_descriptions
										.getString("en"));
					}

					app.setShare_app(json.getString("share_app"));

					JSONObject share_app_descriptions = json
							.getJSONObject("share_app_description");
					JSONObject share_app_titles = json
							.getJSONObject("share_app_title");

					if (locale.equals("cn")) {
						app.setShare_app_description(share_app_descriptions
								.getString("cn"));
						app.setShare_app_title(share_app_titles
								.getString("cn"));
					} else {
						app.setShare_app_description(share_app_descriptions
								.getString("en"));
						app.setShare_app_title(share_app_titles.getString("en"));
					}

					JSONObject share_picture_titles = json
							.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = json
							.getJSONObject("share_picture_description");

					if (locale.equals("cn")) {
						app
								.setShare_picture_description(share_picture_descriptions
										.getString("cn"));
						app.setShare_picture_title(share_picture_titles
								.getString("cn"));
					} else {
						app
								.setShare_picture_description(share_picture_descriptions
										.getString("en"));
						app.setShare_picture_title(share_picture_titles
								.getString("en"));
					}

					// Seconds to wait; 0 disables the alert. Example: 30 makes this background
					// thread sleep 30000 ms before the package check.
					long recomment_alert_time = json
							.getLong("recomment_alert_time");
					if (recomment_alert_time == 0) {
						return NO_ALERT;
					}
					// The icon is fetched before the wait, so a failed download returns NET_ERROR
					// without sleeping.
					Bitmap bitmap = DalvonixTools
							.cacheImage(WallpapersBoxActivity.this, app
									.getRecommend_app_icon(), false, true);
					if (bitmap != null) {
						try {
							Thread.sleep(recomment_alert_time * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						PackageManager pm = getPackageManager();
						// throws NameNotFoundException when the app is not installed
						pm.getPackageInfo(app.getRecommend_app(), 0);

						return 6;

					} else {
						return NET_ERROR;
					}
				} else {
					return NET_ERROR;
				}

			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			// NEED_INSTALL and NEED_UPDATE send the same broadcast with the recommended app's
			// name, version, icon, title and description; every other result only logs.
			switch (result) {
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NEED_UPDATE:
				it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			}
		}

	}

	/**
	 * Loads the category map, where "tags" gives the ordered group names and "data" maps each name
	 * to its children, builds app.categoryChild in tag order so group i matches tag i, and then
	 * downloads each cover image.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			HashMap datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {

				// The casts are unchecked; they rely on the map from getCategoryList holding these
				// types under "data" and "tags".
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");

				app.categoryTag = (ArrayList<String>) datas.get("tags");

				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}

				// Adapters are attached before covers download so the list appears at once; each
				// stored cover then triggers a refresh.
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History use built-in icons in getChildView, so they have
						// no cover to fetch.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}

						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}

			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter();
				// The gallery appears only with more than two groups; with exactly two tags it is
				// hidden.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}

				// All groups start expanded so every child is visible without a tap.
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	private MyAdapter myAdapter;

	private MyGalleryAdapter galleryAdapter;

	/**
	 * Reads app.categoryTag and app.categoryChild directly; ids are just positions, so
	 * hasStableIds returns false.
	 */
	class MyAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return app.categoryTag.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return app.categoryChild.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return app.categoryTag.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return app.categoryChild.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorygroup, null);
			}
			TextView grouptext = (TextView) convertView
					.findViewById(R.id.grouptext);
			String section = app.categoryTag.get(groupPosition);
			grouptext.setText(section);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);
			}
			// Rounded corners follow the child's place: a lone child gets all corners, and in a
			// group of three, child 0 gets the top, 1 none and 2 the bottom.
			if ((app.categoryChild.get(groupPosition).size()) == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else if (childPosition == 0) {
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			} else if (isLastChild) {
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			} else {
				convertView.setBackgroundResource(R.drawable.item_no_radius);
			}

			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);

			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
					childPosition);
			child_text.setText(ac.getTitle());

			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon
						.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
				child_icon.setImageBitmap(ac.getBitmap());
			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Shows the same tag list as the expandable list's groups, so a gallery position is a group
	 * index.
	 */
	class MyGalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return app.categoryTag.size();
		}

		@Override
		public Object getItem(int position) {
			return app.categoryTag.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.gallery_item, null);
			}
			TextView grouptext = (TextView) convertView
					.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}

	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Every item has order 0, so the menu lists them in the order added.
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu
				.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO: {
			Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(i);
			return true;
		}
		case MENU_APP: {
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// Without an app to handle the store link, the failure is only logged.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		}
		case MENU_SEARCH:
			// Search mode hides the page label, the menu button and the menu strip while the
			// search box is open; the next page animation hides the box again.
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE) {
				pageText.setVisibility(View.GONE);
			}
			if (showmenu.getVisibility() == View.VISIBLE) {
				showmenu.setVisibility(View.GONE);
			}
			if (menus.getVisibility() == View.VISIBLE) {
				menus.setVisibility(View.GONE);
			}
			return true;
		case MENU_PREFERENCES: {
			Intent it = new Intent(WallpapersBoxActivity.this,
					SettingActivity.class);
			startActivity(it);
			return true;
		}
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share text comes from InitAppTask, so sharing does nothing until the settings
			// reply has been parsed.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app
						.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app
						.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the page-change and fade animations and ties the menu strip to them: fading in shows
	 * the menus and hides the menu button and page label, fading out reverses that, and each page
	 * animation hides the search box.
	 */
	public void initAnimation() {
		right_in = AnimationUtils
				.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils
				.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils
				.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		fade_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				if (!(menus.getVisibility() == View.VISIBLE)) {
					menus.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				if (!(menus.getVisibility() == View.VISIBLE)) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}

			}

		});

		fade_out.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});

		right_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				// Entering page 1 fades the menu strip in; leaving a page while the strip is open
				// fades it out; otherwise the menu button and page label are restored if hidden.
				if (!(menus.getVisibility() == View.VISIBLE)
						&& currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				} else {
					if (showmenu.getVisibility() == View.GONE) {
						menus.setVisibility(View.GONE);
						showmenu.setVisibility(View.VISIBLE);
						pageText.setVisibility(View.VISIBLE);
					}
				}

				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}

		});

		in_left.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				if (!(menus.getVisibility() == View.VISIBLE)
						&& currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}

				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}

		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// The URL type is set before changeAppStatus(5), whose LoadPageCountTask reads
			// app.currURL(0).
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			changeAppStatus(5);
			break;
		case R.id.popular:
			buttonCheck(R.id.popular);
			app.setUrlType(POPULAR);
			changeAppStatus(5);
			break;
		case R.id.random:
			buttonCheck(R.id.random);
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		case R.id.searchbutton:
			changeAppStatus(2);
			break;
		case R.id.pageText:
			// The picker lists pagenum, and its 0-based index maps to page which+1, so the third
			// entry opens page 3; the grids are not swapped or animated.
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(
					R.drawable.book).setItems(pagenum,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							currPage = which + 1;
							onChangeBegin();
						}
					}).show();
			break;
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		}
	}

	/**
	 * Returning true claims the touch from its first event, so the detector keeps receiving the
	 * moves it needs for flings and taps.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Maps the tap to a slot with get4Position and opens PhotoActivity with that slot, pageCount
	 * and currPage. Server modes need the current page's list in the cache; local modes check
	 * against createCurrPageData. A slot past the data opens nothing.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;

		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:

			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (beans != null && beans.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size()) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
			break;
		case 3:
		case 4:
			List<String> data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size()) {
				return false;
			}
			break;
		}

		// position stays -1 in a mode outside 1 to 5, so no screen is opened.
		if (position >= 0) {
			Intent i = new Intent(WallpapersBoxActivity.this,
					PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// A swipe that drifts more than 250 px vertically is ignored. Otherwise it needs over 100
		// px of horizontal travel at over 200 px/s; e.g. a swipe from x=400 to x=250 is leftward
		// and goes to the next page.
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250f)
			return false;
		if (e1.getX() - e2.getX() > 100f
				&& Math.abs(velocityX) > 200f) {// 左移，下一页

			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				currPage++;
				// Visibility is swapped before onChangeBegin so onShowImage paints into the grid
				// coming in; the animations then start with that content already set.
				if (view1.getVisibility() == View.VISIBLE) {
					view1.setVisibility(View.INVISIBLE);
					view2.setVisibility(View.VISIBLE);
					isNext = true;
					onChangeBegin();
					view1.startAnimation(left_out);
					view2.startAnimation(right_in);
				} else {
					view2.setVisibility(View.INVISIBLE);
					view1.setVisibility(View.VISIBLE);
					isNext = true;
					onChangeBegin();
					view2.startAnimation(left_out);
					view1.startAnimation(right_in);
				}
			}

		} else if (e2.getX() - e1.getX() > 100f
				&& Math.abs(velocityX) > 200f) {// 右移上一页
			// Going back from page 1 only shows a toast; currPage never drops below 1.
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
			} else {
				currPage--;
				if (view1.getVisibility() == View.VISIBLE) {
					view2.setVisibility(View.VISIBLE);
					view1.setVisibility(View.INVISIBLE);
					isNext = false;
					onChangeBegin();
					view1.startAnimation(out_right);
					view2.startAnimation(in_left);
				} else {
					view1.setVisibility(View.VISIBLE);
					view2.setVisibility(View.INVISIBLE);
					isNext = false;
					onChangeBegin();
					view2.startAnimation(out_right);
					view1.startAnimation(in_left);
				}
			}
		}
		return false;
	}

	/**
	 * Short toast on this activity; used for the empty-search warning.
	 */
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Highlights the sort button whose view id is passed and unselects the other two; any other
	 * value, such as 3 from changeAppStatus, unselects all three.
	 */
	void buttonCheck(int i) {
		switch (i) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.white));

			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));

			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			break;
		case R.id.popular:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));

			popularbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);

			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);

			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);

			randombutton.setTextColor(getResources().getColor(
					android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);

			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);

			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Gate for finish: false makes finish show the confirm dialog, whose OK button, like the
	 * no-network dialog, sets this true and calls finish again.
	 */
	private boolean isflinish = false;

	@Override
	public void finish() {

		if (isflinish) {
			// The database helper is closed only on the real exit, after confirmation.
			app.getDb().dbHelper.close();
			super.finish();

		} else {
			showDialog(FLINISH_APP);
		}

	}

	/**
	 * Adds a banner sized for 320x52 dp to the bottom centre of the root layout. At density 1.5 it
	 * is 480x78 px, since 52*1.5+0.5 = 78.5 truncates to 78. The config timeout passed is 300000
	 * ms.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		final float scale = getResources().getDisplayMetrics().density;

		int w = (int) (320 * scale + 0.5f);
		int h = (int) (52 * scale + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				w, h);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.wallpaperbox);

		rl.addView(adWhirlLayout, adWhirlLayoutParams);

		rl.invalidate();
	}

	/**
	 * The platform calls this once per id on the first showDialog and reuses the dialog
	 * afterwards, so each field holding a no-data dialog is set once and stays set.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.upload_title).setMessage(
					R.string.upload_licensed).setPositiveButton(
					R.string.alert_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(WallpapersBoxActivity.this,
									UploadActivity.class);
							startActivity(it);
						}

					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.flinishapp).setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							isflinish = true;
							finish();
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
						}
					}).create();
			break;
		case NO_DATA:
			// The no-data dialogs have no buttons; handler message 12 closes them after two
			// seconds.
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// Cancelable, so Back can close the load dialog while LoadPageCountTask keeps running.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		}
		return dialog;
	}
}
