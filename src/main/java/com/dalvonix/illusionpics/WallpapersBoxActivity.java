/*
 * Shows wallpapers as pages of four thumbnails, with a category browser on the other side of a
 * ViewFlipper, and loads everything in the background. changeAppStatus picks the source: server
 * lists for the launcher, search and category statuses, or the local favorite and history lists.
 * LoadPageCountTask then sets pageCount and calls onChangeBegin. onChangeBegin paints from the
 * caches or posts messages to handler and imageHandler, which start LoadImageListThread and
 * LoadImageThread on app.tpe. Their results come back as messages and reach onShowImage on the
 * main thread. The fields currPage, pageCount and runThreads are shared by all these paths, and
 * every async result is checked against currPage before it is shown.
 */
package com.dalvonix.illusionpics;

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
import com.dalvonix.illusionpics.data.DalvonixCategory;
import com.dalvonix.illusionpics.data.WallpaperBean;
import com.dalvonix.illusionpics.util.AWLog;
import com.dalvonix.illusionpics.util.DalvonixTools;
import com.dalvonix.illusionpics.util.HttpUtils;
import com.dalvonix.illusionpics.util.StringUtil;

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
 * Acts as its own click listener and gesture listener: initView registers it on the buttons, and
 * initMainView passes it to the GestureDetector that both page containers feed.
 */
