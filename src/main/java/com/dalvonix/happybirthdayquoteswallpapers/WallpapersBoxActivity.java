/*
 * Shows wallpaper thumbnails four to a page, in two alternating layouts that slide in turn as the
 * user flings left or right. It also offers a category list, sort buttons, a search bar, an
 * options menu and a banner ad. The mode in app.getStatus() sets where each page comes from. Modes
 * 1, 2 and 5 (home, search, category) read lists downloaded per page URL; modes 3 and 4
 * (favorites, history) read photo URLs from the local database. AsyncTasks and Runnables on
 * app.tpe fetch page counts, lists and bitmaps off the main thread and post results back through
 * two Handlers. Workers check currPage and pageCount before they start and again once they finish,
 * and drop pages the user has already left. onCreate must build the views and animations before
 * changeAppStatus(1) starts the first load.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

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
import android.view.GestureDetector.OnGestureListener;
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
import com.dalvonix.happybirthdayquoteswallpapers.data.DalvonixCategory;
import com.dalvonix.happybirthdayquoteswallpapers.data.WallpaperBean;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.DalvonixTools;
import com.dalvonix.happybirthdayquoteswallpapers.util.HttpUtils;
import com.dalvonix.happybirthdayquoteswallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersBoxActivity extends Activity implements OnClickListener, OnGestureListener {

	/**
	 * Dialog ids passed to showDialog and built lazily in onCreateDialog; handler case 11 picks
	 * one of the "no data" ids from the current mode.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Action of the broadcast that InitAppTask.onPostExecute sends with the recommended app's
	 * fields in its extras.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.happybirthdayquoteswallpapers.alert";

	/**
	 * Sort suffixes handed to app.setUrlType; the latest, popular and random buttons each select
	 * one, and HOME always resets to LATEST.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Item ids for onCreateOptionsMenu; onOptionsItemSelected compares against the same constants.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;

	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	private ProgressBar loading;
	private ImageButton searchbutton;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	/**
	 * One progress bar per thumbnail slot, indexed 0 to 3 like the image views; showImageProcess
	 * shows one and onShowImage hides it once a bitmap arrives.
	 */
	private ArrayList<ProgressBar> processs;
	private ImageView showmenu;
	private TextView pageText;
	private RelativeLayout searchview;
	private LinearLayout menus;

	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	/**
	 * Direction of the last fling, true for forward; willLoadMore uses it to prefetch the page in
	 * that direction a second sooner.
	 */
	private boolean isNext;

	/**
	 * Holds the keys "view1" and "view2", each mapped to its layout's four slot ImageViews in
	 * position order; onShowImage picks the list of whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * The two page layouts; a fling makes one INVISIBLE and the other VISIBLE, so exactly one
	 * holds the current page.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;
	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private Gallery categallery;
	private DalvonixApp app;
	/**
	 * Labels for the page picker dialog, rebuilt by LoadPageCountTask whenever a positive
	 * pageCount is found.
	 */
	private String[] pagenum;
	/**
	 * URLs of lists and thumbnails being fetched right now; workers on app.tpe add and remove
	 * entries from several threads, and a URL already present makes a second request for it return
	 * at once.
	 */
	private Vector<String> runThreads = new Vector<String>();
	
	public static EditText searchtext;
	/**
	 * currPage is 1-based; pageCount is 0 when a mode has no data. Worker threads read both to
	 * decide whether their result is still wanted.
	 */
	public int currPage;
	public int pageCount;

	public GestureDetector mGestureDetector;

	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	public Animation fade_in;
	public Animation fade_out;
	
	/**
	 * These fields are set in onCreateDialog so that handler case 12 can dismiss the matching
	 * dialog later; they stay null until the first showDialog for that id.
	 */
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;

	/**
	 * Main-thread handler for list-level events: 6 and 7 show and hide the loading bar, 11 handles
	 * a mode with no pages, 12 closes that mode's "no data" dialog, 13 marks one slot as loading,
	 * 15 prefetches a neighbour page's list and 16 loads the current page's list.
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
					// The chained assignment sets both currPage and pageCount to 1 before each
					// call, so onShowImage's page == currPage check passes and all four slots on
					// the visible layout are cleared.
					onShowImage(currPage = pageCount = 1, i, false, null);
				}
				switch (app.getStatus()) {
				case 1: // HOME
					showDialog(NO_DATA);
					break;
				case 2: // SEARCH
					showDialog(NO_SEARCH_DATA);
					break;
				case 3:// FAVORITE
					showDialog(NO_FAVORITE_DATA);
					break;
				case 4: // HISTORY
					showDialog(NO_HISTORY_DATA);
					break;
				case 5:// CATEGORY
					showDialog(NO_DATA);
					break;
				}

				// Closes the dialog just shown after 2000 ms by way of case 12.
				Message msgg = handler.obtainMessage();
				msgg.what = 12;
				handler.sendMessageDelayed(msgg, 2000);

				break;

			case 12:
				// Each branch dismisses only a dialog that was created; outside search it also
				// flips the ViewFlipper as the tags and menu buttons do, and for search it puts
				// focus back in the search box.
				switch (app.getStatus()) {
				case 1: // HOME
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2: // SEARCH
					if (noSearchDataDialog != null) {
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3:// FAVORITE
					if (noFavoriteDialog != null) {
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4: // HISTORY
					if (noHistoryDialog != null) {
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 5:// CATEGORY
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
				// Prefetches a neighbour's list only when the page exists, lies within one of
				// currPage and is not cached yet. Example: currPage 3 with pageCount 3 sends 4 and
				// 2; 4 fails the pageCount test, and 2 loads only if app.getCacheData(2) is null.
				int next = msg.arg1;
				if (next > 0 && next <= pageCount && Math.abs(next - currPage) <= 1
						&& app.getCacheData(next) == null) {
					app.tpe.execute(new LoadImageListThread(next));
				}
				break;
			case 16:
				// load the current page list
				int currPages = msg.arg1;
				if (currPages > 0 && currPages <= pageCount && Math.abs(currPages - currPage) <= 1) {
					AWLog.i("Load list:" + currPages);
					app.tpe.execute(new LoadImageListThread(currPages));
				}
				break;
			}
		}
	};

	/**
	 * Drives CacheFileMonitorTimer on its own background thread; onDestroy cancels it.
	 */
	Timer timer = new Timer();
	
	/**
	 * 此Handler用于处理图片的显示和Process Bar的关闭
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// load image
				int pages = msg.arg1;
				// A page that has moved two or more away from currPage, or out of range, is
				// dropped with no download.
				if (pages > 0 && pages <= pageCount && Math.abs(pages - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(pages, msg.arg2));
				} else {
					return;
				}
				break;
			case 5:
				Bitmap bitmapCache = (Bitmap) msg.obj;
				// A null bitmap keeps the slot's placeholder background; a real one clears it.
				onShowImage(msg.arg1, msg.arg2, bitmapCache != null ? false : true, bitmapCache);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * While false, finish() asks for confirmation instead of closing; the confirm button and the
	 * no-network dialog set it to true before calling finish() again.
	 */
	private boolean isflinish = false;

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
		changeAppStatus(1); // HOME
	}

	/**
	 * Switches the browsing mode and reloads page 1. An empty search is refused before the status
	 * changes, so the previous mode stays. HOME resets the URL to the default one and runs
	 * startJob; every other mode recounts pages through LoadPageCountTask, which fills the page
	 * through onChangeBegin.
	 */
	private void changeAppStatus(int status) {
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is written only when it changes; the switch below always runs, so
		// re-selecting the same mode still reloads it.
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case 1: // HOME
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2: {// search
			// An empty search only shows a message. It is turned away above, before the status
			// changes.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// Hides the soft keyboard left open by the search box before results load.
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);

			// Unless 3 equals one of the three button ids, this reaches buttonCheck's default
			// branch and shows all three sort buttons unselected, since these modes do not use a
			// sort.
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		case 3: {// FAVORITES
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		case 4: { // HISTORY
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		case 5: {// CATEGORY
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
		}

	}

	/**
	 * Runs on code 13 when a slot download starts: it shows the slot's spinner and sets a
	 * discoloured empty placeholder for that slot.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * Downloads a settings JSON, stores the recommended-app and share texts in app, and may
	 * announce the recommended app. doInBackground returns one of the constants below, or 6, which
	 * no case in onPostExecute matches.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		protected Integer doInBackground(final Integer... params) {
			// The reply to this first request is not read; only the second reply is parsed.
			HttpUtils.requestXML("http://status.example/status.php");
			String jsonstring = HttpUtils.requestXML("http://settings.example/setting");
			// The JSON holds each title and description under "cn" and "en"; a default language of
			// "zh" selects "cn", any other selects "en".
			String locale = "zh".equals(java.util.Locale.getDefault().getLanguage()) ? "cn" : "en";
			try {
				if (jsonstring != null && jsonstring.length() > 0) {

					JSONObject json = new JSONObject(jsonstring);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json.getString("recommend_app_version"));
					app.setRecommend_app_icon(json.getString("recommend_app_icon"));

					JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = json
							.getJSONObject("recommend_app_description");
					if (locale.equals("cn")) {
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
					if (locale.equals("cn")) {
						app.setShare_app_description(share_app_descriptions.getString("cn"));
						app.setShare_app_title(share_app_titles.getString("cn"));
					} else {
						app.setShare_app_description(share_app_descriptions.getString("en"));
						app.setShare_app_title(share_app_titles.getString("en"));
					}

					JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = json
							.getJSONObject("share_picture_description");
					if (locale.equals("cn")) {
						app.setShare_picture_description(share_picture_descriptions.getString("cn"));
						app.setShare_picture_title(share_picture_titles.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_descriptions
								.getString("en"));
						app.setShare_picture_title(share_picture_titles.getString("en"));
					}
					// The alert delay is in seconds: 0 means no alert; otherwise the task sleeps
					// that long in the background. Example: 30 gives Thread.sleep(30000), and the
					// product is computed in long.
					long recomment_alert_time = json.getLong("recomment_alert_time");
					if (recomment_alert_time == 0) {
						// no alert
						return NO_ALERT;
					}

					// The icon must be cached before any alert is sent; if it cannot be fetched
					// the result is NET_ERROR.
					Bitmap icon = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
							app.getRecommend_app_icon(), false, true);
					if (icon == null) {
						return NET_ERROR;
					}

					try {
						Thread.sleep(1000 * recomment_alert_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// getPackageInfo throws NameNotFoundException when the package is not
					// installed, and the catch below turns that into NEED_INSTALL.
					getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
					// recommended app is installed, nothing to show
					return 6;
				} else {
					// empty response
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

		/**
		 * 更新完成后的处理
		 * 
		 * @param result
		 *            doInBackground的结果
		 */
		protected void onPostExecute(final Integer result) {
			// NEED_UPDATE and NEED_INSTALL send the same broadcast, with the recommended app's
			// package, version, icon, title and description as extras; the other results only log.
			switch (result) {
			case InitAppTask.ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case InitAppTask.NEED_UPDATE: {
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
			}
				break;
			case InitAppTask.NEED_INSTALL: {
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
			}
				break;
			case InitAppTask.NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case InitAppTask.NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			}

		}
	}

	/**
	 * With no active network, shows a dialog whose button sets isflinish and closes the activity
	 * at once, skipping the exit confirmation. Otherwise it starts the cache monitor and loads the
	 * page count, categories and remote settings in parallel.
	 */
	private void startJob() {

		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).show();
		} else {

			// Monitor the cache files every minute
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after 60000 ms, then every 60000 ms.
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);

			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute() runs AsyncTasks one at a time; InitAppTask can
			// sleep for many seconds, so it goes to the thread pool to keep from holding up later
			// tasks started with execute().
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
		if(timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Prefetches the lists of both neighbour pages through handler code 15, the page in the
	 * direction of travel first. Example: a forward fling to page 4 asks for page 5 after 2000 ms
	 * and page 3 after 3000 ms; the handler drops page 0 or any page past pageCount.
	 */
	private void willLoadMore(int currPage) {
		int next, before;
		if (isNext) {
			next = 2000;
			before = 3000;
		}
		else {
			before = 2000;
			next = 3000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = currPage + 1;
		handler.sendMessageDelayed(msg, next);

		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = currPage - 1;
		handler.sendMessageDelayed(msg2, before);
	}

	/**
	 * Fills the four slots of currPage from the server-list cache or the local photo list, sets
	 * the label, for example "3/10", then schedules neighbour prefetch. Called after every change
	 * of currPage: flings, the page picker and LoadPageCountTask.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 1: // HOME
		case 2: // SEARCH
		case 5: // CATEGORY
			readCacheForServer(currPage);
			break;
		case 3: // FAVORITE
		case 4: // HISTORY
			readCacheForLocal(currPage);
			break;
		}
		pageText.setText(currPage + "/" + pageCount);

		willLoadMore(currPage);
	}

	private void readCacheForLocal(int currPage) {
		// URLs of the four or fewer photos on this page, from the list LoadPageCountTask stored
		// with setLocalPhotos.
		List<String> data = app.createCurrPageData(currPage);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				// Each stored URL is rewritten by StringUtil.reDoUrl with "s240" before the cache
				// lookup, and LoadImageThread rewrites it the same way, so both use the same key.
				Bitmap bitmapCache = DalvonixTools.readImage(this,
						StringUtil.reDoUrl(data.get(i), "s240"), false);
				// Here the placeholder background is set even when a cached bitmap is found.
				onShowImage(currPage, i, true, bitmapCache);
				if (bitmapCache == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = currPage;
					msg.arg2 = i;
					// A missing thumbnail is downloaded through imageHandler code 2 after 500 ms;
					// if the user leaves the page by then the request is dropped.
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				onShowImage(currPage, i, false, null);
			}
		}
	}

	/**
	 * Shows the current server page from its cached list. With no list yet, all slots are cleared
	 * and handler code 16 fetches it after 500 ms; LoadImageListThread then fills the slots.
	 */
	private void readCacheForServer(int currPage) {

		ArrayList<WallpaperBean> cacheData = app.getCacheData(currPage);

		if (cacheData == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(currPage, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = currPage;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < cacheData.size()) {

					Bitmap bitmapCache = DalvonixTools.readImage(this,
							cacheData.get(i).thumbnail, false);
					// discolor while the thumbnail is not cached yet
					onShowImage(currPage, i, bitmapCache == null ? true : false, bitmapCache);
					if (bitmapCache == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = currPage;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					// Pages with fewer than four items clear the unused slots, so no thumbnail
					// from the previous page stays on screen.
					onShowImage(currPage, i, false, null);
				}
			}
		}
	}

	/**
	 * Finds pageCount for the current mode in the background, then either shows page 1 through
	 * onChangeBegin or reports no data through handler code 11. Server modes remember counts in
	 * DalvonixApp.pageCache under the mode's page-0 URL.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * The only value published; onProgressUpdate ignores it and always calls onChangeBegin.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Favorites and history read the local database, so only server modes show the loading
			// dialog; onPostExecute dismisses it under the same test.
			switch (app.getStatus()) {
			case 3:
			case 4:
				break;
			default:
				showDialog(WallpapersBoxActivity.ALERT_LOAD_DATA);
				break;
			}

		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url;
			switch (app.getStatus()) {
			case 1: // HOME
			case 2: // SEARCH
			case 5: // CATEGORY

				url = app.currURL(0);

				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					// Only a positive count is cached, so a failed or empty count is fetched again
					// next time.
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
					// Rounds up to whole pages of four. Example: 9 photos give 8/4+1 = 3 pages; 4
					// give 3/4+1 = 1; 1 gives 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}

				break;
			}

			// publishProgress runs onChangeBegin on the main thread; a count of zero goes to the
			// main-thread handler instead, which clears the slots and shows the mode's "no data"
			// dialog.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(new Integer[] { CHANGE_VIEW });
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, this.getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');

		menu.add(0, MENU_SEARCH, 0, this.getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');

		menu.add(0, MENU_UPLOAD, 0, this.getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');

		menu.add(0, MENU_SHARE, 0, this.getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');

		menu.add(0, MENU_PREFERENCES, 0, this.getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == MENU_INFO) {
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		} else if (item.getItemId() == MENU_APP) {
			// Opens a market search; when no app handles the URI, ActivityNotFoundException is
			// caught and logged and the item still counts as handled.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		} else if (item.getItemId() == MENU_SEARCH) {
			// Shows the search bar and hides the page label, menu button and menu bar; a later
			// page slide hides the search bar again.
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
		} else if (item.getItemId() == MENU_PREFERENCES) {
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;

		} else if (item.getItemId() == MENU_UPLOAD) {
			showDialog(UPLOAD_DIALOG);
		} else if (item.getItemId() == MENU_SHARE) {
			// The share title comes from InitAppTask, so before the settings are loaded, or if
			// they fail, this item does nothing.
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
	 * Loads the slide and fade animations and attaches listeners. The fades swap the menu bar with
	 * the menu button and page label; the slide-ins decide, as each page arrives, whether the menu
	 * bar fades in or out, and hide the search bar.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		fade_in.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// At fade-in start the button and label are hidden; the menu bar is shown only at
				// the end of the fade, and only if it is still hidden.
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
		fade_out.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the fade-out ends the menu bar is hidden and the button and label come
				// back; if the bar was already hidden nothing changes.
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}
		});

		right_in.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// On each forward slide the menu bar fades in if hidden on page 1, fades out if
				// visible, and otherwise only restores the button and label when the button was
				// hidden.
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

		in_left.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

				// Arriving back on page 1 fades the menu bar in; a visible bar fades out on any
				// other backward slide.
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
		// Click handler for the views that initView registered with this.
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each sort button highlights itself, stores its URL suffix and reloads in category
			// mode, which counts pages again for the new sort.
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
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Dialog items are 0-based and pages 1-based. Example: choosing the
							// third label, "Page 3", sets currPage to 3.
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

	public void initAdView() {
		// The ad settings are cached for 5 minutes (300000 ms). The banner is 320 by 52 dp
		// converted to pixels with rounding; at density 1.5 that is 480 by 78.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		int adHeight = (int) (320 * DENSITY + 0.5f);
		int adHeight2 = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adHeight,
				adHeight2);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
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
		List<String> urls = null;
		ArrayList<WallpaperBean> beanlist = null;

		int position = -1;

		switch (app.getStatus()) {
		case 1: // HOME
		case 2: // SEARCH
		case 5: // CATEGORY
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				beanlist = DalvonixApp.cache.get(app.currURL(currPage));
				if (beanlist != null && beanlist.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if(position >= beanlist.size()) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
			break;
		case 3: // FAVORITE
		case 4: // HISTORY

			urls = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position >= urls.size()) {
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		AWLog.d("...onFling...");
		// 垂直方向距离大不处理！
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}

		// NEXT
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				currPage++;
				// The layouts are swapped before onChangeBegin, because onShowImage writes into
				// whichever layout is visible; the new page's thumbnails therefore land in the
				// layout sliding in.
				if (view1.getVisibility() == View.VISIBLE) {
					view1.setVisibility(View.INVISIBLE);
					view2.setVisibility(View.VISIBLE);

					isNext = true;

					onChangeBegin();
					// animation
					view1.startAnimation(left_out);
					view2.startAnimation(right_in);
				} else {
					view2.setVisibility(View.INVISIBLE);
					view1.setVisibility(View.VISIBLE);

					isNext = true;

					onChangeBegin();
					// animation
					view2.startAnimation(left_out);
					view1.startAnimation(right_in);
				}
			}

		}
		// PRE
		else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
			} else {
				currPage--;
				if (view1.getVisibility() == View.VISIBLE) {
					view2.setVisibility(View.VISIBLE);
					view1.setVisibility(View.INVISIBLE);

					isNext = false;
					// read cache
					onChangeBegin();
					// animation
					view1.startAnimation(out_right);
					view2.startAnimation(in_left);
				} else {
					view1.setVisibility(View.VISIBLE);
					view2.setVisibility(View.INVISIBLE);

					isNext = false;
					onChangeBegin();
					// animation
					view2.startAnimation(out_right);
					view1.startAnimation(in_left);
				}
			}
		}
		return false;
	}

	public void tolMessage(final String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	private void initMainView() {
		// Slot ids are listed in position order 0 to 3, matching the indices that onShowImage,
		// processs and get4Position use.
		int[] img1 = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> images1 = new ArrayList<ImageView>();
		for (int i = 0; i < img1.length; i++) {
			images1.add((ImageView) findViewById(img1[i]));
		}
		int[] img2 = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> images2 = new ArrayList<ImageView>();
		for (int i = 0; i < img2.length; i++) {
			images2.add((ImageView) findViewById(img2[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", images1);
		imageViewMap.put("view2", images2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		// This activity is the gesture listener for both layouts, so taps and flings on either one
		// reach onSingleTapUp and onFling.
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

	private void initView() {
		// Looks up the views, registers this activity for clicks and sets the category list and
		// gallery listeners.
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
		int[] processid = new int[] { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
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
		catelist.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition,
					final int childPosition, long id) {
				// Picking a category flips the ViewFlipper first. The titles "Favorites" and
				// "History" switch to the local modes; any other entry loads its source URL sorted
				// by latest in category mode.
				viewFlipper.showNext();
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

		categallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The gallery and list both index app.categoryTag, so selecting gallery item n
				// moves the list to group n.
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Highlights one of the three sort buttons in white text and shows the other two unselected;
	 * any other value unselects all three.
	 */
	void buttonCheck(int buttons) {
		switch (buttons) {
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
	 * Runs on the Timer thread. Once the app's private files reach 60, it deletes every file whose
	 * name does not start with "cate_"; the "cate_" files still count toward the 60. Example: 75
	 * files, 10 of them "cate_", delete 65. A status outside 1 to 5 deletes nothing.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String path : files) {
						if (path.startsWith("cate_")) {
							continue;
						} else {
							switch (app.getStatus()) {
							case 1: // HOME
							case 2: // SEARCH
							case 5: // CATEGORY
								deleteFile(path);
								break;
							case 3: // FAVORITE
							case 4: // HISTORY
								deleteFile(path);
								break;
							}
						}
					}
				}
			}
		}
	}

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
	 * Two-level category list: group n is app.categoryTag[n], and its children are
	 * app.categoryChild[n]; LoadCategorysTask builds both in the same order.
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

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorychild, null);
			}
			// Rounds the corners so each group looks like one card. Example: with three children
			// the backgrounds are up, none, down; a lone child gets all corners rounded.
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
			// Favorites and History use system icons; every other child shows its cover bitmap,
			// which stays null until LoadCategorysTask downloads it.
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
	 * Horizontal strip of the category group names, indexed like MyAdapter's groups.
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
			if (null == convertView) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.gallery_item, null);
			}
			TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);

			grouptext.setText(app.categoryTag.get(position));

			return convertView;
		}
	}

	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// DataCenter.getCategoryList returns a map whose "tags" entry lists group names in
			// order and whose "data" entry maps each name to its categories; categoryChild is
			// built in tag order so list positions match.
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}

				// The list appears before any cover downloads; each cover fetched afterwards
				// publishes SHOW_CATEGORY_IMAGE so the list redraws with it.
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					DalvonixCategory ac;

					for (int j = 0; j < acs.size(); j++) {
						ac = acs.get(j);
						if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())) {
							continue;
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
			case SHOW_CATEGORY: {
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter();

				// The gallery is used only when there are more than two groups; otherwise it is
				// hidden.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}

				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
			}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Loads the wallpaper list for one page and stores it in DalvonixApp.cache under that page's
	 * URL. It only runs while the page is within one of currPage.
	 */
	class LoadImageListThread implements Runnable {

		/**
		 * The 1-based page whose list this runnable fetches.
		 */
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		public void run() {
			// Page 1 may run for currPage 1 or 2. For the current page the loading bar is shown,
			// and a URL already in runThreads is not fetched twice.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
					if (result != null && result.size() > 0) {
						DalvonixApp.cache.put(url, result);
						runThreads.remove(url);
						// currPage is read again after the download, and for ints this test means
						// page == currPage. Only then is the bar hidden and each thumbnail posted
						// from cache through code 5 or queued for download; a neighbour's list is
						// only stored.
						if (Math.abs(page - currPage) < 1) {
							handler.sendEmptyMessage(7);
							for (int i = 0; i < result.size(); i++) {
								WallpaperBean bean = result.get(i);
								Bitmap bitmapCache = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail, false);
								if(bitmapCache == null) {
									app.tpe.execute(new LoadImageThread(page, i));
								} else {
									Message msg = imageHandler.obtainMessage();
									msg.arg1 = page;
									msg.arg2 = i;
									msg.obj = bitmapCache;
									msg.what = 5;
									msg.sendToTarget();
								}
							}
						}
					} else {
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
	 * Downloads one thumbnail for a page and slot and delivers it only if the user is still on
	 * that page.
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
				// Code 13 runs showImageProcess, which shows the slot's spinner and a discoloured
				// placeholder while the download runs.
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}
				// Stays empty when the slot is past the page's list or the list is not loaded, and
				// then nothing is fetched.
				String url = "";
				switch (app.getStatus()) {
				case 1: // HOME
				case 2: // SEARCH
				case 5: { // CATEGORY
					ArrayList<WallpaperBean> beanList = app.getCacheData(page);
					if (beanList != null && position < beanList.size()) {
						url = beanList.get(position).thumbnail;
					}
					break;
				}
				case 3: // FAVORITE
				case 4: {
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size()) {
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					}
					break;
				}
				}
				
				if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmapCache = DalvonixTools
					.cacheImage(WallpapersBoxActivity.this, url, false, false);
					runThreads.remove(url);

					if (bitmapCache != null) {
						// A bitmap for a page the user has left is recycled here, not shown.
						if (page == currPage) {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = position;
							msg.obj = bitmapCache;
							msg.what = 5;
							msg.sendToTarget();
						} else {
							bitmapCache.recycle();
						}

					}
				}
			}
		}
	}

	/**
	 * Runs on the main thread only. A bitmap for a page other than currPage is recycled. Otherwise
	 * it goes into the given slot of the visible layout, with a null bitmap clearing the slot, and
	 * the slot's spinner hides once a bitmap arrives. Example: a page-3 thumbnail that arrives
	 * after a fling to page 4 is recycled.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmapImg) {
		// may already switch to next or before page ,so it is invalid.
		if (page != currPage) {
			if (bitmapImg != null) {
				bitmapImg.recycle();
			}
		} else {
			ArrayList<ImageView> imageViews;
			if (view1.getVisibility() == View.VISIBLE) {
				imageViews = imageViewMap.get("view1");
			} else {
				imageViews = imageViewMap.get("view2");
			}
			if(imageViews != null) {
				ImageView itemImage = imageViews.get(position);
				itemImage.setImageBitmap(bitmapImg);
				if (discolor) {
					itemImage.setBackgroundResource(R.drawable.imageback);
				} else {
					itemImage.setBackgroundDrawable(null);
				}
			}

			// 当图片得到时候
			if (bitmapImg != null) {
				if (page == currPage) {
					processs.get(position).setVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// Back dismisses the loading dialog; LoadPageCountTask still finishes and fills the
			// page.
			loadDataDialog.setCancelable(true);
			return loadDataDialog;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			return nodataDialog;
		case FLINISH_APP:
			return new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Setting isflinish before finish() lets the overridden
									// finish() close the database and end the activity instead of
									// asking again.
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
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			return noSearchDataDialog;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			return noFavoriteDialog;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			return noHistoryDialog;
					
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
			.setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Confirming the upload notice opens UploadActivity; cancel only
							// closes the dialog.
							Intent it = new Intent(
									WallpapersBoxActivity.this,
									UploadActivity.class);
							startActivity(it);
						}
					})
			.setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							/* User clicked Cancel */
						}
					}).create();
		}
		return null;
	}
}
