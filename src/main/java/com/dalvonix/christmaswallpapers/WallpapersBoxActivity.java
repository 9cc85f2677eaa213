/*
 * Shows wallpaper thumbnails four to a page, for five sources: a latest feed, search results, a
 * category (latest, popular or random order), and locally stored favorites and history. Two page
 * views take turns, and a horizontal fling moves between pages. LoadPageCountTask sets pageCount
 * and then calls onChangeBegin, which draws currPage from cached list data or local records and
 * schedules list and image fetches through two Handlers. LoadImageListThread and LoadImageThread
 * run on app.tpe, fill DalvonixApp.cache and post bitmaps back. Those workers read currPage and
 * pageCount and drop work for pages more than one away, while runThreads stops a URL being fetched
 * twice at once. Startup also loads the category list, remote settings and an ad banner, and a
 * Timer prunes cached files.
 */
package com.dalvonix.christmaswallpapers;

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
import com.dalvonix.christmaswallpapers.data.DalvonixCategory;
import com.dalvonix.christmaswallpapers.data.WallpaperBean;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.DalvonixTools;
import com.dalvonix.christmaswallpapers.util.HttpUtils;
import com.dalvonix.christmaswallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener , GestureDetector.OnGestureListener{
	/**
	 * Suffixes handed to app.setUrlType; onClick picks one for the category sort buttons, and the
	 * category and latest paths use LATEST.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Keyed "view1" and "view2", each holding that page view's four thumbnail ImageViews in slot
	 * order 0 to 3; onShowImage picks the list of whichever view is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * Both are 1-based. Worker threads compare their page with currPage to decide whether their
	 * result is still wanted, so the UI thread changes currPage before starting a page's loads.
	 */
	public int pageCount;
	public int currPage;
	public ProgressDialog loadDataDialog = null;
	public AlertDialog nodataDialog = null;
	public AlertDialog noSearchDataDialog = null;
	public AlertDialog noFavoriteDialog = null;
	public AlertDialog noHistoryDialog = null;

	/**
	 * Maximum distance in pages from currPage at which prefetches and loads still run; with 1,
	 * only the current page and its two neighbours are fetched.
	 */
	private final static int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Dialog ids for showDialog/onCreateDialog; the no-data ids are chosen by status in the
	 * handler's message 11.
	 */
	public final static int ALERT_LOAD_DATA = 1;
	public final static int NO_DATA = 2;
	public final static int FLINISH_APP = 3;
	public final static int NO_SEARCH_DATA = 4;
	public final static int NO_FAVORITE_DATA=5;
	public final static int NO_HISTORY_DATA=6;
	private DalvonixApp app;
	/**
	 * Options-menu item ids, offset from Menu.FIRST so they do not clash with the platform's own.
	 */
	private static final int MENU_INFO = Menu.FIRST + 0;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final int UPLOAD_DIALOG = 7;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private ViewFlipper viewFlipper;
	private TextView randombutton;
	private TextView latestbutton;
	private TextView popularbutton;
	private ProgressBar loading;
	/**
	 * One spinner per thumbnail slot, in the same order as the ImageViews of each page view.
	 */
	private ArrayList<ProgressBar> processs;
	private ImageView showmenu;
	private TextView pageText;
	private String[] pagenum;
	private RelativeLayout searchview;
	private ImageButton searchbutton;
	private ExpandableListView catelist;
	private Gallery categallery;
	/**
	 * Static so the handler's delayed message can refocus it after the no-search-results dialog;
	 * changeAppStatus reads its text to decide whether a search may start.
	 */
	public static EditText searchtext;
	public Animation right_in;
	public Animation left_out;
	public Animation out_right;
	public Animation in_left;
	public Animation fade_in;
	public Animation fade_out;
	public RelativeLayout view1, view2;
	public GestureDetector mGestureDetector;
	private LinearLayout menus;

	/**
	 * URLs of list and image fetches now in progress. Workers check and add before fetching and
	 * remove afterwards, so a second request for the same URL is skipped rather than queued. It is
	 * a Vector because several pool threads touch it.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * UI-thread handler for page-level events. Messages 6 and 7 show and hide the list spinner.
	 * Message 11 handles an empty source, and 12 closes its dialog. Message 13 marks one slot as
	 * loading. Messages 15 and 16 start list fetches for a neighbouring page or for the current
	 * page.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Sent by LoadImageListThread around its network call, and only when its page is the
			// current one.
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			// Sent when LoadPageCountTask finds zero pages. Setting currPage and pageCount to 1
			// and passing page 1 lets onShowImage clear all four slots, since its page check then
			// passes.
			case 11:
				for (int i = 0; i < 4; i++) {
					onShowImage(WallpapersBoxActivity.this.currPage = (WallpapersBoxActivity.this.pageCount = 1), i,false, null);
				}
				switch (app.getStatus()){
				case DalvonixApp.STATUS_LATEST:
					showDialog(NO_DATA);
					break;
				case DalvonixApp.STATUS_SEARCH:
					showDialog(NO_SEARCH_DATA);
					break;
				case DalvonixApp.STATUS_FAVORITE:
					showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.STATUS_HISTORY:
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.STATUS_CATEGORY:
					showDialog(NO_DATA);
					break;
				}
				// After 2000 ms, message 12 closes the dialog shown above without any tap from the
				// user.
				Message nomsg = handler.obtainMessage();
				nomsg.what = 12;
				handler.sendMessageDelayed(nomsg, 2000);
				break;
			// Each branch acts only if its dialog was ever created. The list modes flip
			// viewFlipper to its next child, while search returns focus to the query box.
			case 12:
				switch (app.getStatus()){
				case DalvonixApp.STATUS_LATEST:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.STATUS_SEARCH:
					if (noSearchDataDialog != null) {
						noSearchDataDialog.dismiss();
						WallpapersBoxActivity.searchtext.requestFocus();
					}
					break;
				case DalvonixApp.STATUS_FAVORITE:
					if (noFavoriteDialog != null) {
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.STATUS_HISTORY:
					if (noHistoryDialog != null) {
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.STATUS_CATEGORY:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				break;
			// Posted by LoadImageThread just before it downloads the thumbnail for this slot.
			case 13:
				showImageProcess(msg.arg1);
				break;
			// Prefetch scheduled by willLoadMore. The page is checked again here because currPage
			// may have moved during the 2–3 s delay. A fetch starts only when the page is still
			// within range and its list is not cached yet.
			case 15:
				int will_loadpage = msg.arg1;
				if (will_loadpage > 0 && will_loadpage <= WallpapersBoxActivity.this.pageCount
						&& Math.abs(will_loadpage- WallpapersBoxActivity.this.currPage) <= WILL_LOAD_PAGE_COUNT) {
					ArrayList<WallpaperBean> data = WallpapersBoxActivity.this.app.getCacheData(will_loadpage);
					if (data == null)
						app.tpe.execute(new LoadImageListThread(will_loadpage));
				}
				break;
			// Sent 500 ms after readCacheForServer finds no cached list for the page; unlike
			// message 15 it does not look at the cache again.
			case 16:
				int curr_page = msg.arg1;
				if (curr_page > 0 && curr_page <= WallpapersBoxActivity.this.pageCount
						&& Math.abs(curr_page - WallpapersBoxActivity.this.currPage) <= 1) {
					AWLog.i("Load list:"+curr_page);
					WallpapersBoxActivity.this.app.tpe.execute(new LoadImageListThread(curr_page));
				}
				break;
			}
		}
	};

	// 每分钟检查一下缓存文件
	Timer timer = new Timer();

	/**
	 * Handles per-slot image work. Message 2 queues a LoadImageThread for one slot, but only while
	 * that page is within one of currPage. Message 5 carries a Bitmap in obj, with the page and
	 * slot in arg1 and arg2, and draws it through onShowImage.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				int image_page = msg.arg1;
				if (image_page > 0 && image_page <= WallpapersBoxActivity.this.pageCount
						&& (Math.abs(image_page - WallpapersBoxActivity.this.currPage) <= 1)) {
					app.tpe.execute(new LoadImageThread(image_page, msg.arg2));
				}
				break;

			// A null bitmap is drawn with the placeholder background so the slot does not show as
			// empty.
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true,
						bitmap);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}
	};
	// 最后一次翻页是否为向后翻页
	private boolean isNext;
	/**
	 * Lets finish() go through. It is set by the exit-confirm dialog and by the no-network dialog;
	 * until then, finish() only asks for confirmation.
	 */
	private boolean isflinish = false;

	/**
	 * Order matters: initView and initMainView look up views that the later status change and
	 * tasks write to, and initAnimation must run before any fling can start one of its animations.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.STATUS_LATEST);
	}

	/**
	 * Switches the app to a source and restarts paging at page 1. A search with an empty query
	 * only shows a toast and leaves the status unchanged. LATEST goes through startJob, which
	 * checks the network first, and every other mode starts a LoadPageCountTask directly.
	 */
	private void changeAppStatus(int status) {
		if (status == DalvonixApp.STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// For a re-selected mode, such as picking a different category while already in category
		// mode, setStatus is skipped but the page reload below still runs.
		if (app.getStatus() != status)
			app.setStatus(status);
		switch (app.getStatus()) {
		case DalvonixApp.STATUS_LATEST:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		// Favorites and history pass 3 to buttonCheck; unless that equals a sort-button id, it
		// falls to the default branch, which unselects all three sort buttons.
		case DalvonixApp.STATUS_FAVORITE:
			buttonCheck(3);
			this.currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.STATUS_HISTORY:
			buttonCheck(3);
			this.currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.STATUS_SEARCH:
			if(searchtext.getText().length()==0){
				tolMessage(getString(R.string.input_not_null));
				break;
			}
			// Hides the keyboard so the results are not covered.
			InputMethodManager imm = (InputMethodManager)     getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			buttonCheck(3);
			this.currPage = 1;
			new LoadPageCountTask().execute(0);	
			break;
		case DalvonixApp.STATUS_CATEGORY:
			this.currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Shows the slot's spinner and clears the slot to the placeholder background while
	 * LoadImageThread downloads it.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(this.currPage, position, true, null);
	}

	/**
	 * Checks for an active network first. Without one, the only way on is a dialog that closes the
	 * activity, with isflinish set so finish() does not ask for confirmation.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish=true;
									WallpapersBoxActivity.this
											.finish();
								}
							}).show();
		} else {
			
			// First run one minute after start, then every minute, on the Timer's own thread;
			// onDestroy cancels it.
			CacheFileMonitorTimer task=new CacheFileMonitorTimer();
			timer.schedule(task, 1000*60,1000*60);
			// Page count, category list and remote settings are fetched together at startup.
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// 初始化程序
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From Honeycomb on, plain execute runs AsyncTasks one after another. The pool
				// executor keeps this task, which can sleep, from holding up the page-count and
				// category tasks.
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Cancelling the Timer stops the cache check from running after the activity is gone.
	 */
	public void onDestroy() {
		super.onDestroy();
		AWLog.i(	 "onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * 预加载前后两页
	 * 
	 * @param curr_page
	 */
	private void willLoadMore(int curr_page) {
		// Prefetches the page in the direction of the last fling first. For example, with currPage
		// 5 after a forward fling, page 6 is requested at 2000 ms and page 4 at 3000 ms; after a
		// backward fling the order is swapped. Out-of-range pages such as 0 are filtered out when
		// message 15 arrives.
		int loadpage = 1;
		int loadpage2 = 2;
		if (isNext) {
			loadpage = 2000;
			loadpage2 = 3000;
		} else {
			loadpage = 3000;
			loadpage2 = 2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = curr_page + 1;
		handler.sendMessageDelayed(msg, loadpage);
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = curr_page - 1;
		handler.sendMessageDelayed(msg2, loadpage2);
	}

	/**
	 * Draws currPage from the right store, updates the "current/total" label and schedules
	 * neighbour prefetches. Callers set currPage and, when flinging, swap view visibility before
	 * calling it, so drawing goes to the incoming view.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case DalvonixApp.STATUS_LATEST:
		case DalvonixApp.STATUS_SEARCH:
		case DalvonixApp.STATUS_CATEGORY:
			readCacheForServer(this.currPage);
			break;
		case DalvonixApp.STATUS_FAVORITE:
		case DalvonixApp.STATUS_HISTORY:
			readCacheForLocal(this.currPage);
			break;
		}

		// For example, page 3 of 12 shows "3/12".
		this.pageText.setText(this.currPage + "/" + this.pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Draws a favorites or history page from local image files. Slots past the end of the page's
	 * list are cleared, and any image not yet on disk is downloaded 500 ms later through message
	 * 2.
	 */
	private void readCacheForLocal(int curr_page) {
		List<String> req = app.createCurrPageData(curr_page);
		loading.setVisibility(View.GONE);
		for (int j = 0; j < 4; j++) {
			if (j < req.size()) {
				// The stored URL is rewritten with "s240" before reading, and LoadImageThread
				// applies the same rewrite, so both look up the same cached file.
				Bitmap bitmap = DalvonixTools.readImage(this, StringUtil
						.reDoUrl(req.get(j), "s240"), false);
				// In this path every drawn slot, loaded or not, keeps the placeholder background.
				onShowImage(curr_page, j, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = curr_page;
					msg.arg2 = j;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				onShowImage(curr_page, j, false, null);
			}
		}
	}

	/**
	 * Draws a server page from its cached list. With no list cached, all four slots are cleared
	 * and message 16 fetches the list after 500 ms. Otherwise each slot is filled from the local
	 * image cache, or queued for download through message 2 when the file is missing.
	 */
	private void readCacheForServer(int curr_page) {
		ArrayList<WallpaperBean> req = app
				.getCacheData(curr_page);
		if (req == null) {
			for (int j = 0; j < 4; j++) {
				onShowImage(curr_page, j, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = curr_page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int j = 0; j < 4; j++) {
				if (j < req.size()) {
					Bitmap bitmap = DalvonixTools.readImage(this,
							req.get(j).thumbnail,false);
					onShowImage(curr_page, j, bitmap != null ? false : true,
							bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = curr_page;
						msg.arg2 = j;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					onShowImage(curr_page, j, false, null);
				}
			}
		}

	}

	/**
	 * Puts a bitmap, or null to clear, into slot i of the visible page view; background chooses
	 * the placeholder drawable or none. A result for a page other than currPage is recycled and
	 * dropped, so late results from the workers cannot draw over the page the user has moved to.
	 */
	private void onShowImage(int curr_page, int i, boolean background,
			Bitmap bitmap) {
		if (curr_page != this.currPage) {
			if (bitmap != null)
				bitmap.recycle();
			return;
		}
		ArrayList<ImageView> imgs = null;
		// After a fling, the incoming view is made visible before drawing, so this picks the page
		// now on screen.
		if (this.view1.getVisibility() == View.VISIBLE) {
			imgs = this.imageViewMap.get("view1");
		} else {
			imgs = this.imageViewMap.get("view2");
		}
		if (imgs != null) {
			ImageView img = imgs.get(i);
			img.setImageBitmap(bitmap);
			if (background)
				img.setBackgroundResource(R.drawable.imageback);
			else
				img.setBackgroundDrawable(null);
		}
		// A slot's spinner is hidden only when a real bitmap arrived; clearing a slot with null
		// leaves the spinner as it was.
		if (bitmap != null && curr_page == this.currPage) {
			processs.get(i).setVisibility(View.GONE);
		}
	}

	/**
	 * Each item gets an alphabetic shortcut, so keyboard devices can open it by letter.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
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

	/**
	 * Upload returns the superclass result after showing its dialog; every other handled item
	 * returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			// If no app can open the market URI, the error is only logged.
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		// Opens the search bar and hides the page label, menu button and menu bar, which would
		// overlap it. A page change hides the bar again in the slide-in animation listeners.
		case MENU_SEARCH:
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
			break;
		case MENU_PREFERENCES:
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
			break;
		case MENU_UPLOAD:

			showDialog(UPLOAD_DIALOG);
			res = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// Sharing is offered only once InitAppTask has loaded a share title from the settings.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app
						.getShare_app_title());;
				shareIntent.putExtra(Intent.EXTRA_TEXT, app
						.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}

	/**
	 * Loads the slide and fade animations and wires their listeners. The listeners switch between
	 * the menu bar (menus) and the compact pair of menu button and page label, and close the
	 * search bar when a page slides in.
	 */
	public void initAnimation() {
		this.right_in = AnimationUtils.loadAnimation(this,
				R.anim.push_right_in);
		this.left_out = AnimationUtils.loadAnimation(this,
				R.anim.push_left_out);
		this.in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		this.out_right = AnimationUtils.loadAnimation(this,
				R.anim.push_out_right);
		this.fade_in = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in);
		this.fade_out = AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out);
		// Fading in hides the compact pair at the start and shows the full bar at the end.
		fade_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE){
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
					}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE)
					menus.setVisibility(View.VISIBLE);
			}

		});
		// Fading out swaps back at the end, showing the compact menu button and page label.
		fade_out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}

		});
		// Runs when a page slides in from the right. On page 1 with the bar hidden, the bar fades
		// in. If the bar is showing, it fades out. If neither and the menu button is gone, the
		// compact pair is restored at once.
		right_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE&& currPage == 1)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE)
					menus.startAnimation(fade_out);
				else if(showmenu.getVisibility()==View.GONE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				if (searchview.getVisibility() == View.VISIBLE)
					searchview.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

		});
		// Runs when a page slides in from the left. It has the same bar logic as right_in but no
		// restore branch.
		in_left.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE&& currPage == 1)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE)
					menus.startAnimation(fade_out);
				if (searchview.getVisibility() == View.VISIBLE)
					searchview.setVisibility(View.GONE);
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
	 * Sort buttons mark themselves selected, set the URL suffix, then reload in category mode. The
	 * category's base URL set earlier by a list click is kept.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		// Both buttons move viewFlipper to its next child.
		case R.id.tags:
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(v.getId());
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.STATUS_CATEGORY);
			break;
		case R.id.popular:
			buttonCheck(v.getId());
			app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.STATUS_CATEGORY);
			break;
		case R.id.random:
			buttonCheck(v.getId());
			app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.STATUS_CATEGORY);
			break;
		case R.id.searchbutton:
			changeAppStatus(DalvonixApp.STATUS_SEARCH);
			break;
		// Page picker built from pagenum, which LoadPageCountTask fills. Choosing item 0 opens
		// page 1. No view swap happens, so the page is redrawn in the view already showing.
		case R.id.pageText:
			new AlertDialog.Builder(this)
			.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									currPage = which + 1;
									onChangeBegin();
								}
							}).show();
			break;

		default:
			break;

		}
	}
	/**
	 * Returning true on down is needed for the GestureDetector to go on and report taps and
	 * flings.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}
	public void onShowPress(MotionEvent e) {
		
	}
	/**
	 * Maps a tap to one of the four slots and opens PhotoActivity with that slot, the page count
	 * and the current page. Taps are ignored when the page has no data yet or the slot is past the
	 * end of the page's list.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int tapIndex = -1;
		switch (app.getStatus()) {
		case DalvonixApp.STATUS_LATEST:
		case DalvonixApp.STATUS_SEARCH:
		case DalvonixApp.STATUS_CATEGORY:
		// In server modes, a tap before the page's list is in DalvonixApp.cache is ignored.
		if(!DalvonixApp.cache.containsKey(app.currURL(currPage)))
			return false;
		ArrayList<WallpaperBean> data = DalvonixApp.cache.get(app.currURL(currPage));
		if(data==null||data.size()<=0) return false;
			// get4Position turns the tap coordinates into the slot index; the check below rejects
			// slots beyond the data, such as slot 3 on a last page of 2 items.
			tapIndex =DalvonixTools.get4Position(e.getX(),e.getY());
			if(tapIndex>=data.size()) return false;
			break;
		case DalvonixApp.STATUS_FAVORITE:
		case DalvonixApp.STATUS_HISTORY:
			List<String> list = app.createCurrPageData(currPage);
			tapIndex =DalvonixTools.get4Position(e.getX(),e.getY());
			if(tapIndex>=list.size()) return false;
			break;
		}
		// Stays -1 for a status the switch does not handle, and then nothing is started.
		if(tapIndex>=0){
			Intent it=new Intent(this,PhotoActivity.class);
			it.putExtra("position", tapIndex);
			it.putExtra("pageCount", pageCount);
			it.putExtra("currPage", currPage);
			startActivity(it);
		}
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
	}

	/**
	 * Reads a fling as a page turn. The vertical drift must be at most 250 px, the horizontal
	 * travel over 100 px, and the speed over 200 px/s. For example, a finger moving from x 400 to
	 * x 250 at 300 px/s turns to the next page, while the same swipe that also drops 300 px in y
	 * is ignored.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.d("...onFling...");
		if(Math.abs((e1.getY() - e2.getY())) > 250) //限制Y轴滑动距离
		{
			return false;
		}
		//向左滑动 ，加载下一页
		if((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) 
		{
			// At the last page only a toast appears, and currPage is not changed.
			if(currPage >= pageCount)
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			else {
				currPage++;
				// Visibility is swapped before onChangeBegin so the new page is drawn into the
				// incoming view. isNext then makes willLoadMore prefetch the following page first.
				if(view1.getVisibility()==View.VISIBLE){
					view1.setVisibility(View.INVISIBLE);
					view2.setVisibility(View.VISIBLE);
					this.isNext=true;
					onChangeBegin();
					view1.startAnimation(this.left_out);
					view2.startAnimation(this.right_in);
				}else{
					view2.setVisibility(View.INVISIBLE);
					view1.setVisibility(View.VISIBLE);
					this.isNext=true;
					onChangeBegin();
					view2.startAnimation(this.left_out);
					view1.startAnimation(this.right_in);	
				}
			}
		}
		//向右滑动  ，加载上一页
		else if((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 200) 
		{
			// At page 1 only a toast appears, and currPage is not changed.
			if(currPage<=1)
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
			else {
				currPage--;
				// Mirrors the forward case. isNext false makes willLoadMore prefetch the previous
				// page first.
				if(view1.getVisibility()==View.VISIBLE){
					view2.setVisibility(View.VISIBLE);
					view1.setVisibility(View.INVISIBLE);
					this.isNext=false;
					onChangeBegin();
					view1.startAnimation(this.out_right);
					view2.startAnimation(this.in_left);
				}else{
					view1.setVisibility(View.VISIBLE);
					view2.setVisibility(View.INVISIBLE);
					this.isNext=false;
					onChangeBegin();
					view2.startAnimation(this.out_right);
					view1.startAnimation(this.in_left);
				}
			}
		}
		return false;
	}

	/**
	 * Short toast, used for input errors.
	 */
	public void tolMessage(String str) {
		Toast.makeText(this, str,Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collects the ImageViews of both page views by slot order and sends touches on either view to
	 * the shared GestureDetector.
	 */
	private void initMainView() {
		// 第一页
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			ImageView img = (ImageView) this.findViewById(imgs1[i]);
			imageViews1.add(img);
		}
		// 第二页
		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			ImageView img = (ImageView) this.findViewById(imgs2[i]);
			imageViews2.add(img);
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);
		view1 = (RelativeLayout) this.findViewById(R.id.view1);
		view2 = (RelativeLayout) this.findViewById(R.id.view2);
		// The activity itself is the gesture listener, so onSingleTapUp and onFling above get the
		// results.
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
		// Both page views are made long-clickable as well.
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * Looks up the controls and wires clicks. A category list click picks favorites, history or a
	 * server category by the entry's title, and the gallery selects the matching list group.
	 */
	private void initView() {
		menus=(LinearLayout)findViewById(R.id.menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.menubutton).setOnClickListener(this);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		popularbutton = (TextView) this.findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton = (TextView) this.findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton = (TextView) this.findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		searchbutton = (ImageButton) this.findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		loading = (ProgressBar) this.findViewById(R.id.loading);
		int[] processid = { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };
		this.processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText = (TextView) this.findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// The flipper moves on before the mode changes, so the wallpaper grid shows while the new
		// source loads.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild
						.get(groupPosition).get(childPosition);
				// The two local entries are matched by their exact titles; any other entry is
				// treated as a server category and reset to the latest order.
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.STATUS_FAVORITE);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(DalvonixApp.STATUS_HISTORY);
				}else{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.STATUS_CATEGORY);
				}
				return false;
			}
		});
		// Selecting a tag in the gallery scrolls the expandable list to that tag's group.
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
	 * Highlights one of the three sort buttons and resets the other two. Any id that matches none
	 * of them takes the default branch, which unselects all three.
	 */
	void buttonCheck(int buttonId) {
		switch (buttonId) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			break;
		case R.id.popular:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Fetches one page's list of wallpapers into DalvonixApp.cache. It does nothing when the page
	 * is no longer within one of currPage, or when the same list URL is already being fetched. For
	 * the current page it also shows the list spinner and fills or queues the four thumbnails.
	 */
	class LoadImageListThread implements Runnable {

		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			if (Math.abs(page
					- WallpapersBoxActivity.this.currPage) <= WILL_LOAD_PAGE_COUNT) {
				// The spinner shows only for the page on screen; prefetches of neighbours run
				// without it.
				if (page == WallpapersBoxActivity.this.currPage)
					handler.sendEmptyMessage(6);
				String imageurl = app.currURL(page);
				if (!runThreads.contains(imageurl)) {
					runThreads.add(imageurl);
					// Blocking network call on the pool thread.
					ArrayList<WallpaperBean> req = DataCenter.GetImageList(imageurl);
					if (page == WallpapersBoxActivity.this.currPage)
						handler.sendEmptyMessage(7);
					// An empty or null list is not cached, so a later visit tries again.
					if (req != null && req.size() > 0) {
						DalvonixApp.cache.put(imageurl, req);
						runThreads.remove(imageurl);
						// Strictly less than 1 means the page must still be the current one.
						// Neighbour prefetches only store the list, and their images load once the
						// user arrives and readCacheForServer runs.
						if (Math.abs(page
								- WallpapersBoxActivity.this.currPage) < WILL_LOAD_PAGE_COUNT) {
							// Thumbnails already on disk are posted straight to imageHandler;
							// missing ones go to LoadImageThread on the same executor.
							for (int i = 0; i < req.size(); i++) {
								WallpaperBean bean = req.get(i);
								Bitmap bitmap = DalvonixTools.readImage(
										WallpapersBoxActivity.this, bean.thumbnail,false);
								if (bitmap == null) {
									app.tpe.execute(new LoadImageThread(
											page, i));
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
						runThreads.remove(imageurl);
					}
				}
			}

		}

	}

	/**
	 * Downloads one slot's thumbnail and posts it to imageHandler when its page is still current.
	 * Before that, it marks the slot as loading (message 13) if the page is current. The URL comes
	 * from the cached list in server modes and from the rewritten local list in favorites or
	 * history.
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
			// The page is checked again because time may have passed since this was queued.
			if (Math.abs(page
					- WallpapersBoxActivity.this.currPage) <= WILL_LOAD_PAGE_COUNT) {
				if (page == WallpapersBoxActivity.this.currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}

				String url = "";
				switch (app.getStatus()) {
				case DalvonixApp.STATUS_LATEST:
				case DalvonixApp.STATUS_SEARCH:
				case DalvonixApp.STATUS_CATEGORY:
					ArrayList<WallpaperBean> data = app.getCacheData(page);
					if(data!=null && position<data.size())
						url = data.get(position).thumbnail;
					break;
				case DalvonixApp.STATUS_FAVORITE:
				case DalvonixApp.STATUS_HISTORY:
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size())
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					break;
				}
				// Nothing is done when no URL was found, such as a slot past the end of the list
				// or a page whose list is not cached.
				if (StringUtil.isNull(url))
					return;
				// If the same URL is already downloading, this run ends; that download will post
				// its own result.
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url,false,false);
					runThreads.remove(url);
					// A bitmap that finished after the user moved on is recycled, not posted.
					if (bitmap != null) {
						if (page == WallpapersBoxActivity.this.currPage) {
							Message msg = imageHandler
									.obtainMessage();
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
	}

	/**
	 * Sets pageCount for the current status, builds the page-picker labels, then draws the first
	 * page on the UI thread. With zero pages it sends message 11 instead. Server modes show a load
	 * dialog while it runs; local modes do not.
	 */
	private class LoadPageCountTask extends
			AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Progress value passed to publishProgress; onProgressUpdate draws the page whatever value
		 * it gets.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			switch (app.getStatus()) {
			case DalvonixApp.STATUS_FAVORITE:
			case DalvonixApp.STATUS_HISTORY:
				break;
			default:
				showDialog(ALERT_LOAD_DATA);
				break;
			}

		}

		/**
		 * Runs on a worker thread and writes pageCount and pagenum directly; the UI reads them
		 * only after publishProgress or message 11.
		 */
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case DalvonixApp.STATUS_LATEST:
			case DalvonixApp.STATUS_SEARCH:
			case DalvonixApp.STATUS_CATEGORY:
				// Page counts are cached per source under the page-0 URL. A count of 0 or less is
				// not cached, so it is asked for again next time.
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
			// Stores the local photo list in app, from which createCurrPageData takes each page's
			// four entries.
			case DalvonixApp.STATUS_FAVORITE:
				ArrayList<String> localTemp;
				localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give (8/4)+1 = 3 pages, and 8
					// photos give (7/4)+1 = 2.
					pageCount =((localTemp.size()-1)/4+1);
				}else{
					app.setLocalPhotos(new ArrayList<String>());
					pageCount =0;
				}
				break;
			case DalvonixApp.STATUS_HISTORY:
				ArrayList<String> historyTemp;
				historyTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (historyTemp != null && historyTemp.size() > 0) {
					app.setLocalPhotos(historyTemp);
					pageCount =((historyTemp.size()-1)/4+1);
				}else{
					app.setLocalPhotos(new ArrayList<String>());
					pageCount =0;
				}
				break;
			}
		// Labels read "page 1" and so on, in the localized word for page, one per page, matching
		// the picker's 0-based positions.
		if (pageCount > 0) {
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

		/**
		 * Runs on the UI thread, so views can be drawn from here.
		 */
		protected void onProgressUpdate(Integer... values) {
			WallpapersBoxActivity.this.onChangeBegin();
		}

		/**
		 * Closes the load dialog opened in onPreExecute for server modes, if it is still showing.
		 */
		protected void onPostExecute(Boolean result) {
			switch (app.getStatus()) {
			case DalvonixApp.STATUS_FAVORITE:
			case DalvonixApp.STATUS_HISTORY:
				break;
			default:
				if (loadDataDialog != null && loadDataDialog.isShowing())
					loadDataDialog.dismiss();
				break;
			}

		}
	}

	
	/**
	 * Fetches the category list, publishes it for display, then loads each category's cover image
	 * and refreshes the list after every cover that arrives.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY=1;
		public final int SHOW_CATEGORY_IMAGE=2;
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// The result map holds "tags", the ordered group names, and "data", a map from tag to
			// that group's categories.
			HashMap<String, Object> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			// On a failed or empty fetch nothing is published, and the category list stays without
			// an adapter.
			if (datas != null && datas.size() > 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// categoryChild is built in tag order, so group position n in both adapters refers
				// to categoryTag[n].
				for(String tag:app.categoryTag){
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY);
				/*加载分类图片*/
				for(int i=0;i<app.categoryChild.size();i++){
					// Covers are fetched one by one on this thread; the two local entries have
					// none and are skipped.
					ArrayList<DalvonixCategory> acs=app.categoryChild.get(i);
					for(int j=0;j<acs.size();j++){
						DalvonixCategory ac=acs.get(j);
						if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle()))
							continue;
						String url =ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(
								 WallpapersBoxActivity.this, url,true,true);
						// A missing cover leaves that entry without a bitmap, so its icon stays
						// empty.
						if(bitmap!=null){
							ac.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			}
			return true;
		}

		/**
		 * SHOW_CATEGORY builds both adapters and expands every group. SHOW_CATEGORY_IMAGE only
		 * redraws the list with the new cover.
		 */
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();
				// The tag gallery is shown only when there are more than two tags.
				if(app.categoryTag.size()>2){
					categallery.setAdapter(galleryAdapter);
				}else{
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
	 * Back and other finish calls are stopped until isflinish is set. The first call shows the
	 * exit confirmation, whose OK sets the flag and calls finish again, which then closes the
	 * database helper.
	 */
	@Override
	public void finish() {
		if(isflinish){
			app.getDb().dbHelper.close();
			super.finish();
		}else{
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Adds the banner at the bottom center of the root layout.
	 */
	public void initAdView() {
		// Ad configuration expires after 1000 * 60 * 5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;//获取屏幕密度大小
		int AD_WIDTH = 320;
		int AD_HEIGHT = 52;
		// Converts the 320×52 dp banner to pixels, rounding to nearest. At density 1.5, that is
		// 52*1.5+0.5 = 78.5, giving 78 px high, and 320*1.5+0.5 = 480.5, giving 480 px wide.
		int ad_bg_height=(int) (AD_HEIGHT*DENSITY+0.5f);
		int ad_bg_width=(int) (AD_WIDTH*DENSITY+0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(ad_bg_width, ad_bg_height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Called once per id by the managed showDialog mechanism; the dialog is then kept and reused.
	 * The no-data dialogs are also stored in fields so message 12 can dismiss them.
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
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;
			break;
		// OK sets isflinish and calls finish() again, which now goes through; Cancel just closes
		// the dialog.
		case FLINISH_APP:
		    dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.flinishapp)
            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish=true;
					finish();
				}
        	})
            .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
        	})
            .create();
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
		// OK opens the upload screen; Cancel just closes the dialog.
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
            .setMessage(R.string.upload_licensed)
            .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
					startActivity(it);
				}
        	})
            .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
        	})
            .create();
		    
			break;
		}

		return dialog;
	}

	/**
	 * Loads remote settings for the recommended app and the share texts. It may wait before
	 * checking whether the recommended package is installed. If the package is missing,
	 * onPostExecute broadcasts an alert with the app's details.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// 保持与服务器连接状态
			HttpUtils.requestXML("http://status.example/status.php");
			// Any missing key or unparsable body throws JSONException, which gives NET_ERROR.
			JSONObject json = null;
			String url = "http://settings.example/setting";
			String req = HttpUtils.requestXML(url);
			// Chinese locales read the "cn" texts; every other language reads the "en" texts.
			String language = Locale.getDefault().getLanguage();
			Integer result;
			try {
				if (req != null && req.length() > 0) {
					json = new JSONObject(req);
					
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json.getString("recommend_app_version"));
					app.setRecommend_app_icon(json.getString("recommend_app_icon"));
					JSONObject json_app_title = json.getJSONObject("recommend_app_title");
					JSONObject json_app_description = json.getJSONObject("recommend_app_description");
					if(language.equals("zh"))
					{
						app.setRecommend_app_title(json_app_title.getString("cn"));
						app.setRecommend_app_description(json_app_description.getString("cn"));
					}
					else
					{
						app.setRecommend_app_title(json_app_title.getString("en"));
						app.setRecommend_app_description(json_app_description.getString("en"));
					}
					
					app.setShare_app(json.getString("share_app"));
					JSONObject json_share_app_description = json.getJSONObject("share_app_description");
					JSONObject json_share_app_title = json.getJSONObject("share_app_title");
					if(language.equals("zh"))
					{
						app.setShare_app_description(json_share_app_description.getString("cn"));
						app.setShare_app_title(json_share_app_title.getString("cn"));
					}
					else
					{
						app.setShare_app_description(json_share_app_description.getString("en"));
						app.setShare_app_title(json_share_app_title.getString("en"));
					}
					
					JSONObject json_page_share_title = json.getJSONObject("share_picture_title");
					JSONObject json_page_share_description = json.getJSONObject("share_picture_description");
					if(language.equals("zh"))
					{
						app.setShare_picture_description(json_page_share_description.getString("cn"));
						app.setShare_picture_title(json_page_share_title.getString("cn"));
					}
					else
					{
						app.setShare_picture_description(json_page_share_description.getString("en"));
						app.setShare_picture_title(json_page_share_title.getString("en"));
					}
					
					// A value of 0 turns the alert off. Otherwise it is the number of seconds to
					// wait, used by the sleep below: 30 waits 30000 ms.
					long recomment_alert_time = json.getLong("recomment_alert_time");
					
					if(recomment_alert_time == 0) {
						result = NO_ALERT;
					}
					else {
						// If the recommended app's icon cannot be cached, no alert is shown.
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true);
						if(bitmap == null) {
							result = NET_ERROR;
						}
						else {
							// The sleep happens on the pool thread, which is why startJob starts
							// this task on THREAD_POOL_EXECUTOR.
							try {
								Thread.sleep(1000 * recomment_alert_time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							
							// 未安装时抛出 NameNotFoundException
							getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
							// Reached only when the package is found; onPostExecute has no case
							// for this value, so an installed app produces no broadcast.
							result = 6;
						}
					}
				} else {
					result = NET_ERROR;
				}
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				result = NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				result = NET_ERROR;
			}
			
			return result;
		}

		/**
		 * The two install cases broadcast ALERT_MESSAGE_ACTION carrying the package, version, icon
		 * URL and the localized title and description; the other cases only log.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Intent it = null;
			switch(result) {
			case NEED_INSTALL: 
			case NEED_UPDATE: 			
				it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				WallpapersBoxActivity.this.sendBroadcast(it);
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			}
		}
	
	}
	
	/**
	 * Broadcast action used by InitAppTask for the recommended-app alert.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.christmaswallpapers.alert";

	/**
	 * Expandable list of categories: groups are the tags and children are the categories under
	 * each tag, both read live from app.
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
			return app.categoryChild.get(groupPosition)
					.get(childPosition);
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

		/**
		 * Reuses convertView when given and sets the tag name as the group label.
		 */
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

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);
			}
			// A group of one child gets fully rounded corners. In longer groups the first child is
			// rounded on top, the last at the bottom, and those between not at all.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else {
				if (childPosition == 0) {
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				} else if (isLastChild) {
					convertView
							.setBackgroundResource(R.drawable.item_down_radius);
				} else {
					convertView.setBackgroundResource(R.drawable.item_no_radius);
				}
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			DalvonixCategory ac=app.categoryChild
					.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			// Favorites and history get built-in icons. Other categories show their cover, which
			// stays empty until LoadCategorysTask sets it.
			if("Favorites".equals(ac.getTitle())){
					child_icon.setImageResource(android.R.drawable.star_big_off);
			}else if("History".equals(ac.getTitle())){
					child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			}else{
			    child_icon.setImageBitmap(ac.getBitmap());
			}
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Horizontal tag strip, one item per tag; its positions match the list's group positions.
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
	 * Runs on the Timer thread. When the app's private files number 60 or more, it deletes every
	 * file whose name does not start with "cate_". Files with that prefix are kept in every
	 * status.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			// fileList names the files in this app's private storage directory.
			String[] cacheFiles = fileList();
			if(cacheFiles != null && cacheFiles.length > 0)
			{
				AWLog.i("curr cache file count :" + (cacheFiles.length));
				
				// 超过60个就清理非分类的缓存文件
				if (cacheFiles.length >= 60) {
					for (String fileName : cacheFiles) {
						if (fileName.startsWith("cate_"))// 跳过缓存分类数据文件
							continue;
						switch (app.getStatus()) {
						case DalvonixApp.STATUS_LATEST:
						case DalvonixApp.STATUS_SEARCH:
						case DalvonixApp.STATUS_CATEGORY:
							deleteFile(fileName);
							break;
						case DalvonixApp.STATUS_FAVORITE:
						case DalvonixApp.STATUS_HISTORY:
							deleteFile(fileName);
							break;
						}
					}
				}
			}
		}
	}
}
