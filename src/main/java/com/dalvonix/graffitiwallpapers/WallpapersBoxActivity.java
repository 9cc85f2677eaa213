/*
 * Shows wallpaper thumbnails four to a page in a full-screen activity, using two image sets
 * (view1, view2) that trade places on each horizontal fling so one slides out while the other
 * slides in. A status number kept on the application object picks the source: statuses 1, 2 and 5
 * page through image lists fetched by URL and cached in DalvonixApp.cache, while 3 and 4 page
 * through photo lists read from the local database. LoadPageCountTask sets pageCount, then
 * onChangeBegin fills the current page and schedules prefetch of its neighbours. Worker Runnables
 * on app.tpe fetch lists and thumbnails and post them back through handler and imageHandler, which
 * drop results for pages the user has left. The shared runThreads vector holds the URLs being
 * fetched so the same URL is not fetched twice at once.
 */
package com.dalvonix.graffitiwallpapers;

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
import com.dalvonix.graffitiwallpapers.data.DalvonixCategory;
import com.dalvonix.graffitiwallpapers.data.WallpaperBean;
import com.dalvonix.graffitiwallpapers.util.AWLog;
import com.dalvonix.graffitiwallpapers.util.DalvonixTools;
import com.dalvonix.graffitiwallpapers.util.HttpUtils;
import com.dalvonix.graffitiwallpapers.util.StringUtil;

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
 * Acts as its own click listener for the sort, search, page and menu controls, and as the gesture
 * listener that turns taps into photo views and flings into page turns.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * DIALOG Key
	 */
	public static final int ALERT_LOAD_DATA = 1;
	/**
	 * Dialog ids for showDialog and onCreateDialog. NO_DATA to NO_HISTORY_DATA are picked by
	 * status when a page count of zero comes back.
	 */
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	private static final int WILL_LOAD_PAGE_COUNT = 1;

	private static final int MENU_INFO = Menu.FIRST;

	private static final int MENU_APP = Menu.FIRST + 1;

	private static final int MENU_SEARCH = Menu.FIRST + 2;

	private static final int MENU_PREFERENCES = Menu.FIRST + 3;

	private static final int MENU_UPLOAD = Menu.FIRST + 4;

	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Sort suffixes stored through app.setUrlType. LATEST is also set again at status 1 and
	 * whenever a category is picked.
	 */
	private final static String POPULAR = "_POPULAR";

	private final static String RANDOM = "_RANDOM";

	private final static String LATEST = "_LATEST";

	/**
	 * Broadcast action that InitAppTask uses to send the recommended app's package, version, icon,
	 * title and description.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.graffitiwallpapers.alert";
	/**
	 * Held so that handler message 12 can dismiss the dialog that message 11 showed.
	 * onCreateDialog assigns each one when its id is first shown.
	 */
	public AlertDialog nodataDialog, noSearchDataDialog, noFavoriteDialog,
			noHistoryDialog;
	public ProgressDialog loadDataDialog;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * URLs whose list or thumbnail fetch is under way on a worker. Both worker Runnables check
	 * this before fetching and remove the URL once the fetch returns.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/** a pointer of Application */
	private DalvonixApp app;
	/** need build PageNum Menu */
	private String pagenum[];
	/** UI ELements */
	private ViewFlipper viewFlipper;
	private TextView popularbutton, latestbutton, randombutton;
	private ImageButton searchbutton;
	private ImageView showmenu;
	private LinearLayout menus;
	public Animation fade_in;
	public Animation fade_out;
	public Animation left_out;
	public Animation right_in;
	public Animation in_left;
	public Animation out_right;
	private TextView pageText;
	private ProgressBar loading;
	private ArrayList<ProgressBar> processs;
	private RelativeLayout searchview;
	public static EditText searchtext;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * 1-based page now on screen. Worker threads read it to decide whether their page is still
	 * current or adjacent.
	 */
	public int currPage;
	/**
	 * Page total for the current status, set by LoadPageCountTask. A result of 0 leads to message
	 * 11, which resets it to 1.
	 */
	public int pageCount;
	/**
	 * Direction of the last page turn. willLoadMore uses it to prefetch the page ahead sooner than
	 * the page behind.
	 */
	private boolean isNext; // 是否是下一页
	/**
	 * Maps "view1" and "view2" to their four slot ImageViews in slot order 0 to 3.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	public RelativeLayout view1, view2;
	public GestureDetector mGestureDetector;

	/**
	 * Handler
	 */
	Handler handler = new Handler() {
		// Runs on the main thread and handles these what codes: 13 shows a slot spinner, 15 and 16
		// queue list fetches, 11 and 12 open and close the no-data dialogs, and 6 and 7 show and
		// hide the page spinner.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 预读代码，显示进度条
			case 13:
				showImageProcess(msg.arg1);
				break;
			// 预读相邻页的list
			case 15:
				// willLoadMore asks for page-1 and page+1 even at the ends, for example page 0
				// when currPage is 1. Such out-of-range pages are dropped here.
				if (msg.arg1 <= 0 || msg.arg1 > pageCount)
					return;
				// Fetches only a page at or next to the current one, and only if its list is not
				// yet cached, so a quick run of flings does not queue lists the user has already
				// passed.
				if (Math.abs(msg.arg1 - currPage) <= 1)
					if (app.getCacheData(msg.arg1) == null)
						app.tpe.execute(new LoadImageListThread(msg.arg1));
				break;
			// 无数据：清空图片，显示提示框
			case 11:
				// The chained assignment sets currPage and pageCount to 1 before each call. That
				// lets onShowImage's current-page check pass, so all four slots are cleared with
				// no placeholder background.
				for (int i = 0; i < 4; i++)
					onShowImage(currPage = pageCount = 1, i, false, null);
				// Picks the dialog for the status whose count came back as zero. Statuses 1 and 5
				// share the plain no-data message.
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
				// Message 12 closes the dialog two seconds later.
				Message newmsg = handler.obtainMessage();
				newmsg.what = 12;
				handler.sendMessageDelayed(newmsg, 2000);
				break;
			// 关闭提示框
			case 12:
				// After dismissing, each status switches the view flipper to its next child. The
				// exception is a failed search (status 2), which puts focus back on the search
				// text instead.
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
			// 预读list
			case 16:
				// Unlike code 15, this path does not check the cache. LoadImageListThread itself
				// skips a URL already listed in runThreads.
				if (msg.arg1 <= 0 || msg.arg1 > pageCount)
					return;
				if (Math.abs(msg.arg1 - currPage) <= 1) {
					AWLog.i("Load list:" + msg.arg1);
					app.tpe.execute(new LoadImageListThread(msg.arg1));
				}
				break;
			// 显示进度条
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			// 隐藏进度条
			case 7:
				loading.setVisibility(View.GONE);
				break;
			}
		}
	};

	/**
	 * Image Handler
	 */
	Handler imageHandler = new Handler() {
		// Main-thread handler for thumbnails. What 2 queues a LoadImageThread for a slot, and what
		// 5 puts a loaded bitmap into view, with arg1 as the page and arg2 as the slot.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				if (msg.arg1 <= 0 || msg.arg1 > pageCount)
					return;
				// Checked again here because the 500 ms delay may have let the user move on. A
				// page more than one away is not fetched.
				if (Math.abs(msg.arg1 - currPage) <= 1)
					app.tpe
							.execute(new LoadImageThread(msg.arg1, msg.arg2));
				else
					return;
				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap keeps the placeholder background, and a real bitmap clears it.
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true,
						bitmap);
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Runs CacheFileMonitorTimer once startJob schedules it. onDestroy cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * Set only when the user confirms leaving or accepts the network error dialog, so the
	 * overridden finish() then really finishes instead of asking again.
	 */
	private boolean isflinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** initialization App */
		app = (DalvonixApp) getApplication();
		/** not title */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/** full Screen */
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The platform requires requestWindowFeature to run before this call.
		setContentView(R.layout.wallpaperbox);
		// initView and initMainView must run before changeAppStatus(1), because loading writes
		// into the views they look up. initAdView adds the banner to the layout inflated here.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);
	}

	/**
	 * 改变显示状态-DEFAULT, FAVORITE, HISTORY, SEARCH
	 * @param status
	 */
	private void changeAppStatus(int status)
	{
		// A search (status 2) with empty text is refused before the status changes, so the
		// previous status and page stay in force.
		if (status == 2 && searchtext.getText().length() == 0)
		{
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status lives on app so that workers, LoadPageCountTask and the cache timer all read
		// the same value.
		if (app.getStatus() != status)
		{
			app.setStatus(status);
		}
		switch (app.getStatus())
		{
		// Status 1 resets to the default URL with the latest sort and goes through startJob, which
		// also checks the network and starts the timer, category and settings tasks. The other
		// statuses only recount pages.
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				// Hides the soft keyboard before loading results.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext
						.getApplicationWindowToken(), 0);
				// 按钮状态 搜索按钮
				buttonCheck(3);
				currPage = 1;
				new LoadPageCountTask().execute(0);
			}
			break;
		case 3:
			// 按钮状态 搜索按钮
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:
			// 按钮状态 搜索按钮
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		// Status 5 keeps the URL and sort type that the caller has just set on app, from either a
		// sort button or the category list.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Handles message 13 from LoadImageThread. It shows the slot spinner and clears the slot to
	 * the placeholder background while the thumbnail downloads.
	 */
	private void showImageProcess(int index) {
		processs.get(index).setVisibility(View.VISIBLE);
		onShowImage(currPage, index, true, null);
	}

	/**
	 * 启动读取paecount
	 */
	private void startJob() {
		// With no active network the user can only confirm and leave. isflinish is set first so
		// finish() does not ask again.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
					R.string.net_err_title).setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			// The cache monitor first runs after one minute and then once every minute.
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 1000 * 60, 1000 * 60);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute() runs AsyncTasks one at a time. InitAppTask can
			// sleep for a configured number of seconds, so putting it on the thread pool keeps it
			// from delaying tasks started later, such as LoadPageCountTask on a status change.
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
	 * Queues list prefetches for page+1 and page-1 as message 15, sending the side the user is
	 * moving toward first. Example: after flinging forward to page 4, page 5 is checked after 2000
	 * ms and page 3 after 3000 ms.
	 */
	private void willLoadMore(int page) {
		int nextDelay = 0, prevDelay = 0;
		if (isNext) {
			nextDelay = 2000;
			prevDelay = 3000;
		} else {
			nextDelay = 3000;
			prevDelay = 2000;
		}
		Message fmsg = handler.obtainMessage();
		fmsg.what = LOAD_CURR_IMAGE_LIST;
		fmsg.arg1 = page + 1;
		handler.sendMessageDelayed(fmsg, nextDelay);
		Message lmsg = handler.obtainMessage();
		lmsg.what = LOAD_CURR_IMAGE_LIST;
		lmsg.arg1 = page - 1;
		handler.sendMessageDelayed(lmsg, prevDelay);
	}

	/**
	 * Fills the current page from the source that the status selects, sets the label to
	 * current/total (for example 3/7), and schedules neighbour prefetch. Callers must set currPage
	 * first, and on a flip must also set which view is visible.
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
	 * For local statuses, createCurrPageData supplies the page's image URLs and the loop uses at
	 * most the first four. Each is read through DalvonixTools.readImage after StringUtil.reDoUrl.
	 * Slots with no image get a download request 500 ms later, and slots past the list end are
	 * cleared.
	 */
	private void readCacheForLocal(int page) {
		List<String> datas = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < datas.size()) {
				Bitmap bitmap = DalvonixTools.readImage(
						WallpapersBoxActivity.this, StringUtil.reDoUrl(
								datas.get(i), "s240"), false);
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
	 * For server statuses, if no list is cached for the page, all four slots are cleared and
	 * message 16 is posted after 500 ms to fetch it. Otherwise slots are filled from cached
	 * thumbnails, with download requests for any that are missing.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = LOAD_IMAGE_LIST;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					Bitmap bitmap = DalvonixTools.readImage(
							WallpapersBoxActivity.this,
							beans.get(i).thumbnail, false);
					onShowImage(page, i, bitmap == null ? true : false, bitmap);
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
	 * Draws into whichever image set is visible; callers switch visibility first, so this is the
	 * set sliding in. A result for a page that is no longer current is dropped and its bitmap
	 * recycled. color=true sets the placeholder background, and the slot spinner hides once a real
	 * bitmap arrives.
	 */
	private void onShowImage(int page, int index, boolean color, Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}
		ArrayList<ImageView> images = null;
		if (view1.getVisibility() == View.VISIBLE) {
			images = imageViewMap.get("view1");
		} else {
			images = imageViewMap.get("view2");
		}
		if (images != null) {
			ImageView imageview = images.get(index);
			imageview.setImageBitmap(bitmap);
			if (color) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}
		if (bitmap != null && page == currPage)
			processs.get(index).setVisibility(View.GONE);
	}

	/**
	 * Menu Item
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		// Opens the store search. ActivityNotFoundException, thrown when no app handles market:
		// URIs, is caught and logged.
		case MENU_APP:// 商店应用
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_INFO:// 反馈
			Intent feed = new Intent(this, FeedBack.class);
			startActivity(feed);
			break;
		// Hides the page label, menu toggle and menu bar while the search box is shown. The
		// page-turn animation listeners bring them back.
		case MENU_SEARCH:// 显示搜索框
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE)
				pageText.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (menus.getVisibility() == View.VISIBLE)
				menus.setVisibility(View.GONE);
			break;
		case MENU_PREFERENCES:// 设置
			Intent set = new Intent(this, SettingActivity.class);
			startActivity(set);
			break;
		// The dialog's OK button opens UploadActivity.
		case MENU_UPLOAD:// 上传
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:// 分享app
			// Shares only when StringUtil.isNotNull accepts the title, which InitAppTask fills
			// from the settings response.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT, app
						.getShare_app_description());
				intent.setType("text/plain");
				startActivity(intent);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * initialization Animation
	 */
	public void initAnimation() {
		// Animations
		right_in = AnimationUtils.loadAnimation(this,
				R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this,
				R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this,
				R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this,
				R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		// fade_in shows the menu bar: at its start it hides the menu toggle and page label, and at
		// its end it makes the bar visible. fade_out reverses this when it ends.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE)
					menus.setVisibility(View.VISIBLE);
			}
		});
		fade_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}
		});
		// right_in plays when a later page slides in. With the bar visible it fades the bar out;
		// with only the toggle hidden it restores the toggle and label at once. Any page turn
		// closes an open search box.
		right_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE)
					menus.startAnimation(fade_out);
				else if (showmenu.getVisibility() == View.GONE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				if (searchview.getVisibility() == View.VISIBLE)
					searchview.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});
		// in_left plays when an earlier page slides in. Arriving at page 1 with the bar hidden
		// fades the menu bar back in.
		in_left.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE)
					menus.startAnimation(fade_out);
				if (searchview.getVisibility() == View.VISIBLE)
					searchview.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});
	}

	/**
	 * tags and menubutton both switch the view flipper to its next child. The sort buttons set the
	 * URL type before changeAppStatus(5), so the recount uses the new sort.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.latest:// latest Button
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			changeAppStatus(5);
			break;
		case R.id.popular:// popular Button
			buttonCheck(R.id.popular);
			app.setUrlType(POPULAR);
			changeAppStatus(5);
			break;
		case R.id.random:// random Button
			buttonCheck(R.id.random);
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		case R.id.searchbutton:
			changeAppStatus(2);
			break;
		// Page picker built from pagenum. Choosing item index which jumps to page which+1, so the
		// third entry loads page 3 into the visible set with no animation.
		case R.id.pageText:
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.page_num).setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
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
	 * Returning true here is needed for GestureDetector to go on reporting taps and flings for
	 * this touch.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Maps the tap to a slot with DalvonixTools.get4Position and opens PhotoActivity with that
	 * slot, currPage and pageCount. Taps on an empty slot, or on a page whose list is not cached
	 * yet, are ignored. In a status outside 1 to 5 the index stays -1 and nothing opens.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int index = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// The cache key is the list URL for the current page, the same key LoadImageListThread
			// stores under.
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (beans != null && beans.size() > 0) {
					index = DalvonixTools.get4Position(e.getX(), e.getY());
					if (index >= beans.size()) {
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
			List<String> datas = app.createCurrPageData(currPage);
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= datas.size())
				return false;
			break;
		}
		if (index >= 0) {
			Intent intent = new Intent(WallpapersBoxActivity.this,
					PhotoActivity.class);
			intent.putExtra("position", index);
			intent.putExtra("pageCount", pageCount);
			intent.putExtra("currPage", currPage);
			startActivity(intent);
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
	 * Ignores swipes that drift more than 250 px vertically. A swipe longer than 100 px and faster
	 * than 200 px/s turns the page: right to left goes forward, left to right goes back, and a
	 * toast shows at either end. Example: x from 400 to 250 at -900 px/s moves page 2 to page 3.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}

		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				currPage++;
				// Visibility is switched before onChangeBegin so that onShowImage writes into the
				// set sliding in, while the outgoing set keeps its old images during the
				// animation.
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

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collects each set's four slot ImageViews in slot order. Index i in these lists is the same
	 * slot index that workers and get4Position use.
	 */
	private void initMainView() {
		// Image View
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) findViewById(imgs1[i]));
		}
		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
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
		// Both image sets send touches to the one detector, whose callbacks are this activity's
		// gesture methods.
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

	/**
	 * Looks up the controls and sends their clicks to onClick, then wires the category list and
	 * tag gallery.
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
		int[] process = { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < process.length; i++)
			processs.add((ProgressBar) findViewById(process[i]));
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// The Favorites and History children switch to local statuses 3 and 4. Any other child
		// becomes the current URL; the sort resets to latest with that button highlighted, then
		// status 5 loads it.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				WallpapersBoxActivity.this.viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(3);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(4);
				} else {
					WallpapersBoxActivity.this.app.setCurrUrl(app.categoryChild
							.get(groupPosition).get(childPosition).getSourceurl());
					WallpapersBoxActivity.this.app.setUrlType(LATEST);
					WallpapersBoxActivity.this.buttonCheck(R.id.latest);
					changeAppStatus(5);
				}
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		// Selecting a tag in the gallery selects the list group with the same index, since both
		// adapters read app.categoryTag.
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapter,
							View view, int index, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(index);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * 切换按钮选中状态
	 */
	void buttonCheck(int i) {
		// Highlights the chosen sort button with white text and a selected background, and resets
		// the other two. Any other value, such as the 3 passed by changeAppStatus, takes the
		// default branch and leaves all three unselected.
		switch (i) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(this.getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(this.getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(this.getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(this.getResources().getColor(android.R.color.black));
			popularbutton.setTextColor(this.getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(this.getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(this.getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(this.getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(this.getResources().getColor(android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(this.getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(this.getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(this.getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	@Override
	public void finish() {
		// Every finish, including the one from the back key, first asks for confirmation through
		// FLINISH_APP. That dialog's OK sets isflinish and calls back here, which closes the
		// database helper before finishing.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * 加载AdView
	 */
	public void initAdView() {
		// 5分钟清除一次缓存重新请求
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		// 调试模式开关，正式程序运行的时候该参数应该设置为false
		AdWhirlTargeting.setTestMode(false);
		// 构造方法: AdWhirlLayout(Context context, String appKey)
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// Converts a 320x52 dp banner to pixels, rounding to the nearest whole pixel. At density
		// 1.5 that gives 480x78 px.
		float DENSITY = getResources().getDisplayMetrics().density;
		/**
		 * 精确设置宽高 屏幕像素的换算： makePxFromDp: px = dp * (dpi / 160) makeDpFromPx: dp =
		 * px / (dpi / 160) 其中 dpi为每英寸的像素点个数
		 */
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);

		// Pins the banner to the bottom centre of the wallpaperbox layout, drawn over the grid.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog creates each id once and then reuses it, so the fields set here keep pointing
		// at the instance that handler message 12 later dismisses.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case ALERT_LOAD_DATA: {
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		}
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		// Confirmation for leaving the activity. OK sets isflinish and calls finish() again, and
		// cancel only closes the dialog.
		case FLINISH_APP:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.flinishapp).setPositiveButton(
					R.string.alert_ok, new DialogInterface.OnClickListener() {

						/**
						 * 确认执行
						 */
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						/**
						 * 关闭提示框
						 */
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog = builder.create();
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
		case UPLOAD_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.upload_title).setMessage(
					R.string.upload_licensed).setPositiveButton(
					R.string.alert_ok, new DialogInterface.OnClickListener() {
						/**
						 * 确认执行
						 */
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(WallpapersBoxActivity.this,
									UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Category ExpandableListView adapter
	 */
	class MyAdapter extends BaseExpandableListAdapter {
		/**
		 * Groups are the app.categoryTag entries, and children are the matching-index lists in
		 * app.categoryChild that LoadCategorysTask builds.
		 */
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
			return app.categoryChild.get(groupPosition).get(
					childPosition);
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
			// Reuses convertView when the list passes one, inflating a new row only otherwise.
			if (convertView == null) {
				convertView = View
						.inflate(WallpapersBoxActivity.this,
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
				convertView = View
						.inflate(WallpapersBoxActivity.this,
								R.layout.categorychild, null);
			}
			// Chooses corner rounding by position: a lone child is rounded on all sides, the first
			// child on top, the last child at the bottom, and middle children not at all.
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
			DalvonixCategory ac = app.categoryChild.get(groupPosition)
					.get(childPosition);
			child_text.setText(ac.getTitle());
			// Favorites and History use built-in icons. Other children show the cover bitmap that
			// LoadCategorysTask loads, which stays empty until it arrives.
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
	 * Backs the tag gallery with the same app.categoryTag list, so a gallery position equals a
	 * list group index.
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

	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		protected Boolean doInBackground(Boolean... params) {
			// Fetches the category map, where "tags" gives the group order and "data" maps each
			// tag to its child categories.
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				// categoryChild is rebuilt in tag order so that index g refers to the same group
				// in both lists.
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// Publishing before any cover loads lets the list appear at once. Each cover that
				// loads afterwards publishes SHOW_CATEGORY_IMAGE to redraw.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// 收藏和历史不需要读取封面
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle()))
							continue;
						String url = ac.getCover();
						// Covers load one at a time on this background thread. A null result
						// leaves that child without an icon.
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, true, true);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			}

			return true;
		}

		/**
		 * Runs on the main thread. SHOW_CATEGORY attaches new adapters and expands every group,
		 * and shows the gallery only when there are more than two tags.
		 */
		protected void onProgressUpdate(Integer... integers) {
			switch (integers[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();
				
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
	 * 获取连接的url的List，成功后显示当前页
	 */
	private static final int LOAD_CURR_IMAGE_LIST = 15;
	/**
	 * What codes for handler: 15 prefetches only when the list is not cached, and 16 always
	 * fetches.
	 */
	private static final int LOAD_IMAGE_LIST = 16;

	/**
	 * Worker on app.tpe that fetches one page's image list for statuses 1, 2 and 5 and stores it
	 * in DalvonixApp.cache under app.currURL(page).
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// Skips a page the user has moved more than one page away from while this task waited
			// in the pool.
			if (Math.abs(page - currPage) > 1)
				return;
			if (page == currPage)
				handler.sendEmptyMessage(LOADING_SHOW);
			String url = app.currURL(page);
			// The runThreads check stops two workers from fetching the same list URL at once. The
			// URL is removed on both the empty path and the success path.
			if (runThreads.contains(url))
				return;
			runThreads.add(url);
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
			// An empty or failed fetch caches nothing, so the page is requested again on the next
			// visit.
			if (result == null || result.size() <= 0) {
				runThreads.remove(url);
				if (page == currPage)
					handler.sendEmptyMessage(LOADING_DISMISS);
				return;
			}
			DalvonixApp.cache.put(url, result);
			runThreads.remove(url);
			// abs(...) < 1 holds only when page equals currPage, so a prefetched neighbour is
			// cached but not drawn. For the current page, each thumbnail is shown from readImage
			// when available, or else downloaded by a LoadImageThread.
			if (Math.abs(page - currPage) < 1) {
				handler.sendEmptyMessage(LOADING_DISMISS);
				for (int i = 0; i < result.size(); i++) {
					WallpaperBean bean = result.get(i);
					Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail, false);
					if (bitmap == null) {
						app.tpe
								.execute(new LoadImageThread(page,
										i));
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
		}
	}

	/**
	 * What codes for handler that show and hide the page spinner.
	 */
	private static final int LOADING_SHOW = 6;
	private static final int LOADING_DISMISS = 7;

	/**
	 * Worker that downloads the thumbnail for one slot (page, index) and hands it to imageHandler
	 * as what 5.
	 */
	private class LoadImageThread implements Runnable {

		private int page;
		private int index;

		public LoadImageThread(int page, int index) {
			this.page = page;
			this.index = index;
		}

		public void run() {
			if (Math.abs(page - currPage) > 1)
				return;
			// Message 13 shows the slot spinner, but only for the current page.
			if (page == currPage) {
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = index;
				msg.sendToTarget();
			}
			String url = "";
			// Finds the thumbnail URL by status: the cached bean list for server statuses, or the
			// local list passed through reDoUrl for 3 and 4. An index past the list leaves the URL
			// empty, and the task ends.
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<WallpaperBean> beans = app.getCacheData(page);
				if (beans != null && index < beans.size()) {
					url = beans.get(index).thumbnail;
				}
				break;
			case 3:
			case 4:
				List<String> datas = app.createCurrPageData(page);
				if (index < datas.size()) {
					url = datas.get(index);
					url = StringUtil.reDoUrl(url, "s240");
				}
				break;
			}
			if (StringUtil.isNull(url))
				return;
			// 正在运行则不必重复操作
			if (runThreads.contains(url))
				return;
			runThreads.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
					url, false, false);
			runThreads.remove(url);
			if (bitmap == null)
				return;
			// Checked again after the download. If the user has left the page, the bitmap is
			// recycled rather than shown.
			if (page == currPage) {
				Message msg = imageHandler.obtainMessage();
				msg.arg1 = page;
				msg.arg2 = index;
				msg.obj = bitmap;
				msg.what = 5;
				msg.sendToTarget();
			} else {
				bitmap.recycle();
			}
		}
	}

	/**
	 * 获取所有状态中的pagecount
	 * 
	 */
	private class LoadPageCountTask extends
			AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Progress code that tells onProgressUpdate to call onChangeBegin on the main thread.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Only the server statuses show the loading dialog, and onPostExecute dismisses it for
			// the same statuses.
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
				String url = app.currURL(0);
				// Page counts are cached in DalvonixApp.pageCache by the list URL for page 0. Only
				// positive counts are stored, so a count of zero is fetched again next time.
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
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// 计算page数，每页4张
					int len = localTemp.size();
					// Four photos per page, rounded up: 9 photos give (9-1)/4+1 = 3 pages, 8 give
					// 2, and 1 gives 1.
					pageCount = (len - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			// Builds picker labels from the page string, a space and the number, then publishes so
			// that onChangeBegin runs on the main thread. A count of 0 posts message 11 instead.
			if (pageCount > 0) {
				// 显示page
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
			switch (values[0]) {
			case 0:
				onChangeBegin();
				break;
			}
		}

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
	 * Loads remote settings for the recommended app and the share texts, then decides whether to
	 * broadcast a prompt about the recommended app.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://status.example/status.php");
			String result = HttpUtils.requestXML("http://wallpapers.example/setting");
			// Texts come from the "cn" key when the default language is "zh" and from "en"
			// otherwise. Any missing key raises JSONException, and the task ends with NET_ERROR.
			String locale = Locale.getDefault().getLanguage();
			try {
				if (result != null && result.length() > 0) {
					JSONObject json = new JSONObject(result);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));
					JSONObject recommend_app_title = json
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_description = json
							.getJSONObject("recommend_app_description");
					if (locale.equals("zh")) {
						app.setRecommend_app_title(recommend_app_title
								.getString("cn"));
						app.setRecommend_app_description(recommend_app_description
								.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_title
								.getString("en"));
						app.setRecommend_app_description(recommend_app_description
								.getString("en"));
					}
					app.setShare_app(json.getString("share_app"));
					JSONObject share_app_description = json
							.getJSONObject("share_app_description");
					JSONObject share_app_title = json
							.getJSONObject("share_app_title");
					if (locale.equals("zh")) {
						app.setShare_app_description(share_app_description
								.getString("cn"));
						app.setShare_app_title(share_app_title.getString("cn"));
					} else {
						app.setShare_app_description(share_app_description
								.getString("en"));
						app.setShare_app_title(share_app_title.getString("en"));
					}

					JSONObject share_picture_title = json
							.getJSONObject("share_picture_title");
					JSONObject share_picture_description = json
							.getJSONObject("share_picture_description");
					if (locale.equals("zh")) {
						app.setShare_picture_description(share_picture_description
								.getString("cn"));
						app.setShare_picture_title(share_picture_title
								.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_description
								.getString("en"));
						app.setShare_picture_title(share_picture_title
								.getString("en"));
					}
					long recomment_alert_time = json
							.getLong("recomment_alert_time");
					// A delay of 0 means no prompt. Otherwise the icon must be cached first; the
					// task then sleeps that many seconds (30 gives 30000 ms) before checking the
					// package.
					if (recomment_alert_time == 0) {
						return NO_ALERT;
					}
					Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app
							.getRecommend_app_icon(), false, true);
					if (bitmap == null) {
						return NET_ERROR;
					}
					try {
						Thread.sleep(recomment_alert_time * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// getPackageInfo throws NameNotFoundException when the package is absent,
					// which maps to NEED_INSTALL. When the package is installed the task returns
					// 6, which matches none of onPostExecute's cases.
					getPackageManager().getPackageInfo(
							app.getRecommend_app(), 0);
					// 已安装，不做提示
					return 6;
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
			// NEED_UPDATE and NEED_INSTALL broadcast ALERT_MESSAGE_ACTION carrying the recommended
			// app's details. The other results are only logged.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
				Intent version_up = new Intent();
				version_up.setAction(ALERT_MESSAGE_ACTION);
				version_up.putExtra("app", app.getRecommend_app());
				version_up.putExtra("app_version", app
						.getRecommend_app_version());
				version_up.putExtra("app_icon", app.getRecommend_app_icon());
				version_up.putExtra("title", app.getRecommend_app_title());
				version_up.putExtra("description", app
						.getRecommend_app_description());
				sendBroadcast(version_up);
				break;
			case NEED_INSTALL:
				Intent need_install = new Intent();
				need_install.setAction(ALERT_MESSAGE_ACTION);
				need_install.putExtra("app", app.getRecommend_app());
				need_install.putExtra("app_version", app
						.getRecommend_app_version());
				need_install.putExtra("app_icon", app.getRecommend_app_icon());
				need_install.putExtra("title", app.getRecommend_app_title());
				need_install.putExtra("description", app
						.getRecommend_app_description());
				sendBroadcast(need_install);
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
	 * Runs on the Timer thread every minute. Once the app's private file count reaches 60, it
	 * deletes every file whose name does not start with "cate_", provided the status is 1 to 5.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();
			if (files == null || files.length <= 0)
				return;
			AWLog.i("curr cache file count :"
					+ files.length);
			if (files.length >= 60) {
				for (String path : files) {
					if (path.startsWith("cate_"))
						continue;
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
