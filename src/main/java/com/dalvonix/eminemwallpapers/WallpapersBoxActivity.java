/*
 * Shows wallpaper thumbnails four to a page in two page containers that take turns as the visible
 * one, and moves between pages on horizontal flings. The status stored in the application object
 * picks where page data comes from: 1 server, 2 search and 5 tag use server lists cached in
 * DalvonixApp.cache under the page URL, while 3 favorites and 4 history use photo lists from the
 * local database. changeAppStatus starts LoadPageCountTask, which sets pageCount and then calls
 * onChangeBegin to fill the visible grid and post delayed messages to two handlers. Those handlers
 * start list and thumbnail Runnables on app.tpe, and the Runnables report back through the same
 * handlers. Results are checked against currPage, so work for a page the user has left is dropped
 * and its bitmaps recycled. The class also drives the category list, the options menu, the managed
 * dialogs, an ad banner, a startup settings task and a timer that prunes cached files.
 */
package com.dalvonix.eminemwallpapers;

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
import com.dalvonix.eminemwallpapers.data.DalvonixCategory;
import com.dalvonix.eminemwallpapers.data.WallpaperBean;
import com.dalvonix.eminemwallpapers.util.AWLog;
import com.dalvonix.eminemwallpapers.util.DalvonixTools;
import com.dalvonix.eminemwallpapers.util.HttpUtils;
import com.dalvonix.eminemwallpapers.util.StringUtil;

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
 * Serves as the click listener for its own buttons and as the gesture listener that
 * mGestureDetector calls for taps and flings on the two page containers.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

	// =========================================================================
	// Constants
	// =========================================================================
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_SHARE = 6;

	/**
	 * Suffixes passed to app.setUrlType for the latest, popular and random buttons; app.currURL
	 * uses the chosen type when it builds page URLs.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Dialog ids for showDialog and onCreateDialog; handler message 11 picks one of the NO_* ids
	 * from the status when no page exists.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Action of the broadcast that InitAppTask sends when the recommended package is not
	 * installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.eminemwallpapers.alert";

	private DalvonixApp app;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ViewFlipper viewFlipper;
	private ImageButton searchbutton;
	private ProgressBar loading;
	/**
	 * One spinner per grid cell, in the same 0..3 order as the image views, so a cell index
	 * addresses both lists.
	 */
	private ArrayList<ProgressBar> processs;

	/**
	 * Created in onCreateDialog for ALERT_LOAD_DATA and dismissed by
	 * LoadPageCountTask.onPostExecute for server-backed statuses.
	 */
	public ProgressDialog loadDataDialog;
	// Layout Views
	private RelativeLayout searchview;
	private LinearLayout menus;
	// Menu Items
	private ImageView showmenu;
	private TextView pageText;

	// tag items
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;

	// Constants
	static private final int WILL_LOAD_PAGE_COUNT = 1;

	// URLs that are currently being loaded
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Runs on the main thread and takes every UI change that background loaders ask for: 11 no
	 * pages, 12 close the no-data dialog, 13 show a cell spinner, 15 preload a neighbour page, 16
	 * load a page list, and 6 and 7 show and hide the loading bar.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			// currPage and pageCount are forced to 1 so that onShowImage's page check passes for
			// page 1 and all four cells are cleared without a placeholder background.
			case 11: // no pages to show
				for (int i = 0; i < 4; i++) {
					currPage = 1;
					pageCount = 1;
					onShowImage(1, i, false, null);
				}

				switch (app.getStatus()) {
				case 1: // server
					showDialog(NO_DATA);
					break;
				case 2: // search
					showDialog(NO_SEARCH_DATA);
					break;
				case 3: // favorites
					showDialog(NO_FAVORITE_DATA);
					break;
				case 4: // history
					showDialog(NO_HISTORY_DATA);
					break;
				case 5: // tag
					showDialog(NO_DATA);
					break;
				}

				// The no-data dialog is closed 2000 ms later by message 12; for every status
				// except search that step also calls viewFlipper.showNext, and for search it puts
				// focus back in the search box.
				Message nmsg = handler.obtainMessage();
				nmsg.what = 12;
				handler.sendMessageDelayed(nmsg, 2000);
				break;
			case 13: // show image progress
				showImageProcess(msg.arg1);
				break;
			case 15: // preload a neighbouring page list if not cached yet
				// The message is delayed 2 to 3 s, so the range is checked again when it runs.
				// Example: with currPage 5 and pageCount 5, a preload for page 6 is dropped
				// because it exceeds pageCount, and page 4 is fetched only if it is not cached
				// yet.
				int preloadPage = msg.arg1;
				if (preloadPage > 0 && preloadPage <= pageCount
						&& Math.abs(preloadPage - currPage) <= 1
						&& app.getCacheData(preloadPage) == null) {
					app.tpe.execute(new LoadImageListThread(preloadPage));
				}
				break;
			case 16: // load a page list
				// Unlike message 15, this path skips the cache check, because readCacheForServer
				// sends it only after finding the page uncached.
				willLoadImageList(msg.arg1);
				break;
			case 6: // loading
				loading.setVisibility(ProgressBar.VISIBLE);
				break;

			case 7: // loading end
				loading.setVisibility(ProgressBar.GONE);
				break;

			case 12: // remove no data dialog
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
	 * Runs CacheFileMonitorTimer on its own thread once startJob schedules it; onDestroy cancels
	 * it.
	 */
	Timer timer = new Timer();
	/**
	 * Handles thumbnail work on the main thread: message 2 starts a LoadImageThread for cell arg2
	 * of page arg1, and message 5 puts the bitmap in obj into that cell.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: // load image
				int ppage = msg.arg1;
				// A download queued 500 ms earlier is skipped when the page has since fallen out
				// of range. Example: with currPage 7, a queued load for page 5 returns here.
				if (ppage <= 0 || ppage > pageCount
						|| Math.abs(ppage - currPage) > 1)
					return;
				app.tpe.execute(new LoadImageThread(ppage, msg.arg2));
				break;

			case 5: // show image
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap sets discolor, so the cell shows the placeholder background
				// instead of an image.
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true,
						bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * In the background it requests a status URL, reads the settings JSON into the recommend and
	 * share fields of app, waits the configured number of seconds, and checks whether the
	 * recommended package is installed. onPostExecute sends the ALERT_MESSAGE_ACTION broadcast
	 * only for NEED_INSTALL and NEED_UPDATE; the other results are logged.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The response of this request is not used; only the settings request below feeds the
			// task.
			HttpUtils.requestXML("http://stats.example/status.php");

			String result = HttpUtils.requestXML("http://wallpapers.example/setting");
			String local = "zh".equals(Locale.getDefault().getLanguage()) ? "cn" : "en";

			try {
				if (result != null && result.length() > 0) {

					JSONObject jobject = new JSONObject(result);
					app.setRecommend_app(jobject.getString("recommend_app"));
					app.setRecommend_app_version(jobject
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(jobject
							.getString("recommend_app_icon"));

					// Each text field is a JSON object keyed by "cn" and "en"; a missing key
					// throws JSONException, which ends the task with NET_ERROR before any later
					// setter runs.
					JSONObject jo_title = jobject
							.getJSONObject("recommend_app_title");
					JSONObject jo_des = jobject
							.getJSONObject("recommend_app_description");

					// Only the language code "zh" selects the "cn" strings; every other
					// language uses "en".
					if (local.equals("cn")) {
						app.setRecommend_app_title(jo_title.getString("cn"));
						app.setRecommend_app_description(jo_des.getString("cn"));
					} else {
						app.setRecommend_app_title(jo_title.getString("en"));
						app.setRecommend_app_description(jo_des.getString("en"));
					}
					app.setShare_app(jobject.getString("share_app"));
					jo_des = jobject.getJSONObject("share_app_description");
					jo_title = jobject.getJSONObject("share_app_title");

					if (local.equals("cn")) {
						app.setShare_app_description(jo_des.getString("cn"));
						app.setShare_app_title(jo_title.getString("cn"));

					} else {
						app.setShare_app_description(jo_des.getString("en"));
						app.setShare_app_title(jo_title.getString("en"));
					}

					jo_title = jobject.getJSONObject("share_picture_title");
					jo_des = jobject
							.getJSONObject("share_picture_description");

					if (local.equals("cn")) {
						app.setShare_picture_description(jo_des.getString("cn"));
						app.setShare_picture_title(jo_title.getString("cn"));
					} else {
						app.setShare_picture_description(jo_des.getString("en"));
						app.setShare_picture_title(jo_title.getString("en"));
					}

					// The value is in seconds, and 0 ends the task before the icon download.
					// Example: 30 makes the background thread sleep 30 * 1000 = 30000 ms before
					// the package check.
					Long alertSecond = jobject.getLong("recomment_alert_time");
					if (alertSecond == 0) {
						return NO_ALERT;
					}
					// The icon must be cached before any alert is raised; if it cannot be fetched
					// the task returns NET_ERROR and nothing is broadcast.
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this,
							app.getRecommend_app_icon(), false, true);
					if (bitmap == null) {
						return NET_ERROR;
					}
					try {
						Thread.sleep(alertSecond * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					PackageManager pm = getPackageManager();
					// getPackageInfo throws NameNotFoundException for a package that is not
					// installed; the catch below turns that into NEED_INSTALL.
					pm.getPackageInfo(app.getRecommend_app(), 0);
					// recommended app is installed: nothing to alert
					return 6;
				}
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
			// Reached when the settings response is null or empty.
			return NET_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result) {

			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
			case NEED_UPDATE: {
				// The broadcast carries the recommended package name, version, icon URL and
				// localized title and description, all taken from the values the background step
				// stored in app.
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
			case NET_ERROR: {
				AWLog.i("Alert NET err");
				break;
			}
			case NO_ALERT: {
				AWLog.i("NO ALERT");
				break;
			}
			}

		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// 全屏显示，无标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 显示主布局
		setContentView(R.layout.wallpaperbox);

		// Order matters: initView binds the views the animations and handlers touch, initAdView
		// needs the root layout from setContentView, and initMainView must build imageViewMap and
		// the containers before changeAppStatus(1) starts loading, because onShowImage reads them.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);
	}

	// status: 1 server, 2 search, 3 favorites, 4 history, 5 tag
	private void changeAppStatus(int status) {
		// Stores the status in app, where the adapters, loaders and timer read it, and starts a
		// reload. Status 1 resets to the default URL with LATEST and goes through startJob; the
		// other statuses reset to page 1 and only recount pages. For search with an empty box the
		// method returns before the status changes.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}

		switch (app.getStatus()) {
		case 1:
			// Status 1 resets to the default URL and the latest sort, so the server list is
			// reloaded from its first page.
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 4:
			// R.id values are generated resource ids, so 3 falls through to buttonCheck's default
			// branch and unselects all three sort buttons.
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(new Integer[] { 0 });
			break;
		case 3:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(new Integer[] { 0 });

			break;
		case 2:
			// An empty query only shows a toast; nothing is loaded. It is turned away above, before
			// the status changes.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}

			// Hides the soft keyboard using the search box's window token before the results load.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		}

	}

	/**
	 * Labels such as "Page 3" for the page picker; LoadPageCountTask rebuilds them whenever
	 * pageCount is positive.
	 */
	private String[] pagenum;
	/**
	 * currPage is 1-based and is read by the background Runnables, so changing it during a load
	 * makes their page checks drop stale work.
	 */
	public int currPage;
	public int pageCount;

	/**
	 * Shows the spinner for cell arg1 and clears that cell of the current page to the placeholder
	 * background while its thumbnail downloads.
	 */
	private void showImageProcess(int arg1) {
		processs.get(arg1).setVisibility(ProgressBar.VISIBLE);
		onShowImage(currPage, arg1, true, null);
	}

	// 启动任务调度
	private void startJob() {

		// With no active network a dialog sets isflinish before finish(), so the app closes
		// without the exit confirmation. Otherwise it schedules cache pruning every 60000 ms after
		// a 60000 ms delay, and then loads the page count, the categories and the settings task.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0, int arg1) {
									isflinish = true;
									finish();
								}

							}).show();

			return;
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60000, 60000);

			new LoadPageCountTask().execute(new Integer[] { 0 });
			// 读取分类
			new LoadCategorysTask().execute(new Boolean[] { true });

			// On newer platforms AsyncTask.execute runs tasks one at a time, so InitAppTask, which
			// sleeps for the alert delay, is put on the thread pool to keep it from holding up the
			// page-count and category tasks.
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
		// Cancelling stops the pruning task; the timer thread would otherwise keep running after
		// the activity is gone.
		if (timer != null) {
			timer.cancel();
		}

	}

	private void willLoadMore(int position) {
		int nextWild = 2000;
		int previousWild = 3000;

		// isNext holds the direction of the last fling. The page ahead in that direction is
		// preloaded 1 s sooner. Example: after a forward fling to page 3, page 4 is requested at
		// 2000 ms and page 2 at 3000 ms.
		if (isNext) {
			nextWild = 2000;
			previousWild = 3000;
		} else {
			nextWild = 3000;
			previousWild = 2000;
		}

		// Both neighbours are posted even at the ends; message 15 discards page 0 or pageCount + 1
		// when it runs.
		Message nextMsg = handler.obtainMessage();
		nextMsg.what = 15;
		nextMsg.arg1 = position + 1;
		handler.sendMessageDelayed(nextMsg, nextWild);

		Message previousMsg = handler.obtainMessage();
		previousMsg.what = 15;
		previousMsg.arg1 = position - 1;
		handler.sendMessageDelayed(previousMsg, previousWild);
	}

	private void willLoadImageList(int position) {
		// Accepts only pages in 1..pageCount that are at most one away from currPage. Example:
		// with currPage 4, positions 3, 4 and 5 pass and 6 is ignored.
		if (position <= 0 || position > pageCount
				|| Math.abs(position - currPage) > 1)
			return;
		AWLog.i("Load list:" + position);
		app.tpe.execute(new LoadImageListThread(position));
	}

	/**
	 * Called after LoadPageCountTask, after a fling changes currPage, and after the page picker.
	 * It fills the visible grid from the server cache or the local list, sets the label to
	 * "current/total" (for example "3/10"), and queues preloads of the neighbouring pages.
	 */
	void onChangeBegin() {

		switch (app.getStatus()) {
		case 5:
		case 1:
		case 2:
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

	private void readCacheForLocal(int page) {
		// Each of the four cells takes the cached "s240" thumbnail of its photo URL, with the
		// placeholder background even when a bitmap is found. A missing thumbnail is downloaded
		// 500 ms later through imageHandler, and cells beyond the list are cleared.
		List<String> arrays = app.createCurrPageData(page);
		loading.setVisibility(ProgressBar.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < arrays.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, StringUtil.reDoUrl(
						arrays.get(i), "s240"), false);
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
		// A page without a cached list is blanked, and the list load is requested 500 ms later
		// through message 16; the list Runnable then delivers the thumbnails. A cached page is
		// filled at once, and only the cells whose thumbnail is missing are queued for download.
		ArrayList<WallpaperBean> arrays = app.getCacheData(page);
		if (arrays == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);

		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(ProgressBar.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < arrays.size()) {
					Bitmap bitmap = DalvonixTools.readImage(this, arrays.get(i).thumbnail,
							false);
					// The placeholder background is set only while the thumbnail is missing.
					onShowImage(page, i, bitmap == null, bitmap);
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
	 * The parameter currPage shadows the field. Results for any other page are dropped, and their
	 * bitmap is recycled to free its memory.
	 */
	private void onShowImage(int currPage, int position, boolean discolor, Bitmap bitmap) {
		if (currPage != this.currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}

		ArrayList<ImageView> viewList = null;

		// The container that is visible at this moment receives the image. A fling makes the
		// incoming container visible before onChangeBegin, so the new page fills the container
		// that is sliding in.
		if (view1.getVisibility() == RelativeLayout.VISIBLE) {
			viewList = imageViewMap.get("view1");
		} else {
			viewList = imageViewMap.get("view2");
		}
		if (viewList != null) {
			ImageView imageview = viewList.get(position);
			imageview.setImageBitmap(bitmap);

			if (discolor) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}
		// The cell spinner is hidden only when a real bitmap arrives; clearing a cell with null
		// leaves it as it was.
		if (bitmap != null && currPage == this.currPage) {
			processs.get(position).setVisibility(ProgressBar.GONE);
		}

	}

	// Menu菜单
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All items share order 0, so they appear in the order they are added.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');

		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for the items handled here; upload and unknown items take the superclass
		// result.
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent intent = new Intent(this, FeedBack.class);
			startActivity(intent);
			break;
		case MENU_APP:
			// Opens a store search for the publisher; if no app can handle the market URI, the
			// exception is only logged.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_SEARCH:
			// Opens the search bar and hides the page label, the menu toggle and the menu bar so
			// they do not overlap it.
			searchview.setVisibility(RelativeLayout.VISIBLE);
			if (pageText.getVisibility() == TextView.VISIBLE) {
				pageText.setVisibility(TextView.GONE);
			}
			if (showmenu.getVisibility() == ImageView.VISIBLE) {
				showmenu.setVisibility(ImageView.GONE);
			}
			if (menus.getVisibility() == LinearLayout.VISIBLE) {
				menus.setVisibility(LinearLayout.GONE);
			}
			break;
		case MENU_PREFERENCES:
			Intent indentsetting = new Intent(this, SettingActivity.class);
			startActivity(indentsetting);
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// The share title is loaded by InitAppTask, so until that task has stored it, Share
			// does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Set in onCreateDialog so that message 12 can dismiss the no-data dialogs; each stays null
	 * until its dialog has been shown once.
	 */
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;

	/**
	 * 初始化动画效果
	 */

	private boolean isNext;

	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	public Animation fade_in;
	public Animation fade_out;

	/**
	 * Loads the page-slide and fade animations. The fade listeners swap the menu bar with the
	 * toggle and page label, and the page-slide listeners decide on start whether the menu bar
	 * fades in or out and also close the search bar.
	 */
	public void initAnimation() {

		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		fade_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				// Before the fade-in starts, the toggle and page label are hidden; when it ends,
				// the menu bar is shown.
				if (menus.getVisibility() != LinearLayout.VISIBLE) {
					menus.setVisibility(LinearLayout.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

				if (menus.getVisibility() != LinearLayout.VISIBLE) {
					showmenu.setVisibility(ImageView.GONE);
					pageText.setVisibility(TextView.GONE);
				}

			}

		});

		fade_out.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {

				// When the fade-out ends, the menu bar is hidden and the toggle and page label
				// come back.
				if (menus.getVisibility() == LinearLayout.VISIBLE) {
					menus.setVisibility(LinearLayout.GONE);
					showmenu.setVisibility(ImageView.VISIBLE);
					pageText.setVisibility(TextView.VISIBLE);

				}

			}

			public void onAnimationRepeat(Animation arg0) {

			}

			public void onAnimationStart(Animation arg0) {

			}

		});
		right_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

				// For a forward slide: with the menu bar hidden on page 1 it fades in, and with
				// the bar visible it fades out. If both the bar and the toggle are hidden, as
				// after opening search, the toggle and page label are restored at once.
				if (menus.getVisibility() != LinearLayout.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == LinearLayout.VISIBLE) {
					menus.startAnimation(fade_out);
				} else if (showmenu.getVisibility() == ImageView.GONE) {
					menus.setVisibility(LinearLayout.GONE);
					showmenu.setVisibility(ImageView.VISIBLE);
					pageText.setVisibility(TextView.VISIBLE);
				}

				if (searchview.getVisibility() == RelativeLayout.VISIBLE) {
					searchview.setVisibility(RelativeLayout.GONE);
				}

			}

		});

		in_left.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

				// For a backward slide that lands on page 1 with the menu bar hidden, for example
				// from page 2, the bar fades in; with the bar visible it fades out.
				if (menus.getVisibility() != LinearLayout.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == LinearLayout.VISIBLE) {
					menus.startAnimation(fade_out);
				}
				if (searchview.getVisibility() == RelativeLayout.VISIBLE) {
					searchview.setVisibility(RelativeLayout.GONE);
				}
			}

		});
	}

	/**
	 * 菜单及其它按钮的点击事件
	 */
	public void onClick(View v) {
		// The sort buttons keep the current category URL, change the sort type and reload as
		// status 5. The search button reloads as status 2, the page label opens the page picker,
		// and the tags and menu buttons flip the ViewFlipper.
		switch (v.getId()) {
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
			AlertDialog.Builder dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// which is 0-based. Example: choosing "Page 3" gives which 2 and
							// currPage 3. The containers are not swapped here, so the chosen page
							// is drawn into the container that is already visible.
							currPage = which + 1;
							onChangeBegin();
						}
					});
			dialog.show();
			break;
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		}

	}

	/**
	 * 手势动作
	 */

	public boolean onDown(MotionEvent e) {
		// The detector goes on to report taps and flings only for a gesture whose down event
		// returned true.
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		// Maps the tap to a grid cell with get4Position. For server statuses the current page's
		// list must be cached and non-empty, and for every status a cell index beyond the list
		// size is ignored. PhotoActivity receives the cell, pageCount and currPage.
		int position = -1;
		switch (app.getStatus()) {
		case 5:
		case 1:
		case 2:
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage)))
				return false;
			List<WallpaperBean> list = DalvonixApp.cache.get(app.currURL(currPage));
			if (list == null || list.size() <= 0)
				return false;
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= list.size()) {
				return false;
			}
			break;
		case 3:
		case 4:
			List<String> arrays = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= arrays.size()) {
				return false;
			}
			break;

		}

		// position stays -1 when the status matches no case, and then no activity opens.
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);

			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		AWLog.d("...onFling...");

		// A drag with more than 250 px of vertical travel is not a page flip. A forward flip needs
		// the finger to move over 100 px to the left at more than 200 px/s. Example: a start at x
		// 400 and an end at x 250 give 150 px, so the next page opens if the speed allows.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}

		if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				// Order matters: currPage changes first, then the incoming container is made
				// visible so that onShowImage targets it, then onChangeBegin fills it, and only
				// then do the slide animations start.
				currPage++;
				if (view1.getVisibility() == RelativeLayout.VISIBLE) {
					view1.setVisibility(RelativeLayout.INVISIBLE);
					view2.setVisibility(RelativeLayout.VISIBLE);
					isNext = true;
					onChangeBegin();
					view1.startAnimation(left_out);
					view2.startAnimation(right_in);
				} else {
					view2.setVisibility(RelativeLayout.INVISIBLE);
					view1.setVisibility(RelativeLayout.VISIBLE);
					isNext = true;
					onChangeBegin();
					view2.startAnimation(left_out);
					view1.startAnimation(right_in);
				}
			}

		} else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 200) {

			// A rightward flip is the mirror case; on page 1 it only shows a toast.
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
			} else {
				currPage--;
				if (view1.getVisibility() == RelativeLayout.VISIBLE) {
					view2.setVisibility(RelativeLayout.VISIBLE);
					view1.setVisibility(RelativeLayout.INVISIBLE);
					isNext = false;
					onChangeBegin();
					view1.startAnimation(out_right);
					view2.startAnimation(in_left);
				} else {
					view1.setVisibility(RelativeLayout.VISIBLE);
					view2.setVisibility(RelativeLayout.INVISIBLE);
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
	 * Shows a short toast; changeAppStatus uses it for the empty-search warning.
	 */
	public void tolMessage(String value) {
		Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
	}

	// 图片控件
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * The two page containers alternate. onShowImage writes to whichever one is visible, and
	 * onFling swaps them.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;
	public GestureDetector mGestureDetector;

	private void initMainView() {

		int[] imgs = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> viewList = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			viewList.add((ImageView) findViewById(imgs[i]));
		}

		imgs = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViewList = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			imageViewList.add((ImageView) findViewById(imgs[i]));
		}
		// The keys "view1" and "view2" are the ones onShowImage looks up. Each list holds the four
		// cells in id order, so a list index equals the cell position used everywhere else.
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", viewList);
		imageViewMap.put("view2", imageViewList);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
		mGestureDetector = new GestureDetector(this);

		// Both containers pass their touches to one detector, so taps and flings behave the same
		// whichever container is showing.
		view1.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {

				return mGestureDetector.onTouchEvent(arg1);
			}
		});
		view2.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {

				return mGestureDetector.onTouchEvent(arg1);
			}
		});

		view1.setLongClickable(true);
		view2.setLongClickable(true);

	}

	private void initView() {
		// Binds the buttons, spinners, search views and category widgets, and attaches listeners.
		// A category tap flips back to the grid and switches status by the category title.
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

		int[] processid = new int[] { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);

		// search
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory appwallCategory = app.categoryChild.get(groupPosition).get(
						childPosition);

				// "Favorites" and "History" are matched by literal title, the same strings that
				// MyAdapter and LoadCategorysTask check. Any other category loads its source URL
				// as status 5 with the latest sort.
				if ("Favorites".equals(appwallCategory.getTitle())) {
					changeAppStatus(3);
				} else if ("History"
						.equals(appwallCategory.getTitle())) {
					changeAppStatus(4);
				} else {
					app.setCurrUrl(appwallCategory.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(5);
				}

				return false;
			}

		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> arg0, View arg1, int groupPosition,
					long id) {
				arg1.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// Selecting a tag in the gallery moves the expandable list to that tag's group.
				catelist.setSelectedGroup(groupPosition);
			}

			public void onNothingSelected(AdapterView<?> arg0) {

			}

		});
	}

	/**
	 * Read by changeAppStatus to turn away empty searches, and focused again by message 12 after
	 * an empty search result.
	 */
	public static EditText searchtext;

	/**
	 * Gives the chosen sort button the selected background and white text and the other two black
	 * text. Any other id leaves all three unselected.
	 */
	void buttonCheck(int id) {
		switch (id) {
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
	 * Gates finish(): it is false until the user confirms exit, or until the no-network dialog
	 * sets it.
	 */
	private boolean isflinish = false;

	public void finish() {
		// The first call, for example from the Back key, only shows the exit dialog. Its OK button
		// sets the flag and calls finish() again, which closes the database helper before the
		// activity ends.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	public void initAdView() {
		// The ad configuration expires after 300000 ms, that is five minutes, and test mode is
		// off.
		AdWhirlManager.setConfigExpireTimeout(300000); // 5分钟后反复调度

		AdWhirlTargeting.setTestMode(false); // 设置测试模式

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		final float DENSITY = this.getResources().getDisplayMetrics().density;
		// 计算用于显示的实际像素宽和高
		int widthInPixels = (int) (320 * DENSITY + 0.5f);
		int heightInPixels = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				widthInPixels, heightInPixels);
		// The banner is pinned to the bottom centre of the root layout.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// 把广告布局添加到Activity布局之中
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();

	}

	/**
	 * Groups come from app.categoryTag and children from app.categoryChild, two lists that
	 * LoadCategorysTask builds at the same indexes, so group i of one matches entry i of the
	 * other.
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

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorygroup, null);
			}
			TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
			String section = app.categoryTag.get(groupPosition);
			grouptext.setText(section);

			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorychild, null);
			}
			// Chooses the row background by position: a lone child is fully rounded, the first
			// child is rounded on top, the last child is rounded at the bottom, and the others are
			// square.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else if (childPosition == 0) {
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			} else if (isLastChild) {
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			} else {
				convertView.setBackgroundResource(R.drawable.item_no_radius);
			}

			ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.child_text);

			DalvonixCategory appwallCategory = app.categoryChild.get(groupPosition).get(childPosition);

			child_text.setText(appwallCategory.getTitle());
			// Favorites and History use built-in icons; every other child shows its cover bitmap,
			// which stays empty until LoadCategorysTask has downloaded it.
			if ("Favorites".equals(appwallCategory.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History"
					.equals(appwallCategory.getTitle())) {
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
				child_icon.setImageBitmap(appwallCategory.getBitmap());
			}

			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Feeds the tag names to the category gallery, one item per entry of app.categoryTag.
	 */
	class MyGalleryAdapter extends BaseAdapter {

		public int getCount() {

			return app.categoryTag.size();
		}

		public Object getItem(int arg0) {
			return app.categoryTag.get(arg0);
		}

		public long getItemId(int arg0) {

			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup arg2) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.gallery_item, null);
			}
			TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}

	}

	/**
	 * Fetches the category map and builds app.categoryChild in tag order. It publishes
	 * SHOW_CATEGORY to attach the adapters, then downloads covers one at a time and publishes
	 * SHOW_CATEGORY_IMAGE after each, so the list redraws as the icons arrive. Favorites and
	 * History have no cover to download.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String key : app.categoryTag) {
					app.categoryChild.add(data.get(key));
				}

				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> appwallCategorys = app.categoryChild.get(i);
					for (int j = 0; j < appwallCategorys.size(); j++) {
						DalvonixCategory appwallCategory = appwallCategorys.get(j);
						if ("Favorites".equals(appwallCategory.getTitle())) {
							continue;
						} else if ("History"
								.equals(appwallCategory.getTitle())) {
							continue;
						}
						String url = appwallCategory.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);
						if (bitmap != null) {
							appwallCategory.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}

					}

				}
			}
			return true;
		}

		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();
				// The gallery is used only with more than two tags. Example: with 2 tags it is
				// hidden, and the list alone shows them.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(Gallery.GONE);
				}

				// Every group is expanded, so all categories are visible without taps.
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
	 * 异步加载某一页的图片列表
	 * 
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		/**
		 * Runs on app.tpe. It stops if the page is more than WILL_LOAD_PAGE_COUNT away from
		 * currPage, skips a URL already listed in runThreads, fetches the list, and caches it
		 * under the page URL. Images are dispatched only when the page is still the current one;
		 * an adjacent page only fills the cache, so a later fling shows it at once.
		 */
		public void run() {
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
				return;
			}

			if (page == currPage)
				handler.sendEmptyMessage(6);

			String curr_url = app.currURL(page);
			// A second Runnable for a URL already being fetched returns here; the first one's
			// result reaches both through the cache.
			if (runThreads.contains(curr_url)) {
				return;
			}
			runThreads.add(curr_url);

			ArrayList<WallpaperBean> result = DataCenter.GetImageList(curr_url);
			runThreads.remove(curr_url);
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(curr_url, result);
				if (Math.abs(page - currPage) < WILL_LOAD_PAGE_COUNT) {

					handler.sendEmptyMessage(7);

					// Cached thumbnails go straight to imageHandler as message 5, and missing ones
					// get their own LoadImageThread.
					for (int i = 0; i < result.size(); i++) {
						WallpaperBean bean = result.get(i);
						Bitmap bitmap = DalvonixTools.readImage(
								WallpapersBoxActivity.this, bean.thumbnail, false);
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
				// A failed or empty fetch caches nothing, so the next onChangeBegin for this page
				// asks for the list again.
				if (page == currPage)
					handler.sendEmptyMessage(7);
				return;
			}
		}
	}

	/**
	 * 用于异步加载图片
	 */
	private class LoadImageThread implements Runnable {
		/**
		 * Finds the thumbnail URL for one cell, from the cached server list or from the "s240"
		 * form of the local photo URL. For the current page it shows the cell spinner through
		 * message 13, downloads with cacheImage, and hands the bitmap to imageHandler, or recycles
		 * it if the page has changed.
		 */
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
				return;
			}

			// Message 13 also clears the cell to the placeholder before the download starts.
			if (page == currPage) {
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = position;
				msg.sendToTarget();
			}

			String url = "";
			switch (app.getStatus()) {
			case 5:
			case 1:
			case 2:
				ArrayList<WallpaperBean> allresult = app.getCacheData(page);
				if (allresult != null && position < allresult.size()) {
					url = allresult.get(position).thumbnail;
				}
				break;
			case 3:
			case 4:
				List<String> datas = app.createCurrPageData(page);
				if (position < datas.size()) {
					url = StringUtil.reDoUrl(datas.get(position), "s240");
				}
				break;
			}

			if (StringUtil.isNull(url)) {
				return;
			}
			// The same URL already being downloaded by another Runnable is not fetched twice.
			if (runThreads.contains(url)) {
				return;
			}
			runThreads.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false, false);
			runThreads.remove(url);
			if (bitmap == null) {
				return;
			}
			// The page is checked again after the download because the user may have flung away
			// while it ran.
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

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity creates each managed dialog once per id and reuses it on later showDialog
		// calls, which keeps the stored dialog fields valid for message 12.
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// The user can back out of the loading dialog; the load itself keeps running.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = (AlertDialog) new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface arg0, int arg1) {
									isflinish = true;
									finish();
								}

							}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();

			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = (AlertDialog) new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = (AlertDialog) new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = (AlertDialog) new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
							startActivity(it);
						}

					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();

			break;
		}
		return dialog;
	}

	/**
	 * onPreExecute shows the loading dialog except for favorites and history. The background step
	 * sets pageCount and either publishes progress, which runs onChangeBegin on the UI thread, or
	 * sends message 11 when there are no pages. onPostExecute closes the dialog again.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			switch (app.getStatus()) {
			case 3:
			case 4:
				break;
			default: {
				showDialog(ALERT_LOAD_DATA);
			}

			}

		}

		@Override
		protected Boolean doInBackground(Integer... params) {

			switch (app.getStatus()) {
			case 5:
			case 1:
			case 2: {
				String url = app.currURL(0);

				// Server page counts are cached under the URL of page 0, and only positive counts
				// are stored, so a failed count is requested again next time.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			}
			case 4:
			case 3: {
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(),
						null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Local photos are four to a page, rounded up. Example: 9 photos give (9 - 1)
					// / 4 + 1 = 3 pages, 8 give 7 / 4 + 1 = 2, and an empty list gives 0.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			}

			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}

				// The value published is not read; onProgressUpdate only needs to run on the UI
				// thread to call onChangeBegin.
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
			default: {
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
			}

			}

		}
	}

	/**
	 * Runs every minute on the timer thread. When the app's private file list reaches 60 entries,
	 * every file whose name does not start with "cate_" is deleted, so category covers survive.
	 * Example: 75 files including 10 "cate_" files leave those 10, while 59 files are left alone.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();

			if (files == null || files.length <= 0) {
				return;
			}
			AWLog.i("curr cache file count :" + files.length);
			if (files.length >= 60) {

				for (String filename : files) {
					if (filename.startsWith("cate_")) {
						continue;
					}
					switch (app.getStatus()) {
					case 5:
					case 1:
					case 2: {
						deleteFile(filename);
						break;
					}
					case 3:
					case 4: {
						deleteFile(filename);
						break;
					}
					}
				}
			}

		}

	}

}
