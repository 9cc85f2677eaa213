/*
 * Shows wallpaper thumbnails four to a page on two alternating panels that swap with an animation
 * when the user swipes to the next or previous page. The app's status selects where a page comes
 * from: server lists cached per URL for launcher, search and category modes, or a local photo list
 * read from the database for favorites and history. A mode change runs LoadPageCountTask, which
 * sets pageCount and then calls onChangeBegin; that draws currPage from cache or posts
 * WILL_LOAD_LIST, which starts LoadImageListThread on the app's pool, and its results come back as
 * handler messages. currPage and pageCount are shared with those pool threads, each of which drops
 * work for pages more than one away, and onShowImage draws only currPage. A category list, option
 * menu, managed dialogs, two timer tasks and a recommended-app task make up the rest.
 */
package com.dalvonix.abstracthzwallpapers;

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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlLayout.AdWhirlInterface;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.abstracthzwallpapers.adapter.MyAdapter;
import com.dalvonix.abstracthzwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.abstracthzwallpapers.data.DalvonixCategory;
import com.dalvonix.abstracthzwallpapers.data.DalvonixOperateLog;
import com.dalvonix.abstracthzwallpapers.data.DalvonixProp;
import com.dalvonix.abstracthzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.abstracthzwallpapers.data.DataCenter;
import com.dalvonix.abstracthzwallpapers.util.AWLog;
import com.dalvonix.abstracthzwallpapers.util.DalvonixTools;
import com.dalvonix.abstracthzwallpapers.util.HttpUtils;
import com.dalvonix.abstracthzwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One GestureDetector, created with this activity as its listener, feeds touches from both panels
 * into onFling and onSingleTapUp; onClick serves every button registered in initView.
 */
