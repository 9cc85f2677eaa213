/*
 * Shows wallpaper thumbnails four to a page, in two page containers that swap places on each
 * horizontal fling, beside a category list held in a ViewFlipper. The app's status picks the
 * source: server lists (catalog, search, category) fetched page by page from URLs and kept in
 * DalvonixApp.cache, or local favorites and history read from the app's database. Control runs
 * from changeAppStatus to LoadPageCountTask, which calls onChangeBegin; that reads the cache for
 * currPage and, for any gap, queues LoadImageListThread or LoadImageThread work on app.tpe. Those
 * workers post back to handler and imageHandler, which draw through onShowImage. Work that
 * finishes after currPage has moved is dropped, and runThreads stops two workers from fetching the
 * same URL at once.
 */
package com.dalvonix.nflwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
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
import com.dalvonix.nflwallpapers.data.DalvonixCategory;
import com.dalvonix.nflwallpapers.data.WallpaperBean;
import com.dalvonix.nflwallpapers.util.AWLog;
import com.dalvonix.nflwallpapers.util.DalvonixTools;
import com.dalvonix.nflwallpapers.util.HttpUtils;
import com.dalvonix.nflwallpapers.util.StringUtil;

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
 * Serves as its own click listener and gesture listener; touches on the two page containers reach
 * onDown, onSingleTapUp and onFling through mGestureDetector.
 */
