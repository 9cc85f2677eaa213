/*
 * Shows wallpaper thumbnails four to a page and lets the user move between pages by swiping, by
 * picking a page, by switching source (latest, popular, random, a category, a search, favorites or
 * history), or by tapping a thumbnail to open it in PhotoActivity. The current source is the
 * DalvonixApp status: 1 latest, 2 search, 3 favorites, 4 history, 5 category. changeAppStatus sets
 * it, LoadPageCountTask counts the pages, and onChangeBegin fills the current page and schedules
 * its neighbours. LoadImageListThread and LoadImageThread fetch server lists and thumbnails on
 * app.tpe and post back through handler and imageHandler, so views change only on the UI thread.
 * The two grids, view1 and view2, take turns, so a flip can animate the old page out while the new
 * one fills, and currPage decides which results are still wanted.
 */
package com.dalvonix.sportshzwallpapers;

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
import com.dalvonix.sportshzwallpapers.adapter.MyAdapter;
import com.dalvonix.sportshzwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.sportshzwallpapers.data.DalvonixCategory;
import com.dalvonix.sportshzwallpapers.data.DalvonixOperateLog;
import com.dalvonix.sportshzwallpapers.data.DalvonixProp;
import com.dalvonix.sportshzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.sportshzwallpapers.data.DataCenter;
import com.dalvonix.sportshzwallpapers.util.AWLog;
import com.dalvonix.sportshzwallpapers.util.DalvonixTools;
import com.dalvonix.sportshzwallpapers.util.HttpUtils;
import com.dalvonix.sportshzwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click, gesture and AdWhirl listener, and onCreate wires the views to this
 * instance.
 */
public class WallpapersBoxActivity extends Activity implements AdWhirlLayout.AdWhirlInterface,View.OnClickListener,GestureDetector.OnGestureListener{
	/**
	 * Options menu item ids, which onOptionsItemSelected tells apart by value alone.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST+1;
	private static final int MENU_PREFERENCES = Menu.FIRST+3;
	private static final int MENU_UPLOAD=Menu.FIRST+4;
	private static final int MENU_SHARE=Menu.FIRST+5;
	/**
	 * Ids passed to showDialog. onCreateDialog builds each dialog the first time its id is shown,
	 * and the activity reuses it after that, so the dialog_* fields stay null until then.
	 */
	private static final int ALERT_LOAD_DATA=1;
	private static final int NO_DATA=2;
	private static final int FLINISH_APP=3;
	private static final int NO_SEARCH_DATA = 4;
	private static final int NO_FAVORITE_DATA = 5;
	private static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Broadcast action that InitAppTask sends when it offers a recommended app.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.sportshzwallpapers.alert";
	/**
	 * Suffixes passed to app.setUrlType to choose the sort order of a server list.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	private Context context;
	private ViewFlipper viewFlipper;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;
	private ExpandableListView catelist;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public ProgressDialog dialog_load_data;
	private MyAdapter myAdapter;
	/**
	 * One progress bar per grid slot (index 0..3), shared by view1 and view2.
	 */
	private ArrayList<ProgressBar> processs;
	public GestureDetector mGestureDetector;
	public RelativeLayout view1,view2;
	private ProgressBar loading,press_load_category;
	private TextView btn_latest,btn_popular,btn_random,btn_page;
	private ImageView btn_toggle_search;
	/**
	 * Labels for the page picker, one per page, rebuilt by LoadPageCountTask whenever pageCount is
	 * positive.
	 */
	private String [] pagenum;
	private RelativeLayout view_search;
	private LinearLayout view_menus;
	private Animation right_in,left_out,in_left,out_right;
	public EditText searchtext;
	/**
	 * Direction of the last flip. It is true after moving forward, which makes willLoadMore fetch
	 * the next page sooner than the previous one.
	 */
	private boolean isNext;

