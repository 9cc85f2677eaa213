/*
 * Shows wallpapers four to a page in two alternating grids that the user swipes between, with a
 * category list and a search bar reached through a ViewFlipper and a toggle button. The app-wide
 * status picks the data source: statuses 1, 2 and 5 page through server listings cached by URL,
 * while 3 and 4 page through local photo lists from the app database. LoadPageCountTask sets
 * pageCount, then onChangeBegin fills the visible grid for currPage and schedules fetches of the
 * neighbouring pages through handler messages. Background Runnables on app.tpe fetch lists and
 * thumbnails and post results back through handler and imageHandler, which drop results for pages
 * no longer near currPage. Two timers trim the file cache and upload stored operation logs.
 */
package com.dalvonix.animehzwallpapers;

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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.animehzwallpapers.adapter.MyAdapter;
import com.dalvonix.animehzwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.animehzwallpapers.data.DalvonixCategory;
import com.dalvonix.animehzwallpapers.data.DalvonixOperateLog;
import com.dalvonix.animehzwallpapers.data.DalvonixProp;
import com.dalvonix.animehzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.animehzwallpapers.data.DataCenter;
import com.dalvonix.animehzwallpapers.util.AWLog;
import com.dalvonix.animehzwallpapers.util.DalvonixTools;
import com.dalvonix.animehzwallpapers.util.HttpUtils;
import com.dalvonix.animehzwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements AdWhirlLayout.AdWhirlInterface, View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Each is assigned by onCreateDialog the first time its id is shown and stays null until then,
	 * which is why handler case 7 checks for null before dismissing.
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data, dialog_no_history_data, dialog_no_search_data,
			dialog_no_favorite_data;
	private Context context;

	/**
	 * showNext is the only way the code moves between the wallpaper grid and the category list.
	 */
	private ViewFlipper viewFlipper;
	private TextView btn_latest, btn_popular, btn_random, btn_page;
	private LinearLayout view_menus;
	private ImageView btn_toggle_search;
	private ProgressBar press_load_category, loading;
	private RelativeLayout view_search;
	/**
	 * Only one grid is visible at a time; onShowImage draws into whichever is VISIBLE, and onFling
	 * swaps them so the incoming page slides in over the outgoing one.
	 */
	public RelativeLayout view1, view2;

	private ExpandableListView catelist;
	private Gallery categallery;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Labels "<page> 1" to "<page> N" for the page-picker dialog, rebuilt every time
	 * LoadPageCountTask finds a positive pageCount.
	 */
	private String[] pagenum;

	/**
	 * Keys are "view1" and "view2", each mapping to four ImageViews in slot order 0 to 3, the same
	 * order as the positions used everywhere else.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * One progress bar per slot, indexed by position 0 to 3 and shared by both grids.
	 */
	private ArrayList<ProgressBar> processs;

	/**
	 * currPage is 1-based; the background Runnables read it while they run to decide whether a
	 * result is still wanted.
	 */
	private int currPage, pageCount;
	public EditText searchtext;

	// 定义浏览动画
	private Animation right_in, left_out, in_left, out_right;

	/**
	 * Values handed to app.setUrlType when a sort button is pressed or a category is opened.
	 */
	private final static String POPULAR = "_POPULAR";
	private final static String RANDOM = "_RANDOM";
	private final static String LATEST = "_LATEST";

	/**
	 * Dialog ids for showDialog and onCreateDialog; the MENU_ constants are menu item ids, so a
	 * shared number between the two groups does no harm.
	 */
	private final static int ALERT_LOAD_DATA = 1;
	private final static int NO_DATA = 2;
	private final static int MENU_INFO = 1;
	private final static int MENU_APP = 2;
	private final static int FLINISH_APP = 3;
	private final static int NO_SEARCH_DATA = 4;
	private final static int NO_FAVORITE_DATA = 5;
	private final static int NO_HISTORY_DATA = 6;
	private final static int UPLOAD_DIALOG = 7;
	
	private final static int MENU_PREFERENCES = 4;
	private final static int MENU_UPLOAD = 5;
	private final static int MENU_SHARE = 6;

	/**
	 * Action of the broadcast InitAppTask sends to suggest another app.
	 */
	private final static String ALERT_MESSAGE_ACTION = "com.dalvonix.animehzwallpapers.alert";

	public GestureDetector mGestureDetector;
	private DalvonixApp app;
	/**
	 * Set by onFling to the last swipe direction; willLoadMore uses it to prefetch the page in
	 * that direction first.
	 */
	private boolean isNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AWLog.i("onCreate...");
		context = WallpapersBoxActivity.this;
		app = (DalvonixApp) getApplication();
		
		// On a DalvonixApp.DH of 480 or less the window drops its title bar and goes fullscreen;
		// requestWindowFeature has to run before setContentView or the platform throws.
		if (DalvonixApp.DH <= 480) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);  
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.wallpaperbox);

		// The views must be looked up before changeAppStatus(1), because the load it starts ends
		// in onChangeBegin, which touches loading, btn_page, view1 and the image lists.
		initView();
		initAdView();
		initAnimation();
		initMainView();

		changeAppStatus(1);
	}

	/**
	 * Stores the status in the app object and starts the load for it; every status resets currPage
	 * to 1 and ends in LoadPageCountTask, status 1 through startJob. Callers set the url type and
	 * button highlight before calling with 5.
	 */
	private void changeAppStatus(final int status) {
		if (status == 2 && searchtext.getText().length() == 0) {
			DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
			return;
		}
		// The switch reads the status back from app rather than the argument, so later code sees
		// the same value the tasks will read.
		if (app.getStatus() != status)
			app.setStatus(status);

		switch (app.getStatus()) {
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			// Status 1 also restores the default listing URL, so a category chosen earlier is
			// dropped.
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			// An empty query shows a message and returns without loading; it is turned away above,
			// before the status changes.
			if (searchtext.getText().length() == 0) {
				DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
				return;
			}			
			app.setSearch_key(searchtext.getText().toString());
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard so the results are not covered.
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// buttonCheck gets 3 rather than a button id, so unless 3 equals one of those ids the
			// default branch shows all three sort buttons unselected.
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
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
		// Status 5 leaves the sort highlight to the caller, which has already set it in onClick or
		// the category click.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Highlights the pressed sort button with a white label and selected background and resets the
	 * other two; any other id resets all three.
	 */
	void buttonCheck(final int id) {
		switch (id) {
		case R.id.btn_latest:
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_select);
			btn_latest.setTextColor(getResources().getColor(android.R.color.white));

			btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
			btn_popular.setTextColor(getResources().getColor(android.R.color.black));

			btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);
			btn_random.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.btn_popular:
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);
			btn_latest.setTextColor(getResources().getColor(android.R.color.black));

			btn_popular.setTextColor(getResources().getColor(android.R.color.white));
			btn_popular.setBackgroundResource(R.drawable.button_center_select);

			btn_random.setTextColor(getResources().getColor(android.R.color.black));
			btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.btn_random:
			btn_latest.setTextColor(getResources().getColor(android.R.color.black));
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);

			btn_popular.setTextColor(getResources().getColor(android.R.color.black));
			btn_popular.setBackgroundResource(R.drawable.button_center_unselect);

			btn_random.setTextColor(getResources().getColor(android.R.color.white));
			btn_random.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			btn_latest.setTextColor(getResources().getColor(android.R.color.black));
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);

			btn_popular.setTextColor(getResources().getColor(android.R.color.black));
			btn_popular.setBackgroundResource(R.drawable.button_center_unselect);

			btn_random.setTextColor(getResources().getColor(android.R.color.black));
			btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Shows the slot's spinner and blanks the slot with the placeholder background while its
	 * thumbnail downloads; both only take effect if page is still currPage.
	 */
	private void showImageProcess(final int page, final int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(page, position, true, null);
	}

	/**
	 * Runs only on first start; with no active network the only dialog button sets isflinish and
	 * finishes at once, skipping the exit confirmation.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							isflinish = true;
							finish();
						}
					}).show();
		} else {
			// The cache check first runs after one minute and then every minute; log upload, when
			// DalvonixApp.is_log is set, first runs after two minutes and then every five.
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60000, 60000);
			if (DalvonixApp.is_log) {
				timer.schedule(new SendOperateLogTimer(), 120000, 300000);
			}
			new LoadPageCountTask().execute(0);
			// From Honeycomb on, execute() runs AsyncTasks one after another, so InitAppTask,
			// which may sleep for seconds, goes to the thread pool to avoid holding up later
			// page-count loads.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Messages: 2 fetches the list for page arg1, 4 and 5 show and hide the loading bar, 6 handles
	 * an empty result, 7 dismisses the empty-result dialog, 8 shows a slot's spinner.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: {
				final int page = msg.arg1;
				// Only pages within 1..pageCount and at most one away from currPage are fetched,
				// and only if not cached. With currPage 3 and pageCount 3, a request for page 4 is
				// dropped and one for page 2 goes ahead.
				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= 1)
					if (app.getCacheData(page) == null)
						app.tpe.execute(new LoadImageListThread(page));
				break;
			}
			case 4:
				loading.setVisibility(View.VISIBLE);
				break;
			case 5:
				loading.setVisibility(View.GONE);
				break;
			case 6:
				// With nothing to show, the counters fall back to a single page and all four slots
				// are cleared without placeholders.
				pageCount = currPage = 1;
				for (int position = 0; position < 4; position++) {
					onShowImage(currPage, position, false, null);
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
				// The empty-result dialog is dismissed automatically two seconds later by message
				// 7.
				Message msg1 = handler.obtainMessage();
				msg1.what = 7;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case 7:
				// Except for an empty search, which keeps the grid and puts focus back in the
				// search field, the flipper moves on to its next view after the dialog closes.
				switch (app.getStatus()) {
				case 1:
				case 5:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3:
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if (dialog_no_history_data != null) {
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;

				}
				break;
			case 8: {
				final int page = msg.arg1;
				final int position = msg.arg2;
				showImageProcess(page, position);
				break;
			}
			}
		}
	};

	/**
	 * Shared by both timer tasks and cancelled in onDestroy, which stops them both.
	 */
	Timer timer = new Timer();

	/**
	 * Message 1 queues a thumbnail download for page arg1, slot arg2, under the same page-range
	 * guard as handler message 2; message 3 delivers a decoded bitmap in obj.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				final int page = msg.arg1;

				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= 1)
					app.tpe.execute(new LoadImageThread(page, msg.arg2));

				break;
			case 3:
				final Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap leaves the slot empty with the placeholder background; a real one
				// clears it.
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true, bitmap);
				break;
			}
		}
	};

	/**
	 * Shows the loading dialog, works out pageCount for the current status in the background, and
	 * then hands over to onChangeBegin on the UI thread.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// The count is cached by listing URL and only a positive count is stored, so a
				// failed or empty lookup is tried again next time.
				final String url = app.currURL(0);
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
				// For favorites and history the whole photo list is loaded once and kept in app;
				// later pages are cut from it by createCurrPageData.
				final ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Pages of four, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 4 give
					// 1, and 1 gives 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}

				break;
			}
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				final String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress moves the grid update onto the UI thread through
				// onProgressUpdate; with no pages, message 6 shows the empty-result dialog
				// instead.
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(6);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is cancelable, so it may already be gone when the task ends.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Fills the visible grid for currPage from the local list or the server cache, updates the
	 * "current/total" label and schedules prefetch of the adjacent pages.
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
		btn_page.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Queues list fetches for page + 1 and page - 1, the one in the swipe direction first: after a
	 * forward swipe the next page is asked for at 2 s and the previous at 3 s, and the reverse
	 * after a backward swipe. Out-of-range pages are dropped in handler.
	 */
	private void willLoadMore(final int page) {
		int time1, time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what = 2;
		msg1.arg1 = page + 1;
		handler.sendMessageDelayed(msg1, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = page - 1;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * Takes the page's entries from app, rewrites each with StringUtil.reDoUrl(url, "s240") and
	 * shows any thumbnail already on disk; a missing one is fetched by imageHandler message 1
	 * after 500 ms, and slots past the end of the list are cleared.
	 */
	private void readCacheForLocal(final int page) {
		final List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int position = 0; position < 4; position++) {

			if (position < data.size()) {
				final String url = data.get(position);
				Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
				// The placeholder background is kept here even when a bitmap was found.
				onShowImage(page, position, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = page;
					msg.arg2 = position;
					imageHandler.sendMessageDelayed(msg, 500);
				}

			} else {
				onShowImage(page, position, false, null);
			}
		}
	}

	/**
	 * When the page's list is not cached yet, the four slots are cleared and handler message 2
	 * fetches the list after 500 ms; LoadImageListThread then fills the slots as thumbnails
	 * arrive.
	 */
	private void readCacheForServer(final int page) {

		final ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int position = 0; position < 4; position++) {
				onShowImage(page, position, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int position = 0; position < 4; position++) {
				if (position < beans.size()) {
					// Thumbnails already on disk are shown at once; the rest are queued through
					// imageHandler message 1.
					Bitmap bitmap = DalvonixTools.readImage(this, beans.get(position).thumbnail);
					onShowImage(page, position, bitmap == null, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = page;
						msg.arg2 = position;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					onShowImage(page, position, false, null);
				}
			}
		}
	}

	/**
	 * Draws one slot of the visible grid. A result for any page other than currPage is dropped and
	 * its bitmap recycled, so late downloads never paint over a newer page.
	 */
	private void onShowImage(final int page, final int position, final boolean discolor,
			Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null)
				bitmap.recycle();
			return;
		}
		final ArrayList<ImageView> imageViews = view1.getVisibility() == View.VISIBLE ? imageViewMap
				.get("view1") : imageViewMap.get("view2");
		final ImageView imageview = imageViews.get(position);

		if (bitmap != null) {
			// The slot's spinner is hidden only when a real bitmap arrives.
			processs.get(position).setVisibility(View.GONE);
			imageview.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			imageview.setImageBitmap(bitmap);
		} else {
			imageview.setImageBitmap(null);
		}
		// discolor picks the placeholder background for a slot still waiting for its image; false
		// leaves the slot with no background.
		if (discolor)
			imageview.setBackgroundResource(R.drawable.imageback);
		else
			imageview.setBackgroundDrawable(null);
	}

	/**
	 * Downloads one thumbnail on the app.tpe pool and posts it to imageHandler as message 3 if its
	 * page is still current.
	 */
	private class LoadImageThread implements Runnable {
		private int page, position;

		public LoadImageThread(final int page, final int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// Work for a page more than one away from currPage is skipped, since the user has
			// moved on.
			if (Math.abs(page - currPage) <= 1) {
				// The slot spinner appears only for the page on screen; neighbouring pages load
				// without feedback.
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 8;
					msg.arg1 = page;
					msg.arg2 = position;
					msg.sendToTarget();
				}

				// url stays "" when the list has no entry for this position.
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					final ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size())
						url = bean.get(position).thumbnail;
					break;
				case 3:
				case 4:
					final List<String> urls = app.createCurrPageData(page);
					if (position < urls.size())
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					break;
				}

				// DalvonixApp.runUrls marks URLs being fetched, so a thumbnail already downloading
				// on another thread is not fetched twice; this thread then posts nothing.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					final Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// currPage is checked again after the blocking download; a bitmap for a
						// page left meanwhile is recycled rather than posted.
						if (page == currPage) {
							final Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = position;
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
	}

	/**
	 * Fetches the wallpaper list for one page, caches it by URL and then loads or queues each of
	 * its thumbnails.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage)
					handler.sendEmptyMessage(4);
				final String url = app.currURL(page);
				// Same runUrls check as LoadImageThread, here keyed by the page's list URL.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					final ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
					DalvonixApp.runUrls.remove(url);
					if (result != null && result.size() > 0) {
						// Stored under the same URL that onSingleTapUp looks up with
						// app.currURL(currPage).
						DalvonixApp.cache.put(url, result);
						if (Math.abs(page - currPage) <= 1) {
							// The loading bar is hidden on any success near currPage; thumbnails
							// on disk are posted straight away, others get their own
							// LoadImageThread.
							handler.sendEmptyMessage(5);
							for (int position = 0; position < result.size(); position++) {
								final DalvonixWallpaper bean = result.get(position);
								final Bitmap bitmap = DalvonixTools.readImage(context, bean.thumbnail);
								if (bitmap == null) {
									app.tpe.execute(new LoadImageThread(page, position));
								} else {
									final Message msg = imageHandler.obtainMessage();
									msg.arg1 = page;
									msg.arg2 = position;
									msg.obj = bitmap;
									msg.what = 3;
									msg.sendToTarget();
								}
							}
						}
					} else if (page == currPage) {
						// A failed or empty fetch only hides the loading bar when it was for the
						// page on screen.
						handler.sendEmptyMessage(5);
					}
				}
			}
		}
	}

	/**
	 * Five fixed items; MENU_PREFERENCES is added last, so it appears last regardless of its id.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			final Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP: {
			// Opens a store search; with no app to handle the intent the error is only logged.
			final Uri uri = Uri.parse("market://search?q=pub:Wallstudio");
			final Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		}
		case MENU_SHARE: {
			final DalvonixProp prop = app.getProp();
			// Sharing needs the prop loaded by InitAppTask; until it arrives, or without a share
			// title, the item does nothing.
			if (prop != null && StringUtil.isNotNull(prop.getShare_app_title())) {
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		case MENU_UPLOAD: 
			// Upload breaks out of the switch and so falls through to super after showing its
			// dialog.
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_PREFERENCES:{
			final Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loaded once and reused by toggleSearchAndMenu and onFling.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	/**
	 * Swaps the search bar and the sort-button bar with slide animations. Leaving search reloads
	 * the listing as status 5, while opening it only swaps the bars; either way the four slots are
	 * blanked with placeholders.
	 */
	private void toggleSearchAndMenu() {

		if (view_search.getVisibility() == View.VISIBLE) {
			view_search.startAnimation(left_out);
			view_menus.startAnimation(right_in);
			view_search.setVisibility(View.GONE);
			view_menus.setVisibility(View.VISIBLE);
			btn_toggle_search.setImageResource(android.R.drawable.ic_menu_search);
			changeAppStatus(5);
		} else {
			view_menus.startAnimation(left_out);
			view_search.startAnimation(right_in);
			view_search.setVisibility(View.VISIBLE);
			view_menus.setVisibility(View.INVISIBLE);
			btn_toggle_search.setImageResource(R.drawable.large_tiles_48);
		}

		for (int position = 0; position < 4; position++) {
			onShowImage(currPage, position, true, null);
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.info:
			final Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case R.id.btn_tags:
			// Category data is loaded while the flipper already shows the list, whose spinner
			// covers the wait.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.btn_latest:
			buttonCheck(R.id.btn_latest);
			app.setUrlType(LATEST);
			changeAppStatus(5);
			break;
		case R.id.btn_popular:
			app.setUrlType(POPULAR);
			buttonCheck(R.id.btn_popular);
			changeAppStatus(5);
			break;
		case R.id.btn_random:
			buttonCheck(R.id.btn_random);
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		case R.id.btn_search:
			changeAppStatus(2);
			break;
		case R.id.btn_page:
			// which is 0-based, so choosing the first label moves to page 1.
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							currPage = which + 1;
							onChangeBegin();
						}
					}).show();
			break;
		case R.id.btn_upload:
			// 7 is UPLOAD_DIALOG, the same dialog the upload menu item shows.
			showDialog(7);
			break;
		case R.id.btn_toggle_search:
			toggleSearchAndMenu();
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		}
	}

	@Override
	public boolean onDown(final MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(final MotionEvent e) {

	}

	/**
	 * Maps the tap to a slot with DalvonixTools.get4Position and opens PhotoActivity on that
	 * wallpaper, passing the slot, page count and current page. A tap on an empty slot, or on a
	 * server page whose list is not cached yet, does nothing.
	 */
	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
		int position = -1;

		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (beans != null && beans.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size())
						return false;
				} else {
					return false;
				}
			} else {
				return false;
			}
			break;
		case 3:
		case 4:
			final List<String> data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size()) {
				return false;
			}
			break;
		}
		// position stays -1 for a status outside 1 to 5, so nothing opens.
		if (position >= 0) {
			final Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}

		return false;
	}

	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
			final float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(final MotionEvent e) {

	}

	/**
	 * A swipe that moves more than 250 px vertically is ignored. Otherwise a move of over 100 px
	 * with a horizontal speed over 200 px/s turns the page: from x 400 to x 250 is 150 px left,
	 * the next page; from 250 to 400 goes back.
	 */
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
			final float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
		} else if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(context, getString(R.string.lastpage));
			} else {
				// currPage and the grid visibility change before onChangeBegin, so the new images
				// go into the incoming grid; the animations then run on both grids.
				currPage++;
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

		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage <= 1) {
				DalvonixTools.tolMessage(context, getString(R.string.firstpage));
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
	 * Builds the two four-slot grids and routes their touches to one shared GestureDetector, which
	 * reports to this activity's gesture methods.
	 */
	private void initMainView() {
		int[] imgs = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };

		ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			imageViews.add((ImageView) findViewById(imgs[i]));
		}

		int[] imgs1 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews2.add((ImageView) findViewById(imgs1[i]));
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews);
		imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
		mGestureDetector = new GestureDetector(this);

		view1.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * Looks up the controls, registers this activity as click listener and sets up the category
	 * list and gallery.
	 */
	private void initView() {
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		findViewById(R.id.btn_tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		btn_popular = (TextView) findViewById(R.id.btn_popular);
		btn_popular.setOnClickListener(this);

		btn_latest = (TextView) findViewById(R.id.btn_latest);
		btn_latest.setOnClickListener(this);

		btn_random = (TextView) findViewById(R.id.btn_random);
		btn_random.setOnClickListener(this);

		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_upload).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);

		btn_toggle_search = (ImageView) findViewById(R.id.btn_toggle_search);
		btn_toggle_search.setOnClickListener(this);

		loading = (ProgressBar) findViewById(R.id.loading);
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);

		final int[] processid = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}

		btn_page = (TextView) findViewById(R.id.btn_page);
		btn_page.setOnClickListener(this);

		view_search = (RelativeLayout) findViewById(R.id.view_search);
		searchtext = (EditText) findViewById(R.id.searchtext);

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// Returns to the grid, then opens Favorites or History by title as status 3 or 4; any
		// other category becomes the current URL, sorted by latest, and is logged as a
		// "ViewCategory" operation.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				viewFlipper.showNext();

				// groupPosition and childPosition index DalvonixApp.categoryChild directly, which
				// relies on it lining up with the adapter's groups.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(3);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(4);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.btn_latest);
					app.getDb().saveOperationLog("ViewCategory", app.getCurrUrl());
					changeAppStatus(5);				}
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		// Selecting a section in the gallery scrolls the list to that group.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * finish() asks for confirmation while false; the confirm buttons set it to true and call
	 * finish again.
	 */
	private boolean isflinish = false;

	@Override
	public void onPause() {
		super.onPause();
		AWLog.i("onPause...");
	}

	/**
	 * Every finish goes through the exit dialog first; only once confirmed are the database helper
	 * closed and the activity finished.
	 */
	@Override
	public void finish() {
		AWLog.i("finish...");
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops both the cache check and the log upload.
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Builds the category tree in DalvonixApp.categoryTag and categoryChild, shows it, and then
	 * loads the cover image of each server category.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
			// doInBackground fills categoryTag and categoryChild in place, so the list shown
			// from an earlier try lets them go until SHOW_CATEGORY gives it a new adapter.
			catelist.setAdapter((MyAdapter) null);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {

			// More than one group means server sections were already added after the "My" group,
			// so the stored tree is shown without a new fetch.
			if (DalvonixApp.categoryTag.size() > 1) {
				publishProgress(SHOW_CATEGORY);
				return true;
			}

			// Only the first attempt adds the "My" group; a retry after a failed fetch finds one
			// group and goes straight to the server.
			if (DalvonixApp.categoryTag.size() == 0) {
				DalvonixApp.categoryTag.add("My");
				// 初始化我的收藏

				ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
				DalvonixCategory f = new DalvonixCategory();
				f.setTitle("Favorites");
				myCate.add(f);
				DalvonixCategory h = new DalvonixCategory();
				h.setTitle("History");
				myCate.add(h);
				DalvonixApp.categoryChild.add(myCate);
			}

			// 从服务器读取分类信息
			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			// categoryTag index i pairs with categoryChild index i. Items with sections A, B, A
			// give tags [My, A, B] and children [[Favorites, History], [a1, a3], [b2]].
			if (datas != null && datas.size() > 0) {
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!DalvonixApp.categoryTag.contains(section)) {
						DalvonixApp.categoryTag.add(section);
					}
					int posi = DalvonixApp.categoryTag.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if (posi < DalvonixApp.categoryChild.size()) {
						cates = DalvonixApp.categoryChild.get(posi);
					} else {
						cates = new ArrayList<DalvonixCategory>();
						DalvonixApp.categoryChild.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				// The list is shown before the covers download; each cover that loads refreshes it
				// through SHOW_CATEGORY_IMAGE.
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < DalvonixApp.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = DalvonixApp.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if (!"Favorites".equals(ac.getTitle()) && !"History".equals(ac.getTitle())) {
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
							if (bitmap != null) {
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				}
			} else {
				// On a failed fetch the list still shows, with only the "My" group.
				publishProgress(SHOW_CATEGORY);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The section gallery appears only with more than two groups, that is "My" plus at
				// least two server sections.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				// All groups start expanded.
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The activity creates each id's dialog once and reuses it on later showDialog calls, so the
	 * dialog fields hold that one instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			return dialog_load_data;
		case NO_DATA:
			// These empty-result dialogs have no buttons; handler case 7 closes them two seconds
			// after they appear.
			dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			return dialog_no_data;
		case FLINISH_APP:

			return new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(
					R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							isflinish = true;
							finish();
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(R.string.no_search_data)
					.create();
			return dialog_no_search_data;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			return dialog_no_favorite_data;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			return dialog_no_history_data;
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(context).setTitle(R.string.upload_title).setMessage(
					R.string.upload_licensed).setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent it = new Intent(context, UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
		}
		return null;
	}

	/**
	 * Adds a 320 by 52 dp ad view at the bottom centre of the main layout. The dp sizes are
	 * converted to pixels with rounding: at density 1.5, 320 becomes 480 and 52 becomes 78 (78.5
	 * truncated).
	 */
	private void initAdView() {
		// The ad configuration is kept for five minutes before it is fetched again.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;

		int scaledWidth = (int) (320 * DENSITY + 0.5f);
		int scaledHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	@Override
	public void adWhirlGeneric() {

	}

	/**
	 * Runs at start-up: loads the app properties into app, and if they ask for a suggestion, waits
	 * the configured seconds and broadcasts ALERT_MESSAGE_ACTION when the suggested package is not
	 * installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://wo.wallsite.example/status.php");

			DalvonixProp result = DataCenter.loadAppProp();
			// Without properties nothing else can run, and MENU_SHARE stays inert because
			// app.getProp() stays null.
			if (result == null) {
				return NET_ERROR;
			}
			app.setProp(result);

			// A delay of zero or less means no suggestion.
			if (result.getRecoment_alert_time() <= 0) {
				return NO_ALERT;
			}

			// The suggestion's icon must download before the wait starts; if it fails no broadcast
			// is sent.
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
			if (bitmap == null) {
				return NET_ERROR;
			}
			try {
				// The delay is in seconds: a value of 10 sleeps 10,000 ms on this background
				// thread.
				Thread.sleep(result.getRecoment_alert_time() * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// getPackageInfo throws NameNotFoundException for a package that is not installed,
				// which leads to NEED_INSTALL.
				getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
				// installed: no alert is shown
				return 6;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
			}
			return NEED_INSTALL;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Both broadcast cases send the same extras, read from the prop stored in
			// doInBackground.
			switch (result) {
			case ALREADY_INSTALL: {
				AWLog.i("Alert already intall");
				break;
			}
			case NEED_UPDATE: {
				DalvonixProp prop = app.getProp();
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", prop.getRecommend_app());
				it.putExtra("app_version", prop.getRecommend_app_version());
				it.putExtra("app_icon", prop.getRecommend_app_icon());
				it.putExtra("title", prop.getRecommend_app_title());
				it.putExtra("description", prop.getRecommend_app_description());

				context.sendBroadcast(it);
				break;
			}
			case NEED_INSTALL: {
				DalvonixProp prop = app.getProp();
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", prop.getRecommend_app());
				it.putExtra("app_version", prop.getRecommend_app_version());
				it.putExtra("app_icon", prop.getRecommend_app_icon());
				it.putExtra("title", prop.getRecommend_app_title());
				it.putExtra("description", prop.getRecommend_app_description());

				context.sendBroadcast(it);
				break;
			}

			case NET_ERROR: {
				AWLog.i("Alert NET err");
				break;
			}
			case NO_ALERT: {
				AWLog.i("NO ALERT");
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * Once more than ten app-private files lack the "cate_" prefix, every one of those files is
	 * deleted, while category covers are kept. With twelve such files and five "cate_" files, all
	 * twelve go; with ten, none do.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {

			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :"+files.length);
				int count = 0;
				for (String s : files) {
					if (!s.startsWith("cate_")) {
						count++;
					}
				}
				if (count > 10) {
					for (String path : files) {
						if (!path.startsWith("cate_")) {
							// Both status branches delete, so the status has no effect here.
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
	 * Uploads the stored operation logs once there are at least 30, as the concatenation of each
	 * entry's toString. Only a reply of "1" deletes the sent entries by id; any other reply keeps
	 * them for the next run.
	 */
	class SendOperateLogTimer extends TimerTask {
		@Override
		public void run() {
			ArrayList<DalvonixOperateLog> logs = app.getDb().showOperateLog();
			if (logs != null && logs.size() >= 30) {
				StringBuffer sb = new StringBuffer();
				for (DalvonixOperateLog log : logs) {
					sb.append(log.toString());
				}
				AWLog.i("log:" + sb.toString());
				String url = "http://wo.wallsite.example/operation.php";
				String result = HttpUtils.postOperateLog(url, sb.toString());
				AWLog.i("operate log result :" + result);
				if ("1".equals(result)) {
					for (DalvonixOperateLog log : logs) {
						app.getDb().deleteOperateLog(log.getId());
					}
				}
			}
		}
	}

}
