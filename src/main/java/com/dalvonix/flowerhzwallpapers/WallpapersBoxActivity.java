/*
 * Shows wallpaper thumbnails four to a page on two alternating layouts, view1 and view2, which a
 * horizontal fling swaps to move between pages. The list being browsed is set by an integer status
 * kept in DalvonixApp: 1 all, 2 search, 3 favorites, 4 history, 5 category or sort order.
 * changeAppStatus leads to LoadPageCountTask, which finds pageCount and then calls onChangeBegin
 * on the UI thread. onChangeBegin draws the current page from the cached lists and asks `handler`
 * to prefetch the neighbouring pages. Background runnables on app.tpe fetch page lists and bitmaps
 * and post them back through `handler` and `imageHandler`; onShowImage drops any result whose page
 * is no longer currPage. A Timer prunes cached files and uploads operation logs, and
 * LoadCategorysTask fills the shared category lists shown on the other ViewFlipper screen.
 */
package com.dalvonix.flowerhzwallpapers;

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
import com.dalvonix.flowerhzwallpapers.adapter.MyAdapter;
import com.dalvonix.flowerhzwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.flowerhzwallpapers.data.DalvonixCategory;
import com.dalvonix.flowerhzwallpapers.data.DalvonixOperateLog;
import com.dalvonix.flowerhzwallpapers.data.DalvonixProp;
import com.dalvonix.flowerhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.flowerhzwallpapers.data.DataCenter;
import com.dalvonix.flowerhzwallpapers.util.AWLog;
import com.dalvonix.flowerhzwallpapers.util.DalvonixTools;
import com.dalvonix.flowerhzwallpapers.util.HttpUtils;
import com.dalvonix.flowerhzwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as its own click listener, the gesture listener for both page layouts, and the AdWhirl
 * callback. currPage and pageCount are read by runnables on app.tpe and written from both the UI
 * thread and LoadPageCountTask's background thread.
 */
public class WallpapersBoxActivity extends Activity implements AdWhirlLayout.AdWhirlInterface, View.OnClickListener, GestureDetector.OnGestureListener{
	/**
	 * Sort-order tags handed to app.setUrlType. LATEST is also what status 1 and a category pick
	 * set.
	 */
	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Dialog ids for showDialog/onCreateDialog. FLINISH_APP below is also used as a dialog id.
	 */
	private static final int ALERT_LOAD_DATA = 1;
	private static final int NO_DATA = 2;
	private static final int NO_SEARCH_DATA = 4;
	private static final int NO_FAVORITE_DATA = 5;
	private static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Menu.FIRST is 1, so these ids are 1, 2, 4, 5 and 6, and FLINISH_APP is 3. FLINISH_APP is
	 * never added to the menu; it only serves as a dialog id in finish() and onCreateDialog, where
	 * 3 collides with no other dialog id.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST+1;
	private static final int MENU_PREFERENCES = Menu.FIRST+3;
	private static final int MENU_UPLOAD= Menu.FIRST+4;
	private static final int MENU_SHARE= Menu.FIRST+5;
	private static final int FLINISH_APP= Menu.FIRST+2;
	private TextView btn_popular;
	private TextView btn_random;
	private TextView btn_latest;
	private ProgressBar loading;
	private DalvonixApp app;
	private TextView btn_page;
	/**
	 * 1-based index of the page on screen. Background runnables compare their page against it to
	 * decide whether to post or discard a result.
	 */
	private int currPage;
	/**
	 * Number of pages for the current status. It is 0 when nothing was found and is reset to 1 by
	 * handler message 6.
	 */
	private int pageCount;
	/**
	 * Labels for the page picker, rebuilt by LoadPageCountTask whenever pageCount is positive.
	 * Entry i is shown for page i + 1.
	 */
	private String[] pagenum;
	private ImageView btn_toggle_search;
	private Animation left_out;
	private Animation right_in;
	private Animation out_right;
	private Animation in_left;
	/**
	 * Direction of the last fling. willLoadMore uses it to prefetch the page in that direction
	 * first.
	 */
	private boolean isNext;
	/**
	 * Maps "view1" and "view2" to the four ImageViews of each layout. onShowImage picks the list
	 * of whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	private ProgressBar press_load_category;
	private ExpandableListView catelist;
	private Gallery categallery;
	private RelativeLayout view_search;
	private LinearLayout view_menus;
	private Context context;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	public EditText searchtext;
	public RelativeLayout view1, view2;
	public GestureDetector mGestureDetector;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	private ViewFlipper viewFlipper;
	/**
	 * One progress bar per slot, shared by both layouts. onShowImage hides a slot's bar once a
	 * bitmap arrives.
	 */
	private ArrayList<ProgressBar> processs;
	private final static String ALERT_MESSAGE_ACTION = "com.dalvonix.flowerhzwallpapers.alert";
	
