/*
 * Shows wallpaper thumbnails four to a page, turned by horizontal flings between two alternating
 * containers, with a category list held in a ViewFlipper. The mode lives in app.getStatus(): 1
 * latest, 2 search, 3 favorites, 4 history, 5 category source. LoadPageCountTask sets pageCount,
 * then onChangeBegin paints currPage from cache or posts handler message 16. That message starts
 * LoadImageListThread on app.tpe, which fills DalvonixApp.cache and queues a LoadImageThread for
 * each missing thumbnail; bitmaps come back through imageHandler to onShowImage. Background work
 * only runs for pages within one of currPage, and runThreads stops the same URL being fetched
 * twice at once.
 */
package com.dalvonix.lilwaynewallpapers;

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
import com.dalvonix.lilwaynewallpapers.data.DalvonixCategory;
import com.dalvonix.lilwaynewallpapers.data.WallpaperBean;
import com.dalvonix.lilwaynewallpapers.util.AWLog;
import com.dalvonix.lilwaynewallpapers.util.DalvonixTools;
import com.dalvonix.lilwaynewallpapers.util.HttpUtils;
import com.dalvonix.lilwaynewallpapers.util.StringUtil;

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
 * Acts as the click listener for the toolbar buttons and as the gesture listener behind
 * mGestureDetector, which both page containers feed their touch events into.
 */
