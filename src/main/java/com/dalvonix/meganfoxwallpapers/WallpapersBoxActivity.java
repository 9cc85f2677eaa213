/*
 * Shows wallpaper thumbnails four to a page and pages through them with horizontal flings, using
 * two page layouts that take turns as the visible page. The status kept in the application object
 * picks the source: lists fetched by URL (statuses 1, 2 and 5) or photo lists read from the local
 * database (3 and 4). LoadPageCountTask sets the page count, then onChangeBegin fills the current
 * page from cache and posts delayed prefetch messages for the pages on either side. Runnables on
 * app.tpe fetch lists and thumbnails and post them back to handler or imageHandler, which drop
 * results for any page other than currPage. The runThreads vector is shared by those runnables so
 * that one URL is not fetched twice at once.
 */
package com.dalvonix.meganfoxwallpapers;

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
import com.dalvonix.meganfoxwallpapers.data.DalvonixCategory;
import com.dalvonix.meganfoxwallpapers.data.WallpaperBean;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DalvonixTools;
import com.dalvonix.meganfoxwallpapers.util.HttpUtils;
import com.dalvonix.meganfoxwallpapers.util.StringUtil;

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
 * The activity is both the click listener for its buttons, which onClick tells apart by view id,
 * and the gesture listener handed to the GestureDetector built in initMainView.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener{
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; UPLOAD_DIALOG (7) below shares
	 * this number space.
	 */
	public static final int NO_DATA = 2;
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	public static final int FLINISH_APP = 3;
	
	/**
	 * URL type values handed to app.setUrlType when a sort button is chosen; LATEST is also reset
	 * on each new start or category choice.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	
	/**
	 * URLs that a background runnable is fetching right now; each is added before its fetch and
	 * removed afterwards, so a second runnable for the same URL skips the work.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private DalvonixApp app;
	private ImageView showmenu;
	private ViewFlipper viewFlipper;
	private LinearLayout menus;
	
	/**
	 * Keys "view1" and "view2" map to the four ImageViews of each page layout, filled in
	 * initMainView; onShowImage picks the list of whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * Progress spinners for the four thumbnail slots, indexed the same as the ImageViews.
	 */
	private ArrayList<ProgressBar> processs;
	private RelativeLayout searchview;
	/**
	 * Direction of the last page fling: true for forward. willLoadMore uses it to prefetch the
	 * page ahead of the user first.
	 */
	private boolean isNext;
	/**
	 * Created on the main thread, so background runnables post here to touch views. Codes: 6 and 7
	 * show and hide the big spinner, 11 handles an empty result, 12 closes its dialog, 13 marks a
	 * slot as loading, and 15 and 16 queue list fetches for a page.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
			    break;	
			case 11:
				// pageCount and currPage are forced to 1 first so that onShowImage's page check
				// passes and all four slots get cleared; a page count of 0 therefore still shows
				// as one empty page.
				for (int i = 0; i < 4; i++) {
					pageCount = currPage = 1;
					onShowImage(currPage, i, false,null);
				}
				// Picks the "nothing found" message that fits the current source; statuses 1 and 5
				// share the general one.
				switch(app.getStatus()){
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
				// The message is closed again two seconds later by code 12.
				Message msg2 = handler.obtainMessage();
				msg2.what = 12;
				handler.sendMessageDelayed(msg2, 2000);
				
				break;
			case 12:
				// The dialog fields are only set once onCreateDialog has built them, hence the
				// null checks. Search returns focus to the search box; every other status flips
				// the ViewFlipper to its next child.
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
			case 15:
				// Prefetch of a neighbour page. Example: currPage 3 and pageCount 5 accept arg1 2
				// or 4 but reject 6 (past the end) and 0. Only pages whose list is not cached yet
				// get a LoadImageListThread.
				int nextPage = msg.arg1;
				if (nextPage > 0 && nextPage <= pageCount
						&& Math.abs(nextPage - currPage) <= 1) {
					if (app.getCacheData(nextPage) == null) {
						app.tpe.execute(new LoadImageListThread(nextPage));
					}
				}
				break;
			case 16:
				// This local shadows the field, so the distance test names the field in full.
				// Unlike code 15, the fetch is queued without checking the cache, because
				// readCacheForServer only sends this when the list was missing.
				int currPage = msg.arg1;
				if (currPage > 0 && currPage <= pageCount
						&& Math.abs(currPage - WallpapersBoxActivity.this.currPage) <= 1) {

					AWLog.i("Load list:" + currPage);
					app.tpe.execute(new LoadImageListThread(currPage));
				}
				
				break;
			}
		}
	};
	
	

	/**
	 * Labels for the page picker shown from onClick, built as the "page" string plus a 1-based
	 * number, one per page.
	 */
	private String[] pagenum;

	public RelativeLayout view1;

	public RelativeLayout view2;

	private TextView pageText;

	private ExpandableListView catelist;
	
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;

	public GestureDetector mGestureDetector;

	private MyAdapter myAdapter;

	public ProgressDialog loadDataDialog;

	public AlertDialog nodataDialog;

	private ProgressBar loading;

	private Gallery categallery;

	private MyGalleryAdapter galleryAdapter;

	public AlertDialog noSearchDataDialog;

	public AlertDialog noFavoriteDialog;

	public AlertDialog noHistoryDialog;
	/**
	 * Runs CacheFileMonitorTimer every minute once startJob has found a network; cancelled in
	 * onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * Written by LoadPageCountTask on its background thread and read by the UI-thread handlers and
	 * gestures.
	 */
	public int pageCount;

	/**
	 * 1-based index of the page being shown; every background result is checked against it before
	 * it is displayed.
	 */
	public int currPage;

	/**
	 * Loaded in initAnimation: right_in and left_out play on a forward fling, in_left and
	 * out_right on a backward one, and the fades show and hide the menu bar.
	 */
	public Animation right_in;

	public Animation left_out;

	public Animation in_left;

	public Animation out_right;

	public Animation fade_in;

	public Animation fade_out;


	/**
	 * Action of the broadcast that InitAppTask sends when the recommended app is not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.meganfoxwallpapers.alert";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		
		super.onCreate(savedInstanceState);
		app = (DalvonixApp)getApplication();
		
		// Window features must be requested before setContentView adds content, otherwise Android
		// throws, so these two calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// The init steps read views from the layout set just above. initView must run before
		// changeAppStatus, which reads searchtext and the sort buttons.
		initView();
		initAdView();
		initAnimation();
		initMainView();
		
		
		// Status 1 loads the default URL through startJob, which also checks the network.
		changeAppStatus(1);
	}

	/**
	 * Status values as used here: 1 start with the default URL, 2 search, 3 Favorites, 4 History,
	 * 5 sort or category chosen. An empty search only shows a toast and keeps the old status.
	 */
	private void changeAppStatus(int status) {
		// An empty search returns here, before the status changes, so the list being viewed stays
		// in its old mode.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if(app.getStatus() != status){
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			
			if(searchtext.getText().length() == 0){
				tolMessage(getString(R.string.input_not_null));
			}else{
				InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// The value 3 is not one of the three sort-button ids, so buttonCheck's default
				// branch paints all three as unselected.
				buttonCheck(3);
				currPage = 1;
				// Hides the soft keyboard so the result pages are not covered; the page count task
				// then starts again at page 1.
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
			// The caller has already set the URL type and the sort highlight, so only the page
			// count is reloaded.
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		}
	}

	/**
	 * Called through handler code 13 when a LoadImageThread starts on the current page: it shows
	 * the slot's spinner and clears the slot to its placeholder background.
	 */
	private void showImageProcess(int postion) {
		processs.get(postion).setVisibility(View.VISIBLE);
		onShowImage(currPage, postion, true,null);
	}

	private void startJob() {
		ConnectivityManager connec =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);

		// With no active network, only a dialog is shown; its button sets isflinish so that
		// finish() closes at once instead of asking for confirmation.
		if(connec.getActiveNetworkInfo() == null){
			new AlertDialog.Builder(this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					finish();
				}
			})
			.show();
		}else{
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after one minute, then every minute.
			timer.schedule(task, 60000, 60000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, plain execute() runs AsyncTasks one at a time. InitAppTask can
			// sleep for many seconds, so it gets the thread pool and does not hold up the page
			// count and category tasks.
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
		// Stops the cache monitor so it does not go on deleting files after the activity is gone.
		if(timer != null)
			timer.cancel();
	}

	/**
	 * Posts two code-15 messages, one for the page after and one for the page before. The page in
	 * the direction of travel goes first: after a forward fling, page+1 runs at 2 s and page-1 at
	 * 3 s; after a backward fling the delays are swapped. On page 1 the message for page 0 is
	 * rejected by the handler.
	 */
	private void willLoadMore(int page){
		int time1 =0,time2=0;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		}else{
			time1 = 3000;
			time2 = 2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = page + 1;
		handler.sendMessageDelayed(msg, time1);


		msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = page - 1;
		handler.sendMessageDelayed(msg, time2);
	}
 
	/**
	 * 改变页码的时候，第一件要做的事情，读取本页的图片进行显示，同时，自动加载上一页和下一页的图片数据到下载队列
	 */
	void onChangeBegin(){
		// Statuses 1, 2 and 5 read a cached server list; Favorites (3) and History (4) read the
		// local photo list.
		switch(app.getStatus()){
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
		// Page label such as "3/7"; tapping it opens the page picker.
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}
	
	/**
	 * 在本地读取缓存的数据
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		// Each of the four slots gets the stored path rewritten by reDoUrl with "s240". A slot
		// whose image is not on disk shows the placeholder, and a code-2 message to imageHandler,
		// sent 500 ms later, queues its download. Slots past the end of the list are cleared.
		for (int i = 0; i < 4; i++) {
			if(i < data.size()){
				Bitmap bm = DalvonixTools.readImage(this,StringUtil.reDoUrl(data.get(i), "s240"), false);
				onShowImage(page, i, true,bm);
				if(bm == null){
					Message msg2 = imageHandler.obtainMessage();
					msg2.what = 2;
					msg2.arg1 = page;
					msg2.arg2 = i;
					imageHandler.sendMessageDelayed(msg2, 500);
				}
			}else{
				onShowImage(page, i, false,null);
			}
			
		}
	}

	/**
	 * 读取缓存在服务器中的数据
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		// With no list cached for this page, all slots are cleared and code 16 is sent after 500
		// ms; the LoadImageListThread it starts later fills the slots through imageHandler code 5.
		if(beans == null){
			for (int i = 0; i < 4; i++) {
				onShowImage(page,i, false,null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		}else{
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				if (i < beans.size()) {
					Bitmap bm = DalvonixTools.readImage(this,beans.get(i).thumbnail, false);
					// The placeholder background is used only while the bitmap is missing; a
					// missing one also queues a LoadImageThread through imageHandler.
					onShowImage(page, i, bm == null,bm);
					if(bm == null){
						//place task to queue for loading images
						Message msg2 = imageHandler.obtainMessage();
						msg2.what = 2;
						msg2.arg1 = page;
						msg2.arg2 = i;
						imageHandler.sendMessageDelayed(msg2, 500);
					}
				} else {
					onShowImage(page, i, false,null);
				}
			}
		}
	}


	/**
	 * 将获得的图片输出到对应的小图上面去
	 */
	 private void onShowImage(int page,int position,boolean processing,Bitmap bm){
		// A result for a page the user has already left is thrown away, and its bitmap is recycled
		// because no view will hold it.
		if (page != currPage) {
			if (bm != null) {
				bm.recycle();
				bm = null;
			}
			return;
		}
		ArrayList<ImageView> imageViews;

		// onFling makes the incoming layout visible before it calls onChangeBegin, so the images
		// go into the page that is sliding in.
		if(view1.getVisibility() == View.VISIBLE){
			imageViews = imageViewMap.get("view1");
		}else{
			imageViews = imageViewMap.get("view2");
		}
		if(imageViews != null){
			ImageView imageview = imageViews.get(position);
			imageview.setImageBitmap(bm);
			if (processing) {
				imageview.setBackgroundResource(R.drawable.imageback);
			}else{
				imageview.setBackgroundDrawable(null);
			}
		}
		
		// The slot spinner is hidden only once a real bitmap has arrived; clearing a slot with
		// null leaves the spinner as it was.
		if(bm != null && page == currPage){
			processs.get(position).setVisibility(View.GONE);
		}
	}

	/**
	 * Options menu item ids; the order of the add calls below, not these values, sets the order of
	 * the menu.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	private static final int UPLOAD_DIALOG = 7;
	public static EditText searchtext;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu); 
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

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it = null;
		// Stays true for items handled here; the upload item and unknown ids take the superclass
		// result instead.
		boolean done = true;
		switch (item.getItemId()) {
		case MENU_INFO:
			it = new Intent(this, FeedBack.class);
			startActivity(it);
			break;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			it = new Intent(Intent.ACTION_VIEW, uri);
			// With no market app installed, the error is only logged and nothing is shown to the
			// user.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			break;
		case MENU_SEARCH:
			// The search bar takes over the screen, so the page label, the menu button and the
			// menu bar are hidden; the next page animation hides the search bar again.
			searchview.setVisibility(View.VISIBLE);
			if(pageText.getVisibility() == View.VISIBLE){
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
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			done = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			// Sharing works only after InitAppTask has loaded a share title from the settings
			// response; before that, the item does nothing.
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
			done = super.onOptionsItemSelected(item);
		}
		return done;
	}

	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);


		// The fade listeners swap the menu bar and the small menu button plus page label: fading
		// in hides the button and label at the start and shows the bar at the end, and fading out
		// reverses that.
		fade_in.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE){
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE){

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
				if(menus.getVisibility() == View.VISIBLE){

					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}
		});

		right_in.setAnimationListener(new Animation.AnimationListener() {


			@Override
			public void onAnimationStart(Animation animation) {

				// If the menu bar is showing, a page change fades it out. If it is hidden and
				// showmenu is GONE, the button and page label are put back at once.
				if(menus.getVisibility() != View.VISIBLE && currPage == 1 ){

					menus.startAnimation(fade_in);
				}else if(menus.getVisibility() == View.VISIBLE){
					menus.startAnimation(fade_out);
				}else{
					if(showmenu.getVisibility() == View.GONE){
						menus.setVisibility(View.GONE);
						showmenu.setVisibility(View.VISIBLE);
						pageText.setVisibility(View.VISIBLE);
					}
				}
				if(searchview.getVisibility()==View.VISIBLE){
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
				// Coming back to page 1 fades the menu bar in; on any other page a visible bar
				// fades out.
				if(menus.getVisibility() != View.VISIBLE && currPage == 1){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility() == View.VISIBLE){
					menus.startAnimation(fade_out);
				}
				if(searchview.getVisibility()==View.VISIBLE){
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
			// The menu button fades the menu bar in; the tags and menubutton views flip the
			// ViewFlipper to its other child.
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.latest:
			// Each sort button highlights itself, stores its URL type, then reloads through status
			// 5.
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
			new AlertDialog.Builder(this)
			.setTitle(R.string.page_num)
			.setIcon(R.drawable.book)
			.setItems(pagenum, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The list index starts at 0, so choosing the third entry ("Page 3", index 2)
					// sets currPage to 3. The page is redrawn in the visible layout with no slide
					// animation.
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
		// The gesture detector only reports later flings and taps when onDown returns true.
		return true;
	}



	@Override
	public void onShowPress(MotionEvent e) {
	}



	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		// get4Position turns the tap point into a slot index. A tap opens PhotoActivity only when
		// that slot holds an item on the current page, and it passes the slot, pageCount and
		// currPage along.
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:

			// For server statuses, the list is looked up in the shared cache under the current
			// page's URL; with no list or an empty one, the tap is ignored.
			if(!DalvonixApp.cache.containsKey(app.currURL(currPage)))
				return false;
			ArrayList<WallpaperBean> beans = DalvonixApp.cache.get(app.currURL(currPage));
			if(beans == null || beans.size() <= 0)
				return false;
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position >= beans.size())return false;
			break;
		case 3:
		case 4:
			// For local statuses, the slot is checked against the number of paths on this page.
			List<String> data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position >= data.size()) return false;
			break;
		}
		if (position >= 0) {
			Intent it = new Intent(this, PhotoActivity.class);
			it.putExtra("position", position);
			it.putExtra("pageCount", pageCount);
			it.putExtra("currPage",currPage);
			startActivity(it);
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
		// A fling that drifts more than 250 px vertically is not a page swipe.
		if(Math.abs(e1.getY()-e2.getY())>250){
			return false;
		}
		// A leftward swipe of more than 100 px at over 200 px/s goes forward; for example, from x
		// = 400 to x = 250 (150 px) at 500 px/s it turns the page. The mirror branch below goes
		// back.
		if(e1.getX()-e2.getX()>100 && Math.abs(velocityX)>200){
			if(currPage >= pageCount){
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			}else{
				currPage = currPage + 1;
				// The layouts swap visibility before onChangeBegin so the new page's thumbnails
				// are drawn into the incoming layout; then the old layout slides out and the new
				// one slides in.
				if(view1.getVisibility() == View.VISIBLE){
					view1.setVisibility(View.INVISIBLE);
					view2.setVisibility(View.VISIBLE);
					isNext = true;
					onChangeBegin();
					view1.startAnimation(left_out);
					view2.startAnimation(right_in);
					
				}else{
					view2.setVisibility(View.INVISIBLE);
					view1.setVisibility(View.VISIBLE);
					isNext = true;
					onChangeBegin();
					view2.startAnimation(left_out);
					view1.startAnimation(right_in);
					
				}
			}
		}else if(e2.getX()-e1.getX()>100 && Math.abs(velocityX)>200){
			// On page 1 a backward swipe shows a toast only, just as the forward branch does on
			// the last page.
			if(currPage <= 1){
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
			}else{
				currPage = currPage - 1;
				if(view1.getVisibility() == View.VISIBLE){
					view2.setVisibility(View.VISIBLE);
					view1.setVisibility(View.INVISIBLE);
					isNext = false;
					onChangeBegin();
					view1.startAnimation(out_right);
					view2.startAnimation(in_left);
				}else{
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

	
	public void tolMessage(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	private void initMainView() {
		// The four ImageViews of each layout, in slot order 0 to 3, matching the spinner order in
		// initView.
		int[] imgs1 = {R.id.img1_0,R.id.img1_1,R.id.img1_2,R.id.img1_3};
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView)findViewById(imgs1[i]));
		}
		
		int[] imgs2 = {R.id.img2_0,R.id.img2_1,R.id.img2_2,R.id.img2_3};
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView)findViewById(imgs2[i]));
		}
		
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);
		
		 view1 = (RelativeLayout)findViewById(R.id.view1);
		 view2 = (RelativeLayout)findViewById(R.id.view2);
		 // Both layouts forward their touches to this one detector, whose listener is this
		 // activity.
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
		 // Long-clickable views consume the whole touch sequence, so the detector sees the move
		 // and up events that make a fling.
		 view1.setLongClickable(true);
		 view2.setLongClickable(true);
	}

	private void initView() {
		menus = (LinearLayout)findViewById(R.id.menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.menubutton).setOnClickListener(this);
		viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
		popularbutton = (TextView)findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton = (TextView)findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton = (TextView)findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		searchbutton = (ImageButton)findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		loading = (ProgressBar)findViewById(R.id.loading);
		// One spinner per thumbnail slot, in slot order.
		int[] processid = {R.id.process0,R.id.process1,R.id.process2,R.id.process3};
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar)findViewById(processid[i]));
		}
		showmenu = (ImageView)findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		
		pageText = (TextView)findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		
		searchtext = (EditText)findViewById(R.id.searchtext);
		
		searchview = (RelativeLayout)findViewById(R.id.searchview);
		catelist = (ExpandableListView)findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// Group and child positions index app.categoryChild directly, the same lists
				// MyAdapter shows.
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
				
				// The titles "Favorites" and "History" switch to the local statuses 3 and 4. Any
				// other category sets its source URL, resets the sort to latest and reloads as
				// status 5.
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
		
		categallery = (Gallery)findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Selecting a gallery tag scrolls the expandable list to the group with the same
				// index.
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}
	

	/**
	 * Expandable list over app.categoryTag (group names) and app.categoryChild (one child list per
	 * group, same index). Both are set by LoadCategorysTask before it builds this adapter.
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
			
			if(convertView == null){
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorygroup, null);
			}
			
			TextView grouptext = (TextView)convertView.findViewById(R.id.grouptext);
			
			String section = app.categoryTag.get(groupPosition);
			grouptext.setText(section);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorychild, null);
			}
			
			// A lone child gets all corners rounded, the first child the top corners, the last
			// child the bottom corners, and the middle ones none.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			}else{
				if (childPosition == 0) {
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				}else if(isLastChild){
					convertView.setBackgroundResource(R.drawable.item_down_radius);
				}else{
					convertView.setBackgroundResource(R.drawable.item_no_radius);
				}
			}
			
			
			ImageView child_icon = (ImageView)convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView)convertView.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			// Favorites and History use built-in icons; other categories show the cover bitmap
			// once LoadCategorysTask has set it, and show nothing before that.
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
	 * Highlights the chosen sort button, white text on a selected background, and resets the other
	 * two. Any other value leaves all three unselected.
	 */
	void buttonCheck(int select){
		switch(select){
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton .setTextColor(getResources().getColor(android.R.color.white));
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
	//加载队列数据至每页的对象里面
	class LoadImageListThread implements Runnable {
		/**
		 * Page whose list this runnable fetches; the job is dropped if the user has moved more
		 * than one page away before it runs.
		 */
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				// Only a fetch for the page on screen shows the big spinner (code 6).
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);
				// The URL is taken out of runThreads again whether the fetch fails or succeeds.
				// After a failure nothing is cached, so the page is requested again on the next
				// visit.
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					ArrayList<WallpaperBean> result = DataCenter
							.GetImageList(url);
					if (result == null || result.size() == 0) {
						runThreads.remove(url);
						if (page == currPage) {
							handler.sendEmptyMessage(7);
						}
					}
					if (result != null && result.size() > 0) {
						// The list is cached under its URL, where getCacheData, onSingleTapUp and
						// code 15 find it.
						DalvonixApp.cache.put(url, result);
						runThreads.remove(url);
						// A difference below 1 means this is the current page. Only then are
						// thumbnails dealt with: images already on disk are posted to imageHandler
						// as code 5, and the rest each get a LoadImageThread. Neighbour pages
						// cache just their list; readCacheForServer loads their thumbnails when
						// the user arrives.
						if (Math.abs(page - currPage) < 1) {
							handler.sendEmptyMessage(7);
							for (int i = 0; i < result.size(); i++) {
								WallpaperBean bean = result.get(i);
								Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this,bean.thumbnail, false);
								if (bitmap == null) {
									app.tpe.execute(new LoadImageThread(page, i));
								} else {
									Message msg2 = imageHandler.obtainMessage();
									msg2.arg1 = page;
									msg2.arg2 = i;
									msg2.obj = bitmap;
									msg2.what = 5;
									msg2.sendToTarget();
								}
							}
						}
					}
				}
			}
		}
	}

	private class LoadImageThread implements Runnable {

		private int page;
		/**
		 * Slot index 0 to 3 on the page.
		 */
		private int postion;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.postion = position;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				// Marks the slot as loading through handler code 13 while the download runs.
				if (page == currPage) {
					Message msg2 = handler.obtainMessage();
					msg2.what = 13;
					msg2.arg1 = postion;
					msg2.sendToTarget();
				}

				String url = "";
				
				// The URL comes from the cached server list or from the local paths rewritten with
				// "s240", the same way readCacheForLocal builds it. An empty URL, from no list or
				// a slot past its end, ends the job.
				switch(app.getStatus()){
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> bean = app.getCacheData(page);
					
					if(bean != null && postion < bean.size()){
						url = bean.get(postion).thumbnail;
					}
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);
					if(postion < urls.size()){
						url = StringUtil.reDoUrl(urls.get(postion), "s240");
					}
					break;
				}
				
				if(StringUtil.isNull(url))
					return;
				
				if (!runThreads.contains(url)) {
					runThreads.add(url);
					Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
							url, false,false);
					
					runThreads.remove(url);
					// The bitmap is only delivered while its page is still current; otherwise it
					// is recycled, since onShowImage would drop it anyway.
					if (bitmap != null){
						if(page == currPage){
							Message msg2 = imageHandler.obtainMessage();
							msg2.arg1 = page;
							msg2.arg2 = postion;
							msg2.obj = bitmap;
							msg2.what = 5;
							msg2.sendToTarget();
						}else{
							bitmap.recycle();
							bitmap = null;
						}
					}
				}
			}

		}
	}

	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Code 2 queues a download for a slot, but only if the page is in range and at most
			// one page from the current one.
			case 2:
				int page = msg.arg1;
				int position = msg.arg2;
				if (page > 0
						&& page <= pageCount
						&& Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, position));
				}
				break;
			case 5:
				// Code 5 shows a loaded bitmap; onShowImage recycles it if the page has changed in
				// the meantime.
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1,msg.arg2, bitmap == null,bitmap);
				break;

			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Background fetch of remote settings: recommended-app details and share texts are stored on
	 * the app object, then a decision is made whether to announce the recommended app.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer>{
		final static int ALREADY_INSTALL = 0x01;
		final static int NEED_UPDATE = 0x02;
		final static int NEED_INSTALL = 0x03;
		final static int NET_ERROR = 0x04;
		final static int NO_ALERT = 0x05;
		@Override
		protected Integer doInBackground(Integer... params) {
			//http request for status log
			HttpUtils.requestXML("http://status.sample.example/status.php" );
			
			//http request for recomment app
			int alert = NO_ALERT;
			// The first request is made only for its side effect; its response is ignored.
			String result = HttpUtils.requestXML("http://wallpapers.sample.example/setting");
			
			// A "zh" locale takes the "cn" entries of each localized object; every other language
			// takes "en".
			String languageKey = Locale.getDefault().getLanguage();
			try {
				if(result != null && result.length() > 0){
					JSONObject jsonObj = new JSONObject(result);
					
					app.setRecommend_app(jsonObj.getString("recommend_app"));
					app.setRecommend_app_version(jsonObj.getString("recommend_app_version"));
					app.setRecommend_app_icon(jsonObj.getString("recommend_app_icon"));
					
					JSONObject object = jsonObj.getJSONObject("recommend_app_title");
					JSONObject object2 = jsonObj.getJSONObject("recommend_app_description");
					if (languageKey.equals("zh")) {
						app.setRecommend_app_title(object.getString("cn"));
						app.setRecommend_app_description(object2.getString("cn"));
					}else{
						app.setRecommend_app_title(object.getString("en"));
						app.setRecommend_app_description(object2.getString("en"));
					}
					
					app.setShare_app(jsonObj.getString("share_app"));
					JSONObject object3 = jsonObj.getJSONObject("share_app_description");
					JSONObject object4 = jsonObj.getJSONObject("share_app_title");
					if (languageKey.equals("zh")) {
						app.setShare_app_description(object3.getString("cn"));
						app.setShare_app_title(object4.getString("cn"));
					}else{
						app.setShare_app_description(object3.getString("en"));
						app.setShare_app_title(object4.getString("en"));
					}
					
					JSONObject share_picture_title = jsonObj.getJSONObject("share_picture_title");
					JSONObject share_picture_description = jsonObj.getJSONObject("share_picture_description");
					if (languageKey.equals("zh")) {
						app.setShare_picture_description(share_picture_description.getString("cn"));
						app.setShare_picture_title(share_picture_title.getString("cn"));
					}else{
						app.setShare_picture_description(share_picture_description.getString("en"));
						app.setShare_picture_title(share_picture_title.getString("en"));
					}
					
					// The delay is in seconds: 0 means no alert. Otherwise the icon is cached
					// first, and if it cannot be fetched the result is NET_ERROR. For example, a
					// value of 30 makes this thread sleep 30000 ms before the install check.
					long time = jsonObj.getLong("recomment_alert_time");
					if(time == 0){
						alert = NO_ALERT;
					}else{
						//判断推荐的APP的图标是否可以获取
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false,true);
						if(bitmap == null){
							alert = NET_ERROR;
						}else{
							try {
								Thread.sleep(time * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// throws NameNotFoundException when the recommended app is not installed
							getPackageManager()
									.getPackageInfo(app.getRecommend_app(), 0);
							alert = 6;
						}
					}
				}else{
					alert = NET_ERROR;
				}
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				alert = NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				alert = NET_ERROR;
			}

			return alert;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread. For NEED_INSTALL it broadcasts the recommended app's package,
			// version, icon URL, title and description as extras.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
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
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			}
		}
	}
	/**
	 * One gallery item per category tag. LoadCategorysTask attaches it only when there are more
	 * than two tags.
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
			if(convertView == null){
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.gallery_item, null);
			}
			
			TextView grouptext = (TextView)convertView.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}
	}
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean>{
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;
		@Override
		protected Boolean doInBackground(Boolean... params) {
			
			// The result map holds "tags", an ordered list of group names, and "data", which maps
			// each tag to its categories. categoryChild is rebuilt in tag order so that both lists
			// share indexes.
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if(datas != null && datas.size() > 0){
				HashMap<String, ArrayList<DalvonixCategory>> data= (HashMap<String, ArrayList<DalvonixCategory>>)datas.get("data");
				app.categoryTag = (ArrayList<String>)datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// Adapters must be attached on the UI thread, so the ready category lists are
				// signalled through publishProgress before the slow cover downloads start.
				publishProgress(SHOW_CATEGORY);
				
				//load images
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for(int j = 0;j < acs.size();j++){
						DalvonixCategory ac = acs.get(j);
						// Favorites and History have no cover to download. Each cover that loads
						// triggers a list refresh so its icon appears.
						if("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())){
							continue;
						}
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, true,true);
						if(bitmap != null){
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
				// The tag gallery is hidden when there are two tags or fewer, and every group is
				// expanded.
				if(app.categoryTag.size() > 2){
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
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean>{
		int CHANGE_VIEW = 0;
		@Override
		protected void onPreExecute() {
			// The blocking load dialog is shown only for server lists; the local Favorites and
			// History lists load without it. onPostExecute dismisses it under the same test.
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
			case 2:
			case 5:
			case 1:
				// Page counts are cached per base URL (page 0). A count of 0 or less is not
				// cached, so a failed lookup is tried again next time.
				String geturl = app.currURL(0);
				if(DalvonixApp.pageCache.containsKey(geturl)){
					pageCount = DalvonixApp.pageCache.get(geturl);
				}else{
					pageCount = DataCenter.LoadPageCount(geturl);
					if(pageCount > 0)
						DalvonixApp.pageCache.put(geturl, pageCount);
				}
				break;
			case 4:
			case 3:
				// Favorites or History are read from the database and kept as the app's local
				// photo list.
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if(localTemp != null && localTemp.size() > 0){
					app.setLocalPhotos(localTemp);
					// four images per page
					pageCount = ((localTemp.size() - 1) / 4) + 1;
				}else{
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			if(pageCount > 0){
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i ++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// onChangeBegin touches views, so it runs through onProgressUpdate on the UI
				// thread. A count of zero goes to handler code 11 instead.
				publishProgress(CHANGE_VIEW);
			}else{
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
				if(loadDataDialog != null && loadDataDialog.isShowing()){
					loadDataDialog.dismiss();
				}
				break;
			}
		}
		
	}
	@Override
	public void finish() {
		// Back and every other finish() first ask for confirmation through FLINISH_APP. Only once
		// isflinish is set, by that dialog or by the no-network dialog, is the database helper
		// closed and the activity finished.
		if(isflinish){
			app.getDb().dbHelper.close();
			super.finish();
		}else{
			showDialog(FLINISH_APP);
		}
	}
	private boolean isflinish = false;
	class CacheFileMonitorTimer extends TimerTask{
		@Override
		public void run() {
			// Runs on the Timer thread. Once the app's private files reach 60, every file not
			// starting with "cate_" is deleted; the "cate_" files are kept.
			String[] files = fileList();
			if(files != null && files.length > 0){
				AWLog.i("curr cache file count :" + files.length);
				if(files.length >= 60){
					for(String path : files){
						if(path.startsWith("cate_"))
							continue;
						switch (app.getStatus()) {
						case 5:
						case 1:
						case 2:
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

	public void initAdView() {
		// 1000 * 60 * 5 ms is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		final AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// The ad box is 320 x 52 dp turned into pixels with rounding. At density 1.5 that is
		// (int)(480 + 0.5) = 480 by (int)(78 + 0.5) = 78. It is anchored bottom-centre in the root
		// layout.
		final int nWidth = (int) (320 * DENSITY + 0.5f);
		final int nHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(nWidth, nHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);

		layout.invalidate();
	}
	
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
        	nodataDialog = new AlertDialog.Builder(this)  
       		.setMessage(R.string.no_data)
       		.create();
        	dialog = nodataDialog;
        	break; 
        case NO_SEARCH_DATA:
        	noSearchDataDialog = new AlertDialog.Builder(this)  
        	.setMessage(R.string.no_search_data)
        	.create();
        	dialog = noSearchDataDialog;
        	break;  
        case NO_FAVORITE_DATA:
        	noFavoriteDialog = new AlertDialog.Builder(this)  
        	.setMessage(R.string.no_favorite_data)
        	.create();
        	dialog = noFavoriteDialog;
        	break;  
        case NO_HISTORY_DATA:
        	noHistoryDialog = new AlertDialog.Builder(this)  
        	.setMessage(R.string.no_histroy_data)
        	.create();
        	dialog = noHistoryDialog;
        	break;  
        case FLINISH_APP:
        	dialog = new AlertDialog.Builder(this)   
        	.setMessage(R.string.flinishapp)
        	.setPositiveButton(R.string.alert_ok,   
        			new DialogInterface.OnClickListener() {   
        		// Confirming sets isflinish so that the second call to finish() really closes the
        		// activity.
        		@Override
        		public void onClick(DialogInterface dialog, int which) {   
        			isflinish = true;
        			finish();
        		}   
        	})   
        	.setNegativeButton(R.string.alert_cancel,   
        			new DialogInterface.OnClickListener() {   
        		@Override
        		public void onClick(DialogInterface dialog, int which) {   

        		}   
        	})   
        	.create();   
        	break;   
        case UPLOAD_DIALOG:
        	dialog = new AlertDialog.Builder(this)   
        	.setTitle(R.string.upload_title)
        	.setMessage(R.string.upload_licensed)
        	.setPositiveButton(R.string.alert_ok,   
        			new DialogInterface.OnClickListener() {   
        		// Accepting the upload terms opens UploadActivity; cancelling only closes the
        		// dialog.
        		@Override
        		public void onClick(DialogInterface dialog, int which) {   
        			Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
        			startActivity(it);
        		}   
        	})   
        	.setNegativeButton(R.string.alert_cancel,   
        			new DialogInterface.OnClickListener() {   
        		@Override
        		public void onClick(DialogInterface dialog, int which) {   

        		}   
        	})   
        	.create();   
        	break; 
        }   
        return dialog;   
	 } 
}
