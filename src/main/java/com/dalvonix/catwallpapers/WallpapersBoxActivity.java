/*
 * Shows a paged grid of four wallpaper thumbnails per page, plus a category list inside a
 * ViewFlipper. The app status (1 default list, 2 search, 3 favorites, 4 history, 5 category or
 * sort order) is set through changeAppStatus and decides where a page's items come from: server
 * lists cached in DalvonixApp.cache, or local photo lists. LoadPageCountTask computes pageCount
 * and then calls onChangeBegin, which draws currPage and schedules preloads of its neighbours.
 * Runnables on app.tpe fetch lists and thumbnails and report back through handler and
 * imageHandler, dropping results for pages more than one away from currPage. runThreads records
 * URLs in flight so the same list or thumbnail is not fetched twice at once.
 */
package com.dalvonix.catwallpapers;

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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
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
import com.dalvonix.catwallpapers.data.DalvonixCategory;
import com.dalvonix.catwallpapers.data.WallpaperBean;
import com.dalvonix.catwallpapers.util.AWLog;
import com.dalvonix.catwallpapers.util.DalvonixTools;
import com.dalvonix.catwallpapers.util.HttpUtils;
import com.dalvonix.catwallpapers.util.StringUtil;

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
 * Acts as its own gesture listener: the GestureDetector built in initMainView receives touches
 * from both page views and calls back into onFling and onSingleTapUp here.
 */
public class WallpapersBoxActivity extends Activity implements OnClickListener,OnGestureListener {
    private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Sort suffixes stored with app.setUrlType. LATEST is also forced on status 1 and whenever a
	 * category is picked.
	 */
	private static final String RANDOM = "_RANDOM";
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.catwallpapers.alert";
	private static final int MENU_UPLOAD = Menu.FIRST+4;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_INFO = Menu.FIRST;
	/**
	 * Each of these ids goes to showDialog and is built in onCreateDialog; the seven values from 1
	 * to 7 must stay distinct or one dialog would be returned for another.
	 */
	private static final int UPLOAD_DIALOG = 7;
	public static final int NO_DATA = 2;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	public static final int ALERT_LOAD_DATA = 1;
	public static final int FLINISH_APP = 3;
	/**
	 * currPage is 1-based. The worker Runnables read it to decide whether their result is still
	 * wanted.
	 */
	public int currPage;
	public int pageCount;
	private DalvonixApp app;
	/**
	 * These are assigned only in onCreateDialog, so each stays null until its dialog has been
	 * shown once; handler case 12 checks for null before dismissing.
	 */
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	
	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	public static EditText searchtext;
	private RelativeLayout searchview;
	
	private TextView popularbutton;
	private TextView latestbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private ProgressBar loading;
	/**
	 * One spinner per grid slot 0 to 3. showImageProcess shows it and onShowImage hides it when a
	 * bitmap arrives.
	 */
	private ArrayList<ProgressBar> processs;
	
	private LinearLayout menus;
	private TextView pageText;
	private ImageView showmenu;
	
	/**
	 * URLs of list and thumbnail downloads now running. Vector makes each add, contains and remove
	 * call synchronized on its own, across pool threads.
	 */
	private Vector<String> runThreads = new Vector<String>();
	
