/*
 * Shows wallpapers as a grid of four thumbnails per page and pages through them with horizontal
 * flings between two alternating RelativeLayouts, with a second ViewFlipper child that lists
 * categories. LoadPageCountTask first works out the page count. onChangeBegin then fills the
 * current page from the server-list cache or from local favorites and history, and posts delayed
 * messages that run LoadImageListThread and LoadImageThread on the shared app.tpe pool. Worker
 * runnables touch views only through handler and imageHandler messages, and each result is dropped
 * unless its page is still currPage. currPage, pageCount, the app status, the static cache maps
 * and runUrls are shared with those threads. Timer tasks prune cached files and upload operation
 * logs, while InitAppTask loads app properties and may broadcast a recommendation.
 */
package com.dalvonix.carhzwallpapers;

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
import com.dalvonix.carhzwallpapers.adapter.MyAdapter;
import com.dalvonix.carhzwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.carhzwallpapers.data.DalvonixCategory;
import com.dalvonix.carhzwallpapers.data.DalvonixOperateLog;
import com.dalvonix.carhzwallpapers.data.DalvonixProp;
import com.dalvonix.carhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.carhzwallpapers.data.DataCenter;
import com.dalvonix.carhzwallpapers.util.AWLog;
import com.dalvonix.carhzwallpapers.util.DalvonixTools;
import com.dalvonix.carhzwallpapers.util.HttpUtils;
import com.dalvonix.carhzwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for every button and as the gesture listener for both page
 * containers, so taps and flings on either grid reach the same methods.
 */
public class WallpapersBoxActivity extends Activity implements AdWhirlLayout.AdWhirlInterface,View.OnClickListener,GestureDetector.OnGestureListener {
	/**
	 * Order tags handed to app.setUrlType; the three order buttons pick them, and buttonCheck
	 * highlights the matching button.
	 */
	private static final String LATEST="_LATEST";
	
	private static final String POPULAR="_POPULAR";
	
	private static final String RANDOM="_RANDOM";

