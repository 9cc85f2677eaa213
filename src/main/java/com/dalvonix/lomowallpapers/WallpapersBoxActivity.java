/*
 * Runs the main wallpaper browser screen: a grid of four thumbnails per page that the user flips
 * through by swiping. Pages come from server lists (statuses 1, 2 and 5) or from locally stored
 * favorites and history (statuses 3 and 4). LoadPageCountTask first fixes pageCount, then
 * onChangeBegin fills the visible page from caches and queues LoadImageListThread and
 * LoadImageThread jobs on app.tpe. Their results come back through handler and imageHandler on the
 * UI thread. currPage, pageCount and runThreads are shared with those worker threads, and each job
 * rechecks currPage so work for a page the user has left is dropped. Category loading, a
 * recommended-app broadcast, an ad banner and a periodic cache cleanup are started alongside.
 */
package com.dalvonix.lomowallpapers;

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
import com.dalvonix.lomowallpapers.data.DalvonixCategory;
import com.dalvonix.lomowallpapers.data.WallpaperBean;
import com.dalvonix.lomowallpapers.util.AWLog;
import com.dalvonix.lomowallpapers.util.DalvonixTools;
import com.dalvonix.lomowallpapers.util.HttpUtils;
import com.dalvonix.lomowallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Values handed to app.setUrlType to pick the server listing order; LATEST is also the value
	 * used whenever a new source or startup resets the order.
	 */
	private static final String RANDOM = "_RANDOM";
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	/**
	 * Menu item ids matched in onOptionsItemSelected; since every item is added with order 0, the
	 * menu shows them in insertion order, not id order.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Dialogs built in onCreateDialog and kept here so handler message 12 can dismiss them two
	 * seconds after they appear; each stays null until first shown.
	 */
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	/**
	 * Dialog ids for showDialog and onCreateDialog; UPLOAD_DIALOG further down continues the same
	 * numbering at 7.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Two page containers that swap on each swipe: the one marked VISIBLE receives thumbnails in
	 * onShowImage while the other animates out.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;

	private ProgressBar loading;
	/**
	 * One progress bar per grid slot, indexed 0 to 3 like the ImageViews in imageViewMap; both
	 * page containers share them.
	 */
	private ArrayList<ProgressBar> processs;

	private Gallery categallery;
	private TextView latestbutton;
	private TextView popularbutton;

	private TextView randombutton;
	private ImageButton searchbutton;
	private ViewFlipper viewFlipper;

	/**
	 * URLs of list and thumbnail downloads in flight, checked by pool threads to skip a second
	 * concurrent fetch of the same URL; Vector makes each single add, remove and contains call
	 * synchronized.
	 */
	private Vector<String> runThreads = new Vector<String>();

	private RelativeLayout searchview;
	public static EditText searchtext;
	private ExpandableListView catelist;
	private DalvonixApp app;
	private MyAdapter myAdapter;
	public GestureDetector mGestureDetector;


	/**
	 * Current page, counted from 1, and total pages; written on the UI thread and by
	 * LoadPageCountTask's background thread, and read by worker threads to drop stale jobs.
	 */
	public int currPage;
	public int pageCount;
	private ImageView showmenu;
	private TextView pageText;
	/**
	 * Labels for the page picker dialog, rebuilt by LoadPageCountTask each time pageCount comes
	 * out positive.
	 */
	private String[] pagenum;
	private LinearLayout menus;
	/**
	 * Set only when the user confirms exit or accepts the no-network dialog; finish() checks it to
	 * choose between really closing and asking first.
	 */
	private boolean isflinish = false;
	/**
	 * Keys "view1" and "view2" map to the four ImageViews of each page container, filled by
	 * initMainView.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * Slide animations: right_in and left_out move to the next page, in_left and out_right to the
	 * previous one; fade_in and fade_out show and hide the menu bar.
	 */
	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	public Animation fade_in;
	public Animation fade_out;
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.lomowallpapers.alert";

	private static final int WILL_LOAD_PAGE_COUNT = 1;
	private static final int UPLOAD_DIALOG = 7;
	private MyGalleryAdapter galleryAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// requestWindowFeature has to come before setContentView, as the platform rejects feature
		// requests once content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// The init calls must precede changeAppStatus(1): its loads end in onShowImage, which
		// reads imageViewMap, view1, view2 and the progress bars set up here.
		initView();
		initAdView();
		initAnimation();
		initMainView();

		// Status 1 is the startup path: page 1 of the latest listing from the default URL, plus
		// the network jobs in startJob.
		changeAppStatus(1);
	}

	// status: 1 startup, 2 search, 3 favorites, 4 history, 5 current source
	private void changeAppStatus(int status) {
		// An empty search returns here before app status is touched, so the previous mode and its
		// pages stay active and only a toast appears.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case 1:
			// Page, order and source are reset before startJob, because the page count load it
			// starts reads app's current URL.
			this.currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(this.getString(R.string.default_url));
			startJob();

			break;
		case 2:
			InputMethodManager imm;
			// With empty search text nothing is loaded and only a toast is shown; it is turned
			// away above, before the status changes.
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				// The soft keyboard is hidden before loading; buttonCheck(3) falls to its default
				// branch, leaving all three order buttons unselected.
				imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				buttonCheck(3);
				currPage = 1;
				// LoadPageCountTask does not read its argument; it works from app status and the
				// current URL.
				new LoadPageCountTask()
						.execute(new Integer[] { Integer.valueOf(0) });
			}

			break;
		// Favorites (3) and history (4) take the same path as search, but LoadPageCountTask reads
		// their photos from the database instead of the server.
		case 3:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask()
					.execute(new Integer[] { Integer.valueOf(0) });
			break;
		case 4:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask()
					.execute(new Integer[] { Integer.valueOf(0) });
			break;
		// Status 5 reloads the page count for whatever source and order the caller already set,
		// for example after a category or order button.
		case 5:
			currPage = 1;
			new LoadPageCountTask()
					.execute(new Integer[] { Integer.valueOf(0) });
			break;

		default:
			break;
		}
	}

	/**
	 * Fetches the remote settings, stores the share and recommendation texts on app, and after a
	 * delay given by those settings checks whether the recommended package is installed. A missing
	 * package makes onPostExecute broadcast ALERT_MESSAGE_ACTION with the app details.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The response of this request is discarded; only the settings request below feeds the
			// task.
			HttpUtils.requestXML("http://wo.vendor.example/status.php");
			String data = HttpUtils.requestXML("http://wallpapers.vendor.example/setting");
			Integer result;
			String lang = Locale.getDefault().getLanguage();
			try {
				// A null or empty response skips all parsing and reports NET_ERROR; a missing key
				// makes getString or getJSONObject throw JSONException, also reported as
				// NET_ERROR, while the setters already called keep their values.
				if (data != null && data.length() > 0) {
					JSONObject json = new JSONObject(data);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));

					JSONObject jt = json.getJSONObject("recommend_app_title");
					JSONObject jd = json
							.getJSONObject("recommend_app_description");
					
					// Only the "zh" language code selects the "cn" texts. Every other locale gets
					// the "en" texts.
					if (lang.equals("zh")) {
						app.setRecommend_app_title(jt.getString("cn"));
						app.setRecommend_app_description(jd.getString("cn"));
					} else {
						app.setRecommend_app_title(jt.getString("en"));
						app.setRecommend_app_description(jd.getString("en"));
					}

					app.setShare_app(json.getString("share_app"));

					JSONObject descriptions = json.getJSONObject("share_app_description");
					JSONObject titles = json.getJSONObject("share_app_title");
					if (lang.equals("zh")) {
						app.setShare_app_description(descriptions.getString("cn"));
						app.setShare_app_title(titles.getString("cn"));
					} else {
						app.setShare_app_description(descriptions.getString("en"));
						app.setShare_app_title(titles.getString("en"));
					}

					JSONObject pt = json.getJSONObject("share_picture_title");
					JSONObject pd = json
							.getJSONObject("share_picture_description");
					if (lang.equals("zh")) {
						app.setShare_picture_description(pd.getString("cn"));
						app.setShare_picture_title(pt.getString("cn"));
					} else {
						app.setShare_picture_description(pd.getString("en"));
						app.setShare_picture_title(pt.getString("en"));
					}

					// Seconds to wait before the install check; 0 turns the alert off. Example: 30
					// sleeps 30 * 1000 = 30000 ms on this background thread.
					long time = json.getLong("recomment_alert_time");
					if (time == 0) {
						return NO_ALERT;
					} else {
						// 开始下载图片
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this,
								app.getRecommend_app_icon(), false, true);
						// If the icon cannot be fetched the task ends with NET_ERROR and no alert
						// follows.
						if (bitmap == null) {
							return NET_ERROR;
						}
						try {
							Thread.sleep(time * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// getPackageInfo throws NameNotFoundException when the package is not
						// installed, which is the only path to NEED_INSTALL and so to the
						// broadcast.
						getPackageManager().getPackageInfo(
								app.getRecommend_app(), 0);

						// already installed: no alert is shown
						result = 6;

					}

				} else {
					result = NET_ERROR;
				}

			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				result = NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				result = NET_ERROR;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; only NEED_INSTALL and NEED_UPDATE send the broadcast, both
			// with the same extras, and any other value, 6 included, only logs or does nothing.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;

			case NEED_INSTALL:
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				WallpapersBoxActivity.this.sendBroadcast(it);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NEED_UPDATE:
				Intent it2 = new Intent();
				it2.setAction(ALERT_MESSAGE_ACTION);
				it2.putExtra("app", app.getRecommend_app());
				it2.putExtra("app_version", app.getRecommend_app_version());
				it2.putExtra("app_icon", app.getRecommend_app_icon());
				it2.putExtra("title", app.getRecommend_app_title());
				it2.putExtra("description", app.getRecommend_app_description());
				WallpapersBoxActivity.this.sendBroadcast(it2);
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Shows the spinner for one slot and clears that slot's image, keeping the frame background,
	 * while its thumbnail downloads.
	 */
	private void showImageProcess(int position) {

		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);

	}

	/**
	 * Without an active network only a dialog appears, and confirming it closes the activity with
	 * isflinish set so finish() skips its exit prompt. Otherwise it starts the cache cleanup timer
	 * and, alongside it, the page count, category and recommendation jobs.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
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
									WallpapersBoxActivity.this.finish();
								}
							}).show();

		} else {
			// First run after 60 s, then every 60 s on the Timer's own thread until onDestroy
			// cancels it.
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60000, 60000);

			// 载入页码
			new LoadPageCountTask()
					.execute(new Integer[] { Integer.valueOf(0) });

			// 载入分类
			new LoadCategorysTask().execute(new Boolean[] { true });

			// 推荐应用提示
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Since Honeycomb a plain execute runs AsyncTasks one at a time on a single
				// thread; this task can sleep for many seconds, so it goes to the thread pool and
				// later tasks such as LoadPageCountTask do not queue behind it.
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[] { Integer.valueOf(0) });
			} else {
				new InitAppTask().execute(new Integer[] { Integer.valueOf(0) });
			}
		}

	}

	/**
	 * Stops the cache cleanup timer; a cancelled Timer runs no further tasks.
	 */
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	Timer timer = new Timer();

	/**
	 * Keeps the app's private file store bounded: once it holds 60 or more files, every file whose
	 * name does not start with "cate_" is deleted while status is 1 to 5, so files with that
	 * prefix survive. Any other status deletes nothing.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + String.valueOf(files.length));
				if (files.length >= 60) {
					for (String file : files) {
						if (!file.startsWith("cate_")) {
							switch (app.getStatus()) {

							case 1:
							case 2:
							case 5:
								deleteFile(file);
								break;
							case 3:
							case 4:
								deleteFile(file);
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

	/**
	 * Queues loading of the pages on either side of whichPage as handler message 15, the page in
	 * the swipe direction first. Example: moving forward to page 3 asks for page 4 after 2000 ms
	 * and page 2 after 3000 ms; moving back swaps the delays. The handler drops out-of-range pages
	 * such as 0.
	 */
	private void willLoadMore(int whichPage) {
		int pre = 2000;
		int next = 3000;
		if (isNext) {
			pre = 2000;
			next = 3000;
		} else {
			pre = 3000;
			next = 2000;
		}
		Message pre_m = handler.obtainMessage();
		pre_m.what = 15;
		pre_m.arg1 = whichPage + 1;
		handler.sendMessageDelayed(pre_m, pre);
		Message next_m = handler.obtainMessage();
		next_m.what = 15;
		next_m.arg1 = whichPage - 1;
		handler.sendMessageDelayed(next_m, next);
	}

	/**
	 * True after a forward swipe; onFling sets it before onChangeBegin so willLoadMore picks the
	 * delay order.
	 */
	private boolean isNext;

	/**
	 * Created on the UI thread, so messages sent from worker threads are handled here on that
	 * thread and may touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 6: // list loading started
				loading.setVisibility(View.VISIBLE);
				break;
			case 7: // list loaded
				loading.setVisibility(View.GONE);
				break;
			case 11: // nothing to show
				// Clears all four slots and resets both counters to 1, so a following swipe meets
				// the first and last page checks in onFling.
				for (int i = 0; i < 4; i++) {
					currPage = 1;
					pageCount = 1;
					onShowImage(1, i, false, null);
				}
				// Each status has its own empty-result dialog; message 12, sent 2000 ms later,
				// closes it again.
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
				Message message = handler.obtainMessage();
				message.what = 12;
				handler.sendMessageDelayed(message, (long) 2000);

				break;
			case 12: // close the "no data" dialog
				// Dismisses the dialog shown for message 11, then flips viewFlipper to its next
				// child, or for an empty search puts focus back in the search box.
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
			case 13: // show the progress bar of one image
				showImageProcess(msg.arg1);
				break;
			// Prefetch (15) and load (16) both accept only pages in 1..pageCount within one page
			// of currPage, so requests made stale by further swipes are dropped; 15 also skips
			// pages whose list is already cached.
			case 15: { // load a neighbour page list unless cached
				int page = msg.arg1;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= 1) {
						ArrayList<WallpaperBean> cached = app.getCacheData(page);
						if (cached == null) {
							app.tpe.execute(new LoadImageListThread(page));
						}
					}
				}
			}
				break;
			// Sent by readCacheForServer on a cache miss; it loads even if a list has arrived
			// meanwhile, and LoadImageListThread's runThreads check stops a second concurrent
			// fetch of the same URL.
			case 16: { // load a page list
				int page = msg.arg1;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= 1) {
						AWLog.i("Load list:" + page);
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
			}
				break;
			default:

				break;
			}
		}
	};

	/**
	 * Redraws the current page from the source chosen by status, sets the "current/total" label,
	 * e.g. "3/7", and schedules neighbour prefetch. Callers must set currPage first, and for
	 * swipes also isNext and the visible container.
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

		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Local pages: each slot gets its cached thumbnail, or a framed empty slot plus an
	 * imageHandler download request 500 ms later when none is on disk. Slots beyond the page's
	 * photos are cleared. Example: a last page with 2 photos fills slots 0 and 1 and clears 2 and
	 * 3.
	 */
	private void readCacheForLocal(int _currPage) {
		List<String> data = app.createCurrPageData(_currPage);
		Bitmap bitmap;
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				bitmap = DalvonixTools.readImage(this,
						StringUtil.reDoUrl(data.get(i), "s240"), false);

				onShowImage(_currPage, i, true, bitmap);
				if (bitmap == null) {
					Message message = imageHandler.obtainMessage();
					message.what = 2;
					message.arg1 = _currPage;
					message.arg2 = i;
					imageHandler.sendMessageDelayed(message, (long) 500);

				}
			} else {
				onShowImage(_currPage, i, false, null);
			}

		}
	}

	/**
	 * Server pages: without a cached list every slot is cleared and message 16 fetches the list
	 * after 500 ms; with one, each slot shows its cached thumbnail, or gets the frame background
	 * and a download request when the file is not cached yet.
	 */
	private void readCacheForServer(int _currPage) {
		Bitmap bitmap;
		ArrayList<WallpaperBean> beans = app.getCacheData(_currPage);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(_currPage, i, false, null);
			}
			Message message = handler.obtainMessage();
			message.what = 16;
			message.arg1 = _currPage;
			handler.sendMessageDelayed(message, (long) 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					bitmap = DalvonixTools.readImage(this,
							beans.get(i).thumbnail, false);

					// isLoadOk is true only when no bitmap was read, giving the empty slot its
					// frame background; a found bitmap is shown without one.
					onShowImage(_currPage, i, bitmap == null, bitmap);
					if (bitmap == null) {
						Message message = imageHandler.obtainMessage();
						message.what = 2;
						message.arg1 = _currPage;
						message.arg2 = i;
						imageHandler.sendMessageDelayed(message, (long) 500);

					}
				} else {
					onShowImage(_currPage, i, false, null);
				}

			}
		}

	}

	/**
	 * Also on the UI thread: message 2 queues a thumbnail download on app.tpe for a page still
	 * near the current one, message 5 places a finished bitmap; arg1 is the page and arg2 the
	 * slot.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			Bitmap bitmap;
			switch (msg.what) {
			case 2: { // download one thumbnail

				int page = msg.arg1;
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= 1) {
						app.tpe.execute(new LoadImageThread(
								page, msg.arg2));
					}
				}
			}
				break;

			case 5: // thumbnail ready
				bitmap = (Bitmap) msg.obj;
				// onShowImage recycles the bitmap if the user has moved to another page since it
				// was sent.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;

			default:

				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Draws one slot of the visible container. Bitmaps for any page other than currPage are
	 * recycled at once, as no view will hold them. A null logo clears the slot, isLoadOk chooses
	 * the frame background or none, and the slot's spinner is hidden once a bitmap is set.
	 */
	private void onShowImage(int _currPage, int position, boolean isLoadOk,
			Bitmap logo) {
		if (_currPage != currPage) {
			// not the visible page any more
			if (logo != null) {
				logo.recycle();
			}
			return;
		}
		ArrayList<ImageView> views;
		// onFling makes the incoming container VISIBLE before calling onChangeBegin, so this picks
		// the page that is sliding in.
		if (view1.getVisibility() == View.VISIBLE) {
			views = imageViewMap.get("view1");
		} else {
			views = imageViewMap.get("view2");
		}

		if (views != null) {

			ImageView view = views.get(position);
			view.setImageBitmap(logo);
			if (isLoadOk) {
				view.setBackgroundResource(R.drawable.imageback);
			} else {
				view.setBackgroundDrawable(null);
			}
		}
		if (logo != null) {
			if (_currPage == currPage)
				processs.get(position).setVisibility(View.GONE);
		}
	}

	/**
	 * Adds six entries whose ids route the choice in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, this.getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, this.getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, this.getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, this.getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');
		
		menu.add(0, MENU_PREFERENCES, 0, this.getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		switch (item.getItemId()) {
		case MENU_INFO: {
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			result = true;
			break;
		}
		case MENU_APP: {
			// Without an app to handle this URI, startActivity throws ActivityNotFoundException,
			// which is only logged.
			Uri uri = Uri.parse("market://search?q=pub:ExampleVendor");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			result = true;
			break;
		}
		case MENU_SEARCH:
			// The page label, menu toggle and menu bar are hidden while the search panel shows;
			// the next page slide hides the panel again in the animation listeners.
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

			result = true;
			break;

		case MENU_SHARE:
			// Sharing works only once InitAppTask has stored a non-empty share title; before that
			// the item does nothing.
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
			result = true;
			break;

		case MENU_UPLOAD:
			// The upload dialog's OK button opens UploadActivity.
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;

		case MENU_PREFERENCES: {
			Intent it = new Intent(WallpapersBoxActivity.this,
					SettingActivity.class);
			startActivity(it);
			result = true;
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * Ties the menu bar to page changes: sliding onto page 1 fades the bar in when it is hidden,
	 * sliding while it is shown fades it out, and fade_out's end swaps it back for the menu toggle
	 * and page label. Both slide-in animations also hide the search panel.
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
				// During the fade in, the toggle and page label disappear at once; the bar itself
				// becomes VISIBLE only at the end.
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

				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {

					menus.startAnimation(fade_in);

				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);

				} else if (showmenu.getVisibility() == View.GONE) {
					// When neither the bar nor the toggle is showing, as after opening search, a
					// forward slide brings back the toggle and page label.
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
		case R.id.tags:
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		// Each order button sets its highlight and URL type before changeAppStatus(5), which
		// reloads the page count for that order.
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
			// Page picker: item i jumps to page i + 1, e.g. the first item to page 1, with no
			// slide animation and no change of visible container.
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialoginterface,
								int i) {
							currPage = i + 1;
							onChangeBegin();
						}
					}).show();
			break;
		default:
			break;
		}
	}

	/**
	 * Returning true claims the touch's down event; the views' touch listeners return this result,
	 * and a view that refuses the down event gets none of the following moves, so flings and taps
	 * would go undetected.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Opens the full image for the tapped slot. Server modes require the current page's list in
	 * the shared cache and an entry in that slot; local modes bound the slot by the page's photo
	 * list. Any other status leaves position at -1 and opens nothing.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		int position = -1;
		Intent intent;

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
			// The slot index from get4Position is checked against the page's entries, so a tap on
			// slot 3 of a page with 2 entries is ignored.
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

		default:
			break;
		}
		if (position >= 0) {
			intent = new Intent(this, PhotoActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("pageCount", pageCount);
			intent.putExtra("currPage", currPage);
			startActivity(intent);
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
	 * A horizontal swipe turns the page: more than 100 px of travel at over 200 px/s, with no more
	 * than 250 px of vertical drift. Example: a drag from x 400 to x 250 goes forward one page,
	 * from 250 to 400 goes back.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {

			// At either end only a toast appears and currPage stays unchanged.
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {

				currPage++;
				// Order matters: the visibility swap and isNext come before onChangeBegin, so
				// thumbnails land in the incoming container and prefetch favours the direction of
				// travel; the animations start last.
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
		}
		// 向右
		else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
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

	public void tolMessage(String msg) {

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the two slot lists, each in grid order 0 to 3, and routes touches on both containers
	 * to one GestureDetector whose callbacks are this activity's on* methods.
	 */
	private void initMainView() {

		int[] imgs1 = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2,
				R.id.img1_3 };
		ArrayList<ImageView> ls1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			ImageView img = (ImageView) findViewById(imgs1[i]);
			ls1.add(img);
		}

		int[] imgs2 = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2,
				R.id.img2_3 };
		ArrayList<ImageView> ls2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			ImageView img = (ImageView) findViewById(imgs2[i]);
			ls2.add(img);
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", ls1);
		imageViewMap.put("view2", ls2);

		view1 = ((RelativeLayout) findViewById(R.id.view1));
		view2 = ((RelativeLayout) findViewById(R.id.view2));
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
	 * Looks up the controls and wires their clicks to onClick. A category list child flips the
	 * panel and switches mode: titles "Favorites" and "History" select statuses 3 and 4, and any
	 * other child loads its source URL from the first page in latest order.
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
			ProgressBar bar = (ProgressBar) findViewById(processid[i]);
			processs.add(bar);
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
				// Indexes match MyAdapter: groupPosition picks the list in categoryChild, which
				// LoadCategorysTask builds in tag order.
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

		categallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						// Keeps the tag strip and the list in step, since the selected tag index
						// is also the group index.
						catelist.setSelectedGroup(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

	}

	/**
	 * Highlights one of the three order buttons and resets the other two; any other id, such as
	 * the 3 passed for search, favorites and history, clears all three.
	 */
	void buttonCheck(int buttonId) {
		switch (buttonId) {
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
	 * Overrides every finish() call, the back key's included: without isflinish it only shows the
	 * exit dialog, whose OK sets the flag and calls finish() again, which then closes the database
	 * helper before really finishing.
	 */
	public void finish() {
		if (isflinish) {

			app.getDb().dbHelper.close();
			super.finish();

		} else
			showDialog(FLINISH_APP);
	}

	/**
	 * Serves the category lists to the expandable list: groups come from app.categoryTag and the
	 * children of group n from app.categoryChild.get(n); LoadCategorysTask replaces both and then
	 * installs a new adapter.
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
				convertView = View
						.inflate(WallpapersBoxActivity.this,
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

			// Rounded backgrounds make each group look like one card: a lone child is rounded all
			// round, otherwise the first is rounded on top, the last at the bottom and the rest
			// square. Example: three children get up, none, down.
			if (app.categoryChild.get(groupPosition).size() == 1) {

				convertView
						.setBackgroundResource(R.drawable.item_all_radius);
			} else {

				if (childPosition == 0) {
					convertView
							.setBackgroundResource(R.drawable.item_up_radius);
				} else if (isLastChild) {
					convertView
							.setBackgroundResource(R.drawable.item_down_radius);

				} else {
					convertView
							.setBackgroundResource(R.drawable.item_no_radius);
				}
			}

			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
					childPosition);
			child_text.setText(ac.getTitle());

			// The two built-in entries use platform icons; others show the cover LoadCategorysTask
			// attaches, which is null until it has loaded.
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

	/**
	 * One gallery entry per category tag, labelled with the tag text; LoadCategorysTask installs
	 * it only when there are more than two tags.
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
	 * Adds a 320 x 52 dip ad banner at the bottom centre of the root layout, with the ad
	 * configuration cached for 1000 * 60 * 5 = 300000 ms.
	 */
	public void initAdView() {

		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		// Create the adView
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		// Calculate 320x52 in pixels
		final float DENSITY = getResources().getDisplayMetrics().density;
		// At density 1.5, 320 dip gives 480.5, cut to 480 px, and 52 dip gives 78.5, cut to 78 px.
		int mWidthPixels = (int) (320 * DENSITY + 0.5f); // pixels = dips *
															// density + 0.5f
		int mHeightPixels = (int) (52 * DENSITY + 0.5f);

		// Add the adView to it
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				mWidthPixels, mHeightPixels);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Works out pageCount for the current mode, then triggers onChangeBegin through
	 * onProgressUpdate on the UI thread, or handler message 11 when there is nothing to show.
	 * Server modes show a progress dialog while it runs; local modes show none.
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
				// Counts are cached per listing URL; only positive counts are stored, so a failed
				// or empty count is requested again next time.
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
				ArrayList<String> localTemp;
				localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 4
					// photos give 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					// An empty list replaces any earlier photos, and 0 pages leads to message 11
					// below.
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			default:
				break;
			}

			if (pageCount > 0) {
				String page = WallpapersBoxActivity.this.getString(R.string.page);
				// One label per page, the page string, a space and the number, for the page picker
				// in onClick.
				pagenum = new String[pageCount];
				for (int i = 0; i < pageCount; i++) {

					pagenum[i] = page + " " + (i + 1);
				}
				// publishProgress hands over to the UI thread, where onChangeBegin may touch
				// views.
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

			// Only server modes showed the dialog in onPreExecute, so only they dismiss it.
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
	};

	/**
	 * Downloads one thumbnail on the app.tpe pool for a page within one of currPage, and hands it
	 * to imageHandler only if that page is still current; otherwise the bitmap is recycled.
	 */
	private class LoadImageThread implements Runnable {

		private int position;
		private int pagenum;

		public LoadImageThread(int pagenum, int position) {
			this.position = position;
			this.pagenum = pagenum;
		}

		@Override
		public void run() {

			String newName = "";
			Message mess;
			// Jobs for pages two or more away from the current one are dropped before any work.
			if (Math.abs(pagenum - currPage) <= 1) {
				if (pagenum == currPage) {
					mess = handler.obtainMessage();
					mess.what = 13;
					mess.arg1 = position;
					mess.sendToTarget();
				}
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> beans = app.getCacheData(pagenum);
					if (beans != null && position < beans.size()) {
						newName = beans.get(position).thumbnail;
					}
					break;
				case 3:
				case 4:
					List<String> list = app.createCurrPageData(pagenum);
					if (position < list.size()) {
						newName = StringUtil.reDoUrl(list.get(position), "s240");
					}
					break;
				default:
					break;
				}
				// An empty name means the slot has no entry; names already being downloaded are
				// skipped too, so the same thumbnail is not fetched twice at once.
				if (StringUtil.isNull(newName)
						|| runThreads.contains(newName)) {
					return;
				}
				runThreads.add(newName);
				// Blocking download on this pool thread; the name leaves runThreads afterwards, so
				// a later request can try again.
				Bitmap logo = DalvonixTools.cacheImage(
						WallpapersBoxActivity.this, newName, false, false);
				runThreads.remove(newName);
				if (logo != null) {
					if (pagenum == currPage) {
						mess = imageHandler.obtainMessage();
						mess.arg1 = pagenum;
						mess.arg2 = position;
						mess.obj = logo;
						mess.what = 5;
						mess.sendToTarget();
					} else {
						logo.recycle();
					}
				}
			}
		}
	}

	/**
	 * Loads the category tree from the category URL and publishes it so the UI thread installs the
	 * adapters. It then downloads each cover and asks the list to redraw after each one that
	 * loads.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			HashMap datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			// The result map holds "data", tag to category list, and "tags", the ordered tag
			// names; categoryChild is rebuilt in tag order so both lists share indexes.
			if (datas != null && datas.size() > 0) {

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
						// The built-in Favorites and History entries have no cover to fetch.
						if (!"Favorites".equals(ac.getTitle())
								&& !"History".equals(ac.getTitle())) {
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheImage(
									WallpapersBoxActivity.this, url, true,
									true);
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
				// With two tags or fewer the tag strip is hidden and the list alone is used.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}

				// All groups start expanded.
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}

				break;

			case SHOW_CATEGORY_IMAGE:

				myAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}

		}

	}

	/**
	 * Fetches the wallpaper list for one page on the app.tpe pool and stores it in
	 * DalvonixApp.cache under the page URL. When the page is still current it hides the spinner
	 * and fills the slots: thumbnails already on disk go straight to imageHandler, missing ones
	 * become LoadImageThread jobs.
	 */
	class LoadImageListThread implements Runnable {

		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {

			Message message;
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					// Only the current page shows the list spinner; neighbour prefetches run
					// without it.
					handler.sendEmptyMessage(6);
				}

				String url = app.currURL(page);

				// A list download for this URL is already running, so this job stops.
				if (runThreads.contains(url)) {
					return;
				}
				runThreads.add(url);
				ArrayList<WallpaperBean> list = DataCenter.GetImageList(url);

				if (list != null && list.size() > 0) {

					DalvonixApp.cache.put(url, list);
					runThreads.remove(url);

					// Math.abs(page - currPage) < 1 holds only when page equals currPage; lists
					// for neighbouring pages are cached without drawing.
					if (Math.abs(page - currPage) < 1) {
						handler.sendEmptyMessage(7);
						for (int i = 0; i < list.size(); i++) {
							WallpaperBean rowRec = list.get(i);
							Bitmap bitmap = DalvonixTools.readImage(
									WallpapersBoxActivity.this,
									rowRec.thumbnail, false);
							if (bitmap == null) {
							
								app.tpe.execute(new LoadImageThread(page, i));

							} else {
								message = imageHandler.obtainMessage();
								message.arg1 = page;
								message.arg2 = i;
								message.obj = bitmap;
								message.what = 5;
								message.sendToTarget();

							}
						}

					}

				} else {
					// allow a later retry of this list
					runThreads.remove(url);
					// Hides the spinner after a failed fetch of the current page; the slots stay
					// as they were cleared.
					if (page == currPage) {
						handler.sendEmptyMessage(7);
					}
				}

			}

		}

	}

	/**
	 * showDialog calls this once per id and then reuses the same dialog; the fields set here let
	 * handler message 12 dismiss them.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// Cancelable, so back closes the progress dialog while the page count keeps loading.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;

		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Setting the flag first lets the nested finish() call pass
									// its check instead of showing this dialog again.
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}

							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int sumthin) {
									// do nothing
								}
							}).create();
			break;

		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;

		case WallpapersBoxActivity.NO_FAVORITE_DATA:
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
								public void onClick(DialogInterface dlg,
										int sumthin) {
									// do nothing
								}
							}).create();

			break;

		}
		return dialog;

	}
}
