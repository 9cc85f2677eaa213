/*
 * Shows wallpapers four thumbnails to a page, in two page layouts that swap places on each
 * horizontal fling, beside a category list reached through a view flipper. A numeric status kept
 * on the application object picks where pages come from: server lists for statuses 1, 2 and 5, and
 * the local database for 3 and 4. changeAppStatus stores the status and starts LoadPageCountTask,
 * which works out pageCount and then calls onChangeBegin to fill the current page from cache.
 * Missing lists and thumbnails are fetched on the application's thread pool by LoadImageListThread
 * and LoadImageThread, which report back through handler and imageHandler messages. Neighbouring
 * pages are prefetched after a delay, work for pages more than one away from currPage is dropped,
 * and a shared vector of in-flight URLs stops the same URL from being fetched twice at once.
 */
package com.dalvonix.nbawallpapers;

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
import com.dalvonix.nbawallpapers.data.DalvonixCategory;
import com.dalvonix.nbawallpapers.data.WallpaperBean;
import com.dalvonix.nbawallpapers.util.AWLog;
import com.dalvonix.nbawallpapers.util.DalvonixTools;
import com.dalvonix.nbawallpapers.util.HttpUtils;
import com.dalvonix.nbawallpapers.util.StringUtil;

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
 * Serves as click listener for its own buttons and as gesture listener for mGestureDetector, which
 * the touch listeners on both page layouts feed.
 */
