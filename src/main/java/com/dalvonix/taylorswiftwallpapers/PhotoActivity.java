/*
 * Full-screen viewer that pages through wallpapers one at a time, either from lists fetched from
 * the server or from local lists. From here the user can set the current picture as wallpaper,
 * save it to external storage, share it, or toggle it as a favourite. The current slot is the pair
 * currPage and position; a horizontal fling moves it forward or back and swaps which of two image
 * views is shown. Images come from a local cache when present; otherwise the main-thread handlers
 * queue list and image downloads on the application's executor. Each worker re-checks that its
 * page is still within one page of currPage and posts a bitmap back only if its slot is still
 * current.
 */
package com.dalvonix.taylorswiftwallpapers;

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
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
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
import com.dalvonix.taylorswiftwallpapers.data.WallpaperBean;
import com.dalvonix.taylorswiftwallpapers.util.AWLog;
import com.dalvonix.taylorswiftwallpapers.util.DalvonixTools;
import com.dalvonix.taylorswiftwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as both the click listener for the menu buttons and the gesture listener for flings on
 * either image view.
 */
public class PhotoActivity extends Activity implements OnClickListener,OnGestureListener{
	private DalvonixApp app;
	/**
	 * Exactly one of the two views is visible at a time, and onShowImage always draws into the
	 * visible one.
	 */
	ImageView img1,img2;
	/**
	 * Upper bound for page numbers; every handler drops requests for pages outside 1..pageCount.
	 */
	private int pageCount;
	/**
	 * Index within the current page; read by worker threads to decide whether a finished load is
	 * still wanted.
	 */
	private int position;
	/**
	 * One-based page number: page 0 is rejected by the handlers, and page 1 is treated as the
	 * first page.
	 */
	private int currPage;
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	private ProgressBar loading;
	/**
	 * Largest allowed distance between a requested page and currPage; with 1, only the current
	 * page and its two neighbours are loaded.
	 */
	private static final int WILL_LOAD_PAGE_COUNT =1;
	/**
	 * Set in initData; displays larger than 500 px on either side are recorded as 480x800.
	 */
	private int clientheight;
	private int clientwidth;
	private ImageButton favorite;
	/**
	 * Mirrors the star icon and decides whether the favourite button deletes or saves.
	 */
	private boolean isfavorite;
	private ImageView showmenu;
	private LinearLayout menus;
	/**
	 * Direction of the last swipe; willLoadMore preloads the neighbour in this direction first.
	 */
	private boolean isNext;
	/**
	 * These animations are created once in initAnimation and reused for every swipe.
	 */
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	private Animation fade_in;
	private Animation fade_out;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(DalvonixApp)getApplication();
		// Android requires window features to be requested before setContentView, or it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	
	/**
	 * Shows whatever is already cached for the current slot, then schedules preloading of both
	 * neighbours. It is called on create and after every swipe, once currPage and position are
	 * updated.
	 */
	void onChangeBegin(){
		
		switch (app.getStatus()) {
		// lists loaded from the server
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);
			break;
		// local lists
		case 3:
		case 4:
			readCacheForLocal(currPage, position);
			break;

		default:
			break;
		}
		willLoadMore(currPage, position);
	}
	/**
	 * Works out the previous and next slots, taking a page to hold positions 0 to 3. For example,
	 * page 2 posi 3 gives next (3,0) and previous (2,2); page 2 posi 0 gives previous (1,3) and
	 * next (2,1). On page 1 posi 0 the previous page is 0, which the handler rejects.
	 */
	private void willLoadMore(int page,int posi){
		int page1;
		int posi1;
		int page2;
		int posi2;
		if(posi==3){
			page1=page+1;posi1=0;
			page2=page;posi2=posi-1;
		}else if(posi==0){
			page2=page-1;posi2=3;
			page1=page;posi1=posi+1;
		}else{
			page2=page;posi2=posi-1;
			page1=page;posi1=posi+1;
		}
		int time1;
		int time2;
		// The neighbour in the swipe direction is requested after 2 s and the other after 3 s.
		if(isNext){
			time1=2000;
			time2=3000;
		}else{
			time1=3000;
			time2=2000;
		}
		// Both requests are delayed, so the range check in the handler runs against currPage at
		// delivery time and drops them if the user has swiped far away.
		Message msg=handler.obtainMessage();		
		msg.what=15;
		msg.arg1=page1;
		msg.arg2=posi1;
		handler.sendMessageDelayed(msg, time1);//下一张
		msg=handler.obtainMessage();
		msg.what=15;
		msg.arg1=page2;
		msg.arg2=posi2;
		handler.sendMessageDelayed(msg, time2);//上一张
	}
	/**
	 * Reads the image synchronously from the local cache. On a miss it shows the placeholder
	 * background and asks imageHandler to download it 500 ms later. If posi is past the list end,
	 * nothing is shown.
	 */
	private void readCacheForLocal(int page,int posi){
		List<String> data=app.createCurrPageData(page);
		if(posi<data.size()){
			String url=data.get(posi);
			Bitmap bitmap=DalvonixTools.readImage(PhotoActivity.this, url,false);
			onShowImage(page, posi, bitmap==null, bitmap);
			if(bitmap==null){
				Message msg=imageHandler.obtainMessage();
				msg.what=2;
				msg.arg1=page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}	
	}
	/**
	 * If the page's list is not cached yet, the view is cleared without a placeholder and a list
	 * fetch is queued. The worker that runs that fetch then delivers the image itself.
	 */
	private void readCacheForServer(int page,int posi){
		
		ArrayList<WallpaperBean> beans=app.getCacheData(page);
		if(beans==null){
			onShowImage(page, posi, false,null);
			Message msg=handler.obtainMessage();
			msg.what=16;
			msg.arg1=page;
			msg.arg2=posi;
			handler.sendMessageDelayed(msg, 500);
			return;
		}
		if(posi<beans.size()){
			WallpaperBean bean=beans.get(posi);
			Bitmap bitmap=DalvonixTools.readImage(PhotoActivity.this, bean.fullpic,false);
			onShowImage(page, posi, bitmap==null, bitmap);
			if(bitmap==null){
				Message msg=imageHandler.obtainMessage();
				msg.what=2;
				msg.arg1=page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	/**
	 * Adds an ad banner at the bottom centre of the root layout. The config timeout is 1000*60*5 =
	 * 300000 ms.
	 */
	public void initAdView(){
		AdWhirlManager.setConfigExpireTimeout(1000*60*5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout  adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		// Converts 320x52 dp to pixels, with +0.5 for rounding; at density 1.5 this gives 480x78.
		int proposedAdWidth =(int)(320*DENSITY+0.5f);
		int proposedAdHeight = (int)(52*DENSITY+0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(proposedAdWidth, proposedAdHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout mainView = (RelativeLayout)findViewById(R.id.photoview);
		mainView.addView(adWhirlLayout, adWhirlLayoutParams);
		mainView.invalidate();
	}
	
	/**
	 * The starting intent must carry extras; any missing int key reads as 0 through getInt.
	 */
	private void initData(){
		Bundle bundle=getIntent().getExtras();
		position=bundle.getInt("position");
		pageCount=bundle.getInt("pageCount");
		currPage=bundle.getInt("currPage");
		WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);  
		Display display=wm.getDefaultDisplay();
		clientheight=display.getHeight();
		clientwidth=display.getWidth();
		// For example, 720x1280 becomes 480x800, while 320x480 is kept as it is.
		if(clientwidth > 500 || clientheight > 500){
			clientwidth = 480;
			clientheight = 800;
		}
	}
	/**
	 * Both image views feed the same gesture detector, so flings work whichever view is visible.
	 */
	private void initView(){
		img1=(ImageView)findViewById(R.id.img1);
		img2=(ImageView)findViewById(R.id.img2);
		loading=(ProgressBar)findViewById(R.id.process);
		showmenu=(ImageView)findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		menus=(LinearLayout)findViewById(R.id.menus);
		favorite=(ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		// The detector reports to this activity; onDown returns true so that it keeps receiving
		// the rest of the gesture.
		mGestureDetector=new GestureDetector(this);
		img1.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}
	GestureDetector mGestureDetector;
	
	/**
	 * Accepts a result only for the current slot. discolor selects the placeholder background, and
	 * the favourite star is refreshed only when a real bitmap arrives.
	 */
	private void onShowImage(int page,int posi,boolean discolor,Bitmap bitmap){
		if(page!=currPage||posi!=position){
			if(bitmap!=null){
				// Results for slots the user has left are recycled at once, since no view will
				// ever show them.
				bitmap.recycle();
			}
			return ;
		}
		ImageView exsit;
		if(img1.getVisibility()==View.VISIBLE){
			exsit=img1;
		}else{
			exsit=img2;
		}

		if(bitmap!=null){
			loading.setVisibility(View.GONE);
			exsit.setAnimation(AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_in));
			exsit.setImageBitmap(bitmap);
			toggleFavoriteStatus(page, posi);
		}else{
			exsit.setImageBitmap(null);
		}
		if(discolor){
			exsit.setBackgroundResource(R.drawable.imageback);
		}else{
			exsit.setBackgroundDrawable(null);
		}
	}
	
	/**
	 * Does not toggle anything: it reads the database and sets the star to match. Favourites are
	 * looked up under the same 3 that the favourite button saves and deletes with.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata=null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans=app.getCacheData(page);
			// If the page list is not cached, the star is left as it is.
			if(beans==null){
				return ;
			}
			// For server lists it also stores the picture under type 4 before checking the
			// favourite state.
			app.getDb().savePhoto(beans.get(posi).fullpic, 4);
			locadata=app.getDb().showPhoto(3, beans.get(posi).fullpic);
			break;
		case 3:
		case 4:
			locadata=app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
			break;

		default:
			break;
		}
		if(locadata!=null&&locadata.size()>0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite=true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite=false;
		}
	}
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Ignores flings on server lists whose current page is not loaded yet. Vertical drift over 250
	 * px also cancels the gesture. Otherwise it needs a horizontal move over 100 px at more than
	 * 200 px/s; for example, x going from 400 to 250 with velocityX -900 moves to the next image.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		if(app.getStatus()!=4&&app.getStatus()!=3&&app.getCacheData(currPage)==null){
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if (((e1.getX() - e2.getX()) > 100)&&Math.abs(velocityX)>200) {
			if(app.getStatus()!=4&&app.getStatus()!=3){
				// Blocks moving past the last image of the last page.
				if(currPage==pageCount&&position==app.getCacheData(currPage).size()-1){
					tolMessage(getString(R.string.lastpage));
					return false;
				}		
			}else{
				if (currPage==pageCount&&position==app.createCurrPageData(currPage).size()-1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
			}
			// Wraps past the end of the page list; with a list of 4, position 3 becomes 4, so the
			// slot becomes position 0 of the next page.
			position++;
			if(app.getStatus()!=4&&app.getStatus()!=3){
				if( position>=app.getCacheData(currPage).size()){
					position=0 ;currPage++;
				}
			}else{
				if ( position>=app.createCurrPageData(currPage).size()) {
					position=0; currPage++;
				}
			}
	
			// Visibility is swapped before onChangeBegin so that onShowImage draws into the newly
			// shown view; then the old view slides out and the new one slides in.
			if(img1.getVisibility()==View.VISIBLE){
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.VISIBLE);
				isNext=true;
				onChangeBegin();
				img1.startAnimation(left_out);img2.startAnimation(right_in);
			}else{
				img2.setVisibility(View.INVISIBLE);
				img1.setVisibility(View.VISIBLE);
				isNext=true;
				onChangeBegin();
				img2.startAnimation(left_out);img1.startAnimation(right_in);
			}
			
		} else if ((e2.getX() - e1.getX()) > 100&&Math.abs(velocityX)>200) {
	
			// Only the first image of page 1 blocks a backward move.
			if (position<=0&&currPage==1) {
				tolMessage(getString(R.string.firstpage));
				return false;
			}
			position--;
			// Stepping back from position 0 lands on position 3 of the previous page, matching the
			// four-per-page layout used in willLoadMore.
			if ( position==-1) {
				position=3; currPage--;
			}
			if( img1.getVisibility()==View.VISIBLE){
				
				img2.setVisibility(View.VISIBLE);
				img1.setVisibility(View.INVISIBLE);
				isNext=false;
				onChangeBegin();
				img1.startAnimation(out_right);img2.startAnimation(in_left);
			}else{
				img1.setVisibility(View.VISIBLE);
				img2.setVisibility(View.INVISIBLE);
				isNext=false;
				onChangeBegin();
				img2.startAnimation(out_right);img1.startAnimation(in_left);
			}
		} 
		// The result is false on every path.
		return false;
	}

	/**
	 * Local lists key favourites by the path string and server lists by the bean's fullpic. If a
	 * delete fails the star stays on; if a save fails it stays off and a failure toast is shown.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save:
			SaveToSdCardTask task=new SaveToSdCardTask();
			task.execute(0);
			break;
		case R.id.share:

			shareBitmap();
			break;
		case R.id.favorite:
			if(app.getStatus()==3||app.getStatus()==4){
				if(isfavorite){
					if(app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position),String.valueOf(3))){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite=false;
					}else{
						isfavorite=true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					if(app.getDb().savePhoto(app.createCurrPageData(currPage).get(position), 3)){
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite=true;
						tolMessage(getText(R.string.favorite_succ).toString());
					}else{
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite=false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
				
			}else{
				// Without the page list there is no key to save, so the user is told to load more.
				if(app.getCacheData(currPage)==null){
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if(isfavorite){
					if(app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic,String.valueOf(3))){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite=false;
					}else{
						isfavorite=true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					if(app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic, 3)){
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite=true;
						tolMessage(getText(R.string.favorite_succ).toString());
					}else{
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite=false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			}
			break;
		case R.id.showmenu:
			// The fade_out listener later reverses this, hiding the menu and showing the toggle
			// again.
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}
	/**
	 * Runs the download and the wallpaper change off the main thread.
	 */
	private void setWallpaper(){
		SetWallpaperTask wp=new SetWallpaperTask();
		wp.execute(0);
	}

	/**
	 * onPreExecute shows dialog 1, and doInBackground resolves the URL for the current slot and
	 * loads the image. Failures in the background post code 14 so that the toast is made on the
	 * main thread.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog field is only set once onCreateDialog has run, so it is checked for null.
			if(setWallpaperDialog!=null&&setWallpaperDialog.isShowing()){
				setWallpaperDialog.dismiss();
			}
			if(result){
				tolMessage(getString(R.string.setwallsucc));
			}else{
				tolMessage(getString(R.string.setwallfaild));
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url="";
			if(app.getStatus()==3||app.getStatus()==4){
				List<String> listdata=app.createCurrPageData(currPage);
				if(listdata==null||listdata.size()<=0||position>=listdata.size()){
					handler.sendEmptyMessage(14);
					return false;
				}
				url=listdata.get(position);
				
			}else{
				List<WallpaperBean> bean=app.getCacheData(currPage);
				if(bean==null||bean.size()<=0||position>=bean.size()){
					handler.sendEmptyMessage(14);
					return false;
				}
				url=bean.get(position).fullpic;
			}
			Bitmap bitmap=DalvonixTools.cacheImage(PhotoActivity.this,url,false,false);
			if(bitmap==null){
				handler.sendEmptyMessage(14);
				return false;
			}
			try {
				// Calls the Context method that takes a Bitmap; any exception is logged and the
				// task reports false.
				setWallpaper(bitmap);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			}
			return false;
			
		}
		
		
		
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
		return false;
	}
	/**
	 * Id 1 builds the wallpaper progress dialog and id 2 the save dialog. Each is kept in a field
	 * so its task can dismiss it; any other id gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {
		case 1:
			setWallpaperDialog=new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));  
			setWallpaperDialog.setIndeterminate(true);  
			setWallpaperDialog.setCancelable(true);
			dialog=setWallpaperDialog;
			break;
		case 2:
			saveToSDCardDialog=new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));  
			saveToSDCardDialog.setIndeterminate(true);  
			saveToSDCardDialog.setCancelable(true);
			dialog=saveToSDCardDialog;
			break;
		}
		return dialog;
	}
	/**
	 * URLs currently being downloaded; LoadImageThread skips a URL already listed, so a preload
	 * and an on-demand load of the same image do not both fetch it.
	 */
	private Vector<String> runThreads=new Vector<String>();
	private void shareBitmap(){
		 String share_app_title = app.getShare_app_title();
		if(!StringUtil.isNotNull(share_app_title)){
			return ;
		}
		
		String fullpic="";
		if(app.getStatus()==3||app.getStatus()==4){
			List<String> data=app.createCurrPageData(currPage);
			if(data==null||data.size()<=0||position>=data.size()){
				tolMessage(getString(R.string.change_one));
				return ;
			}
			fullpic=data.get(position);
		}else{
			
			ArrayList<WallpaperBean> beans=app.getCacheData(currPage);
			if(beans==null||position>=beans.size()){
				tolMessage(getString(R.string.change_one));
				return;
			}
			fullpic=beans.get(position).fullpic;
		}
	
		Bitmap bitmap=DalvonixTools.readImage(this, fullpic,false);
		if(bitmap==null){
			tolMessage(getString(R.string.change_one));
		}else{
			String path=DalvonixTools.writeBitmap2SDCard(bitmap);
	    	final String url="file://"+path;
	    	Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	        sendIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
	        sendIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
	        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
	        sendIntent.setType("image/png");
	        startActivity(sendIntent);
		}
		
	}
	
	
	/**
	 * Runs on the main thread. Code 2 queues a download after the range check, and code 5 hands a
	 * finished bitmap to onShowImage, which checks again that the slot is current.
	 */
	Handler imageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// start loading a single image
			case 2:
				int page,posi;
				page=msg.arg1;
				posi=msg.arg2;
				// For example, with currPage 3 and pageCount 5, pages 2 to 4 pass; page 1 is too
				// far back and pages 0 or 6 are out of bounds.
				if(page<=0||page>pageCount||Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT){
					return ;
				}
				LoadImageThread imageThread;
				
				imageThread=new LoadImageThread(page, posi);
				app.tpe.execute(imageThread);
				break;
			// show a loaded image
			case 5:
					int page1=msg.arg1;
					int posi1=msg.arg2;
					Bitmap bitmap1=(Bitmap)msg.obj;
					onShowImage(page1, posi1, false, bitmap1);
					break;
			}
			super.handleMessage(msg);
		}
		
	};
	
	/**
	 * Runs on the main thread, so worker threads post here to show the spinner (6), fetch a list
	 * (16), preload a neighbour (15) or toast a failure (14).
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// show the progress indicator
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			// load the list of a page
			case 16:
				int page,posi;
				page=msg.arg1;
				posi=msg.arg2;
				if(page<=0||page>pageCount||Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT){
					return ;
				}
				AWLog.i("Load list:"+page);
				app.tpe.execute(new LoadImageListThread(page, posi));
				break;
			// preload a neighbouring image
			case 15:
				page=msg.arg1;
				posi=msg.arg2;
				if(page<=0||page>pageCount||Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT){
					return ;
				}
				AWLog.i("willl load more>>>>"+page+">>>"+posi);
				// Local lists need only the image. Server lists may first need the page list,
				// whose worker then loads the image.
				if(app.getStatus()==3||app.getStatus()==4){
					if(posi<app.createCurrPageData(page).size()){
						app.tpe.execute(new LoadImageThread(page,posi));
					}
					break;
				}
				ArrayList<WallpaperBean> beans=app.getCacheData(page);
				if(beans==null){
					app.tpe.execute(new LoadImageListThread(page, posi));
					return ;
				}
				if(posi<beans.size()){
					app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			}
		}
		
	};
	/**
	 * Downloads one image on the app executor. It re-checks the page distance because currPage may
	 * have changed while the task was queued.
	 */
	private class LoadImageThread implements Runnable{
		private int page;
		private int posi;
		
		public LoadImageThread(int page, int posi) {
			this.page = page;
			this.posi = posi;
		}
		@Override
		public void run() {
			if(Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT){
				return ;
			}
			// The spinner is shown only when this download is for the slot on screen.
			if(page==currPage&&posi==position){
				handler.sendEmptyMessage(6);
			}
			String url="";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				// Server pages are only queued here after their list is in the cache, so
				// getCacheData returns a list.
				url=app.getCacheData(page).get(posi).fullpic;
				break;
			case 3:
			case 4:
				// Local entries are passed through reDoUrl with "s240" before downloading.
				url=StringUtil.reDoUrl(app.createCurrPageData(page).get(posi),"s240");
				break;

			}


		
				// Marks the URL as in flight for the length of the download and clears it
				// afterwards, whether or not a bitmap came back.
				if(runThreads.contains(url)){
					return;
				}
				runThreads.add(url);
				Bitmap bitmap=DalvonixTools.cacheImage(PhotoActivity.this,url,false,false);
				runThreads.remove(url);
				if(bitmap!=null){
					// Compares against currPage and position as they are at this moment; a stale
					// result is recycled rather than posted.
					if(page==currPage&&position==posi){
						Message msg=imageHandler.obtainMessage();
						msg.arg1=page;
						msg.arg2=posi;
						msg.obj=bitmap;
						msg.what=5;
						msg.sendToTarget();
					}else{
						bitmap.recycle();
					}
				}		
		}
		
	
	}
	
	
	/**
	 * Toasts must be made on the main thread, which is why background code posts code 14 instead
	 * of calling this.
	 */
	public void tolMessage(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Slide-in animations drive the menu bar. If the bar is hidden and the slot is page 1 position
	 * 0, it fades in; if it is visible, it fades out. So the menu hides on the first swipe and
	 * returns only at the first image.
	 */
	public void initAnimation(){
		right_in=AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.push_right_in);
		left_out=AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.push_left_out);
		in_left=AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.slide_in_left);
		out_right=AnimationUtils.loadAnimation(PhotoActivity.this, R.anim.slide_out_right);
		fade_in=AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_in);
		fade_out=AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_out);
		right_in.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
					menus.startAnimation(fade_in);
				}else if (menus.getVisibility()==View.VISIBLE) {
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
		in_left.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
					menus.startAnimation(fade_in);
				}else if (menus.getVisibility()==View.VISIBLE) {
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
		fade_in.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// fade_in hides the menu toggle as it starts and makes the menu visible when it
				// ends.
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility()!=View.VISIBLE){
					showmenu.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE){
					menus.setVisibility(View.VISIBLE);
				}
			}
		});
		fade_out.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// fade_out hides the menu and brings back the toggle only when it ends, so both
				// are never hidden together after the animation.
				if(menus.getVisibility()==View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	
	/**
	 * Fetches a page list from the URL given by currURL and stores it in the shared cache under
	 * that URL. A null or empty list stores nothing and shows nothing.
	 */
	class LoadImageListThread implements Runnable{
		private int page,posi;
		public LoadImageListThread(int page, int posi) {
			this.page=page;
			this.posi=posi;
		}
		@Override
		public void run() {
			if(Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT){
				return ;
			}
			String page_url=app.currURL(page);
			ArrayList<WallpaperBean> list=DataCenter.GetImageList(page_url);
			if(list!=null&&list.size()>0){
				DalvonixApp.cache.put(page_url, list);
					// Checked again after the network call, since the user may have swiped away
					// while it ran.
					if(Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT){
						return ;
					}
					if(posi<list.size()){
						
						WallpaperBean bean=list.get(posi);
						// Uses the cached image if there is one; otherwise it queues a separate
						// download task.
						Bitmap bitmap=DalvonixTools.readImage(PhotoActivity.this, bean.fullpic,false);
						if(bitmap==null){
							app.tpe.execute(new LoadImageThread(page, posi));
						}else{
							Message msg=imageHandler.obtainMessage();
							msg.arg1=page;
							msg.arg2=posi;
							msg.obj=bitmap;
							msg.what=5;
							msg.sendToTarget();
						}
					}
			}
		}
		
	}
	
	/**
	 * doInBackground returns 0 for no image, 1 for storage not mounted, 2 for saved and 3 for
	 * write failed, and onPostExecute turns each into a message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer>{

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}
		@Override
		protected Integer doInBackground(Integer... params) {

			String sdcardState = Environment.getExternalStorageState();
			if(!sdcardState.equals(Environment.MEDIA_MOUNTED)){
				return 1;
			}
			String fullpic="";
			int w_h = 0;
			if(app.getStatus()==3||app.getStatus()==4){
				List<String> data=app.createCurrPageData(currPage);
				if(data==null||data.size()<=0||position>=data.size()){
					return 0;
				}
				fullpic=data.get(position);
				
				// The requested size follows the wallpaper's desired minimum width, so a width of
				// 960 asks reDoUrl for "s960".
				w_h = getWallpaperDesiredMinimumWidth();

			}else{
				
				List<WallpaperBean> bean=app.getCacheData(currPage);
				if(bean==null||position>=bean.size()){
					return 0;
				}
				w_h = getWallpaperDesiredMinimumWidth();

				fullpic=bean.get(position).fullpic;
			}
			fullpic = StringUtil.reDoUrl(fullpic, "s"+w_h);
			Bitmap bitmap=DalvonixTools.cacheImage(PhotoActivity.this,fullpic,false,false);
			if(bitmap==null){
				return 0;
			}else{
				String filename=DalvonixTools.writeBitmap2SDCard(bitmap);
				if(filename!=null){
					// The bitmap is recycled only after a successful write.
					bitmap.recycle();
					return 2;
				}else{
					return 3;
				}
				
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			// The dialog exists here, because onPreExecute showed dialog 2 before the work began.
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this)
				.setIcon(R.drawable.sdcard)
				.setTitle(R.string.check_sdcard)
				.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
		}
		
	}
}
