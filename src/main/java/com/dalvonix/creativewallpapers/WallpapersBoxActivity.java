/*
 * Shows wallpaper thumbnails four to a page in two page containers that swap on each horizontal
 * fling, with a category list, sort buttons, search and a page picker around them. A status kept
 * in the application object picks the data source: 1 at start, 2 for search, 3 and 4 for the
 * Favorites and History entries, and 5 for the sort buttons and categories. Statuses 1, 2 and 5
 * read server lists cached per page URL, while 3 and 4 read a local photo list from the database.
 * A page count task calls onChangeBegin, which posts handler messages that run list and image
 * workers on app.tpe. The workers hand results back through the handlers to onShowImage, which
 * drops anything no longer meant for currPage.
 */
package com.dalvonix.creativewallpapers;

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
import com.dalvonix.creativewallpapers.data.DalvonixCategory;
import com.dalvonix.creativewallpapers.data.WallpaperBean;
import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.DalvonixTools;
import com.dalvonix.creativewallpapers.util.HttpUtils;
import com.dalvonix.creativewallpapers.util.StringUtil;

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
 * Acts as its own click listener for the toolbar buttons and as the gesture listener for both page
 * containers, so taps and flings on either page reach the same methods.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,
		GestureDetector.OnGestureListener {

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; the first six are public,
	 * UPLOAD_DIALOG is private.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Sort suffixes handed to app.setUrlType by the three sort buttons and by status 1; how they
	 * change the requested URL is up to DalvonixApp.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * The two page containers. onShowImage draws into view1 when it is VISIBLE and into view2
	 * otherwise, so the visibility swap in onFling decides where a page lands.
	 */
	public RelativeLayout view1, view2;
	public GestureDetector mGestureDetector;
	public Animation right_in, left_out, in_left, out_right, fade_in, fade_out;

	private DalvonixApp app;
	private LinearLayout menus;
	private ViewFlipper viewFlipper;
	private ImageButton searchbutton;
	private TextView popularbutton, latestbutton, randombutton, pageText;
	private ImageView showmenu;
	public static EditText searchtext;
	private Gallery categallery;
	private ExpandableListView catelist;
	private MyGalleryAdapter galleryAdapter;
	private MyAdapter myAdapter;
	private RelativeLayout searchview;
	/**
	 * Loading spinners for the four thumbnail slots, indexed 0 to 3 like the image views in
	 * imageViewMap.
	 */
	private ArrayList<ProgressBar> processs;
	private ProgressBar loading;
	/**
	 * Labels "page 1" to "page N" built by LoadPageCountTask and listed by the page picker dialog.
	 */
	private String[] pagenum;
	/**
	 * pageCount is written from LoadPageCountTask's background thread; currPage is 1-based, and
	 * the handlers and workers compare every page they receive against it.
	 */
	public int pageCount;
	public int currPage;

	/**
	 * Maps "view1" and "view2" to the four ImageViews of that container, in slot order 0 to 3.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog, noSearchDataDialog, noFavoriteDialog,
			noHistoryDialog;
	/**
	 * URLs whose list or image download is running; both worker classes skip a URL already here,
	 * so the same page list or thumbnail is not fetched twice at once.
	 */
	private Vector<String> runThreads = new Vector<String>();

	/**
	 * Runs on the UI thread and receives the codes posted by the workers and by the page logic: 6
	 * and 7 show and hide the list spinner, 11 and 12 handle an empty result, 13 marks a slot as
	 * loading, and 15 and 16 start list downloads.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			int position;
			switch (msg.what) {

			case 6:
				loading.setVisibility(View.VISIBLE);
				break;

			case 7:
				loading.setVisibility(View.GONE);

				break;

			// currPage is set to 1 before each onShowImage call, so that call treats page 1 as
			// current and clears every slot instead of returning early.
			case 11:// 请求没有数据
				for (int i = 0; i < 4; i++) {
					currPage = pageCount = 1;
					onShowImage(1, i, false, null);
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

				// After two seconds code 12 dismisses the empty-result dialog that was just shown.
				Message msg2 = handler.obtainMessage();
				msg2.what = 12;
				handler.sendMessageDelayed(msg2, 2000);
				break;

			// For statuses 1, 3, 4 and 5 the ViewFlipper moves to its next child after the dialog
			// closes, while search puts focus back in the search box so a new term can be typed.
			case 12:// 无数据Dialog消除 显示主界面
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
			// Sent by LoadImageThread for the current page only; the slot gets its spinner and
			// placeholder background while the download runs.
			case 13:
				position = msg.arg1;
				showImageProcess(position);

				break;

			// Prefetches a neighbour page list. It must lie in 1..pageCount, be at most one page
			// from currPage and not be cached yet; with currPage 3 and pageCount 3, arg1 4 is
			// dropped and arg1 2 loads only when page 2 is not cached.
			case 15: // load more 图片集合
				int nextpage = msg.arg1;
				if (nextpage > 0 && nextpage <= pageCount
						&& Math.abs(nextpage - currPage) <= 1
						&& app.getCacheData(nextpage) == null)
					app.tpe.execute(new LoadImageListThread(nextpage));
				else
					return;
				break;

			// Same range checks as 15 but without the cache test; readCacheForServer sends this
			// when the current page has no cached list.
			case 16:
				int nextpage2 = msg.arg1;
				if (nextpage2 > 0 && nextpage2 <= pageCount
						&& Math.abs(nextpage2 - currPage) <= 1) {
					AWLog.i("Load list:" + nextpage2);
					app.tpe.execute(new LoadImageListThread(nextpage2));
				} else
					return;
				break;
			}
		}
	};

	/**
	 * Runs CacheFileMonitorTimer on its own thread, scheduled in startJob and cancelled in
	 * onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * requestWindowFeature has to run before setContentView, and initView, initAdView,
	 * initAnimation and initMainView must bind the views before changeAppStatus(1) starts loading,
	 * because the loaders read those fields.
	 */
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
		changeAppStatus(1);

	}

	/**
	 * Sets the status and starts the matching load. The empty-search check comes before setStatus,
	 * so a rejected search leaves the current status and its pages as they were.
	 */
	private void changeAppStatus(int action) {
		if (action == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != action)
			app.setStatus(action);

		switch (app.getStatus()) {

		// Status 1 goes through startJob, which also checks the network and starts the category,
		// settings and cache-trim jobs; the other statuses only recount pages.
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
			// Hides the soft keyboard before the search load begins.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// Passing 3 reaches buttonCheck's default branch, since resource ids are never that
			// small, so all three sort buttons are shown unselected.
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
	 * Shows the slot's spinner and, through onShowImage with a null bitmap, clears the slot to the
	 * placeholder background.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(android.view.View.VISIBLE);
		onShowImage(currPage, position, true, null);

	}

	/**
	 * With no active network it only shows a dialog whose button sets isflinish and closes the
	 * activity; otherwise it starts every initial job.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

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
									finish();
								}
							}).show();

		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after 60 seconds, then every 60 seconds.
			timer.schedule(task, 60 * 1000, 60 * 1000);

			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute runs AsyncTasks one at a time. InitAppTask can
			// sleep for the server-given delay, so it goes on the thread pool to keep the page and
			// category tasks from waiting behind it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}

	}

	/**
	 * Fetches remote settings JSON, stores the recommended app, share texts and share picture
	 * texts in the application object, and then decides whether to broadcast the recommendation
	 * alert.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NO_ALERT = 5;
		static final int NET_ERROR = 4;
		static final int NEED_INSTALL = 3;

		/**
		 * The first request's response is ignored, and only the second is parsed. Any missing key
		 * throws JSONException and ends up as NET_ERROR, and an empty or null response gives
		 * NET_ERROR too.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://status.example/status.php");
			String result = HttpUtils
					.requestXML("http://settings.example/setting");
			String language = Locale.getDefault().getLanguage();
			int isAlert;
			try {
				if (result != null && result.length() > 0) {
					JSONObject data = new JSONObject(result);
					app.setRecommend_app(data.getString("recommend_app"));
					app.setRecommend_app_version(data
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(data
							.getString("recommend_app_icon"));
					JSONObject recommendTitle = data
							.getJSONObject("recommend_app_title");
					JSONObject recommendDescription = data
							.getJSONObject("recommend_app_description");

					// Each localized field is read with the key "cn" for the language "zh" and
					// "en" for every other one.
					if (language.equals("zh")) {
						app.setRecommend_app_title(recommendTitle
								.getString("cn"));
						app.setRecommend_app_description(recommendDescription
								.getString("cn"));
					} else {
						app.setRecommend_app_title(recommendTitle
								.getString("en"));
						app.setRecommend_app_description(recommendDescription
								.getString("en"));
					}

					app.setShare_app(data.getString("share_app"));
					JSONObject shareDesciption = data
							.getJSONObject("share_app_description");
					JSONObject shareTitle = data
							.getJSONObject("share_app_title");
					if (language.equals("zh")) {
						app.setShare_app_description(shareDesciption
								.getString("cn"));
						app.setShare_app_title(shareTitle.getString("cn"));
					} else {
						app.setShare_app_description(shareDesciption
								.getString("en"));
						app.setShare_app_title(shareTitle.getString("en"));
					}

					JSONObject picTitle = data
							.getJSONObject("share_picture_title");
					JSONObject picDescription = data
							.getJSONObject("share_picture_description");

					if (language.equals("zh")) {
						app.setShare_picture_description(picDescription
								.getString("cn"));
						app.setShare_picture_title(picTitle.getString("cn"));
					} else {
						app.setShare_picture_description(picDescription
								.getString("en"));
						app.setShare_picture_title(picTitle.getString("en"));
					}

					// A delay of 0 turns the alert off. Otherwise the recommended icon has to be
					// cached first, and the thread then sleeps that many seconds (30 gives 30000
					// ms) before checking for the package.
					long timeDelay = data.getLong("recomment_alert_time");
					if (timeDelay == 0) {

						isAlert = NO_ALERT;
					} else {
						Bitmap bm = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this,
								app.getRecommend_app_icon(), false, true);
						if (bm == null)
							isAlert = NET_ERROR;// 图片数据获取失败

						else {
							try {
								Thread.sleep(1000 * timeDelay);
							} catch (InterruptedException e) {

								e.printStackTrace();
							}
							// 未安装时抛出 NameNotFoundException
							getPackageManager()
									.getPackageInfo(app.getRecommend_app(), 0);
							// Reached when getPackageInfo does not throw, that is when the package
							// is installed; onPostExecute has no branch for 6, so nothing is
							// broadcast.
							isAlert = 6;
						}

					}
				} else {
					isAlert = NET_ERROR;
				}

			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				isAlert = NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				isAlert = NET_ERROR;
			}
			return isAlert;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// NEED_INSTALL and NEED_UPDATE send the same broadcast, carrying the stored
			// recommendation fields as extras, to whatever receiver listens for the alert action.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_INSTALL:
				// needInstall
				Intent it1 = new Intent();
				it1.setAction("com.dalvonix.creativewallpapers.alert");
				it1.putExtra("app", app.getRecommend_app());
				it1.putExtra("app_version", app.getRecommend_app_version());
				it1.putExtra("app_icon", app.getRecommend_app_icon());
				it1.putExtra("title", app.getRecommend_app_title());
				it1.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it1);
				break;
			case NEED_UPDATE:
				Intent it2 = new Intent();
				it2.setAction("com.dalvonix.creativewallpapers.alert");
				it2.putExtra("app", app.getRecommend_app());
				it2.putExtra("app_version", app.getRecommend_app_version());
				it2.putExtra("app_icon", app.getRecommend_app_icon());
				it2.putExtra("title", app.getRecommend_app_title());
				it2.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it2);

				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");

				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;

			}
		}
	}

	/**
	 * Same text as the action string written out in InitAppTask.onPostExecute.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.creativewallpapers.alert";

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");

		// Stops the cache-trim task so it does not keep deleting files after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Direction of the last page turn, true for forward; willLoadMore reads it to choose which
	 * neighbour to fetch first.
	 */
	private boolean isNext;

	/**
	 * Posts two code-15 prefetches for the pages on either side. After a forward turn to page 4,
	 * page 5 is requested after 2 s and page 3 after 3 s; after a backward turn the delays swap,
	 * and out-of-range pages are dropped by the handler.
	 */
	private void willLoadMore(int pagenum) {

		int time1, time2;

		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}

		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = pagenum + 1;
		handler.sendMessageDelayed(msg1, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = pagenum - 1;
		handler.sendMessageDelayed(msg2, time2);

	}

	/**
	 * Called after currPage changes: it fills the slots from the source that fits the status,
	 * updates the label (for example "3/10") and schedules prefetches of the neighbour pages.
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
	 * Shows up to four local photos. For each entry it reads the "s240" form of the URL from
	 * storage, and when that file is missing it asks imageHandler to download it 500 ms later;
	 * slots past the list are cleared.
	 */
	private void readCacheForLocal(int currPage) {

		List<String> datas = app.createCurrPageData(currPage);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < datas.size()) {
				Bitmap bitmap = DalvonixTools.readImage(this, StringUtil
						.reDoUrl(datas.get(i), "s240"), false);
				// The placeholder background is set here even when a stored bitmap is shown.
				onShowImage(currPage, i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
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
	 * Uses the cached server list for this page. When there is none, it clears the four slots and
	 * asks the handler for the list 500 ms later; when there is one, it shows stored thumbnails
	 * and schedules downloads for the missing ones.
	 */
	private void readCacheForServer(int currPage) {
		ArrayList<WallpaperBean> datas = app.getCacheData(currPage);

		if (datas == null) {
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
				if (i < datas.size()) {
					Bitmap bitmap = DalvonixTools.readImage(this, datas.get(i).thumbnail, false);
					onShowImage(currPage, i, (bitmap == null), bitmap);
					
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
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
	 * Result of a load that finished after the user moved on: page differs from currPage, so the
	 * bitmap is recycled and nothing is drawn. isShowDefault chooses the placeholder background,
	 * and a null bitmap clears the image.
	 */
	private void onShowImage(int page, int position, boolean isShowDefault,
			Bitmap bitmap) {
		if (page != this.currPage) {
			if (bitmap != null)
				bitmap.recycle();
			return;
		}

		ArrayList<ImageView> views;
		if (view1.getVisibility() == View.VISIBLE)
			views = imageViewMap.get("view1");
		else
			views = imageViewMap.get("view2");

		if (views != null) {
			ImageView view = views.get(position);
			view.setImageBitmap(bitmap);
			if (isShowDefault)
				view.setBackgroundResource(R.drawable.imageback);
			else
				view.setBackgroundDrawable(null);
		}
		// The slot's spinner is hidden only when a real bitmap arrives, so a cleared slot keeps a
		// spinner that showImageProcess made visible.
		if (bitmap != null && page == currPage) {
			processs.get(position).setVisibility(View.GONE);
		}

	}

	/**
	 * Menu item ids; MENU_UPLOAD opens the upload dialog and then falls through to the superclass
	 * handler.
	 */
	private static final int MENU_APP = 2;
	private static final int MENU_INFO = 1;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_SHARE = 6;
	private static final int MENU_UPLOAD = 5;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_INFO, Menu.NONE, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');

		menu.add(Menu.NONE, MENU_APP, Menu.NONE, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');

		menu.add(Menu.NONE, MENU_SEARCH, Menu.NONE, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut(
						'Q');

		menu.add(Menu.NONE, MENU_UPLOAD, Menu.NONE, getText(R.string.upload))
					.setIcon(android.R.drawable.ic_menu_upload)
					.setAlphabeticShortcut('U');
			
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share)
				.setAlphabeticShortcut('S');

		menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE,
				getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');

		return true;
	}
	
	/**
	 * ret is true for every handled item except upload, whose result comes from
	 * super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean ret = true;

		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;

		// Opens the search bar and hides the page label, the menu button and the menu bar that
		// would overlap it.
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
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}

			break;
		case MENU_PREFERENCES:
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);

			break;

		// Sharing does nothing until InitAppTask has stored a share title.
		case MENU_SHARE:
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);   
			    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   
			    shareIntent.putExtra(Intent.EXTRA_SUBJECT,app.getShare_app_title() );   
			    shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());   
			    shareIntent.setType("text/plain");
			    startActivity(shareIntent);
				}
			break;

		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// 继续执行 default
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	/**
	 * Loads the page-turn and fade animations and attaches listeners that keep the menu bar, the
	 * menu button and the page label from being shown together: fade_in shows the bar, fade_out
	 * hides it, and the page-turn animations choose between them.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);

		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// At the start of fade_in the menu button and page label are hidden; the bar itself is
		// made visible only at the end.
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

		// Played on the page coming in after a forward turn: it fades a visible menu bar out,
		// restores the menu button and label if they are hidden, and closes the search bar.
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

		// Played on the page coming in after a backward turn; arriving at page 1 fades the menu
		// bar back in.
		in_left.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1)
					menus.startAnimation(fade_in);
				else if (menus.getVisibility() == View.VISIBLE)
					menus.startAnimation(fade_out);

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
			viewFlipper.showNext();
			break;

		// Each sort button highlights itself, stores its suffix and reloads through status 5,
		// which keeps the current category URL.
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

		// Dialog items are 0-based, so choosing the third entry gives currPage 3.
		case R.id.pageText:
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book).setItems(pagenum,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									currPage = which + 1;
									onChangeBegin();
								}
							}).show();
			break;

		case R.id.menubutton:// 分类

			viewFlipper.showNext();
			break;
		}
	}

	/**
	 * Returning true claims the touch at ACTION_DOWN, so the GestureDetector goes on to see the
	 * rest of the gesture and can report taps and flings.
	 */
	@Override
	public boolean onDown(MotionEvent e) {

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Turns a tap into a slot index with get4Position and opens PhotoActivity for it. For server
	 * statuses the current page's list must be cached and long enough to hold that slot, and for
	 * local statuses the index must fall inside the local page data.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;

		switch (app.getStatus()) {

		case 1:
		case 2:
		case 5:
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> datas = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (datas == null || datas.size() <= 0)
					return false;
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= datas.size())
					return false;
			} else {
				return false;
			}
			break;

		case 3:
		case 4:
			List<String> datas = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());

			if (position >= datas.size())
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

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * A swipe counts as a page turn only if it drifts at most 250 px vertically, moves more than
	 * 100 px horizontally and has a horizontal speed above 200. Moving left turns forward and
	 * moving right turns back.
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
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				// currPage and the container visibility change before onChangeBegin, so
				// onShowImage accepts the new page and draws it into the container that just
				// became visible.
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

	public void tolMessage(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collects both containers' four ImageViews into imageViewMap and sends touches on either
	 * container to one shared GestureDetector.
	 */
	private void initMainView() {

		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> views1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			views1.add((ImageView) findViewById(imgs1[i]));
		}

		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> views2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			views2.add((ImageView) findViewById(imgs2[i]));
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", views1);
		imageViewMap.put("view2", views2);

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
	 * Binds the toolbar views to this activity's onClick and sets up the category list and the
	 * category gallery.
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
		// A category tap flips back to the page view. Entries titled "Favorites" or "History"
		// switch to status 3 or 4; any other entry loads its source URL with the latest sort under
		// status 5.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();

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
		// Selecting a gallery tab scrolls the expandable list to the group at the same index.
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
	 * One gallery tab per app.categoryTag entry, recycling convertView.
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

			String section = app.categoryTag.get(position);
			grouptext.setText(section);

			return convertView;
		}
	}

	/**
	 * Groups come from app.categoryTag and children from app.categoryChild at the same index, an
	 * alignment that LoadCategorysTask builds.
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

			// Chooses rounded corners by place in the group: a lone child is rounded all round,
			// the first child on top, the last child at the bottom, and the middle ones not at
			// all.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else {
				if (childPosition == 0)
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				else
					if (isLastChild)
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
			if ("Favorites".equals(ac.getTitle())) {

				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {

				child_icon
						.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
				// Other categories show their cover bitmap, which stays null until
				// LoadCategorysTask has downloaded it.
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
	 * Back presses and other finish calls first show the FLINISH_APP confirmation. Its OK button
	 * sets isflinish and calls finish again, which closes the database helper and really finishes.
	 */
	@Override
	public void finish() {
		// 释放资源
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			this.showDialog(FLINISH_APP);
		}
	}

	private boolean isflinish = false;

	/**
	 * Loads the category tree in the background, publishes it so the adapters are built on the UI
	 * thread, then downloads each cover and asks the list to redraw after each one.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			String url = getString(R.string.category_url);
			HashMap datas = DataCenter.getCategoryList(url);

			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				// Builds categoryChild in the same order as categoryTag, so group index i of
				// MyAdapter takes its children from data under tag i.
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {

					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// The Favorites and History entries use built-in icons, so no cover is
						// fetched for them.
						if (!"Favorites".equals(ac.getTitle())
								&& !"History".equals(ac.getTitle())) {
							String temp = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheImage(
									WallpapersBoxActivity.this, temp, true, true);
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

				// The gallery strip is shown only with more than two groups; with fewer it is
				// hidden.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else
					categallery.setVisibility(View.GONE);

				for (int i = 0; i < app.categoryTag.size(); i++)
					catelist.expandGroup(i);

				break;

			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Adds a 320 by 52 dp ad banner at the bottom centre of the root layout. At density 1.5 the
	 * width is (int)(480 + 0.5) = 480 px and the height (int)(78 + 0.5) = 78 px, and the ad config
	 * expires after 5 minutes.
	 */
	public void initAdView() {

		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);

		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		float DENSITY = this.getResources().getDisplayMetrics().density;

		int w = (int) (320 * DENSITY + 0.5f);
		int h = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				w, h);

		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout wallpaperbox = (RelativeLayout) this
				.findViewById(R.id.wallpaperbox);

		wallpaperbox.addView(adWhirlLayout, adWhirlLayoutParams);

		wallpaperbox.invalidate();
	}

	/**
	 * Works out pageCount for the current status, builds the page labels and then shows the first
	 * page through onChangeBegin; a count of 0 sends handler code 11 instead.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// The load dialog is skipped for the local statuses 3 and 4.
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
				// Counts are cached by the page-0 URL, and only positive ones, so a failed count
				// is retried on the next load.
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;

			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to four photos per page: 9 photos give (9 - 1) / 4 + 1 = 3 pages,
					// and 4 photos give 1.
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
				// onChangeBegin touches views, so it runs through onProgressUpdate on the UI
				// thread rather than here.
				publishProgress(CHANGE_VIEW);
			} else
				handler.sendEmptyMessage(11);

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
				if (loadDataDialog != null && loadDataDialog.isShowing())
					loadDataDialog.dismiss();

				break;
			}
		}
	}

	/**
	 * Runs on the Timer thread. When the app's private file count reaches 60 or more, it deletes
	 * every file not starting with "cate_" for any status from 1 to 5.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] result = fileList();
			if (result != null && result.length > 0) {

				AWLog.i("curr cache file count :" + result.length);
				if (result.length >= 60) {
					for (String fileName : result) {
						if (fileName.startsWith("cate_")) {
							continue;
						}
						switch (app.getStatus()) {
						case 1:
						case 2:
						case 5:
							deleteFile(fileName);
							break;
						case 3:
						case 4:
							deleteFile(fileName);

							break;
						}
					}
				}

			}
		}
	}

	/**
	 * Downloads one thumbnail for a page and slot. It acts only when that page is within one page
	 * of currPage, and it recycles the result if the user has left the page by the time the
	 * download ends.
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

				// 不是当前页的话不显示正在加载
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}

				// The URL comes from the cached server list for statuses 1, 2 and 5, or from the
				// "s240" form of the local entry for 3 and 4; it stays empty when the slot is past
				// the list.
				String url = "";
				switch (app.getStatus()) {

				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> datas = app.getCacheData(page);
					if (datas != null && position < datas.size())
						url = datas.get(position).thumbnail;

					break;

				case 3:
				case 4:

					List<String> data2 = app.createCurrPageData(page);

					if (position < data2.size())
						url = StringUtil.reDoUrl(data2.get(position), "s240");

					break;
				}
				if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url, false, false);
					runThreads.remove(url);

					if (bitmap != null) {

						if (page == currPage) {
							// 立即显示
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
	}

	/**
	 * Downloads the thumbnail list for a page and caches it under app.currURL(page), so neighbour
	 * pages are ready before the user turns to them.
	 */
	class LoadImageListThread implements Runnable {

		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {

			if (Math.abs(page - currPage) <= 1) {

				if (page == currPage)
					handler.sendEmptyMessage(6);

				String url = app.currURL(page);
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					ArrayList<WallpaperBean> result = DataCenter
							.GetImageList(url);
					runThreads.remove(url);
					if (result != null && result.size() > 0) {
						DalvonixApp.cache.put(url, result);

						// The difference can only be below 1 when page equals currPage, so only
						// the current page shows thumbnails right away: stored ones are posted
						// directly and missing ones go to LoadImageThread.
						if (Math.abs(page - currPage) < 1) {
							handler.sendEmptyMessage(7);
							for (int i = 0; i < result.size(); i++) {
								WallpaperBean bean = result.get(i);
								Bitmap bitmap = DalvonixTools.readImage(
										WallpapersBoxActivity.this,
										bean.thumbnail, false);
								if (bitmap == null) {

									app.tpe.execute(new LoadImageThread(page, i));
								}else{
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
	}

	/**
	 * Carries image work back to the UI thread: code 2 retries a download while the page is still
	 * in range, and code 5 hands a bitmap to onShowImage, which recycles it if the page is no
	 * longer current.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			boolean isDefault;
			int pos1, pos2;
			Bitmap temp;
			switch (msg.what) {

			case 2:
				pos1 = msg.arg1;
				pos2 = msg.arg2;
				if (pos1 > 0 && pos1 <= pageCount
						&& Math.abs(pos1 - currPage) <= 1)
					app.tpe.execute(new LoadImageThread(pos1, pos2));
				else
					return;
				break;

			case 5:// 是否显示Loading动画

				pos1 = msg.arg1;
				pos2 = msg.arg2;
				temp = (Bitmap) msg.obj;
				isDefault = (temp == null);
				onShowImage(pos1, pos2, isDefault, temp);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Highlights the pressed sort button and shows the other two unselected; any other id
	 * unselects all three.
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
	 * Builds each dialog the first time its id is shown; later showDialog calls reuse it, so
	 * fields such as nodataDialog keep pointing at the live instance that handler code 12
	 * dismisses.
	 */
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

		// Confirms leaving the app: OK sets isflinish so the next finish call really ends the
		// activity, and Cancel just closes the dialog.
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp)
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
			
		// Shows the upload terms and opens UploadActivity on OK.
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
			.setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							Intent it = new Intent(WallpapersBoxActivity.this,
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
		}
		return dialog;
	}

}
