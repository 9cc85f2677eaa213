/*
 * Shows online or locally saved wallpapers as pages of four thumbnails, and lets the user page
 * through them by swiping between two alternating layouts. Choosing a listing (latest, search,
 * favorites, history or a category) sets a status in the shared application object and runs
 * LoadPageCountTask, which sets pageCount and then calls onChangeBegin for the current page.
 * onChangeBegin shows a cached list, or posts a message whose handler queues LoadImageListThread
 * on app.tpe, and each missing thumbnail is fetched by LoadImageThread. Worker threads report back
 * through two Handlers, so views are only touched on the main thread. currPage, pageCount, the URL
 * set runThreads and the application caches are shared by all of these paths, and onShowImage
 * drops any bitmap whose page is no longer current.
 */
package com.dalvonix.twilightwallpapers;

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
import com.dalvonix.twilightwallpapers.data.DalvonixCategory;
import com.dalvonix.twilightwallpapers.data.WallpaperBean;
import com.dalvonix.twilightwallpapers.util.AWLog;
import com.dalvonix.twilightwallpapers.util.DalvonixTools;
import com.dalvonix.twilightwallpapers.util.HttpUtils;
import com.dalvonix.twilightwallpapers.util.StringUtil;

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
 * Acts as its own click listener and gesture listener: touches on view1 and view2 go to one
 * GestureDetector, whose onFling turns pages and whose onSingleTapUp opens the tapped wallpaper.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; UPLOAD_DIALOG (7) shares this
	 * id space, so the values must stay distinct.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private final static int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Sort tags given to app.setUrlType before a listing is loaded; app.currURL then yields the
	 * page URLs used as cache keys.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * URLs of list and image downloads now running; each worker skips a URL already in here, so
	 * two threads do not fetch the same page list or thumbnail at once.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private DalvonixApp app;
	private LinearLayout menus;
	private ProgressBar loading;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	/**
	 * One spinner per thumbnail slot; index i matches slot i of both image lists and position i
	 * within a page.
	 */
	private ArrayList<ProgressBar> processs;
	private TextView pageText;
	private RelativeLayout searchview;
	private ImageView showmenu;
	private ExpandableListView catelist;
	private Gallery categallery;
	private ViewFlipper viewFlipper;
	public static EditText searchtext;
	/**
	 * currPage is 1-based and valid pages run from 1 to pageCount; pageCount is written by
	 * LoadPageCountTask on its background thread.
	 */
	public int pageCount, currPage;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Maps "view1" and "view2" to the four ImageViews of that layout; onShowImage picks the list
	 * of whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * Only one of the two layouts is visible at a time; a fling shows the other one with the new
	 * page while the old one animates out.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;
	public GestureDetector mGestureDetector;

	public Animation out_right, in_left, right_in, left_out, fade_in, fade_out;

	/**
	 * Direction of the last page turn, true for next; willLoadMore uses it to preload the page
	 * ahead sooner than the one behind.
	 */
	private boolean isNext;

	/**
	 * Main-thread handler for worker and timer results: 6 and 7 show and hide the loading spinner,
	 * 11 handles an empty listing, 12 closes the empty-listing dialog, 13 shows a slot spinner, 15
	 * preloads a neighbouring page list and 16 loads the current one.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:// show load image gif
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			case 11: // no data: clear the images and alert
				// The assignment resets both currPage and pageCount to 1 before each call, so
				// onShowImage's current-page check passes and all four slots are cleared.
				for (int i = 0; i < 4; i++) {
					onShowImage(currPage = pageCount = 1, i, false, null);
				}
				// AlertDialog
				switch (app.getStatus()) {
				// Status codes follow changeAppStatus: 1 latest, 2 search, 3 favorites, 4 history,
				// 5 category; latest and category share the same dialog.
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
				case 5:
					showDialog(NO_DATA);
					break;
				default:
					break;
				}

				// Closes the empty-listing dialog automatically after 2000 ms through case 12.
				Message m = handler.obtainMessage();
				m.what = 12;
				handler.sendMessageDelayed(m, 2000);
				break;
			// Each dialog field is null until onCreateDialog has built it; search returns focus to
			// the text field, while the other statuses flip the ViewFlipper to its next child.
			case 12:
				switch (app.getStatus()) {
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
					// nodata
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 5:
					// nodata
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				default:
					break;
				}
				break;

			case 13:
				showImageProcess(msg.arg1);
				break;
			// Only pages inside 1..pageCount and at most one away from currPage are preloaded, and
			// only when no list is cached; for example with currPage 3, arg 5 is dropped and arg 0
			// or pageCount+1 is rejected.
			case 15: // preload the list of a neighbouring page
				int arg = msg.arg1;
				if (arg > 0 && arg <= pageCount
						&& Math.abs(arg - currPage) <= 1) {
					if (app.getCacheData(arg) == null) {
						app.tpe.execute(new LoadImageListThread(arg));
					}
				}
				break;
			// Unlike case 15 this loads even if a list is cached, and it is sent for the page just
			// shown when readCacheForServer found no list.
			case 16:
				int currarg = msg.arg1;
				if (currarg > 0 && currarg <= pageCount
						&& Math.abs(currarg - currPage) <= 1) {
					AWLog.i("Load list:" + currarg);
					app.tpe.execute(new LoadImageListThread(currarg));
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Drives CacheFileMonitorTimer once startJob has scheduled it; onDestroy cancels it.
	 */
	Timer timer = new Timer();

	/**
	 * Thumbnail handler: message 2 queues a download for page arg1 and slot arg2 under the same
	 * neighbour rule as case 15, and message 5 puts the Bitmap in obj into slot arg2.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case 5: // show image
				Bitmap b = (Bitmap) msg.obj;
				// A null bitmap keeps the placeholder background so the slot does not look empty.
				onShowImage(msg.arg1, msg.arg2, b == null ? true : false, b);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Gate read by finish(): while false, finish only asks for confirmation; the dialogs set it to
	 * true before calling finish again.
	 */
	private boolean isflinish = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// The title feature must be requested before setContentView, which the platform requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// Views are found first because the ad setup looks up the root layout and the status
		// change below reaches onShowImage, which needs view1 and imageViewMap from initMainView.
		initView();
		// init adwhirl view
		initAdView();
		initAnimation();
		initMainView();
		// Starts with the latest listing, the only status whose path goes through startJob and its
		// network check.
		changeAppStatus(1);

	}

	/**
	 * Switches the listing and reloads from page 1; a search with empty text is turned away before
	 * the stored status changes, so the old listing stays active.
	 */
	private void changeAppStatus(int type) {
		if (type == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is only written when it changes; the reload below runs either way, so picking
		// the same listing again refreshes it.
		if (app.getStatus() != type) {
			app.setStatus(type);
		}
		switch (app.getStatus()) {

		// Latest listing resets the URL to the default one and goes through startJob instead of
		// straight to LoadPageCountTask.
		case 1: // 1.LATEST
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2: // 2.SEARCH
			// An empty search only shows a toast and loads nothing; it is turned away above,
			// before the status is set.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				// 3 is no button id, so all buttons are unselected
				buttonCheck(3);
				// A new search restarts at page 1 so an old page number cannot exceed the new
				// pageCount.
				currPage = 1;

				new LoadPageCountTask().execute(0);
			}

			break;
		case 3: // 3.FAVORITE

			buttonCheck(3);
			currPage = 1;

			new LoadPageCountTask().execute(0);

			break;
		case 4: // 4.HISTORY
			buttonCheck(3);
			currPage = 1;

			new LoadPageCountTask().execute(0);

			break;
		// Category listings leave the sort buttons alone because every caller sets the button
		// state and URL type before calling with 5.
		case 5:// 5.CATE
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}

	}

	/**
	 * Shows the spinner of slot index and clears that slot to the placeholder background while its
	 * thumbnail downloads.
	 */
	private void showImageProcess(int index) {
		processs.get(index).setVisibility(View.VISIBLE);
		onShowImage(currPage, index, true, null);

	}

	/**
	 * With no active network it only shows a dialog whose button ends the activity; otherwise it
	 * starts the cache monitor and the page-count, category and settings tasks.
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
										int whichButton) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			// There is network ,excute loaddata thread and so on.

			// monitor cache folder, delete cache files when there are too many
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after 60 s, then every 60 s (60 * 1000 ms).
			timer.schedule(task, // run task
					60 * 1000, // excute when 1*60*1000 milliseconds elapses
					60 * 1000);

			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, execute() runs tasks one after another, and InitAppTask may sleep
			// for many seconds, so it runs on the thread pool to keep it from holding up the tasks
			// queued behind it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	public void onDestroy() {
		// Cancelling the Timer stops the cache monitor thread from running after the activity is
		// gone.
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Schedules preloads of both neighbouring page lists, sooner in the direction of travel: with
	 * isNext true and current 4, page 5 is asked for after 2 s and page 3 after 3 s. Case 15
	 * checks adjacency when the message arrives, so delays left over from fast swipes do nothing.
	 */
	private void willLoadMore(int current) {
		int t1, t2;
		if (isNext) {
			t1 = 2000;
			t2 = 3000;
		} else {
			t1 = 3000;
			t2 = 2000;
		}
		// 采用延时读取的方式，防止在用户不停滑动的时候去读取很多无用的下一页
		Message m1 = handler.obtainMessage();
		m1.what = 15;
		m1.arg1 = current + 1;
		handler.sendMessageDelayed(m1, t1);

		Message m2 = handler.obtainMessage();
		m2.what = 15;
		m2.arg1 = current - 1;
		handler.sendMessageDelayed(m2, t2);

	}

	/**
	 * Refreshes the screen after currPage changes: server listings (1, 2, 5) read the cached page
	 * list, local ones (3, 4) read the saved photo list, then the label shows "current/total" and
	 * the neighbouring pages are preloaded.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 2:
		case 1:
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
	 * Fills the four slots from the local photo list of page curr; each path is rewritten by
	 * StringUtil.reDoUrl with "s240" before reading the stored thumbnail. For example a last page
	 * with two photos fills slots 0 and 1 and blanks slots 2 and 3.
	 */
	private void readCacheForLocal(int curr) {
		List<String> pagelist = app.createCurrPageData(curr);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < pagelist.size()) {
				Bitmap readbuf = DalvonixTools.readImage(this,
						StringUtil.reDoUrl(pagelist.get(i), "s240"), false);
				onShowImage(curr, i, true, readbuf);
				// A thumbnail not stored yet is requested 500 ms later through imageHandler
				// message 2.
				if (readbuf == null) {
					Message m1 = imageHandler.obtainMessage();
					m1.what = 2;
					m1.arg1 = curr;
					m1.arg2 = i;
					imageHandler.sendMessageDelayed(m1, 500);
				}
			} else {
				onShowImage(curr, i, false, null);
			}
		}

	}

	/**
	 * Shows page curr from the cached server list; with no list it blanks the slots and asks for
	 * the list via message 16, after which LoadImageListThread delivers the thumbnails.
	 */
	private void readCacheForServer(int curr) {
		ArrayList<WallpaperBean> temp = app.getCacheData(curr);

		if (temp == null) {
			// 无缓存数据
			// clear the 4 images
			for (int i = 0; i < 4; i++) {
				onShowImage(curr, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = curr;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < temp.size()) {
					Bitmap readbuf = DalvonixTools.readImage(this,
							temp.get(i).thumbnail, false);
					// The placeholder background stays only when no stored thumbnail was found.
					onShowImage(curr, i, readbuf == null ? true : false, readbuf);

					if (readbuf == null) {
						Message m1 = imageHandler.obtainMessage();
						m1.what = 2;
						m1.arg1 = curr;
						m1.arg2 = i;
						imageHandler.sendMessageDelayed(m1, 500);
					}
				} else {
					onShowImage(curr, i, false, null);
				}
			}
		}

	}

	/**
	 * Puts bitmap b into slot i of the visible layout, but only if curr is still the current page;
	 * otherwise the bitmap is recycled. After a fling the visibilities are switched before this
	 * runs, so images go into the incoming layout. color chooses the placeholder background, and a
	 * non-null bitmap also hides the slot spinner.
	 */
	private void onShowImage(int curr, int i, boolean color, Bitmap b) {

		if (curr != currPage) { // 如果当前显示page发生变化，将bitmap recycle
			if (b != null)
				b.recycle();
			return;
		}
		ArrayList<ImageView> map = null;
		if (view1.getVisibility() == View.VISIBLE) {
			map = imageViewMap.get("view1");
		} else {
			map = imageViewMap.get("view2");
		}
		if (map != null) {
			ImageView imgss = map.get(i);
			imgss.setImageBitmap(b);
			if (color) {
				imgss.setBackgroundResource(R.drawable.imageback);
			} else {
				imgss.setBackgroundDrawable(null);
			}

		}
		if (b != null && curr == currPage) {
			processs.get(i).setVisibility(View.GONE);
		}

	}

	/**
	 * Options menu item ids, offset from Menu.FIRST so they don't collide with platform ids.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Dialog id for the upload prompt; it shares the id space of ALERT_LOAD_DATA through
	 * NO_HISTORY_DATA.
	 */
	private static final int UPLOAD_DIALOG = 7;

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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Search shows the search bar and hides the page label, menu toggle and menu bar, which
		// the slide animations later restore.
		switch (item.getItemId()) {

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
		case MENU_APP:
			// If no installed app handles this market URI, only a log line is written.
			Uri uri = Uri.parse("market://search?q=pub:SampleStudio");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}

			break;
		case MENU_INFO:
			Intent i1 = new Intent(this, FeedBack.class);
			startActivity(i1);
			break;
		case MENU_PREFERENCES:
			Intent i = new Intent(this, SettingActivity.class);
			startActivity(i);
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// The upload item returns the superclass result instead of true after showing its
			// dialog.
			return super.onOptionsItemSelected(item);

		case MENU_SHARE:
			// Share texts are filled by InitAppTask; until it succeeds the item does nothing.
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
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Loads slide and fade animations; their listeners keep the menu bar and the small toggle with
	 * the page label mutually exclusive. fade_in hides the toggle and label at its start and shows
	 * the menus at its end, fade_out hides the menus and brings back the toggle and label at its
	 * end.
	 */
	public void initAnimation() {
		right_in = AnimationUtils
				.loadAnimation(this, R.anim.push_right_in);

		left_out = AnimationUtils.loadAnimation(this,
				R.anim.push_left_out);

		in_left = AnimationUtils
				.loadAnimation(this, R.anim.push_in_left);

		out_right = AnimationUtils.loadAnimation(this,
				R.anim.push_out_right);

		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils
				.loadAnimation(this, android.R.anim.fade_out);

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
				if (menus.getVisibility() != View.VISIBLE)
					menus.setVisibility(View.VISIBLE);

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
				// Arriving on page 1 with menus hidden fades them in; otherwise visible menus are
				// faded out on a page turn.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) // hide menus
				{
					menus.startAnimation(fade_out);
				} else if (showmenu.getVisibility() == View.GONE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);

				}
				// Any page turn closes the search bar.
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
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) // hide menus
				{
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
			// Flips the ViewFlipper to its other child, which holds the category list; a child
			// click flips it back.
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
		case R.id.pageText: // show change page dialog
			// Lists the "Page N" labels built by LoadPageCountTask; choosing one jumps there
			// without the slide animation.
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The list index is 0-based, so the third entry (which 2) becomes page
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

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// 当点击时，进入PHOTO activity
		int currpage = currPage;
		int index = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// Server listings are looked up by the URL of the page; with no cached list index
			// stays -1 and nothing opens.
			if (DalvonixApp.cache.containsKey(app.currURL(currpage))) {
				ArrayList<WallpaperBean> temp = DalvonixApp.cache
						.get(app.currURL(currpage));
				if (temp != null && temp.size() > 0) {
					index = DalvonixTools.get4Position(e.getX(), e.getY());
					// A tap on an empty slot is ignored, for example slot 3 on a page holding
					// three wallpapers.
					if (index >= temp.size()) {
						return false;
					}
				} else {
					return false;
				}

			}

			break;
		case 3:
		case 4:
			List<String> pagelist = app.createCurrPageData(currpage);
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			// Local listings check the slot against the saved paths of this page.
			if (index >= pagelist.size()) {
				return false;
			}
			break;

		default:
			break;
		}

		if (index >= 0) {

			Intent i1 = new Intent(this, PhotoActivity.class);
			i1.putExtra("position", index);
			i1.putExtra("pageCount", pageCount);
			i1.putExtra("currPage", currpage);
			startActivity(i1);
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
		if (Math.abs(e1.getY() - e2.getY()) > 250)
			return false;
		if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this,
						getString(R.string.lastpage));
				return false;
			}
			// currPage changes before the layouts swap and before onChangeBegin, so results still
			// arriving for the old page are dropped by onShowImage and new ones land in the
			// incoming layout.
			currPage += 1;
			if (view1.getVisibility() == View.VISIBLE) {
				view1.setVisibility(View.INVISIBLE);
				view2.setVisibility(View.VISIBLE);
				// to next page
				isNext = true;
				onChangeBegin();
				view1.startAnimation(left_out);
				view2.startAnimation(right_in);
			} else {
				view2.setVisibility(View.INVISIBLE);
				view1.setVisibility(View.VISIBLE);
				// to next page
				isNext = true;
				onChangeBegin();
				view2.startAnimation(left_out);
				view1.startAnimation(right_in);
			}

		} else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 200) {
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this,
						getString(R.string.firstpage));
				return false;
			}
			// Going back mirrors the forward case with the outgoing layout sliding out to the
			// right.
			currPage -= 1;
			if (view1.getVisibility() == View.VISIBLE) {
				view2.setVisibility(View.VISIBLE);
				view1.setVisibility(View.INVISIBLE);
				// to previous page
				isNext = false;
				onChangeBegin();
				view1.startAnimation(out_right);
				view2.startAnimation(in_left);
			} else {
				view1.setVisibility(View.VISIBLE);
				view2.setVisibility(View.INVISIBLE);
				// to previous page
				isNext = false;
				onChangeBegin();
				view2.startAnimation(out_right);
				view1.startAnimation(in_left);
			}

		}
		// Returns false on every path, including a completed page turn.
		return false;
	}

	/**
	 * Short toast used for validation messages.
	 */
	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private void initMainView() {
		// Slot order matters: index i in each list is slot i, matched by spinner i and list
		// position i in onShowImage and the loader threads.
		int ids[] = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> list = new ArrayList<ImageView>();
		for (int i = 0; i < ids.length; i++) {
			ImageView iv = (ImageView) findViewById(ids[i]);
			list.add(iv);
		}

		int ids2[] = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> list2 = new ArrayList<ImageView>();
		for (int i = 0; i < ids2.length; i++) {
			ImageView iv = (ImageView) findViewById(ids2[i]);
			list2.add(iv);
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", list);
		imageViewMap.put("view2", list2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		mGestureDetector = new GestureDetector(this);

		// Both layouts forward touches to the same detector, so swipes work on whichever layout is
		// showing.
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

	@SuppressWarnings("deprecation")
	private void initView() {
		menus = (LinearLayout) this.findViewById(R.id.menus);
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

		int processid[] = { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			ProgressBar pb = (ProgressBar) this.findViewById(processid[i]);
			processs.add(pb);
		}

		this.showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);

		pageText = (TextView) this.findViewById(R.id.pageText);
		pageText.setOnClickListener(this);

		searchtext = (EditText) this.findViewById(R.id.searchtext);
		searchview = (RelativeLayout) this.findViewById(R.id.searchview);
		catelist = (ExpandableListView) this.findViewById(R.id.catelist);

		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				// Flips back to the wallpaper pages before loading the chosen category.
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				// Favorites and History are recognised by title and open the local listings
				// (status 3 and 4); any other child loads its source URL sorted by latest.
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

		categallery = (Gallery) this.findViewById(R.id.categallery);
		// Gallery position equals group position because both adapters read app.categoryTag, so
		// selecting a tag selects its group.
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
	 * Highlights one of the three sort buttons; any other id, such as the 3 passed by
	 * changeAppStatus, clears all three.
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

	public void finish() {
		// Any call to finish, including the back key, first shows the confirm dialog; the database
		// helper is only closed once isflinish has been set.
		if (this.isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}

	}

	/**
	 * init adwhirl
	 **/
	public void initAdView() {
		// Ad configuration is held for 5 minutes (1000 * 60 * 5 = 300000 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adwView = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// 调用AdWhirlLayout的时候，默认用的是全屏FullScreen模式，会获取整个屏幕密度
		// 这里调用的是320x52的UI，根据HDPI或者LDPI屏幕做相应的px转换

		float DENSITY = this.getResources().getDisplayMetrics().density;
		// Converts the 320 x 52 dp banner to pixels with rounding: at density 1.5 that is 480 x 78
		// px.
		int WIDTH320 = (int) (320 * DENSITY + 0.5f);
		int HEIGTH50 = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				WIDTH320, HEIGTH50);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The banner is added to the root layout, so setContentView must already have run.
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		relativeLayout.addView(adwView, adWhirlLayoutParams);
		relativeLayout.invalidate();
	}

	/**
	 * Groups are the category tags and children are the categories under each tag, at the same
	 * index in app.categoryChild; positions serve as ids since the lists are rebuilt on reload.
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

			// Picks the rounded background by place in the group: one child gets all corners, the
			// first gets the top, the last the bottom, the others none.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView
						.setBackgroundResource(R.drawable.item_all_radius);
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
			// Favorites and History show platform icons; other children show the cover bitmap set
			// by LoadCategorysTask, which may still be null.
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon
						.setImageResource(android.R.drawable.ic_menu_recent_history);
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
	 * One gallery entry per category tag, in the same order as the list groups.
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
	 * Fetches the category map in the background, publishes SHOW_CATEGORY so the adapters are set
	 * on the main thread, then downloads each cover and publishes SHOW_CATEGORY_IMAGE after each
	 * one. If nothing comes back, the lists stay untouched and the task still returns true.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas
						.get("tags");

				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// categoryChild is built in tag order so group i of the adapters is tag i.
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}

				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild
							.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History have no cover to download.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap readbuf = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);
						if (readbuf != null) {
							ac.setBitmap(readbuf);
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
				// The tag gallery is only shown with more than two tags; with two or fewer it is
				// hidden.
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
				// Redraws the list so a newly loaded cover shows up.
				myAdapter.notifyDataSetChanged();
				break;
			}
		};

	}

	/**
	 * Worker on app.tpe that fetches the wallpaper list of page curr. It gives up if the page is
	 * no longer adjacent, shows the spinner only for the current page, and on success caches the
	 * list under its URL. For the current page it then sends stored thumbnails straight to the
	 * handler and queues LoadImageThread for the others.
	 */
	class LoadImageListThread implements Runnable {
		private int curr = 0;

		public LoadImageListThread(int curr) {
			this.curr = curr;
		}

		@Override
		public void run() {
			if (Math.abs(curr - currPage) > 1)
				return;
			if (curr == currPage) {
				handler.sendEmptyMessage(6);
			}
			String url = app.currURL(curr);
			// A URL already being fetched is skipped, so the handler's message 16 and a preload of
			// the same page do not both download it.
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);

				if (result != null && result.size() > 0) {
					// add this result to cache
					DalvonixApp.cache.put(url, result);
					// The URL leaves runThreads here, or in the else branch when the fetch
					// returned nothing, so that page can be requested again.
					runThreads.remove(url);
					// Less than 1 means curr equals currPage; a neighbour preload stops after
					// caching its list.
					if (Math.abs(curr - currPage) < 1) {
						handler.sendEmptyMessage(7);
						for (int i = 0; i < result.size(); i++) {
							WallpaperBean wp = result.get(i);
							Bitmap b = DalvonixTools.readImage(
									WallpapersBoxActivity.this,
									wp.thumbnail, false);
							if (b == null) {
								app.tpe.execute(new LoadImageThread(curr, i));
							} else {
								Message msg = imageHandler.obtainMessage();
								msg.arg1 = curr;
								msg.arg2 = i;
								msg.obj = b;
								msg.what = 5;
								msg.sendToTarget();
							}
						}

					}
				} else {
					runThreads.remove(url);
					if (curr == currPage) {
						// The spinner is hidden after an empty or failed fetch for the current
						// page.
						handler.sendEmptyMessage(7);
					}
				}
			}
		}
	}

	/**
	 * Worker that downloads the thumbnail of slot position on page curr, taking the URL from the
	 * cached server list or the local photo list. It delivers the bitmap through imageHandler
	 * message 5 if the page is still current and recycles it otherwise.
	 */
	private class LoadImageThread implements Runnable {
		private int curr = 0;
		private int position = 0;

		public LoadImageThread(int curr, int position) {
			this.curr = curr;
			this.position = position;
		}

		@Override
		public void run() {
			// Pages more than one away from the current one are not downloaded.
			if (Math.abs(curr - currPage) > 1)
				return;
			if (curr == currPage) {
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = position;
				msg.sendToTarget();
			}
			String tempurl = "";

			switch (app.getStatus()) {
			case 5:
			case 2:
			case 1:
				ArrayList<WallpaperBean> temp = app.getCacheData(curr);
				if (temp != null && position < temp.size()) {
					tempurl = temp.get(position).thumbnail;
				}
				break;
			case 3:
			case 4:
				List<String> pagelist = app.createCurrPageData(curr);
				if (position < pagelist.size()) {
					tempurl = pagelist.get(position);
					tempurl = StringUtil.reDoUrl(tempurl, "s240");
				}
				break;
			default:
				break;
			}

			final String url = tempurl;
			// Stops when no URL was found, for example when the page list is not cached or the
			// slot is beyond its end.
			if (StringUtil.isNull(url))
				return;
			if (!runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap readbuf = DalvonixTools.cacheImage(
						WallpapersBoxActivity.this, url, false, false);
				// The URL leaves runThreads whether or not the download gave a bitmap, so a failed
				// thumbnail can be requested again.
				runThreads.remove(url);

				if (readbuf != null) {
					if (curr == currPage) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = curr;
						msg.arg2 = position;
						msg.obj = readbuf;
						msg.what = 5;
						msg.sendToTarget();
					} else {
						readbuf.recycle();
					}

				}
			}
		}
	}

	/**
	 * Sets pageCount for the current listing and builds the page labels, then calls onChangeBegin
	 * on the main thread; a count of 0 posts message 11 instead. Server listings show a progress
	 * dialog for the duration, local ones do not.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Value passed to publishProgress; onProgressUpdate does not read it.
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
			case 5:
			case 2:
			case 1:
				String url = app.currURL(0);
				// Server page counts are cached per URL of page 0, and only positive counts are
				// stored, so a failed count is fetched again next time.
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
					// Four photos per page, rounded up: 9 saved photos give (9 - 1) / 4 + 1 = 3
					// pages, 8 give 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					// An empty local list is stored so later lookups of its pages find nothing
					// instead of old photos.
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			if (pageCount > 0) {
				// Labels "Page 1" … "Page N" for the page picker in onClick.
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
				// Dismisses the progress dialog shown by onPreExecute; local listings never showed
				// it.
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;
			}
		}
	}

	/**
	 * Loads remote settings: texts of a recommended app and share texts, using the "cn" entries
	 * when the device language is zh and "en" otherwise. If an alert time is set, it caches the
	 * app icon, waits that many seconds and checks whether the package is installed. A missing
	 * package leads to a broadcast in onPostExecute; an empty response or a missing JSON key
	 * returns NET_ERROR.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {

			// Only the settings response below is parsed; this response is discarded.
			HttpUtils.requestXML("http://status.example/status.php");

			String jsonStr = HttpUtils.requestXML("http://settings.example/setting");
			String language = Locale.getDefault().getLanguage();
			JSONObject json;
			try {
				if (jsonStr == null || jsonStr.length() <= 0) {
					return NET_ERROR;
				}
				json = new JSONObject(jsonStr);

				app.setRecommend_app(json.getString("recommend_app"));
				app.setRecommend_app_version(json
						.getString("recommend_app_version"));
				app.setRecommend_app_icon(json.getString("recommend_app_icon"));

				JSONObject titles = json.getJSONObject("recommend_app_title");
				JSONObject desc = json
						.getJSONObject("recommend_app_description");
				// the device reports Chinese as "zh"; the server keys it "cn"
				if (language.equals("zh")) {
					app.setRecommend_app_title(titles.getString("cn"));
					app.setRecommend_app_description(desc.getString("cn"));
				} else {
					app.setRecommend_app_title(titles.getString("en"));
					app.setRecommend_app_description(desc.getString("en"));
				}

				app.setShare_app(json.getString("share_app"));
				JSONObject app_desc = json
						.getJSONObject("share_app_description");
				JSONObject app_title = json.getJSONObject("share_app_title");
				if (language.equals("zh")) {
					app.setShare_app_description(app_desc.getString("cn"));
					app.setShare_app_title(app_title.getString("cn"));
				} else {
					app.setShare_app_description(app_desc.getString("en"));
					app.setShare_app_title(app_title.getString("en"));
				}

				JSONObject picture_title = json
						.getJSONObject("share_picture_title");
				JSONObject picture_desc = json
						.getJSONObject("share_picture_description");
				if (language.equals("zh")) {
					app.setShare_picture_description(picture_desc
							.getString("cn"));
					app.setShare_picture_title(picture_title.getString("cn"));
				} else {
					app.setShare_picture_description(picture_desc
							.getString("en"));
					app.setShare_picture_title(picture_title.getString("en"));
				}
				// AlertDialog or no
				long time = json.getLong("recomment_alert_time");
				Bitmap readbuf;
				if (time != 0) {
					// Cache Bitmap first
					if ((readbuf = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this,
							app.getRecommend_app_icon(), false, true)) == null) {
						return NET_ERROR;
					} else {
						try {
							// Blocks this worker thread, for example 30 s for a value of 30, which
							// is why startJob runs the task on the thread pool.
							Thread.sleep(time * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// throws NameNotFoundException when the app is not installed
						getPackageManager()
								.getPackageInfo(app.getRecommend_app(), 0);
						// Reached only when the package is installed; 6 matches no case in
						// onPostExecute, so nothing is broadcast.
						return 6;
					}
				} else {
					return NO_ALERT;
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
			}
		}
	}

	/**
	 * Runs on the Timer thread every 60 s and counts the app's private files; at 60 or more it
	 * deletes every file whose name does not start with "cate_", so category covers are kept.
	 * Under 60 files, for example 59, nothing is deleted.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] flist = fileList();
			if (flist != null && flist.length > 0) {
				AWLog.i("curr cache file count :" + flist.length);
				if (flist.length >= 60) {
					for (String s : flist) {
						if (!s.startsWith("cate_")) {
							// Files are deleted only while one of the five known statuses is set.
							switch (app.getStatus()) {
							case 2:
							case 1:
							case 5:
								deleteFile(s);
								break;
							case 3:
							case 4:
								deleteFile(s);
								break;
							}
						}
					}

				}
			}

		}
	}

	/**
	 * Broadcast action sent by InitAppTask when the recommended app is missing or outdated.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.twilightwallpapers.alert";
	/**
	 * Set in onCreateDialog and read by handler case 12 to close the empty-listing dialogs;
	 * showDialog creates each id only once, so the fields keep that first instance.
	 */
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	/**
	 * Page labels built by LoadPageCountTask and shown by the page picker.
	 */
	private String[] pagenum;

	public ProgressDialog loadDataDialog; // 正在加载数据对话框

	/**
	 * Builds each dialog the first time its id is shown: a cancelable progress dialog for loading,
	 * button-less messages for empty listings that handler case 12 closes, an exit confirmation
	 * that sets isflinish before finishing, and an upload prompt that opens UploadActivity. An
	 * unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(WallpapersBoxActivity.this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(
					WallpapersBoxActivity.this).setMessage(R.string.no_data)
					.create();
			dialog = nodataDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked OK */
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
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
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

									Intent it = new Intent(
											WallpapersBoxActivity.this,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
								}
							}).create();
			break;
		}
		return dialog;
	}

}
