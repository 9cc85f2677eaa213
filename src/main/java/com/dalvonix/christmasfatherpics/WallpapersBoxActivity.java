/*
 * Shows wallpaper thumbnails four per page on two alternating layouts, pages through them with
 * horizontal flings, and switches between server listings (default, sort buttons, categories,
 * search) and local favorites or history. changeAppStatus stores a status number in the shared
 * application object, LoadPageCountTask works out pageCount, and onChangeBegin then fills the
 * current page from cache or queues list and thumbnail downloads. Runnables on app.tpe fetch lists
 * and bitmaps and post results through two Handlers, and onShowImage drops anything not meant for
 * currPage. A category list and gallery, a config fetch, an ad banner and a timer that prunes
 * cached files run alongside.
 */
package com.dalvonix.christmasfatherpics;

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
import android.net.NetworkInfo;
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
import com.dalvonix.christmasfatherpics.data.DalvonixCategory;
import com.dalvonix.christmasfatherpics.data.WallpaperBean;
import com.dalvonix.christmasfatherpics.util.AWLog;
import com.dalvonix.christmasfatherpics.util.DalvonixTools;
import com.dalvonix.christmasfatherpics.util.HttpUtils;
import com.dalvonix.christmasfatherpics.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Broadcast action sent by InitAppTask when the recommended app should be offered to the user.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.christmasfatherpics.alert";
	/**
	 * Sort suffixes handed to app.setUrlType by the three sort buttons; the application object
	 * turns them into page URLs.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; UPLOAD_DIALOG (7) sits below
	 * and must not reuse 1 to 6.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;

	/**
	 * 浏览历史或收藏为空提示
	 */
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	/**
	 * Options menu item ids; MENU_SEARCH is also passed to buttonCheck, where it matches no button
	 * id.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private LinearLayout menus;
	public RelativeLayout view1;
	public RelativeLayout view2;
	private ViewFlipper viewFlipper;
	private ProgressBar loading;
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;

	/**
	 * One spinner per thumbnail slot, indexed 0 to 3 in the same order as the ImageViews in
	 * imageViewMap.
	 */
	private ArrayList<ProgressBar> processs;

	private ImageView showmenu;

	public static EditText searchtext;
	private TextView pageText;
	private RelativeLayout searchview;
	/**
	 * Maps "view1" and "view2" to their four slot ImageViews; onShowImage picks the list of
	 * whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	private DalvonixApp app;
	/**
	 * URLs currently being fetched by background runnables, so a second runnable for the same list
	 * or thumbnail returns at once; removed again when the fetch ends.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private static final int WILL_LOAD_PAGE_COUNT=1;
	/**
	 * Direction of the last fling; willLoadMore uses it to prefetch the page ahead before the page
	 * behind.
	 */
	private boolean isNext;
	/**
	 * Main-thread handler for the page flow: 6 and 7 show and hide the loading bar, 11 handles an
	 * empty source, 12 closes its dialog, 13 marks a slot as loading, and 15 and 16 start list
	 * fetches.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 每次改变页码的动作全部完成后统一进行加载图片和读取资料操作
			case 6:
				// 尝试载入数据,显示进度条
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			case 11:
				// currPage is set before the slots are cleared, because onShowImage ignores any
				// page other than currPage.
				currPage=1;
				pageCount=1;
				for (int i = 0; i < 4; i++) {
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
				// 本地图片为空提示2秒之后返回WallpapersView界面
				Message handlermsg = handler.obtainMessage();
				handlermsg.what = 12;
				handler.sendMessageDelayed(handlermsg, 2000);
				break;
			// For search (2) the grid stays and the search field gets focus; every other status
			// flips the ViewFlipper to its next child.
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
			case 13:
				showImageProcess(msg.arg1);
				break;
			// Prefetch of a neighbour list: only pages 1..pageCount, at most one page from
			// currPage, and only when no list is cached. With currPage 3 of 3, the request for
			// page 4 is dropped and page 2 loads if uncached.
			case 15:
				int loadIndex=msg.arg1; 
				if(loadIndex>0&&loadIndex<=pageCount){
					if(Math.abs(loadIndex-currPage)<=1){
						ArrayList<?> listcache = app.getCacheData(loadIndex);
						if (listcache == null) {
							app.tpe.execute(new LoadImageListThread(loadIndex));
						}					
					}
				}
				break;
			// Same bounds as 15 but no cache check; LoadImageListThread itself skips a URL already
			// in runThreads.
			case 16:
				int loadIndex2=msg.arg1;
				if(loadIndex2>0&&loadIndex2<=pageCount){
					if(Math.abs(loadIndex2-currPage)<=1){
						AWLog.i("Load list:" + loadIndex2);
						app.tpe.execute(new LoadImageListThread(loadIndex2));
					}
				}
				break;
			}
		}

	};
	/**
	 * Runs CacheFileMonitorTimer once startJob schedules it; cancelled in onDestroy.
	 */
	Timer timer = new Timer();
	/**
	 * Handler for thumbnails: code 2 queues a download for slot arg2 of page arg1, code 5 shows a
	 * decoded bitmap.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			case 2:
				int pageIndex = msg.arg1;
				// Same range and distance test as handler code 15, so a slot request for a page
				// the user has since left is dropped.
				if (pageIndex > 0 && pageIndex <=pageCount) {
					if (Math.abs(pageIndex - currPage) <= 1) {
						app.tpe.execute(new LoadImageThread(pageIndex, msg.arg2));
					}
				}
				break;
			case 5:
				Bitmap mBitmap = (Bitmap) msg.obj;
				// A null bitmap keeps the placeholder background; onShowImage recycles a bitmap
				// whose page is no longer current.
				onShowImage(msg.arg1, msg.arg2, mBitmap == null, mBitmap);
				break;
			}
		}
	};
	/**
	 * Gate read by finish(); while false, finish shows the quit confirmation instead of closing.
	 */
	private boolean isflinish = false;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;

	private Gallery categallery;

	private MyGalleryAdapter galleryAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		 initView();
		 initAdView();
		 initAnimation();
		 initMainView();
		// Runs last because the load it starts reaches onChangeBegin, which needs the views bound
		// by initView and initMainView.
		changeAppStatus(1);
	}

	/**
	 * Switches the data source and reloads from page 1. An empty search shows only a toast and
	 * is turned away before the status is stored, with no reload.
	 */
	private void changeAppStatus(int status) {
		if(status==2&&searchtext.getText().length()==0){
			this.tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status lives in the application object, so other code reading app.getStatus sees the
		// new source.
		if(app.getStatus()!=status){
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		
		// Status 1 is the startup path: it resets the sort to latest and the URL to the default
		// one, and startJob also starts the timer, category load and config task.
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;

		case 2:
			if(searchtext.getText().length()==0){
				this.tolMessage(getString(R.string.input_not_null));
			}else{
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// MENU_SEARCH falls to buttonCheck's default branch, so all three sort buttons
				// show unselected.
				buttonCheck(MENU_SEARCH);	
				currPage = 1;
				new LoadPageCountTask().execute(0);
			}
			break;
		case 3:
			buttonCheck(MENU_SEARCH);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:
			buttonCheck(MENU_SEARCH);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		// Status 5 keeps the URL and sort type the caller has already stored.
		case 5:
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}

	}

	/**
	 * Reached through handler code 13 from LoadImageThread, which sends it only while its page is
	 * current, so currPage is the right page here.
	 */
	private void showImageProcess(int num) {
		processs.get(num).setVisibility(View.VISIBLE);

		onShowImage(currPage, num, true, null);
	}

	/**
	 * Without an active network the dialog's button sets isflinish before finish(), so the app
	 * closes without the quit confirmation.
	 */
	private void startJob() {
		ConnectivityManager connectivityManager =  (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {

			new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).show();
		} else {			
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// Cache pruning first runs after 60 s and then every 60 s.
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, execute() runs AsyncTasks one at a time; InitAppTask can sleep
			// for many seconds, so it gets the thread pool and does not hold up the page count and
			// category tasks.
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
 * Queues list prefetches for both neighbours through handler code 15. Moving forward asks for the
 * next page at 2000 ms and the previous at 3000 ms; moving back swaps the delays. On page 1 the
 * request for page 0 fails the handler's range check.
 */
private void willLoadMore(int runPageNo) {
	int s1,s2;
	if(isNext){
		s1=2000;s2=3000;
	}else{
		s1=3000;s2=2000;
	}
	
	Message msg1= handler.obtainMessage();
	msg1.what=15;
	msg1.arg1=runPageNo+1;
	handler.sendMessageDelayed(msg1, s1);
	
	Message msg2= handler.obtainMessage();
	msg2.what=15;
	msg2.arg1=runPageNo-1;
	handler.sendMessageDelayed(msg2, s2);
}
	/**
	 * Common entry point after currPage changes (fling, page picker, LoadPageCountTask): fills the
	 * page from the right source, updates the "current/total" label and queues neighbour prefetch.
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
	 * Local sources keep paths from the database; createCurrPageData gives the entries for one
	 * page, and each is read as its "s240" thumbnail variant from the local image cache.
	 */
	private void readCacheForLocal(final int runPageNo) {
		Bitmap src;
		List<String> data = app.createCurrPageData(runPageNo);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < data.size()) {
				src = DalvonixTools.readImage(WallpapersBoxActivity.this, StringUtil.reDoUrl(data.get(i), "s240"), false);
				// Local slots always get the placeholder background, so it shows behind the image
				// whether or not the thumbnail was found.
				onShowImage(runPageNo, i, true, src);
				if (src == null) {
					// 从网络载入图片并显示
					Message handlerMsg = imageHandler.obtainMessage();
					handlerMsg.what = 2;
					handlerMsg.arg1 = runPageNo;
					handlerMsg.arg2 = i;
					// Missing thumbnails go through imageHandler code 2 after 500 ms, where the
					// page is checked again before a download starts.
					imageHandler.sendMessageDelayed(handlerMsg, 500);
				}
			} else {
				onShowImage(runPageNo, i, false, null);
			}
		}
	}

	/**
	 * Server sources: the page's list is cached in the application object under its URL, filled by
	 * LoadImageListThread.
	 */
	private void readCacheForServer(int runPageNo) {
		// 读取当前页的数据
		ArrayList<WallpaperBean> listcache = app.getCacheData(runPageNo);
		if (listcache == null) {
			//暂时显示背景图
			for (int j = 0; j < 4; j++) {
				onShowImage(runPageNo, j, false, null);
			}			
			// 加载列表延迟500ms
			Message msg= handler.obtainMessage();
			msg.what=16;
			msg.arg1=runPageNo;
			handler.sendMessageDelayed(msg, 500);
		} else {
				// A list fetch for a page the user has left sends no hide message, so it is hidden here.
				loading.setVisibility(View.GONE);
				for (int i = 0; i < 4; i++) {
					Bitmap src;
					if(i<listcache.size()){
						WallpaperBean wallpaperbean = listcache.get(i);						
						// A thumbnail found on disk is shown without the placeholder background; a
						// missing one keeps the placeholder until its download arrives.
						src = DalvonixTools.readImage(WallpapersBoxActivity.this, wallpaperbean.thumbnail, false);
						onShowImage(runPageNo, i, src == null, src);					
						if (src == null) {
							// 从网络载入图片并显示
							Message handlerMsg = imageHandler.obtainMessage();
							handlerMsg.what = 2;
							handlerMsg.arg1 = runPageNo;
							handlerMsg.arg2 = i;
							imageHandler.sendMessageDelayed(handlerMsg, 500);
						}
					}else{
						onShowImage(runPageNo, i, false, null);
					}

				}		
		}
	}

	/**
	 * Puts one result into a slot. Results for any page but currPage are thrown away and their
	 * bitmap recycled. color chooses the placeholder background (true) or none (false); the slot
	 * spinner is hidden only when a bitmap arrives.
	 */
	private void onShowImage(int runPageNo, int i, boolean color, Bitmap src) {
		if (runPageNo != currPage) {
			if (src != null)
				src.recycle();
			return;
		}

		ArrayList<ImageView> currentImg;

		// onFling makes the incoming layout visible before calling onChangeBegin, so results land
		// in the layout that is sliding in.
		if (view1.getVisibility() == View.VISIBLE) {
			currentImg = imageViewMap.get("view1");
		} else {
			currentImg = imageViewMap.get("view2");
		}

		if (currentImg != null) {
			ImageView imageview = currentImg.get(i);
			imageview.setImageBitmap(src);
			if (color) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}

		if (src == null) {
			// nothing
		} else {
			if (runPageNo == currPage)
				processs.get(i).setVisibility(View.GONE);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// If your application provides menu options, then add them to the Menu
		// using the add method.
		// The add method is passed four arguments.
		// The first argument is the group identifier for the menu item.
		// The second argument is the unique item ID.
		// The third argument is the order through which the items are
		// presented.
		// The fourth argument is the text to display.
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market)
		.setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE , 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');

		return true;
	}

	/*
	 * This hook is called whenever an item in your options menu is selected.
	 * The default implementation simply returns false to have the normal
	 * processing happen (calling the item's Runnable or sending a message to
	 * its Handler as appropriate). You can use this method for any items for
	 * which you would like to do processing without those other facilities.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean isok = true;
		// isok stays true for handled items; upload and unknown items return what the superclass
		// returns.
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(i);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			// A device with no handler for the market scheme throws ActivityNotFoundException; it
			// is logged so the app keeps running.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			
			break;

		case MENU_SEARCH:
			// Opening the search bar hides the page label, the menu button and the sort strip that
			// share its space.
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
		case MENU_PREFERENCES:
			Intent it2 = new Intent(WallpapersBoxActivity.this, SettingActivity.class);
			startActivity(it2);
			break;
		// The upload dialog's OK button is what starts UploadActivity.
		case MENU_UPLOAD :
			showDialog(UPLOAD_DIALOG);
			isok = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE	:
			// Share texts come from the config fetched by InitAppTask; before that arrives the
			// share item does nothing.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			break;
		default:
			isok = super.onOptionsItemSelected(item);
			break;
		}

		return isok;

	}

	public Animation fade_in;
	public Animation fade_out;
	public Animation right_in;
	public Animation left_out;

	public Animation in_left;
	public Animation out_right;

	/**
	 * fade_in and fade_out toggle the sort strip, with the menu button and page label shown in its
	 * place; right_in and in_left run as a new page slides in and decide whether the strip shows
	 * and whether the search bar closes.
	 */
	public void initAnimation() {

		this.right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		this.left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		this.in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		this.out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);

		this.fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		this.fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		this.fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}

			}

			public void onAnimationRepeat(Animation animation) {

			}

			// Fading in from hidden hides the menu button and page label at the start, and the
			// strip itself becomes visible at the end.
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
			}
		});

		this.fade_out.setAnimationListener(new Animation.AnimationListener() {
			// Fading out restores the menu button and page label once the strip is gone.
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);

				}
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
			}
		});

		this.right_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {

				// Arriving on page 1 with the strip hidden fades it in, a visible strip fades out,
				// and if the menu button was hidden (for example by the search bar) the controls
				// come back at once.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				} else if (showmenu.getVisibility() == View.GONE) {

					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);

				}
				// Any page slide closes the search bar.
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}

			}
		});
		this.in_left.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {

			}

			public void onAnimationRepeat(Animation animation) {

			}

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
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The sort buttons highlight themselves, store their sort type, then reload with status 5
		// so the current category URL is kept.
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
		// The picker lists the labels built by LoadPageCountTask; choosing item i opens page i +
		// 1, so tapping the third label (index 2) loads page 3.
		case R.id.pageText:
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(this.pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int i) {
									currPage = i + 1;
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

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int mpostion = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<WallpaperBean> listcache = DalvonixApp.cache.get(app.currURL(currPage));
				if (listcache != null && listcache.size() > 0) {
					mpostion = DalvonixTools.get4Position(e.getX(), e.getY());
					if (mpostion >= listcache.size()) {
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
			mpostion = DalvonixTools.get4Position(e.getX(), e.getY());
			if (mpostion >= data.size()) {
				return false;
			}
			break;
		}
		if (mpostion >= 0) {
			Intent i = new Intent(WallpapersBoxActivity.this, PhotoActivity.class);
			i.putExtra("position", mpostion);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}

		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	};

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.d( "...onFling...");
		//用户点击时的Y坐标差值大于250不做滑动处理
		 if(Math.abs(e1.getY()-e2.getY())>250)return false;
//		 e1:From e1.getX() to e2.getX()
//		 velocityX:每秒经过的像素数;velocityY:每秒经过的像素数
		 if (e1.getX()-e2.getX() > 100 && Math.abs(velocityX) > 200) {
			 if(currPage>=pageCount) {
				 DalvonixTools.tolMessage(this,getString(R.string.lastpage));
				 return false;
			 }
			 currPage++;
			 // Visibility is swapped before onChangeBegin so onShowImage writes into the incoming
			 // layout; then the outgoing layout slides out and the incoming one slides in.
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
	     } else if (e2.getX()-e1.getX() > 100 && Math.abs(velocityX) > 200) {
			 if(currPage<=1) {
				 DalvonixTools.tolMessage(this,getString(R.string.firstpage));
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

	public void tolMessage(String tip) {
		Toast.makeText(this, tip, Toast.LENGTH_SHORT).show();
	}

	/**
	 * One detector serves both page layouts through their touch listeners.
	 */
	public GestureDetector mGestureDetector;

	private void initMainView() {

		// Slot ids are listed in the same order for both layouts so slot i is the same screen
		// position in each and matches spinner i.
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			ImageView v = (ImageView) findViewById(imgs1[i]);
			imageViews1.add(v);
		}

		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			ImageView v = (ImageView) findViewById(imgs2[i]);
			imageViews2.add(v);
		}
		this.imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);
		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		mGestureDetector = new GestureDetector(this);
		view1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		view2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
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

		int[] processid = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };

		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			ProgressBar process = (ProgressBar) findViewById(processid[i]);
			processs.add(process);
		}

		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);

		this.catelist = (ExpandableListView) this.findViewById(R.id.catelist);
		// Category taps flip back to the grid; the Favorites and History entries switch to local
		// statuses 3 and 4, and any other entry stores its source URL, resets the sort to latest
		// and loads it as status 5.
		this.catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(3);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(4);
				}else{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest); // LATEST;
					changeAppStatus(5);
				}
				return false;
			}
		});
		this.categallery = (android.widget.Gallery) this.findViewById(R.id.categallery);
		// The gallery and the list's groups are both built from categoryTag, so a gallery position
		// is also a group index.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
			
		});
	}

	/**
	 * Highlights one of the three segmented sort buttons; any other id, such as MENU_SEARCH,
	 * leaves all three unselected.
	 */
	void buttonCheck(int checked) {
		switch (checked) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.white));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	

	/**
	 * 加载分类数据并更新显示。
	 * 
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Progress codes: SHOW_CATEGORY builds the adapters once, SHOW_CATEGORY_IMAGE refreshes
		 * after each cover icon arrives.
		 */
		public final int SHOW_CATEGORY=1;
		public final int SHOW_CATEGORY_IMAGE=2;
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// The result holds "tags" for group order and "data" mapping each tag to its
			// categories; categoryChild is built in tag order so group i lines up in both lists.
			HashMap<String, Object> datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");				
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				//刷新类别和数据
				publishProgress(SHOW_CATEGORY);
				//缓存/显示类别图标
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						final DalvonixCategory ac = acs.get(j);
						// Favorites and History use built-in icons in MyAdapter and have no cover
						// to download.
						if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle())){
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, true, true);
						if(bitmap!=null){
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
			switch(values[0]){
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter();
				// The gallery is shown only when there are more than two category groups; every
				// group of the list starts expanded.
				if(app.categoryTag.size()>2){
					categallery.setAdapter(galleryAdapter);
				}else{
					categallery.setVisibility(View.GONE);
				}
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
	 * Reads app.categoryTag and app.categoryChild directly, so it is only attached once
	 * LoadCategorysTask has filled both.
	 */
	class MyAdapter extends BaseExpandableListAdapter{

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
			if(convertView==null){
				convertView =View.inflate(WallpapersBoxActivity.this, R.layout.categorygroup, null);				
			}
			TextView grouptext=(TextView) convertView.findViewById(R.id.grouptext);
			String section = app.categoryTag.get(groupPosition);
			grouptext.setText(section);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView =View.inflate(WallpapersBoxActivity.this, R.layout.categorychild, null);
			}
			// Backgrounds give a group rounded ends: a lone child is rounded all round; in a group
			// of three, child 0 is rounded on top, child 1 square, child 2 rounded below.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else if (childPosition==0) {
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			} else if(isLastChild){
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			}else{
				convertView.setBackgroundResource(R.drawable.item_no_radius);
			}
			ImageView child_icon=(ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text=(TextView) convertView.findViewById(R.id.child_text);
			DalvonixCategory ac =(DalvonixCategory) app.categoryChild.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			if("Favorites".equals(ac.getTitle())){
				child_icon.setImageResource(android.R.drawable.star_big_off);
			}else if("History".equals(ac.getTitle())){
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			}else{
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
	 * One gallery label per category tag, in the same order as the list's groups.
	 */
	class MyGalleryAdapter extends BaseAdapter{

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
			if(convertView==null){
				convertView=View.inflate(WallpapersBoxActivity.this, R.layout.gallery_item, null);
			}
			TextView grouptext=(TextView) convertView.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}
		
	}
	/**
	 * pageCount is written by LoadPageCountTask off the main thread; currPage is 1-based and is
	 * the page every loader compares its results against.
	 */
	public int pageCount;
	public int currPage;

	/**
	 * Set by onCreateDialog and dismissed by handler code 12 after the two-second notice.
	 */
	public AlertDialog noHistoryDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog nodataDialog;

	/** runnable load image list */
	class LoadImageListThread implements Runnable {
		private int page;
		public LoadImageListThread(int page) {
			this.page = page;
		}
		@Override
		public void run() {	
			if (Math.abs(page - currPage)<=1) {
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);
				if (runThreads.contains(url))
					return;
				// The URL is removed again on both the failure and the success path, so a later
				// retry is possible.
				runThreads.add(url);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				if (result == null || result.size() == 0) {
					runThreads.remove(url);
					if (page == currPage) {
						handler.sendEmptyMessage(7);
						// A toast must be shown on the main thread, so it is posted through the
						// handler.
						handler.post(new Runnable() {
							public void run() {
								tolMessage(getString(R.string.net_err));
							}
						});
					}
				}
				if (result != null && result.size() > 0) {
					// Lists are cached for neighbour pages too, but thumbnails are only fetched
					// here when the page is current (a difference under 1 means equal); neighbours
					// get theirs from readCacheForServer on arrival.
					DalvonixApp.cache.put(url, result);
					runThreads.remove(url);
					if(Math.abs(page-currPage)<1){						
						handler.sendEmptyMessage(7);					
						for (int i = 0; i < result.size(); i++) {
							WallpaperBean bean = result.get(i);
							Bitmap src = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail, false);
							if (src == null) {
								// load image from network
								app.tpe.execute(new LoadImageThread(page, i));
							} else {
								Message msg = imageHandler.obtainMessage();
								msg.arg1 = page;
								msg.arg2 = i;
								msg.obj = src;
								msg.what = 5;
								msg.sendToTarget();
							}
						}
				
					}
				}
				
			}
		}
	}

	/**
	 * Downloads one slot's thumbnail on app.tpe and hands it to imageHandler, recycling it if the
	 * user has moved on in the meantime.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;
		public LoadImageThread(int page, int  position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			if (Math.abs(page-currPage)<=1) {
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}
				String url = "";
				// The URL comes from the cached list for server sources or from the local entries
				// as the "s240" variant; an empty result (slot past the list) ends the run.
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);
					if(position<urls.size()){
						url = StringUtil.reDoUrl(urls.get(position),"s240");
					}					
					break;
				}

				if (StringUtil.isNull(url)) {
					return;
				}
				if (runThreads.contains(url)) {
					return;
				}
				runThreads.add(url);
				// runThreads keeps a second runnable for the same URL from downloading it in
				// parallel while this one works.
				Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false, false);
				runThreads.remove(url);
				if (bitmap == null)
					return;
				if (page == currPage) {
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
	/**
	 * Labels for the page picker, rebuilt each time a page count is loaded.
	 */
	private String pagenum[] = null;

	/**
	 * Computes pageCount for the current source and then starts the first page; a progress dialog
	 * covers server loads only.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		int CHANGE_VIEW=0;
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
			switch(app.getStatus()){
			case 1:
			case 2:
			case 5:
				String url = app.currURL(0);
				// Page counts are cached per listing URL; only positive counts are stored, so a
				// failed load is tried again next time.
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
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give 8/4 + 1 = 3 pages, 8 give
					// 7/4 + 1 = 2, 1 gives 1.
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
				// onChangeBegin touches views, so it runs from onProgressUpdate on the main
				// thread; a count of 0 goes to handler code 11 instead.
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

	public ProgressDialog loadDataDialog;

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
	 * 查询广告Notice
	 * 
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		/**
		 * Sends one request whose reply is discarded, then reads the settings JSON into the
		 * application object, picking the "cn" texts when the device language is "zh" and "en"
		 * otherwise. A missing key gives NET_ERROR.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {		
			HttpUtils.requestXML("http://stats.example/status.php");
				String temp = HttpUtils.requestXML("http://config.example/setting");
				String lang = Locale.getDefault().getLanguage();
				JSONObject json;
				if (temp != null && temp.length() > 0) {
					try {
						json = new JSONObject(temp);
						app.setRecommend_app(json.getString("recommend_app"));
						app.setRecommend_app_version(json.getString("recommend_app_version"));
						app.setRecommend_app_icon(json.getString("recommend_app_icon"));
						JSONObject t = json.getJSONObject("recommend_app_title");
						JSONObject d = json.getJSONObject("recommend_app_description");
						if (lang.equals("zh")) {
							app.setRecommend_app_title(t.getString("cn"));
							app.setRecommend_app_description(d.getString("cn"));
						} else {
							app.setRecommend_app_title(t.getString("en"));
							app.setRecommend_app_description(d.getString("en"));
						}

						app.setShare_app(json.getString("share_app"));
						JSONObject sd = json.getJSONObject("share_app_description");
						JSONObject st = json.getJSONObject("share_app_title");
						if (lang.equals("zh")) {
							app.setShare_app_description(sd.getString("cn"));
							app.setShare_app_title(st.getString("cn"));
						} else {
							app.setShare_app_description(sd.getString("en"));
							app.setShare_app_title(st.getString("en"));
						}
						
						JSONObject st2 = json.getJSONObject("share_picture_title");
						JSONObject sd2 = json.getJSONObject("share_picture_description");
	
						if (lang.equals("zh")) {
							app.setShare_picture_description(sd2.getString("cn"));
							app.setShare_picture_title(st2.getString("cn"));
						} else {
							app.setShare_picture_description(sd2.getString("en"));
							app.setShare_picture_title(st2.getString("en"));
						}						

						// A non-zero alert time delays the install check by that many seconds, so
						// 30 means a 30000 ms sleep; this is why the task runs on the thread pool.
						long alert_time = json.getLong("recomment_alert_time");
						if (alert_time == 0) {
							return NO_ALERT;
						} else {
							Bitmap icon = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true);
							if (icon == null)
								return NET_ERROR;

							try {
								Thread.sleep(1000 * alert_time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// throws NameNotFoundException when the recommended app is missing
							getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
							return 6;
						}

					} catch (PackageManager.NameNotFoundException e) {
						AWLog.e( "has not this app");
						return NEED_INSTALL;
					} catch (JSONException e) {
						AWLog.e( "Net error ");
						return NET_ERROR;
					}
				} else {
					return NET_ERROR;
				}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Install and update results broadcast the recommended app's details under
			// ALERT_MESSAGE_ACTION; other results are only logged.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i( "Alert already intall");
				break;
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
			case NEED_INSTALL:
				Intent it2 = new Intent();
				it2.setAction(ALERT_MESSAGE_ACTION);
				it2.putExtra("app", app.getRecommend_app());
				it2.putExtra("app_version", app.getRecommend_app_version());
				it2.putExtra("app_icon", app.getRecommend_app_icon());
				it2.putExtra("title", app.getRecommend_app_title());
				it2.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it2);
				break;
			case NET_ERROR:
				AWLog.i( "Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i( "NO ALERT");
				break;
			}
		}

	}
	private static final int UPLOAD_DIALOG=7;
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
			nodataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					isflinish = true;
					finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}

			}).create();

			break;
		 case UPLOAD_DIALOG:
			 dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {	                	
		                	Intent it=new Intent(WallpapersBoxActivity.this,UploadActivity.class);
		                	startActivity(it);
		                }
		            })
		            .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                }
		            }).create();
			 break;
		}
		return dialog;
	}

	/**
	 * The banner is 320 by 52 dp converted to pixels with rounding, so density 1.5 gives 480 by 78
	 * px, anchored to the bottom centre of the root layout; the ad config expires after 300000 ms.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(300000L);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float density = getResources().getDisplayMetrics().density;
		int scaledWidth = (int) (320 * density + 0.5f);
		int scaledHeight = (int) (52 * density + 0.5f);
		// ad banner anchored at the bottom center
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	/**
	 * Runs on the timer thread every 60 s; once the app's private files reach 60, it deletes every
	 * file not prefixed "cate_" while the status is 1 to 5. With 75 files, 5 of them prefixed, 70
	 * are deleted.
	 */
	class CacheFileMonitorTimer extends TimerTask{		
		@Override
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {				
				AWLog.i( "curr cache file count :" + files.length);
				if(files.length>=60){
					for(String f:files){
						if(f.startsWith("cate_"))continue;
						switch (app.getStatus()) {
						case 1:
						case 2:
						case 5:
							deleteFile(f);
							break;
						case 3:
						case 4:
							deleteFile(f);
							break;
						}
					}
				}
			}			
		}
		
	}
}
