/*
 * Drives the main wallpaper browser. An app-wide status picks the data source: statuses 1, 2 and 5
 * read pages over the network, and statuses 3 and 4 read saved local photo lists. A background
 * task counts the pages, then page currPage is shown as four thumbnails. Two handlers bring
 * pool-thread work back to the UI thread: `handler` runs the spinner, neighbour prefetch and
 * empty-source dialogs, and `imageHandler` starts and receives single thumbnail loads. Each
 * Runnable checks currPage before and after its work, so results for a page the user has left are
 * dropped and their bitmaps recycled.
 */
package com.dalvonix.cristianoronaldowallpapers;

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
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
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
import com.dalvonix.cristianoronaldowallpapers.data.DalvonixCategory;
import com.dalvonix.cristianoronaldowallpapers.data.WallpaperBean;
import com.dalvonix.cristianoronaldowallpapers.util.AWLog;
import com.dalvonix.cristianoronaldowallpapers.util.DalvonixTools;
import com.dalvonix.cristianoronaldowallpapers.util.HttpUtils;
import com.dalvonix.cristianoronaldowallpapers.util.StringUtil;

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
 * Main screen. Shows wallpaper thumbnails four per page on two alternating page views that swap on
 * horizontal swipes, with the category list on another ViewFlipper child. Network pages come from
 * DalvonixApp.cache; favourites and history come from the local database.
 */
