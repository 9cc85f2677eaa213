/*
 * Shows wallpaper thumbnails as pages of four, taken either from server lists (home, search,
 * category or sort) or from the local favorites and history database. changeAppStatus stores the
 * mode on the application object and starts LoadPageCountTask. That task sets pageCount and calls
 * onChangeBegin, which draws whatever is already cached and posts delayed messages to handler and
 * imageHandler. Those messages queue LoadImageListThread and LoadImageThread on app.tpe, and
 * decoded bitmaps come back through imageHandler into onShowImage. The UI thread and the workers
 * share currPage, pageCount and runThreads, and each worker rechecks currPage before it delivers
 * anything. Two page containers swap on each fling. The activity also fills the category list,
 * clears the file cache on a timer and reads a remote settings document.
 */
package com.dalvonix.dogwallpapers;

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
import com.dalvonix.dogwallpapers.data.DalvonixCategory;
import com.dalvonix.dogwallpapers.data.WallpaperBean;
import com.dalvonix.dogwallpapers.util.AWLog;
import com.dalvonix.dogwallpapers.util.DalvonixTools;
import com.dalvonix.dogwallpapers.util.HttpUtils;
import com.dalvonix.dogwallpapers.util.StringUtil;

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
	 * URLs a worker is fetching at the moment. A second worker that finds its URL here returns at
	 * once, so the same list or thumbnail is not downloaded twice in parallel.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private DalvonixApp app;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	/**
	 * Static, so one field is shared by every instance of this activity.
	 */
	public static EditText searchtext;
	private ViewFlipper viewFlipper;
	private RelativeLayout searchview;

	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	private ImageView showmenu;
	private ProgressBar loading;
	/**
	 * One spinner per grid slot, indexed 0 to 3 like the ImageView lists in imageViewMap.
	 */
	private ArrayList<ProgressBar> processs;
	private TextView pageText;
	/**
	 * Labels for the page picker opened from pageText, one per page. LoadPageCountTask rebuilds
	 * them whenever pageCount changes.
	 */
	private String[] pagenum;
	private LinearLayout menus;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_SHARE = 6;
	/**
	 * Ids passed to showDialog. onCreateDialog builds the matching dialog the first time each id
	 * is used.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.dogwallpapers.alert";
	public Animation right_in;
	public Animation left_out;
	public Animation fade_in;
	public Animation fade_out;
	public Animation in_left;
	public Animation out_right;
	public GestureDetector mGestureDetector;
	/** 总页数 */
	public int pageCount;
	/** 当前显示是第几页 */
	public int currPage;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Values passed to app.setUrlType by the three sort buttons, by the home path and by category
	 * picks.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Maps "view1" and "view2" to the four ImageViews of each page container. onShowImage looks up
	 * the list by these exact keys.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * The two page containers. A fling hides one and shows the other, so the visible one always
	 * holds currPage.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;

	/**
	 * UI-thread dispatcher. 6 and 7 show and hide the list spinner, 11 handles a mode with no
	 * pages and 12 ends that alert, 13 marks a slot as loading, 15 prefetches a neighbour page's
	 * list, and 16 loads a page's list unconditionally.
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
					// currPage is set before onShowImage because onShowImage draws only when its
					// page equals currPage. The call with page 1 therefore clears all four slots.
					currPage = pageCount = 1;
					onShowImage(1, i, false, null);
				}
				// Statuses 1 and 5 (server lists) share the same "no data" dialog.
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
				// The empty-result dialog stays up for two seconds before message 12 closes it.
				Message msg2 = handler.obtainMessage();
				msg2.what = 12;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			case 12:
				switch (app.getStatus()) {
				case 1:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						// After a failed server or local listing the flipper moves to its next
						// child, as the menu button does.
						viewFlipper.showNext();
					}
					break;
				case 2:
					if (noSearchDataDialog != null) {
						noSearchDataDialog.dismiss();
						// A search with no results keeps the current screen and puts focus back in
						// the search box.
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
				int page1 = msg.arg1;
				// Only pages from 1 to pageCount that are at most one away from the current page
				// are loaded. Example: willLoadMore(4) posts 5 and 3. If the user has jumped to
				// page 2 by the time these fire, page 5 is dropped and page 3 is still loaded.
				if (page1 > 0 && page1 <= pageCount) {
					if (Math.abs(page1 - currPage) <= 1) {
						// Message 15 is a prefetch, so a list already in the cache is not fetched
						// again.
						if (app.getCacheData(page1) == null) {
							app.tpe.execute(new LoadImageListThread(page1));
						}
					}
				}
				break;
			// Message 16 skips the cache check because readCacheForServer posts it only after
			// finding no list for that page.
			case 16:
				int page2 = msg.arg1;
				if (page2 > 0 && page2 <= pageCount) {
					if (Math.abs(page2 - currPage) <= 1) {
						AWLog.i("Load list:" + page2);
						app.tpe.execute(new LoadImageListThread(page2));
					}
				}
				break;
			}

		}
	};

	Timer timer = new Timer();
	/**
	 * Thumbnail messages. 2 queues a download for slot arg2 of page arg1, and 5 hands a decoded
	 * bitmap from msg.obj to onShowImage.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page3 = msg.arg1;
				// Same page window as in handler, rechecked when the delayed message fires because
				// the user may have moved on.
				if (page3 > 0 && page3 <= pageCount) {
					if (Math.abs(page3 - currPage) <= 1) {
						app.tpe.execute(new LoadImageThread(page3, msg.arg2));
					}
				}
				break;

			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap is drawn with the placeholder background. A real one clears the
				// background.
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true, bitmap);
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * initView and initMainView must run before changeAppStatus(1). It reads searchtext, and the
	 * page-count result draws through view1, view2 and imageViewMap.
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
		changeAppStatus(1);
	}

	/**
	 * Switches the browsing mode and reloads from page 1. A search with empty text shows a toast
	 * and returns before the status is stored, so the previous mode stays active. The status lives
	 * on the application object so that worker threads and other code read the same value.
	 */
	private void changeAppStatus(int status) {
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		// 1 home, 2 search, 3 favorites, 4 history, 5 server list (category / sort)
		switch (app.getStatus()) {
		case 1:
			currPage = 1;
			// Home always starts from the default URL with the newest sort, whatever category was
			// chosen before.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			// An empty query is turned away above, before the status is stored.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the soft keyboard so that it does not cover the results grid.
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// MENU_SEARCH is not one of the three button ids, so buttonCheck takes its default
			// branch and clears the highlight on all sort buttons.
			buttonCheck(MENU_SEARCH);
			currPage = 1;
			new LoadPageCountTask().execute(0);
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
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Called through message 13, which LoadImageThread sends only for the current page. It shows
	 * the slot's spinner and blanks the slot onto the placeholder background until the download
	 * lands.
	 */
	private void showImageProcess(int i) {
		processs.get(i).setVisibility(View.VISIBLE);
		onShowImage(currPage, i, true, null);
	}

	/**
	 * Without an active network it shows an alert whose button sets isflinish, so finish() closes
	 * straight away instead of asking first. Otherwise it schedules cache cleanup every 60
	 * seconds, starting after 60 seconds, and starts the page-count, category and settings tasks.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							isflinish = true;
							finish();
						}
					}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute() runs tasks one at a time. InitAppTask may sleep
			// for many seconds, so it goes to the thread pool and does not hold up the page-count
			// and category tasks.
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
		// Cancelling stops the Timer thread, which would otherwise keep running the cleanup task
		// after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Direction of the last fling, true for forward. willLoadMore reads it to prefetch the page in
	 * the direction of travel first.
	 */
	private boolean isNext;

	/**
	 * Posts prefetches for both neighbours of page, the one ahead in the direction of travel after
	 * 2 s and the other after 3 s. Example: moving forward to page 3 prefetches page 4 at 2000 ms
	 * and page 2 at 3000 ms. Page 0, or a page past pageCount, is filtered out by message 15.
	 */
	private void willLoadMore(int page) {
		int i, j;
		if (isNext) {
			i = 2000;
			j = 3000;
		} else {
			i = 3000;
			j = 2000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = page + 1;
		handler.sendMessageDelayed(msg1, i);
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = page - 1;
		handler.sendMessageDelayed(msg2, j);
	}

	/**
	 * Redraws the grid for currPage, so callers must set currPage first. Server modes read the
	 * cached page list and local modes read the photo list. The label then shows "current/total",
	 * for example "3/7", and the neighbours are prefetched.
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
	 * Draws one page of local favorites or history. Slots past the end of the list are cleared
	 * with no placeholder. A thumbnail that is not on disk gets a download queued 500 ms later
	 * through imageHandler message 2.
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				String url = data.get(i);
				// Reads the same rewritten URL that LoadImageThread downloads for local modes, so
				// a thumbnail fetched once is found here next time.
				Bitmap bitmap = DalvonixTools.readImage(this, StringUtil.reDoUrl(url, "s240"), false);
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
	 * With no cached list for the page, it blanks all four slots and asks handler (message 16) to
	 * fetch the list after 500 ms. Otherwise it draws each cached thumbnail and queues downloads
	 * for the missing ones, as readCacheForLocal does.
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
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					WallpaperBean bean = beans.get(i);
					Bitmap bitmap = DalvonixTools.readImage(this, bean.thumbnail, false);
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
	 * Puts bitmap into slot i of the visible container, but only if page is still the current
	 * page. A result for a page the user has left is recycled, since no view will ever show it. A
	 * null bitmap clears the slot. The slot's spinner is hidden only once a real bitmap arrives.
	 */
	private void onShowImage(int page, int i, boolean discolor, Bitmap bitmap) {
		if (page == currPage) {
			ArrayList<ImageView> imageViews = null;
			if (view1.getVisibility() == View.VISIBLE) {
				imageViews = imageViewMap.get("view1");
			} else {
				imageViews = imageViewMap.get("view2");
			}
			if (imageViews != null) {
				ImageView imageview = imageViews.get(i);
				imageview.setImageBitmap(bitmap);
				if (discolor) {
					imageview.setBackgroundResource(R.drawable.imageback);
				} else {
					imageview.setBackgroundDrawable(null);
				}
			}
			if (bitmap != null) {
				if (page == currPage) {
					processs.get(i).setVisibility(View.GONE);
				}
			}
		} else {
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Adds six items, all in group 0 with order 0, so they appear in the order they are added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			// Opens the store app's publisher search. Without an app that handles this URI the
			// exception is only logged.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_SEARCH:
			// Shows the search bar and hides the page label, the menu button and the category
			// panel so they do not overlap it.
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
			Intent it3 = new Intent(this, SettingActivity.class);
			startActivity(it3);
			return true;
		case MENU_UPLOAD:
			// No return here, so the method falls through to the superclass and returns its
			// result.
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share texts come from InitAppTask. Until that task has set a title, this item
			// does nothing.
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
	 * Loads the page-change and fade animations and attaches listeners that keep the menu panel,
	 * the menu button and the page label in step. fade_in shows the panel and hides the other two,
	 * and fade_out does the reverse. The page-change listeners also hide the search bar.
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
				// The button and the label are hidden as the panel starts fading in, so the two
				// never appear together.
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
				// On page 1 the hidden panel is faded in, and on any page change an open panel is
				// faded out. If the menu button was hidden, for example by the search bar, the
				// button and the label are restored.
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
				// in_left plays when moving back, so arriving at page 1 brings the panel back.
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
	 * Sort buttons set the sort type before switching to mode 5, because changeAppStatus starts
	 * loading at once. The page picker maps dialog index 0 to page 1.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Example: choosing the third entry gives which 2, so currPage becomes
							// 3.
							currPage = which + 1;
							onChangeBegin();
						}
					}).show();
			break;
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		}

	}

	/**
	 * Returning true lets GestureDetector keep tracking the gesture. Without it no fling or tap
	 * would be reported.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Opens PhotoActivity for the tapped slot only when that slot has data. For server statuses,
	 * the page list must already be in DalvonixApp.cache under currURL(currPage). Always returns
	 * false.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		ArrayList<WallpaperBean> beans;
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:

			// Server-mode page lists are keyed in the cache by their page URL. A page whose list
			// has not arrived yet ignores taps.
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				beans = DalvonixApp.cache.get(app.currURL(currPage));
			} else {
				return false;
			}
			if (beans != null && beans.size() > 0) {
				// The touch point is mapped to a slot index. Taps on slots past the end of the
				// list, such as slot 3 on a page with three wallpapers, are ignored.
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= beans.size()) {
					return false;
				}
			} else {
				return false;
			}
			break;

		case 3:
		case 4:
			List<String> data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size()) {
				return false;
			}
			break;
		}
		// position stays -1 for any status outside 1 to 5, so no activity is opened.
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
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
	 * A swipe counts only if it drifts no more than 250 px vertically, moves more than 100 px
	 * horizontally and is faster than 200 px/s. Left moves forward and right moves back. Within
	 * each branch the visibilities swap before onChangeBegin, so onShowImage draws into the
	 * incoming container. isNext is set before it because willLoadMore reads it. The animations
	 * start after the redraw.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250)
			return false;
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {// 向左
			// At the last page the swipe only shows a toast, so currPage never goes past
			// pageCount.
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
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {// 向右
			// Likewise currPage never drops below 1.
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
	 * Downloads one thumbnail on app.tpe for slot position of page. It works only for pages within
	 * one of the current page and rechecks currPage after the download. A bitmap for a page the
	 * user has left is recycled and not delivered.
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
				if (page == currPage) {
					// The slot spinner is shown only when the page is the one on screen.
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
					// In server modes the URL comes from the cached page list. If that list is
					// missing or shorter than position, url stays empty and the thread ends.
					ArrayList<WallpaperBean> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;

				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size()) {
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					}
					break;
				}
				if (StringUtil.isNull(url)) {
					return;
				}
				// contains and add are separate calls on the Vector, so the duplicate check and
				// the claim are two steps.
				if (!runThreads.contains(url)) {
					runThreads.add(url);
				} else {
					return;
				}
				Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false,
						false);
				// The URL is released before delivery, so a later request for it can start again
				// if this one got no bitmap.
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

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Fetches one page's wallpaper list and caches it under its URL in DalvonixApp.cache. Only
	 * non-empty results are stored.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		public void run() {
			// Pages more than one away from the user are skipped. Only the current page turns the
			// list spinner on.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);
				if (!runThreads.contains(url)) {
					runThreads.add(url);
				} else {
					return;
				}
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				// Only a non-empty list is cached, so a failed or empty fetch is tried again next
				// time the page is shown. That path still turns the spinner off for the current
				// page.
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
				// With integers, a distance below 1 means the page is still the current one. In
				// that case it hides the spinner and fills the grid at once. A neighbour page only
				// has its list cached, and its thumbnails are loaded when readCacheForServer draws
				// it.
				if (Math.abs(page - currPage) < 1) {
					handler.sendEmptyMessage(7);
					for (int i = 0; i < result.size(); i++) {
						WallpaperBean bean = result.get(i);
						Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this,
								bean.thumbnail, false);
						if (bitmap == null) {
							// A thumbnail not yet on disk gets its own download task. One already
							// on disk goes straight to imageHandler as message 5.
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
	 * Builds the four-slot ImageView lists for both containers under the keys onShowImage uses.
	 * Both containers pass touches to one GestureDetector whose listener is this activity.
	 */
	private void initMainView() {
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
		view1 = (RelativeLayout) this.findViewById(R.id.view1);
		view2 = (RelativeLayout) this.findViewById(R.id.view2);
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
	 * Looks up the controls and wires their listeners. A category pick returns the flipper and
	 * maps the titles "Favorites" and "History" to local modes 3 and 4. Any other category becomes
	 * the current URL with the newest sort, and the mode is set to 5.
	 */
	private void initView() {
		menus = (LinearLayout) findViewById(R.id.menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.menubutton).setOnClickListener(this);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		popularbutton = (TextView) findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton = (TextView) findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton = (TextView) findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		searchbutton = (ImageButton) findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		loading = (ProgressBar) this.findViewById(R.id.loading);
		int[] processid = { R.id.process0, R.id.process1, R.id.process2, R.id.process3, };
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
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				WallpapersBoxActivity.this.viewFlipper.showNext();
				// groupPosition and childPosition index app.categoryChild, which LoadCategorysTask
				// builds in the same order as the tags the list shows.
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

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// Gallery positions match group positions, because both adapters index
				// app.categoryTag.
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Highlights one of the three sort buttons and resets the other two. Any other id clears all
	 * three.
	 */
	void buttonCheck(int buttonId) {
		switch (buttonId) {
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
	 * Sets pageCount for the current mode and then draws the first page. Server modes show a
	 * progress dialog while loading. Local modes, which read only the database, skip it.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		int CHANGE_VIEW = 0;

		@Override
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
				// currURL(0) serves as the key for the page count of the current list. The count
				// is cached only when positive, so a zero or failed count is fetched again.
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
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four wallpapers per page, rounded up: 9 photos give (9-1)/4+1 = 3 pages and
					// 8 give 2. An empty result stores an empty list and leaves pageCount at 0.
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
				// onChangeBegin touches views, so it runs through onProgressUpdate on the UI
				// thread, not here.
				publishProgress(CHANGE_VIEW);
			} else {
				// With no pages, handler message 11 clears the grid and shows the empty-result
				// alert for the current mode.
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
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;
			}
		}

	}

	/**
	 * The first call, including one from the back key, only asks for confirmation. Its OK button
	 * sets isflinish and calls finish again, which closes the database helper and then really
	 * finishes.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			this.app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Adds the ad banner at the bottom centre of the root layout. The 320 by 52 dp size is
	 * converted to pixels, rounding with +0.5. Example: at density 1.5 the width is (int)480.5 =
	 * 480 and the height is (int)78.5 = 78.
	 */
	public void initAdView() {
		// config expires after five minutes so new ads are fetched
		AdWhirlManager.setConfigExpireTimeout(300000L);
		AdWhirlTargeting.setTestMode(false);// 真实数据
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		final float DENSITY = getResources().getDisplayMetrics().density;
		int width = (int) (320 * DENSITY + 0.5f); // 320 dp to pixels
		int height = (int) (52 * DENSITY + 0.5f); // 52 dp to pixels

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width,
				height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Managed dialogs are built once per id. Each is also kept in a field, so handler message 12
	 * and LoadPageCountTask can dismiss it later.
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
			nodataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_search_data)
					.create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data)
					.create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data)
					.create();
			dialog = noHistoryDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							isflinish = true;
							finish();
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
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
		return dialog;
	}

	/**
	 * Set only by the OK buttons of the exit and network-error dialogs. While false, finish() asks
	 * for confirmation.
	 */
	private boolean isflinish = false;

	/**
	 * Reads a remote JSON settings document. It stores recommended-app and share texts on the
	 * application object and may then broadcast a recommendation. The wait before the broadcast is
	 * set by the server.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Only the request is made. Its response is discarded.
			HttpUtils.requestXML("http://stats.example/status.php");
			String jsonstr = HttpUtils.requestXML("http://config.example/setting");
			String locale = Locale.getDefault().getLanguage();
			try {
				if (jsonstr != null && jsonstr.length() > 0) {
					JSONObject json = new JSONObject(jsonstr);

					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json.getString("recommend_app_version"));
					app.setRecommend_app_icon(json.getString("recommend_app_icon"));

					JSONObject recommend_app_titles = json
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = json
							.getJSONObject("recommend_app_description");
					// A "zh" language picks the "cn" strings, and every other language picks "en".
					if (locale.equals("zh")) {
						app.setRecommend_app_title(recommend_app_titles.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_titles.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
					}

					app.setShare_app(json.getString("share_app"));
					JSONObject share_app_descriptions = json
							.getJSONObject("share_app_description");
					JSONObject share_app_titles = json.getJSONObject("share_app_title");

					if (locale.equals("zh")) {
						app.setShare_app_description(share_app_descriptions.getString("cn"));
						app.setShare_app_title(share_app_titles.getString("cn"));
					} else {
						app.setShare_app_description(share_app_descriptions.getString("en"));
						app.setShare_app_title(share_app_titles.getString("en"));
					}

					JSONObject share_picture_titles = json
							.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = json
							.getJSONObject("share_picture_description");
					if (locale.equals("zh")) {
						app.setShare_picture_description(share_picture_descriptions.getString("cn"));
						app.setShare_picture_title(share_picture_titles.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_descriptions.getString("en"));
						app.setShare_picture_title(share_picture_titles.getString("en"));
					}

					// A missing key or a non-JSON body throws JSONException, which becomes
					// NET_ERROR. A time of 0 turns the recommendation off.
					long recomment_alert_time = json.getLong("recomment_alert_time");
					if (recomment_alert_time == 0) {
						return NO_ALERT;
					} else {
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
								app.getRecommend_app_icon(), false, true);
						if (bitmap == null) {
							return NET_ERROR;
						} else {
							try {
								// The value is in seconds. Example: 30 makes the task sleep 30000
								// ms before checking the package.
								Thread.sleep(1000 * recomment_alert_time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
						// throws NameNotFoundException when the recommended app is not installed
						getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
						// The recommended app is installed, and onPostExecute takes no action for
						// result 6.
						return 6;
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
			Intent it = null;
			switch (result) {
			// Broadcasts the recommendation with the app id, version, icon, title and description
			// as extras, under the action declared in ALERT_MESSAGE_ACTION.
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

	/**
	 * Downloads the category tree and publishes it in two steps. The first shows the list, the
	 * gallery and the expanded groups. Then each cover image is fetched, and the list refreshes
	 * after each one.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		final public int SHOW_CATEGORY = 1;
		final public int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				// The result holds "data", a map from tag to its categories, and "tags", the tag
				// order. categoryChild is built in that order, so group i always matches tag i.
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History use built-in icons, so they have no cover to
						// download.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {

						} else {
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
									url, true, true);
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
				// The tag gallery is shown only when there are more than two tags.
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
	 * Reads app.categoryTag each time, so it reflects the list LoadCategorysTask sets.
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

	class MyAdapter extends android.widget.BaseExpandableListAdapter {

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
			return app.categoryChild.get(groupPosition).get(childPosition);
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

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorygroup, null);
			}
			TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
			String section = app.categoryTag.get(groupPosition);
			grouptext.setText(section);
			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorychild, null);
			}
			// A lone child gets fully rounded corners. Otherwise the first child is rounded on
			// top, the last at the bottom, and the ones between are square.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else if (childPosition == 0) {
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			} else if (isLastChild) {
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			} else {
				convertView.setBackgroundResource(R.drawable.item_no_radius);
			}
			ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
				child_icon.setImageBitmap(ac.getBitmap());
			}
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Runs on the Timer thread every 60 seconds. Once the app's private files number 60 or more,
	 * it deletes every file whose name does not start with "cate_". Files with that prefix survive
	 * the cleanup.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String path : files) {
						if (!path.startsWith("cate_")) {
							// Both branches delete, so any status from 1 to 5 gives the same
							// result.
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
}
