/*
 * Runs the main wallpaper browser screen: a grid of four thumbnails per page, paged by fling
 * gestures between two alternating layouts, with a category list, sort tabs, search and option
 * menus. A status code kept on the application object picks whether pages come from server lists
 * cached by URL or from locally stored photo lists. LoadPageCountTask finds the page count,
 * LoadImageListThread fetches a page's list and LoadImageThread fetches each thumbnail; the last
 * two run on the application's thread pool and report back through two Handlers as numbered
 * messages. Each result carries the page it was fetched for and is dropped unless that page still
 * equals currPage, so late work never lands on the page on screen. Startup also loads the
 * categories, remote share and recommendation texts, and a timer that trims cached files.
 */
package com.dalvonix.disneywallpapers;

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
import com.dalvonix.disneywallpapers.data.DalvonixCategory;
import com.dalvonix.disneywallpapers.data.WallpaperBean;
import com.dalvonix.disneywallpapers.util.AWLog;
import com.dalvonix.disneywallpapers.util.DalvonixTools;
import com.dalvonix.disneywallpapers.util.HttpUtils;
import com.dalvonix.disneywallpapers.util.StringUtil;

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
 * Serves as click listener for its own buttons and as gesture listener for the two page layouts;
 * touches on either layout go to one GestureDetector built in initMainView.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {

	/**
	 * Option menu item ids, offset from Menu.FIRST so each is distinct; onOptionsItemSelected
	 * switches on them.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; NO_DATA through NO_HISTORY_DATA
	 * are chosen by the current status when a listing has zero pages.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG= 7;

	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Sort types handed to app.setUrlType by the three tabs and by the index and category status
	 * changes.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	private TextView pageText;
	private Gallery categallery;
	private ExpandableListView catelist;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private ProgressBar loading;
	private DalvonixApp app;
	private LinearLayout menus;
	private RelativeLayout searchview;
	private ViewFlipper viewFlipper;
	/**
	 * Labels for the page-picker dialog, one per page, rebuilt each time LoadPageCountTask finds
	 * pages.
	 */
	private String[] pagenum;
	/**
	 * Search query box; changeAppStatus refuses status 2 while it is empty, and message 12 returns
	 * focus here after a search with no results.
	 */
	public static EditText searchtext;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	public GestureDetector mGestureDetector;

	public Animation right_in;
	public Animation left_out;

	public Animation in_left;
	public Animation out_right;

	public ProgressDialog loadDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog nodataDialog;

	public Animation fade_in;
	public Animation fade_out;

	/**
	 * pageCount is written by LoadPageCountTask on its worker thread and read by the handlers'
	 * bounds checks; currPage is the page on screen, starting at 1, and every async result is
	 * compared with it.
	 */
	public int pageCount;
	public int currPage;

	/**
	 * URLs whose list or image download is under way, shared by pool threads through Vector's
	 * synchronized methods; a task whose URL is already present returns without fetching.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * One spinner per grid slot, indexed 0 to 3 like the ImageViews; shown while a slot's
	 * thumbnail downloads and hidden when a bitmap arrives.
	 */
	private ArrayList<ProgressBar> processs;

	/**
	 * Maps "view1" and "view2" to the four ImageViews of each page layout; onShowImage picks the
	 * list of whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * The two page layouts take turns: a fling hides one and shows the other, so the outgoing page
	 * animates away while the incoming one fills.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;

	/**
	 * Runs on the main thread and receives numbered messages from pool threads and delayed sends:
	 * 6 and 7 show and hide the loading spinner, 11 and 12 handle an empty listing, 13 marks a
	 * slot as downloading, and 15 and 16 start page-list loads.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			// Sent when a listing has zero pages. With currPage set to 1 before each call,
			// onShowImage's page check passes and all four slots are cleared.
			case 11:
				for (int i = 0; i < 4; i++) {
					WallpapersBoxActivity.this.currPage = 1;
					WallpapersBoxActivity.this.pageCount = 1;
					onShowImage(1, i, false, null);
				}
				// Shows the empty-result dialog matching the status, then queues message 12 to
				// close it two seconds later.
				switch (app.getStatus()) {
				case 1:
					WallpapersBoxActivity.this.showDialog(NO_DATA);
					break;
				case 2:
					WallpapersBoxActivity.this.showDialog(NO_SEARCH_DATA);
					break;
				case 3:
					WallpapersBoxActivity.this.showDialog(NO_FAVORITE_DATA);
					break;
				case 4:
					WallpapersBoxActivity.this.showDialog(NO_HISTORY_DATA);
					break;
				case 5:
					WallpapersBoxActivity.this.showDialog(NO_DATA);
					break;
				}
				Message m = handler.obtainMessage();
				m.what = 12;
				handler.sendMessageDelayed(m, 2000);
				break;
			// Closes the dialog opened by message 11; the null checks cover ids whose dialog was
			// never built. An empty search puts focus back on the query box, other statuses flip
			// the ViewFlipper to its next child.
			case 12:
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
			// Sent by LoadImageThread from a pool thread, since the spinner and ImageView may only
			// be touched on the main thread.
			case 13:
				showImageProcess(msg.arg1);
				break;

			// Delayed neighbour prefetch from willLoadMore. The checks run when the message
			// arrives, so a page outside 1..pageCount, one the user has moved two or more pages
			// away from, or one already cached is skipped; on page 1 the request for page 0 is
			// dropped.
			case 15:{
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					if (app.getCacheData(page) == null) {
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
				
			}
				break;
			// Sent by readCacheForServer 500 ms after a cache miss; same bounds as 15 but without
			// the cache check, since the miss was just seen.
			case 16:{
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					AWLog.i("Load list:"+page);
					app.tpe.execute(new LoadImageListThread(page));
				}
			}
				break;
			}
		};
	};

	/**
	 * Drives CacheFileMonitorTimer once startJob finds a network; cancelled in onDestroy so the
	 * task stops with the screen.
	 */
	Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
		// The title bar has to be dropped before setContentView, or requestWindowFeature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox);

		// Order matters: initView fetches the views the animation listeners touch, and
		// initMainView builds imageViewMap and the two page layouts before changeAppStatus(1)
		// starts loading, because onShowImage reads them.
		initView();

		initAdView();

		initAnimation();

		initMainView();

		changeAppStatus(1);
	}

	// status: 1 index, 2 search, 3 favorites, 4 history, 5 category
	private void changeAppStatus(int status) {
		// An empty query leaves the status unchanged, so the screen keeps the listing already
		// shown.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		
		if (app.getStatus() != status) {
			app.setStatus(status);
		}

		// Every status resets currPage to 1 and ends in LoadPageCountTask; only the index status
		// goes through startJob, which first checks the network and also starts the startup loads.
		switch (app.getStatus()) {
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();

			break;

		case 2:
			if (searchtext.getText().length() == 0) {
				tolMessage(getString(R.string.input_not_null));
			} else {
			    // Hides the keyboard so it does not cover the grid when results arrive.
			    InputMethodManager imm=  (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);  
			    imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);  
				// An id matching none of the tab cases falls to buttonCheck's default branch,
				// which shows all three tabs unselected.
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

		// Category status keeps the URL and sort type the caller has just set, so tab and category
		// picks only need to reload the page count.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		}
	}

	/**
	 * Shows slot v's spinner and puts the placeholder background on the emptied slot while its
	 * thumbnail downloads.
	 */
	private void showImageProcess(int v) {
		processs.get(v).setVisibility(View.VISIBLE);
		onShowImage(currPage, v, true, null);
	}

	/**
	 * With no active network the only path is a dialog whose button exits for real, by setting
	 * isflinish before finish. Otherwise it schedules cache trimming every 60 s after a 60 s delay
	 * and starts the page-count, category and settings loads.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					finish();
				}
			}).show();
		}else{
			CacheFileMonitorTimer cacheFileMonitorTimer = new CacheFileMonitorTimer();
			timer.schedule(cacheFileMonitorTimer, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, execute() runs AsyncTasks one at a time; InitAppTask may sleep
			// for a server-given delay, so it goes to the thread pool to keep it from holding up
			// the other tasks.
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
		if(timer!=null){
			timer.cancel();
		}
	}

	/**
	 * Direction of the last fling, true for forward; willLoadMore uses it to prefetch the page the
	 * user is heading toward first.
	 */
	private boolean isNext;

	/**
	 * Queues message 15 for both neighbours of the page now shown, the one in the fling direction
	 * after 2 s and the other after 3 s. Flinging forward onto page 4 asks for page 5 at 2 s and
	 * page 3 at 3 s; the handler drops pages out of range or already cached.
	 */
	private void willLoadMore(int currPage2) {
		int page = currPage2;
		if(isNext){
			Message m = handler.obtainMessage();
			m.what = 15;
			m.arg1 = page + 1;
			handler.sendMessageDelayed(m, 2000);
			
			m = handler.obtainMessage();
			m.what = 15;
			m.arg1 = page - 1;
			handler.sendMessageDelayed(m, 3000);
		}else{
			
			Message m = handler.obtainMessage();
			m.what = 15;
			m.arg1 = page + 1;
			handler.sendMessageDelayed(m, 3000);
			
			m = handler.obtainMessage();
			m.what = 15;
			m.arg1 = page - 1;
			handler.sendMessageDelayed(m, 2000);
		}
	}

	/**
	 * Called whenever currPage changes: fills the grid from cache or local data, sets the label to
	 * current over total, such as "3/7", and schedules the neighbour prefetch.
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
	 * Favorites and history come from the photo list LoadPageCountTask stored on the app; each of
	 * this page's entries is rewritten with "s240" and read from storage. A missing thumbnail is
	 * retried through imageHandler message 2 after 500 ms, which starts a LoadImageThread; slots
	 * past the end of the data are cleared.
	 */
	private void readCacheForLocal(int page) {
		List<String> currPageData = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < currPageData.size()) {
				String fileName = StringUtil.reDoUrl(currPageData.get(i),
						"s240");
				Bitmap bitmap = DalvonixTools.readImage(this, fileName, false);
				onShowImage(page, i, true, bitmap);
				if (bitmap == null) {
					Message m = imageHandler.obtainMessage();
					m.what = 2;
					m.arg1 = page;
					m.arg2 = i;
					imageHandler.sendMessageDelayed(m, 500);
				}
			} else {
				onShowImage(page, i, false, null);
			}
		}
	}

	/**
	 * Server statuses read the list cached for this page. On a miss the four slots are blanked and
	 * message 16 loads the list 500 ms later; on a hit each thumbnail is read from storage and any
	 * missing one is queued for download as for local pages.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> data = app.getCacheData(page);
		if (data == null) {
			for (int position = 0; position < 4; position++) {
				onShowImage(page, position, false, null);
			}
			Message m = handler.obtainMessage();
			m.what = 16;
			m.arg1 = page;
			handler.sendMessageDelayed(m, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			String fileName;
			for (int i = 0; i < 4; i++) {
				if (i < data.size()) {
					fileName = data.get(i).thumbnail;
					Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, fileName, false);
					// The placeholder background is used only while the slot waits for a download.
					onShowImage(page, i, (bitmap == null ? true : false), bitmap);
					if (bitmap == null) {
						Message m = imageHandler.obtainMessage();
						m.what = 2;
						m.arg1 = page;
						m.arg2 = i;
						imageHandler.sendMessageDelayed(m, 500);
					}
				} else {
					onShowImage(page, i, false, null);
				}
			}
		}

	}

	/**
	 * The one place that writes to the grid. A result for a page other than currPage is recycled
	 * and ignored, so slow downloads never overwrite the page on screen. color picks the
	 * placeholder background, a null bitmap clears the image, and a non-null bitmap also hides the
	 * slot's spinner.
	 */
	private void onShowImage(int page, int v, boolean color, Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}
		
		ArrayList<ImageView> imgs;
		// The visible layout holds currPage; onFling swaps visibility before calling onChangeBegin
		// so the writes land on the incoming layout.
		if (view1.getVisibility() == View.VISIBLE) {
			imgs = imageViewMap.get("view1");
		} else {
			imgs = imageViewMap.get("view2");
		}

		if (imgs != null) {
			ImageView img = imgs.get(v);
			img.setImageBitmap(bitmap);

			if (color) {
				img.setBackgroundResource(R.drawable.imageback);
			} else {
				img.setBackgroundDrawable(null);
			}
		}

		if (bitmap != null && page == currPage) {
			processs.get(v).setVisibility(View.GONE);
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
		switch (item.getItemId()) {
		case MENU_APP: {
			// Opens a store search; when no app handles the market scheme the exception is only
			// logged.
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
		}
			return true;
		case MENU_INFO: {
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
		}
			return true;
		case MENU_SEARCH: {
			// Shows the search bar and hides the page label, menu toggle and menu bar so they do
			// not overlap it.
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
		}
		case MENU_SHARE:{
			// Sharing needs the share title InitAppTask loads from the settings response; before
			// that, or if that load failed, the item does nothing.
			if(StringUtil.isNotNull( app.getShare_app_title())){
				 Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				 shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				 shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				 shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				 shareIntent.setType("text/plain");
				 startActivity(shareIntent);
			}
			return true;
		}
		case MENU_PREFERENCES:{
			Intent it =  new Intent(this, SettingActivity.class);
			startActivity(it);
		}
		return true;
		case MENU_UPLOAD:{
			showDialog(UPLOAD_DIALOG);
		}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Toggle icon that fades the menu bar in; shown while the menu bar is hidden.
	 */
	private ImageView showmenu;

	/**
	 * Loads the slide and fade animations and wires their listeners: the fades swap the menu bar
	 * with the toggle icon and page label, and the slide-ins started by onFling also open, close
	 * or restore the menu bar and hide the search bar when a page arrives.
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
				// Hiding the toggle and label at the start, and showing the bar only at the end,
				// keeps just one of the two on screen at a time.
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
				// Arriving on page 1 with the bar hidden fades it in; arriving anywhere with the
				// bar shown fades it out; otherwise a hidden toggle is brought back with the page
				// label.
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

		// Same as right_in except that a hidden toggle icon is not restored.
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
			viewFlipper.showNext();
			break;
		// Each tab sets the sort type before changeAppStatus(5) so LoadPageCountTask counts pages
		// for the new URL.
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
			// Page picker: choosing row which jumps to page which + 1, so the third row opens page
			// 3, with no slide animation.
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(
					R.drawable.book).setItems(pagenum,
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

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int v = -1;

		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> data = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (data != null && data.size() > 0) {
					v = DalvonixTools.get4Position(e.getX(), e.getY());
					if (v >= data.size()) {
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
			List<String> currPageData = app.createCurrPageData(currPage);
			v = DalvonixTools.get4Position(e.getX(), e.getY());
			if (v >= currPageData.size()) {
				return false;
			}
			break;
		}

		if (v >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", v);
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

		// 上下放回
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		// 左右放回
		if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) // 向左飞
		{
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(WallpapersBoxActivity.this,
						getString(R.string.lastpage));
			} else {
				currPage++;

				// The hidden layout is made visible before onChangeBegin so the new page's images
				// are written into it, then both layouts animate.
				if (view1.getVisibility() == View.VISIBLE) {
					view1.setVisibility(View.INVISIBLE);
					view2.setVisibility(View.VISIBLE);
					isNext=true;
					onChangeBegin();
					view1.startAnimation(left_out);
					view2.startAnimation(right_in);

				} else {
					view1.setVisibility(View.VISIBLE);
					view2.setVisibility(View.INVISIBLE);
					isNext=true;
					onChangeBegin();
					view2.startAnimation(left_out);
					view1.startAnimation(right_in);
				}
			}
		} else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 200) // 想右飞
		{
			if (currPage <= 1) {
				DalvonixTools.tolMessage(WallpapersBoxActivity.this,
						getString(R.string.firstpage));
			} else {
				currPage--;

				if (view1.getVisibility() == View.VISIBLE) {
					view2.setVisibility(View.VISIBLE);
					view1.setVisibility(View.INVISIBLE);
					isNext=false;
					onChangeBegin();
					view1.startAnimation(out_right);
					view2.startAnimation(in_left);

				} else {
					view1.setVisibility(View.VISIBLE);
					view2.setVisibility(View.INVISIBLE);
					isNext=false;
					onChangeBegin();
					view2.startAnimation(out_right);
					view1.startAnimation(in_left);
				}
			}
		}
		return false;
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds the two four-slot ImageView lists in slot order 0 to 3, matching the indexes
	 * get4Position, processs and the loaders use, and sends all touches on either page layout to
	 * one GestureDetector.
	 */
	private void initMainView() {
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
	 * Looks up the controls, registers this activity as their click listener, and fills processs
	 * with one spinner per slot in slot order.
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
		// A child pick flips back to the grid. Children titled "Favorites" and "History" switch to
		// the local statuses; any other child sets its source URL, resets the sort to latest and
		// reloads as a category.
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

		// Selecting a group name in the gallery scrolls the expandable list to that group.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position,
					long id) {
				v.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Highlights the tab whose id is passed, with white text and a selected background, and shows
	 * the other two unselected in black; any other id unselects all three.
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
		}
	}

	/**
	 * Set only when the user confirms leaving; until then finish() shows a confirmation instead of
	 * closing.
	 */
	private boolean isflinish;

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
	 * Works out how many four-image pages the current listing has, then shows the first page.
	 * Server listings use pageCache keyed by the page-0 URL and store only positive counts, so a
	 * failed count is asked for again next time. Local listings are read from the database and
	 * kept on the app for createCurrPageData.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Progress code published once pages exist; onProgressUpdate ignores its value.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Local statuses read the database and skip the loading dialog.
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
				// pageCache is static on the application class, so returning to a listing skips
				// the count request.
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
				if (localTemp != null&&localTemp.size()>0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
					// give 2 and 1 gives 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					// An empty list replaces any older one so createCurrPageData finds nothing for
					// this status.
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
				// onChangeBegin touches views, so it is reached on the main thread through
				// publishProgress rather than called here.
				publishProgress(CHANGE_VIEW);
			} else {
				// Zero pages goes to message 11, which blanks the grid and shows the empty dialog
				// for this status.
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
				// Null until ALERT_LOAD_DATA has been shown once; the dialog is cancelable, so the
				// user may already have closed it.
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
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
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp).setPositiveButton(
							R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isflinish = true;
									finish();
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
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
					.setMessage(R.string.upload_licensed).setPositiveButton(
							R.string.alert_ok,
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
							})
					.create();
			break;
		}
		return dialog;
	}

	/**
	 * Adds an ad banner at the bottom centre of the root layout, sized 320 by 52 dp. Dips become
	 * pixels rounded to nearest: at density 1.5, 320 * 1.5 + 0.5 = 480.5 gives 480 px wide and 52
	 * * 1.5 + 0.5 = 78.5 gives 78 px high.
	 */
	public void initAdView() {
		// Ad configuration expires after 1000 * 60 * 5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));

		final float DENSITY = getResources().getDisplayMetrics().density;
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

	/**
	 * Fetches the remote settings JSON, stores the recommendation and share texts on the app in
	 * the device language, and may announce a recommended app. A missing key throws JSONException
	 * and ends as NET_ERROR, leaving the texts after it unset.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {

			// Its response is not used; only the second request's body is parsed.
			HttpUtils.requestXML("http://status.example/status.php");
			String result = HttpUtils.requestXML("http://settings.example/setting");
			String locale = Locale.getDefault().getLanguage();

			try {
				if (result != null && result.length() > 0) {
					JSONObject jsonObject = new JSONObject(result);
					app.setRecommend_app(jsonObject
							.getString("recommend_app"));
					app.setRecommend_app_version(jsonObject
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(jsonObject
							.getString("recommend_app_icon"));
					
					JSONObject recommend_app_title = jsonObject.getJSONObject("recommend_app_title");
					JSONObject recommend_app_description = jsonObject.getJSONObject("recommend_app_description");
					
					// Only a default language of "zh" picks the "cn" strings; every other language
					// gets "en".
					if(locale.equals("zh")){
						app.setRecommend_app_title(recommend_app_title.getString("cn"));
						app.setRecommend_app_description(recommend_app_description.getString("cn"));
					}else{
						app.setRecommend_app_title(recommend_app_title.getString("en"));
						app.setRecommend_app_description(recommend_app_description.getString("en"));
					}
					
					app.setShare_app(jsonObject.getString("share_app"));
					
					JSONObject share_app_description = jsonObject.getJSONObject("share_app_description");
					JSONObject share_app_title = jsonObject.getJSONObject("share_app_title");
					
					if(locale.equals("zh")){
						app.setShare_app_description(share_app_description.getString("cn"));
						app.setShare_app_title(share_app_title.getString("cn"));
					}else{
						app.setShare_app_description(share_app_description.getString("en"));
						app.setShare_app_title(share_app_title.getString("en"));
					}
					
					JSONObject share_picture_title = jsonObject.getJSONObject("share_picture_title");
					JSONObject share_picture_description = jsonObject.getJSONObject("share_picture_description");
					
					if(locale.equals("zh")){
						app.setShare_picture_description(share_picture_description.getString("cn"));
						app.setShare_picture_title(share_picture_title.getString("cn"));
					}else{
						app.setShare_picture_description(share_picture_description.getString("en"));
						app.setShare_picture_title(share_picture_title.getString("en"));
					}
				
					// A delay in seconds, where 0 turns the alert off. Otherwise the icon is
					// cached first, the task sleeps for the delay, 30 giving 30000 ms, and then
					// checks whether the app is installed.
					long time = jsonObject.getLong("recomment_alert_time");

					if (time == 0) {
						return NO_ALERT;// no alert
					} else {
						// 首先缓存图片
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, app
										.getRecommend_app_icon(), false, true);

						if (bitmap != null) {
							try {
								Thread.sleep(1000 * time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// throws NameNotFoundException when the app is missing
							getPackageManager().getPackageInfo(
									app.getRecommend_app(), 0);

							// installed: no alert is sent
							return 6;
						} else {
							return NET_ERROR;// Net Error
						}
					}
				} else {
					return NET_ERROR;// Net Error
				}

			} catch (PackageManager.NameNotFoundException ne) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			Intent it;
			switch (result) {
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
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
	 * Runs on the Timer's own thread every 60 s. Once the activity's private files number 60 or
	 * more, every file not starting with "cate_" is deleted while the status is 1 to 5, keeping
	 * category files and dropping the rest.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = WallpapersBoxActivity.this.fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String file : files) {
						if (file.startsWith("cate_")) {
							continue;
						}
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

						}
					}
				}
			}
		}
	}

	/**
	 * Action of the recommended-app broadcast sent by InitAppTask.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.disneywallpapers.alert";

	/**
	 * Pool task that downloads the wallpaper list for one page and caches it under the page URL.
	 * It gives up if the user is two or more pages away, skips a URL already being fetched, and
	 * drives the loading spinner only for the page on screen. After the fetch it goes on only for
	 * the current page, delivering stored thumbnails through imageHandler message 5 and starting a
	 * LoadImageThread for each one not yet stored.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {

			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
			} else {
				return;
			}

			String url = app.currURL(page);
			if (runThreads.contains(url)) {
				return;
			} else {
				runThreads.add(url);
			}

			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
			// An empty or failed list is not cached, so the next visit to this page tries again.
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
			} else {
				// The URL has to leave runThreads on every exit, or later loads of this page would
				// return at once.
				runThreads.remove(url);
				if (page == currPage) {
					handler.sendEmptyMessage(7);
				}
				return;
			}
			runThreads.remove(url);
			// For integers this holds only when page equals currPage, so a neighbour prefetch
			// stops once its list is cached.
			if (Math.abs(page - currPage) < 1) {
				handler.sendEmptyMessage(7);
			} else {
				return;
			}

			for (int i = 0; i < result.size(); i++) {
				WallpaperBean bean = result.get(i);
				Bitmap bitmap = DalvonixTools.readImage(
						WallpapersBoxActivity.this, bean.thumbnail, false);
				if (bitmap == null) {
					app.tpe.execute(new LoadImageThread(page, i));
				} else {

					Message m = imageHandler.obtainMessage();
					m.arg1 = page;
					m.arg2 = i;
					m.obj = bitmap;
					m.what = 5;
					m.sendToTarget();

				}
			}
		}
	}

	/**
	 * Pool task that downloads one slot's thumbnail. It resolves the URL from the cached server
	 * list or the local list, marks the slot as loading through message 13 when the page is on
	 * screen, and hands the bitmap to imageHandler only if the page is still current, recycling it
	 * otherwise.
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
					Message m = handler.obtainMessage();
					m.what = 13;
					m.arg1 = position;
					m.sendToTarget();
				}
			} else {
				return;
			}
			
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5: {
				ArrayList<WallpaperBean> data = app.getCacheData(page);
				if (data != null && position < data.size()) {
					WallpaperBean wallpaperBean = data.get(position);
					url = wallpaperBean.thumbnail;
				}
			}
				break;
			case 3:
			case 4: {
				List<String> currlist = app.createCurrPageData(page);
				if (position < currlist.size()) {
					url = StringUtil.reDoUrl(currlist.get(position),
							"s240");
				}
			}
				break;
			}
			
			// No URL when there is no cached list or the list has no entry at position.
			if(StringUtil.isNull(url)){
				return;
			}
			
			if (runThreads.contains(url)) {
				return;
			}
			runThreads.add(url);

			Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
					url, false, false);

			// Removed before the result is checked so a failed download can be retried by a later
			// request.
			runThreads.remove(url);
			if (bitmap != null) {
				if (page == currPage) {
					Message m = imageHandler.obtainMessage();
					m.arg1 = page;
					m.arg2 = position;
					m.obj = bitmap;
					m.what = 5;
					m.sendToTarget();
				} else {
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Main-thread receiver for thumbnail work: 2 starts a LoadImageThread after the same page
	 * bounds check as message 15, and 5 passes a finished bitmap to onShowImage, which drops it if
	 * the page has changed.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2: {
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			}
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true,
						bitmap);
				break;
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * Loads the category tree: the "tags" list gives the group order and each group's children are
	 * looked up in the "data" map by tag. The lists are published first so the menu appears at
	 * once; cover images then download one by one, each success refreshing the list.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {

			HashMap<String, Object> datas = DataCenter
			.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
				.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();

				for (String key : app.categoryTag) {
					app.categoryChild.add(data.get(key));
				}
				publishProgress(SHOW_CATEGORY);
				// Favorites and History entries use built-in icons, so no cover is fetched for
				// them.
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if (!"Favorites".equals(ac.getTitle())&&!"History".equals(ac.getTitle())) {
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

				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter();

				// The group gallery appears only for more than two groups and is hidden otherwise.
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
			}

		}
	}

	/**
	 * Shows each category group name as one gallery item in categoryTag order, reusing convertView
	 * when one is given.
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
	 * Backs the expandable category list from categoryTag and categoryChild, whose indexes line up
	 * because LoadCategorysTask fills categoryChild in tag order.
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
			
			// Picks rounded corners by position: a lone child gets all corners, the first of
			// several the top ones, the last the bottom ones and middle children none, so each
			// group reads as one rounded block.
			if(app.categoryChild.get(groupPosition).size()==1){
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			}else if(childPosition == 0){
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			}else if(isLastChild){
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			}else{
				convertView.setBackgroundResource(R.drawable.item_no_radius);
			}
			
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
					childPosition);
			child_text.setText(ac.getTitle());

			// The two local entries use platform icons; other children show the cover bitmap,
			// which stays null until its download finishes.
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
}
