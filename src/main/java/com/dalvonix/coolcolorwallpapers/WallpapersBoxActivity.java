/*
 * Shows wallpaper thumbnails four to a page and lets the user page through them by flinging
 * between two alternating containers, view1 and view2. LoadPageCountTask first sets pageCount,
 * from the server for statuses 1, 2 and 5 or from the local database for favorites (3) and history
 * (4). It then calls onChangeBegin, which fills the current page from cache or queues
 * LoadImageListThread and LoadImageThread on app.tpe. Those pool threads report back through two
 * main-thread handlers and share currPage, pageCount, app.getStatus() and the runThreads URL set.
 * A category drawer is filled by LoadCategorysTask, and InitAppTask reads remote settings at
 * startup and may broadcast a recommendation.
 */
package com.dalvonix.coolcolorwallpapers;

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
import com.dalvonix.coolcolorwallpapers.data.DalvonixCategory;
import com.dalvonix.coolcolorwallpapers.data.WallpaperBean;
import com.dalvonix.coolcolorwallpapers.util.AWLog;
import com.dalvonix.coolcolorwallpapers.util.DalvonixTools;
import com.dalvonix.coolcolorwallpapers.util.HttpUtils;
import com.dalvonix.coolcolorwallpapers.util.StringUtil;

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
 * Receives button clicks through View.OnClickListener, and taps and flings through
 * GestureDetector.OnGestureListener, because initMainView builds the detector with this activity
 * as its listener and routes both page containers' touches to it.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {
	/**
	 * Passed to app.setUrlType to choose the list order; the first load and the category pick use
	 * LATEST, and the three sort buttons switch between these values.
	 */
	private static final String RANDOM = "_RANDOM";
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	/**
	 * Intent action of the broadcast sent by InitAppTask.onPostExecute when the recommended app
	 * needs installing or updating.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.coolcolorwallpapers.alert";

	private ImageView showmenu;
	private LinearLayout menus;

	/**
	 * currPage is 1-based. pageCount is written by LoadPageCountTask on a background thread and
	 * read on the main thread and by the pool threads to range-check pages.
	 */
	public int currPage, pageCount;
	private TextView popularbutton, latestbutton, randombutton;
	private ImageButton searchbutton;
	/**
	 * The two page containers swap visibility on every fling, and onShowImage always writes into
	 * whichever one is VISIBLE at call time.
	 */
	public RelativeLayout view1, view2;
	/**
	 * Compared with currPage in the right_in and in_left listeners, so the menu bar fades in only
	 * when the incoming page is page 1.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	private TextView pageText;
	/**
	 * Labels "page N" for the page-picker dialog, rebuilt by LoadPageCountTask each time the count
	 * changes.
	 */
	private String[] pagenum;

	private DalvonixApp app;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private ExpandableListView catelist;
	private Gallery categallery;

	private RelativeLayout searchview;
	/**
	 * Read by changeAppStatus to decide whether a search may start and to hide the keyboard.
	 */
	public static EditText searchtext;

	public GestureDetector mGestureDetector;
	public Animation right_in, left_out, in_left, out_right, fade_in, fade_out;

	/**
	 * Keys "view1" and "view2" map to the four ImageViews of each container in slot order 0 to 3,
	 * the same order as processs.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * Set by onFling: true for a forward swipe, false for a backward one. willLoadMore uses it to
	 * prefetch the page in the direction of travel first.
	 */
	private boolean isNext;
	/**
	 * URLs being fetched at that moment by LoadImageListThread or LoadImageThread. A second
	 * request for a URL already listed returns at once, so the same URL is not downloaded twice at
	 * the same time. Vector is synchronized because several pool threads use it.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private ProgressBar loading;
	/**
	 * One spinner per slot, indexed like the ImageViews. onShowImage hides a spinner once a bitmap
	 * arrives.
	 */
	private ArrayList<ProgressBar> processs;
	private ViewFlipper viewFlipper;
	/**
	 * Dialog ids for showDialog, all built in onCreateDialog. Together with FLINISH_APP (3) and
	 * UPLOAD_DIALOG (7) each id is distinct.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Option menu ids. MENU_SEARCH is also passed to buttonCheck, where it matches no view id and
	 * falls to the default branch that unselects all three sort buttons.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	public static final int FLINISH_APP = ALERT_LOAD_DATA + 2;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Assigned in onCreateDialog the first time each dialog is shown. Until then each is null,
	 * which is why handler case 12 checks for null before dismissing.
	 */
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog, noSearchDataDialog, noFavoriteDialog,
			noHistoryDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// Must come before setContentView, because Android does not accept window features once
		// content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// initView must run first, because initAnimation's listeners and changeAppStatus use the
		// views it looks up, and initAdView needs the layout set by setContentView.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		// Starts the first load only after all views, animations and the gesture detector exist.
		changeAppStatus(1);
	}

	// status: 1 first load, 2 search, 3 favorites, 4 history, 5 category
	private void changeAppStatus(int status) {
		// An empty search returns before the status changes, so the page on screen and its mode
		// stay as they were.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is kept in app, so the handlers, the tasks, the pool threads and the timer
		// all read the same mode.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			// The first load always starts from the default URL in LATEST order. startJob adds the
			// network check, the cache timer, the category load and InitAppTask, which happen only
			// here.
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;

		case 2:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				// Hides the soft keyboard before the results load, so it does not cover the
				// thumbnails.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				buttonCheck(MENU_SEARCH);
				currPage = 1;
				// Every non-first mode restarts at page 1. LoadPageCountTask recomputes pageCount
				// and then calls onChangeBegin through its progress update.
				new LoadPageCountTask().execute(0);
			}
			break;

		case 3:
			buttonCheck(MENU_SEARCH);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		case 4:
			buttonCheck(MENU_SEARCH);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		// Category or sort change. The caller has already set the URL and the url type, so only
		// the page count and the first page are reloaded.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Called through handler message 13 just before LoadImageThread downloads a slot. It shows
	 * that slot's spinner and puts the placeholder background behind an empty image.
	 */
	private void showImageProcess(int i) {
		processs.get(i).setVisibility(View.VISIBLE);
		onShowImage(currPage, i, true, null);
	}

	/**
	 * Main-thread message codes: 13 shows a slot spinner, 6 and 7 show and hide the global loading
	 * bar, 11 handles an empty result, 12 closes that result's dialog, 15 prefetches a neighbour
	 * page if it is not cached yet, and 16 fetches a page list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 13:
				showImageProcess(msg.arg1);
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			case 11:
				for (int i = 0; i < 4; i++) {
					// Sets both currPage and pageCount to 1 before each call, so the
					// page==currPage test in onShowImage passes and all four slots of the visible
					// container are cleared.
					onShowImage(currPage = pageCount = 1, i, false, null);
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
				// Message 12 runs two seconds later and dismisses whichever no-data dialog was
				// just shown.
				Message msg2 = handler.obtainMessage();
				msg2.what = 12;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			// After the delay, a search keeps the search box in focus; every other mode dismisses
			// its dialog and advances the ViewFlipper to its next child.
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
			case 15: // 加载list
				// Message 15 comes from willLoadMore after a delay. By then the user may have
				// moved, so only pages within one of currPage are fetched, and never a page
				// already in the cache.
				if (msg.arg1 > 0 && msg.arg1 <= pageCount) {// 判断页码是否超出范围
					if (Math.abs(msg.arg1 - currPage) <= 1) {
						if (app.getCacheData(msg.arg1) == null) {
							app.tpe.execute(new LoadImageListThread(msg.arg1));
						}
					}
				}
				break;
			case 16: // 加载list
				if (msg.arg1 > 0 && msg.arg1 <= pageCount) {// 判断页码是否超出范围
					// Message 16 comes from readCacheForServer after a cache miss and skips the
					// cache check. A duplicate request is stopped by LoadImageListThread through
					// runThreads.
					if (Math.abs(msg.arg1 - currPage) <= 1) {
						AWLog.i("Load list:" + msg.arg1);
						app.tpe.execute(new LoadImageListThread(msg.arg1));
					}
				}
				break;
			}
		}
	};

	/**
	 * Runs CacheFileMonitorTimer on its own thread. startJob schedules it and onDestroy cancels
	 * it.
	 */
	Timer timer = new Timer();

	/**
	 * Every 60 seconds it lists the app's private files. At 60 or more it deletes each file whose
	 * name does not start with "cate_", whenever the status is 1 to 5. For example, 59 files
	 * deletes nothing, and 60 files with 10 "cate_" names deletes 50.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String array[] = fileList();
			if (array != null && array.length > 0) {
				AWLog.i("curr cache file count :" + array.length);
				if (array.length >= 60) {
					for (String s : array) {
						if (!s.startsWith("cate_")) {
							switch (app.getStatus()) {
							case 1:
							case 2:
							case 5:
								deleteFile(s);
								break;
							case 3:
							case 4:
								deleteFile(s);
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

	/**
	 * Makes finish() do the real finish when true; while false, finish() only shows the exit
	 * confirmation dialog.
	 */
	private boolean isflinish = false;

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo() returns null when no network is connected. Then nothing loads and
		// the only way on is the dialog button, which closes the activity.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Set before finish() so the override skips the confirmation
									// dialog and really finishes.
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			TimerTask task = new CacheFileMonitorTimer();
			// The first cache check runs 60 seconds after start and then every 60 seconds.
			timer.schedule(task, 60000L, 60000L);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, execute() runs AsyncTasks one at a time on a single thread.
			// InitAppTask may sleep for many seconds, so it runs on the thread pool and later
			// LoadPageCountTask runs are not queued behind it.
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
		// Cancelling stops the Timer thread, so the cache monitor does not keep running after the
		// activity is gone.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Queues two message-15 prefetches, for page+1 and page-1. The page in the direction of travel
	 * gets the 2000 ms delay and the other gets 3000 ms. For example, a forward swipe to page 4
	 * asks for page 5 after 2 s and page 3 after 3 s. Page 0 or pageCount+1 is dropped by the
	 * handler's range check.
	 */
	private void willLoadMore(int page) {
		int t1, t2;
		if (isNext) {
			t1 = 2000;
			t2 = 3000;
		} else {
			t1 = 3000;
			t2 = 2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = page + 1;
		handler.sendMessageDelayed(msg, t1);
		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = page - 1;
		handler.sendMessageDelayed(msg, t2);
	}

	/**
	 * Called after every change to currPage. It fills the visible container from the server cache
	 * or the local list, updates the label, for example "3/12", and schedules the neighbour
	 * prefetch. A status outside 1 to 5 updates only the label and the prefetch.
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
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);

	}

	private void readCacheForLocal(int page) {
		// app.createCurrPageData gives the URLs for this page of the local favorites or history
		// list. Slots past the end of that list are cleared.
		List<String> tempurls = app.createCurrPageData(page);
		Bitmap bitmap = null;
		// Local pages need no list fetch, so the global loading bar is hidden at once.
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < tempurls.size()) {
				// Each stored URL is rewritten with StringUtil.reDoUrl(..., "s240") before the
				// cache lookup. LoadImageThread builds the same form, so both look up the same
				// cached file.
				bitmap = DalvonixTools.readImage(this, StringUtil.reDoUrl(tempurls.get(i), "s240"), false);
				onShowImage(page, i, true, bitmap);
				// On a cache miss, imageHandler message 2 queues a LoadImageThread for this slot
				// after 500 ms, and the placeholder background stays until then.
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
		// getCacheData returns null until LoadImageListThread has stored this page's list.
		ArrayList<WallpaperBean> tempurls = app.getCacheData(page);
		if (tempurls == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			// After a miss all four slots are cleared, and message 16 starts the list fetch after
			// 500 ms. LoadImageListThread then posts the thumbnails it finds.
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			Bitmap bitmap = null;
			for (int i = 0; i < 4; i++) {
				if (i < tempurls.size()) {
					bitmap = DalvonixTools.readImage(this, tempurls.get(i).thumbnail,
							false);
					// The placeholder background shows only when the thumbnail is not cached yet.
					// A cached thumbnail is shown with no background.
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
	 * Result from a page the user has left is dropped, and its bitmap is recycled because nothing
	 * will draw it. Otherwise slot i of the visible container gets the bitmap, with the
	 * placeholder background when backcolor is true and none when false. A null bitmap leaves the
	 * slot spinner as it was.
	 */
	private void onShowImage(int page, int i, boolean backcolor, Bitmap bitmap) {
		if (page != currPage) {
			if(bitmap!=null){
				bitmap.recycle();
			}
		} else {
			ArrayList<ImageView> imgs = null;
			// onFling swaps visibility before it calls onChangeBegin, so this choice picks the
			// incoming container and not the one sliding out.
			if (view1.getVisibility() == View.VISIBLE) {
				imgs = imageViewMap.get("view1");
			} else {
				imgs = imageViewMap.get("view2");
			}
			if (imgs != null) {
				ImageView img = imgs.get(i);
				img.setImageBitmap(bitmap);
				if (backcolor) {
					img.setBackgroundResource(R.drawable.imageback);
				} else {
					img.setBackgroundDrawable(null);
				}
			}

			if (bitmap != null && page == currPage) {
				processs.get(i).setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Adds six items. Their ids are the MENU_ constants that onOptionsItemSelected switches
		// on.
		menu.add(Menu.NONE, MENU_INFO, Menu.NONE, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(Menu.NONE, MENU_APP, Menu.NONE, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		menu.add(Menu.NONE, MENU_UPLOAD, Menu.NONE, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');
		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE,
				getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for handled items. MENU_UPLOAD and unknown ids take the value that
		// super.onOptionsItemSelected returns.
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:" + "ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// If no installed app handles the market URI, startActivity throws
			// ActivityNotFoundException. It is only logged, so the menu tap does nothing.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_SEARCH:
			// The search bar takes the place of the page label and both menu controls. The
			// right_in and in_left listeners hide it again when the next page animation starts.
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
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			break;

		case MENU_SHARE:
			// The share title is filled by InitAppTask. Before that finishes, or if it fails, the
			// share item does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// falls through to the default handling
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Loads the four slide animations and two fades, and wires the fades so that when each ends,
	 * either the menu bar is showing or the compact pair of showmenu and pageText is.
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
				// At fade-in start the compact controls are hidden, so they do not show at the
				// same time as the menu bar fading in.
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
				// When fade-out ends, the menu bar is removed and the compact controls come back.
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

				// Only the incoming page's animation drives the menu: it fades the bar in when the
				// new page is page 1, fades it out when it is showing, or else restores the
				// compact controls if showmenu was hidden, for example by the search bar.
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == WILL_LOAD_PAGE_COUNT) {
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
				// The backward slide uses the same fade rules as right_in but has no branch that
				// restores the compact controls.
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == WILL_LOAD_PAGE_COUNT) {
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
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each sort button highlights itself, sets the url type and reloads the current URL
			// from page 1 as status 5.
			buttonCheck(v.getId());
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
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Dialog items are 0-based, so picking the label "page 3"
									// (which = 2) sets currPage to 3. The containers are not
									// swapped, so the new page fills the visible container with no
									// slide animation.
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
	 * Returning true on the down event makes the touch listener consume it, so the detector gets
	 * the rest of the gesture and can report taps and flings.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * DalvonixTools.get4Position maps the tap to one of the four slots. A tap on an empty slot, or
	 * on a page whose list is not cached yet, opens nothing. It returns false in every case, after
	 * starting PhotoActivity when a wallpaper was hit.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// Server lists are cached in DalvonixApp.cache under app.currURL(currPage), the same
			// key that LoadImageListThread stores them under.
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> tempurls = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (tempurls == null || tempurls.size() <= 0) {
					return false;
				} else {
					position = DalvonixTools.get4Position(e.getX(), e
							.getY());
					if (position >= tempurls.size()) {
						return false;
					}
				}
			} else {
				return false;
			}
			break;

		case 3:
		case 4:
			// For favorites and history the tap is checked against the local list for this page,
			// without the list-not-cached check used for server pages.
			List<String> tempurls = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= tempurls.size()) {
				return false;
			}
			break;

		}

		// position stays -1 when the status is outside 1 to 5, so nothing opens. PhotoActivity
		// gets the slot index together with the page position.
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
		// Swipes with more than 250 px of vertical travel are ignored, so vertical drags do not
		// turn the page.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		// A forward swipe must travel more than 100 px to the left at more than 200 px/s. For
		// example, moving from x=400 to x=250 at 600 px/s travels 150 px and turns the page.
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			// On the last page only a toast is shown, and currPage stays the same.
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
				return false;
			}
			currPage++;
			// Visibility is swapped and onChangeBegin is called before the animations start, so
			// the images go into the incoming container while the outgoing one slides away.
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
			// On page 1 only a toast is shown, and currPage stays the same.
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

	public void tolMessage(String value) {
		Toast.makeText(this, value, Toast.LENGTH_SHORT).show();
	}

	private void initMainView() {
		// The slot ids are listed in the same 0 to 3 order as the spinners and as the index that
		// DalvonixTools.get4Position returns.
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

		// Both containers send every touch to the same detector, so gestures behave the same
		// whichever container is showing.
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
		int[] processid = { R.id.process0, R.id.process1, R.id.process2,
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
		// After a category tap the ViewFlipper advances. The built-in "Favorites" and "History"
		// entries switch to the local modes 3 and 4. Any other entry loads its source URL with
		// LATEST order and the latest button highlighted.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// categoryChild is indexed by group, then child, in the order LoadCategorysTask
				// built it.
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
		// Gallery item i and list group i both come from categoryTag, so selecting a gallery item
		// scrolls the list to the group at the same index.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Highlights one of the three segmented sort buttons, with white text, and unselects the
	 * others. Any other id, such as MENU_SEARCH, unselects all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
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

	@Override
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else
			showDialog(FLINISH_APP);
	}

	public void initAdView() {
		// The ad configuration expires after 1000*60*5 = 300000 ms, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts 320 x 52 dp to pixels and adds 0.5 to round to nearest. For example, at density
		// 1.5 the ad is 480 x 78 px.
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		// The ad is anchored to the bottom centre of the wallpaperbox root layout.
		RelativeLayout superView = (RelativeLayout) findViewById(R.id.wallpaperbox);
		superView.addView(adWhirlLayout, adWhirlLayoutParams);
		superView.invalidate();
	}

	/**
	 * 创建对话框
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Android keeps each dialog built here and reuses it on later showDialog calls with the
		// same id, so each field is assigned once. An unknown id returns null.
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
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Setting isflinish before calling finish() lets the override
									// close the database and really finish, instead of showing
									// this dialog again.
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
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it = new Intent(WallpapersBoxActivity.this,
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
			break;
		}
		return dialog;
	}

	/**
	 * Reads remote settings and stores the recommended-app and share texts in app. It returns a
	 * status code that onPostExecute turns into a log line or a broadcast.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int NO_ALERT = 5;
		static final int NET_ERROR = 4;
		static final int NEED_INSTALL = 3;
		static final int NEED_UPDATE = 2;
		static final int ALREADY_INSTALL = 1;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The response of this first request is not read. Only the second request is parsed as
			// JSON.
			HttpUtils.requestXML("http://status.example/status.php");
			String xml = HttpUtils
					.requestXML("http://settings.example/setting");
			String language = Locale.getDefault().getLanguage();
			int status = 0;
			try {
				// A null or empty response returns NET_ERROR before any field of app is set.
				if (xml != null && xml.length() > 0) {
					JSONObject jsonObject = new JSONObject(xml);
					app.setRecommend_app(jsonObject.getString("recommend_app"));
					app.setRecommend_app_version(jsonObject
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(jsonObject
							.getString("recommend_app_icon"));
					JSONObject recommend_app_title = jsonObject
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_description = jsonObject
							.getJSONObject("recommend_app_description");
					// The "cn" text is chosen when the device language is "zh", and "en" for every
					// other language.
					if (language.equals("zh")) {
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
					app.setShare_app(jsonObject.getString("share_app"));
					JSONObject share_app_description = jsonObject.getJSONObject("share_app_description");
					JSONObject share_app_title = jsonObject.getJSONObject("share_app_title");
					if (language.equals("zh")) {
						app.setShare_app_description(share_app_description.getString("cn"));
						app.setShare_app_title(share_app_title.getString("cn"));
					} else {
						app.setShare_app_description(share_app_description.getString("en"));
						app.setShare_app_title(share_app_title.getString("en"));
					}
					
					JSONObject share_picture_title = jsonObject.getJSONObject("share_picture_title");
					JSONObject share_picture_description = jsonObject.getJSONObject("share_picture_description");
					if (language.equals("zh")) {
						app.setShare_picture_description(share_picture_description.getString("cn"));
						app.setShare_picture_title(share_picture_title.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_description.getString("en"));
						app.setShare_picture_title(share_picture_title.getString("en"));
					}
					
					// A value of 0 means no alert. Otherwise the icon is cached first, and the
					// task waits that many seconds; for example, 30 sleeps 30000 ms.
					long u_time = jsonObject.getLong("recomment_alert_time");
					if (u_time != 0) {
						Bitmap b = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this,
								app.getRecommend_app_icon(), false, true);
						if (b == null)
							return NET_ERROR;
						try {
							Thread.sleep(1000L * u_time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// getPackageInfo throws NameNotFoundException when the recommended package
						// is not installed, which becomes NEED_INSTALL. An installed package
						// leaves status 6, which no case in onPostExecute matches.
						getPackageManager().getPackageInfo(
								app.getRecommend_app(), 0);
						// recommended app is installed; no alert
						status = 6;
					} else
						status = NO_ALERT;
				} else {
					return NET_ERROR;
				}
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				status = NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				status = NET_ERROR;
			}
			return status;
		}

		protected void onPostExecute(Integer result) {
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
			// The broadcast carries the recommended app's package, version, icon, title and
			// description under fixed extra names.
			case NEED_INSTALL:
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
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

	/**
	 * Loads the category drawer. DataCenter.getCategoryList returns "tags", the ordered group
	 * names, and "data", which maps each tag to its categories. The list is published before any
	 * cover downloads, then each cover that arrives triggers a refresh.
	 */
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
				// Built in tag order, so categoryChild index i belongs to categoryTag index i,
				// which both adapters rely on.
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					String url;
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// The built-in entries use system icons in getChildView, so no cover is
						// downloaded for them.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						} else {
							url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheImage(
									WallpapersBoxActivity.this, url, true,true);
							if (bitmap != null) {
								ac.setBitmap(bitmap);
								// One refresh per cover that downloads. A failed cover leaves that
								// icon empty.
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				}
			}
			return true;
		}

		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter();
				// The gallery is shown only when there are more than two groups. For example, two
				// tags hide it, and three show it.
				if (app.categoryTag.size()>2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}

				// Every group starts expanded.
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		};
	}

	/**
	 * Groups are the category tags and children are the categories, read live from app.categoryTag
	 * and app.categoryChild. Ids are positions, so hasStableIds returns false.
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
			// The background follows the child's place: a lone child is fully rounded, the first
			// is rounded on top, the last on the bottom, and the others are square. For example,
			// three children get up, none and down.
			if(app.categoryChild.get(groupPosition).size()==1){
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			}else if(childPosition==0){
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			}else if(isLastChild){
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			}else{
				convertView.setBackgroundResource(R.drawable.item_no_radius);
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
				// The cover is null until LoadCategorysTask sets it. Setting it every time also
				// clears an image left on a reused row.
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
	 * One item per category tag, at the same indices as the expandable list groups.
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
	 * Sets pageCount for the current mode, builds the page labels, and either shows the first page
	 * through onChangeBegin or sends the no-data message 11.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * The progress code published below, matched by case 0 in onProgressUpdate.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// The progress dialog is skipped for favorites and history, which read only the local
			// database.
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
			String url;
			switch (app.getStatus()) {
			case 1:
			case 2:				
			case 5:
				// Page 0 gives the base URL used as the pageCache key. Only positive counts are
				// cached, so a failed count is asked again next time.
				url = app.currURL(0);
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
					// Rounds up to whole pages of four. For example, 9 photos give (9-1)/4+1 = 3
					// pages, and 4 photos give 1.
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
				// onChangeBegin touches views, so it is reached through publishProgress on the
				// main thread rather than called here.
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
				// The load dialog is dismissed only if onCreateDialog has built it and it is still
				// showing.
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;
			}
		}

	}

	/**
	 * Runs on app.tpe to fetch one page's wallpaper list into DalvonixApp.cache. Only the page
	 * that is still current also gets its thumbnails displayed or queued.
	 */
	class LoadImageListThread implements Runnable {

		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		public void run() {
			// Skips pages more than one away from currPage, since the user may have moved on while
			// the task waited in the pool.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);
				// The check and the add are separate steps. A request for a URL already listed
				// returns without fetching or changing the loading bar.
				if (runThreads.contains(url)) {
					return;
				} else {
					runThreads.add(url);
				}
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);
				}
				runThreads.remove(url);
				if (result != null && result.size() > 0) {
					// abs < 1 means the page must still be current. A neighbour page is only
					// cached here and is shown later by readCacheForServer when the user arrives.
					if (Math.abs(page - currPage) < 1) {
						handler.sendEmptyMessage(7);
						for (int i = 0; i < result.size(); i++) {
							WallpaperBean bean = result.get(i);
							Bitmap bitmap = DalvonixTools.readImage(
									WallpapersBoxActivity.this, bean.thumbnail, false);
							// A cache miss queues a download for that slot. A hit is posted to
							// imageHandler as message 5 for display.
							if (bitmap == null) {
								app.tpe
										.execute(new LoadImageThread(page, i));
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
					handler.sendEmptyMessage(7);
				}
			}
		}
	}

	/**
	 * Downloads one thumbnail for a page slot on app.tpe and posts it as imageHandler message 5
	 * when that page is still current.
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
				// For the current page, message 13 shows the slot spinner before the download
				// starts.
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}
				// Stays empty when the status is outside 1 to 5 or the slot is past the end of the
				// list, and the isNull check then ends the task.
				String url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> bean = app.getCacheData(page);
					if (bean != null && position < bean.size())
						url = bean.get(position).thumbnail;
					break;
				case 3:
				case 4:
					List<String> urls = app
							.createCurrPageData(page);
					if (position < urls.size()) {
						// Uses the same "s240" rewrite as readCacheForLocal, so the downloaded
						// file matches that cache lookup.
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					}
					break;
				}
				if (StringUtil.isNull(url))
					return;
				if (runThreads.contains(url)) {
					return;
				} else {
					runThreads.add(url);
				}

				// The bitmap is checked against currPage only after the download, so a result for
				// a page the user has left is recycled rather than shown.
				Bitmap bitmap = DalvonixTools.cacheImage(
						WallpapersBoxActivity.this, url, false, false);
				runThreads.remove(url);
				if (bitmap != null) {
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
		}
	}

	/**
	 * Main-thread handler for single slots. Message 2 retries a missing thumbnail within range,
	 * and message 5 displays a loaded bitmap.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// Message 2 comes from the read-cache methods after 500 ms. It queues a download
				// only for a valid page still within one of currPage.
				if (msg.arg1 > 0 && msg.arg1 <= pageCount) {// 判断页码是否超出范围
					if (Math.abs(msg.arg1 - currPage) <= 1) {
						app
								.tpe.execute(new LoadImageThread(msg.arg1,
								msg.arg2));
					}
				}
				break;
			case 5:
				Bitmap bt = (Bitmap) msg.obj;
				// A non-null bitmap is shown with no placeholder background; a null one keeps the
				// placeholder.
				onShowImage(msg.arg1, msg.arg2, bt != null ? false : true, bt);
				break;
			}
			super.handleMessage(msg);
		}
	};

}