	/**
	 * The 1-based page on screen. Workers compare their own page against it to drop stale work.
	 */
	private int currPage;
	/**
	 * Number of pages in the current source, or 0 when it has none.
	 */
	private int pageCount;
	/**
	 * Holds the four slot ImageViews of each grid under the keys "view1" and "view2", in the same
	 * slot order as processs.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	private DalvonixApp app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		AWLog.i("onCreate...");
		context=this;
		app = (DalvonixApp) getApplication();
        
        // On small screens the title bar and status bar are dropped. requestWindowFeature only
        // works before setContentView, so this step must come first.
        if(DalvonixApp.DH <= 480){
            //全屏显示
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);   //设置无标题
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
            WindowManager.LayoutParams.FLAG_FULLSCREEN);   //设置全屏
    	}
        
        setContentView(R.layout.wallpaperbox);
		// The order matters: initView finds the controls and initMainView builds view1, view2 and
		// imageViewMap, and the first load in changeAppStatus reads all of them.
		initView();
		initAdView();
        initAnimation();
        initMainView();
		
		// Starts in status 1, which checks the network and begins the first page load.
		changeAppStatus(1);
	}
	
	/**
	 * Stores the new status and then starts the load for it. An empty search is turned away
	 * before the status is stored, so it leaves the status as it was.
	 */
	private void changeAppStatus(int status){

		if(status==2 && searchtext.getText().length()==0){
			DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
			return;
		}
		
		// The status is stored before the switch, so the switch and every worker read the new
		// source through app.getStatus().
		if(app.getStatus()!=status){
			app.setStatus(status);
		}
		
		switch (app.getStatus()) {
		
		case 1: // latest
			// Latest goes back to the default URL. startJob then counts the pages and starts the
			// timers and InitAppTask.
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
			
		case 2: // search
			if(searchtext.getText().length()==0){
				DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
			}else{
				app.setSearch_key(searchtext.getText().toString());
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// no button id matches, so all three buttons are unselected
				buttonCheck(3);
				currPage = 1;
				// Recounts pages for the new source. The grid refills from onProgressUpdate once
				// the count is known.
				new LoadPageCountTask().execute(0);
			}
			break;
		case 3: // favorites
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4: // history
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		// Category keeps whatever URL and sort type the caller set and only recounts the pages.
		case 5: // category
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Highlights the source button whose view id is given and shows the other two as unselected.
	 * Any other id leaves all three unselected.
	 */
	void buttonCheck(int id){

			switch (id) {
			case R.id.btn_latest:
				
				btn_latest.setBackgroundResource(R.drawable.button_left_radius_select);
				btn_latest.setTextColor(getResources().getColor(android.R.color.white));
				
				btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
				btn_popular.setTextColor(getResources().getColor(android.R.color.black));

				btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);
				btn_random.setTextColor(getResources().getColor(android.R.color.black));
				
				break;
			case R.id.btn_popular:
				
				btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);
				btn_latest.setTextColor(getResources().getColor(android.R.color.black));
				
				btn_popular.setTextColor(getResources().getColor(android.R.color.white));
				btn_popular.setBackgroundResource(R.drawable.button_center_select);
				
				btn_random.setTextColor(getResources().getColor(android.R.color.black));
				btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);
				
				break;
			case R.id.btn_random:
				btn_latest.setTextColor(getResources().getColor(android.R.color.black));
				btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);
				
				btn_popular.setTextColor(getResources().getColor(android.R.color.black));
				btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
				
