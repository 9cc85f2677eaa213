/*
 * Shows wallpapers four to a page in two alternating grid layouts, with horizontal flings to
 * change page, a category list, a search box, sort buttons and an options menu. A numeric mode
 * stored on the application object decides where page data comes from: modes 1, 2 and 5 use server
 * lists keyed by URL, and modes 3 and 4 use photo lists read from the local database.
 * changeAppStatus sets the mode and resets currPage, then LoadPageCountTask computes pageCount
 * and, from its progress callback, calls onChangeBegin, which fills the visible grid from caches
 * and queues loads for anything missing. Runnables on app.tpe fetch page lists and thumbnails off
 * the UI thread and post results to two Handlers, which drop any page that is no longer the
 * current one or a direct neighbour. runThreads holds the URLs being fetched so that the same list
 * or image is not requested twice at the same time.
 */
package com.dalvonix.ladygagawallpapers;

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
import com.dalvonix.ladygagawallpapers.data.DalvonixCategory;
import com.dalvonix.ladygagawallpapers.data.WallpaperBean;
import com.dalvonix.ladygagawallpapers.util.AWLog;
import com.dalvonix.ladygagawallpapers.util.DalvonixTools;
import com.dalvonix.ladygagawallpapers.util.HttpUtils;
import com.dalvonix.ladygagawallpapers.util.StringUtil;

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
 * Acts as the click listener for its buttons and as the gesture listener for both grid layouts:
 * onFling changes the page and onSingleTapUp opens the tapped wallpaper in PhotoActivity.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	/**
	 * Sort suffixes passed to app.setUrlType. The three sort buttons each pick one, and mode 1 and
	 * category selection reset the sort to LATEST.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	public GestureDetector mGestureDetector;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Options item ids are offsets from Menu.FIRST, so each item gets a distinct id for
	 * onOptionsItemSelected to switch on.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;

	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog. UPLOAD_DIALOG is declared out
	 * of order, but every value is distinct.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	private static final int UPLOAD_DIALOG = 7;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	/**
	 * Broadcast action that InitAppTask sends when the recommended app is found not to be
	 * installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.ladygagawallpapers.alert";

	/**
	 * Loaded once in initAnimation. right_in and left_out play on forward flings, in_left and
	 * out_right on backward flings, and the fades show and hide the menus panel.
	 */
	public Animation right_in, left_out, in_left, out_right, fade_in, fade_out;
	/**
	 * The two page layouts. Exactly one is VISIBLE at a time, and onShowImage always draws into
	 * whichever one is visible.
	 */
	public RelativeLayout view1, view2;
	/**
	 * Direction of the last fling: true means forward. willLoadMore uses it to preload the page in
	 * that direction first.
	 */
	private boolean isNext;
	private ViewFlipper viewFlipper;
	public static EditText searchtext;
	private TextView popularbutton, latestbutton, randombutton;
	private ImageButton searchbutton;
	/**
	 * One spinner per grid cell. Indices 0 to 3 match the ImageView positions in imageViewMap and
	 * the cell index from get4Position.
	 */
	private java.util.ArrayList<ProgressBar> processs;
	private ProgressBar loading;
	private ImageView showmenu;
	/**
	 * currPage is 1-based and pageCount is 0 when no data was found. Both are read by background
	 * runnables to decide whether their result is still wanted.
	 */
	public int currPage, pageCount;
	public AlertDialog nodataDialog, noSearchDataDialog, noHistoryDialog,
			noFavoriteDialog;
	public ProgressDialog loadDataDialog;
	private TextView pageText;
	private Gallery categallery;
	/**
	 * Labels for the page-picker dialog, rebuilt by LoadPageCountTask whenever pageCount is
	 * positive.
	 */
	private String[] pagenum;
	private RelativeLayout searchview;
	private ExpandableListView catelist;
	private LinearLayout menus;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Maps the keys "view1" and "view2" to the four cell ImageViews of each layout, in cell order.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * URLs of lists and thumbnails currently being fetched. Each is checked before a fetch starts
	 * and removed when the fetch returns.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Application object that holds the mode, URLs, caches, database and thread pool shared with
	 * the runnables.
	 */
	private DalvonixApp app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// A window feature must be requested before setContentView, so this call has to stay above
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox);
		// initView has to run before changeAppStatus, because that path reads searchtext, loading
		// and the sort buttons that initView looks up.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		// Starts in mode 1, the only path that calls startJob and so loads the categories and the
		// remote settings.
		changeAppStatus(1);
	}

	// Status: 1 latest, 2 search, 3 favorites, 4 history, 5 category/sort
	private void changeAppStatus(int status) {
		// An empty search is rejected before the mode is stored, so the previous mode and page
		// stay as they were.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}

		// The mode lives on the application object so that runnables, tasks and the tap handler
		// all read the same value.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}

		switch (app.getStatus()) {
		// Mode 1 resets both the list URL and the sort, so the default list always starts on page
		// 1 sorted as LATEST.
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
			}

			// Hides the soft keyboard before the search results load.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// buttonCheck(0) falls to the default branch and unselects all three sort buttons,
			// since search, favorites and history lists are not sorted.
			buttonCheck(0);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 3:
			buttonCheck(0);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:
			buttonCheck(0);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 5:
			// The caller has already set the URL and sort type and highlighted the matching
			// button; this path only resets the page and reloads the count.
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Called for handler message 13, which LoadImageThread posts just before downloading: shows
	 * the cell's spinner and clears the cell to its placeholder background.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * Without an active network, shows a dialog whose button sets isflinish so that finish()
	 * closes the screen without asking for confirmation.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The cache monitor first runs after 60 seconds and then every 60 seconds until
			// onDestroy cancels the timer.
			timer.schedule(task, 60 * 1000, 60 * 1000);
			// The page count and the category list load in two separate AsyncTasks.
			new LoadPageCountTask().execute(0);

			new LoadCategorysTask().execute(true);

			// From Honeycomb on, plain execute() runs tasks one after another, so InitAppTask,
			// which can sleep for a configured delay, goes on the thread pool to avoid holding up
			// the other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}

		}
	}

	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		// Cancelling stops the timer thread, so the monitor no longer touches files after the
		// activity is gone.
		if (null != timer) {
			timer.cancel();
		}
	}

	/**
	 * One timer per activity instance; CacheFileMonitorTimer runs on its background thread.
	 */
	Timer timer = new Timer();

	/**
	 * Keeps the number of app-private files down. Once fileList() returns 60 or more names, it
	 * deletes every file whose name does not start with "cate_". Below 60 files it does nothing.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {

			String[] files = fileList();
			if (null != files && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String file : files) {
						if (file.startsWith("cate_")) {
							continue;
						}

						// Files are deleted in modes 1 to 5, and both branches delete the same
						// way; in any other mode nothing is removed.
						switch (app.getStatus()) {
						case 1:
						case 2:
						case 5:

							deleteFile(file);
							break;
						case 3:
						case 4:
							deleteFile(file);
							break;
						default:
							break;
						}
					}

				}
			}

		}
	}

	/**
	 * Queues preloads of both neighbouring page lists as message 15, with the page in the
	 * direction of travel first. Example: after a forward fling to page 4, page 5 is requested
	 * after 2000 ms and page 3 after 3000 ms; the handler ignores page 0 or pages beyond
	 * pageCount.
	 */
	private void willLoadMore(int curr) {
		int time1, time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = curr + 1;
		handler.sendMessageDelayed(msg, time1);
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = curr - 1;
		handler.sendMessageDelayed(msg2, time2);
	}

	// 6/7: loading indicator on/off, 11: no data, 12: close the no-data
	// dialog, 13: show image progress, 15: preload neighbour page, 16: load
	// page list
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15:
				int temp = msg.arg1;

				// Skips pages outside 1..pageCount, or more than one page from the current page by
				// the time the delay ends, and skips pages whose list is already cached.
				if (temp > 0 && temp <= pageCount
						&& Math.abs(temp - currPage) <= 1) {

					boolean containData = app.getCacheData(temp) != null ? true
							: false;
					if (!containData) {
						app.tpe.execute(new LoadImageListThread(temp));
					}
				}
				break;
			case 16:
				int listPage = msg.arg1;

				// Unlike message 15, this does not check the cache, because readCacheForServer
				// only sends it after a cache miss.
				if (listPage > 0 && listPage <= pageCount
						&& Math.abs(listPage - currPage) <= 1) {
					AWLog.i("Load list:" + listPage);
					app.tpe.execute(new LoadImageListThread(listPage));
				}
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			case 11:
				// Sets currPage and pageCount to 1 and clears all four cells of that page.
				// onShowImage only draws when its page equals currPage, so the clear reaches the
				// screen.
				for (int i = 0; i < 4; i++) {
					currPage = pageCount = 1;
					onShowImage(pageCount, i, false, null);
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
				default:
					break;
				}

				// The no-data dialog closes itself 2000 ms later through message 12.
				Message msgFinish = handler.obtainMessage();
				msgFinish.what = 12;

				handler.sendMessageDelayed(msgFinish, 2000);
				break;
			case 12:
				switch (app.getStatus()) {
				case 1:
					// The dialogs are created lazily by onCreateDialog, so a null check guards
					// each one. Non-search modes then flip the ViewFlipper to its next child.
					if (null != nodataDialog) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if (null != noSearchDataDialog) {
						noSearchDataDialog.dismiss();
						// In search mode, focus goes back to the search field so a new query can
						// be typed.
						searchtext.requestFocus();
					}
					break;
				case 3:
					if (null != noFavoriteDialog) {
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if (null != noHistoryDialog) {
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 5:
					if (null != nodataDialog) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				default:
					break;
				}
				break;
			case 13:
				showImageProcess(msg.arg1);

				break;
			}
		}

	};

	// 2: load a thumbnail, 5: show a loaded thumbnail
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:

				int temp = msg.arg1;
				// Retries a missing thumbnail only while its page is still the current page or a
				// direct neighbour. Returning here also skips super.handleMessage.
				if (temp > 0 && temp <= pageCount
						&& Math.abs(temp - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(temp, msg.arg2));
				} else {
					return;
				}

				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap sets needProcess, which keeps the placeholder background on the
				// cell.
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true,
						bitmap);
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Draws currPage. Server modes read the cached list for that page, and local modes read the
	 * page's slice of the database photos. It then updates the label, for example "2/7" on page 2
	 * of 7, and schedules preloads of the neighbouring pages.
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
		default:
			break;
		}
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * app.createCurrPageData gives the page's stored URLs. Each is changed with reDoUrl(...,
	 * "s240") before a disk read, and any cell with no thumbnail on disk is retried through
	 * imageHandler message 2 after 500 ms. Cells past the list end are cleared; for example, a
	 * 3-item page fills cells 0 to 2 and clears cell 3.
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		Bitmap c;
		// Local lists never go through LoadImageListThread, so the list-loading indicator is
		// hidden right away.
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {

			if (i < data.size()) {
				c = DalvonixTools.readImage(this,
						StringUtil.reDoUrl(data.get(i), "s240"),
						false);
				onShowImage(page, i, true, c);
				if (null == c) {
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

	/**
	 * On a cache miss, clears all four cells and asks handler message 16 to fetch the list 500 ms
	 * later. If the user has moved more than one page away by then, the handler drops the request.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> data = app.getCacheData(page);

		if (data == null) {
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
			Bitmap c;
			for (int i = 0; i < 4; i++) {

				if (i < data.size()) {

					c = DalvonixTools.readImage(this,
							data.get(i).thumbnail, false);

					// Cells whose thumbnail is not on disk keep the placeholder background and are
					// retried through imageHandler 500 ms later.
					onShowImage(page, i, c == null, c);
					if (null == c) {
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
	 * Draws a bitmap, or clears a cell when the bitmap is null, in the visible layout. If the page
	 * is no longer current, it recycles the bitmap and returns, so callers must not use a bitmap
	 * after passing it here.
	 */
	private void onShowImage(int page, int position, boolean needProcess,
			Bitmap bitmap) {

		if (page != currPage) {
			if (null != bitmap) {
				bitmap.recycle();
			}
			return;
		}
		ArrayList<ImageView> images = view1.getVisibility() == View.VISIBLE ? imageViewMap
				.get("view1") : imageViewMap.get("view2");

		if (images != null) {
			ImageView imageview = images.get(position);
			imageview.setImageBitmap(bitmap);
			// needProcess shows the placeholder background while an image is still pending;
			// otherwise the background is removed, which leaves a cell with no data blank.
			if (needProcess) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}

		// The spinner is hidden only when a real bitmap arrives. A null bitmap leaves the spinner
		// as it was.
		if (null != bitmap && page == currPage) {
			processs.get(position).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Adds the six options items. Their ids are the MENU_ constants that onOptionsItemSelected
		// switches on.
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');

		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');

		menu.add(0, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');

		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			// Opens a store search. If no activity can handle the URI, the exception is logged and
			// the menu still returns true.
			Uri uri = Uri.parse("market://search?q=pub:SampleStudio");

			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_SEARCH:
			// Shows the search bar and hides the page label, the menu button and the menus panel,
			// so they do not overlap it.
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
			break;
		case MENU_PREFERENCES:
			Intent st = new Intent(this, SettingActivity.class);
			startActivity(st);
			break;
		case MENU_UPLOAD:
			// Shows the upload confirmation dialog. The upload screen only opens if the user taps
			// OK there.
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// The share title is filled in by InitAppTask from the remote settings, so until that
			// succeeds this item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);
				intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent2.putExtra(android.content.Intent.EXTRA_SUBJECT, app
						.getShare_app_title());
				intent2.putExtra(android.content.Intent.EXTRA_TEXT, app
						.getShare_app_description());
				intent2.setType("text/plain");
				startActivity(intent2);
			}

			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Loads the page-change and menu-fade animations and wires their listeners. The listeners
	 * switch the menus panel, the menu button and the page label between the panel and the compact
	 * controls.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fade_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The menu button and page label are hidden when the fade-in starts, and the panel
				// itself becomes visible only when the fade-in ends.
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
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
				// After the panel fades out, the compact controls (menu button and page label)
				// come back.
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}

		});
		right_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Page-change animations manage the panel: arriving on page 1 with the panel
				// hidden fades it in, and any page change with the panel shown fades it out.
				// Example: flinging back from page 2 makes currPage 1 before in_left starts, so
				// the panel fades in.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				} else if (showmenu.getVisibility() == View.GONE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}

				// Any page change closes the search bar.
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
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
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

		});
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.latest:
			// Each sort button highlights itself, stores its sort suffix and switches to mode 5,
			// which restarts the list at page 1.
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
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		case R.id.searchbutton:
			changeAppStatus(2);
			break;
		case R.id.pageText:
			// Page picker dialog. The chosen index is 0-based, so picking the third entry sets
			// currPage to 3 and redraws.
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									currPage = which + 1;
									onChangeBegin();
								}
							}).show();
			break;
		}

	}

	/**
	 * Returning true makes the touch listener consume the down event, so the detector receives the
	 * rest of the gesture and can report flings and taps.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		// Movements with more than 250 px of vertical travel are ignored. A page turn needs at
		// least 100 px of horizontal travel and more than 200 px/s of horizontal speed; for
		// example, a drag from x=400 to x=250 is a forward fling.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {

		} else if (e1.getX() - e2.getX() > 100
				&& Math.abs(velocityX) > 200) {

			// Fling left
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this,
						getString(R.string.lastpage));
			} else {
				currPage++;

				// The layouts swap visibility before onChangeBegin, because onShowImage draws into
				// the visible layout; the new page therefore lands in the incoming layout while
				// the old one animates out.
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

		} else if (e2.getX() - e1.getX() > 100
				&& Math.abs(velocityX) > 200) {

			// Fling right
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

		// Returning false leaves the event unconsumed by this listener.
		return false;
	}

	/**
	 * Opens PhotoActivity for the tapped cell, passing the cell position, currPage and pageCount.
	 * Taps are ignored when the page list is not loaded or the tapped cell is past the end of the
	 * list. In modes other than 1 to 5, position stays -1 and nothing opens.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;

		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:

			// Server-backed pages are read straight from DalvonixApp.cache under the current page's
			// URL.
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				return false;
			}
			ArrayList<WallpaperBean> data = DalvonixApp.cache
					.get(app.currURL(currPage));
			if (data == null || data.size() <= 0) {
				return false;
			}
			// get4Position turns the tap coordinates into a cell index that is compared with the
			// list size.
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size()) {
				return false;
			}
			break;
		case 3:
		case 4:

			List<String> datas = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= datas.size()) {
				return false;
			}
			break;
		}
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	/**
	 * Fetches one page's wallpaper list on app.tpe and caches it under the page URL. Only for the
	 * current page does it hide the indicator and start showing its thumbnails.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;

		}

		@Override
		public void run() {
			// Work is skipped if the user has moved more than one page away since this runnable
			// was queued.
			if (Math.abs(page - currPage) <= 1) {

				if (page == currPage) {
					// The loading indicator is shown only for the current page, so neighbour
					// preloads run quietly.
					handler.sendEmptyMessage(6);
				}

				// 当前页面需要提前读取
				String currUrl = app.currURL(page);
				// A list URL that is already being fetched is not fetched a second time.
				if (runThreads.contains(currUrl)) {
					return;
				} else {
					runThreads.add(currUrl);
				}

				ArrayList<WallpaperBean> currPageData = DataCenter
						.GetImageList(currUrl);
				runThreads.remove(currUrl);
				// Null or empty results are not cached, so a later visit to the page requests the
				// list again.
				if (currPageData != null && currPageData.size() > 0) {
					DalvonixApp.cache.put(currUrl, currPageData);
					runThreads.remove(currUrl);
					// A difference below 1 means the page is the current one. Neighbour lists are
					// only cached, and their thumbnails load when the user turns to them.
					if (Math.abs(page - currPage) < 1) {

						handler.sendEmptyMessage(7);
						for (int i = 0; i < currPageData.size(); i++) {

							WallpaperBean photo = currPageData.get(i);

							Bitmap b = DalvonixTools.readImage(
									WallpapersBoxActivity.this,
									photo.thumbnail, false);
							// Thumbnails already on disk are posted straight to imageHandler; the
							// others are downloaded by LoadImageThread.
							if (null == b) {
								app.tpe.execute(new LoadImageThread(page, i));
							} else {
								Message msg = WallpapersBoxActivity.this.imageHandler
										.obtainMessage();
								msg.arg1 = page;
								msg.arg2 = i;
								msg.obj = b;
								msg.what = 5;
								msg.sendToTarget();
							}

						}
					}

				} else if (page == currPage) {
					// A failed fetch for the current page still hides the loading indicator.
					handler.sendEmptyMessage(7);
				}

			}
		}
	}

	/**
	 * Downloads one thumbnail for a page and cell, and posts it to imageHandler only if that page
	 * is still current; otherwise the bitmap is recycled.
	 */
	private class LoadImageThread implements Runnable {
		private int page, position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) <= 1) {

				// Message 13 shows the cell's spinner and placeholder while the download runs.
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}

				String imageUrl = "";
				// The URL comes from the cached server list in modes 1, 2 and 5, or from the local
				// photo path (changed by reDoUrl) in modes 3 and 4. In any other case it stays
				// empty and the runnable returns.
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:

					ArrayList<WallpaperBean> photos = app.getCacheData(page);
					if (photos != null && position < photos.size()) {
						WallpaperBean photo = photos.get(position);
						imageUrl = photo.thumbnail;
					}
					break;
				case 3:
				case 4:

					List<String> data = app.createCurrPageData(page);
					if (position < data.size()) {
						imageUrl = StringUtil.reDoUrl(data.get(position),
								"s240");
					}
				default:
					break;
				}
				// An empty URL, or one that is already downloading, ends the runnable.
				if (StringUtil.isNull(imageUrl)
						|| runThreads.contains(imageUrl)) {
					return;
				} else {
					runThreads.add(imageUrl);
				}
				// A blocking fetch that returns null on failure; the URL is then removed from
				// runThreads so a later retry can run.
				Bitmap b = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
						imageUrl, false, false);
				runThreads.remove(imageUrl);
				if (null != b) {
					if (page == currPage) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = position;
						msg.obj = b;
						msg.what = 5;
						msg.sendToTarget();
					} else {
						b.recycle();
					}

				}
			}
		}
	}

	/**
	 * Computes pageCount and the page labels for the current mode, then triggers the first draw.
	 * Server modes show a progress dialog while it runs; local modes do not.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Progress code sent from doInBackground so that onChangeBegin runs on the UI thread.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {

			switch (app.getStatus()) {
			case 3:
			case 4:

				// 不需要显示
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

				String url = app.currURL(0);
				// Page counts are cached per list URL, and only positive counts are stored, so a
				// failed count is requested again the next time.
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

				// Local modes load the mode's photo list from the database into the application
				// object and divide it into pages of four. For example, 9 photos give (8 / 4) + 1
				// = 3 pages, and 0 photos give 0 pages.
				ArrayList<String> s = app.getDb().showPhoto(app.getStatus(),
						null);
				if (s != null && s.size() > 0) {
					app.setLocalPhotos(s);
					pageCount = ((s.size() - 1) / 4) + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;

			}

			// A positive count builds labels such as "Page 3" and draws the page. Zero sends
			// message 11, which clears the grid and shows the mode's no-data dialog.
			if (pageCount > 0) {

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
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			switch (app.getStatus()) {
			case 3:
			case 4:

				break;
			default:
				// The dialog may already be gone because the user cancelled it, so it is checked
				// before dismissing.
				if (null != loadDataDialog && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;
			}
		}
	}

	public void tolMessage(String s) {
		Toast toast = Toast.makeText(WallpapersBoxActivity.this, s,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Collects the four cell ImageViews of each layout in cell order and routes touches from both
	 * layouts to one shared gesture detector.
	 */
	private void initMainView() {

		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> images1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			images1.add((ImageView) findViewById(imgs1[i]));
		}

		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> images2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			images2.add((ImageView) findViewById(imgs2[i]));
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", images1);
		imageViewMap.put("view2", images2);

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
		processs = new java.util.ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);

		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);

		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// A category tap flips away from the list. Entries titled "Favorites" or "History" switch
		// to local modes 3 or 4; any other entry loads its source URL as a LATEST-sorted list in
		// mode 5.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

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

		// The gallery and the list share the indices of categoryTag, so selecting gallery item i
		// jumps the list to group i.
		categallery
				.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});

	}

	/**
	 * Highlights one of the three sort buttons and unselects the other two. Any other id, such as
	 * the 0 passed for search and local modes, unselects all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.white));

			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));

			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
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
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);

			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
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
	 * finish() asks for confirmation unless this is set. The confirm button and the network-error
	 * button set it and call finish() again, which then closes the database helper and finishes.
	 */
	private boolean isflinish = false;

	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}

	}

	/**
	 * Shows categoryTag entries as groups and categoryChild lists as their children. The two lists
	 * must stay the same length and in the same order, which LoadCategorysTask ensures.
	 */
	class MyAdapter extends BaseExpandableListAdapter {

		public int getGroupCount() {

			return app.categoryTag.size();
		}

		public int getChildrenCount(int groupPosition) {
			return app.categoryChild.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return app.categoryTag.get(groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return app.categoryChild.get(groupPosition).get(childPosition);
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return false;
		}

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

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			if (convertView == null) {

				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);

			}

			// Child rows get backgrounds by position: a lone child gets all corners rounded, the
			// first gets the top rounded, the last gets the bottom rounded, and the middle rows
			// get none.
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

			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
				// Other categories show the cover bitmap set by LoadCategorysTask, which may still
				// be null until its download finishes.
				child_icon.setImageBitmap(ac.getBitmap());
			}
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * One gallery item per category tag, showing the tag text.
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
			String section = app.categoryTag.get(position);
			grouptext.setText(section);
			return convertView;
		}

	}

	/**
	 * Loads the category map, builds categoryChild in the same order as categoryTag, and shows the
	 * list at once. It then downloads each cover one by one and refreshes the list after every
	 * cover that loads.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));

			if (null != datas && datas.size() > 0) {
				// The result map is expected to hold a "data" map from tag to categories and a
				// "tags" list that gives the group order.
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");

				app.categoryTag = (ArrayList<String>) datas.get("tags");

				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

				for (String tag : app.categoryTag) {

					app.categoryChild.add(data.get(tag));
				}

				// The list is shown before any cover downloads, so the categories appear without
				// waiting for images.
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Built-in Favorites and History entries have no cover to download.
						if ("Favorites"
								.equals(ac.getTitle())
								|| "History"
										.equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);

						if (null != bitmap) {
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
				// The gallery is shown only when there are more than two tags; otherwise it is
				// hidden.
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

				myAdapter.notifyDataSetChanged();
				break;

			}
		}

	}

	/**
	 * Sends a first request whose response is ignored, then reads remote settings: recommendation
	 * and share texts in Chinese or English. After a configured delay it checks whether the
	 * recommended app is installed and broadcasts an alert if it is not.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			int result = 0;

			HttpUtils.requestXML("http://stats.example/status.php");

			String setting = HttpUtils.requestXML("http://config.example/setting");
			// A device language of "zh" selects the "cn" strings; every other language selects
			// "en".
			String language = Locale.getDefault().getLanguage();

			JSONObject json;
			try {
				if (setting != null && setting.length() > 0) {
					json = new JSONObject(setting);

					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));

					JSONObject title = json.getJSONObject("recommend_app_title");
					JSONObject description = json.getJSONObject("recommend_app_description");
					if (language.equals("zh")) {

						app.setRecommend_app_title(title.getString("cn"));
						app.setRecommend_app_description(description.getString("cn"));
					} else {
						app.setRecommend_app_title(title.getString("en"));
						app.setRecommend_app_description(description.getString("en"));
					}

					app.setShare_app(json.getString("share_app"));
					JSONObject share_app_description = json
							.getJSONObject("share_app_description");
					JSONObject share_app_title = json
							.getJSONObject("share_app_title");
					if (language.equals("zh")) {

						app.setShare_app_description(share_app_description.getString("cn"));
						app.setShare_app_title(share_app_title.getString("cn"));
					} else {
						app.setShare_app_description(share_app_description.getString("en"));
						app.setShare_app_title(share_app_title.getString("en"));
					}

					JSONObject share_picture_title = json
							.getJSONObject("share_picture_title");

					JSONObject share_picture_description = json
							.getJSONObject("share_picture_description");
					if (language.equals("zh")) {

						app.setShare_picture_description(share_picture_description.getString("cn"));
						app.setShare_picture_title(share_picture_title.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_description.getString("en"));
						app.setShare_picture_title(share_picture_title.getString("en"));
					}

					// The delay is in seconds, and 0 turns the alert off. For example, 30 makes
					// the task sleep 30000 ms before the install check.
					long delay = json.getLong("recomment_alert_time");
					if (delay == 0) {
						return NO_ALERT;
					}

					Bitmap icon = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this,
							app.getRecommend_app_icon(), false, true);

					// If the recommended app's icon cannot be fetched, no alert is sent.
					if (icon == null) {
						return NET_ERROR;
					}

					try {
						Thread.sleep(1000 * delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// After the delay, check whether the recommended app is
					// installed; throws when it is not
					getPackageManager().getPackageInfo(
							app.getRecommend_app(), 0);
					// An installed app gives 6, which matches no case in onPostExecute, so nothing
					// is shown.
					result = 6;

				} else {
					result = NET_ERROR;
					return result;
				}

			} catch (PackageManager.NameNotFoundException e) {
				// 没有安装
				result = NEED_INSTALL;
				AWLog.e("has not this app");
			} catch (JSONException e) {
				// 网络错误
				result = NET_ERROR;
				AWLog.e("Net error ");
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Intent it = new Intent();
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");

				break;
			// The broadcast carries the app id, version, icon URL, title and description for
			// whatever receiver handles ALERT_MESSAGE_ACTION.
			case NEED_UPDATE:
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			case NEED_INSTALL:
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			case NET_ERROR:
				// 网络错误
				AWLog.i("Alert NET err");

				break;
			case NO_ALERT:
				// 不进行通知
				AWLog.i("NO ALERT");

				break;
			}
		}
	}

	/**
	 * Adds a 320 by 52 dp AdWhirl banner to the bottom centre of the root layout. The dp sizes are
	 * turned into pixels with +0.5 for rounding; at density 1.5 that gives 480 by 78 px.
	 */
	public void initAdView() {
		// Time before config ping
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		float DENSITY = this.getResources().getDisplayMetrics().density;

		// Width and height in pixels
		int scaledW = (int) ((320 * DENSITY) + 0.5f);
		int scaledH = (int) ((52 * DENSITY) + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledW, scaledH);

		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);

		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * showDialog calls this once per id. Dialogs are kept in fields so that handler message 12 and
	 * LoadPageCountTask can dismiss them later.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// The loading dialog can be cancelled with the back key, so onPostExecute checks
			// isShowing before dismissing it.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(
					WallpapersBoxActivity.this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Confirming sets isflinish first, so the following finish()
									// call closes the screen instead of showing this dialog again.
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();

			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(
					WallpapersBoxActivity.this)
					.setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(
					WallpapersBoxActivity.this).setMessage(
					R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(
					WallpapersBoxActivity.this).setMessage(
					R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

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
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();

			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
}
