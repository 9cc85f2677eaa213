/*
 * Shows wallpaper thumbnails four to a page and lets the user page through them by flinging left
 * or right. The app-wide status set by changeAppStatus picks the data source: server lists cached
 * per URL in DalvonixApp.cache, or local favorites and history read from the database.
 * LoadPageCountTask works out pageCount; onChangeBegin then draws the current page into whichever
 * of view1 or view2 is visible and schedules loads of the neighbouring pages. LoadImageListThread
 * and LoadImageThread run on app.tpe and post their results back through the handler and
 * imageHandler messages, and the shared runThreads list keeps one URL from being fetched twice at
 * the same time. The activity also builds the category list, the sort buttons, the menus and
 * dialogs, an ad banner, and a remote-settings check.
 */
package com.dalvonix.snowwallpapers;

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
import com.dalvonix.snowwallpapers.data.DalvonixCategory;
import com.dalvonix.snowwallpapers.data.WallpaperBean;
import com.dalvonix.snowwallpapers.util.AWLog;
import com.dalvonix.snowwallpapers.util.DalvonixTools;
import com.dalvonix.snowwallpapers.util.HttpUtils;
import com.dalvonix.snowwallpapers.util.StringUtil;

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
 * The activity is its own gesture listener: the detector built in initMainView feeds it the
 * touches from both page views, so onFling turns pages and onSingleTapUp opens a wallpaper.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Sort keys passed to app.setUrlType by the three sort buttons, by a category pick and by the
	 * start status.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Consecutive item ids from Menu.FIRST, shared by onCreateOptionsMenu and
	 * onOptionsItemSelected.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private ImageButton searchbutton;
	private LinearLayout menus;
	private RelativeLayout searchview;
	private ViewFlipper viewFlipper;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private TextView pageText;
	private ImageView showmenu;
	/**
	 * The 1-based page on screen. Worker threads read it to drop work for pages the user has
	 * already left.
	 */
	public int currPage;
	public Animation fade_in;
	public Animation fade_out;
	public Animation right_in;
	public Animation out_right;
	private DalvonixApp app;
	/**
	 * URLs whose fetch is under way. A worker that finds its URL here returns at once, and each
	 * worker removes its URL when the fetch ends.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private Gallery categallery;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Written on the background thread of LoadPageCountTask. Zero means there is nothing to show
	 * and leads to handler message 11.
	 */
	public int pageCount;
	public static EditText searchtext;
	/**
	 * Direction of the last fling, true for forward. willLoadMore reads it to prefetch the page
	 * ahead sooner than the page behind.
	 */
	private boolean isNext;
	public Animation in_left;
	public Animation left_out;
	/**
	 * Maps "view1" and "view2" to their four ImageViews in slot order 0 to 3, the same order as
	 * the entries of a page and as processs.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * Main-thread handler. Codes: 6 and 7 show and hide the loading bar, 11 means no data, 12
	 * closes the no-data dialog, 13 shows one slot's spinner, 15 prefetches a neighbouring page
	 * and 16 loads the list for the current page.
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
			// Arrives 2000 ms after case 11. It closes the dialog that matches the current status.
			// For search it puts focus back on the search field; for the other statuses it
			// advances the ViewFlipper.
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
			// Sent by LoadPageCountTask when pageCount comes out as zero. It resets the pager to
			// 1/1, clears all four slots (page 1 is current now, so they really clear), shows the
			// dialog for the status and queues its own dismissal.
			case 11:
				for (int i = 0; i < 4; i++) {
					currPage = 1;
					pageCount = 1;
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
				Message m1 = handler.obtainMessage();
				m1.what = 12;
				handler.sendMessageDelayed(m1, 2000);
				break;
			// Sent by LoadImageThread when it starts work on a slot of the current page.
			case 13:
				int process_index = msg.arg1;
				showImageProcess(process_index);
				break;
			// Prefetch requested by willLoadMore. The page must lie in 1..pageCount and within
			// WILL_LOAD_PAGE_COUNT of currPage, and its list must not be cached yet. For example,
			// with currPage 3 and pageCount 3, a request for page 4 is dropped and one for page 2
			// starts a load only if page 2 is uncached.
			case 15:
				int p = msg.arg1;
				if (p > 0 && p <= pageCount
						&& Math.abs(p - currPage) <= WILL_LOAD_PAGE_COUNT) {
					if (app.getCacheData(p) == null) {
						app.tpe.execute(new LoadImageListThread(p));
					}
				}
				break;
			// Sent by readCacheForServer when the current page's list is missing. The bounds match
			// case 15 but there is no cache check; the runThreads check in LoadImageListThread
			// stops a second fetch of a URL already in flight.
			case 16:
				int p2 = msg.arg1;
				if (p2 > 0 && p2 <= pageCount
						&& Math.abs(p2 - currPage) <= WILL_LOAD_PAGE_COUNT) {
					AWLog.i("Load list:" + p2);
					app.tpe.execute(new LoadImageListThread(p2));
				}
				break;
			}
		}
	};
	/**
	 * Labels "Page 1" to "Page N" for the page-picker dialog. LoadPageCountTask rebuilds them on
	 * every recount.
	 */
	private String[] pagenum;
	
	/**
	 * Runs CacheFileMonitorTimer, which startJob schedules. onDestroy cancels it.
	 */
	Timer timer = new Timer();
	private ProgressBar loading;
	public GestureDetector mGestureDetector;
	public RelativeLayout view1;
	public RelativeLayout view2;
	/**
	 * finish() closes the activity only once this flag is true; otherwise it asks the user to
	 * confirm first.
	 */
	private boolean isflinish = false;
	/**
	 * How far from currPage a page may be and still get its list or images loaded. Work for pages
	 * further away is skipped.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	public ProgressDialog loadDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	/**
	 * One spinner per slot, indexed like the ImageViews. onShowImage hides a spinner when its
	 * bitmap arrives.
	 */
	private ArrayList<ProgressBar> processs;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	/**
	 * Dialog ids for showDialog and onCreateDialog. UPLOAD_DIALOG continues the same numbering
	 * with 7.
	 */
	public static final int ALERT_LOAD_DATA = 1, NO_DATA = 2, FLINISH_APP = 3,
			NO_SEARCH_DATA = 4, NO_FAVORITE_DATA = 5, NO_HISTORY_DATA = 6;
	/**
	 * Action of the broadcast that InitAppTask sends about the recommended app.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.snowwallpapers.alert";
	private static final int UPLOAD_DIALOG = 7;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// The platform requires requestWindowFeature before setContentView. The init calls must
		// follow setContentView because each one looks up views. initAnimation's listeners use
		// views bound by initView, and changeAppStatus comes last because it starts loads that
		// draw into those views.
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

	// status: 1 start, 2 search, 3 favorites, 4 history, 5 category or sort change
	private void changeAppStatus(int status) {
		// This check runs before the status is stored, so an empty search leaves the previous
		// status and its pages untouched.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// Status 1 goes through startJob, which checks the network and starts the timer,
		// categories and settings tasks. Every other status only recounts pages with
		// LoadPageCountTask.
		if (app.getStatus() != status)
			app.setStatus(status);
		switch (app.getStatus()) {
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
				// Hides the soft keyboard so the results are not covered by it.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),0);
				// Generated view ids are not small numbers like 3, so buttonCheck takes its
				// default branch and shows all three sort buttons unselected for search, favorites
				// and history.
				buttonCheck(3);
				currPage = 1;
				new LoadPageCountTask().execute(0);
			}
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
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Shows the slot's spinner and redraws the slot with no bitmap and the placeholder background.
	 * The spinner stays until onShowImage receives a bitmap for that slot.
	 */
	private void showImageProcess(int process_index) {
		processs.get(process_index).setVisibility(View.VISIBLE);
		onShowImage(currPage, process_index, true, null);
	}

	/**
	 * With no active network it shows an error whose OK button sets isflinish and closes the
	 * activity; in that case nothing is loaded. Otherwise it starts the file-cache check, the page
	 * count, the category load and the settings check.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after 60 s, then every 60 s, on the Timer's own thread.
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute runs AsyncTasks one at a time. InitAppTask can
			// sleep for many seconds, so it gets the thread pool to keep later page-count tasks
			// from waiting behind it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Cancelling the timer stops the file-cache check from running after the activity is gone.
	 */
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Posts two code-15 messages, one for the next page and one for the previous page. The page in
	 * the direction of travel fires first. For example, after a forward fling to page 4, page 5 is
	 * requested at 2000 ms and page 3 at 3000 ms. Out-of-range pages such as 0 are dropped by the
	 * handler.
	 */
	private void willLoadMore(int page) {
		int timeout1, timeout2;
		if (isNext) {
			timeout1 = 2000;
			timeout2 = 3000;
		} else {
			timeout1 = 3000;
			timeout2 = 2000;
		}
		Message m = handler.obtainMessage();
		m.what = 15;
		m.arg1 = page + 1;
		handler.sendMessageDelayed(m, timeout1);
		Message m1 = handler.obtainMessage();
		m1.what = 15;
		m1.arg1 = page - 1;
		handler.sendMessageDelayed(m1, timeout2);
	}

	/**
	 * Call after currPage changes. It draws that page from the source the status selects, updates
	 * the "current/total" label (for example "2/7") and schedules the neighbour prefetch.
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
	 * createCurrPageData gives the image URLs for one page. Each URL is rewritten with
	 * StringUtil.reDoUrl and "s240" and then read from the local file cache. A miss asks
	 * imageHandler (code 2) to download the image 500 ms later, and slots beyond the list end are
	 * cleared.
	 */
	private void readCacheForLocal(int page) {
		List<String> currdata = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < currdata.size()) {
				String imageUrl = currdata.get(i);
				String smallImageUrl = StringUtil
						.reDoUrl(imageUrl, "s240");
				Bitmap bitmap = DalvonixTools.readImage(this, smallImageUrl, false);
				// The placeholder background is set even when the bitmap is found.
				onShowImage(page, i, true, bitmap);
				if (bitmap == null) {
					Message m = imageHandler.obtainMessage();
					m.what = 2;
					m.arg1 = page;
					m.arg2 = i;
					imageHandler.sendMessageDelayed(m, 500);
				}
			} else {
				onShowImage(page, i, false, null);
			}
		}
	}

	/**
	 * If the page's list is not cached, it clears all four slots and asks the handler (code 16) to
	 * fetch the list after 500 ms. Otherwise it draws the cached thumbnails, with a placeholder
	 * background and a delayed download only where the local read fails.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> currdata = app.getCacheData(page);
		if (currdata == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message m = handler.obtainMessage();
			m.what = 16;
			m.arg1 = page;
			handler.sendMessageDelayed(m, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < currdata.size()) {
					WallpaperBean w = currdata.get(i);
					Bitmap bitmap = DalvonixTools.readImage(this, w.thumbnail, false);
					onShowImage(page, i, bitmap == null, bitmap);
					if (bitmap == null) {
						Message m = imageHandler.obtainMessage();
						m.what = 2;
						m.arg1 = page;
						m.arg2 = i;
						imageHandler.sendMessageDelayed(m, 500);
					}
				} else {
					onShowImage(page, i, false, null);
				}
			}
		}
	}

	/**
	 * Draws only when page is still currPage; a bitmap for any other page is recycled because no
	 * view will show it. The target is whichever page view is visible, and onFling swaps
	 * visibility before calling onChangeBegin, so the incoming view is the one filled. A null
	 * bitmap clears the slot.
	 */
	private void onShowImage(int page, int index, boolean isBackground,
			Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null)
				bitmap.recycle();
		} else {
			ArrayList<ImageView> imageViews = null;
			if (view1.getVisibility() == View.VISIBLE) {
				imageViews = imageViewMap.get("view1");
			} else {
				imageViews = imageViewMap.get("view2");
			}
			if (imageViews != null) {
				ImageView imageview = imageViews.get(index);
				imageview.setImageBitmap(bitmap);
				if (isBackground)
					imageview.setBackgroundResource(R.drawable.imageback);
				else
					imageview.setBackgroundDrawable(null);
			}

			// Only a real bitmap hides the spinner, so a slot that is cleared or still waiting
			// keeps whatever spinner state it had.
			if (bitmap != null && page == currPage) {
				processs.get(index).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adds six items whose ids are the MENU_ constants, each with an icon and a letter shortcut.
	 */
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

	/**
	 * Search reveals the search bar and hides the page label, the menu toggle and the menu bar.
	 * Share acts only once InitAppTask has stored a share title. Upload opens a confirmation
	 * dialog first.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SampleStudio");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// A missing store app raises ActivityNotFoundException; it is only logged, so the menu
			// does nothing.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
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
			return true;
		case MENU_PREFERENCES:
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			return true;
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_UPLOAD:
			WallpapersBoxActivity.this.showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The listeners hand the screen between the menu bar on one side and the menu toggle and page
	 * label on the other. fade_in hides the toggle and label when it starts and shows the menus
	 * when it ends; fade_out reverses that when it ends.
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

		// Runs when a forward page turn starts. It fades the menus in on page 1 or out if they are
		// showing. The third branch restores the toggle and label after the search menu hid them.
		// Any open search bar is closed.
		right_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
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

		// Same as right_in for backward turns, but without the branch that restores the toggle and
		// label.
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
	 * A sort button highlights itself, sets the URL type and recounts pages under status 5. The
	 * tags and menu buttons advance the ViewFlipper. The page label opens a picker built from
	 * pagenum.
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
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The picker's index starts at 0 and pages start at 1, so choosing
							// "Page 3" (which 2) sets currPage to 3.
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
	 * Returning true claims the touch-down, so the detector keeps receiving the gesture and can
	 * report flings and taps.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * get4Position maps the tap to a slot index. A page is opened only when that index has an
	 * entry in the current page's data: the cached server list for statuses 1, 2 and 5, or the
	 * local list for 3 and 4. PhotoActivity receives the slot, the page count and the current
	 * page.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int index = -1;
		switch (app.getStatus()) {
		case 2:
		case 1:
		case 5:
			// No cached list means the page is still loading, so the tap is ignored.
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage)))
				return false;
			ArrayList<WallpaperBean> cachedata = DalvonixApp.cache.get(app
					.currURL(currPage));
			if (cachedata == null || cachedata.size() <= 0)
				return false;
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= cachedata.size())
				return false;
			break;
		case 3:
		case 4:
			List<String> currPageData = app.createCurrPageData(currPage);
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= currPageData.size())
				return false;
			break;
		}

		if (index >= 0) {
			Intent it = new Intent(this, PhotoActivity.class);
			it.putExtra("position", index);
			it.putExtra("pageCount", pageCount);
			it.putExtra("currPage", currPage);
			startActivity(it);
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
	 * Vertical travel over 250 px cancels the gesture. Horizontal travel over 100 px at more than
	 * 200 px/s turns the page. For example, a swipe from x 400 to x 250 with dy 30 and velocityX
	 * -900 goes to the next page.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		float offset = Math.abs(e1.getY() - e2.getY());
		if (offset > 250) {
			return false;
		}
		// Finger moved left, so go forward. On the last page a toast is shown instead.
		if (((e1.getX() - e2.getX()) > 100)
				&& (Math.abs(velocityX) > 200)) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
				return false;
			} else {
				currPage++;
				// Visibility is swapped and isNext set before onChangeBegin, because onShowImage
				// draws into the visible view and willLoadMore reads isNext. The animations then
				// slide the old view out and the new one in.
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
		} else if (((e2.getX() - e1.getX()) > 100)
				&& (Math.abs(velocityX) > 200)) {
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
		return false;
	}


	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collects each page view's four slot ImageViews in order and routes touches from both page
	 * views to one GestureDetector whose listener is this activity.
	 */
	private void initMainView() {
		int[] imgs1 = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2,
				R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			ImageView iv = (ImageView) findViewById(imgs1[i]);
			imageViews1.add(iv);
		}

		int[] imgs2 = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2,
				R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			ImageView iv = (ImageView) findViewById(imgs2[i]);
			imageViews2.add(iv);
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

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
	 * Binds the controls to their fields and listeners. The category gallery and the expandable
	 * list share the categoryTag index, so selecting gallery item n jumps the list to group n.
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
		
		loading = (ProgressBar)findViewById(R.id.loading);
		int[] processid = {R.id.process0,R.id.process1,R.id.process2,R.id.process3};
		processs = new ArrayList<ProgressBar>();
		for(int i =0;i<processid.length;i++){
			processs.add((ProgressBar) findViewById(processid[i]));
		}

		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);

		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);

		searchtext = (EditText) findViewById(R.id.searchtext);

		searchview = (RelativeLayout) findViewById(R.id.searchview);

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// Picking a category advances the ViewFlipper. Titles "Favorites" and "History" switch to
		// status 3 or 4; any other category sets its source URL, selects the latest sort and
		// recounts under status 5.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory m = app.categoryChild.get(groupPosition).get(
						childPosition);
				if ("Favorites".equals(m.getTitle())) {
					changeAppStatus(3);
				} else if ("History".equals(m.getTitle())) {
					changeAppStatus(4);
				} else {
					app.setCurrUrl(m.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(5);
				}
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Fetches the category tree in the background and fills app.categoryTag and app.categoryChild
	 * in tag order. It publishes SHOW_CATEGORY once, so titles appear before any cover arrives,
	 * then downloads each cover and publishes SHOW_CATEGORY_IMAGE after each one to refresh the
	 * list.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// Groups follow the order of the "tags" list, and each group gets the entry for
				// its tag from the "data" map.
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					DalvonixCategory ac;
					for (int j = 0; j < acs.size(); j++) {
						ac = acs.get(j);
						// These two entries use built-in icons in getChildView, so they have no
						// cover to download.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle()))
							continue;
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

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();
				// The gallery of group tabs is shown only when there are more than two groups;
				// otherwise it is hidden.
				if (app.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
				// Opens every group so all categories are visible at once.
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
	 * Groups come from categoryTag and children from categoryChild at the same index, with ids
	 * equal to positions.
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
			// A group's children form one rounded block. A single child is rounded on all sides;
			// otherwise the first child is rounded at the top, the last at the bottom and the rest
			// not at all.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else {
				if (childPosition == 0)
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				else if (isLastChild)
					convertView
							.setBackgroundResource(R.drawable.item_down_radius);
				else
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
	 * One gallery tab per category tag, showing the tag text.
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
	 * Downloads the settings JSON and stores the recommended-app and sharing texts in app. It
	 * picks the "cn" variants when the device language is "zh" and "en" otherwise. A non-zero
	 * alert time leads to caching the app icon, waiting, and then checking whether the recommended
	 * package is installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;

		static final int NEED_UPDATE = 2;

		static final int NEED_INSTALL = 3;

		static final int NET_ERROR = 4;

		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			String result = null;
			HttpUtils.requestXML("http://status.vendor.example/status.php");
			result = HttpUtils.requestXML("http://settings.wallpaperhost.example/setting");
			// Only the two-letter language code is compared, so any Chinese locale takes the "cn"
			// texts.
			String curr_locale = Locale.getDefault().getLanguage();
			try {
				if (result != null && result.length() > 0) {
					JSONObject jsonobj = new JSONObject(result);
					app.setRecommend_app(jsonobj.getString("recommend_app"));
					app.setRecommend_app_version(jsonobj
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(jsonobj
							.getString("recommend_app_icon"));
					JSONObject recommend_app_titles = jsonobj
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = jsonobj
							.getJSONObject("recommend_app_description");
					if (curr_locale.equals("zh")) {
						app.setRecommend_app_title(recommend_app_titles
								.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions
								.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_titles
								.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions
								.getString("en"));
					}
					app.setShare_app(jsonobj.getString("share_app"));
					JSONObject share_app_descriptions = jsonobj
							.getJSONObject("share_app_description");
					JSONObject share_app_titles = jsonobj
							.getJSONObject("share_app_title");
					if (curr_locale.equals("zh")) {
						app.setShare_app_description(share_app_descriptions
								.getString("cn"));
						app.setShare_app_title(share_app_titles
								.getString("cn"));
					} else {
						app.setShare_app_description(share_app_descriptions
								.getString("en"));
						app.setShare_app_title(share_app_titles
								.getString("en"));
					}
					JSONObject share_picture_titles = jsonobj
							.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = jsonobj
							.getJSONObject("share_picture_description");
					if (curr_locale.equals("zh")) {
						app.setShare_picture_description(share_picture_descriptions
								.getString("cn"));
						app.setShare_picture_title(share_picture_titles
								.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_descriptions
								.getString("en"));
						app.setShare_picture_title(share_picture_titles
								.getString("en"));
					}
					// Every key read here is required; a missing key throws JSONException, which
					// returns NET_ERROR.
					long recomment_alert_time = jsonobj
							.getLong("recomment_alert_time");
					if (recomment_alert_time == 0) {
						return NO_ALERT;
					} else {
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
								app.getRecommend_app_icon(), false, true);
						// Without the icon no alert is raised, and the result is NET_ERROR.
						if (bitmap == null)
							return NET_ERROR;
						try {
							// The value is in seconds; for example, 30 gives a 30000 ms pause on
							// this executor thread.
							Thread.sleep(1000 * recomment_alert_time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Throws NameNotFoundException when the package is absent, which the outer
						// catch turns into NEED_INSTALL. A found package returns 6, which no case
						// in onPostExecute handles, so nothing is broadcast.
						getPackageManager().getPackageInfo(
								app.getRecommend_app(), 0);
						// recommended app is already installed: no alert
						return 6;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
			// Reached when the settings response is null or empty.
			return NET_ERROR;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
				Intent i = new Intent();
				i.setAction(ALERT_MESSAGE_ACTION);
				i.putExtra("app", app.getRecommend_app());
				i.putExtra("app_version", app.getRecommend_app_version());
				i.putExtra("app_icon", app.getRecommend_app_icon());
				i.putExtra("title", app.getRecommend_app_title());
				i.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(i);
				break;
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
	 * The chosen sort button gets the select drawable and white text, and the other two get
	 * unselected drawables and black text. Any other value marks all three unselected.
	 */
	void buttonCheck(int type) {
		switch (type) {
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
	 * Fetches one page's wallpaper list on app.tpe and stores it in DalvonixApp.cache under the
	 * page URL. For the current page it then delivers the thumbnails: local hits go to
	 * imageHandler as code 5, and misses are queued as LoadImageThread. Neighbour pages are only
	 * cached; their images are read when the user reaches them.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		public void run() {
			// The user may have flung on while this task waited in the pool; pages more than one
			// away are skipped.
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
				return;
			if (page == currPage) {
				handler.sendEmptyMessage(6);
			}
			String url = app.currURL(page);
			// If another worker is already fetching this URL, this one returns. A list for a page
			// the user has left is not drawn here; readCacheForServer reads it from the cache
			// later.
			if (!runThreads.contains(url)) {
				runThreads.add(url);
			} else {
				return;
			}
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
			// A failed or empty list is not cached, so the next visit posts code 16 and tries
			// again. The loading bar is hidden only when the page is still current.
			if (result == null || result.size() <= 0) {
				runThreads.remove(url);
				if (page == currPage) {
					handler.sendEmptyMessage(7);
				}
				return;
			}
			DalvonixApp.cache.put(url, result);
			runThreads.remove(url);
			// Less than 1 means the page is still the current one.
			if (Math.abs(page - currPage) < WILL_LOAD_PAGE_COUNT) {
				handler.sendEmptyMessage(7);
				for (int i = 0; i < result.size(); i++) {
					WallpaperBean w = result.get(i);
					Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, w.thumbnail, false);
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

	/**
	 * Downloads one slot's thumbnail on app.tpe. The URL comes from the cached server list or, for
	 * favorites and history, from the local list rewritten with "s240". The bitmap goes to
	 * imageHandler if the page is still current and is recycled otherwise; a failed download posts
	 * nothing.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
				return;
			// Shows the slot spinner through the main-thread handler, since views may only be
			// touched on the UI thread.
			if (page == currPage) {
				Message m = handler.obtainMessage();
				m.what = 13;
				m.arg1 = position;
				m.sendToTarget();
			}
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<WallpaperBean> data = app.getCacheData(page);
				if (data != null && position < data.size()) {
					url = data.get(position).thumbnail;
				}
				break;
			case 3:
			case 4:
				List<String> currdata = app.createCurrPageData(page);
				if (position < currdata.size()) {
					String imageUrl = currdata.get(position);
					url = StringUtil.reDoUrl(imageUrl, "s240");
				}
				break;
			}
			// No URL is found when the page's list or slot no longer exists, for example after the
			// status changed.
			if (StringUtil.isNull(url))
				return;
			if (!runThreads.contains(url)) {
				runThreads.add(url);
			} else {
				return;
			}
			// The URL stays in runThreads during the blocking download, so a second request for
			// the same slot returns early.
			Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false, false);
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

	/**
	 * Main-thread handler for single images. Code 2 retries a slot download after a local-cache
	 * miss, with the same page bounds as handler code 15. Code 5 delivers a bitmap to onShowImage,
	 * which drops it if the page has changed.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				int p = msg.arg1;
				if (p > 0 && p <= pageCount
						&& Math.abs(p - currPage) <= WILL_LOAD_PAGE_COUNT) {
					app.tpe.execute(new LoadImageThread(p, msg.arg2));
				}
				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap is drawn with the placeholder background.
				onShowImage(msg.arg1, msg.arg2, bitmap == null ? true : false,
						bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Works out pageCount for the current status, builds the page labels and then draws the
	 * current page. Server statuses show a loading dialog around the work; favorites and history
	 * do not.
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

		/**
		 * Runs on a background thread; publishProgress moves the onChangeBegin call back to the UI
		 * thread.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// Page 0 makes currURL a key for the whole listing rather than for one page. Only
				// positive counts are cached, so a failed count is fetched again next time.
				String url = app.currURL(0);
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
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (null != localTemp && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give 8/4+1 = 3 pages and 8 give
					// 7/4+1 = 2.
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
				publishProgress(CHANGE_VIEW);
			} else {
				// Zero pages skips drawing and lets handler code 11 show the matching no-data
				// dialog.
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
				// The field is set only once onCreateDialog has built the dialog, so it is checked
				// for null before dismissing.
				if (loadDataDialog != null && loadDataDialog.isShowing())
					loadDataDialog.dismiss();
				break;
			}
		}
	}

	/**
	 * The first call, for example from the back key, only shows the quit confirmation. Its OK
	 * button sets isflinish and calls back in, which closes the database helper and then finishes.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}
	
	/**
	 * Runs on the Timer thread every minute. Below 60 private files it does nothing. At 60 or more
	 * it deletes every file whose name does not start with "cate_", under any status from 1 to 5;
	 * for example, 75 files leave only the "cate_" files.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files == null || files.length <= 0)
				return;
			AWLog.i("curr cache file count :" + files.length);
			if (files.length < 60)
				return;
			for (String f : files) {
				if (f.startsWith("cate_"))
					continue;
				switch (app.getStatus()) {
					case 1:
					case 2:
					case 5:
						deleteFile(f);
						break;
					case 3:
					case 4:
						deleteFile(f);
						break;
				}
			}
		}
	}
	
	public void initAdView() {
		// 1000 * 60 * 5 = 300000 ms, so the ad configuration expires after five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float DENSITY = this.getResources().getDisplayMetrics().density;
		// Converts the 320 x 52 dp banner to pixels, rounding to nearest; at density 1.5 this
		// gives 480 x 78 px.
		int ad_width = (int) (320 * DENSITY + 0.5f);
		int ad_height = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				ad_width, ad_height);
		// 调整广告条的位置
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// 把广告条放到xml文件所指定的容器中
		RelativeLayout adlayout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		adlayout.addView(adWhirlLayout, adWhirlLayoutParams);
		adlayout.invalidate();
	}

	/**
	 * Managed dialogs are built once per id and reused by showDialog. The fields set here are the
	 * references that handler code 12 and LoadPageCountTask later dismiss.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// A cancelable dialog lets the user close the loading dialog with back while the count
			// is still running.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog =  new AlertDialog.Builder(this).setMessage(
							R.string.no_data).create();
			dialog = nodataDialog;
			break;
		// Cancel leaves isflinish false, so the activity stays open.
		case FLINISH_APP:
			builder = new AlertDialog.Builder(this);
			dialog = builder.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

								}
							}).create();
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(
							R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(
							R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;case NO_HISTORY_DATA:
				noHistoryDialog= new AlertDialog.Builder(this).setMessage(
								R.string.no_histroy_data).create();
				dialog = noHistoryDialog;
				break;
		// OK opens UploadActivity; cancel just closes the dialog.
		case UPLOAD_DIALOG:
			builder = new AlertDialog.Builder(this);
			dialog = builder.setTitle(R.string.upload_title).setMessage(R.string.upload_licensed)
			.setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
							startActivity(it);
						}
					})
			.setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

						}
					}).create();
			break;
		}
		return dialog;
	}

}
