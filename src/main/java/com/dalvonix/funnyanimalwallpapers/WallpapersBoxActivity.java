/*
 * Shows wallpaper thumbnails four to a page and lets the user swipe between pages, pick a category
 * or sort order, search, and tap a thumbnail to open PhotoActivity. A status number kept in the
 * application object picks the source: server lists for startup, search and category (1, 2, 5), or
 * the local favorites and history lists (3, 4). LoadPageCountTask sets pageCount, then
 * onChangeBegin renders currPage and schedules prefetches of the neighbouring pages. Runnables on
 * app.tpe fetch lists and thumbnails and post results to two Handlers, which drop work for any
 * page more than one away from currPage. Two layouts, view1 and view2, take turns for the slide
 * animations, and onShowImage writes into whichever one is visible.
 */
package com.dalvonix.funnyanimalwallpapers;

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
import com.dalvonix.funnyanimalwallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimalwallpapers.data.WallpaperBean;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimalwallpapers.util.HttpUtils;
import com.dalvonix.funnyanimalwallpapers.util.StringUtil;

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
 * Listens for clicks on its own buttons and for gestures on the two page layouts, which route
 * their touch events through mGestureDetector to this activity.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {

	/****************** Status... ********************************/
	public static final int ALERT_LOAD_DATA = 1;
	/**
	 * Dialog ids for showDialog; the handler's case 11 picks NO_DATA, NO_SEARCH_DATA,
	 * NO_FAVORITE_DATA or NO_HISTORY_DATA from the current status.
	 */
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Action of the broadcast that InitAppTask sends when the recommended app is not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.funnyanimalwallpapers.alert";

	/******************MenuItems********************************/
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/***************** Alert Dialog *********************/
	public AlertDialog nodataDialog;
	/**
	 * Set on first creation in onCreateDialog; handler case 12 dismisses these if they exist, so
	 * they stay null until their dialog has been shown once.
	 */
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	/**
	 * WILL_LOAD_PAGE_COUNT has the same value as ALERT_LOAD_DATA, so
	 * showDialog(WILL_LOAD_PAGE_COUNT) builds this progress dialog, which onPostExecute later
	 * dismisses.
	 */
	public ProgressDialog loadDataDialog;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Passed to app.setUrlType to choose the sort order; app.currURL(page) builds the page URL
	 * from the type and the current URL.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	/**
	 * URLs of list and thumbnail fetches in flight; a runnable returns early if its URL is already
	 * here, so two threads never fetch the same URL at once. Vector keeps add, remove and contains
	 * synchronized across pool threads.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private Gallery categallery;
	private ExpandableListView catelist;
	private LinearLayout menus;
	private RelativeLayout searchview;
	/**
	 * Only one of the two is VISIBLE at a time; onFling swaps them and onShowImage writes into the
	 * visible one.
	 */
	public RelativeLayout view1, view2;
	private ViewFlipper viewFlipper;
	private TextView pageText, popularbutton, latestbutton, randombutton;
	private ProgressBar loading;
	private ImageButton searchbutton;
	public static EditText searchtext;
	private ImageView showmenu;
	/**
	 * Written by LoadPageCountTask on a background thread and reset to 1 by handler case 11; every
	 * range check on a page number compares against it.
	 */
	public int pageCount;
	/**
	 * The page shown, starting at 1. Runnables compare their page with it to decide whether a
	 * result is still wanted.
	 */
	public int currPage;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	public Animation right_in, left_out, in_left, out_right, fade_in,
			fade_out;
	public GestureDetector mGestureDetector;
	/**
	 * Keys "view1" and "view2" each map to that layout's four ImageViews, in slot order 0 to 3.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * One progress spinner per slot, index 0 to 3; showImageProcess makes one visible and
	 * onShowImage hides it when that slot's bitmap arrives.
	 */
	private ArrayList<ProgressBar> processs;
	private DalvonixApp app;

	/**
	 * True after a swipe to the next page; willLoadMore uses it to fetch the page in the direction
	 * of travel first.
	 */
	private boolean isNext;
	/**
	 * Labels for the page picker, one per page, rebuilt each time LoadPageCountTask finds a
	 * positive pageCount.
	 */
	private String[] pagenum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();

		// requestWindowFeature has to run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		// initView runs first because the animation listeners set up in initAnimation use menus,
		// showmenu, pageText and searchview. initMainView has to build imageViewMap and the two
		// layouts before changeAppStatus(1) starts work that calls onShowImage.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);
	}

	// status: 1 startup, 2 search, 3 favorites, 4 history, 5 category / sort order
	private void changeAppStatus(int status) {
		// A search with empty text returns before the status is stored, so the previous source
		// stays active.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}

		// Every branch resets to page 1. Status 1 also starts the network setup in startJob; the
		// others only reload the page count, which then renders page 1 through onChangeBegin.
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
				return;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);

			// 3 is not one of the sort-button ids, so buttonCheck falls to its default branch and
			// unselects all three sort buttons; search, favorites and history lists have no sort
			// order.
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 3:
		case 4:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Runs on the UI thread for handler message 13. It shows the slot's spinner and clears that
	 * slot to the loading background while LoadImageThread fetches the thumbnail.
	 */
	private void showImageProcess(final int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * Runs CacheFileMonitorTimer; onDestroy cancels it so the task stops with the activity.
	 */
	Timer timer = new Timer();

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the only button on the dialog sets isflinish and finishes, so
		// the confirm-exit dialog in finish() is skipped.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			TimerTask task = new CacheFileMonitorTimer();
			// First run one minute after start, then every minute (60 * 1000 = 60000 ms).
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute() runs AsyncTasks one at a time. InitAppTask can
			// sleep for seconds, so it goes on the thread pool to keep it from delaying later
			// tasks such as LoadPageCountTask.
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
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Posts message 15 for the next and the previous page. After a forward swipe the next page
	 * goes after 2000 ms and the previous after 3000 ms; after a backward swipe the delays are
	 * reversed. Example: on page 4 after a forward swipe, page 5 is requested at 2 s and page 3 at
	 * 3 s. Handler case 15 drops pages outside 1..pageCount or no longer next to currPage.
	 */
	private void willLoadMore(int curr) {
		int time1;
		int time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = curr + 1;
		handler.sendMessageDelayed(msg1, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = curr - 1;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * Renders currPage from the source for the current status, updates the "current/total" label
	 * (for example "3/7") and queues neighbour prefetches. Callers set currPage and swap the
	 * visible layout before calling it.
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
	 * Favorites and history come from app.createCurrPageData, which gives up to four URLs for the
	 * page. Each URL is rewritten with StringUtil.reDoUrl and read from local storage. Every
	 * filled slot keeps the loading background, slots past the list end are cleared, and each miss
	 * schedules a download through imageHandler message 2 after 500 ms.
	 */
	private void readCacheForLocal(int thispage) {
		Bitmap thumbnail;
		List<String> urls = app.createCurrPageData(thispage);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < urls.size()) {
				thumbnail = DalvonixTools.readImage(WallpapersBoxActivity.this,
						StringUtil.reDoUrl(urls.get(i), "s240"), false);
				onShowImage(thispage, i, true, thumbnail);
				if (thumbnail == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = thispage;
					msg.arg2 = i;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				onShowImage(thispage, i, false, null);
			}
		}
	}

	/**
	 * Server pages come from app.getCacheData(page). When the list is not cached yet, all four
	 * slots are blanked and message 16 asks, after 500 ms, for the list to be fetched; that fetch
	 * then posts the thumbnails.
	 */
	private void readCacheForServer(int thispage) {
		ArrayList<WallpaperBean> beans = app.getCacheData(thispage);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(thispage, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = thispage;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			Bitmap bitmap;
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					bitmap = DalvonixTools.readImage(
							WallpapersBoxActivity.this,
							beans.get(i).thumbnail, false);
					// A slot with no stored thumbnail keeps the loading background until
					// LoadImageThread delivers the bitmap.
					onShowImage(thispage, i, (bitmap == null), bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = thispage;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					onShowImage(thispage, i, false, null);
				}
			}
		}
	}

	/**
	 * Results for a page other than currPage are dropped, and their bitmaps recycled, because the
	 * layouts hold only the current page. isLoading picks the placeholder background. A null
	 * bitmap with isLoading false leaves the slot empty, which is how slots past the end of a
	 * short page are cleared.
	 */
	private void onShowImage(int thispage, int position, boolean isLoading,
			Bitmap bitmap) {
		if (thispage != currPage) {
			if(bitmap != null){
				bitmap.recycle();
			}
			return;
		}
		ArrayList<ImageView> imageViews;
		if (view1.getVisibility() == View.VISIBLE) {
			imageViews = imageViewMap.get("view1");
		} else {
			imageViews = imageViewMap.get("view2");
		}
		if (imageViews != null) {
			ImageView imageview = imageViews.get(position);
			imageview.setImageBitmap(bitmap);
			if (isLoading) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}
		// The per-slot spinner is hidden only once a real bitmap has been placed.
		if (bitmap != null && thispage == currPage) {
			processs.get(position).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids come from Menu.FIRST upward; onOptionsItemSelected switches on them.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			handled = true;
			break;
		case MENU_APP:
			// If no app on the device handles this market URI, startActivity throws
			// ActivityNotFoundException; catching it keeps the menu tap from crashing the
			// activity.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}

			handled = true;
			break;
		case MENU_SEARCH:
			// Opens the search bar and hides the page label, the menu toggle and the menu bar
			// while it is showing; the slide animation listeners hide it again on the next page
			// change.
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
			handled = true;
			break;
		case MENU_PREFERENCES:
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);
			handled = true;
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			handled = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// Share text comes from the remote settings loaded by InitAppTask; until a title has
			// been loaded, the item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				share.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				share.setType("text/plain");
				startActivity(share);
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Sets up the page-slide and menu fade animations. Their listeners keep three views in step:
	 * the menu bar (menus), the button that reopens it (showmenu) and the page label (pageText).
	 * When one is shown the others are hidden.
	 */
	public void initAnimation() {
		right_in = AnimationUtils
				.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// fade_in hides the toggle and page label when it starts and shows the menu bar when it
		// ends. fade_out reverses this when it ends.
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

		// Runs when the next page slides in. A visible menu bar fades out. If the bar is hidden
		// and the toggle is gone, the toggle and page label come back. An open search bar is
		// closed either way.
		right_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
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

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		// Runs when the previous page slides in. Arriving on page 1 with the bar hidden fades the
		// menu bar in; otherwise a visible bar fades out.
		in_left.setAnimationListener(new Animation.AnimationListener() {

			@Override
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
		// The flipper holds the main page and the category list; showNext switches between them,
		// so menubutton, tags and a category pick all toggle the same way.
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		// Each sort button highlights itself, sets the URL type and reloads as status 5, which
		// resets to page 1 and recounts pages for the new URL.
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
			// Lists the pagenum labels. Picking item which goes to page which + 1, for example the
			// third label (which = 2) opens page 3, with no layout swap or slide animation.
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
					R.string.page_num).setIcon(R.drawable.book).setItems(
					pagenum, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							currPage = which + 1;
							onChangeBegin();
						}
					}).show();
			break;
		}
	}

	/**
	 * Returning true reports the down event as consumed, so the touch listener keeps getting the
	 * rest of the gesture and tap and fling detection can work.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Maps the tap to a slot index with DalvonixTools.get4Position and opens that wallpaper in
	 * PhotoActivity with the page numbers. Taps on pages with no cached list, or on empty slots
	 * past the end of the list, are ignored. It always returns false.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		ArrayList<WallpaperBean> items;
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (DalvonixApp.cache
					.containsKey(app.currURL(currPage))) {
				items = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (items == null || items.size() <= 0) {
					return false;
				}
				// For server statuses the slot has to fall inside the cached list for this page;
				// with two wallpapers, slots 2 and 3 are rejected.
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= items.size()) {
					return false;
				}
			} else {
				return false;
			}
			break;
		case 3:
		case 4:
			List<String> urls = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= urls.size()) {
				return false;
			}
			break;
		}

		if (position >= 0) {
			Intent i = new Intent(WallpapersBoxActivity.this,
					PhotoActivity.class);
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

	/**
	 * A swipe counts only if vertical drift is at most 250 px, horizontal travel is over 100 px
	 * and horizontal speed is over 200. Example: start x 400, end x 250, speed 900 gives 150 > 100
	 * leftward, so the next page opens; a rightward swipe opens the previous one. The first and
	 * last pages show a toast instead.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(WallpapersBoxActivity.this,
						getString(R.string.lastpage));
				return false;
			}
			currPage++;
			// Visibility is swapped before onChangeBegin so onShowImage writes the new page into
			// the layout that is sliding in; the old layout keeps the outgoing page for the
			// animation.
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
				DalvonixTools.tolMessage(WallpapersBoxActivity.this,
						getString(R.string.firstpage));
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

	public void tolMessage(String msg) {
		Toast.makeText(WallpapersBoxActivity.this, msg, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Collects each layout's four ImageViews in slot order under "view1" and "view2", and sends
	 * touches on both layouts to one GestureDetector built with this activity as listener.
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

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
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
		// Making the layouts long-clickable keeps them receiving the whole touch sequence, which
		// the fling detection needs.
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * Thumbnail delivery on the UI thread. Message 5 carries a bitmap for page arg1, slot arg2,
	 * and a null bitmap keeps the loading background. Message 2 retries a missing thumbnail on the
	 * pool, unless the page is out of range or more than one page from currPage.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				Bitmap bt = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, !(bt != null), bt);
				break;
			case 2:
				int page = msg.arg1;
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > 1) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Set only after the user confirms exit or dismisses the no-network dialog; finish() shows the
	 * confirm dialog while it is false.
	 */
	private boolean isflinish = false;
	/**
	 * Feeds the expandable category list: groups are app.categoryTag and each group's children are
	 * the matching list in app.categoryChild, filled by LoadCategorysTask in the same order.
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
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorychild,
						null);
			}
			// Background is chosen by position in the group: an only child is rounded on all
			// corners, the first at the top, the last at the bottom, and the rest square, so each
			// group draws as one rounded block.
			int size = app.categoryChild.get(groupPosition).size();
			if(size == 1){
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			}else if(childPosition == 0){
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

			DalvonixCategory ac = app.categoryChild
					.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			// Favorites and History entries use platform icons; other categories show the cover
			// bitmap, which stays null until LoadCategorysTask has loaded it.
			if ("Favorites".equals(ac.getTitle())) {
				child_icon
						.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon
						.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
				child_icon.setImageBitmap(app.categoryChild
						.get(groupPosition).get(childPosition).getBitmap());
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Gallery of group titles; picking one selects that group in the category list.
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
	 * The first call, from Back for example, only shows the confirm dialog. Confirming sets
	 * isflinish and calls finish again, which closes the database helper before the activity
	 * really ends.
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

		// A category pick flips back to the page view and then loads as favorites, history or a
		// server category. A server category restarts on the latest sort order with that button
		// highlighted.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild
						.get(groupPosition).get(childPosition);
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
	 * Loads the category tree off the UI thread in two steps. Once titles and children are built
	 * it publishes SHOW_CATEGORY to attach the adapters. It then downloads each category cover and
	 * publishes SHOW_CATEGORY_IMAGE after each one so the list redraws with the new icon.
	 */
	class LoadCategorysTask extends
			AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			// On an empty or failed fetch the task returns before touching the app's category
			// lists, so the adapters are never attached.
			if (datas == null || datas.size() <= 0) {
				return true;
			}
			HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
					.get("data");
			app.categoryTag = (ArrayList<String>) datas.get("tags");
			app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

			// categoryChild is filled in tag order so that group index i lines up with
			// categoryTag.get(i) in both adapters.
			for (String tag : app.categoryTag) {
				app.categoryChild.add(data.get(tag));
			}
			publishProgress(SHOW_CATEGORY);
			ArrayList<DalvonixCategory> acs;
			DalvonixCategory ac;
			Bitmap bitmap;
			for (int i = 0; i < app.categoryChild.size(); i++) {
				acs = app.categoryChild.get(i);
				for (int j = 0; j < acs.size(); j++) {
					ac = acs.get(j);
					if ("Favorites".equals(ac.getTitle())
							|| "History".equals(ac.getTitle())) {
						continue;
					}
					String url = ac.getCover();
					bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url, true, true);
					if (bitmap != null) {
						ac.setBitmap(bitmap);
						publishProgress(SHOW_CATEGORY_IMAGE);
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
				// With two tags or fewer the gallery is hidden and only the list is shown.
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
	 * Highlights one sort button and unselects the other two. Any id that is not one of the three
	 * buttons takes the default branch, which unselects all three.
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
	 * UI-thread messages: 6 and 7 show and hide the main loading spinner; 11 handles an empty
	 * source; 12 closes the empty-source dialog; 13 starts a slot spinner; 15 prefetches a
	 * neighbouring page's list if it is not cached; 16 fetches a list that readCacheForServer
	 * found missing.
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
				// nothing to show: clear the page and tell the user
				for (int i = 0; i < 4; i++) {
					// An empty source leaves one blank page: currPage and pageCount both become 1
					// and the four slots are cleared.
					currPage = 1;
					pageCount = currPage;
					onShowImage(currPage, i, false, null);
				}
				switch(app.getStatus()){
				case 1:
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
				}
				// The empty-source dialog closes itself 2000 ms later through message 12.
				Message msg1 = handler.obtainMessage();
				msg1.what = 12;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case 15:
				int p = msg.arg1;
				// Prefetch requests go stale when the user has moved on; only pages within
				// 1..pageCount and next to currPage are fetched.
				if (p <= 0 || p > pageCount
						|| Math.abs(p - currPage) > 1) {
					return;
				}
				if (app.getCacheData(p) == null) {
					app.tpe.execute(new LoadImageListThread(p));
				}
				break;
			case 13:
				showImageProcess(msg.arg1);
				break;
			case 12:
				switch(app.getStatus()){
				case 1:
				case 5:
					if(nodataDialog != null){
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if(noSearchDataDialog != null){
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3:
					if(noFavoriteDialog != null){
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if(noHistoryDialog!= null){
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				break;
			case 16:
				int p1 = msg.arg1;
				if (p1 <= 0 || p1 > pageCount
						|| Math.abs(p1 - currPage) > 1) {
					return;
				}
				AWLog.i("Load list:" + p1);
				app.tpe.execute(new LoadImageListThread(p1));
				break;
			}
		}
	};

	/**
	 * Fetches the wallpaper list for one page and stores it in DalvonixApp.cache under
	 * app.currURL(page). If the page is still current it then gets each thumbnail, from local
	 * storage or through a LoadImageThread.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int p) {
			this.page = p;
		}

		@Override
		public void run() {
			ArrayList<WallpaperBean> result;
			// Lists for pages more than one away from currPage are not fetched at all, which
			// limits work when the user swipes quickly.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);

				if (runThreads.contains(url)) {
					return;
				}

				runThreads.add(url);
				result = DataCenter.GetImageList(url);
				// An empty or failed result is not cached, so a later visit to the page tries
				// again.
				if (result == null || result.size() <= 0) {
					runThreads.remove(url);
					if (page == currPage) {
						handler.sendEmptyMessage(7);
					}
					return;
				}
				DalvonixApp.cache.put(url, result);
				runThreads.remove(url);
				// abs(page - currPage) < 1 holds only when page equals currPage, so neighbour
				// prefetches cache the list without drawing anything.
				if (Math.abs(page - currPage) < 1) {
					handler.sendEmptyMessage(7);
					Bitmap bitmap;
					WallpaperBean bean;
					for (int i = 0; i < result.size(); i++) {
						bean = result.get(i);
						bitmap = DalvonixTools.readImage(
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

	/**
	 * Downloads one thumbnail for a page and slot, taking the URL from the cached server list or
	 * the local list depending on status. The bitmap is posted to imageHandler only if the page is
	 * still current; otherwise it is recycled.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int p, int pos) {
			this.page = p;
			this.position = pos;
		}

		public void run() {
			Bitmap bitmap;
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}

				String myurl = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					if (beans != null && position < beans.size()) {
						myurl = beans.get(position).thumbnail;
					}
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size()) {
						myurl = StringUtil
								.reDoUrl(urls.get(position), "s240");
					}
					break;
				}

				// An empty URL means the slot has no wallpaper; a URL already in runThreads is
				// being fetched by another thread.
				if (StringUtil.isNull(myurl) || runThreads.contains(myurl)) {
					return;
				}

				runThreads.add(myurl);
				bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
						myurl, false, false);
				runThreads.remove(myurl);
				if (bitmap == null) {
					return;
				}
				if (page == currPage) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.obj = bitmap;
					msg.what = 5;
					msg.sendToTarget();
				}else{
					bitmap.recycle();
				}
				
			}
		}
	}

	/**
	 * Works out pageCount for the current source, builds the page-picker labels and renders page 1
	 * through onChangeBegin, or reports an empty source through handler message 11. Server
	 * statuses show a progress dialog while it runs; local lists load without it.
	 */
	private class LoadPageCountTask extends
			AsyncTask<Integer, Integer, Boolean> {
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
		protected Boolean doInBackground(Integer... para) {
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// The page count is cached per base URL, currURL(0), and only positive counts are
				// stored, so an empty or failed result is asked for again next time.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
					break;
				}
				
				pageCount = DataCenter.LoadPageCount(url);
				if (pageCount > 0) {
					DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {

					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 4
					// give 1 and 5 give 2.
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
				// publishProgress moves to the UI thread, where onChangeBegin may touch views;
				// doInBackground itself must not.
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
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;
			}
		}
	}

	/**
	 * Sends a request whose reply is ignored, then loads remote settings as JSON into the
	 * application object: recommended app, share texts and picture share texts. It then decides
	 * whether to announce the recommended app. Texts are picked by device language, "cn" for
	 * Chinese and "en" otherwise.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			String url1 = "http://stats.example/status.php";
			HttpUtils.requestXML(url1);
			
			String url = "http://config.example/setting";
			String resault = HttpUtils.requestXML(url);
			String language = Locale.getDefault().getLanguage();
			try {
				if (resault != null && resault.length() > 0) {
					JSONObject object = new JSONObject(resault);
					app.setRecommend_app(object.getString("recommend_app"));
					app.setRecommend_app_version(object
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(object
							.getString("recommend_app_icon"));

					JSONObject recommend_app_title = object
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_description = object
							.getJSONObject("recommend_app_description");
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

					app.setShare_app(object.getString("share_app"));

					JSONObject share_app_description = object
							.getJSONObject("share_app_description");
					JSONObject share_app_title = object
							.getJSONObject("share_app_title");
					if (language.equals("zh")) {
						app.setShare_app_description(share_app_description
								.getString("cn"));
						app.setShare_app_title(share_app_title.getString("cn"));
					} else {
						app.setShare_app_description(share_app_description
								.getString("en"));
						app.setShare_app_title(share_app_title.getString("en"));
					}

					JSONObject share_picture_title = object
							.getJSONObject("share_picture_title");
					JSONObject share_picture_description = object
							.getJSONObject("share_picture_description");
					if (language.equals("zh")) {
						app.setShare_picture_description(share_picture_description
								.getString("cn"));
						app.setShare_picture_title(share_picture_title
								.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_description
								.getString("en"));
						app.setShare_picture_title(share_picture_title
								.getString("en"));
					}
					// A value of 0 ends the task without any alert. Any other value is a delay in
					// seconds before the install check: 30 sleeps 30 * 1000 = 30000 ms.
					long recomment_alert_time = object
							.getLong("recomment_alert_time");
					if (recomment_alert_time == 0) {
						return NO_ALERT;
					}

					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this,
							app.getRecommend_app_icon(),
							false,
							true);
					// Without the recommended app's icon no alert is raised; the icon is fetched
					// with cacheImage before the wait.
					if (bitmap == null) {
						return NET_ERROR;
					} else {
						try {
							// sleep recomment_alert_time s.
							Thread.sleep(1000 * recomment_alert_time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						PackageManager pm = getPackageManager();
						// getPackageInfo throws NameNotFoundException when the package is not
						// installed, which leads to NEED_INSTALL and the broadcast below.
						pm.getPackageInfo(app.getRecommend_app(), 0);
						// recommended app is installed: no alert is sent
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
			Intent it;
			switch (result) {
			case NEED_UPDATE:
			case NEED_INSTALL:
				// Broadcasts the recommended app's package, version, icon URL, title and
				// description under ALERT_MESSAGE_ACTION.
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
			}
		}

	}

	/**
	 * Runs on the Timer's thread every minute. Once the app's private file count reaches 60, it
	 * deletes every file not named with the "cate_" prefix while status is 1 to 5. Files starting
	 * with "cate_" are always kept.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		public void run() {
			String[] files = fileList();
			if (files == null || files.length <= 0) {
				return;
			} else {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length < 60) {
					return;
				} else {
					for (String file : files) {
						if (file.startsWith("cate_")) {
							continue;
						}
						switch (app.getStatus()) {
						case 1:
						case 2:
						case 5:
							WallpapersBoxActivity.this.deleteFile(file);
							break;
						case 3:
						case 4:
							WallpapersBoxActivity.this.deleteFile(file);
							break;
						}
					}
				}
			}

		}
	}

	@SuppressWarnings("deprecation")
	public void initAdView() {
		// Ad configuration expires after 1000 * 60 * 5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// A 320 x 52 dp banner converted to pixels and rounded. At density 1.5 that is 320 * 1.5 +
		// 0.5 = 480.5, giving 480, by 52 * 1.5 + 0.5 = 78.5, giving 78.
		int adWidth = (int) (320 * DENSITY + 0.5f);
		int adHeight = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				adWidth, adHeight);

		// The banner is pinned to the bottom centre of the root layout, on top of the page
		// content.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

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
			nodataDialog = new AlertDialog.Builder(
					WallpapersBoxActivity.this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.flinishapp).setPositiveButton(
					R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Confirming exit sets isflinish before calling finish, so the second
							// call closes the database and really ends the activity.
							isflinish = true;
							finish();
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).create();
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(
					WallpapersBoxActivity.this).setMessage(
					R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(
					WallpapersBoxActivity.this).setMessage(
					R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(
					WallpapersBoxActivity.this).setMessage(
					R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// After the user accepts the upload terms, UploadActivity
									// opens; Cancel only closes the dialog.
									Intent it = new Intent(
											WallpapersBoxActivity.this,
											UploadActivity.class);
									startActivity(it);
								}
							}).setNegativeButton(R.string.alert_cancel,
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

}