public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {

	/**
	 * Suffixes handed to app.setUrlType to choose the listing order; each order button sets one
	 * and then switches to status 5.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Ids for showDialog, built in onCreateDialog; handler message 11 picks NO_DATA,
	 * NO_SEARCH_DATA, NO_FAVORITE_DATA or NO_HISTORY_DATA by the current status.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;	
	/**
	 * Options menu item ids; the numbers are not in display order, because items appear in the
	 * order onCreateOptionsMenu adds them.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_SHARE = 6;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	public Animation fade_in;
	public Animation fade_out;
	public Animation left_out;
	public Animation right_in;
	public Animation in_left;
	public Animation out_right;
	/**
	 * The two page containers swap visibility on each fling; onShowImage always paints into
	 * whichever one is visible.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;
	private RelativeLayout searchview;
	private TextView latestbutton;
	private ImageButton searchbutton;
	public GestureDetector mGestureDetector;
	private ImageView showmenu;
	private TextView pageText;
	private ViewFlipper viewFlipper;
	public ProgressDialog loadDataDialog;
	private TextView popularbutton;
	private TextView randombutton;
	/**
	 * One progress bar per slot, index 0 to 3; message 13 shows it and it is hidden once a bitmap
	 * for that slot arrives.
	 */
	private ArrayList<ProgressBar> processs;
	private ProgressBar loading;
	private LinearLayout menus;
	/**
	 * Holds the four slot ImageViews of each container under the keys "view1" and "view2".
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	public static EditText searchtext;
	private ExpandableListView catelist;
	private Gallery categallery;
	/**
	 * Labels for the page picker, rebuilt whenever LoadPageCountTask finds at least one page; a
	 * count of 3 gives three entries numbered 1 to 3.
	 */
	private String[] pagenum;
	private DalvonixApp app;
	/**
	 * Both are 1-based; worker threads read them to drop work for pages the user has moved away
	 * from.
	 */
	public int pageCount;
	public int currPage;
	/**
	 * Direction of the last fling: true for forward. willLoadMore uses it to preload the page in
	 * that direction first.
	 */
	private boolean isNext;
	private MyAdapter myAdapter;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Action of the broadcast that InitAppTask sends when the recommended app is not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.lilwaynewallpapers.alert";
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * URLs being fetched right now; both worker runnables return early when their URL is already
	 * listed and remove it once the fetch ends.
	 */
	private Vector<String> runThreads = new Vector<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// The window feature must be requested before setContentView, or the platform throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox);
		// initView and initMainView look up the views that the animation listeners and the first
		// load use, so changeAppStatus(1) must come last.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);

	}

	// status: 1 latest, 2 search, 3 favorites, 4 history, 5 category source
	private void changeAppStatus(int status){
		// An empty search is refused before the status is stored, so the previous mode stays in
		// effect.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		// Only status 1 resets the URL to the default and goes through startJob, which also starts
		// the cache timer and the category and settings tasks; every other status only recounts
		// pages for the URL already set.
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
				// Hides the soft keyboard so the first result page is not covered.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(
						searchtext.getApplicationWindowToken(), 0);
				// searchbutton hits the default branch of buttonCheck, so all three order buttons
				// show as unselected.
				buttonCheck(R.id.searchbutton);
				currPage = 1;
				new LoadPageCountTask().execute(0);
			}
			break;
		case 3:
			buttonCheck(R.id.searchbutton);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:
			buttonCheck(R.id.searchbutton);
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
	 * Clears the slot to the placeholder background and shows its spinner while the thumbnail
	 * downloads.
	 */
	private void showImageProcess(int pos) {
		processs.get(pos).setVisibility(View.VISIBLE);
		onShowImage(currPage, pos, true, null);

	}

	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection, so the user can only close the app.
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Setting the flag first lets the overridden finish() close
									// right away instead of asking for confirmation.
									isflinish = true;
									WallpapersBoxActivity.this.finish();
								}
							}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// The cache check first runs after 60 s and then every 60 s, on the Timer's own
			// thread.
			timer.schedule(task, 60 * 1000, 60 * 1000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From API 11, plain execute() runs tasks one at a time, so InitAppTask, which may
			// sleep for seconds, goes to the thread pool and does not hold up the two loading
			// tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Trims the app's private files once there are 60 or more. Every file whose name does not
	 * start with "cate_" is then deleted in statuses 1 to 5; for example, 60 files of which 5 are
	 * covers leaves those 5.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] curr_cache_files = fileList();
			if (curr_cache_files != null && curr_cache_files.length > 0) {
				AWLog.i("curr cache file count :" + curr_cache_files.length);
				if (curr_cache_files.length >= 60) {
					for (String file : curr_cache_files) {
						// category cover images are kept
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
							}
						}

					}
				}
			}

		}

	}

	/**
	 * Cancelled in onDestroy so the cache check stops with the activity.
	 */
	Timer timer = new Timer();

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}

	}

	/**
	 * Runs on the main thread and gets the UI steps of page loading: 16 load a list, 15 preload a
	 * neighbour, 13 show a slot spinner, 6 and 7 show and hide the main spinner, 11 report no
	 * data, 12 dismiss that report.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 16:
				// load the list of the requested page
				int thispage = msg.arg1;
				// Neighbour requests can name page 0 or pageCount+1, so those are dropped here.
				// With currPage 3 and pageCount 5, only pages 2 to 4 pass.
				if (thispage > 0 && thispage <= pageCount
						&& Math.abs(thispage - currPage) <= 1) {
					AWLog.i("Load list:" + thispage);
					app.tpe.execute(new LoadImageListThread(thispage));
				}
				break;
			case 15:
				// preload the list of a neighbouring page if not cached yet
				int page = msg.arg1;
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					if (app.getCacheData(page) == null) {
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
				break;
			case 13:
				showImageProcess(msg.arg1);
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			case 11:
				// nothing to show: clear the page and tell the user
				for (int i = 0; i < 4; i++) {
					currPage = 1;
					pageCount = 1;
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
				// The no-data message is dismissed 2 seconds later by message 12.
				Message msghideall = handler.obtainMessage();
				msghideall.what = 12;
				handler.sendMessageDelayed(msghideall, 2000);
				break;
			case 12:
				// After the message closes, search mode puts focus back on the search field; every
				// other mode flips the ViewFlipper to its next child.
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
	 * Main-thread handler for thumbnails: 2 queues a LoadImageThread for a page and slot if that
	 * page is still within one of the current page, and 5 hands a bitmap to onShowImage.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				if (page > 0
						&& page <= pageCount
						&& (Math.abs(page - currPage) <= 1)) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}

				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap keeps the slot in its placeholder state.
				onShowImage(msg.arg1, msg.arg2, bitmap == null ? true : false,
						bitmap);

				break;

			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Paints one slot of the visible container, but only when the result belongs to the current
	 * page. A bitmap for a page the user has left is recycled to free its memory. isloading picks
	 * the placeholder background or none, and the slot spinner is hidden only once a real bitmap
	 * is shown.
	 */
	private void onShowImage(int thispage, int pos, boolean isloading,
			Bitmap bitmap) {
		if (thispage == currPage) {
			ArrayList<ImageView> imgs = null;
			if (view1.getVisibility() == View.VISIBLE) {
				imgs = imageViewMap.get("view1");
			} else {
				imgs = imageViewMap.get("view2");
			}
			if (imgs != null) {
				ImageView img = imgs.get(pos);
				img.setImageBitmap(bitmap);
				if (isloading) {
					img.setBackgroundResource(R.drawable.imageback);
				} else {
					img.setBackgroundDrawable(null);
				}
			}
			if (bitmap != null && thispage == currPage) {
				processs.get(pos).setVisibility(View.GONE);
			}
		} else {
			if (bitmap != null) {
				bitmap.recycle();
			}

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Adds six items; each one is handled in onOptionsItemSelected.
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

		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;

		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePub");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// Nothing may handle this URI on the device; the exception is caught so the menu does
			// not crash the activity.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_SEARCH:
			// The search bar takes the place of the page label, the menu toggle and the menu bar.
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE)
				pageText.setVisibility(View.GONE);
			if (showmenu.getVisibility() == View.VISIBLE)
				showmenu.setVisibility(View.GONE);
			if (menus.getVisibility() == View.VISIBLE)
				menus.setVisibility(View.GONE);

			return true;
		case MENU_PREFERENCES:
			Intent it1 = new Intent(this, SettingActivity.class);
			startActivity(it1);

			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			// Unlike the other items, this one returns the result of super.onOptionsItemSelected
			// rather than true.
			break;
		case MENU_SHARE:
			// Sharing does nothing until InitAppTask has filled the share title from the settings
			// response.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						app.getShare_app_title());				
				shareIntent.putExtra(Intent.EXTRA_TEXT,
						app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}						
			return true;

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the page-turn and fade animations and wires their listeners. fade_in and fade_out swap
	 * the menu bar for the menu toggle and page label, and the page-turn animations decide, as
	 * each new page starts, whether the menu bar fades in or out.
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
			public void onAnimationEnd(Animation arg0) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationStart(Animation arg0) {
				// While the menu bar fades in, the toggle and page label are hidden so they do not
				// overlap it.
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}

			}

		});

		fade_out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationStart(Animation arg0) {

			}

		});
		right_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationStart(Animation arg0) {
				// As the next page slides in, the menu bar fades in if it is hidden on page 1 and
				// fades out if it is showing. Otherwise the toggle and page label are restored
				// when the toggle is hidden.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				} else if (showmenu.getVisibility() == View.GONE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				// A page turn always closes the search bar.
				if (searchview.getVisibility() == RelativeLayout.VISIBLE)
					searchview.setVisibility(RelativeLayout.GONE);

			}

		});

		in_left.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationStart(Animation arg0) {
				// Same rule as right_in for the page sliding in from the left, minus the toggle
				// restore.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus
							.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
				if (searchview.getVisibility() == RelativeLayout.VISIBLE)
					searchview.setVisibility(RelativeLayout.GONE);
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
		case R.id.latest:
			// Each order button highlights itself, stores its order and recounts pages for the
			// current source URL as status 5.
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
			// Page picker: item index "which" is 0-based, so the third entry loads page 3. The
			// containers do not swap here, so the new page is painted over the visible one.
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(
					R.string.page_num).setIcon(R.drawable.book).setItems(
					pagenum, new DialogInterface.OnClickListener() {

						@Override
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
	 * Posts preload messages for both neighbours of the page. After a forward fling the next page
	 * is asked for at 2000 ms and the previous at 3000 ms; after a backward fling the delays swap.
	 * Out-of-range pages such as 0 are dropped by the handler.
	 */
	private void willLoadMore(int page) {
		int time1;
		int time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		Message msgnext = handler.obtainMessage();
		msgnext.what = 15;
		msgnext.arg1 = page + 1;
		handler.sendMessageDelayed(msgnext, time1);

		Message msg3last = handler.obtainMessage();
		msg3last.what = 15;
		msg3last.arg1 = page - 1;
		handler.sendMessageDelayed(msg3last, time2);

	}

	void onChangeBegin() {
		// Server-backed modes read the cached list for currPage; favorites and history read the
		// local photo list.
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
		// The label shows position and total, for example "3/7".
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning true on the first touch keeps the detector receiving the rest of the gesture,
		// which onFling and onSingleTapUp need.
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		// A fling that moves more than 250 px vertically is ignored. A page turn needs over 100 px
		// of horizontal travel and over 200 px/s horizontal speed.
		if (!(Math.abs(e1.getY() - e2.getY()) > 250)) {
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
				// left slide
				if (currPage >= pageCount) {
					DalvonixTools.tolMessage(WallpapersBoxActivity.this,
							getString(R.string.lastpage));
				} else {
					currPage++;
					// Visibility is swapped before onChangeBegin because onShowImage paints into
					// the visible container. For example, on page 2 with view1 showing, page 3 is
					// painted into view2 while view1 slides out.
					if (view1.getVisibility() == View.VISIBLE) {
						view1.setVisibility(RelativeLayout.INVISIBLE);
						view2.setVisibility(RelativeLayout.VISIBLE);
						isNext = true;
						onChangeBegin();
						view1.startAnimation(left_out);
						view2.startAnimation(right_in);
					} else {
						view2.setVisibility(RelativeLayout.INVISIBLE);
						view1.setVisibility(RelativeLayout.VISIBLE);
						isNext = true;
						onChangeBegin();
						view2.startAnimation(left_out);
						view1.startAnimation(right_in);
					}
				}

			} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
				// Right slide
				if (currPage <= 1) {
					DalvonixTools.tolMessage(WallpapersBoxActivity.this,
							getString(R.string.firstpage));
				} else {
					currPage--;
					if (view1.getVisibility() == View.VISIBLE) {
						view2.setVisibility(RelativeLayout.VISIBLE);
						view1.setVisibility(RelativeLayout.INVISIBLE);
						isNext = false;
						onChangeBegin();
						view1.startAnimation(out_right);
						view2.startAnimation(in_left);
					} else {
						view1.setVisibility(RelativeLayout.VISIBLE);
						view2.setVisibility(RelativeLayout.INVISIBLE);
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

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int pos = -1;
		// Maps the tap to a slot with get4Position and opens PhotoActivity only if that slot holds
		// an item. Server modes also need the page list already cached. Any other status leaves
		// pos at -1, so nothing opens.
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(app
						.currURL(currPage));
				if (beans != null && beans.size() > 0) {
					pos = DalvonixTools.get4Position(e.getX(), e.getY());
					if (pos >= beans.size()) {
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
			List<String> data = app.createCurrPageData(currPage);
			pos = DalvonixTools.get4Position(e.getX(), e.getY());
			// On a last page with 2 photos, taps on slots 2 and 3 are ignored.
			if (pos >= data.size()) {
				return false;
			}
			break;
		}
		if (pos >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", pos);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	public void tolMessage(String mes) {
		Toast.makeText(this, mes, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Sets pageCount in the background, then hands over to onChangeBegin through publishProgress,
	 * which runs it on the main thread. A count of zero or less posts message 11 instead. The
	 * loading dialog is only shown for server-backed modes.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		int CHANGE_VIEW = 0;

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				String url = app.currURL(0);
				// Counts are cached per URL, and only positive ones, so a failed or empty count is
				// fetched again next time.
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
				// The database list for status 3 or 4 is stored on the app so later page reads can
				// slice it.
				ArrayList<String> localTemp = app.getDb().showPhoto(app
						.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give (9-1)/4+1 = 3 pages, and 4
					// photos give 1.
					pageCount = (localTemp.size() - 1)
							/ 4 + 1;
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
		protected void onPreExecute() {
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
		protected void onPostExecute(Boolean result) {
			switch (app.getStatus()) {
			case 3:
			case 4:
				break;
			default:
				// The dialog is null until onCreateDialog has built it, and the user may already
				// have cancelled it.
				if (loadDataDialog != null) {
					if (loadDataDialog.isShowing()) {
						loadDataDialog.dismiss();
					}
				}
				break;
			}

		}

	}

	/**
	 * Paints the four slots from local photos. Each URL is rewritten with "s240" through
	 * StringUtil.reDoUrl and read from local storage. A miss posts message 2 after 500 ms to
	 * download it, and slots past the end of the list are cleared.
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				String url = StringUtil.reDoUrl(data.get(i), "s240");
				Bitmap bitmap = DalvonixTools.readImage(this, url, false);
				onShowImage(page, i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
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
	 * Without a cached list, all four slots are cleared and message 16 fetches the list after 500
	 * ms. With a list, each thumbnail is read from local storage, and misses are downloaded
	 * through message 2.
	 */
	private void readCacheForServer(final int page) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					String url = beans.get(i).thumbnail;
					Bitmap bitmap = DalvonixTools.readImage(this, url, false);
					onShowImage(page, i, bitmap == null ? true : false, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = page;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					// Slots past the end of a short last page stay empty; a page of 2 wallpapers
					// leaves slots 2 and 3 blank.
					onShowImage(page, i, false, null);
				}
			}
		}
	}

	private void initMainView() {
		// The order of these ids sets slot indexes 0 to 3, which must match the list order and the
		// index get4Position returns.
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imgs1view = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imgs1view.add((ImageView) findViewById(imgs1[i]));
		}
		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imgs2view = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imgs2view.add((ImageView) findViewById(imgs2[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imgs1view);
		imageViewMap.put("view2", imgs2view);
		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
		// A single detector serves both containers, so gesture handling does not depend on which
		// one is showing.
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
		// Picking a category flips the ViewFlipper away from the list. "Favorites" and "History"
		// switch to their local modes; any other category stores its source URL, resets the order
		// to latest and loads it as status 5.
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
		// Gallery item i and list group i both index app.categoryTag, so selecting a gallery item
		// moves the list to the same group.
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
	 * Highlights one of the three order buttons and unselects the other two; any other id, such as
	 * the search button, unselects all three.
	 */
	void buttonCheck(int id) {

		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.white));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton
					.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}

	}

	/**
	 * Fetches the category data: a "tags" list and a "data" map from tag to categories.
	 * app.categoryChild is built in tag order, so group i of the list always matches tag i.
	 * SHOW_CATEGORY is published once the structure is ready; covers are then loaded one at a
	 * time, each followed by SHOW_CATEGORY_IMAGE to redraw the list.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@SuppressWarnings("unchecked")
		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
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
						// These two entries use built-in icons, so no cover is fetched for them.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle())) {
							continue;
						} else {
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
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();
				// The gallery is only shown when there are more than two tags.
				if(app.categoryTag.size()>2){
					categallery.setAdapter(galleryAdapter);
				}else{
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
	 * Reads app.categoryTag and app.categoryChild directly; ids are plain positions, so
	 * hasStableIds is false.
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
			// Background follows the position in the group: a lone child is rounded all round, the
			// first has rounded top corners, the last rounded bottom corners, and middle ones
			// none.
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
			if ("Favorites".equals(ac.getTitle())) {
				child_icon
						.setImageResource(android.R.drawable.star_big_off);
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

	private MyGalleryAdapter galleryAdapter;

	/**
	 * Feeds the gallery one item per category tag, labelled with the tag name.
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
	 * Every finish() call shows the exit confirmation until isflinish is set. The confirm button
	 * and the no-network dialog set it before calling finish again, and the database helper is
	 * then closed.
	 */
	@Override
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}

	}

	private boolean isflinish = false;

	/**
	 * Sends a status request whose reply is ignored, then reads the settings JSON into the app's
	 * recommend and share fields. It may post a broadcast suggesting the recommended app. The
	 * result codes tell onPostExecute whether to broadcast or only log.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... arg0) {
			HttpUtils.requestXML("http://stats.example/status.php");
			String xml = HttpUtils.requestXML("http://settings.example/setting");

			String country = "zh".equals(Locale.getDefault().getLanguage()) ? "cn" : "en";
			int result;
			JSONObject json;
			try {
				if (xml != null && xml.length() > 0) {
					json = new JSONObject(xml);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app
							.setRecommend_app_icon(json
									.getString("recommend_app_icon"));					
					JSONObject jsontitles = json
							.getJSONObject("recommend_app_title");
					JSONObject jsondescriptions = json
							.getJSONObject("recommend_app_description");
					// Titles and descriptions are objects keyed by "cn" and "en". The "cn" text is
					// used only when the default language equals "zh". A missing key throws
					// JSONException, and the task ends as NET_ERROR.
					if (country.equals("cn")) {											
						app.setRecommend_app_title(jsontitles
								.getString("cn"));
						app
								.setRecommend_app_description(jsondescriptions
										.getString("cn"));						
					} else {						
						app.setRecommend_app_title(jsontitles
								.getString("en"));
						app
								.setRecommend_app_description(jsondescriptions
										.getString("en"));
					}
					app.setShare_app(json.getString("share_app"));
					JSONObject jsondescriptions_share = json
							.getJSONObject("share_app_description");
					JSONObject jsontitles_share = json
							.getJSONObject("share_app_title");
					if (country.equals("cn")) {						
						app.setShare_app_description(jsondescriptions_share
								.getString("cn"));
						app.setShare_app_title(jsontitles_share
							.getString("cn"));
					} else {						
						app.setShare_app_description(jsondescriptions_share
								.getString("en"));
						app.setShare_app_title(jsontitles_share
								.getString("en"));
					}					
					JSONObject jsontitles_picture = json
							.getJSONObject("share_picture_title");
					JSONObject jsondescriptions_picture = json
							.getJSONObject("share_picture_description");
					if (country.equals("cn")) {						
						app.setShare_picture_description(jsondescriptions_picture
								.getString("cn"));
						app.setShare_picture_title(jsontitles_picture
							.getString("cn"));
					} else {						
						app.setShare_picture_description(jsondescriptions_picture
								.getString("en"));
						app.setShare_picture_title(jsontitles_picture
								.getString("en"));
					}	
					
					// A time of 0 turns the alert off. Otherwise the icon must be cached first;
					// then the thread waits alert_time seconds (30 gives 30000 ms) before the
					// install check.
					long alert_time = json.getLong("recomment_alert_time");
					if (alert_time == 0l) {
						result = NO_ALERT;
					} else {
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, app
										.getRecommend_app_icon(), false, true);
						if (bitmap == null) {
							result = NET_ERROR;
						} else {
							try {
								Thread.sleep(alert_time * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// throws NameNotFoundException when the recommended app is missing
							getPackageManager().getPackageInfo(
									app.getRecommend_app(), 0);
							// already installed: no alert is sent
							result = 6;
						}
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
			Intent it;
			// NEED_INSTALL broadcasts ALERT_MESSAGE_ACTION with the app package, version, icon and
			// the localized title and description.
			switch (result) {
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
				it.putExtra("description", app
						.getRecommend_app_description());
				sendBroadcast(it);
				break;
			case NEED_INSTALL:
				it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app
						.getRecommend_app_description());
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

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog alertDialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// Cancelable, so the user can close the loading dialog by hand; onPostExecute checks
			// isShowing before dismissing it.
			loadDataDialog.setCancelable(true);
			alertDialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			alertDialog = nodataDialog;
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			alertDialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			alertDialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			alertDialog = noHistoryDialog;
			break;
		case WallpapersBoxActivity.FLINISH_APP:
			alertDialog = new AlertDialog.Builder(this).setMessage(
					R.string.flinishapp).setPositiveButton(R.string.alert_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							isflinish = true;
							WallpapersBoxActivity.this.finish();
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {

						}
					}).create();
			break;
		case WallpapersBoxActivity.UPLOAD_DIALOG:
			alertDialog = new AlertDialog.Builder(this).setTitle(
					R.string.upload_title).setMessage(R.string.upload_licensed)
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
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							}).create();
			break;
		}

		return alertDialog;
	}

	public void initAdView() {
		// Ad configuration expires after 5 minutes (1000*60*5 ms).
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		final float scale = metrics.density;
		// Converts a 320x52 dp banner to pixels with rounding; at density 1.5 that gives 480x78.
		int width = (int) (320 * scale + 0.5f);
		int height = (int) (52 * scale + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		// The banner is pinned to the bottom centre of the root layout.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Runs on app.tpe and fetches the wallpaper list for one page into DalvonixApp.cache. Only the
	 * current page shows and hides the main spinner. If that page is still current when the list
	 * arrives, each thumbnail is read from local storage and posted to imageHandler, or queued for
	 * download.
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
				String url = app.currURL(page);
				// Another runnable is already fetching this list, so this one quits without
				// touching the spinner.
				if (runThreads.contains(url)) {
					return;
				} else {
					runThreads.add(url);
				}
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				// An empty or failed list is not cached, so a later visit tries again.
				if (result == null || result.size() <= 0) {
					runThreads.remove(url);
					if (page == currPage) {
						handler.sendEmptyMessage(7);
					}
					return;
				} else {
					DalvonixApp.cache.put(url, result);
					runThreads.remove(url);
				}

				// A difference below 1 means the page is still the current one; neighbour lists
				// are only cached here.
				if (Math.abs(page - currPage) < 1) {
					handler.sendEmptyMessage(7);
					for (int i = 0; i < result.size(); i++) {
						WallpaperBean wb = result.get(i);
						Bitmap bitmap = DalvonixTools.readImage(
								WallpapersBoxActivity.this, wb.thumbnail,false);
						if (bitmap == null) {
							app.tpe.execute(new LoadImageThread(page, i));
						} else {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = i;
							msg.obj = bitmap;
							msg.what = 5;
							msg.sendToTarget();
						}
					}
				}

			}

		}
	}

	/**
	 * Downloads one thumbnail for a page and slot on app.tpe. The slot spinner is shown only if
	 * the page is current. The URL comes from the cached list in server modes, or from the local
	 * list rewritten with "s240". The bitmap is posted only if the page is still current when the
	 * download ends, and recycled if not.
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
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}
				String url = "";
				ArrayList<WallpaperBean> bean;
				List<String> urls;
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;
				case 3:
				case 4:
					urls = app.createCurrPageData(page);
					if (position < urls.size()) {
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					}
					break;
				}
				// An empty URL means the list has no item for this slot or is not cached; an
				// in-flight URL is already being downloaded by another runnable.
				if (StringUtil.isNull(url) || runThreads.contains(url)) {
					return;
				} else {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(
							WallpapersBoxActivity.this, url, false, false);
					runThreads.remove(url);
					if (bitmap != null) {
						if (page == currPage) {
							Message msg_back = imageHandler.obtainMessage();
							msg_back.arg1 = page;
							msg_back.arg2 = position;
							msg_back.obj = bitmap;
							msg_back.what = 5;
							msg_back.sendToTarget();
						} else {
							bitmap.recycle();
						}
					}
				}
			}

		}

	}

}