	/**
	 * Main-thread message codes: 15 preloads a neighbour list if it is uncached, 16 loads a list
	 * without checking the cache, 11 reports no data, 12 closes that notice, 6 and 7 show and hide
	 * the page spinner, and 13 shows a slot spinner.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 15:
				// preload a neighbouring page's list if it is not cached yet
				int page = msg.arg1;
				// Drops page 0 and pages past pageCount, which willLoadMore produces at the ends.
				// It also drops pages no longer next to currPage because the user moved on during
				// the delay. For example, at currPage 1 the request for page 0 fails page>0.
				if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=1){
					if(app.getCacheData(page)==null){
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
				break;
			case 11:
				// no data: clear the images and show the matching notice
				for(int i=0;i<4;i++){
					currPage=pageCount=1;
					onShowImage(1,i,false,null);
				}
				// Statuses 1 and 5 share the generic no-data notice; search, favorites and history
				// each have their own.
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
				// Code 12 closes the notice again after 2000 ms.
				Message msg_ = handler.obtainMessage();
				msg_.what=12;
				handler.sendMessageDelayed(msg_, 2000);
				break;
			case 12:
				// Apart from search, which returns focus to the search box, each status also moves
				// the ViewFlipper to its next child once the notice is closed.
				switch(app.getStatus()){
				case 1:
					if(nodataDialog!=null){
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if(noSearchDataDialog!=null){
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3:
					if(noFavoriteDialog!=null){
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if(noHistoryDialog!=null){
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 5:
					if(nodataDialog!=null){
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				
				break;
			
			// Unlike code 15, this does not check the cache, because readCacheForServer sends it
			// only after finding no cached list for the page.
			case 16:
				int page_=msg.arg1;
				if(page_>0&&page_<=pageCount&&Math.abs(page_-currPage)<=1){
					AWLog.i("Load list:"+page_);
					app.tpe.execute(new LoadImageListThread(page_));
				}
				
				break;
			// Codes 6 and 7 come from LoadImageListThread, which runs on a pool thread and cannot
			// touch views directly.
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			// Sent by LoadImageThread when it starts downloading a slot of the current page.
			case 13:
				showImageProcess(msg.arg1);
				break;
			}
		}
	};
	
	
	
	/**
	 * Runs CacheFileMonitorTimer every minute once startJob schedules it; onDestroy cancels it.
	 */
	Timer timer = new Timer();
	/**
	 * Code 2 queues a thumbnail download for page arg1, slot arg2, using the same adjacency check
	 * as handler. Code 5 delivers a decoded bitmap for that page and slot.
	 */
	Handler imageHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 2:
				int page = msg.arg1;
				if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=1){
					app.tpe.execute(new LoadImageThread(page,msg.arg2));
				}
				break;
			case 5:
				Bitmap b = (Bitmap) msg.obj;
				int curr =msg.arg1;                   
				int position = msg.arg2;
				// With a bitmap the slot background is cleared; with null the placeholder
				// background is shown.
				onShowImage(curr,position,b!=null?false:true,b);
				break;
			}
			super.handleMessage(msg);
		}
	};
	private MyAdapter myAdapter;
	
	
	private Gallery categallery;
	
	private MyGalleryAdapter galleryAdapter;
	
	/**
	 * Set true only by the confirm buttons in startJob and the FLINISH_APP dialog, so finish()
	 * closes for real instead of asking again.
	 */
	private boolean isflinish;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		
		// requestWindowFeature must come before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		// The init calls need the views inflated by setContentView. changeAppStatus(1) goes last
		// because it starts loading that draws into the views and image lists set up above.
		initView();
		 
		 
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);
		
	}
	
	// status: 1 default list, 2 search, 3 favorites, 4 history, 5 category or sort order
	private void changeAppStatus(int status){
		// A search with an empty box is rejected before the status is stored, so the previous mode
		// stays active.
		if(status==2&&searchtext.getText().length()==0){
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		// The status lives on the shared app object, so the worker Runnables and the cache timer
		// see the new mode.
		if(app.getStatus()!=status)
		app.setStatus(status);
		switch(app.getStatus()){
		case 1:
			// Status 1 resets to the default URL with LATEST order and runs startJob, which also
			// checks the network and starts category loading and the timer.
			currPage=1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if(searchtext.getText().length()==0){
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			// Hides the soft keyboard before results load, so it does not cover the grid.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			
			// -1 falls to buttonCheck's default branch and draws all three sort buttons
			// unselected, since search, favorites and history have no sort order.
			buttonCheck(-1);
			currPage=1;
			// These modes only recount pages. LoadPageCountTask then calls onChangeBegin, which
			// draws page 1.
			new LoadPageCountTask().execute(Integer.valueOf(0));
			break;
		case 4:
			buttonCheck(-1);
			currPage=1;
			new LoadPageCountTask().execute(Integer.valueOf(0));
			break;
		case 3:
			buttonCheck(-1);
			currPage=1;
			new LoadPageCountTask().execute(Integer.valueOf(0));
			break;
		// Status 5 leaves the sort-button highlight as the caller set it, and keeps the current
		// URL, so a new sort applies to the category already open.
		case 5:
			currPage=1;
			new LoadPageCountTask().execute(Integer.valueOf(0));
			break;
		}
	}

	/**
	 * Direction of the last fling, true for forward. willLoadMore uses it to preload the page in
	 * that direction first.
	 */
	private boolean isNext;
	/**
	 * Shows slot p's spinner and draws the slot empty on the placeholder background while
	 * LoadImageThread downloads it.
	 */
	private void showImageProcess(int p) {
		processs.get(p).setVisibility(View.VISIBLE);
		onShowImage(currPage,p,true,null);
	}

	

	/**
	 * With no active network, shows a dialog whose button sets isflinish and closes the activity,
	 * so finish() skips its confirmation. Otherwise it starts the cache timer (first run after 60
	 * s, then every 60 s), the page count, the category list and InitAppTask.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
		if (connec.getActiveNetworkInfo()==null)
        {
        	new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(R.string.net_err_title).setMessage(R.string.net_err).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish=true;
					finish();
				}
			}).show();
        }else{
        	CacheFileMonitorTimer task = new CacheFileMonitorTimer();
        	timer.schedule(task, 60000,60000);
        	new LoadPageCountTask().execute(Integer.valueOf(0));
    		new LoadCategorysTask().execute(new Boolean[]{true});
    		// From HONEYCOMB on, AsyncTask.execute runs tasks one at a time. InitAppTask may sleep
    		// for the configured alert delay, so it gets the thread pool and does not hold up the
    		// page-count and category tasks.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Integer.valueOf(0));
    		} else {
    			new InitAppTask().execute(Integer.valueOf(0));
    		}
        }
	}
	
	@Override
	public void onDestroy() {
		// Cancelling the timer stops the file monitor once the activity is gone.
		super.onDestroy();
		AWLog.i("onDestory...");
		   if(timer!=null)
		   timer.cancel();
	}

	/**
	 * Posts code 15 for curr+1 and curr-1. The page in the fling direction is checked at 2000 ms
	 * and the other at 3000 ms. For example, after a forward fling to page 4, page 5 is checked at
	 * 2 s and page 3 at 3 s; handler drops pages out of range.
	 */
	private void willLoadMore(int curr){
		int m_1,m_2;
		if(isNext){
			m_1=2000;
			m_2=3000;
		}else{
			m_1=3000;
			m_2=2000;
		}
		Message msg = handler.obtainMessage();
		msg.what=15;
		msg.arg1=curr+1;
		handler.sendMessageDelayed(msg, m_1);

		msg = handler.obtainMessage();
		msg.what=15;
		msg.arg1=curr-1;
		handler.sendMessageDelayed(msg, m_2);
	}

	/**
	 * Draws currPage. It is called after a page count, a fling or a choice in the page picker.
	 * Server modes read DalvonixApp.cache, while favorites and history build the page from the
	 * local list. It then updates the "curr/count" label and schedules the neighbours.
	 */
	void onChangeBegin(){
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
		pageText.setText(currPage+"/"+pageCount);
		willLoadMore(currPage);
		
	}


	private void readCacheForLocal(int currPage2) {
		// createCurrPageData returns this page's stored image URLs; reDoUrl with "s240" turns each
		// into the thumbnail URL used to look up the cached file.
		List<String> result = app.createCurrPageData(currPage2);
		loading.setVisibility(View.GONE);
		// Slots with a cached file are drawn at once, missing ones get a code-2 download after 500
		// ms, and slots past the list end are blanked. For example, with 9 photos page 3 holds
		// one, so slots 1 to 3 are blanked.
		for(int i=0;i<4;i++){
			if(i<result.size()){
				
				String url = StringUtil.reDoUrl(result.get(i),
				 "s240");
				Bitmap b = DalvonixTools.readImage(WallpapersBoxActivity.this,
				url,false);
				onShowImage(currPage2,i, true,b);
				if(b==null){
					Message msg = imageHandler.obtainMessage();
			        msg.what=2;
			  		msg.arg1=currPage2;
					msg.arg2=i;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}else{
				onShowImage(currPage2,i, false,null);
			}
		}
	 
	}

	private void readCacheForServer(int page) {
		// Until the list for this page is cached, all four slots are blanked and code 16 fetches
		// it after 500 ms. LoadImageListThread then shows the spinner and fills the slots.
		ArrayList<WallpaperBean> result = app.getCacheData(page);
		if(result==null){
			for(int i=0;i<4;i++){
				onShowImage(page,i, false,null);
			}
			Message msg = handler.obtainMessage();
			msg.what=16;
			msg.arg1=page;
			handler.sendMessageDelayed(msg, 500);
		}else{
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for(int i=0;i<4;i++){
				if(i<result.size()){
					Bitmap b = DalvonixTools.readImage(WallpapersBoxActivity.this,
					 result.get(i).thumbnail,false);
					// The placeholder background stays only while the thumbnail is missing.
					onShowImage(page,i, b==null?true:false,b);
					if(b==null){
						Message msg = imageHandler.obtainMessage();
				        msg.what=2;
				  		msg.arg1=page;
						msg.arg2=i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				}else{
					onShowImage(page,i, false,null);
				}
			}
		}
	}


	/**
	 * Draws into whichever of view1 or view2 is VISIBLE, since onFling makes the incoming page
	 * visible before calling onChangeBegin. A result for a page that is no longer current is
	 * dropped and its bitmap recycled to free its pixel memory.
	 */
	private void onShowImage(int page,int i,boolean discolor,Bitmap bt) {
		if(page!=currPage) {
			if(bt!=null) bt.recycle();
			return;
		}
		 ArrayList<ImageView> imgs = null;
		 if(view1.getVisibility()==View.VISIBLE) imgs = imageViewMap.get("view1");
		 else imgs = imageViewMap.get("view2");
		 if (imgs != null) {
			ImageView iv = imgs.get(i);
			iv.setImageBitmap(bt);
			// discolor shows the placeholder background behind an empty or loading slot.
			if (discolor)
				iv.setBackgroundResource(R.drawable.imageback);
			else
				iv.setBackgroundDrawable(null);
		 }
		//because this image loaded
		if(bt!=null)
		 if(page!=currPage) return;
		
		// Only an arriving bitmap hides the slot spinner; a null result leaves it as it was.
		if(bt!=null){
			processs.get(i).setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids are the MENU_ constants, which onOptionsItemSelected switches on.
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		
		
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(WallpapersBoxActivity.this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			// If no installed app handles this market URI, startActivity throws
			// ActivityNotFoundException, which is only logged.
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_SEARCH:
			// Shows the search bar and hides the page label, menu button and menu panel. The
			// right_in and in_left listeners close the search bar again on the next page change.
			searchview.setVisibility(View.VISIBLE);
			if(pageText.getVisibility()==View.VISIBLE)
			pageText.setVisibility(View.GONE);
			if(showmenu.getVisibility()==View.VISIBLE)
			showmenu.setVisibility(View.GONE);
			if(menus.getVisibility()==View.VISIBLE)
			menus.setVisibility(View.GONE);
			return true;
		case MENU_UPLOAD:
			// break rather than return, so the result comes from the super call below.
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_PREFERENCES:
			 it = new Intent(WallpapersBoxActivity.this,SettingActivity.class);
			startActivity(it);
			return true;
		case MENU_SHARE:
			// Sharing does nothing until InitAppTask has stored a share title from the settings
			// response.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				intent.setType("text/plain");
				startActivity(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	public Animation fade_in;
	public Animation fade_out;
	/**
	 * fade_in hides the menu button and page label as it starts and shows the menu panel when it
	 * ends; fade_out hides the panel and restores the button and label when it ends. The
	 * page-change animations start these fades.
	 */
	public void initAnimation(){
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in); 
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out); 
		 
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right =  AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		 
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		 
		fade_in.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE){
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE)
					menus.setVisibility(View.VISIBLE);
			}
		});
		fade_out.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()==View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}
		});
		
		right_in.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// On page 1 a hidden menu panel fades in. Otherwise a visible panel fades out, and
				// if the button is hidden it is restored along with the page label.
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
					menus.startAnimation(fade_out);
				}else if(showmenu.getVisibility()==View.GONE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				// Any page change closes the search bar.
				if(searchview.getVisibility()==View.VISIBLE){
					searchview.setVisibility(View.GONE);
				}
				
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
				
			}
		});
		
		in_left.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// Same panel rule as right_in for backward flings, but without restoring a hidden
				// button.
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1){
					
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
					
					menus.startAnimation(fade_out);
				}
				if(searchview.getVisibility()==View.VISIBLE){
					searchview.setVisibility(View.GONE);
				}
			}
			public void onAnimationRepeat(Animation animation) {
				
			}
			public void onAnimationEnd(Animation animation) {
			}
		});
		
		
		
	}

	/**
	 * Sort buttons highlight themselves, store the sort suffix and reload as status 5. tags and
	 * menubutton move the ViewFlipper to its next child.
	 */
	public void onClick(View v) {
		switch(v.getId()){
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
		case R.id.pageText:
			// The picker lists the pagenum labels built by LoadPageCountTask. The item index is
			// 0-based, hence +1.
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum,new DialogInterface.OnClickListener() {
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
	 * Labels of the form "Page N", rebuilt whenever a page count above zero is loaded.
	 */
	private String[] pagenum;
	/**
	 * Returning true on the down event lets the detector receive the rest of the gesture, so
	 * onFling and onSingleTapUp can fire.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
		
	}

	/**
	 * Maps the tap to a slot with get4Position and opens PhotoActivity only if that slot holds an
	 * item. For example, a tap on slot 3 of a page with 2 items is ignored. The page position,
	 * count and slot are passed as extras.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int res = -1;
		switch(app.getStatus()){
		case 1:
		case 2:
		case 5:
			if(DalvonixApp.cache.containsKey(app.currURL(currPage))&&DalvonixApp.cache.get(app.currURL(currPage))!=null&&
				DalvonixApp.cache.get(app
   				.currURL(currPage)).size()>0)
			res = DalvonixTools.get4Position(e.getX(), e.getY());
			else return false; 
			// res must be below the list size, which bounds it to the items actually on this page.
			if(res>=DalvonixApp.cache.get(app
	   				.currURL(currPage)).size()) return false;
			break;
		case 3:
		case 4:
			List<String> l = app.createCurrPageData(currPage);
			res = DalvonixTools.get4Position(e.getX(), e.getY());
			if(res>=l.size()) return false;
			
			break;
		}
		
		// res stays -1 for statuses outside 1 to 5, and then no photo opens.
		if(res>=0){
			Intent i = new Intent(WallpapersBoxActivity.this,PhotoActivity.class);
			i.putExtra("position", res);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		return false;
	}

	public void onLongPress(MotionEvent e) {
		
	}
	
	/**
	 * Two page containers used in turn: one shows currPage, and during a fling the other takes the
	 * new page while both animate.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;
	public GestureDetector mGestureDetector;
	/**
	 * A leftward swipe (start x minus end x above 100, speed above 200) moves forward and a
	 * rightward one moves back; at either end a toast is shown instead. For example, a move from x
	 * 400 to 250 at 500 px/s with 30 px vertical drift pages forward.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
 		 AWLog.d("...onFling...");
		  if (Math.abs(e1.getY() - e2.getY()) > 250) //限定滑动时 Y方向上的误差范围
   		  return false;
   		 
   		   if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) { 
   			   if(currPage>=pageCount){
   				DalvonixTools.tolMessage(WallpapersBoxActivity.this, getString(R.string.lastpage));
   				return false;
   			   }
   			   currPage++;
   			   // Order matters: visibility is swapped before onChangeBegin so onShowImage draws
   			   // the new page into the view now visible, and the animations start after the
   			   // content is set.
   			   if(view1.getVisibility()==View.VISIBLE){
   					view1.setVisibility(View.INVISIBLE);
   					view2.setVisibility(View.VISIBLE);
   					isNext=true;
   					onChangeBegin();
   					view1.startAnimation(left_out);
   					view2.startAnimation(right_in);
   				  
   				}else{
   					view2.setVisibility(View.INVISIBLE);
   					view1.setVisibility(View.VISIBLE);
   					isNext=true;
   					onChangeBegin();
   					view2.startAnimation(left_out);
   					view1.startAnimation(right_in);
   				}
   		   }else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
   			 if(currPage<=1){
   				DalvonixTools.tolMessage(WallpapersBoxActivity.this, getString(R.string.firstpage));
   				return false;
   			   }
   			   currPage--;
   			   if(view1.getVisibility()==View.VISIBLE){
					view2.setVisibility(View.VISIBLE);

					view1.setVisibility(View.INVISIBLE);
					isNext=false; 
					onChangeBegin();
					view1.startAnimation(out_right);
					view2.startAnimation(in_left);
   			   }else{
   					view1.setVisibility(View.VISIBLE);
   					view2.setVisibility(View.INVISIBLE);
   					isNext=false;
   					onChangeBegin();
   					view2.startAnimation(out_right);
   					view1.startAnimation(in_left);
   			   } 
		   } 
		return false;
	}
	/**
	 * Shows msg as a short toast.
	 */
	public void tolMessage(String msg) {
		Toast.makeText(WallpapersBoxActivity.this, msg, Toast.LENGTH_SHORT)
				.show();
	}
	/**
	 * Keys "view1" and "view2" map to four ImageViews each, in slot order 0 to 3 to match processs
	 * and get4Position.
	 */
	private HashMap<String,ArrayList<ImageView>> imageViewMap;
	private void initMainView() {
		int[] imgs1 ={R.id.img1_0,R.id.img1_1,R.id.img1_2,R.id.img1_3};
		ArrayList<ImageView> imgs= new ArrayList<ImageView>();
	 
		for(int i=0;i<imgs1.length;i++){
			imgs.add((ImageView)findViewById(imgs1[i]));
		}
		
		int[] imgs2 ={R.id.img2_0,R.id.img2_1,R.id.img2_2,R.id.img2_3};
		ArrayList<ImageView> imgs_= new ArrayList<ImageView>();
		for(int i=0;i<imgs2.length;i++){
			imgs_.add((ImageView)findViewById(imgs2[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imgs);
		imageViewMap.put("view2", imgs_);
		
		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
		 
		// The activity itself is the listener, so the detector calls its onDown, onFling and
		// onSingleTapUp.
		mGestureDetector = new GestureDetector(this);
		
		
		view1.setOnTouchListener(new OnTouchListener(){ //将用户的触屏事件交付给GestureDetector处理
		   		public boolean onTouch(View v, MotionEvent event) {
		   			return mGestureDetector.onTouchEvent(event);
		   		 }
		   	 });
		view2.setOnTouchListener(new OnTouchListener(){ //将用户的触屏事件交付给GestureDetector处理
	   		public boolean onTouch(View v, MotionEvent event) {
	   			return mGestureDetector.onTouchEvent(event);
	   		 }
	   	 });
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}
	/**
	 * Finds the controls in the inflated layout and wires the sort buttons, page label, menu
	 * button, category list and tag gallery.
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
		int[] processid ={R.id.process0,R.id.process1,R.id.process2,R.id.process3};
		processs = new ArrayList<ProgressBar>();
		for(int i=0;i<processid.length;i++){
			processs.add((ProgressBar)findViewById(processid[i]));
		}
		
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		 
		// Moves the ViewFlipper on, then picks a mode by the child's title. Exactly "Favorites"
		// selects status 3 and "History" status 4; any other category sets its source URL, resets
		// to LATEST and reloads as status 5.
		catelist.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				 
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
				if("Favorites".equals(ac.getTitle()))
			 	{
					changeAppStatus(3);
					
			 	}
			 	else if("History".equals(ac.getTitle()))
			 	{ 
			 		  changeAppStatus(4);
				 	 
					 
			 	}
			 	else 
					{ 
						app.setCurrUrl(ac.getSourceurl());
						app.setUrlType(LATEST);
						buttonCheck(R.id.latest);
						changeAppStatus(5);
						
				 

					}
				

				return false;
			}
		});
		
		categallery = (Gallery) findViewById(R.id.categallery);
		// Selecting a tag in the gallery jumps the expandable list to the same group, since both
		// adapters index app.categoryTag in the same order.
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
	 * Highlights the sort button with the given id and clears the other two; any other id, such as
	 * -1, clears all three.
	 */
	void buttonCheck(int id){
		switch(id){
		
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
	 * Fetches the category map: "tags" gives the group order and "data" maps each tag to its
	 * children. app.categoryChild is built in step with categoryTag. If the fetch returns null or
	 * an empty map, nothing is published and the list stays empty.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
 
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null&&datas.size()>0) {
				
					HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas.get("data"); 
					app.categoryTag = (ArrayList<String>) datas.get("tags"); 
					app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>(); 
					for(String tag : app.categoryTag){ 
						app.categoryChild.add(data.get(tag));
					}
				 
				// The lists are shown before any cover downloads, so names appear at once and
				// icons fill in later.
				publishProgress(SHOW_CATEGORY);

				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j); 
						// Favorites and History use built-in icons, so their covers are not
						// downloaded.
						if(!"Favorites".equals(ac.getTitle())&&!"History".equals(ac.getTitle())){
							String url = ac.getCover(); 
							Bitmap bt = DalvonixTools.cacheImage(WallpapersBoxActivity.this,url,true,true);
							if(bt!=null){
								ac.setBitmap(bt);
								// One update per cover that loads, so the list redraws each icon
								// as it arrives.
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
			switch(values[0]){
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter();
				// The tag gallery is shown only when there are more than two groups; otherwise it
				// is hidden.
				if(app.categoryTag.size()>2){
					categallery.setAdapter(galleryAdapter);
				}else{
					categallery.setVisibility(View.GONE);
				}
 

				// All groups start expanded.
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
 
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
			}
		}
		
		 
	 

	}

	/**
	 * Groups are app.categoryTag and children are app.categoryChild at the same index. Because it
	 * reads these shared lists directly, it is created only after LoadCategorysTask has filled
	 * them.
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
			// Rounded corners follow position: a lone child is rounded all round, the first child
			// on top, the last at the bottom, and middle ones not at all.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else {
				if (childPosition == 0) {
					convertView.setBackgroundResource(R.drawable.item_up_radius);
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

			// Favorites and History get system icons. Other categories show their cover, which is
			// null until its download finishes.
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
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
	 * One label per tag, the same strings and order as the expandable list's groups.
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
						R.layout.gallery_item,null);
			}
			TextView grouptext = (TextView) convertView
					.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			
			return convertView;
		}

	}

	/**
	 * Downloads the settings JSON and stores the recommended-app and share texts on app, using the
	 * "cn" strings when the device language is "zh" and "en" otherwise. A missing response, a
	 * missing JSON key or a failed icon download gives NET_ERROR, and an alert time of 0 gives
	 * NO_ALERT. Otherwise it waits that many seconds and looks up the package: not installed gives
	 * NEED_INSTALL, while an installed package returns 6, which onPostExecute does not handle.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL=1;
		static final int NEED_UPDATE=2;
		static final int NEED_INSTALL=3;
		static final int NET_ERROR=4;
		static final int NO_ALERT=5;
		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://status-host.example/status.php");
			
			String xml = HttpUtils.requestXML("http://settings-host.example/setting");
			// Language code of the default locale, for example "zh" on a Chinese device.
			String lag = Locale.getDefault().getLanguage();
		 
		 
		 	
			try {
				if(xml!=null&&xml.length()>0){
					JSONObject setting = new JSONObject(xml);
					app.setRecommend_app(setting.getString("recommend_app"));
					app.setRecommend_app_version(setting.getString("recommend_app_version"));
					app.setRecommend_app_icon(setting.getString("recommend_app_icon"));
					
					JSONObject titles = setting.getJSONObject("recommend_app_title");
					JSONObject descriptions = setting.getJSONObject("recommend_app_description");
					if (lag.equals("zh")) {
						app.setRecommend_app_title(titles.getString("cn"));
						app.setRecommend_app_description(descriptions.getString("cn"));
					} else {
						app.setRecommend_app_title(titles.getString("en"));
						app.setRecommend_app_description(descriptions.getString("en"));
					}
 
					//share
					app.setShare_app(setting.getString("share_app"));
					JSONObject descriptions_2 = setting.getJSONObject("share_app_description");
					JSONObject titles_2 = setting.getJSONObject("share_app_title");
					if (lag.equals("zh")) {
						app.setShare_app_description(descriptions_2.getString("cn"));
						app.setShare_app_title(titles_2.getString("cn"));
					} else {
						app.setShare_app_description(descriptions_2.getString("en"));
						app.setShare_app_title(titles_2.getString("en"));
					}
					
					JSONObject share_picture_titles = setting.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = setting.getJSONObject("share_picture_description");
					if(lag.equals("zh")){
						app.setShare_picture_description(share_picture_descriptions.getString("cn"));
						app.setShare_picture_title(share_picture_titles.getString("cn"));
					}else{
						app.setShare_picture_description(share_picture_descriptions.getString("en"));
						app.setShare_picture_title(share_picture_titles.getString("en"));
					}
					
					//alert
					long recomment_alert_time = setting.getLong("recomment_alert_time");
					if(recomment_alert_time==0){
						return NO_ALERT;
					}else{
					
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true);
					    if(bitmap==null){
					    	return NET_ERROR;
					    }else{
					    	try {
								Thread.sleep(recomment_alert_time*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					    	// getPackageInfo throws NameNotFoundException when the package is not
					    	// installed, which the catch below turns into NEED_INSTALL.
					    	getPackageManager().getPackageInfo(app.getRecommend_app(),0);
					    	return 6;
					    }
					    
					}
					
				}else return NET_ERROR;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}
		
		/**
		 * NEED_INSTALL and NEED_UPDATE send ALERT_MESSAGE_ACTION with the recommended app's name,
		 * version, icon, title and description to any receiver registered for that action; other
		 * results are only logged.
		 */
		protected void onPostExecute(Integer result) {
			switch(result.intValue()){
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version",app.getRecommend_app_version());
				it.putExtra("app_icon",app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description",app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			}
		};
		
		 
	}

	/**
	 * Fetches one page's list and stores it in DalvonixApp.cache under its URL. Runs off the main
	 * thread, so UI changes go through handler and imageHandler.
	 */
	class LoadImageListThread implements Runnable{
		private int page ;
		public LoadImageListThread(int page){
			this.page =page;
		}
		/**
		 * Exits if the page is no longer next to currPage, and shows the page spinner only for the
		 * current page. It also exits if the same list URL is already downloading. A non-empty
		 * list is cached under its URL; only if its page is still current are its thumbnails
		 * posted from file (code 5) or queued for download. A null or empty list is removed from
		 * runThreads so a later request can retry.
		 */
		public void run() {
			if(Math.abs(page-currPage)>1) return ;
			if(page==currPage){
				handler.sendEmptyMessage(6);
			}
			 
			String url = app.currURL(page);
			if(runThreads.contains(url)) return ;
			runThreads.add(url);
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
			if(result==null||result.size()==0) runThreads.remove(url);
			if((result==null||result.size()==0)&&page==currPage) handler.sendEmptyMessage(7);
			if(result!=null&&result.size()>0){
				DalvonixApp.cache.put(url,result);
				runThreads.remove(url);
				// abs below 1 means the page is still currPage when the download ends. Neighbour
				// pages only get their list cached, and their thumbnails load when the user
				// arrives.
				if(Math.abs((page-currPage))<1){ 
					handler.sendEmptyMessage(7);
					for(int i=0;i<result.size();i++){
						WallpaperBean bean = result.get(i);
						 
							Bitmap b = DalvonixTools.readImage(WallpapersBoxActivity.this,bean.thumbnail,false);
							if(b==null){
								app.tpe.execute(new LoadImageThread(page,i));
							}else{
								Message msg = imageHandler.obtainMessage();
								msg.arg1=page;
								msg.arg2=i;
								msg.obj=b;
								msg.what=5;
								msg.sendToTarget();
							}
						
					}
				}
			}
		}
		
	}
	
	
	/**
	 * Downloads one slot's thumbnail. If the page is current it first sends code 13 to show the
	 * slot spinner. The URL comes from the cached list in server modes and from the local list via
	 * reDoUrl in favorites and history. An empty URL (no list yet, or position past the end) does
	 * nothing, and a failed download leaves the spinner showing.
	 */
	private class LoadImageThread implements Runnable{
		private int page;
		private int position;
		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}
		public void run() {
			if(Math.abs(page-currPage)>1) return ;
			if(page==currPage){
				Message msg_ = handler.obtainMessage();
				msg_.what=13;
				msg_.arg1=position;
				msg_.sendToTarget();
			}
			String url="";
			switch(app.getStatus()){
			case 1:
			case 2:
			case 5:
				ArrayList<WallpaperBean> result = app.getCacheData(page);
				if(result!=null && position<result.size()){
					url =result.get(position).thumbnail; 
				}
				break;
			case 3:
			case 4:
				List<String> list = app.createCurrPageData(page);
				if(position<list.size()){
					url=  StringUtil.reDoUrl(list.get(position),
							 "s240"); 
				}
				
				break;
			}
			
			if(!StringUtil.isNull(url)){
				if(runThreads.contains(url)) return ;
				runThreads.add(url);
				Bitmap bt = DalvonixTools.cacheImage(WallpapersBoxActivity.this ,url,false,false);
				 

				// Removed whether or not the download worked, so a later attempt for the same URL
				// is not blocked.
				runThreads.remove(url);
				if(bt!=null){ 
					
					// A bitmap for a page the user has left is recycled here rather than posted,
					// freeing its memory at once.
					if(page==currPage){
						Message msg = imageHandler.obtainMessage();
						msg.arg1=page;
						msg.arg2=position;
						msg.obj=bt;
						msg.what=5;
						msg.sendToTarget();
					}else { 
						bt.recycle();
					}
				}
			 
			}
			
		}
		
	}
	 
	
	/**
	 * Server modes show the loading dialog around the count; favorites and history are local and
	 * skip it. A count above zero rebuilds pagenum and publishes progress so onChangeBegin draws
	 * the page on the main thread; zero sends code 11, the no-data path.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		int CHANGE_VIEW =0;
		
 
		@Override
		protected void onPreExecute() {
			switch(app.getStatus()){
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
					// Page counts are cached per base URL (page 0) in DalvonixApp.pageCache. Only
					// positive counts are stored, so a failed or empty fetch is tried again next
					// time.
					String currurl = app.currURL(0);
	 
					if(DalvonixApp.pageCache.containsKey(currurl)){
						pageCount =DalvonixApp.pageCache.get(currurl);
					}else {
						pageCount = DataCenter.LoadPageCount(currurl);
						if(pageCount>0)
						DalvonixApp.pageCache.put(currurl,pageCount);
					}
				 
					break;
				case 3:
				case 4:
					 // Reads the saved favorites or history for the current status, and stores the
					 // list on app for createCurrPageData.
					 ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(),null);
					if(localTemp!=null&&localTemp.size()>0){
				 
						app.setLocalPhotos(localTemp);
						// Ceiling of size/4 for four slots per page: 9 photos give 8/4+1 = 3
						// pages, and 8 give 7/4+1 = 2.
						pageCount = (localTemp.size()-1)/4+1; 
					}else{
						app.setLocalPhotos(new ArrayList<String>());
						pageCount=0;
					}
					break;
			}
			  
			if (pageCount>0) {
				pagenum = new String[pageCount];
		 		String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++)
					pagenum[i] = page+" " + (i + 1);

				publishProgress(CHANGE_VIEW);
			} else {
				handler.sendEmptyMessage(11);
			}
			return true;
		}

		/**
		 * Runs on the main thread, which is needed because onChangeBegin touches views; the value
		 * published is not read.
		 */
		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			switch(app.getStatus()){
			case 3:
			case 4:
			 
				break;
			default:
				if (loadDataDialog != null
						&& loadDataDialog.isShowing())
					loadDataDialog.dismiss();
			 
			 
				break;
			}
			
		}
	}

	@Override
	public void finish() {
			if(isflinish){
				
				 app.getDb().dbHelper.close(); 
				 super.finish();
			}else 
			showDialog(FLINISH_APP);
		
	}

	/**
	 * Runs on the Timer thread each minute. Once the app's private directory holds 60 or more
	 * files, it deletes every file whose name does not start with "cate_", in statuses 1 to 5. For
	 * example, 75 files with 10 "cate_" files leave only those 10.
	 */
	class CacheFileMonitorTimer extends TimerTask{

		@Override
		public void run() {
			String[] files = fileList();
			if(files!=null&&files.length>0){
				AWLog.i("curr cache file count :"+files.length);
				if(files.length>=60){
					for(String file : files){
						if(file.startsWith("cate_")) continue;
						switch(app.getStatus()){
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
	 * The AdWhirl config expires after 1000*60*5 = 300000 ms, and test mode is off. The banner is
	 * sized at 320 by 52 density-independent pixels, rounded to pixels with +0.5; for example,
	 * density 1.5 gives 480 by 78. It is placed at the bottom centre of the root layout.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);

		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		int realWidth = (int) (320 * DENSITY + 0.5f);
		int realHeight = (int) (52 * DENSITY + 0.5f);

		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				realWidth, realHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout basicLayout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		basicLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		basicLayout.invalidate();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			// Back closes the dialog, but LoadPageCountTask keeps running.
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case FLINISH_APP:
			// OK sets isflinish and calls finish() again, which now closes for real; Cancel only
			// closes the dialog.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					isflinish=true;
					finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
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
			// OK opens UploadActivity; Cancel only closes the dialog.
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent(WallpapersBoxActivity.this,UploadActivity.class);
					startActivity(it);
					
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create();
			break;
		}
		return dialog;
	}
	
	 
}
