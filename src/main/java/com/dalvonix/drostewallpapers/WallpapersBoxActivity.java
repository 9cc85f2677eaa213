/*
 * Runs the main wallpaper browser: a two-page grid of four thumbnails that the user pages through
 * by swiping, fed by a status number (1 latest, 2 search, 3 favorites, 4 history, 5 category) held
 * in the shared application object. Status changes and the startup job run LoadPageCountTask,
 * which sets pageCount and pagenum and then calls onChangeBegin for the current page.
 * onChangeBegin draws that page from cache and queues work through two Handlers: list fetches run
 * as LoadImageListThread and thumbnail fetches as LoadImageThread on the app's executor, and both
 * post results back as messages. currPage and pageCount are shared by the UI thread and these
 * workers, which drop results whose page is no longer current. Category lists, remote settings and
 * a cache-pruning timer start alongside.
 */
package com.dalvonix.drostewallpapers;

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
import com.dalvonix.drostewallpapers.data.DalvonixCategory;
import com.dalvonix.drostewallpapers.data.WallpaperBean;
import com.dalvonix.drostewallpapers.util.AWLog;
import com.dalvonix.drostewallpapers.util.DalvonixTools;
import com.dalvonix.drostewallpapers.util.HttpUtils;
import com.dalvonix.drostewallpapers.util.StringUtil;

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
 * Also serves as the click listener for the toolbar views and as the gesture listener for both
 * page containers.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {
	/*
	 * 广播
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.drostewallpapers.alert";// 广播类型

	/*
	 * 固定查询参数
	 */

	private static final String LATEST = "_LATEST";
	/**
	 * Like LATEST, passed to app.setUrlType to pick the listing order for status 1 and 5 queries.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Largest distance from currPage at which list or image work is still started; with 1, only
	 * the current page and its two neighbours are fetched.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Options menu ids, numbered up from Menu.FIRST in steps of one.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = MENU_INFO + 1;
	private static final int MENU_SEARCH = MENU_APP + 1;
	private static final int MENU_PREFERENCES = MENU_SEARCH + 1;
	private static final int MENU_UPLOAD = MENU_PREFERENCES + 1;
	private static final int MENU_SHARE = MENU_UPLOAD + 1;

	/**
	 * alert
	 */
	public static final int ALERT_LOAD_DATA = 1;
	/**
	 * Dialog ids for showDialog, numbered up from ALERT_LOAD_DATA so each one is distinct.
	 */
	public static final int NO_DATA = ALERT_LOAD_DATA + 1;
	public static final int FLINISH_APP = NO_DATA + 1;
	public static final int NO_SEARCH_DATA = FLINISH_APP + 1;
	public static final int NO_FAVORITE_DATA = NO_SEARCH_DATA + 1;
	public static final int NO_HISTORY_DATA = NO_FAVORITE_DATA + 1;
	/**
	 * Reaches onCreateDialog only from the upload menu item.
	 */
	private static final int UPLOAD_DIALOG = NO_HISTORY_DATA + 1;

	/*
	 * 变量定义
	 */
	/* app */
	private DalvonixApp app;

	/**
	 * 1-based page shown now; written on the UI thread and read by worker threads to drop stale
	 * results.
	 */
	public int currPage; // 当前页

	/**
	 * Page total from LoadPageCountTask; 0 means no data, and the empty-data path resets it to 1.
	 */
	public int pageCount; // 总页数

	/* 缓存未完成的image获取动作 */
	private Vector<String> runThreads = new Vector<String>();

	/* UI */
	public RelativeLayout view1, view2;
	/**
	 * Floating category bar; its visibility decides which of the fade animations is played on a
	 * page change.
	 */
	private LinearLayout menus; // 浮动菜单条
	private ImageView showmenu; // 浮动菜单条
	private TextView popularbutton; // popularbutton
	private TextView latestbutton; // latestbutton
	private TextView randombutton; // randombutton
	private ImageButton searchbutton; // searchbutton

	/**
	 * Static, so it outlives this instance; changeAppStatus reads its text to decide whether a
	 * search may run.
	 */
	public static EditText searchtext;
	private RelativeLayout searchview;
	/**
	 * Switches between the wallpaper grid and the category list; showNext moves between them.
	 */
	private ViewFlipper viewFlipper; // 切换view显示

	private ProgressBar loading; // 启动进度条
	/**
	 * Four per-slot spinners, indexed like the four ImageViews of each page view.
	 */
	private ArrayList<ProgressBar> processs;
	private TextView pageText; // 页码显示

	/**
	 * Fed by the touch listeners of view1 and view2; reports back to this activity's gesture
	 * callbacks.
	 */
	public GestureDetector mGestureDetector;
	/**
	 * Direction of the last page change; true after a forward swipe, and willLoadMore uses it to
	 * preload the next page first.
	 */
	private boolean isNext;
	/**
	 * Maps "view1" and "view2" to the four ImageViews of each page container, so onShowImage can
	 * target whichever container is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/* 菜单事件对象 */
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;

	/* Handle */
	Handler handler = new Handler() {
		// Runs on the UI thread; worker threads send it codes 6, 7, 11 and 13, and willLoadMore
		// and readCacheForServer send 15 and 16 with a delay.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by LoadPageCountTask when pageCount is 0; resetting both counters to 1 makes
			// onShowImage's page check pass, so all four slots are blanked.
			case 11: // no pages found
				for (int i = 0; i < 4; i++) {
					pageCount = currPage = 1;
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
				// Closes the "no data" dialog two seconds later through case 12.
				Message message1 = handler.obtainMessage();
				message1.what = 12;
				handler.sendMessageDelayed(message1, 2000);
				break;
			// Closes the dialog that case 11 opened; search keeps focus on the input box, while
			// the other statuses flip the ViewFlipper to its other child.
			case 12: // hide the "no data" dialog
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
			case 6: // show loading
				loading.setVisibility(View.VISIBLE);
				break;
			case 7: // hide loading
				loading.setVisibility(View.GONE);
				break;
			// Preload request from willLoadMore: it runs only when the page is in range, within
			// one page of currPage and not yet cached, so a page already cached is never fetched
			// twice.
			case 15: // preload a neighbouring page list
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT)
					if (app.getCacheData(page) == null)
						app.tpe.execute(new LoadImageListThread(page));
				break;
			// Unlike case 15 this skips the cache check, because readCacheForServer sends it only
			// after finding no cached list.
			case 16: // load a page list
				int page1 = msg.arg1;
				if (page1 > 0 && page1 <= pageCount
						&& Math.abs(page1 - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("Load list:" + page1);
					app.tpe.execute(new LoadImageListThread(page1));
				}
				break;
			// Sent by LoadImageThread when it starts work for a slot of the current page.
			case 13: // show image progress
				showImageProcess(msg.arg1);
				break;
			}
		}
	};
	/**
	 * Runs CacheFileMonitorTimer; scheduled in startJob and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * Handles per-thumbnail work: code 2 starts a LoadImageThread after the same range checks as
	 * case 15, and code 5 delivers a finished bitmap.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: // load image
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT)
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case 5: // image ready
				Bitmap map = (Bitmap) msg.obj;
				// A null bitmap keeps the placeholder background on the slot; a real one clears
				// it.
				onShowImage(msg.arg1, msg.arg2, (map == null ? true : false),
						map);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Gate for finish(): it stays false until the user confirms leaving or the no-network dialog
	 * is accepted, so the first finish() shows a dialog instead.
	 */
	private boolean isflinish = false;

	/* Animations */
	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	public Animation fade_in;
	public Animation fade_out;

	/* Alert Dialogs */
	public ProgressDialog loadDataDialog;
	/**
	 * These dialog fields are set in onCreateDialog, and the handler's case 12 dismisses them;
	 * each stays null until its dialog has been shown once.
	 */
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;

	public AlertDialog nodataDialog;

	/**
	 * Labels for the page-picker dialog, one per page and rebuilt whenever LoadPageCountTask finds
	 * pages.
	 */
	private String[] pagenum;

	/**
	 * Views must be bound by initView and initMainView before changeAppStatus(1), because that
	 * call reaches onChangeBegin, onShowImage and the dialogs.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);

	}

	/**
	 * Switches the browsing mode and starts loading page 1 for it; for status 2 an empty query
	 * shows a toast and leaves the status as it was.
	 */
	private void changeAppStatus(int status) {
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is stored before the switch, because LoadPageCountTask and every loader read
		// it from the app object.
		if (app.getStatus() != status)
			app.setStatus(status);
		switch (app.getStatus()) {
		// Latest resets to the default source URL and runs startJob, which also checks the network
		// and starts the timer and the background tasks.
		case 1: // latest
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2: // search
			// An empty query is turned away above, before the status is set.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				// Hides the soft keyboard so the grid is visible once results load.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				buttonCheck(0);
				currPage = 1;
				new LoadPageCountTask().execute(0);
			}
			break;
		// Favorites and history count their pages from the local database, and LoadPageCountTask
		// skips the loading dialog for them.
		case 3: // favorites
			buttonCheck(0);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4: // history
			buttonCheck(0);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		// Category mode uses the URL and url type already set by the caller, either a category
		// child click or a listing button.
		case 5: // category images
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Shows the spinner for slot i and sets the placeholder on it; onShowImage hides the spinner
	 * once a bitmap arrives.
	 */
	private void showImageProcess(int i) {
		processs.get(i).setVisibility(View.VISIBLE);
		onShowImage(currPage, i, true, null);
	}

	/**
	 * Starts the first load; with no active network it only shows a dialog whose button sets
	 * isflinish and closes the activity without the exit prompt.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			// Prunes the cache every 60 seconds, the first run one minute after start.
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 1000 * 60, 1000 * 60);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute() runs AsyncTasks one at a time; InitAppTask can
			// sleep for the configured alert time, so it runs on the pool to avoid holding up the
			// other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Queues preloads for the pages on either side of the given page; the direction of travel gets
	 * the shorter delay. Example: after a forward swipe (isNext true) to page 4, page 5 is
	 * requested after 2000 ms and page 3 after 3000 ms.
	 */
	private void willLoadMore(int currPage) {
		int timed = 2000;
		int timeu = 3000;
		if (isNext) {
			timed = 2000;
			timeu = 3000;
		} else {
			timed = 3000;
			timeu = 2000;
		}
		// handler case 15 rejects pages below 1, above pageCount or already cached, so edge pages
		// need no check here.
		Message message = handler.obtainMessage();
		message.what = 15;
		message.arg1 = currPage + 1;
		handler.sendMessageDelayed(message, timed);

		message = handler.obtainMessage();
		message.what = 15;
		message.arg1 = currPage - 1;
		handler.sendMessageDelayed(message, timeu);
	}

	/**
	 * Draws currPage from the cache that fits the status, updates the "current/total" label, and
	 * schedules the neighbour preloads.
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
		// For example, page 2 of 7 shows "2/7".
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Favorites and history come from app.createCurrPageData, which yields at most four entries
	 * per page; slots past its size are blanked.
	 */
	private void readCacheForLocal(int page) {
		List<String> currData = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < currData.size()) {
				String localUrl = StringUtil.reDoUrl(currData.get(i), "s240");
				// Reads only what is already stored locally; a miss sets the placeholder and asks
				// imageHandler to fetch slot i half a second later.
				Bitmap bitmap = DalvonixTools.readImage(this, localUrl, false);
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

	/**
	 * Server-backed modes: if the page's list is not cached yet, all slots are blanked and a list
	 * fetch (handler case 16) is queued; otherwise each thumbnail is drawn from local storage or
	 * queued for download.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> temp = app.getCacheData(page);
		if (temp == null) {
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
				if (i < temp.size()) {
					String thumbnail = temp.get(i).thumbnail;
					Bitmap bitmap = DalvonixTools.readImage(this, thumbnail,
							false);
					onShowImage(page, i, (bitmap == null ? true : false),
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
	 * Writes a result into one slot of the visible page container, but only if page is still
	 * currPage; otherwise the bitmap is recycled so stale downloads do not hold memory.
	 * disangleColor true shows the placeholder background.
	 */
	private void onShowImage(int page, int position, boolean disangleColor,
			Bitmap bitmap) {
		if (page == currPage) {
			ArrayList<ImageView> imageViews = null;
			// view1 and view2 swap visibility on each swipe, so the visible one holds the current
			// page.
			if (view1.getVisibility() == View.VISIBLE) {
				imageViews = imageViewMap.get("view1");
			} else {
				imageViews = imageViewMap.get("view2");
			}
			if (imageViews != null) {
				ImageView imageview = imageViews.get(position);
				imageview.setImageBitmap(bitmap);
				if (disangleColor) {
					imageview.setBackgroundResource(R.drawable.imageback);
				} else {
					imageview.setBackgroundDrawable(null);
				}
			}

			// Spinners hide only when a real bitmap lands; clearing a slot with null leaves its
			// spinner as it was.
			if (bitmap != null && page == currPage)
				processs.get(position).setVisibility(View.GONE);
		} else {
			if (bitmap != null)
				bitmap.recycle(); // 当页数不一致时，清除bitmap
		}
	}

	/**
	 * Every item is added to group 0 with order 0, so they appear in the order added.
	 */
	@Override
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
	 * Items that handle themselves return true; upload shows its dialog and then falls through to
	 * the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO: {
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		}
		case MENU_APP: {
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		}
		case MENU_SHARE: {
			// Share is offered only after InitAppTask has stored a share title from the remote
			// settings.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		// Shows the search box and hides the page label, menu toggle and category bar, which would
		// overlap it.
		case MENU_SEARCH:
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE)
				pageText.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (menus.getVisibility() == View.VISIBLE)
				menus.setVisibility(View.GONE);
			return true;
		case MENU_PREFERENCES: {
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;
		}
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * 动画设置
	 */
	public void initAnimation() {
		// The four push animations slide page containers in and out; the two fades show and hide
		// the category bar.
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// On fade-in the menu toggle and page label hide at the start and the bar appears at the
		// end; fade-out does the reverse when it ends.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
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
				if (menus.getVisibility() != View.VISIBLE)
					menus.setVisibility(View.VISIBLE);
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
					pageText.setVisibility(View.VISIBLE);
				}
			}
		});
		// Plays on the page that comes in during a forward swipe: on page 1 with the bar hidden it
		// fades the bar in; if the bar is showing it fades it out; otherwise it brings back the
		// toggle and page label. Any open search box is closed.
		right_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				} else if (showmenu.getVisibility() == View.GONE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				if (searchview.getVisibility() == View.VISIBLE)
					searchview.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		// Plays on the page that comes in during a backward swipe; same bar logic as right_in, but
		// without the branch that restores the toggle and label.
		in_left.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
				if (searchview.getVisibility() == View.VISIBLE)
					searchview.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	/**
	 * The listing buttons set the url type and reload through status 5, keeping the current source
	 * URL.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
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
		// Page picker: entry index i maps to page i + 1, so picking "Page 3" (index 2) sets
		// currPage to 3 and redraws without a swipe animation.
		case R.id.pageText:
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									currPage = whichButton + 1;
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
	 * Returning true claims the down event, so the detector goes on to see the rest of the gesture
	 * and can report taps and flings.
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

	/**
	 * Opens PhotoActivity for the tapped slot. The slot comes from DalvonixTools.get4Position and
	 * must be below the item count of the current page, otherwise the tap is ignored.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int to = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// Server modes need the current page's list in the shared cache; with no list yet, the
			// tap does nothing.
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage)))
				return false;
			ArrayList<WallpaperBean> temp = DalvonixApp.cache.get(app
					.currURL(currPage));
			if (temp == null || temp.size() <= 0) {
				return false;
			} else {
				to = DalvonixTools.get4Position(e.getX(), e.getY());
				if (to >= temp.size())
					return false;
			}
			break;
		case 3:
		case 4:
			List<String> currData = app.createCurrPageData(currPage);
			to = DalvonixTools.get4Position(e.getX(), e.getY());
			if (to >= currData.size())
				return false;
			break;
		}
		// to stays -1 for statuses outside 1 to 5, so no photo opens.
		if (to >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", to);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}

		return false;
	}

	/**
	 * Swipes that move more than 250 px vertically are ignored; a horizontal move over 100 px at
	 * more than 200 px/s turns the page. Finger moving left goes forward and moving right goes
	 * back.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			// mostly vertical: ignore
		} else if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				currPage += 1;
				// The visibility swap must come before onChangeBegin, because onShowImage writes
				// into whichever container is visible at that moment.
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
			// Page 1 is the lower bound; going back from it only shows a toast.
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
			} else {
				currPage -= 1;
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
		// Returning false leaves the event unconsumed in every branch.
		return false;
	}

	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collects each page container's four ImageViews under keys matching the container names, then
	 * routes both containers' touches to one gesture detector.
	 */
	private void initMainView() {
		int[] imgs = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> viewimgs1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			viewimgs1.add((ImageView) findViewById(imgs[i]));
		}
		imgs = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> viewimgs2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			viewimgs2.add((ImageView) findViewById(imgs[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", viewimgs1);
		imageViewMap.put("view2", viewimgs2);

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

		// Makes both containers long-clickable in addition to their touch listeners.
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * Binds the toolbar, spinners, search input and category views, and wires their click
	 * listeners to this activity.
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
		int[] processid = new int[] { R.id.process0, R.id.process1,
				R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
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
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				// Titles "Favorites" and "History" switch to the local modes; any other child
				// becomes the source URL and loads its latest listing.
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
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Moving the gallery selection scrolls the category list to the matching group,
				// since both are built from app.categoryTag in the same order.
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Marks one of the three listing buttons as chosen (white text, select background) and the
	 * others as not; any other id, such as 0, clears all three.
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
	 * Works out pageCount for the current status, builds pagenum, then draws page 1 through
	 * onProgressUpdate, or reports no data through handler case 11.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Always the value passed to publishProgress; onProgressUpdate does not read it.
		 */
		int CHANGE_VIEW = 0; // 切换View

		/**
		 * No loading dialog for favorites and history, because they only read the local database.
		 */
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
				// The page count is cached per page-0 URL, and only positive counts are stored, so
				// a failed or empty lookup is tried again on the next visit.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb()
						.showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give ((9 - 1) / 4) + 1 = 3 pages,
					// and 8 give 2.
					pageCount = ((localTemp.size() - 1) / 4) + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			// Runs on the worker thread, so drawing goes through publishProgress and the empty
			// case through the handler, both on the UI thread.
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

		/**
		 * Closes the loading dialog shown in onPreExecute; the local modes never showed it.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			switch (app.getStatus()) {
			case 3:
			case 4:
				break;
			default:
				if (loadDataDialog != null && loadDataDialog.isShowing())
					loadDataDialog.dismiss();
				break;
			}
		}

	}

	/**
	 * Downloads one thumbnail for a page slot on an executor thread and posts it to imageHandler
	 * code 5, provided the page is still current when it finishes.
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
			// Work for a page that moved out of range before this task ran is skipped completely.
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				if (page == currPage) {
					Message message = handler.obtainMessage();
					message.what = 13;
					message.arg1 = position;
					message.sendToTarget();
				}
				// An empty URL (slot past the page's data, or no cached list) means nothing is
				// fetched.
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> temp = app.getCacheData(page);
					if (temp != null && position < temp.size())
						url = temp.get(position).thumbnail;
					break;
				case 3:
				case 4:
					List<String> currData = app.createCurrPageData(page);
					if (position < currData.size()) {
						url = StringUtil.reDoUrl(currData.get(position), "s240");
					}
					break;
				}
				// runThreads holds the URLs now being fetched, so a second request for the same
				// thumbnail while one is running is dropped.
				if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url, false, false);
					runThreads.remove(url);
					// currPage may have changed during the download, so it is checked again and
					// the bitmap recycled if the user has moved on.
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

	/**
	 * Fetches the listing for one page into DalvonixApp.cache under its URL, and for the current
	 * page also starts every thumbnail; handler codes 6 and 7 show and hide the main spinner.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				if (page == currPage)
					handler.sendEmptyMessage(6);
				String url = app.currURL(page);
				// The same runThreads set as for images stops duplicate list requests.
				if (runThreads.contains(url))
					return;
				runThreads.add(url);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				runThreads.remove(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
					// Strictly less than WILL_LOAD_PAGE_COUNT, so with 1 only the current page
					// goes on to draw; neighbour lists are only cached.
					if (Math.abs(page - currPage) < WILL_LOAD_PAGE_COUNT) {
						handler.sendEmptyMessage(7);
						for (int i = 0; i < result.size(); i++) {
							WallpaperBean wallpaperBean = result.get(i);
							Bitmap bit = DalvonixTools.readImage(
									WallpapersBoxActivity.this,
									wallpaperBean.thumbnail, false);
							if (bit == null)
								app.tpe.execute(new LoadImageThread(page, i));
							else {
								Message msg = imageHandler.obtainMessage();
								msg.arg1 = page;
								msg.arg2 = i;
								msg.obj = bit;
								msg.what = 5;
								msg.sendToTarget();
							}
						}
					}
				} else if (page == currPage) {
					handler.sendEmptyMessage(7);
				}
			}
		}
	}

	/**
	 * Reads the remote settings JSON and decides whether to announce a recommended app. Any
	 * language other than "zh" reads the "en" entries.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		/**
		 * Result codes passed from doInBackground to onPostExecute.
		 */
		final static int NO_ALERT = 5;
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;

		@Override
		protected Integer doInBackground(Integer... arg) {
			HttpUtils.requestXML("http://stats.example/status.php");
			String settingXML = HttpUtils.requestXML("http://config.example/setting");
			String lang = Locale.getDefault().getLanguage();
			try {
				// An empty or missing response counts as a network error. Every getString and
				// getJSONObject below throws JSONException on a missing key, which also ends as
				// NET_ERROR.
				if (settingXML != null && settingXML.length() > 0) {
					JSONObject settingJson = new JSONObject(settingXML);
					app.setRecommend_app(settingJson.getString("recommend_app"));
					app.setRecommend_app_version(settingJson
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(settingJson
							.getString("recommend_app_icon"));
					JSONObject titles = settingJson
							.getJSONObject("recommend_app_title");
					JSONObject descriptions = settingJson
							.getJSONObject("recommend_app_description");
					if (lang.equals("zh")) {
						app.setRecommend_app_title(titles.getString("cn"));
						app.setRecommend_app_description(descriptions
								.getString("cn"));
					} else {
						app.setRecommend_app_title(titles.getString("en"));
						app.setRecommend_app_description(descriptions
								.getString("en"));
					}
					app.setShare_app(settingJson.getString("share_app"));
					descriptions = settingJson
							.getJSONObject("share_app_description");
					titles = settingJson.getJSONObject("share_app_title");
					if (lang.equals("zh")) {
						app.setShare_app_description(descriptions
								.getString("cn"));
						app.setShare_app_title(titles.getString("cn"));
					} else {
						app.setShare_app_description(descriptions
								.getString("en"));
						app.setShare_app_title(titles.getString("en"));
					}

					titles = settingJson.getJSONObject("share_picture_title");
					descriptions = settingJson
							.getJSONObject("share_picture_description");
					if (lang.equals("zh")) {
						app.setShare_picture_description(descriptions
								.getString("cn"));
						app.setShare_picture_title(titles.getString("cn"));
					} else {
						app.setShare_picture_description(descriptions
								.getString("en"));
						app.setShare_picture_title(titles.getString("en"));
					}
					// 0 disables the announcement; otherwise it is the delay in seconds before
					// checking, e.g. 30 gives a 30000 ms sleep.
					long alert_time = settingJson.getLong("recomment_alert_time");
					if (alert_time == 0)
						return NO_ALERT;
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this,
							app.getRecommend_app_icon(), false, true);
					// The recommended app's icon must download first; without it nothing is
					// announced.
					if (bitmap == null) {
						return NET_ERROR;
					} else {
						try {
							Thread.sleep(1000 * alert_time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// getPackageInfo throws NameNotFoundException when the package is not
						// installed, which is how NEED_INSTALL is reached.
						getPackageManager()
								.getPackageInfo(app.getRecommend_app(), 0);
						// already installed: nothing is announced
						return 6;
					}

				} else {
					return NET_ERROR;
				}
			} catch (PackageManager.NameNotFoundException s) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException s) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer state) {
			switch (state) {
			case NO_ALERT:
				AWLog.i("NO ALERT");

				break;
			case ALREADY_INSTALL: {
				AWLog.i("Alert already intall");
				break;
			}
			// Install and update both broadcast the recommended app's details under
			// ALERT_MESSAGE_ACTION.
			case NEED_INSTALL: {
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			}
			case NEED_UPDATE: {
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			}
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			}
		}

	}

	/**
	 * Expandable category list built from app.categoryTag (groups) and app.categoryChild (children
	 * per group), which LoadCategorysTask keeps in the same order.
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
			// Picks the rounded background by the child's place: a lone child rounds all corners,
			// the first rounds the top, the last rounds the bottom, and the rest are square.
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
			// The two built-in entries use system icons; other categories show the cover bitmap
			// LoadCategorysTask downloads, which is null until it arrives.
			if ("Favorites".equals(ac.getTitle())) {
				child_icon
						.setImageResource(android.R.drawable.star_big_off);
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
	 * One gallery item per category tag, labelled with the tag text.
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
	 * Loads the category list, shows it, then downloads cover images one by one and refreshes the
	 * list after each.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap url_temp = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (url_temp != null && url_temp.size() > 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) url_temp
						.get("data");
				// categoryChild is rebuilt in tag order, so group index i in both adapters refers
				// to the same tag.
				app.categoryTag = (ArrayList<String>) url_temp.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// Adapters are set on the UI thread before covers load, so names show at once and
				// icons fill in later.
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// The built-in entries have no cover to download.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle()))
							continue;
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
				// The tag gallery is shown only when there are more than two tags; with two or
				// fewer it is hidden.
				if (app.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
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
	 * A first call asks for confirmation with the FLINISH_APP dialog; only after isflinish is set
	 * does it close the database helper and really finish.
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
	 * Adds an ad banner of 320 x 52 dp at the bottom centre of the root layout.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(WallpapersBoxActivity.this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// dp to pixels, rounded: at density 1.5, 320 * 1.5 + 0.5 = 480.5 becomes 480 px.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * showDialog calls this only the first time for each id and reuses the dialog afterwards, so
	 * each dialog field is assigned once and later dismissals act on that one instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alert = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			alert = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			alert = nodataDialog;
			break;
		// Confirming sets isflinish so the second finish() call really closes; cancel just
		// dismisses.
		case FLINISH_APP: {
			alert = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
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
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data).create();
			alert = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			alert = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data).create();
			alert = noHistoryDialog;
			break;
		case UPLOAD_DIALOG:
			alert = new AlertDialog.Builder(this)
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
		return alert;
	}

	/**
	 * 系统监视
	 */
	class CacheFileMonitorTimer extends TimerTask {

		/**
		 * Runs on the Timer thread. Once the app's private file count reaches 60, it deletes each
		 * file whose name does not start with "cate_" for any status from 1 to 5, so stored
		 * category files are kept.
		 */
		@Override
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
}
