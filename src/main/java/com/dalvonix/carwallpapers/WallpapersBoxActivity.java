/*
 * Runs the main wallpaper browsing screen, which shows four thumbnails per page and turns pages by
 * horizontal swipes between two alternating layouts. The app status picks the source: 1 latest, 2
 * search, 3 favorites, 4 history, 5 a category or listing order. changeAppStatus resets to page 1
 * and starts LoadPageCountTask, whose progress callback calls onChangeBegin to fill the visible
 * page and schedule neighbour prefetches. Loading work goes through two Handlers that hand
 * LoadImageListThread and LoadImageThread to the app.tpe pool; results come back as messages that
 * update the views on the main thread. The shared currPage field lets every worker drop results
 * for pages more than one away, and bitmaps for pages no longer shown are recycled.
 */
package com.dalvonix.carwallpapers;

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
import com.dalvonix.carwallpapers.data.DalvonixCategory;
import com.dalvonix.carwallpapers.data.WallpaperBean;
import com.dalvonix.carwallpapers.util.AWLog;
import com.dalvonix.carwallpapers.util.DalvonixTools;
import com.dalvonix.carwallpapers.util.HttpUtils;
import com.dalvonix.carwallpapers.util.StringUtil;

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
 * Handles its own button clicks and acts as the gesture listener for the detector that both page
 * layouts feed, so taps and flings anywhere on a page arrive here.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {
	/** 定义所有用到的界面控件变量 **/
	private LinearLayout menus;// 主菜单布局
	private ImageView showmenu;// 显示菜单按钮
	private ImageButton searchbutton;// 搜索按钮
	private TextView popularbutton;// 主菜单中最热的按钮
	private TextView latestbutton;// 主菜单中最新按钮
	private TextView randombutton;// 主菜单中最随机按钮
	private TextView pageText;// 当前页TextView
	private ProgressBar loading;// 所有显示图片的加载进度圈
	/**
	 * One spinner per thumbnail slot, indexed 0 to 3 in the same order as the image views in
	 * imageViewMap.
	 */
	private ArrayList<ProgressBar> processs;
	private ExpandableListView catelist;// 分类列表
	private Gallery categallery;// 顶部滚动分类
	/**
	 * Tokens passed to app.setUrlType to choose the listing order; LATEST is also forced on
	 * startup and whenever a category is picked.
	 */
	private static final String LATEST = "_LATEST";// 最新分类字符标记
	private static final String POPULAR = "_POPULAR";// 最流行分类字符标记
	private static final String RANDOM = "_RANDOM";// 最随机分类字符标记
	/**
	 * Two page layouts that take turns: the one that is VISIBLE receives the current page's images
	 * while the other is animated away.
	 */
	public RelativeLayout view1, view2;// 页面布局
	private RelativeLayout searchview;// 搜索界面布局
	/**
	 * Static, so it holds the search box of the most recently created instance of this activity.
	 */
	public static EditText searchtext;// 搜索框
	/** 定义用到的动画变量 **/
	public Animation right_in, left_out, in_left, out_right, fade_in, fade_out;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	/**
	 * Assigned in onCreateDialog on the first showDialog(ALERT_LOAD_DATA) and null before that,
	 * which is why LoadPageCountTask checks it for null before dismissing.
	 */
	public ProgressDialog loadDataDialog;// 第一次加载时显示的提示框
	/**
	 * These four are created lazily in onCreateDialog; handler message 12 dismisses whichever
	 * matches the current status, skipping any still null.
	 */
	public AlertDialog nodataDialog;// 没有数据时显示的提示框
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;

	/**
	 * One-based page number, also read from worker threads to decide whether a load result is
	 * still wanted.
	 */
	public int currPage;// 当前页
	/**
	 * Set by LoadPageCountTask; 0 means the source had no items and triggers the no-data path.
	 */
	public int pageCount;
	/**
	 * Labels for the page picker dialog: index i holds the label for page i + 1.
	 */
	private String[] pagenum;

	private DalvonixApp app;

	private ViewFlipper viewFlipper;

	// 正在加载的地址，避免重复加载
	private Vector<String> runThreads = new Vector<String>();

	// 手势监听接口
	public boolean onDown(MotionEvent e) {
		// Returning true lets the touch listeners claim the down event, so the following move and
		// up events reach the detector and onFling or onSingleTapUp can fire.
		return true;
	}

	public GestureDetector mGestureDetector;

	/**
	 * Keys "view1" and "view2" map to the four slot ImageViews of each layout; onShowImage picks
	 * the list of whichever layout is visible.
	 */
	HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * Action of the broadcast InitAppTask sends when the recommended app is not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.carwallpapers.alert";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView. changeAppStatus(1) comes last
		// because it reads views, the image map and the gesture setup that the init methods
		// create.
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏模式无状态栏
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);
	}

	/**
	 * While false, finish() only shows the exit confirmation; the dialogs set it to true before
	 * calling finish() again to really close.
	 */
	private boolean isflinish = false;

	/**
	 * Switches the content source and reloads from page 1. Asking for search with an empty box
	 * returns before the status changes, so the previous source stays active. Only status 1 goes
	 * through startJob (network check, cache timer, categories, remote settings); the others only
	 * recount pages for the already set URL or local list.
	 */
	private void changeAppStatus(int status) {
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case 1:// 最新
			currPage = 1;
			app.setUrlType(LATEST);
			// Startup and "latest" both reset to the default listing URL, dropping any category
			// URL chosen earlier.
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:// 搜索
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard so the results page is not covered.
				imm
						.hideSoftInputFromWindow(searchtext
								.getApplicationWindowToken(), 0);
				// 按钮禁用
				buttonCheck(3);
				currPage = 1;
				// Page counting runs in the background; its progress callback then shows page 1
				// through onChangeBegin.
				new LoadPageCountTask().execute(0);
			}
			break;
		case 3:// 收藏
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			// 获取收藏文件路径
			// 取得总页数
			// 显示第一页
			break;

		case 4:// 历史
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			// 获取历史文件路径
			// 取得总页数
			// 显示第一页
			break;
		// The caller has already set the URL and order type, so only the page count and first page
		// need reloading.
		case 5:// 分类
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	// 显示某位置图片的加载进度
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * With no active network, shows a dialog whose button sets isflinish and closes the activity
	 * without the exit confirmation. Otherwise starts a cache cleanup every 60 seconds after a
	 * first 60 second delay, counts pages, loads categories and fetches remote settings.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			// 检查网络
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title).setMessage(
							R.string.net_err).setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			// 定时任务处理器
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60000, 60000);
			// 获取总页数
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute() queues tasks on one serial thread; InitAppTask
			// may sleep for many seconds, so it gets the thread pool to avoid holding up other
			// queued tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer stops the cache cleanup task, which would otherwise keep running on
		// the timer thread after the screen is gone.
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	// 翻页方向，true为下一页
	private boolean isNext;

	// 预加载
	private void willLoadMore(int currPage) {
		// Posts message 15 for both neighbours, the one in the swipe direction after 2000 ms and
		// the other after 3000 ms. Example: a forward swipe to page 4 asks for page 5 at 2 s and
		// page 3 at 3 s. The handler later drops page 0, pages beyond pageCount, pages already
		// cached and pages no longer adjacent to currPage.
		int next_time = 3000;
		int pre_time = 3000;
		if (isNext) {
			next_time = 2000;
		} else {
			pre_time = 2000;
		}

		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = currPage + 1;
		handler.sendMessageDelayed(msg, next_time);

		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = currPage - 1;
		handler.sendMessageDelayed(msg, pre_time);
	}

	// 页码改变时调用
	void onChangeBegin() {
		// Single entry point after currPage changes: server sources (1, 2, 5) read cached page
		// lists, local sources (3, 4) read saved paths, then the "current/total" label is updated
		// and neighbours are prefetched.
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
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	// 加载主视图的4张图片
	private void readCacheForLocal(int page) {
		// Fills the four slots from up to four saved paths, reading each in its "s240" variant
		// from the local image store. A slot whose image is not stored yet posts imageHandler
		// message 2 after 500 ms to download it. Example: with two entries, slots 0 and 1 are
		// filled and slots 2 and 3 are cleared.
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, StringUtil.reDoUrl(
						data.get(i), "s240"), false);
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

	// 加载主视图的4张图片
	private void readCacheForServer(int page) {
		// A null list means the page list is not cached: all slots are blanked and message 16 asks
		// for the list after 500 ms. Unlike message 15, message 16 does not re-check the cache,
		// since the miss is already known.
		ArrayList<WallpaperBean> lists = app.getCacheData(page);

		if (lists == null) {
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
				if (i < lists.size()) {
					Bitmap bitmap = DalvonixTools.readImage(this, lists.get(i).thumbnail,
							false);
					// A missing thumbnail keeps the frame background as a placeholder until
					// imageHandler message 2 leads to a download.
					onShowImage(page, i, bitmap == null ,bitmap);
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

	// 在当前显示的页面上显示图片，不是当前页时回收图片
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		// Results for a page the user has left are recycled at once because no view will show
		// them. For the current page the slot in the visible layout gets the bitmap, possibly
		// null; discolor true shows the frame background, false clears it. The slot spinner is
		// hidden only when an actual bitmap arrives.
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
			if (imageViews != null) {
				ImageView imageview = imageViews.get(position);
				imageview.setImageBitmap(bitmap);
				if (discolor) {
					imageview.setBackgroundResource(R.drawable.imageback);
				} else {
					imageview.setBackgroundDrawable(null);
				}
			}
			if (bitmap != null && page == currPage) {
				processs.get(position).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Dialog ids share the onCreateDialog switch with ALERT_LOAD_DATA (1), FLINISH_APP (3) and
	 * UPLOAD_DIALOG (Menu.FIRST + 6, which is 7), so all stay distinct.
	 */
	public static final int NO_DATA = 2; // 第一次加载获取不到数据，没有下一步数据
	public static final int NO_SEARCH_DATA = 4; // 第一次搜索获取不到数据，没有下一步数据
	public static final int NO_FAVORITE_DATA = 5; // 第一次获取收藏数目为0，没有下一步数据
	public static final int NO_HISTORY_DATA = 6; // 第一次获取历史数目为0，没有下一步数据

	/**
	 * Item ids only; every item is added with order 0, so the menu shows them in the order of the
	 * add calls.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	private static final int UPLOAD_DIALOG = Menu.FIRST + 6;

	public static final int ALERT_LOAD_DATA = 1;
	public static final int FLINISH_APP = 3;

	private static final int WILL_LOAD_PAGE_COUNT = 1;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, this.getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, this.getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, this.getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, this.getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, this.getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; upload and unknown items also pass through super.
		boolean flag = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			// 我的App界面布局
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			// 开始
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			// Opens a store search; when no app can handle the market scheme, the exception is
			// caught and only logged.
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;

		case MENU_SEARCH:
			// Shows the search panel and hides the page label, menu button and menu; the page
			// change animations hide the panel again on the next swipe.
			searchview.setVisibility(View.VISIBLE);
			// 隐藏不必要的按钮
			if (pageText.getVisibility() == View.VISIBLE) {
				pageText.setVisibility(View.GONE);
			}
			if (showmenu.getVisibility() == View.VISIBLE) {
				showmenu.setVisibility(View.GONE);
			}
			if (menus.getVisibility() == View.VISIBLE) {
				menus.setVisibility(View.GONE);
			}
			break;
		case MENU_PREFERENCES:
			// 设置页
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			flag = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// The share title comes from the remote settings read by InitAppTask, so until that
			// fetch succeeds this item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			break;
		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}
		return flag;
	}

	/**
	 * The fade listeners keep the menu and the pair showmenu/pageText mutually exclusive: fade_in
	 * hides the pair when it starts and shows the menu when it ends, fade_out hides the menu and
	 * restores the pair when it ends. The page change animations start those fades and close the
	 * search panel.
	 */
	public void initAnimation() {
		// 动画调用
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// 动画监听接口
		fade_in.setAnimationListener(new Animation.AnimationListener() {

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

		fade_out.setAnimationListener(new Animation.AnimationListener() {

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

		right_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Runs when a page change starts: a visible menu fades out, and if the menu button
				// had been hidden by search, the button and page label are restored directly.
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1) {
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

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				// A backward swipe that lands on page 1 fades the menu in; on other pages a
				// visible menu fades out.
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1) {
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

	@Override
	public void onClick(View v) {
		// The three order buttons highlight themselves, set the order type and reload as status 5,
		// keeping the current category URL. tags and menubutton flip the ViewFlipper to the other
		// panel.
		switch (v.getId()) {
		case R.id.showmenu:// 中部主菜单显示按钮
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:// 主菜单个人推荐按钮
			viewFlipper.showNext();
			break;
		case R.id.latest:// 主菜单最新按钮
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			changeAppStatus(5);
			break;
		case R.id.popular:// 主菜单最流行按钮
			buttonCheck(R.id.popular);
			app.setUrlType(POPULAR);
			changeAppStatus(5);
			break;
		case R.id.random:// 主菜单最随机按钮
			buttonCheck(R.id.random);
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		case R.id.searchbutton:// 搜索按钮
			changeAppStatus(2);
			break;
		case R.id.pageText:
			// Shows pagenum as a picker; choice index whichButton becomes page whichButton + 1,
			// e.g. the third row opens page 3. No layout swap or animation happens, the visible
			// layout is refilled in place.
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
					R.string.page_num).setIcon(R.drawable.book).setItems(
					pagenum, new DialogInterface.OnClickListener() {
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
		default:
			break;
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int index = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> lists = DalvonixApp.cache
						.get(app.currURL(currPage));
				if (lists == null || lists.size() <= 0) {
					return false;
				} else {
					index = DalvonixTools.get4Position(e.getX(), e.getY());
					if (index >= lists.size()) {
						return false;
					}
				}
			} else {
				return false;
			}
			break;
		case 3:
		case 4:
			List<String> datas = app.createCurrPageData(currPage);
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= datas.size()) {
				return false;
			}
			break;
		default:
			break;
		}

		// A slot index below zero, or a status outside 1 to 5, opens nothing.
		if (index >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", index);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	/**
	 * Only mostly horizontal flings count: vertical travel over 250 px cancels, and horizontal
	 * travel must exceed 100 px at more than 200 px/s. Example: start x 400, end x 250 gives 150
	 * px leftward, so the next page loads. Visibility is swapped before onChangeBegin so
	 * onShowImage writes into the layout that just became visible; calling it first would fill the
	 * outgoing layout. Both limits at the last or first page only show a toast.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		final int FLING_MIN_DISTANCE = 100;//移动最小距离 
		final float FLING_MIN_VELOCITY = 200;//移动最小速度    
		// Vertical distance between the start and end points of the gesture.
		boolean isYYDX = (Math.abs((float) (e1.getY() - e2.getY())) > 250);
		if (!isYYDX) {
			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// 左滑 - 下一页

				if (currPage >= pageCount) {
					DalvonixTools.tolMessage(this, this
							.getString(R.string.lastpage));
				} else {
					currPage = currPage + 1;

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

			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE
					&& Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// 右滑 - 上一页

				if (currPage <= 1) {
					DalvonixTools.tolMessage(this, this
							.getString(R.string.firstpage));
				} else {
					currPage = currPage - 1;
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

		}
		return false;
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
	 * Short toast with the given text.
	 */
	public void tolMessage(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	private void initMainView() {
		// Slot order follows the id arrays, giving slot indices 0 to 3 that match the processs
		// spinners and the positions used by the loaders.
		int[] imgs1 = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2,
				R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) this.findViewById(imgs1[i]));
		}
		int[] imgs2 = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2,
				R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView) this.findViewById(imgs2[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		// One detector serves both layouts; each layout's touch listener forwards raw events and
		// returns the detector's result.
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

	// 初始化界面控件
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

		catelist
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						viewFlipper.showNext();
						DalvonixCategory ac = app.categoryChild.get(
								groupPosition).get(childPosition);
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

		categallery
				.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						// The gallery selection moves the expandable list to the group with the
						// same index, since both adapters read the same categoryTag list.
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);

						catelist.setSelectedGroup(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
	}

	/** 修改颜色和背景图来改变所选择东东的状态 **/
	void buttonCheck(int i) {
		// Highlights one of the three order buttons and unselects the other two; any value other
		// than those three ids takes the default branch, showing all three unselected.
		switch (i) {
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

	// 退出时，确认对话框
	@Override
	public void finish() {
		// The first call only shows the confirmation; after the user confirms, isflinish is true,
		// the database helper is closed and the activity really finishes.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else
			showDialog(FLINISH_APP);
	}

	/** 初始化广告视图 **/
	public void initAdView() {
		// Ad config expires after 1000 * 60 * 5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// 计算转换dip像素长度
		final float scale = this.getResources().getDisplayMetrics().density;
		// Converts 320 x 52 dp to pixels with rounding: at density 1.5, 320 * 1.5 + 0.5 = 480.5
		// gives 480 px and 52 * 1.5 + 0.5 = 78.5 gives 78 px.
		int width = (int) (320 * scale + 0.5f);
		int height = (int) (52 * scale + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case WallpapersBoxActivity.ALERT_LOAD_DATA:
			this.loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;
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
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp).setPositiveButton(
							R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isflinish = true;
									finish();
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent it = new Intent(WallpapersBoxActivity.this,
											UploadActivity.class);
									startActivity(it);
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Main-thread handler for worker results: 11 no data, 12 dismiss the no-data dialog, 6 and 7
	 * show and hide the page spinner, 13 show a slot spinner, 15 prefetch a page list not yet
	 * cached, 16 fetch a page list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			switch (msg.what) {
			case 11: {
				for (int i = 0; i < 4; i++) {
					// Falls back to a single empty page and clears all four slots before showing
					// the dialog for the current source.
					currPage = pageCount = 1;
					onShowImage(1, i,
							false, null);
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
				default:
					break;
				}
				// Message 12 closes the dialog 2 seconds later and flips back to the category
				// panel, or for search returns focus to the search box.
				Message m = handler.obtainMessage();
				m.what = 12;
				handler.sendMessageDelayed(m, 2000);
			}
				break;
			case 12: {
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
				default:
					break;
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
			case 15: {
				int tempPage = msg.arg1;
				// Example: with pageCount 10 and currPage 4, a request for page 5 runs; if the
				// user has meanwhile moved to page 7, |5 - 7| = 2 and the request is dropped.
				if (tempPage > 0
						&& tempPage <= pageCount
						&& Math.abs(tempPage - currPage) <= 1
						&& app.getCacheData(tempPage) == null) {
					app.tpe.execute(new LoadImageListThread(tempPage));
				}
			}
				break;
			case 16: {
				int tempPage = msg.arg1;
				if (tempPage > 0 && tempPage <= pageCount
						&& Math.abs(tempPage - currPage) <= 1) {
					AWLog.i("Load list:" + tempPage);
					app.tpe.execute(new LoadImageListThread(tempPage));
				}
			}
				break;
			}
		}
	};

	/**
	 * Created with the activity and cancelled in onDestroy; startJob schedules the cleanup task on
	 * it.
	 */
	Timer timer = new Timer();

	/**
	 * Runs on the timer thread. When the app's private file count reaches 60, it deletes every
	 * file whose name does not start with "cate_" while the status is 1 to 5; with 59 files
	 * nothing is removed.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] fileNameArray = fileList();
			if (fileNameArray != null && fileNameArray.length > 0) {
				AWLog.i("curr cache file count :" + fileNameArray.length);
				if (fileNameArray.length >= 60) {
					for (String str : fileNameArray) {
						if (str.startsWith("cate_")) {
							continue;
						} else {
							switch (app.getStatus()) {
							case 1:
							case 2:
							case 5:
								deleteFile(str);
								break;
							case 3:
							case 4:
								deleteFile(str);
								break;
							default:
								break;
							}
						}
					}
				}
			}
		}
	}

	// 图片加载与显示
	Handler imageHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2: {
				// 对比page
				int tempPage = msg.arg1;
				if (tempPage > 0 && tempPage <= pageCount
						&& Math.abs(tempPage - currPage) <= 1) {
					app.tpe
							.execute(new LoadImageThread(tempPage, msg.arg2));
				}
			}
				break;
			case 5: {
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap keeps the placeholder frame background in the slot.
				onShowImage(msg.arg1, msg.arg2,  bitmap != null ? false : true, bitmap);
			}
				break;
			}
			super.handleMessage(msg);
		};
	};

	@SuppressWarnings("hiding")
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Value passed to publishProgress; onProgressUpdate ignores it and always calls
		 * onChangeBegin.
		 */
		int CHANGE_VIEW = 0;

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
				// Page 0 forms the cache key for the page count; counts are cached only when
				// positive, so a failed count is retried next time.
				String url = app.currURL(0);//第0页，为了存储图片页数信息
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
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
					// give 2, 1 gives 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}

			if (pageCount > 0) {
				// 初始化页码列表
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// onChangeBegin touches views, so it is reached through publishProgress on the UI
				// thread instead of being called here.
				publishProgress(CHANGE_VIEW);
			} else {
				handler.sendEmptyMessage(11);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// changeView
			onChangeBegin();
		}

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

	// 加载main_view一页的图片信息,如果数据为null去读他的图片，如果读不到，进入LoadImageThread，还不行显示null
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					// 等待
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
					runThreads.remove(url);
					// 读不到时，隐藏加载圈后返回
					if (result != null && result.size() > 0) {
						DalvonixApp.cache.put(url, result);
					} else {
						if (page == currPage) {
							handler.sendEmptyMessage(7);
						}
						return;
					}
					// 还在页上
					if (Math.abs(page - currPage) < 1) {
						// 可用时
						handler.sendEmptyMessage(7);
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
				}
			}
		}
	}

	// 要缓存的图片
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
				// 当前页
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> result = app.getCacheData(page);
					if (result != null && position < result.size())
						url = result.get(position).thumbnail;
					break;
				case 3:
				case 4:
					List<String> results = app.createCurrPageData(page);
					if (position < results.size()) {
						url = StringUtil.reDoUrl(results.get(position), "s240");
					}
					break;
				}

				// 下载图片
				if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url, false, false);
					runThreads.remove(url);
					// 读到图片时
					if (bitmap != null) {
						// 仍在当前页
						if (page == currPage) {
							// 显示更新图片
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = position;
							msg.obj = bitmap;
							msg.what = 5;
							msg.sendToTarget();
						} else {
							// The page changed during the download, so the bitmap is freed instead
							// of shown.
							bitmap.recycle();
						}
					}
				}
			}
		}
	}

	/* 加载分类数据，下载完成后及时更新视图 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY);

				// 显示图片
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}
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

		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY: {
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter();
				// The top gallery is used only with more than two groups; with two or fewer it is
				// hidden and the expanded list alone is shown.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				// Expands every group so all categories are visible without tapping.
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
			}

				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}

		}
	}

	/**
	 * Contacts a status URL, whose reply is ignored, then reads a settings JSON and stores the
	 * recommended app details and share texts in the chosen language. It returns NO_ALERT when
	 * recomment_alert_time is 0, NET_ERROR for an empty reply, a JSON error or an icon that cannot
	 * be loaded, and otherwise waits that many seconds before checking whether the app is
	 * installed. Only NEED_INSTALL leads to a broadcast.
	 */
	private class InitAppTask extends
			AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 0x1;
		final static int NEED_UPDATE = 0x2;
		final static int NEED_INSTALL = 0x3;
		final static int NET_ERROR = 0x4;
		final static int NO_ALERT = 0x5;

		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://status.example/status.php");
			String result = HttpUtils
					.requestXML("http://wallpapers.example/setting");
			JSONObject json;
			long time = 0;
			// Language code of the default locale, e.g. "zh" on a Chinese device.
			String language = Locale.getDefault().getLanguage();
			try {
				if (result != null && result.length() > 0) {
					json = new JSONObject(result);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));
					JSONObject title = json.getJSONObject("recommend_app_title");
					JSONObject description = json
							.getJSONObject("recommend_app_description");
					// Only the language code "zh" selects the "cn" strings. Every other locale
					// gets "en".
					if(language.equals("zh")){
						app.setRecommend_app_title(title.getString("cn"));
						app.setRecommend_app_description(description
								.getString("cn"));
					} else {
						app.setRecommend_app_title(title.getString("en"));
						app.setRecommend_app_description(description
								.getString("en"));
					}
					
					app.setShare_app(json.getString("share_app"));
					description = json.getJSONObject("share_app_description");
					title = json.getJSONObject("share_app_title");
					if(language.equals("zh")){
						app.setShare_app_description(description
								.getString("cn"));
						app.setShare_app_title(
								title.getString("cn"));
					} else {
						app.setShare_app_description(description
								.getString("en"));
						app.setShare_app_title(
								title.getString("en"));
					}
					title = json.getJSONObject("share_picture_title");
					description = json.getJSONObject("share_picture_description");
					if (language.equals("zh")){
						app.setShare_picture_description(description
								.getString("cn"));
						app.setShare_picture_title(title.getString("cn"));
					} else {
						app.setShare_picture_description(description
								.getString("en"));
						app.setShare_picture_title(title.getString("en"));
					}
					// 判断是否弹
					time = json.getLong("recomment_alert_time");

					if (time == 0) {
						return NO_ALERT;
					}

					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, app
									.getRecommend_app_icon(), false, true);
					if (bitmap == null) {
						return NET_ERROR;
					}

					// 检测安装情况
					try {
						// 延时提示
						try {
							// The alert time is in seconds: a value of 30 sleeps 30000 ms on this
							// pool thread before the install check.
							Thread.sleep(time * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						getPackageManager().getPackageInfo(
								app.getRecommend_app(), 0);
						// 已安装，不提示
						return 6;
					} catch (PackageManager.NameNotFoundException e) {
						AWLog.e("has not this app");
						return NEED_INSTALL;
					}
				} else {
					return NET_ERROR;
				}
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; NEED_INSTALL sends ALERT_MESSAGE_ACTION carrying the app's
			// package, version, icon, title and description.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE: {
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description",
						app.getRecommend_app_description());
				sendBroadcast(it);
			}
				break;
			case NEED_INSTALL: {
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description",
						app.getRecommend_app_description());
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

	// 分类界面适配器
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

			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else {

				if (childPosition == 0)
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				else if (isLastChild) {
					convertView
							.setBackgroundResource(R.drawable.item_down_radius);
				} else {
					convertView
							.setBackgroundResource(R.drawable.item_no_radius);
				}
			}

			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);

			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
					childPosition);
			child_text.setText(ac.getTitle());
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon
						.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
				// Shows the cover stored by LoadCategorysTask; until it arrives the icon is
				// whatever getBitmap returns, and notifyDataSetChanged redraws the row once it is
				// set.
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
	 * One text item per category tag, in the same order as the expandable list groups, so a
	 * gallery position doubles as a group index.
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

}