public class WallpapersBoxActivity extends Activity implements OnClickListener, OnGestureListener {
	// dialog ids.
	public static final int ALERT_LOAD_DATA = 1;
	/**
	 * Ids passed to showDialog and built in onCreateDialog. The four no-data ids are the dialogs
	 * that handler message 12 dismisses two seconds after message 11 shows them.
	 */
	public static final int NO_DATA = 2;
	public static final int NO_SEARCH_DATA = 4;
	public static final int FLINISH_APP = 3;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	/**
	 * Compared with `<` in LoadImageListThread, so a value of 1 lets thumbnails start only when
	 * the loaded page equals currPage. A neighbour one page away has its list cached but gets no
	 * images yet.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.cristianoronaldowallpapers.alert";
	/**
	 * Passed to app.setUrlType when the latest, popular or random button is pressed, or when the
	 * source is reset.
	 */
	private static final String RANDOM = "_RANDOM";
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	/**
	 * Menu item ids. The `+ +2` for MENU_SEARCH is a unary plus, so it equals Menu.FIRST + 2 and
	 * stays distinct from the others.
	 */
	private final static int MENU_INFO = Menu.FIRST;
	private final static int MENU_APP = Menu.FIRST + 1;
	private final static int MENU_SEARCH = Menu.FIRST + +2;
	private final static int MENU_PREFERENCES = Menu.FIRST + 3;
	private final static int MENU_UPLOAD = Menu.FIRST + 4;
	private final static int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Shares the showDialog id space with the public constants above and differs from all of them.
	 */
	private final static int UPLOAD_DIALOG = 7;
	/**
	 * One-based page on screen. Worker threads read it to decide whether their result is still
	 * wanted.
	 */
	public int currPage;
	/**
	 * Written by LoadPageCountTask on a background thread. A value of 0 means the source is empty
	 * and leads to handler message 11.
	 */
	public int pageCount;
	private DalvonixApp app;
	private TextView latestbutton;
	private TextView popularbutton;
	private TextView randombutton;
	private ProgressBar loading;
	/**
	 * One progress bar per thumbnail slot. Index 0..3 matches the slot index used by onShowImage.
	 */
	private ArrayList<ProgressBar> processs;
	private ImageView showmenu;
	private TextView pageText;
	/**
	 * Labels for the page-picker dialog, rebuilt each time a positive page count is loaded.
	 */
	private String[] pagenum;
	private LinearLayout menus;
	private ImageButton searchbutton;
	private RelativeLayout searchview;
	/**
	 * Read by changeAppStatus when status 2 is requested; empty text blocks the search and keeps
	 * the previous source.
	 */
	public static EditText searchtext;
	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	public ProgressDialog loadDataDialog;
	public AlertDialog noHistoryDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	/**
	 * Filled and checked from pool threads by both Runnables. A URL already being fetched is
	 * skipped rather than fetched a second time, and each entry is removed once its fetch returns.
	 */
	private Vector<String> runThreads = new Vector<String>();// 正在执行的请求集合
	public GestureDetector mGestureDetector;
	public RelativeLayout view1;
	public RelativeLayout view2;
	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	public Animation fade_in;
	public Animation fade_out;
	/**
	 * Direction of the last fling, true when moving forward. willLoadMore uses it to decide which
	 * neighbour is prefetched first.
	 */
	private boolean isNext;
	/**
	 * Holds the keys "view1" and "view2", each mapped to that page view's four ImageViews.
	 * onShowImage writes into whichever page view is currently visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Message codes: 15 is a cached-aware prefetch, 16 is a forced list load, 6 and 7 show
			// and hide the page spinner, 13 shows a slot spinner, 11 handles an empty source and
			// 12 closes the empty-source dialog.
			switch (msg.what) {
			case 15:// 前瞻式预读取
				int page = msg.arg1;
				// Only pages inside 1..pageCount and at most one away from currPage are fetched.
				// For example, with currPage 3, a delayed request for page 5 is dropped. A page
				// whose list is already cached is skipped.
				if ((page > 0 && page <= pageCount) && (Math.abs(page - currPage) <= 1)) {
					if (app.getCacheData(page) == null) {
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			case 13:
				showImageProcess(msg.arg1);
				break;

			// Sent when the page count comes back as 0. The view is reset to page 1 of 1, the four
			// slots are blanked and the dialog matching the status is shown. Message 12 is then
			// queued for 2000 ms later to close it.
			case 11: // no data
				currPage = 1;
				pageCount = 1;
				for (int i = 0; i < 4; i++) {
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
				Message msg1 = handler.obtainMessage();
				msg1.what = 12;
				handler.sendMessageDelayed(msg1, 2000);
				break;

			// Same window check as 15 but without the cache test, because readCacheForServer only
			// sends it when the page is missing.
			case 16:
				int page2 = msg.arg1;
				if ((page2 > 0 && page2 <= pageCount) && (Math.abs(page2 - currPage) <= 1)) {
					AWLog.i("Load list:" + page2);
					app.tpe.execute(new LoadImageListThread(page2));
				}
				break;
			// Closes whichever empty-source dialog was shown. For statuses 1, 3, 4 and 5 the
			// ViewFlipper then moves to its next child; for a search the cursor goes back into the
			// search text. The null checks matter because a dialog field stays null until
			// onCreateDialog has built that id once.
			case 12:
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
			}
		}
	};
	/**
	 * Runs CacheFileMonitorTimer on its own thread once startJob schedules it, and is cancelled in
	 * onDestroy.
	 */
	Timer timer = new Timer();
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Code 2 starts a LoadImageThread for one slot after the same range and nearness check
			// as message 15. Code 5 delivers a finished bitmap to onShowImage.
			switch (msg.what) {
			case 2:// load image
				int page = msg.arg1;
				if ((page > 0 && page <= pageCount) && (Math.abs(page - currPage) <= 1)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case 5:// load image complete
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap leaves the slot with the placeholder background; a real bitmap
				// clears the background.
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true, bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Order matters. The window feature is requested before setContentView, as the platform
	 * requires, and every view is found before changeAppStatus(1) starts loading into them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// full screen without title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();

		// 选择状态，开始联网..
		changeAppStatus(1);
	}

	/**
	 * Status 2 with empty search text returns before the status changes, so the current source
	 * stays active. Status 1 resets to the default URL in latest order and goes through startJob,
	 * which also checks the network and starts the side tasks. The other statuses reset to page 1
	 * and only recount pages.
	 */
	private void changeAppStatus(int status) {
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// 如果app状态要改变..先设置status
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		// 根据最终的状态，来做相应的处理...
		switch (app.getStatus()) {
		case 1:// 加载网络数据，联网
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:// 加载搜索数据，联网
			// 检查输入值是否为空
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				break;
			}
			// Hides the soft keyboard so the results are not covered while they load.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 3 is not one of the three button ids, so buttonCheck falls into its default branch
			// and shows all three order buttons unselected.
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 3:// 加载收藏夹，本地
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:// 加载历史数据，本地
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 5:// 加载网络数据，联网
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Shows the slot's spinner and the placeholder background while a thumbnail downloads. It
	 * always targets currPage, because LoadImageThread only sends this for the current page.
	 */
	private void showImageProcess(int arg1) {
		processs.get(arg1).setVisibility(View.VISIBLE);
		onShowImage(currPage, arg1, true, null);
	}

	/**
	 * With no active network, a dialog offers only an exit. Its button sets isflinish first so
	 * finish() closes at once instead of asking again. Otherwise the side tasks start.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).show();
		} else {

			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first cache check runs after 60000 ms and then repeats every 60000 ms.
			timer.schedule(task, 1000 * 60, 60 * 1000);

			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From API 11 a plain execute() runs AsyncTasks one at a time. InitAppTask may sleep
			// for many seconds, so it goes to the thread pool to avoid holding up the page and
			// category tasks.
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
	 * Queues prefetch messages for both neighbours, favouring the direction of travel. For
	 * example, after a forward fling to page 4, page 5 is requested at 2000 ms and page 3 at 3000
	 * ms. After a backward fling the two delays swap. Pages 0 or pageCount + 1 are dropped by the
	 * handler's range check.
	 */
	private void willLoadMore(int page) {
		int time1 = isNext ? 2000 : 3000; // 向下预读取时间
		int time2 = isNext ? 3000 : 2000; // 上移预读取时间
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = page + 1;
		handler.sendMessageDelayed(msg, time1);
		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = page - 1;
		handler.sendMessageDelayed(msg, time2);
	}

	/**
	 * Called after every change to currPage. It fills the visible page view from the cache that
	 * fits the status, updates the "current/total" label and starts the neighbour prefetch.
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
	 * Local sources already hold their photo list, so there is no list fetch. Each URL is passed
	 * through StringUtil.reDoUrl with "s240" and read from disk. A missing file shows the
	 * placeholder, and imageHandler code 2 is scheduled 500 ms later to download it. Slots beyond
	 * the list are blanked.
	 */
	private void readCacheForLocal(int page) {
		List<String> wallpapers = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < wallpapers.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, StringUtil.reDoUrl(wallpapers.get(i), "s240"), false);
				onShowImage(page, i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();// 延时处理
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
	 * When the page's list is not cached yet, all four slots are blanked and message 16 fetches it
	 * after 500 ms. When it is cached, each thumbnail is read from disk and any miss is queued as
	 * a download, as in readCacheForLocal.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> wallpapers = app.getCacheData(page);
		if (wallpapers == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message msg = handler.obtainMessage();// 延时处理
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < wallpapers.size()) {
					Bitmap bitmap = DalvonixTools.readImage(this, wallpapers.get(i).thumbnail, false);
					// A missing bitmap turns on the placeholder background; a found bitmap turns
					// it off.
					onShowImage(page, i, bitmap == null, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();// 延时处理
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
	 * 显示图片
	 * 
	 * @param page
	 * @param local
	 * @param showProcess
	 * @param bitmap
	 */
	private void onShowImage(int page, int local, boolean showProcess, Bitmap bitmap) {
		// A result for a page other than currPage is discarded, and its bitmap is recycled because
		// nothing will display it. The slot spinner is hidden only when a real bitmap arrives, so
		// blanking or placeholder calls leave it as it was.
		if (page != currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}
		ArrayList<ImageView> imageViews;
		// Flings change visibility before calling onChangeBegin, so the view visible here is the
		// one sliding in.
		if (view1.getVisibility() == View.VISIBLE) {
			imageViews = imageViewMap.get("view1");
		} else {
			imageViews = imageViewMap.get("view2");
		}
		if (imageViews != null) {
			ImageView imageview = imageViews.get(local);
			imageview.setImageBitmap(bitmap);
			if (showProcess) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}
		if (bitmap != null && page == currPage) {
			processs.get(local).setVisibility(View.GONE);
		}
	}

	/* Creates the menu items */
	public boolean onCreateOptionsMenu(Menu menu) {
		// All items use order 0, so they appear in the order they are added.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}

	/* Handles item selections */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search reveals the search bar and hides the page label and both menu controls so they do
		// not overlap it. Share opens only when StringUtil.isNotNull accepts the share title that
		// InitAppTask sets from the settings JSON.
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_SEARCH:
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
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the page-slide and fade animations. Their listeners toggle the category menu bar
	 * against the menu button and page label, so only one of the two is on screen.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);

		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// When the bar starts fading in, the button and label are hidden; the bar itself is made
		// visible when the animation ends.
		fade_in.setAnimationListener(new AnimationListener() {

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

		// Once the bar has faded out, it is hidden and the button and page label come back.
		fade_out.setAnimationListener(new AnimationListener() {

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

		// Runs when a page slides in from a forward fling. With the bar hidden on page 1 it fades
		// in; a visible bar fades out. If neither applies but the button is gone, the controls are
		// restored directly. An open search bar is closed.
		right_in.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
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
		// Runs on backward flings. onFling has already decremented currPage, so landing on page 1
		// with the bar hidden fades the bar in; for example, going from page 2 back to 1 shows it.
		in_left.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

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
		});
	}

	/**
	 * A choice in the page picker is zero-based, so picking the third entry sets currPage to 3.
	 * That path redraws the current view without swapping views or playing an animation.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:// 显示菜单
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		// when user select the image type it will run following case
		case R.id.latest:
			// Each order button highlights itself, stores its URL type and switches to status 5,
			// which recounts pages from page 1 for that order.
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					currPage = which + 1;
					onChangeBegin();
				}
			}).show();
			break;
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		default:
			break;
		}
	}

	/**
	 * Returning true consumes the down event. The touch listeners pass the detector's result back,
	 * so the view keeps receiving the rest of the gesture needed for taps and flings.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Maps the tap point to a slot with get4Position and opens PhotoActivity with that slot, the
	 * page count and the current page. Taps are ignored while the current page's list is missing
	 * or when they land on an empty slot.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {// 点击事件。
		int local = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// For network sources the page's list must already be in DalvonixApp.cache under
			// app.currURL(currPage).
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> wallpapers = DalvonixApp.cache.get(app.currURL(currPage));
				if (wallpapers == null || !(wallpapers.size() > 0)) {
					return false;
				} else {
					// 得到点击的图片位置
					local = DalvonixTools.get4Position(e.getX(), e.getY());
					if (local >= wallpapers.size()) {
						return false;
					}
				}
			} else {
				return false;
			}
			break;
		case 3:
		case 4:
			List<String> wallpapers = app.createCurrPageData(currPage);
            // 得到点击的图片位置
			local = DalvonixTools.get4Position(e.getX(), e.getY());
			if (local >= wallpapers.size()) {
				return false;
			}
			break;
		}

		// local keeps its -1 start value when no status case ran, so nothing opens.
		if (local >= 0) {
			Intent i = new Intent(WallpapersBoxActivity.this, PhotoActivity.class);
			i.putExtra("position", local);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Drags with more than 250 px of vertical drift are ignored. A page turn needs over 100 px of
	 * horizontal travel and more than 200 px/s of horizontal speed. For example, moving from x=400
	 * to x=250 travels 150 px leftward and goes to the next page, provided one exists.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.d("...onFling...");
		// 手势事件，判断手势是否满足要求
		// 左右滑动
		if (Math.abs(e1.getY() - e2.getY()) > 250)
			return false;
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			// 手势的起点的x坐标减去终点的x坐标如果大于100，足以见得是用户从右往左滑动

			// 已经到了最后一页了
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
				return false;
			}
			// currPage changes first so the redraw targets the new page, and any in-flight results
			// for the old page are rejected by onShowImage.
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

		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			// 手势的终点的x坐标减去起点的x坐标如果大于100，足以见得是用户从左往右滑动
			// 已经到了第一页
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
				return false;
			}
			// The same steps as a forward fling, with the direction flag cleared so willLoadMore
			// prefetches the previous page first.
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
		return false;
	}

	/**
	 * Toaster information.
	 * 
	 * @param s
	 */
	public void tolMessage(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	// 初始化view
	private void initMainView() {

		// Slot ids are listed in slot order 0..3, matching the indexes of the progress bars and
		// the positions returned by get4Position.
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
		// The activity is the gesture listener, and both page views forward every touch to the
		// same detector.
		mGestureDetector = new GestureDetector(this);

		view1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	private void initView() {
		// Finds the controls and wires the click listeners that onClick dispatches on by view id.
		menus = (LinearLayout) findViewById(R.id.menus);
		View none = findViewById(R.id.tags);
		none.setOnClickListener(this);

		View none2 = findViewById(R.id.menubutton);
		none2.setOnClickListener(this);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// 'popular','latest','random'
		popularbutton = (TextView) findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);

		latestbutton = (TextView) findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);

		randombutton = (TextView) findViewById(R.id.random);
		randombutton.setOnClickListener(this);

		searchbutton = (ImageButton) findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);

		loading = (ProgressBar) findViewById(R.id.loading);

		int processid[] = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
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
		// Flips back from the category list, then chooses a source by title: "Favorites" goes to
		// status 3 and "History" to status 4. Any other category becomes the network URL with
		// latest order and status 5.
		catelist.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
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
		// Gallery and list both index app.categoryTag, so a gallery position is also a group
		// position in the list.
		categallery.setOnItemSelectedListener(new OnItemSelectedListener() {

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
	 * Gives the selected style to the button whose id matches and the unselected style to the
	 * other two. Any other value leaves all three unselected.
	 */
	void buttonCheck(int checktype) {
		switch (checktype) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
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
	 * Fetches the category tree in the background. The groups are published once so the list
	 * appears with text, then each downloaded cover triggers a refresh. "Favorites" and "History"
	 * are skipped because the list uses built-in icons for them.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// categoryChild is built in tag order, so group i of the list always pairs tag i
				// with its children.
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY); // 1 update ui
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if (!("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle()))) {
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, true, true);
							if (bitmap != null) {
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);// 2 update image
							}
						}
					}
				}
			}
			return true;
		}

		/**
		 * Runs on the UI thread. SHOW_CATEGORY builds both adapters and expands every group;
		 * SHOW_CATEGORY_IMAGE only redraws the list with the new cover.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter();
				// The tag gallery appears only with more than two tags; with exactly two, for
				// example, it is hidden.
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
	 * Reads app.categoryTag and app.categoryChild directly, so it is only created after
	 * LoadCategorysTask has filled both.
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
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorygroup, null);
			}
			TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
			String section = app.categoryTag.get(groupPosition);
			grouptext.setText(section);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorychild, null);
			}

			// Rounding follows position: a lone child is rounded all round, the first child at the
			// top, the last at the bottom, and middle children not at all. With three children,
			// positions 0, 1 and 2 get up, none and down.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else {
				if (childPosition == 0) {
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				} else if (isLastChild) {
					convertView.setBackgroundResource(R.drawable.item_down_radius);
				} else {
					convertView.setBackgroundResource(R.drawable.item_no_radius);
				}
			}

			ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
				// Shows the cover downloaded by LoadCategorysTask; the bitmap is null until that
				// download has finished.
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
	 * Feeds the horizontal tag gallery, one label per category group.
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
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.gallery_item, null);
			}
			TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}

	}

	/**
	 * Loads the page count for the current status and then shows the current
	 * page.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * The only progress code this task publishes; its value is not read.
		 */
		int CHANGE_VIEW = 0;

		/**
		 * Local sources load quickly, so only network statuses show the loading dialog.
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
				// The count is cached under the page-0 URL. A non-positive result is not stored,
				// so a failed count is asked for again next time.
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
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Ceiling division by four slots per page: 9 photos give 8/4 + 1 = 3 pages, 8
					// give 2, and 1 gives 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			// A positive count builds the picker labels and posts onChangeBegin to the UI thread.
			// Zero is sent to handler code 11 instead.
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
		 * Closes the loading dialog for the same statuses that opened it in onPreExecute.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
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
	 * Fetches one page's wallpaper list on a pool thread and stores it in DalvonixApp.cache. It
	 * then starts that page's thumbnails if the page is still current: thumbnails found on disk
	 * are posted directly and missing ones become LoadImageThreads. A failed fetch caches nothing,
	 * so the next visit to the page asks again through message 16.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			super();
			this.page = page;
		}

		@Override
		public void run() {
			// A page more than one step from currPage by the time this runs is not fetched.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
					if (result != null && result.size() > 0) {
						DalvonixApp.cache.put(url, result);
						runThreads.remove(url);
						if (Math.abs(page - currPage) < WILL_LOAD_PAGE_COUNT) {
							handler.sendEmptyMessage(7);
							for (int i = 0; i < result.size(); i++) {
								WallpaperBean bean = result.get(i);
								Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail, false);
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
	 * Loads one thumbnail into one slot on a pool thread. The URL comes from the cached list for
	 * network statuses, or from the local list through reDoUrl with "s240". The download goes
	 * through DalvonixTools.cacheImage. The bitmap is delivered only if its page is still current
	 * and recycled otherwise.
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
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}
				// The URL stays empty when the page's list is not cached or the slot is past its
				// end, so the isNull check skips the download.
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
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					}
					break;
				}
				if (!StringUtil.isNull(url)) {
					if (!runThreads.contains(url)) {
						runThreads.add(url);
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false, false);
						runThreads.remove(url);
						if (bitmap == null) {
							return;
						}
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
	 * The first call, such as from the back key, only asks for confirmation. Confirming sets
	 * isflinish and calls finish again, which closes the database helper before the activity
	 * really ends.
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
	 * Sizes the ad bar at 320 x 52 density-independent pixels and rounds to whole pixels. For
	 * example, density 1.5 gives 480 x 78 px. The bar is pinned to the bottom centre of the root
	 * layout, and the ad configuration expires after 300000 ms.
	 */
	public void initAdView() {
		// 设置延迟时间，重载新的广告
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		int WIDTH = (int) (320 * DENSITY + 0.5f);
		int HEIGHT = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();

	}

	/**
	 * showDialog builds each id here only once and reuses that dialog afterwards, so the dialog
	 * fields stay set once first shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// Cancelable so the user can back out of a slow load; onPostExecute only dismisses the
			// dialog if it is still showing.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
					startActivity(it);
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Runs on the Timer thread every minute. Once the app's private file list reaches 60 entries,
	 * every file not starting with "cate_" is deleted. With 59 files nothing is removed. Both
	 * status branches delete in the same way, and a status outside 1..5 deletes nothing.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String path : files) {
						if (path.startsWith("cate_")) {
							continue;
						} else {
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
	 * Stays false until an exit is confirmed, either in the exit dialog or the no-network dialog.
	 * finish() checks it to decide between closing and asking.
	 */
	private boolean isflinish = false;

	/**
	 * Reads the settings JSON to fill the recommended-app and share texts. It may then wait and
	 * check whether the recommended package is installed. The result code tells onPostExecute
	 * whether to broadcast an install prompt.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The first request's response is not used; only the settings response is parsed.
			HttpUtils.requestXML("http://status.example/status.php");
			String json = HttpUtils.requestXML("http://settings.example/setting");
			String locale = Locale.getDefault().getLanguage();
			try {
				if (json != null && json.length() > 0) {
					JSONObject jsonObj = new JSONObject(json);
					app.setRecommend_app(jsonObj.getString("recommend_app"));
					app.setRecommend_app_version(jsonObj.getString("recommend_app_version"));
					app.setRecommend_app_icon(jsonObj.getString("recommend_app_icon"));
					JSONObject recommend_app_titles = jsonObj.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = jsonObj.getJSONObject("recommend_app_description");
					// Titles and descriptions use the "cn" entry only when the language code
					// equals "zh"; every other language gets "en".
					if (locale.equals("zh")) {
						app.setRecommend_app_title(recommend_app_titles.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_titles.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
					}

					app.setShare_app(jsonObj.getString("share_app"));
					JSONObject share_app_descriptions = jsonObj.getJSONObject("share_app_description");
					JSONObject share_app_titles = jsonObj.getJSONObject("share_app_title");
					if (locale.equals("zh")) {
						app.setShare_app_description(share_app_descriptions.getString("cn"));
						app.setShare_app_title(share_app_titles.getString("cn"));
					} else {
						app.setShare_app_description(share_app_descriptions.getString("en"));
						app.setShare_app_title(share_app_titles.getString("en"));
					}

					JSONObject share_picture_titles = jsonObj.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = jsonObj.getJSONObject("share_picture_description");
					if (locale.equals("zh")) {
						app.setShare_picture_description(share_picture_descriptions.getString("cn"));
						app.setShare_picture_title(share_picture_titles.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_descriptions.getString("en"));
						app.setShare_picture_title(share_picture_titles.getString("en"));
					}

					// The delay is in seconds, so a value of 30 sleeps 30000 ms on the task's
					// thread. Zero ends the task with NO_ALERT and no icon download.
					long sleep_time = jsonObj.getLong("recomment_alert_time");
					if (sleep_time == 0) {
						return NO_ALERT;
					} else {
						// cache image to disk for broadcast show correctly
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true);
						if (bitmap == null) {
							return NET_ERROR;
						}
						try {
							// sleep for a while on recommend alert show
							Thread.sleep(1000 * sleep_time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// Throws NameNotFoundException when the package is absent, which becomes
						// NEED_INSTALL. When the package is found the task returns 6, which no
						// case in onPostExecute handles, so nothing is sent.
						getPackageManager().getPackageInfo(app.getRecommend_app(), 0);

						return 6;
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

		/**
		 * NEED_UPDATE and NEED_INSTALL broadcast the recommended app's name, version, icon, title
		 * and description under ALERT_MESSAGE_ACTION. The other codes are only logged.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Intent it;
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
				it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it); // 发送广播
				break;
			case NEED_INSTALL:
				it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it); // 发送广播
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
}
