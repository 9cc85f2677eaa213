/*
 * Shows wallpaper thumbnails four to a page, taken either from server lists (default, search and
 * category modes) or from local favorites and history, and horizontal flings move between pages.
 * The application object holds a status number that picks the source: changeAppStatus resets to
 * page 1 and starts LoadPageCountTask, whose progress callback calls onChangeBegin to draw the
 * current page and schedule preloads of its neighbours. Background Runnables on app.tpe talk to
 * the UI thread only through two Handlers: handler drives list loading, the spinner and no-data
 * dialogs, and imageHandler drives single-thumbnail loads and display. The runThreads vector of
 * in-flight URLs stops a list or image from being fetched twice at once. Two RelativeLayouts take
 * turns as the outgoing and incoming page so pages can slide.
 */
package com.dalvonix.lovequoteswallpapers;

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
import com.dalvonix.lovequoteswallpapers.data.DalvonixCategory;
import com.dalvonix.lovequoteswallpapers.data.WallpaperBean;
import com.dalvonix.lovequoteswallpapers.util.AWLog;
import com.dalvonix.lovequoteswallpapers.util.DalvonixTools;
import com.dalvonix.lovequoteswallpapers.util.HttpUtils;
import com.dalvonix.lovequoteswallpapers.util.StringUtil;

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
 * The activity is its own click listener and gesture listener; touches on either page view go to
 * mGestureDetector, which calls back onFling to turn pages and onSingleTapUp to open a thumbnail.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Kept apart from the public dialog ids 1 to 6 below so every id has its own case in
	 * onCreateDialog.
	 */
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * right_in and left_out animate a forward fling, in_left and out_right a backward one; fade_in
	 * and fade_out show and hide the menus bar, and initAnimation attaches listeners that switch
	 * view visibility as they start and end.
	 */
	public Animation right_in;
	public Animation left_out;
	public Animation out_right;
	public Animation in_left;
	public Animation fade_in;
	public Animation fade_out;
	public GestureDetector mGestureDetector;

	/**
	 * Ids of the options menu items built in onCreateOptionsMenu and dispatched in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.lovequoteswallpapers.alert";

	/**
	 * Values stored with app.setUrlType when the matching tab is tapped; LATEST is also restored
	 * for the default list and whenever a category is picked.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	private static final int WILL_LOAD_PAGE_COUNT = 1;

	private DalvonixApp app;
	/**
	 * URLs that a background Runnable is fetching right now; a Runnable that finds its URL here
	 * returns at once, so overlapping requests for the same list or thumbnail are dropped, and
	 * each Runnable removes its URL after the fetch so later retries can run.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Built in onCreateDialog for ALERT_LOAD_DATA and dismissed in
	 * LoadPageCountTask.onPostExecute.
	 */
	public ProgressDialog loadDataDialog;
	/* Dialog ids */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	/**
	 * Stored so that handler message 12 can dismiss them two seconds after message 11 showed them;
	 * each stays null until onCreateDialog first builds its id.
	 */
	public AlertDialog noSearchDataDialog, noFavoriteDialog, noHistoryDialog,
			nodataDialog;
	/* ContentView PARAMS */
	private TextView latestbutton, popularbutton, randombutton,pageText;
	private ImageView showmenu;
	private ViewFlipper viewFlipper;
	private ImageButton searchbutton;
	/**
	 * Read by changeAppStatus to reject an empty search before the status changes.
	 */
	public static EditText searchtext;
	private LinearLayout menus;
	private RelativeLayout searchview;
	private ProgressBar loading;

	/** two view for image animation */
	public RelativeLayout view1, view2;
	/**
	 * Keys "view1" and "view2" each map to that page view's four ImageViews in slot order 0 to 3;
	 * onShowImage picks the list of whichever view is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * One spinner per slot, shared by both page views: handler message 13 shows it when a
	 * thumbnail download starts, and onShowImage hides it when a bitmap for the current page
	 * arrives.
	 */
	private ArrayList<ProgressBar> processs;

	/**
	 * One-based page on screen; background Runnables compare against it to drop work for pages the
	 * user has left.
	 */
	public int currPage;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Labels for the page-picker dialog, filled by LoadPageCountTask with one entry per page.
	 */
	private String[] pagenum;
	/**
	 * Number of pages for the current source; LoadPageCountTask sets it and 0 there means no data.
	 */
	public int pageCount;

	/**
	 * Steps run in order: window features, layout, view lookups, ad banner, animations, the two
	 * page views, and only then changeAppStatus(1), because loading the default list touches views
	 * found by the earlier steps.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// Window features must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		this.changeAppStatus(1);
	}

	/**
	 * Change app status for display url
	 * (1 default list, 2 search, 3 favorites, 4 history, 5 category list)
	 * 
	 * @param status
	 */
	private void changeAppStatus(int status) {
		// An empty search is turned away before the status is written, so the previous mode and
		// its pages stay on screen.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		// Status 1 goes through startJob, which also starts the cache timer, the category load and
		// the settings fetch; every other status only recounts pages from page 1.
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
			// Hides the soft keyboard so the result pages are not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// Search, favorites and history do not use the latest/popular/random tabs, so -1
			// clears all three highlights.
			buttonCheck(-1);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 3:
		case 4:
			buttonCheck(-1);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		// Category mode keeps the tab highlight its caller already set with buttonCheck.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Called for handler message 13 when a thumbnail download starts for the current page: shows
	 * that slot's spinner and clears the slot to the placeholder background through onShowImage
	 * with a null bitmap.
	 */
	private void showImageProcess(int postion) {
		processs.get(postion).setVisibility(View.VISIBLE);
		onShowImage(this.currPage, postion, true, null);
	}

	/**
	 * Without an active network it shows a dialog whose button sets isflinish, so finish closes at
	 * once and skips the exit confirmation. With a network it starts the cache monitor (first run
	 * after 60 s, then every 60 s), the page count, the category list and the settings task.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60 * 1000, 60 * 1000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From this level on, AsyncTask.execute runs tasks one at a time; InitAppTask can
			// sleep for seconds, so it goes to the thread pool and does not hold up the page count
			// and category tasks queued before it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Runs CacheFileMonitorTimer on its own thread; onDestroy cancels it so it stops with the
	 * activity.
	 */
	Timer timer = new Timer();

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Direction of the last fling, true for forward; willLoadMore uses it to fetch the page in the
	 * direction of travel first.
	 */
	private boolean isNext;

	/**
	 * Posts handler message 15 for both neighbours of the page; the one in the direction of travel
	 * goes out at 2000 ms and the other at 3000 ms. Example: a forward fling to page 3 asks for
	 * page 4 after 2 s and page 2 after 3 s; a backward fling to page 3 asks for page 2 first. The
	 * handler drops page 0, pages past pageCount and pages the user has since moved away from.
	 */
	private void willLoadMore(int page) {
		int t2 = 3000;
		int t1 = 2000;
		if (isNext) {
			t2 = 2000;
			t1 = 3000;
		}
		Message message2 = handler.obtainMessage();
		message2.what = 15;
		message2.arg1 = page + 1;
		handler.sendMessageDelayed(message2, t2);

		Message message1 = handler.obtainMessage();
		message1.what = 15;
		message1.arg1 = page - 1;
		handler.sendMessageDelayed(message1, t1);
	}

	/**
	 * Draws currPage from the source that fits the status, updates the "current/total" label and
	 * schedules neighbour preloads; fling, the page picker and LoadPageCountTask's progress
	 * callback all call it after changing the page.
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
		default:
			break;
		}
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Local pages: app.createCurrPageData gives the page's image URLs, each rewritten with the
	 * "s240" argument of StringUtil.reDoUrl and read from the local cache. A miss shows the
	 * placeholder and posts imageHandler message 2 after 500 ms to download it; slots past the end
	 * of the list are cleared with no background.
	 */
	private void readCacheForLocal(int page) {
		List<String> urls = app.createCurrPageData(page);
		// Local pages need no list fetch, so the loading spinner is hidden at once.
		loading.setVisibility(View.GONE);
		for (int postion = 0; postion < 4; postion++) {
			if (postion < urls.size()) {
				Bitmap bmp = DalvonixTools.readImage(this,
						StringUtil.reDoUrl(urls.get(postion), "s240"), false);
				onShowImage(page, postion, true, bmp);
				if (bmp == null) {
					Message message = imageHandler.obtainMessage();
					message.what = 2;
					message.arg1 = page;
					message.arg2 = postion;
					imageHandler.sendMessageDelayed(message, 500);
				}
			} else {
				onShowImage(page, postion, false, null);
			}
		}
	}

	/**
	 * Server pages: if app.getCacheData has no list for the page, all four slots are cleared and
	 * handler message 16 fetches the list after 500 ms; otherwise each thumbnail is read from the
	 * local cache and each miss posts imageHandler message 2.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> bitmaps = app.getCacheData(page);
		if (bitmaps == null) {
			for (int postion = 0; postion < 4; postion++) {
				onShowImage(page, postion, false, null);
			}
			Message message = handler.obtainMessage();
			message.what = 16;
			message.arg1 = page;
			handler.sendMessageDelayed(message, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int postion = 0; postion < 4; postion++) {
				if (postion < bitmaps.size()) {
					Bitmap bmp = DalvonixTools.readImage(this,
							bitmaps.get(postion).thumbnail, false);
					// The placeholder background is shown only on a miss, while the download is
					// pending.
					onShowImage(page, postion, bmp == null, bmp);
					if (bmp == null) {
						Message message = imageHandler.obtainMessage();
						message.what = 2;
						message.arg1 = page;
						message.arg2 = postion;
						imageHandler.sendMessageDelayed(message, 500);
					}
				} else {
					onShowImage(page, postion, false, null);
				}
			}
		}
	}

	/**
	 * The only method that writes into the slot ImageViews. A bitmap for a page that is no longer
	 * current is recycled and dropped, so a caller must not use a bitmap after passing it here.
	 * discolor picks the placeholder background; false leaves the slot bare, as for empty slots.
	 */
	private void onShowImage(int page, int postion, boolean discolor,
			Bitmap bmp) {
		if (page != this.currPage) {
			if (bmp != null) {
				bmp.recycle();
			}
			return;
		}
		ArrayList<ImageView> imageViews = null;
		if (view1.getVisibility() == View.VISIBLE) {
			imageViews = imageViewMap.get("view1");
		} else {
			imageViews = imageViewMap.get("view2");
		}
		if (imageViews != null) {
			ImageView imageview = imageViews.get(postion);
			imageview.setImageBitmap(bmp);
			if (discolor) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}
		// The slot spinner goes away only once a real bitmap is shown, so a null bitmap leaves a
		// spinner started by message 13 in place.
		if ((bmp != null) && (page == this.currPage)) {
			processs.get(postion).setVisibility(View.GONE);
		}
	}

	/**
	 * Items are added in this order; the ids and shortcut letters are what onOptionsItemSelected
	 * and the keyboard match on.
	 */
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
	 * Returns true for the items handled here; upload and unknown items return the result of the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it;
		boolean s = true;
		switch (item.getItemId()) {
		case MENU_SEARCH:
			// The search bar opens over the top area, so the page label, menu toggle and menus bar
			// are hidden to keep them from overlapping; the next slide animation closes the bar
			// again.
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE)
				pageText.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (menus.getVisibility() == View.VISIBLE)
				menus.setVisibility(View.GONE);
			break;

		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			s = super.onOptionsItemSelected(item);
			break;

		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;

		case MENU_APP:
			// Opens a store search; when no installed app can handle the URI, the
			// ActivityNotFoundException is logged and nothing else happens.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it_app = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it_app);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;

		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_SHARE:
			// The share title is filled in by InitAppTask; until then, or if the settings fetch
			// failed, this item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				intent.setType("text/plain");
				startActivity(intent);
			}
			break;
		default:
			s = super.onOptionsItemSelected(item);
			break;
		}
		return s;
	}

	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Starting fade_in hides the toggle and page label, and its end makes the menus bar
		// visible, so the two never show at once.
		this.fade_in.setAnimationListener(new Animation.AnimationListener() {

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
		// The end of fade_out hides the menus bar and brings back the toggle and page label.
		this.fade_out.setAnimationListener(new Animation.AnimationListener() {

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
		// On a forward slide the menus bar fades in only when the page is 1 and it is hidden; a
		// visible bar fades out; otherwise a hidden toggle and label are restored. Any open search
		// bar is closed on every slide.
		right_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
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
		// On a backward slide, reaching page 1 fades the menus bar back in, and a visible bar
		// fades out on any other page.
		this.in_left.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					if (currPage == 1) {
						menus.startAnimation(fade_in);
					}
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

	/**
	 * Every click from views bound in initView comes here and is dispatched by view id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;

		// Both buttons call viewFlipper.showNext to switch between its child views.
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		// Each tab highlights itself, stores its URL type and reloads category mode from page 1
		// using the URL already held by app.
		case R.id.latest:
			buttonCheck(v.getId());
			app.setUrlType(LATEST);
			this.changeAppStatus(5);
			break;
		case R.id.popular:
			buttonCheck(v.getId());
			app.setUrlType(POPULAR);
			this.changeAppStatus(5);
			break;
		case R.id.random:
			buttonCheck(v.getId());
			app.setUrlType(RANDOM);
			this.changeAppStatus(5);
			break;
		case R.id.searchbutton:
			this.changeAppStatus(2);
			break;
		// The picker list is zero-based, so item index which maps to page which + 1 (the third
		// item gives page 3); onChangeBegin then redraws in place with no slide.
		case R.id.pageText:
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book)
			.setItems(pagenum, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which) {
			            currPage = which + 1;
						onChangeBegin();
		        }
		    }).show();
			break;
		}
	}

	/**
	 * Returning true keeps the gesture detector tracking the touch, so it can later report a fling
	 * or a tap.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Maps the tap point to a slot with DalvonixTools.get4Position and opens PhotoActivity only
	 * when that slot holds an image. In server modes the page's list must already sit in
	 * DalvonixApp.cache under app.currURL(currPage); with no list or a slot past its end the tap
	 * is ignored.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int pos = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			String url = app.currURL(currPage);
			if (DalvonixApp.cache.containsKey(url)) {

				ArrayList<WallpaperBean> datas = DalvonixApp.cache.get(url);
				if (datas == null || datas.size() <= 0)
					return false;
				pos = DalvonixTools.get4Position(e.getX(), e.getY());
				if (pos >= datas.size()) {
					return false;
				}
			} else
				return false;
			break;
		case 3:
		case 4:
			List<String> urls = app.createCurrPageData(currPage);
			pos = DalvonixTools.get4Position(e.getX(), e.getY());
			if (pos >= urls.size()) {
				return false;
			}
			break;
		}
		// pos stays -1 for any other status, so no activity starts.
		if (pos >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", pos);
			i.putExtra("pageCount", this.pageCount);
			i.putExtra("currPage", this.currPage);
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
	 * Turns a mostly horizontal swipe into a page change, stopping with a toast at the first and
	 * last page.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		// Vertical travel over 250 px means a diagonal drag rather than a page swipe, so it is
		// ignored.
		if (Math.abs(e1.getY() - e2.getY()) > 250)
			return false;
		// A leftward swipe of more than 100 px at over 200 px/s goes to the next page; for
		// example, from x = 400 to x = 250 at speed is 150 px and turns the page.
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= this.pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				currPage++;
				// The hidden view is made visible before onChangeBegin, so onShowImage writes the
				// new page into the incoming view's ImageViews, and then both views animate.
				if (view1.getVisibility() == View.VISIBLE) {
					view1.setVisibility(View.INVISIBLE);
					view2.setVisibility(View.VISIBLE);
					// Marks the fling as forward so willLoadMore fetches the following page first.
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
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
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

	public void tolMessage(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the four-ImageView list of each page view, stores them under "view1" and "view2", and
	 * sends touches from both views to the one gesture detector, so flings work whichever view is
	 * on screen.
	 */
	private void initMainView() {
		int[] imgs1 = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2,
				R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		ImageView im = null;
		for (int i = 0; i < imgs1.length; i++) {
			im = (ImageView) findViewById(imgs1[i]);
			imageViews1.add(im);
		}
		int[] imgs2 = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2,
				R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			im = (ImageView) findViewById(imgs2[i]);
			imageViews2.add(im);
		}
		this.imageViewMap = new HashMap<String, ArrayList<ImageView>>();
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
		view1.setLongClickable(true);
		view2.setLongClickable(true);

	}

	/**
	 * Finds the controls, makes the activity the click listener for the buttons, and wires the
	 * category list and category gallery.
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
		// Picking a category flips the view and routes by title: "Favorites" and "History" enter
		// local modes 3 and 4; any other entry stores its source URL, resets to the latest tab and
		// enters category mode 5.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// Group and child positions index app.categoryChild directly, the same way
				// MyAdapter lays it out.
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(3);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(4);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(latestbutton.getId());
					changeAppStatus(5);
				}
				// do not consume the click
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		// Selecting a gallery item jumps the expandable list to the same group, as both adapters
		// index groups by position in app.categoryTag.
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
	 * Groups are the entries of app.categoryTag and children the list at the same index of
	 * app.categoryChild; ids are plain positions, so hasStableIds is false.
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
			// Background by place in the group: a lone child gets all corners rounded, the first
			// the top ones, the last the bottom ones and the rest none, so each group reads as one
			// rounded block.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else if (childPosition == 0) {
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			} else if (isLastChild) {
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			} else {
				convertView.setBackgroundResource(R.drawable.item_no_radius);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
					childPosition);
			child_text.setText(ac.getTitle());
			// Favorites and History use platform icons; other entries use the cover set by
			// LoadCategorysTask, which may still be null while covers download.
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
	 * Gallery of category tags, one item per entry in app.categoryTag, at the same positions as
	 * the expandable list's groups.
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
	 * The selected tab gets white text on its selected background and the other two black text on
	 * unselected backgrounds; any other id, such as -1, leaves all three unselected.
	 */
	void buttonCheck(int resId) {
		switch (resId) {
		case R.id.latest:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources()
					.getColor(android.R.color.white));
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
			popularbutton.setTextColor((getResources()
					.getColor(android.R.color.white)));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor((getResources().getColor(
					android.R.color.black)));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor((getResources().getColor(
					android.R.color.black)));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor((getResources().getColor(
					android.R.color.black)));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor((getResources()
					.getColor(android.R.color.white)));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor((getResources().getColor(
					android.R.color.black)));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor((getResources().getColor(
					android.R.color.black)));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton
					.setTextColor((getResources().getColor(android.R.color.black)));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Set true only by the exit and no-network dialog buttons; finish reads it to skip the
	 * confirmation.
	 */
	private boolean isflinish = false;

	/**
	 * The first call only shows the exit confirmation; its OK button sets isflinish and calls
	 * finish again, which closes the database helper before the real finish.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			// Alert Dialog for make sure finish App.
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Adds an ad banner of 320 by 52 dp, converted to pixels with +0.5 for rounding, at the bottom
	 * centre of the root layout; at density 1.5 that is 480 by 78 px.
	 */
	public void initAdView() {
		// The ad configuration expires after 300000 ms, which is five minutes.
		AdWhirlManager.setConfigExpireTimeout(300000L);
		AdWhirlTargeting.setTestMode(false);

		int BANNER_HEIGHT_IN_DP = 52;

		final float DENSITY = getResources().getDisplayMetrics().density;
		int mAdWidth = (int) (320 * DENSITY + 0.5f);
		int mAdHeight = (int) (BANNER_HEIGHT_IN_DP * DENSITY + 0.5f);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				mAdWidth, mAdHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Runs on the UI thread and carries thumbnail work: message 2 queues a download for (page in
	 * arg1, slot in arg2), and message 5 shows a bitmap from a worker.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: // load a thumbnail
				int position = msg.arg1;
				// Only pages from 1 to pageCount within one page of the current one are fetched,
				// so delayed retries for pages the user has left are dropped.
				if (position > 0 && position <= pageCount
						&& Math.abs(position - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(position, msg.arg2));
				} else {
					return;
				}
				break;
			case 5: // show a loaded thumbnail
				Bitmap bmp = (Bitmap) msg.obj;
				// onShowImage recycles the bitmap if the page has changed since the worker posted
				// it.
				onShowImage(msg.arg1, msg.arg2, bmp == null, bmp);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Fetches a settings JSON document and stores the recommended-app and share strings in app,
	 * using the "cn" strings when the default language is "zh" and "en" otherwise. It can then
	 * wait a set time and check whether the recommended package is installed; onPostExecute
	 * broadcasts an alert when it is not.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://status.example/status.php");
			String resultStr = HttpUtils
					.requestXML("http://wallpapers.example/setting");
			String curl = Locale.getDefault().getLanguage();
			try {
				if (resultStr != null && resultStr.length() > 0) {
					JSONObject json = new JSONObject(resultStr);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));
					JSONObject recommend_app_titles = json
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = json
							.getJSONObject("recommend_app_description");
					if (curl.equals("zh")) {
						app.setRecommend_app_title(recommend_app_titles.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_titles.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
					}
					app.setShare_app(json.getString("share_app"));
					JSONObject share_app_descriptions = json
							.getJSONObject("share_app_description");
					JSONObject share_app_titles = json
							.getJSONObject("share_app_title");
					if (curl.equals("zh")) {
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
					if (curl.equals("zh")) {
						app.setShare_picture_description(share_picture_descriptions.getString("cn"));
						app.setShare_picture_title(share_picture_titles.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_descriptions.getString("en"));
						app.setShare_picture_title(share_picture_titles.getString("en"));
					}
					// Delay in seconds before the install check; 0 turns the alert off.
					long recomment_alert_time = json.getLong("recomment_alert_time");
					
					if (recomment_alert_time == 0)
						return NO_ALERT;
					
					// The icon must be obtained before alerting; if it cannot be, the task ends as
					// NET_ERROR.
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, app
									.getRecommend_app_icon(), false, true);

					if (bitmap == null)
						return NET_ERROR;

					try {
						// Seconds become milliseconds, for example 30 gives 30000 ms; the sleep
						// blocks this worker, not the UI thread.
						Thread.sleep(recomment_alert_time * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// throws if the recommended app is not installed
					getPackageManager().getPackageInfo(
							app.getRecommend_app(), 0);
					// Reached only when the package is found; 6 matches no case in onPostExecute,
					// so nothing is sent.
					return 6;
				}
				// An empty or missing response ends here; a missing key or malformed JSON ends as
				// NET_ERROR in the catch below.
				return NET_ERROR;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}

		/**
		 * NEED_UPDATE and NEED_INSTALL send the same broadcast on ALERT_MESSAGE_ACTION with the
		 * recommended app's package, version, icon, title and description as extras; the other
		 * results only log.
		 */
		@Override
		protected void onPostExecute(Integer result) {
			Intent it;
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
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
			default:
				break;
			}
		}
	}

	/**
	 * Runs on the UI thread so background Runnables can change views and show dialogs through
	 * messages; arg1 carries a page number for 15 and 16 and a slot for 13.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15: // load a neighbour page list if not cached
				int position = msg.arg1;
				// Same window as imageHandler: pages from 1 to pageCount within one page of the
				// current one.
				if (position > 0 && position <= pageCount
						&& Math.abs(position - currPage) <= 1) {
					// A preload is skipped when the neighbour's list is already cached, while
					// message 16 always queues a fetch.
					if (app.getCacheData(position) == null) {
						app.tpe.execute(new LoadImageListThread(position));
					}
				} else {
					return;
				}
				break;
			case 16: // load a page list
				// Sent by readCacheForServer after a cache miss for a page it is about to show.
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page));
				} else {
					return;
				}
				break;
			case 6: // show loading
				// Spinner messages 6 and 7 come from LoadImageListThread, which cannot touch views
				// off the UI thread.
				loading.setVisibility(View.VISIBLE);
				break;
			case 7: // hide loading
				loading.setVisibility(View.GONE);
				break;
			case 11: // no data
				// No data: the page and count both become 1 and all four slots are cleared.
				for (int postion = 0; postion < 4; postion++) {
					currPage = 1;
					pageCount = 1;
					onShowImage(currPage, postion, false, null);
				}
				// Picks the empty-result dialog for the status; default and category modes share
				// NO_DATA.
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
				// Message 12 closes the dialog two seconds later.
				Message message = handler.obtainMessage();
				message.what = 12;
				handler.sendMessageDelayed(message, 2000);
				break;
			case 12: // hide the no data dialog
				// Dismisses whichever dialog message 11 showed; search mode puts focus back in the
				// search box so the user can try again, and the others call viewFlipper.showNext.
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
				break;
			case 13: // show image progress
				showImageProcess(msg.arg1);
				break;
			}
		}
	};

	/**
	 * showDialog calls this once per id and reuses the dialog after that, so each field set here
	 * keeps pointing at the dialog being shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// Cancelable, so back closes the wait dialog while the count keeps loading.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case FLINISH_APP:
			// Exit confirmation: OK sets isflinish and finishes; Cancel only closes the dialog.
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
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
			noSearchDataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case UPLOAD_DIALOG:
			// Asks the user to accept the upload terms; OK opens UploadActivity.
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
			.setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							Intent it = new Intent(
									WallpapersBoxActivity.this,
									UploadActivity.class);
							startActivity(it);
						}
					})
			.setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					}).create();
		}
		return dialog;
	}

	/**
	 * Runs on the Timer thread once a minute and trims the app's private files: once there are 60
	 * or more, it deletes each file whose name does not start with "cate_", for every status from
	 * 1 to 5.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			// fileList lists the names of files in the app's private files directory.
			String[] values = fileList();
			if (values != null && values.length > 0) {
				AWLog.i("curr cache file count :" + values.length);
				if (values.length >= 60) {
					for (String v : values) {
						if (v.startsWith("cate_")) {
							continue;
						}
						switch (app.getStatus()) {
						case 1:
						case 2:
						case 5:
							WallpapersBoxActivity.this.deleteFile(v);
							break;
						case 3:
						case 4:
							WallpapersBoxActivity.this.deleteFile(v);
						default:
							break;
						}
					}
				}
			}

		}
	}

	/**
	 * Sets pageCount for the current status and then draws page currPage, or sends handler message
	 * 11 when there is nothing to show; local modes skip the wait dialog because they read only
	 * the database.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Value passed to publishProgress; onProgressUpdate ignores it.
		 */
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
				// The URL for page 0 is the key for this list's page count in
				// DalvonixApp.pageCache.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					// Only positive counts are cached, so a failed count is fetched again next
					// time.
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;

			case 3:
			case 4:
				// Local modes read the stored photos for the status from the database and keep
				// them in app for createCurrPageData.
				ArrayList<String> temp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (temp != null && temp.size() > 0) {
					app.setLocalPhotos(temp);
					// Ceiling of size / 4: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8 give 2 and 1
					// gives 1.
					pageCount = (temp.size() - 1) / 4 + 1;
				} else {
					// An empty list replaces the old photos so no earlier entries show through.
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			default:
				break;
			}
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				// The labels read as the localised page word plus the number, for example the word
				// followed by " 3" for the third entry.
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress moves onChangeBegin onto the UI thread, which it needs because
				// it touches views.
				publishProgress(CHANGE_VIEW);
			} else {
				// The no-data handling goes through handler so its views and dialogs run on the UI
				// thread.
				handler.sendEmptyMessage(11);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}

		/**
		 * Closes the wait dialog that onPreExecute opened, in the modes that opened it.
		 */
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
	 * Loads the category list into app and fills both category widgets: SHOW_CATEGORY installs the
	 * adapters once, and then each cover that downloads triggers SHOW_CATEGORY_IMAGE to redraw the
	 * list.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		/**
		 * DataCenter returns untyped values: "tags" is read as the ordered group names and "data"
		 * as a map from tag to its entries.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				// categoryChild is built in tag order, so index i of categoryChild belongs to
				// categoryTag index i, which both adapters and the child click listener rely on.
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// Adapters are installed before covers download, so the titles show at once.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History get platform icons in getChildView, so no cover is
						// fetched for them.
						if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle()))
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
				// The gallery is shown only with more than two tags; otherwise it is hidden.
				if(app.categoryTag.size()>2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
				// Every group starts expanded.
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// Redraws the list so the cover just set on its entry appears.
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Runs on app.tpe to fetch the thumbnail list for a page and cache it in DalvonixApp.cache
	 * under app.currURL(page). If the page is still current when the list arrives, each thumbnail
	 * is shown from the local cache through imageHandler message 5 or queued as a LoadImageThread.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// The user may have moved on while this waited in the pool; a page more than one away
			// is no longer needed.
			if (Math.abs(this.page - currPage) > 1)
				return;
			// Only the page on screen shows the loading spinner; neighbour preloads run quietly.
			if (this.page == currPage) {
				handler.sendEmptyMessage(6);
			}
			String url = app.currURL(this.page);

			if (runThreads.contains(url)) {
				return;
			} else {
				runThreads.add(url);
			}
			// Blocking network call, which is why this runs off the UI thread.
			ArrayList<WallpaperBean> temp = DataCenter.GetImageList(url);

			if (temp != null && temp.size() > 0) {
				DalvonixApp.cache.put(url, temp);
				runThreads.remove(url);
				// A difference under 1 means the page is current; a neighbour's list is only
				// cached and drawn later by readCacheForServer when the user flings to it.
				if (Math.abs(this.page - currPage) < 1) {
					handler.sendEmptyMessage(7);
					for (int postion = 0; postion < temp.size(); postion++) {
						WallpaperBean bean = temp.get(postion);
						Bitmap bmp = DalvonixTools.readImage(
								WallpapersBoxActivity.this, bean.thumbnail, false);
						if (bmp == null) {
							app.tpe.execute(new LoadImageThread(this.page, postion));
						} else {
							Message message = imageHandler.obtainMessage();
							message.arg1 = this.page;
							message.arg2 = postion;
							message.obj = bmp;
							message.what = 5;
							message.sendToTarget();
						}
					}
				}
			} else {
				// The URL is freed so a later request can retry, and the current page's spinner is
				// hidden; its slots stay empty.
				runThreads.remove(url);
				if (this.page == currPage) {
					handler.sendEmptyMessage(7);
				}
			}
		}
	}

	/**
	 * Runs on app.tpe to fetch one thumbnail for (page, slot): it looks up the URL for the status,
	 * downloads it with DalvonixTools.cacheImage and posts it through imageHandler message 5 while
	 * the page is still current.
	 */
	private class LoadImageThread implements Runnable {
		private int page, postion;

		public LoadImageThread(int page, int postion) {
			this.page = page;
			this.postion = postion;
		}

		@Override
		public void run() {
			if (Math.abs(this.page - currPage) > 1)
				return;
			// Message 13 shows the slot spinner on the UI thread while the download runs.
			if (this.page == currPage) {
				Message message = handler.obtainMessage();
				message.what = 13;
				message.arg1 = this.postion;
				message.sendToTarget();
			}
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<WallpaperBean> bean = app.getCacheData(page);
				if (bean != null && postion < bean.size()) {
					url = bean.get(postion).thumbnail;
				}
				break;
			case 3:
			case 4:
				List<String> urls = app.createCurrPageData(page);
				if (postion < urls.size()) {
					// Local URLs get the same "s240" rewrite as in readCacheForLocal, so both
					// paths use the same image URL.
					url = StringUtil.reDoUrl(urls.get(postion), "s240");
				}
				break;
			default:
				break;
			}

			// The URL stays empty when the server list is not cached or the slot is past the end
			// of the list, and then there is nothing to fetch.
			if (StringUtil.isNull(url))
				return;

			if (runThreads.contains(url)) {
				return;
			} else {
				runThreads.add(url);
			}
			Bitmap bmp = DalvonixTools.cacheImage(
					WallpapersBoxActivity.this, url, false, false);
			// Freed before posting, so a later retry for the same URL is not blocked.
			runThreads.remove(url);
			if (bmp != null) {
				// The user may have flung during the download; a bitmap for a page no longer
				// current is recycled instead of shown.
				if (this.page == currPage) {
					Message message = imageHandler.obtainMessage();
					message.arg1 = this.page;
					message.arg2 = this.postion;
					message.obj = bmp;
					message.what = 5;
					message.sendToTarget();
				} else {
					bmp.recycle();
				}
			}
		}
	}
}
