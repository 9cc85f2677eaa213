/*
 * Shows one wallpaper at a time full screen and lets the user swipe between neighbouring pictures,
 * set one as wallpaper, save it, share it or mark it as a favourite. The current picture is
 * identified by currPage and position: a swipe in onFling moves them and calls onChangeBegin,
 * which reads the picture from the app's cached page data and the disk cache and schedules delayed
 * messages for anything missing. Two handlers on the UI thread route the work: handler queues
 * page-list and preload jobs and shows the spinner, while imageHandler queues single-image
 * downloads and displays decoded bitmaps. Background jobs run on app.tpe and hand their results
 * back through these handlers, re-checking currPage and position so a result for a picture the
 * user has left is dropped.
 */
package com.dalvonix.basketballwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.basketballwallpapers.data.WallpaperBean;
import com.dalvonix.basketballwallpapers.util.AWLog;
import com.dalvonix.basketballwallpapers.util.DalvonixTools;
import com.dalvonix.basketballwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The activity is its own click listener for the menu buttons and its own gesture listener, though
 * only onFling and onDown do any work.
 */
public class PhotoActivity extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener {
	/**
	 * Index of the shown picture within currPage; it starts from the intent and is compared by
	 * onShowImage and LoadImageThread before a bitmap is shown.
	 */
	private int position;
	/**
	 * Highest page number; both handlers ignore page requests outside 1..pageCount.
	 */
	private int pageCount;
	/**
	 * Tracks whether the shown picture is stored under category 3 of app.getDb();
	 * toggleFavoriteStatus sets it and the favourite button flips it.
	 */
	private boolean isfavorite;
	private DalvonixApp app;
	/**
	 * 1-based page of the shown picture; the right swipe treats page 1 as the start of the list.
	 */
	private int currPage;
	/**
	 * img1 and img2 alternate: the visible one holds the current picture, and a swipe swaps their
	 * visibility and animates both.
	 */
	ImageView img1;
	ImageView img2;
	private ProgressBar loading;
	private ImageView showmenu;
	private LinearLayout menus;
	private ImageButton favorite;
	/**
	 * True after a left swipe and false after a right one; willLoadMore uses it to fetch the
	 * neighbour in the swipe direction first.
	 */
	private boolean isNext;
	/**
	 * URLs whose download is running in LoadImageThread; Vector's methods are synchronised, so
	 * pool threads can add, remove and check entries concurrently.
	 */
	private Vector<String> runThreads = new Vector<String>();
	GestureDetector mGestureDetector;
	/**
	 * Screen size read in initData, replaced by 480x800 when either side exceeds 500.
	 */
	private int clientheight;
	private int clientwidth;
	private Animation left_out;
	private Animation right_in;
	private Animation in_left;
	private Animation out_right;
	private Animation fade_in;
	private Animation fade_out;
	/**
	 * Largest allowed distance, in pages, between a requested page and currPage; requests further
	 * away are dropped when queued and again when run.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Runs on the UI thread: what 5 shows a decoded bitmap and what 2 starts a single-image
	 * download for a page within range.
	 */
	Handler imageHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5: //显示图片 
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1,msg.arg2,false,bitmap);
				break;
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Example: with currPage 4, a request for page 6 fails the distance check and
				// nothing is queued, because the user has already swiped away from it.
				if(page > 0 && page <= pageCount && Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT){
					app.tpe.execute( new LoadImageThread(page,posi));//开始加载图片
				}else{
					return;
				}
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object supplies the status, page caches, database and thread pool used
		// throughout this class.
		app = (DalvonixApp)getApplication();
		 // Window features must be requested before setContentView, so this comes first.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		         WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		setContentView(R.layout.photoview);
		// initData must run before onChangeBegin, because the loaders read currPage, position and
		// pageCount.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	/**
	 * Loads the picture at currPage/position and schedules its two neighbours. It runs on start
	 * and after every swipe that moves, after the views are swapped, so onShowImage draws into the
	 * newly visible view.
	 */
	void onChangeBegin(){
		// Statuses 1, 2 and 5 read WallpaperBean pages from the app cache, while 3 and 4 read
		// plain path lists from createCurrPageData; any other status only schedules the
		// neighbours.
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage,position);//读网络的缓存
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage,position);//读本地的缓存
			break;
		}
		willLoadMore(currPage,position);
	}
	/**
	 * Posts two delayed what-15 messages on handler for the pictures after and before page/posi.
	 * Index 3 is treated as the last slot and 0 as the first: posi 3 gives (page+1, 0) and (page,
	 * 2), posi 0 gives (page, 1) and (page-1, 3), and posi 1 gives (page, 2) and (page, 0).
	 */
	private void willLoadMore(int page,int posi) {
		int next1 = page,next2 = page,posi1 = posi,posi2= posi;
		if(posi == 3){
			next1 += 1;posi1 = 0;
			posi2 = 2;
		}else if(posi == 0){
			posi1 = 1;
			next2 -=1; posi2 = 3;
		}else{
			posi1 =posi + 1;posi2 =posi - 1;
		}
		// The neighbour in the swipe direction goes first: after a left swipe the next picture is
		// due in 2 s and the previous one in 3 s; otherwise the order is reversed.
		int when1=3000,when2=2000;
		if(isNext){
			when1 = 2000;
			when2 = 3000;
		}
		// The range check in handler drops an out-of-range neighbour, such as page 0 before page 1
		// or pageCount+1 after the last page.
		Message msg = handler.obtainMessage();
		msg.what = 15;
		msg.arg1 = next1;
		msg.arg2 = posi1;
		handler.sendMessageDelayed(msg, when1);
		
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = next2;
		msg2.arg2 = posi2;
		handler.sendMessageDelayed(msg2, when2);		
		
	}
	/**
	 * Shows a local-list picture from the disk cache if it is there; a position past the end of
	 * the list shows nothing and queues no load.
	 */
	private void readCacheForLocal(int page,int posi){
		List<String> data = app.createCurrPageData(page);//读取缓存数据
		if(posi < data.size()){
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url,false);//读sdcard
			// discolor is true only when nothing was decoded, so the empty view gets the
			// placeholder background while the download is queued.
			onShowImage(page,posi,bitmap==null,bitmap);
			if(bitmap == null){//sdcard没有，则发送加载消息
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				// When this arrives after 500 ms, imageHandler checks the page range again before
				// queueing LoadImageThread.
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	/**
	 * Same as readCacheForLocal, but for network statuses. If the page list itself is not cached,
	 * it clears the view and asks handler (what 16) to fetch the list, and that job then loads the
	 * picture.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if(beans == null){ //缓存读不到则发送加载消息
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
			return;
		}
		if(posi <beans.size()){
			
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, beans.get(posi).fullpic,false);//读sdcard
			onShowImage(page,posi,bitmap==null,bitmap);
			if(bitmap == null){//sdcard没有，则发送加载消息
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	/**
	 * Adds an ad banner docked at the bottom centre of the photoview layout, above the pictures.
	 */
	public void initAdView() {
		//广告设置部分
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); // 5 minutes
		AdWhirlTargeting.setTestMode(false);
		// Create the adView
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,getString(R.string.adwhirl_key));

		float DENSITY = getResources().getDisplayMetrics().density;
			// 320x52 dp is converted to pixels and rounded; at density 1.5 this gives 480x78.
			int widthPixels = (int)(320* DENSITY+0.5f); 
			int heightPixels = (int)(52 * DENSITY+0.5f); 
		final RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(widthPixels, heightPixels);
		 adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		final RelativeLayout  layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
		return;
	}
	
	/**
	 * Reads position, pageCount and currPage from the intent extras, so the launching intent must
	 * carry a bundle; a missing key reads as 0.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Example: a 720x1280 display becomes 480x800, while a 320x480 display is kept as it is.
		if(clientwidth > 500 || clientheight > 500){
			clientwidth = 480;
			clientheight = 800;
		}
	}
	private void initView() {
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		loading = (ProgressBar) findViewById(R.id.process);
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		menus = (LinearLayout) findViewById(R.id.menus);
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		// The activity is the gesture listener; onDown returns true, so the detector keeps
		// receiving the rest of each touch and can report flings.
		mGestureDetector = new GestureDetector(this);
		// Both image views feed the same detector, so a swipe works on whichever one is visible.
		img1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * Draws a bitmap only if it belongs to the picture selected now; a bitmap for any other
	 * picture is recycled at once to free its memory. The target is whichever of img1 and img2 is
	 * visible.
	 */
	private void onShowImage(int page,int posi,boolean discolor,Bitmap bitmap) {
		if(!(page == currPage && posi == position)){
			if(bitmap != null)
				bitmap.recycle();
			return;
		}
		ImageView imageView = img1;
		// onFling swaps visibility before calling onChangeBegin, so the new picture lands in the
		// incoming view.
		if(imageView.getVisibility() == View.VISIBLE){
			imageView = img1;
		}else{
			imageView = img2;
		}
		if(bitmap != null){
			loading.setVisibility(View.GONE);
			Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			imageView.setAnimation(anim);
			
			imageView.setImageBitmap(bitmap);
			// The favourite star is refreshed only once a real bitmap is shown; for network
			// statuses this also records the picture under category 4.
			toggleFavoriteStatus(page,posi);
		}else{
			// A null bitmap clears the view, so the previous picture does not stay on screen while
			// loading.
			imageView.setImageBitmap(null);
		}
		if(discolor)
			imageView.setBackgroundResource(R.drawable.imageback);
		else 
			imageView.setBackgroundDrawable(null);
	}
	//根据当前页面状态切换收藏按钮图片
	private void toggleFavoriteStatus(int page,int posi ) {
		// For network statuses the key is the cached bean's fullpic, saved under category 4 first;
		// for local statuses it is the path string. Category 3 is then queried, and a non-empty
		// result means the picture is a favourite.
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// If the page is not cached, the method returns and leaves the star and isfavorite as
			// they were.
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if (beans != null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);// 保存到最近浏览表
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			}
			else
				return;
			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3,app.createCurrPageData(page).get(posi));
			break;
		}
		if(locadata != null && locadata.size()>0){//已存在
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}

	/**
	 * Handles horizontal swipes only: a vertical drift over 250 px cancels, and a move of more
	 * than 100 px at over 200 px/s counts. Leftward moves to the next picture, wrapping to index 0
	 * of the next page at the end of the list; rightward moves back, wrapping to index 3 of the
	 * previous page.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// With a network status the current page list must be cached, because the end-of-list
		// checks below read its size.
		if((app.getStatus() != 4 && app.getStatus() != 3) && app.getCacheData(currPage) == null){
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		if (Math.abs(e1.getY() - e2.getY()) > 250){
			return false;
		}
		if(e1.getX() - e2.getX()>100&&Math.abs(velocityX)>200){
			//向左
			if(app.getStatus() == 4 || app.getStatus() == 3){ //本地数据的情况
				//判断是否最后一张
				if(currPage == pageCount && position == app.createCurrPageData(currPage).size() -1){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				//查找后面一张
				position ++ ;
				// Example with a four-item page: position 3 becomes 4, which is past the end, so
				// the view moves to index 0 of page currPage+1.
				if(position >= app.createCurrPageData(currPage).size()){
					position = 0;
					currPage ++;
				}
			}else {//网络状态
				//判断是否最后一张
				if(currPage == pageCount && position == app.getCacheData(currPage).size() -1){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				//查找后面一张
				position ++ ;
				// The next page's list may not be cached yet; onChangeBegin then requests it.
				if(position >= app.getCacheData(currPage).size()){
					position = 0;
					currPage ++;
				}
			}
			// Visibility is swapped before onChangeBegin so onShowImage targets the incoming view;
			// then the outgoing view slides out to the left and the incoming one slides in from
			// the right.
			if(img1.getVisibility() == View.VISIBLE){ 
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.VISIBLE);
				isNext = true;
				onChangeBegin();
				img1.startAnimation(left_out);
				img2.startAnimation(right_in);				
			}else{ 
				img2.setVisibility(View.INVISIBLE);
				img1.setVisibility(View.VISIBLE);
				isNext = true;
				onChangeBegin();
				img2.startAnimation(left_out);
				img1.startAnimation(right_in);				
			}
		}else if(e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200){
			//向右
			if(position <= 0 && currPage == 1){//第一张的情况
				tolMessage(getString(R.string.firstpage));
			}else{
				position -- ;
				// Stepping back from index 0 lands on index 3 of the previous page.
				if(position == -1){
					position = 3;
					currPage --;
				}
				// Same swap as the left swipe, but the outgoing view leaves to the right and the
				// incoming one enters from the left.
				if(img1.getVisibility() == View.VISIBLE){ 
					img2.setVisibility(View.VISIBLE);
					img1.setVisibility(View.INVISIBLE);
					isNext = false;
					onChangeBegin();
					img1.startAnimation(out_right);
					img2.startAnimation(in_left);				
				}else{
					img1.setVisibility(View.VISIBLE);
					img2.setVisibility(View.INVISIBLE);
					isNext = false;
					onChangeBegin();
					img2.startAnimation(out_right);
					img1.startAnimation(in_left);				
				}
			}
		}
		// The touch is reported as not consumed on every path, including a completed swipe.
		return false;
	}

	/**
	 * Dispatches the menu buttons. Wallpaper and save run in AsyncTasks, share runs on the UI
	 * thread, and showmenu swaps the small menu icon for the full menu.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save:
		
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.favorite:
			// Local statuses key the favourite by the path string and network statuses by the
			// bean's fullpic. Either way the star follows the database result, so a failed delete
			// leaves the picture marked.
			if(app.getStatus() == 4 || app.getStatus() == 3){
				if(isfavorite){
					boolean flag = app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position),String.valueOf(3));
					if(flag){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					}else{
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					boolean f = app.getDb().savePhoto(app.createCurrPageData(currPage).get(position), 3);
					if(f){
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					}else{
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			}else{
				// Without the current page list there is no URL to key the favourite by.
				if(app.getCacheData(currPage) == null){
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if(isfavorite){
					if(app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic,String.valueOf(3))){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					}else{
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					if(app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic, 3)){
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					}else{
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			
			}	
			
			break;
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}
	/**
	 * Starts SetWallpaperTask; this private no-argument method is separate from the
	 * setWallpaper(Bitmap) that the task calls.
	 */
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}
	/**
	 * Dialog ids for showDialog, which calls onCreateDialog the first time each id is shown.
	 */
	private final static int SETWALLPAPER = 1;
	private final static int SAVETOSDCARD = 2;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	
	/**
	 * Builds the indeterminate, cancellable progress dialogs and keeps them in fields so the tasks
	 * can dismiss them; an unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		final ProgressDialog dialog;
		switch (id) {
		case SETWALLPAPER:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case SAVETOSDCARD:
			saveToSDCardDialog =  new ProgressDialog(this);
			saveToSDCardDialog .setMessage(getString(R.string.savepicing));
			saveToSDCardDialog .setIndeterminate(true);
			saveToSDCardDialog .setCancelable(true);
			return 	saveToSDCardDialog ;
		default:
			dialog = null;
		}
		return dialog;
	};
	
	//分享图片的方法
	private void shareBitmap() {
		if(StringUtil.isNotNull(app.getShare_app_title())){
			String path = "";
			if(app.getStatus() != 3 && app.getStatus() != 4){
				List<WallpaperBean> data = app.getCacheData(currPage);
				if(data == null || position >= data.size()){
					tolMessage(getString(R.string.change_one));
					return;
				}
				path  = data.get(position).fullpic;
			}else{
				List<String> data1 = app.createCurrPageData(currPage);
				if(data1 == null || data1.size() <= 0 || position >= data1.size()){
					tolMessage(getString(R.string.change_one));
					return;
				}
				path  = data1.get(position);
			}
			Bitmap bitmap = DalvonixTools.readImage(this,path,false);
			// A picture that is not yet in the disk cache cannot be shared.
			if(bitmap == null) {
				tolMessage(getString(R.string.change_one));
			}else{
				String str = DalvonixTools.writeBitmap2SDCard(bitmap);
				String uri = "file://"+str;
	            Intent intent = new Intent(Intent.ACTION_SEND);   
	            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
	            intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
	            intent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
	            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
	            intent.setType("image/png"); 
	            startActivity(intent);   
			}
		}
	}
	
	/**
	 * Shows the wallpaper dialog, then in the background fetches the current picture with
	 * cacheImage and applies it with setWallpaper(Bitmap); onPostExecute dismisses the dialog and
	 * shows a toast with the outcome.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{
		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if(result)
				tolMessage(getString(R.string.setwallsucc));
			else
				tolMessage(getString(R.string.setwallfaild));
		}

		@Override
		protected void onPreExecute() {
			showDialog(SETWALLPAPER);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String path = "";
			if(app.getStatus() != 3 && app.getStatus() != 4){
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if(data == null ||data.size() <=0 || position >= data.size()){
					// This runs off the UI thread, so the prompt goes through handler (what 14),
					// which shows the toast on the UI thread.
					handler.sendEmptyMessage(14);
					return false;
				}
				path  = data.get(position).fullpic;
			}else{
				List<String> data1 = app.createCurrPageData(currPage);
				if(data1 == null || data1.size() <= 0 || position >= data1.size()){
					handler.sendEmptyMessage(14);
					return false;
				}
				path  = data1.get(position);
			}
			
			// cacheImage is the same call LoadImageThread uses to fetch a picture into the app's
			// cache, and here it runs on the task's background thread.
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,path,false,false);
			if(bitmap == null){
				handler.sendEmptyMessage(14);
				return false;
			}
			
			// Any exception from setting the wallpaper is logged and reported as failure.
			try {
				setWallpaper(bitmap);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}
			return true;
		}
		
	}
	/**
	 * Returns a code for onPostExecute: 1 when external storage is not mounted writable, 0 when
	 * the picture cannot be found or fetched, 2 when it was written and 3 when writing failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer>{

		@Override
		protected void onPreExecute() {
			showDialog(SAVETOSDCARD);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			
			boolean mExternalStorageAvailable;
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
			    // We can read and write the media
			    mExternalStorageAvailable = true;
			} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			    // We can only read the media
			    mExternalStorageAvailable = false;
			} else {
			    // Something else is wrong. It may be one of many other states, but all we need
			    //  to know is we can neither read nor write
			    mExternalStorageAvailable = false;
			}
			// A read-only mount counts as unavailable, the same as every state other than
			// MEDIA_MOUNTED.
			if(!mExternalStorageAvailable)
				return 1;
			String path = "";
			if(app.getStatus() != 3 && app.getStatus() != 4){
				List<WallpaperBean> data = app.getCacheData(currPage);
				if(data == null || position >= data.size()){
					return 0;
				}
				path  = data.get(position).fullpic;
			}else{
				List<String> data1 = app.createCurrPageData(currPage);
				if(data1 == null || data1.size() <= 0 || position >= data1.size()){
					return 0;
				}
				path  = data1.get(position);
			}
			
			String fullname = path;
			// reDoUrl is given "s" plus the desired minimum wallpaper width, for example "s960"
			// for a width of 960, and the resulting path is fetched instead of the shown one.
			int sWidth = PhotoActivity.this.getWallpaperDesiredMinimumWidth();
			fullname = StringUtil.reDoUrl(fullname, "s"+sWidth);
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,fullname,false, false);
			if(bitmap == null)
				return 0;
			String n = DalvonixTools.writeBitmap2SDCard(bitmap);
			// The bitmap is recycled only after a successful write.
			if (n != null) {
				bitmap.recycle();
				return 2;
			}else
				return 3;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// saveToSDCardDialog is set by onCreateDialog during onPreExecute, before this runs.
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 0: //保持图片访问不到
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				// An unmounted card is reported in a dialog rather than a toast.
				new AlertDialog.Builder(PhotoActivity.this)
				.setIcon(R.drawable.sdcard)
				.setTitle(R.string.check_sdcard)
				.setPositiveButton(R.string.sure, null)
				.show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success)+" "
						+ DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
		}
	}
	
	/**
	 * Returns true so the detector tracks the gesture through to onFling.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		
		return true;
	}
	@Override
	public void onLongPress(MotionEvent e) {
		
		
	}
	/**
	 * Scroll, long press, show press and single tap are all left unhandled.
	 */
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
		return false;
	}
	
	/**
	 * UI-thread router: what 14 shows a toast that the picture must load first, 16 fetches a page
	 * list, 15 preloads a neighbour and 6 shows the spinner.
	 */
	Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 14://您需要先载入图片，才能进行其它操作
				tolMessage(getString(R.string.change_one));
				break;
			case 16://请稍等,载入该页...
				int page = msg.arg1;
				int posi = msg.arg2;
				// Uses the same distance rule as imageHandler, so a list fetch that is queued
				// before a quick run of swipes gets dropped.
				if(page > 0 && page <= pageCount && Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT){
					AWLog.i("Load list:"+page);
					app.tpe.execute(new LoadImageListThread(page, posi));//加载该页的数据
				}
				break;
			case 15://预加载相邻图片
				page = msg.arg1;
				posi = msg.arg2;
				if(page > 0 && page <= pageCount && Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT){
					AWLog.i("willl load more>>>>"+page+">>>"+posi);
					// Local statuses already have the path list, so they only need an index within
					// range to download the image.
					if(app.getStatus()==3||app.getStatus()==4){
						if(posi<app.createCurrPageData(page).size()){
							app.tpe.execute(new LoadImageThread(page,posi));
						}
						break;
					}
					// Network statuses fetch the page list first if it is missing;
					// LoadImageListThread then loads the picture itself.
					ArrayList<WallpaperBean>  beans = (app.getCacheData(page)); //缓存中是否存在
					if(beans == null){
						app.tpe.execute(new LoadImageListThread(page, posi));//加载数据
						break;
					}
					if(posi < beans.size())
						app.tpe.execute( new LoadImageThread(page,posi));//开始加载图片
				}
				break;
			case 6:
				// onShowImage hides the spinner again once a bitmap is shown.
				loading.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Pool job that downloads a page's WallpaperBean list with DataCenter.GetImageList and stores
	 * it in the shared cache under the page URL. It then shows the requested picture from the disk
	 * cache or queues LoadImageThread for it.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int posi;
		
		
		public LoadImageListThread(int page,int posi) {
			super();
			this.page = page;
			this.posi = posi;
		}


		@Override
		public void run() {
			// currPage is read on a pool thread while the UI thread changes it, so the distance
			// check is repeated after the slow list fetch.
			if(Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT){
				String url = app.currURL(page);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				// A null or empty result is not cached, so a later request for the page tries
				// again.
				if(result != null && result.size() >0){
					DalvonixApp.cache.put(url, result); // 加入缓存中
					if(!(Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT))
						return;
					if(posi < result.size()){
						WallpaperBean bean = result.get(posi);
						
						Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
						if(bitmap == null)
							app.tpe.execute(new LoadImageThread(page,posi));
						else{
							// The bitmap is posted as what 5 so onShowImage runs on the UI thread
							// and can still drop it if the user has moved on.
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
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
	 * Pool job that downloads one picture and posts it to imageHandler if it is still the selected
	 * one; otherwise it recycles the bitmap.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;
		public LoadImageThread(int page,int posi){
			this.page = page;
			this.posi = posi;
		}
		public void run() {
			if(Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT)
				return;
			String url = "";
			// The spinner appears only for the picture on screen, not for preloads.
			if(page == currPage && posi == position)
				handler.sendEmptyMessage(6); //显示载入框图
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				url  = app.getCacheData(page).get(posi).fullpic;
				break;
			case 3:
			case 4:
				// For local statuses the path is passed through reDoUrl with the token "s240"
				// before it is fetched.
				url = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi),"s240");
				break;
			}
			// A URL that is already downloading is skipped, so repeated preloads and swipes do not
			// fetch the same image twice at the same time.
			if(!runThreads.contains(url)){ //没有加入执行队列，则加入运行列表
				runThreads.add(url);
			}else {
				return; //已经存在执行队列中的下载,退出防止太多加载图片
			}

			//cacheImage为该应用缓存图片的地方
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
			// The URL is removed right after the download whether or not a bitmap came back, so a
			// failed URL can be tried again.
			runThreads.remove(url); //下载完就去除
			if(bitmap != null){//查找显示窗口
				// Checked again after the download, because the user may have swiped while it ran.
				if(page == currPage && position == posi){
					//如果视图还显示在当期那的页面，就显示在ImageView上
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = posi;
					msg.obj = bitmap;
					msg.what = 5;
					msg.sendToTarget();
				}else{//否则就回收，因为资源是昂贵的
					if(bitmap != null)
						bitmap.recycle();
				}
			}
		}
	}
	
	/**
	 * Loads the slide and fade animations and wires up the menu. A slide-in that starts on the
	 * first picture (page 1, index 0) fades the menu in if it is hidden, and any slide-in fades a
	 * visible menu out. fade_in hides the small menu icon at its start and shows the menu at its
	 * end, and fade_out's end hides the menu and brings back the icon.
	 */
	public void initAnimation(){  //得到Animation
	    right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);  
        left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);  
        in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);  
        out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right); 
        fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        //设置动画监听器
        right_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE &&currPage == 1&&position == 0){ //第一张,显示菜单
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility() == View.VISIBLE){ //有显示信息,则隐藏
					menus.startAnimation(fade_out);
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
				
				if(menus.getVisibility() != View.VISIBLE && currPage == 1&&position == 0){ //第一张,显示菜单
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility() == View.VISIBLE){ //有显示信息,则隐藏
					menus.startAnimation(fade_out);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
				
			}
		});
        fade_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility() != View.VISIBLE)
					showmenu.setVisibility(View.GONE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE)
					menus.setVisibility(View.VISIBLE);
				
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
				}
			}
		});
	}
	/**
	 * Shows a short toast and must be called on the UI thread, which is why background code posts
	 * what 14 instead.
	 */
	public void tolMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