public class WallpapersBoxActivity extends Activity implements
		OnClickListener, OnGestureListener {

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Holds two entries, "view1" and "view2", each with four ImageViews in slot order 0 to 3;
	 * onShowImage picks the list of whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * The two page layouts; onFling makes one visible and the other invisible before starting the
	 * slide animations.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;
	/**
	 * One progress bar per thumbnail slot, in slot order, shared by both layouts; message 13 shows
	 * one and onShowImage hides it when a bitmap for the current page arrives.
	 */
	private ArrayList<ProgressBar> processs;
	/**
	 * Whole-page spinner, shown by handler message 6 and hidden by message 7 or by
	 * readCacheForServer.
	 */
	private ProgressBar loading;
	private ViewFlipper viewFlipper;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private LinearLayout menus;
	/**
	 * URLs whose list or image is being fetched right now; worker threads add and remove entries
	 * concurrently, and a run that finds its URL already here returns without fetching.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Sort kinds handed to app.setUrlType; onClick pairs each with buttonCheck so the highlighted
	 * button matches.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	private DalvonixApp app;
	private ImageButton searchbutton;
	private ImageView showmenu;
	/**
	 * Read by changeAppStatus to refuse an empty search for status 2.
	 */
	public static EditText searchtext;
	private RelativeLayout searchview;
	private TextView pageText;
	/**
	 * currPage counts from 1; pageCount is written by LoadPageCountTask on its background thread,
	 * and 0 there means no data.
	 */
	public int currPage;
	public int pageCount;
	/**
	 * One label per page for the page picker, made of the "page" string plus the number; a
	 * pageCount of 3 gives three labels ending in 1, 2 and 3.
	 */
	private String[] pagenum;
	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	public Animation fade_in;
	public Animation fade_out;
	/**
	 * Direction of the last fling; willLoadMore uses it to fetch the neighbour in the direction of
	 * travel first.
	 */
	private boolean isNext;
	/**
	 * Dialogs created in onCreateDialog on first use and kept here so handler message 12 can
	 * dismiss them; each stays null until its dialog is first shown.
	 */
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noHistoryDialog;
	public AlertDialog noFavoriteDialog;
	/**
	 * Category list with one group per tag; MyAdapter fills it once LoadCategorysTask has the
	 * data.
	 */
	private ExpandableListView catelist;
	private MyAdapter myAdapter;

	private MyGalleryAdapter galleryAdapter;
	/**
	 * Horizontal strip of tag names, used only when there are more than two tags; picking one
	 * scrolls catelist to the same group.
	 */
	private Gallery categallery;
	/**
	 * Action of the broadcast InitAppTask sends when the recommended app is not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.nbawallpapers.alert";

	/**
	 * Menu item ids; items show in the order onCreateOptionsMenu adds them, not in id order.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to come before setContentView, and initView and initMainView
		// must run before changeAppStatus because loading a page writes into the views and slot
		// lists they set up.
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
		changeAppStatus(1);
	}

	// status: 1 latest, 2 search, 3 favorites, 4 history, 5 category or sort order
	private void changeAppStatus(int alast) {
		// Every status ends in LoadPageCountTask, through startJob for status 1; callers picking
		// status 5 first set the URL type, and a category click also the URL, which the page count
		// and lists then use.
		if (alast == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status is stored before the switch; an empty search is turned away above, so it
		// keeps the old status.
		if (app.getStatus() != alast)
			app.setStatus(alast);
		switch (app.getStatus()) {
		case 1:
			// Only status 1 goes through startJob, which checks the network and also starts the
			// cache monitor and the category and settings loads.
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
				break;
			}
			// Hides the soft keyboard before the search results load.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// Resource ids of app views are large generated numbers, so 3 lands in buttonCheck's
			// default branch and turns all three sort buttons to the unselected look.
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
		// Uses the URL type and current URL the caller set just before.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		}
	}

	/**
	 * Runs on the main thread for message 13, posted by LoadImageThread when it starts work on a
	 * slot of the current page: it shows the slot's spinner and the placeholder background.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * With no active network, the dialog's button sets isflinish so finish closes the activity
	 * without asking again; otherwise the background jobs start.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First cache check after one minute, then once a minute until onDestroy cancels the
			// timer.
			timer.schedule(task, 1000 * 60, 1000 * 60);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, AsyncTask.execute runs tasks one after another on a shared serial
			// executor, and InitAppTask may sleep for many seconds, so it goes to the thread pool
			// to keep later page-count and category tasks from waiting behind it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Cancelling the timer stops the cache monitor from running after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Runs on the timer's own thread. Once the app's private file list reaches 60 entries, it
	 * deletes every file whose name does not start with "cate_", provided the status is 1 to 5;
	 * with 75 files of which 10 start with "cate_", 65 are deleted and the next run finds 10 and
	 * does nothing.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String path : files) {
						if (!path.startsWith("cate_")) {
							switch (app.getStatus()) {
							case 1:
								deleteFile(path);
								break;
							case 2:
								deleteFile(path);
								break;
							case 3:
								deleteFile(path);
								break;
							case 4:
								deleteFile(path);
								break;
							case 5:
								deleteFile(path);
								break;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Created with the activity; startJob schedules the cache monitor on it.
	 */
	Timer timer = new Timer();

	/**
	 * Posts message 15 twice, for page + 1 and page - 1. After a forward fling the next page is
	 * asked for at 2 s and the previous at 3 s; after a backward fling the delays swap. Message 15
	 * drops pages outside 1..pageCount, pages more than one from currPage by then, and pages whose
	 * list is already cached, so from page 1 the request for page 0 is dropped.
	 */
	private void willLoadMore(int page) {
		int first_time = 2000;
		int secend_time = 3000;
		if (isNext) {
			first_time = 2000;
			secend_time = 3000;
		} else {
			first_time = 3000;
			secend_time = 2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = page + 1;
		handler.sendMessageDelayed(msg, first_time);
		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = page - 1;
		handler.sendMessageDelayed(msg1, secend_time);

	}

	/**
	 * Called on the main thread whenever currPage changes or a new page count arrives: it fills
	 * the slots for the status's source, updates the label, for example to "3/7", and schedules
	 * the neighbours.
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

	private void readCacheForLocal(int page) {
		// createCurrPageData gives the local entries of that page; slots past the end of the list
		// are cleared.
		List<String> list = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < list.size()) {
				String thumb_img = list.get(i);
				// Each entry is turned into its thumbnail URL with the "s240" argument before the
				// cache lookup, matching the URL LoadImageThread downloads into the cache.
				Bitmap d = DalvonixTools.readImage(WallpapersBoxActivity.this,
						StringUtil.reDoUrl(thumb_img, "s240"),
						false);
				// The local path always sets the placeholder background; when no cached bitmap
				// exists, message 2 asks imageHandler to download that slot 500 ms later.
				onShowImage(page, i, true, d);
				if (d == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = page;
					msg.arg2 = i;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else
				onShowImage(page, i, false, null);
		}

	}

	/**
	 * Fills the slots from the list cached for this page. With no list, all four slots are cleared
	 * and message 16 fetches the list after 500 ms.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> data = app.getCacheData(page);
		if (data == null) {
			for (int i = 0; i < 4; i++)
				onShowImage(page, i, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < data.size()) {
					WallpaperBean bean = data.get(i);
					Bitmap d = DalvonixTools.readImage(
							WallpapersBoxActivity.this, bean.thumbnail, false);
					// A cached thumbnail is shown without background; a missing one gets the
					// placeholder now and a download through message 2.
					if (d == null)
						onShowImage(page, i, true, null);
					else
						onShowImage(page, i, false, d);
					if (d == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = page;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else
					onShowImage(page, i, false, null);
			}
		}
	}

	/**
	 * Single place where slot contents change. Results for a page other than currPage are thrown
	 * away and their bitmap recycled, since the user can flip pages while loads run. d chooses the
	 * placeholder background, and the slot spinner is hidden only when a real bitmap arrives;
	 * position must be 0 to 3.
	 */
	private void onShowImage(int page, int position, boolean d, Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null)
				bitmap.recycle();
			return;
		}
		ArrayList<ImageView> views = null;
		if (view1.getVisibility() == View.VISIBLE)
			views = imageViewMap.get("view1");
		else
			views = imageViewMap.get("view2");
		if (views != null) {
			ImageView imageview = views.get(position);
			imageview.setImageBitmap(bitmap);
			if (d)
				imageview.setBackgroundResource(R.drawable.imageback);
			else
				imageview.setBackgroundDrawable(null);
		}
		if (bitmap != null) {
			if (page == currPage)
				processs.get(position).setVisibility(View.GONE);
		}
	}

	/**
	 * Created on the main thread, so messages posted from tasks and pool threads run here on the
	 * UI thread. 6 and 7 show and hide the page spinner; 11 handles an empty result; 12 closes
	 * that dialog; 13 shows a slot spinner; 15 and 16 queue list downloads.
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
			case 11:// no data
				for (int i = 0; i < 4; i++)
					onShowImage(currPage = 1, i, false, null);
				pageCount = 1;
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
				// Message 12 closes the no-data dialog after two seconds.
				Message msg12 = handler.obtainMessage();
				msg12.what = 12;
				handler.sendMessageDelayed(msg12, 2 * 1000);
				break;
			case 12:
				switch (app.getStatus()) {
				case 1:
					// The dialog fields are checked because each is assigned only once its dialog
					// has been shown; after dismissal the flipper moves on, or for a search the
					// text box gets focus.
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
			case 13:
				showImageProcess(msg.arg1);
				break;
			case 15:
				int page = msg.arg1;
				// Prefetch only within range, at most one page from the page shown when the
				// delayed message arrives, and only when no list is cached yet.
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= 1) {
						if (app.getCacheData(page) == null)
							app.tpe.execute(new LoadImageListThread(page));
					}
				}
				break;
			case 16:// from server before
				int pcount = msg.arg1;
				// Unlike 15, message 16 does not check the cache, because readCacheForServer sends
				// it only after finding no list.
				if (pcount > 0 && pcount <= pageCount) {
					if (Math.abs(pcount - currPage) <= 1) {
						AWLog.i("Load list:" + pcount);
						app.tpe.execute(new LoadImageListThread(pcount));
					}
				}
				break;
			}
		}
	};

	/**
	 * Message 5 hands a finished bitmap to onShowImage, with the placeholder kept only when the
	 * bitmap is null; message 2 queues a thumbnail download when the page is still in range and
	 * within one of currPage.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				Bitmap d = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, d != null ? false : true, d);
				break;
			case 2:
				int page = msg.arg1;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= 1) {
						app.tpe
								.execute(new LoadImageThread(msg.arg1, msg.arg2));
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Works out pageCount for the current status and then fills the first page; the progress
	 * dialog is shown only for server statuses.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			switch (app.getStatus()) {
			case 4:
			case 3:
				break;
			default:
				showDialog(ALERT_LOAD_DATA);
			}
		};

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// Page counts are cached per URL of page 0 in the shared pageCache; only positive
				// counts are stored, so a failed load is tried again next time.
				String curl = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(curl)) {
					pageCount = DalvonixApp.pageCache.get(curl);
				} else {
					pageCount = DataCenter.LoadPageCount(curl);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(curl, pageCount);
				}
				break;
			case 3:
			case 4:
				// Favorites and history are read from the database and stored on the app, where
				// createCurrPageData slices them into pages.
				ArrayList<String> data = app.getDb().showPhoto(app.getStatus(),
						null);
				if (data != null && data.size() > 0) {
					app.setLocalPhotos(data);
					// Rounds up to whole pages of four: 9 photos give 8 / 4 + 1 = 3 pages, 4 give
					// 1 and 1 gives 1.
					pageCount = (data.size() - 1) / 4
							+ 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++)
					pagenum[i] = page + " " + (i + 1);
				// publishProgress moves onChangeBegin to the UI thread; a count of 0 goes to
				// handler message 11 instead.
				publishProgress(CHANGE_VIEW);
			} else
				handler.sendEmptyMessage(11);
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		};

		@Override
		protected void onPostExecute(Boolean result) {
			switch (app.getStatus()) {
			case 4:
			case 3:
				break;
			default:
				if (loadDataDialog != null)
					if (loadDataDialog.isShowing())
						loadDataDialog.dismiss();
			}
		}
	}

	/**
	 * Loads remote settings: recommended-app details and share texts, saved on the app, then
	 * possibly an install prompt broadcast after a delay. The first request's reply is not used.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://status.example/status.php");
			String content = HttpUtils.requestXML("http://settings.example/setting");
			int ret = NET_ERROR;
			String lan = Locale.getDefault().getLanguage();
			try {
				// Null or empty content leaves ret at NET_ERROR. Any missing key throws
				// JSONException, which also gives NET_ERROR. The "cn" texts are used only when the
				// default language code equals "zh"; every other language gets "en".
				if (content != null && content.length() > 0) {
					JSONObject obj = new JSONObject(content);
					app.setRecommend_app(obj.getString("recommend_app"));
					app.setRecommend_app_version(obj
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(obj
							.getString("recommend_app_icon"));
					JSONObject title = obj.getJSONObject("recommend_app_title");
					JSONObject des = obj
							.getJSONObject("recommend_app_description");
					if (lan.equals("zh")) {
						app.setRecommend_app_title(title.getString("cn"));
						app.setRecommend_app_description(des.getString("cn"));
					} else {
						app.setRecommend_app_title(title.getString("en"));
						app.setRecommend_app_description(des.getString("en"));
					}

					app.setShare_app(obj.getString("share_app"));
					JSONObject share_app_des = obj
							.getJSONObject("share_app_description");
					JSONObject share_app_title = obj
							.getJSONObject("share_app_title");
					if (lan.equals("zh")) {
						app.setShare_app_description(share_app_des
								.getString("cn"));
						app.setShare_app_title(share_app_title.getString("cn"));
					} else {
						app.setShare_app_description(share_app_des
								.getString("en"));
						app.setShare_app_title(share_app_title.getString("en"));
					}

					JSONObject share_pic_title = obj
							.getJSONObject("share_picture_title");
					JSONObject share_pic_des = obj
							.getJSONObject("share_picture_description");
					if (lan.equals("zh")) {
						app.setShare_picture_description(share_pic_des
								.getString("cn"));
						app.setShare_picture_title(share_pic_title
								.getString("cn"));

					} else {
						app.setShare_picture_description(share_pic_des
								.getString("en"));
						app.setShare_picture_title(share_pic_title
								.getString("en"));

					}

					// The alert time is in seconds: 30 makes the task sleep 30000 ms. A value of 0
					// ends the task with no prompt; an interrupted sleep is logged and the task
					// carries on.
					long time = obj.getLong("recomment_alert_time");
					if (time == 0)
						return NO_ALERT;
					// The recommended app's icon is cached first; if that fails, the result is
					// NET_ERROR and nothing is broadcast.
					Bitmap b = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this,
							app.getRecommend_app_icon(), false, true);
					if (b == null)
						return NET_ERROR;
					try {
						Thread.sleep(time * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// getPackageInfo throws NameNotFoundException when the package is not
					// installed, which turns into NEED_INSTALL; when it is installed, ret becomes
					// 6, which matches no case in onPostExecute, so nothing happens.
					getPackageManager().getPackageInfo(
							app.getRecommend_app(), 0);
					ret = 6;
				}
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				ret = NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				ret = NET_ERROR;
			}
			return ret;
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				return;
			case NEED_UPDATE:
			case NEED_INSTALL:
				// Sends the recommended app's package, version, icon, title and description as
				// extras for a receiver of ALERT_MESSAGE_ACTION.
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				return;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				return;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				return;
			}
		};
	}

	/**
	 * Loads the category tree from the server, shows it, and then fills in cover images one by
	 * one.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			String category_url = getString(R.string.category_url);
			HashMap datas = DataCenter
					.getCategoryList(category_url);
			if (datas == null || datas.size() <= 0)
				return true;
			HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
					.get("data");
			// categoryChild is built in the same order as categoryTag, so group index i means the
			// same tag in both lists; both adapters and the gallery listener depend on this.
			app.categoryTag = (ArrayList<String>) datas.get("tags");
			app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
			for (String tag : app.categoryTag)
				app.categoryChild.add(data.get(tag));
			publishProgress(SHOW_CATEGORY);
			for (int i = 0; i < app.categoryChild.size(); i++) {
				ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
				for (int j = 0; j < acs.size(); j++) {
					DalvonixCategory ac = acs.get(j);
					// Favorites and History use built-in icons, so their covers are not
					// downloaded.
					if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle()))
						continue;
					String url = ac.getCover();
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url, true, true);
					if (bitmap != null) {
						ac.setBitmap(bitmap);
						// Each downloaded cover refreshes the list at once, so icons appear as
						// they arrive.
						publishProgress(SHOW_CATEGORY_IMAGE);
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			case SHOW_CATEGORY:
				// Adapters are made here, on the UI thread, only after both category lists have
				// been filled.
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				// Every group starts expanded.
				for (int i = 0; i < app.categoryTag.size(); i++)
					catelist.expandGroup(i);
				break;
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(
				android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		// Opening search hides the page label, the menu button and the sort strip so the search
		// bar has the space.
		case MENU_SEARCH:
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE)
				pageText.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE) {
				showmenu.setVisibility(View.GONE);
			}
			if (menus.getVisibility() == View.VISIBLE) {
				menus.setVisibility(View.GONE);
			}
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// The upload dialog asks for agreement before UploadActivity opens.
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_PREFERENCES:
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it1 = new Intent(Intent.ACTION_VIEW, uri);
			// Devices with no app for the store URI only log the failure.
			try {
				startActivity(it1);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_SHARE:
			// Sharing works only after InitAppTask has stored a share title that
			// StringUtil.isNotNull accepts.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, app
						.getShare_app_title());
				sendIntent.putExtra(Intent.EXTRA_TEXT, app
						.getShare_app_description());
				sendIntent.setType("text/plain");
				startActivity(sendIntent);
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Loads the page-slide and fade animations and attaches the listeners that keep the sort
	 * strip, menu button and page label in step: while the strip is visible the other two are
	 * hidden, and the reverse.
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
				// Fading the strip in hides the menu button and page label at the start and makes
				// the strip visible at the end.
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
				// Fading out hides the strip at the end and brings back the menu button and page
				// label.
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}
		});
		right_in.setAnimationListener(new AnimationListener() {

			// When a new page slides in, a visible strip fades out; if neither strip nor menu
			// button is showing, the button and page label come back straight away. An open search
			// bar closes in both slide directions.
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
				if (searchview.getVisibility() == View.VISIBLE)
					searchview.setVisibility(View.GONE);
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
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
				if (searchview.getVisibility() == View.VISIBLE)
					searchview.setVisibility(View.GONE);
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

		// Spinners are listed in slot order 0 to 3, matching the ImageView order in initMainView.
		int[] processid = new int[] { R.id.process0, R.id.process1,
				R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++)
			processs.add((ProgressBar) findViewById(processid[i]));

		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// A category pick flips back to the page view and then loads the chosen source.
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				// Favorites and History, matched by title, read the local database; any other
				// category sets its source URL and the latest sort before loading status 5.
				if ("Favorites".equals(ac.getTitle()))
					changeAppStatus(3);
				else if ("History".equals(ac.getTitle()))
					changeAppStatus(4);
				else {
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
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// The gallery and the list are both indexed by categoryTag, so the selected
				// gallery position scrolls to the group with that tag.
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {

			}
		});

	}

	/**
	 * Groups are the tags and children the categories under the tag at the same index; ids are
	 * plain positions and are declared unstable.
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
			if (convertView == null)
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorygroup, null);
			TextView grouptext = (TextView) convertView
					.findViewById(R.id.grouptext);
			String section = app.categoryTag.get(groupPosition);
			grouptext.setText(section);
			return convertView;
		}

		@Override
		public View getChildView(final int groupPosition,
				final int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			if (convertView == null)
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);
			// The background follows the child's place in its group: a lone child is rounded all
			// round, the first is rounded on top, the last at the bottom, and any other is square.
			// With three children, 0 gets the top shape, 1 none and 2 the bottom.
			if (app.categoryChild.get(groupPosition).size() == 1)
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			else {
				if (childPosition == 0)
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				else if (isLastChild)
					convertView
							.setBackgroundResource(R.drawable.item_down_radius);
				else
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
			if ("Favorites".equals(ac.getTitle()))
				child_icon.setImageResource(android.R.drawable.star_big_off);
			else if ("History".equals(ac.getTitle()))
				child_icon
						.setImageResource(android.R.drawable.ic_menu_recent_history);
			else
				child_icon.setImageBitmap(ac.getBitmap());
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * One text item per tag, in the same order as the list's groups.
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
			if (convertView == null)
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.gallery_item, null);
			TextView grouptext = (TextView) convertView
					.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}

	}

	/**
	 * Sort buttons keep the current URL and change only the sort type, so they re-sort whatever
	 * source is loaded. The tags and menu buttons just flip to the other view.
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book).setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The picker's which is 0-based, so item 0 is page 1; the
									// layout is not swapped and no slide animation plays.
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
	 * Built in initMainView and fed by the touch listeners of both page layouts.
	 */
	public GestureDetector mGestureDetector;

	/**
	 * Returning true for the down event makes the touch listener claim the gesture, so the view
	 * keeps getting the move and up events the detector needs for flings and taps.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Turns a tap into a slot index and opens PhotoActivity on it, only when that slot holds an
	 * item. Server statuses need a cached list for the current page, local ones a local page
	 * entry; for any other status position stays -1 and nothing opens.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			String curl = app.currURL(currPage);
			if (DalvonixApp.cache.containsKey(curl)) {
				ArrayList<WallpaperBean> list = DalvonixApp.cache.get(curl);
				if (list != null && list.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= list.size())
						return false;
				} else
					return false;
			} else
				return false;
			break;
		case 3:
		case 4:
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
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	/**
	 * A swipe counts only when it travels under 250 px vertically and over 100 px horizontally, at
	 * over 200 px/s. Starting at x 400 and ending at 250 at -800 px/s goes to the next page.
	 * Visibility is swapped before onChangeBegin so the slots are filled in the layout about to
	 * slide in.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250)
			return false;
		if (e1.getX() - e2.getX() > 100
				&& Math.abs(velocityX) > 200) {
			if (currPage >= pageCount)
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			else {
				currPage++;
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
		} else if (e2.getX() - e1.getX() > 100
				&& Math.abs(velocityX) > 200) {
			// At page 1 a backward swipe only shows a toast.
			if (currPage <= 1)
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
			else {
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

	/**
	 * Highlights the given sort button and greys the other two; any other value greys all three.
	 */
	void buttonCheck(int r) {
		switch (r) {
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

	public void tolMessage(String m) {
		Toast.makeText(WallpapersBoxActivity.this, m, Toast.LENGTH_SHORT)
				.show();
	}

	/**
	 * Finds both layouts' four slot views in slot order and sends touches on each layout to the
	 * gesture detector; long-clickable is set on both.
	 */
	private void initMainView() {
		int[] imgs1 = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2,
				R.id.img1_3 };
		ArrayList<ImageView> ivs1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++)
			ivs1.add((ImageView) findViewById(imgs1[i]));

		int[] imgs2 = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2,
				R.id.img2_3 };
		ArrayList<ImageView> ivs2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++)
			ivs2.add((ImageView) findViewById(imgs2[i]));
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", ivs1);
		imageViewMap.put("view2", ivs2);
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
	};

	/**
	 * Fetches the wallpaper list of one page on the application's thread pool. The list is cached
	 * under its URL whatever page is shown by then, but thumbnails are shown only while the page
	 * is still current; a neighbour's thumbnails wait until readCacheForServer runs for it.
	 */
	class LoadImageListThread implements Runnable {

		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// The page may have changed since the task was queued, so work for pages more than one
			// away is skipped.
			if (Math.abs(page - currPage) > 1)
				return;
			if (page == currPage) {
				handler.sendEmptyMessage(6);
			}
			String url = app.currURL(page);
			if (runThreads.contains(url))
				return;
			else
				runThreads.add(url);
			ArrayList<WallpaperBean> image_list = DataCenter.GetImageList(url);
			if (image_list != null && image_list.size() > 0) {
				DalvonixApp.cache.put(url, image_list);
				// The URL is removed from runThreads on both the success and the failure path, so
				// a later visit can fetch again.
				runThreads.remove(url);
				// A difference below 1 means the page is the one shown now.
				if (Math.abs(page - currPage) < 1) {
					handler.sendEmptyMessage(7);
					for (int i = 0; i < image_list.size(); i++) {
						WallpaperBean bean = image_list.get(i);
						// Thumbnails already cached are posted straight away as message 5; the
						// rest get their own download task.
						Bitmap bitmap = DalvonixTools.readImage(
								WallpapersBoxActivity.this, bean.thumbnail,
								false);
						if (bitmap == null)
							app.tpe
									.execute(new LoadImageThread(page,
											i));
						else {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = i;
							msg.obj = bitmap;
							msg.what = 5;
							msg.sendToTarget();
						}
					}
				}
			} else {
				// Nothing is cached on failure, so the next visit's message 16 tries the list
				// again.
				runThreads.remove(url);
				if (page == currPage) {
					handler.sendEmptyMessage(7);
				}
			}
		}
	}

	/**
	 * Downloads one thumbnail for a page slot on the thread pool and sends it to imageHandler if
	 * that page is still shown.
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
			if (page == currPage) {
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = position;
				msg.sendToTarget();
			}
			// The URL comes from the cached server list or the local page entry; an empty result,
			// such as a slot past the list's end, stops the task.
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<WallpaperBean> data = app.getCacheData(page);
				if (data != null && position < data.size())
					url = data.get(position).thumbnail;
				break;
			case 3:
			case 4:
				List<String> list = app.createCurrPageData(page);
				if (position < list.size())
					url = StringUtil.reDoUrl(list.get(position),
							"s240");
				break;
			}
			if (StringUtil.isNull(url) || runThreads.contains(url))
				return;
			else
				runThreads.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(
					WallpapersBoxActivity.this, url, false, false);
			// The bitmap is recycled here when the page has changed during the download;
			// onShowImage drops it as well if the page changes before the message is handled.
			runThreads.remove(url);
			if (bitmap != null) {
				if (page == currPage) {
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.obj = bitmap;
					msg.what = 5;
					msg.sendToTarget();
				} else
					bitmap.recycle();
			}
		}
	}

	@Override
	public void finish() {
		// The first finish call asks for confirmation; the dialog's OK sets isflinish and calls
		// finish again, which closes the database helper before the activity really finishes.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else
			showDialog(FLINISH_APP);
	}

	private boolean isflinish = false;

	public void initAdView() {
		// The ad layout is 320 by 52 dp, converted to pixels and rounded: at density 1.5 that is
		// 480 by 78. It sits at the bottom centre of the root layout, and the ad config is
		// refreshed after five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float d = getResources().getDisplayMetrics().density;
		int height = (int) (52 * d + 0.5f);
		int width = (int) (320 * d + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	// alert dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this once per id and reuses the dialog it returns, so the fields set
		// here keep the first instance for later dismissal.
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
			nodataDialog = (new AlertDialog.Builder(this))
					.setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Setting isflinish first makes the nested finish call close
									// the activity instead of showing this dialog again.
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = (new AlertDialog.Builder(this))
					.setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = (new AlertDialog.Builder(this))
					.setMessage(R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = (new AlertDialog.Builder(this))
					.setMessage(R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.upload_title).setMessage(
					R.string.upload_licensed).setPositiveButton(
					R.string.alert_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Agreeing opens UploadActivity; cancel only closes the dialog.
							Intent it = new Intent(WallpapersBoxActivity.this,
									UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
						}
					}).create();
			break;
		}
		return dialog;
	}
}
