/*
 * Shows a grid of four thumbnails per page and lets the user swipe between pages. The grid is
 * filled from server list pages (latest, category, search) cached on the DalvonixApp object, or
 * from local favorites and history read from its database. onCreate ends in changeAppStatus, which
 * starts LoadPageCountTask; its result calls onChangeBegin, which draws the current page and
 * queues neighbour preloads through handler messages. LoadImageListThread and LoadImageThread then
 * run on app.tpe and post bitmaps back through imageHandler to onShowImage. currPage, pageCount
 * and runThreads are shared with those pool threads, which drop work for pages more than one step
 * away from currPage.
 */
package com.dalvonix.funnyquotespics;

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
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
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
import com.dalvonix.funnyquotespics.data.DalvonixCategory;
import com.dalvonix.funnyquotespics.data.WallpaperBean;
import com.dalvonix.funnyquotespics.util.AWLog;
import com.dalvonix.funnyquotespics.util.DalvonixTools;
import com.dalvonix.funnyquotespics.util.HttpUtils;
import com.dalvonix.funnyquotespics.util.StringUtil;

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
		OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Action of the broadcast that InitAppTask.onPostExecute sends with the recommended-app
	 * details.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.funnyquotespics.alert";
	/**
	 * URL-type tags given to app.setUrlType; each of the latest, popular and random tab buttons
	 * sets one of these three.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Pages are fetched only within this distance of currPage, so with 1 only the current page and
	 * its two neighbours load; with currPage 5, pages 4 to 6 pass and page 7 is dropped.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Ids passed to showDialog; onCreateDialog builds the matching dialog for each one.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int NO_SEARCH_DATA = 4;
	public static final int FLINISH_APP = 3;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	private ImageView showmenu;
	private ImageButton searchbutton;
	private ViewFlipper viewFlipper;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private TextView pageText;
	private LinearLayout menus;
	private RelativeLayout searchview;
	private ProgressBar loading;
	/**
	 * Four spinners, one per grid slot, in the same order as the four ImageViews of each page
	 * layout.
	 */
	private ArrayList<ProgressBar> processs;
	private ExpandableListView catelist;
	private Gallery categallery;
	public static EditText searchtext;
	/**
	 * Holds two lists of four ImageViews each, under the keys "view1" and "view2"; onShowImage
	 * writes into the list of whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * Kept as fields so handler case 12 can dismiss the empty-state dialog that onCreateDialog
	 * built for the current mode.
	 */
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	/**
	 * Dismissed by LoadPageCountTask.onPostExecute once the page count has loaded.
	 */
	public ProgressDialog loadDataDialog;

	/**
	 * Two page layouts that onFling swaps: one is VISIBLE and shows the current page, the other is
	 * INVISIBLE.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;

	private DalvonixApp app;

	/**
	 * Set by onFling: true after a forward swipe, false after a backward one; willLoadMore uses it
	 * to fetch the page in the swipe direction first.
	 */
	private boolean isNext;

	/**
	 * pageCount is written by LoadPageCountTask and currPage is 1-based; pool threads read both
	 * without locking to decide whether their page is still wanted.
	 */
	public int pageCount;
	public int currPage;

	/**
	 * URLs currently being downloaded, whether page lists or thumbnails, so a second request for
	 * the same URL returns early. Vector makes each add, contains and remove call synchronized.
	 */
	private Vector<String> runThreads = new Vector<String>();

	// Animation
	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;

	public Animation fade_in;
	public Animation fade_out;

	private MyAdapter myAdapter;

	private MyGalleryAdapter galleryAdapter;

	/**
	 * Labels for the page picker opened from pageText, one per page, built in LoadPageCountTask.
	 */
	private String[] pagenum;

	public GestureDetector mGestureDetector;

	/**
	 * Main-thread handler: 6 and 7 show and hide the list spinner, 11 handles an empty result, 12
	 * closes the empty-state dialog, 13 shows a slot spinner, and 15 and 16 queue a page-list
	 * fetch.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			case 11:
				// currPage and pageCount are set to 1 so that onShowImage's page check passes and
				// all four slots are cleared.
				for (int i = 0; i < 4; i++) {
					currPage = 1;
					pageCount = 1;
					onShowImage(1, i, false, null);
				}
				// Each mode gets its own empty-state dialog; search, favorites and history have
				// separate messages.
				switch (app.getStatus()) {
				case 1: // latest
					showDialog(NO_DATA);
					break;

				case 2: // search
					showDialog(NO_SEARCH_DATA);
					break;
				case 3: // favorites
					showDialog(NO_FAVORITE_DATA);
					break;

				case 4: // history
					showDialog(NO_HISTORY_DATA);
					break;

				case 5: // category
					showDialog(NO_DATA);
					break;

				default:
					break;
				}
				// Two seconds later, case 12 dismisses the dialog that was just shown.
				Message msg0 = handler.obtainMessage();
				msg0.what = 12;
				handler.sendMessageDelayed(msg0, 2000);
				break;

			case 13:
				showImageProcess(msg.arg1);
				break;
			/* if no data or new data create,then download new data */
			case 15:
				// Preload request from willLoadMore: the page must exist, be within reach of
				// currPage and have no cached list; with pageCount 3, a request for page 4 or page
				// 0 is ignored.
				final int listload = msg.arg1;
				if (listload > 0 && listload <= pageCount
						&& !(Math.abs(listload - currPage) > WILL_LOAD_PAGE_COUNT)) {
					ArrayList<WallpaperBean> cache = app
							.getCacheData(listload);
					if (cache == null) {
						app.tpe.execute(new LoadImageListThread(listload));
					}
				}
				break;

			/* load new data thread */
			case 16:
				// Sent by readCacheForServer only after it found no cached list, so no cache check
				// is repeated here; the range is checked again because currPage may have moved
				// during the 500 ms delay.
				final int loadpage = msg.arg1;
				if (loadpage > 0 && loadpage <= pageCount
						&& !(Math.abs(loadpage - currPage) > WILL_LOAD_PAGE_COUNT)) {
					AWLog.i("Load list:" + loadpage);
					app.tpe.execute(new LoadImageListThread(loadpage));
				}
				break;
			case 12:
				// Closes the empty-state dialog and, in every mode except search, advances the
				// ViewFlipper; search instead puts focus back on the search field.
				switch (app.getStatus()) {
				case 1: // latest
					if (null != nodataDialog) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;

				case 2: // search
					if (null != noSearchDataDialog) {
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3: // favorites
					if (null != noFavoriteDialog) {
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4: // history
					if (null != noHistoryDialog) {
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;

				case 5: // category
					if (null != nodataDialog) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				default:
					break;
				}
				break;
			}
		}
	};

	Timer timer = new Timer();
	/**
	 * Thumbnail handler: what 2 queues a LoadImageThread for slot arg2 of page arg1 after the same
	 * range check, and what 5 hands a decoded bitmap in obj to onShowImage.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				final int page1 = msg.arg1;
				if (page1 > 0
						&& page1 <= pageCount
						&& !(Math.abs(page1 - currPage) > WILL_LOAD_PAGE_COUNT)) {
					app.tpe.execute(new LoadImageThread(page1, msg.arg2));
				}
				break;
			case 5:
				Bitmap b = (Bitmap) msg.obj;
				// A null bitmap draws the placeholder background in that slot instead of an image.
				onShowImage(msg.arg1, msg.arg2, b == null ? true : false, b);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Gates finish(): while false, finish shows the confirm dialog; the OK buttons of that dialog
	 * and of the network-error dialog set it to true.
	 */
	private boolean isflinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = ((DalvonixApp) this.getApplication());
		// Android requires the window feature to be requested before setContentView, otherwise it
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		// changeAppStatus comes last because its work reads the views, animations and image map
		// that these four calls set up.
		initView();
		initAdView();
		initAnimation();
		initMainView();

		changeAppStatus(1);
	}

	/**
	 * Modes: 1 latest, 2 search, 3 favorites, 4 history, 5 category. An empty search is rejected
	 * before the stored status changes, so the previous mode stays in effect. Only mode 1 goes
	 * through startJob; the other modes just recount pages for the new source.
	 */
	private void changeAppStatus(int ststus) {
		if (ststus == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status lives on the app object because pool threads, tasks and handlers all switch
		// on it.
		if (app.getStatus() != ststus) { // just update appstatus when status
											// changed
			app.setStatus(ststus);
		}
		switch (app.getStatus()) {
		case 1: // latest
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;

		case 2: // search
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			} else {
				// Hides the soft keyboard before the results load, so it does not cover the grid.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);

				buttonCheck(3);
				currPage = 1;
				new LoadPageCountTask().execute(0);
			}
			break;
		case 3: // favorites
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4: // history
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		case 5: // category
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		default:
			break;
		}
	}

	/**
	 * Reached through handler case 13 from LoadImageThread: shows the slot spinner and the
	 * placeholder background while that thumbnail downloads.
	 */
	private void showImageProcess(int p) {
		processs.get(p).setVisibility(View.VISIBLE);
		onShowImage(currPage, p, true, null);
	}

	// process controller
	private void startJob() {
		// Without an active network, a dialog is shown whose only button really closes the
		// activity. With one, the cache monitor starts (first run after 60 s, then every 60 s),
		// followed by the page count, categories and remote config.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connec.getActiveNetworkInfo()) {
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
			CacheFileMonitorTimer monitorTimer = new CacheFileMonitorTimer();
			timer.schedule(monitorTimer, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute() runs AsyncTasks one at a time; InitAppTask may
			// sleep for many seconds, so it gets the thread pool and does not hold back other
			// tasks.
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
		// Stops the cache-monitor TimerTask when the activity is destroyed.
		if (null != timer) {
			timer.cancel();
		}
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
			nodataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		// OK sets isflinish and calls finish again, which now closes the database and really
		// finishes; Cancel just closes the dialog.
		case FLINISH_APP:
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
			// Confirming the upload notice opens UploadActivity.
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
			break;
		}
		return dialog;
	}

	/**
	 * Queues handler case 15 for the pages after and before, with the page in the swipe direction
	 * first. After a forward swipe to page 4, page 5 is asked for at 2000 ms and page 3 at 3000
	 * ms. The range check runs at delivery time, against currPage as it is then.
	 */
	private void willLoadMore(int page) {
		int next = 3000;
		int pre = 2000;
		if (isNext) {
			next = 2000;
			pre = 3000;
		}

		Message msg0 = handler.obtainMessage();
		msg0.what = 15;
		msg0.arg1 = page + WILL_LOAD_PAGE_COUNT;
		handler.sendMessageDelayed(msg0, next);

		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = page - WILL_LOAD_PAGE_COUNT;
		handler.sendMessageDelayed(msg1, pre);
	}

	/**
	 * Draws currPage from the server cache or the local list, sets the label (for example "3/10"),
	 * then schedules the neighbour preloads. Called when the page count arrives, after each fling
	 * and after a page is picked.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 1: // latest
		case 5: // category
		case 2: // search
			readCacheForServer(currPage);
			break;
		case 3: // favorites
		case 4: // history
			readCacheForLocal(currPage);
			break;
		}
		// Done after the read step, so the label changes even when the page still has to load.
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Fills the four slots from the list that createCurrPageData returns for the page; slots past
	 * its end are cleared. Images not found locally are queued for download through imageHandler
	 * after 500 ms.
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				Bitmap b = DalvonixTools.readImage(WallpapersBoxActivity.this,
						StringUtil.reDoUrl(data.get(i), "s240"), false);
				onShowImage(page, i, true, b);

				if (b == null) {
					Message image = imageHandler.obtainMessage();
					image.what = 2;
					image.arg1 = page;
					image.arg2 = i;
					imageHandler.sendMessageDelayed(image, 500);
				}
			} else {
				onShowImage(page, i, false, null);
			}
		}
	}

	/**
	 * With no cached list, all four slots are cleared and handler case 16 fetches the list after
	 * 500 ms. With a cached list, each slot is drawn from the local image cache, or queued for
	 * download when it is not there.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> thumbnails = app.getCacheData(page);
		if (null == thumbnails) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message topage = handler.obtainMessage();
			topage.what = 16;
			topage.arg1 = page;
			handler.sendMessageDelayed(topage, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < thumbnails.size()) {
					Bitmap b = DalvonixTools.readImage(
							WallpapersBoxActivity.this,
							thumbnails.get(i).thumbnail, false);
					onShowImage(page, i, b == null ? true : false, b);

					if (b == null) {
						Message image = imageHandler.obtainMessage();
						image.what = 2;
						image.arg1 = page;
						image.arg2 = i;
						imageHandler.sendMessageDelayed(image, 500);
					}
				} else {
					onShowImage(page, i, false, null);
				}
			}
		}
	}

	/**
	 * Sink for every thumbnail result. A bitmap for any page other than currPage is recycled and
	 * dropped. Otherwise it goes into slot p of the visible layout; bg chooses the placeholder
	 * background, and the slot spinner is hidden only when a bitmap arrived.
	 */
	private void onShowImage(int page, int p, boolean bg, Bitmap b) {

		if (page != currPage) {
			if (null != b) {
				b.recycle();
			}
			return;
		}
		ArrayList<ImageView> images = null;
		// onFling makes the incoming layout visible before calling onChangeBegin, so the new page
		// is drawn into the layout that is sliding in.
		if (view1.getVisibility() == View.VISIBLE) {
			images = imageViewMap.get("view1");
		} else {
			images = imageViewMap.get("view2");
		}
		if (null != images) {
			ImageView img = images.get(p);
			img.setImageBitmap(b);
			if (bg) {
				img.setBackgroundResource(R.drawable.imageback);
			} else {
				img.setBackgroundDrawable(null);
			}
		}

		if (null != b && page == currPage) {
			processs.get(p).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids come from the constants below and are dispatched in onOptionsItemSelected.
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
	 * Menu.FIRST is 1, so the six item ids run 1 to 6 and are all distinct.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_APP:
			// Opens a store search; when no app can handle the intent, the
			// ActivityNotFoundException is logged and the menu call still returns true.
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_PREFERENCES:
			Intent it0 = new Intent(this, SettingActivity.class);
			startActivity(it0);
			return true;

		case MENU_SEARCH:
			// Shows the search bar and hides the page label and menu controls; right_in and
			// in_left hide the search bar again on the next page change.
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
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// The share title is filled by InitAppTask, so until the remote config has loaded,
			// this item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				// 创建分享的Intent
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());
				shareIntent
						.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}

			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Downloads one thumbnail, for slot position of page, on a pool thread, and passes it to
	 * imageHandler.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int p) {
			this.page = page;
			this.position = p;
		}

		public void run() {

			// currPage may have changed since this was queued; pages more than one step away are
			// no longer wanted.
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
				return;
			}

			// A spinner is shown only for the page on screen; neighbour pages load silently.
			if (page == currPage) {
				Message m = handler.obtainMessage();
				m.what = 13;
				m.arg1 = position;
				m.sendToTarget();
			}
			String url = "";
			// The URL comes from the cached server list or from the local list, depending on the
			// mode. It stays empty when no list is cached yet or the slot is past the end of the
			// list.
			switch (app.getStatus()) {
			case 1: // latest
			case 5: // category
			case 2: // search
				ArrayList<WallpaperBean> beans = app.getCacheData(page);
				if (null != beans && position < beans.size()) {
					url = beans.get(position).thumbnail;
				}

				break;
			case 3: // favorites
			case 4: // history
				List<String> urls = app.createCurrPageData(page);

				if (position < urls.size()) {
					url = StringUtil.reDoUrl(urls.get(position), "s240");
				}

				break;
			default:
				break;
			}

			// Returns when there is no URL or another thread is already downloading this one.
			if (StringUtil.isNull(url) || runThreads.contains(url)) {

				return;

			}

			runThreads.add(url);

			Bitmap bitMap = DalvonixTools.cacheImage(
					WallpapersBoxActivity.this, url, false, false);

			runThreads.remove(url);

			// currPage is checked again after the download, because the user may have swiped while
			// it ran; an unused bitmap is recycled.
			if (null != bitMap) {
				if (page == currPage) {
					Message c = imageHandler.obtainMessage();
					c.arg1 = page;
					c.arg2 = position;
					c.obj = bitMap;
					c.what = 5;
					c.sendToTarget();
				} else {
					bitMap.recycle();
				}
			}
		}
	}

	/**
	 * Fetches the thumbnail list for one page and stores it in DalvonixApp.cache, keyed by the page
	 * URL. readCacheForServer and onSingleTapUp read it back under the same key.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// Same distance check as the handler, repeated because the task may wait in the pool
			// queue.
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
				return;
			}
			if (page == currPage) {
				// Message 6 shows the list spinner, only for the page on screen.
				handler.sendEmptyMessage(6);
			}
			// The page URL is both the dedupe key in runThreads and the cache key under which the
			// result is stored.
			String url = app.currURL(page);
			if (runThreads.contains(url)) {
				return;
			}

			runThreads.add(url);

			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);

			runThreads.remove(url);

			if (null != result && result.size() > 0) {
				// The list is cached even when the user has moved on, so a later visit to this
				// page finds it.
				DalvonixApp.cache.put(url, result);

				// For ints, a distance below 1 means the page is the current one; for neighbour
				// pages only the list is cached. Each entry is drawn from the local image cache or
				// queued as a LoadImageThread.
				if (Math.abs(page - currPage) < 1) {
					handler.sendEmptyMessage(7);
					for (int i = 0; i < result.size(); i++) {
						WallpaperBean vo = result.get(i);
						final Bitmap bitmap = DalvonixTools.readImage(
								WallpapersBoxActivity.this, vo.thumbnail,
								false);
						if (bitmap == null) {
							app.tpe.execute(new LoadImageThread(page, i));
						} else {
							Message c = imageHandler.obtainMessage();
							c.arg1 = page;
							c.arg2 = i;
							c.obj = bitmap;
							c.what = 5;
							c.sendToTarget();
						}
					}
				}

			} else if (page == currPage) {
				handler.sendEmptyMessage(7);
			}
		}
	}

	/**
	 * Loads the slide animations used for page swaps and the fades used for the menu bar. The
	 * listeners keep menus on one side and the showmenu button plus page label on the other: when
	 * one is shown, the other is hidden.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// Fading in hides the button and label at the start and makes menus visible at the end.
		fade_in.setAnimationListener(new AnimationListener() {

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

		// Fading out hides menus at the end and brings the button and label back.
		fade_out.setAnimationListener(new AnimationListener() {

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
		// Runs when the page entering from the right starts to slide in. Menus fade in on page 1
		// when hidden and fade out when shown; otherwise a hidden showmenu button and label are
		// restored. Any open search bar is closed.
		right_in.setAnimationListener(new AnimationListener() {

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

		// Same as right_in for a backward swipe, except that a hidden button and label are not
		// restored here.
		in_left.setAnimationListener(new AnimationListener() {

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

	/**
	 * The tab buttons set the list type and switch to category mode, which reloads the page count;
	 * pageText opens a page picker.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.showmenu:
			menus.startAnimation(fade_in);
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
			// search
			changeAppStatus(2);
			break;
		case R.id.pageText:
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// The picker index starts at 0 and pages start at 1. The chosen page
							// is drawn into the layout already visible, with no swap animation.
							currPage = which + 1;
							onChangeBegin();
						}
					}).show();
			break;
		}
	}

	/**
	 * Looks up the controls and wires their click listeners; must run before initMainView and
	 * changeAppStatus, which use these fields.
	 */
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

		loading = (ProgressBar) findViewById(R.id.loading);

		int[] processid = new int[] { R.id.process0, R.id.process1,
				R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}

		showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);

		pageText = (TextView) this.findViewById(R.id.pageText);
		pageText.setOnClickListener(this);

		searchtext = (EditText) this.findViewById(R.id.searchtext);
		searchview = (RelativeLayout) this.findViewById(R.id.searchview);

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Advances the flipper first, then switches the source.
				viewFlipper.showNext();

				// categoryChild is indexed in the same order as categoryTag, as built by
				// LoadCategorysTask. Entries titled Favorites and History switch to the local
				// modes; any other sets its source URL and resets the tab to latest.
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

		// Selecting a gallery tag moves the category list to the matching group; the gallery gets
		// an adapter only when there are more than two tags.
		categallery.setOnItemSelectedListener(new OnItemSelectedListener() {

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
	 * Draws one of the three tab buttons as selected (white text) and the other two as unselected;
	 * any other id draws all three unselected.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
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

	public boolean onDown(MotionEvent e) {

		// Returning true on the down event lets the layouts' touch listeners consume it, so they
		// go on receiving the moves and the up that fling and tap detection need.
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Maps the tap point to a grid slot with get4Position and opens PhotoActivity only when that
	 * slot holds an item, passing the slot, page count and current page. It always returns false.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int p = -1;
		switch (app.getStatus()) {
		case 1: // latest
		case 5: // category
		case 2: // search
			// Reads the same key under which LoadImageListThread stores the list, so a tap before
			// the list arrives does nothing.
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				return false;
			}
			ArrayList<WallpaperBean> thumbnails = DalvonixApp.cache.get(app
					.currURL(currPage));
			if (null == thumbnails  || thumbnails.size() <= 0) {
				return false;
			}
			p = DalvonixTools.get4Position(e.getX(), e.getY());
			if (p >= thumbnails.size()) {
				return false;
			}
			break;
		case 3: // favorites
		case 4: // history
			final List<String> data = app.createCurrPageData(currPage);
			p = DalvonixTools.get4Position(e.getX(), e.getY());
			if (p >= data.size()) {
				return false;
			}
			break;
		}

		// p stays -1 for any unknown status, so no activity starts.
		if (p >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", p);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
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
	 * A swipe that moves more than 250 px vertically is ignored. Otherwise a move of over 100 px
	 * at more than 200 px/s changes the page. Example: a swipe from x=400 to x=250 with 30 px of
	 * vertical drift and velocityX -900 goes to the next page.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			// 当e1（第一次按下的点）的y坐标与e2(抬起的点)的y坐标相差大于250时
			// 说明是上下方向的划动，于是直接返回false
			return false;
		} else if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			// 当e1（按下的点）的x坐标大于e2(抬起的点)的x坐标相差大于100时
			// 说明是从右到左的划动，故将当前的view移除，将新的view显示到正中

			if (currPage >= pageCount) {
				// On the last page, only a toast is shown and nothing else changes.
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				currPage++;
				// The visibility swap must come before onChangeBegin, so that onShowImage writes
				// into the incoming layout; the animations then slide the old layout out and the
				// new one in.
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
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			// 当e2-e1>100 且velocityX>200
			// 即手指从左边划到右边，翻转到前一个view，具体动作类似 往前翻书

			if (currPage <= 1) {
				// On the first page, only a toast is shown.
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

	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collects the four ImageViews of each layout into imageViewMap. Both layouts send their
	 * touches to one GestureDetector, whose callbacks are this activity's onDown, onSingleTapUp
	 * and onFling.
	 */
	private void initMainView() {
		int imgs1[] = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2,
				R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) this.findViewById(imgs1[i]));
		}

		int imgs2[] = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2,
				R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView) this.findViewById(imgs2[i]));
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) this.findViewById(R.id.view1);
		view2 = (RelativeLayout) this.findViewById(R.id.view2);

		mGestureDetector = new GestureDetector(this);

		view1.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		view2.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * One label per category tag, for the horizontal tag gallery.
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
		public View getView(int p, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.gallery_item, null);
			}
			TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(p));
			return convertView;
		}

	}

	/**
	 * Category tree: groups are the tags and children are the matching categoryChild lists, both
	 * read straight from the app object by index.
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

		public View getGroupView(int p, boolean isExpanded, View view,
				ViewGroup parent) {
			if (view == null) {
				view = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorygroup, null);
			}
			TextView grouptext = (TextView) view.findViewById(R.id.grouptext);
			String section = app.categoryTag.get(p);
			grouptext.setText(section);
			return view;
		}

		public View getChildView(int p, int pc, boolean child, View view,
				ViewGroup parent) {
			if (view == null) {
				view = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);
			}

			// Background by position: a lone child is fully rounded, the first child has a rounded
			// top, the last (the third argument is the framework's isLastChild flag) has a rounded
			// bottom, and the rest are square.
			if (app.categoryChild.get(p).size() == 1) {
				view.setBackgroundResource(R.drawable.item_all_radius);
			} else if (pc == 0) {
				view.setBackgroundResource(R.drawable.item_up_radius);
			} else if (child) {
				view.setBackgroundResource(R.drawable.item_down_radius);
			} else {
				view.setBackgroundResource(R.drawable.item_no_radius);
			}
			ImageView child_icon = (ImageView) view
					.findViewById(R.id.child_icon);

			TextView child_text = (TextView) view.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(p).get(pc);

			child_text.setText(ac.getTitle());
			// Favorites and History use built-in icons; other categories show the cover loaded by
			// LoadCategorysTask, which is null until that load finishes.
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon
						.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
				child_icon.setImageBitmap(ac.getBitmap());
			}

			return view;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}
	}

	/**
	 * Resolves pageCount for the current mode, builds the page-picker labels, then draws the first
	 * page or reports that there is no data.
	 */
	private class LoadPageCountTask extends
			AsyncTask<Integer, Integer, Boolean> {
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown only for server modes, since the local modes read the
			// database quickly.
			switch (app.getStatus()) {
			case 3: // favorites
			case 4: // history
				break;
			default:
				showDialog(ALERT_LOAD_DATA);
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 1: // latest
			case 5: // category
			case 2: // search
				String url = app.currURL(0);
				// Counts are cached per first-page URL; only positive counts are stored, so a
				// failed lookup is retried next time.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case 3: // favorites
			case 4: // history
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (null != localTemp && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9-1)/4+1 = 3 pages, and 8
					// give 2.
					pageCount = ((localTemp.size() - 1) / 4) + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}

				break;
			}

			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String pagestr = getString(R.string.page);

				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = pagestr + " " + (i + 1);
				}
				// publishProgress runs onChangeBegin on the UI thread; pagenum is already built
				// when it runs.
				publishProgress(CHANGE_VIEW);
			} else {
				// A count of zero or less posts message 11 to the main-thread handler, which
				// clears the slots and shows the empty-state dialog.
				handler.sendEmptyMessage(11);
			}
			return true;
		}

		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			switch (app.getStatus()) {
			case 3: // favorites
			case 4: // history
				break;
			default:
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;
			}

		}
	}

	public void initAdView() {
		// The ad config expires after 5 minutes (300000 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		float DENSITY = getResources()
				.getDisplayMetrics().density;
		// Converts 320x52 dp to pixels with rounding: at density 1.5, 320 gives 480.5, stored as
		// 480, and 52 gives 78.5, stored as 78.
		int mResourceWidth = (int) (320 * DENSITY + 0.5f);
		int mResourceHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				mResourceWidth, mResourceHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The ad is placed at the bottom centre of the root layout.
		final RelativeLayout myLayout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		myLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		myLayout.invalidate();
	}

	/**
	 * Runs on the Timer thread every minute. Once the app's private file count reaches 60, it
	 * deletes every file whose name does not start with "cate_".
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();
			if (null != files && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);

				if (files.length >= 60) {
					for (String f : files) {
						if (f.startsWith("cate_")) {
							continue;
						}

						switch (app.getStatus()) {

						case 1: // latest
						case 5: // category
						case 2: // search
							deleteFile(f);
							break;
						case 3: // favorites
						case 4: // history
							deleteFile(f);
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void finish() {
		// The first call shows the confirm dialog; only after OK sets isflinish is the database
		// helper closed and the activity really finished.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Reads the remote config to fill the recommendation and share texts on the app object. If an
	 * alert delay is set, it then checks whether the recommended package is installed and reports
	 * the outcome to onPostExecute.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The first request's response is not used; only the second is parsed.
			HttpUtils.requestXML("http://status.example/status.php");
			String result = HttpUtils.requestXML("http://config.example/setting");
			// "cn" is chosen only when the device language is "zh".
			String lang = "zh".equals(Locale.getDefault().getLanguage()) ? "cn" : "en";
			JSONObject jobj;
			try {
				// An empty or missing response ends the task with NET_ERROR before any JSON
				// parsing.
				if (null == result || result.length() <= 0) {
					return NET_ERROR;
				}
				jobj = new JSONObject(result);
				app.setRecommend_app(jobj.getString("recommend_app"));

				app.setRecommend_app_version(jobj
						.getString("recommend_app_version"));
				app.setRecommend_app_icon(jobj.getString("recommend_app_icon"));

				JSONObject message = jobj.getJSONObject("recommend_app_title");
				JSONObject message1 = jobj
						.getJSONObject("recommend_app_description");

				// Any language other than "zh" gets the "en" texts.
				if (lang.equals("cn")) {
					app.setRecommend_app_title(message.getString("cn"));
					app.setRecommend_app_description(message1.getString("cn"));
				} else {
					app.setRecommend_app_title(message.getString("en"));
					app.setRecommend_app_description(message1.getString("en"));
				}

				app.setShare_app(jobj.getString("share_app"));
				JSONObject message3 = jobj
						.getJSONObject("share_app_description");
				JSONObject message4 = jobj.getJSONObject("share_app_title");
				if (lang.equals("cn")) {
					app.setShare_app_description(message3.getString("cn"));
					app.setShare_app_title(message4.getString("cn"));
				} else {
					app.setShare_app_description(message3.getString("en"));
					app.setShare_app_title(message4.getString("en"));
				}

				JSONObject message5 = jobj.getJSONObject("share_picture_title");
				JSONObject message6 = jobj
						.getJSONObject("share_picture_description");
				if (lang.equals("cn")) {
					app.setShare_picture_description(message6.getString("cn"));
					app.setShare_picture_title(message5.getString("cn"));
				} else {
					app.setShare_picture_description(message6.getString("en"));
					app.setShare_picture_title(message5.getString("en"));
				}

				// Delay in seconds (the key name is used as it stands); 0 turns the alert off, and
				// 30 means a sleep of 30000 ms below.
				long alerttime = jobj.getLong("recomment_alert_time");

				if (0 == alerttime) {
					return NO_ALERT;
				}
				// The icon must be cached before the alert can be raised; if it cannot be fetched,
				// the task ends with NET_ERROR.
				Bitmap icon = DalvonixTools.cacheImage(
						WallpapersBoxActivity.this, app.getRecommend_app_icon(),
						false, true);
				if (null == icon) {
					return NET_ERROR;
				} else {
					try {
						// The sleep holds a pool thread for the whole delay.
						Thread.sleep(1000 * alerttime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// throws NameNotFoundException when the app is not installed
					getPackageManager().getPackageInfo(
							app.getRecommend_app(), 0);
					return 6;
				}

			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				// The recommended package is not installed, so the alert broadcast is sent.
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				// A missing or mistyped key anywhere in the config ends the task with NET_ERROR,
				// so fields set before it remain on the app object.
				return NET_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			Intent it = null;
			switch (result) {
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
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
			}
		}
	}

	/**
	 * Fetches the category map, builds the tag and child lists on the app object, shows them, and
	 * then loads each category cover, refreshing the list after every cover that loads.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			String url = getString(R.string.category_url);

			HashMap<String, Object> datas = DataCenter.getCategoryList(url);
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				// The order of the tags list sets the order of the groups; each group's children
				// are looked up by tag in the data map.
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}

				// Shows the list as soon as the titles are known, before any cover image has
				// loaded.
				publishProgress(1);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History have no cover to load, so they are skipped.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}
						String cover = ac.getCover();
						Bitmap bmp = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, cover, true, true);
						if (null != bmp) {
							ac.setBitmap(bmp);
							// Each loaded cover triggers a refresh so it appears without waiting
							// for the rest.
							publishProgress(2);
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
				// The gallery is shown only when there are more than two tags; otherwise it is
				// hidden.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}

				// Every group is expanded, so all categories are visible at once.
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

}