public class WallpapersBoxActivity extends Activity implements AdWhirlInterface,
		OnClickListener, OnGestureListener {
	private DalvonixApp app;
	/**
	 * One spinner per tile position 0 to 3, in the same order as the ImageViews of each panel;
	 * showImageProcess shows one and onShowImage hides it when a bitmap arrives.
	 */
	private ArrayList<ProgressBar> processs;
	/**
	 * One-based page being shown; pool threads read it to decide whether their result is still
	 * wanted, so changing it before calling onChangeBegin is what makes stale work drop out.
	 */
	private int currPage;
	/**
	 * Written on LoadPageCountTask's background thread; 0 means nothing was found, and it bounds
	 * both prefetch handlers and the swipe limits.
	 */
	private int pageCount;
	private TextView btn_popular;
	/**
	 * Shows "current/total", for example "2/7", and opens the page picker when clicked.
	 */
	private TextView btn_page;
	private TextView btn_latest;
	private TextView btn_random;
	private ViewFlipper viewFlipper;
	private Context context;
	private MyAdapter myAdapter;
	private ExpandableListView catelist;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	private ProgressBar loading;
	private ProgressBar press_load_category;

	public EditText searchtext;
	private RelativeLayout view_search;
	private LinearLayout view_menus;
	public RelativeLayout view1;
	public RelativeLayout view2;

	/**
	 * Maps "view1" and "view2" to that panel's four ImageViews; onShowImage picks the list of
	 * whichever panel is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	public GestureDetector mGestureDetector;

	private final static int MENU_INFO = Menu.FIRST;
	private final static int MENU_APP = Menu.FIRST + 1;
	/**
	 * Equals 3 (Menu.FIRST is 1) and is also used as the exit dialog id, where it falls between
	 * NO_DATA 2 and NO_SEARCH_DATA 4, so no two dialog ids collide.
	 */
	private final static int FLINISH_APP = Menu.FIRST + 2;
	private final static int MENU_PREFERENCES = Menu.FIRST + 3;
	private final static int MENU_UPLOAD = Menu.FIRST + 4;
	private final static int MENU_SHARE = Menu.FIRST + 5;

	private final static int ALERT_LOAD_DATA = 0x01;
	/** 功能：无数据对话框 */
	public AlertDialog dialog_no_data;
	/** 功能：无数据对话框 */
	public AlertDialog dialog_no_search_data;
	/** 功能：无数据对话框 */
	public AlertDialog dialog_no_favorite_data;
	/** 功能：无数据对话框 */
	public AlertDialog dialog_no_history_data;

	/** 功能：加载数据对话框 */
	public ProgressDialog dialog_load_data;
	/**
	 * Labels "Page 1" to "Page N" built by LoadPageCountTask; index which in the picker stands for
	 * page which + 1.
	 */
	private String[] pagenum;
	private final static int NO_DATA = 0x02;
	private final static int NO_SEARCH_DATA = 0x04;
	private final static int NO_FAVORITE_DATA = 0x05;
	private final static int NO_HISTORY_DATA = 0x06;
	private static final int UPLOAD_DIALOG = 0x07;
	/**
	 * Action of the broadcast that InitAppTask sends when a recommended app should be offered.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.abstracthzwallpapers.alert";

	private ImageView btn_toggle_search;

	/**
	 * Passed to app.setUrlType by the three sort buttons; the launcher and a newly picked category
	 * always reset it to LATEST.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	private static final String LATEST = "_LATEST";

	/**
	 * Created with the activity, so its messages are handled on the UI thread; pool threads and
	 * background tasks post here to touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_LOAD_LIST:
				int page =  msg.arg1;
				// This prefetches a page only if it exists (1..pageCount), is the current page or
				// a neighbour, and is not cached yet. With currPage 3 and pageCount 5, requests
				// for 2 and 4 run, but 0 and 6 are dropped, so willLoadMore never needs to check
				// the bounds itself. Favorites and History (3, 4) have no server list to fetch.
				if(page>0 && page<=pageCount && (Math.abs(page - currPage)<=1) && app.getStatus()!=DalvonixApp.APP_STATUS_FAVORITE && app.getStatus()!=DalvonixApp.APP_STATUS_HISTORY && app.getCacheData(page)==null){
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;
			// Sent only for the current page by LoadImageListThread, so the global spinner
			// reflects the visible page alone.
			case DalvonixApp.SHOW_PROCESS:// 加载进度
				loading.setVisibility(View.VISIBLE);
				break;
			case DalvonixApp.HIDE_PROCESS:// 加载完成
				loading.setVisibility(View.GONE);
				break;
			case DalvonixApp.NO_DATA:// 初始化
				// tempPage equals the new currPage, so onShowImage accepts all four clears instead
				// of dropping them as another page's.
				int tempPage = pageCount = currPage = 1;
				for(int i=0;i<4;i++){
					onShowImage(tempPage, i, false, null);
				}
				
				switch(app.getStatus()){
				case DalvonixApp.APP_STATUS_LAUNCHER:
					showDialog(NO_DATA);
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					showDialog(NO_SEARCH_DATA);
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					showDialog(NO_FAVORITE_DATA);
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					showDialog(NO_HISTORY_DATA);
					break;
				case DalvonixApp.APP_STATUS_CATEGORY:
					showDialog(NO_DATA);
					break;
				}

				// Two seconds later HIDE_DIALOG reaches this same handler, which dismisses the
				// no-data dialog again.
				Message msg2 = handler.obtainMessage();
				msg2.what = DalvonixApp.HIDE_DIALOG;
				handler.sendMessageDelayed(msg2,2000);
				break;
			case DalvonixApp.IMAGE_LOADING:
				showImageProcess(msg.arg1,msg.arg2);
				break;
			case DalvonixApp.HIDE_DIALOG:
				// Reads the status again at delivery time, so a mode switch during the two seconds
				// dismisses the dialog of the new mode, if it was ever created.
				switch(app.getStatus()){
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_CATEGORY:
					if(dialog_no_data!=null){
						dialog_no_data.dismiss();
						// Dismissal is followed by a flip of the ViewFlipper to its next child; in
						// search mode focus goes back to the search box instead.
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.APP_STATUS_SEARCH:
					if(dialog_no_search_data!=null){
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
					if(dialog_no_favorite_data!=null){
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case DalvonixApp.APP_STATUS_HISTORY:
					if(dialog_no_history_data!=null){
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				break;
			}
		}
	};
	/**
	 * One Timer thread runs both periodic tasks; onDestroy cancels it, which stops both.
	 */
	Timer timer = new Timer();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AWLog.i("onCreate...");
		context = this;
		app = (DalvonixApp) this.getApplication();
		
		// requestWindowFeature must be called before setContentView, which is why this check
		// precedes inflating the layout.
		if (DalvonixApp.DH <= 480) {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.wallpaperbox);

		// Order matters: initAdView needs the inflated layout, and changeAppStatus must come last
		// because it reads searchtext and the buttons and draws into the panels that initMainView
		// looks up.
		initView();
		initAdView();
		initAnimation();
		initMainView();

		changeAppStatus(DalvonixApp.APP_STATUS_LAUNCHER);
	}

	// 状态：1 初始，2 搜索，3 收藏，4 历史，5 浏览
	private void changeAppStatus(int status) {
		// An empty search shows a toast and loads nothing; the status stays as it was.
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
			return;
		}
		// The switch reads the status back from the app, so a repeated call with the same status
		// still reloads that mode.
		if(app.getStatus()!=status){
			app.setStatus(status);
		}
		
		switch (app.getStatus()) {
		// Launcher mode alone resets the source URL and sort, and it is the only path that starts
		// the network check, timers and InitAppTask.
		case DalvonixApp.APP_STATUS_LAUNCHER:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case DalvonixApp.APP_STATUS_SEARCH:
			app.setSearch_key(searchtext.getText().toString());
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					searchtext.getApplicationWindowToken(), 0);
			// 3 matches none of the three button ids, so buttonCheck takes its default branch and
			// shows all three sort buttons unselected.
			buttonCheck(3);
			currPage = 1;
			// Every mode except the launcher reloads only the page count; the first page is drawn
			// when that task reports progress.
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_HISTORY:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case DalvonixApp.APP_STATUS_CATEGORY:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Gives the segment matching id the selected drawable and white text and the other two the
	 * unselected drawable and black text; any other id unselects all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.btn_latest:
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_select);
			btn_latest.setTextColor(this.getResources().getColor(
					android.R.color.white));
			btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
			btn_popular.setTextColor(this.getResources().getColor(
					android.R.color.black));
			btn_random
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			btn_random.setTextColor(this.getResources().getColor(
					android.R.color.black));
			break;
		case R.id.btn_popular:
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);
			btn_latest.setTextColor(this.getResources().getColor(
					android.R.color.black));
			btn_popular.setTextColor(this.getResources().getColor(
					android.R.color.white));
			btn_popular.setBackgroundResource(R.drawable.button_center_select);
			btn_random.setTextColor(this.getResources().getColor(
					android.R.color.black));
			btn_random
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.btn_random:
			btn_latest.setTextColor(this.getResources().getColor(
					android.R.color.black));
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);
			btn_popular.setTextColor(this.getResources().getColor(
					android.R.color.black));
			btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
			btn_random.setTextColor(this.getResources().getColor(
					android.R.color.white));
			btn_random.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			btn_latest.setTextColor(this.getResources().getColor(
					android.R.color.black));
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);
			btn_popular.setTextColor(this.getResources().getColor(
					android.R.color.black));
			btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
			btn_random.setTextColor(this.getResources().getColor(
					android.R.color.black));
			btn_random
					.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}
	

	/**
	 * Called for the current page when a thumbnail download starts: the tile gets its spinner and,
	 * through discolor true, the placeholder background.
	 */
	private void showImageProcess(int page, int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(page, position, true, null);
	}

	/**
	 * Checks for an active network first; with none, the dialog sets isflinish before finish() so
	 * the exit confirmation is skipped.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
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
			return;
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// Cache cleanup first runs after 60 s and then every 60 s.
			timer.schedule(task, 60000l, 60000l);
			
			if(DalvonixApp.is_log){
				// Log upload first runs after 2 minutes (120000 ms) and then every 5 minutes
				// (300000 ms).
				timer.schedule(new SendOperateLogTimer(), 1000*60*2, 1000*60*5);
			}
			
			new LoadPageCountTask().execute(0);
			// From Honeycomb on, execute() runs tasks one at a time; InitAppTask can sleep for
			// seconds, so it goes to the thread pool to keep LoadPageCountTask and
			// LoadCategorysTask from waiting behind it.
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
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Also bound to the UI thread; it starts thumbnail downloads and draws finished thumbnails.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DalvonixApp.WILL_DOWNLOAD_IMAGE:
				int page1 = msg.arg1;
				// Same page-window check as list prefetch but without a cache test;
				// LoadImageThread skips a URL already being fetched.
				if(page1>0 && page1<=pageCount && (Math.abs(page1 - currPage)<=1)){
					app.tpe.execute(new LoadImageThread(page1, msg.arg2));
				}
				break;
			case DalvonixApp.SHOW_IMAGE:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap gives discolor true, so an empty tile keeps the placeholder
				// background.
				onShowImage(msg.arg1, msg.arg2, bitmap != null ? false : true,
						bitmap);
				break;
			}
		}
	};

	/**
	 * Redraws currPage for the current mode and schedules neighbour prefetch; it runs after the
	 * page count loads, after a pick in the page dialog and after each swipe.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			readCacheForServer(currPage);
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			readCacheForLocal(currPage);
			break;
		}
		btn_page.setText(currPage + "/" + pageCount);
		
		willLoadMore(currPage);
	}
	
	/**
	 * Fetches the neighbour in the direction of travel first: after a forward swipe to page 5,
	 * page 6 is requested at 2000 ms and page 4 at 3000 ms; backward swaps the delays.
	 */
	private void willLoadMore(int page) {
		int time1,time2;
		if(isNext){
			time1 = 2000;
			time2 = 3000;
		}else{
			time1 = 3000;
			time2 = 2000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what = DalvonixApp.WILL_LOAD_LIST;
		msg1.arg1 = page + 1;
		handler.sendMessageDelayed(msg1,time1);
		
		Message msg2 = handler.obtainMessage();
		msg2.what = DalvonixApp.WILL_LOAD_LIST;
		msg2.arg1 = page - 1;
		handler.sendMessageDelayed(msg2,time2);
	}

	private void readCacheForLocal(int page) {
		// Page data here is a list of photo URLs; each is rewritten with "s240" before its cached
		// image is looked up.
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				String url = data.get(i);
				Bitmap bitmap = DalvonixTools.readImage(context, StringUtil
						.reDoUrl(url, "s240"));
				// discolor is true here even when a cached bitmap is found, so the placeholder
				// background stays behind local thumbnails.
				onShowImage(page, i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
					msg.arg1 = page;
					msg.arg2 = i;
					// A missing thumbnail is downloaded after 500 ms through the imageHandler
					// window check.
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else
				onShowImage(page, i, false, null);
		}
	}

	private void readCacheForServer(int page) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// With no cached list, the tiles are cleared and the list for this page is requested
		// through WILL_LOAD_LIST after 500 ms. Because this is the current page, the prefetch check
		// lets it through.
		if(beans==null){
			for(int i=0;i<4;i++){
				onShowImage(page, i, false, null);
			}
			
			Message msg = handler.obtainMessage();
			msg.what = DalvonixApp.WILL_LOAD_LIST;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg,500);
		}else{
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for(int i=0;i<4;i++){
				// The last page may hold fewer than four entries; the remaining tiles are cleared.
				if (i < beans.size()) {
					Bitmap bitmap = DalvonixTools.readImage(this,
							 beans.get(i).thumbnail);
					onShowImage(page, i, bitmap!=null?false:true, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = DalvonixApp.WILL_DOWNLOAD_IMAGE;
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
	 * Downloads one thumbnail on the app's pool and posts it back to imageHandler if its page is
	 * still current.
	 */
	private class LoadImageThread implements Runnable {
		private int page, position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// Runs some time after being queued, so it checks again that the user is at most one
			// page away.
			if(Math.abs(page - currPage)<=1){
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = DalvonixApp.IMAGE_LOADING;
					msg.arg1 = page;
					msg.arg2 = position;
					msg.sendToTarget();
				}
				
				// The URL comes from the server list cache or the local photo list depending on
				// the mode; if the position has no entry it stays empty.
				String url = "";
				switch(app.getStatus()){
				case DalvonixApp.APP_STATUS_LAUNCHER:
				case DalvonixApp.APP_STATUS_SEARCH:
				case DalvonixApp.APP_STATUS_CATEGORY:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if(bean!=null && position<bean.size())
						url = bean.get(position).thumbnail;
					break;
				case DalvonixApp.APP_STATUS_FAVORITE:
				case DalvonixApp.APP_STATUS_HISTORY:
					List<String> urls = app.createCurrPageData(page);
					if(position<urls.size())
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					break;
				}
				// The URL is registered in runUrls for the length of the download, so a second
				// request for the same URL returns at once without drawing; the running one
				// delivers the image.
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(context, url);
					DalvonixApp.runUrls.remove(url);
					if (bitmap != null) {
						// A bitmap for a page that is no longer current is recycled here, as
						// onShowImage would discard it anyway.
						if (page == currPage) {
							Message msg2 = imageHandler.obtainMessage();
							msg2.arg1 = page;
							msg2.arg2 = position;
							msg2.obj = bitmap;
							msg2.what = DalvonixApp.SHOW_IMAGE;
							msg2.sendToTarget();
						} else {
							bitmap.recycle();
						}
					}
				}
			}
		}
	}

	/**
	 * The only place tiles are drawn: anything for a page other than currPage is dropped,
	 * recycling its bitmap so late results cannot fill the wrong page.
	 */
	private void onShowImage(int page, int position, boolean discolor,
			Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null)
				bitmap.recycle();
			return;
		}
		ArrayList<ImageView> imageViews;
		// Swipes make the incoming panel visible before calling onChangeBegin, so it is the
		// incoming panel that gets filled.
		if (view1.getVisibility() == View.VISIBLE) {
			imageViews = imageViewMap.get("view1");
		} else {
			imageViews = imageViewMap.get("view2");
		}
		ImageView imageview = imageViews.get(position);
		if (bitmap != null) {
			// The tile spinner is hidden only when a real bitmap arrives; clearing a tile leaves
			// it as it was.
			processs.get(position).setVisibility(View.GONE);
			imageview.setAnimation(AnimationUtils.loadAnimation(this,
					android.R.anim.fade_in));
			imageview.setImageBitmap(bitmap);
		} else
			imageview.setImageBitmap(null);

		// discolor true shows the placeholder background behind the tile, false removes it.
		if (discolor)
			imageview.setBackgroundResource(R.drawable.imageback);
		else
			imageview.setBackgroundDrawable(null);
	}

	/**
	 * 初始化菜单
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// All items use order 0, so they are listed in the order added, with settings last
		// although its id is Menu.FIRST + 3.
		menu.add(0, MENU_INFO, 0, this.getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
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

	/**
	 * 当menu item点击时触发的方法
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_PREFERENCES:// to Setting Intent
			Intent it = new Intent(this, SettingActivity.class);
			this.startActivity(it);
			return true;
		case MENU_INFO:// to Info Intent
			Intent i = new Intent(this, FeedBack.class);
			this.startActivity(i);
			return true;
		case MENU_APP:
			// Without an app that handles market: links, startActivity throws
			// ActivityNotFoundException, which is only logged.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it2 = new Intent(Intent.ACTION_VIEW, uri);
			try {
				this.startActivity(it2);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_UPLOAD:
			// This case breaks instead of returning, so the result comes from the superclass call
			// below.
			this.showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			DalvonixProp prop = app.getProp();
			// The properties are set by InitAppTask; until it has loaded them, or when the title
			// is empty, Share does nothing but still reports the item handled.
			if(prop != null && StringUtil.isNotNull(prop.getShare_app_title())){
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT,prop.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				intent.setType("text/plain");
				this.startActivity(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 初始化动画
	 */
	public void initAnimation() {
		// Forward swipes use left_out and right_in, backward swipes out_right and in_left;
		// onCreate loads them before any swipe or toggle can use them.
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	private Animation right_in, left_out, in_left, out_right;

	/**
	 * Swaps the search bar and the sort menu; closing search also returns to category mode with
	 * the current URL and sort.
	 */
	private void toggleSearchAndMenu() {
		if (view_search.getVisibility() == View.VISIBLE) {
			view_search.startAnimation(left_out);
			view_menus.startAnimation(right_in);
			view_search.setVisibility(View.GONE);
			view_menus.setVisibility(View.VISIBLE);
			btn_toggle_search.setImageResource(android.R.drawable.ic_menu_search);
			

			// changeAppStatus sets currPage to 1 and starts the count task, so the loop below puts
			// placeholders on page 1 until results arrive.
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
		} else {
			view_menus.startAnimation(left_out);
			view_search.startAnimation(right_in);
			view_search.setVisibility(View.VISIBLE);
			// The menu is made INVISIBLE, keeping its space, while the search bar is GONE when
			// hidden.
			view_menus.setVisibility(View.INVISIBLE);
			btn_toggle_search.setImageResource(R.drawable.large_tiles_48);
		}
		for(int i=0;i<4;i++){
			onShowImage(currPage,i,true,null);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info:
			Intent i = new Intent(this, FeedBack.class);
			this.startActivity(i);
			break;
		case R.id.btn_tags:
			// Category loading starts and the flipper moves to its next child at once; the task
			// shows its own spinner.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			
			break;
		case R.id.btn_latest:// show latest photos
			buttonCheck(R.id.btn_latest);
			app.setUrlType(LATEST);
			
			// Sort changes keep the current URL and reload it in category mode, starting again at
			// page 1.
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.btn_popular:// show popular photos
			app.setUrlType(POPULAR);
			buttonCheck(R.id.btn_popular);
			
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.btn_random:// show random photos
			buttonCheck(R.id.btn_random);
			app.setUrlType(RANDOM);
			
			changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
			break;
		case R.id.btn_search:
			changeAppStatus(DalvonixApp.APP_STATUS_SEARCH);
			break;
		case R.id.btn_page:
			new AlertDialog.Builder(WallpapersBoxActivity.this)
					.setTitle(R.string.page_num).setIcon(R.drawable.book)
					.setItems(
							pagenum,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int which) {
									// Does not set isNext, so prefetch order follows the last
									// swipe direction.
									currPage = which + 1;
									onChangeBegin();
								}
							}).show();
			break;
		case R.id.btn_upload:
			this.showDialog(UPLOAD_DIALOG);
			break;
		case R.id.btn_toggle_search:
			toggleSearchAndMenu();	
			break;
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		}
	}

	/**
	 * Returning true keeps the detector tracking the gesture, which it needs before it can report
	 * a fling or tap.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Maps the tap to a tile 0 to 3 with get4Position and opens PhotoActivity only if that tile
	 * holds an entry; position stays -1, and nothing opens, in any other status.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		switch (app.getStatus()) {
		case DalvonixApp.APP_STATUS_LAUNCHER:
		case DalvonixApp.APP_STATUS_SEARCH:
		case DalvonixApp.APP_STATUS_CATEGORY:
			// Reads the shared cache directly under the current page URL; a page whose list has
			// not arrived yet ignores taps.
			if (!DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				return false;
			}
			ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(currPage));
			if(beans==null || beans.size()<=0){
				return false;
			}
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position>=beans.size()) return false;
			break;
		case DalvonixApp.APP_STATUS_FAVORITE:
		case DalvonixApp.APP_STATUS_HISTORY:
			List<String> data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position>=data.size()) return false;
			break;
		}
		if (position >= 0) {
			Intent i = new Intent(WallpapersBoxActivity.this,PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount",pageCount);
			i.putExtra("currPage",currPage);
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
	 * Direction of the last swipe, true for forward; willLoadMore uses it to order prefetch.
	 */
	private boolean isNext;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		// A swipe that drifts more than SWIPE_MAX_OFF_PATH vertically is not treated as a page
		// turn.
		if (Math.abs(e1.getY() - e2.getY()) > DalvonixApp.SWIPE_MAX_OFF_PATH) {
			return false;
		}

		// 左
		if (e1.getX() - e2.getX() > DalvonixApp.SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > DalvonixApp.SWIPE_THRESHOLD_VELOCITY) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(context, getString(R.string.lastpage));
			} else {
				currPage++;
				// The hidden panel is made visible before onChangeBegin so it receives the new
				// page, then both panels animate.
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
		// 右
		else if (e2.getX() - e1.getX() > DalvonixApp.SWIPE_MIN_DISTANCE
				&& Math.abs(velocityX) > DalvonixApp.SWIPE_THRESHOLD_VELOCITY) {
			// Finger moving right turns back, unless already on page 1.
			if (currPage <= 1) {
				DalvonixTools.tolMessage(context, getString(R.string.firstpage));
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

	private void initMainView() {
		// Array order gives tile positions 0 to 3, matching processs and the positions used by
		// get4Position.
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++)
			imageViews1.add((ImageView) this.findViewById(imgs1[i]));
		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++)
			imageViews2.add((ImageView) this.findViewById(imgs2[i]));

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) this.findViewById(R.id.view1);
		view2 = (RelativeLayout) this.findViewById(R.id.view2);

		mGestureDetector = new GestureDetector(this);

		// Both panels hand every touch to the same detector, whose callbacks are this activity's
		// OnGestureListener methods.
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

	private void initView() {
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		findViewById(R.id.btn_tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		btn_popular = (TextView) this.findViewById(R.id.btn_popular);
		btn_popular.setOnClickListener(this);
		btn_latest = (TextView) this.findViewById(R.id.btn_latest);
		btn_latest.setOnClickListener(this);
		btn_random = (TextView) this.findViewById(R.id.btn_random);
		btn_random.setOnClickListener(this);
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_upload).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);
		
		btn_toggle_search = (ImageView)this.findViewById(R.id.btn_toggle_search);
		btn_toggle_search.setOnClickListener(this);

		loading = (ProgressBar) findViewById(R.id.loading);
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		
		int[] processid = new int[]{R.id.process0,R.id.process1,R.id.process2,R.id.process3};
		processs = new ArrayList<ProgressBar>();
		for(int i=0;i<processid.length;i++){
			processs.add((ProgressBar)findViewById(processid[i]));
		}

		btn_page = (TextView) this.findViewById(R.id.btn_page);
		btn_page.setOnClickListener(this);

		view_search = (RelativeLayout) findViewById(R.id.view_search);
		searchtext = (EditText) findViewById(R.id.searchtext);

		catelist = (ExpandableListView) this.findViewById(R.id.catelist);
		// Favorites and History are the entries LoadCategorysTask puts in the "My" group and
		// switch to local modes; any other entry sets its source URL, resets the sort to latest,
		// records a "ViewCategory" log and reloads in category mode.
		catelist.setOnChildClickListener(new OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(
						groupPosition).get(childPosition);
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_FAVORITE);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.APP_STATUS_HISTORY);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.btn_latest);
					app.getDb().saveOperationLog("ViewCategory", app.getCurrUrl());
					changeAppStatus(DalvonixApp.APP_STATUS_CATEGORY);
				}
				return false;
			}
		});

		categallery = (Gallery) findViewById(R.id.categallery);
		// The gallery adapter is built on the same categoryTag list, so a gallery position is also
		// the group index in the expandable list.
		categallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Fills the shared categoryTag and categoryChild lists once and shows them, then loads each
	 * category cover and refreshes the list as each arrives.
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
			boolean isSuccess = false;
			// More than one tag means server sections were loaded before, so the lists are shown
			// without a request; with exactly one, only "My" exists and the request is tried again
			// without adding it twice.
			if (DalvonixApp.categoryTag.size() > 1) {
				publishProgress(SHOW_CATEGORY);
				isSuccess = true;
			} else {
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

				ArrayList<DalvonixCategory> datas = DataCenter
						.getCategoryList(getString(R.string.category_url));
				if (null != datas && datas.size() > 0) {
					// Sections are grouped in arrival order: a new section appends a tag and a
					// child list together, so a tag's index is also its child list's index.
					for (DalvonixCategory dalvonixCategory : datas) {
						String c_tag = dalvonixCategory.getSection();
						if (!DalvonixApp.categoryTag.contains(c_tag))
							DalvonixApp.categoryTag.add(c_tag);
						ArrayList<DalvonixCategory> cates;
						int posi = DalvonixApp.categoryTag.indexOf(c_tag);
						if (posi < DalvonixApp.categoryChild.size())
							cates = DalvonixApp.categoryChild.get(posi);
						else {
							cates = new ArrayList<DalvonixCategory>();
							DalvonixApp.categoryChild.add(cates);
						}
						cates.add(dalvonixCategory);
					}
					// The list is shown before any cover is fetched; covers then appear one by one
					// as SHOW_CATEGORY_IMAGE refreshes the adapter.
					publishProgress(SHOW_CATEGORY);
					for (int i = 0; i < DalvonixApp.categoryChild.size(); i++) {
						ArrayList<DalvonixCategory> acs = DalvonixApp.categoryChild
								.get(i);
						for (int j = 0; j < acs.size(); j++) {
							DalvonixCategory ac = acs.get(j);
							if ("Favorites".equals(ac.getTitle()))
								continue;
							if ("History".equals(ac.getTitle()))
								continue;

							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
							if (bitmap != null) {
								// Covers are stored on the category objects in the static lists,
								// so a later open of the list shows them without fetching.
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				} else {// 没有数据
					publishProgress(SHOW_CATEGORY);
				}
				isSuccess = true;
			}
			// Always true; no onPostExecute reads it.
			return isSuccess;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);

				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter(context,
						DalvonixApp.categoryTag);
				// The gallery appears only with more than two groups, that is "My" plus at least
				// two server sections.
				if (DalvonixApp.categoryTag.size() > 2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);

				// Every group is expanded so all categories show without extra taps.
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

	@Override
	public void onPause() {
		super.onPause();
		AWLog.i("onPause...");
	}

	// Back leaves through finish() and its confirmation; Android 12 and later would otherwise move
	// the launcher's task to the back without calling finish().
	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * First call only shows the exit confirmation; its OK sets isflinish and calls finish() again,
	 * which closes the database helper and really finishes.
	 */
	@Override
	public void finish() {
		AWLog.i("finish...");
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Set by the exit confirmation and by the no-network dialog so that finish() skips the
	 * confirmation.
	 */
	private boolean isflinish = false;

	private void initAdView() {
		// 设置广告配置过期时间为5分钟
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		// 关闭测试模式
		AdWhirlTargeting.setTestMode(false);
		// 获得广告条
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// 包含广告条的布局参数
		float DENSITY = this.getResources().getDisplayMetrics().density;
		// 设置广告条的悬浮位置

		int scaledWidth = (int) (320.0F * DENSITY + 0.5F);
		// The banner is 320 by 52 dp converted to pixels, rounded: at density 1.5 that is 480.5 to
		// 480 wide and 78.5 to 78 high.
		int scaledHeight = (int) (52.0F * DENSITY + 0.5F);
		
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);

		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		
		// Added at the bottom centre of the root layout, above views added earlier.
		layout.addView(adWhirlLayout, adWhirlLayoutParams);

		// 刷新布局
		layout.invalidate();
	}

	/**
	 * Callback of AdWhirlInterface; nothing is done here.
	 */
	@Override
	public void adWhirlGeneric() {

	}
	
	/**
	 * With managed dialogs each id is created here once and the same instance is shown again
	 * later, so the dialog_ fields are set the first time each is shown and HIDE_DIALOG can
	 * dismiss them.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog = dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			// Back can close the loading dialog; LoadPageCountTask dismisses it anyway when it
			// ends.
			dialog_load_data.setCancelable(true);
			break;
		case NO_DATA:
			dialog = dialog_no_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data)
					.create();
			break;
		case NO_SEARCH_DATA:
			dialog = dialog_no_search_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_search_data)
					.create();
			break;
		case NO_FAVORITE_DATA:
			dialog = dialog_no_favorite_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data)
					.create();
			break;
		case NO_HISTORY_DATA:
			dialog = dialog_no_history_data = new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data)
					.create();
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					// 提示消息
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 点击"确认"按钮之后的操作
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 点击"取消"按钮之后不会有任何操作
								}
							}).create();// 创建
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					// 提示消息
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 点击"确认"按钮之后的操作
									Intent it = new Intent(context,UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// 点击"取消"按钮之后不会有任何操作
								}
							}).create();// 创建
			break;
		}
		return dialog;
	}
	
	/**
	 * Fetches the list of one page on the app's pool, caches it under the page URL and starts its
	 * thumbnails.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		public void run() {
			if(Math.abs(page - currPage)<=1){
				if (page == currPage) {
					// The global spinner is shown only for the current page; prefetch of
					// neighbours stays silent.
					handler.sendEmptyMessage(DalvonixApp.SHOW_PROCESS);
				}
				String url = app.currURL(page);
				if (!DalvonixApp.runUrls.contains(url)) {
					DalvonixApp.runUrls.add(url);
					ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
					DalvonixApp.runUrls.remove(url);
					if (result != null && result.size() > 0) {
						// The list is cached even if the user has moved on; thumbnails are drawn
						// or fetched only while the page is within one of currPage.
						DalvonixApp.cache.put(url, result);
						if(Math.abs(page - currPage)<=1){
							handler.sendEmptyMessage(DalvonixApp.HIDE_PROCESS);
							for(int position=0;position<result.size();position++){
								DalvonixWallpaper bean = result.get(position);
								Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail);
								if(bitmap==null){
									// A thumbnail missing from local storage is fetched on the
									// pool; one already stored is posted for drawing at once.
									app.tpe.execute(new LoadImageThread(page,position));
								}else{
									Message msg = imageHandler.obtainMessage();
									msg.arg1 = page;
									msg.arg2 = position;
									msg.obj = bitmap;
									msg.what = DalvonixApp.SHOW_IMAGE;
									msg.sendToTarget();
								}
							}
						}
					} else if (page == currPage) {
						handler.sendEmptyMessage(DalvonixApp.HIDE_PROCESS);
					}
				}
			}

		}
	}
	
	/**
	 * Works out pageCount for the current mode on a background thread, builds the page labels and
	 * then draws the first page, or posts NO_DATA.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch(app.getStatus()){
			case DalvonixApp.APP_STATUS_LAUNCHER:
			case DalvonixApp.APP_STATUS_SEARCH:
			case DalvonixApp.APP_STATUS_CATEGORY:
				// Server page counts are cached under the page-0 URL; only positive counts are
				// stored, so a failed count is requested again next time.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case DalvonixApp.APP_STATUS_FAVORITE:
			case DalvonixApp.APP_STATUS_HISTORY:
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(),null);
				if(localTemp!=null && localTemp.size()>0){
					app.setLocalPhotos(localTemp);
					// Ceiling division: if the page size were 4, 9 photos would give 9 / 4 + 1 = 3
					// pages and 8 photos 2.
					if (localTemp.size() % DalvonixApp.VIEW_PAGE_SIZE == 0)
						pageCount = localTemp.size() / DalvonixApp.VIEW_PAGE_SIZE;
					else
						pageCount = localTemp.size() / DalvonixApp.VIEW_PAGE_SIZE + 1;
				}else{
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			
			if(pageCount>0){
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// onChangeBegin draws views, so it runs from onProgressUpdate on the UI thread
				// rather than here.
				publishProgress(0);
				
			}else{
				handler.sendEmptyMessage(DalvonixApp.NO_DATA);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog field is set only once onCreateDialog has run, hence the null check.
			if (dialog_load_data != null && dialog_load_data.isShowing())
				dialog_load_data.dismiss();
		}
	}
	
	/**
	 * Loads the app properties, waits the configured delay and, if the recommended app is not
	 * installed, sends ALERT_MESSAGE_ACTION with its details.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		final static int ALREADY_INSTALL = 0x01;
		final static int NEED_UPDATE = 0x02;
		final static int NEED_INSTALL = 0x03;
		final static int NET_ERROR = 0x04;
		final static int NO_ALERT = 0x05;

		@Override
		protected Integer doInBackground(Integer... params) {
			int status = ALREADY_INSTALL;
			// 请求状态接口
			String cc_url = "http://api.example/status.php";
			// Only the request is made; its response is not used.
			HttpUtils.requestXML(cc_url);

			// 获取prop文件
			// 判断网络状态
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				status = NET_ERROR;
			} else {
				app.setProp(result);
				// A delay of zero or less means no recommendation is shown.
				if (result.getRecoment_alert_time() <= 0) {
					status = NO_ALERT;
				} else {
					// 缓存app的图标
					Bitmap bitmap = DalvonixTools.cacheCategoryImage(context,
							result.getRecommend_app_icon());
					// If the recommended app's icon cannot be cached, the result counts as a
					// network error and nothing is sent.
					if (bitmap == null) {
						status = NET_ERROR;
					} else {
						try {
							// The delay is in seconds: 30 gives 30000 ms, spent on the pool
							// thread.
							Thread.sleep(result.getRecoment_alert_time() * 1000l);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						// 设置时间已到，判断是否已经安装
						try {
							// Installed gives status 6, which matches no case in onPostExecute, so
							// nothing happens; NameNotFoundException means not installed.
							getPackageManager().getPackageInfo(result.getRecommend_app(),0);
							// 已安装，不做提示
							status = 6;
						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							status = NEED_INSTALL;
						}
					}
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread; only NEED_UPDATE and NEED_INSTALL send the broadcast, both
			// with the same extras.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NEED_UPDATE:
				// 发送提示广播
				DalvonixProp prop = app.getProp();
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", prop.getRecommend_app());
				it.putExtra("app_version", prop.getRecommend_app_version());
				it.putExtra("app_icon", prop.getRecommend_app_icon());
				it.putExtra("title", prop.getRecommend_app_title());
				it.putExtra("description", prop.getRecommend_app_description());
				context.sendBroadcast(it);
				break;
			case NEED_INSTALL:
				// 发送提示广播
				DalvonixProp p = app.getProp();
				Intent i = new Intent();
				i.setAction(ALERT_MESSAGE_ACTION);
				i.putExtra("app", p.getRecommend_app());
				i.putExtra("app_version", p.getRecommend_app_version());
				i.putExtra("app_icon", p.getRecommend_app_icon());
				i.putExtra("title", p.getRecommend_app_title());
				i.putExtra("description", p.getRecommend_app_description());
				context.sendBroadcast(i);
				break;
			}
		}
	}
	
	/**
	 * Runs on the Timer thread and uploads the operation log only once at least 30 entries have
	 * built up, all joined into one body.
	 */
	class SendOperateLogTimer extends TimerTask{
		
		@Override
		public void run() {
			ArrayList<DalvonixOperateLog> logs = app.getDb().showOperateLog();
			if(logs!=null && logs.size()>=30){
				StringBuffer sb = new StringBuffer();
				for(DalvonixOperateLog log : logs){
					sb.append(log.toString());
				}
				AWLog.i("log:" + sb.toString());
				String url = "http://api.example/operation.php";
				String result = HttpUtils.postOperateLog(url, sb.toString());
				AWLog.i("operate log result :" + result);
				// Entries are deleted only when the server answers "1"; otherwise they stay and
				// are sent again five minutes later with any new ones.
				if("1".equals(result)){
					for(DalvonixOperateLog log : logs){
						app.getDb().deleteOperateLog(log.getId());
					}
				}
			}
		}
	}
	
	/**
	 * Counts the app's private files whose names do not start with "cate_", and once there are
	 * more than 10 deletes all of them: 12 such files plus 3 "cate_" files leave only the 3.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		@Override
		public void run() {
			String[] files = fileList();
			if (null != files && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				int count = 0;
				for (String s : files) {
					if (!s.startsWith("cate_")) {
						count++;
					}
				}
				if (count > 10) {
					for (String path : files) {
						if (!path.startsWith("cate_")) {
							// Both groups of modes delete the same way, so in any of the five
							// modes the result is the same; files starting with "cate_" are always
							// kept.
							switch (app.getStatus()) {
							case DalvonixApp.APP_STATUS_LAUNCHER:
							case DalvonixApp.APP_STATUS_SEARCH:
							case DalvonixApp.APP_STATUS_CATEGORY:
								deleteFile(path);
								break;
							case DalvonixApp.APP_STATUS_FAVORITE:
							case DalvonixApp.APP_STATUS_HISTORY:
								deleteFile(path);
								break;
							}
						}
					}
				}
			}
		}
	}
}
