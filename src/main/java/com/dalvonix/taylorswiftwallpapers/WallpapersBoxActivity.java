/*
 * Shows a paged grid of wallpaper thumbnails, four per page, and lets the user move between pages
 * by swiping. The thumbnails come either from server lists (latest, popular, random, search or a
 * category) or from local favorites and history. An integer status held in the application object
 * picks the source. Statuses 1, 2 and 5 read server lists cached per page URL, while 3 and 4 read
 * photo URLs from the database. A status change runs LoadPageCountTask, which sets pageCount and
 * calls onChangeBegin; that fills the visible container and posts messages that queue
 * LoadImageListThread and LoadImageThread on the application's executor, and their results return
 * through imageHandler to onShowImage. Work for a page more than one away from currPage is
 * skipped, and results for any page other than currPage are thrown away, while startup also loads
 * the category list and a remote settings file and starts a timer that prunes cached files.
 */
package com.dalvonix.taylorswiftwallpapers;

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
import android.util.DisplayMetrics;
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
import com.dalvonix.taylorswiftwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorswiftwallpapers.data.WallpaperBean;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DalvonixTools;
import com.dalvonix.taylorswiftwallpapers.util.HttpUtils;
import com.dalvonix.taylorswiftwallpapers.util.StringUtil;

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
 * Acts as its own click listener and gesture listener. One gesture detector is fed by both page
 * containers, and it routes taps to onSingleTapUp and swipes to onFling.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Sort types stored through app.setUrlType before a server list is reloaded.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * One-based index of the page on screen. Every loader compares its own page with this value to
	 * decide whether its result is still wanted.
	 */
	public int currPage;
	/**
	 * Number of pages for the current source, set by LoadPageCountTask. It bounds swipes and the
	 * page numbers that queued loads accept.
	 */
	public int pageCount;
	/**
	 * Direction of the last swipe, true for forward. willLoadMore uses it to prefetch the page
	 * ahead sooner than the page behind.
	 */
	private boolean isNext;

	/**
	 * Option menu item ids, matched in onOptionsItemSelected.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	public GestureDetector mGestureDetector;

	private ViewFlipper viewFlipper;
	private RelativeLayout searchview;
	private ImageView showmenu;
	private LinearLayout menus;
	private TextView pageText;
	private TextView latestbutton;
	private TextView popularbutton;
	private TextView randombutton;
	private ProgressBar loading;

	/**
	 * Two page containers that swap roles on each swipe. Whichever one is VISIBLE is the one
	 * onShowImage draws into.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;

	/**
	 * Four thumbnail views per container, keyed "view1" and "view2". A slot index from 0 to 3
	 * selects the view.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	private ExpandableListView catelist;
	private MyAdapter adapter;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;

	public Animation right_in, left_out;
	public Animation in_left, out_right;
	public Animation fade_in, fade_out;

	// status
	public static final int ALERT_LOAD_DATA = 1;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog. NO_DATA serves both the
	 * default status and the category status.
	 */
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	// progressbar
	private ArrayList<ProgressBar> processs;

	// search
	public static EditText searchtext;
	private ImageButton searchbutton;

	// dialog
	public ProgressDialog loadDataDialog;
	/**
	 * Kept so that message 12 can dismiss whichever no-data dialog was shown.
	 */
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;

	// pagenum
	private String[] pagenum;
	/**
	 * Application object holding the shared status, URL state, caches, database and executor.
	 */
	private DalvonixApp app;
	/**
	 * URLs a worker is downloading right now; a second request for the same URL returns early.
	 * Vector makes each single call synchronized.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Broadcast action sent when the recommended app is found not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.taylorswiftwallpapers.alert";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The title feature must be requested before setContentView. The views must be bound
		// before changeAppStatus runs, because it reads searchtext, view1 and the progress bars.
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
		// Status 1 loads the default list and starts the network jobs.
		changeAppStatus(1);

	}

	/**
	 * Stores a new source status and restarts loading from page 1. Statuses 2 to 5 only rerun
	 * LoadPageCountTask. Status 1 also sets the latest sort and the default URL, and runs
	 * startJob, which additionally starts the timer, the category load and the settings task.
	 */
	private void changeAppStatus(int status) {
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is written before the switch so that the tasks started below, which read
		// app.getStatus(), see the new source.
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
		case 2:// search
			// An empty query is turned away above, before the status is stored.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			// Hides the soft keyboard that was opened for the query.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// An id that is not one of the three sort buttons falls to the default branch and
			// unselects all three.
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 3:// favorite
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:// history
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 5:// category
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Shows a slot's spinner and resets the slot to an empty placeholder before its thumbnail
	 * downloads. onShowImage ignores the reset unless currPage still matches.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * With no active network, only an error dialog is shown. Its button sets isflinish, so finish
	 * closes the activity without the exit prompt. Otherwise it starts the cache pruning timer,
	 * the page count load, the category load and the settings task.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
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
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The first run is after 60 s, then it repeats every 60 s on the timer's own thread.
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute runs AsyncTasks one at a time. This task may sleep
			// for many seconds, so it goes to the thread pool instead, which keeps it from holding
			// up later tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Reads a remote settings JSON on a worker thread and stores the recommendation and share
	 * texts in the application. After a delay it may report that the recommended app should be
	 * installed.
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
			HttpUtils
					.requestXML("http://status.example/status.php");
			String result = HttpUtils
					.requestXML("http://settings.example/setting");
			String locale = Locale.getDefault().getLanguage();
			try {
				// A null or empty reply returns NET_ERROR. A missing key or malformed JSON ends in
				// the JSONException handler, which also returns NET_ERROR.
				if (result != null && result.length() > 0) {
					JSONObject json = new JSONObject(result);
					//recommended application
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));
					JSONObject recommend_app_titles = json
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
					// Only the language "zh" selects the "cn" texts; every other language uses
					// "en".
					if(locale.equals("zh")){
						app.setRecommend_app_title(recommend_app_titles.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
					}else{
						app.setRecommend_app_title(recommend_app_titles.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
					}
					//share application
					app.setShare_app(json.getString("share_app"));
					JSONObject share_app_descriptions = json.getJSONObject("share_app_description");
					JSONObject share_app_titles = json.getJSONObject("share_app_title");
					if(locale.equals("zh")){
						app.setShare_app_description(share_app_descriptions.getString("cn"));
						app.setShare_app_title(share_app_titles.getString("cn"));
					}else{
						app.setShare_app_description(share_app_descriptions.getString("en"));
						app.setShare_app_title(share_app_titles.getString("en"));
					}
					//share picture
					JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");
					if(locale.equals("zh")){
						app.setShare_picture_description(share_picture_descriptions.getString("cn"));
						app.setShare_picture_title(share_picture_titles.getString("cn"));
					}else{
						app.setShare_picture_description(share_picture_descriptions.getString("en"));
						app.setShare_picture_title(share_picture_titles.getString("en"));
					}
					// Delay in seconds before the alert; zero turns the alert off.
					long recomment_alert_time = json
							.getLong("recomment_alert_time");
					if (recomment_alert_time == 0) {
						return NO_ALERT;
					} else {
						// A null icon ends with NET_ERROR. So the install broadcast can only
						// follow once the icon has been cached.
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this,
								app.getRecommend_app_icon(), false, true);
						if (bitmap == null) {
							return NET_ERROR;
						} else {
							try {
								// Converts seconds to milliseconds: a value of 30 waits 30000 ms
								// on this worker thread.
								Thread.sleep(recomment_alert_time * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}

							// Throws NameNotFoundException when the package is not installed, and
							// that is how NEED_INSTALL is reached.
							getPackageManager().getPackageInfo(
									app.getRecommend_app(), 0);
							// app is installed: no case below handles this
							return 6;
						}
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
	};

	/**
	 * Set just before a finish call that should really close the activity. While it is false,
	 * finish shows the exit prompt instead.
	 */
	private boolean isflinish = false;

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Prefetches the lists of the neighbouring pages through message 15, asking for the page ahead
	 * in the swipe direction first. After a forward swipe to page 3, page 4 is requested after 2 s
	 * and page 2 after 3 s; after a backward swipe the delays are swapped. The handler drops page
	 * 0, pages past pageCount, pages already cached and pages more than one away from currPage by
	 * the time the message arrives.
	 */
	private void willLoadMore(int currPage) {
		int time1;
		int time2;
		if (isNext) {
			time1 = 2 * 1000;
			time2 = 3 * 1000;
		} else {
			time1 = 3 * 1000;
			time2 = 2 * 1000;
		}
		// schedule loading of the next and the previous page lists
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = currPage + 1;
		handler.sendMessageDelayed(msg, time1);

		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = currPage - 1;
		handler.sendMessageDelayed(msg, time2);
	}

	/**
	 * Fills the visible container for currPage from the source the status selects, updates the
	 * "page/total" label, then schedules the neighbour prefetch. Callers must swap container
	 * visibility first, because onShowImage writes to whichever container is visible.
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
	 * Fills the four slots from the page's local URL list, reading each thumbnail under
	 * reDoUrl(url, "s240"). A thumbnail not yet stored shows the placeholder and gets a message 2
	 * half a second later to download it. Slots past the end of the list are cleared without a
	 * background: a list of two URLs fills slots 0 and 1 and clears 2 and 3.
	 */
	private void readCacheForLocal(int currPage) {
		List<String> data = app.createCurrPageData(currPage);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, StringUtil.reDoUrl(
						data.get(i), "s240"), false);
				onShowImage(currPage, i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;// load image
					msg.arg1 = currPage;
					msg.arg2 = i;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				onShowImage(currPage, i, false, null);
			}
		}
	}

	/**
	 * Uses the cached bean list for the page if there is one. Otherwise it clears all four slots
	 * and posts message 16, which fetches the list after 500 ms.
	 */
	private void readCacheForServer(int currPage) {
		ArrayList<WallpaperBean> beans = app.getCacheData(currPage);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(currPage, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;// load image list
			msg.arg1 = currPage;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					Bitmap bitmap = DalvonixTools.readImage(this,
							beans.get(i).thumbnail, false);
					// A thumbnail not stored locally keeps the placeholder background until
					// message 2 downloads it.
					onShowImage(currPage, i, bitmap == null, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;// load image
						msg.arg1 = currPage;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					onShowImage(currPage, i, false, null);
				}
			}
		}
	}

	/**
	 * The single UI-thread sink for thumbnails. A result for a page other than currPage is
	 * recycled and dropped, since the slots now show another page. hasBack chooses the placeholder
	 * background. The slot's spinner is hidden only when a bitmap arrives.
	 */
	private void onShowImage(int currPage, int i, boolean hasBack, Bitmap bitmap) {
		if (currPage != this.currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}
		ArrayList<ImageView> imageViews = null;
		// If view1 is visible, its list is used; otherwise view2's list is used.
		if (view1.getVisibility() == View.VISIBLE) {
			imageViews = imageViewMap.get("view1");
		} else {
			imageViews = imageViewMap.get("view2");
		}
		if (imageViews != null) {
			ImageView imageview = imageViews.get(i);
			imageview.setImageBitmap(bitmap);
			if (hasBack) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}
		if (bitmap != null && currPage == this.currPage) {
			processs.get(i).setVisibility(View.GONE);
		}
	}

	@Override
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_APP:
			// Opening the store search can fail when no app handles the link, and the failure is
			// only logged.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_SEARCH:
			// The search bar takes the place of the page label, the menu button and the open menu
			// bar.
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
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// Share does nothing until InitAppTask has stored a share title.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND); 
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,app.getShare_app_description());
				shareIntent.setType("text/plain"); 
				startActivity(shareIntent);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Loads the page transition and menu fade animations and wires listeners that keep the menu
	 * bar, the menu button and the page label in step. The bar is shown in turn with the button
	 * and label, never alongside them through these listeners.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// While the bar fades in, the menu button and page label are hidden. The bar itself
		// becomes visible when the fade ends.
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

		// When the fade out ends, the bar is hidden and the button and label come back.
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

		// Plays on the incoming container of a forward swipe and toggles the menu bar. It fades
		// the bar in when the bar is hidden on page 1, fades it out when shown, and otherwise
		// brings back the button and label if they are hidden. An open search bar is closed.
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

		// The same toggle for a backward swipe, but without the branch that brings back the button
		// and label.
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
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.menubutton:
			viewFlipper.showNext();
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
			setRightPage();
			break;
		}
	}

	/**
	 * Lists the labels built by LoadPageCountTask. Choosing index which jumps to page which + 1,
	 * so the third entry opens page 3. The page is redrawn in place, with no container swap or
	 * animation.
	 */
	private void setRightPage() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.page_num)
				.setIcon(R.drawable.book)
				.setItems(pagenum, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						currPage = which + 1;
						onChangeBegin();
					}
				}).show();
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
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				return false;
			}
			ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(app
					.currURL(currPage));
			if (beans == null || beans.size() <= 0) {
				return false;
			}
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= beans.size()) {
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
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
		} else {
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
				// next
				if (currPage >= pageCount) {
					DalvonixTools.tolMessage(this, getString(R.string.lastpage));
				} else {
					currPage++;
					// Visibility is swapped before onChangeBegin so that the new page is drawn
					// into the container that slides in.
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
				// pre
				if (currPage <= 1) {
					DalvonixTools
							.tolMessage(this, getString(R.string.firstpage));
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
		}
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	/**
	 * A horizontal strip of category tag names. Selecting one scrolls the expandable list to the
	 * group at the same index.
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
	};

	/**
	 * A two-level category list. Groups are the tag names in app.categoryTag and children are the
	 * categories at the same index in app.categoryChild, so both lists must stay in step.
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
			// Rounded corners follow position: a lone child gets all corners, the first gets the
			// top, the last gets the bottom and the rest get none.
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
			// Favorites and History use built-in icons. Other children show their cover bitmap,
			// which stays null until LoadCategorysTask fetches it.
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

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collects the four thumbnail views of each container in slot order 0 to 3 and routes touches
	 * on both containers to one gesture detector.
	 */
	private void initMainView() {
		int imgs[] = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs.length; i++) {
			imageViews1.add((ImageView) findViewById(imgs[i]));
		}
		int imgs2[] = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView) findViewById(imgs2[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);
		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		// The activity itself receives the detector's callbacks.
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
	 * Binds the menu, sort and search controls, the per-slot spinners and the category list and
	 * strip, and sets their listeners.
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
		// Each spinner index matches a slot index, so processs.get(i) belongs to thumbnail i.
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
				// Flips the view flipper back from the category list to the grid before loading
				// starts.
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				// Favorites and History switch to the local statuses 3 and 4.
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(3);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(4);
				} else {
					// A normal category sets its source URL and resets the sort to latest.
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

			// Highlights the picked tag and scrolls the category list to that group.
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
	 * UI-thread message handler. Workers post 6 and 7 to show and hide the loading bar and 13 to
	 * show a slot's spinner. Message 11 reports no data, 15 and 16 queue list loads, and 12 closes
	 * the no-data dialog.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 13:// show image progress
				showImageProcess(msg.arg1);
				break;
			case 6:// loading begin
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:// loading end
				loading.setVisibility(View.GONE);
				break;
			case 11:// no data for the current status
				for (int i = 0; i < 4; i++) {
					currPage = 1;
					pageCount = 1;
					onShowImage(currPage, i, false, null);
				}
				// Picks the dialog for the source that came up empty; statuses 1 and 5 share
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
				}
				// Closes the dialog again after 2 s through message 12.
				Message msg2 = handler.obtainMessage();
				msg2.what = 12;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			case 15:// load an adjacent image list unless already cached
				// This local shadows the field, so the qualified this.currPage below is the page
				// on screen.
				int currPage = (Integer) msg.arg1;
				if (currPage > 0 && currPage <= pageCount
						&& Math.abs(currPage - WallpapersBoxActivity.this.currPage) <= 1) {
					// Only pages not yet cached are fetched; message 16 skips this check.
					if (app.getCacheData(currPage) == null) {
						app.tpe.execute(new LoadImageListThread(currPage));
					}
				}
				break;
			case 16:// load image list
				// Assigns the local declared in case 15, because both cases share the switch's
				// scope.
				currPage = (Integer) msg.arg1;
				if (currPage > 0 && currPage <= pageCount
						&& Math.abs(currPage - WallpapersBoxActivity.this.currPage) <= 1) {
					AWLog.i("Load list:"+currPage);
					app.tpe.execute(new LoadImageListThread(currPage));
				}
				break;
			// Status 2 gives focus back to the search field; the others flip the view flipper.
			case 12:// close the no-data dialog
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
			}
		}
	};

	/**
	 * Highlights the chosen sort button with white text and its selected shape, and sets the other
	 * two to black and unselected. Any other id unselects all three, which is what search,
	 * favorites and history get by passing 3.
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
	 * Receives thumbnails from workers (message 5) and delayed download requests (message 2) on
	 * the UI thread.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:// from image load;
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap keeps the placeholder background.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			case 2:// load image
				int currPage = (Integer) msg.arg1;
				// Uses the same range test as the list messages: the page must be from 1 to
				// pageCount and within one of the page on screen.
				if (currPage > 0 && currPage <= pageCount
						&& Math.abs(currPage - WallpapersBoxActivity.this.currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(currPage, msg.arg2));
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Fetches one page's wallpaper list on the application's executor and caches it under the page
	 * URL.
	 */
	private class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// A page the user has since moved more than one page away from is not fetched.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					// The loading bar is hidden once the list for the current page arrives or
					// fails.
					handler.sendEmptyMessage(6);// loading begin
				}
				String url = app.currURL(page);
				// If another worker is already fetching this URL, that worker wins and this one
				// returns.
				if (runThreads.contains(url)) {
					return;
				}
				runThreads.add(url);
				ArrayList<WallpaperBean> result = DataCenter
						.GetImageList(url);
				if (result != null && result.size() > 0) {
					// The list is cached before the thumbnails are requested, because
					// LoadImageThread reads its URL from this cache.
					DalvonixApp.cache.put(url, result);
					runThreads.remove(url);
					// Less than 1 means the page is the one on screen; neighbour pages are only
					// cached.
					if (Math.abs(page - currPage) < 1) {
						handler.sendEmptyMessage(7);// loading end
						for (int i = 0; i < result.size(); i++) {
							WallpaperBean bean = result.get(i);
							// Thumbnails already stored locally are posted straight to
							// imageHandler, and the others are queued for download.
							Bitmap bitmap = DalvonixTools.readImage(
									WallpapersBoxActivity.this, bean.thumbnail, false);
							if (bitmap == null) {
								app.tpe.execute(new LoadImageThread(
										page, i));
							} else {
								Message msg = imageHandler.obtainMessage();
								msg.arg1 = page;
								msg.arg2 = i;
								msg.obj = bitmap;
								msg.what = 5;// image loaded
								msg.sendToTarget();
							}

						}
					}
				} else {
					// On an empty or failed fetch, the URL is released so a later message can
					// retry it, and the loading bar is hidden for the current page.
					runThreads.remove(url);
					if (page == currPage) {
						handler.sendEmptyMessage(7);
					}
				}
			}
		}
		
	}

	/**
	 * Downloads one slot's thumbnail on the executor and posts it to imageHandler, or recycles it
	 * if the user has left the page.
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
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;// show image progress
					msg.arg1 = position;
					msg.sendToTarget();
				}
				String url = "";
				// Server statuses take the URL from the cached bean list, and local statuses take
				// the s240 form of the local URL. A slot outside the list leaves the URL empty,
				// which ends the task.
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> bean = app.getCacheData(
							page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);

					if (position < urls.size()) {
						url = StringUtil.reDoUrl(
								urls.get(position), "s240");
					}
					break;
				}
				if (StringUtil.isNull(url) || runThreads.contains(url)) {
					return;
				}
				// The URL stays in runThreads for the whole download, so a duplicate request for
				// the same slot returns early.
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
						msg.what = 5;// image loaded
						msg.sendToTarget();
					} else {
						// Nothing will show this bitmap, so its memory is released at once.
						bitmap.recycle();
					}
				}
			}
		}
	}

	/**
	 * check the page count
	 * 
	 */

	private class LoadPageCountTask extends
			AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Progress value that asks the UI thread to draw the first page.
		 */
		final int CHANGE_VIEW = 0;

		/**
		 * The loading dialog is shown only for server statuses; the local statuses 3 and 4 load
		 * without it.
		 */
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
				// Page counts are cached in pageCache, keyed by the URL for page 0. A count of
				// zero or less is not stored, so a failed lookup is retried the next time.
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
				ArrayList<String> localTemp = app.getDb()
						.showPhoto(app.getStatus(), null);
				if (localTemp == null || localTemp.size() <= 0) {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				} else {
					app.setLocalPhotos(localTemp);
					// This is the ceiling of size / 4: 9 photos give (9 - 1) / 4 + 1 = 3 pages,
					// and 8 photos give 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				}
				break;
			}
			if (pageCount > 0) {
				// Labels for the page picker; with pageCount 3 it holds three entries numbered 1
				// to 3.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				int i;
				for (i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress runs onChangeBegin on the UI thread, because views may not be
				// touched from this worker.
				publishProgress(CHANGE_VIEW);
			} else {
				// No pages sends message 11, which resets the grid to page 1 of 1 and shows the
				// matching no-data dialog.
				handler.sendEmptyMessage(11);// no data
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
	 * Runs CacheFileMonitorTimer; it is created with the activity and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	public void initAdView() {
		// The ad configuration expires after 1000 * 60 * 5 = 300000 ms, that is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float density = dm.density;
		// Converts 320 x 52 dp to pixels with rounding; at density 1.5 this gives 480 x 78 px.
		int dw = (int) (320 * density + 0.5f);
		int dh = (int) (52 * density + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				dw, dh);
		// The ad layout is pinned to the bottom centre of the root layout.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);

		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();

	}

	/**
	 * Runs every minute on the timer thread. Once fileList() reports 60 or more private files, it
	 * deletes every file whose name does not start with cate_, for any status from 1 to 5.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String path : files) {
						// category cache files are kept
						if (path.startsWith("cate_")) {
							continue;
						}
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

	@Override
	public void finish() {
		if (isflinish) {
			// The database helper is closed only on a real finish.
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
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
			// Back can cancel the loading dialog. The task keeps running, and onPostExecute skips
			// the dismissal when the dialog is no longer showing.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case FLINISH_APP:
			// Exit prompt: OK sets isflinish so that the repeated finish call closes the activity,
			// and Cancel does nothing.
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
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
			// Shows the upload terms; OK opens UploadActivity and Cancel does nothing.
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
									Intent it = new Intent(
											WallpapersBoxActivity.this,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialoginterface, int i) {
								}
							}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Loads the category tree on a worker thread, binds it to the list and strip, then fetches
	 * each category's cover and refreshes the list as each one arrives.
	 */
	private class LoadCategorysTask extends
			AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			// The result holds "tags", an ordered tag list, and "data", a map from each tag to its
			// categories.
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// categoryChild is rebuilt in tag order so that index i of both lists refers to
				// the same group.
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// The lists are bound before any cover arrives, so titles appear at once and the
				// icons fill in later.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History have built-in icons and no cover to fetch.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle()))
							continue;
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							// Each cover that arrives refreshes the list through
							// SHOW_CATEGORY_IMAGE.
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
				adapter = new MyAdapter();
				catelist.setAdapter(adapter);
				galleryAdapter = new MyGalleryAdapter();
				// The tag strip appears only with more than two tags: two tags hide it and three
				// show it.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				// Every group is expanded so that all categories are visible without taps.
				for (int i = 0; i < app.categoryTag.size(); i++)
					catelist.expandGroup(i);
				break;
			case SHOW_CATEGORY_IMAGE:
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}
}