public class WallpapersBoxActivity extends Activity implements
		OnClickListener, OnGestureListener {

	/**
	 * Built once by onCreateDialog(ALERT_LOAD_DATA) and dismissed by
	 * LoadPageCountTask.onPostExecute when a server page count has been fetched.
	 */
	public ProgressDialog loadDataDialog;
	/**
	 * Set by onCreateDialog(NO_DATA); the HIDE_DIALOG message dismisses it two seconds after it is
	 * shown in the launcher and category statuses.
	 */
	public AlertDialog nodataDialog;

	private DalvonixApp app;
	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Read by changeAppStatus, which refuses the search status while this box is empty.
	 */
	public static EditText searchtext;
	private TextView latestbutton, popularbutton, randombutton;
	private ProgressBar loading;
	private LinearLayout menus;
	/**
	 * One spinner per thumbnail slot, indexed 0 to 3 like the ImageViews in imageViewMap;
	 * IMAGE_LOADING shows one and onShowImage hides it once a bitmap lands in that slot.
	 */
	private ArrayList<ProgressBar> processs;
	private ImageView showmenu;
	private TextView pageText;
	private RelativeLayout searchview;
	private ImageButton searchbutton;

	/**
	 * Total pages for the current source, written by LoadPageCountTask on its worker thread; 0
	 * means nothing was found, and it bounds flings, prefetches and the page picker.
	 */
	public int pageCount;
	/**
	 * One-based page on screen; every async path compares its own page with this value and drops
	 * or recycles results for pages the user has left.
	 */
	public int currPage;

	/**
	 * Labels for the page-picker dialog, rebuilt with each page count; item index i stands for
	 * page i + 1.
	 */
	private String[] pagenum;
	/**
	 * URLs currently being fetched by any worker, shared between threads; a URL is added before
	 * its fetch and removed after it.
	 */
	private Vector<String> runThreads = new Vector<String>();

	/**
	 * The two page containers that flings swap between; whichever is VISIBLE receives images,
	 * looked up through imageViewMap under "view1" or "view2".
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;
	/**
	 * Direction of the last fling, true for forward; willLoadMore uses it to prefetch the page
	 * ahead of the user first.
	 */
	private boolean isNext;
	/**
	 * Maps "view1" and "view2" to the four ImageViews of each container, filled by initMainView in
	 * slot order 0 to 3.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	public GestureDetector mGestureDetector;
	public Animation right_in;
	public Animation left_out;
	public Animation fade_in;
	public Animation fade_out;
	public Animation in_left;
	public Animation out_right;

	/**
	 * Dialog ids for showDialog and onCreateDialog; they share one id space with ALERT_LOAD_DATA
	 * (1) and UPLOAD_DIALOG (7), so each value must stay distinct.
	 */
	public static final int NO_DATA = 2;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	public static final int FLINISH_APP = 3;
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;

	public static final int ALERT_LOAD_DATA = 1;

	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Sort-order tags handed to app.setUrlType; the latest, popular and random buttons choose one
	 * before reloading.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Steps run in a fixed order. The window flags come before setContentView, views are looked up
	 * before animations and the image grid are wired, and all of that happens before
	 * changeAppStatus starts the background tasks. Those tasks later call onShowImage, which needs
	 * imageViewMap and the spinners.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((DalvonixApp) getApplication());
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		initView();

		initAdView();

		initAnimation();

		initMainView();

		// Starts in the launcher status, which checks the network and begins all the loading.
		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);

	}

	/**
	 * Switches the image source and reloads it from page 1. Re-choosing the current status still
	 * runs the switch, so pressing the same source again reloads it.
	 */
	private void changeAppStatus(int status) {

		// An empty search is refused here before the stored status changes, so the previous source
		// stays active.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:// Latest,Popular,Random
			// The launcher always resets to the default URL with the latest order and goes through
			// startJob, which also checks the network and starts the category and settings tasks.
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:

			// An empty search only shows a toast and loads nothing; it is turned away above, before
			// the status changes.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				InputMethodManager imm = (InputMethodManager) this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);

				// The value 3 matches none of the sort-button ids, so buttonCheck falls to its
				// default branch and shows all three buttons unselected.
				buttonCheck(3);

				currPage = 1;
				// LoadPageCountTask counts the pages for the new status and, on success, shows
				// page 1 through onChangeBegin.
				new LoadPageCountTask().execute(0);

			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(3);

			currPage = 1;
			new LoadPageCountTask().execute(0);

			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(3);

			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		// The category URL and sort type were already set by the caller (a category click or a
		// sort button), so only the count has to be reloaded.
		case DalvonixApp.APP_STATUS_CATEGORY:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}

	}

	/**
	 * Called on the main thread for an IMAGE_LOADING message: it shows the slot's spinner and
	 * blanks the slot to a grey background until its bitmap arrives.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * Without an active network, the dialog's button sets isflinish before calling finish, so the
	 * app closes without the exit confirmation.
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
										int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// Both the first delay and the period are 1 * 60 * 1000 = 60000 ms, so the cache check
			// first runs one minute after start and then every minute.
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000); // xx分后开始执行，并且每隔xx时间执行一次

			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute() runs tasks one at a time; InitAppTask may sleep
			// for many seconds, so it goes to the thread pool to keep it from holding up later
			// tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}

		}
	}

	/*
	 * 显示广告条
	 */
	public void initAdView() {
		// The ad configuration is refetched after 1000 * 60 * 5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
        AdWhirlTargeting.setTestMode(false);
        AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

        /**
         * Calculate the ad size.
         */
        float DENSITY = getResources().getDisplayMetrics().density;
        int sizeMultiple = 320;
        int adWidth = (int) (sizeMultiple * DENSITY + 0.5f);
        int adHeight = (int) (52 * DENSITY + 0.5f);

        /**
         * Create the layout for the ad to be presented in.
         */
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
        /**
         * Align the ad to the bottom of screen.
         */
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        /**
         * Align the ad to the center of screen.
         */
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        /**
         * Add the ad to the content view.
         */
        RelativeLayout rl = ((RelativeLayout)findViewById(R.id.wallpaperbox));
        // The banner is added last to the root RelativeLayout, so it is drawn over the content at
        // the bottom centre.
        rl.addView(adWhirlLayout, adWhirlLayoutParams);
        rl.invalidate(); 
	}

	/**
	 * Single timer for the cache monitor; onDestroy cancels it, which stops the periodic task.
	 */
	Timer timer = new Timer();

	
	/**
	 * 删除文件
	 *
	 */
	class CacheFileMonitorTimer extends TimerTask {
		/**
		 * Runs on the Timer's own thread. When 60 or more private files exist, it deletes each
		 * file whose name does not start with "cate_" in any of the five statuses, so only files
		 * with that prefix survive a sweep.
		 */
		public void run() {
			String files[] = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String file : files) {
						if (!file.startsWith("cate_")) {
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								deleteFile(file);
								break;
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:
								deleteFile(file);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Cancels the timer so the cache sweep does not keep running after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Schedules prefetches of both neighbours of page, the one in the direction of travel first.
	 * For example, on page 3 after a forward fling, page 4 is requested after 2000 ms and page 2
	 * after 3000 ms. The LOAD_MORE handler drops page 0, pages past pageCount, and pages no longer
	 * within one of currPage.
	 */
	private void willLoadMore(int page) {

		int time1 = 0;
		int time2 = 0;

		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		Message msg = handler.obtainMessage();
		msg.what = DalvonixApp.LOAD_MORE;
		msg.arg1 = page + 1;
		handler.sendMessageDelayed(msg, time1);

		msg = handler.obtainMessage();
		msg.what = DalvonixApp.LOAD_MORE;
		msg.arg1 = page - 1;
		handler.sendMessageDelayed(msg, time2);

	}

	/**
	 * Gate read by finish(): false makes finish show the exit confirmation, true lets it close the
	 * database and really finish.
	 */
	private boolean isflinish = false;

	/**
	 * Created with the activity on the main thread, so every message here runs on the UI thread.
	 * The worker Runnables post to it to touch views.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.SHOW_PROCESS:// 显示加载状态
				loading.setVisibility(View.VISIBLE);
				break;
			case DalvonixApp.HIDE_PROCESS:// 隐藏加载状态
				loading.setVisibility(View.GONE);
				break;
			case DalvonixApp.NO_DATA:
				// With no data, the page counters are reset to 1, and all four slots are blanked
				// without the grey background, since the page equals currPage.
				for (int i = 0; i < 4; i++) {
					currPage = 1;
					pageCount = 1;
					onShowImage(WallpapersBoxActivity.this.currPage, i, false,
							null);

				}
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
					showDialog(NO_DATA);
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					showDialog(NO_SEARCH_DATA);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.APP_STATUS_CATEGORY:
					showDialog(NO_DATA);
					break;
				}

				// The no-data dialog is taken down automatically after 2000 ms by the HIDE_DIALOG
				// branch below.
				Message msgMessage = handler.obtainMessage();
				msgMessage.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msgMessage, 2000);
				break;
			// Dismisses the dialog for the current status. Search returns focus to the search box;
			// every other status flips the ViewFlipper to the category view so the user can pick
			// something else.
			case DalvonixApp.HIDE_DIALOG:
				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext(); // 显示分类视图
					}
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					if (noSearchDataDialog != null) {
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					if (noFavoriteDialog != null) {
						noFavoriteDialog.dismiss();
						viewFlipper.showNext(); // 显示分类视图
					}
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					if (noHistoryDialog != null) {
						noHistoryDialog.dismiss();
						viewFlipper.showNext(); // 显示分类视图
					}
					break;
				case DalvonixApp.APP_STATUS_CATEGORY:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext(); // 显示分类视图
					}
					break;
				}
				break;
			case DalvonixApp.IMAGE_LOADING:
				showImageProcess(msg.arg1);
				break;
			case DalvonixApp.LOAD_MORE:
				// Delayed prefetch requests are checked against the range 1..pageCount and against
				// the page the user is on when they arrive. Pages outside this range, or already
				// cached, are not fetched, nor are server lists in the local statuses 3 and 4.
				if (msg.arg1 > 0 && msg.arg1 <= pageCount) {
					if (Math.abs(msg.arg1 - currPage) <= 1) {// 当差值超过1时,预加载无意义
						if (app.getStatus() != DalvonixApp.APP_STATUS_FAVORITE && app.getStatus() != DalvonixApp.APP_STATUS_HISTORY && app.getCacheData(msg.arg1) == null) {
							app.tpe.execute(new LoadImageListThread(
									msg.arg1));
						}
					}
				}

				break;
			// Unlike LOAD_MORE, this does not check the cache or status; readCacheForServer posts
			// it only after a cache miss for that page.
			case DalvonixApp.WILL_LOAD_LIST:
				if (msg.arg1 > 0 && msg.arg1 <= pageCount) {
					if (Math.abs(msg.arg1 - currPage) <= 1) {// 当差值超过1时,预加载无意义
						AWLog.i("Load list:" + msg.arg1);
						app.tpe.execute(new LoadImageListThread(msg.arg1));
					}
				}
				break;
			}
		}

	};

	/**
	 * Main-thread handler for per-thumbnail work: it starts delayed downloads and applies finished
	 * bitmaps to the grid.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			// The 500 ms delay lets the user page on; by then the page may be more than one away,
			// and the download is skipped.
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				if (msg.arg1 > 0 && msg.arg1 <= pageCount) {
					if (Math.abs(msg.arg1 - currPage) <= 1) {// 当差值超过1时,预加载无意义
						app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
					}
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				// A null bitmap is drawn with the grey placeholder background (discolor true); a
				// real bitmap clears the background.
				Bitmap getBitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, (getBitmap != null ? false
						: true), getBitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 显示图片
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		// 防止瞬间翻阅时
		if (page != currPage) {
			// A bitmap for a page the user has already left will never be drawn, so its memory is
			// freed at once.
			if (bitmap != null) {
				bitmap.recycle();
			}
		} else {
			ArrayList<ImageView> views = null;
			// Images always go to the container that is visible now, so a fling must set
			// visibility before new images are requested.
			if (view1.getVisibility() == View.VISIBLE) {
				views = imageViewMap.get("view1");
			} else {
				views = imageViewMap.get("view2");
			}
			if (views != null) {
				ImageView imageview = views.get(position);
				// Passing null clears the slot, which is how empty and pending slots are blanked.
				imageview.setImageBitmap(bitmap);
				if (discolor) {
					imageview.setBackgroundResource(R.drawable.imageback);
				} else {
					imageview.setBackgroundDrawable(null);
				}

			}

			// Spinners are hidden only when a real bitmap arrives; a null bitmap leaves the slot's
			// spinner as it was.
			if (bitmap != null && page == currPage)// 防止瞬间翻阅时
			{
				processs.get(position).setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Adds six items in display order: info, more apps, search, upload, share and settings.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_INFO, 0, getText(R.string.info))// 关于
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');

		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');

		menu.add(0, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');

		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))// 上传
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');

		menu.add(0, MENU_SHARE, 0, getText(R.string.share))// 分享
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');

		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');

		return true;
	}

	/**
	 * Returns true for handled items; upload and unknown items also pass through super, whose
	 * result is returned.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean bReturn = true;

		Intent it = null;
		switch (item.getItemId()) {
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			it = new Intent(Intent.ACTION_VIEW, uri);
			// If no installed app handles the store link, the exception is only logged and the
			// menu stays usable.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_INFO:
			Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_SEARCH:
			// Reveals the search bar and hides the page label, menu icon and sort menu so they do
			// not overlap it.
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE)
				pageText.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (menus.getVisibility() == View.VISIBLE)
				menus.setVisibility(View.GONE);
			break;
		case MENU_PREFERENCES:
			it = new Intent(WallpapersBoxActivity.this, SettingActivity.class);
			startActivity(it);

			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			bReturn = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// Sharing does nothing until InitAppTask has loaded a share title from the remote
			// settings.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				intent.setType("text/plain");
				startActivity(intent);
			}
			break;
		default:
			bReturn = super.onOptionsItemSelected(item);
			break;
		}

		return bReturn;
	}

	/**
	 * Loads the page-turn and fade animations and attaches listeners that hand the sort menu, the
	 * menu icon and the page label back and forth as pages turn.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);

		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Fading the menu in hides the icon and page label at the start and makes the menu visible
		// at the end.
		fade_in.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
			}

		});

		// After fading out, the menu is hidden and the icon and page label come back.
		fade_out.setAnimationListener(new AnimationListener() {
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

		right_in.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			// At the start of a forward page turn: on page 1 with the menu hidden it fades the
			// menu in; if the menu is visible it fades it out; otherwise it makes sure the icon
			// and label show. Any open search bar is closed.
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
				else if (showmenu.getVisibility() == View.GONE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}

		});

		in_left.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			// Same handling for a backward page turn, without the branch that restores the icon
			// and label.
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
	 * One handler for every clickable view that initView registers, told apart by view id.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			// The tags and menu buttons both flip the ViewFlipper to its other child, from the
			// image grid to the category list or back.
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each sort button highlights itself, stores its order, and reloads under the category
			// status with whichever URL is current.
			buttonCheck(v.getId());
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(v.getId());
			app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(v.getId());
			app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.searchbutton:
			changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		case R.id.pageText:
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.page_num).setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The dialog item index is zero-based: picking the third entry (which
							// = 2) sets currPage to 3. The visible container is repainted without
							// a slide animation.
							WallpapersBoxActivity.this.currPage = which + 1;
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
	 * Shows currPage from the right source: server statuses go through the page cache, local ones
	 * through the local photo list. It then updates the label, for example "3/10", and schedules
	 * neighbour prefetches.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			readCacheForServer(currPage);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			readCacheForLocal(currPage);
			break;
		}
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Fills the four slots from the local favorite or history list for page. A thumbnail found on
	 * disk is shown at once; a missing one is shown grey and requested 500 ms later through
	 * imageHandler. Slots past the list's end are blanked.
	 */
	private void readCacheForLocal(int page) {
		Bitmap bitmap = null;
		List<String> urls = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < urls.size()) {
				bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this,
						StringUtil.reDoUrl(urls.get(i), "s240"), false);
				onShowImage(page, i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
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
	 * Fills the four slots from the cached server list for page, or, on a miss, blanks them and
	 * asks the handler to fetch the list 500 ms later.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> list = app.getCacheData(page);
		if (list == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message message = handler.obtainMessage();
			message.what = DalvonixApp.WILL_LOAD_LIST;
			message.arg1 = page;
			handler.sendMessageDelayed(message, 500);

		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			Bitmap bitmap = null;
			for (int i = 0; i < 4; i++) {
				if (i < list.size()) {
					bitmap = DalvonixTools.readImage(
							WallpapersBoxActivity.this,
							list.get(i).thumbnail, false);
					// discolor is true exactly when the thumbnail was not on disk, so a pending
					// slot shows the grey placeholder.
					onShowImage(page, i, (bitmap == null), bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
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
	 * Highlights the sort button whose id is given: white text on the selected background, black
	 * text on the others. Any other id unselects all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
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
	 * Returning true on the first touch makes the touch listeners report the gesture as handled,
	 * so the later events that form a fling or tap keep arriving.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Opens the tapped thumbnail in PhotoActivity. get4Position turns the tap coordinates into a
	 * slot, and the tap is ignored when no list is loaded for the page or the slot is past its
	 * end. It always returns false.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// For server statuses the page's list must be in the shared cache under
			// app.currURL(currPage) and not be empty.
			if ((!DalvonixApp.cache.containsKey(app.currURL(currPage)))
					|| (DalvonixApp.cache.get(app.currURL(currPage)) == null || DalvonixApp.cache
							.get(app.currURL(currPage)).size() <= 0)) {
				return false;
			} else {
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= DalvonixApp.cache.get(app.currURL(currPage))
						.size()) {
					return false;
				}
			}
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> list = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= list.size()) {
				return false;
			}
			break;
		}

		// position stays -1 for any status not listed above, so nothing opens.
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

	/**
	 * Turns horizontal flings into page turns. Too much vertical drift cancels the gesture; a fast
	 * leftward swipe longer than SWIPE_MIN_DISTANCE goes to the next page, a rightward one to the
	 * previous page.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");// 垂直晃动过大就属于误操作
		if ((Math.abs(e1.getY() - e2.getY()) > DalvonixApp.SWIPE_MAX_OFF_PATH)) {
			return false;
		}
		// / 向左滑动 next page / 向右滑动 last page
		if (((e1.getX() - e2.getX()) > DalvonixApp.SWIPE_MIN_DISTANCE)
				&& (Math.abs(velocityX) > DalvonixApp.SWIPE_THRESHOLD_VELOCITY/* 水平速度较快 */)) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				currPage++;
				// Visibility is swapped before onChangeBegin because onShowImage writes into
				// whichever container is visible; the animations start afterwards.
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
		} else if (((e2.getX() - e1.getX()) > DalvonixApp.SWIPE_MIN_DISTANCE)
				&& (Math.abs(velocityX) > DalvonixApp.SWIPE_THRESHOLD_VELOCITY/* 水平速度较快 */)) {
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
	 * Short toast helper used for the empty-search warning.
	 */
	public void tolMessage(String s) {
		Toast.makeText(WallpapersBoxActivity.this, s, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Gathers each container's four ImageViews in slot order into imageViewMap and routes both
	 * containers' touches to one shared GestureDetector.
	 */
	private void initMainView() {
		int imgs1[] = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3, };

		ArrayList<ImageView> imageList1 = new ArrayList<ImageView>();
		int i = 0;
		for (i = 0; i < imgs1.length; i++) {
			ImageView Image = (ImageView) this.findViewById(imgs1[i]);
			imageList1.add(Image);
		}
		int imgs2[] = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3, };
		ArrayList<ImageView> imageList2 = new ArrayList<ImageView>();
		for (i = 0; i < imgs2.length; i++) {
			ImageView Image = (ImageView) this.findViewById(imgs2[i]);
			imageList2.add(Image);
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageList1);
		imageViewMap.put("view2", imageList2);
		view1 = (RelativeLayout) this.findViewById(R.id.view1);
		view2 = (RelativeLayout) this.findViewById(R.id.view2);
		// The activity itself is the gesture listener, so onFling and onSingleTapUp above receive
		// these gestures.
		mGestureDetector = new GestureDetector(this);

		view1.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		view2.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * Looks up the views, registers this activity as their click listener, and wires the category
	 * list and gallery. onCreate runs it first because later steps use these fields.
	 */
	private void initView() {
		menus = (LinearLayout) this.findViewById(R.id.menus);
		this.findViewById(R.id.tags).setOnClickListener(this);
		this.findViewById(R.id.menubutton).setOnClickListener(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		popularbutton = (TextView) this.findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton = (TextView) this.findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton = (TextView) this.findViewById(R.id.random);
		randombutton.setOnClickListener(this);

		searchbutton = (ImageButton) this.findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		loading = (ProgressBar) this.findViewById(R.id.loading);
		int processid[] = { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			ProgressBar progressbar = (ProgressBar) this
					.findViewById(processid[i]);
			processs.add(progressbar);
		}
		showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);

		pageText = (TextView) this.findViewById(R.id.pageText);
		pageText.setOnClickListener(this);

		searchtext = (EditText) this.findViewById(R.id.searchtext);
		searchview = (RelativeLayout) this.findViewById(R.id.searchview);

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// A category click flips back to the image grid, then opens favorites or history by title,
		// or loads the category's source URL in latest order.
		catelist.setOnChildClickListener(new OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}
				return false;
			}

		});
		categallery = (Gallery) this.findViewById(R.id.categallery);
		// The gallery and the expandable list both index app.categoryTag, so selecting gallery
		// item n jumps the list to group n.
		categallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}

		});
	}

	// Back leaves through finish() and its confirmation; Android 12 and later would otherwise move
	// the launcher's task to the back without calling finish().
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * The first call only shows the exit confirmation; its OK button sets isflinish and calls
	 * finish again, which closes the database helper and finishes.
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
	 * Computes pageCount for the current status on a worker thread, builds the page-picker labels,
	 * and then has onChangeBegin show the page or reports no data.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Progress code that tells onProgressUpdate to show the page.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Local favorite and history counts come from the database, so they get no loading
			// dialog.
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				break;

			default:
				showDialog(ALERT_LOAD_DATA);
				break;

			}
		}

		// 返回总数据
		@Override
		protected Boolean doInBackground(Integer... params) {

			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// The page count is cached per base URL, app.currURL(0), and only positive counts
				// are stored, so a failed or empty count is fetched again next time.
				String url = app.currURL(0);

				if (DalvonixApp.pageCache.containsKey(url))
					pageCount = DalvonixApp.pageCache.get(url);
				else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages: with a page size of 4, nine photos give (9 - 1) /
					// 4 + 1 = 3 pages, and eight give 7 / 4 + 1 = 2.
					pageCount = (localTemp.size() - 1) / DalvonixApp.VIEW_PAGE_SIZE + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}

				break;
			}
			// publishProgress moves onChangeBegin onto the main thread; with no pages, the handler
			// resets the grid and shows the no-data dialog instead.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(CHANGE_VIEW);
			} else {
				handler.sendEmptyMessage(DalvonixApp.NO_DATA);
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the main thread, where views may be touched.
			if (values[0] == CHANGE_VIEW) {
				onChangeBegin();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			switch (app.getStatus()) {
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				break;

			default:
				// Only the server statuses showed the loading dialog in onPreExecute, so only they
				// dismiss it.
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;

			}
		}
	}

	/**
	 * Worker that fetches one page's wallpaper list into DalvonixApp.cache, keyed by the page URL.
	 * For the page on screen it also shows the spinner and starts the thumbnails.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// The page may have gone stale while this task waited in the executor queue.
			if (Math.abs(page - currPage) <= 1) {// 当差值超过1时,预加载无意义
				if (page == currPage) {
					// 显示加载图标
					handler.sendEmptyMessage(DalvonixApp.SHOW_PROCESS);
				}
				String url = app.currURL(page);
				// runThreads keeps two workers from fetching the same URL at the same moment. The
				// URL is removed from it once the fetch has finished.
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					ArrayList<WallpaperBean> result = DataCenter
							.GetImageList(url);
					// On an empty or failed fetch the URL is released so a later request can
					// retry, and the spinner is hidden if the page is still showing.
					if (!(result != null && result.size() > 0)) {
						runThreads.remove(url);
						if (page == currPage) {
							// 关闭加载图标
							handler.sendEmptyMessage(DalvonixApp.HIDE_PROCESS);
						}
					}
					if (result != null && result.size() > 0) {
						DalvonixApp.cache.put(url, result);
						runThreads.remove(url);
						// The difference must be 0 here, so thumbnails are started only for the
						// page on screen; a prefetched neighbour just fills the list cache.
						if (Math.abs(page - currPage) < 1) {// 当差值超过1时,预加载无意义
							// 关闭加载图标
							handler.sendEmptyMessage(DalvonixApp.HIDE_PROCESS);
							for (int i = 0; i < result.size(); i++) {
								WallpaperBean bean = result.get(i);
								Bitmap bitmap = DalvonixTools
										.readImage(WallpapersBoxActivity.this,
												bean.thumbnail, false);
								// Thumbnails missing on disk are downloaded by separate workers;
								// ones on disk go straight to imageHandler.
								if (bitmap == null) {
									app.tpe.execute(new LoadImageThread(page, i));
								} else {
									Message msg = imageHandler.obtainMessage();
									msg.arg1 = page;
									msg.arg2 = i;
									msg.obj = bitmap;
									msg.what = DalvonixApp.SHOW_IMAGE;
									msg.sendToTarget();
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Worker that fetches one thumbnail, for one slot of one page, and posts it to imageHandler if
	 * that page is still on screen.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			if (Math.abs(page - currPage) <= 1) {// 当差值超过1时,预加载无意义
				// The spinner for this slot is shown only when the page is the one displayed.
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = DalvonixApp.IMAGE_LOADING;
					msg.arg1 = position;
					msg.sendToTarget();
				}
				String url = "";

				switch (app.getStatus()) {
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY: {
					ArrayList<WallpaperBean> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
				}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY: {
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size()) {
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					}
				}
					break;
				}
				// Skips slots with no URL, which happens when the page list is not cached or the
				// position is past the list. It also skips URLs already being fetched by
				// another worker.
				if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
					runThreads.add(url);
					// The URL stays in runThreads for the whole cacheImage call, so a second
					// request for the same thumbnail in that time is skipped.
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url, false, false);
					runThreads.remove(url);
					if (bitmap != null) {
						// A bitmap that arrives after the user has paged away is recycled here
						// instead of being posted.
						if (page == currPage) {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = position;
							msg.obj = bitmap;
							msg.what = DalvonixApp.SHOW_IMAGE;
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
	 * Filled by onCreateDialog and read by HIDE_DIALOG; they stay null until their dialog has been
	 * shown once.
	 */
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;

	/**
	 * Managed dialogs are built once per id and then reused by the activity, so each field below
	 * is set on the first showDialog for its id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			return loadDataDialog;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			return nodataDialog;
		case FLINISH_APP:

			// Exit confirmation: OK sets isflinish and calls finish again; Cancel just closes the
			// dialog.
			return new AlertDialog.Builder(this)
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

		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data).create();
			return noSearchDataDialog;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			return noFavoriteDialog;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data).create();
			return noHistoryDialog;

		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Intent it = new Intent(
											WallpapersBoxActivity.this,
											UploadActivity.class);
									// The upload screen opens only after the user accepts the
									// dialog's message.
									startActivity(it);

								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

		}
		// Unknown ids produce no dialog.
		return null;
	}

	/**
	 * Backs the expandable category list with two parallel lists: app.categoryTag gives the group
	 * titles, and app.categoryChild holds the children at the same index. LoadCategorysTask builds
	 * both.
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
			// Picks rounded corners by position: a lone child gets all four, the first gets the
			// top ones, the last gets the bottom ones, and middle children get none.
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
			// Favorites and History use platform icons; the other categories show their cover
			// bitmap, which LoadCategorysTask fills in as covers download.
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
	 * Backs the horizontal category gallery with the same tag list, one item per group.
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
	 * Fetches the category list, fills app.categoryTag and app.categoryChild, and shows them. It
	 * then downloads each cover in turn and refreshes the list after every cover that loads.
	 */
	class LoadCategorysTask extends
			AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas = (HashMap<String, Object>) DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					// Children are added in tag order, so index i of categoryChild belongs to
					// categoryTag index i.
					app.categoryChild.add(data.get(tag));
				}

				// The lists are shown before any cover is fetched, so categories appear with empty
				// icons at first.
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if (!"Favorites".equals(ac.getTitle())
								&& !"History".equals(ac.getTitle())) {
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
				// The gallery is used only when there are more than two tags; with two or fewer it
				// is hidden.
				if (app.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
				// Every group starts expanded.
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
	 * Reads the remote settings JSON and stores the recommended-app, share-app and share-picture
	 * texts on app. The texts come in the device language's variant. It may then wait and check
	 * whether the recommended package is installed, and onPostExecute broadcasts a recommendation
	 * when it is not.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {

			HttpUtils
					.requestXML("http://status.example/status.php");

			String result = HttpUtils
					.requestXML("http://wallpapers.example/setting");
			// Only the language code is compared, so any Chinese locale gets the "cn" texts.
			String locale = Locale.getDefault().getLanguage();
			try {
				if (result != null && result.length() > 0) {
					JSONObject object = new JSONObject(result);

					// Each getString or getJSONObject throws JSONException when the key is
					// missing, which ends the task with NET_ERROR.
					app.setRecommend_app(object.getString("recommend_app"));
					app.setRecommend_app_version(object
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(object
							.getString("recommend_app_icon"));

					JSONObject recommend_app_titles = object
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = object
							.getJSONObject("recommend_app_description");
					// A language of "zh" takes the "cn" entries; every other language takes the
					// "en" ones.
					if (locale.equals("zh")) {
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

					app.setShare_app(object.getString("share_app"));
					JSONObject share_app_descriptions = object
							.getJSONObject("share_app_description");
					JSONObject share_app_titles = object
							.getJSONObject("share_app_title");

					if (locale.equals("zh")) {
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

					/*
					 * 获取share_picture
					 */
					JSONObject share_picture_titles = object
							.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = object
							.getJSONObject("share_picture_description");

					if (locale.equals("zh")) {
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

					
					/*
					 * 判断是否应该启动广播
					 */
					long t = object.getLong("recomment_alert_time");
					// A recomment_alert_time of 0 turns the recommendation off.
					if (t == 0) {
						return NO_ALERT;
					}

					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this,
							app.getRecommend_app_icon(), false, true);
					// The recommended app's icon must be downloaded before anything else happens;
					// if it cannot be fetched, nothing is broadcast.
					if (bitmap == null) {
						return NET_ERROR;
					} else {
						try {
							// t is multiplied by 1000 to get milliseconds, so a value of 30 waits
							// 30000 ms on the pool thread before the install check.
							Thread.sleep(1000 * t);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// getPackageInfo throws NameNotFoundException when the package is not
						// installed, and that is what yields NEED_INSTALL.
						getPackageManager().getPackageInfo(
								app.getRecommend_app(), 0);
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

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread. NEED_INSTALL and NEED_UPDATE send the same broadcast with
			// the recommended app's name, version, icon, title and description; the other codes
			// are only logged.
			switch (result) {
			case NEED_INSTALL: {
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
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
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
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;

			}
		}

	}

	/**
	 * Broadcast action that onPostExecute sends for a recommendation.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.illusionpics.alert";

}