				btn_random.setTextColor(getResources().getColor(android.R.color.white));
				btn_random.setBackgroundResource(R.drawable.button_right_radius_select);
				break;
			default:
				btn_latest.setTextColor(getResources().getColor(android.R.color.black));
				btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);
				
				btn_popular.setTextColor(getResources().getColor(android.R.color.black));
				btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
				
				btn_random.setTextColor(getResources().getColor(android.R.color.black));
				btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);
				break;
			}
		}
	/**
	 * Shows the spinner for one slot and blanks that slot with the placeholder background while
	 * its thumbnail downloads.
	 */
	private void showImageProcess(int page,int position) {
		
		processs.get(position).setVisibility(ProgressBar.VISIBLE);
		onShowImage(page,position, true, null);
	}
	
	private void startJob() {
		
		
		ConnectivityManager connec = (ConnectivityManager)this.getSystemService(CONNECTIVITY_SERVICE);
		
		// With no active network the only way forward is to leave. The button sets isflinish, so
		// the overridden finish() closes at once instead of asking.
		if(connec.getActiveNetworkInfo()==null){
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					finish();
					
				}
			}).show();
		}else{
			// The cache cleaner runs on the Timer's own thread every 60000 ms, first after 60000
			// ms.
			final int default_clean_time = 1000*60;
			final int default_clean_delay_time = 1000*60;
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, default_clean_delay_time, default_clean_time);
			
			if(DalvonixApp.is_log){
				// The log sender runs first after 120000 ms, then every 300000 ms.
				final int default_send_time = 1000*60*5;
				final int default_send_delay_time = 1000*60*2;
				timer.schedule(new SendOperateLogTimer(), default_send_delay_time, default_send_time);
			}
			new LoadPageCountTask().execute(0);
			// On Honeycomb and later, execute() runs tasks one at a time, and InitAppTask can
			// sleep for seconds. Running it on the thread pool keeps it from holding up
			// LoadPageCountTask and LoadCategorysTask.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
		
	}
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		// Cancelling the timer stops both scheduled tasks.
		if(timer!=null){
			timer.cancel();
		}
	};
	
	/**
	 * Fills the grid for currPage from the cache that suits the source, sets the page label to
	 * "current/total" and schedules the neighbouring pages. Callers set currPage first, and for a
	 * flip they also set which grid is visible.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 1:
		case 5:
		case 2:
			readCacheForServer(currPage);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage);
			break;

		default:
			break;
		}
		
		btn_page.setText(currPage+"/"+pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Queues list loads for page+1 and page-1 through handler message 2, which drops pages outside
	 * 1..pageCount and pages already cached. After a forward flip, page+1 goes at 2000 ms and
	 * page-1 at 3000 ms; after a backward flip the two delays swap.
	 */
	private void willLoadMore(int page){
		int time1;
		int time2;
		if(isNext){
			time1 = 2*1000;
			time2 = 3*1000;
		}else{
			time1 = 3*1000;
			time2 = 2*1000;
		}
			Message msg1 = handler.obtainMessage();
			msg1.what = 2;
			msg1.arg1 = page+1;
			handler.sendMessageDelayed(msg1, time1);

			Message msg2 = handler.obtainMessage();
			msg2.what = 2;
			msg2.arg1 = page-1;
			handler.sendMessageDelayed(msg2, time2);
	}
	/**
	 * For favorites and history, each slot shows its cached "s240" thumbnail, and a missing one
	 * asks imageHandler (message 1) to download it after 500 ms. Slots beyond the page's URL count
	 * are cleared with no placeholder. The loading spinner is hidden because local data needs no
	 * list fetch.
	 */
	private void readCacheForLocal(int page)
	{
		List<String> data = app.createCurrPageData(page);

		String url;
		loading.setVisibility(ProgressBar.GONE);
		for (int i = 0; i < 4; i++) {
			Bitmap bitmap = null;
			if (i < data.size()) {
				url = data.get(i);
				bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
				onShowImage(page,i, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = page;
					msg.arg2 = i;
					imageHandler.sendMessageDelayed(msg, 500);
				}

			} else {
				onShowImage(page,i, false, null);
			}
		}
	}

	/**
	 * For server sources with no list cached for the page, all four slots are cleared and handler
	 * message 2 fetches the list after 500 ms, after which LoadImageListThread fills the slots
	 * itself. When a list is cached, each slot gets its disk thumbnail, or a placeholder plus a
	 * delayed download request.
	 */
	private void readCacheForServer(int page)
	{
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if (beans == null) {
			for(int i=0;i<4;i++){
				onShowImage(page,i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(ProgressBar.GONE);
			DalvonixWallpaper bean;
			Bitmap bitmap;
			for (int j = 0; j < 4; j++) {
				if (j < beans.size()) {
					bean = beans.get(j);
					bitmap = DalvonixTools.readImage(this, bean.thumbnail);
					// The placeholder background shows only while the thumbnail is still missing.
					onShowImage(page, j, bitmap == null, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = page;
						msg.arg2 = j;
						imageHandler.sendMessageDelayed(msg, 500);
					}

				} else {
					onShowImage(page, j, false, null);
				}
			}
		}
	}
	
	/**
	 * The only method that writes to the grid. A result for any page other than currPage is
	 * dropped and its bitmap recycled. This check runs on the UI thread, so it also catches pages
	 * the user left while a worker was busy. The visible grid gets the image, and discolor picks
	 * the placeholder background.
	 */
	private void onShowImage(int page,int position, boolean discolor,Bitmap bitmap) {
		if(page!=currPage){
			if(bitmap!=null) bitmap.recycle();
			return;
		}
		
		ArrayList<ImageView> imageViews;
		if(view1.getVisibility()==RelativeLayout.VISIBLE){
			imageViews= imageViewMap.get("view1");
		}else{
			imageViews = imageViewMap.get("view2");
		}
		// position must be 0..3, the size of each grid list.
		ImageView imageview =imageViews.get(position);
		if(bitmap!=null){
			// A loaded image also hides the slot's spinner. A null image leaves the spinner as it
			// is.
			processs.get(position).setVisibility(ProgressBar.GONE);
			
			imageview.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			imageview.setImageBitmap(bitmap);
		}else{
			imageview.setImageBitmap(null);
		}
		
		if(discolor){
			imageview.setBackgroundResource(R.drawable.imageback);
		}else{
			imageview.setBackgroundDrawable(null);
		}
		
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0,MENU_SHARE,0,getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0,MENU_PREFERENCES,0,getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case MENU_INFO:
            Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
            startActivity(i);
            return true;
        case MENU_APP:
        	// Opens a store search. On a device with nothing to handle the URI, the exception is
        	// logged and the item still counts as handled.
        	Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
        	Intent it = new Intent(Intent.ACTION_VIEW, uri);
        	try {
        		startActivity(it);
        	} catch (ActivityNotFoundException e) {
        		AWLog.i("no activity to open " + uri);
        	}
            return true;
        case MENU_PREFERENCES:
        	Intent it1 = new Intent(WallpapersBoxActivity.this,SettingActivity.class);
        	startActivity(it1);
        	return true;
        case MENU_UPLOAD:
                showDialog(UPLOAD_DIALOG);
                return super.onOptionsItemSelected(item);
        case MENU_SHARE:
        	// Sharing needs the properties that InitAppTask loads. Until they arrive, or while the
        	// title is empty, the item does nothing.
        	DalvonixProp prop = app.getProp();
        	if(prop != null && StringUtil.isNotNull(prop.getShare_app_title())){
	        	Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	        	shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        	shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, prop.getShare_app_title());
	        	shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, prop.getShare_app_description());
	        	shareIntent.setType("text/plain");
	        	startActivity(shareIntent);
        	}
        	return true;
        default:
            return super.onOptionsItemSelected(item);
		}

	}
	/**
	 * right_in and left_out are used for a forward move, in_left and out_right for a backward one.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}
	/**
	 * Swaps the source buttons for the search bar. Closing the search reloads the current category
	 * as status 5, while opening it only changes the bar. Either way the four slots are blanked
	 * with the placeholder.
	 */
	private void toggleSearchAndMenu(){
		if(view_search.getVisibility()==RelativeLayout.VISIBLE){
			view_search.startAnimation(left_out);
			view_menus.startAnimation(right_in);
			view_search.setVisibility(RelativeLayout.GONE);
			view_menus.setVisibility(LinearLayout.VISIBLE);
			btn_toggle_search.setImageResource(android.R.drawable.ic_menu_search);
			changeAppStatus(5);

		}else{
			view_menus.startAnimation(left_out);
			view_search.startAnimation(right_in);
			view_search.setVisibility(RelativeLayout.VISIBLE);
			view_menus.setVisibility(RelativeLayout.INVISIBLE);
			btn_toggle_search.setImageResource(R.drawable.large_tiles_48);
		}
		
		for (int j = 0; j < 4; j++) {
			onShowImage(currPage,j, true, null);
		}
		
	}

	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		case R.id.info:
            Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
            startActivity(i);
			break;
		// Starts loading categories and flips the ViewFlipper at once. The list fills in as the
		// task reports progress.
		case R.id.btn_tags:
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.btn_latest:
			// Each sort button highlights itself, sets the sort suffix and reloads the current URL
			// as a category (status 5).
			buttonCheck(R.id.btn_latest);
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
			
			// Picker rows count from 0 and pages from 1, so row 2 opens page 3.
			new AlertDialog.Builder(this)
			.setTitle(R.string.page_num)
			.setIcon(R.drawable.book)
			.setItems(pagenum, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					currPage = which+1;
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
				// Flips the ViewFlipper to its other child, the same way the tags button does.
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

	/**
	 * Maps a tap to a grid slot and opens PhotoActivity only if that slot holds a wallpaper. For
	 * server sources taps are ignored until the page list is in DalvonixApp.cache. Statuses outside
	 * 1..5 leave position at -1, so nothing opens.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		switch (app.getStatus()) {
		case 4:
		case 3:
			List<String> data = app.createCurrPageData(currPage);
			// get4Position maps the touch point to a slot index. A slot beyond the page's entries
			// opens nothing.
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position>=data.size()) return false;
			break;

		case 1:
		case 5:
		case 2:
			if(DalvonixApp.cache.containsKey(app.currURL(currPage))){
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(currPage));
				if(beans!=null && beans.size()>0){
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if(position>=beans.size()) return false;
				}else{
					return false;
				}
			}else{
				return false;
			}
			break;
		}
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			// PhotoActivity receives the slot, the current page and the page count as extras.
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
		// Worked example: with e1.x=400, e2.x=250 and velocityX=-600, the swipe covers 150 > 100
		// and its speed is 600 > 200, so the next page opens unless currPage already equals
		// pageCount. A mirrored right swipe moves back.
		if (Math.abs(e1.getY() - e2.getY()) > 250)// 滑动的时候，如果y轴上的坐标移动距离大于250个像素，就判定为无效滑动
		{

		} else if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if(currPage>=pageCount)
			{
				DalvonixTools.tolMessage(context, getString(R.string.lastpage));
				return false;
			} 
			currPage++;
			// The hidden grid becomes visible before onChangeBegin, so onShowImage fills the page
			// that slides in. The animations then move the old grid out.
			if (view1.getVisibility() == RelativeLayout.VISIBLE) {
				view1.setVisibility(RelativeLayout.INVISIBLE);
				view2.setVisibility(RelativeLayout.VISIBLE);
				
				isNext = true;
				onChangeBegin();
				view1.startAnimation(left_out);
				view2.startAnimation(right_in);
			} else {
				view1.setVisibility(RelativeLayout.VISIBLE);
				view2.setVisibility(RelativeLayout.INVISIBLE);

				isNext = true;
				onChangeBegin();
				view2.startAnimation(left_out);
				view1.startAnimation(right_in);
			}
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			if(currPage<=1) 
			{
				DalvonixTools.tolMessage(context, getString(R.string.firstpage));
				return false;
			}else{
				currPage--;
			}
			if (view1.getVisibility() == RelativeLayout.VISIBLE) {
				view1.setVisibility(RelativeLayout.INVISIBLE);
				view2.setVisibility(RelativeLayout.VISIBLE);
				
				isNext = false;
				onChangeBegin();
				view2.startAnimation(in_left);
				view1.startAnimation(out_right);
			} else {
				view1.setVisibility(RelativeLayout.VISIBLE);
				view2.setVisibility(RelativeLayout.INVISIBLE);

				isNext = false;
				onChangeBegin();
				view1.startAnimation(in_left);
				view2.startAnimation(out_right);
			}
		}

		return false;
	}
	
	/**
	 * Collects the four ImageViews of each grid into imageViewMap. All touches on either grid go
	 * to one GestureDetector whose listener is this activity.
	 */
	private void initMainView() {
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3, };

		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();

		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) this.findViewById(imgs1[i]));
		}

		int img1[] = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < img1.length; i++) {
			imageViews2.add((ImageView) this.findViewById(img1[i]));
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
	 * Finds the controls, routes their clicks to onClick, and sets up the category list and its
	 * section gallery.
	 */
	private void initView() {
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		findViewById(R.id.btn_tags).setOnClickListener(this);
		findViewById(R.id.btn_home).setOnClickListener(this);
		
		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		
		btn_popular = (TextView) findViewById(R.id.btn_popular);
		btn_popular.setOnClickListener(this);
		
		btn_latest = (TextView) findViewById(R.id.btn_latest);
		btn_latest.setOnClickListener(this);
		
		btn_random = (TextView) findViewById(R.id.btn_random);
		btn_random.setOnClickListener(this);
		
		findViewById(R.id.btn_search).setOnClickListener(this);
		findViewById(R.id.btn_upload).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);
		btn_toggle_search = (ImageView) findViewById(R.id.btn_toggle_search);
		btn_toggle_search.setOnClickListener(this);
		loading = (ProgressBar) this.findViewById(R.id.loading);
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		int[] processid = new int[] { R.id.process0, R.id.process1,
				R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}
		
		btn_page = (TextView) findViewById(R.id.btn_page);
		btn_page.setOnClickListener(this);
		view_search = (RelativeLayout) findViewById(R.id.view_search);
		searchtext = (EditText) this.findViewById(R.id.searchtext);
		
		catelist = (ExpandableListView) this.findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Flips back to the grid first, so the new source loads in view.
				viewFlipper.showNext();
				// groupPosition indexes categoryTag and categoryChild together, and
				// LoadCategorysTask keeps the two lists aligned.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				// The two built-in entries open local lists. Any other entry becomes the current
				// URL, sorted as latest, is logged as ViewCategory and loads as status 5.
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(3);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(4);
				}else{
				app.setCurrUrl(ac.getSourceurl());
				app.setUrlType(LATEST);
				buttonCheck(R.id.btn_latest);
				app.getDb().saveOperationLog("ViewCategory",app.getCurrUrl());
				changeAppStatus(5);
				
				}
				return false;
			}
		});	
		categallery = (Gallery) this.findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				// Picking a section in the gallery selects the matching group in the list, since
				// both adapters are built from categoryTag.
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
	}
	
	public void onPause() {
		super.onPause();
		AWLog.i("onPause...");
	};
	
	
	/**
	 * Only the two exit confirmations set this. While it is false, finish() asks the user instead
	 * of closing.
	 */
	private boolean isflinish =false;
	@Override
	public void finish() {
		AWLog.i("finish...");
    		// Every finish call, including the one the back key makes, first becomes the
    		// FLINISH_APP dialog. Its OK sets isflinish and calls back here, which closes the
    		// database helper and really finishes.
    		if(isflinish){
    			app.getDb().dbHelper.close();
    			super.finish();
    		}else{
    			showDialog(FLINISH_APP);
    		}
	}
	
	/**
	 * Builds the static DalvonixApp.categoryTag (section names) and categoryChild (entries per
	 * section, at the same index), then loads cover images one at a time. A later run with more
	 * than one section only shows what is already there. A run after a failed fetch keeps the "My"
	 * group and fetches again.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean ,Integer, Boolean>{
		/**
		 * Progress codes: SHOW_CATEGORY builds the adapters, and SHOW_CATEGORY_IMAGE refreshes the
		 * list after a cover arrives.
		 */
		public final int SHOW_CATEGORY = 0x01;
		public final int SHOW_CATEGORY_IMAGE = 0x02;
		@Override
		protected void onPreExecute() {
			press_load_category.setVisibility(ProgressBar.VISIBLE);
			// doInBackground fills categoryTag and categoryChild in place, so the list shown
			// from an earlier try lets them go until SHOW_CATEGORY gives it a new adapter.
			catelist.setAdapter((MyAdapter) null);
		}
		
		@Override
		protected Boolean doInBackground(Boolean... arg0) {
			
			if(DalvonixApp.categoryTag.size()>1){
				publishProgress(SHOW_CATEGORY);
				return true;
			}
			
			// The "My" group holding Favorites and History is added only to an empty list, so it
			// always sits at index 0.
			if(DalvonixApp.categoryTag.size()==0){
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
			if(datas!=null && datas.size()>0){
				for(DalvonixCategory dalvonixCategory :datas){
					String section = dalvonixCategory.getSection();
					if(!DalvonixApp.categoryTag.contains(section)) {
					DalvonixApp.categoryTag.add(section);
					}
					// A new section is appended to both lists, so the indexes match, and an
					// existing section gets the entry added to its list. For example, sections A,
					// B, A give the tags My, A, B, with A holding two entries.
					int posi = DalvonixApp.categoryTag.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if(posi<DalvonixApp.categoryChild.size()){
						cates = DalvonixApp.categoryChild.get(posi);
					}else{
						cates = new ArrayList<DalvonixCategory>();
						DalvonixApp.categoryChild.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				// The list shows before the covers load, and each cover that arrives triggers a
				// refresh.
				publishProgress(SHOW_CATEGORY);
				
				for(int i=0;i<DalvonixApp.categoryChild.size();i++){
					ArrayList<DalvonixCategory> acs = DalvonixApp.categoryChild.get(i);
					for(int j=0;j<acs.size();j++){
						DalvonixCategory ac = acs.get(j);
						// The built-in entries have no cover to load.
						if("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle()))
							continue;
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
						if(bitmap!=null){
							ac.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
				
			}else{
				// If the fetch failed or returned nothing, only the My group is shown.
				publishProgress(SHOW_CATEGORY);
			}
			
			return true;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				press_load_category.setVisibility(ProgressBar.GONE);
				myAdapter = new MyAdapter(context,DalvonixApp.categoryTag,DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter(context,DalvonixApp.categoryTag );
				// The gallery appears only with more than two groups, that is My plus at least two
				// sections.
				if(DalvonixApp.categoryTag.size()>2){
					categallery.setAdapter(galleryAdapter);
				}else{
					categallery.setVisibility(RelativeLayout.GONE);
				}
				// Every group starts out expanded.
				for(int i=0;i<DalvonixApp.categoryTag.size();i++){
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
	 * Created on the UI thread, so messages that workers and AsyncTasks post here run on it.
	 * Codes: 2 fetches a page list, 4 and 5 show and hide the loading spinner, 6 reports no data,
	 * 7 closes the no-data dialog, and 8 shows a slot's spinner.
	 */
	Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				loading.setVisibility(ProgressBar.VISIBLE);
				break;
			case 5:
				loading.setVisibility(ProgressBar.GONE);
				break;
			case 6:

				for (int j = 0; j < 4; j++) {
					// The assignment sets both currPage and pageCount to 1 and clears all four
					// slots.
					onShowImage(currPage = pageCount = 1, j, false, null);
				}
				switch (app.getStatus()) {
				case 1:
				case 5:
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

				default:
					break;
				}

				// The no-data dialog stays up for two seconds, then message 7 closes it.
				Message msg2 = handler.obtainMessage();
				msg2.what = 7;
				handler.sendMessageDelayed(msg2, 2000);
				break;
			case 7:
				
				switch (app.getStatus()) {
				case 1:
				case 5:
					// Null means this dialog was never shown, so there is nothing to close or
					// flip.
					if(dialog_no_data!=null){
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 3:
					if(dialog_no_favorite_data!=null){
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if(dialog_no_history_data!=null){
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if(dialog_no_search_data!=null){
						dialog_no_search_data.dismiss();
					searchtext.requestFocus();
					}
					break;
				default:
					break;
				}
				break;
			case 2:{
				int page = msg.arg1;
				// Only pages in 1..pageCount that are at most one away from currPage get fetched,
				// and a cached list is not fetched again.
				if (page > 0 && page <= pageCount && Math.abs(page-currPage)<=1) {
					if (app.getCacheData(page) == null) {
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
				break;
			}
			case 8:
				int page = msg.arg1;
				int posi = msg.arg2;
				showImageProcess(page,posi);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Fetches the wallpaper list of one page on app.tpe and caches it by URL. DalvonixApp.runUrls
	 * keeps a URL from being fetched twice at once. A null or empty result is not cached, so a
	 * later request tries again. Thumbnails already on disk go straight to imageHandler; the rest
	 * are queued as LoadImageThread.
	 */
	class LoadImageListThread implements Runnable {

		private int page;

		public LoadImageListThread(int page)
		{
			this.page = page;
		}

		public void run() {
			// Drops the job if the user has since moved more than one page away.
			if(Math.abs(page-currPage)>1) return;
			// Only the page on screen shows the loading spinner.
			if(page==currPage){
				handler.sendEmptyMessage(4);
			}
			
			String url = app.currURL(page);
			// Another worker is already fetching this URL and will fill the cache.
			if(DalvonixApp.runUrls.contains(url)) return;
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			
			if(result!=null && result.size()>0){
				DalvonixApp.cache.put(url, result);
				
				// Checked again because the fetch may have taken long enough for currPage to move.
				if(Math.abs(page-currPage)<=1 ){
					handler.sendEmptyMessage(5);
					DalvonixWallpaper bean;
					Bitmap bitmap;

					for (int position = 0; position < result.size(); position++) {
						bean = result.get(position);
						bitmap = DalvonixTools.readImage(context, bean.thumbnail);
						// A thumbnail that is not on disk gets its own download job. One already
						// on disk goes straight to the grid through imageHandler message 3.
						if (bitmap == null) {
							app.tpe.execute(new LoadImageThread(page,position));
						} else {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = position;
							msg.obj = bitmap;
							msg.what = 3;
							msg.sendToTarget();
						}
					}
				}
			}else if(page==currPage){
				// Nothing came back for the page on screen, so the spinner is simply hidden.
				handler.sendEmptyMessage(5);
			}
			
			
			
		}
	}

	/**
	 * Downloads one slot's thumbnail on app.tpe. It hands the bitmap to imageHandler if its page
	 * is still on screen, and recycles it otherwise.
	 */
	private class LoadImageThread implements Runnable {

		private int position;
		private int page;
		public LoadImageThread(int page,int position)
		{
			this.page = page;
			this.position = position;
		}
		
		public void run() {

			if(Math.abs(page-currPage)>1) return;
			
			// Shows the slot's spinner through handler message 8 before the download starts.
			if(page==currPage ){
				Message msg = handler.obtainMessage();
				msg.what = 8;
				msg.arg1 = page;
				msg.arg2 = position;
				msg.sendToTarget();
			}
			
			
			// url stays empty when the page list or the slot does not exist.
			String url = "";
			
			switch (app.getStatus()) {
			case 1:
			case 5:
			case 2:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if(bean!=null && position<bean.size()) url = bean.get(position).thumbnail;
				break;
			case 3:
			case 4:
				List<String> urls = app.createCurrPageData(page);
				// Local entries are turned into the "s240" thumbnail form, the same as in
				// readCacheForLocal.
				if(position<urls.size()) url = StringUtil.reDoUrl(urls.get(position), "s240");
				break;

			default:
				break;
			}
			
			// Shares runUrls with LoadImageListThread, so one URL is never downloaded twice at the
			// same time.
			if(DalvonixApp.runUrls.contains(url)) return;
			
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				if(page==currPage){
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.obj = bitmap;
					msg.what = 3;
					msg.sendToTarget();
				}else{
					bitmap.recycle();
				}
			}
		}
	}
	
	/**
	 * Handler on the UI thread for thumbnails. Message 1 queues a download for a slot, with the
	 * same page limits as handler message 2. Message 3 shows a delivered bitmap.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int page = msg.arg1;
				if (page > 0 && page <= pageCount && Math.abs(page-currPage)<=1) {
					app.tpe.execute(new LoadImageThread(page,msg.arg2));
				}
				break;
			case 3:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1,msg.arg2, bitmap != null ? false : true, bitmap);
				break;
			}
		}
	};
	/**
	 * Counts the pages of the current source and shows the loading dialog while it runs. It then
	 * fills the grid through onChangeBegin, or reports no data through handler message 6.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean>{
		@Override
		protected void onPreExecute() {
			showDialog(ALERT_LOAD_DATA);
		}
		
		@Override
		protected Boolean doInBackground(Integer... arg0) {
			switch (app.getStatus()) {
			case 1:
			case 5:
			case 2:
				
				// Server page counts are cached in DalvonixApp.pageCache under the page-0 URL.
				// Only positive counts are stored, so a failed count is tried again next time.
				String url = app.currURL(0);
				if(DalvonixApp.pageCache.containsKey(url)){
					pageCount = DalvonixApp.pageCache.get(url);
				}else{
					pageCount = DataCenter.LoadPageCount(url);
					if(pageCount>0){
					DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case 3:
			case 4:
					ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(),null);
					if(localTemp!=null && localTemp.size()>0){
						app.setLocalPhotos(localTemp);
						// Four photos fit on a page, so the page count rounds up. For example, 9
						// photos give (8/4)+1 = 3 pages and 4 photos give 1.
						pageCount = (((localTemp.size()-1)/4)+1);
					}else{
						app.setLocalPhotos(new ArrayList<String>());
						pageCount = 0;
					}
				break;

			default:
				break;
			}
			
			// pagenum is built before publishProgress, so the page picker matches the new count.
			if(pageCount>0){
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for(int i=0;i<pageCount;i++){
					pagenum[i] = page + " " + (i+1);
				}
				
				publishProgress(0);
			}else{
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
			// The dialog may already be gone if the user cancelled it.
			if(dialog_load_data!=null && dialog_load_data.isShowing())
			dialog_load_data.dismiss();
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		// The activity calls this once per id and then reuses the dialog. The no-data dialogs are
		// kept in fields so that handler message 7 can dismiss them.
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(WallpapersBoxActivity.this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog_no_data = new AlertDialog.Builder(this)
		    .setMessage(R.string.no_data)
		    .create();
			dialog = dialog_no_data;
			break;
		case FLINISH_APP:
			dialog =  new AlertDialog.Builder(this)
			.setMessage(R.string.flinishapp)
			.setPositiveButton(R.string.alert_ok, 
					new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {

					// Marks the exit as confirmed before calling finish() again.
					isflinish = true;
					finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			}) 
			.create();
			
			break;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this)
			.setMessage(R.string.no_search_data)
			.create();
			dialog = dialog_no_search_data;
			break;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this)
			.setMessage(R.string.no_favorite_data)
			.create();
			dialog = dialog_no_favorite_data;
			break;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this)
			.setMessage(R.string.no_histroy_data)
			.create();
			dialog = dialog_no_history_data;
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
			.setPositiveButton(R.string.alert_ok, 
					new DialogInterface.OnClickListener() { 
				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent(context,UploadActivity.class);
					startActivity(it);
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					/* User clicked Cancel */
				}
			})
			.create();
			break;
		default:
			dialog = null;
			break;
		}
		
		
		return dialog;
	}
	
	/**
	 * Loads the app properties and may offer a recommended app. It returns NET_ERROR when the
	 * properties or the icon cannot be loaded, NO_ALERT when the alert time is 0 or less, and
	 * NEED_INSTALL when the named package is not installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer>{

		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;
		
		protected Integer doInBackground(Integer... params) {
			int resultCode;
			String url = "http://api.wallpapers.example/status.php";
			HttpUtils.requestXML(url);
			DalvonixProp result = DataCenter.loadAppProp();
			if (result == null) {
				resultCode = NET_ERROR;
			} else {
				// The properties are stored before any further check, so the share menu works even
				// when no alert follows.
				app.setProp(result);
				if(result.getRecoment_alert_time()<=0)
				{
					resultCode = NO_ALERT;
				}else{
					Bitmap icon = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
					if(icon==null){
						resultCode = NET_ERROR;
					}else{
					try {
						// Waits the configured number of seconds on the worker thread first; for
						// example, 5 becomes 5000 ms.
						Thread.sleep(result.getRecoment_alert_time()*1000l);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					PackageManager pm = getPackageManager();
					try {
						// getPackageInfo throws NameNotFoundException when the package is absent,
						// and that is how a missing app is detected.
						pm.getPackageInfo(result.getRecommend_app(), 0);
						// already installed: no code matches, nothing is reported
						resultCode = 6;
					} catch (PackageManager.NameNotFoundException e) {
						AWLog.e("has not this app");
						resultCode = NEED_INSTALL;
					}
					}
				}
			}

			return resultCode;
		}

		protected void onPostExecute(Integer result) {
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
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
			// Hands the recommendation to any receiver of ALERT_MESSAGE_ACTION, along with the
			// app, version, icon, title and description from the stored properties.
			case NEED_INSTALL:
				prop = app.getProp();
				it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", prop.getRecommend_app());
				it.putExtra("app_version", prop.getRecommend_app_version());
				it.putExtra("app_icon", prop.getRecommend_app_icon());
				it.putExtra("title", prop.getRecommend_app_title());
				it.putExtra("description", prop.getRecommend_app_description());
				context.sendBroadcast(it);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				
				break;

			default:
				break;
			}
		}
	}
	/**
	 * Runs CacheFileMonitorTimer and SendOperateLogTimer on its own thread and is cancelled in
	 * onDestroy.
	 */
	Timer timer = new Timer();

	/**
	 * Trims the app's private files. Once more than 10 files lack the "cate_" prefix, it deletes
	 * every one of them while the status is 1 to 5 and keeps the "cate_" files. For example, 12
	 * unprefixed files and 3 "cate_" files leave only the 3.
	 */
	class CacheFileMonitorTimer extends TimerTask{
		
		@Override
		public void run() {
			final int default_file_max_size = 10;
			String[] files = fileList();
			
			if(files==null || files.length<=0) return;
			
			AWLog.i("curr cache file count :" + files.length);
			
			int count  = 0;
			for(String s : files){
				if(!s.startsWith("cate_")){
					count++;
				}
			}
			
			if(count>default_file_max_size){
				for(String file:files){
					if(file.startsWith("cate_")){
						continue;
					}
					switch (app.getStatus()) {
					case 1:
					case 5:
					case 2:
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
	
	@Override
	public void adWhirlGeneric() {
	}
	
	/**
	 * Sends stored operation logs in one batch once there are at least 30. It deletes them from
	 * the database only when the server answers "1", so a failed post keeps them for the next run.
	 */
	class SendOperateLogTimer extends TimerTask{
		@Override
		public void run() {
			ArrayList<DalvonixOperateLog> logs = app.getDb().showOperateLog();
			
			
			
			if(logs==null||logs.size()<30){
				return;
			}
			
			StringBuffer sb = new StringBuffer();
			// Each log's toString is appended with no separator.
			for(DalvonixOperateLog log :logs){
				sb.append(log.toString());
			}
			
			AWLog.i("log:"+sb.toString());
			
			String url = "http://api.wallpapers.example/operation.php";
			
			String result = HttpUtils.postOperateLog(url, sb.toString());
			
			AWLog.i("operate log result :"+result);
			
			if("1".equals(result)){
				for(DalvonixOperateLog log :logs){
					app.getDb().deleteOperateLog(log.getId());
				}
			}
			
			
		}
	}
	
	/**
	 * Adds an AdWhirl banner of 320 by 52 dp at the bottom centre of the root layout, and sets its
	 * configuration to expire after five minutes.
	 */
	private void initAdView(){
		AdWhirlManager.setConfigExpireTimeout(1000*60*5);
		// Disable test mode
		AdWhirlTargeting.setTestMode(false);

		// Add the adwhirl layout to our display
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		
		final float scale = getResources().getDisplayMetrics().density;

		// Converts dp to px with rounding: at density 1.5, 320 dp becomes 480 px and 52 dp becomes
		// (int)(78 + 0.5) = 78 px.
		final int widthpx = (int) (320 * scale + 0.5f);
		final int heightpx = (int) (52 * scale + 0.5f);
		
		
		RelativeLayout.LayoutParams adWhirlLayoutParams =
			new RelativeLayout.LayoutParams(widthpx, heightpx);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// Add the ad to the layout
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox); //the id in your xml file
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	
}
