/*
 * Shows a paged grid of wallpaper thumbnails, four per page, drawn into two page layouts that take
 * turns as the fling animations move between pages. The status kept in the app object picks the
 * source: statuses 1, 2 and 5 use lists fetched from the server and cached per URL, while 3 and 4
 * use the local list from the database. LoadPageCountTask sets pageCount and then calls
 * onChangeBegin, which draws currPage from its cache or queues loads through handler messages.
 * LoadImageListThread and LoadImageThread run on the app's tpe pool and post results back to
 * handler and imageHandler, and both drop work for pages more than one away from currPage.
 * LoadCategorysTask fills the app's category fields, which both adapters read, and a Timer prunes
 * cached files.
 */
package com.dalvonix.mileycyruswallpapers;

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
import com.dalvonix.mileycyruswallpapers.data.DalvonixCategory;
import com.dalvonix.mileycyruswallpapers.data.WallpaperBean;
import com.dalvonix.mileycyruswallpapers.util.AWLog;
import com.dalvonix.mileycyruswallpapers.util.DalvonixTools;
import com.dalvonix.mileycyruswallpapers.util.HttpUtils;
import com.dalvonix.mileycyruswallpapers.util.StringUtil;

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
	 * Dialog id for the upload notice; it differs from the ids 1 to 6 below, so onCreateDialog can
	 * tell all of them apart.
	 */
	private static final int UPLOAD_DIALOG = 7;
	private DalvonixApp app;
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	/**
	 * Sort keys given to app.setUrlType by the latest, popular and random buttons; LATEST is also
	 * the default for status 1 and for a picked category.
	 */
	private static final String RANDOM = "_RANDOM";
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog; handler case 11 picks among
	 * the NO_* ones by status.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int NO_SEARCH_DATA = 4;
	public static final int FLINISH_APP = 3;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Number of pages for the current source, 0 when it is empty. It is written on the
	 * LoadPageCountTask background thread and read on the UI thread and by pool threads.
	 */
	public int pageCount;
	/**
	 * One-based index of the page on screen. Every loader compares its target page with this value
	 * to decide whether its result is still wanted.
	 */
	public int currPage;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private ViewFlipper viewFlipper;
	public AlertDialog nodataDialog;
	public static EditText searchtext;
	private ProgressBar loading;
	private ImageView showmenu;
	private TextView pageText;
	/**
	 * One spinner per thumbnail slot; index i sits over slot i of each page layout.
	 */
	private ArrayList<ProgressBar> processs;
	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	public Animation fade_in;
	public Animation fade_out;
	public ProgressDialog loadDataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	private LinearLayout menus;
	private RelativeLayout searchview;
	private ExpandableListView catelist;
	private MyGalleryAdapter galleryAdapter;
	private MyAdapter myAdapter;
	private Gallery categallery;
	/**
	 * Labels for the page picker dialog, one per page, built in LoadPageCountTask.
	 */
	private String[] pagenum;
	/**
	 * Maps "view1" and "view2" to the four slot ImageViews of each layout; onShowImage picks the
	 * list of whichever layout is VISIBLE.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * The two page layouts; the one marked VISIBLE always shows currPage, and onFling swaps them.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;
	public GestureDetector mGestureDetector;
	/**
	 * URLs that pool threads are fetching right now, so the same list or image is not requested
	 * twice at once; each Vector call is synchronized on its own.
	 */
	private Vector<String> runThreads = new Vector<String>();

	/**
	 * Runs on the UI thread. Codes: 6 and 7 show and hide the loading spinner, 11 handles an empty
	 * source, 12 closes its dialog, 13 shows a slot spinner, 15 prefetches a neighbouring page,
	 * and 16 loads the list for a page whose cache was empty.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			case 11:
				for (int i = 0; i < 4; i++) {
					// currPage must be 1 before onShowImage runs, because onShowImage draws only
					// for currPage; this clears all four slots of the visible layout.
					currPage = 1;
					pageCount = 1;
					onShowImage(1, i, false, null);
				}

				// Picks the empty message that matches the source: the default list and categories
				// share NO_DATA.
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

				// The dialog closes itself after 2000 ms through message 12.
				Message mMsg = handler.obtainMessage();
				mMsg.what = 12;
				handler.sendMessageDelayed(mMsg, 2000L);
				break;
			case 12:
				// The NO_* dialog fields are set only once onCreateDialog has built them, so each
				// is null-checked. For search the focus goes back to the search box; the other
				// cases flip the ViewFlipper.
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

			case 13:
				showImageProcess(msg.arg1);
				break;
			case 15:
				// Prefetch guard: the page must be in 1..pageCount, at most one page from
				// currPage, and not cached yet. With currPage 3 and pageCount 3, target 4 is
				// dropped and target 2 is loaded only on a cache miss.
				int target = msg.arg1;

				if (target > 0 && target <= pageCount && Math.abs(target - currPage) <= 1 && app.getCacheData(target) == null) {
					app.tpe.execute(new LoadImageListThread(target));
				}
				break;
			case 16:
				int listpage = msg.arg1;
				// No cache check here, since readCacheForServer sends this message only after a
				// cache miss.
				if (listpage > 0 && listpage <= pageCount && Math.abs(listpage - currPage) <= 1) {
					AWLog.i("Load list:" + listpage);
					app.tpe.execute(new LoadImageListThread(listpage));
				}
				break;
			}
		}
	};

	/**
	 * Runs CacheFileMonitorTimer; it is started in startJob and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
		// The platform requires window features to be requested before setContentView adds
		// content.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.wallpaperbox);
		// Views must be looked up before anything uses them: initAdView adds to the wallpaperbox
		// layout, and changeAppStatus ends up in onShowImage, which needs the maps set up by
		// initMainView.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);

	}

	// Status: 1 default list, 2 search, 3 favorites, 4 history, 5 category or sort order
	private void changeAppStatus(int status) {
		// An empty search is rejected before the status changes, so the previous source stays on
		// screen.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}

		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		// Only the default list goes through startJob, which also checks the network and starts
		// the timer, the category load and the init task.
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// An id other than the three sort button ids reaches buttonCheck's default branch,
			// which shows all three as unselected.
			buttonCheck(3);
			currPage = 1;
			// Recomputes pageCount for the new source, then draws page 1 through onProgressUpdate.
			new LoadPageCountTask().execute(0);

			break;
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
		// Callers set the sort key, and for categories also the URL, before asking for status 5.
		case 5:

			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}

	}

	/**
	 * Handles message 13: shows the slot's spinner and clears the slot to its placeholder
	 * background while LoadImageThread downloads it.
	 */
	private void showImageProcess(int id) {
		processs.get(id).setVisibility(View.VISIBLE);
		onShowImage(currPage, id, true, null);
	}

	private void startJob() {
		// With no active network the activity offers only a dialog whose button closes it.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(R.string.net_err_title).setMessage(R.string.net_err).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Setting isflinish first lets finish() close at once instead of asking for
					// confirmation.
					isflinish = true;
					finish();
				}
			}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First cleanup after 60 s, then every 60 s on the Timer's own thread.
			timer.schedule(task, 60000L, 60000L);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// Since Honeycomb, execute runs AsyncTasks one after another; InitAppTask may sleep
			// for seconds, so it goes to the thread pool to avoid holding up the two tasks above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}

	}

	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Queues prefetch of both neighbours, sooner in the direction of travel. Moving forward from
	 * page 5, page 6 is asked for after 2000 ms and page 4 after 3000 ms; moving back, the delays
	 * swap. Pages 0 or pageCount + 1 are dropped by handler case 15.
	 */
	private void willLoadMore(int page) {
		int time1, time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		Message mileMsg = handler.obtainMessage();
		mileMsg.what = 15;
		mileMsg.arg1 = page + 1;
		handler.sendMessageDelayed(mileMsg, time1);

		Message mileMsg2 = handler.obtainMessage();
		mileMsg2.what = 15;
		mileMsg2.arg1 = page - 1;
		handler.sendMessageDelayed(mileMsg2, time2);

	}

	/**
	 * Called each time currPage changes: draws the page from its source, updates the label such as
	 * "3/10", and schedules neighbour prefetch.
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
	 * Draws a page of local favorites or history: app.createCurrPageData gives up to four paths
	 * for the page, and each thumbnail is read from disk after StringUtil.reDoUrl rewrites the
	 * path with "s240".
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int j = 0; j < 4; j++) {
			if (j < data.size()) {
				Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, StringUtil.reDoUrl(data.get(j), "s240"), false);
				onShowImage(page, j, true, bitmap);
				// A thumbnail not found on disk keeps the placeholder and asks imageHandler, after
				// 500 ms, to download it.
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = page;
					msg.arg2 = j;
					imageHandler.sendMessageDelayed(msg, 500L);
				}
			} else {
				// Slots past the end of a short last page are cleared without a placeholder.
				onShowImage(page, j, false, null);
			}
		}
	}

	/**
	 * Draws a server page from the list cached for its URL, or clears the slots and asks for the
	 * list.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			// The 500 ms delay means that, if the user flings on meanwhile, handler case 16 finds
			// the page more than one away and drops it.
			handler.sendMessageDelayed(msg, 500L);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);

			for (int j = 0; j < 4; j++) {
				if (j < beans.size()) {
					Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, beans.get(j).thumbnail, false);
					// A missing bitmap leaves the placeholder background (discolor true) until the
					// download arrives.
					onShowImage(page, j, bitmap == null, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = page;
						msg.arg2 = j;
						imageHandler.sendMessageDelayed(msg, 500L);
					}
				} else {
					onShowImage(page, j, false, null);
				}
			}
		}
	}

	/**
	 * Runs on the UI thread. Code 2 starts a thumbnail download for page arg1, slot arg2, if that
	 * page is still within one of currPage; code 5 draws the bitmap in obj into that slot.
	 */
	Handler imageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int loaderPage = msg.arg1;

				if (loaderPage > 0 && loaderPage <= pageCount && Math.abs(loaderPage - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(loaderPage, msg.arg2));
				} else {
					return;
				}
				break;
			case 5:

				int target = msg.arg1;
				Bitmap bitmap = (Bitmap) msg.obj;
				// onShowImage recycles the bitmap when the user has already moved to another page.
				onShowImage(target, msg.arg2, bitmap != null ? false : true, bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The single place that writes thumbnail slots. A result for any page other than currPage is
	 * dropped and its bitmap recycled at once. discolor true shows the placeholder background and
	 * false removes it; the slot spinner is hidden only when a real bitmap arrives.
	 */
	private void onShowImage(int page, int id, boolean discolor, Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null)
				bitmap.recycle();
			return;
		}
		ArrayList<ImageView> imageviews = null;
		if (view1.getVisibility() == View.VISIBLE) {
			imageviews = imageViewMap.get("view1");
		} else {
			imageviews = imageViewMap.get("view2");
		}

		if (imageviews != null) {
			ImageView imageview = imageviews.get(id);
			imageview.setImageBitmap(bitmap);
			if (discolor) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}

		if (bitmap != null && page == currPage) {
			processs.get(id).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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

		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			// Opens a store search; with no app able to handle the market scheme, the error is
			// logged and the menu does nothing.
			Uri uri = Uri.parse("market://search?q=pub:ExampleStudio");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_SEARCH:
			// Shows the search bar and hides the page label, the menu button and the sort bar,
			// which the page animations restore.
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE) {
				pageText.setVisibility(View.GONE);
			}
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (menus.getVisibility() == View.VISIBLE)
				menus.setVisibility(View.GONE);
			return true;
		case MENU_PREFERENCES:
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share title comes from InitAppTask; until it has loaded, this item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the page and menu animations and hooks them together: fade_in reveals the sort bar and
	 * hides the menu button and page label, while fade_out does the reverse when it ends. The two
	 * page-in animations toggle the sort bar as a page slides in and close the search bar.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fade_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				// Hiding the button and label at the start, and showing the bar only at the end,
				// keeps both from being visible during the fade.
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}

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

		right_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				// The sort bar fades in only when arriving on page 1; if it is showing, it fades
				// out; otherwise the menu button and page label are brought back.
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

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}

		});

		in_left.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {

			}

		});
	}

	/**
	 * Taps on the menu views. Each sort button sets its key and switches to status 5, which
	 * reloads the page count. The page label opens a picker of the pagenum labels, and tags and
	 * menubutton flip the ViewFlipper to its other child.
	 */
	public void onClick(View v) {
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// Picker rows are zero-based, so row 2, labelled with page 3, sets currPage to
					// 3.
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
	 * Returning true on down lets the GestureDetector keep receiving the gesture, so taps and
	 * flings reach this class.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Maps a tap to a slot with DalvonixTools.get4Position and opens PhotoActivity for it, only if
	 * the current page has an item in that slot. Server pages need their list in the cache; local
	 * pages use createCurrPageData. id stays -1, so nothing opens, for any other status.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int id = -1;

		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage)))
				return false;
			ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(app.currURL(currPage));
			if (beans == null || beans.size() <= 0)
				return false;
			id = DalvonixTools.get4Position(e.getX(), e.getY());
			// Avoid app crash...
			if (id >= beans.size()) {
				return false;
			}
			break;
		case 3:
		case 4:
			List<String> data = app.createCurrPageData(currPage);
			id = DalvonixTools.get4Position(e.getX(), e.getY());
			// Avoid app crash...
			if (id >= data.size()) {
				return false;
			}
			break;
		}
		if (id >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", id);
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

	/**
	 * Turns horizontal flings into page changes: drift over 250 px vertically is ignored, and a
	 * move of more than 100 px at more than 200 px/s counts. A drag from x 400 to x 250 is 150 px
	 * leftward, so the next page is shown. The layouts are swapped before onChangeBegin so that it
	 * draws into the incoming one, and isNext is set first so willLoadMore picks its prefetch
	 * order.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250.0F)
			return false;
		if (e1.getX() - e2.getX() > 100.0F && Math.abs(velocityX) > 200.0F) {
			// The last and first pages show a toast and stay put.
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
				return false;
			}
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
		} else if (e2.getX() - e1.getX() > 100.0F && Math.abs(velocityX) > 200.0F) {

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

	public void tolMessage(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Collects the four slot views of each layout in slot order, so index i is the same slot in
	 * both, and routes touches on both layouts to one shared GestureDetector.
	 */
	private void initMainView() {
		// ********************view1************************************
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) this.findViewById(imgs1[i]));
		}
		// ********************view2************************************
		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView) this.findViewById(imgs2[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);

		view1 = ((RelativeLayout) this.findViewById(R.id.view1));
		view2 = ((RelativeLayout) this.findViewById(R.id.view2));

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

		view1.setLongClickable(true);
		view2.setLongClickable(true);

	}

	/**
	 * Finds the controls and wires their listeners. Choosing a category flips back to the grid;
	 * the "Favorites" and "History" entries switch to the local statuses, and any other entry
	 * loads its source URL sorted by latest.
	 */
	private void initView() {
		menus = (LinearLayout) this.findViewById(R.id.menus);
		this.findViewById(R.id.tags).setOnClickListener(this);
		this.findViewById(R.id.menubutton).setOnClickListener(this);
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
		int[] processid = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) this.findViewById(processid[i]));
		}
		showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText = (TextView) this.findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		searchtext = (EditText) this.findViewById(R.id.searchtext);
		searchview = (RelativeLayout) this.findViewById(R.id.searchview);

		// category
		catelist = (ExpandableListView) this.findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
				// Entries are told apart by title; LoadCategorysTask skips cover downloads for
				// these two titles, and MyAdapter gives them system icons.
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(3);
				} else if("History".equals(ac.getTitle())){
					changeAppStatus(4);
				}else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(5);
				}
				return false;
			}
		});

		categallery = (Gallery) this.findViewById(R.id.categallery);
		// Selecting a tag in the gallery moves the category list to the group at the same
		// position.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Highlights one of the three sort buttons and dims the others; any other id dims all three.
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

		}
	}

	/**
	 * Set only by the OK button of the exit dialog or the no-network dialog; until then finish()
	 * asks for confirmation.
	 */
	private boolean isflinish = false;
	/**
	 * Direction of the last page change, read by willLoadMore to order its prefetches.
	 */
	private boolean isNext;

	/**
	 * Every finish, including the default Back key handling, first shows the confirmation dialog;
	 * the database helper is closed only on the real exit.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else
			showDialog(FLINISH_APP);

	}

	/**
	 * Adds the AdWhirl banner at the bottom centre, with its config kept for 300000 ms (five
	 * minutes). 320 by 52 dp become pixels with rounding: at density 1.5, 320 * 1.5 + 0.5
	 * truncates to 480 and 52 * 1.5 + 0.5 to 78.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		// Create the ad whirl layout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		// Add it to the view hierarchy

		float DENSITY = getResources().getDisplayMetrics().density;
		int w = (int) (320 * DENSITY + 0.5f);
		int h = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(w, h);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * The platform calls this once per id and reuses the dialog on later showDialog calls, so each
	 * NO_* field stays null until its dialog is first shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case WILL_LOAD_PAGE_COUNT:
			loadDataDialog = new ProgressDialog(WallpapersBoxActivity.this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(WallpapersBoxActivity.this).setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(WallpapersBoxActivity.this).setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(WallpapersBoxActivity.this).setMessage(R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(WallpapersBoxActivity.this).setMessage(R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
					WallpapersBoxActivity.this.startActivity(it);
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
	 * Action of the broadcast sent from InitAppTask.onPostExecute with the recommended app's
	 * details as extras.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.mileycyruswallpapers.alert";

	/**
	 * Reads the remote settings JSON into the app object. Titles and descriptions use the "cn" key
	 * when the default locale language equals "zh", otherwise "en". Any missing key raises
	 * JSONException and returns NET_ERROR, as does an empty or null response.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		/**
		 * Result codes that onPostExecute matches to pick what to do.
		 */
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Its response is not used; only the body of the second request is parsed.
			HttpUtils.requestXML("http://stats.example/status.php");
			String result = HttpUtils.requestXML("http://settings.example/setting");

			// Language code used to pick the "cn" or "en" strings below.
			String locale = Locale.getDefault().getLanguage();
			try {
				if (result != null && result.length() > 0) {
					JSONObject json = new JSONObject(result);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json.getString("recommend_app_version"));
					app.setRecommend_app_icon(json.getString("recommend_app_icon"));
					JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
					if (locale.equals("zh")) {
						app.setRecommend_app_title(recommend_app_titles.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_titles.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
					}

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

					JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");
					if (locale.equals("zh")) {
						app.setShare_picture_description(share_picture_descriptions.getString("cn"));
						app.setShare_picture_title(share_picture_titles.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_descriptions.getString("en"));
						app.setShare_picture_title(share_picture_titles.getString("en"));
					}

					// A value of 0 disables the alert and skips the icon fetch; otherwise the icon
					// must download, or the task reports NET_ERROR.
					long recomment_alert_time = json.getLong("recomment_alert_time");
					if (recomment_alert_time == 0)
						return NO_ALERT;
					if (DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true) == null) {
						return NET_ERROR;
					}
					try {
						// Waits the given number of seconds before checking: 30 sleeps 30000 ms on
						// this worker thread.
						Thread.sleep(1000 * recomment_alert_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Throws NameNotFoundException when the package is not installed; the catch
					// only logs, so the method goes on to return NEED_INSTALL.
					getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
					// recommended app is installed: nothing to show
					return 6;
				} else
					return NET_ERROR;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
			return NEED_INSTALL;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Only NEED_UPDATE and NEED_INSTALL send the broadcast; other codes are logged, and a
			// code with no case is ignored.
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
				Intent update = new Intent();
				update.setAction(ALERT_MESSAGE_ACTION);
				update.putExtra("app", app.getRecommend_app());
				update.putExtra("app_version", app.getRecommend_app_version());
				update.putExtra("app_icon", app.getRecommend_app_icon());
				update.putExtra("title", app.getRecommend_app_title());
				update.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(update);

				break;
			case NEED_INSTALL:
				Intent insert = new Intent();
				insert.setAction(ALERT_MESSAGE_ACTION);
				insert.putExtra("app", app.getRecommend_app());
				insert.putExtra("app_version", app.getRecommend_app_version());
				insert.putExtra("app_icon", app.getRecommend_app_icon());
				insert.putExtra("title", app.getRecommend_app_title());
				insert.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(insert);
				break;
			}

		}

	}

	/**
	 * Sets pageCount for the current status and draws the first page. Server statuses show a
	 * progress dialog while the count loads; local statuses read the database without one. A count
	 * of zero goes to handler message 11 instead.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Sent through publishProgress; onProgressUpdate ignores the value.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			switch (app.getStatus()) {
			case 3:
			case 4:

				break;
			default:
				showDialog(WILL_LOAD_PAGE_COUNT);
				break;
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				String currURL = app.currURL(0);
				// Counts are cached per URL of page 0; only positive counts are stored, so a
				// failed or empty load is tried again next time.
				if (DalvonixApp.pageCache.containsKey(currURL)) {
					pageCount = DalvonixApp.pageCache.get(currURL);
				} else {
					pageCount = DataCenter.LoadPageCount(currURL);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(currURL, pageCount);
				}
				break;
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);

				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four thumbnails per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3
					// pages, 4 give 1 and 8 give 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}

				break;
			}
			// publishProgress moves onChangeBegin onto the UI thread.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(CHANGE_VIEW);
			} else {
				// The handler was created on the UI thread, so message 11 runs there although it
				// is sent from this background thread.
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
				// The dialog may already be gone if the user cancelled it, so it is checked first.
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
			}
		}

	}

	/**
	 * Fetches the category map, whose "tags" entry gives the group order and whose "data" entry
	 * maps each tag to its categories. It builds app.categoryChild in tag order so group i matches
	 * tag i, shows the lists, then downloads each cover and refreshes the list after every one
	 * that loads.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap) datas.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// The lists are shown before the covers download, so entries appear first without
				// icons.
				publishProgress(1);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())){
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, true, true);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							publishProgress(2);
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

				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();
				// The gallery is shown only for more than two tags; otherwise it is hidden.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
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
	 * Expandable list of categories: groups are the tags in app.categoryTag, and children are the
	 * entries at the same index of app.categoryChild.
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
			// Rounded backgrounds by position: a lone child gets all corners, the first the top,
			// the last the bottom, and middle rows none; a group of three gets top, none, bottom.
			if (app.categoryChild.get(groupPosition).size() == 1)
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			else {
				if (childPosition == 0)
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				else if (isLastChild)
					convertView.setBackgroundResource(R.drawable.item_down_radius);
				else
					convertView.setBackgroundResource(R.drawable.item_no_radius);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if("History".equals(ac.getTitle())){
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			}else {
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
	 * One gallery label per category tag, in the same order as the list groups.
	 */
	class MyGalleryAdapter extends BaseAdapter {

		public int getCount() {
			return app.categoryTag.size();
		}

		public Object getItem(int position) {
			return app.categoryTag.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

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
	 * Fetches the wallpaper list of one page on a pool thread, caches it under the page URL, and,
	 * if the page is still current, draws each thumbnail from disk or queues its download.
	 */
	class LoadImageListThread implements Runnable {

		private int target;

		public LoadImageListThread(int currPageIndex) {
			target = currPageIndex;
		}

		public void run() {
			// 快速滑屏时取消无用的线程调用
			if (Math.abs(target - currPage) > 1) {
				return;
			}
			// The loading spinner is shown only for the page on screen; neighbour prefetches load
			// quietly.
			if (target == currPage) {
				handler.sendEmptyMessage(6);
			}
			String url = app.currURL(target);

			// A list already being fetched for this URL is not fetched again.
			if (runThreads.contains(url)) {
				return;
			}
			runThreads.add(url);
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);

			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				runThreads.remove(url);
			} else {
				runThreads.remove(url);
				// On an empty or failed result the spinner is hidden only if this page is still
				// shown; nothing is cached, so the list is asked for again when the page is next
				// drawn.
				if (target == currPage) {
					handler.sendEmptyMessage(7);
				}
				return;
			}
			// A difference under 1 means target equals currPage; neighbour lists are only cached
			// and get drawn by readCacheForServer when the user arrives.
			if (Math.abs(target - currPage) < 1) {
				handler.sendEmptyMessage(7);
				for (int j = 0; j < result.size(); j++) {
					WallpaperBean bean = result.get(j);
					Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail, false);
					if (bitmap == null) {
						app.tpe.execute(new LoadImageThread(target, j));
					} else {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = target;
						msg.arg2 = j;
						msg.obj = bitmap;
						msg.what = 5;
						msg.sendToTarget();
					}
				}
			}
		}
	}

	/**
	 * Downloads one thumbnail on a pool thread and hands it to imageHandler if its page is still
	 * current, else recycles it.
	 */
	private class LoadImageThread implements Runnable {
		private int target;
		private int position;

		public LoadImageThread(int currPageIndex, int position) {
			target = currPageIndex;
			this.position = position;
		}

		public void run() {
			if (Math.abs(target - currPage) > 1) {
				return;
			}
			// Message 13 shows the slot spinner only when this page is on screen.
			if (target == currPage) {
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = position;
				msg.sendToTarget();
			}
			String url = "";
			// Finds the URL for the slot from the same source onChangeBegin uses: the cached bean
			// list for server statuses, or the local path rewritten with "s240".
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<WallpaperBean> bean = app.getCacheData(target);
				if (bean != null && position < bean.size())
					url = bean.get(position).thumbnail;
				break;
			case 3:
			case 4:
				List<String> urls = app.createCurrPageData(target);
				if (position < urls.size())
					url = StringUtil.reDoUrl(urls.get(position), "s240");
				break;
			}
			if (StringUtil.isNull(url))
				return;
			// A thumbnail already being downloaded is not started twice.
			if (runThreads.contains(url))
				return;
			runThreads.add(url);
			// The URL is removed from runThreads right after the download, whatever its result, so
			// a later retry is not blocked.
			Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false, false);
			runThreads.remove(url);
			if (bitmap != null) {
				if (target == currPage) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = target;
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

	/**
	 * 本地缓存控制
	 */
	class CacheFileMonitorTimer extends TimerTask {

		/**
		 * Runs on the Timer thread every 60 s. Once the app's private directory holds 60 or more
		 * files, every file whose name does not start with "cate_" is deleted, so category covers
		 * survive; with 75 files, 10 of them "cate_", 65 are removed. Files are deleted only while
		 * the status is one of 1 to 5.
		 */
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String path : files) {
						if (!path.startsWith("cate_"))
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

}
