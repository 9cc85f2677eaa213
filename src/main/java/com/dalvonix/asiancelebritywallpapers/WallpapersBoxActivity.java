/*
 * Shows wallpaper thumbnails four to a page on two alternating containers. A horizontal fling
 * changes page, and the screen also offers a category drawer, three sort buttons, search, and
 * local favorites and history modes. A mode number kept on the application object (1 default, 2
 * search, 3 favorites, 4 history, 5 category) decides whether pages come from the shared
 * server-list cache or from the local photo list. changeAppStatus resets to page 1 and starts
 * LoadPageCountTask, whose progress callback runs onChangeBegin, which fills the visible container
 * and schedules neighbour preloads. Background runnables post to two handlers that touch views on
 * the UI thread, and onShowImage drops any result for a page other than currPage.
 */
package com.dalvonix.asiancelebritywallpapers;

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
import com.dalvonix.asiancelebritywallpapers.data.DalvonixCategory;
import com.dalvonix.asiancelebritywallpapers.data.WallpaperBean;
import com.dalvonix.asiancelebritywallpapers.util.AWLog;
import com.dalvonix.asiancelebritywallpapers.util.DalvonixTools;
import com.dalvonix.asiancelebritywallpapers.util.HttpUtils;
import com.dalvonix.asiancelebritywallpapers.util.StringUtil;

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
 * Acts as its own click listener for the sort, menu, search and page buttons, and as the gesture
 * listener fed by the touch listeners of both page containers.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {

	/**
	 * Application object holding the shared state: mode, URL settings, list cache, local photo
	 * list, category data, thread pool and database.
	 */
	private DalvonixApp app;

	/**
	 * Action of the broadcast sent when InitAppTask finds that the recommended package is not
	 * installed.
	 */
	private final static String ALERT_MESSAGE_ACTION = "com.dalvonix.asiancelebritywallpapers.alert";

	/**
	 * Option menu item ids, offset from Menu.FIRST.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * URL type suffixes stored through app.setUrlType before a mode change reloads the page count;
	 * the sort buttons and category clicks pick one.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Dialog ids for showDialog and onCreateDialog; the matching public fields keep the created
	 * instances so the handler can dismiss them later.
	 */
	public static final int ALERT_LOAD_DATA = 0x01;
	public static final int NO_DATA = ALERT_LOAD_DATA + 1;
	public static final int FLINISH_APP = ALERT_LOAD_DATA + 2;
	public static final int NO_SEARCH_DATA = ALERT_LOAD_DATA + 3;
	public static final int NO_FAVORITE_DATA = ALERT_LOAD_DATA + 4;
	public static final int NO_HISTORY_DATA = ALERT_LOAD_DATA + 5;
	private static final int UPLOAD_DIALOG = ALERT_LOAD_DATA + 6;

	/**
	 * Slide animations for paging (right_in and left_out going forward, in_left and out_right
	 * going back) and fades for the top menu bar; initAnimation loads them and attaches listeners.
	 */
	public Animation right_in, left_out, in_left, out_right, fade_in, fade_out;

	private ViewFlipper viewFlipper;
	private TextView popularbutton, latestbutton, randombutton;

	private ImageButton searchbutton;
	public static EditText searchtext;
	private RelativeLayout searchview;

	private ProgressBar loading;
	/**
	 * One progress bar per thumbnail slot, index 0 to 3, matching the image view positions.
	 */
	private ArrayList<ProgressBar> processs;

	private ImageView showmenu;
	private TextView pageText;
	private LinearLayout menus;

	private ExpandableListView catelist;
	private Gallery categallery;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	/**
	 * How many pages on each side of the current one willLoadMore schedules for preloading.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * currPage is 1-based; pageCount is 0 when a mode has no data, and handler message 11 then
	 * forces both to 1.
	 */
	public int currPage;
	public int pageCount;

	/**
	 * Direction of the last fling, true for forward; willLoadMore uses it to decide which
	 * neighbour is requested first.
	 */
	private boolean isNext;

	/**
	 * Labels for the page picker dialog, made of the page string and a 1-based number, rebuilt by
	 * LoadPageCountTask whenever pageCount is positive.
	 */
	private String[] pagenum;

	/**
	 * Maps the keys "view1" and "view2" to the four image views of that container; onShowImage
	 * picks the list of whichever container is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	public RelativeLayout view1;
	public RelativeLayout view2;

	public GestureDetector mGestureDetector;

	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;

	/**
	 * URLs currently being fetched by a list or image runnable; a second runnable for the same URL
	 * skips its fetch while the first is still running.
	 */
	private Vector<String> runThreads = new Vector<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 开启app
		app = (DalvonixApp) this.getApplication();

		// requestWindowFeature has to be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox);

		// Views must be bound before the ad view, animations and main view are set up, since those
		// read the fields; changeAppStatus(1) comes last because it starts the loaders that fill
		// the views.
		initView();
		initAdView();
		initAnimation();

		initMainView();

		changeAppStatus(1);
	}

	/**
	 * Handles message 13 from LoadImageThread: shows the slot's spinner and clears the slot
	 * through onShowImage with a null bitmap and the placeholder background.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);

		onShowImage(currPage, position, true, null);
	}

	/**
	 * Reached from mode 1. Without an active network it shows a dialog whose button sets
	 * isflinish, so finish() closes at once instead of asking. Otherwise it starts the cache file
	 * monitor, loads the page count and the categories, and runs InitAppTask.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).show();

		} else {

			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First check after one minute, then every minute, on the Timer's own thread.
			timer.schedule(task, 60000, 60000);

			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, execute() runs tasks one at a time on a shared serial executor.
			// InitAppTask can sleep for a configured number of seconds, so it goes to the thread
			// pool to avoid holding up the other tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Timer for CacheFileMonitorTimer; cancelled in onDestroy so the file check stops with the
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

	// Preloads the neighbouring pages; the page in the paging direction is requested first
	private void willLoadMore(int value) {
		// Example: paging forward to page 3 queues page 4 at 2000 ms and page 2 at 3000 ms, and
		// paging back swaps the delays. Handler case 15 drops pages outside 1..pageCount and pages
		// already cached.
		int time1;
		int time2;

		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		for (int i = 0; i < WILL_LOAD_PAGE_COUNT; i++) {
			int index = i + 1;

			Message msg = handler.obtainMessage();
			msg.what = 15;
			msg.arg1 = value + index;
			handler.sendMessageDelayed(msg, time1);

			Message msg2 = handler.obtainMessage();
			msg2.what = 15;
			msg2.arg1 = value - index;
			handler.sendMessageDelayed(msg2, time2);
		}
	}

	/**
	 * Called after currPage changes (page count loaded, page picked, fling). Server modes 1, 2 and
	 * 5 read the page list from the shared cache, local modes 3 and 4 read the local photo list;
	 * then the label is updated and the neighbours are scheduled.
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

		// Shown as, for example, "3/12"; tapping it opens the page picker.
		pageText.setText(currPage + "/" + pageCount);

		willLoadMore(currPage);
	}

	/**
	 * Fills the four slots of a page from the local photo list. Slots past the end of the list are
	 * blanked without the placeholder. Slots whose thumbnail is not stored yet get the placeholder
	 * and a message 2 after 500 ms, which starts a download if the page is still within one of
	 * currPage.
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);

		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				// Rewrites the stored URL with the "s240" argument before the lookup, the same
				// rewrite LoadImageThread applies, so the lookup here and the later download use
				// the same URL.
				String url = StringUtil.reDoUrl(data.get(i), "s240");
				Bitmap bitmap = DalvonixTools.readImage(this, url, false);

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
	 * Fills the four slots of a server-mode page from the list cache, or blanks them and asks
	 * handler message 16 to fetch the list when the page is not cached.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);

		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}

			// not found from cache
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;

			// Case 16 runs after 500 ms and starts the fetch only if the page is then within
			// 1..pageCount and at most one away from currPage.
			handler.sendMessageDelayed(msg, 500);

		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					WallpaperBean bean = beans.get(i);

					Bitmap bitmap = DalvonixTools.readImage(this, bean.thumbnail,
							false);

					// The placeholder background is used only while the thumbnail still has to be
					// downloaded.
					boolean showPorcess = (bitmap == null);

					onShowImage(page, i, showPorcess, bitmap);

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
	 * Puts a bitmap, or null to clear, into one slot of the visible container, and chooses the
	 * placeholder background or none. Results for any page other than currPage are dropped and
	 * their bitmap recycled, which is why background callers can post late results without
	 * checking the page themselves.
	 */
	private void onShowImage(int page, int position, boolean showProcess,
			Bitmap bitmap) {

		if (!(page == currPage)) {

			if (bitmap != null) {
				bitmap.recycle();
			}

			return;
		}

		ArrayList<ImageView> imageViews = null;

		// onFling switches visibility before calling onChangeBegin, so the container that receives
		// images here is the incoming one.
		if (view1.getVisibility() == View.VISIBLE) {
			imageViews = imageViewMap.get("view1");

		} else {
			imageViews = imageViewMap.get("view2");
		}

		if (imageViews != null) {

			ImageView imageview = imageViews.get(position);

			imageview.setImageBitmap(bitmap);

			if (showProcess) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}

		// The slot's spinner is hidden only when a real picture arrives; clearing a slot with null
		// leaves the spinner as it is.
		if ((bitmap != null) && (page == currPage)) {
			processs.get(position).setVisibility(View.GONE);
		}

	}

	/**
	 * Adds the six option items, each with an icon and a letter shortcut; onOptionsItemSelected
	 * dispatches on the ids, not on the order added.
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
	 * Returns true for handled items; the upload item and unknown items also pass through to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;

		case MENU_APP:
			// Opens the store's publisher search; on devices with no handler for the market scheme
			// the failure is only logged.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;

		// Opens the search bar and hides the page label, menu toggle and menu bar; the search
		// button then calls changeAppStatus(2).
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
			Intent it_setting = new Intent(this, SettingActivity.class);
			startActivity(it_setting);
			break;

		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;

		case MENU_SHARE:

			// The share texts are filled by InitAppTask from the remote settings, so this item
			// does nothing until that task has stored a title.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);

				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT, app
						.getShare_app_description());
				intent.setType("text/plain");
				startActivity(intent);
			}
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * The menu bar and the page label with its toggle are shown alternately. fade_in hides the
	 * toggle and label when it starts and reveals the bar when it ends; fade_out hides the bar and
	 * restores the toggle and label when it ends. The page slide listeners reuse these fades and
	 * close the search bar.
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

		right_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Starting the slide with the bar hidden on page 1 opens the bar, and with the bar
				// open it closes it. Otherwise, if the toggle was hidden, for example by the
				// search item, the toggle and label come back.
				if (menus.getVisibility() != View.VISIBLE
						&& currPage == 1) {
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

		in_left.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Same bar handling as right_in, except that a hidden toggle and label are not
				// restored here.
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

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

		});

	}

	/**
	 * The sort buttons store the URL type and reload in mode 5 with the current URL. The tag and
	 * menu buttons flip the drawer, and the search button starts mode 2.
	 */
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(
					R.drawable.book).setItems(pagenum,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Dialog items are 0-based and pages 1-based, so item 0 is page 1.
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
	 * Returning true here makes the touch listeners report the down event as handled, so the
	 * container keeps receiving the rest of the gesture and onFling and onSingleTapUp can fire.
	 */
	@Override
	public boolean onDown(MotionEvent e) {

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Opens PhotoActivity for the tapped slot when the current page has a wallpaper there. Local
	 * modes check against the page's photo list; server modes need the page's list in the cache.
	 * In any other mode position stays -1, so nothing opens. The method always returns false.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		List<String> data = null;

		switch (app.getStatus()) {
		case 3:
		case 4:
			data = app.createCurrPageData(currPage);

			// get4Position turns the touch coordinates into a slot index, which is then checked
			// against the number of items on the page.
			position = DalvonixTools.get4Position(e.getX(), e.getY());

			if (position >= data.size()) {
				return false;
			}

			break;

		case 5:
		case 1:
		case 2:
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(app
						.currURL(currPage));

				if (beans != null && beans.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());

					if (position >= beans.size()) {
						return false;
					}
				} else {
					return false;
				}

			} else {
				return false;
			}

			break;
		}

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

	/**
	 * A horizontal fling changes page. Vertical drift over 250 px cancels the gesture; a left
	 * swipe over 100 px at over 200 px/s goes forward, and a right swipe goes back. Example: a
	 * swipe from x 400 to 250 at 300 px/s is 150 px to the left, so it moves to the next page
	 * unless currPage is already pageCount, which shows a toast instead.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");

		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}

		if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) {

			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this,
						getString(R.string.lastpage));
			} else {

				currPage++;

				// The hidden container becomes visible first so onChangeBegin fills it; then the
				// old container slides out as the new one slides in.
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

		} else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 200) {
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

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();

	}

	/**
	 * Works out the page count for the current mode on a background thread, builds the page labels
	 * and, through onProgressUpdate on the UI thread, shows the current page. With no pages it
	 * posts handler message 11 instead. Server modes show the loading dialog while the task runs.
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

				String url = app.currURL(0);

				// Counts are cached per base URL (page 0) in the shared map. Only positive counts
				// are stored, so a failed or empty answer is asked for again next time.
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

					// Example: 9 photos give 8/4+1 = 3 pages, and 8 photos give 7/4+1 = 2.
					app.setLocalPhotos(localTemp);
					// four wallpapers per page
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

				// View changes must happen on the main thread, so onChangeBegin runs from
				// onProgressUpdate rather than here.
				publishProgress(CHANGE_VIEW);
			} else {
				// Handler message 11 resets to page 1, blanks the slots and shows the no-data
				// notice for the mode.
				handler.sendEmptyMessage(11);
			}

			return true;

		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}

		/**
		 * Dismisses the dialog only if it was created and is still showing, since the user may
		 * already have cancelled it.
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

	// 如果缓存文件过多则删除文件
	class CacheFileMonitorTimer extends TimerTask {

		/**
		 * Runs on the Timer thread every minute. Once the app's private files number 60 or more,
		 * it deletes every file whose name does not start with "cate_" while the mode is 1 to 5,
		 * so the "cate_" files survive.
		 */
		@Override
		public void run() {
			String files[] = fileList();

			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);

				if (files.length >= 60) {
					for (String path : files) {
						if (!path.startsWith("cate_")) {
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

	// Status: 1 default list, 2 search, 3 favorites, 4 history, 5 category
	private void changeAppStatus(int status) {
		// An empty search is rejected before the mode changes, so the previous mode stays active.
		// Mode 1 resets to the default URL with the latest sort and runs startJob; modes 2 to 5
		// reset to page 1 and reload only the page count.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}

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

			// Hides the soft keyboard before the results load.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext
					.getApplicationWindowToken(), 0);

			// With 3, buttonCheck takes its default branch and shows all three sort buttons
			// unselected.
			buttonCheck(3);

			currPage = 1;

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

		case 5:
			currPage = 1;

			new LoadPageCountTask().execute(0);

			break;
		}
	}

	/**
	 * Binds the four image views of each container under the keys "view1" and "view2", and routes
	 * touches on both containers through one GestureDetector whose callbacks are this activity's
	 * methods.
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

		view1.setLongClickable(true);
		view2.setLongClickable(true);

	}

	/**
	 * Binds the controls and wires their click listeners to this activity. A category child click
	 * closes the drawer and switches mode, and selecting a gallery tag selects that group in the
	 * expandable list.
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
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();

				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);

				// The Favorites and History entries switch to local modes 3 and 4; any other entry
				// loads its source URL, sorted by latest, in mode 5.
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
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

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
	 * Highlights the given sort button with white text on its selected background and resets the
	 * other two to black on unselected; any other id resets all three.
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

	/**
	 * Expandable category list. Groups come from app.categoryTag and children from
	 * app.categoryChild at the same index, both filled by LoadCategorysTask.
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

			// Rounded corners follow the child's place in its group: all corners for a lone child,
			// top corners for the first, bottom corners for the last, none in between.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView
						.setBackgroundResource(R.drawable.item_all_radius);

			} else if (childPosition == 0) {
				convertView.setBackgroundResource(R.drawable.item_up_radius);

			} else if (isLastChild) {
				convertView
						.setBackgroundResource(R.drawable.item_down_radius);

			} else {
				convertView
						.setBackgroundResource(R.drawable.item_no_radius);
			}

			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);

			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
					childPosition);

			child_text.setText(ac.getTitle());

			// Favorites and History use platform icons; other entries show the cover bitmap, which
			// stays unset until LoadCategorysTask has downloaded it.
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
	 * Horizontal strip of the same tags; selecting one selects that group in the expandable list.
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
	 * Downloads the category list and publishes it so the adapters are built, then downloads each
	 * cover and refreshes the list after each one that arrives.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			HashMap datas = DataCenter
					.getCategoryList(getString(R.string.category_url));

			if (datas != null && datas.size() > 0) {
				// The result holds a "tags" list that gives the group order and a "data" map from
				// tag to its categories. Children are added in tag order, so index i refers to the
				// same group in both lists.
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

						// favorites and history have built-in icons
						if (!"Favorites".equals(ac.getTitle())
								&& !"History".equals(ac.getTitle())) {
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

				// The gallery strip is shown only when there are more than two tags; otherwise it
				// is hidden.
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

			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Fetches one page's wallpaper list on the app thread pool and caches it under the page URL,
	 * skipping pages more than one away from currPage. For the current page it shows the loading
	 * spinner, then hides it and hands out the thumbnails: stored ones go straight to imageHandler
	 * message 5, and each missing one gets its own LoadImageThread.
	 */
	class LoadImageListThread implements Runnable {

		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {

			if (Math.abs(page - currPage) > 1) {
				return;
			}

			if (page == currPage) {
				handler.sendEmptyMessage(6);
			}

			String url = app.currURL(page);

			// Skips the fetch while another runnable is already fetching this URL.
			if (!runThreads.contains(url)) {
				runThreads.add(url);

				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				runThreads.remove(url);

				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(url, result);

					// True only when the page is still the current one; neighbour lists are cached
					// for later, but their thumbnails are not loaded yet.
					if (Math.abs(page - currPage) < 1) {

						handler.sendEmptyMessage(7);

						for (int i = 0; i < result.size(); i++) {
							WallpaperBean bean = result.get(i);
							Bitmap bitmap = DalvonixTools.readImage(
									WallpapersBoxActivity.this, bean.thumbnail,
									false);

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
				} else if (page == currPage) {
					handler.sendEmptyMessage(7);
				}
			}

		}

	}

	/**
	 * Background runnables post here so that view changes run on the UI thread. Cases 15 and 16
	 * apply the same window check, but 15 also skips pages that are already cached.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			// preload a neighbouring page if it is not cached yet
			case 15:
				int page = msg.arg1;

				// Example with currPage 3 and pageCount 3: page 4 fails the range check, while
				// page 2 passes and is fetched if it is not cached.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					if (app.getCacheData(page) == null) {
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
				break;

			// load the list of a page that was not found in the cache
			case 16:
				page = msg.arg1;

				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page));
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

			// no data: clear the page and show a notice
			case 11:

				for (int i = 0; i < 4; i++) {
					// currPage and pageCount are set to 1 before blanking, because onShowImage
					// ignores every page except currPage.
					currPage = 1;
					pageCount = 1;
					onShowImage(1, i, false, null);
				}

				switch (app.getStatus()) {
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

				// Message 12 closes the notice two seconds later.
				Message msg_message = handler.obtainMessage();
				msg_message.what = 12;
				handler.sendMessageDelayed(msg_message, 2000);
				break;

			// dismiss the no-data notice
			case 12:
				switch (app.getStatus()) {
				case 1:
				case 5:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						// Closing the notice in the list and local modes also flips the drawer;
						// for search it refocuses the text field instead.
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

				}
				break;

			}

		}
	};

	/**
	 * Second UI-thread handler for per-slot image work: case 2 starts a download, case 5 shows a
	 * finished bitmap.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			// image not cached: download it
			case 2:
				int page = msg.arg1;

				// Same window as handler case 15: only pages within 1..pageCount and at most one
				// away from currPage start a download.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					app.tpe.execute((new LoadImageThread(msg.arg1, msg.arg2)));
				} else {
					return;
				}
				break;

			// image ready
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;

				// A null bitmap keeps the placeholder background in the slot.
				onShowImage(msg.arg1, msg.arg2, (bitmap != null) ? false : true,
						bitmap);
				break;

			}

			super.handleMessage(msg);
		}

	};

	/**
	 * Downloads one thumbnail for a page slot on the app thread pool, first showing the slot
	 * spinner if the page is current. It takes the URL from the list cache in server modes, or
	 * from the local photo list in modes 3 and 4, and stops if there is none. The bitmap goes to
	 * imageHandler message 5 if the page is still current; otherwise it is recycled.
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

			if (Math.abs(page - currPage) > 1) {
				return;
			}

			if (page == currPage) {
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = position;
				msg.sendToTarget();

			}

			String url = "";
			switch (app.getStatus()) {
			case 5:
			case 1:
			case 2:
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

			// Skips the download while another runnable is fetching this URL.
			if (!runThreads.contains(url)) {
				runThreads.add(url);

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
	 * Every finish() call, including the one from the back key, first asks for confirmation; only
	 * once isflinish is set does it close the database and really finish.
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
	 * Set by the exit dialog and the no-network dialog so that the next finish() call closes
	 * without asking.
	 */
	private boolean isflinish = false;

	/**
	 * Fetches the remote settings and stores the recommended-app and share texts on the app, in
	 * Chinese for a zh locale and English otherwise. It then decides whether to announce the
	 * recommended app: NO_ALERT when the alert time is 0; NET_ERROR for an empty response, a
	 * missing icon or a JSON error; NEED_INSTALL when the package is absent; and 6 when it is
	 * installed, which onPostExecute passes to its default branch.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://stats.example/status.php");

			String setUrl = "http://config.example/setting";

			String temp = HttpUtils.requestXML(setUrl);
			String local = Locale.getDefault().getLanguage();
			try {
				if (temp != null && temp.length() > 0) {
					JSONObject json = new JSONObject(temp);
					// A missing key throws JSONException, which ends in NET_ERROR; fields after
					// that key keep their earlier values.
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));

					JSONObject recommend_app_title = json
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_description = json
							.getJSONObject("recommend_app_description");

					if (local.equals("zh")) {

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

					app.setShare_app(json.getString("share_app"));

					JSONObject share_app_description = json
							.getJSONObject("share_app_description");
					JSONObject share_app_title = json
							.getJSONObject("share_app_title");
					if (local.equals("zh")) {
						app.setShare_app_description(share_app_description
								.getString("cn"));

						app.setShare_app_title(share_app_title.getString("cn"));

					} else {
						app.setShare_app_description(share_app_description
								.getString("en"));

						app.setShare_app_title(share_app_title.getString("en"));
					}

					JSONObject share_picture_title = json
							.getJSONObject("share_picture_title");

					JSONObject share_picture_description = json
							.getJSONObject("share_picture_description");

					if (local.equals("zh")) {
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

					// Seconds to wait before the package check; for example, 30 sleeps 30000 ms on
					// this background thread.
					long time = json.getLong("recomment_alert_time");
					if (time == 0) {
						return NO_ALERT;
					} else {
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this,
								app.getRecommend_app_icon(), false, true);

						if (bitmap == null) {
							return NET_ERROR;
						} else {
							try {
								Thread.sleep(time * 1000l);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// 2.检查 Apk是否已经安装，如果安装则取消提示
							PackageManager pm = getPackageManager();
							// Throws NameNotFoundException when the package is not installed,
							// which leads to NEED_INSTALL.
							pm.getPackageInfo(app.getRecommend_app(), 0);

							// already installed: nothing is shown
							return 6;
						}
					}

				} else {
					return NET_ERROR;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// 发出通知 没有安装改程序
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException e) {
				// 网络错误
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// NEED_INSTALL and NEED_UPDATE send the same broadcast carrying the recommended app's
			// package, version, icon, title and description; the other codes are only logged or
			// ignored.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");

				break;
			case NEED_INSTALL:
				Intent it_install = new Intent();
				it_install.setAction(ALERT_MESSAGE_ACTION);
				it_install.putExtra("app", app.getRecommend_app());
				it_install.putExtra("app_version", app
						.getRecommend_app_version());
				it_install.putExtra("app_icon", app.getRecommend_app_icon());
				it_install.putExtra("title", app.getRecommend_app_title());
				it_install.putExtra("description", app
						.getRecommend_app_description());

				sendBroadcast(it_install);
				break;

			case NEED_UPDATE:
				Intent it_update = new Intent();
				it_update.setAction(ALERT_MESSAGE_ACTION);
				it_update.putExtra("app", app.getRecommend_app());
				it_update
						.putExtra("app_version", app.getRecommend_app_version());
				it_update.putExtra("app_icon", app.getRecommend_app_icon());
				it_update.putExtra("title", app.getRecommend_app_title());
				it_update.putExtra("description", app
						.getRecommend_app_description());

				sendBroadcast(it_update);
				break;

			default:
				break;
			}

		}
	}

	/**
	 * showDialog calls this only the first time an id is shown and reuses the dialog afterwards,
	 * so the fields set here stay valid for later dismissal.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// Cancelable, so the back key closes it while data is loading.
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

		// OK sets isflinish and calls finish() again, which then closes the activity; Cancel keeps
		// it open.
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.flinishapp).setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							isflinish = true;
							finish();

						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).create();
			break;

		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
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

	/**
	 * Adds a banner at the bottom centre of the root layout, 320 by 52 dp converted to pixels.
	 * Example: at density 1.5, 320*1.5+0.5 = 480.5 truncates to 480 px wide and 52*1.5+0.5 = 78.5
	 * to 78 px high; the +0.5 rounds to the nearest pixel.
	 */
	public void initAdView() {
		// 5 minutes
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		// AdWhirl test mode off
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(
				WallpapersBoxActivity.this, getString(R.string.adwhirl_key));

		// Define the LayoutParams
		final float scale = getResources().getDisplayMetrics().density;

		int _320_50_32BIT_BMP = 320;
		int _HEIGHT_ = 52;
		int ad_width = (int) (_320_50_32BIT_BMP * scale + 0.5f);
		int ad_height = (int) (_HEIGHT_ * scale + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				ad_width, ad_height);
		// Align at the bottom
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Add the adview to xml

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

}
