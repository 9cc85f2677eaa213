/*
 * Shows wallpapers as pages of four thumbnails on two page layouts that swap when the user swipes,
 * with a category list, search bar, options menu and ad banner. The status stored on the app
 * object decides where data comes from: statuses 1, 2 and 5 use remote lists, and statuses 3 and 4
 * use photo lists from the local database. LoadPageCountTask sets pageCount and then calls
 * onChangeBegin, which fills the current page from cache and posts delayed messages to handler and
 * imageHandler. Those handlers start LoadImageListThread and LoadImageThread on app.tpe, and the
 * workers post results back so that views are only changed on the UI thread. currPage is read by
 * the workers, which drop pages more than one away from it, and runThreads holds the keys and URLs
 * that are in flight so the same fetch is not started twice.
 */
package com.dalvonix.funnycatwallpapers;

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
import com.dalvonix.funnycatwallpapers.data.DalvonixCategory;
import com.dalvonix.funnycatwallpapers.data.WallpaperBean;
import com.dalvonix.funnycatwallpapers.util.AWLog;
import com.dalvonix.funnycatwallpapers.util.DalvonixTools;
import com.dalvonix.funnycatwallpapers.util.HttpUtils;
import com.dalvonix.funnycatwallpapers.util.StringUtil;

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
 * Acts as the click listener for its buttons and as the gesture listener for both page layouts;
 * every tap and fling on the grid comes back through the GestureDetector callbacks below.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Shared application object holding status, URL type, list caches, database and the executor
	 * that workers run on; both the UI thread and the worker threads read it.
	 */
	private DalvonixApp app;

	/**
	 * Search box; changeAppStatus(2) refuses to enter search mode while it is empty, and message
	 * 12 gives it focus again after the empty-result dialog closes.
	 */
	public static EditText searchtext;

	/**
	 * right_in and left_out animate a forward swipe, in_left and out_right a backward one; their
	 * start listeners also fade the menu bar.
	 */
	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	/**
	 * Fades for the menu bar; their listeners swap the bar with the menu button and page label.
	 */
	public Animation fade_in;
	public Animation fade_out;

	/** 两个页面各自的图片控件 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * The two page layouts alternate on each swipe; onShowImage writes into whichever one is
	 * VISIBLE, using the matching list in imageViewMap.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;

	/**
	 * Sort menu bar; it is shown or hidden by the fade animations and hidden when the search bar
	 * opens.
	 */
	private LinearLayout menus;
	/**
	 * Shows "current/total"; tapping it opens a page picker built from pagenum.
	 */
	private TextView pageText;

	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;

	/**
	 * Page-wide spinner, shown by handler message 6 and hidden by message 7 or by
	 * readCacheForServer when a list is already cached.
	 */
	private ProgressBar loading;
	/**
	 * One spinner per image slot; index i belongs to slot i (0 to 3) of the visible page.
	 */
	private ArrayList<ProgressBar> processs;
	private ImageView showmenu;

	/**
	 * Number of four-image pages for the current status; LoadPageCountTask writes it from a
	 * background thread and message 11 forces it to 1.
	 */
	public int pageCount;
	/** 当前页 */
	public int currPage;
	/**
	 * Direction of the last swipe; willLoadMore uses it to give the page ahead the shorter preload
	 * delay.
	 */
	private boolean isNext;
	/**
	 * showNext moves between its children; it is used by the tags and menubutton clicks, by
	 * category clicks and after the no-data dialogs close.
	 */
	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private Gallery categallery;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	/**
	 * Dialog references are set in onCreateDialog and kept so that message 12 and
	 * LoadPageCountTask can dismiss them; each stays null until its dialog is first shown.
	 */
	public ProgressDialog loadDataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noHistoryDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noFavoriteDialog;

	/**
	 * Receives touch events from both page layouts and calls back into this activity's onDown,
	 * onSingleTapUp and onFling.
	 */
	public GestureDetector mGestureDetector;

	/**
	 * Item ids for the options menu, matched in onOptionsItemSelected.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Action of the broadcast sent by InitAppTask when the recommended package is not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.funnycatwallpapers.alert";

	/* URL后缀 */
	private static final String LATEST = "_LATEST";
	/**
	 * Values handed to app.setUrlType by the Latest, Popular and Random buttons and by status 1.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/** 正在加载的图片URL */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Page picker labels, rebuilt each time a positive page count is found; entry i stands for
	 * page i + 1.
	 */
	private String[] pagenum; // 页面标签

	/**
	 * Runs on the thread that created the activity. Its messages are: 15 preloads a neighbouring
	 * list, 16 loads the current list, 13 shows a slot spinner, 6 and 7 show and hide the page
	 * spinner, 11 handles an empty result and 12 closes the empty-result dialog.
	 */
	Handler handler = new Handler() {

		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 15:

				// 预加载上一页，或下一页
				int lodePage = msg.arg1;
				// Accepts only real pages at most one away from currPage at the time the delayed
				// message runs; with currPage 3 and pageCount 5, page 4 passes and page 6 is
				// dropped, and a request for page 3 is dropped if the user has already reached
				// page 5.
				if (lodePage > 0 && lodePage <= pageCount
						&& Math.abs(lodePage - currPage) <= 1) {
					// Preloads only lists that are not cached yet, so swiping back and forth does
					// not refetch neighbours.
					if (app.getCacheData(lodePage) == null)
						app.tpe.execute(new LoadImageListThread(lodePage));
				}

				break;
			case 16:

				// 加载当前页列表
				lodePage = msg.arg1;
				// No cache check here, because readCacheForServer only sends 16 after it found no
				// cached list for the page.
				if (lodePage > 0 && lodePage <= pageCount
						&& Math.abs(lodePage - currPage) <= 1) {

					AWLog.i("Load list:" + lodePage);
					app.tpe.execute(new LoadImageListThread(lodePage));
				}
				break;

			case 13:

				// arg1 is the slot index 0 to 3 sent by LoadImageThread.
				int position = msg.arg1;
				showImageProcess(position);

				break;

			case 6:
				loading.setVisibility(View.VISIBLE);

				break;
			case 7:
				loading.setVisibility(View.GONE);

				break;
			case 11:

				// 没有数据显示在页面
				for (int i = 0; i < 4; i++) {
					// Setting currPage and pageCount to 1 before each call makes onShowImage's
					// page == currPage test pass, so all four slots are cleared with no bitmap and
					// no placeholder background.
					onShowImage(currPage = pageCount = 1, i, false, null);
				}

				// Picks the empty-result dialog that matches the status, so search, favourites and
				// history each get their own message.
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

				/** 2秒后关闭没数据弹出框 */
				Message msgclose = handler.obtainMessage();
				// Message 12 runs after two seconds; it closes the dialog, returns focus to the
				// search box for status 2, and moves the flipper to its next child for the other
				// statuses.
				msgclose.what = 12;
				handler.sendMessageDelayed(msgclose, 2000);

				break;
			case 12:
				switch (app.getStatus()) {
				case 2:

					// Each dismiss is guarded because the dialog field stays null until that
					// dialog has been created once.
					if (noSearchDataDialog != null) {
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}

					break;
				case 1:
				case 5:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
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
				}
				break;

			}
		};
	};

	/**
	 * Image messages: what 2 starts a download of one thumbnail (arg1 page, arg2 slot), and what 5
	 * shows the bitmap in obj at that page and slot.
	 */
	Handler imageHandler = new Handler() {

		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 2:

				// 下载一张缩略图
				int page = msg.arg1;
				// Uses the same window as handler: the page must exist and be no more than one
				// away from currPage when the delayed message runs.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				} else {
					return;
				}
				break;
			case 5:

				// 显示图片
				Bitmap bm = (Bitmap) msg.obj;
				// A null bitmap leaves the slot empty with the placeholder background on.
				onShowImage(msg.arg1, msg.arg2, bm == null, bm);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Order matters: the window feature goes before setContentView, the init methods look up views
	 * that later steps use, and changeAppStatus(1) comes last because it starts tasks that paint
	 * into those views.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DalvonixApp) getApplication();

		// requestWindowFeature must be called before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 去掉标题栏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox); // 设置屏幕使用的Layout文件

		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);
	}

	/**
	 * 状态: 1 最新(默认), 2 搜索, 3 收藏, 4 历史, 5 单个分类
	 */
	private void changeAppStatus(final int status) {

		// An empty search is rejected before the status is stored, so the previous status and its
		// page stay in place.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}

		// The status is kept on the app object because the background tasks, timer and gesture
		// code all read it from there.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}

		switch (app.getStatus()) {
		// 重新加载网络数据
		case 1:
			// Status 1 resets to the default URL sorted by latest and goes through startJob, which
			// also checks the network and starts the cache timer and the category and settings
			// tasks.
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:

			// 检查输入不为空
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}

			// Hides the soft keyboard so the results grid is not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);

			// 取消按钮选中
			buttonCheck(R.id.searchbutton);

			// Each of the other statuses starts on page 1 and only recounts pages;
			// LoadPageCountTask reads the new status and calls onChangeBegin itself.
			currPage = 1;
			new LoadPageCountTask().execute(0);

			break;
		case 3:

			// 取消按钮选中
			buttonCheck(R.id.searchbutton);

			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:
			// 取消按钮选中
			buttonCheck(R.id.searchbutton);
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
	 * Called for message 13 when a thumbnail download for the current page begins: it shows the
	 * slot spinner and the placeholder background with no bitmap.
	 */
	private void showImageProcess(final int i) {
		processs.get(i).setVisibility(View.VISIBLE);
		onShowImage(currPage, i, true, null);
	}

	/**
	 * With no active network a dialog is shown whose OK sets isflinish, so finish() closes at once
	 * instead of asking for confirmation.
	 */
	private void startJob() {
		// 检测网络

		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
					R.string.net_err_title).setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										final DialogInterface dialog,
										final int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			// 启动垃圾缓存回收机制
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First cleanup runs after 60 s and then every 60 s on the Timer thread; onDestroy
			// cancels it.
			timer.schedule(task, 60000, 60000);

			// On most versions plain execute runs AsyncTasks one at a time on a shared background
			// thread, so the page count loads before the categories.
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// InitAppTask may sleep for many seconds, so on Honeycomb and later it goes to the
			// thread pool executor and does not block the two tasks queued above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops the cleanup task from running after the activity is gone.
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Schedules list preloads for both neighbours of currPage, giving the page in the direction of
	 * travel 2 s and the other 3 s. With isNext true and currPage 4, page 5 is asked for after
	 * 2000 ms and page 3 after 3000 ms; handler drops page 0 or pages past pageCount.
	 */
	private void willLoadMore(final int currPage) {
		int p1, p2;
		/** 如果下一页 */
		if (isNext) {
			p1 = 2000;
			p2 = 3000;
		} else {
			p1 = 3000;
			p2 = 2000;
		}
		// 预加载下一页
		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = currPage + 1;

		handler.sendMessageDelayed(msg1, p1);

		// 预加载上一页
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = currPage - 1;

		handler.sendMessageDelayed(msg2, p2);
	}

	/**
	 * Run whenever currPage changes (swipe, page picker, new page count): it repaints the visible
	 * page from cached data, updates the label and schedules neighbour preloads.
	 */
	void onChangeBegin() {

		// 当前的page change了
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:

			// 读取一页的缓存信息
			readCacheForServer(currPage);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage);
			break;
		}
		// For page 3 of 7 the label reads "3/7".
		pageText.setText(currPage + "/" + pageCount);

		willLoadMore(currPage);

	}

	/**
	 * Local statuses take file paths from app.createCurrPageData and request each thumbnail in the
	 * "s240" variant; slots past the end of the list are cleared.
	 */
	private void readCacheForLocal(final int currPage) {
		List<String> lists = app.createCurrPageData(currPage);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < lists.size()) {

				Bitmap bm = DalvonixTools.readImage(WallpapersBoxActivity.this,
						StringUtil.reDoUrl(lists.get(i), "s240"), false);

				// The placeholder background stays on here even when a bitmap is found.
				onShowImage(currPage, i, true, bm);

				if (bm == null) {
					// A slot with no stored thumbnail asks imageHandler to download it 500 ms
					// later, when the page window is checked again.
					Message msg1 = imageHandler.obtainMessage();
					msg1.what = 2;
					msg1.arg1 = currPage;
					msg1.arg2 = i;
					imageHandler.sendMessageDelayed(msg1, 500);
				}

			} else {
				onShowImage(currPage, i, false, null);
			}
		}
	}

	/**
	 * 从缓存中读图片(服务器)
	 * 
	 * @param currPage
	 */
	private void readCacheForServer(final int currPage) {
		// A null result means the list for this page has not been fetched yet, so the slots are
		// cleared and handler message 16 fetches it 500 ms later.
		ArrayList<WallpaperBean> wpbs = app.getCacheData(currPage);
		if (wpbs == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(currPage, i, false, null);
			}
			Message msgloadData = handler.obtainMessage();
			msgloadData.what = 16;
			msgloadData.arg1 = currPage;

			handler.sendMessageDelayed(msgloadData, 500);

		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			// 显示当前页4张图
			for (int i = 0; i < 4; i++) {
				// Slots past the end of the list (for example the fourth slot of a three-item
				// page) are cleared.
				if (i < wpbs.size()) {
					WallpaperBean wpb = wpbs.get(i);
					Bitmap bm = DalvonixTools.readImage(
							WallpapersBoxActivity.this, wpb.thumbnail, false);

					// The placeholder background shows only while the thumbnail is missing.
					onShowImage(currPage, i, bm == null ? true : false, bm);

					if (bm == null) {
						// Missing thumbnails are downloaded through imageHandler message 2, which
						// checks the page window again before starting LoadImageThread.
						Message msg1 = imageHandler.obtainMessage();
						msg1.what = 2;
						msg1.arg1 = currPage;
						msg1.arg2 = i;
						imageHandler.sendMessageDelayed(msg1, 500);
					}

				} else {
					onShowImage(currPage, i, false, null);
				}
			}
		}
	}

	/** 显示图片 */
	private void onShowImage(final int page, final int position,
			final boolean discolor, final Bitmap bm) {
		// A result for a page that is no longer current is dropped and its bitmap recycled, since
		// no view will hold it; for example, a page 3 thumbnail that arrives after the user swiped
		// to page 4.
		if (page != currPage) {
			if (bm != null) {
				bm.recycle();
			}
			return;
		}
		ArrayList<ImageView> imageViews = null;
		// Writes go to the visible layout; onFling makes the incoming layout visible before it
		// calls onChangeBegin, so images land on the new page.
		if (view1.getVisibility() == View.VISIBLE) {
			imageViews = imageViewMap.get("view1");
		} else {
			imageViews = imageViewMap.get("view2");
		}
		if (imageViews != null) {
			ImageView imageview = imageViews.get(position);
			imageview.setImageBitmap(bm);
			// 显示底色
			if (discolor) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}

		// Once a real bitmap is shown, the slot spinner started by message 13 is hidden.
		if (bm != null && page == currPage)
			processs.get(position).setVisibility(View.GONE);
	}

	/**
	 * Works out pageCount for the current status in the background, then calls onChangeBegin on
	 * the UI thread through publishProgress, or sends message 11 when there are no pages.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * The progress value published to trigger onChangeBegin; onProgressUpdate does not read
		 * it.
		 */
		int CHANGE_VIEW = 0;

		/**
		 * The loading dialog is shown for remote statuses only; onPostExecute uses the same status
		 * split to dismiss it.
		 */
		@Override
		protected void onPreExecute() {

			// 正在读数据
			switch (app.getStatus()) {
			case 3:
			case 4:
				break;
			default:
				showDialog(ALERT_LOAD_DATA);
				break;
			}
		}

		/**
		 * The page count for a remote status is read from DalvonixApp.pageCache under the
		 * currURL(0) key, or fetched and then cached.
		 */
		@Override
		protected Boolean doInBackground(final Integer... arg0) {

			// 读页数
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				String key = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(key)) {
					pageCount = DalvonixApp.pageCache.get(key);
				} else {

					pageCount = DataCenter.LoadPageCount(key);
					// Only a positive count is cached, so an empty or failed result is fetched
					// again the next time.
					if (pageCount > 0)
						DalvonixApp.pageCache.put(key, pageCount);

				}
				break;

			case 3:
			case 4:

				// Local statuses pass the status to the database query, store the paths on the app
				// and round the count up to whole pages: 9 photos give (9-1)/4+1 = 3 pages, 8 give
				// 2 and 1 gives 1.
				ArrayList<String> temp = app.getDb().showPhoto(
						app.getStatus(), null);

				if (temp != null && temp.size() > 0) {
					app.setLocalPhotos(temp);
					pageCount = (temp.size() - 1) / 4 + 1;
				} else {
					// An empty list is stored instead of null so later page slicing sees zero
					// items.
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}

				break;

			}

			if (pageCount > 0) {
				// Labels are built in the background and read later by the page picker; with
				// pageCount 3 they are the page string followed by 1, 2 and 3.
				pagenum = new String[pageCount];

				String page = getString(R.string.page);

				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(CHANGE_VIEW);

			} else {
				// Zero pages go to message 11, which clears the grid and shows the empty-result
				// dialog for the status.
				handler.sendEmptyMessage(11);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(final Integer... progress) {
			onChangeBegin();
		}

		/**
		 * Closes the loading dialog only if it is still showing, because the user may already have
		 * cancelled it.
		 */
		@Override
		protected void onPostExecute(final Boolean result) {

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
	 * Fetches the image list for one page on app.tpe and caches it; for the current page it also
	 * hides the spinner and sends each thumbnail to the screen or starts its download.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(final int page) {
			this.page = page;
		}

		/**
		 * Runs late on the executor, so the page is checked again against currPage; a page more
		 * than one away is skipped entirely.
		 */
		@Override
		public void run() {

			// 读取图片内容
			if (Math.abs(page - currPage) <= 1) {
				// 显示加载中

				if (page == currPage)
					handler.sendEmptyMessage(6);

				// currURL(page) is used both as the cache key and as the in-flight marker, so a
				// second request for the same page returns here while the first is still running.
				String key = app.currURL(page);

				if (runThreads.contains(key)) {
					return;
				} else {

					runThreads.add(key);
				}

				ArrayList<WallpaperBean> nextPage = DataCenter
						.GetImageList(key);

				// A non-empty list is stored in app.cache under the same key that onSingleTapUp
				// looks up, and the in-flight marker is cleared.
				if (nextPage != null && nextPage.size() > 0) {
					app.cache.put(key, nextPage);

					runThreads.remove(key);

					// 取下1页信息
					if (Math.abs(page - currPage) < 1) {

						// Only the page that is still current gets its spinner hidden and
						// thumbnails dispatched; neighbour pages are only cached.
						handler.sendEmptyMessage(7);

						for (int i = 0; i < nextPage.size(); i++) {
							WallpaperBean wp = nextPage.get(i);
							/** 如果缓存没有 需要下载图片 */

							Bitmap bm = DalvonixTools.readImage(
									WallpapersBoxActivity.this, wp.thumbnail,
									false);
							// A thumbnail that is not stored yet is downloaded by LoadImageThread;
							// a stored one goes straight to imageHandler message 5.
							if (bm == null) {
								app.tpe.execute(new LoadImageThread(page, i));
							} else {
								Message msg1 = imageHandler.obtainMessage();
								msg1.arg1 = page;
								msg1.arg2 = i;
								msg1.obj = bm;
								msg1.what = 5;
								msg1.sendToTarget();
							}
						}

					}

				} else {
					// 加载失败，允许之后重新加载
					runThreads.remove(key);
					// The marker is cleared on failure so a later message 16 or 15 can try again;
					// the spinner is hidden only if this is the current page.
					if (page == currPage)
						handler.sendEmptyMessage(7);
				}
			}
		}
	}

	/**
	 * Loads one thumbnail for one slot on app.tpe and hands the bitmap to imageHandler, or
	 * recycles it when the page is no longer current.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(final int page, final int position) {
			this.page = page;
			this.position = position;

		}

		/**
		 * The page window is checked because the task may start long after it was queued; for the
		 * current page, message 13 shows the slot spinner first.
		 */
		@Override
		public void run() {
			if (Math.abs(page - currPage) <= 1) {

				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();

				}

				String temp = "";

				// Picks the thumbnail URL by status: the bean thumbnail from the cached list, or
				// the local path in its "s240" form. It stays empty when there is no list or the
				// slot is past its end.
				switch (app.getStatus()) {

				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> now = app.getCacheData(page);
					if (now != null && position < now.size())
						temp = now.get(position).thumbnail;
					break;
				case 3:
				case 4:
					List<String> nows = app.createCurrPageData(page);
					if (position < nows.size()) {
						temp = StringUtil.reDoUrl(nows.get(position), "s240");
					}
					break;
				}

				// An empty URL or one already being loaded ends the task; otherwise the URL is
				// marked in flight.
				if (StringUtil.isNull(temp) || runThreads.contains(temp))
					return;
				else
					runThreads.add(temp);

				Bitmap bm = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
						temp, false, false);
				// The marker is removed whether or not a bitmap came back, so the same slot can be
				// retried later.
				runThreads.remove(temp);
				if (bm != null) {
					// The bitmap is delivered only if the user is still on this page; otherwise it
					// is recycled.
					if (page == currPage) {
						Message msg1 = imageHandler.obtainMessage();
						msg1.arg1 = page;
						msg1.arg2 = position;
						msg1.obj = bm;
						msg1.what = 5;
						msg1.sendToTarget();
					} else {
						bm.recycle();
					}
				}
			}
		}
	}

	/**
	 * Adds six items; all share order 0, so they appear in the order they are added.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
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
				android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	/**
	 * Items handled here return true; upload and unknown ids return the superclass result.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);

			break;
		case MENU_APP:

			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// A device with no handler for the market URI would throw ActivityNotFoundException;
			// it is caught and only logged.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}

			break;
		case MENU_UPLOAD:
			// Upload first shows a confirmation dialog whose OK opens UploadActivity.
			showDialog(UPLOAD_DIALOG);
			ret = super.onOptionsItemSelected(item);
			break;
		case MENU_PREFERENCES:

			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);

			break;
		case MENU_SHARE:

			// Sharing is offered only after InitAppTask has stored a share title from the settings
			// response; until then the item does nothing.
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

			break;
		case MENU_SEARCH:

			// Opens the search bar and hides the page label, menu button and menu bar, which would
			// otherwise overlap it.
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE)
				pageText.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (menus.getVisibility() == View.VISIBLE)
				menus.setVisibility(View.GONE);

			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * When true, finish() really closes the activity; the exit dialog and the network error dialog
	 * set it.
	 */
	private boolean isflinish = false;
	private RelativeLayout searchview;
	/**
	 * Runs CacheFileMonitorTimer; created with the activity and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * Loads the six animations and wires their listeners so that swiping onto page 1 fades the
	 * menu bar in, swiping elsewhere fades it out, and any swipe closes the search bar.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// 动画监听处理
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			// When the fade-in ends the bar is visible; its start hides the menu button and page
			// label so only one of the two ever shows.
			public void onAnimationEnd(final Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(final Animation animation) {

			}

			public void onAnimationStart(final Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
			}
		});

		fade_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(final Animation animation) {

				// After fading out, the bar is hidden and the menu button and page label come
				// back.
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(final Animation animation) {

			}

			public void onAnimationStart(final Animation animation) {

			}
		});

		right_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(final Animation animation) {

			}

			public void onAnimationRepeat(final Animation animation) {

			}

			public void onAnimationStart(final Animation animation) {

				// Forward swipe start: the bar fades in if hidden on page 1 and fades out if
				// visible; otherwise, if the menu button is gone, the button and label are
				// restored without animation.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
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
			public void onAnimationEnd(final Animation animation) {

			}

			public void onAnimationRepeat(final Animation animation) {

			}

			public void onAnimationStart(final Animation animation) {

				// Backward swipe start: reaching page 1 fades the bar in, and leaving with the bar
				// visible fades it out.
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
	 * Routes clicks for the menu button, tags, sort buttons, search, page label and menubutton.
	 */
	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(v.getId());
			// Each sort button highlights itself, sets its URL type and switches to status 5,
			// which recounts pages for the current category URL in the new order.
			app.setUrlType(LATEST);
			changeAppStatus(5);

			break;
		case R.id.popular:

			buttonCheck(v.getId());
			app.setUrlType(POPULAR);
			changeAppStatus(5);

			break;
		case R.id.random:
			buttonCheck(v.getId());
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		case R.id.searchbutton:
			changeAppStatus(2);
			break;
		case R.id.pageText:

			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
					R.string.page_num).setIcon(R.drawable.book).setItems(
					pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
								final int which) {
							// The dialog index is 0-based and pages are 1-based, so choosing the
							// first label shows page 1.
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
	 * Returning true on down makes the onTouch listeners return true for ACTION_DOWN, so the view
	 * keeps receiving the rest of the gesture that fling and tap detection need.
	 */
	@Override
	public boolean onDown(final MotionEvent e) {

		return true;
	}

	@Override
	public void onLongPress(final MotionEvent e) {

	}

	/**
	 * Scrolls are not consumed; only flings change the page.
	 */
	@Override
	public boolean onScroll(final MotionEvent e1, final MotionEvent e2,
			final float distanceX, final float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(final MotionEvent e) {
	}

	/**
	 * Turns a tap into a slot index and opens PhotoActivity for it with pageCount and currPage,
	 * but only if that slot holds an item on the current page.
	 */
	@Override
	public boolean onSingleTapUp(final MotionEvent e) {

		int data_position = -1;

		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// Remote statuses need the current page list in app.cache; taps before it arrives, or
			// on an empty list, are ignored.
			if (app.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> nowpage = app.cache.get(app
						.currURL(currPage));

				if (nowpage != null && nowpage.size() > 0) {

				} else {
					return false;
				}

				// get4Position maps the tap coordinates to a slot; a slot past the end of the
				// list, such as the fourth slot on a three-item page, is ignored.
				data_position = DalvonixTools.get4Position(e.getX(), e.getY());

				if (data_position >= nowpage.size())
					return false;
			} else {
				return false;
			}

			break;
		case 3:
		case 4:

			List<String> nowpages = app.createCurrPageData(currPage);

			data_position = DalvonixTools.get4Position(e.getX(), e.getY());

			if (data_position >= nowpages.size())
				return false;
			break;
		}

		// data_position stays -1 for a status outside 1 to 5, so no activity is started.
		if (data_position >= 0) {
			Intent i = new Intent(WallpapersBoxActivity.this, PhotoActivity.class);

			i.putExtra("position", data_position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	/**
	 * Notified of a fling event when it occurs with the initial on down
	 * <code>MotionEvent</code> and the matching up <code>MotionEvent</code>.
	 * The calculated velocity is supplied along the x and y axis in pixels per
	 * second.
	 * 
	 * @param e1
	 *            The first down motion event that started the fling.
	 * @param e2
	 *            The move motion event that triggered the current onFling.
	 * @param velocityX
	 *            The velocity of this fling measured in pixels per second along
	 *            the x axis.
	 * @param velocityY
	 *            The velocity of this fling measured in pixels per second along
	 *            the y axis.
	 * @return true if the event is consumed, false if the event continues to be
	 *         propagated.
	 */
	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			final float velocityX, final float velocityY) {
		// 下一页

		AWLog.d("...onFling...");
		// A fling with more than 250 px vertical travel is ignored. Otherwise at least 100 px
		// horizontal travel and more than 200 px/s speed turn the page: start x 400 and end x 250
		// at 800 px/s goes forward, and the mirror case goes back.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			// 竖直方向滑动过大，不翻页
		} else if (e1.getX() - e2.getX() > 100
				&& Math.abs(velocityX) > 200) {

			// At the last page a toast is shown and currPage is left unchanged.
			if (currPage >= pageCount) {

				// 已是最后一页
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				// currPage changes and the incoming layout is made visible before onChangeBegin,
				// so staleness checks and slot writes target the new page; the animations then run
				// on the outgoing and incoming layouts.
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
		} else if (e2.getX() - e1.getX() > 100
				&& Math.abs(velocityX) > 200) {// 向右滑动

			// On page 1 a backward swipe only shows a toast.
			if (currPage <= 1) {

				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
			} else {

				// Backward swipe mirrors the forward case with out_right and in_left and clears
				// isNext, so willLoadMore favours the previous page.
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
		// Always returns false; the page change itself is done above.
		return false;

	}

	/**
	 * 显示短提示
	 * 
	 * @param string
	 *            提示内容
	 */
	public void tolMessage(final String string) {
		// Short toast, used when a search is started with an empty box.
		Toast.makeText(WallpapersBoxActivity.this, string, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Collects the four ImageViews of each page layout in slot order 0 to 3 under the keys
	 * onShowImage uses, and sends touches on both layouts to one GestureDetector.
	 */
	private void initMainView() {

		// 两个页面的图片控件
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };

		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();

		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) this.findViewById(imgs1[i]));
		}

		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };

		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();

		for (int i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView) this.findViewById(imgs2[i]));
		}

		this.imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		this.imageViewMap.put("view1", imageViews1);
		this.imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		// This activity is the GestureDetector's listener, so taps and flings on either layout
		// arrive at onSingleTapUp and onFling.
		mGestureDetector = new GestureDetector(this);
		view1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view1.setLongClickable(true);
		view2.setLongClickable(true);

	}

	/**
	 * Looks up the controls and registers this activity as their click listener; the spinner ids
	 * are listed in slot order to match the image views.
	 */
	private void initView() {

		menus = (LinearLayout) findViewById(R.id.menus);
		findViewById(R.id.tags).setOnClickListener(this);
		// 显示菜单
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

		this.processs = new ArrayList<ProgressBar>();

		for (int i = 0; i < processid.length; i++) {

			ProgressBar pro = (ProgressBar) findViewById(processid[i]);
			processs.add(pro);
		}

		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);

		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);

		// 下面是搜索页控件
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);

		// 下面是分类选择页
		catelist = (ExpandableListView) findViewById(R.id.catelist);

		// A category pick flips back to the grid; the Favorites and History titles switch to
		// statuses 3 and 4, and any other category loads its URL sorted by latest as status 5.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(final ExpandableListView parent,
					final View v, final int groupPosition,
					final int childPosition, final long id) {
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

		// Selecting a tag in the gallery selects the group at the same index in the list, which
		// works because both adapters index app.categoryTag.
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(
							final android.widget.AdapterView<?> parent,
							final View view, final int position,
							final long id) {

						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);
					}

					public void onNothingSelected(
							final AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Runs on the Timer thread every minute. Once the app's private file count reaches 60, it
	 * deletes every file except category covers named with the "cate_" prefix, for any status from
	 * 1 to 5; 59 files are left alone.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);

				if (files.length >= 60) {

					for (String name : files) {

						// 分类封面图不清理
						if (name.startsWith("cate_"))
							continue;

						switch (app.getStatus()) {
						case 1:
						case 2:
						case 5:

							deleteFile(name);
							break;
						case 3:
						case 4:

							deleteFile(name);
							break;
						}
					}

				}
			}
		}
	}

	/**
	 * Shows the sort buttons as a segmented control: the chosen one gets white text and its select
	 * drawable, and the others black text and unselect drawables. Any other id, such as
	 * searchbutton, clears all three.
	 */
	void buttonCheck(final int id) {

		switch (id) {
		case R.id.latest:

			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.white));

			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));

			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));

			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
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
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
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
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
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
	 * The first call shows the exit confirmation; its OK sets isflinish and calls finish again,
	 * which closes the database helper and really finishes.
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
	 * 判断有没有新的推荐应用
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		/**
		 * Result codes read by onPostExecute; doInBackground also returns 6 when the recommended
		 * package is found, which matches no case.
		 */
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		/**
		 * Reads the settings JSON, stores the recommend and share texts on the app in Chinese or
		 * English, waits recomment_alert_time seconds, then checks whether the recommended package
		 * is installed.
		 */
		@Override
		protected Integer doInBackground(final Integer... param) {

			// 请求状态
			HttpUtils.requestXML("http://status.wallpapers.example/status.php");

			// 请求设置内容
			String json = HttpUtils.requestXML("http://settings.wallpapers.example/setting");

			// Language "zh" selects the "cn" texts; every other language, such as "fr", falls back
			// to the "en" keys below.
			String lType = "zh".equals(Locale.getDefault().getLanguage()) ? "cn"
					: Locale.getDefault().getLanguage();

			int ret;
			try {
				// A missing or empty response returns NET_ERROR, and any missing key makes
				// getString or getJSONObject throw JSONException, which also ends in NET_ERROR.
				if (json != null && json.length() > 0) {
					JSONObject jsonObject = new JSONObject(json);

					app.setRecommend_app(jsonObject
							.getString("recommend_app"));

					app
							.setRecommend_app_version(jsonObject
									.getString("recommend_app_version"));
					app
							.setRecommend_app_icon(jsonObject
									.getString("recommend_app_icon"));

					JSONObject jsonObject_recommend_app_title = jsonObject
							.getJSONObject("recommend_app_title");

					JSONObject jsonObject_recommend_app_description = jsonObject
							.getJSONObject("recommend_app_description");
					if (lType.equals("cn")) {

						app.setRecommend_app_title(jsonObject_recommend_app_title
								.getString("cn"));
						app.setRecommend_app_description(jsonObject_recommend_app_description
								.getString("cn"));
					} else {
						app.setRecommend_app_title(jsonObject_recommend_app_title
								.getString("en"));
						app.setRecommend_app_description(jsonObject_recommend_app_description
								.getString("en"));
					}

					app.setShare_app(jsonObject
							.getString("share_app"));

					JSONObject jsonObject_share_app_description = jsonObject
							.getJSONObject("share_app_description");
					JSONObject jsonObject_share_app_title = jsonObject
							.getJSONObject("share_app_title");

					if (lType.equals("cn")) {
						app.setShare_app_description(jsonObject_share_app_description
								.getString("cn"));
						app.setShare_app_title(jsonObject_share_app_title
								.getString("cn"));
					} else {

						app.setShare_app_description(jsonObject_share_app_description
								.getString("en"));

						app.setShare_app_title(jsonObject_share_app_title
								.getString("en"));
					}

					JSONObject jsonObject_share_picture_title = jsonObject
							.getJSONObject("share_picture_title");

					JSONObject jsonObject_share_picture_description = jsonObject
							.getJSONObject("share_picture_description");

					if (lType.equals("cn")) {

						app.setShare_picture_description(jsonObject_share_picture_description
								.getString("cn"));
						app
								.setShare_picture_title(jsonObject_share_picture_title
										.getString("cn"));
					} else {
						app.setShare_picture_description(jsonObject_share_picture_description
								.getString("en"));
						app
								.setShare_picture_title(jsonObject_share_picture_title
										.getString("en"));
					}

					// The value is in seconds: 0 means no recommendation, and 30 would sleep 30000
					// ms before the install check.
					long recomment_alert_time = jsonObject
							.getLong("recomment_alert_time");

					// 没有推荐内容
					if (recomment_alert_time == 0) {
						return NO_ALERT;
					}

					// 下载推荐图标失败
					if (DalvonixTools.cacheImage(WallpapersBoxActivity.this, app
							.getRecommend_app_icon(), false, true) == null) {
						return NET_ERROR;
					}

					// The sleep is why this task runs on the thread pool executor where available;
					// an interrupt only prints the stack trace and the check goes on.
					try {
						Thread.sleep(1000 * recomment_alert_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// getPackageInfo throws NameNotFoundException when the package is absent,
					// which becomes NEED_INSTALL and triggers the broadcast.
					getPackageManager().getPackageInfo(
							app.getRecommend_app(), 0);

					// 已安装，不提示
					ret = 6;
				} else {
					return NET_ERROR;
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

		/**
		 * NEED_INSTALL and NEED_UPDATE broadcast ALERT_MESSAGE_ACTION with the recommended
		 * package, version, icon, title and description as extras; the other results are only
		 * logged.
		 */
		@Override
		protected void onPostExecute(final Integer result) {
			switch (result) {
			case ALREADY_INSTALL:

				AWLog.i("Alert already intall");

				break;
			case NEED_UPDATE:

				Intent it1 = new Intent();

				it1.setAction(ALERT_MESSAGE_ACTION);
				it1.putExtra("app", app
						.getRecommend_app());
				it1.putExtra("app_version", app
						.getRecommend_app_version());
				it1.putExtra("app_icon", app
						.getRecommend_app_icon());
				it1.putExtra("title", app
						.getRecommend_app_title());
				it1.putExtra("description", app
						.getRecommend_app_description());

				sendBroadcast(it1);
				break;
			case NEED_INSTALL:
				Intent it = new Intent();

				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app
						.getRecommend_app());
				it.putExtra("app_version", app
						.getRecommend_app_version());
				it.putExtra("app_icon", app
						.getRecommend_app_icon());

				it.putExtra("title", app
						.getRecommend_app_title());
				it.putExtra("description", app
						.getRecommend_app_description());

				sendBroadcast(it);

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

	/**
	 * 初始化广告
	 */
	public void initAdView() {
		// adview begin

		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		// The ad config expiry set just above is 1000 * 60 * 5 = 300000 ms, and targeting test
		// mode is turned off.
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// The banner is 320 x 52 dp converted to pixels with rounding: density 1.5 gives 480 x 78
		// and density 2 gives 640 x 104.
		float DENSITY = this.getResources().getDisplayMetrics().density;
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		// The banner is pinned bottom-centre inside the root wallpaperbox layout.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.wallpaperbox);
		rl.addView(adWhirlLayout, adWhirlLayoutParams);
		rl.invalidate();

		// adview end
	}

	/** 创建Dialog窗口 */
	protected Dialog onCreateDialog(final int id) {

		// The activity calls this only the first time showDialog is used for an id and reuses the
		// dialog after that, so the field assignments keep references for later dismiss calls.
		Dialog dialog = null;

		switch (id) {

		case ALERT_LOAD_DATA:
			// 进度条提示Dialog
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// A cancelable loading dialog can be closed with back; onPostExecute checks isShowing
			// before dismissing.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;

			break;
		case NO_DATA:

			// 没有数据Dialog提示
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;

			break;
		case NO_SEARCH_DATA:

			// 搜索为空的提示
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:

			// 没有收藏品Dialog提示
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:

			// 没有历史品Dialog提示
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case FLINISH_APP:

			// Exit confirmation: OK sets isflinish and finishes; cancel leaves the activity open.
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp).setPositiveButton(
							R.string.alert_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog1,
										final int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface dialog1,
										final int which) {

								}
							}).create();

			break;
		case UPLOAD_DIALOG:
			// Upload confirmation: OK opens UploadActivity and cancel does nothing.
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
					R.string.upload_title).setMessage(
					R.string.upload_licensed).setPositiveButton(
					R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog1,
								final int which) {
							Intent it = new Intent(WallpapersBoxActivity.this,
									UploadActivity.class);

							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog1,
								final int which) {

						}
					}).create();
			break;
		}

		return dialog;
	}

	/**
	 * Gallery of tag names, one text item per entry in app.categoryTag, reusing convertView when
	 * given.
	 */
	class MyGalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return app.categoryTag.size();
		}

		@Override
		public Object getItem(final int position) {
			return app.categoryTag.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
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
	 * Expandable list with one group per tag and the children from app.categoryChild at the same
	 * index, which LoadCategorysTask builds in tag order.
	 */
	class MyAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return app.categoryTag.size();
		}

		@Override
		public int getChildrenCount(final int groupPosition) {
			return app.categoryChild.get(groupPosition).size();
		}

		@Override
		public Object getGroup(final int groupPosition) {
			return app.categoryTag.get(groupPosition);
		}

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {
			return app.categoryChild.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(final int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(final int groupPosition, final int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(final int groupPosition,
				final boolean isExpanded, View convertView,
				final ViewGroup parent) {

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
		public View getChildView(final int groupPosition,
				final int childPosition, final boolean isLastChild,
				View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);
			}

			// Child background by position: a lone child gets all corners rounded, the first the
			// top corners, the last the bottom corners and the middle ones none.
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

			// Favorites and History get built-in icons; other categories show their cover bitmap,
			// which is null until LoadCategorysTask downloads it and refreshes the list.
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
		public boolean isChildSelectable(final int groupPosition,
				final int childPosition) {
			return true;
		}
	}

	/**
	 * Loads the category tree once, shows it through SHOW_CATEGORY, then downloads the covers one
	 * by one and refreshes the list after each success through SHOW_CATEGORY_IMAGE.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(final Boolean... params) {

			HashMap<String, Object> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));

			// A null or empty result leaves the category fields on the app untouched and shows
			// nothing.
			if (datas != null && datas.size() > 0) {

				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");

				app.categoryTag = (ArrayList<String>) datas.get("tags");

				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// Children are added in tag order so group index i means the same tag in both
				// adapters and in the child click handler.
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// 更新界面数据
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);

						// 下载缩略图
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}

						String url = ac.getCover();

						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);

						// Only a successful download triggers a refresh, so a failed cover leaves
						// its icon empty.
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
		protected void onProgressUpdate(final Integer... values) {
			// SHOW_CATEGORY creates both adapters, uses the gallery only when there are more than
			// two tags and expands every group; SHOW_CATEGORY_IMAGE redraws the list to pick up
			// new covers.
			switch (values[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();

				// 只要有两个以上的标签才显示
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
}