	/**
	 * Main-thread handler fed by workers and by this activity itself. Codes: 2 prefetches a page
	 * list, 6 reports no data, 4 and 5 show and hide the spinner, 8 shows a tile's progress, and
	 * UPLOAD_DIALOG closes a no-data dialog.
	 */
	Handler handler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 2://预读图片列表
				int page=msg.arg1;
				// A list fetch runs only for a page in 1..pageCount, at most one away from
				// currPage and not yet cached. With currPage 3 and pageCount 3, a request for page
				// 4 is dropped and page 2 is fetched only if uncached.
				if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=1&&app.getCacheData(page)==null)
				app.tpe.execute(new LoadImageListThread(page));
				break;
			case 6://没有数据
				for(int i=0;i<4;i++){
					// Each pass sets both pageCount and currPage to 1 before blanking slot i, so
					// with no data the fling handlers refuse to page either way.
					onShowImage(pageCount=currPage=1,i, false, null);
				}
				// Statuses 1 and 5 share the generic no-data dialog; search, favorites and history
				// each have their own text.
				switch(app.getStatus()){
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
				}	
				
				// The dialogs have no buttons, so this message closes them automatically after two
				// seconds.
				Message msgs=handler.obtainMessage();
				msgs.what=UPLOAD_DIALOG;
				handler.sendMessageDelayed(msgs, 2000);
				
				break;
			case 4://开始加载
				loading.setVisibility(View.VISIBLE);
				break;
			case 5://加载完成
				loading.setVisibility(View.GONE);
				break;
			case 8://显示图片加载进度
				int pages=msg.arg1;
				int posis=msg.arg2;
				showImageProcess(pages, posis);
				break;
			case UPLOAD_DIALOG://关闭没有数据的提示框
				// Outside search, closing the dialog also flips the ViewFlipper to its other
				// child; in search it returns focus to the box so the user can type a new query.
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
	 * One timer thread runs both TimerTasks scheduled in startJob; onDestroy cancels it.
	 */
	Timer timer=new Timer();
	
	//从下载线程值获取
	Handler imageHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			// Code 1 queues a single-thumbnail download for page arg1 and slot arg2 if that page
			// is still within one of currPage; code 3 draws the bitmap carried in obj.
			switch(msg.what){
			case 1://预读
				
				int pages=msg.arg1;
				if(pages>0&&pages<=pageCount&&Math.abs(pages-currPage)<=1)
				app.tpe.execute(new LoadImageThread(pages, msg.arg2));
				break;
			case 3://读取图片
				
				Bitmap bitmap=(Bitmap) msg.obj;
				// A null bitmap is drawn as the placeholder background rather than an empty slot.
				onShowImage(msg.arg1, msg.arg2, bitmap!=null?false:true, bitmap);
				break;
				
			}
		}
	    
	    
	};
	
	
	/**显示多张图*/
	private void onShowImage(int page,int position,boolean discolor,Bitmap bitmap){
		//判断与当前的页数
		
		if(page!=currPage){
			// The page changed while the bitmap was being loaded, so it is freed without ever
			// being drawn and no view is touched.
			if(bitmap!=null){//页码改变了,回收Bitmap
			   bitmap.recycle();
			 }
		   return;
		}		
		
		ArrayList<ImageView> imageViews;
		// The visible container is the page now shown; onFling makes the incoming container
		// visible before onChangeBegin, so tiles land on the new grid.
		if(view1.getVisibility()==View.VISIBLE){
			 imageViews=imageViewMap.get("view1");
		 }else{
			 imageViews=imageViewMap.get("view2");
		 }
		
		 // position must be 0..3, because each list in imageViewMap holds exactly four views in
		 // slot order.
		 ImageView imageview = imageViews.get(position);
		 
		 if(bitmap!=null){
		  // The slot's spinner, made visible by showImageProcess, is hidden only when a real
		  // bitmap arrives.
		  processs.get(position).setVisibility(View.GONE);
		  imageview.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		  imageview.setImageBitmap(bitmap);		
		   
		 }else{
		 imageview.setImageBitmap(null);
		 }
		 // true draws the placeholder background (still loading); false clears it, which is used
		 // for slots beyond the end of the page's list.
		 if(discolor){
		 imageview.setBackgroundResource(R.drawable.imageback);}
		 else {
		  imageview.setBackgroundDrawable(null);//自动将背景置空
		 }
		
	}   
    
	private static final String ALERT_MESSAGE_ACTION="com.dalvonix.carhzwallpapers.alert";
	
	/**
	 * Dialog ids for showDialog and onCreateDialog. UPLOAD_DIALOG's value 7 also serves as a
	 * handler message code, which is a separate numbering.
	 */
	private static final int NO_DATA=2;
	private static final int NO_SEARCH_DATA=4;
	private static final int NO_FAVORITE_DATA=5;
	private static final int NO_HISTORY_DATA=6;
	private static final int ALERT_LOAD_DATA=1;
	private static final int FLINISH_APP=3;
	private static final int UPLOAD_DIALOG=7;
	
	private static final int MENU_INFO=1;
	private static final int MENU_APP=2;
	private static final int MENU_PREFERENCES=4;
	private static final int MENU_UPLOAD=5;
	private static final int MENU_SHARE=6;
	
	/**
	 * Application object holding the status, URL type, current URL and page caches; worker threads
	 * read it concurrently with the UI.
	 */
	private DalvonixApp app;
	private ViewFlipper viewFlipper;
	/** 搜索框 */
    public EditText searchtext;
    /**得到对应列表*/
    private MyAdapter myAdapter;
    
    private MyGalleryAdapter galleryAdapter;
	private ExpandableListView catelist;
    
    public GestureDetector mGestureDetector;
    
    public RelativeLayout view1,view2;
    
    /**
     * Keys "view1" and "view2" map to the four ImageViews of each container, built in initMainView
     * in the same slot order as processs.
     */
    private HashMap<String,ArrayList<ImageView>> imageViewMap;
    
	/**
	 * Worker runnables compare their page with this value, both before and after blocking calls,
	 * to drop stale work.
	 */
	private int currPage;//主页面当前页面:1~N
	/** 页码按钮 */
	private TextView btn_page;
	
	private TextView btn_popular,btn_latest,btn_random;

    private Animation right_in,left_out,in_left,out_right;
    
    /**
     * Direction of the last fling; willLoadMore fetches the neighbour in this direction first.
     */
    private boolean isNext;
    
    private ArrayList<ProgressBar> processs;
    
    private ProgressBar press_load_category;
    
    private ProgressBar loading;
    /** 种类滚动条 */
    private Gallery categallery;
    
    private Context context;
    /**
     * Labels for the page picker, rebuilt by LoadPageCountTask; index i stands for page i+1.
     */
    private String []pagenum;

	/**
	 * Zero means no data. It is written from LoadPageCountTask's background thread and from
	 * handler code 6.
	 */
	private int pageCount;
	
	private RelativeLayout view_search;
	
	private LinearLayout view_menus;
	
	private ImageView btn_toggle_search;
	
    /**
     * onCreateDialog assigns these the first time each dialog is shown; until then they are null,
     * which the handler checks before dismissing.
     */
    public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_history_data;
	public ProgressDialog dialog_load_data;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    AWLog.i("onCreate...");
		
		context=this;
		
		app=(DalvonixApp) getApplication();
		
		// A window feature must be requested before setContentView, so the fullscreen, no-title
		// mode is set here, and only when DalvonixApp.DH is at most 480.
		if(DalvonixApp.DH<=480){
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
		  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	    
		setContentView(R.layout.wallpaperbox);
		
		// Order matters: initView and initMainView find the widgets that changeAppStatus and the
		// loaders use, so status 1 is started last.
		initView();
		
		initAdView();
		
		initAnimation();
		
		initMainView();
		
		changeAppStatus(1);

	}

    /** 状态:1 最新,2 搜索,3 收藏,4 历史,5 分类 */
    private void changeAppStatus(int status){
    	if(status==2 && searchtext.getText().length()==0){
    	  DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
    	  return;
    	}
    	if(app.getStatus()!=status){
		  // The status is stored before the switch; an empty search is turned away above, before
		  // the status changes.
		  app.setStatus(status);//host will change
	    }
    	
    	// Status 1 resets to the latest-order default URL and goes through startJob for the
    	// network check and timers. The other statuses only restart at page 1 and recount pages.
    	switch(app.getStatus()){
    	case 1:	
    		currPage=1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
    		startJob();   		
    		break;
    	case 2:
    		if(searchtext.getText().length()==0){
    		  DalvonixTools.tolMessage(this, getString(R.string.input_not_null));
    		  return;
    		}
    		app.setSearch_key(searchtext.getText().toString());
    		InputMethodManager imm =  (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
    	    // The keyboard is hidden using the search box's window token, so the results grid is
    	    // not covered.
    	    imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);//强制隐藏键盘 
    	    buttonCheck(3);
    		currPage=1;  		
	    	new LoadPageCountTask().execute(0);   		
    		break;
    	case 3:
    		buttonCheck(3);
    		currPage=1;
	    	new LoadPageCountTask().execute(0);  		
    		break;
    	case 4:
    		buttonCheck(3);
    		currPage=1;
	    	new LoadPageCountTask().execute(0);
    		break;
    	case 5:
    		currPage=1;
	    	new LoadPageCountTask().execute(0);
    		break;
    }
    
  } 
    
    
    /**
     * Highlights one of the three order buttons: the selected one gets white text and its select
     * drawable, the others black text and unselect drawables. Any other id, such as the 3 passed
     * from changeAppStatus, reaches the default branch and clears all three.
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
		default://几个都不选中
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
	 * Triggered by message 8 when LoadImageThread starts downloading a tile of the current page;
	 * the spinner stays until onShowImage receives the bitmap.
	 */
	private void showImageProcess(int page,int position){
		 processs.get(position).setVisibility(View.VISIBLE);
		//判断与当前的页数
		   onShowImage(page, position,true, null);
	  }
    
    
	
    /**
     * Without an active network a dialog is shown whose button sets isflinish, so finish() really
     * closes the activity instead of asking again.
     */
    private void startJob() {
    	ConnectivityManager connec =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(connec.getActiveNetworkInfo()==null){
    		new AlertDialog.Builder(WallpapersBoxActivity.this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure,
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog , int whichButton) {
			        	isflinish=true;
			        	finish();
			        }
			}).show();
    	}else{
    	  //定期检查cache缓存目录文件数
    	  CacheFileMonitorTimer task=new CacheFileMonitorTimer();
  		  // Cache pruning first runs after one minute and then every minute; the log upload, when
  		  // enabled, starts after two minutes and repeats every five.
  		  timer.schedule(task,60*1000,60*1000);
  		  
          if(DalvonixApp.is_log){//定期扫描日志,发送给服务器
  		    timer.schedule(new SendOperateLogTimer(), 120*1000, 5*60*1000);
          }  		  
  		  	
    	  new LoadPageCountTask().execute(0);
    	  
    	  // From API 11, execute() runs AsyncTasks one at a time, so the thread pool executor lets
    	  // InitAppTask, which may sleep, run beside LoadPageCountTask instead of waiting behind
    	  // it.
    	  if(android.os.Build.VERSION.SDK_INT>=11)
    	    new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    	  else
    	    new InitAppTask().execute(0);
    	}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i(("onDestory..."));
		if(timer!=null){
		  // Cancelling stops later runs of both timer tasks once the activity is gone.
		  timer.cancel();
		}
		
	}


	/**
	 * Redraws currPage: statuses 1, 2 and 5 come from the server-list cache, 3 and 4 from local
	 * photo lists. It then updates the counter and prefetches neighbours. Fling, the page picker
	 * and LoadPageCountTask all call it.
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
		//显示页面计数
		btn_page.setText(currPage+"/"+pageCount);	
		//预读前后两页
		willLoadMore(currPage);
		
	}
	
	/**
	 * Example: with isNext true and page 5, the list for page 6 is requested after 2000 ms and
	 * page 4 after 3000 ms; after a backward fling the delays swap. Handler code 2 drops 0,
	 * pageCount+1 and pages already cached.
	 */
	private void willLoadMore(int page){
		int time1,time2;
		if(isNext){
			time1=2000;
			time2=3000;
		}else{
			time1=3000;
			time2=2000;
		}	
		
		//预读图片列表
		Message msg1=handler.obtainMessage();
		msg1.what=2;
		msg1.arg1=page+1;
		handler.sendMessageDelayed(msg1, time1);
		
		Message msg2=handler.obtainMessage();
		msg2.what=2;
		msg2.arg1=page-1;
		handler.sendMessageDelayed(msg2, time2);
	}
	 
	
	/**显示本地缓存*/
	private void readCacheForLocal(int page) {
		// Local entries are page slices from app.createCurrPageData. Each is read as its "s240"
		// variant via StringUtil.reDoUrl, the same conversion LoadImageThread applies before
		// downloading.
		List<String> data=app.createCurrPageData(page);				
		loading.setVisibility(View.GONE);
		for(int i=0;i<4;i++){
            if(i<data.size()){
            	String url=data.get(i);
				Bitmap bitmap=DalvonixTools.readImage(context, StringUtil.reDoUrl(url,"s240"));
				onShowImage(page, i,true, bitmap);		
				if(bitmap==null){//预读图片
					Message msg=imageHandler.obtainMessage();
					msg.what=1;
					msg.arg1=page;
					msg.arg2=i;
					// A missing thumbnail is downloaded after 500 ms through imageHandler code 1,
					// which checks again on delivery that the page is still within one of
					// currPage.
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}else{
				onShowImage(page,i, false, null);
			}
		}
	}


	/**显示网络缓存*/
	private void readCacheForServer(final int page){
		
		// A null list means the page's listing has not been fetched: the tiles are blanked and
		// handler code 2 starts LoadImageListThread after 500 ms.
		ArrayList<DalvonixWallpaper> beans=app.getCacheData(page);
		
		if(beans==null){
			
			for(int i=0;i<4;i++){			
				onShowImage(page,i,false, null);				
			}
		   //预读图片列表
		   Message msg=handler.obtainMessage();
		   msg.what=2;
		   msg.arg1=page;
		   handler.sendMessageDelayed(msg, 500);
		}else{
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			
			for(int i=0;i<4;i++){
				
				if(i<beans.size()){
					// Thumbnails already stored are shown at once; the rest get the placeholder
					// and a delayed download.
					Bitmap bitmap=DalvonixTools.readImage(this, beans.get(i).thumbnail);
					onShowImage(page, i,bitmap==null?true:false, bitmap);
					if(bitmap==null){//预读图片
						Message msg=imageHandler.obtainMessage();
						msg.what=1;
						msg.arg1=page;
						msg.arg2=i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				}else{
					// Slots past the list's end are blanked without placeholder; for example, a
					// last page with two wallpapers leaves slots 2 and 3 empty.
					onShowImage(page,i, false, null);
				}
			}
						
		}
	
		
	}
	
	
	 @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu);
		  
		  // Every item has order 0, so the menu shows them in the order they are added.
		  menu.add(0, MENU_INFO, 0, getText(R.string.info))
		             .setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		  menu.add(0, MENU_APP, 0, getText(R.string.more_app))
         .setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		  menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
          .setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		  menu.add(0, MENU_SHARE, 0, getText(R.string.share))
          .setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		  
		 menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
            .setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P'); 
		 return true;
	  }
	  
	  

	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
		    boolean handled;
		    Intent i,it;
		    switch (item.getItemId()) {
		    case MENU_INFO:
		    	i=new Intent(this,FeedBack.class);
		    	startActivity(i);
		    	handled=true;
		      break;
		    case MENU_APP:
		    	// The market URI needs a store app; without one the ActivityNotFoundException is
		    	// caught and only logged.
		    	Uri uri=Uri.parse("market://search?q=pub:SamplePublisher");
		    	it=new Intent(Intent.ACTION_VIEW,uri);
		    	try {
		    		startActivity(it);
		    	} catch (ActivityNotFoundException e) {
		    		AWLog.i("no activity to open " + uri);
		    	}
		    	handled=true;
		    	break;
		    case MENU_PREFERENCES:
		    	it = new Intent(this, SettingActivity.class);
            	startActivity(it);
            	handled=true;
		      break;
		    case MENU_SHARE://分享
		    	DalvonixProp prop=app.getProp();
		    	// Sharing needs the properties that InitAppTask stores and a share title accepted
		    	// by StringUtil.isNotNull; otherwise the item is consumed without action.
		    	if(prop != null && StringUtil.isNotNull(prop.getShare_app_title())){
		    	final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		    	shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
		    	shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
		    	shareIntent.setType("text/plain");
		    	startActivity(shareIntent);  
		    	   }
		    	handled=true;
		    	break;
		    case MENU_UPLOAD:
		    	showDialog(UPLOAD_DIALOG);
		      
		    default:
		      handled = super.onOptionsItemSelected(item);
		      break;
		    }
		    return handled;
		  }
		    
	  /**初始化动画*/
		public void initAnimation(){
			   // The four slide animations are shared by page flings and by the search and menu
			   // toggle.
			   right_in=AnimationUtils.loadAnimation(this, R.anim.push_right_in);
			   left_out=AnimationUtils.loadAnimation(this, R.anim.push_left_out);		   
			   in_left=AnimationUtils.loadAnimation(this, R.anim.push_in_left);
			   out_right=AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		   }
		   /**菜单搜索框切换*/
		private void toggleSearchAndMenu() {
			// Leaving search goes back to status 5 and reloads the listing for the current URL.
			// Opening search changes no status; the search starts only from btn_search.
			if(view_search.getVisibility()==View.VISIBLE){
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
			// Both branches end by drawing placeholders on all four tiles of currPage; after
			// opening search they stay until a search runs.
			for(int i=0;i<4;i++){
				onShowImage(currPage, i, true, null);
			}//显示加载中
		}

	    @Override
		public void onClick(View v) {
			Intent i;
			switch (v.getId()){
			case R.id.info:
				i=new Intent(this,FeedBack.class);
		    	startActivity(i);
				break;
				
			// The category list is loaded, or taken from the static cache, while the ViewFlipper
			// shows the category page.
			case R.id.btn_tags:
		    	new LoadCategorysTask().execute(true);		    	
		    	viewFlipper.showNext();
				break;
			// Each order button stores its tag and then recounts pages through status 5 for the
			// same current URL, starting again at page 1.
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
			case R.id.btn_page://显示页面列表
				new AlertDialog.Builder(WallpapersBoxActivity.this)
				.setTitle(R.string.page_num)
				.setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener(){
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// The list index is zero-based, so picking the third label (which is 2)
						// goes to page 3. The current container is redrawn in place with no
						// animation.
						currPage=which+1;						
						onChangeBegin();
					}
					
				})
				.show();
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
			// Returning true claims the touch, so the detector keeps receiving the gesture and can
			// report a tap or fling.
			return true;
		}
		
		/**点击图片,打开大图*/
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The tap is mapped to slot 0..3 by DalvonixTools.get4Position. A slot is opened only
			// if a list exists for currPage and has an item in that slot; PhotoActivity gets the
			// slot, page count and page.
			int position=-1;
			switch(app.getStatus()){
			case 1:
			case 2:
			case 5:
				if(DalvonixApp.cache.containsKey(app.currURL(currPage))){
					ArrayList<DalvonixWallpaper> beans=DalvonixApp.cache.get(app.currURL(currPage));
					if(beans!=null&&beans.size()>0){
						position=DalvonixTools.get4Position(e.getX(), e.getY());
						if(position>=beans.size())
							return false;
						break;
					}
				}
				// A missing or empty cached list leaves nothing to open.
				return false;
			case 3:
			case 4:
				List<String> data=app.createCurrPageData(currPage);
				position=DalvonixTools.get4Position(e.getX(), e.getY());
				if(position>=data.size())
					return false;
				break;
			}
			if(position>=0){
				Intent i=new Intent(this,PhotoActivity.class);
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
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			AWLog.d("...onFling...");
			// More than 250 px of vertical travel means the gesture is not treated as a page turn.
			if ( Math.abs(e1.getY()-e2.getY())>250 )   
			        return false;   
			
			//前翻  
			if(e1.getX()-e2.getX()>100 && Math.abs(velocityX)>200){
				
				if(currPage>=pageCount){
					DalvonixTools.tolMessage(context, getString(R.string.lastpage));
					return false;
				}	
				currPage+=1;
				
				// The containers swap visibility before onChangeBegin so the new page draws into
				// the incoming one, which then slides in from the right as the old one leaves
				// left.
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
			}else if(e2.getX()-e1.getX()>100 && Math.abs(velocityX)>200){   
				//后翻 
				if(currPage<=1){
					DalvonixTools.tolMessage(context, getString(R.string.firstpage));
					return false;
				}
				currPage-=1;
				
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
		
		@Override
		public void onLongPress(MotionEvent e) {
			
			
		}
		
		
		
		private void initMainView(){
			// Slot ids are listed in the fixed order 0..3 that onShowImage uses as positions.
			int []imgs1={R.id.img1_0,R.id.img1_1,R.id.img1_2,R.id.img1_3};
			ArrayList<ImageView> imageViews1=new ArrayList<ImageView>();
			for(int i=0;i<imgs1.length;i++)
				imageViews1.add((ImageView)findViewById(imgs1[i]));
			
			
			int []imgs2={R.id.img2_0,R.id.img2_1,R.id.img2_2,R.id.img2_3};
			ArrayList<ImageView> imageViews2=new ArrayList<ImageView>();
			for(int i=0;i<imgs2.length;i++)
				imageViews2.add((ImageView)findViewById(imgs2[i]));
			
			imageViewMap=new HashMap<String, ArrayList<ImageView>>();
			imageViewMap.put("view1",imageViews1);
			imageViewMap.put("view2",imageViews2);
			
			view1=(RelativeLayout) findViewById(R.id.view1);
			
			view2=(RelativeLayout) findViewById(R.id.view2);
			 //创建手势检测器  
	      mGestureDetector = new GestureDetector(this); 
	      
	      // Both containers pass their touches to one detector, so gestures work on whichever grid
	      // is visible.
	      view1.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
	    	  
	      });
	      
	      view2.setOnTouchListener(new View.OnTouchListener(){

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mGestureDetector.onTouchEvent(event);
				}
	    	  
	      });
	      
	      view1.setLongClickable(true);
	      view2.setLongClickable(true);
		}


		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		

		private void initView(){
			// Views used later by the handlers, loaders and dialogs are looked up once here;
			// clickable ones report to this activity's onClick.
			view_menus=(LinearLayout)findViewById(R.id.view_menus);
			findViewById(R.id.btn_tags).setOnClickListener(this);
			findViewById(R.id.btn_home).setOnClickListener(this);
			viewFlipper=(ViewFlipper) findViewById(R.id.viewFlipper);
			
			//首页按钮
			btn_popular=(TextView)findViewById(R.id.btn_popular);
			btn_popular.setOnClickListener(this);
			btn_latest=(TextView)findViewById(R.id.btn_latest);
			btn_latest.setOnClickListener(this);
			btn_random=(TextView)findViewById(R.id.btn_random);
			btn_random.setOnClickListener(this);
			
			findViewById(R.id.btn_search).setOnClickListener(this);
			findViewById(R.id.btn_upload).setOnClickListener(this);
			findViewById(R.id.info).setOnClickListener(this);
			
			btn_toggle_search=(ImageView)findViewById(R.id.btn_toggle_search);
			btn_toggle_search.setOnClickListener(this);
			//加载进度条
	        loading=(ProgressBar)findViewById(R.id.loading);
	        press_load_category=(ProgressBar)findViewById(R.id.press_load_category);
	        
	        // Progress bars are kept in slot order 0..3, matching the image lists, so one position
	        // addresses a tile and its spinner.
	        int []processid={R.id.process0,R.id.process1,R.id.process2,R.id.process3};
	        processs=new ArrayList<ProgressBar>();
	        for(int i=0;i<processid.length;i++){
	        	processs.add((ProgressBar)findViewById(processid[i]));
	        }
	        
	         //页码
	        btn_page=(TextView)findViewById(R.id.btn_page);
	        btn_page.setOnClickListener(this);
	        
	     
	        view_search=(RelativeLayout)findViewById(R.id.view_search);
	        searchtext=(EditText)findViewById(R.id.searchtext);
	        
	        catelist=(ExpandableListView) findViewById(R.id.catelist);
	        catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){

				@Override
				public boolean onChildClick(ExpandableListView parent, View v,
						int groupPosition, int childPosition, long id) {
					viewFlipper.showNext();
					// "Favorites" and "History" are the two entries that LoadCategorysTask seeds
					// under the "My" group. Any other entry loads its source URL in latest order
					// under status 5 and is logged as ViewCategory.
					DalvonixCategory ac=DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				    //加载数据 
				    if("Favorites".equals(ac.getTitle())) {				   	    	
				    	changeAppStatus(3);				    	
				    }else if("History".equals(ac.getTitle())){
				    	changeAppStatus(4);
				    }else{
				    	app.setCurrUrl(ac.getSourceurl());
				    	app.setUrlType(LATEST);
				    	buttonCheck(R.id.btn_latest);
                        app.getDb().saveOperationLog("ViewCategory", app.getCurrUrl());
				    	changeAppStatus(5);
				    }	
					return false;
				}
	        	
	        });
	        
	        categallery=(Gallery) findViewById(R.id.categallery);
	        categallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					view.setBackgroundResource(R.drawable.button_all_radius_unselect);
					// The gallery and the list are both built from categoryTag, so the gallery
					// position is also the index of the matching list group.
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

		 @Override
		 public void finish() {
			 AWLog.i("finish...");
			 if(isflinish){
			   app.getDb().dbHelper.close();//只有当关闭程序时才正式关闭数据库
			   super.finish();
			 }else{
			   showDialog(FLINISH_APP);
			 }
		 }
		 

		 /**
		  * Set only by the exit confirmation and by the no-network dialog.
		  */
		 private boolean isflinish=false;		
		
		/**
		 * 广告
		 */
		private void initAdView() {
			//设置广告管理
			AdWhirlManager.setConfigExpireTimeout(1000*60*5);
			AdWhirlTargeting.setTestMode(false);
			AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
			
			// Calculate the width
			final float scale = this.getResources().getDisplayMetrics().density;
			// dp are converted to px with rounding; at density 1.5 the ad is (int)(480.5) = 480 by
			// (int)(78.5) = 78 px, placed bottom-centre in the root layout.
			int adWidth = (int) (320 * scale + 0.5f);
			int adHeight = (int) (52 * scale + 0.5f);
			
			RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
			adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);				
			RelativeLayout layout=(RelativeLayout) findViewById(R.id.wallpaperbox);				
			layout.addView(adWhirlLayout, adWhirlLayoutParams);
			layout.invalidate();
			
		}
		
		
		

		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog=null;
			switch(id){
			case ALERT_LOAD_DATA://显示读取进度对话框
				dialog_load_data = new ProgressDialog(this);
				dialog_load_data.setMessage(getString(R.string.load_data));
				dialog_load_data.setIndeterminate(true);
				dialog_load_data.setCancelable(true);
				dialog=dialog_load_data;
				break;
			// The no-data dialogs have no buttons; handler message UPLOAD_DIALOG closes them two
			// seconds later.
			case NO_DATA:
			   //显示没有读到数据提示框
				dialog_no_data=new AlertDialog.Builder(WallpapersBoxActivity.this)
							.setMessage(R.string.no_data)
							.create();
			    dialog=dialog_no_data;
			    break;
			// The positive button sets isflinish and calls finish again, which now passes the
			// guard.
			case FLINISH_APP:
				//显示是否关闭程序对话框
				dialog=new AlertDialog.Builder(WallpapersBoxActivity.this)
				.setMessage(R.string.flinishapp)
				.setPositiveButton(R.string.alert_ok,
               new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						isflinish=true;
						finish();
					}
				})
				.setNegativeButton(R.string.alert_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  
					}
				})
				.create();
				break;
			case NO_SEARCH_DATA:
				// no search data show
				dialog_no_search_data=new AlertDialog.Builder(WallpapersBoxActivity.this)
							.setMessage(R.string.no_search_data)
							.create();
			    dialog=dialog_no_search_data;
				break;
			case NO_FAVORITE_DATA:
				// no favorite data show
				dialog_no_favorite_data=new AlertDialog.Builder(WallpapersBoxActivity.this)
							.setMessage(R.string.no_favorite_data)
							.create();
			    dialog=dialog_no_favorite_data;
				break;
			case NO_HISTORY_DATA:
				// no history data show
				dialog_no_history_data=new AlertDialog.Builder(WallpapersBoxActivity.this)
							.setMessage(R.string.no_histroy_data)
							.create();
			    dialog=dialog_no_history_data;
				break;
			// The positive button opens UploadActivity; cancelling only closes the dialog.
			case UPLOAD_DIALOG:
				// upload 显示上传图片
				dialog=new AlertDialog.Builder(WallpapersBoxActivity.this)
				.setTitle(R.string.upload_title)
				.setMessage(R.string.upload_licensed)
				.setPositiveButton(R.string.alert_ok,
               new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent it=new Intent(context,UploadActivity.class);
						startActivity(it);
					}
				})
				.setNegativeButton(R.string.alert_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					  
					}
				})
				.create();
				break;
			}
			return dialog;
		}
		
		
		
		
		/**
		 * load page count
		 *
		 */
		private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean>{
			
			/**
			 * Runs on the main thread before doInBackground; onPostExecute dismisses the dialog if
			 * it is still showing.
			 */
			@Override
			protected void onPreExecute() {
				showDialog(ALERT_LOAD_DATA);
			}

			@Override
			protected Boolean doInBackground(Integer... params) {
				String serverurl;
				//判断是否有缓存可以读
				switch(app.getStatus()){
				case 1://主页,搜索相关
				case 2:
				case 5:
					// The server page count is stored in pageCache under the page-0 URL, and only
					// when positive, so a failed or empty count is asked again next time.
					serverurl=app.currURL(0);
					if(DalvonixApp.pageCache.containsKey(serverurl)){
					  pageCount=DalvonixApp.pageCache.get(serverurl);
					}else{
					  pageCount=DataCenter.LoadPageCount(serverurl);
					  if(pageCount>0)
						  DalvonixApp.pageCache.put(serverurl, pageCount);
					}
					break;
				case 3:
				case 4:
					ArrayList<String> localTemp=app.getDb().showPhoto(app.getStatus(),null);
					if(localTemp!=null&&localTemp.size()>0){
						app.setLocalPhotos(localTemp);
						// Four photos per page, rounded up: 9 photos give (9-1)/4+1 = 3 pages, 4
						// give 1, and 1 gives 1.
						pageCount=(localTemp.size()-1)/4+1;
					}else{
					  app.setLocalPhotos(new ArrayList<String>());
					  pageCount=0;	
					}
					break;
				}
				if(pageCount>0){
			    	// Labels read "<page> N" from the string resource. publishProgress then runs
			    	// onChangeBegin on the main thread to draw the first page.
			    	pagenum=new String[pageCount];
			    	String page=getString(R.string.page);
			        for(int i=0;i<pageCount;i++){
			    	  pagenum[i]=page+" "+(i+1);
			        }
			        publishProgress(0);
				}else{
				  // Zero pages go to handler code 6, which blanks the grid and shows the status's
				  // no-data dialog.
				  handler.sendEmptyMessage(6);//没有数据
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				onChangeBegin();			
			}

			@Override
			protected void onPostExecute(Boolean result) {
				if(dialog_load_data!=null&&dialog_load_data.isShowing()){
				  dialog_load_data.dismiss();
				}
		
			}
	
		}
		
		
		
		/**
		 * Fetches one page's wallpaper list on app.tpe. Distance from currPage is checked before
		 * and after the blocking call, because the user may fling while it runs.
		 */
		class LoadImageListThread implements Runnable{
			private int page;
			public LoadImageListThread(int page){
				this.page=page;
			}
			@Override
			public void run() {
				if(Math.abs(page-currPage)>1)//提高效率
					return;
				
				Message msg;
				//开始加载动画
				if(page==currPage)
				  handler.sendEmptyMessage(4);
				
				String serverurl=app.currURL(page);
				// runUrls holds the URLs in flight, so repeated prefetch messages for the same
				// page return early.
				if(DalvonixApp.runUrls.contains(serverurl))//正在加载中
					return ;
				
				DalvonixApp.runUrls.add(serverurl);
				ArrayList<DalvonixWallpaper> result=DataCenter.GetImageList(serverurl);	
				
				DalvonixApp.runUrls.remove(serverurl);
	    	    // A non-empty list is cached by URL. Stored thumbnails go to imageHandler as code
	    	    // 3, and missing ones each get their own LoadImageThread.
	    	    if(result!=null&&result.size()>0){
	    	    	//加入缓存
	    	    	DalvonixApp.cache.put(serverurl, result);
	    	        //读取多张
		    	    if(Math.abs(page-currPage)>1)//提高效率
		 				return;
	    		    handler.sendEmptyMessage(5);//终止加载动画,读取图片
		    		//加载图片,并记录位置
	    		    for(int i=0;i<result.size();i++){	
		    			DalvonixWallpaper bean=result.get(i);
		    			Bitmap bitmap=DalvonixTools.readImage(context, bean.thumbnail);
		    			if(bitmap==null){	    				
		    				app.tpe.execute(new LoadImageThread(page, i));
		    			}else{
		    				msg=imageHandler.obtainMessage();
		    				msg.arg1=page;
		    				msg.arg2=i;
		    				msg.obj=bitmap;
		    				msg.what=3;
		    				msg.sendToTarget();
		    			}
		    		}
	    	    	
	    	    }else if(page==currPage){
	    	    	handler.sendEmptyMessage(5);
	    	    }
	    	 
	    	    
		     }
	        
		}
		
		/**
		 * Downloads one thumbnail, addressed by page and slot, on app.tpe and returns it to
		 * imageHandler only if its page is still current.
		 */
		private  class LoadImageThread implements Runnable{
			private int position,page;
			public LoadImageThread(int pages,int posi){
				this.position=posi;
				this.page=pages;
			}
			@Override
			public void run() {
				if(Math.abs(page-currPage)>1)//提高效率
					return;
				Message msg;
				// A spinner is shown for the slot only when this is the page on screen.
				if(page==currPage){//显示图片加载进度
					msg=handler.obtainMessage();
					msg.what=8;
					msg.arg1=page;
					msg.arg2=position;
					msg.sendToTarget();
				}
				String url="";
				// The URL comes from the cached server list for statuses 1, 2 and 5, and from the
				// local page data as its "s240" variant for 3 and 4.
				switch(app.getStatus()){
				case 1:
				case 2:
				case 5:
					ArrayList<DalvonixWallpaper> bean=app.getCacheData(page);
					if(bean!=null && position<bean.size())
					   url=bean.get(position).thumbnail;					
					break;
				case 3:
				case 4:
					List<String> data=app.createCurrPageData(page);
					if(position<data.size())
					   url=StringUtil.reDoUrl(data.get(position), "s240");
					break;
				}
				if(DalvonixApp.runUrls.contains(url))
					return;
				
				// The URL is marked as in flight around the download so another thread for the
				// same tile returns early.
				DalvonixApp.runUrls.add(url);				
				Bitmap bitmap=DalvonixTools.cacheImage(context, url);
				DalvonixApp.runUrls.remove(url);
				
				if(bitmap!=null){//存储对应的位置
					// currPage is checked after the download; bitmaps for pages left meanwhile are
					// recycled here instead of being posted.
					if(page==currPage){//当前页
						msg=imageHandler.obtainMessage();
						msg.arg1=page;
						msg.arg2=position;
						msg.obj=bitmap;
						msg.what=3;
						msg.sendToTarget();
					}else{
						bitmap.recycle();// 页码不同回收
					}
			    }
	   	    
			}
			
		}
		
	/**
	 * Builds the grouped category data in the static DalvonixApp lists and shows it in the
	 * expandable list and the gallery; cover images follow one by one.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean>{
			
			public final int SHOW_CATEGORY=1;			
			public final int SHOW_CATEGORY_IMAGE=2;
			
			@Override
			protected void onPreExecute() {
				press_load_category.setVisibility(View.VISIBLE);
				// doInBackground fills categoryTag and categoryChild in place, so the list shown
				// from an earlier try lets them go until SHOW_CATEGORY gives it a new adapter.
				catelist.setAdapter((MyAdapter) null);
			}

			@Override
			protected Boolean doInBackground(Boolean... params) {
				
				// More than one tag means the "My" group and at least one server section are
				// already cached, so no request is made.
				if(DalvonixApp.categoryTag.size()>1){//缓存中有
					publishProgress(SHOW_CATEGORY);
				}else{
					
					// An empty list is seeded with the "My" group at index 0, holding the
					// Favorites and History entries that the child-click listener checks by title.
					if(DalvonixApp.categoryTag.size()==0){
						DalvonixApp.categoryTag.add("My");
		        	    ArrayList<DalvonixCategory> myCate=new ArrayList<DalvonixCategory>();
		        	    DalvonixCategory item1=new DalvonixCategory();
		        	    item1.setTitle("Favorites");
		        	    myCate.add(item1);
		        	    DalvonixCategory item2=new DalvonixCategory();
		        	    item2.setTitle("History");
		        	    myCate.add(item2);
		        	    DalvonixApp.categoryChild.add(myCate);
					}
					
					//读取 分类列表
	       	    	 ArrayList<DalvonixCategory> datas=DataCenter.getCategoryList(getString(R.string.category_url));
	       	    	 
	       	    	 if(datas!=null&&datas.size()>0){
	       	    		 
	       	    		for(DalvonixCategory dalvonixCategory :datas){
	        	  		
	       	    			String section=dalvonixCategory.getSection();
	        	  		
	       	    			// Sections are added in first-seen order, and categoryChild is kept at
	       	    			// the same index as categoryTag. Sections A, B, A give tags [My, A,
	       	    			// B], with two entries under A.
	       	    			if(!DalvonixApp.categoryTag.contains(section)){
	       	    				DalvonixApp.categoryTag.add(section);	       	    			
	       	    			}
	        	  		
	       	    			int posi=DalvonixApp.categoryTag.indexOf(section);
	       	    			ArrayList<DalvonixCategory> cates;
	       	    			if(posi<DalvonixApp.categoryChild.size()){
	       	    				cates=DalvonixApp.categoryChild.get(posi);
	       	    			}else{
	       	    				cates=new ArrayList<DalvonixCategory>();
	       	    				DalvonixApp.categoryChild.add(cates);
	       	    			}
	       	    			cates.add(dalvonixCategory);
	       	    		}
	       	    		//显示类型
	       	    		publishProgress(SHOW_CATEGORY);
	        	  		for(int i=0;i<DalvonixApp.categoryChild.size();i++){//加载分类封面图
	        	  			ArrayList<DalvonixCategory> acs=DalvonixApp.categoryChild.get(i);
	        	  			for(int j=0;j<acs.size();j++){
	        	  				DalvonixCategory ac=acs.get(j);
	        	  				if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle())){
	        	  					continue;
	        	  				}
	        	  				String url=ac.getCover();
	        	  				Bitmap bitmap=DalvonixTools.cacheCategoryImage(context, url);
	        	  				if(bitmap!=null){
	        	  				ac.setBitmap(bitmap);
	        	  				publishProgress(SHOW_CATEGORY_IMAGE);
	        	  				}
	        	  			}
	        	  		}
	        	  	}else{//没有读到分类
	        	  		// When the fetch fails, the list still shows whatever groups exist, at
	        	  		// least "My".
	        	  		publishProgress(SHOW_CATEGORY);
	        	  	}
					
				}
				return true;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				
				switch(values[0]){
				case SHOW_CATEGORY:					
					press_load_category.setVisibility(View.GONE);
	        	    myAdapter=new MyAdapter(context,DalvonixApp.categoryTag,DalvonixApp.categoryChild);
	        	    catelist.setAdapter(myAdapter);	        	    
	        	    galleryAdapter=new MyGalleryAdapter(context, DalvonixApp.categoryTag);
	        	    // The gallery needs more than two tags, meaning "My" plus at least two
	        	    // sections; otherwise it is hidden.
	        	    if(DalvonixApp.categoryTag.size()>2){
	        	    	categallery.setAdapter(galleryAdapter);
	        	    }else{
	        	    	categallery.setVisibility(View.GONE);
	        	    }
	        	    
	        	    // Every group is expanded so all categories show without taps.
	        	    for(int i=0;i<DalvonixApp.categoryTag.size();i++){
	        	    	catelist.expandGroup(i);
	        	    }
					break;
				case SHOW_CATEGORY_IMAGE:
					// SHOW_CATEGORY_IMAGE is only published after SHOW_CATEGORY in the same run,
					// and updates arrive in order, so myAdapter is set by then.
					myAdapter.notifyDataSetChanged();
					break;
				}
			}
	
		}

	@Override
	public void adWhirlGeneric() {
	}
	
	 /**
	  * Runs every minute on the timer thread and prunes the app's private files, keeping those
	  * whose names start with "cate_".
	  */
	 class CacheFileMonitorTimer extends TimerTask{
			
			@Override
			public void run() {
				String files[]=WallpapersBoxActivity.this.fileList();
				if(files!=null&&files.length>0){
					AWLog.i("curr cache file count :"+files.length);
					int count=0;
					for(String s:files){//先统计文件数,只有到达某个值时,才开始删除
						if(s.startsWith("cate_")){
						}else{
							count+=1;
						}
					}
					// Deletion starts only above ten non-"cate_" files and then removes all of
					// them: 11 files are all deleted, 10 are kept.
					if(count>10){
						for(String path:files){
							if(path.startsWith("cate_")){
								
							}else{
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
			

		}
	 

		/**
		 * Uploads stored operation logs once at least 30 have built up; fewer are left for a later
		 * run.
		 */
		class SendOperateLogTimer extends TimerTask{
			
			@Override
			public void run(){
				
				java.util.ArrayList<DalvonixOperateLog> logs= app.getDb().showOperateLog();
				if(logs!=null&&logs.size()>=30){			
					StringBuffer sb=new StringBuffer();	
					Iterator<DalvonixOperateLog> logIterator=logs.iterator();
					while( logIterator.hasNext() ){				
						DalvonixOperateLog log=logIterator.next();					
						sb.append(log.toString());
					}				
					AWLog.i("log:"+sb.toString());
					
					String url="http://api.wallhost.example/operation.php";
					String result=HttpUtils.postOperateLog(url,sb.toString());					
					
					AWLog.i("operate log result :"+result);
					// Only the reply "1" counts as success. Only the logs that were sent are
					// deleted by id, so logs saved during the upload stay for the next batch.
					if("1".equals(result)){
						logIterator=logs.iterator();
						while( logIterator.hasNext() ){				
							DalvonixOperateLog log=logIterator.next();
							app.getDb().deleteOperateLog(log.getId());
						}						
					}
				}
				
			}
		}
		
		/**
		 * Records a status request, loads app properties and, after the configured delay, may
		 * broadcast a recommendation for an app that is not installed.
		 */
		private class InitAppTask extends AsyncTask<Integer, String, Integer> {
			static final int ALREADY_INSTALL=1;
			static final int NEED_UPDATE=2;
			static final int NEED_INSTALL=3;
			static final int NET_ERROR=4;
			static final int NO_ALERT=5;
			
			@Override
			protected Integer doInBackground(Integer... params) {
				HttpUtils.requestXML("http://api.wallhost.example/status.php");//记录登录信息
				
				DalvonixProp result=DataCenter.loadAppProp();
				if(result==null){
					return NET_ERROR;
				}else{
					// The properties are stored before any other check, so the share menu works
					// even when no alert follows.
					app.setProp(result);
					
					if(result.getRecoment_alert_time()<=0){
						return NO_ALERT;
					}
					// The icon is cached before the delay; if it cannot be fetched, no alert is
					// raised.
					Bitmap bitmap=DalvonixTools.cacheCategoryImage(context,result.getRecommend_app_icon());
					if(bitmap==null){
						return NET_ERROR;
					}					
					
					try {
						// The alert time is in seconds and the sleep runs on the background
						// thread; for example, 30 waits 30000 ms.
						Thread.sleep(result.getRecoment_alert_time()*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}				
					
					try {
					   // If the package is found, 6 is returned; it matches no case in
					   // onPostExecute, so nothing is shown.
					   getPackageManager().getPackageInfo(result.getRecommend_app(), 0);
					   return 6;//已安装,不提示
					} catch (PackageManager.NameNotFoundException e) {
				       AWLog.e("has not this app");
				       return NEED_INSTALL;
					}
					
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				// NEED_INSTALL and NEED_UPDATE send the same broadcast, carrying the recommended
				// app's fields from the stored properties, to any receiver registered for
				// ALERT_MESSAGE_ACTION.
				switch(result){
				case ALREADY_INSTALL:
					AWLog.i("Alert already intall");
					break;
				case NEED_INSTALL:
					DalvonixProp prop=app.getProp();
	          		
	          		Intent it=new Intent();
	          		it.setAction(ALERT_MESSAGE_ACTION);
	          		it.putExtra("app", prop.getRecommend_app());
	          		it.putExtra("app_version", prop.getRecommend_app_version());
	          		it.putExtra("app_icon", prop.getRecommend_app_icon());
	          		it.putExtra("title", prop.getRecommend_app_title());
	          		it.putExtra("description", prop.getRecommend_app_description());
	          		context.sendBroadcast(it);
					break;
				case NEED_UPDATE:
					DalvonixProp prop2=app.getProp();
	          		
	          		Intent it2=new Intent();
	          		it2.setAction(ALERT_MESSAGE_ACTION);
	          		it2.putExtra("app", prop2.getRecommend_app());
	          		it2.putExtra("app_version", prop2.getRecommend_app_version());
	          		it2.putExtra("app_icon", prop2.getRecommend_app_icon());
	          		it2.putExtra("title", prop2.getRecommend_app_title());
	          		it2.putExtra("description", prop2.getRecommend_app_description());
	          		context.sendBroadcast(it2);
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
		
		
	
}
