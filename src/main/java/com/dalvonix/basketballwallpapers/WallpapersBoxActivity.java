/*
 * Shows wallpapers as a grid of four thumbnails per page, on two panels that swap on horizontal
 * flings. The source of the pages is one of five integer statuses kept on the application object:
 * 1 the default list, 2 a search, 3 and 4 photo lists read from the local database, and 5 a
 * category or sort choice. changeAppStatus sets the status and starts LoadPageCountTask, which
 * computes pageCount and then calls onChangeBegin on the UI thread; onChangeBegin fills the
 * visible panel from cache and schedules preloads of the neighbouring pages. Runnables on app.tpe
 * fetch page lists and thumbnails and report back through two Handlers. runThreads stops a URL
 * already in flight from being fetched twice, and currPage checks keep results for pages no longer
 * shown out of the views. onCreate adds an ad banner and, when a network is present, starts the
 * category list and the remote settings task.
 */
package com.dalvonix.basketballwallpapers;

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
import com.dalvonix.basketballwallpapers.data.DalvonixCategory;
import com.dalvonix.basketballwallpapers.data.WallpaperBean;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DalvonixTools;
import com.dalvonix.basketballwallpapers.util.HttpUtils;
import com.dalvonix.basketballwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Tag passed to app.setUrlType by status 1, by category picks and by the latest button; the
	 * popular and random buttons pass the next two tags.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds the matching dialog for each one.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Dialog id for the upload confirmation, shown from the options menu.
	 */
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * One-based number of the page on screen. Background runnables read it to drop work for pages
	 * the user has moved away from.
	 */
	public int currPage;
	/**
	 * Set by LoadPageCountTask. A count of 0 means there is no data, and message 11 then forces
	 * both this and currPage to 1.
	 */
	public int pageCount;
	/**
	 * left_out and right_in play on a forward fling, out_right and in_left on a backward one;
	 * fade_in and fade_out show and hide the menu bar.
	 */
	public Animation left_out, right_in, in_left, out_right, fade_in, fade_out;
	/**
	 * Two alternating page panels. Thumbnails always go into whichever of them is VISIBLE at the
	 * time onShowImage runs.
	 */
	public RelativeLayout view1, view2;
	private ViewFlipper viewFlipper;
	private TextView popularbutton, latestbutton, randombutton;
	private ImageButton searchbutton;
	public static EditText searchtext;
	private ExpandableListView catelist;
	private ProgressBar loading;
	private ArrayList<ProgressBar> processs;
	private RelativeLayout searchview;
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog, noSearchDataDialog, noHistoryDialog, noFavoriteDialog;
	private LinearLayout menus;
	private TextView pageText;
	/**
	 * Keys "view1" and "view2", each mapped to that panel's four ImageViews in slot order 0 to 3.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	public GestureDetector mGestureDetector;
	private MyAdapter myAdapter;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Direction of the last fling, true for forward. willLoadMore reads it to choose which
	 * neighbour page to preload first.
	 */
	private boolean isNext;
	private ImageView showmenu;
	/**
	 * Labels for the page-picker dialog, one per page, rebuilt on every page-count load.
	 */
	private String[] pagenum;
	private DalvonixApp app;
	/**
	 * URLs of page lists or thumbnails being fetched right now. A runnable that finds its URL here
	 * skips the download.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Consecutive menu item ids starting at Menu.FIRST; the order of the menu entries is set by
	 * the add calls, not by these values.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = MENU_INFO + 1;
	private static final int MENU_SEARCH = MENU_APP + 1;
	private static final int MENU_PREFERENCES = MENU_SEARCH + 1;
	private static final int MENU_UPLOAD = MENU_PREFERENCES + 1;
	private static final int MENU_SHARE = MENU_UPLOAD + 1;
	/**
	 * Broadcast action sent by InitAppTask when the recommended app should be offered.
	 */
	private final static String ALERT_MESSAGE_ACTION = "com.dalvonix.basketballwallpapers.alert";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// The title feature must be requested before setContentView, or the window rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// The views must be bound and the animations loaded before changeAppStatus(1), because the
		// tasks it starts call onChangeBegin and onShowImage, which use view1, imageViewMap and
		// the loading bars.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);
	}

	@Override
	public void finish() {
		// Back and other finish calls first ask for confirmation through FLINISH_APP. Only after
		// that dialog or the no-network dialog sets isflinish does this close the database helper
		// and really finish.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	public void initAdView() {
		// Ad configuration expires after 1000 * 60 * 5 = 300000 ms, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		RelativeLayout adLayout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		final float DENSITY = getResources().getDisplayMetrics().density;
		// The banner is 320 by 52 dp converted to pixels, with 0.5 added so the cast rounds. At
		// density 1.5 this gives (int) 480.5 = 480 wide and (int) 78.5 = 78 high.
		final int width = (int) (320 * DENSITY + 0.5f);
		final int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The banner is pinned to the bottom centre of the root layout.
		adLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		adLayout.invalidate();
	}

	private void changeAppStatus(int status) {
		// An empty search is refused before the status changes, so the previous mode and its pages
		// stay in place.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		// The switch reads the stored status, which now equals the argument for every value the
		// callers pass (1 to 5).
		switch (app.getStatus()) {
		case 1: {// 最新
			// Status 1 resets to page 1 and the default URL with the latest sort. It then goes
			// through startJob, which checks the network and starts the one-time loads as well as
			// the page count.
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		}
		case 2: {// 搜索
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides the soft keyboard so the grid is not covered once search results arrive.
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 3 matches none of the three sort-button ids, so buttonCheck falls to its default
			// branch and shows all three unselected.
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		case 3: {// 收藏
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		case 4: {// 历史
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		case 5: {// 分类标签
			// Status 5 leaves the sort buttons alone; the callers set the highlight and the URL
			// type before switching.
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		}
	}

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network: the dialog's button sets isflinish and closes the activity, so none
		// of the loads below start.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					finish();
				}
			}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The cache monitor first runs 60 s after start and then every 60 s, until onDestroy
			// cancels the timer.
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute runs AsyncTasks one at a time. InitAppTask may
			// sleep for many seconds, so it goes to the thread pool to avoid holding up the page
			// and category tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	void onChangeBegin() {
		// Server statuses (1, 2, 5) read cached page lists; statuses 3 and 4 slice the local photo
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
		// The label reads, for example, "3/10" on the third of ten pages.
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Single timer that runs CacheFileMonitorTimer. It is cancelled in onDestroy so the task does
	 * not outlive the activity.
	 */
	Timer timer = new Timer();

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Runs on the timer thread. When the app's private file count reaches 60 or more, it deletes
	 * every file whose name does not start with "cate_", but only while the status is between 1
	 * and 5. With 59 files nothing is removed; with 60, all files not named "cate_..." are
	 * removed.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			int maxCache = 60;
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= maxCache) {
					for (String path : files) {
						if (!path.startsWith("cate_")) {
							switch (app.getStatus()) {
							case 1:
							case 2:
							case 5: {
								deleteFile(path);
								break;
							}
							case 3:
							case 4: {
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

	/**
	 * Set only by the confirm and no-network dialogs; finish checks it before really closing.
	 */
	private boolean isflinish = false;

	/**
	 * Queues message 15 for both neighbours of the given page. After a forward fling the next page
	 * is asked for at 2000 ms and the previous one at 3000 ms; after a backward fling the order is
	 * reversed. From page 3 going forward, page 4 comes at 2 s and page 2 at 3 s. The handler
	 * drops pages out of range or more than one away from currPage at delivery time.
	 */
	private void willLoadMore(int index) {
		int time1 = 3000;
		int time2 = 2000;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = index + 1;
		handler.sendMessageDelayed(msg1, time1);
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = index - 1;
		handler.sendMessageDelayed(msg2, time2);
	}

	// 读本地缓存
	private void readCacheForLocal(int currpage) {
		// Fills the four slots from the local list for this page, using the URL that
		// StringUtil.reDoUrl rewrites with "s240". A slot with no disk-cached bitmap shows the
		// placeholder background, and message 2 asks for it 500 ms later. Slots past the end of
		// the list are cleared with no background.
		List<String> currlocalPhoto = app.createCurrPageData(currpage);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < currlocalPhoto.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, StringUtil.reDoUrl(currlocalPhoto.get(i), "s240"), false);
				onShowImage(currpage, i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = currpage;
					msg.arg2 = i;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				onShowImage(currpage, i, false, null);
			}
		}
	}

	// 读服务器缓存
	private void readCacheForServer(int currpage) {
		// A null list means this page's list has not been fetched yet. The slots are cleared and
		// message 16 requests the list after 500 ms; LoadImageListThread then fills the slots
		// itself when the page is still current.
		ArrayList<WallpaperBean> beans = app.getCacheData(currpage);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(currpage, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = currpage;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					Bitmap bitmap = DalvonixTools.readImage(this, beans.get(i).thumbnail, false);
					// A missing thumbnail shows the placeholder background until LoadImageThread
					// delivers it.
					onShowImage(currpage, i, bitmap == null, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = currpage;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					onShowImage(currpage, i, false, null);
				}
			}
		}
	}

	/**
	 * Created on the main thread, so its messages touch the views safely. What 2 starts one
	 * thumbnail download; what 5 shows a finished one.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: {// 加载单张缩略图
				int page = msg.arg1;
				// The range and distance check is repeated at delivery time because the user may
				// have flung away during the 500 ms delay.
				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			}
			case 5: {// 缩略图加载完成
				Bitmap bitmap = (Bitmap) msg.obj;
				// onShowImage recycles the bitmap instead if its page is no longer on screen.
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true, bitmap);
				break;
			}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Downloads one thumbnail for a page and slot on a pool thread and posts it to imageHandler as
	 * message 5.
	 */
	private class LoadImageThread implements Runnable {
		private int position;
		private int page;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// Work queued for a page that is now two or more pages from the one shown is dropped.
			if (Math.abs(page - currPage) > 1) {
				return;
			}
			// Shows the slot's spinner only when the page is on screen.
			if (page == currPage) {
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = position;
				msg.sendToTarget();
			}
			String url = "";
			// Takes the URL the same way the readCache methods do. A missing list or a slot past
			// its end gives an empty URL, which the check below skips.
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5: {
				ArrayList<WallpaperBean> bean = app.getCacheData(page);
				if (bean != null && position < bean.size()) {
					url = bean.get(position).thumbnail;
				} else {
					url = "";
				}
				break;
			}
			case 3:
			case 4: {
				List<String> urls = app.createCurrPageData(page);
				if (position < urls.size()) {
					url = StringUtil.reDoUrl(urls.get(position), "s240");
				} else {
					url = "";
				}
				break;
			}
			}
			// Skips an empty URL and a URL another runnable is already fetching; the URL is taken
			// off the list again once cacheImage returns.
			if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false, false);
				runThreads.remove(url);
				// A bitmap for a page that is no longer shown is recycled here instead of being
				// posted.
				if (bitmap != null && page == currPage) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.obj = bitmap;
					msg.what = 5;
					msg.sendToTarget();
				} else if (bitmap != null) {
					bitmap.recycle();
				}
			}
		}
	}

	private void onShowImage(int currpage, int index, boolean isFalse, Bitmap bitmap) {
		// Only the page on screen writes to the views; bitmaps that arrive for any other page are
		// recycled to free their memory.
		if (currpage != currPage) {
			if (bitmap != null)
				bitmap.recycle();
		} else {
			ArrayList<ImageView> imageViews;
			// The panel that is VISIBLE is the target. That is why onFling swaps visibility before
			// it calls onChangeBegin.
			if (view1.getVisibility() == View.VISIBLE)
				imageViews = imageViewMap.get("view1");
			else
				imageViews = imageViewMap.get("view2");
			if (imageViews != null) {
				ImageView imageview = imageViews.get(index);
				imageview.setImageBitmap(bitmap);
				// isFalse marks a slot with no image yet, which gets the placeholder background; a
				// loaded or empty slot gets none.
				if (isFalse) {
					imageview.setBackgroundResource(R.drawable.imageback);
				} else {
					imageview.setBackgroundDrawable(null);
				}
			}
			// The slot's spinner is hidden only once a bitmap is shown.
			if (bitmap != null && currpage == currPage) {
				processs.get(index).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// All six items use order 0, so they appear in the order they are added here.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');

		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Consumed items return true. Upload and unknown items also pass through super.
		boolean result = true;
		Intent it;
		switch (item.getItemId()) {
		// 反馈
		case MENU_INFO:
			it = new Intent(this, FeedBack.class);
			startActivity(it);
			break;
		// 更多应用
		case MENU_APP:
			// If no activity can open the store URI, the exception is logged and nothing else
			// happens.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		// 搜索
		case MENU_SEARCH:
			// The search bar replaces the page label, the menu toggle and the menu bar while it is
			// open.
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE)
				pageText.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (menus.getVisibility() == View.VISIBLE)
				menus.setVisibility(View.GONE);
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE: {
			// Sharing is offered only when StringUtil.isNotNull accepts the share title that
			// InitAppTask stored; before that, the item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);

			}

			break;
		}

		// 设置
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Loads the page-slide and fade animations and ties the menu bar's visibility to them. fade_in
	 * hides the toggle and the page label at its start and shows the menu bar at its end. fade_out
	 * hides the menu bar and brings back the toggle and the label at its end.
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
				// A page sliding in fades the menu bar in on page 1 when it is hidden, and fades
				// it out when it is visible. Otherwise, if the toggle is gone, it restores the
				// toggle and the page label at once. An open search bar is always closed.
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
				// Sliding back onto page 1 fades the menu bar in; on other pages a visible menu
				// bar is faded out.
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

	/**
	 * Main-thread handler that the pool threads and tasks use to change the views. 6 and 7 show
	 * and hide the global loading bar, 13 shows one slot's spinner, 11 and 12 report no data, and
	 * 15 and 16 start page-list fetches.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:// 开始加载缩略图
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:// 加载缩略图完成
				loading.setVisibility(View.GONE);
				break;
			case 13:// 开始读缩略大图
				showImageProcess(msg.arg1);
				break;
			case 11:// 无数据时清空并提示
				// No data: page and count are forced to 1 and all four slots of page 1 are
				// cleared.
				for (int i = 0; i < 4; i++) {
					currPage = pageCount = 1;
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
				// The no-data dialog for the current status is closed by message 12 two seconds
				// later.
				Message hideMessage = handler.obtainMessage();
				hideMessage.what = 12;
				handler.sendMessageDelayed(hideMessage, 2000);
				break;
			case 12:// 关闭提示
				// Closes the dialog for the current status. A search returns focus to the text
				// box; the other statuses flip the ViewFlipper to its next child.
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
			case 15:// 预加载相邻页的缩略图列表
				int index = msg.arg1;
				// Preload: fetches a neighbour page's list only when it is in range, still within
				// one page of currPage, and not already cached.
				if (index > 0 && index <= pageCount && Math.abs(index - currPage) <= 1) {
					if (app.getCacheData(index) == null) {
						app.tpe.execute(new LoadImageListThread(index));
					}

				}
				break;
			case 16:// 开始按需加载缩略图列表
				int index1 = msg.arg1;
				// On-demand load for a page whose list was missing. Unlike message 15 it does not
				// check the cache.
				if (index1 > 0 && index1 <= pageCount && Math.abs(index1 - currPage) <= 1) {
					AWLog.i("Load list:" + index1);
					app.tpe.execute(new LoadImageListThread(index1));
				}
				break;
			}
		}
	};
	/**
	 * Fetches one page's thumbnail list on a pool thread and stores it in DalvonixApp.cache under
	 * the page URL, which is the key onSingleTapUp reads. If the page is still on screen, it then
	 * shows each thumbnail from disk or queues a LoadImageThread for it.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// Dropped if the user is now two or more pages away.
			if (Math.abs(page - currPage) > 1) {
				return;
			}
			if (page == currPage) {
				handler.sendEmptyMessage(6);
			}
			String url = app.currURL(page);
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				// Only a non-empty list is cached. A null or empty result releases the URL and
				// hides the spinner, so the slots stay empty until the page is visited again.
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
				} else {
					runThreads.remove(url);
					if (page == currPage) {
						handler.sendEmptyMessage(7);
					}
					return;
				}
				runThreads.remove(url);
				// 直接读本地缓存
				if (Math.abs(page - currPage) < 1) {
					// This runs only when the page is the current one: for integers, a distance
					// below 1 means equal. For page 4 with currPage 4 the distance is 0 and the
					// slots are filled; with currPage 5 it is 1, and the list is only cached.
					handler.sendEmptyMessage(7);
					for (int i = 0; i < result.size(); i++) {
						WallpaperBean bean = result.get(i);
						Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail, false);
						// 无缓存线程读取
						if (bitmap == null) {
							// A thumbnail missing from disk is fetched by its own runnable; one on
							// disk is posted straight away as message 5.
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
			}
		}
	}

	/**
	 * Shows the slot's spinner and blanks the slot with the placeholder while its image loads.
	 */
	private void showImageProcess(int index) {
		processs.get(index).setVisibility(View.VISIBLE);
		onShowImage(currPage, index, true, null);
	}

	/**
	 * Computes pageCount for the current status on a worker thread, builds the page labels, and
	 * then runs onChangeBegin on the UI thread. With no pages it sends message 11 instead.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Value sent through publishProgress; onProgressUpdate ignores it.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Local statuses 3 and 4 only read the database, so no progress dialog is shown for
			// them.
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
			case 5: {
				// Page counts are cached per URL, and only positive counts are stored, so a failed
				// or empty load is tried again next time.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			}
			case 3:
			case 4: {
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
					// give 2 and 1 gives 1.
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
					// Each label is the R.string.page text, a space and the one-based page number.
					pagenum[i] = page + " " + (i + 1);
				}
				// Publishing moves onChangeBegin onto the UI thread, because it touches views.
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
				if (loadDataDialog != null && loadDataDialog.isShowing())
					loadDataDialog.dismiss();
				break;
			}
		}
	}

	/**
	 * Tags and menu buttons flip the ViewFlipper. The sort buttons keep the current URL, change
	 * its sort tag and reload as status 5. The page label opens a picker that jumps straight to a
	 * page.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.menubutton:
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
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.pageText: {
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The picker's zero-based index becomes the page number. The jump refills the
					// visible panel without a slide animation.
					currPage = (which + 1);
					onChangeBegin();
				}
			}).show();
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true claims the touch sequence, so the detector goes on to report the tap or
		// fling that follows.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int index = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5: {
			// Server statuses need a non-empty cached list for the current page, or the tap is
			// ignored.
			if (!(DalvonixApp.cache.containsKey(app.currURL(currPage)) && DalvonixApp.cache.get(app.currURL(currPage)) != null && DalvonixApp.cache.get(
					app.currURL(currPage)).size() > 0)) {
				return false;
			}
			ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(app.currURL(currPage));
			// DalvonixTools.get4Position turns the touch point into a slot index. A slot past the
			// end of the page's list is ignored.
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= beans.size()) {
				return false;
			}
			break;
		}
		case 3:
		case 4: {
			List<String> currLocalPhoto = app.createCurrPageData(currPage);
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= currLocalPhoto.size()) {
				return false;
			}
			break;
		}
		}
		// Other statuses leave index at -1, so nothing opens. PhotoActivity gets the slot, the
		// page count and the current page.
		if (index >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", index);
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

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.d("...onFling...");
		// Gestures that move more than 250 px up or down are not taken as page swipes.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		// A swipe to the left of over 100 px at over 200 px/s goes to the next page; for example,
		// from x 400 to x 250 is 150 px. The last page only shows a toast.
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
				return false;
			}
			currPage++;
			// Visibility is swapped before onChangeBegin so the new page's thumbnails are written
			// into the incoming panel; then the two panels animate.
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
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
				return false;
			}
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
	 * Short toast used for the empty-search message.
	 */
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void initMainView() {
		// The order of the ids sets the slot index 0 to 3 that onShowImage, LoadImageThread and
		// the tap mapping share.
		int[] imgs = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			imageViews1.add((ImageView) findViewById(imgs[i]));
		}
		imgs = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			imageViews2.add((ImageView) findViewById(imgs[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);
		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
		// The activity itself is the gesture listener. Both panels send their touches to the same
		// detector.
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
		// One spinner per thumbnail slot, in the same slot order as the ImageViews.
		int[] processid = new int[] { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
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
		// Picking a category flips back to the grid. Titles "Favorites" and "History" switch to
		// the local statuses 3 and 4. Any other category sets its source URL with the latest sort
		// and reloads as status 5.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);

				if ("Favorites".equals(ac.getTitle())) {
					// 收藏
					changeAppStatus(3);
				} else if ("History".equals(ac.getTitle())) {
					// 历史
					changeAppStatus(4);
				} else {
					// 分类标签
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(5);
				}
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		// Selecting a tag in the gallery scrolls the expandable list to that tag's group, since
		// both use the order of app.categoryTag.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				v.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Highlights the chosen sort button with white text and a selected background, and resets the
	 * other two to black. Any other id resets all three.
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
	 * Managed dialogs: showDialog calls this once per id and reuses the result. The fields stored
	 * here let message 12 dismiss the no-data dialogs later.
	 */
	@Override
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
		case NO_DATA: {
			nodataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		}
		case FLINISH_APP: {
			// Confirm exit: OK sets isflinish, so the following finish call closes the database
			// and really ends; Cancel does nothing.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					WallpapersBoxActivity.this.finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			}).create();
			break;
		}
		case NO_SEARCH_DATA: {
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		}
		case NO_FAVORITE_DATA: {
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		}
		case NO_HISTORY_DATA: {
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		}
		case UPLOAD_DIALOG: {
			// OK opens UploadActivity; Cancel only closes the dialog.
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
							startActivity(it);
						}

					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;
		}

		}
		return dialog;
	}

	/**
	 * 读取所有分类
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Progress codes: 1 shows the category list once, and 2 refreshes it after each cover
		 * image arrives.
		 */
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// The result map holds "tags", the ordered group names, and "data", which maps each
			// tag to its categories. Nothing is shown when the result is null or empty.
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// categoryChild is built in the same order as categoryTag, so group i of the list
				// is tag i.
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// The list is shown before any cover downloads, so it appears at once and fills in
				// icons as they come.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History have fixed icons, so they get no cover download.
						if (!"Favorites".equals(ac.getTitle()) && !"History".equals(ac.getTitle())) {
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, true, true);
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
			// The tag gallery is shown only when there are more than two tags. Every group starts
			// expanded.
			switch (values[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter();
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
	 * Gallery of tag names, in the same order as the groups of the expandable list.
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
	 * Expandable list of tags and their categories, both read from the lists LoadCategorysTask put
	 * on the app.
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
			// Rounded backgrounds make each group look like one card. A lone child is rounded all
			// round; otherwise the first is rounded at the top, the last at the bottom and the
			// rest not at all. A group of three gets up, none, down.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else if (childPosition == 0)
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			else if (isLastChild) {
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			} else
				convertView.setBackgroundResource(R.drawable.item_no_radius);

			ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			// Favorites and History use platform icons; other categories show the downloaded
			// cover, which may still be null.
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
	 * Reads the remote settings, stores recommendation and share texts on the app, and decides
	 * after a delay whether to announce a recommended app. The status codes below are the results
	 * onPostExecute acts on.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The result of this first request is not used.
			HttpUtils.requestXML("http://stats.example/status.php");
			String result = HttpUtils.requestXML("http://settings.example/setting");
			String locale = Locale.getDefault().getLanguage();
			int status = 0;
			try {
				if (result != null && result.length() > 0) {
					// Any missing key or malformed text throws JSONException, which ends the parse
					// and reports NET_ERROR.
					JSONObject json = new JSONObject(result);
					// 推荐
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json.getString("recommend_app_version"));
					app.setRecommend_app_icon(json.getString("recommend_app_icon"));
					JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
					// Only the language code "zh" picks the "cn" texts; every other locale uses
					// "en".
					if (locale.equals("zh")) {
						app.setRecommend_app_title(recommend_app_titles.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_titles.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
					}
					// 分享应用

					app.setShare_app(json.getString("share_app"));
					JSONObject share_app_descriptions = json.getJSONObject("share_app_description");
					JSONObject share_app_titles = json.getJSONObject("share_app_title");
					if (locale.equals("zh")) {
						app.setShare_app_description(share_app_descriptions.getString("cn"));
						app.setShare_app_title(share_app_titles.getString("cn"));
					} else {
						app.setShare_app_description(share_app_descriptions.getString("en"));
						app.setShare_app_title(share_app_titles.getString("en"));
					}
					// 分享图片
					JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");
					if (locale.equals("zh")) {
						app.setShare_picture_description(share_picture_descriptions.getString("cn"));
						app.setShare_picture_title(share_picture_titles.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_descriptions.getString("en"));
						app.setShare_picture_title(share_picture_titles.getString("en"));
					}
					// alert
					long recomment_alert_time = json.getLong("recomment_alert_time");
					if (recomment_alert_time == 0) {
						status = NO_ALERT;
					} else {
						// 判断缓存icon是否存在
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true);
						if (bitmap == null) {// 网络错误
							status = NET_ERROR;
						} else {
							// 判断推荐的应用是否已安装
							try {
								// Sleeps on the pool thread, for example 30 s becomes 30000 ms, so
								// the alert comes some time after launch.
								Thread.sleep(recomment_alert_time * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Throws NameNotFoundException when the package is not installed,
							// which becomes NEED_INSTALL. An installed package leaves status 6,
							// which matches no case in onPostExecute, so nothing is shown.
							getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
							// 已安装，不提示
							status = 6;
						}
					}

				} else {
					status = NET_ERROR;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// 推荐应用包中不存在
				AWLog.e("has not this app");
				status = NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				status = NET_ERROR;
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Intent it;
			// NEED_INSTALL and NEED_UPDATE broadcast the recommended app's package, version, icon,
			// title and description; the other results are only logged.
			switch (result) {
			case NEED_INSTALL:
				it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NEED_UPDATE:
				it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			}
		}
	}
}
