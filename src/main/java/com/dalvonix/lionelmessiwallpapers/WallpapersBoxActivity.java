/*
 * Shows wallpaper thumbnails four to a page, and the user flings between two page layouts that
 * take turns being visible. The status held in app (1 latest, 2 search, 3 favorites, 4 history, 5
 * category) decides the data source: for 1, 2 and 5 it is server lists cached per page URL, and
 * for 3 and 4 it is the local photo list. changeAppStatus starts LoadPageCountTask, which sets
 * pageCount and then calls onChangeBegin to draw currPage. onChangeBegin also posts delayed
 * messages to handler and imageHandler, which queue LoadImageListThread and LoadImageThread on
 * app.tpe. Those workers read the shared currPage to drop stale pages, use runThreads so one URL
 * is not fetched twice at once, and post bitmaps back for onShowImage on the main thread.
 */
package com.dalvonix.lionelmessiwallpapers;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.dalvonix.lionelmessiwallpapers.data.DalvonixCategory;
import com.dalvonix.lionelmessiwallpapers.data.WallpaperBean;
import com.dalvonix.lionelmessiwallpapers.util.AWLog;
import com.dalvonix.lionelmessiwallpapers.util.DalvonixTools;
import com.dalvonix.lionelmessiwallpapers.util.HttpUtils;
import com.dalvonix.lionelmessiwallpapers.util.StringUtil;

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
 * Acts as both the click listener and the gesture listener, so one instance serves the buttons and
 * the GestureDetector built in initMainView.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	private DalvonixApp app;
	
	/**
	 * One-based index of the page on screen. Worker runnables on app.tpe read it to drop loads for
	 * pages more than one step away. Flings, the page picker, status changes and the no-data
	 * message all write it.
	 */
	public int currPage;
	/**
	 * Set by LoadPageCountTask on a background thread. A value of 0 sends message 11, which resets
	 * both this and currPage to 1.
	 */
	public int pageCount;
	/**
	 * Fed by the touch listeners of view1 and view2, and calls back into onDown, onSingleTapUp and
	 * onFling here.
	 */
	public GestureDetector mGestureDetector;
	/**
	 * Assigned in onCreateDialog, so it stays null until showDialog has built that dialog id for
	 * the first time.
	 */
	public ProgressDialog loadDataDialog;
	/**
	 * Dismissed by message 12 for statuses 1 and 5; the null check there covers the case where it
	 * was never built.
	 */
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	/**
	 * The two fades show and hide the menu bar. The four slide animations run in onFling, and the
	 * start listeners of the incoming slides toggle the menus.
	 */
	public Animation fade_in;
	public Animation fade_out;
	public Animation left_out;
	public Animation in_left;
	public Animation right_in;
	public Animation out_right;

	private ViewFlipper viewFlipper;
	private MyAdapter myAdapter;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private ProgressBar loading;
	/**
	 * Four progress bars, one per thumbnail slot, indexed by position 0 to 3 in the same order as
	 * the image views of each page layout.
	 */
	private ArrayList<ProgressBar> processs;
	private ImageView showmenu;
	private TextView pageText;
	/**
	 * Static, so it holds whatever view the most recent initView found. changeAppStatus reads it
	 * to reject an empty search.
	 */
	public static EditText searchtext;
	private RelativeLayout searchview;
	private LinearLayout menus;

	/**
	 * Menu.FIRST is 1, so these ids run from 1 to 6. Every item is added with order 0, so the menu
	 * shows them in the order of the add calls.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Dialog id for onCreateDialog, distinct from the ids 1 to 6 used by the load and no-data
	 * dialogs.
	 */
	private final static int UPLOAD_DIALOG = 7;

	/**
	 * Sort suffixes passed to app.setUrlType. The way app.currURL combines them with the current
	 * URL is decided inside app.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Broadcast action sent by InitAppTask.onPostExecute when the recommended app is found not to
	 * be installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.lionelmessiwallpapers.alert";

	/**
	 * Holds two entries, "view1" and "view2", each a list of four ImageViews. onShowImage takes
	 * the list of whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	public RelativeLayout view1;
	public RelativeLayout view2;


	/**
	 * Direction of the last page turn. willLoadMore uses it to prefetch the page ahead of the user
	 * first.
	 */
	private boolean isNext;

	/**
	 * Dialog ids handled in onCreateDialog and shown through showDialog.
	 */
	public static final int ALERT_LOAD_DATA = 1;

	public static final int NO_DATA = 2;

	public static final int FLINISH_APP = 3;

	public static final int NO_SEARCH_DATA = 4;

	public static final int NO_FAVORITE_DATA = 5;

	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Order matters here. The window feature must be requested before setContentView, the views
	 * must be found before the status change reads them, and changeAppStatus(1) comes last because
	 * it touches the page label, the image maps and the dialogs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (DalvonixApp) getApplication();

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		
		initView();

		initAdView();

		initAnimation();

		initMainView();

		// Status 1 is the only path through startJob, so this call also checks the network,
		// schedules the cache timer and loads the categories and remote settings.
		changeAppStatus(1);

	}

	/**
	 * status: 1 latest, 2 search, 3 favorites, 4 history, 5 category
	 */
	private void changeAppStatus(int status) {
		// The empty-search check runs before the status is stored. An empty search box therefore
		// leaves the previous status and page untouched.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		// Resets the URL to the default and the sort to latest, then runs the full start-up job.
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			} else {
				// Hides the soft keyboard before the search loads. buttonCheck(3) matches none of
				// the sort button ids, so it falls to the default branch and unselects all three
				// buttons.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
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
		// The caller has already set the sort type, the button look and, for a category, the URL,
		// so only the page count is reloaded.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Called from message 13 when a worker starts fetching a slot on the current page. It shows
	 * that slot's spinner and blanks the image with the placeholder background.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * Gate checked by finish(). Only the OK buttons of the network-error and exit dialogs set it,
	 * so any other finish() call shows the exit confirmation instead.
	 */
	private boolean isflinish = false;

	/**
	 * Without an active network this shows only an alert, whose button sets isflinish and closes
	 * the activity; nothing else starts. With a network it schedules the cache cleanup, then loads
	 * the page count, the categories and the remote settings in parallel.
	 */
	private void startJob() {

		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}

							}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after 60 s, then every 60 s, on the Timer's own thread, until onDestroy
			// cancels it.
			timer.schedule(task, 60000L, 60000L);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute runs AsyncTasks one at a time. InitAppTask can
			// sleep for the server-given alert delay, so it uses the thread pool to avoid holding
			// up the page-count and category tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}

		}

	}

	/**
	 * Cancelling the Timer stops CacheFileMonitorTimer from deleting files after the activity is
	 * gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if(timer!=null){
			timer.cancel();
		}

	}

	/**
	 * URLs that a worker is currently downloading. A second request for a URL already listed is
	 * skipped rather than queued, and the first worker shows the result if its page is still
	 * current.
	 */
	private Vector<String> runThreads = new Vector<String>();

	/**
	 * Schedules prefetch of the neighbouring page lists through message 15. The page in the
	 * direction of travel goes first: after a forward fling to page 5, page 6 is requested at 2000
	 * ms and page 4 at 3000 ms. Pages 0 or pageCount+1 are dropped in the handler, and so is any
	 * page that is no longer next to currPage by the time the message arrives.
	 */
	private void willLoadMore(int page) {
		int time1;
		int time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = page + 1;
		handler.sendMessageDelayed(msg1, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = page - 1;
		handler.sendMessageDelayed(msg2, time2);

	}

	/**
	 * Runs after every page change and after each page-count load. It draws currPage from local or
	 * server data, updates the "current/total" label and starts neighbour prefetching.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 4:
		case 3:
			readCacheForLocal(currPage);
			break;
		case 5:
		case 2:
		case 1:
			readCacheForServer(currPage);
			break;
		default:
			break;
		}
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * read cache file
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int position = 0; position < 4; position++) {
			if (position < data.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, StringUtil.reDoUrl(
						data.get(position), "s240"), false);
				onShowImage(page, position, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = page;
					msg.arg2 = position;
					imageHandler.sendMessageDelayed(msg, 500L);
				}
			} else {
				onShowImage(page, position, false, null);
			}
		}
	}

	/**
	 * read cache for server
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			for (int position = 0; position < 4; position++) {
				onShowImage(page, position, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500L);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int position = 0; position < 4; position++) {
				if (position < beans.size()) {
					Bitmap bitmap = DalvonixTools.readImage(this,
							beans.get(position).thumbnail, false);
					onShowImage(page, position, bitmap == null, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = page;
						msg.arg2 = position;
						imageHandler.sendMessageDelayed(msg,
								500L);
					}
				} else {
					onShowImage(page, position, false, null);
				}
			}

		}
	}

	/**
	 * Runs on the main thread and is the only place that puts thumbnails into image views. A
	 * bitmap for a page that is no longer current is recycled, because no view will hold it. In
	 * onFling the layouts swap visibility before onChangeBegin runs, so "visible" here means the
	 * incoming layout. A slot's spinner is hidden only once a real bitmap arrives.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		} else {
			ArrayList<ImageView> imageViews;
			if (view1.getVisibility() == View.VISIBLE) {
				imageViews = imageViewMap.get("view1");
			} else {
				imageViews = imageViewMap.get("view2");
			}
			if (imageViews != null) {
				ImageView imageview = imageViews.get(position);
				imageview.setImageBitmap(bitmap);
				// discolor true puts the placeholder drawable behind the image, and false removes
				// any background, as used for empty slots.
				if (discolor) {
					imageview.setBackgroundResource(R.drawable.imageback);
				} else {
					imageview.setBackgroundDrawable(null);
				}
			}
			if (bitmap != null && page == currPage) {
				processs.get(position).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Created as a field while the activity is built on the main thread, so its messages,
	 * including those sent from pool threads, run on the main thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 13: // show the progress of one image
				showImageProcess(msg.arg1);
				break;
			case 15: { // load a neighbour page list if not cached yet
				int page = msg.arg1;
				// Both list messages apply the same range check at delivery time: the page must
				// lie between 1 and pageCount and be at most one step from currPage.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					// Message 15 is a prefetch, so it skips pages whose list is already cached.
					// Message 16, below, fetches without this check because readCacheForServer
					// sends it only after finding no list.
					if(app.getCacheData(page)==null){
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
			}
				break;
			case 16: { // load a page list
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page));
				}
			}
				break;
			case 6: // show loading animation
				loading.setVisibility(View.VISIBLE);
				break;
			case 7: // hide loading animation
				loading.setVisibility(View.GONE);
				break;
			// Sent by LoadPageCountTask when no pages exist. Both counters are set to 1 and all
			// four slots blanked, a dialog matching the status is shown, and message 12 follows
			// after 2000 ms to close it.
			case 11: // no data
				for (int position = 0; position < 4; position++) {
					currPage = pageCount = 1;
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
				Message msg1 = handler.obtainMessage();
				msg1.what = 12;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			// Closes the no-data dialog of the current status. For search it returns focus to the
			// search box; for the other statuses it advances the ViewFlipper instead.
			case 12: // dismiss the no data dialog
				switch (app.getStatus()) {
				case 1:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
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
			default:
				break;
			}
		}
	};

	/**
	 * Second main-thread handler, used only for single-image work: message 2 queues a download and
	 * message 5 displays a finished bitmap.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: { // load an image
				int page = msg.arg1;
				// Same range check as the list messages, so delayed image requests for pages the
				// user has moved away from are dropped.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
			}
				break;
			case 5: { // show an image
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
			}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Pool job that loads one thumbnail. It runs only if its page is within one of currPage, finds
	 * the URL from the server list or the local photo list according to status, downloads it
	 * through DalvonixTools.cacheImage, and hands the bitmap to the screen or recycles it if the
	 * page changed meanwhile.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				// The per-slot spinner is shown only for the page on screen; neighbour prefetches
				// stay silent.
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}
				// Stays "" when the page's data is missing or has no entry at this position.
				String url = "";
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
						url = StringUtil.reDoUrl(urls.get(position),
								"s240");
					}
					break;
				}
				// If another worker is already fetching this URL, this job ends without showing
				// anything and leaves that work to the first worker.
				if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url,
							false, false);
					// Removed right after the fetch, whatever its result, so a later request can
					// try again.
					runThreads.remove(url);
					if (bitmap != null) {
						// currPage is read again after the download, because the user may have
						// flung away while this thread was blocked.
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
					}// end bitmap
				}// end url

			}

		}
	}

	/**
	 * Fetches one page's list and caches it in DalvonixApp.cache under the page URL. Thumbnails are
	 * shown or queued only if that page is still current.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) <= 1) {

				// The global loading spinner is tied to the current page only, so a neighbour
				// prefetch never shows it.
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					ArrayList<WallpaperBean> result = DataCenter
							.GetImageList(url);
					if (result != null && result.size() > 0) {
						DalvonixApp.cache.put(url, result);// cache

						// Removed only after the list is in the cache, so a caller that no longer
						// sees the URL in flight will find the cached list.
						runThreads.remove(url);
						// A difference below 1 means page equals currPage. A neighbour's list is
						// cached without touching the screen, and its thumbnails load later when
						// that page becomes current.
						if (Math.abs(page - currPage) < 1) {
							handler.sendEmptyMessage(7);
							// Loops over every entry in the result. Thumbnails already on disk are
							// posted straight to imageHandler, and missing ones become separate
							// LoadImageThread jobs.
							for (int position = 0; position < result.size(); position++) {
								WallpaperBean bean = result.get(position);
								Bitmap bitmap = DalvonixTools.readImage(
										WallpapersBoxActivity.this,
										bean.thumbnail, false);
								if (bitmap == null) {
									app.tpe.execute(new LoadImageThread(
											page, position));
								} else {
									Message msg = imageHandler.obtainMessage();
									msg.arg1 = page;
									msg.arg2 = position;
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
					}// end result
				}// end url
			}

		}
	}

	/**
	 * add menu and initialize the button
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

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
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
				'P');
		return true;
	}

	/**
	 * Most branches return true. MENU_UPLOAD breaks out instead, so after showing the upload
	 * dialog the method returns whatever super.onOptionsItemSelected returns.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:

			Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(i);

			return true;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// Devices with no app for the market scheme throw ActivityNotFoundException; that is
			// only logged.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_SEARCH:
			// The search bar takes the place of the page label, the menu icon and the menu bar.
			// The next page-turn slide hides the bar again.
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
		case MENU_PREFERENCES:
			Intent it2 = new Intent(WallpapersBoxActivity.this,
					SettingActivity.class);
			startActivity(it2);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// Uses the share texts set by InitAppTask. Until that task has stored a title, the
			// item does nothing but still reports that it handled the click.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				shareIntent
						.putExtra(Intent.EXTRA_SUBJECT,
								app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the six animations and wires their listeners. The listeners keep the menu bar on one
	 * side and the menu icon with the page label on the other, so that only one side is visible at
	 * a time.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// fade_in hides the icon and label as it starts, and makes the menu bar visible only when
		// it ends.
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
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
			}

		});
		// fade_out swaps back at its end, and only if the bar is still visible.
		fade_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		});
		right_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// When a forward turn starts on page 1 with the bar hidden, the bar fades in; if
				// the bar is showing, it fades out. The third branch restores the icon and label
				// if they were left hidden, for example by the search menu.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				} else if (showmenu.getVisibility() == View.GONE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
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
				// Same toggle for a backward turn, without the restore branch. Both slides also
				// close the search bar.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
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

	/**
	 * The sort buttons set the button look and URL type, then reload the page count through status
	 * 5 for the current URL. The page label opens a picker built from pagenum, whose index is
	 * zero-based: choosing "Page 3" gives which = 2 and currPage = 3.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.latest:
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
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							currPage = which + 1;
							onChangeBegin();
						}
					}).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Returning true consumes the down event. That lets the detector keep getting the rest of the
	 * gesture, so onSingleTapUp and onFling can fire.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;

	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Maps the tap to a slot with DalvonixTools.get4Position and opens PhotoActivity for it. Taps
	 * are ignored when the current server list is not cached, or when the slot index is at or past
	 * the number of items on the page. position stays -1 for other statuses, so nothing opens. The
	 * method returns false in every case.
	 */
	@Override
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
		default:
			break;
		}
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

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;

	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	/**
	 * A drift of more than 250 px on the vertical axis cancels the fling. Otherwise it needs at
	 * least 100 px of horizontal travel and a speed above 200 px/s: a swipe from x=400 to x=250 at
	 * -900 px/s moves 150 px and turns to the next page.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");

		if (Math.abs(e1.getY() - e2.getY()) > 250.0F) {
		} else {// 对于左右滑动
			if (e1.getX() - e2.getX() > 100.0F
					&& Math.abs(velocityX) > 200.0F) {// 向左快移动,下一张
				if (currPage >= pageCount) {
					DalvonixTools.tolMessage(this,
							getString(R.string.lastpage));
				} else {
					currPage++;
					// The layouts swap visibility before onChangeBegin runs, so thumbnails and
					// placeholders are drawn into the incoming layout while the slide animations
					// play.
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

			} else if (e2.getX() - e1.getX() > 100.0F
					&& Math.abs(velocityX) > 200.0F) {// 向右快移动,上一张
				if (currPage <= 1) {
					DalvonixTools.tolMessage(this,
							getString(R.string.firstpage));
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

		}
		return false;

	}

	/**
	 * Shows a short Toast, used for the empty-search warning.
	 */
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collects each layout's four image views in slot order, matching the processs order and the
	 * positions used by get4Position. Both layouts send their touches to one shared detector.
	 */
	private void initMainView() {
		int imgs1[] = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) findViewById(imgs1[i]));
		}
		int imgs2[] = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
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
	 * Finds the controls and wires their listeners. It must run before initMainView and
	 * changeAppStatus, which use the views found here.
	 */
	private void initView() {

		menus = (LinearLayout) findViewById(R.id.menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.menubutton).setOnClickListener(this);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		popularbutton = (TextView) this.findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton = (TextView) this.findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton = (TextView) this.findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		searchbutton = (ImageButton) this.findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		loading = (ProgressBar) this.findViewById(R.id.loading);
		int[] processid = { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) this.findViewById(processid[i]));
		}

		showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText = (TextView) this.findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		catelist = (ExpandableListView) findViewById(R.id.catelist);

		// Favorites and History are recognised by their title text and switch to local statuses 3
		// and 4. Any other category becomes the current URL, sorted by latest, through status 5.
		// The flipper advances before the load starts.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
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
		// Selecting a tag in the gallery selects the same group in the expandable list, since both
		// adapters are indexed by app.categoryTag.
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
	}

	/**
	 * change button state
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
			randombutton
					.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.white));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Finds the number of pages for the current status, fills pagenum, then draws the page through
	 * publishProgress, or posts message 11 when there are no pages. The blocking load dialog is
	 * skipped for the local statuses 3 and 4.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			switch (app.getStatus()) {
			case 3:
			case 4:
				break;
			default:
				showDialog(ALERT_LOAD_DATA);
				break;
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// app.currURL(0) is the cache key for the count. Only positive counts are stored,
				// so a failed or empty load asks the server again next time.
				String url = app.currURL(0);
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
					// Rounds up to whole pages of four: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 4
					// photos give 1 page, and 1 photo gives 1 page.
					pageCount = (localTemp.size() - 1)
							/ 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			default:
				break;
			}
			if (pageCount > 0) {
				// Labels are built on the worker thread before publishProgress, so the page picker
				// finds pagenum sized to the new count.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(CHANGE_VIEW);
			} else {
				handler.sendEmptyMessage(11);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread. The published value is ignored.
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Closes the loading dialog that onPreExecute opened; statuses 3 and 4 never open it.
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
	 * Reads the remote settings JSON: recommended app, share texts and the alert delay. Texts use
	 * the "cn" keys when the language is "zh", otherwise "en". A missing key throws JSONException
	 * and gives NET_ERROR.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The response to this request is discarded.
			HttpUtils.requestXML("http://status.example/status.php");

			String result = HttpUtils
					.requestXML("http://wallpapers.example/setting");
			int ret = NO_ALERT;// default no alert
			String lng = Locale.getDefault().getLanguage();
			JSONObject json;
			try {
				if (result != null && result.length() > 0) {
					json = new JSONObject(result);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));
					JSONObject recommend_app_titles = json
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = json
							.getJSONObject("recommend_app_description");
					if (lng.equals("zh")) {
						app.setRecommend_app_title(recommend_app_titles
								.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions
								.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_titles
								.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions
								.getString("en"));
					}
					app.setShare_app(json.getString("share_app"));
					JSONObject share_app_descriptions = json
							.getJSONObject("share_app_description");
					JSONObject share_app_titles = json
							.getJSONObject("share_app_title");
					if (lng.equals("zh")) {
						app.setShare_app_description(share_app_descriptions
								.getString("cn"));
						app.setShare_app_title(share_app_titles
								.getString("cn"));
					} else {
						app.setShare_app_description(share_app_descriptions
								.getString("en"));
						app.setShare_app_title(share_app_titles
								.getString("en"));
					}

					JSONObject share_picture_titles = json
							.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = json
							.getJSONObject("share_picture_description");
					if (lng.equals("zh")) {
						app.setShare_picture_description(share_picture_descriptions
								.getString("cn"));
						app.setShare_picture_title(share_picture_titles
								.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_descriptions
								.getString("en"));
						app.setShare_picture_title(share_picture_titles
								.getString("en"));
					}
					// The delay is in seconds: 0 means no prompt, and 30 means a 30000 ms sleep on
					// this thread before the install check.
					long recomment_alert_time = json
							.getLong("recomment_alert_time");

					if (recomment_alert_time == 0) {// no alert
						ret = NO_ALERT;
					} else {
						// The icon must download first, because a prompt without it is reported as
						// NET_ERROR.
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true);
						if (bitmap == null) {
							ret = NET_ERROR;// net error
						} else {
							try {
								// The product is computed in long arithmetic because
								// recomment_alert_time is a long. An interrupt is only logged, and
								// the install check still runs.
								Thread.sleep(1000 * recomment_alert_time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// throws when the recommended app is not installed
							getPackageManager().getPackageInfo(
									app.getRecommend_app(), 0);

							// installed: nothing to show
							ret = 6;
						}
					}
				} else {
					ret = NET_ERROR;// net error.
				}
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				ret = NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				ret = NET_ERROR;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only NEED_INSTALL and NEED_UPDATE act, sending the recommended app's name, version,
			// icon, title and description as extras on ALERT_MESSAGE_ACTION. Other codes,
			// including 6, only log or fall through.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE: {
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				WallpapersBoxActivity.this.sendBroadcast(it);
			}
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			}

		}
	}

	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Page labels for the picker; entry i names page i + 1.
	 */
	private String[] pagenum;

	/**
	 * Expandable list of categories. Groups come from app.categoryTag and children from
	 * app.categoryChild, which LoadCategorysTask builds in the same tag order. Ids are positions,
	 * so they are not stable.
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

			// Picks the row background from the row's place in its group: full rounding for a
			// single child, top rounding for the first, bottom rounding for the last, and none in
			// between.
			if (app.categoryChild.get(groupPosition).size() == 1) {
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
			// Favorites and History get built-in system icons. Other categories show the cover
			// bitmap that LoadCategorysTask sets, which is null until it loads.
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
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
	 * Downloads the category map, whose "tags" entry is the ordered list of group names and whose
	 * "data" entry maps each tag to its categories. It publishes once to install the adapters,
	 * then again for each cover image that loads, so the list redraws as covers arrive.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			HashMap datas = DataCenter
					.getCategoryList(getString(R.string.category_url));

			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");

				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

				// Children are added in tag order, so group index i in both adapters refers to the
				// same tag.
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY);// show

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);

					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if (!"Favorites".equals(ac.getTitle())
								&& !"History".equals(ac.getTitle())) {
							String url = ac.getCover();

							// Covers are fetched one after another on this task's thread. A cover
							// that fails to load leaves its category with no icon.
							Bitmap bitmap = DalvonixTools.cacheImage(
									WallpapersBoxActivity.this,
									url, true, true);

							if (bitmap != null) {
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);// show
							}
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
				// The gallery strip is shown only when there are more than two tags; otherwise it
				// is hidden. Every group in the list is expanded.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// A new cover changes no structure, so a redraw of the existing adapter is enough.
				myAdapter.notifyDataSetChanged();
				break;
			}
		}

	}

	/**
	 * One text item per tag, in app.categoryTag order, so that a gallery position equals a group
	 * position in catelist.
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

	/**
	 * Adds an ad banner pinned to the bottom centre of the root layout.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);// 毫秒（=5分钟）
		AdWhirlTargeting.setTestMode(false);// 测试模式

		// createAdWhirlLayout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(
				this, getString(R.string.adwhirl_key));

		// 依据不同屏幕再计算一次大小
		{
			// Converts 320 x 52 density-independent pixels to pixels, rounding by adding 0.5. At
			// density 1.5 that is 320 * 1.5 + 0.5 = 480.5, giving 480, and 52 * 1.5 + 0.5 = 78.5,
			// giving 78.
			final float DENSITY = getResources().getDisplayMetrics().density;
			int scaledWidth = (int) (320.0f
					* DENSITY + 0.5f), scaledHeight = (int) (52.0f
					* DENSITY + 0.5f);
			RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
					scaledWidth, scaledHeight);
			adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
			layout.addView(adWhirlLayout, adWhirlLayoutParams);
			layout.invalidate();
		}
	}

	/**
	 * showDialog calls this only the first time an id is shown and reuses the dialog after that.
	 * The fields assigned here therefore keep pointing at the instances that are later shown and
	 * dismissed.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;
			break;
		// OK sets isflinish before calling finish(), so the second pass really closes the
		// activity. Cancel does nothing and leaves the activity open.
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();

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
		// Shows the upload terms; OK opens UploadActivity.
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it = new Intent(
											WallpapersBoxActivity.this,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Back presses and other finish() calls come here. Until isflinish is set they show the exit
	 * confirmation. The real finish closes the database helper first.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}
	/**
	 * One Timer per activity instance; startJob schedules the cleanup task on it and onDestroy
	 * cancels it.
	 */
	Timer timer=new Timer();

	/**
	 * Each run lists the app's private files. Nothing happens below 60 files. At 60 or more it
	 * deletes every file whose name does not start with "cate_", for any status from 1 to 5. For
	 * example, 75 files of which 10 start with "cate_" leave those 10 in place.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] strs = fileList();
			if (strs != null && strs.length > 0) {
				AWLog.i("curr cache file count :" + strs.length);
				if (strs.length >= 60) {
					for (String path : strs) {
						if(!path.startsWith("cate_")){
							switch (app.getStatus()) {
							case 1:
							case 2:
							case 5:
								WallpapersBoxActivity.this.deleteFile(path);
								break;
							case 3:
							case 4:
								WallpapersBoxActivity.this.deleteFile(path);
								break;
							}
						}
					}

				}

			}

		}

	}

}
