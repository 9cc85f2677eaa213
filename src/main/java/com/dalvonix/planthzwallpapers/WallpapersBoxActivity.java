/*
 * Shows wallpaper thumbnails in a four-slot grid, one page at a time, turned by horizontal flings,
 * while page lists and thumbnails load in the background. The app-wide status (1 latest, 2 search,
 * 3 favorites, 4 history, 5 category or tab list), set through changeAppStatus, decides whether a
 * page comes from server lists cached by URL or from locally stored photo URLs. LoadPageCountTask
 * fixes pageCount and the page-picker labels, then onChangeBegin fills the visible grid and queues
 * neighbour preloads through two Handlers. Runnables on app.tpe fetch lists and bitmaps and post
 * them back to the UI thread, where onShowImage drops any result whose page is no longer currPage.
 * A Timer prunes cached files and can upload operation logs, and a ViewFlipper swaps the grid for
 * a category list.
 */
package com.dalvonix.planthzwallpapers;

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
import com.dalvonix.planthzwallpapers.adapter.MyAdapter;
import com.dalvonix.planthzwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.planthzwallpapers.data.DalvonixCategory;
import com.dalvonix.planthzwallpapers.data.DalvonixOperateLog;
import com.dalvonix.planthzwallpapers.data.DalvonixProp;
import com.dalvonix.planthzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.planthzwallpapers.data.DataCenter;
import com.dalvonix.planthzwallpapers.util.AWLog;
import com.dalvonix.planthzwallpapers.util.DalvonixTools;
import com.dalvonix.planthzwallpapers.util.HttpUtils;
import com.dalvonix.planthzwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements AdWhirlLayout.AdWhirlInterface,
		View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Suffixes handed to app.setUrlType; LATEST is restored on startup and whenever a category is
	 * picked from the list, while the three tab buttons switch between all three.
	 */
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	private static final String POPULAR = "_POPULAR";
	/**
	 * These dialog fields are assigned only when onCreateDialog first builds each dialog, so they
	 * stay null until then; the message-7 handler checks them for null before dismissing.
	 */
	public ProgressDialog dialog_load_data;// 加载进度对话框
	public AlertDialog dialog_no_data;// 没有数据对话框
	public AlertDialog dialog_no_search_data;// 没有搜索数据对话框
	public AlertDialog dialog_no_favorite_data;// 没有收藏数据对话框
	public AlertDialog dialog_no_history_data;// 没有浏览历史对话框

	// 当前页数
	private int currPage;
	// 总页数
	private int pageCount;

	/**
	 * Dialog ids passed to showDialog share one id space with FLINISH_APP and UPLOAD_DIALOG, so
	 * every value used with showDialog must stay distinct.
	 */
	private static final int ALERT_LOAD_DATA = 1;

	/**
	 * Action of the broadcast InitAppTask sends when the recommended app is not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.planthzwallpapers.alert";

	private static final int NO_DATA = 2;// 没有数据
	private static final int NO_SEARCH_DATA = 4;// 没有搜索数据
	private static final int NO_FAVORITE_DATA = 5;// 没有收藏数据
	private static final int NO_HISTORY_DATA = 6;// 没有浏览记录

	// 菜单常量
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = MENU_INFO + 1;
	/**
	 * FLINISH_APP is used as a dialog id, not a menu item. Menu.FIRST is 1, so it works out to 3,
	 * between NO_DATA (2) and NO_SEARCH_DATA (4), and does not clash with any other dialog id.
	 */
	private static final int FLINISH_APP = MENU_APP + 1;
	private static final int MENU_PREFERENCES = FLINISH_APP + 1;
	private static final int MENU_UPLOAD = MENU_PREFERENCES + 1;
	private static final int MENU_SHARE = MENU_UPLOAD + 1;
	/**
	 * Dialog id for the upload terms prompt; 7 sits after the no-data ids 2 to 6.
	 */
	private static final int UPLOAD_DIALOG = 7;
	private Context context;
	private DalvonixApp app;

	// 页面跳转文字按钮
	private TextView btn_page;
	// 页码列表
	private String[] pagenum;

	// 显示大图和菜单的view
	public RelativeLayout view1;
	/**
	 * view1 and view2 each hold the same four-thumbnail grid. onShowImage writes into whichever
	 * one is visible, and onFling swaps their visibility so one page can slide out while the next
	 * slides in.
	 */
	public RelativeLayout view2;

	/**
	 * One detector serves both grids and forwards their touches to this activity's
	 * OnGestureListener methods.
	 */
	public GestureDetector mGestureDetector;

	// 菜单加载等待
	private ProgressBar press_load_category;

	public EditText searchtext;

	// 弹出菜单列表
	private ExpandableListView catelist;

	// 底部导航菜单
	private LinearLayout view_menus;

	/**
	 * The same right_in and left_out instances animate forward page turns and the search/menu
	 * toggle; in_left and out_right are used only for backward page turns.
	 */
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;

	/**
	 * Direction of the last page turn; willLoadMore uses it to fetch the page ahead of the user
	 * first.
	 */
	private boolean isNext;

	private RelativeLayout view_search;

	// 标题menu
	private Gallery categallery;
	private TextView btn_popular;
	private TextView btn_latest;
	private TextView btn_random;
	// 首页放大镜
	private ImageView btn_toggle_search;

	/**
	 * Switches between the thumbnail grid and the category list; showNext is used both to open the
	 * list and to leave it.
	 */
	private ViewFlipper viewFlipper;

	// adapter声明
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	// 缩略图imageview数组
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * One spinner per grid slot, indexed by the same position 0 to 3 as the thumbnails.
	 */
	private ArrayList<ProgressBar> processs;
	/**
	 * Single bar shown while the list for the current page is being fetched; handler messages 4
	 * and 5 show and hide it.
	 */
	private ProgressBar loading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AWLog.i("onCreate...");
		context = this;
		app = (DalvonixApp) getApplication();

		// Window features must be requested before setContentView, so the full-screen choice is
		// made first.
		if (DalvonixApp.DH <= 480) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.wallpaperbox);
		// initView and initMainView must run before changeAppStatus, because loading ends in
		// onShowImage, which needs imageViewMap, view1, view2 and the progress bars.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		// Status 1 is the only path into startJob, so the network check and the timers start from
		// here.
		changeAppStatus(1);
	}

	// 状态: 1 最新, 2 搜索, 3 收藏, 4 历史, 5 分类/服务器列表
	private void changeAppStatus(int type) {
		// An empty search is refused before the status changes, so the mode on screen stays as it
		// was.
		if (type == 2 && searchtext.getText().length() == 0) {
			DalvonixTools.tolMessage(WallpapersBoxActivity.this,
					getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != type) {
			app.setStatus(type);
		}
		switch (app.getStatus()) {
		case 1:
			// Each branch resets currPage to 1 before counting pages, so onChangeBegin, run from
			// LoadPageCountTask, always opens the new mode on its first page.
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if (searchtext.getText().length() == 0) {
				DalvonixTools.tolMessage(WallpapersBoxActivity.this,
						getString(R.string.input_not_null));
				return;
			}
			app.setSearch_key(searchtext.getText().toString());
			// Hides the soft keyboard so that the grid is not covered once results arrive.
			InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 取消所有标签选中
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 3:
			// 3 matches none of the tab button ids, so buttonCheck takes its default branch and
			// shows all three tabs unselected, as favorites, history and search belong to none of
			// them.
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		// Status 5 leaves the tabs alone, because every caller sets the tab and URL type before it
		// gets here.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	// favorite LATEST POPULAR点击
	void buttonCheck(int id) {
		// Restyles the three tabs as one segmented control: the id passed in gets the
		// white-on-selected look and the other two get the black unselected look; any other id
		// unselects all three.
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
	 * Runs on the UI thread through handler message 8; it shows the slot's spinner and, through
	 * onShowImage with a null bitmap, the grey placeholder background.
	 */
	private void showImageProcess(int page, int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(page, position, true, null);
	}

	/**
	 * Does nothing but show the error dialog when there is no active network. Otherwise it starts
	 * the periodic tasks and the page count, with the app settings loading in parallel.
	 */
	private void startJob() {

		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is connected.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Setting isflinish first makes the overridden finish close the app at
							// once instead of asking for confirmation.
							isflinish = true;
							finish();
						}
					}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// Cache pruning first runs after 60 seconds and then every 60 seconds.
			timer.schedule(task, 60000L, 60000L);
			if (DalvonixApp.is_log) {
				// Log upload first runs after 2 minutes (120000 ms) and then every 5 minutes
				// (300000 ms).
				timer.schedule(new SendOperateLogTimer(), 120000L, 300000L);
			}
			new LoadPageCountTask().execute(0);
			// From Honeycomb on, AsyncTask.execute runs tasks one at a time on a single thread.
			// InitAppTask can sleep for many seconds, so it goes on the thread pool and does not
			// hold up LoadPageCountTask or LoadCategorysTask.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * One Timer carries both periodic tasks; cancelling it in onDestroy stops them together.
	 */
	Timer timer = new Timer();

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		// A cancelled Timer cannot be rescheduled, which matters only if startJob could run again
		// on this instance.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Needs pageCount and currPage set beforehand. Server modes (1, 2, 5) read the list cache;
	 * local modes (3, 4) read stored URLs.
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
		// For example page 3 of 12 shows as "3/12".
		btn_page.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	// 预加载前后页
	private void willLoadMore(int page) {
		// Both neighbours are queued through handler message 2, which ignores pages outside
		// 1..pageCount, pages more than one away from currPage and pages already cached. Turning
		// forward to page 5 asks for page 6 after 2 s and page 4 after 3 s; turning back reverses
		// the delays.
		int time1, time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;

		}
		// The delay lets quick repeated flings move currPage on, so that the handler's distance
		// check drops stale requests before any network work starts.
		Message msg1 = handler.obtainMessage();
		msg1.what = 2;
		msg1.arg1 = page + 1;
		handler.sendMessageDelayed(msg1, time1);
		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = page - 1;
		handler.sendMessageDelayed(msg2, time2);

	}

	// 收藏和历史记录翻页，读取本地数据
	private void readCacheForLocal(int page) {
		// Slots whose bitmap is not on disk keep the placeholder and are retried through
		// imageHandler message 1 after 500 ms, which starts a LoadImageThread. With two URLs for
		// the page, slots 2 and 3 are cleared with no background.
		List<String> datas = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int p = 0; p < 4; p++) {
			if (p < datas.size()) {
				String url = datas.get(p);
				// Local entries hold full photo URLs; StringUtil.reDoUrl with "s240" gives the
				// thumbnail URL, which LoadImageThread also uses, so both look up the same cached
				// image.
				Bitmap temp = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
				onShowImage(page, p, true, temp);
				if (temp == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = page;
					msg.arg2 = p;
					imageHandler.sendMessageDelayed(msg, 500L);
				}
			} else {
				onShowImage(page, p, false, null);
			}

		}

	}

	// 其他状态下翻页，读取服务器数据
	private void readCacheForServer(int page) {
		// A null result means the list for this page has not been fetched yet.
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// All four slots are blanked and handler message 2 is sent for this very page; its
		// distance check passes because the distance is 0, so LoadImageListThread fetches the
		// list, shows the loading bar and then fills the slots itself.
		if (beans == null) {
			for (int p = 0; p < 4; p++) {
				onShowImage(page, p, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500L);
			return;
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int p = 0; p < 4; p++) {
				if (p < beans.size()) {
					Bitmap temp = DalvonixTools.readImage(this, beans.get(p).thumbnail);
					// The grey placeholder is shown only for a missing bitmap, and stays until
					// imageHandler message 3 delivers the real one.
					onShowImage(page, p, temp == null ? true : false, temp);
					if (temp == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = page;
						msg.arg2 = p;
						imageHandler.sendMessageDelayed(msg, 500L);
					}
				} else {
					onShowImage(page, p, false, null);
				}

			}
		}
	}

	/**
	 * Every thumbnail update ends here, always on the UI thread. A bitmap for any page other than
	 * currPage is recycled, because no view will hold it.
	 */
	private void onShowImage(int page, int position, boolean isLoading, Bitmap temp) {
		if (page != currPage) {
			if (temp != null) {
				temp.recycle();
			}
			return;
		}
		ArrayList<ImageView> imageViews = null;
		// The grid is chosen by current visibility; onFling swaps visibility before calling
		// onChangeBegin so that a new page lands in the incoming grid.
		if (view1.getVisibility() == View.VISIBLE) {
			imageViews = imageViewMap.get("view1");
		} else {
			imageViews = imageViewMap.get("view2");
		}
		ImageView imageview = imageViews.get(position);
		if (temp != null) {
			processs.get(position).setVisibility(View.GONE);
			imageview.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			imageview.setImageBitmap(temp);
		} else {
			imageview.setImageBitmap(null);
		}

		// A null bitmap with isLoading false clears a slot completely; with isLoading true it
		// leaves the grey placeholder.
		if (isLoading) {
			imageview.setBackgroundResource(R.drawable.imageback);
		} else {
			imageview.setBackgroundDrawable(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids come from the MENU_ constants, which onOptionsItemSelected switches on; all
		// items use group 0 and order 0, so they appear in the order they are added.
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');

		return true;
	}

	/**
	 * Invoked when the user selects an item from the Menu.
	 * 
	 * @param item
	 *            the Menu entry which was selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Each handled item returns true except upload, which returns the superclass result.
		boolean result = true;
		Uri uri;
		Intent it;
		Intent i;
		switch (item.getItemId()) {
		case MENU_INFO:
			i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			it = new Intent(Intent.ACTION_VIEW, uri);
			// A device with no app for market: links throws ActivityNotFoundException; it is only
			// logged and the menu closes normally.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			DalvonixProp bean = app.getProp();
			// Sharing needs the settings InitAppTask stores through app.setProp. Before they
			// arrive, or when the share title is empty, the item does nothing.
			if (bean != null && StringUtil.isNotNull(bean.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, bean.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, bean.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Loads the four slide animations once; the instances are reused for every page turn and
	 * toggle.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	/**
	 * Closing search goes back to the tab list and reloads under status 5 with the current URL and
	 * type. Opening search only swaps the panels, and the status stays as it is until btn_search
	 * runs a search.
	 */
	private void toggleSearchAndMenu() {
		if (view_search.getVisibility() == View.VISIBLE) {
			view_search.startAnimation(left_out);

			view_menus.startAnimation(right_in);

			view_search.setVisibility(View.GONE);
			view_menus.setVisibility(View.VISIBLE);

			btn_toggle_search.setImageResource(android.R.drawable.ic_menu_search);

			// Status 5 resets currPage to 1 and recounts pages, so the previous list shows again
			// from its first page.
			changeAppStatus(5);
		} else {
			view_menus.startAnimation(left_out);

			view_search.startAnimation(right_in);

			view_search.setVisibility(View.VISIBLE);
			view_menus.setVisibility(View.INVISIBLE);

			btn_toggle_search.setImageResource(R.drawable.large_tiles_48);
		}
		// Every slot gets a blank placeholder. After closing search the reload refills them; after
		// opening search they stay blank until a search runs.
		for (int position = 0; position < 4; position++) {
			onShowImage(currPage, position, true, null);
		}
	}

	@Override
	public void onClick(View v) {
		Intent i;
		// The tab buttons set the URL type, then reload under status 5, which keeps app's current
		// URL, so switching tabs stays within the chosen category.
		switch (v.getId()) {
		case R.id.info:
			i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case R.id.btn_tags:
			// The task reuses categories already loaded and fetches them only on the first open or
			// after an earlier failure.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.btn_latest:
			buttonCheck(R.id.btn_latest);
			app.setUrlType(LATEST);

			changeAppStatus(5);
			break;
		case R.id.btn_popular:
			app.setUrlType(POPULAR);
			buttonCheck(R.id.btn_popular);
			changeAppStatus(5);
			break;
		case R.id.btn_random:
			buttonCheck(R.id.btn_random);
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		case R.id.btn_search:
			changeAppStatus(2);
			break;
		case R.id.btn_page:
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The picker's item index is zero-based, so item 0 opens page 1. The
							// page is filled into whichever grid is visible, with no slide
							// animation.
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
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// For ACTION_DOWN, GestureDetector returns what onDown returns, and the touch listeners
		// pass that back. Returning true claims the gesture, so the grids keep receiving the move
		// and up events that fling and tap detection need.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * 根据(x,y)点确定该点大图在
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Position stays -1 for an unknown status, so nothing opens. DalvonixTools.get4Position
		// maps the tap point to a grid slot.
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// In server modes the tap counts only once the current page's list is in
			// DalvonixApp.cache under app.currURL(currPage), and only on a slot that has a
			// wallpaper.
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(currPage));
				if (beans != null && beans.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size()) {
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

			// Local modes check the tap against the number of stored URLs for the page, so taps on
			// cleared slots are ignored.
			List<String> datas = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= datas.size()) {
				return false;
			}
			break;
		default:
			break;
		}
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		// PhotoActivity gets the slot, page count and page; the method returns false whether or
		// not it opened anything.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.d("...onFling...");

		// Distances are in pixels and speed in pixels per second. A swipe from x=400 to x=250
		// moves 150, over 100, so it turns to the next page when its horizontal speed exceeds 200.
		final int FLING_MIN_DISTANCE = 100;
		final int FLING_MIN_VELOCITY = 200;
		// A swipe that drifts more than 250 px vertically is treated as not horizontal and
		// ignored.
		if (Math.abs(e1.getY() - e2.getY()) > 250) { // 限制上下直行滑动
			return false;
		}
		// The finger moving left (start x greater than end x) turns to the next page.
		if ((e1.getX() - e2.getX()) > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) { // 往左滑动
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(context, getString(R.string.lastpage));
				return false;
			} else {
				currPage++;
				// Order matters: visibility is swapped and isNext set before onChangeBegin, so the
				// thumbnails go into the incoming grid and preloading favours the right direction;
				// the animations then slide the two grids.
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
		} else if ((e2.getX() - e1.getX()) > FLING_MIN_DISTANCE
				&& Math.abs(velocityX) > FLING_MIN_VELOCITY) { // 往右滑动
			// The finger moving right turns back one page; page 1 shows a first-page message
			// instead.
			if (currPage <= 1) {
				DalvonixTools.tolMessage(context, getString(R.string.firstpage));
				return false;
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

	private void initMainView() {

		// The order of these ids fixes slot positions 0 to 3, matching the order of the progress
		// bar ids in initView; onShowImage and the loaders index both lists by that position.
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

		// The detector is built with this activity as its listener, so taps and flings on either
		// grid reach onSingleTapUp and onFling.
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
		// Both grids are made long-clickable.
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * 初始化界面
	 */
	@SuppressWarnings("deprecation")
	private void initView() {
		// Looks up every view and registers click handlers; onCreate calls it first because the
		// later setup uses these fields.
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

		View btn_search = findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		findViewById(R.id.btn_upload).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);

		btn_toggle_search = (ImageView) findViewById(R.id.btn_toggle_search);
		btn_toggle_search.setOnClickListener(this);

		loading = (ProgressBar) findViewById(R.id.loading);
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);

		int[] processid = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}
		btn_page = (TextView) findViewById(R.id.btn_page);
		btn_page.setOnClickListener(this);
		view_search = (RelativeLayout) findViewById(R.id.view_search);
		searchtext = (EditText) findViewById(R.id.searchtext);

		catelist = (ExpandableListView) findViewById(R.id.catelist);

		// Group and child positions index DalvonixApp.categoryChild directly, and
		// LoadCategorysTask keeps it parallel to categoryTag.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// The flip back to the grid comes first, so the chosen list loads in view.
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				// The two entries LoadCategorysTask adds to the "My" group are matched by title
				// and open the local favorites or history.
				if ("Favorites".equals(ac.getTitle())) {// 处理收藏
					changeAppStatus(3);
				} else if ("History".equals(ac.getTitle())) {// 处理浏览历史
					changeAppStatus(4);
				} else {
					// Any other category replaces the current URL, resets the tab to LATEST,
					// records a "ViewCategory" operation log and reloads from page 1.
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.btn_latest);
					app.getDb().saveOperationLog("ViewCategory", app.getCurrUrl());
					changeAppStatus(5);
				}
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		// The gallery and the list are both built from categoryTag, so a gallery position equals a
		// list group position.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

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
	 * Stays false until the user confirms leaving, or the no-network dialog closes the app; finish
	 * reads it.
	 */
	private boolean isflinish = false;

	@Override
	public void onPause() {
		super.onPause();
		AWLog.i("onPause...");
	}

	@Override
	public void finish() {
		AWLog.i("finish...");
		// Every other call to finish, including the default Back key handling, shows the
		// confirmation dialog instead. Confirming sets the flag, closes the database helper and
		// finishes.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	// 2 预加载页, 4/5 加载提示显隐, 6 无数据提示, 7 关闭提示, 8 显示图片进度
	Handler handler = new Handler() {
		// Runs on the main thread, as the Handler is built during construction of the activity;
		// background runnables post here to touch views.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 8:
				showImageProcess(msg.arg1, msg.arg2);
				break;
			case 2:
				int page = msg.arg1;
				// For example with currPage 5 and pageCount 5, a request for page 6 fails the
				// range check and page 4 is fetched unless it is already cached.
				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= 1
						&& app.getCacheData(page) == null) {
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;
			case 4:
				loading.setVisibility(View.VISIBLE);
				break;
			case 5:
				loading.setVisibility(View.GONE);
				break;
			case 6:
				// No data ends in an empty single page: currPage and pageCount both become 1 and
				// all four slots are cleared.
				for (int position = 0; position < 4; position++) {
					currPage = 1;
					pageCount = 1;
					// pageCount is now 1, equal to currPage, so these calls pass onShowImage's
					// current-page check.
					onShowImage(pageCount, position, false, null);
				}
				switch (app.getStatus()) {
				case 3:
					showDialog(NO_FAVORITE_DATA);
					break;
				case 1:
					showDialog(NO_DATA);
					break;
				case 4:
					showDialog(NO_HISTORY_DATA);
					break;
				case 2:
					showDialog(NO_SEARCH_DATA);
					break;
				case 5:
					showDialog(NO_DATA);
					break;
				default:
					break;
				}
				// The no-data dialog is dismissed by message 7 after 2 s.
				Message msg1 = handler.obtainMessage();
				msg1.what = 7;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case 7:
				// Uses the status at dismissal time. Most modes flip the ViewFlipper so the user
				// can pick another list; search instead puts focus back in the search box.
				switch (app.getStatus()) {
				case 3:
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 1:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if (dialog_no_history_data != null) {
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 5:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				default:
					break;
				}
				break;
			}

		}
	};

	// 1 加载缩略图, 3 显示缩略图
	Handler imageHandler = new Handler() {
		// Message 1 starts a bitmap download for one slot if the page is still within one of
		// currPage. Message 3 carries a decoded bitmap in obj, page in arg1 and slot in arg2.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int page = msg.arg1;
				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case 3:
				Bitmap temp = (Bitmap) msg.obj;
				// A delivered bitmap clears the placeholder; onShowImage recycles it if the user
				// has turned the page meanwhile.
				onShowImage(msg.arg1, msg.arg2, temp != null ? false : true, temp);
				break;
			}
		}
	};

	private void initAdView() {
		// The ad configuration expires after 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(300000L); // 设置广告配置过期时间
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		// 320 by 52 dp converted to pixels with rounding; at density 1.5 that gives 480 by 78 px.
		int scaledWidth = (int) (320 * DENSITY + 0.5f);
		int scaledHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);

		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		// The ad banner is added in code to the root layout, pinned to the bottom centre.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);

		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Activity.showDialog calls this once per id and reuses the dialog it returns, so the dialog
	 * fields are set on first use. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// finish runs again with isflinish now true, so it closes the app
							// instead of reopening this dialog.
							isflinish = true;
							finish();
						}
					})
					.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
		// 搜索数据为空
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
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(context)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent it = new Intent(context, UploadActivity.class);
							startActivity(it);
						}
					})
					.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			break;

		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	/**
	 * 加载应用配置，延时后若推荐应用未安装则广播推荐提醒
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		/**
		 * Result codes handed from doInBackground to onPostExecute; only NEED_UPDATE and
		 * NEED_INSTALL lead to a broadcast.
		 */
		static final int NO_ALERT = 5;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int ALREADY_INSTALL = 1;
		static final int NET_ERROR = 4;

		@Override
		protected Integer doInBackground(Integer... arg0) {
			// The response of this request is not used.
			HttpUtils.requestXML("http://wallpaper-service.example/status.php");
			DalvonixProp bean = DataCenter.loadAppProp();
			// Without settings the task stops here, and the share menu item stays inactive because
			// app.getProp remains null.
			if (bean == null) {
				return NET_ERROR;
			}
			app.setProp(bean);
			// An alert time of 0 or less turns the recommendation off.
			if (bean.getRecoment_alert_time() <= 0) {
				return NO_ALERT;
			} else {
				Bitmap temp = DalvonixTools.cacheCategoryImage(context,
						bean.getRecommend_app_icon());
				if (temp == null) {
					return NET_ERROR;
				} else {
					try {
						// The alert time is in seconds: 30 waits 30000 ms on the pool thread
						// before the install check.
						Thread.sleep(bean.getRecoment_alert_time() * 1000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					try {
						// getPackageInfo throws NameNotFoundException when the package is not
						// installed. An installed app yields 6, which matches no case in
						// onPostExecute, so nothing follows.
						getPackageManager().getPackageInfo(bean.getRecommend_app(), 0);
						// 已安装，不提醒
						return 6;
					} catch (PackageManager.NameNotFoundException e) {
						AWLog.e("has not this app");
						return NEED_INSTALL;
					}
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; the broadcast copies the recommended app's name, version,
			// icon, title and description from the stored settings.
			switch (result) {
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				DalvonixProp bean = app.getProp();
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", bean.getRecommend_app());
				it.putExtra("app_version", bean.getRecommend_app_version());
				it.putExtra("app_icon", bean.getRecommend_app_icon());
				it.putExtra("title", bean.getRecommend_app_title());
				it.putExtra("description", bean.getRecommend_app_description());
				context.sendBroadcast(it);
				break;
			}
		}
	}

	/**
	 * Builds the category list in DalvonixApp.categoryTag (group names) and
	 * DalvonixApp.categoryChild (entries per group), two parallel lists where index i of one
	 * belongs to index i of the other. Group 0 is always the local "My" group.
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
			// More than one tag means the server sections were merged before, so the stored lists
			// are shown again without a fetch.
			if (DalvonixApp.categoryTag.size() > 1) {
				publishProgress(SHOW_CATEGORY);
				return true;
			} else {
				// The "My" group is added only once; after a failed fetch it is already present,
				// so a retry goes straight to the server call.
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
				// Runs on the background thread and may return null or an empty list on failure.
				ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
				if (datas != null && datas.size() > 0) {
					ArrayList<DalvonixCategory> cates;
					for (DalvonixCategory dalvonixCategory : datas) {
						String tag = dalvonixCategory.getSection();
						if (!DalvonixApp.categoryTag.contains(tag)) {
							DalvonixApp.categoryTag.add(tag);
						}
						// A new tag is appended, so its index equals the current size of
						// categoryChild and a new child list is appended to match. For example
						// sections Nature, City, Nature give tags [My, Nature, City] and children
						// [[Favorites, History], [n1, n3], [c1]].
						int posi = DalvonixApp.categoryTag.indexOf(tag);
						if (posi < DalvonixApp.categoryChild.size()) {
							cates = DalvonixApp.categoryChild.get(posi);
						} else {
							cates = new ArrayList<DalvonixCategory>();
							DalvonixApp.categoryChild.add(cates);
						}
						cates.add(dalvonixCategory);
					}
					// The list is shown before the cover images load, so the user is not kept
					// waiting for every cover.
					publishProgress(SHOW_CATEGORY);
					// Covers load one at a time; each cover loaded triggers a refresh of the list.
					for (int i = 0; i < DalvonixApp.categoryChild.size(); i++) {
						ArrayList<DalvonixCategory> acs = DalvonixApp.categoryChild.get(i);
						for (int j = 0; j < acs.size(); j++) {
							DalvonixCategory ac = acs.get(j);
							if ("Favorites".equals(ac.getTitle())
									|| "History".equals(ac.getTitle())) {
								continue;
							}
							String url = ac.getCover();
							Bitmap temp = DalvonixTools.cacheCategoryImage(context, url);
							if (temp != null) {
								ac.setBitmap(temp);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				} else {
					// When the fetch fails, only the "My" group is shown.
					publishProgress(SHOW_CATEGORY);
				}
				return true;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			// A new adapter is created each time over the shared lists.
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The gallery is shown only when there are more than two groups, that is "My" and
				// at least two server sections.
				if (DalvonixApp.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				// Every group is expanded.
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

	/**
	 * Runs on app.tpe and reads currPage, which the UI thread changes. It fetches one page's list,
	 * stores it in DalvonixApp.cache by URL, then loads its thumbnails.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// Pages more than one away from the page on screen are skipped.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					// The loading bar is shown only for the current page. Message 5 hides it once
					// a list arrives or the fetch fails.
					handler.sendEmptyMessage(4);
				}
				String url = app.currURL(page);
				// DalvonixApp.runUrls lists URLs being fetched; a URL already there is left to the
				// runnable fetching it.
				if (DalvonixApp.runUrls.contains(url)) {
					return;
				}
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> beans = DataCenter.GetImageList(url);
				// The URL is released whether the fetch succeeds or fails, so the next message 2
				// for this page can try again.
				DalvonixApp.runUrls.remove(url);
				if (beans == null || beans.size() <= 0) {
					if (page == currPage) {
						handler.sendEmptyMessage(5);
					}
					return;
				}
				// The list is cached before the distance check, so if the user has turned away,
				// returning to this page reads it from the cache.
				DalvonixApp.cache.put(url, beans);
				// Checked again because the fetch may take long enough for currPage to move.
				if (Math.abs(page - currPage) <= 1) {
					handler.sendEmptyMessage(5);
					for (int position = 0; position < beans.size(); position++) {
						DalvonixWallpaper bean = beans.get(position);
						Bitmap temp = DalvonixTools.readImage(context, bean.thumbnail);
						// Bitmaps already on disk go straight to imageHandler message 3; missing
						// ones are queued as separate downloads.
						if (temp == null) {
							app.tpe.execute(new LoadImageThread(page, position));
						} else {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = position;
							msg.obj = temp;
							msg.what = 3;
							msg.sendToTarget();
						}
					}
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Downloads one slot's thumbnail on app.tpe. It resolves the URL from the page list for server
	 * modes or from stored URLs for local modes, and uses DalvonixApp.runUrls to avoid fetching
	 * the same URL twice at once.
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
			// Only the current page shows a slot spinner, through handler message 8; neighbouring
			// pages load out of sight.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 8;
					msg.arg1 = page;
					msg.arg2 = position;
					msg.sendToTarget();
				}
				// The URL stays empty when the slot has no entry in the list.
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
					if (beans != null && position < beans.size()) {
						url = beans.get(position).thumbnail;
					}
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size()) {
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					}
					break;
				default:
					break;
				}
				if (DalvonixApp.runUrls.contains(url)) {
					return;
				}
				DalvonixApp.runUrls.add(url);
				Bitmap temp = DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				// A bitmap is posted only while its page is still on screen.
				if (temp != null) {
					if (page == currPage) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = position;
						msg.obj = temp;
						msg.what = 3;
						msg.sendToTarget();
					} else {
						// A neighbour page's bitmap is recycled at once, because no view shows it.
						temp.recycle();
					}

				} else {
					return;
				}
			} else {
				return;
			}
		}
	}

	/**
	 * Callback required by AdWhirlLayout.AdWhirlInterface; it does nothing here.
	 */
	@Override
	public void adWhirlGeneric() {

	}

	// 根据photo获取图片总数，子线程中
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * LoadPageCountTask shows the loading dialog, finds pageCount and page labels in the
		 * background, hands off to onChangeBegin on the UI thread, then hides the dialog.
		 */
		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// For an unknown status, pageCount keeps its previous value.
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				String url = app.currURL(0);
				// Page counts are cached by the URL of page 0, so a list seen before opens without
				// a network call.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					// Only positive counts are cached, so a failed count is retried the next time.
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case 3:
			case 4:
				ArrayList<String> temp = app.getDb().showPhoto(app.getStatus(), null);
				if (temp != null && temp.size() > 0) {
					app.setLocalPhotos(temp);
					// Four photos per page, rounded up: 9 photos give (9-1)/4+1 = 3 pages, 8 give
					// 2 and 1 gives 1.
					pageCount = (temp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}

			// Labels read "page N" with N counting from 1, matching the picker in onClick.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				this.publishProgress(0);
			} else {
				// Zero pages hands off to handler message 6, which clears the grid and shows the
				// no-data dialog for the mode.
				handler.sendEmptyMessage(6);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// publishProgress is how onChangeBegin gets to run on the UI thread once pageCount is
			// known.
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed only once doInBackground has finished and the first page has
			// started loading.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}
	}

	/**
	 * Runs on the Timer thread. It uploads stored operation logs once there are at least 30,
	 * joined by each log's toString.
	 */
	class SendOperateLogTimer extends TimerTask {
		@Override
		public void run() {
			ArrayList<DalvonixOperateLog> logs = app.getDb().showOperateLog();
			// Fewer than 30 logs leaves everything for a later run.
			if (logs != null && logs.size() >= 30) {
				StringBuffer sb = new StringBuffer();
				for (DalvonixOperateLog log : logs) {
					sb.append(log.toString());
				}
				AWLog.i("log:" + sb.toString());
				String url = "http://wallpaper-service.example/operation.php";
				String result = HttpUtils.postOperateLog(url, sb.toString());
				AWLog.i("operate log result :" + result);
				// Only a server reply of "1" deletes the sent logs, one by id, so logs written
				// after the read are kept and a failed upload is retried next period.
				if ("1".equals(result)) {
					for (DalvonixOperateLog log : logs) {
						app.getDb().deleteOperateLog(log.getId());
					}
				}
			}
		}
	}

	/**
	 * Runs on the Timer thread. It counts files in the app's private files directory, skipping
	 * names that start with "cate_", and deletes all counted files once there are more than 10.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String path : files) {
					// Files starting with "cate_" are never counted or deleted, so category images
					// survive pruning.
					if (!path.startsWith("cate_")) {
						count++;
					}
				}
				// 12 such files are all deleted and 10 are all kept. Both status branches delete
				// the same files; any other status deletes nothing.
				if (count > 10) {
					switch (app.getStatus()) {
					case 1:
					case 2:
					case 5:
						for (String path : files) {
							if (!path.startsWith("cate_")) {
								deleteFile(path);
							}
						}
						break;
					case 3:
					case 4:
						for (String path : files) {
							if (!path.startsWith("cate_")) {
								deleteFile(path);
							}
						}
						break;
					}
				}
			}
		}
	}
}