public class WallpapersBoxActivity extends Activity implements OnClickListener,
		OnGestureListener {
	/**
	 * Suffixes handed to app.setUrlType to choose the sort order of server lists; LATEST is the
	 * default for the catalog and for any category that is picked.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Action of the broadcast that InitAppTask sends when the recommended app is not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.nflwallpapers.alert";
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; together with FLINISH_APP,
	 * ALERT_LOAD_DATA and UPLOAD_DIALOG they take the values 1 through 7, so no two dialogs share
	 * an id.
	 */
	public static final int NO_DATA = 2;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	public static final int ALERT_LOAD_DATA = 1;
	public static final int FLINISH_APP = 3;
	/**
	 * One-based number of the page on screen; background workers check it before and after their
	 * work so they can drop results for pages the user has left.
	 */
	public int currPage;
	/**
	 * Number of pages in the current list; it stays 0 or less when no data was found, and the
	 * no-data path then resets it to 1.
	 */
	public int pageCount;
	private ViewFlipper viewFlipper;
	private TextView pageText;
	private TextView popularbutton;
	private TextView randombutton;
	private TextView latestbutton;
	/**
	 * Labels for the page picker that opens from pageText, rebuilt each time LoadPageCountTask
	 * finds at least one page.
	 */
	private String[] pagenum;
	private ImageButton searchbutton;
	public static EditText searchtext;
	private ImageView showmenu;

	private RelativeLayout searchview;
	/**
	 * Set by onCreateDialog the first time each dialog is shown; HIDE_NO_DATA_VIEW checks them for
	 * null because that message can arrive before a dialog was ever built.
	 */
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;

	/**
	 * The two page containers; the one that is VISIBLE is the target of onShowImage, and onFling
	 * swaps which one that is.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;

	public ProgressDialog loadDataDialog;

	/**
	 * right_in and left_out animate a move to the next page, while in_left and out_right animate a
	 * move back; fade_in and fade_out show and hide the menus bar.
	 */
	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	public Animation fade_in, fade_out;

	private ProgressBar loading;

	private ExpandableListView catelist;
	private Gallery categallery;
	/**
	 * Four spinners, one for each thumbnail slot, indexed the same way as the image views in
	 * imageViewMap.
	 */
	private ArrayList<ProgressBar> processs;
	private DalvonixApp app;
	private MyAdapter adapter;
	private MyGalleryAdapter adapter2;
	private LinearLayout menus;
	/**
	 * Maps "view1" and "view2" to the four ImageViews of each container, in slot order 0 to 3.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * URLs that a worker is fetching right now, shared across the pool threads, so a second
	 * request for the same page list or thumbnail returns without fetching.
	 */
	private Vector<String> runThreads = new Vector<String>();

	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	/**
	 * Id for the upload-terms dialog, shown when the upload menu item is chosen.
	 */
	private static final int UPLOAD_DIALOG = 7;

	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Built on the main thread as a field, so its messages run on the UI thread; background
	 * workers send page-list and status messages here so that they never touch views themselves.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PRELOAD_PAGE_LIST:
				int page = msg.arg1;
				// Page requests outside 1..pageCount, or more than one page away from currPage,
				// are dropped; with currPage 5, requests for pages 4, 5 and 6 go through and page
				// 7 is skipped.
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) > 1)
						break;
					// A preload starts only when the page is not cached yet, while LOAD_PAGE_LIST
					// below always starts a fetch.
					if (app.getCacheData(page) == null) {
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
				break;
			case LOAD_PAGE_LIST:
				page = msg.arg1;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) > 1)
						break;
					AWLog.i("Load list:" + page);
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;
			case WILL_IMAGE_PROGRESS_BAR:
				showImageProcess(msg.arg1);
				break;

			case IMAGE_LIST_LOAD_STATUS_BEGIN:
				loading.setVisibility(View.VISIBLE);
				break;
			case IMAGE_LIST_LOAD_STATUS_END:
				loading.setVisibility(View.GONE);
				break;
			case NO_IMAGE_LIST_DATA:
				// Sets both counters to 1 and blanks all four slots of the visible container, so
				// the empty state shows as page 1 of 1.
				for (int i = 0; i < 4; i++) {
					currPage = pageCount = 1;
					onShowImage(1, i, false, null);
				}
				// Picks the no-data dialog that matches the current source; the catalog and
				// category views share NO_DATA.
				switch (app.getStatus()) {
				case DalvonixApp.STATUS_CATALOG:
					showDialog(NO_DATA);
					break;
				case DalvonixApp.STATUS_SEARCH:
					showDialog(NO_SEARCH_DATA);
					break;
				case DalvonixApp.STATUS_FAVORITE:
					showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.STATUS_HISTORY:
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.STATUS_CATEGORY_ICON:
					showDialog(NO_DATA);
					break;
				}
				// Queues HIDE_NO_DATA_VIEW 2000 ms later, so each no-data dialog closes by itself
				// after two seconds.
				Message msg_nodata = handler.obtainMessage();
				msg_nodata.what = HIDE_NO_DATA_VIEW;
				handler.sendMessageDelayed(msg_nodata, 2000);
				break;
			case HIDE_NO_DATA_VIEW:
				// Closes the dialog that matches the status; search moves focus back to the search
				// box, and every other status flips the ViewFlipper to its next child.
				switch (app.getStatus()) {
				case DalvonixApp.STATUS_CATALOG:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.STATUS_SEARCH:
					if (noSearchDataDialog != null) {
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}
					break;
				case DalvonixApp.STATUS_FAVORITE:
					if (noFavoriteDialog != null) {
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.STATUS_HISTORY:
					if (noHistoryDialog != null) {
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.STATUS_CATEGORY_ICON:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Second main-thread handler, used for single thumbnails: a retry of one slot (RELOAD_IMAGE)
	 * or delivery of a bitmap that is ready (UPDATE_IMAGE_TO_VIEW), with the page in arg1 and the
	 * slot in arg2.
	 */
	Handler imageHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RELOAD_IMAGE:
				int page = msg.arg1;
				// Applies the same window as the page-list messages, so retries for pages far from
				// currPage are dropped.
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) > 1)
						return;
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case UPDATE_IMAGE_TO_VIEW:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap passes downloadall as true, which leaves the placeholder
				// background on the slot.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs CacheFileMonitorTimer on its own thread once startJob has found a network; onDestroy
	 * cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * When true, finish really closes the activity; when false, finish only asks the user to
	 * confirm.
	 */
	private boolean isflinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object holds the state shared with other screens: status, current URL,
		// caches, the database and the tpe executor.
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置全屏
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The layout must be set before the init calls look up views; initMainView must run before
		// changeAppStatus, because the first load draws into view1 and view2 through imageViewMap.
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.STATUS_CATALOG);
	}

	/**
	 * Switches the data source and restarts paging from page 1; only the catalog status goes
	 * through startJob, which adds the network check, the cache timer and the category and
	 * settings loads.
	 */
	private void changeAppStatus(int status) {
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// Stores the new status before the switch, because LoadPageCountTask and the workers read
		// it from app rather than from this parameter.
		if (app.getStatus() != status)
			app.setStatus(status);
		switch (app.getStatus()) {
		case DalvonixApp.STATUS_CATALOG:
			currPage = 1;
			// The catalog is the default URL sorted by LATEST; startJob then counts its pages and
			// loads the category list.
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.STATUS_SEARCH:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				break;
			}
			// Hides the soft keyboard so it does not cover the results of a search.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			buttonCheck(3);
			currPage = 1;
			// Search, category, favorites and history go straight to a page-count load using the
			// URL or database the status points to.
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.STATUS_CATEGORY_ICON:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.STATUS_FAVORITE:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.STATUS_HISTORY:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Message codes for handler; imageHandler uses its own codes below, and since each handler
	 * reads only its own messages, values may repeat between the two sets.
	 */
	private static final int IMAGE_LIST_LOAD_STATUS_BEGIN = 6;
	private static final int IMAGE_LIST_LOAD_STATUS_END = 7;
	private static final int NO_IMAGE_LIST_DATA = 11;
	private static final int HIDE_NO_DATA_VIEW = 12;
	private static final int WILL_IMAGE_PROGRESS_BAR = 13;
	private static final int PRELOAD_PAGE_LIST = 15;
	private static final int LOAD_PAGE_LIST = 16;

	/**
	 * Loads remote settings in the background, stores the recommended-app and share texts in app,
	 * and decides whether a recommendation broadcast is sent.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Only the request is made here; its reply is not read.
			HttpUtils.requestXML("http://status.example/status.php");
			String result = HttpUtils
					.requestXML("http://settings.example/setting");
			// A "zh" language code picks the "cn" strings from each title and description object,
			// and any other language picks "en".
			String locale = Locale.getDefault().getLanguage();
			int ret = NET_ERROR;
			try {
				// A null or empty reply skips parsing and returns NET_ERROR; a missing or mistyped
				// key throws JSONException and ends the same way.
				if (result != null && result.length() > 0) {
					JSONObject params2 = new JSONObject(result);
					app.setRecommend_app(params2.getString("recommend_app"));
					app.setRecommend_app_version(params2.getString("recommend_app_version"));
					app.setRecommend_app_icon(params2
							.getString("recommend_app_icon"));
					JSONObject title = params2.getJSONObject("recommend_app_title");
					JSONObject description = params2.getJSONObject("recommend_app_description");
					if (locale.equals("zh")) {
						app.setRecommend_app_title(title.getString("cn"));
						app.setRecommend_app_description(description
								.getString("cn"));
					} else {
						app.setRecommend_app_title(title.getString("en"));
						app.setRecommend_app_description(description
								.getString("en"));
					}

					app.setShare_app(params2.getString("share_app"));
					description = params2.getJSONObject("share_app_description");
					title = params2.getJSONObject("share_app_title");

					if (locale.equals("zh")) {
						app.setShare_app_description(description
								.getString("cn"));
						app.setShare_app_title(title.getString("cn"));
					} else {
						app.setShare_app_description(description
								.getString("en"));
						app.setShare_app_title(title.getString("en"));
					}

					title = params2.getJSONObject("share_picture_title");
					description = params2
							.getJSONObject("share_picture_description");
					if (locale.equals("zh")) {
						app.setShare_picture_description(description
								.getString("cn"));
						app.setShare_picture_title(title.getString("cn"));
					} else {
						app.setShare_picture_description(description
								.getString("en"));
						app.setShare_picture_title(title.getString("en"));
					}

					// Delay in seconds before the check; 0 turns off the alert. A value of 30, for
					// example, makes the task sleep 30000 ms on its worker thread.
					long time = params2.getLong("recomment_alert_time");
					if (time == 0) {
						return NO_ALERT;
					} else {
						// The icon has to be cached before the alert, so a failed download counts
						// as a network error and nothing is broadcast.
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this,
								app.getRecommend_app_icon(), false, true);
						if (bitmap == null) {
							return NET_ERROR;
						} else {
							try {
								Thread.sleep(time * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// Throws NameNotFoundException when the recommended package is not
							// installed, which leads to NEED_INSTALL below; an installed package
							// falls through to the plain return.
							getPackageManager().getPackageInfo(
									app.getRecommend_app(), 0);
							// 推荐应用已安装，不提示
							return 6;
						}
					}
				}
			} catch (NameNotFoundException e) {
				AWLog.e("has not this app");
				// 没有安装推荐应用
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; only NEED_UPDATE and NEED_INSTALL send the broadcast, and the
			// other results only write a log line.
			switch (result.intValue()) {
			case ALREADY_INSTALL:
				// 已经安装了
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
				// 需要更新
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
				// 需要下载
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
				// 网络错误啊
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			}
		}

	}

	/**
	 * Fetches the category tree and then each category's cover, filling app.categoryTag and
	 * app.categoryChild so both adapters can read them.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... arg0) {
			// The result holds "tags", an ordered list of group names, and "data", a map from each
			// name to its categories; a null or empty result leaves the list without groups.
			HashMap datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// Builds categoryChild in the same order as categoryTag, so group index i in the
				// adapters matches the tag at i.
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// Sets up the list before any cover arrives, so names show at once and icons
				// appear one by one.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History have no cover to download; MyAdapter gives them
						// built-in icons.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle()))
							continue;
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							// Each cover that arrives triggers a refresh, so icons appear while
							// the rest are still downloading.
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
				adapter2 = new MyGalleryAdapter();
				// The gallery of group names shows only when there are more than two groups; with
				// two or fewer it is hidden.
				if (app.categoryTag.size() > 2)
					categallery.setAdapter(adapter2);
				else
					categallery.setVisibility(View.GONE);
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				adapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Works out pageCount for the current status, builds the page labels, and then draws currPage
	 * through onChangeBegin, or reports that there is no data.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Local favorites and history load fast from the database, so the progress dialog is
			// shown only for server sources.
			switch (app.getStatus()) {
			case DalvonixApp.STATUS_FAVORITE:
			case DalvonixApp.STATUS_HISTORY:
				break;
			default:
				showDialog(ALERT_LOAD_DATA);
				break;
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url;
			switch (app.getStatus()) {
			case DalvonixApp.STATUS_CATALOG:
			case DalvonixApp.STATUS_SEARCH:
			case DalvonixApp.STATUS_CATEGORY_ICON:
				// Page counts are cached per list URL, taken from currURL(0), so going back to a
				// list already seen skips the network request.
				url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url))
					pageCount = DalvonixApp.pageCache.get(url);
				else {
					pageCount = DataCenter.LoadPageCount(url);
					// Only positive counts are stored, so a failed or empty lookup is tried again
					// next time.
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.STATUS_FAVORITE:
			case DalvonixApp.STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four thumbnails per page, rounded up: 9 saved photos give (9 - 1) / 4 + 1 =
					// 3 pages, and 4 photos give 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			if (pageCount > 0) {
				// With pageCount 3 this gives three labels, the page string followed by 1, 2 and
				// 3.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(CHANGE_VIEW);
			} else {
				// Sent from the background thread; the handler blanks the page and shows the
				// matching no-data dialog on the UI thread.
				handler.sendEmptyMessage(NO_IMAGE_LIST_DATA);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Runs on the UI thread, where drawing the first page is allowed.
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Closes the progress dialog that onPreExecute opened for server sources.
			switch (app.getStatus()) {
			case DalvonixApp.STATUS_FAVORITE:
			case DalvonixApp.STATUS_HISTORY:
				break;
			default:
				if (loadDataDialog != null && loadDataDialog.isShowing())
					loadDataDialog.dismiss();
				break;
			}

		}
	}

	/**
	 * Shows the slot's spinner and clears its image, leaving the placeholder background while a
	 * download runs.
	 */
	private void showImageProcess(int index) {
		processs.get(index).setVisibility(View.VISIBLE);
		onShowImage(currPage, index, true, null);
	}

	/**
	 * With no active network, shows an error dialog whose button closes the app; otherwise starts
	 * the cache sweep and the three initial loads.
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
			// First sweep after one minute, then one every minute.
			timer.schedule(task, 60000, 60000);
			// 加载 apge count
			new LoadPageCountTask().execute(0);
			// 加载 category
			new LoadCategorysTask().execute(true);
			// 处理检查版本更新
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Runs on the Timer thread and trims the app's private files once there are 60 or more of
	 * them.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files == null || files.length <= 0)
				return;
			AWLog.i("curr cache file count :" + files.length);
			if (files.length >= 60) {
				for (String path : files) {
					// Files named with the "cate_" prefix are kept; other files are deleted
					// whenever the status is one of the five the switch lists.
					if (path.startsWith("cate_"))
						continue;
					switch (app.getStatus()) {
					case DalvonixApp.STATUS_CATALOG:
					case DalvonixApp.STATUS_SEARCH:
					case DalvonixApp.STATUS_CATEGORY_ICON:
						deleteFile(path);
						break;
					case DalvonixApp.STATUS_HISTORY:
					case DalvonixApp.STATUS_FAVORITE:
						deleteFile(path);
						break;
					}
				}

			}

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		// Stops the periodic sweep; the Timer thread would otherwise keep running after the
		// activity is gone.
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Queues preloads of the pages on both sides, sooner for the direction of travel: after a
	 * forward swipe the next page is asked for at 2000 ms and the previous one at 3000 ms, and
	 * after a backward swipe the other way round.
	 */
	private void willLoadMore(int page) {
		int first, second;
		if (isNext) {
			first = 2000;
			second = 3000;
		} else {
			first = 3000;
			second = 2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = PRELOAD_PAGE_LIST;
		msg.arg1 = page + 1;
		handler.sendMessageDelayed(msg, first);
		msg = handler.obtainMessage();
		msg.what = PRELOAD_PAGE_LIST;
		msg.arg1 = page - 1;
		handler.sendMessageDelayed(msg, second);
	}

	/**
	 * Draws currPage into the visible container from the server cache or local data, updates the
	 * "current/total" label, and schedules preloads of the pages on both sides.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case DalvonixApp.STATUS_CATALOG:
		case DalvonixApp.STATUS_SEARCH:
		case DalvonixApp.STATUS_CATEGORY_ICON:
			readCacheForServer(currPage);
			break;
		case DalvonixApp.STATUS_FAVORITE:
		case DalvonixApp.STATUS_HISTORY:
			readCacheForLocal(currPage);
			break;
		}
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Draws a favorites or history page from the list that app.createCurrPageData returns for that
	 * page.
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				Bitmap bitmap = DalvonixTools.readImage(
						WallpapersBoxActivity.this, StringUtil.reDoUrl(data.get(i),
								"s240"), false);
				// Passes downloadall as true for every local slot, so the placeholder background
				// stays even when the bitmap was found.
				onShowImage(page, i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = RELOAD_IMAGE;
					msg.arg1 = page;
					msg.arg2 = i;
					// A thumbnail that is not cached is retried through imageHandler after 500 ms,
					// which starts a LoadImageThread for that slot.
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				// Slots past the end of a short last page are cleared; for example, the third page
				// of 9 photos shows one image and three empty slots.
				onShowImage(page, i, false, null);
			}
		}
	}

	/**
	 * Draws a server page from DalvonixApp.cache through app.getCacheData; on a miss it blanks the
	 * page and asks for the list 500 ms later.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = LOAD_PAGE_LIST;
			msg.arg1 = page;
			// The delayed message goes through the currPage window check again, so a page the user
			// has already left is not fetched.
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					Bitmap bitmap = DalvonixTools.readImage(
							WallpapersBoxActivity.this, beans.get(i).thumbnail, false);
					// A slot found in the cache loses its placeholder; a missing one keeps it and
					// is retried below.
					onShowImage(page, i, bitmap == null , bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = RELOAD_IMAGE;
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
	 * Message codes for imageHandler.
	 */
	private static final int RELOAD_IMAGE = 2;
	private static final int UPDATE_IMAGE_TO_VIEW = 5;

	/**
	 * 将图片加载到ImageView中
	 **/
	private void onShowImage(int page, int index, boolean downloadall,
			Bitmap bitmap) {
		// 要刷的不是当前页的图片则 不进行处理
		if (page != currPage) {
			// Results for any page but the current one are released at once, so bitmaps that
			// arrive late are not kept.
			if (bitmap != null)
				bitmap.recycle();
			return;
		}
		ArrayList<ImageView> imageViews;
		// Writes into whichever container is visible, so onFling must swap visibility before it
		// calls onChangeBegin.
		if (view1.getVisibility() == View.VISIBLE)
			imageViews = imageViewMap.get("view1");
		else
			imageViews = imageViewMap.get("view2");
		if (imageViews != null) {
			ImageView imageview = imageViews.get(index);
			imageview.setImageBitmap(bitmap);
			// downloadall true keeps the placeholder background, marking a slot that is still
			// waiting for its image; false clears it.
			if (downloadall) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}
		// A delivered bitmap hides that slot's spinner.
		if (bitmap != null) {
			if (page == currPage)
				processs.get(index).setVisibility(View.GONE);
		}
	}

	// 初始化菜单

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The numeric ids added here are the ones onOptionsItemSelected switches on.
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
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return result;
		case MENU_APP:
			// Opens a store search; when no installed activity can handle the market scheme, the
			// exception is caught and only logged.
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return result;
		case MENU_SEARCH:
			// Shows the search bar and hides the page label, the menu button and the menus bar;
			// the next page animation hides the bar again.
			searchview.setVisibility(View.VISIBLE);
			if(pageText.getVisibility() == View.VISIBLE)pageText.setVisibility(View.GONE);
			if(showmenu.getVisibility() == View.VISIBLE)showmenu.setVisibility(View.GONE);
			if(menus.getVisibility() == View.VISIBLE)menus.setVisibility(View.GONE);
			return result;

		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return result;

		case MENU_SHARE:
			// Shares only after InitAppTask has stored a title, so an empty share sheet is never
			// opened.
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
			return result;
		case MENU_UPLOAD:
			// Falls through to default on purpose, so the result of the upload item comes from the
			// superclass.
			showDialog(UPLOAD_DIALOG);
			// 继续交给父类处理

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Expandable list of categories: groups are the tags and children are the categories of each
	 * tag, both read live from app.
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
			if (null == convertView) {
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
			if (null == convertView) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);
			}

			// The one-child check comes first, so a lone child gets all four corners rounded
			// instead of only the top ones.
			if (app.categoryChild.get(groupPosition).size() == 1)
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			else if (childPosition == 0)
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			else if (isLastChild)
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			else
				convertView.setBackgroundResource(R.drawable.item_no_radius);
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
					childPosition);
			child_text.setText(ac.getTitle());
			// Favorites and History have no downloaded cover and use platform icons; other
			// children show their cover bitmap, which may still be null while covers load.
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon
						.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else
				child_icon.setImageBitmap(ac.getBitmap());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Horizontal strip of the group names; picking one scrolls the category list to that group.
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
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.gallery_item, null);
			}

			TextView grouptext = (TextView) convertView
					.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			// Starting fade_in shows the menus bar through the listener set in initAnimation.
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(v.getId());
			// Sets the sort first, because STATUS_CATEGORY_ICON builds its URL from currUrl and
			// the url type.
			app.setUrlType(LATEST);
			changeAppStatus(DalvonixApp.STATUS_CATEGORY_ICON);
			break;
		case R.id.popular:
			buttonCheck(v.getId());
			app.setUrlType(POPULAR);
			changeAppStatus(DalvonixApp.STATUS_CATEGORY_ICON);
			break;
		case R.id.random:
			buttonCheck(v.getId());
			app.setUrlType(RANDOM);
			changeAppStatus(DalvonixApp.STATUS_CATEGORY_ICON);
			break;
		case R.id.searchbutton:
			changeAppStatus(DalvonixApp.STATUS_SEARCH);
			break;
		case R.id.pageText:
			// Page picker over the pagenum labels.
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num).setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The list index is zero-based: picking the first label opens page 1.
							// The page is redrawn in place, without a swipe animation.
							currPage = which + 1;
							onChangeBegin();
						}
					}).show();
			break;
		case R.id.menubutton:
			viewFlipper.showNext();
			break;

		default:
			break;
		}

	}

	public void initAnimation() {
		right_in = AnimationUtils
				.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Hides the menu button and page label while the bar fades in, and makes the bar visible
		// when the fade ends; fade_out reverses this at its end.
		fade_in.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE){
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE){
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
				if(menus.getVisibility() == View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// Runs when a page slides in from the right: on page 1 with the bar hidden it fades the
		// bar in, a visible bar fades out, and a hidden menu button is restored. Any open search
		// bar is closed.
		right_in.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE &&  currPage == 1){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility() == View.VISIBLE){
					menus.startAnimation(fade_out);
				}else if(showmenu.getVisibility() == View.GONE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				if(searchview.getVisibility() == View.VISIBLE){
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
		// Same as right_in, for moves back to an earlier page, without the branch that restores
		// the menu button.
		in_left.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE && currPage == 1){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility() == View.VISIBLE){
					menus.startAnimation(fade_out);
				}
				if(searchview.getVisibility() == View.VISIBLE){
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

		// Spinner ids listed in slot order, so processs index i belongs to image slot i.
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
		// Flips away from the list, then starts the source that matches the chosen child.
		catelist.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);

				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.STATUS_FAVORITE);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.STATUS_HISTORY);
				} else {
					// Any other category becomes the current URL, sorted by LATEST, with the
					// latest button shown as selected.
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.STATUS_CATEGORY_ICON);
				}
				// Returning false lets the list do its default handling of the click.
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery
				.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						// Scrolls the category list to the group picked in the gallery.
						catelist.setSelectedGroup(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
	}

	/**
	 * Highlights the chosen sort button and clears the other two; any id other than the three
	 * button ids takes the default branch, which shows all three as unselected.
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

	// 定义手势检测器实例
	public GestureDetector mGestureDetector;

	// 实现OnGestureListener接口必须实现的方法！和Touch事件同时使用
	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on down lets the detector go on to report taps and flings for the
		// gesture.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Opens the tapped thumbnail full screen, but only when that slot holds an entry on the
	 * current page.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int index = -1;
		switch (app.getStatus()) {
		case DalvonixApp.STATUS_CATALOG:
		case DalvonixApp.STATUS_SEARCH:
		case DalvonixApp.STATUS_CATEGORY_ICON:
			// Server pages need their list in DalvonixApp.cache; a tap before the list arrives
			// does nothing.
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage)))
				return false;
			ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(app
					.currURL(currPage));
			if (beans == null || beans.size() <= 0)
				return false;
			// DalvonixTools.get4Position maps the touch point to a slot index; an index at or past
			// the page's entry count means an empty slot and is ignored.
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= beans.size())
				return false;
			break;
		case DalvonixApp.STATUS_FAVORITE:
		case DalvonixApp.STATUS_HISTORY:
			List<String> data = app.createCurrPageData(currPage);
			index = DalvonixTools.get4Position(e.getX(), e.getY());
			if (index >= data.size())
				return false;
			break;
		}
		// An index of -1 is left only when the status matches no case, and then no activity is
		// started.
		if (index >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", index);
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
	 * Thresholds in pixels and pixels per second for a page-turning fling.
	 */
	private final static int SWIPE_MIN_DISTANCE = 100;
	private final static int SWIPE_MIN_VELOCITY = 200;
	/**
	 * Set by onFling and read by willLoadMore to choose which neighbour page to preload first.
	 */
	private boolean isNext;

	// 对滑动触摸事件的监听和处理
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		// A fling that moves more than 250 px vertically is ignored, so mostly vertical swipes do
		// not turn pages.
		if (Math.abs(e1.getY() - e2.getY()) <= 250) {

			// A right-to-left drag of more than 100 px at over 200 px/s moves forward; for
			// example, from x 400 to x 250 at 500 px/s turns the page.
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {
				// On the last page only a toast is shown, so currPage never goes past pageCount.
				if (currPage >= pageCount) {
					DalvonixTools.tolMessage(this, getString(R.string.lastpage));
				} else {
					currPage++;
					// The container not on screen takes the new page; visibility is swapped before
					// onChangeBegin so the images are drawn into it, and then both containers
					// animate.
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
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_MIN_VELOCITY) {

				// On the first page only a toast is shown, so currPage never drops below 1.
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
		// Always returns false, so the touch listener does not report the fling as consumed.
		return false;
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	@SuppressWarnings("unchecked")
	private void initMainView() {
		int[] imgs = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };

		ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

		for (int i = 0; i < imgs.length; i++) {
			imageViews.add((ImageView) findViewById(imgs[i]));
		}

		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView) findViewById(imgs2[i]));
		}
		// Keys match the lookups in onShowImage.
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews);
		imageViewMap.put("view2", imageViews2);
		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		// This activity is the listener, so taps and flings reach onSingleTapUp and onFling.
		mGestureDetector = new GestureDetector(this);

		// Both containers feed the same detector, so gestures behave the same whichever one is
		// visible.
		view1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	@Override
	public void finish() {

		// Back presses and other finish calls first ask for confirmation; the dialog's OK and the
		// network-error dialog set isflinish and call finish again, which closes the database
		// helper and ends the activity.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}

	}

	public void initAdView() {
		// Ad configuration is cached for five minutes, 1000 * 60 * 5 = 300000 ms.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		float DENSITY = getResources().getDisplayMetrics().density;
		// Converts a 320 x 52 dp banner to pixels, rounding to nearest; at density 1.5 this gives
		// 480 x 78.
		int WIDTH = (int) (320 * DENSITY + 0.5f);
		int HEIGHT = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				WIDTH, HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Called only the first time each id is shown, after which the platform reuses the dialog, so
	 * each dialog field is assigned once.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// The loading dialog can be cancelled by the user; LoadPageCountTask dismisses it only
			// if it is still showing.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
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
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
			.setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						@Override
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
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
						}
					}).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Fetches the thumbnail list for one server page, caches it under the page URL, and, when that
	 * page is still on screen, draws cached thumbnails and queues downloads for the rest.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// Checked again because the user may have swiped away while the task waited in the
			// queue.
			if (Math.abs(page - currPage) > 1)
				return;
			if (page == currPage)
				handler.sendEmptyMessage(IMAGE_LIST_LOAD_STATUS_BEGIN);
			String purl = app.currURL(page);
			// A second fetch of the same page URL returns at once while the first one is running.
			if (!runThreads.contains(purl)) {
				runThreads.add(purl);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(purl);
				if (result != null && result.size() > 0) {
					DalvonixApp.cache.put(purl, result);
					runThreads.remove(purl);
					// This condition holds only when page equals currPage; a neighbour page is
					// cached but not drawn, and readCacheForServer draws it later from the cache.
					if (Math.abs(page - currPage) < 1) {
						handler.sendEmptyMessage(IMAGE_LIST_LOAD_STATUS_END);
						for (int i = 0; i < result.size(); i++) {
							WallpaperBean bean = result.get(i);
							Bitmap bitmap = DalvonixTools.readImage(
									WallpapersBoxActivity.this,
									bean.thumbnail, false);
							// Each uncached thumbnail gets its own download task, and cached ones
							// are sent to imageHandler for drawing.
							if (bitmap == null) {
								app.tpe.execute(new LoadImageThread(page, i));
							} else {
								Message msg = imageHandler.obtainMessage();
								msg.arg1 = page;
								msg.arg2 = i;
								msg.obj = bitmap;
								msg.what = UPDATE_IMAGE_TO_VIEW;
								msg.sendToTarget();
							}
						}
					}
				} else {
					// On an empty or failed fetch the URL is released so a later attempt can
					// retry, and the spinner is hidden if the page is on screen.
					runThreads.remove(purl);
					if (page == currPage) {
						handler.sendEmptyMessage(IMAGE_LIST_LOAD_STATUS_END);
					}
				}
			}
		}
	}

	/**
	 * Downloads one thumbnail slot of a page, for a server list or a local one, and delivers it if
	 * that page is still on screen.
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
			if (Math.abs(page - currPage) > 1)
				return;
			// Shows the slot's spinner only for the page on screen.
			if (page == currPage) {
				Message msg = handler.obtainMessage();
				msg.what = WILL_IMAGE_PROGRESS_BAR;
				msg.arg1 = position;
				msg.sendToTarget();
			}
			// The URL stays empty when the page has no entry at this slot or the status matches no
			// case, and the check below then ends the task.
			String url = "";
			List<String> urls;
			ArrayList<WallpaperBean> bean;
			switch (app.getStatus()) {
			case DalvonixApp.STATUS_CATALOG:
			case DalvonixApp.STATUS_SEARCH:
			case DalvonixApp.STATUS_CATEGORY_ICON:
				bean = app.getCacheData(page);
				if (bean != null && position < bean.size())
					url = bean.get(position).thumbnail;
				break;
			case DalvonixApp.STATUS_FAVORITE:
			case DalvonixApp.STATUS_HISTORY:
				urls = app.createCurrPageData(page);
				if (position < urls.size())
					url = StringUtil.reDoUrl(urls.get(position),
							"s240");
				break;
			}
			// Skips empty URLs and URLs that another worker is already downloading.
			if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
				runThreads.add(url);
			}else{
				return;
			}
			Bitmap bitmap = DalvonixTools.cacheImage(
					WallpapersBoxActivity.this, url, false, false);
			// The URL is released whether or not the download worked, so a later retry can run.
			runThreads.remove(url);
			if (bitmap != null) {
				// Rechecks currPage after the download: a bitmap for a page the user has left is
				// recycled instead of delivered.
				if (page == currPage) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.obj = bitmap;
					msg.what = UPDATE_IMAGE_TO_VIEW;
					msg.sendToTarget();
				} else {
					bitmap.recycle();
				}
			}
		}
	}

}
