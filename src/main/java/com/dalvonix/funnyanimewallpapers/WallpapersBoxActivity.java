/*
 * Shows wallpaper thumbnails four to a page on two panels that swap with slide animations on
 * horizontal flings, fed by a sorted online listing, search results, a category, or locally stored
 * favorites or history. The app-wide status (1 latest, 2 search, 3 favorites, 4 history, 5
 * category or sort) picks the source. Server pages pass through LoadPageCountTask,
 * LoadImageListThread and LoadImageThread; local pages come from a database list. Workers post to
 * two Handlers, and both they and onShowImage compare the target page with currPage, so work for
 * pages the user has left is skipped and its bitmaps recycled. After each page change the
 * neighbouring pages are prefetched, and side tasks load the category drawer, remote settings for
 * sharing and an app recommendation, and prune the file cache every minute.
 */
package com.dalvonix.funnyanimewallpapers;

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
import com.dalvonix.funnyanimewallpapers.data.DalvonixCategory;
import com.dalvonix.funnyanimewallpapers.data.WallpaperBean;
import com.dalvonix.funnyanimewallpapers.util.AWLog;
import com.dalvonix.funnyanimewallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimewallpapers.util.HttpUtils;
import com.dalvonix.funnyanimewallpapers.util.StringUtil;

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
	 * URLs of list or thumbnail fetches now in progress. LoadImageListThread and LoadImageThread
	 * add a URL before fetching and remove it afterwards, and skip a request whose URL is already
	 * listed. The list is shared by worker threads, and each single Vector call is synchronized.
	 */
	private Vector<String> runThreads = new Vector<String>();

	/**
	 * Dialog ids for showDialog, built in onCreateDialog; NO_DATA through NO_HISTORY_DATA are the
	 * empty-result notices the NO_LIST branch picks by status.
	 */
	public static final int ALERT_LOAD_DATA = 1;

	public static final int NO_DATA = 2;

	public static final int FLINISH_APP = 3;

	public static final int NO_SEARCH_DATA = 4;

	public static final int NO_FAVORITE_DATA = 5;

	public static final int NO_HISTORY_DATA = 6;

	/**
	 * Broadcast action InitAppTask sends when the recommended package is missing on the device.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.funnyanimewallpapers.alert";

	/**
	 * Suffixes passed to app.setUrlType by the three sort tabs; the category and latest modes use
	 * LATEST.
	 */
	private static final String RANDOM = "_RANDOM";

	private static final String LATEST = "_LATEST";

	private static final String POPULAR = "_POPULAR";

	private TextView popularbutton, latestbutton, randombutton;

	private ImageButton searchbutton;

	public static EditText searchtext;

	/**
	 * One-based number of the page on screen; every worker and Handler branch compares its own
	 * page with it to drop stale work.
	 */
	public int currPage;

	/**
	 * Labels for the page chooser dialog, rebuilt by LoadPageCountTask whenever pageCount is
	 * positive.
	 */
	private String[] pagenum;

	private TextView pageText;

	/**
	 * The two page panels; the fling code keeps one VISIBLE and the other INVISIBLE, and
	 * onShowImage draws into the visible one.
	 */
	public RelativeLayout view1, view2;

	public GestureDetector mGestureDetector;

	/**
	 * Created in onCreateDialog and dismissed by LoadPageCountTask.onPostExecute.
	 */
	public ProgressDialog loadDataDialog;

	private ProgressBar loading;

	/**
	 * One progress bar per grid slot, index 0 to 3, in the same order as the ImageView lists in
	 * imageViewMap.
	 */
	private ArrayList<ProgressBar> processs;

	private static final int WILL_LOAD_PAGE_COUNT = 1;

	private LinearLayout menus;

	private RelativeLayout searchview;

	private ExpandableListView catelist;

	private Gallery categallery;

	private MyGalleryAdapter galleryAdapter;

	private MyAdapter myAdapter;

	private ViewFlipper viewFlipper;

	/**
	 * Set only once leaving is confirmed; while false, finish() shows the exit confirmation
	 * instead of closing.
	 */
	private boolean isflinish = false;

	private DalvonixApp app;

	private ImageView showmenu;

	/**
	 * Menu item ids; they only need to be distinct, since onOptionsItemSelected switches on them.
	 */
	private static final int MENU_INFO = Menu.FIRST;

	private static final int MENU_APP = Menu.FIRST + 1;

	private static final int MENU_SEARCH = Menu.FIRST + 2;

	private static final int MENU_UPLOAD = Menu.FIRST + 4;

	private static final int MENU_PREFERENCES = Menu.FIRST + 3;

	private static final int MENU_SHARE = Menu.FIRST + 5;

	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Number of pages in the current listing, written by LoadPageCountTask on its background
	 * thread; 0 leads to NO_LIST, which sets it to 1.
	 */
	public int pageCount;

	/*
	 * start 动画参数定义区域
	 */
	public Animation right_in;

	public Animation left_out;

	public Animation in_left;

	public Animation out_right;

	public Animation fade_in;

	public Animation fade_out;

	/**
	 * Direction of the last page flip, true for forward; willLoadMore reads it, so the flings set
	 * it before calling onChangeBegin.
	 */
	private boolean isNext;

	/*
	 * end.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DalvonixApp) getApplication();

		// Window features must be requested before setContentView, so the no-title and full-screen
		// setup comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,

		WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox);
		// initMainView must finish before changeAppStatus(1), because page drawing needs view1,
		// view2 and imageViewMap; the animation listeners from initAnimation touch views that
		// initView finds.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);

	}

	/**
	 * change the status of the app
	 * (1 latest, 2 search, 3 favorites, 4 history, 5 category or sort order)
	 * 
	 * @param newStatus
	 */

	private void changeAppStatus(int newStatus) {
		// Rejecting an empty search here, before the status is stored, leaves the previous mode in
		// place, so later handlers do not act as if a search were running.
		if (newStatus == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != newStatus) {
			app.setStatus(newStatus);
		}

		// Every case restarts at page 1, since pageCount and pagenum are recomputed for the new
		// source.
		switch (app.getStatus()) {

		case 1:

			// Status 1 is requested only from onCreate, so startJob, with its timer and startup
			// tasks, runs once per activity.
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
			// Hides the soft keyboard so the result grid is not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(),
					0);
			// 3 matches none of the generated resource ids, so buttonCheck takes its default
			// branch and shows all three sort tabs unselected.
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

			// The caller must set the url type, and for a category also the URL, before this,
			// because LoadPageCountTask keys its lookup on app.currURL(0).
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Shows slot i's spinner and resets that slot to the placeholder background with no image,
	 * always on whatever page is current when the message arrives.
	 */
	private void showImageProcess(int i) {

		processs.get(i).setVisibility(View.VISIBLE);
		onShowImage(currPage, i, true, null);

	}

	/**
	 * With no active network only an error dialog appears, and its button exits without the
	 * confirmation prompt. Otherwise the cache-pruning timer starts, first after one minute and
	 * then every minute, and the page count, categories and remote settings load in parallel.
	 */
	private void startJob() {

		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connec.getActiveNetworkInfo() == null) {

			new AlertDialog.Builder(this).setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err).setPositiveButton(
							R.string.sure, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,

								int which) {

									isflinish = true;

									finish();

								}

							})

					.show();
		} else {

			CacheFileMonitorTimer task = new CacheFileMonitorTimer();

			timer.schedule(task, 1000 * 60, 1000 * 60);

			new LoadPageCountTask().execute(0);

			new LoadCategorysTask().execute(true);

			// From Honeycomb on, AsyncTask.execute runs tasks one after another, so InitAppTask,
			// which can sleep for the configured alert delay, goes to the thread pool and does not
			// hold up the other tasks.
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
		// Cancelling the timer stops CacheFileMonitorTimer from running after the activity is
		// destroyed.
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Posts list loads for both neighbours, the one in the direction of travel first. Example: a
	 * forward flip to page 4 posts page 5 after 2000 ms and page 3 after 3000 ms; a backward flip
	 * swaps the delays. The LOAD_MORE_LIST branch drops page 0, pages past pageCount and pages by
	 * then more than one away from currPage.
	 */
	private void willLoadMore(int currPage) {

		int i1, i2;

		if (isNext) {

			i1 = 2000;

			i2 = 3000;

		} else {

			i1 = 3000;

			i2 = 2000;

		}

		Message msg1 = handler.obtainMessage();

		msg1.what = LOAD_MORE_LIST;

		msg1.arg1 = currPage + 1;

		handler.sendMessageDelayed(msg1, i1);

		Message msg2 = handler.obtainMessage();

		msg2.what = LOAD_MORE_LIST;

		msg2.arg1 = currPage - 1;

		handler.sendMessageDelayed(msg2, i2);

	}

	/**
	 * Called after every change of currPage. Statuses 1, 2 and 5 fill the grid from the server
	 * list cache and 3 and 4 from the local list; any other status skips the fill but still sets
	 * the label, such as "4/12", and prefetches.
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
	 * Each of the four slots gets its file-cached thumbnail, or a placeholder plus a LOAD_IMAGE
	 * request 500 ms later when none is cached. Slots past the end of the page's list are cleared
	 * without a placeholder, so a last page of 2 items leaves slots 2 and 3 blank.
	 */
	private void readCacheForLocal(int currPage) {

		List<String> currPageData = app.createCurrPageData(currPage);

		// 将当前集合的所有图片放入页面，将没有的图片，放入加载页面中 然后开始下一步的下载线程

		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {

			if (i < currPageData.size()) {

				// The stored URL goes through reDoUrl with "s240", the same form LoadImageThread
				// downloads, so both sides use one URL for the thumbnail.
				Bitmap cacheImage = DalvonixTools
						.readImage(this, StringUtil.reDoUrl(currPageData.get(i),
								"s240"), false);

				onShowImage(currPage, i, true, cacheImage);

				if (cacheImage == null) {

					Message msg = imageHandler.obtainMessage();

					msg.what = LOAD_IMAGE;

					msg.arg1 = currPage;

					msg.arg2 = i;

					imageHandler.sendMessageDelayed(msg, 500);

				}

			} else {

				onShowImage(currPage, i, false, null);

			}

		}

	}

	private void readCacheForServer(int currPage) {

		// 如果当前页没有缓存的话，就现直接显示自动加载，然后马上产生加载集合的线程，并发送到队列中

		ArrayList<WallpaperBean> currs = app.getCacheData(currPage);

		// Without a cached list the four slots are cleared and only a list load is posted;
		// LoadImageListThread then draws the thumbnails itself when its page is still current.
		if (currs == null) {

			for (int i = 0; i < 4; i++) {

				onShowImage(currPage, i, false, null);

			}

			// LOAD_LIST re-checks the page against currPage on arrival, so a page the user has
			// moved more than one away from within these 500 ms starts no fetch.
			Message msg = handler.obtainMessage();

			msg.what = LOAD_LIST;

			msg.arg1 = currPage;

			handler.sendMessageDelayed(msg, 500);

		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);

			// 将当前集合的所有图片放入页面，将没有的图片，放入加载页面中 然后开始下一步的下载线程

			Bitmap cacheImage = null;

			// Same fill as the local path, but the placeholder is shown only for slots whose
			// thumbnail is not in the file cache.
			for (int i = 0; i < 4; i++) {

				if (i < currs.size()) {

					cacheImage = DalvonixTools.readImage(this, currs.get(i)
							.thumbnail, false);

					onShowImage(currPage, i, cacheImage == null ? true : false,
							cacheImage);

					if (cacheImage == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = LOAD_IMAGE;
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
	 * Bitmaps for any page but the current one are recycled and not drawn, so callers hand over
	 * ownership of the bitmap they pass. The slot list comes from imageViewMap under the name of
	 * the visible panel, and isShowProcess picks the placeholder background or none. A non-null
	 * bitmap also hides the slot's progress bar; a null one leaves the bar as it is.
	 */
	private void onShowImage(int pageId, int position, boolean isShowProcess,
			Bitmap bitmap) {

		if (pageId != currPage) {

			if (bitmap != null) {

				bitmap.recycle();

			}
			return;
		}

		String view;

		ArrayList<ImageView> currViews;

		if (view1.getVisibility() == View.VISIBLE) {

			view = "view1";
		} else {

			view = "view2";

		}
		currViews = imageViewMap.get(view);

		if (currViews != null) {

			ImageView iv = currViews.get(position);

			iv.setImageBitmap(bitmap);

			if (isShowProcess) {

				iv.setBackgroundResource(R.drawable.imageback);

			} else {

				iv.setBackgroundDrawable(null);

			}
		}

		if (bitmap != null) {

			if (pageId == currPage)
				processs.get(position).setVisibility(View.GONE);

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		menu
				.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
						android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');

		menu
				.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
						R.drawable.google_android_market)
				.setAlphabeticShortcut('A');

		menu
				.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(
						android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');

		menu
				.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(
						android.R.drawable.ic_menu_upload)
				.setAlphabeticShortcut('U');

		menu
				.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(
						android.R.drawable.ic_menu_share).setAlphabeticShortcut(
						'S');

		menu
				.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(
						android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Stays true for items handled here; the upload item and unknown ids take the superclass
		// result.
		boolean handle = true;

		switch (item.getItemId()) {

		case MENU_INFO:

			// 联系我们

			Intent i = new Intent(this, FeedBack.class);

			startActivity(i);

			break;

		case MENU_APP:

			// 其他应用

			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");

			Intent it = new Intent(Intent.ACTION_VIEW, uri);

			// Opening the store fails with ActivityNotFoundException when no installed app handles
			// the URI; it is only logged.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}

			break;

		case MENU_SHARE:

			// The share title comes from InitAppTask's remote settings, so until that task
			// succeeds this item does nothing.
			if (StringUtil.isNotNull(app.getShare_app_title())) {

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app
						.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app
						.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);

			}

			break;

		case MENU_UPLOAD:

			showDialog(UPLOAD_DIALOG);
			handle = super.onOptionsItemSelected(item);
			break;

		case MENU_PREFERENCES:

			// 设置

			Intent it1 = new Intent(this, SettingActivity.class);

			startActivity(it1);

			break;

		case MENU_SEARCH:

			// 搜索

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

		default:

			handle = super.onOptionsItemSelected(item);

		}

		return handle;

	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true makes the GestureDetector keep following the gesture, which onFling and
		// onSingleTapUp need.
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		AWLog.d("...onFling...");

		// Vertical drift over 250 px means no page flip. A leftward move of more than 100 px at
		// more than 200 px/s goes forward, the mirror case goes back, and at either end a toast
		// appears instead.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {

			return false;
		}

		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {

			if (currPage >= pageCount) {

				DalvonixTools.tolMessage(this, getString(R.string.lastpage));

			} else {

				currPage++;
				// The hidden panel becomes visible before onChangeBegin because onShowImage draws
				// into the visible panel, and isNext is set first because willLoadMore reads it;
				// only then do the slide animations start.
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

			if (currPage <= 1) {

				DalvonixTools.tolMessage(this, getString(R.string.firstpage));

			} else {

				currPage--;

				if (view1.getVisibility() == View.VISIBLE) {

					view1.setVisibility(View.INVISIBLE);
					view2.setVisibility(View.VISIBLE);
					isNext = false;

					onChangeBegin();
					view1.startAnimation(out_right);
					view2.startAnimation(in_left);

				} else {

					view2.setVisibility(View.INVISIBLE);
					view1.setVisibility(View.VISIBLE);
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,

	float distanceY) {

		return false;

	}

	/*
	 * 抽象方法
	 * 
	 * @see android.view.GestureDetector.OnGestureListener#onShowPress(android.
	 * view.MotionEvent)
	 */
	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {

		int pos = -1;

		switch (app.getStatus()) {

		case 2:

		case 1:

		case 5:

			// Server pages count a tap only when the current page's list is cached, not empty, and
			// has an item in the tapped slot.
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {

				ArrayList<WallpaperBean> wb = DalvonixApp.cache.get(app
						.currURL(currPage));

				if (wb != null && wb.size() > 0) {

					// The value from get4Position is used as a slot index: one at or past the item
					// count ends the tap, and only a non-negative one opens the photo screen.
					pos = DalvonixTools.get4Position(e.getX(), e.getY());
					
					if (pos >= wb.size()) {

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

			// Local pages accept a tap only inside the page's stored list; for any status outside
			// 1 to 5, pos stays -1 and nothing opens.
			List<String> currPageData = app.createCurrPageData(currPage);

			pos = DalvonixTools.get4Position(e.getX(), e.getY());

			if (pos>= currPageData.size()) {

				return false;

			}

			break;

		}

		if (pos >= 0) {

			// PhotoActivity receives the slot, page count and current page.
			Intent i = new Intent(this, PhotoActivity.class);

			i.putExtra("position", pos);

			i.putExtra("pageCount", pageCount);

			i.putExtra("currPage", currPage);

			startActivity(i);

		}

		return false;
	}

	public void tolMessage(String msg) {

		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

	}

	private void initMainView() {

		// The keys "view1" and "view2" must match the names onShowImage builds, and each list
		// holds the four slots in the same order as processs.
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };

		ArrayList<ImageView> imageViews = new ArrayList<ImageView>();

		for (int j = 0; j < imgs1.length; j++) {

			imageViews.add((ImageView) findViewById(imgs1[j]));

		}

		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };

		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();

		for (int j = 0; j < imgs2.length; j++) {

			imageViews2.add((ImageView) findViewById(imgs2[j]));

		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();

		imageViewMap.put("view1", imageViews);

		imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) findViewById(R.id.view1);

		view2 = (RelativeLayout) findViewById(R.id.view2);

		// Both panels feed one GestureDetector with this activity as its listener, so flings and
		// taps on either panel reach the same handlers.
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

		// Bar order fixes the slot index used by SHOW_PROCESS and onShowImage.
		int[] processid = new int[] { R.id.process0, R.id.process1,

		R.id.process2, R.id.process3

		};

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

		catelist
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView parent,

					View v, int groupPosition, int childPosition, long id) {

						// Advances the flipper, the same call the tags and menu buttons make,
						// before the chosen source loads.
						viewFlipper.showNext();

						DalvonixCategory ac = app.categoryChild.get(
								groupPosition).get(childPosition);

						// Favorites and History are recognised only by title and load from the
						// database; any other entry sets its URL and resets the sort to latest
						// before status 5, which reads both.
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
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {

						// Selecting a tag in the gallery selects the same group in the list; both
						// adapters index by position in app.categoryTag.
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);

						catelist.setSelectedGroup(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

	}

	/**
	 * Takes a view id and gives that sort tab the selected background and white text, the others
	 * black text; any other value shows all three unselected.
	 */
	void buttonCheck(int i) {

		switch (i) {

		case R.id.latest:

			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_select);

			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.white));

			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);

			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));

			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);

			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.black));

			break;

		case R.id.popular:

			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);

			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));

			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.white));

			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);

			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.black));

			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);

			break;

		case R.id.random:

			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));

			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);

			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));

			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);

			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.white));

			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);

			break;

		default:

			latestbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));

			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);

			popularbutton.setTextColor(this.getResources().getColor(
					android.R.color.black));

			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);

			randombutton.setTextColor(this.getResources().getColor(
					android.R.color.black));

			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);

			break;

		}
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

		case R.id.latest:

			// Each sort tab stores its url type before changeAppStatus(5), because the page count
			// lookup builds its key from it.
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

			// The dialog lists the pagenum labels; which is zero-based, so item 0 opens page 1.
			// The jump has no slide animation, and isNext keeps its last value for the prefetch
			// order.
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book).setItems(pagenum,

					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {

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
	 * 
	 * 启动两个线程一个进行页面加载工作
	 * 
	 * 一个进行图片加载工作
	 * 
	 */
	class LoadImageListThread implements Runnable {

		/**
		 * Page whose item list this thread fetches; it is compared with currPage both before and
		 * after the download.
		 */
		private int page;

		public LoadImageListThread(int page) {

			this.page = page;

		}

		/**
		 * The page is checked again when the thread runs, since currPage may have moved while the
		 * task waited in app.tpe.
		 */
		public void run() {

			if (Math.abs(page - currPage) > 1) {

				return;
			}

			// Only the page on screen shows the page spinner; neighbour prefetches stay silent.
			if (page == currPage)
				handler.sendEmptyMessage(SHOW_LOADING);

			List<WallpaperBean> result;

			String url = app.currURL(page);

			// A URL already in runThreads means another thread is fetching that list, so this one
			// returns.
			if (!runThreads.contains(url)) {

				runThreads.add(url);

			} else {
				return;
			}

			// Blocking download; a non-empty result is stored in DalvonixApp.cache under the same
			// app.currURL(page) key onSingleTapUp reads.
			result = DataCenter.GetImageList(url);

			if (result != null && result.size() > 0) {

				DalvonixApp.cache.put(url, (ArrayList<WallpaperBean>) result);

				runThreads.remove(url);

				// For ints, a difference below 1 means page == currPage. Neighbour pages only fill
				// DalvonixApp.cache; their thumbnails are requested once the user reaches them.
				if (Math.abs(page - currPage) < 1) {

					handler.sendEmptyMessage(HIDE_LODING);

					// List index i is slot i: a file-cached thumbnail goes straight to SHOW_IMAGE,
					// otherwise a LoadImageThread is queued for that slot.
					for (int i = 0; i < result.size(); i++) {

						WallpaperBean bean = result.get(i);

						Bitmap cacheImage = null;

						cacheImage = DalvonixTools.readImage(
								WallpapersBoxActivity.this, bean.thumbnail, false);

						if (cacheImage == null) {

							app.tpe.execute(new LoadImageThread(page, i));

						} else {

							Message msg = imageHandler.obtainMessage();

							msg.arg1 = page;

							msg.arg2 = i;

							msg.obj = cacheImage;

							msg.what = SHOW_IMAGE;
							
							msg.sendToTarget();

						}

					}

				}

			} else {

				// On an empty or failed fetch the URL is released and nothing is cached, so the
				// next visit to the page posts LOAD_LIST again.
				runThreads.remove(url);

				if (page == currPage)
					handler.sendEmptyMessage(HIDE_LODING);

			}
		}

	}

	/**
	 * 
	 * 加载单张缩略图的线程
	 */

	private class LoadImageThread implements Runnable {

		/**
		 * Page and slot of the thumbnail to load; the URL is looked up again at run time from the
		 * current status.
		 */
		private int page;

		private int position;

		public LoadImageThread(int page, int position) {

			this.page = page;

			this.position = position;

		}

		public void run() {

			// Pages more than one away from currPage when the task runs are skipped.
			if (Math.abs(page - currPage) > 1) {

				return;

			}

			// For the page on screen, SHOW_PROCESS shows the slot spinner and resets the slot to
			// the placeholder before the download.
			if (page == currPage) {

				Message msg = handler.obtainMessage();
				msg.what = SHOW_PROCESS;
				msg.arg1 = position;
				msg.sendToTarget();

			}

			String currLoadUrl = "";

			// Server statuses take the thumbnail of the cached list entry; local statuses take the
			// stored URL in its "s240" form, the same URL readCacheForLocal passes to readImage.
			switch (app.getStatus()) {

			case 2:

			case 1:

			case 5:

				ArrayList<WallpaperBean> currs = app.getCacheData(page);

				if (currs != null && position < currs.size()) {

					currLoadUrl = currs.get(position).thumbnail;

				}

				break;

			case 3:

			case 4:

				List<String> currPageData = app.createCurrPageData(page);

				if (position < currPageData.size()) {

					currLoadUrl = currPageData.get(position);

					currLoadUrl = StringUtil.reDoUrl(currLoadUrl, "s240");

				}

				break;

			}

			// The URL stays empty when the list is not cached or the slot is past its end, so
			// there is nothing to fetch.
			if (StringUtil.isNull(currLoadUrl))
				return;

			if (!runThreads.contains(currLoadUrl)) {

				runThreads.add(currLoadUrl);

			} else {
				return;
			}

			Bitmap cacheImage = null;

			cacheImage = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
					currLoadUrl, false, false);

			// The URL is released whether or not a bitmap came back, so a failed slot can be
			// requested again.
			runThreads.remove(currLoadUrl);

			if (cacheImage != null) {

				// If the page changed during the download, no view will draw the bitmap, so it is
				// recycled here.
				if (page == currPage) {

					Message msg = imageHandler.obtainMessage();

					msg.arg1 = page;

					msg.arg2 = position;

					msg.obj = cacheImage;

					msg.what = SHOW_IMAGE;

					msg.sendToTarget();

				} else {

					cacheImage.recycle();

				}

			}

		}
	}

	
	@Override
	public void finish() {

		// Any finish() call, including the default back-key handling, first asks; the dialog's OK
		// sets isflinish and calls finish() again, which then closes the database helper before
		// ending the activity.
		if (isflinish) {

			app.getDb().dbHelper.close();

			super.finish();

		} else {

			showDialog(FLINISH_APP);

		}

	}

	public void initAdView() {

		// The network config is cached for five minutes (1000 * 60 * 5 ms) and test mode is off.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));

		float DENSITY = this.getResources().getDisplayMetrics().density;

		// 320 x 52 dp converted to pixels with rounding; at density 1.5 that is 480 x 78 px, at
		// 2.0 it is 640 x 104 px.
		int w = (int) (320 * DENSITY + 0.5f);
		int h = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				w, h);

		// The ad view is pinned to the bottom centre of the root layout, on top of the page
		// panels.
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout wallpaperbox = (RelativeLayout) findViewById(R.id.wallpaperbox);
		wallpaperbox.addView(adWhirlLayout, adParams);
		wallpaperbox.invalidate();

	}

	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		/**
		 * Passed to publishProgress only to trigger onProgressUpdate, which ignores the value.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Only server statuses show the progress dialog, and onPostExecute applies the same
			// split when dismissing it.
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
			int result = 0;
			switch (app.getStatus()) {
			case 2:
			case 1:
			case 5:
				// The count for a listing is keyed by its URL for page 0; only positive counts go
				// into pageCache, so a failed or empty lookup is tried again next time.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					result = DalvonixApp.pageCache.get(url);
					pageCount = result;
				
				} else {
				
					result = DataCenter.LoadPageCount(url);
				
					pageCount = result;

					if (result > 0) {

						DalvonixApp.pageCache.put(url, result);

					}
				}

				break;
			case 3:
			case 4:
				// The stored URLs for the status are handed to the app via setLocalPhotos, and
				// createCurrPageData later serves pages from them. Pages are four items rounded
				// up: 9 items give (9 - 1) / 4 + 1 = 3 pages, 4 give 1, none gives 0.
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}

			// Labels read like the page string plus a number, starting at 1. publishProgress runs
			// onChangeBegin on the UI thread for the page the caller set; a zero count goes to
			// NO_LIST.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pagenum.length; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(CHANGE_VIEW);

			} else {

				handler.sendEmptyMessage(NO_LIST);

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
	 * Message codes for handler; they only need to be distinct within it, as imageHandler uses its
	 * own codes.
	 */
	final static int SHOW_PROCESS = 13;

	private final static int SHOW_LOADING = 6;

	private final static int HIDE_LODING = 7;

	private final static int NO_LIST = 11;

	private final static int HIDE_NO_LIST = 12;

	private final static int LOAD_MORE_LIST = 15;

	private final static int LOAD_LIST = 16;

	/**
	 * Created with the activity on the main thread, so every branch runs on the UI thread and can
	 * touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_PROCESS:

				showImageProcess(msg.arg1);
				break;
			case SHOW_LOADING:
				loading.setVisibility(View.VISIBLE);
				break;
			case HIDE_LODING:
				loading.setVisibility(View.GONE);
				break;
			case NO_LIST:

				// An empty listing resets the pager to page 1 of 1 and clears all four slots
				// without placeholders.
				for (int i = 0; i < 4; i++) {
					currPage = 1;
					pageCount = 1;
					onShowImage(1, i, false, null);
				}

				switch (app.getStatus()) {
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
				}

				// The empty notice stays for two seconds before HIDE_NO_LIST removes it.
				Message msg1 = handler.obtainMessage();

				msg1.what = HIDE_NO_LIST; 

				handler.sendMessageDelayed(msg1, 2000);

				break;

			case HIDE_NO_LIST:
				// Each dialog field stays null until showDialog first creates it, and then
				// handling stops with no dismiss. After dismissing, search moves focus back to the
				// text box and the other statuses advance the flipper.
				switch (app.getStatus()) {
				case 2:
					if (noSearchDataDialog == null)
						return;
					noSearchDataDialog.dismiss();
					searchtext.requestFocus();
					break;
				case 3:
					if (noFavoriteDialog == null)
						return;
					noFavoriteDialog.dismiss();
					viewFlipper.showNext();
					break;
				case 4:
					if (noHistoryDialog == null)
						return;
					noHistoryDialog.dismiss();
					viewFlipper.showNext();
					break;
				case 1:
					if (nodataDialog == null)
						return;
					nodataDialog.dismiss();
					viewFlipper.showNext();
					break;
				case 5:
					if (nodataDialog == null)
						return;
					nodataDialog.dismiss();
					viewFlipper.showNext();
					break;
				}
				break;
				
			case LOAD_LIST:
				int loadpage = msg.arg1;
				if (loadpage <= 0)
					return;
				// Pages outside 1..pageCount or more than one away from currPage are dropped, as
				// they may be after the 500 ms delay.
				if (loadpage > pageCount) {
					return;
				}
				
				if (Math.abs(loadpage - currPage) > 1) {

					return;

				}

				// A page whose list is already cached needs no fetch; readCacheForServer has drawn
				// it.
				if (app.getCacheData(loadpage) == null) {
					app.tpe.execute(new LoadImageListThread(loadpage));
				}
				break;
			case LOAD_MORE_LIST:
				loadpage = msg.arg1;
				if (loadpage <= 0)
					return;
				if (loadpage > pageCount) {
					return;
				}
				
				// Same range checks as LOAD_LIST, but the thread starts even for a cached page;
				// for the current page it then redraws the thumbnails, for neighbours it refreshes
				// the cache.
				if (Math.abs(loadpage - currPage) > 1) {
					return;
				}

				AWLog.i("Load list:" + loadpage);

				app.tpe.execute(new LoadImageListThread(loadpage));

				break;
			}

		}
	};

	/**
	 * 加载图片事件
	 */

	private final static int LOAD_IMAGE = 2;

	private final static int SHOW_IMAGE = 5;

	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * Created with the activity, scheduled once by startJob and cancelled in onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * Runs on the UI thread and handles the per-slot thumbnail work: LOAD_IMAGE starts a download
	 * and SHOW_IMAGE draws the result.
	 */
	Handler imageHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			case LOAD_IMAGE:

				int pageId = msg.arg1;

				// Same page range checks as the list branches, applied when the delayed message
				// arrives.
				if (pageId <= 0)
					return;
				if (pageId > pageCount) {
					return;
				}
				
				if (Math.abs(pageId - currPage) > 1) {
					return;
				}

				app.tpe.execute(new LoadImageThread(pageId, msg.arg2));

				break;

			case SHOW_IMAGE:

				Bitmap bitmap = (Bitmap) msg.obj;

				// The placeholder is shown only when no bitmap came; onShowImage recycles the
				// bitmap if the page has changed.
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true,
						bitmap);

				break;

			}

			super.handleMessage(msg);

		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity keeps each dialog by id after its first creation, so each builder here runs
		// once; the empty notices are also kept in fields for HIDE_NO_LIST.
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(WallpapersBoxActivity.this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// The back key can dismiss the progress dialog; the page count task keeps running.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;

		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;

		case FLINISH_APP:
			// OK sets isflinish and calls finish(), which now closes the activity; cancel only
			// closes the dialog.
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setMessage(R.string.flinishapp).setPositiveButton(
							R.string.alert_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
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
			noHistoryDialog = new AlertDialog.Builder(WallpapersBoxActivity.this).setMessage(
					R.string.no_histroy_data).create();

			dialog = noHistoryDialog;

			break;

		case UPLOAD_DIALOG:

			// OK opens UploadActivity; cancel only closes the dialog.
			dialog = new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(

					R.string.upload_title).setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,

							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,

								int whichButton) {
									Intent it = new Intent(
											WallpapersBoxActivity.this,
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

	public AlertDialog nodataDialog;

	public AlertDialog noSearchDataDialog;

	public AlertDialog noFavoriteDialog;

	public AlertDialog noHistoryDialog;

	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Final fields with constant initializers are constant expressions, so they can serve as
		 * case labels in onProgressUpdate.
		 */
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			// The response map holds "tags" for the group order and "data" for each tag's entries;
			// categoryChild is filled in tag order so group indexes match categoryTag.
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// The adapters go in before any cover loads, so titles appear first; each cover
				// loaded afterwards publishes a refresh.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History use built-in icons, so their covers are never
						// fetched.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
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
				// The gallery tag strip is used only for more than two tags; otherwise it is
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
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	/**
	 * Expandable list of categories: groups from app.categoryTag, children from app.categoryChild
	 * by the same index, positions as ids.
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
			// Rounded corners follow position: a lone child is rounded all round, the first gets
			// the top corners, the last the bottom, the rest none; three children give top, none,
			// bottom.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView
						.setBackgroundResource(R.drawable.item_all_radius);
			} else if (childPosition == 0) {
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			} else if (isLastChild) {
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			} else {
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
				// The bitmap is null until LoadCategorysTask has loaded the cover, after which
				// notifyDataSetChanged redraws the row.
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
	 * Gallery strip of category tags, one label per tag in the same order as the list's groups, so
	 * a gallery position is a group index.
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

	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		final static int ALREADY_INSTALL = 1;

		final static int NEED_INSTALL = 3;

		final static int NEED_UPDATE = 2;

		final static int NET_ERROR = 4;

		final static int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			// The first request's response is discarded; only the second is parsed.
			HttpUtils.requestXML("http://ping.example/status.php");
			String result = HttpUtils
					.requestXML("http://config.example/setting");

			// A "zh" locale takes the "cn" strings, any other language the "en" ones.
			String language = Locale.getDefault().getLanguage();
			try {
				if (result != null && result.length() > 0) {
					JSONObject json = new JSONObject(result);
					app
							.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));
					JSONObject recommend_app_title = json
							.getJSONObject("recommend_app_title");
					JSONObject recommend_app_description = json
							.getJSONObject("recommend_app_description");
					if (language.equals("zh")) {
						app.setRecommend_app_title(recommend_app_title
								.getString("cn"));
						app
								.setRecommend_app_description(recommend_app_description
										.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_title
								.getString("en"));
						app
								.setRecommend_app_description(recommend_app_description
										.getString("en"));
					}

					app.setShare_app(json.getString("share_app"));

					JSONObject share_app_description = json
							.getJSONObject("share_app_description");

					JSONObject share_app_title = json
							.getJSONObject("share_app_title");

					if (language.equals("zh")) {

						app
								.setShare_app_description(share_app_description
										.getString("cn"));

						app.setShare_app_title(share_app_title.getString("cn"));

					} else {

						app
								.setShare_app_description(share_app_description
										.getString("en"));

						app.setShare_app_title(share_app_title.getString("en"));

					}

					JSONObject share_picture_title = json
							.getJSONObject("share_picture_title");

					JSONObject share_picture_description = json
							.getJSONObject("share_picture_description");

					if (language.equals("zh")) {

						app.setShare_picture_description(share_picture_description.getString("cn"));

						app.setShare_picture_title(share_picture_title
								.getString("cn"));

					} else {

						app.setShare_picture_description(share_picture_description
								.getString("en"));

						app.setShare_picture_title(share_picture_title
								.getString("en"));

					}

					// The delay is in seconds, multiplied by 1000 for sleep: 30 waits 30 s before
					// the package check. Zero means no recommendation, giving NO_ALERT.
					long recomment_alert_time = json
							.getLong("recomment_alert_time");

					if (recomment_alert_time != 0) {

						Bitmap cacheImage = null;

						// 如果网络不存在的话，取消提示框

						cacheImage = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, app.getRecommend_app_icon(),
								false, true);

						// Without the recommendation icon in cache no prompt is sent, and
						// NET_ERROR is returned.
						if (cacheImage == null) {

							return NET_ERROR;
						}

						try {

							Thread.sleep(1000 * recomment_alert_time);

						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// getPackageInfo throws NameNotFoundException when the package is not
						// installed; the catch below turns that into NEED_INSTALL.
						getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
						// installed: no case in onPostExecute handles this result
						return 6;

					} else {

						return NO_ALERT;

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

			// NEED_INSTALL and NEED_UPDATE broadcast the recommended app's details; the other
			// codes are only logged or ignored.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NEED_INSTALL:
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
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			}
		}

	}

	public void initAnimation() {

		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);

		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);

		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);

		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);

		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// The menus replace the menu button and page label: they hide when the fade starts and the
		// menus appear when it ends.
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

		// When the fade ends the menus hide and the menu button and page label come back.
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

		// At the start of a forward flip, hidden menus fade in on page 1, visible menus fade out,
		// and a hidden menu button is restored. An open search bar is always closed.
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

		// Backward flip start: same menu toggle as right_in without restoring the menu button, and
		// the search bar is closed.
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

	/**
	 * Runs every minute on the Timer's thread. Once the private files number 60 or more, each file
	 * whose name lacks the "cate_" prefix is deleted while the status is 1 to 5; 75 files with 5
	 * such prefixed files leave those 5.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String file : files) {
						if (file.startsWith("cate_")) {
							continue;
						}
						switch (app.getStatus()) {
						case 2:
						case 1:
						case 5:
							deleteFile(file);
							break;
						case 3:
						case 4:
							deleteFile(file);
							break;
						}
					}
				}
			}
		}
	}
}
