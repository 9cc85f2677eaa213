/*
 * Runs a fullscreen wallpaper browser that shows thumbnails four to a page and swaps between two
 * identical four-tile layouts when the user flings left or right. The mode lives in the
 * application object's status: 1 home, 2 search, 3 favorites, 4 history, 5 category. Modes 1, 2
 * and 5 page through wallpaper lists fetched per page URL and kept in a static cache. Modes 3 and
 * 4 page through photo URLs read from the local database. changeAppStatus starts
 * LoadPageCountTask, which sets pageCount and calls onChangeBegin; that fills the tiles and posts
 * delayed messages which queue LoadImageListThread and LoadImageThread on the app's executor,
 * whose bitmaps return through imageHandler to onShowImage. Workers and handlers all compare their
 * page against the shared currPage, so work for pages more than one step away is dropped.
 */
package com.dalvonix.christmastreepics;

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
import com.dalvonix.christmastreepics.data.DalvonixCategory;
import com.dalvonix.christmastreepics.data.WallpaperBean;
import com.dalvonix.christmastreepics.util.AWLog;
import com.dalvonix.christmastreepics.util.DalvonixTools;
import com.dalvonix.christmastreepics.util.HttpUtils;
import com.dalvonix.christmastreepics.util.StringUtil;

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
 * 这是桌版主类，
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Dialog ids for showDialog, built in onCreateDialog. Handler message 11 picks one of the four
	 * "no data" dialogs from the app status, and finish shows FLINISH_APP until the user confirms.
	 */
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_DATA = 2;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	public static final int FLINISH_APP = 3;
	public static final int ALERT_LOAD_DATA = 1;
	/**
	 * Suffixes passed to app.setUrlType for the latest, popular and random orderings. How they
	 * combine with the current URL is decided inside app.currURL.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Action of the broadcast that InitAppTask.onPostExecute sends when the recommended package is
	 * not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.christmastreepics.alert";

	/**
	 * 一次列表预加载的页数
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Keys "view1" and "view2" each map to the four tile ImageViews of one layout, in index order
	 * 0 to 3. That index is the tile index carried in handler messages and used with processs.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * The two pages of the double buffer. onFling makes one VISIBLE and the other INVISIBLE before
	 * loading, and onShowImage writes into whichever is visible.
	 */
	public RelativeLayout view1, view2;
	/**
	 * 1-based page on screen. Worker threads read it to decide whether their page is still wanted,
	 * and onShowImage discards bitmaps for any other page.
	 */
	public int currPage;
	/**
	 * Total pages for the current source. LoadPageCountTask sets it on a background thread, and
	 * the handlers use it as the upper bound when prefetching.
	 */
	public int pageCount;
	/**
	 * Loaded in initAnimation. right_in and in_left also toggle the menu bar and hide the search
	 * bar when a page slides in.
	 */
	public Animation right_in, left_out, out_right, in_left, fade_in, fade_out;
	private ExpandableListView catelist;
	private Gallery categallery;
	private TextView popularbutton, randombutton, latestbutton;
	private ImageButton searchbutton;
	/**
	 * Static, so it is shared by every instance of this activity. changeAppStatus reads its length
	 * to block empty searches.
	 */
	public static EditText searchtext;
	private ViewFlipper viewFlipper;
	private RelativeLayout searchview;
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	/**
	 * One spinner per tile, index 0 to 3. Message 13 shows it, and onShowImage hides it once a
	 * non-null bitmap arrives for the current page.
	 */
	private ArrayList<ProgressBar> processs;
	/**
	 * List-fetch spinner. Message 6 shows it and message 7 hides it, and readCacheForServer also
	 * hides it when the page's list is already cached.
	 */
	private ProgressBar loading;
	private ImageView showmenu;
	private TextView pageText;
	private LinearLayout menus;
	private DalvonixApp app;
	/**
	 * Labels for the page picker opened from pageText. LoadPageCountTask rebuilds it whenever
	 * pageCount is above zero.
	 */
	private String[] pagenum;
	/**
	 * Direction of the last fling, true for forward. willLoadMore uses it to prefetch the page in
	 * the direction of travel first.
	 */
	private boolean isNext;
	public GestureDetector mGestureDetector;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	/** 正在下载的url */
	private Vector<String> runThreads = new Vector<>();

	/**
	 * 主要用于处理主线程加载其他需要操作的资源
	 * <p>
	 * 6/7 列表加载进度, 11 无数据, 12 关闭提示框, 13 图片加载进度, 15/16 延迟加载列表
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// This Handler is created on the main thread, so every case runs there and may touch
			// views. Worker threads post to it instead of touching views themselves.
			switch (msg.what) {
			// Shows tile arg1's spinner and resets that tile to the placeholder.
			case 13:
				showImageProcess(msg.arg1);
				break;
			// Neighbour prefetch from willLoadMore. The page must be in 1..pageCount, within one
			// page of currPage, and not yet cached. For example, with currPage 3 and pageCount 3,
			// the message for page 4 is dropped, and page 2 is fetched only if its list is
			// missing.
			case 15:
				int refreshPage1 = msg.arg1;
				if (refreshPage1 > 0 && refreshPage1 <= pageCount
						&& Math.abs(refreshPage1 - currPage) <= 1
						&& app.getCacheData(refreshPage1) == null) {
					app.tpe.execute(new LoadImageListThread(refreshPage1));
				}
				break;
			// Delayed load from a cache miss in readCacheForServer. The cache is not checked
			// again, but the page must still be in range and within one page of currPage when the
			// 500 ms delay ends.
			case 16:
				int delayrefrshPage = msg.arg1;
				if (delayrefrshPage > 0 && delayrefrshPage <= pageCount
						&& Math.abs(delayrefrshPage - currPage) <= 1) {
					AWLog.i("Load list:" + delayrefrshPage);
					app.tpe.execute(new LoadImageListThread(delayrefrshPage));
				}

				break;
			// No pages were found. The tiles are cleared for page 1 (setting currPage first lets
			// onShowImage accept the call), and a dialog is chosen by status; status 5 reuses the
			// general no-data dialog.
			case 11:
				for (int i = 0; i < 4; i++) {
					currPage = 1;
					pageCount = 1;
					onShowImage(currPage, i, false, null);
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
				// Closes the dialog two seconds later through case 12.
				Message msg1 = handler.obtainMessage();
				msg1.what = 12;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			// Each dialog field is set only after onCreateDialog has built it once, hence the null
			// checks. Status 2 returns focus to the search box; every other status also advances
			// the ViewFlipper.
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
			// Messages 6 and 7 come from LoadImageListThread, which cannot touch views from its
			// worker thread.
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Runs CacheFileMonitorTimer, scheduled in startJob and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	/** 2 加载缩略图, 5 缩略图加载完成 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Also bound to the main thread. Case 2 starts a thumbnail download and case 5
			// delivers a finished bitmap.
			switch (msg.what) {
			// arg1 is the page and arg2 the tile. The same within-one-page test as the list loads
			// drops requests for pages the user has already left.
			case 2:
				int refreshPage = msg.arg1;
				if (refreshPage > 0 && refreshPage <= pageCount
						&& Math.abs(refreshPage - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(refreshPage, msg.arg2));
				}
				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap sets process to true, so the tile keeps its placeholder
				// background.
				onShowImage(msg.arg1, msg.arg2, bitmap == null ? true : false,
						bitmap);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * While false, finish() shows the quit confirmation instead of closing. The confirm buttons
	 * set it to true and call finish again.
	 */
	private boolean isflinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DalvonixApp) getApplication();

		// Android requires requestWindowFeature before setContentView and throws if content has
		// already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.wallpaperbox);
		// initView must run first because the animation listeners and changeAppStatus use its
		// views. initAdView needs the inflated root layout, and changeAppStatus comes last because
		// it starts loading into the tiles.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		// 首次默认进入应用使用最新url
		changeAppStatus(1);
	}

	/**
	 * 首次初始化由主动调用，
	 * <p>
	 * 状态: 1 主页, 2 搜索, 3 收藏, 4 历史, 5 分类
	 * @param newStatus
	 */
	private void changeAppStatus(int newStatus) {
		// An empty search returns before the status changes, so the previous mode and its pages
		// stay on screen.
		if (newStatus == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != newStatus) {
			app.setStatus(newStatus);
		}

		// app.getStatus() now equals newStatus. Only status 1 goes through startJob, which also
		// checks the network and starts the timer, category and settings tasks; the other modes
		// only recount pages.
		switch (app.getStatus()) {
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		// Status 2 hides the keyboard and clears the ordering buttons before counting pages for
		// the search URL.
		case 2:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				// 隐藏输入框
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				buttonCheck(3);// 清空最新，最热，随机按钮状态
				currPage = 1;
				new LoadPageCountTask().execute(0);// 异步调取所有数据
			}
			break;
		// buttonCheck(3) passes an id that matches none of the three buttons, so its default
		// branch sets all of them unselected.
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
		// Status 5 keeps the URL and type the caller just set, from an ordering button or a
		// category.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * 表示图片加载进度
	 * @param index
	 */
	private void showImageProcess(int index) {
		// Shows the spinner, then clears the tile to the placeholder so an older bitmap is not
		// left under it.
		processs.get(index).setVisibility(View.VISIBLE);
		// 控制最后才载进来的图片显示出来
		onShowImage(currPage, index, true, null);
	}

	private void startJob() {
		// With no active network it shows only a dialog, whose button sets isflinish and closes
		// the activity, so none of the loading tasks start.
		ConnectivityManager connec = (ConnectivityManager) 
        getSystemService(Context.CONNECTIVITY_SERVICE);
		// 网络不可用
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
			.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									isflinish = true;
									finish();
								}
					}).show();
		} else {
			// app启动间隔1分钟检查一次缓存文件夹
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first cleanup runs 60 s after start, then every 60 s until onDestroy cancels the
			// timer.
			timer.schedule(task, 60000L, 60000L);

			new LoadPageCountTask().execute(0);

			new LoadCategorysTask().execute(true);

			// From Honeycomb on, AsyncTask.execute runs tasks one at a time on a single thread.
			// The thread pool keeps InitAppTask, which can sleep for many seconds, from delaying
			// the page count and category tasks.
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
		// Cancelling stops further cleanup runs on the timer's thread after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 
	 * 说明当前页的前一页与当前页的后一页
	 */
	private void willLoadMore(int currPage) {
		// Queues message 15 for currPage+1 and currPage-1 and lets the handler drop out-of-range
		// or cached pages. Flinging forward to page 3 loads page 4 after 2000 ms and page 2 after
		// 3000 ms; flinging back swaps the delays.
		int refreshPage = currPage + 1;
		int loadingByPageDelay = 0;
		int loadingByListDelay = 0;

		// 按翻页方向先加载下一页或者上一页
		if (isNext) {
			loadingByPageDelay = 2000;
			loadingByListDelay = 3000;
		} else {
			loadingByPageDelay = 3000;
			loadingByListDelay = 2000;
		}

		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = refreshPage;
		handler.sendMessageDelayed(msg1, loadingByPageDelay);

		// 加载此时页的上一页或者下一页的数据
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = currPage - 1;
		handler.sendMessageDelayed(msg2, loadingByListDelay);
	}

	/**
	 * 更换页码(显示分页栏界面),加载每页数据
	 */
	void onChangeBegin() {
		// Server modes read the per-URL list cache; favorites and history read the local photo
		// list.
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
		// 切换分页
		pageText.setText(currPage + "/" + pageCount);

		// 加载当前页的上一页,下一页
		willLoadMore(currPage);
	}

	private void readCacheForLocal(int page) {
		// Returns at most four URLs for this page; fewer on the last page.
		List<String> temp = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			Bitmap bitmap = null;
			if (i < temp.size()) {
				// LoadImageThread applies the same reDoUrl transform, so both read and write the
				// same cached image.
				String url = StringUtil.reDoUrl(temp.get(i), "s240");
				bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, url,
						false);

				// Shown with process true even when the bitmap was found, so local tiles keep the
				// placeholder background behind the image.
				onShowImage(page, i, true, bitmap);
				// 进行图片下载
				if (bitmap == null) {
					// A missing thumbnail is requested after 500 ms via imageHandler case 2, which
					// skips it if the user has moved more than one page away by then.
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
		// Returns null when this page's list has not been fetched yet.
		ArrayList<WallpaperBean> temp = app.getCacheData(page);
		// 缓存里面没有取到图片,需采取异步线程下载
		if (temp == null) {
			// The tiles are blanked first so the outgoing page's images do not show on the new
			// page. The 500 ms delay lets message 16 skip pages flung past quickly.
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
			// Tiles beyond the list length on a short last page are cleared instead.
			for (int i = 0; i < 4; i++) {
				Bitmap bitmap = null;
				if (i < temp.size()) {
					bitmap = DalvonixTools.readImage(
							WallpapersBoxActivity.this, temp.get(i).thumbnail,
							false);
					// The placeholder background is kept only while the bitmap is still missing.
					onShowImage(page, i, bitmap == null ? true : false, bitmap);
					// 进行图片下载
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
	 * 显示图片，不做异步处理
	 * @param index
	 * @param process
	 * @param bitmap
	 */
	private void onShowImage(int currPage, int index, boolean process,
			Bitmap bitmap) {
		// A bitmap for a page that is no longer current is recycled instead of shown; this covers
		// results that arrive after a fling.
		if (currPage != this.currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		} else {
			ArrayList<ImageView> imgs = null;
			// 0 is View.VISIBLE, so the visible layout of the pair receives the image.
			if (view1.getVisibility() == 0) {
				imgs = imageViewMap.get("view1");
			} else {
				imgs = imageViewMap.get("view2");
			}
			if (imgs != null) {
				ImageView iv = imgs.get(index);
				iv.setImageBitmap(bitmap);

				// process chooses the placeholder background for loading tiles and no background
				// for loaded or empty ones.
				if (process) {
					iv.setBackgroundResource(R.drawable.imageback);
				} else {
					iv.setBackgroundDrawable(null);
				}
			}

			// Clearing a tile with null leaves its spinner as it was; only a real bitmap hides it.
			if (bitmap != null && currPage == this.currPage) {
				processs.get(index).setVisibility(View.GONE);
			}

		}
	}

	/**
	 * Menu.FIRST is 1, so these ids run 1 to 7. UPLOAD_DIALOG is used as a dialog id, and its
	 * value 7 stays clear of the dialog ids 1 to 6 above.
	 */
	private static final int MENU_INFO = Menu.FIRST + 0;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final int UPLOAD_DIALOG = Menu.FIRST + 6;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem infoItem = menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details);
		infoItem.setAlphabeticShortcut('I');

		MenuItem appItem = menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market);
		appItem.setAlphabeticShortcut('A');

		MenuItem searchItem = menu.add(0, MENU_SEARCH, 0,
				getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search);
		searchItem.setAlphabeticShortcut('Q');

		MenuItem uploadItem = menu.add(0, MENU_UPLOAD, 0,
				getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload);
		uploadItem.setAlphabeticShortcut('U');

		MenuItem preferenceItem = menu.add(0, MENU_SHARE, 0,
				getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share);
		preferenceItem.setAlphabeticShortcut('S');

		MenuItem preferencesItem = menu.add(0, MENU_PREFERENCES, 0,
				getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences);
		preferencesItem.setAlphabeticShortcut('P');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// A missing handler for the store URI is caught and logged, so the tap does nothing
			// instead of crashing.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_SEARCH:
			// Shows the search bar and hides the page label, menu button and menu bar. The next
			// page slide-in animation hides the search bar again.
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
			Intent preferenceActivity = new Intent(this,
					SettingActivity.class);
			startActivity(preferenceActivity);
			return true;
		case MENU_UPLOAD:
			// Breaks instead of returning, so the result comes from the superclass call below.
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:

			// Sharing happens only after InitAppTask has filled in the share title; before that
			// the item does nothing.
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
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 初始化动画
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// fade_in hides the menu button and page label as the bar starts fading in, and makes the
		// bar visible when the fade ends.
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
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}
		});
		// fade_out restores the menu button and page label once the bar has faded away.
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
		// Runs as the next page slides in from the right during a forward fling.
		right_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

				// With the bar hidden on page 1 it fades the bar in; with the bar shown it fades
				// it out. Otherwise, if the search bar had hidden the menu button, it restores the
				// button and page label directly.
				if (menus.getVisibility() != View.VISIBLE
					&& currPage == 1) 
				{
					menus.startAnimation(fade_in);
				} 
				else if (menus.getVisibility() == View.VISIBLE) {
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

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		// Runs as the previous page slides in during a backward fling. Unlike right_in, it does
		// not restore the button and label hidden by the search bar.
		in_left.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
				if (menus.getVisibility() != View.VISIBLE
					&& currPage == 1) 
				{
					menus.startAnimation(fade_in);
				}
				else if (menus.getVisibility() == View.VISIBLE) {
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		// The three ordering buttons keep the current URL (home or category), change only the URL
		// type, and reload in status 5.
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
		// Picker items are 0-based, so choosing the third label loads page 3. onChangeBegin
		// reloads into the visible layout without swapping or animating.
		case R.id.pageText:
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.page_num).setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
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

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Position stays -1 for a status outside 1 to 5, and then nothing opens.
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// In server modes a tap counts only when this page's list is cached and the tapped
			// tile index, from get4Position, is within that list.
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> temp = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (temp == null || temp.size() <= 0)
					return false;
				// The tapped tile index is tested against the list size below, so a tap on an
				// empty tile of a short last page opens nothing.
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= temp.size()) {
					return false;
				}
			} else {
				return false;
			}
			break;
		case 4:
		case 3:
			List<String> temp = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= temp.size()) {
				return false;
			}
			break;
		}
		// PhotoActivity receives the tile, page and page count.
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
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

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		// A swipe that drifts more than 250 px vertically is ignored. A page change needs at least
		// 100 px of horizontal travel and a horizontal speed above 200 px/s. For example, a start
		// x of 400 and end x of 250 at -800 px/s moves to the next page.
		if (Math.abs(e1.getY() - e2.getY()) > 250)
			return false;
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(WallpapersBoxActivity.this,
						getString(R.string.lastpage));
			} else {
				// The visibilities are swapped before onChangeBegin so that onShowImage writes the
				// new page into the incoming layout; the animations then slide the old layout out.
				currPage = currPage + 1;

				// 双缓冲
				// 跳下一页的时候
				if (view1.getVisibility() == View.VISIBLE) {
					// 当前显示第一组

					view1.setVisibility(View.INVISIBLE);
					view2.setVisibility(View.VISIBLE);
					isNext = true;
					onChangeBegin();
					view1.startAnimation(left_out);
					view2.startAnimation(right_in);
				} else {
					// 隐藏第二组
					view2.setVisibility(View.INVISIBLE);
					view1.setVisibility(View.VISIBLE);

					isNext = true;
					onChangeBegin();
					view2.startAnimation(left_out);
					view1.startAnimation(right_in);
				}
			}
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			// Mirrors the forward case: it stops at page 1, otherwise it swaps layouts and slides
			// the previous page in from the left.
			if (currPage <= 1) {
				DalvonixTools.tolMessage(WallpapersBoxActivity.this,
						getString(R.string.firstpage));
			} else {
				currPage = currPage - 1;

				// 跳上一页的时候
				if (view1.getVisibility() == View.VISIBLE) {
					// 当前显示第一租

					view2.setVisibility(View.VISIBLE);
					view1.setVisibility(View.INVISIBLE);
					isNext = false;
					onChangeBegin();
					view1.startAnimation(out_right);
					view2.startAnimation(in_left);
				} else {
					// 隐藏第一租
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

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void initMainView() {
		// The order of the ids fixes tile indices 0 to 3 in each layout, matching the processs
		// spinners.
		int imgs[] = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imgArrayList1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			imgArrayList1.add((ImageView) findViewById(imgs[i]));
		}

		int imgs2[] = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imgArrayList2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imgArrayList2.add((ImageView) findViewById(imgs2[i]));
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imgArrayList1);
		imageViewMap.put("view2", imgArrayList2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		// Both layouts forward their touches to one detector, whose callbacks are this activity's
		// OnGestureListener methods.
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

		// 设置长按监听
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * 控件变量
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

		int processid[] = { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };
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
		// The title decides the action: "Favorites" and "History" switch to local statuses 3 and
		// 4. Any other child loads its source URL with the latest ordering in status 5.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(3);
					return false;
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(4);
					return false;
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
		// Selecting a gallery cell selects the catelist group at the same index; both adapters
		// index app.categoryTag.
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View v,
							int pos, long id) {
						v.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(pos);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * 选择按钮
	 * @param id
	 */
	void buttonCheck(int id) {
		// Highlights one ordering button and sets the other two unselected. Any other id sets all
		// three unselected.
		switch (id) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources()
					.getColor(android.R.color.white));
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
			popularbutton.setTextColor(getResources()
					.getColor(android.R.color.white));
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
			randombutton.setTextColor(getResources()
					.getColor(android.R.color.white));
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

	@Override
	public void finish() {
		// Until isflinish is set, every finish call, including the back key, shows the
		// confirmation instead. The database helper is closed only on the real exit.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * 
	 * 加载图片缩略图列表
	 */
	class LoadImageListThread implements Runnable {

		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// Runs on app.tpe, possibly well after it was queued, so the page is checked against
			// currPage again here.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					// Only the current page shows the list spinner; neighbour prefetches load
					// silently.
					handler.sendEmptyMessage(6);
				}

				String url = app.currURL(page);
				// runThreads holds the URLs being fetched. A request for a URL already in flight
				// is skipped, and the URL is removed once the fetch returns.
				if (!runThreads.contains(url)) {
					runThreads.add(url);

					ArrayList<WallpaperBean> result = DataCenter
							.GetImageList(url);

					runThreads.remove(url);

					// Only non-empty lists are cached, so an empty or failed fetch is retried the
					// next time this page is visited.
					if (result != null && result.size() > 0) {
						DalvonixApp.cache.put(url, result);

						// 加载列表后立即加载图片

						if (Math.abs(page - currPage) < 1) {
							// Only a list that is still for the current page gets its thumbnails
							// loaded now. A neighbour only gets its list cached, and its images
							// load when the user arrives.
							handler.sendEmptyMessage(7);

							for (int i = 0; i < result.size(); i++) {
								WallpaperBean bean = result.get(i);

								// Thumbnails already on disk are posted straight to imageHandler;
								// missing ones are queued for download, one task per tile.
								Bitmap bitmap = DalvonixTools.readImage(
										WallpapersBoxActivity.this,
										bean.thumbnail, false);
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
					} else if (page == currPage) {
						// A failed or empty fetch for the current page still hides the spinner.
						handler.sendEmptyMessage(7);
					}
				}
			}
		}
	}

	/**
	 * 
	 * 加载图片缩略图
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
			// The same within-one-page test as the list thread. Only the current page shows the
			// tile spinner, through message 13.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}

				// The URL stays empty if the page's list was dropped or the tile is past the end
				// of the list. The empty-string check below then skips the download.
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						// 加载边缩略图url
						url = bean.get(position).thumbnail;
					}
					break;
				case 4:
				case 3:
					List<String> url2 = app.createCurrPageData(page);
					if (position < url2.size()) {
						url = StringUtil.reDoUrl(url2.get(position), "s240");
					}
					break;
				}

				// runThreads stops two tasks from downloading the same thumbnail at once.
				if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url, false, false);
					runThreads.remove(url);
					// If the page changed during the download, the bitmap is recycled instead of
					// posted.
					if (null != bitmap) {
						if (page == currPage) {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = position;
							msg.obj = bitmap;
							msg.what = 5;
							msg.sendToTarget();
						} else {
							bitmap.recycle();// 释放该内存
						}
					}
				}
			}
		}
	}

	/**
	 * 初始化广告条
	 */
	public void initAdView() {

		// The ad configuration expires after 1000 * 60 * 5 = 300000 ms, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, // context
				getString(R.string.adwhirl_key) // Your adWhirl Application Key
		);

		float DENSITY = this.getResources().getDisplayMetrics().density;
		// Converts 320 x 52 dp to pixels, rounding to nearest. At density 1.5 that is (int)480.5 =
		// 480 by (int)78.5 = 78.
		int ad_with = (int) (320 * DENSITY + 0.5f);
		int ad_height = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				ad_with, ad_height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// The banner is added last to the root layout, aligned to the bottom centre, so it draws
		// above the earlier children.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);

		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time each id is used, and the Activity reuses that
		// Dialog afterwards. So nodataDialog and the others keep the first instance they were
		// given.
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			return loadDataDialog;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			return nodataDialog;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			return noSearchDataDialog;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			return noFavoriteDialog;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			return noHistoryDialog;
		// Confirming sets isflinish and calls finish again, which closes the database and really
		// exits. Cancel just closes the dialog.
		case FLINISH_APP:
			return new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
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
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)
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

		}
		return null;
	}

	/**
	 * 异步加载列表的页数量
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Passed to publishProgress to run onChangeBegin on the main thread.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {

			// Local modes 3 and 4 skip the loading dialog; onPostExecute skips the dismiss for the
			// same statuses.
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
				// The page-count URL is currURL(0), and that URL keys pageCache. A counted source
				// is fetched again only after pageCache loses its entry.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					// Counts of zero or less are not cached, so a failed count is fetched again
					// next time.
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case 3:
			case 4:
				ArrayList<String> temp = app.getDb().showPhoto(app.getStatus(),
						null);
				if (temp != null && temp.size() > 0) {
					app.setLocalPhotos(temp);
					// Rounds up to whole pages of four. For example, 9 photos give (9-1)/4+1 = 3
					// pages, and 8 give 2.
					pageCount = (temp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}

			// The labels are built on this background thread and read later by the page picker on
			// the main thread.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress moves onChangeBegin to the main thread, because it touches
				// views.
				publishProgress(CHANGE_VIEW);
			} else {
				// With no pages, message 11 clears the tiles and shows the matching no-data
				// dialog.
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

			// The status is read again here, so a status change made while the task ran decides
			// whether the dialog is dismissed.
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

	class MyAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			// Groups come from app.categoryTag, and children from app.categoryChild at the same
			// index. LoadCategorysTask builds both lists in the same order.
			return app.categoryTag.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Throws if categoryChild has no list at this index.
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
			// The shape depends on the child's position. A lone child is rounded all round. In a
			// group of three, child 0 gets rounded top corners, child 1 none, and child 2 rounded
			// bottom corners.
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
			// Favorites and History use system icons; other categories show the cover bitmap
			// LoadCategorysTask attached, which may still be null.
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

	class MyGalleryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// One cell per category tag, in the same order as the catelist groups, so a gallery
			// position selects the matching group.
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

	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// The result map holds "tags", an ordered tag list, and "data", a map from tag to its
			// categories. A null or empty map leaves the category UI unset.
			HashMap datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> temp = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// categoryChild is filled in tag order so that its index matches categoryTag's for
				// both adapters.
				for (String tag : app.categoryTag) {
					app.categoryChild.add(temp.get(tag));
				}
				// The list is shown before any cover is fetched. Each cover that arrives triggers
				// a refresh through SHOW_CATEGORY_IMAGE.
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History have no cover to fetch, because the adapter gives
						// them system icons.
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
				// The gallery is attached only for more than two tags and is hidden otherwise.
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
				// Redraws the list so the cover just attached to its category appears.
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/** 初始化页加载的URL The app init request url */
	private class InitAppTask extends
			AsyncTask<Integer, String, Integer> {
		/**
		 * Result codes that onPostExecute switches on.
		 */
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {

			// The response of this first request is not used.
			HttpUtils.requestXML("http://status.example/status.php");

			// A null or empty response ends the task with NET_ERROR, as does any missing JSON key
			// through JSONException.
			String jsonStr = HttpUtils.requestXML("http://settings.example/setting");
			// A default language of "zh" selects the "cn" strings below; every other language
			// selects "en".
			String lan = Locale.getDefault().getLanguage();
			try {

				if (jsonStr != null && jsonStr.length() > 0) 
				{
					JSONObject json = new JSONObject(jsonStr);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));

					JSONObject json_recommend_app_title = json
							.getJSONObject("recommend_app_title");
					JSONObject json_recommend_app_description = json
							.getJSONObject("recommend_app_description");
					if (lan.equals("zh")) {
						app.setRecommend_app_title(json_recommend_app_title
								.getString("cn"));
						app.setRecommend_app_description(json_recommend_app_description
								.getString("cn"));
					} else {
						app.setRecommend_app_title(json_recommend_app_title
								.getString("en"));
						app.setRecommend_app_description(json_recommend_app_description
								.getString("en"));
					}

					app.setShare_app(json.getString("share_app"));
					JSONObject json_share_app_description = json
							.getJSONObject("share_app_description");
					JSONObject json_share_app_title = json
							.getJSONObject("share_app_title");
					if (lan.equals("zh")) {
						app.setShare_app_description(json_share_app_description
								.getString("cn"));
						app.setShare_app_title(json_share_app_title
								.getString("cn"));
					} else {
						app.setShare_app_description(json_share_app_description
								.getString("en"));
						app.setShare_app_title(json_share_app_title
								.getString("en"));
					}

					JSONObject json_share_app_title2 = json
							.getJSONObject("share_picture_title");
					JSONObject json_share_app_description2 = json
							.getJSONObject("share_picture_description");
					if (lan.equals("zh")) {
						app.setShare_picture_description(json_share_app_description2
								.getString("cn"));
						app.setShare_picture_title(json_share_app_title2
								.getString("cn"));
					} else {
						app.setShare_picture_description(json_share_app_description2
								.getString("en"));
						app.setShare_picture_title(json_share_app_title2
								.getString("en"));
					}

					// 0 disables the recommendation. Any other value is a delay in seconds,
					// applied only after the icon has been cached.
					long recomment_alert_time = json
							.getLong("recomment_alert_time");
					if (recomment_alert_time == 0) {
						return NO_ALERT;
					} else {
						Bitmap icon = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this,
								app.getRecommend_app_icon(), false, true);
						if (icon == null) {
							return NET_ERROR;
						} else {
							try {
								// 1000 * recomment_alert_time converts seconds to milliseconds; a
								// value of 30 waits 30000 ms on this pool thread.
								Thread.sleep(1000 * recomment_alert_time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// getPackageInfo throws NameNotFoundException when the package is not
							// installed, which leads to NEED_INSTALL. When it is installed the
							// task returns 6, which onPostExecute does not handle, so nothing
							// happens.
							WallpapersBoxActivity.this
									.getPackageManager().getPackageInfo(
											app.getRecommend_app(), 0);
							// 已经安装,不提示
							return 6;
						}
					}
				} else {
					return NET_ERROR;
				}
			} catch (PackageManager.NameNotFoundException e) {// 还没安装
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread. Only NEED_UPDATE and NEED_INSTALL send the broadcast; the
			// other results are just logged.
			switch (result) {

			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			// The broadcast carries the recommendation fields that doInBackground stored on the
			// app.
			case NEED_INSTALL: {
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);

				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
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

	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's own thread every minute and lists the app's private files from
			// Context.fileList.
			String[] files = fileList();
			if (files != null && files.length > 0) {
				// 当缓存文件夹的数量过多时候，主动删除无用的缓存文件
				AWLog.i("curr cache file count :" + files.length);
				// Below 60 files nothing is deleted. At 60 or more, every file whose name does not
				// start with "cate_" is removed; 75 files including 10 "cate_" ones leave just
				// those 10.
				if (files.length >= 60) {

					for (String fileName : files) 
					{
						// 保留分类封面缓存
						if (!fileName.startsWith("cate_")) {
							// Every status from 1 to 5 deletes the file, so the status only
							// matters if it is outside that range.
							switch (app.getStatus()) {
							case 1:
							case 2:
							case 5:
								deleteFile(fileName);
								break;
							case 3:
							case 4:
								deleteFile(fileName);
								break;
							}
						}
					}
				}
			}

		}

	}

}
