/*
 * Shows wallpapers four thumbnails to a page, on two grid views that take turns as the visible
 * page when the user flings sideways; a second child of the view flipper holds the category list.
 * A status number kept on the application object (1 latest, 2 search, 3 favorites, 4 history, 5
 * category) picks the source. Statuses 1, 2 and 5 use server lists cached in DalvonixApp.cache
 * under app.currURL(page); statuses 3 and 4 use local photo urls from the database.
 * changeAppStatus starts LoadPageCountTask, which sets pageCount and calls onChangeBegin; that
 * draws the current page from cache and schedules prefetch of the neighbouring pages through
 * handler. Runnables on app.tpe fetch lists and thumbnails and post bitmaps back to imageHandler,
 * and they read currPage to drop work for pages more than one step away.
 */
package com.dalvonix.hzwallpapers3d;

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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.hzwallpapers3d.adapter.MyAdapter;
import com.dalvonix.hzwallpapers3d.adapter.MyGalleryAdapter;
import com.dalvonix.hzwallpapers3d.data.DalvonixCategory;
import com.dalvonix.hzwallpapers3d.data.DalvonixOperateLog;
import com.dalvonix.hzwallpapers3d.data.DalvonixProp;
import com.dalvonix.hzwallpapers3d.data.DalvonixWallpaper;
import com.dalvonix.hzwallpapers3d.data.DataCenter;
import com.dalvonix.hzwallpapers3d.util.AWLog;
import com.dalvonix.hzwallpapers3d.util.DalvonixTools;
import com.dalvonix.hzwallpapers3d.util.HttpUtils;
import com.dalvonix.hzwallpapers3d.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity listens for clicks on its header buttons and for gestures on both page grids; its
 * ad interface callback is empty.
 */
