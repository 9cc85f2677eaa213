/*
 * Runs the main wallpaper browser: a grid of four thumbnails per page, paged by horizontal flings
 * between two alternating layouts, fed either from server page lists or from favorites and history
 * stored in the app database. The status kept in DalvonixApp picks the source; changeAppStatus
 * sets it, LoadPageCountTask then works out pageCount in the background and calls onChangeBegin,
 * which fills the grid from cache and queues fetches. Fetches run on app.tpe as
 * LoadImageListThread and LoadImageThread, which report back through handler and imageHandler so
 * view changes are made on the main thread. currPage and pageCount are shared by every task, and
 * work for pages more than one away from currPage is dropped. A ViewFlipper switches between the
 * grid and a category list built by LoadCategorysTask, while two timers trim cached files and
 * upload operation logs.
 */
package com.dalvonix.celebrityhzwallpapers;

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
import com.dalvonix.celebrityhzwallpapers.adapter.MyAdapter;
import com.dalvonix.celebrityhzwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.celebrityhzwallpapers.data.DalvonixCategory;
import com.dalvonix.celebrityhzwallpapers.data.DalvonixOperateLog;
import com.dalvonix.celebrityhzwallpapers.data.DalvonixProp;
import com.dalvonix.celebrityhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.celebrityhzwallpapers.data.DataCenter;
import com.dalvonix.celebrityhzwallpapers.util.AWLog;
import com.dalvonix.celebrityhzwallpapers.util.DalvonixTools;
import com.dalvonix.celebrityhzwallpapers.util.HttpUtils;
import com.dalvonix.celebrityhzwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements
		AdWhirlLayout.AdWhirlInterface, View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Suffixes handed to app.setUrlType for the latest, popular and random tabs; the tab buttons
	 * and category picks set one before switching status.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Broadcast action InitAppTask sends when the recommended app is not installed; the extras
	 * carry its package name, version, icon, title and description.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.celebrityhzwallpapers.alert";

	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Dialog ids for showDialog and onCreateDialog; with FLINISH_APP (3) and UPLOAD_DIALOG (7)
	 * they are all distinct, and they are a separate number space from the what codes of the two
	 * handlers.
	 */
	private static final int ALERT_LOAD_DATA = 1;
	private static final int NO_DATA = 2;
	private static final int NO_SEARCH_DATA = 4;
	private static final int NO_FAVORITE_DATA = 5;
	private static final int NO_HISTORY_DATA = 6;

	/**
	 * One-based page on screen, read by the background threads to decide whether their page is
	 * still worth loading.
	 */
	private int currPage;
	/**
	 * Number of pages for the current source, set by LoadPageCountTask; zero means the source is
	 * empty.
	 */
	private int pageCount;

	private ExpandableListView catelist;
	private Gallery categallery;

	/**
	 * The four thumbnail ImageViews of each page layout, keyed "view1" and "view2"; onShowImage
	 * picks the list of whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	private RelativeLayout view_search;
	private LinearLayout view_menus;
	private ViewFlipper viewFlipper;
	private ImageView btn_toggle_search;
	private TextView btn_popular;
	private TextView btn_latest;
	private TextView btn_random;
	private TextView btn_page;

	private ProgressBar press_load_category;

	/**
	 * Direction of the last page flip, true for forward; willLoadMore uses it to prefetch the page
	 * ahead first.
	 */
	private boolean isNext;
	public RelativeLayout view1;
	public RelativeLayout view2;

	private Animation out_right;
	private Animation in_left;
	private Animation right_in;
	private Animation left_out;
	private ProgressBar loading;
	public GestureDetector mGestureDetector;
	public ProgressDialog dialog_load_data;

	private static final int FLINISH_APP = 3;

	public EditText searchtext;

	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	private MyGalleryAdapter galleryAdapter;
	private MyAdapter myAdapter;

	/**
	 * Labels for the page-picker dialog, one per page, built in LoadPageCountTask.
	 */
	private String[] pagenum;
	private Context context;
	private DalvonixApp app;
	/**
	 * One progress bar per tile index, shared by both page layouts, so index i serves whichever
	 * layout is visible.
	 */
	private ArrayList<ProgressBar> processs;

	/**
	 * Set when the user confirms leaving or accepts the no-network dialog; until then finish()
	 * only asks for confirmation.
	 */
	private boolean isflinish = false;
	private static final int UPLOAD_DIALOG = 7;

	// 2: load a page list, 4/5: show/hide loading, 6: no data,
	// 7: close the no-data dialog, 8: show the progress of one image
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				loading.setVisibility(View.VISIBLE);
				break;
			case 5:
				loading.setVisibility(View.GONE);
				break;
			case 6:
				// The assignment inside the call sets both pageCount and currPage to 1, so the
				// four tiles of page 1 are blanked with no placeholder background.
				for (int i = 0; i < 4; i++) {
					onShowImage(pageCount = currPage = 1, i, false, null);
				}
				// Picks the empty-source message matching the status; each dialog is built once by
				// onCreateDialog, which also stores it in the field that case 7 dismisses.
				switch (app.getStatus()) {
				case DalvonixApp.MAIN:
					showDialog(NO_DATA);
					break;
				case DalvonixApp.MAIN_SEARCH:
					showDialog(NO_SEARCH_DATA);
					break;
				case DalvonixApp.MY_FAVORITE:
					showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.MY_HISORY:
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.MAIN_UNSEARCH:
					showDialog(NO_DATA);
					break;
				}
				// After two seconds case 7 closes the message again.
				Message n_msg = handler.obtainMessage();
				n_msg.what = 7;
				handler.sendMessageDelayed(n_msg, 2000);
				break;
			case 7:
				// Closes the empty-source message; for browsing, favorites and history it also
				// advances the ViewFlipper, while an empty search returns focus to the search box
				// so the user can retype.
				switch (app.getStatus()) {
				case DalvonixApp.MAIN:
				case DalvonixApp.MAIN_UNSEARCH:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.MAIN_SEARCH:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case DalvonixApp.MY_FAVORITE:
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.MY_HISORY:
					if (dialog_no_history_data != null) {
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				break;
			case 8:
				int num = msg.arg1;
				int posi = msg.arg2;
				showImageProcess(num, posi);
				break;
			// Prefetch request from willLoadMore or readCacheForServer. Pages below 1 or above
			// pageCount, pages more than one away from currPage (the user moved on during the
			// delay) and pages already cached are ignored. Example: currPage 3, pageCount 3 — a
			// request for 4 is dropped, one for 2 runs if page 2 is not cached.
			case 2:
				int page = msg.arg1;
				if (page > 0) {
					if (page <= pageCount) {
						int interval = Math.abs(page - currPage);
						if (interval <= 1
								&& app.getCacheData(page) == null) {
							app.tpe.execute(new LoadImageListThread(page));
						}
					}
				}
				break;
			}
		}
	};

	Timer timer = new Timer();
	// 1: load one thumbnail, 3: show a loaded thumbnail
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Retry of a single missing thumbnail, held to the same one-page window as list loads.
			case 1:
				int page = msg.arg1;
				int posi = msg.arg2;
				if (page > 0) {
					if (page <= pageCount) {
						int interval = Math.abs(page - currPage);
						if (interval <= 1) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
					}
				}
				break;
			case 3:
				// A null bitmap keeps the placeholder background; a real one clears it.
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true,
						(Bitmap) msg.obj);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AWLog.i("onCreate...");
		context = this;
		app = (DalvonixApp) getApplication();
		// Small screens (DH at most 480) go full screen; requestWindowFeature must come before
		// setContentView, which Android enforces.
		if (DalvonixApp.DH <= 480) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.wallpaperbox);

		// Order matters: initView binds the widgets that the later steps and changeAppStatus use,
		// initAdView adds the banner to the wallpaperbox layout, and initMainView binds the two
		// page layouts that onShowImage reads.
		initView();
		initAdView();
		initAnimation();
		initMainView();

		// Starting in MAIN runs startJob, which checks the network and starts the timers and the
		// first page load.
		changeAppStatus(DalvonixApp.MAIN);
	}

	private void changeAppStatus(int status) {
		// The status is stored before the switch, so every case and later check reads the new
		// value. An empty search is turned away first and leaves the status as it was.
		if (status == DalvonixApp.MAIN_SEARCH && searchtext.getText().length() == 0) {
			DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		// Each status leads to LoadPageCountTask, which reloads pageCount and then the first page;
		// currPage is reset to 1 beforehand so onChangeBegin shows page 1 of the new source.
		switch (app.getStatus()) {
		case DalvonixApp.MAIN:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));

			startJob();
			break;
		case DalvonixApp.MAIN_SEARCH:
			if (searchtext.getText().length() == 0) {
				DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
			} else {
				app.setSearch_key(searchtext.getText().toString());
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// no tab selected
				buttonCheck(3);
				currPage = 1;
				new LoadPageCountTask().execute(0);
			}
			break;
		case DalvonixApp.MY_FAVORITE:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.MY_HISORY:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.MAIN_UNSEARCH:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Marks one of the three tab buttons as selected and the others as not; any other id, such as
	 * the 3 passed for search, favorites and history, leaves all three unselected.
	 */
	void buttonCheck(int id) {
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
	 * Used by handler case 8 when a thumbnail download starts for the current page: shows that
	 * tile's progress bar and clears the tile to the placeholder background.
	 */
	private void showImageProcess(int page, int position) {
		ProgressBar pr = processs.get(position);
		pr.setVisibility(View.VISIBLE);
		onShowImage(page, position, true, null);
	}

	/**
	 * Without an active network the only way on is a dialog that closes the activity; isflinish is
	 * set first so finish() skips its confirmation dialog.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// 判断网络是否存在
		boolean isnet = connec.getActiveNetworkInfo() == null ? false : true;
		if (!isnet) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err).setPositiveButton(
							R.string.sure, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			// The cache check first runs after one minute, then every minute; the log upload
			// starts after two minutes and repeats every five, and only when DalvonixApp.is_log is
			// on.
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60000, 60000);
			if(DalvonixApp.is_log){
				timer.schedule(new SendOperateLogTimer(), 120000, 300000);
			}
			new LoadPageCountTask().execute(0);
			// From Honeycomb on, plain execute runs AsyncTasks one at a time; InitAppTask sleeps
			// for the alert delay, so it goes to the thread pool to keep it from holding up
			// LoadPageCountTask and LoadCategorysTask.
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
		// Stops both timer tasks so they stop touching files and the database once the activity is
		// gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Shows currPage of the current source: server statuses read the cached page list, favorites
	 * and history read the local photo list. The page label then reads like "2/5", and
	 * willLoadMore queues the neighbours.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case DalvonixApp.MAIN:
		case DalvonixApp.MAIN_SEARCH:
		case DalvonixApp.MAIN_UNSEARCH:
			readCacheForServer(currPage);
			break;
		case DalvonixApp.MY_FAVORITE:
		case DalvonixApp.MY_HISORY:
			readCacheForLocal(currPage);
			break;
		}
		btn_page.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Queues list loads for both neighbouring pages with staggered delays, the one in the flip
	 * direction first. Example: after a forward flip to page 4, page 5 is requested at 2 s and
	 * page 3 at 3 s; handler case 2 later drops page 0 or pages past pageCount.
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
		msg1.what = 2;
		msg1.arg1 = page + 1;
		handler.sendMessageDelayed(msg1, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = page - 1;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * Favorites and history: the app supplies up to four URLs for the page. Each thumbnail is
	 * looked up under the "s240" variant of its URL; a miss shows the placeholder and queues a
	 * download half a second later through imageHandler case 1. Tiles past the end of the list are
	 * blanked.
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				String url = data.get(i);
				Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
				onShowImage(page, i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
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
	 * With no cached list the four tiles are blanked and a list load for this page is queued half
	 * a second later through handler case 2; with a list, each of the first four thumbnails is
	 * shown from local storage or queued for download as in readCacheForLocal.
	 */
	private void readCacheForServer(int page) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					Bitmap bitmap = DalvonixTools.readImage(this, beans.get(i).thumbnail);
					onShowImage(page, i, bitmap == null, bitmap);

					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 1;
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
	 * Only the current page reaches the screen: a bitmap for any other page arrived too late and
	 * is recycled to free its memory. discolor chooses between the placeholder background and
	 * none, and a real bitmap also hides that tile's progress bar and fades in.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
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
			ImageView imageview = imageViews.get(position);
			if (bitmap != null) {
				ProgressBar pr = processs.get(position);
				pr.setVisibility(View.GONE);
				imageview.setAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
				imageview.setImageBitmap(bitmap);
			} else {
				imageview.setImageBitmap(null);
			}
			if (discolor) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}
	}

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

	/**
	 * Most items open another screen; share does nothing unless the properties loaded by
	 * InitAppTask carry a share title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		Intent it;
		switch (item.getItemId()) {
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			it = new Intent(Intent.ACTION_VIEW, uri);
			// A device with no market app has no handler for the link, so the exception is caught
			// and logged instead of ending the activity.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_INFO:
			it = new Intent(this, FeedBack.class);
			startActivity(it);
			break;
		case MENU_SHARE:
			DalvonixProp prop = app.getProp();
			if (prop != null && StringUtil.isNotNull(prop.getShare_app_title())) {
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				share.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				share.setType("text/plain");
				startActivity(share);
			}
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// continues with the default handling
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	/**
	 * Hiding the search bar returns to the tab menu and reloads the browsing list under
	 * MAIN_UNSEARCH; showing it changes no status until the search button is pressed. Either way
	 * the current four tiles are cleared to the placeholder.
	 */
	private void toggleSearchAndMenu() {
		if (view_search.getVisibility() == View.VISIBLE) {
			view_search.startAnimation(left_out);
			view_menus.startAnimation(right_in);

			view_search.setVisibility(View.GONE);
			view_menus.setVisibility(View.VISIBLE);

			btn_toggle_search.setImageResource(android.R.drawable.ic_menu_search);
			changeAppStatus(DalvonixApp.MAIN_UNSEARCH);
		} else {
			view_menus.startAnimation(left_out);
			view_search.startAnimation(right_in);

			view_search.setVisibility(View.VISIBLE);
			view_menus.setVisibility(View.INVISIBLE);

			btn_toggle_search.setImageResource(R.drawable.large_tiles_48);
		}
		for (int i = 0; i < 4; i++) {
			onShowImage(currPage, i, true, null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info:
			Intent it = new Intent(this, FeedBack.class);
			startActivity(it);
			break;
		case R.id.btn_tags:
			// Category data loads in the background while the ViewFlipper moves to the category
			// list at once.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		case R.id.btn_latest:
			buttonCheck(R.id.btn_latest);
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.MAIN_UNSEARCH);
			break;
		case R.id.btn_popular:
			app.setUrlType(POPULAR);
			buttonCheck(R.id.btn_popular);
			changeAppStatus(DalvonixApp.MAIN_UNSEARCH);
			break;
		case R.id.btn_random:
			buttonCheck(R.id.btn_random);
			app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.MAIN_UNSEARCH);
			break;
		case R.id.btn_search:
			changeAppStatus(DalvonixApp.MAIN_SEARCH);
			break;
		case R.id.btn_page:
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// which is zero-based, so picking the first label shows page 1.
							currPage = which + 1;
							onChangeBegin();
						}
					}).show();
			break;
		case R.id.btn_upload:
			showDialog(UPLOAD_DIALOG);
			break;
		case R.id.btn_toggle_search:
			toggleSearchAndMenu();
			break;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Opens PhotoActivity for the tapped tile, with the index from DalvonixTools.get4Position.
	 * Taps on an uncached or empty page, or on a tile past the end of the page's list, are
	 * ignored; if the status matches no case, position stays -1 and nothing opens.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.MAIN:
		case DalvonixApp.MAIN_SEARCH:
		case DalvonixApp.MAIN_UNSEARCH:
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(currPage));
				if (beans == null || beans.size() <= 0) {
					return false;
				} else {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size()) {
						return false;
					}
				}
			} else {
				return false;
			}
			break;
		case DalvonixApp.MY_FAVORITE:
		case DalvonixApp.MY_HISORY:
			List<String> data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size()) {
				return false;
			}
			break;
		}
		if (position >= 0) {
			Intent it = new Intent(this, PhotoActivity.class);
			it.putExtra("position", position);
			it.putExtra("pageCount", pageCount);
			it.putExtra("currPage", currPage);
			startActivity(it);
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
	 * A fling counts only if it moves more than 100 px sideways at more than 200 px/s and drifts
	 * at most 250 px vertically. Moving left goes to the next page, right to the previous, with a
	 * toast at either end.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}

		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(context, getString(R.string.lastpage));
			} else {
				currPage++;
				// The hidden layout becomes visible before onChangeBegin, so onShowImage writes
				// the new page into it while the old layout slides out with its previous images.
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
			// 已经到第一页了，不用再切换了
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
	 * Both page layouts forward touches to one GestureDetector, which reports back to this
	 * activity's OnGestureListener methods.
	 */
	private void initMainView() {
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		final ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) findViewById(imgs1[i]));
		}
		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		final ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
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

		// Spinner for list loads of the current page, shown and hidden through handler cases 4 and
		// 5.
		loading = (ProgressBar) findViewById(R.id.loading);
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		int[] processid = { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}

		btn_page = (TextView) findViewById(R.id.btn_page);
		btn_page.setOnClickListener(this);

		view_search = (RelativeLayout) findViewById(R.id.view_search);

		searchtext = (EditText) findViewById(R.id.searchtext);

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// Favorites and History are recognised by title and switch to the local statuses; any
		// other category becomes the browsing source, resets to the latest tab and records a
		// "ViewCategory" operation log that SendOperateLogTimer later uploads.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition)
						.get(childPosition);
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.MY_FAVORITE);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.MY_HISORY);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.btn_latest);
					app.getDb().saveOperationLog("ViewCategory", app.getCurrUrl());
					changeAppStatus(DalvonixApp.MAIN_UNSEARCH);
				}
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		// The gallery is built from categoryTag, so item i is also group i of the list; selecting
		// an item moves the list to that group.
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
	 * Builds the category list from DalvonixApp.categoryTag (group names) and categoryChild (each
	 * group's categories); the two lists stay aligned by index, group 0 being the local "My"
	 * group.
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
			// More than one group means a fetch has already succeeded, so the lists are shown as
			// they are. Exactly one means only the "My" group exists from an earlier failed try,
			// so it is not added again.
			if (DalvonixApp.categoryTag.size() > 1) {
				publishProgress(SHOW_CATEGORY);
				return true;
			}
			if (DalvonixApp.categoryTag.size() == 0) {
				DalvonixApp.categoryTag.add("My");
				ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
				DalvonixCategory f = new DalvonixCategory();
				f.setTitle("Favorites");
				myCate.add(f);
				DalvonixCategory h = new DalvonixCategory();
				h.setTitle("History");
				myCate.add(h);
				DalvonixApp.categoryChild.add(myCate);
			}

			ArrayList<DalvonixCategory> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			// On a failed fetch only the "My" group is shown.
			if (datas == null || datas.size() <= 0) {
				publishProgress(SHOW_CATEGORY);
			} else {
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					if (!DalvonixApp.categoryTag.contains(section)) {
						DalvonixApp.categoryTag.add(section);
					}

					// Sections are appended in order of first appearance, so a section's index in
					// categoryTag is its group index in categoryChild.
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
				publishProgress(SHOW_CATEGORY);
				// Covers are downloaded one at a time after the list is already shown; each
				// success refreshes the adapter so the image appears.
				for (int i = 0; i < DalvonixApp.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = DalvonixApp.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if (!("Favorites".equals(ac.getTitle()) || "History"
								.equals(ac.getTitle()))) {
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
									url);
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
				press_load_category.setVisibility(View.GONE);
				myAdapter = new MyAdapter(context,
						DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The gallery appears only when there is more than one server section besides
				// "My".
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}

				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		AWLog.i("onPause...");
	}

	/**
	 * Every close goes through here, including the back key: the first call only shows the
	 * FLINISH_APP confirmation, whose OK sets isflinish and calls finish again, which closes the
	 * database helper and really finishes.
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

	private void initAdView() {
		// 设置5分钟更新
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		// 创建adView
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// The banner is 320×52 dp converted to pixels with rounding; at density 1.5 that is (int)
		// 480.5 = 480 by (int) 78.5 = 78 px.
		final float DENSITY = getResources().getDisplayMetrics().density;
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		android.widget.RelativeLayout.LayoutParams adWhirlLayoutParams = new android.widget.RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * showDialog calls this once per id and reuses the result, so the dialog fields set here stay
	 * the instances that handler case 7 later dismisses.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed).setPositiveButton(
							R.string.alert_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent it = new Intent(context, UploadActivity.class);
									startActivity(it);
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
			break;
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									isflinish = true;
									finish();
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		}
		return dialog;
	}

	/**
	 * Works out pageCount for the current status, fills the page-picker labels and shows the first
	 * page, with a loading dialog open meanwhile.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.MAIN:
			case DalvonixApp.MAIN_SEARCH:
			case DalvonixApp.MAIN_UNSEARCH:
				// Page counts are cached per source URL built for page 0; a count of zero is not
				// cached, so a failed count is retried next time.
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
			case DalvonixApp.MY_FAVORITE:
			case DalvonixApp.MY_HISORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 4
					// photos give 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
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
				// onChangeBegin touches views, so it runs through publishProgress on the main
				// thread; an empty source goes to handler case 6 instead.
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(6);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case 0:
				onChangeBegin();
				break;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Loads the app properties, waits the configured alert delay and broadcasts a recommendation
	 * when the recommended app is missing. The returned code picks the action in onPostExecute; a
	 * code with no case there does nothing.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 0x01;
		static final int NEED_UPDATE = 0x02;
		static final int NEED_INSTALL = 0x03;
		static final int NET_ERROR = 0x04;
		static final int NO_ALERT = 0x05;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The response of this request is not read.
			HttpUtils.requestXML("http://api.wallpaper-publisher.example/status.php");

			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				return NET_ERROR;
			}
			app.setProp(result);
			// A delay of zero or less turns the recommendation off.
			if (result.getRecoment_alert_time() <= 0) {
				return NO_ALERT;
			}
			// The icon is cached before the broadcast, and a failed download cancels the
			// recommendation.
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
					result.getRecommend_app_icon());
			if (bitmap == null) {
				return NET_ERROR;
			}

			try {
				Thread.sleep(result.getRecoment_alert_time() * 1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// which is how a missing app is detected.
				WallpapersBoxActivity.this.getPackageManager().getPackageInfo(
						result.getRecommend_app(), 0);
				// already installed: nothing is announced
				return 6;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE:
				// prop is the one stored by doInBackground, read back here on the main thread.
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

		}
	}

	@Override
	public void adWhirlGeneric() {
	}

	/**
	 * Runs on the Timer thread. Counts files in the app's private files directory, leaving out
	 * category covers (names starting "cate_"); once more than ten others exist, those files are
	 * deleted. Example: eleven cached thumbnails are all removed, ten are kept.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			// 默认cache目录，如果下载的文件大于10个就删除
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String string : files) {
					if (!string.startsWith("cate_")) {
						count++;
					}
				}
				if (count > 10) {
					// 删除本地的本目录
					for (String path : files) {
						if (!path.startsWith("cate_")) {
							switch (app.getStatus()) {
							case DalvonixApp.MAIN:
							case DalvonixApp.MAIN_SEARCH:
							case DalvonixApp.MAIN_UNSEARCH:
								deleteFile(path);
								break;
							case DalvonixApp.MY_FAVORITE:
							case DalvonixApp.MY_HISORY:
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
	 * Runs on the Timer thread. Once at least 30 operation logs are stored, they are joined and
	 * posted in one request; they are deleted only when the server answers "1", so a failed post
	 * leaves them for the next run.
	 */
	class SendOperateLogTimer extends TimerTask {
		@Override
		public void run() {
			ArrayList<DalvonixOperateLog> logs = app.getDb().showOperateLog();
			if(logs != null && logs.size()  >= 30){
				StringBuffer sb = new StringBuffer();
				for (DalvonixOperateLog dalvonixOperateLog : logs) {
					sb.append(dalvonixOperateLog.toString());
				}
				AWLog.i("log:"+sb.toString());
				String url = "http://api.wallpaper-publisher.example/operation.php";
				String result = HttpUtils.postOperateLog(url, sb.toString());
				AWLog.i("operate log result :"+result);
				if("1".equals(result)){
					for (DalvonixOperateLog dalvonixOperateLog : logs) {
						app.getDb().deleteOperateLog(dalvonixOperateLog.getId());
					}
				}
			}
		}
	}

	/**
	 * Loads the wallpaper list for one page on app.tpe. It gives up if the user has moved more
	 * than one page away, and runUrls keeps a second thread from fetching the same URL while this
	 * one runs.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					// The spinner is shown only for the page on screen; cases 4 and 5 of handler
					// set it on the main thread.
					handler.sendEmptyMessage(4);
				}
				String url = app.currURL(page);
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
					DalvonixApp.runUrls.remove(url);
					if (result != null && result.size() > 0) {
						DalvonixApp.cache.put(url, result);
						// The user may have flipped during the fetch, so the page window is
						// checked again; the list stays cached either way.
						if (Math.abs(page - currPage) <= 1) {
							handler.sendEmptyMessage(5);
							for (int i = 0; i < result.size(); i++) {
								DalvonixWallpaper bean = result.get(i);
								Bitmap bitmap = DalvonixTools.readImage(context,
										bean.thumbnail);
								// Thumbnails already stored go straight to imageHandler case 3;
								// missing ones are downloaded by separate LoadImageThread tasks.
								if (bitmap == null) {
									app.tpe.execute(new LoadImageThread(page, i));
								} else {
									Message msg = imageHandler.obtainMessage();
									msg.arg1 = page;
									msg.arg2 = i;
									msg.obj = bitmap;
									msg.what = 3;
									msg.sendToTarget();
								}
							}
						}
					} else if (page == currPage) {
						handler.sendEmptyMessage(5);
					}
				}
			}
		}
	}

	/**
	 * Downloads one thumbnail for a page and tile position and hands it to imageHandler case 3 if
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
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					// Handler case 8 shows the tile's progress bar while the download runs.
					Message msg = handler.obtainMessage();
					msg.what = 8;
					msg.arg1 = page;
					msg.arg2 = position;
					msg.sendToTarget();
				}
				String url = "";
				// The URL is looked up again from the page's current data, because the status may
				// have changed since the task was queued.
				switch (app.getStatus()) {
				case DalvonixApp.MAIN:
				case DalvonixApp.MAIN_SEARCH:
				case DalvonixApp.MAIN_UNSEARCH:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;
				case DalvonixApp.MY_FAVORITE:
				case DalvonixApp.MY_HISORY:
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size()) {
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					}
					break;
				}

				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// A bitmap for a page the user has left is recycled here rather than
						// passed on.
						if (page == currPage) {
							Message msg = imageHandler.obtainMessage();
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
}
