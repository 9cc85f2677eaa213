/*
 * Shows wallpaper thumbnails four to a page, and the user swipes between pages. A page comes
 * either from a server list (latest, popular or random, a search, or a category) or from local
 * favorites or history, chosen by the status number kept in `app`. `changeAppStatus` sets the
 * status and starts `LoadPageCountTask`, which computes `pageCount` and then calls `onChangeBegin`
 * to draw `currPage`. On a cache miss, messages to `handler` and `imageHandler` queue
 * `LoadImageListThread` and `LoadImageThread` on `app.tpe`, and these post their results back for
 * `onShowImage` to apply on the UI thread. `currPage`, `pageCount`, the status and `runThreads`
 * are shared between the UI thread and the workers, and results for a page that is no longer
 * current are dropped.
 */
package com.dalvonix.michaeljacksonwallpapers;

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
import com.dalvonix.michaeljacksonwallpapers.data.DalvonixCategory;
import com.dalvonix.michaeljacksonwallpapers.data.WallpaperBean;
import com.dalvonix.michaeljacksonwallpapers.util.AWLog;
import com.dalvonix.michaeljacksonwallpapers.util.DalvonixTools;
import com.dalvonix.michaeljacksonwallpapers.util.HttpUtils;
import com.dalvonix.michaeljacksonwallpapers.util.StringUtil;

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
 * Acts as the click listener for the menu and list buttons, and as the gesture listener behind
 * `mGestureDetector`, which both page views feed their touches to.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {

	/**
	 * Shared application object holding the status, URL type and current URL, the list and
	 * page-count caches, the category lists, the worker pool `tpe` and the database.
	 */
	private DalvonixApp app;
	/**
	 * Action of the broadcast that `InitAppTask.onPostExecute` sends with the recommended app's
	 * package, version, icon, title and description as extras.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.michaeljacksonwallpapers.alert";
	/**
	 * Item ids given to `menu.add` in `onCreateOptionsMenu` and matched again in
	 * `onOptionsItemSelected`.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;

	/**
	 * Dialog ids passed to `showDialog` and built in `onCreateDialog`; the last four no-data ids
	 * are picked by status in `handler` case 11.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * `currPage` is 1-based and `pageCount` is the page total. `pageCount` is written by
	 * `LoadPageCountTask` on a worker thread, and both are read by the runnables on `app.tpe`.
	 */
	public int currPage;
	public int pageCount;

	/**
	 * Direction of the last swipe (true for forward), used by `willLoadMore` to prefetch the
	 * neighbour in that direction first.
	 */
	private boolean isNext;
	/**
	 * The two page layouts that `onFling` alternates; `onShowImage` draws into whichever one is
	 * visible.
	 */
	public RelativeLayout view1, view2;

	public Animation right_in, left_out, in_left, out_right, fade_in, fade_out;

	private ViewFlipper viewFlipper;
	private RelativeLayout searchview;
	private LinearLayout menus;
	private TextView pageText;
	private ImageView showmenu;
	private ProgressBar loading;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	/**
	 * Values stored with `app.setUrlType` when the popular, latest or random list is chosen.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	private TextView popularbutton, latestbutton, randombutton;
	private ImageButton searchbutton;
	public static EditText searchtext;
	/**
	 * Keys currently being fetched, either list URLs or thumbnail URLs. Each loader adds its key
	 * before fetching and removes it afterwards, so a repeated request for the same key while one
	 * is in flight is skipped.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * One progress bar per thumbnail slot, indexed by slot position 0 to 3; both page layouts
	 * share them.
	 */
	private ArrayList<ProgressBar> processs;
	/**
	 * How far from `currPage` a page may be and still be loaded. With 1 and `currPage` 5, requests
	 * for pages 4, 5 and 6 go ahead, while a request for page 7 is dropped.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Kept so that `handler` case 12 and `LoadPageCountTask.onPostExecute` can dismiss the dialogs
	 * that `onCreateDialog` built.
	 */
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;

	/**
	 * Labels for the page picker opened from `pageText`, rebuilt by `LoadPageCountTask` each time
	 * a positive page count is found; entry i is the page string plus i + 1.
	 */
	private String[] pagenum;
	
	/**
	 * Maps "view1" and "view2" to the four `ImageView` slots of that layout, in slot order 0 to 3.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DalvonixApp) getApplication();

		final Window window = getWindow();
		// Must come before `setContentView`, because the platform rejects window features
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);

		initView();

		initAdView();

		initAnimation();

		initMainView();

		// Runs last because the loading path touches every view and animation bound by the calls
		// above.
		changeAppStatus(1);

	}

	// App status: 1 latest (start), 2 search, 3 favorites, 4 history,
	// 5 list chosen by the latest/popular/random buttons or a category
	private void changeAppStatus(int status) {
		// An empty search is rejected before the status changes, so the previous status and list
		// stay in place.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		// The switch reads the status back from `app`, so the branch follows whatever status is
		// stored after the update above.
		switch (app.getStatus()) {
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			// Only status 1 resets the base URL. Status 5 keeps the URL that the category click or
			// the earlier list last set.
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before the search results load.
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				// An argument that matches no button id reaches `buttonCheck`'s default branch,
				// which shows all three list buttons unselected.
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
			// The caller has already set the URL type, and for a category the URL, before
			// requesting status 5.
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		default:
			break;
		}

	}

	/**
	 * Called through `handler` case 13 when a thumbnail download starts for the current page. It
	 * shows the slot spinner and clears the slot to the placeholder background by passing a null
	 * bitmap.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	private void startJob() {
		// With no active network, the dialog's button sets `isflinish` so that `finish` closes at
		// once instead of asking for confirmation.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null == connec.getActiveNetworkInfo()) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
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
			// The first sweep runs after 60000 ms (one minute), then again every minute, on the
			// `timer` thread.
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From Honeycomb on, plain `execute` runs AsyncTasks one after another. This task
				// sleeps for the server-given alert time, so it goes to the thread pool to avoid
				// holding up later tasks such as `LoadPageCountTask`.
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Single timer for the cache sweeps, cancelled in `onDestroy`.
	 */
	Timer timer = new Timer();

	/**
	 * Runs on the timer thread and caps the app's private files. Once 60 or more exist, it deletes
	 * every file whose name does not start with "cate_", for any status from 1 to 5. For example,
	 * 59 files leave everything in place, while 60 files remove all of those not prefixed "cate_".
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
							case 2:
							case 5:
								deleteFile(path);
								break;

							case 3:
							case 4:
								deleteFile(path);
								break;
							default:
								break;
							}
						}
					}
				}

			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		// Cancelling stops further sweeps from running after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Created on the UI thread, so every case runs there even when a worker sends the message.
	 * Case 15 prefetches a neighbour list only if it is not cached, and case 16 fetches the list
	 * unconditionally. Cases 6 and 7 show and hide the page spinner, cases 11 and 12 handle an
	 * empty result, and case 13 shows a slot spinner.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 15:
				int page = msg.arg1;
				// Drops pages outside 1..`pageCount` or more than one page from `currPage`. With
				// `pageCount` 3 and `currPage` 3, page 4 is dropped and page 2 goes ahead.
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
					break;
				}
				if (app.getCacheData(page) == null) {
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;
			case 16:
				// Sent by `readCacheForServer` after it finds no cached list, so the cache is not
				// checked again here.
				page = msg.arg1;
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
					break;
				}
				AWLog.i("Load list:" + page);
				app.tpe.execute(new LoadImageListThread(page));
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			case 11:
				// Sent when the page count came back 0 or less. It resets to page 1 of 1 and
				// clears all four slots. Because `currPage` is set before `onShowImage` compares
				// against it, the clear is not skipped.
				for (int i = 0; i < 4; i++) {
					pageCount = 1;
					onShowImage(currPage = 1, i, false, null);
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
				// Removes the no-data dialog two seconds after it is shown.
				Message msg2 = handler.obtainMessage(12);
				handler.sendMessageDelayed(msg2, 2000);
				break;
			case 12:
				// Dismisses the dialog opened in case 11. For search the focus returns to the
				// search box; the other statuses flip the `ViewFlipper` as the tags and menu
				// buttons do.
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
			case 13:
				final int position = msg.arg1;
				showImageProcess(position);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Draws `currPage` from the server cache (statuses 1, 2, 5) or the local photo list (3, 4),
	 * sets the label to "currPage/pageCount" (for example "2/5"), and schedules neighbour
	 * prefetches. Called after the page count loads, after each swipe and after a choice in the
	 * page picker.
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

		String show_currPage = currPage + "/" + pageCount;
		pageText.setText(show_currPage);
		willLoadMore(currPage);
	}

	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> data = app.getCacheData(page);
		if (data == null) {
			// On a miss the four slots are cleared, and the list fetch is asked for 500 ms later
			// through `handler` case 16.
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message msg = handler.obtainMessage(16);
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < data.size()) {
					WallpaperBean wp = data.get(i);
					// Tries the locally stored thumbnail first. A missing one leaves the
					// placeholder background and is downloaded through `imageHandler` case 2 after
					// 500 ms.
					Bitmap im = DalvonixTools.readImage(this, wp.thumbnail,
							false);
					onShowImage(page, i, im == null, im);
					if (im == null) {
						Message msg = imageHandler.obtainMessage(2);
						msg.arg1 = page;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					// Slots past the end of a short list are cleared without a background; a page
					// of 3 entries leaves slot 3 empty.
					onShowImage(page, i, false, null);
				}

			}
		}
	}

	/**
	 * Local pages come from `app.createCurrPageData`, and each entry's URL is rewritten with
	 * "s240" by `StringUtil.reDoUrl` before reading. Filled slots always keep the placeholder
	 * background.
	 */
	private void readCacheForLocal(int page) {
		List<String> currpage_data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < currpage_data.size()) {
				String pic = currpage_data.get(i);
				pic = StringUtil.reDoUrl(pic, "s240");
				Bitmap im = DalvonixTools.readImage(this, pic,
						false);
				onShowImage(page, i, true, im);
				if (im == null) {
					Message msg = imageHandler.obtainMessage(2);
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
	 * Applies a thumbnail to slot `position` of the visible page layout. A null bitmap clears the
	 * slot, and `discolor` chooses the placeholder background. Must run on the UI thread.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap b) {
		// A result for a page the user has left is recycled and not shown, so a caller must not
		// keep using a bitmap after passing it for another page.
		if (page != currPage) {
			// Recycle
			if(b!=null){
				b.recycle();
			}
			return;
		}
		ArrayList<ImageView> temp = null;
		if (view1.getVisibility() == View.VISIBLE) {
			temp = imageViewMap.get("view1");
		} else {
			temp = imageViewMap.get("view2");
		}
		if (temp != null) {
			ImageView image = temp.get(position);
			image.setImageBitmap(b);
			if (discolor) {
				image.setBackgroundResource(R.drawable.imageback);
			} else {
				image.setBackgroundDrawable(null);
			}
		}
		// The slot spinner hides only when an actual image arrives; clearing a slot leaves it as
		// it was.
		if (b != null && page== currPage) {
			processs.get(position).setVisibility(View.GONE);
		}
	}

	/**
	 * Downloads the setting JSON, stores the recommendation and share texts in `app`, then waits
	 * `recomment_alert_time` seconds. If the recommended package is not installed, it broadcasts
	 * the recommendation. A null or empty response, or any missing JSON key, ends with
	 * `NET_ERROR`.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The response of this request is not used.
			HttpUtils.requestXML("http://stats.example/status.php");
			String network = HttpUtils
					.requestXML("http://wallpapers.example/setting");
			String language = Locale.getDefault().getLanguage();
			try {
				if (network != null && network.length() > 0) {
					JSONObject json = new JSONObject(network);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));
					JSONObject recommend_app_title_array = json
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_description_array = json
							.getJSONObject("recommend_app_description");
					// Only the language code "zh" selects the "cn" texts; every other locale gets
					// "en".
					if (language.equals("zh")) {
						app.setRecommend_app_title(recommend_app_title_array
								.getString("cn"));
						app.setRecommend_app_description(recommend_app_description_array
								.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_title_array
								.getString("en"));
						app.setRecommend_app_description(recommend_app_description_array
								.getString("en"));
					}
					app.setShare_app(json.getString("share_app"));
					JSONObject share_app_description_array = json
							.getJSONObject("share_app_description");
					JSONObject share_app_title_array = json
							.getJSONObject("share_app_title");
					if (language.equals("zh")) {
						app.setShare_app_description(share_app_description_array
								.getString("cn"));
						app.setShare_app_title(share_app_title_array
								.getString("cn"));
					} else {
						app.setShare_app_description(share_app_description_array
								.getString("en"));
						app.setShare_app_title(share_app_title_array
								.getString("en"));
					}
					JSONObject share_picture_title_array = json
							.getJSONObject("share_picture_title");
					JSONObject share_picture_description_array = json
							.getJSONObject("share_picture_description");
					if (language.equals("zh")) {
						app.setShare_picture_description(share_picture_description_array
								.getString("cn"));
						app.setShare_picture_title(share_picture_title_array
								.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_description_array
								.getString("en"));
						app.setShare_picture_title(share_picture_title_array
								.getString("en"));
					}
					long alert_time = json.getLong("recomment_alert_time");
					// An alert time of 0 ends the task with no alert and no icon download.
					if (alert_time == 0) {
						return NO_ALERT;
					}
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this,
							app.getRecommend_app_icon(), false, true);
					// Without the recommended app's icon, nothing is shown.
					if (bitmap == null)
						return NET_ERROR;
					try {
						// The wait is in seconds turned into milliseconds, computed as a long; an
						// alert time of 30 waits 30000 ms on this worker thread.
						Thread.sleep(1000 * alert_time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Throws NameNotFoundException when the recommended app is missing
					getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
					// When the package is installed, the task ends with a value that
					// `onPostExecute` matches to no case, so nothing is broadcast.
					return 6;
				}
				return NET_ERROR;
			}

			catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}

			catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread. The two broadcast cases send identical extras and differ only
			// in their result code.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NEED_INSTALL:
				Intent alert = new Intent();
				alert.setAction(ALERT_MESSAGE_ACTION);
				alert.putExtra("app", app.getRecommend_app());
				alert.putExtra("app_version", app.getRecommend_app_version());
				alert.putExtra("app_icon", app.getRecommend_app_icon());
				alert.putExtra("title", app.getRecommend_app_title());
				alert.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(alert);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NEED_UPDATE:
				Intent updatealert = new Intent();
				updatealert.setAction(ALERT_MESSAGE_ACTION);
				updatealert.putExtra("app", app.getRecommend_app());
				updatealert.putExtra("app_version",
						app.getRecommend_app_version());
				updatealert.putExtra("app_icon", app.getRecommend_app_icon());
				updatealert.putExtra("title", app.getRecommend_app_title());
				updatealert.putExtra("description",
						app.getRecommend_app_description());
				sendBroadcast(updatealert);
				break;
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Six items are added, each with a keyboard shortcut letter; their ids decide the branch
		// in `onOptionsItemSelected`.
		MenuItem item1 = menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details);
		item1.setAlphabeticShortcut('I');
		MenuItem item2 = menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market);
		item2.setAlphabeticShortcut('A');
		MenuItem item3 = menu.add(0, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search);
		item3.setAlphabeticShortcut('Q');
		MenuItem item4 = menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload);
		item4.setAlphabeticShortcut('U');
		MenuItem item5 = menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share);
		item5.setAlphabeticShortcut('S');
		MenuItem item6 = menu.add(0, MENU_PREFERENCES, 0,
				getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences);
		item6.setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SEARCH:
			// Opening search hides the page label, the menu toggle and the menu panel so the
			// search bar stands alone.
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
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it2 = new Intent(Intent.ACTION_VIEW, uri);
			// When nothing handles the market URI, the exception is logged and the menu action
			// does nothing.
			try {
				startActivity(it2);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_PREFERENCES:
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;
		case MENU_INFO:
			Intent i1 = new Intent(this, FeedBack.class);
			startActivity(i1);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// Unlike the other items, this one falls through to the superclass result.
			break;
			
		case MENU_SHARE:
			// Sharing happens only once `InitAppTask` has stored a share title that
			// `StringUtil.isNotNull` accepts.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent sharePage = new Intent(android.content.Intent.ACTION_SEND);
				sharePage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				sharePage.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				sharePage.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				sharePage.setType("text/plain");
				startActivity(sharePage);
			}
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	// Animation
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
				// Runs when the next page starts sliding in: it fades the panel in on page 1 if
				// hidden, fades it out if shown, and otherwise makes sure the toggle and page
				// label are visible.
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
		in_left.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// On a backward swipe that lands on page 1 with the panel hidden, the panel fades
				// in; a visible panel fades out on any backward swipe.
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

	public void initAdView() {
		// Ad configuration expires after 1000 * 60 * 5 = 300000 ms, that is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Converts 320 x 52 dp to pixels, rounding to nearest. At density 1.5 this gives
		// (int)480.5 = 480 by (int)78.5 = 78.
		int ad_WIDTH = (int) (320 * DENSITY + .5f);
		int ad_HEIGHT = (int) (52 * DENSITY + .5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				ad_WIDTH, ad_HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout wallpaperBox = (RelativeLayout) findViewById(R.id.wallpaperbox);
		// The ad is pinned to the bottom centre of the root layout, over the pages.
		wallpaperBox.addView(adWhirlLayout, adWhirlLayoutParams);
		wallpaperBox.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each list button highlights itself, stores its URL type and reloads as status 5,
			// keeping the current base URL.
			buttonCheck(v.getId());
			app.setUrlType(LATEST);
			changeAppStatus(5);
			break;
		case R.id.popular:
			buttonCheck(v.getId());
			app.setUrlType(POPULAR);
			changeAppStatus(5);
			break;
		case R.id.random:
			buttonCheck(v.getId());
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		case R.id.searchbutton:
			changeAppStatus(2);
			break;
		case R.id.pageText:
			// The picker lists `pagenum`. Item `which` is 0-based, so the third item sets page 3;
			// the page is redrawn in the visible layout without a slide animation.
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
			.setIcon(R.drawable.book)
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
	 * Fetches the wallpaper list for one page on `app.tpe` and caches it under the page URL in
	 * `DalvonixApp.cache`. Only for the current page does it go on to supply thumbnails, from
	 * local storage or by queuing `LoadImageThread` per entry. `currPage` is read again at each
	 * check, so it may change while the fetch runs.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {

			this.page = page;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {
				if (page == currPage)
					handler.sendEmptyMessage(6);
				final String currURL = app.currURL(page);
				// A list already being fetched for the same URL is not fetched twice.
				if (!runThreads.contains(currURL)) {
					runThreads.add(currURL);
					ArrayList<WallpaperBean> temp = DataCenter
							.GetImageList(currURL);
					// An empty or failed result is not cached, so the next request tries again.
					if (temp == null || temp.size() == 0) {
						runThreads.remove(currURL);
						if (page == currPage)
							handler.sendEmptyMessage(7);
					}
					if (temp != null && temp.size() > 0) {
						DalvonixApp.cache.put(currURL, temp);
						runThreads.remove(currURL);
						// The strict comparison with a window of 1 passes only for the current
						// page. With `currPage` 4, page 5's list is cached but none of its
						// thumbnails are loaded.
						if (Math.abs(page - currPage) < WILL_LOAD_PAGE_COUNT) {
							handler.sendEmptyMessage(7);
							for (int i = 0; i < temp.size(); i++) {
								WallpaperBean wp = temp.get(i);
								Bitmap bitmap = DalvonixTools.readImage(
										WallpapersBoxActivity.this,
										wp.thumbnail, false);
								if (bitmap == null) {
									app.tpe.execute(new LoadImageThread(page,
											i));
								} else {
									Message msg = imageHandler
											.obtainMessage(5);
									msg.arg1 = page;
									msg.arg2 = i;
									msg.obj = bitmap;
									msg.sendToTarget();
								}
							}

						}
					}
				}
			}
		}

	}

	/**
	 * Downloads one thumbnail on `app.tpe`, taking its URL from the cached server list or the
	 * local list by status. The result is posted to `imageHandler` case 5 if the page is still
	 * current, and recycled otherwise.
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
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT) {

				// Shows the slot spinner and clears the slot through `handler` case 13 before the
				// download starts.
				if (page == currPage) {
					Message msg = handler.obtainMessage(13);
					msg.arg1 = position;
					msg.sendToTarget();
				}
				// Load Wall
				String wp_url = "";
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> data = app.getCacheData(page);
					if (data != null && position < data.size()) {
						wp_url = data.get(position).thumbnail;
					}
					break;
				case 3:
				case 4:
					List<String> currpage_data = app.createCurrPageData(page);
					if (position < currpage_data.size()) {
						wp_url = currpage_data.get(position);
						wp_url = StringUtil.reDoUrl(wp_url, "s240");
					}
					break;
				default:
					break;
				}
				if (!StringUtil.isNull(wp_url)) {
					// Skips a thumbnail URL already being downloaded by another runnable.
					if (!runThreads.contains(wp_url)) {
						runThreads.add(wp_url);
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, wp_url, false,
								false);
						runThreads.remove(wp_url);
						if (bitmap != null) {
							if (page == currPage) {
								Message msg = imageHandler.obtainMessage(5);
								msg.arg1 = page;
								msg.arg2 = position;
								msg.obj = bitmap;
								msg.sendToTarget();
							}else{
								//Recycle!!
								bitmap.recycle();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * UI-thread handler for thumbnails. Case 5 shows a bitmap sent by a worker, using the
	 * placeholder background when it is null. Case 2 range-checks a delayed download request, with
	 * the same window as `handler` case 15, before queuing it.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5:
				Bitmap b = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, b != null ? false : true, b);
				break;
			case 2:
				int page = msg.arg1;
				if (page <= 0 || page > pageCount
						|| Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void initMainView() {

		// Slot ids are listed in position order 0 to 3, matching the `processs` indexes and the
		// positions used when a tap opens a photo.
		int[] imgs1 = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2,
				R.id.img1_3 };
		ArrayList<ImageView> temp1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			temp1.add((ImageView) findViewById(imgs1[i]));
		}

		int[] imgs2 = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2,
				R.id.img2_3 };
		ArrayList<ImageView> temp2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			temp2.add((ImageView) findViewById(imgs2[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", temp1);
		imageViewMap.put("view2", temp2);
		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
		mGestureDetector = new GestureDetector(this);
		 view1.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent event) {
	                // Both layouts pass every touch to the detector. `onDown` returning true keeps
	                // the gesture going so that `onFling` can be reported.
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
			processs.add(((ProgressBar) findViewById(processid[i])));
		}
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// A category child click flips the `ViewFlipper`. Favorites and History switch to local
		// statuses 3 and 4; any other category sets its source URL, resets to the latest list,
		// highlights that button and reloads as status 5.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView list, View convertView,
					int groupPostition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac =  app.categoryChild.get(groupPostition).get(childPosition);
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(3);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(4);
				}else{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(5);
				}
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		// Selecting a tag in the gallery scrolls the category list to the group at the same index.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {

			}
		});

	}

	public void tolMessage(String s) {
		Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Downloads the category map. Its "tags" list gives the group order, and its "data" map gives
	 * each tag's categories. It publishes the structure first so the lists appear, then caches
	 * each cover image and publishes again after every one found. Favorites and History have no
	 * cover and are skipped.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> category = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (category != null && category.size() > 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> tempcategory = (HashMap<String, ArrayList<DalvonixCategory>>) category
						.get("data");
				// `app.categoryTag` and `app.categoryChild` are filled on this worker thread
				// before the first `publishProgress`, so the adapters only read them once the data
				// is complete.
				app.categoryTag = (ArrayList<String>) category.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String section : app.categoryTag) {
					app.categoryChild.add(tempcategory.get(section));
				}

				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> temp = app.categoryChild.get(i);
					for (int j = 0; j < temp.size(); j++) {
						DalvonixCategory ac = temp.get(j);
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap b = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);
						if (b != null) {
							ac.setBitmap(b);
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
				// The tag gallery appears only with more than two tags; with two tags it is
				// hidden.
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
				// Redraws the list so a newly loaded cover replaces its empty icon.
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Groups are the tags and children are the categories, both read straight from `app`; ids are
	 * plain positions.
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
			// A lone child gets all corners rounded, the first child the top corners and the last
			// child the bottom corners. With 3 children the backgrounds run up, none, down.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource((R.drawable.item_all_radius));
			} else if (childPosition == 0) {
				convertView.setBackgroundResource((R.drawable.item_up_radius));
			} else if (isLastChild) {
				convertView.setBackgroundResource((R.drawable.item_down_radius));
			} else {
				convertView.setBackgroundResource((R.drawable.item_no_radius));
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
				// Until `LoadCategorysTask` loads the cover, the bitmap is null and the icon stays
				// empty.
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
	 * One gallery label per tag, in the same order as the list groups, so gallery position equals
	 * group position.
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
	 * Gives the chosen list button white text and the selected background, and the other two black
	 * text and unselected backgrounds. Any other id leaves all three unselected.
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
	 * Finds how many pages the current status has, then either draws the current page or reports
	 * no data. Server statuses show a progress dialog for the duration; local statuses do not.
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
			case 5:
			case 2:
				// The count is keyed by the URL for page 0 and cached in `DalvonixApp.pageCache`.
				// Only positive counts are stored, so a failed lookup is retried on the next load.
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
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages,
					// and 4 photos give 1 page.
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
				// `onChangeBegin` touches views, so it runs from `onProgressUpdate` on the UI
				// thread rather than here.
				publishProgress(CHANGE_VIEW);
			} else {
				// No pages leads to `handler` case 11, which clears the slots and shows the
				// status's no-data dialog.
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
	 * Asks for the neighbouring pages' lists at 2000 and 3000 ms. After a forward swipe the next
	 * page goes first, and otherwise the previous page does. Page 0 or a page past `pageCount` is
	 * dropped by the range check in `handler` case 15.
	 */
	private void willLoadMore(int page) {
		int time1 = 3000;
		int time2 = 2000;
		if (isNext) {
			// Exchange order
			time1 = 2000;
			time2 = 3000;
		}
		// Next
		Message msg = handler.obtainMessage(15);
		msg.arg1 = page + 1;
		handler.sendMessageDelayed(msg, time1);
		msg = handler.obtainMessage(15);
		msg.arg1 = page - 1;
		handler.sendMessageDelayed(msg, time2);
	}

	public GestureDetector mGestureDetector;
	/**
	 * Set only when the user confirms leaving, or when the app has no network; `finish` checks it
	 * before closing.
	 */
	private boolean isflinish = false;

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true keeps the detector tracking the gesture, which `onFling` depends on.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		// A swipe that drifts more than 250 px vertically is ignored.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		// right to left swipe
		if (e1.getX() - e2.getX() > 100
				&& Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				currPage++;
				// The layouts swap visibility before `onChangeBegin`, because `onShowImage` draws
				// into whichever layout is visible; then both slide.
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

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// Maps the tap to a slot with `DalvonixTools.get4Position`. Server pages need their list
		// already cached, and a slot past the page's entries is ignored. The photo screen receives
		// the slot, page count and current page; with any other status the position stays -1 and
		// nothing opens.
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> data = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (data != null && data.size() > 0) {
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= data.size()) {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
			break;
		case 3:
		case 4:
			List<String> currpage_data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= currpage_data.size()) {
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
	public void finish() {
		// Every finish, including the back key, first asks for confirmation. After confirmation
		// the database helper is closed before the activity ends.
		if (isflinish) {
			this.app.getDb().dbHelper.close();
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
			// The progress dialog can be cancelled by the user; `LoadPageCountTask` still checks
			// `isShowing` before dismissing it.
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
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							isflinish = true;
							finish();
						}
					})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialogInterface,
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
			.setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Accepting the terms opens the upload screen; cancelling only closes
							// the dialog.
							Intent it = new Intent(WallpapersBoxActivity.this,
									UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialogInterface, int which) {

						}
					}).create();
		}
		return dialog;
	}
}
