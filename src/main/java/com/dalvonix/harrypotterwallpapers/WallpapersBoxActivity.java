/*
 * Browses server and local wallpapers four thumbnails to a page, with fling paging, a page picker,
 * category lists, menus and background loading. changeAppStatus stores the mode in the shared app
 * object and starts LoadPageCountTask. That task sets pageCount and calls onChangeBegin, which
 * fills the visible layout from DalvonixApp.cache or the local list and asks handler to fetch
 * missing lists. Lists and images are fetched on app.tpe by LoadImageListThread and
 * LoadImageThread, which post results back through handler and imageHandler. Every stage compares
 * its page with currPage, which flips can change at any time, and drops work more than one page
 * away.
 */
package com.dalvonix.harrypotterwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import com.dalvonix.harrypotterwallpapers.data.DalvonixCategory;
import com.dalvonix.harrypotterwallpapers.data.WallpaperBean;
import com.dalvonix.harrypotterwallpapers.util.AWLog;
import com.dalvonix.harrypotterwallpapers.util.DalvonixTools;
import com.dalvonix.harrypotterwallpapers.util.HttpUtils;
import com.dalvonix.harrypotterwallpapers.util.StringUtil;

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
 * The screen shows wallpapers four to a page in two alternating layouts, view1 and view2. The one
 * being flipped to is made visible and filled while the other animates out. Statuses 1, 2 and 5
 * read page lists from the server through DalvonixApp.cache; 3 and 4 read from the local database.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {

	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Dialog ids for showDialog, built lazily in onCreateDialog. ALERT_LOAD_DATA is the spinner
	 * that LoadPageCountTask shows in every status except 3 and 4.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Menu item ids counted up from Menu.FIRST, matched in onOptionsItemSelected.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Action of the broadcast that InitAppTask sends when a recommended app should be offered.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.harrypotterwallpapers.alert";
	/**
	 * Dialog id 7, one above NO_HISTORY_DATA (6), so it shares no case label with the other dialog
	 * ids in onCreateDialog.
	 */
	private static final int UPLOAD_DIALOG = 1 + 6;
	/**
	 * Suffixes handed to app.setUrlType by the latest, popular and random buttons and by status 1.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	/**
	 * pageCount is written by LoadPageCountTask on a background thread and read on the UI thread.
	 * currPage is 1-based, and worker threads read it to decide whether their page is still
	 * wanted.
	 */
	public int pageCount;
	public int currPage;
	/**
	 * These dialogs stay null until showDialog first builds them; message 12 checks for null
	 * before dismissing.
	 */
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	public Animation fade_in;
	public Animation fade_out;
	public Animation left_out;
	public Animation right_in;
	public Animation in_left;
	public Animation out_right;
	public static EditText searchtext;
	public GestureDetector mGestureDetector;
	public RelativeLayout view1;
	public RelativeLayout view2;
	/**
	 * Labels for the page picker, one per page, rebuilt by LoadPageCountTask whenever the count is
	 * positive.
	 */
	private String[] pagenum;
	private ViewFlipper viewFlipper;
	private LinearLayout menus;
	private TextView popularbutton, latestbutton, randombutton;
	private ImageButton searchbutton;
	private ProgressBar loading;
	/**
	 * One progress spinner per cell; index i belongs to the ImageView at index i in both view1 and
	 * view2.
	 */
	private ArrayList<ProgressBar> processs;
	private ImageView showmenu;
	private TextView pageText;
	/**
	 * URLs whose list or image download is in progress; a second request for the same URL is
	 * skipped while it is here.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private DalvonixApp app;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private RelativeLayout searchview;
	/**
	 * Maps the keys "view1" and "view2" to the four ImageViews of that layout, in cell order 0 to
	 * 3.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// Views are looked up before the ad, animations and gesture setup use them, and all of
		// them must exist before changeAppStatus(1) starts loading.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		this.changeAppStatus(1);
	}

	// 状态：1 最新，2 搜索，3 收藏，4 历史，5 分类/排序
	private void changeAppStatus(int status) {
		// An empty search returns here, before the status is stored, so the previous mode and its
		// page stay on screen.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status lives in the shared app object, so worker threads, handlers and the tap
		// handler all branch on the same value.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case 1: {
			currPage = 1;
			// Status 1 also resets the source URL to the default, whereas status 5 keeps the
			// category URL that its caller set.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			// startJob does more than count pages: it also loads categories and remote settings
			// and starts the cache sweep timer.
			this.startJob();
			break;
		}
		case 2: {
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			// 单搜索，隐藏软键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// The soft keyboard is closed before the search runs so it does not cover the results.
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 3 matches none of the three button ids, so buttonCheck takes its default branch and
			// shows all three sort buttons unselected.
			buttonCheck(3);
			this.currPage = 1;
			// The count task sets pageCount and then calls onChangeBegin, which shows page 1; on
			// zero pages it posts message 11 instead.
			new LoadPageCountTask().execute(0);
			break;
		}
		case 3: {
			buttonCheck(3);
			this.currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		case 4: {
			buttonCheck(3);
			this.currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		case 5: {
			// Status 5 does not touch the sort buttons, because each caller highlights one before
			// calling here.
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		}
	}

	private void showImageProcess(int position) {
		// The cell's spinner is shown, and onShowImage with a null bitmap clears the old picture
		// and sets the placeholder background.
		processs.get(position).setVisibility(View.VISIBLE);
		this.onShowImage(currPage, position, true, null);
	}

	/**
	 * 开始app
	 */
	private void startJob() {
		// 是否有网络
		ConnectivityManager connec = (ConnectivityManager) getSystemService(WallpapersBoxActivity.CONNECTIVITY_SERVICE);
		// A null active network means no connection. The dialog then sets isflinish, so finish()
		// closes the screen at once and skips the exit prompt.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(R.string.net_err_title).setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The sweep first runs after 60 seconds and then every 60 seconds, on the Timer's own
			// thread.
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute runs AsyncTasks one after another, so InitAppTask,
			// which may sleep for many seconds, goes to the thread pool and does not hold up the
			// other two tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Timer for the cache sweep; onDestroy cancels it.
	 */
	Timer timer = new Timer();
	class CacheFileMonitorTimer extends TimerTask {
		public void run() {
			// fileList lists the files in the app's private storage. Once there are 60 or more,
			// every file whose name does not start with cate_ is deleted, and cate_ files are
			// kept.
			String[] fileList = fileList();
			if (fileList != null && fileList.length > 0) {
				AWLog.i("curr cache file count :" + fileList.length);
				if (fileList.length >= 60) {
					for (String file : fileList) {
						if (!file.startsWith("cate_")) {
							// Deletion only happens while the status is 1 to 5, and both branches
							// delete in the same way.
							switch (app.getStatus()) {
							case 5:
							case 2:
							case 1: {
								deleteFile(file);
								break;
							}
							case 3:
							case 4: {
								deleteFile(file);
								break;
							}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if(timer != null){
			// Cancelling stops any further sweeps after the activity is gone.
			timer.cancel();
		}
	}

	/**
	 * True when the last flip went forward; willLoadMore uses it to prefetch in that direction
	 * first.
	 */
	private boolean isNext;

	/**
	 * 翻页后，提前读取后一页和前一页的列表
	 */
	private void willLoadMore(int currPage) {
		// After a forward flip to page 3, page 4's list is requested after 2000 ms and page 2's
		// after 3000 ms; after a backward flip the delays swap. Page 0 or a page past pageCount is
		// dropped in handler case 15.
		int i = 3000;
		int time1 = 2000;
		if(isNext){
			i = 2000;
			time1 = 3000;
		}
		// 预读下一页
		Message msg = this.handler.obtainMessage();
		// Case 15 only fetches when the list is not yet cached and the page is still within one of
		// currPage when the message arrives.
		msg.what = 15;
		msg.arg1 = currPage + 1;
		this.handler.sendMessageDelayed(msg, i);

		// 预读前一页
		Message msg1 = this.handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = currPage - 1;
		this.handler.sendMessageDelayed(msg1, time1);
	}

	/**
	 * 开始换页
	 */
	void onChangeBegin() {
		// Callers must set currPage, and swap view1 and view2 when flipping, before calling here,
		// because onShowImage draws into whichever layout is visible.
		switch (app.getStatus()) {
		case 5:
		case 2:
		case 1: {
			readCacheForServer(currPage);
			break;
		}
		case 3:
		case 4: {
			readCacheForLocal(currPage);
			break;
		}
		}

		// Shows, for example, "3/10"; tapping this text opens the page picker.
		this.pageText.setText(currPage + "/" + pageCount);
		// 提前操作
		this.willLoadMore(currPage);
	}

	/**
	 * 收藏和历史的时候，走的是本地
	 */
	private void readCacheForLocal(int toPage) {
		// The local list comes from the photos that LoadPageCountTask stored with setLocalPhotos;
		// only the first four entries are used.
		List<String> wallpaperList = app.createCurrPageData(toPage);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < wallpaperList.size()) {
				String url = wallpaperList.get(i);
				// The stored URL is rewritten with "s240", the same form LoadImageThread builds,
				// so both look up the same cached thumbnail.
				String readImageUrl = StringUtil.reDoUrl(url, "s240");
				Bitmap bitmap = DalvonixTools.readImage(this, readImageUrl,false);
				// Cells in local mode keep the placeholder background even when a bitmap is found
				// at once.
				this.onShowImage(toPage, i, true, bitmap);
				if (bitmap == null) {
					// A missing thumbnail is retried 500 ms later through imageHandler message 2,
					// which drops it if the user has moved more than one page away.
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = toPage;
					msg.arg2 = i;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				// Cells past the end of the list are cleared so no picture from the previous page
				// stays on screen.
				this.onShowImage(toPage, i, false, null);
			}
		}
	}

	/**
	 * 普通的时候走的是网络，需要去app缓存里面读取
	 */
	private void readCacheForServer(int toPage) {
		// 一次性的把数据P上去
		ArrayList<WallpaperBean> wallpapers = app.getCacheData(toPage);
		// A null list means the page is not yet in DalvonixApp.cache. All four cells are cleared,
		// and message 16 asks for the list after 500 ms, so fast flips skip the pages the user
		// only passed through.
		if (wallpapers == null) {
			// 先通知UI变化
			for (int i = 0; i < 4; i++) {
				this.onShowImage(toPage, i, false, null);
			}
			// 通知线程要读取图片了
			Message msg = this.handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = toPage;
			this.handler.sendMessageDelayed(msg, 500); 
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < wallpapers.size()) {
					WallpaperBean bean = wallpapers.get(i);
					Bitmap bitmap = DalvonixTools.readImage(this, bean.thumbnail,false);
					// The placeholder background is shown only while the bitmap is missing.
					this.onShowImage(toPage, i, bitmap == null, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = toPage;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					this.onShowImage(toPage, i, false, null);
				}
			}

		}
	}

	/**
	 * 切换的时候清理图片
	 */
	private void onShowImage(int toPage, int toNo, boolean discolor, Bitmap bitmap) {
		// 判断 是否处于当前页
		if (toPage != currPage) {
			// The bitmap of a page the user has left is recycled at once, since nothing will
			// display it.
			if (bitmap != null) {
				bitmap.recycle();
			}
		} else {
			// UI
			ArrayList<ImageView> list = null;
			// During a flip, the incoming layout has already been made VISIBLE, so images go into
			// it and not into the layout animating out.
			if (view1.getVisibility() == View.VISIBLE) {
				list = imageViewMap.get("view1");
			} else {
				list = imageViewMap.get("view2");
			}
			if (list != null) {
				// toNo must be 0 to 3, the size of each list in imageViewMap.
				ImageView imageview = list.get(toNo);
				imageview.setImageBitmap(bitmap);
				if (discolor) {
					imageview.setBackgroundResource(R.drawable.imageback);
				} else {
					imageview.setBackgroundDrawable(null);
				}
			}

			if (bitmap != null && toPage == currPage) {
				// A cell's spinner is hidden only when a real bitmap arrives; a null leaves it as
				// it was.
				processs.get(toNo).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Each item also gets a letter shortcut for devices with a hardware keyboard.
		menu.add(0, MENU_INFO, 0, this.getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, this.getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, this.getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, this.getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
        menu.add(0, MENU_PREFERENCES, 0, this.getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
       
		// Returning true lets the menu be shown.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(i);
			return result;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				// Devices without an app that handles market: URIs throw
				// ActivityNotFoundException, which is only logged.
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_SEARCH:
			// Showing the search bar hides the page text, the menu toggle and the menu panel so
			// they do not overlap it; the next flip hides the search bar again.
			searchview.setVisibility(View.VISIBLE);
			if(pageText.getVisibility() == View.VISIBLE){
				pageText.setVisibility(View.GONE);
			}
			if(this.showmenu.getVisibility() == View.VISIBLE){
				this.showmenu.setVisibility(View.GONE);
			}
			if(this.menus.getVisibility() == View.VISIBLE){
				this.menus.setVisibility(View.GONE);
			}
			break;
        case MENU_PREFERENCES:
            Intent it2 = new Intent(WallpapersBoxActivity.this, SettingActivity.class);
            startActivity(it2);
            break;
		case MENU_UPLOAD:
			// Opens the upload dialog, whose OK button starts UploadActivity.
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// 判断是否需要分享
			if(StringUtil.isNotNull(app.getShare_app_title())){
				// 如果服务器有设置，采用服务器的title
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
	 * The flip animations also control the menu panel, the menu toggle and the page text through
	 * their listeners.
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
				// When the panel is about to fade in, the toggle and page text are hidden first so
				// they do not show through it.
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
				// When the panel has faded out, the toggle and page text come back in its place.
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
				// On a forward flip an open panel fades out. If neither the panel nor the toggle
				// is showing, the toggle and page text are restored at once.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				} else if(showmenu.getVisibility() == View.GONE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				// Any flip closes the search bar.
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
				// A backward flip that lands on page 1 with the panel hidden fades the panel back
				// in.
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

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.showmenu:
			// The fade_in listener shows the panel when the animation ends.
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			// Both tags and menubutton just advance the ViewFlipper to its next child.
			viewFlipper.showNext();
			break;
		case R.id.latest: {
			// Each sort button highlights itself, stores its URL suffix and reloads from page 1
			// under status 5, keeping the current category URL.
			buttonCheck(view.getId());
			app.setUrlType(LATEST);
			changeAppStatus(5);
			break;
		}
		case R.id.popular: {
			buttonCheck(view.getId());
			app.setUrlType(POPULAR);
			changeAppStatus(5);
			break;
		}
		case R.id.random: {
			buttonCheck(view.getId());
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		}
		case R.id.searchbutton:
			changeAppStatus(2);
			break;
		case R.id.pageText:
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The dialog index is 0-based, so choosing "page 3" (index 2) sets currPage to
					// 3. No layout swap or animation happens, so the new images replace the old
					// ones in place.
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

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on the down event makes GestureDetector keep tracking the gesture;
		// otherwise no fling or single tap would be detected.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int no = -1;
		switch (app.getStatus()) {
		case 5:
		case 2:
		case 1:{
			// In the server statuses, a tap does nothing until the current page's list is in
			// DalvonixApp.cache, keyed by the same currURL as in LoadImageListThread.
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				return false;
			} else {
				ArrayList<WallpaperBean> wallpapers = DalvonixApp.cache.get(app.currURL(currPage));
				if (wallpapers == null || wallpapers.size() <= 0) {
					return false;
				}
				// get4Position maps the touch point to a cell index. An index past the list, for
				// example cell 3 on a page with three wallpapers, is ignored.
				no = DalvonixTools.get4Position(e.getX(), e.getY());
				if (no >= wallpapers.size()) {
					return false;
				}
			}
			break;
		}
		case 3:
		case 4: {
			List<String> wallpapers = app.createCurrPageData(currPage);
			no = DalvonixTools.get4Position(e.getX(), e.getY());
			if (no >= wallpapers.size()) {
				return false;
			}
			break;
		}
		}
		// Only a non-negative index opens PhotoActivity, which gets the cell, page count and
		// current page.
		if (no >= 0) {
			Intent i = new Intent(WallpapersBoxActivity.this, PhotoActivity.class);
			i.putExtra("position", no);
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
		// A vertical movement over 250 px cancels the gesture, so it is not read as a page turn.
		if (!(Math.abs(e1.getY() - e2.getY()) > 250.0F)) {
			// Right to Left
			if (e1.getX() - e2.getX() > 100.0F && Math.abs(velocityX) > 200.0F) {
				// 最后一页
				if (currPage >= pageCount) {
					DalvonixTools.tolMessage(this, getString(R.string.lastpage));
					return false;
				} else {
					// currPage changes and the layouts swap before onChangeBegin, so the new page
					// fills the layout that just became visible while the other one slides out
					// with left_out.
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
			} else // Left to Right
			if (e2.getX() - e1.getX() > 100.0F && Math.abs(velocityX) > 200.0F) {
				if (currPage <= 1) {
					DalvonixTools.tolMessage(this, getString(R.string.firstpage));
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
		}
		return false;
	}

	/**
	 * Created in a field initializer, so it is bound to the UI thread's looper. Worker threads
	 * post to it, and every UI change in its cases runs on the main thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15: { // 预读相邻页的列表
				int page = msg.arg1;
				if (page > 0 && page <= pageCount) {
					// currPage may have moved since the message was queued; a page more than one
					// away from it is not fetched.
					if (Math.abs(page - currPage) > 1) {
						return;
					}
					// 已经在cache里面的不用去读取了
					if (app.getCacheData(page) == null) {
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
				break;
			}
			case 16: { // 读取列表
				int page = msg.arg1;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) > 1) {
						return;
					}
					AWLog.i("Load list:" + page);
					// Case 16 skips the cache check, because readCacheForServer only sends it
					// after finding no cached list.
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;
			}
			case 13: { // 开始读取图片
				// arg1 here is a cell index, not a page.
				showImageProcess(msg.arg1);
				break;
			}
			case 11: { // 没有数据
				for (int i = 0; i < 4; i++) {
					// Both counters end at 1, so the four onShowImage calls for page 1 count as
					// current and clear every cell.
					currPage = pageCount = 1;
					onShowImage(1, i, false, null);
				}
				switch (app.getStatus()) {
				case 5:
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
				case 1:
					showDialog(NO_DATA);
					break;
				}
				// After 2000 ms, message 12 closes the no-data dialog that was just shown.
				Message msg2 = handler.obtainMessage();
				msg2.what = 12;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			}
			case 6: {
				loading.setVisibility(View.VISIBLE);
				break;
			}
			case 7: {
				loading.setVisibility(View.GONE);
				break;
			}
			case 12: { // 关闭提示框
				switch (app.getStatus()) {
				case 5:
					// After dismissing the dialog, statuses 1, 3, 4 and 5 advance the ViewFlipper,
					// while a failed search puts focus back on the search text.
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
				case 1:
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
	};

	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Sent 500 ms after a cell was found empty. It is dropped when the page is more than
			// one away from currPage; otherwise a LoadImageThread is queued.
			case 2: { // 延迟读取图片
				int page = msg.arg1;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) > 1) {
						return;
					}
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			}
			case 5: { // 显示图片
				int toPage = msg.arg1;
				int toNo = msg.arg2;
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap keeps the placeholder background on that cell.
				onShowImage(toPage, toNo, bitmap != null ? false : true, bitmap);
				break;
			}
			}
			super.handleMessage(msg);
		};
	};

	public void initAdView() {
		// Use an activity context to get AdWhirl custom ad request notification
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts dp to pixels and rounds to the nearest pixel: at density 1.5, 320 dp gives
		// 480.5, which becomes 480 px, and 52 dp gives 78.5, which becomes 78 px.
		int mWidthInPixels = (int) (320 * DENSITY + 0.5f);
		int mHeightInPixels = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(mWidthInPixels, mHeightInPixels);
		// The banner is anchored at the bottom centre of the root layout.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		/**
		 * Result codes that onPostExecute switches on.
		 */
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://status.example/status.php");
			String json = HttpUtils.requestXML("http://settings.example/setting");
			// Only the language code "zh" selects the cn texts; every other locale gets en.
			String language = "zh".equals(Locale.getDefault().getLanguage()) ? "cn" : "en";
			try {
				// A null or empty response ends as NET_ERROR, and nothing is stored in app.
				if (json != null && json.length() > 0) {
					JSONObject object = new JSONObject(json);
					app.setRecommend_app(object.getString("recommend_app"));
					app.setRecommend_app_version(object.getString("recommend_app_version"));
					app.setRecommend_app_icon(object.getString("recommend_app_icon"));
					
					JSONObject recommend_app_titles = object.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = object.getJSONObject("recommend_app_description");
					// Only the language code "zh" selects the cn texts; every other locale gets
					// en. A missing key anywhere throws JSONException and ends as NET_ERROR.
					if (language.equals("cn")) {
						app.setRecommend_app_title(recommend_app_titles.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));							
					} else {
						app.setRecommend_app_title(recommend_app_titles.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("en"));							
					}
					app.setShare_app(object.getString("share_app"));
					JSONObject share_app_descriptions = object.getJSONObject("share_app_description");
					JSONObject share_app_titles = object.getJSONObject("share_app_title");
					if (language.equals("cn")) {
						app.setShare_app_description(share_app_descriptions.getString("cn"));
						app.setShare_app_title(share_app_titles.getString("cn"));
					} else {
						app.setShare_app_description(share_app_descriptions.getString("en"));
						app.setShare_app_title(share_app_titles.getString("en"));
					}
					
                    JSONObject share_picture_titles = object.getJSONObject("share_picture_title");
                    JSONObject share_picture_descriptions = object.getJSONObject("share_picture_description");
                    if (language.equals("cn")) {
                        app.setShare_picture_description(share_picture_descriptions.getString("cn"));
                        app.setShare_picture_title(share_picture_titles.getString("cn"));
                    } else {
                        app.setShare_picture_description(share_picture_descriptions.getString("en"));
                        app.setShare_picture_title(share_picture_titles.getString("en"));
                    }
					// recomment_alert_time is in seconds. Zero turns the alert off; otherwise the
					// icon must be cached first, and a failure there gives NET_ERROR.
					long time = object.getLong("recomment_alert_time");
					if (time == 0) {
						return NO_ALERT;
					} else {
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true);
						if (bitmap == null) {
							return NET_ERROR;
						} else {
							try {
								// The wait runs on the pool thread; a time of 30 gives 30000 ms
								// before the package check.
								Thread.sleep(1000 * time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// getPackageInfo throws NameNotFoundException when the package is not
							// installed, which becomes NEED_INSTALL. When it is installed, the
							// task returns 6, which onPostExecute matches to no case and so
							// ignores.
							getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
							return 6;
						}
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
			// Runs on the UI thread; only NEED_UPDATE and NEED_INSTALL send the broadcast,
			// carrying the recommended app's name, version, icon and localized texts.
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
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			}
			case NEED_INSTALL: {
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
	 * Short toast used for input errors such as an empty search.
	 */
	public void tolMessage(String message) {
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Progress value passed to publishProgress; onProgressUpdate does not read it.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Statuses 3 and 4 read the local database, so they get no loading dialog.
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
				// The page-0 form of the current URL is the key for the page count, so each source
				// and sort has its own count.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					// Only positive counts are cached, so a failed or empty count is requested
					// again next time.
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			}
			case 3:
			case 4: {
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 4
					// give 1 and 1 gives 1.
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
				// publishProgress runs onChangeBegin on the UI thread, which shows page 1 once the
				// count is known.
				publishProgress(CHANGE_VIEW);
			} else {
				// Zero pages posts message 11, which resets the counters and shows the no-data
				// dialog for the status.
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
				// The dialog may already be gone, because it is cancelable, hence the isShowing
				// check.
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;
			}
		}
	}

	/**
	 * This downloads one page's wallpaper list into DalvonixApp.cache. If that page is still
	 * current, it then shows each thumbnail from the cache or queues LoadImageThread for it.
	 */
	class LoadImageListThread implements Runnable {

		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// Runs on app.tpe. A page that is no longer next to currPage is not fetched.
			if (Math.abs(page - currPage) > 1) {
				return;
			}
			// 当前页才显示loading
			if (page == currPage) {
				handler.sendEmptyMessage(6);
			}
			String url = app.currURL(page);
			// If another thread is already fetching this URL, this run does nothing and leaves
			// hiding the loading bar to that thread.
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				runThreads.remove(url);
				if (result != null && result.size() > 0) {
					// Cached under the same URL that readCacheForServer, LoadImageThread and
					// onSingleTapUp read through getCacheData or currURL.
					DalvonixApp.cache.put(url, result);
					// Only the current page is drawn; the lists of neighbouring pages are just
					// cached for later flips.
					if (Math.abs(page - currPage) < 1) {
						handler.sendEmptyMessage(7);
						for (int i = 0; i < result.size(); i++) {
							WallpaperBean bean = result.get(i);
							Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail,false);
							// Missing thumbnails are fetched by LoadImageThread; found ones go
							// straight to imageHandler message 5.
							if (bitmap == null) {// 后台去读
								app.tpe.execute(new LoadImageThread(page, i));
							} else {// 直接显示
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
					// An empty or failed list for the current page hides the loading bar and
					// leaves the cells cleared.
					handler.sendEmptyMessage(7);
				}
			}
		}
	}

	// 图片一格格的读
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// 判断是否需要读取
			if (Math.abs(page - currPage) > 1) {
				return;
			}
			// 如果是当前页面，显示进度条
			if (page == currPage) {
				// Message 13 shows this cell's spinner and clears its old picture.
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = position;
				msg.sendToTarget();
			}
			String url = "";
			// The URL is looked up again at run time, because the cached list or local photos may
			// have changed since the task was queued.
			switch (app.getStatus()) {
			case 5:
			case 2:
			case 1: {
				ArrayList<WallpaperBean> wallpapers = app.getCacheData(page);
				if (wallpapers != null && position < wallpapers.size()) {
					url = wallpapers.get(position).thumbnail;
				}
				break;
			}
			case 3:
			case 4: {
				List<String> wallpapers = app.createCurrPageData(page);
				if (position < wallpapers.size()) {
					url = StringUtil.reDoUrl(wallpapers.get(position), "s240");
				}
				break;
			}
			}

			// 如果url还是空的，可能是UI变得太快了
			if (StringUtil.isNull(url)) {
				return;
			}
			// The same thumbnail URL is never downloaded twice at once; a run that finds it busy
			// simply ends.
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false, false);
				runThreads.remove(url);
				if (bitmap != null) {
					// currPage is checked again after the download, since the user may have
					// flipped meanwhile; the bitmap of a page that has been left is recycled.
					if (page == currPage) {
						// 告诉UI要显示图片了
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

	private void initMainView() {
		// The id order fixes cell indexes 0 to 3, which must match the spinner order in initView
		// and the cell numbers from get4Position.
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
		// The activity itself is the gesture listener, so onFling and onSingleTapUp above receive
		// the events.
		mGestureDetector = new GestureDetector(this);
		// Both layouts forward their touches to the one detector, so gestures work whichever
		// layout is visible.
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
		int[] processid = { R.id.process0, R.id.process1,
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
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Advancing the flipper leaves the category list. The choice is matched on the
				// exact titles "Favorites" and "History", and any other entry loads its source URL
				// sorted as latest.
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
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Gallery positions follow categoryTag, the same order as the list's groups, so
				// the selected tag selects the matching group.
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Highlights the chosen sort button and resets the other two; any other id resets all three.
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
	 * Group i is categoryTag[i] and its children are categoryChild[i]; LoadCategorysTask builds
	 * both lists in the same order so the positions line up.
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
			// A lone child gets all corners rounded, the first child the top corners, the last
			// child the bottom corners, and middle children none.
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
			// Favorites and History use platform icons; other children show their cover bitmap,
			// which stays null until LoadCategorysTask has loaded it.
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
	 * One gallery item per category tag.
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
	 * 加载目录
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// The result map holds "tags", the ordered group names, and "data", which maps each
			// tag to its child categories.
			HashMap<?, ?> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// Child lists are added in tag order, so categoryChild.get(i) belongs to
				// categoryTag.get(i).
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// The list is shown before any cover loads, so the user can choose a category at
				// once.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History have no remote cover, so they are skipped.
						if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, true, true);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							// Each loaded cover triggers a redraw so it appears as soon as it is
							// ready.
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case 1:
				// Case 1 creates both adapters; case 2 only refreshes myAdapter, which case 1
				// always sets first because progress updates arrive in the order they were
				// published.
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();
				// With two or fewer tags the gallery is hidden and only the expanded list is
				// shown.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				// Every group starts expanded.
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case 2:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Set by the exit dialog or the no-network dialog; until then finish() asks before closing.
	 */
	private boolean isflinish = false;
	@Override
	public void finish() {
		// When confirmed, the database helper is closed before the activity finishes.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs: showDialog calls this once per id and then reuses the result, so each
		// dialog field is assigned once.
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// Cancelable, so the user can dismiss the loading dialog; onPostExecute then finds it
			// not showing.
			loadDataDialog.setCancelable(true);
			return loadDataDialog;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			return nodataDialog;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			return noSearchDataDialog;
		case FLINISH_APP:
			return new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Sets the flag first so the second finish() call takes the closing branch
					// instead of showing this dialog again.
					isflinish = true;
					finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			return noFavoriteDialog;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			return noHistoryDialog;
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Only the OK button starts the upload screen; Cancel just closes the
							// dialog.
							Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		}
		// Unknown ids yield no dialog.
		return null;
	}
}