public class WallpapersBoxActivity extends Activity implements
		AdWhirlLayout.AdWhirlInterface, View.OnClickListener, GestureDetector.OnGestureListener{

	/**
	 * Handler message code for fetching a page's list; readCacheForServer sends the literal 2 to
	 * reach the same case. It shares its value with NO_DATA, but the two go to different receivers
	 * (the handler and showDialog).
	 */
	private static final int LOAD_MORE = 2;
	private ViewFlipper viewFlipper;

	/**
	 * Dialog ids for showDialog, built in onCreateDialog; they share one id space with FLINISH_APP
	 * and UPLOAD_DIALOG, so all seven values must stay distinct.
	 */
	private static final int ALERT_LOAD_DATA = 1;
	private static final int NO_DATA = 2;
	private static final int NO_SEARCH_DATA = 4;
	private static final int NO_FAVORITE_DATA = 5;
	private static final int NO_HISTORY_DATA = 6;
	/**
	 * Action of the recommended-app broadcast that InitAppTask sends.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.hzwallpapers3d.alert";

	/**
	 * Url type values that the tab buttons and category picks hand to app.setUrlType.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Created the first time onCreateDialog runs for each id and null until then, which is why
	 * handler message 7 checks each one before dismissing it.
	 */
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;

	private Context context;
	private LinearLayout view_menus;
	private TextView btn_page;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	/**
	 * One spinner per grid slot; index 0 to 3 matches the ImageView index in both lists of
	 * imageViewMap.
	 */
	private ArrayList<ProgressBar> processs;
	/**
	 * Page-wide spinner, shown by handler message 4 and hidden by message 5 or when a cached page
	 * is drawn.
	 */
	private ProgressBar loading;
	private ProgressBar press_load_category;
	private RelativeLayout view_search;
	private ImageView btn_toggle_search;
	private TextView btn_popular;
	private TextView btn_latest;
	private TextView btn_random;
	public EditText searchtext;

	/**
	 * Keys "view1" and "view2", each mapped to that grid's four ImageViews; onShowImage picks the
	 * list of whichever grid is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	public RelativeLayout view1, view2;
	public GestureDetector mGestureDetector;
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	/**
	 * Set by onFling, true after a forward swipe; willLoadMore uses it to decide which neighbour
	 * to fetch first.
	 */
	private boolean isNext;

	private DalvonixApp app;

	/**
	 * One-based page on screen, read by the background runnables to skip stale pages.
	 */
	private int currPage;
	/**
	 * Labels for the page picker, one per page, rebuilt whenever a positive page count is found.
	 */
	private String[] pagenum;
	/**
	 * Page total for the current source; zero makes LoadPageCountTask send handler message 6.
	 */
	private int pageCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AWLog.i("onCreate...");
		this.context = this;
		app = (DalvonixApp) getApplication();

		// full screen
		if (DalvonixApp.DH <= 480) {
			// When DalvonixApp.DH is 480 or less, the title bar is dropped and the window goes full
			// screen. requestWindowFeature has to precede setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		// The layout must be set before the init methods below, since they all look views up in
		// it.
		setContentView(R.layout.wallpaperbox);
		
		initView();
		initAdView();
		initAnimation();
		// initMainView has to run before changeAppStatus, because a cached page goes straight to
		// onShowImage, which reads imageViewMap and view1.
		initMainView();
		
		// The app starts in latest mode. That is the only path into startJob, so the network check
		// and the timers are set up once, here.
		changeAppStatus(1);
	}

	// status: 1 latest, 2 search, 3 favorites, 4 history, 5 category
	private void changeAppStatus(int statusflag){
		// An empty search is turned away before the status is stored, so the status stays as it
		// was.
		if(statusflag==2 && searchtext.getText().length()==0){
			DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
			return;
		}
		// The status is kept on the app object, where the loaders and the cache monitor read it.
		if(app.getStatus()!=statusflag){
			app.setStatus(statusflag);
		}
		switch (app.getStatus()) {
		case 1:
			// Latest mode resets the source to the default url and ordering, then goes through
			// startJob instead of starting the count task directly.
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if (searchtext.getText().length() == 0) {
				DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
				return;
			}
			app.setSearch_key(searchtext.getText().toString());

			// Hides the soft keyboard so the grid is not covered while results load.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);

			// no matching button id: all tab buttons unselected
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
		// Category mode keeps whatever url, url type and highlight the caller set just before.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}
	
	/**
	 * Highlights one tab button (white text, select background) and gives the other two black text
	 * on unselect backgrounds. Any id that matches none of them, such as the 3 passed by
	 * changeAppStatus, clears all three.
	 */
	void buttonCheck(int id) {

		switch (id) {
		case R.id.btn_latest:
			btn_latest
					.setBackgroundResource(R.drawable.button_left_radius_select);
			btn_latest.setTextColor(getResources()
					.getColor(android.R.color.white));
			btn_popular
					.setBackgroundResource(R.drawable.button_center_unselect);
			btn_popular.setTextColor(getResources().getColor(
					android.R.color.black));
			btn_random
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			btn_random.setTextColor(getResources().getColor(
					android.R.color.black));
			break;
		case R.id.btn_popular:
			btn_latest
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			btn_latest.setTextColor(getResources().getColor(
					android.R.color.black));
			btn_popular.setTextColor(getResources().getColor(
					android.R.color.white));
			btn_popular
					.setBackgroundResource(R.drawable.button_center_select);
			btn_random.setTextColor(getResources().getColor(
					android.R.color.black));
			btn_random
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.btn_random:
			btn_latest.setTextColor(getResources().getColor(
					android.R.color.black));
			btn_latest
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			btn_popular.setTextColor(getResources().getColor(
					android.R.color.black));
			btn_popular
					.setBackgroundResource(R.drawable.button_center_unselect);
			btn_random.setTextColor(getResources().getColor(
					android.R.color.white));
			btn_random
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;

		default:
			btn_latest.setTextColor(getResources().getColor(
					android.R.color.black));
			btn_latest
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			btn_popular.setTextColor(getResources().getColor(
					android.R.color.black));
			btn_popular
					.setBackgroundResource(R.drawable.button_center_unselect);
			btn_random.setTextColor(getResources().getColor(
					android.R.color.black));
			btn_random
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	/**
	 * Called from handler message 8 just before a thumbnail download: shows the slot spinner and
	 * blanks the slot on the placeholder background.
	 */
	private void showImageProcess(int page, int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(page, position, true, null);
	}

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network a dialog is shown instead. Its button sets isflinish, so finish()
		// closes the activity at once without asking for confirmation.
		if (connec.getActiveNetworkInfo() == null) {
			// no network: tell the user and quit
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
					R.string.net_err_title).setMessage(R.string.net_err)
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
			// The cache monitor first runs one minute in and then every minute.
			timer.schedule(task, 60 * 1000, 60 * 1000);

			// Log upload starts two minutes in and repeats every five minutes, only when logging
			// is on.
			if (DalvonixApp.is_log) {
				this.timer.schedule(new SendOperateLogTimer(),
						2 * 60 * 1000, 5 * 60 * 1000);
			}

			// The page count and the app properties load side by side; the count task is the one
			// that draws the first page.
			new LoadPageCountTask().execute(0);
			new InitAppTask().execute(0);
		}
	}

	/**
	 * Runs on the Timer thread. It counts the files in app-private storage whose names do not
	 * start with "cate_". When there are more than ten, it deletes every such file and keeps the
	 * category images. For example, 12 thumbnails and 3 cate_ files give a count of 12, and all 12
	 * thumbnails are removed.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);

				int count = 0;
				for (String path : files) {
					if (!path.startsWith("cate_")) {
						count++;
					}
				}
				if (count > 10) {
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
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");

		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Shared by the cache monitor and the log upload task, and created along with the activity.
	 */
	Timer timer = new Timer();

	/**
	 * Waits until at least 30 log rows are stored, joins their toString forms into one body and
	 * posts them in a single request. Only a reply of exactly "1" deletes the sent rows by id; on
	 * any other reply the rows stay and are sent again on a later run, together with any added
	 * since.
	 */
	class SendOperateLogTimer extends TimerTask {

		@Override
		public void run() {
			ArrayList<DalvonixOperateLog> logs = app.getDb().showOperateLog();
			if (logs != null && logs.size() >= 30) {
				StringBuffer sb = new StringBuffer();
				Iterator<DalvonixOperateLog> it = logs.iterator();
				while (it.hasNext()) {
					DalvonixOperateLog log = it.next();
					sb.append(log.toString());
				}

				AWLog.i("log:" + sb.toString());

				String url = "http://wo.wallpaper-api.example/operation.php";
				String result = HttpUtils.postOperateLog(url, sb.toString());
				AWLog.i("operate log result :" + result);
				if ("1".equals(result)) {
					it = logs.iterator();
					while (it.hasNext()) {
						DalvonixOperateLog log = it.next();
						app.getDb().deleteOperateLog(log.getId());
					}
				}
			}
		}

	}

	/**
	 * Redraws the current page from the cache that fits the status, updates the page label and
	 * schedules neighbour prefetch. Runs after the page count is found, after a page-picker choice
	 * and after each fling.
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


		// For example, page 3 of 12 reads "3/12".
		btn_page.setText(currPage + "/" + pageCount);
		
		this.willLoadMore(currPage);

	}
	
	/**
	 * Schedules loading of the neighbouring pages, the one in the direction of travel first.
	 * @param page
	 */
	private void willLoadMore(int page){
		int time1;
		int time2;
		// Going forward, page+1 is fetched after 2 s and page-1 after 3 s; going back, the delays
		// swap. The LOAD_MORE case checks bounds when the message fires, so page 0 from page 1 is
		// dropped, and so is a target the user has moved more than one page away from.
		if (isNext) {
			time1=2*1000;
			time2=3*1000;
		} else {
			time1=3*1000;
			time2=2*1000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what = LOAD_MORE;
		msg1.arg1 = page+1;
		handler.sendMessageDelayed(msg1,time1);
		
		Message msg2 = handler.obtainMessage();
		msg2.what = LOAD_MORE;
		msg2.arg1 = page-1;
		handler.sendMessageDelayed(msg2,time2);
	}

	/**
	 * For local modes: takes up to four photo urls for the page and reads each one's "s240"
	 * variant from the file cache. A hit is shown at once. A miss keeps the placeholder and asks
	 * imageHandler for a download after 500 ms. Slots past the end of the list are cleared.
	 */
	private void readCacheForLocal(int page){
		List<String> data = app.createCurrPageData(page);

		// No list has to be fetched here, so the page spinner is hidden straight away.
		loading.setVisibility(View.GONE);
		for (int index = 0; index < 4; index++) {
			if (index < data.size()) {
				String url = data.get(index);

				Bitmap map = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
				onShowImage(page, index, true, map);
				if (map == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = page;
					msg.arg2 = index;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				onShowImage(page, index, false, null);
			}
		}
	}

	private void readCacheForServer(int page){
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// A null list means this page has not been fetched yet. All four slots are cleared and a
		// list fetch for this page is queued after 500 ms.
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}

			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int index = 0; index < 4; index++) {
				if (index < beans.size()) {
					Bitmap map = DalvonixTools.readImage(this,
							beans.get(index).thumbnail);
					// On a miss, discolor stays true so the placeholder background shows until
					// imageHandler delivers the bitmap.
					onShowImage(page, index, map == null, map);

					if (map == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = page;
						msg.arg2 = index;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					onShowImage(page, index, false, null);
				}

			}
		}
	}
	
	/**
	 * Runs on the main thread. Codes: LOAD_MORE fetches a page list; 4 and 5 show and hide the
	 * page spinner; 6 handles an empty source; 7 closes the empty-source dialog; 8 shows a slot
	 * spinner.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_MORE:
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					// A neighbour whose list is already cached is not fetched again.
					if (app.getCacheData(page) == null) {
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
				break;
			case 4:
				loading.setVisibility(View.VISIBLE);
				break;
			case 5:
				loading.setVisibility(View.GONE);
				break;
			case 6:
				// With no data, both page counters go back to 1 and all four slots are cleared
				// before the dialog that fits the status appears.
				for (int i = 0; i < 4; i++) {
					pageCount = currPage = 1;
					onShowImage(pageCount, i, false, null);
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

				// The empty-source dialog closes itself two seconds later through message 7.
				Message msg1 = handler.obtainMessage();
				msg1.what = 7;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			// Search mode puts focus back in the search box; the other modes also move the flipper
			// to its next child.
			case 7:
				switch (app.getStatus()) {
				case 1:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3:
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if (dialog_no_history_data != null) {
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 5:
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;

				}

				break;
			case 8:
				// Sent by LoadImageThread, only for the page on screen, before its download
				// begins.
				page = msg.arg1;
				int posi = msg.arg2;
				showImageProcess(page, posi);
				break;
			}
		}

	};

	/**
	 * Runs on app.tpe and fetches the wallpaper list for one page. A non-empty list is stored in
	 * DalvonixApp.cache under the page url. Then each thumbnail is read from the file cache and
	 * posted to imageHandler as message 3, or handed to a LoadImageThread when it is not cached
	 * yet.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			// skip pages no longer next to the current one
			if (Math.abs(page - currPage) > 1)
				return;

			// Only the page on screen shows the loading spinner. Message 5 hides it once a
			// list arrives or the fetch fails.
			if (page == currPage) {
				handler.sendEmptyMessage(4);
			}

			String url = app.currURL(page);
			// The url is marked in runUrls before the fetch and unmarked after it. A run that
			// finds it marked does nothing, and so sends no hide message either.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);
				ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
				DalvonixApp.runUrls.remove(url);
				if (result != null && result.size() > 0) {
					// The list is cached even if the user has moved on, so a later visit reads it
					// without a new fetch.
					DalvonixApp.cache.put(url, result);
					// The fetch can take a while, so distance from the current page is checked
					// again before any images are drawn.
					if (Math.abs(page - currPage) > 1)
						return;
					
					handler.sendEmptyMessage(5);
					
					for (int index = 0; index < result.size(); index++) {
						DalvonixWallpaper bean = result.get(index);
						Bitmap map = DalvonixTools.readImage(context, bean.thumbnail);
						if (map == null) {
							/* load current page data */
							app.tpe.execute(new LoadImageThread(page,index));
						}else{
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = index;
							msg.obj = map;
							msg.what = 3;
							msg.sendToTarget();
						}
					}
				} else if (page == currPage) {
					handler.sendEmptyMessage(5);
				}
			}
		}

	}

	/**
	 * Downloads one thumbnail (slot position of page) into the file cache through
	 * DalvonixTools.cacheImage. Server modes take the url from the cached page list; local modes
	 * take the "s240" variant of the local url. The bitmap is posted to imageHandler only if the
	 * page is still current; otherwise it is recycled.
	 */
	private class LoadImageThread implements Runnable {
		private int page, position;
		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			// skip pages no longer next to the current one
			if (Math.abs(page - currPage) > 1)
				return;

			if (page == currPage) {
				Message msg1 = handler.obtainMessage();
				msg1.what = 8;
				msg1.arg1 = page;
				msg1.arg2 = position;
				msg1.sendToTarget();
			}

			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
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

			// A url already being downloaded by another runnable is skipped, so each file is
			// fetched once at a time.
			if (!DalvonixApp.runUrls.contains(url)) {
				DalvonixApp.runUrls.add(url);

				Bitmap map = DalvonixTools.cacheImage(context, url);

				DalvonixApp.runUrls.remove(url);
				if (map != null) {
					if (page == currPage) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = position;
						msg.obj = map;
						msg.what = 3;
						msg.sendToTarget();
					} else {
						// Nothing will display a bitmap for a page that is off screen, so its
						// memory is released here.
						map.recycle();
					}
				}
			}
		}
	}

	/**
	 * Message 1 queues a download for (page, slot) if the page is still in range and next to the
	 * current one. Message 3 shows a bitmap that has arrived.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int page = msg.arg1;
				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page,msg.arg2));
				}
				break;
			case 3:
				page = msg.arg1;
				int position = msg.arg2;
				Bitmap map = (Bitmap) msg.obj;

				// A null bitmap keeps the placeholder background behind the slot.
				onShowImage(page, position, map != null ? false : true, map);

				break;
			}
		}

	};

	/**
	 * Acts only when page equals currPage; for any other page a given bitmap is recycled. It draws
	 * into slot i (0 to 3) of whichever grid is visible. A bitmap hides the slot spinner and fades
	 * in; null clears the image. discolor true puts the imageback placeholder behind the slot,
	 * false removes the background.
	 */
	private void onShowImage(int page, int i, boolean discolor,
			Bitmap map) {
		if (page != currPage) {
			if (map != null)
				map.recycle();
		} else {

			ArrayList<ImageView> imageViews;
			if (view1.getVisibility() == View.VISIBLE) {
				imageViews = imageViewMap.get("view1");
			} else {
				imageViews = imageViewMap.get("view2");
			}

			ImageView imageview = imageViews.get(i);
			if (map != null) {
				processs.get(i).setVisibility(View.GONE);
				imageview.setAnimation(AnimationUtils.loadAnimation(this,
						android.R.anim.fade_in));
				imageview.setImageBitmap(map);
			} else {
				imageview.setImageBitmap(null);
			}

			if (discolor) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);
		// Five items; the ids are the MENU_ constants declared below.
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
				android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
				android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
				android.R.drawable.ic_menu_preferences).setAlphabeticShortcut(
				'P');

		return true;
	}

	/**
	 * MENU_ values are menu item ids. FLINISH_APP and UPLOAD_DIALOG are dialog ids that share a
	 * space with ALERT_LOAD_DATA and the other dialog ids.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int FLINISH_APP = 3;

	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	private static final int UPLOAD_DIALOG = 7;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			// show the about
			Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			// open the market activity
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// Without an app that can open market links, ActivityNotFoundException is thrown; it
			// is logged and the item does nothing more.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_PREFERENCES:
			it = new Intent(WallpapersBoxActivity.this, SettingActivity.class);
			startActivity(it);
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			DalvonixProp prop = app.getProp();
			// Sharing needs properties loaded by InitAppTask with a non-empty title; otherwise the
			// item does nothing.
			if (prop != null && StringUtil.isNotNull(prop.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						prop.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						prop.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * The four slide animations are shared by page flips and by the search and menu toggle:
	 * right_in and left_out for forward, in_left and out_right for back.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	/**
	 * Leaving search brings the tab bar back and reloads category mode with the current url and
	 * type. Entering search only swaps the header and waits for the search button. Either way, all
	 * four slots on the current page are reset to placeholders.
	 */
	private void toggleSearchAndMenu() {

		if (view_search.getVisibility() == View.VISIBLE) {
			view_search.startAnimation(left_out);
			view_menus.startAnimation(right_in);

			view_search.setVisibility(View.GONE);
			view_menus.setVisibility(View.VISIBLE);
			btn_toggle_search.setImageResource(android.R.drawable.ic_menu_search);

			changeAppStatus(5);
		} else {
			view_menus.startAnimation(left_out);
			view_search.startAnimation(right_in);
			view_search.setVisibility(View.VISIBLE);
			view_menus.setVisibility(View.INVISIBLE);
			btn_toggle_search.setImageResource(R.drawable.large_tiles_48);
		}

		for (int i = 0; i < 4; i++) {
			onShowImage(currPage, i, true, null);
		}

	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.info:
			Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(i);
			break;
		case R.id.btn_tags:
			// load the categories
			new LoadCategorysTask().execute(true);
			// Categories load while the flipper moves to the list page.
			viewFlipper.showNext();
			break;
		case R.id.btn_latest:
			buttonCheck(R.id.btn_latest);
			// Each tab sets its url type and highlight, then reloads category mode with the
			// current source url.
			app.setUrlType(LATEST);
			changeAppStatus(5);
			break;
		case R.id.btn_popular:
			app.setUrlType(POPULAR);
			buttonCheck(R.id.btn_popular);
			changeAppStatus(5);
			break;
		case R.id.btn_random:
			buttonCheck(R.id.btn_random);
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		case R.id.btn_search:
			changeAppStatus(2);
			break;
		case R.id.btn_page:
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is zero-based, so item 0 is page 1. isNext is left as it was,
							// so prefetch order follows the last fling.
							currPage = which + 1;
							onChangeBegin();
						}
					}).show();
			break;
		case R.id.btn_upload:
			showDialog(UPLOAD_DIALOG);
			break;
		case R.id.btn_toggle_search:
			toggleSearchAndMenu();
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on the down event keeps the detector tracking the gesture, so taps and
		// flings are delivered.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Maps the tap to a slot through DalvonixTools.get4Position and opens PhotoActivity with that
	 * slot, the page count and the current page. This happens only when the slot has an entry.
	 * Server modes also need the page list in the cache and position below its size; local modes
	 * need position below the page's url count.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;

		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage)))
				return false;
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(currPage));
			if (beans == null || beans.size() <= 0)
				return false;

			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= beans.size())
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

		// position stays -1 if no status case matched, and then nothing opens.
		if (position >= 0) {
			Intent i = new Intent(WallpapersBoxActivity.this, PhotoActivity.class);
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

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		// Vertical drift over 250 px cancels the gesture. A move of over 100 px at over 200 px/s
		// counts as a swipe. Forward stops at pageCount and back stops at 1, with a toast; for
		// example, a left swipe on page 4 of 4 only shows the last-page message.
		if (Math.abs(e1.getY() - e2.getY()) > 250)
			return false;
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {// left
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(context,getString(R.string.lastpage));
				return false;
			}
			currPage++;
			// The incoming grid is made visible before onChangeBegin, so onShowImage draws into
			// it; the two animations then slide the grids.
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

		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {// right
			if (currPage <= 1) {
				DalvonixTools.tolMessage(context,getString(R.string.firstpage));
				return false;
			}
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
		return false;
	}

	private void initMainView() {
		// Both grids list their four ImageViews in slot order 0 to 3, matching the spinner order
		// in processs.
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

		// The activity itself is the gesture listener, and both grids feed this one detector.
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

	private void initView() {

		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		this.findViewById(R.id.btn_tags).setOnClickListener(this);
		this.findViewById(R.id.btn_home).setOnClickListener(this);

		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);

		btn_popular = (TextView) findViewById(R.id.btn_popular);
		btn_popular.setOnClickListener(this);
		btn_latest = (TextView) findViewById(R.id.btn_latest);
		btn_latest.setOnClickListener(this);
		btn_random = (TextView) findViewById(R.id.btn_random);
		btn_random.setOnClickListener(this);

		this.findViewById(R.id.btn_search).setOnClickListener(this);
		this.findViewById(R.id.btn_upload).setOnClickListener(this);
		this.findViewById(R.id.info).setOnClickListener(this);

		btn_toggle_search = (ImageView) findViewById(R.id.btn_toggle_search);
		btn_toggle_search.setOnClickListener(this);

		loading = (ProgressBar) findViewById(R.id.loading);
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);

		int[] processid = { R.id.process0, R.id.process1, R.id.process2,
				R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}

		btn_page = (TextView) findViewById(R.id.btn_page);
		btn_page.setOnClickListener(this);

		view_search = (RelativeLayout) findViewById(R.id.view_search);
		searchtext = (EditText) findViewById(R.id.searchtext);

		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// Tapping a category returns to the grid. Favorites and History switch to local modes. Any
		// other category sets its source url, resets to latest ordering, logs a ViewCategory
		// operation and loads category mode.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {

				viewFlipper.showNext();

				// groupPosition indexes categoryChild, whose order matches categoryTag.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition)
						.get(childPosition);

				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(3);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(4);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.btn_latest);
					app.getDb().saveOperationLog("ViewCategory", app.getCurrUrl());
					changeAppStatus(5);
				}

				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// Both adapters are built from categoryTag, so a gallery index is also the list
				// group index.
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		AWLog.i("onPause...");
	}

	/**
	 * Gates finish(). While false, finish shows the confirm dialog; the confirm and network-error
	 * dialogs set it true.
	 */
	private boolean isflinish = false;

	@Override
	public void finish() {
		AWLog.i("finish...");
		
		if(isflinish){
			// The database helper is closed before the real finish.
			app.getDb().dbHelper.close();
			super.finish();
		}else
			showDialog(FLINISH_APP);
	}

	private void initAdView(){
		// Ad configuration expires after five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		float DENSITY = getResources().getDisplayMetrics().density;
		// A 320 by 52 dp banner converted to pixels with rounding; density 1.5 gives 480 by 78.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// The framework calls this once per id on the first showDialog and reuses that dialog
		// afterwards, so the fields set here stay valid for message 7. An unknown id returns null.
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(
					R.string.flinishapp).setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							isflinish = true;
							WallpapersBoxActivity.this.finish();
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {

						}
					}).create();
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			dialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			dialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			dialog = dialog_no_history_data;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(
					R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									Intent it = new Intent(context,
											UploadActivity.class);
									startActivity(it);
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
								}
							}).create();
			break;
		}
		return dialog;
	}

	/**
	 * Initial some data from server,
	 * 
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		/**
		 * Result codes for onPostExecute; a value with no case there leads to no action.
		 */
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// Contacts the status url first, then loads the app properties and stores them on the
			// app, where the share menu and onPostExecute read them.
			HttpUtils.requestXML("http://wo.wallpaper-api.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null)
				return NET_ERROR;

			app.setProp(result);

			// see if i need to display alert
			if (result.getRecoment_alert_time() <= 0) {
				return NO_ALERT;
			}
			
			// check the icon is ok
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
					result.getRecommend_app_icon());
			// The alert needs its icon in the cache; if the icon fails to load, the run counts as
			// a network error.
			if (bitmap == null)
				return NET_ERROR;

			// The alert is delayed by the configured number of seconds through the UI handler in
			// onPostExecute, and only after the icon is cached.

			// check recommend app is already install
			try {
				// getPackageInfo throws NameNotFoundException when the package is not installed,
				// which leads to NEED_INSTALL.
				context.getPackageManager().getPackageInfo(
						result.getRecommend_app(), 0);
				// already installed: nothing is shown or logged
				return 6;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
			}

			return NEED_INSTALL;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NEED_INSTALL:
				DalvonixProp prop = app.getProp();

				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", prop.getRecommend_app());
				it.putExtra("app_version", prop.getRecommend_app_version());
				it.putExtra("app_icon", prop.getRecommend_app_icon());
				it.putExtra("title", prop.getRecommend_app_title());
				it.putExtra("description", prop.getRecommend_app_description());
				final Intent alert = it;
				// The alert time is in seconds and is multiplied by 1000L so the delay is a long;
				// for example, 30 gives 30000 ms.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						context.sendBroadcast(alert);
					}
				}, prop.getRecoment_alert_time() * 1000L);
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
				prop = app.getProp();

				it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", prop.getRecommend_app());
				it.putExtra("app_version", prop.getRecommend_app_version());
				it.putExtra("app_icon", prop.getRecommend_app_icon());
				it.putExtra("title", prop.getRecommend_app_title());
				it.putExtra("description", prop.getRecommend_app_description());
				// This case broadcasts at once, with no delay.
				context.sendBroadcast(it);
				break;
			}
		}
	}

	@Override
	public void adWhirlGeneric() {
	}

	/**
	 * Fills two parallel lists on DalvonixApp: categoryTag holds section names, and categoryChild
	 * holds the categories at the same index. Group 0 is the fixed "My" section with Favorites and
	 * History. When more than one tag already exists, the task only shows the list again.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
			// doInBackground fills categoryTag and categoryChild in place, so the list shown
			// from an earlier try lets them go until SHOW_CATEGORY gives it a new adapter.
			catelist.setAdapter((MyAdapter) null);
		}

		@Override
		protected Boolean doInBackground(Boolean... params) {
			if (DalvonixApp.categoryTag.size() > 1) {
				publishProgress(SHOW_CATEGORY);
			} else {
				// The "My" group is added only when the lists are empty, so a retry does not add
				// it twice.
				if (DalvonixApp.categoryTag.size() == 0) {
					DalvonixApp.categoryTag.add("My");
					ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();

					DalvonixCategory f = new DalvonixCategory();
					f.setTitle("Favorites");
					myCate.add(f);

					DalvonixCategory h = new DalvonixCategory();
					h.setTitle("History");
					myCate.add(h);

					DalvonixApp.categoryChild.add(myCate);
				}

				ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(getString(R.string.category_url));
				if (datas != null && datas.size() > 0) {

					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						// A section is added on first sight, and its index ties it to a child
						// list. For example, sections A, B, A give tags My, A, B, and A's list
						// holds two categories.
						if (!DalvonixApp.categoryTag.contains(section)) {
							DalvonixApp.categoryTag.add(section);
						}
						int posi = DalvonixApp.categoryTag.indexOf(section);
						ArrayList<DalvonixCategory> cates = null;
						if (posi < DalvonixApp.categoryChild.size()) {
							cates = DalvonixApp.categoryChild.get(posi);
						} else {
							cates = new ArrayList<DalvonixCategory>();
							DalvonixApp.categoryChild.add(cates);
						}
						cates.add(dalvonixCategory);
					}
					// The list shows before any covers load; each cover that arrives refreshes the
					// adapter.
					publishProgress(SHOW_CATEGORY);

					for (int i = 0; i < DalvonixApp.categoryChild.size(); i++) {
						ArrayList<DalvonixCategory> acs = DalvonixApp.categoryChild
								.get(i);
						for (int j = 0; j < acs.size(); j++) {
							DalvonixCategory ac = acs.get(j);
							// Favorites and History have no cover to fetch.
							if ("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle()))
								continue;
							String url = ac.getCover();

							Bitmap bm = DalvonixTools.cacheCategoryImage(context, url);
							if (bm != null) {
								ac.setBitmap(bm);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				} else {
					// After an empty or failed fetch, only "My" shows. With one tag left, the next
					// tap fetches again.
					publishProgress(SHOW_CATEGORY);
				}
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);

				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The gallery appears only with more than two tags, that is at least two server
				// sections beside "My".
				if(DalvonixApp.categoryTag.size() > 2){
					categallery.setAdapter(galleryAdapter);
				}else{
					categallery.setVisibility(View.GONE);					
				}

				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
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
	 * Shows the loading dialog and works out pageCount for the current status. A positive count
	 * builds the picker labels and draws the page through onProgressUpdate on the main thread; a
	 * zero count sends handler message 6.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// Server modes cache the count for currURL(0) in pageCache. Only positive counts
				// are stored, so a failed or empty count is asked for again next time.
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
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				// A non-empty list becomes the local photo source. The page count is size divided
				// by four, rounded up: 9 photos give 8/4+1 = 3 pages, and 8 give 2.
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					
					// four images per page
					pageCount = (localTemp.size()-1)/4 +1;
				} else {
					// An empty list still replaces the previous photos.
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
				// publishProgress moves onChangeBegin onto the main thread, since it touches
				// views.
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(6);
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The dialog may be missing or already closed, so it is dismissed only while showing.
			if (dialog_load_data != null && dialog_load_data.isShowing()) {
				dialog_load_data.dismiss();
			}
		}

	}
	
	
}
