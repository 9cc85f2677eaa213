/*
 * Shows wallpaper thumbnails four to a page and lets the user swipe between pages using two
 * alternating page views, view1 and view2. The app status picks the source: statuses 1, 2 and 5
 * page through server lists cached in DalvonixApp.cache by page URL, while statuses 3 and 4 page
 * through photo lists read from the local database. LoadPageCountTask sets pageCount and calls
 * onChangeBegin, which fills the visible page from caches and posts messages to handler and
 * imageHandler. Those messages queue list and image loads on app.tpe, whose results come back as
 * messages on the main thread. Worker threads read currPage and pageCount to drop work for pages
 * the user has left, and runThreads stops two loads of the same URL running at once.
 */
package com.dalvonix.vampirewallpapers;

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
import com.dalvonix.vampirewallpapers.data.DalvonixCategory;
import com.dalvonix.vampirewallpapers.data.WallpaperBean;
import com.dalvonix.vampirewallpapers.util.AWLog;
import com.dalvonix.vampirewallpapers.util.DalvonixTools;
import com.dalvonix.vampirewallpapers.util.HttpUtils;
import com.dalvonix.vampirewallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {

	public ProgressDialog loadDataDialog;
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.vampirewallpapers.alert";
	public static EditText searchtext;
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	// Application
	private DalvonixApp app;

	/**
	 * Set to true only just before finish() is called on purpose; while it is false, finish()
	 * shows the exit confirmation instead of closing.
	 */
	private boolean isflinish = false;

	// view
	public RelativeLayout view1, view2;

	/**
	 * Direction of the last swipe: true for forward. willLoadMore uses it to prefetch the page
	 * ahead before the page behind.
	 */
	private boolean isNext;
	private LinearLayout menus;
	private TextView latestbutton, popularbutton, randombutton, pageText;

	private ImageButton searchbutton;
	private ProgressBar loading;
	/**
	 * Four per-slot spinners, in the same order as the four thumbnail ImageViews of each page
	 * view.
	 */
	private ArrayList<ProgressBar> processs;
	private ImageView showmenu;
	private RelativeLayout searchview;
	private Gallery categallery;
	private ExpandableListView catelist;
	private ViewFlipper viewFlipper;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	/**
	 * Holds the four thumbnail ImageViews under the keys "view1" and "view2"; onShowImage picks
	 * the list for whichever page view is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	public GestureDetector mGestureDetector;

	public Animation in_left, out_right;
	public Animation left_out, right_in;
	public Animation fade_out, fade_in;

	/**
	 * Both counters are 1-based; currPage runs from 1 to pageCount, and pageCount is 0 when
	 * nothing was found.
	 */
	public int pageCount;
	public int currPage;

	private static final int WILL_LOAD_PAGE_COUNT = 1;

	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * URLs of list or image downloads now in progress, shared by the pool threads; a Vector is
	 * used because its methods are synchronized.
	 */
	private Vector<String> runThreads = new Vector<String>();

	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Page labels for the page-picker dialog, built in LoadPageCountTask; index i holds the label
	 * for page i + 1.
	 */
	private String[] pagenum;

	/**
	 * Each of these is assigned once, in onCreateDialog, when its id is first passed to
	 * showDialog. Until then it stays null, which case 12 of handler checks for.
	 */
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;

	/**
	 * Created during construction on the main thread, so it runs its messages there; pool threads
	 * post to it so they can update the UI.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Codes: 6 shows and 7 hides the main spinner; 11 handles an empty result; 12 closes
			// the empty-result dialog; 13 marks a slot as loading; 15 and 16 ask for a page's
			// list.
			switch (msg.what) {
			// Shows the main spinner. LoadImageListThread sends this only while fetching the
			// current page.
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			// Sent by LoadPageCountTask when pageCount is 0 or less. This clears all four slots
			// and shows the empty-result dialog that matches the status.
			case 11:
				// Setting currPage to 1 before each call makes onShowImage accept the call, so
				// every slot is blanked. pageCount is then forced to 1, so later page checks still
				// cover page 1.
				for (int i = 0; i < 4; i++) {
					onShowImage(currPage = 1, i, false, null);
					pageCount = 1;
				}
				// Statuses 1 and 5 share the plain no-data dialog; 2, 3 and 4 each have their own
				// message.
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

				// Closes the dialog two seconds (2000 ms) later without any user action.
				Message msg2 = handler.obtainMessage();
				msg2.what = 12;
				handler.sendMessageDelayed(msg2, 2000);
				break;

			// For statuses 1, 3, 4 and 5 the flipper moves to its other child after the dialog
			// closes. For a search (status 2) the search box gets focus instead, so the user can
			// try another term.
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

			// A pool thread has started loading this slot's image for the current page; the
			// spinner is shown and the slot gets the placeholder background.
			case 13:
				showImageProcess(msg.arg1);
				break;
			// Prefetch request from willLoadMore. It runs only if the page is in range, still
			// within one page of currPage, and not already cached.
			case 15:
				int willdoPage = msg.arg1;
				// The distance check drops requests that have gone stale because the user swiped
				// on. For example, a request for page 4 made on page 3 is dropped if the user is
				// now on page 1.
				if (willdoPage > 0 && willdoPage <= pageCount
						&& Math.abs(willdoPage - currPage) <= 1) {
					if (app.getCacheData(willdoPage) == null) {
						app.tpe.execute(new LoadImageListThread(willdoPage));
					}
				}
				break;
			// Request from readCacheForServer when the current page has no cached list; unlike
			// case 15 it fetches without checking the cache first.
			case 16:
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;

			}
		}
	};

	/**
	 * Runs CacheFileMonitorTimer once startJob finds a network; it is cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * Window features must be requested before setContentView, so the title and status bar are
	 * hidden first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();

		/** Hide window title */
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		/** Hide statusbar */
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox);

		// initView comes before changeAppStatus because changeAppStatus reads searchtext and the
		// sort buttons, which initView looks up.
		initView();
		initAdView();
		initAnimation();

		// The thumbnail views and imageViewMap must exist before any page load can call
		// onShowImage.
		initMainView();

		// Status 1 is the default listing: first page of the default URL, sorted by LATEST.
		changeAppStatus(1);

	}

	/**
	 * Switches the listing source and starts loading its first page. Statuses: 1 default list, 2
	 * search, 3 Favorites, 4 History, 5 list picked from a sort button or category.
	 */
	private void changeAppStatus(int status) {
		// An empty search keeps the old status: the method returns before setStatus, so the
		// listing on screen stays as it was.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// setStatus is called only on a real change; the switch below still runs, so choosing the
		// same status reloads page 1.
		if (app.getStatus() != status)
			app.setStatus(status);
		// Only status 1 sets a URL here. Status 5 relies on the caller having set the URL or URL
		// type, and 3 and 4 read from the database.
		switch (app.getStatus()) {
		// Status 1 goes through startJob, which checks the network and also starts the category
		// and settings loads.
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		// The check is repeated here because status 2 may already be set by an earlier search.
		case 2:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			// Hides the soft keyboard so the results are not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// MENU_SEARCH matches none of the three sort-button ids, so buttonCheck takes its
			// default branch and shows no sort button as selected.
			buttonCheck(MENU_SEARCH);
			currPage = 1;
			// LoadPageCountTask reads the search through app.currURL(0); currPage is reset first
			// so onChangeBegin shows page 1.
			new LoadPageCountTask().execute(0);
			break;
		// Favorites and History are counted from the local database, so no loading dialog is shown
		// for them (see onPreExecute).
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
	 * Runs for message 13: shows the slot's spinner and blanks the slot to the placeholder
	 * background while its image downloads.
	 */
	private void showImageProcess(int position) {
		// only show when load slow
		processs.get(position).setVisibility(View.VISIBLE);
		// Passing currPage as the page means onShowImage always accepts this call.
		onShowImage(currPage, position, true, null);
	}

	/**
	 * Starts the first loads only when ConnectivityManager reports an active network; otherwise
	 * the only choice offered is to close the activity.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network means no connection, so nothing can be fetched.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();

								}

							}).show();
		} else {
			// First cleanup runs one minute after start, then once a minute (60000 ms).
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60000 * 1, 60000 * 1);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, AsyncTask.execute runs tasks one at a time. Putting InitAppTask
			// on the thread pool keeps its network calls and its sleep from holding up the
			// page-count and category tasks queued just before it.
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
		// Cancelling stops later CacheFileMonitorTimer runs after the activity is gone.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Asks for the pages either side of page to be fetched, in the direction of travel first. For
	 * example, after a forward swipe to page 3, page 4 is requested after 2000 ms and page 2 after
	 * 3000 ms.
	 */
	private void willLoadMore(int page) {
		int dtime1, dtime2;
		// The 1-second gap puts the likely next page first. Message 15 later drops out-of-range
		// numbers such as page 0.
		if (isNext) {
			dtime1 = 2000;
			dtime2 = 3000;
		} else {
			dtime1 = 3000;
			dtime2 = 2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = page + 1;
		handler.sendMessageDelayed(msg, dtime1);

		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = page - 1;
		handler.sendMessageDelayed(msg, dtime2);
	}

	/**
	 * Fills the slots for currPage, updates the page label and queues prefetches of its
	 * neighbours. Callers set currPage before calling it.
	 */
	void onChangeBegin() {
		// Server statuses read the list cache by URL; statuses 3 and 4 slice the local photo list.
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

		// Label reads current/total, e.g. "2/5".
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Shows one page of local photos. Slots past the end of the page's list are blanked, so a last
	 * page holding 2 photos shows slots 0 and 1 only.
	 */
	private void readCacheForLocal(int page) {
		// createCurrPageData gives the photo URLs for that page; readImage is called on the URL
		// after StringUtil.reDoUrl with "s240".
		List<String> data = app.createCurrPageData(page);
		Bitmap bmp;
		// Local pages need no list fetch, so the main spinner is turned off at once.
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				bmp = DalvonixTools.readImage(this, StringUtil.reDoUrl(
						data.get(i), "s240"), false);
				onShowImage(page, i, true, bmp);
				// No cached bitmap yet: the slot keeps the placeholder, and imageHandler queues a
				// download 500 ms later, if the page is still current or next to it.
				if (bmp == null) {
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
	 * Shows a server page from the list cache. If no list is cached, all four slots are blanked
	 * and a list fetch (message 16) is queued after 500 ms.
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
			Bitmap bmp;
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					bmp = DalvonixTools.readImage(this,
							beans.get(i).thumbnail, false);
					// A slot whose bitmap is not in the local cache gets the placeholder
					// background and a queued download.
					onShowImage(page, i, bmp == null ? true : false, bmp);
					if (bmp == null) {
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
	 * Runs on the main thread. Message 2 queues one slot's image download; message 5 carries a
	 * finished bitmap to show.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bitmap bmp;
			int page, position;

			switch (msg.what) {

			case 2:
				page = msg.arg1;
				position = msg.arg2;
				// Same staleness rule as handler: only the current page and its two neighbours get
				// downloads.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, position));
				}
				break;
			// A null bitmap in message 5 leaves the slot empty with the placeholder background.
			case 5:
				// show image and recycle
				page = msg.arg1;
				position = msg.arg2;
				bmp = (Bitmap) msg.obj;
				onShowImage(page, position, bmp != null ? false : true, bmp);
				break;
			default:
				break;
			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Shows bmp in slot position of the visible page view, or clears the slot when bmp is null.
	 * discolor picks the placeholder background instead of none. A bitmap for any page other than
	 * currPage is recycled and dropped, so a late download cannot land on the wrong page.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bmp) {
		if (page != currPage) {
			if (bmp != null)
				bmp.recycle();
			return;
		}
		ArrayList<ImageView> imgs = null;
		// view1 and view2 take turns as the visible page; onFling swaps their visibility before
		// calling onChangeBegin, so images go to the page being swiped in.
		if (view1.getVisibility() == View.VISIBLE) {
			imgs = imageViewMap.get("view1");
		} else {
			imgs = imageViewMap.get("view2");
		}
		// imgs is null only if initMainView has not run yet.
		if (imgs != null) {
			ImageView img = imgs.get(position);
			img.setImageBitmap(bmp);
			if (discolor) {
				img.setBackgroundResource(R.drawable.imageback);
			} else {
				img.setBackgroundDrawable(null);
			}
		}
		// The slot spinner is hidden only when a real bitmap is shown; clearing a slot leaves it
		// as it was.
		if (bmp != null && page == currPage) {
			// only stop when show the image and curr page
			processs.get(position).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	/**
	 * Every branch except MENU_UPLOAD and the default consumes the item by returning true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			ret = true;
			break;
		// Shows the search bar and hides the page label, the menu toggle and the sort menu so they
		// do not overlap it; a later page swipe hides the search bar again.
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
			ret = true;
			break;

		case MENU_PREFERENCES:
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			ret = true;
			break;

		// startActivity throws ActivityNotFoundException when no app handles the market URI; that
		// is caught and logged so the menu press does nothing.
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent itt = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(itt);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			ret = true;
			break;

		// The dialog's OK button opens UploadActivity; the item is still passed to the superclass.
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			ret = super.onOptionsItemSelected(item);
			break;

		// The share title comes from the settings InitAppTask downloads, so nothing is shared
		// until that has loaded.
		case MENU_SHARE:
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());

				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}

	/**
	 * Loads the page-swipe and menu fade animations. Their listeners keep the sort menu, the menu
	 * toggle (showmenu) and the page label in step: the toggle and label show only while the menu
	 * is hidden.
	 */
	public void initAnimation() {

		// Right
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

		// Left
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);

		// Fade
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Fading in: the toggle and label are hidden at the start, and the menu is made visible
		// when the fade ends.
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
		// Fading out: at the end the menu is hidden and the toggle and label come back.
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

		/**
		 * 如果左右滑动的时候显示的是menus,则摇出菜单的时候要隐藏
		 */
		right_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// right_in runs on the page swiped in by a forward swipe, so currPage has already been
			// increased when this runs.
			@Override
			public void onAnimationStart(Animation animation) {
				// On page 1 a hidden menu fades in, and a visible menu fades out; otherwise, if
				// the toggle is gone, the toggle and label are restored at once with no animation.
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				} else if (showmenu.getVisibility() == View.GONE) {
					// This branch restores the toggle and page label, for example after the search
					// bar hid them.
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				// hide the search box
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}

		});

		// in_left runs on the page swiped in by a backward swipe; it follows the same menu rules
		// as right_in, without the last branch that restores the toggle.
		in_left.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
				// hide the search box
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}

		});

	}

	/**
	 * Click handler for the views wired in initView. The three sort buttons set the URL type and
	 * then reload as status 5 on the current URL.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		// Both buttons move the flipper to its other child, switching between the thumbnails and
		// the category list.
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
		// The picker lists pagenum labels; which is 0-based, so the first entry opens page 1.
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
		}

	}

	/**
	 * Returning true for the down event lets the detector receive the rest of the gesture, which
	 * onFling and onSingleTapUp need.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Opens PhotoActivity for the tapped slot. get4Position turns the touch point into a slot
	 * index, and a tap on an empty slot or on a page with no cached list does nothing.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		// Stays -1 for any status outside 1 to 5, so no photo opens.
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// Only a page whose list is already cached can open a photo; while its list is still
			// loading, taps are ignored.
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (beans == null || beans.size() <= 0)
					return false;
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= beans.size())
					return false;
			} else {
				return false;
			}
			break;
		case 3:
		case 4:
			// For Favorites and History the slot is checked against the local page slice instead
			// of the cache.
			List<String> data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size())
				return false;
			break;
		}
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		// Always returns false, whether or not a photo was opened.
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	/**
	 * Turns a mainly horizontal fling into a page change. A left fling goes to the next page and a
	 * right fling to the previous one; both need more than 100 px of travel and more than 200
	 * px/s.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		// More than 250 px of vertical movement counts as a vertical gesture and is ignored.
		if (Math.abs((e1.getY() - e2.getY())) > 250.0F) {
			return false;
		}

		if ((e1.getX() - e2.getX()) > 100.0F
				&& Math.abs(velocityX) > 200.0F) {

			// At the last page the toast is shown and currPage stays the same.
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
				return false;
			}

			// currPage must change before onChangeBegin, which reads it and would otherwise refill
			// the old page.
			currPage++;

			if (view1.getVisibility() == View.VISIBLE) {

				// The swap comes first so onShowImage writes into the page view that is now
				// visible; the animations start afterwards.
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
		} else if ((e2.getX() - e1.getX()) > 100.0F
				&& Math.abs(velocityX) > 200.0F) {
			// 向右滑动
			if (currPage <= 1) {
				// At page 1 there is nothing before it, so only the first-page toast appears.
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
				return false;
			}

			// Mirrors the forward branch: visibility is swapped, isNext is set to false, and
			// onChangeBegin runs before the animations start.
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
	 * Short toast helper used for input checks; other code calls DalvonixTools.tolMessage instead.
	 */
	public void tolMessage(String mes) {
		Toast.makeText(this, mes, Toast.LENGTH_SHORT).show();
	}

	// init main view
	private void initMainView() {
		// view1 set
		int[] imgs = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		// Slot order here (img1_0..img1_3) fixes the position index used by every image message
		// and by get4Position.
		ArrayList<ImageView> imgs1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			imgs1.add((ImageView) findViewById(imgs[i]));
		}
		imgs = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imgs2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			imgs2.add((ImageView) findViewById(imgs[i]));
		}
		// The keys "view1" and "view2" must match the lookups in onShowImage.
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imgs1);
		imageViewMap.put("view2", imgs2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		// One detector, with this activity as listener, serves both page views, so swipes and taps
		// behave the same on either.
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

		// Both page views are set long-clickable.
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * Looks up the controls and attaches click handlers. It runs before initMainView and
	 * changeAppStatus, which use these fields.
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
		int[] processid = { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };
		// Bars are kept in slot order, matching the position index in message 13 and onShowImage.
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

		// A category click flips back to the thumbnails. Entries titled "Favorites" and "History"
		// switch to the local statuses 3 and 4; any other entry loads its source URL, sorted by
		// LATEST, as status 5.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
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

		// Selecting a tag in the gallery scrolls the category list to that tag's group; both use
		// the same index into app.categoryTag.
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}

				});
	}

	/**
	 * Highlights the sort button for id and un-highlights the other two. Any other id lands in the
	 * default branch, where none of the three is shown selected.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.white));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * 满足条件时退出程序
	 */
	@Override
	public void finish() {
		// While isflinish is false this shows the exit dialog; its OK button sets the flag and
		// calls finish again, and only then is the database helper closed before the activity
		// really finishes.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Adds a 320 x 52 dp ad bar, centred at the bottom of the root layout, with ad settings cached
	 * for five minutes (300000 ms).
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(
				WallpapersBoxActivity.this, getString(R.string.adwhirl_key));
		final float scale = getResources().getDisplayMetrics().density;

		// Turns dp into pixels, rounding to nearest: at density 1.5 the width is (int)(320 * 1.5 +
		// 0.5) = 480 and the height is (int)(52 * 1.5 + 0.5) = 78.
		int adWidth = (int) (320 * scale + 0.5f);
		int adHeight = (int) (52 * scale + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();

	}

	/**
	 * Activity calls this once per id and reuses the dialog for later showDialog calls with that
	 * id, so each field below is set the first time only.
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
		// The OK button sets isflinish before calling finish again, so the second call passes the
		// check in finish() and closes the activity.
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();

								}

							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {

								}

							}).create();
			break;

		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							Intent it = new Intent(WallpapersBoxActivity.this,UploadActivity.class);
							startActivity(it);
						}

					})
					.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {

						}

					}).create();
			break;
			
		}
		return dialog;
	}

	/**
	 * Downloads the thumbnail for one slot of one page on app.tpe and hands it to imageHandler if
	 * that page is still current.
	 */
	private class LoadImageThread implements Runnable {

		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// By the time this runs the user may have swiped away; pages more than one away from
			// currPage are skipped.
			if (Math.abs(page - currPage) <= 1) {
				// Only a slot on the page on screen shows its spinner (message 13); neighbour
				// prefetches load silently.
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}
				String url = "";
				// The URL comes from the same source onChangeBegin used: the server list cache, or
				// the local photo slice for statuses 3 and 4. An index past the end leaves url
				// empty, and no download starts.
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
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size()) {
						url = StringUtil
								.reDoUrl(urls.get(position), "s240");
					}
					break;
				}

				// A URL already in runThreads is being fetched by another thread, so this request
				// ends at once. The check and the add are two separate calls on the Vector.
				if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
					runThreads.add(url);
					// Blocking download on the pool thread; cacheImage returns null when no bitmap
					// is produced.
					Bitmap bmp = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url, false, false);
					runThreads.remove(url);
					// A bitmap for a page that is no longer current is recycled here rather than
					// sent to the UI.
					if (bmp != null) {
						if (page == currPage) {

							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = position;
							msg.obj = bmp;
							msg.what = 5;
							msg.sendToTarget();

						} else {
							bmp.recycle();
						}
					}
				}
			}
		}
	}

	/**
	 * Fetches one page's wallpaper list, caches it, and then shows or queues the thumbnails for
	 * that page.
	 */
	class LoadImageListThread implements Runnable {

		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		/**
		 * Fetches the list of wallpapers for one page and stores it in DalvonixApp.cache under that
		 * page's URL. Only the current page turns on the loading spinner (message 6).
		 */
		public void run() {
			// Only the current page and its two neighbours are fetched.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);

				// runThreads keys on the page URL, so a prefetch and a direct request for the same
				// page do not both download it.
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					ArrayList<WallpaperBean> result = DataCenter
							.GetImageList(url);
					// A null or empty list is not cached, so the next visit to the page tries
					// again.
					if (result != null
							&& result.size() > 0) {
						DalvonixApp.cache.put(url, result);
						runThreads.remove(url);
						// Thumbnails are handled only when the page is still the current one; a
						// prefetched neighbour's list is just cached and is shown by
						// readCacheForServer after a swipe.
						if ((Math.abs(page - currPage) < 1)) {
							handler.sendEmptyMessage(7);
							Bitmap bmp;
							WallpaperBean bean;
							// Each thumbnail already in the local cache is posted as message 5;
							// the others get their own LoadImageThread.
							for (int i = 0; i < result.size(); i++) {
								bean = result.get(i);

								bmp = DalvonixTools.readImage(
										WallpapersBoxActivity.this,
										bean.thumbnail, false);
								if (bmp == null) {
									app.tpe.execute(new LoadImageThread(page,
											i));
								} else {
									// send message print image
									Message msg = imageHandler.obtainMessage();
									msg.arg1 = page;
									msg.arg2 = i;
									msg.obj = bmp;
									msg.what = 5;
									msg.sendToTarget();
								}
							}
						}
					} else {
						// The URL leaves runThreads in both outcomes, so a later request for it
						// can run.
						runThreads.remove(url);
						if (page == currPage) {
							handler.sendEmptyMessage(7);
						}
					}
				}
			}
		}

	}

	/**
	 * Finds how many pages the current status has, builds the page labels, and then shows page
	 * currPage through onChangeBegin, or sends message 11 when there are none.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Statuses 3 and 4 read only the local database, so they get no loading dialog.
			switch (app.getStatus()) {
			case 3:
				break;
			case 4:
				break;
			default:
				showDialog(ALERT_LOAD_DATA);
				break;
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Runs on a background thread and writes pageCount and pagenum, which the main thread
			// reads afterwards.
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// The page count is cached under the URL for page 0, so each source URL and sort
				// is counted only once.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					// Only positive counts are cached, so a failed or empty count is fetched again
					// on the next visit.
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages,
					// and 8 give (8 - 1) / 4 + 1 = 2.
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
					pagenum[i] = page + " " +(i+1);
				}
				// publishProgress makes onChangeBegin run on the main thread, where it may touch
				// views.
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

		/**
		 * Closes the loading dialog opened in onPreExecute; statuses 3 and 4 opened none.
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			switch (app.getStatus()) {
			case 3:
				break;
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
	 * Downloads the remote app settings, stores the recommend and share texts in the app, and may
	 * broadcast a recommendation after a delay. The constants are the result codes onPostExecute
	 * acts on.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The response of this first request is not read.
			HttpUtils.requestXML("http://status-host.example/status.php");
			String result = HttpUtils.requestXML("http://settings-host.example/setting");
			String locale = Locale.getDefault().getLanguage();
			JSONObject json;
			try {
				// An empty or null response goes straight to the NET_ERROR return after the if
				// block.
				if (result != null && result.length() > 0) {
					json = new JSONObject(result);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));

					JSONObject rat = json
							.getJSONObject("recommend_app_title");
					JSONObject rad = json
							.getJSONObject("recommend_app_description");
					// Only a language of "zh" selects the "cn" strings; every other locale gets
					// "en".
					if (locale.equals("zh")) {
						app.setRecommend_app_title(rat.getString("cn"));
						app.setRecommend_app_description(rad.getString("cn"));
					} else {
						app.setRecommend_app_title(rat.getString("en"));
						app.setRecommend_app_description(rad.getString("en"));
					}

					app.setShare_app(json.getString("share_app"));
					
					JSONObject sharead = json
							.getJSONObject("share_app_description");
					JSONObject shareat = json
							.getJSONObject("share_app_title");
					if (locale.equals("zh")) {
						app.setShare_app_description(sharead.getString("cn"));
						app.setShare_app_title(shareat.getString("cn"));
					} else {
						app.setShare_app_description(sharead.getString("en"));
						app.setShare_app_title(shareat.getString("en"));

					}
					JSONObject share_picture_at = json
							.getJSONObject("share_picture_title");
					JSONObject share_picture_ad = json
							.getJSONObject("share_picture_description");
					if (locale.equals("zh")) {
						app.setShare_picture_description(share_picture_ad
								.getString("cn"));
						app.setShare_picture_title(share_picture_at
								.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_ad
								.getString("en"));
						app.setShare_picture_title(share_picture_at
								.getString("en"));
					}

					// Any required key missing from the JSON throws JSONException, which is caught
					// below as NET_ERROR.
					long alert_time = json.getLong("recomment_alert_time");
					// A value of 0 turns the recommendation off.
					if (alert_time == 0) {
						return NO_ALERT;
					} else {
						// The recommended app's icon must download first; if no bitmap comes back,
						// no alert is sent.
						Bitmap bmp = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this,
								app.getRecommend_app_icon(), false, true);
						if (bmp == null) {
							return NET_ERROR;
						} else {
							try {
								// recomment_alert_time is in seconds: a value of 30 sleeps this
								// background thread for 30000 ms.
								Thread.sleep(1000 * alert_time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// getPackageInfo throws NameNotFoundException when the recommended
							// package is not installed; that leads to NEED_INSTALL.
							getPackageManager().getPackageInfo(
									app.getRecommend_app(), 0);
							// app is installed: no alert is shown
							return 6;
						}
					}
				}
				return NET_ERROR;
			} catch (PackageManager.NameNotFoundException e) {
				// The package lookup failed, so the app is missing and the install alert is
				// broadcast.
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// NEED_UPDATE and NEED_INSTALL send the same broadcast on ALERT_MESSAGE_ACTION,
			// carrying the recommended app's name, version, icon and localized texts. The other
			// codes only log or do nothing.
			switch (result) {

			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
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
	 * Expandable list adapter for the categories: groups come from app.categoryTag and children
	 * from the list at the same index in app.categoryChild.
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

		/**
		 * convertView is reused when given and inflated only when null.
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

		/**
		 * Rounded backgrounds make a group look like one card: a single child gets all corners
		 * rounded, the first child the top corners, the last the bottom corners, and the rest
		 * none.
		 */
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);

			}
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else {
				if (childPosition == 0) {
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				} else if (isLastChild) {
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
			// Favorites and History use system icons; other entries show their cover bitmap, which
			// stays empty until LoadCategorysTask has downloaded it.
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

	// init category gallery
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

		/**
		 * Each gallery item shows the tag text at that position; indexes match the groups of
		 * MyAdapter.
		 */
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
	 * Loads the category tree in the background, shows it, then downloads each category's cover
	 * image and refreshes the list after each one.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			HashMap<String, Object> datas =

			DataCenter.getCategoryList(getString(R.string.category_url));

			// A null or empty result leaves the categories unset and shows nothing.
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				// Children are added in tag order, so group i of the adapter is the list filed
				// under tag i.
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag)
					app.categoryChild.add(data.get(tag));
				// The adapters are attached as soon as the tree is ready, before any cover images
				// arrive.
				publishProgress(SHOW_CATEGORY);
				// load image
				Bitmap bm;
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// These two entries use built-in icons, so there is no cover to download.
						if (("Favorites".equals(ac.getTitle()))
								|| ("History".equals(ac.getTitle())))
							continue;
						String url = ac.getCover();
						// The cover downloads run one after another on this task's thread.
						bm = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);
						if (bm != null) {
							ac.setBitmap(bm);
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
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();

				// The tag gallery is shown only when there are more than two tags; otherwise it is
				// hidden.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				// Every group is expanded so all categories are visible without tapping.
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			// A cover has been set on its category; the list redraws so the new icon appears.
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}

		}
	}

	/**
	 * Runs on the Timer thread once a minute and trims the app's private files.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		public void run() {
			// fileList() lists the files in the app's private storage directory.
			String[] childs = fileList();
			if (childs != null && childs.length > 0) {
				AWLog.i("curr cache file count :" + childs.length);
				// Below 60 files nothing is deleted; at 60 or more, every file whose name does not
				// start with "cate_" is deleted, whatever the status.
				if (childs.length >= 60) {
					String name = "";
					for (int i = 0; i < childs.length; i++) {
						name = childs[i];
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
}