	/**
	 * Main-thread dispatcher for the list runnables and tasks. 2 fetches a page list, 4 and 5 show
	 * and hide the loading spinner, 6 handles an empty result, 7 dismisses the empty-result
	 * dialog, and 8 shows a slot's progress bar.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6: // no data for the current status
				int position;
				// Each pass sets pageCount and currPage to 1 before the call, so onShowImage's
				// page check passes and all four slots are blanked.
				for (position = 0; position < 4; position++) {
					onShowImage(pageCount = currPage = 1, position, false, null);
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
				// The empty-result dialog stays up for 2 seconds; message 7 then dismisses it and
				// moves the screen on.
				Message msg1 = handler.obtainMessage();
				msg1.what = 7;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case 8: // show the progress bar of one image
				int page = msg.arg1;
				int posi = msg.arg2;
				showImageProcess(page, posi);
				break;
			case 2: // load the image list of a neighbouring page
				page = msg.arg1;
				// Accepts only a real page no more than one step from the current one. With
				// currPage 3 and pageCount 3, willLoadMore's page 4 is dropped and page 2 is
				// accepted.
				if (page > 0 && page <= pageCount && Math.abs(page-currPage)<=1){
					// A page whose list is already cached needs no fetch; its images are drawn by
					// onChangeBegin when the user gets there.
					if (app.getCacheData(page) == null){
						app.tpe.execute(new LoadImageListThread(page));
					}
				}
				break;
			case 4: // show the loading indicator
				loading.setVisibility(View.VISIBLE);
				break;
			case 5: // hide the loading indicator
				loading.setVisibility(View.GONE);
				break;
			case 7: // dismiss the "no data" dialog
				// Uses whichever dialog onCreateDialog stored for this status. Statuses other than
				// search also advance the ViewFlipper, and search returns focus to the text field
				// instead.
				switch(app.getStatus()){
				case 1:
				case 5:
					if(dialog_no_data!=null){
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if(dialog_no_search_data!=null){
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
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
				}
				break;
			}
		}

	};
	/**
	 * Runs CacheFileMonitorTimer and SendOperateLogTimer off the UI thread; onDestroy cancels it.
	 */
	Timer timer = new Timer();
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AWLog.i("onCreate...");
        context = this;
        app = (DalvonixApp)getApplication();
        // When DalvonixApp.DH is at most 480 the window loses its title bar and goes fullscreen.
        // requestWindowFeature has to run before setContentView.
        if (DalvonixApp.DH <= 480){
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.wallpaperbox);
        // initMainView must run before changeAppStatus, because the page drawing it starts reads
        // view1 and imageViewMap through onShowImage.
        initView();
        initAdView();
        initAnimation();
        initMainView();
        changeAppStatus(1);
    }


	// status: 1 all, 2 search, 3 favorites, 4 history, 5 category or sort order
	private void changeAppStatus(int status){
		if(status==2&&searchtext.getText().length()==0){
			DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
			return;
		}
		if(app.getStatus()!=status){
			app.setStatus(status);
		}
		switch(app.getStatus()){
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if(searchtext.getText().length()==0){
				DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
				break;
			}
			app.setSearch_key(searchtext.getText().toString());
			// Hides the soft keyboard so the results are not covered.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// buttonCheck(3) reaches the default branch whenever 3 matches none of the three
			// button ids, leaving every sort button unselected while search, favorites or history
			// is shown.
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
	 * Gives the chosen sort button white text and its selected drawable and gives the other two
	 * black text and unselected drawables; any other id unselects all three.
	 */
	void buttonCheck(int id){
		switch(id){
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
	 * Reached through handler message 8 from LoadImageThread. The slot's bar is made visible and
	 * the slot gets a placeholder background; since the bitmap is null, onShowImage leaves the bar
	 * showing.
	 */
	private void showImageProcess(final int page, final int position){
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(page, position, true, null);
	}
	/**
	 * Gates finish(): while false, finish() asks for confirmation instead of closing. The two
	 * dialogs that set it to true call finish() again.
	 */
	private boolean isflinish = false;

	/**
	 * With no active network, shows a dialog whose button closes the activity. Otherwise it
	 * schedules cache pruning every 60 s, starting after 60 s. When DalvonixApp.is_log is set, it
	 * also schedules log upload first at 2 minutes and then every 5 minutes. Finally it loads the
	 * page count and starts InitAppTask.
	 */
	private void startJob(){
				ConnectivityManager connec = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
				if (connec.getActiveNetworkInfo() == null) {
					new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(
							R.string.net_err)
							.setPositiveButton(R.string.sure,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											isflinish = true;
											finish();
										}
									}).show();
				} else {
					CacheFileMonitorTimer task = new CacheFileMonitorTimer();
					timer.schedule(task , 60*1000,60 * 1000);
					if(DalvonixApp.is_log){
						timer.schedule(new SendOperateLogTimer(), 60*1000*2,60 * 1000 * 5);
					}
					new LoadPageCountTask().execute(0);
					// From Honeycomb on, plain execute() runs AsyncTasks one at a time.
					// InitAppTask can sleep for the recommendation delay, so it goes to the thread
					// pool to avoid holding up LoadPageCountTask and LoadCategorysTask.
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
		if (timer != null) {
			timer.cancel();
		}
	}
	
    /**
     * Redraws the current page from the server-list cache or from the local photo list, shows a
     * label such as "3/7", and queues prefetching of the pages on either side.
     */
    void onChangeBegin(){
    	switch (app.getStatus()){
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
    	btn_page.setText(currPage+"/"+pageCount);
    	willLoadMore(currPage);
	}

	/**
	 * Posts handler message 2 for page+1 and page-1. Going forward fetches the next page after 2 s
	 * and the previous after 3 s; going back swaps the delays. Pages outside 1..pageCount, such as
	 * page 0 when on page 1, are dropped by the handler.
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
		msg1.what = 2;
		msg1.arg1 = page+1;
		handler.sendMessageDelayed(msg1, time1);
		
		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = page-1;
		handler.sendMessageDelayed(msg2, time2);
	}
    

    /**
     * Draws a favorites or history page from the local URL list, reading each slot's "s240"
     * thumbnail from the file cache. A missing thumbnail asks imageHandler to download it after
     * 500 ms, and slots beyond the list are blanked.
     */
    private void readCacheForLocal(int page) {
    	List<String> data = app.createCurrPageData(page);
    	loading.setVisibility(View.GONE);
    	for (int j = 0; j < 4; j++) {
			if (j < data.size()){
				String url = data.get(j);
				Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url,"s240"));
				onShowImage(page,j,true,bitmap);
				if(bitmap==null){
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = page;
					msg.arg2 = j;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}else{
				onShowImage(page,j,false,null);
			}
		}
	}

	/**
	 * Draws a server page if its list is cached. Otherwise it blanks the four slots and asks
	 * handler to fetch the list after 500 ms, and LoadImageListThread then posts the images.
	 */
	private void readCacheForServer(int page) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans==null){
			for(int i=0;i<4;i++){
				onShowImage(page, i, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		}else{
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int j = 0; j < 4; j++) {
				if (j < beans.size()){
					Bitmap bitmap = DalvonixTools.readImage(this, beans.get(j).thumbnail);
					// The placeholder background is used only for slots still waiting on a
					// download.
					onShowImage(page,j,(bitmap==null),bitmap);
					if(bitmap==null){
						Message msg = imageHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = page;
						msg.arg2 = j;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				}else{
					onShowImage(page,j,false,null);
				}
			}
		}
	}
    
	/**
	 * Sole place a slot is drawn. A result for any page other than currPage is discarded and its
	 * bitmap recycled, which covers prefetched neighbours and late downloads. The target is the
	 * visible layout, and onFling makes the incoming layout visible before it redraws, so new
	 * images land there.
	 */
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap){
		if(page!=currPage){
			if(bitmap!=null)
				bitmap.recycle();
			return;
		}
		ArrayList<ImageView> imageViews;
		if(view1.getVisibility()==View.VISIBLE){
			imageViews = imageViewMap.get("view1");
		}else{
			imageViews = imageViewMap.get("view2");
		}
		ImageView imageview = imageViews.get(position);
		if(bitmap!=null){
			// A bitmap means the slot is done, so its progress bar goes away and the image fades
			// in.
			processs.get(position).setVisibility(View.GONE);
			imageview.setAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
			imageview.setImageBitmap(bitmap);
		}else{
			imageview.setImageBitmap(null);
		}
		// discolor selects the placeholder background used while a slot waits; false removes any
		// background, as for empty slots.
		if(discolor){
			imageview.setBackgroundResource(R.drawable.imageback);
		}else{
			imageview.setBackgroundDrawable(null);
		}
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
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
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_INFO:
            Intent i = new Intent(this, FeedBack.class);
            startActivity(i);
            return true;
        case MENU_APP:
            // Opens a store search; when no activity can handle the URI the exception is logged
            // and the menu still reports the item as handled.
            Uri uri = Uri.parse("market://search?q=pub:Dalvonix");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(it);
            } catch (ActivityNotFoundException e) {
                AWLog.i("no activity to open " + uri);
            }
        	return true;
        case MENU_PREFERENCES:
        	it = new Intent(this, SettingActivity.class);
        	startActivity(it);
        	return true;
        case MENU_UPLOAD:
        	showDialog(UPLOAD_DIALOG);
        	break;
        case MENU_SHARE:
        	// The share text comes from the properties InitAppTask loads. Before they arrive, or
        	// with an empty title, the item does nothing.
        	DalvonixProp prop = app.getProp();
        	if(prop != null && StringUtil.isNotNull(prop.getShare_app_title())){
        		Intent shareIntent = new Intent(Intent.ACTION_SEND);
        		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, prop.getShare_app_title());
        		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, prop.getShare_app_description());
        		shareIntent.setType("text/plain");
        		startActivity(shareIntent);
        	}
			return true;
        }
        return super.onOptionsItemSelected(item);
    }
	
	/**
	 * left_out/right_in slide content forward and out_right/in_left slide it back.
	 * toggleSearchAndMenu reuses the forward pair.
	 */
	public void initAnimation(){
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}
	
	/**
	 * Closing the search bar brings the sort buttons back and reloads status 5 with the current
	 * URL and sort order. Opening it hides the menus. The current page's four slots are then
	 * blanked with placeholders until the reload redraws them.
	 */
	private void toggleSearchAndMenu(){
		if(view_search.getVisibility() == View.VISIBLE){
			view_search.startAnimation(left_out);
			view_menus.startAnimation(right_in);
			view_search.setVisibility(View.GONE);
			view_menus.setVisibility(View.VISIBLE);
			btn_toggle_search.setImageResource(android.R.drawable.ic_menu_search);
			changeAppStatus(5);
		}else{
			view_menus.startAnimation(left_out);
			view_search.startAnimation(right_in);
			view_search.setVisibility(View.VISIBLE);
			view_menus.setVisibility(View.INVISIBLE);
			btn_toggle_search.setImageResource(R.drawable.large_tiles_48);
		}
		for(int i=0;i<4;i++){
			onShowImage(currPage, i, true, null);
		}
	}
		
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.info:
			Intent i = new Intent(this,FeedBack.class);
			startActivity(i);
			break;
		case R.id.btn_tags:
			// Starts filling the category list and flips to the category screen at once;
			// LoadCategorysTask shows a spinner until the list is ready.
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		case R.id.btn_latest:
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(
					R.drawable.book).setItems(pagenum,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The picker index is 0-based, so choosing "Page 1" (index 0) sets
							// currPage to 1.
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
		return true;
	}


	@Override
	public void onShowPress(MotionEvent e) {
	}


	/**
	 * Maps a tap to one of four slots with get4Position and opens PhotoActivity for it. Server
	 * statuses need a cached list for the current page; local statuses check the slot against the
	 * page's local data. Taps on empty slots, or on a page whose list is not loaded yet, do
	 * nothing.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(currPage));
				if (beans == null || beans.size() <= 0) {
					return false;
				}
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= beans.size())
					return false;
			}else{
				return false;
			}
			break;
		case 3:
		case 4:
			List<String> data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position >= data.size())
				return false;
			break;

		}
		
		// position stays -1 for any status outside 1 to 5, so no photo is opened.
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
	 * Flings with more than 250 px of vertical travel are ignored. A leftward drag of over 100 px
	 * at more than 200 px/s goes to the next page, and a rightward one to the previous page. For
	 * example, from x 400 to x 250 is 150 px left, so it moves forward unless currPage is already
	 * pageCount.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if(!(Math.abs(e1.getY()-e2.getY())>250)){
			if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
				if (currPage >= pageCount) {
					DalvonixTools.tolMessage(context, getString(R.string.lastpage));
					return false;
				}
				currPage++;
				// The layouts swap visibility before onChangeBegin so the new page is drawn into
				// the incoming layout. The animations then slide the old layout out and the new
				// one in.
				if(view1.getVisibility()==View.VISIBLE){
					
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
			} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
				if (currPage <= 1) {
					DalvonixTools.tolMessage(context,getString(R.string.firstpage));
					return false;
				}
				currPage--;
				if(view1.getVisibility()==View.VISIBLE){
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

	/**
	 * Collects the four ImageViews of each layout into imageViewMap and routes touches on both
	 * layouts to one GestureDetector that reports to this activity.
	 */
	private void initMainView() {
		int[] imgs = new int[]{R.id.img1_0,R.id.img1_1,R.id.img1_2,R.id.img1_3};
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for(int i=0;i<imgs.length;i++){
			imageViews1.add((ImageView)findViewById(imgs[i]));
		}
		imgs = new int[]{R.id.img2_0,R.id.img2_1,R.id.img2_2,R.id.img2_3};
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for(int i=0;i<imgs.length;i++){
			imageViews2.add((ImageView)findViewById(imgs[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1",imageViews1);
		imageViewMap.put("view2",imageViews2);
		
		view1 = (RelativeLayout)findViewById(R.id.view1);
		view2 = (RelativeLayout)findViewById(R.id.view2);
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
	
	/**
	 * Finds the widgets and attaches listeners. It must run before anything that reads these
	 * fields, which onCreate ensures by calling it first.
	 */
	private void initView() {
    	view_menus = (LinearLayout)findViewById(R.id.view_menus);
    	findViewById(R.id.btn_tags).setOnClickListener(this);
    	findViewById(R.id.btn_home).setOnClickListener(this);
    	viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
		btn_popular = (TextView) findViewById(R.id.btn_popular);
		btn_popular.setOnClickListener(this);
		btn_latest = (TextView) findViewById(R.id.btn_latest);
		btn_latest.setOnClickListener(this);
		btn_random = (TextView) findViewById(R.id.btn_random);
		btn_random.setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.btn_upload).setOnClickListener(this);
        findViewById(R.id.info).setOnClickListener(this);
        btn_toggle_search = (ImageView)findViewById(R.id.btn_toggle_search);
        btn_toggle_search.setOnClickListener(this);
        loading = (ProgressBar)findViewById(R.id.loading);
        press_load_category = (ProgressBar)findViewById(R.id.press_load_category);
        int[] processid = new int[]{R.id.process0,R.id.process1,R.id.process2,R.id.process3};
        processs = new ArrayList<ProgressBar>();
        for(int i=0;i<processid.length;i++){
        	processs.add((ProgressBar)findViewById(processid[i]));
        }
        btn_page = (TextView)findViewById(R.id.btn_page);
        btn_page.setOnClickListener(this);
        view_search = (RelativeLayout)findViewById(R.id.view_search);
        searchtext = (EditText)findViewById(R.id.searchtext);
        catelist = (ExpandableListView)findViewById(R.id.catelist);
        catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				// Group and child positions index the same shared lists MyAdapter was built from.
				// The "Favorites" and "History" entries are the local ones LoadCategorysTask puts
				// in the first group, and they switch to statuses 3 and 4.
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(3);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(4);
				}else{
					// Any other category browses its source URL sorted by latest and records a
					// "ViewCategory" operation log for SendOperateLogTimer to upload.
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.btn_latest);
					app.getDb().saveOperationLog("ViewCategory", app.getCurrUrl());
					changeAppStatus(5);
					
				}
				return false;
			}
		});
        categallery = (Gallery)findViewById(R.id.categallery);
        // The gallery and the list are both built from categoryTag, so the selected gallery index
        // is also the group index to scroll to.
        categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Fills the static DalvonixApp.categoryTag and categoryChild lists, which must grow together
	 * so that the index of a section name is also the index of its child list. Once server groups
	 * exist (more than one tag), later runs only redisplay them. A failed fetch leaves just the
	 * local "My" group, so the next run tries again without adding that group twice.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Progress codes passed from doInBackground to onProgressUpdate.
		 */
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
			// doInBackground fills categoryTag and categoryChild in place, so the list shown
			// from an earlier try lets them go until SHOW_CATEGORY gives it a new adapter.
			catelist.setAdapter((MyAdapter) null);
		}

		protected Boolean doInBackground(Boolean... params) {
			if (DalvonixApp.categoryTag.size()>1){
				publishProgress(SHOW_CATEGORY);
				return true;
			}
			// The first run adds a local "My" group holding Favorites and History ahead of the
			// server sections.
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
			if (datas != null && datas.size() > 0) {
				for (DalvonixCategory dalvonixCategory : datas) {
					String section = dalvonixCategory.getSection();
					// A new section is appended to categoryTag, and its child list is appended at
					// the same index below, so indexOf finds the matching list.
					if (!DalvonixApp.categoryTag.contains(section))
						DalvonixApp.categoryTag.add(section);
					int posi = DalvonixApp.categoryTag.indexOf(section);
					ArrayList<DalvonixCategory> cates;
					if (posi < DalvonixApp.categoryChild.size())
						cates = DalvonixApp.categoryChild.get(posi);
					else {
						cates = new ArrayList<DalvonixCategory>();
						DalvonixApp.categoryChild.add(cates);
					}
					cates.add(dalvonixCategory);
				}
				// The list is shown before the covers download; each cover that arrives triggers a
				// redraw through SHOW_CATEGORY_IMAGE.
				publishProgress(SHOW_CATEGORY);
				
				for(int i=0;i<DalvonixApp.categoryChild.size();i++){
					ArrayList<DalvonixCategory> acs = DalvonixApp.categoryChild.get(i);
					for(int j=0;j<acs.size();j++){
						DalvonixCategory ac = acs.get(j);
						// Local entries have no cover to fetch.
						if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle()))
							continue;
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, url);
						if(bitmap!=null){
							ac.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}
				}
			} else {
				publishProgress(SHOW_CATEGORY);
			}
			return true;
		}

		protected void onProgressUpdate(Integer... progress) {
			switch (progress[0]) {
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag,
						DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The gallery appears only with more than two groups, i.e. "My" plus at least two
				// server sections; otherwise it is hidden.
				if(DalvonixApp.categoryTag.size()>2)
					categallery.setAdapter(galleryAdapter);
				else
					categallery.setVisibility(View.GONE);
				// Every group is expanded so all categories show without tapping.
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++)
					catelist.expandGroup(i);
				break;
			case SHOW_CATEGORY_IMAGE:
				// Covers are set on the category objects the adapter already holds, so a change
				// notice is enough to show them.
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
	
	/**
	 * The first call, from back or any other close, shows a confirmation dialog. Confirming sets
	 * isflinish and calls finish() again, which closes the database helper before the activity
	 * ends.
	 */
	@Override
	public void finish() {
		AWLog.i("finish...");
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else{
			showDialog(FLINISH_APP);
		}
	}


	/**
	 * Adds a 320 x 52 dp ad banner, bottom-centred in the root layout, and keeps ad configuration
	 * for 5 minutes (1000 * 60 * 5 = 300000 ms).
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		
		final float DENSITY = getResources().getDisplayMetrics().density;

		int adWidth = 320;
		int adHeight = 52;

		// dp are converted to pixels rounded to nearest: at density 1.5 the width is 320 * 1.5 +
		// 0.5 = 480.5, so 480 px, and the height is 52 * 1.5 + 0.5 = 78.5, so 78 px.
		int scaledWidth = (int) (adWidth * DENSITY + 0.5f);
		int scaledHeight = (int) (adHeight * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		
		layout.invalidate();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id){
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			dialog = dialog_load_data;
			break;
		case NO_DATA:
			dialog = dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			break;
		case FLINISH_APP:
			dialog = (new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										android.content.DialogInterface dialog,
										int which) {
								}

							})
					.create());
			
			break;
		case NO_SEARCH_DATA:
			dialog = dialog_no_search_data = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			break;
		case NO_FAVORITE_DATA:
			dialog = dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			break;
		case NO_HISTORY_DATA:
			dialog = dialog_no_history_data = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(
					R.string.upload_licensed).setPositiveButton(
					R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent it = new Intent(context,
									UploadActivity.class);
							startActivity(it);
						}

					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(
								android.content.DialogInterface dialog,
								int which) {
						}

					}).create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
    }
	
	@Override
	public void adWhirlGeneric() {
		
	}
	
	/**
	 * Loads the app properties and may suggest another app. After a successful load and a positive
	 * alert time, it caches that app's icon, waits the configured number of seconds, and
	 * broadcasts ALERT_MESSAGE_ACTION with the app's details only when the package is not
	 * installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer>{
		
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;

		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://api.example/status.php");
			DalvonixProp result = DataCenter.loadAppProp();
			// When the properties fail to load, app.getProp() stays as before, and the share menu
			// stays inactive if nothing was loaded.
			if(result==null){
				return NET_ERROR ;
			}
			app.setProp(result);
			if(result.getRecoment_alert_time()<=0){
				return NO_ALERT;
			}
			Bitmap bitmap = DalvonixTools.cacheCategoryImage(context, result.getRecommend_app_icon());
			if(bitmap==null){
				return NET_ERROR;
			}
			
			try {
				// The alert time is in seconds; 30 becomes a 30000 ms sleep on this pool thread.
				Thread.sleep(result.getRecoment_alert_time()*1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			try {
				getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
				// already installed: no alert
				return 6;
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			
			// Only NEED_INSTALL and NEED_UPDATE broadcast; the others just log.
			switch(result){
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
			}
			
		}
	}
	
	/**
	 * Downloads one slot's thumbnail on app.tpe. It is abandoned if the user has moved more than
	 * one page away, and it shows the slot's progress bar only for the current page.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;
		public LoadImageThread(int page,int position){
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			if(Math.abs(page-currPage)>1)
				return;
			if(page==currPage){
				Message msg = handler.obtainMessage();
				msg.what = 8;
				msg.arg1 = page;
				msg.arg2 = position;
				msg.sendToTarget();
			}
			String url = "";
			
			// Server statuses take the thumbnail from the cached list; local statuses rewrite the
			// stored URL to its "s240" size. A slot beyond the list leaves url empty.
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if(bean!=null && position<bean.size())
					url = bean.get(position).thumbnail;
				break;
			case 3:
			case 4:
				List<String> urls = app.createCurrPageData(page);
				if(position<urls.size())
					url = StringUtil.reDoUrl(urls.get(position),"s240");
				break;
			}

			// runUrls is shared with LoadImageListThread so the same URL is never fetched twice at
			// once; a second request for an in-flight URL just returns. The URL is removed after
			// the fetch whether or not it succeeded.
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if(bitmap!=null){
				// By the time the download ends the user may have moved on, so only a current-page
				// bitmap is posted; any other is recycled at once.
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
			return;
		}
		
	}

	/**
	 * Main-thread side of the image loading. 1 queues a LoadImageThread under the same page-range
	 * check handler uses for lists, and 3 hands a bitmap to onShowImage.
	 */
	Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bitmap bitmap;
			switch(msg.what){
			case 1: // load one image
				int page = msg.arg1;
				if(page > 0 && page<=pageCount && Math.abs(page-currPage)<=1){
					app.tpe.execute(new LoadImageThread(page,msg.arg2));
				}
				break;
			case 3: // show a loaded image
				bitmap = (Bitmap)msg.obj;
				onShowImage(msg.arg1, msg.arg2, (bitmap==null)?true:false, bitmap);
				break;
			}
		}
		
	};

	/**
	 * Fetches one page's wallpaper list on app.tpe and stores it in DalvonixApp.cache under that
	 * page's URL. For each entry it then posts a thumbnail already in the file cache or queues a
	 * LoadImageThread to download it. The spinner is shown and hidden only for the current page.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		public LoadImageListThread(int page){
			this.page = page;
		}

		@Override
		public void run() {
			if(Math.abs(page-currPage)>1)
				return;
			if(page == currPage){
				handler.sendEmptyMessage(4);
			}
			String url = app.currURL(page);
			if(DalvonixApp.runUrls.contains(url)){
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);
			Bitmap bitmap;
			if(result!=null&&result.size()>0){
				DalvonixApp.cache.put(url, result);
				// The list stays cached even if the user has moved more than a page away, but no
				// images are loaded for it then.
				if(Math.abs(page-currPage)>1)
					return;
				handler.sendEmptyMessage(5);
				for(int i=0;i<result.size();i++){
					DalvonixWallpaper bean = result.get(i);
					bitmap = DalvonixTools.readImage(context, bean.thumbnail);
					if(bitmap==null){
						app.tpe.execute(new LoadImageThread(page,i));
					}else{
						// Neighbour-page bitmaps are posted too; onShowImage discards and recycles
						// them, and the page is redrawn from the file cache when it is reached.
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = i;
						msg.obj = bitmap; 
						msg.what = 3;
						msg.sendToTarget();
					}
				}
			}else if(page == currPage){
				handler.sendEmptyMessage(5);
			}
		}
		
	};
	
	/**
	 * Works out pageCount for the current status behind a progress dialog, then either draws the
	 * page through onChangeBegin on the UI thread or sends handler message 6 when there is nothing
	 * to show.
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
				String url = app.currURL(0);
				// Page counts are cached by the status's base URL (currURL(0)). Only positive
				// counts are stored, so a failed or empty load is asked again next time.
				if(DalvonixApp.pageCache.containsKey(url)){
					pageCount = DalvonixApp.pageCache.get(url);
				}else{
					pageCount = DataCenter.LoadPageCount(url);
					if(pageCount>0)
						DalvonixApp.pageCache.put(url, pageCount);
				}
				break;
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if(localTemp!=null&&localTemp.size()>0){
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages, 8
					// give 2, and an empty list skips this and sets 0.
					pageCount = (localTemp.size()-1)/4+1;
				}else{
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}

			if(pageCount>0){
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++)
					pagenum[i] = page + " " + (i + 1);
				// publishProgress moves onChangeBegin onto the UI thread, because it touches
				// views.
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
			if(dialog_load_data!=null&&dialog_load_data.isShowing())
				dialog_load_data.dismiss();
		}
	}
	
	/**
	 * Runs every minute on the Timer thread. It counts the app's private files whose names do not
	 * start with "cate_", and when there are more than 10 it deletes all of them. "cate_" files
	 * are kept, and for every status from 1 to 5 the others are removed.
	 */
	class CacheFileMonitorTimer extends TimerTask{
		@Override
		public void run() {
			String[] files = fileList();;
			if(files!=null&&files.length>0){
				AWLog.i("curr cache file count :"+files.length);
				int count = 0;
				for(String s : files){
					if(!s.startsWith("cate_"))
						count++;
				}
				if(count>10){
					for(String path : files){
						if(path.startsWith("cate_"))
							continue;
						switch(app.getStatus()){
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
	
	/**
	 * Uploads stored operation logs once at least 30 have built up, concatenating each log's
	 * toString into one body. Logs are deleted by id only when the server replies "1", so after a
	 * failed upload they stay for the next run.
	 */
	class SendOperateLogTimer extends TimerTask{

		@Override
		public void run() {
			ArrayList<DalvonixOperateLog> logs = app.getDb().showOperateLog();
			if(logs==null||logs.size()<30){
				return;
			}
			StringBuffer sb = new StringBuffer();
			Iterator<DalvonixOperateLog> iterator = logs.iterator();
			while(iterator.hasNext()){
				DalvonixOperateLog log = iterator.next();
				sb.append(log.toString());
			}
			AWLog.i("log:"+sb.toString());
			String url = "http://api.example/operation.php";
			String result = HttpUtils.postOperateLog(url, sb.toString());
			AWLog.i("operate log result :"+result);
			if("1".equals(result)){
				iterator = logs.iterator();
				while(iterator.hasNext()){
					DalvonixOperateLog log = iterator.next();
					app.getDb().deleteOperateLog(log.getId());
				}
			}
		}
		
	}

	
}
