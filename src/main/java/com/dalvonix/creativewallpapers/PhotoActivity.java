/*
 * Shows one wallpaper full screen and lets the user swipe between neighbouring pictures, which it
 * reads from either the per-page WallpaperBean cache (statuses 1, 2 and 5) or the string list from
 * app.createCurrPageData (statuses 3 and 4). Each swipe updates currPage and position, swaps the
 * two ImageViews and calls onChangeBegin. onChangeBegin shows a cached bitmap at once or queues a
 * fetch, then schedules preloads of the pictures on either side. Background Runnables on app.tpe
 * post results back through two Handlers, and onShowImage drops any result that is no longer the
 * current picture. Buttons set the wallpaper, save to storage, share and toggle a favourite flag
 * in app.getDb().
 */
package com.dalvonix.creativewallpapers;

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
import com.dalvonix.creativewallpapers.data.WallpaperBean;
import com.dalvonix.creativewallpapers.util.AWLog;
import com.dalvonix.creativewallpapers.util.DalvonixTools;
import com.dalvonix.creativewallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener {
	private static final int WILL_LOAD_PAGE_COUNT=1;
	private DalvonixApp app;
	/**
	 * Index of the shown picture inside its page; wrapping in onFling and willLoadMore treats a
	 * page as indices 0 to 3.
	 */
	private int position;
	/**
	 * 1-based page of the shown picture; every Handler guard rejects page <= 0 or page >
	 * pageCount.
	 */
	private int currPage;
	private int pageCount;
	private int clientwidth;
	private int clientheight;
	/**
	 * URLs a LoadImageThread is currently fetching, so a second thread for the same URL returns
	 * instead of downloading again.
	 */
	private Vector<String> runThreads=new Vector<String>();
	/**
	 * Direction of the last swipe (true = forward); willLoadMore uses it to preload the picture in
	 * that direction first.
	 */
	private boolean isNext;
	/**
	 * Mirrors the star icon; onClick decides between delete and save from this flag.
	 */
	private boolean isfavorite;
	private ImageButton favorite;
	ImageView img1,img2;
	private ImageView showmenu;
	private ProgressBar loading;
	private LinearLayout menus;
	private Animation right_in,left_out,in_left,out_right,fade_in,fade_out;
    GestureDetector mGestureDetector;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=((DalvonixApp)this.getApplication());
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
	     getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,     
	             WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		setContentView(R.layout.photoview);
		// Order matters: initData sets currPage/position, initView binds the views, and initAdView
		// needs the content view already set, all before onChangeBegin shows the first picture.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	
	void onChangeBegin(){
		// Picks the data source by status; statuses 3 and 4 reach default with nothing more to do,
		// and any other status shows nothing but still schedules preloads.
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage,position);
		default:
			break;
		}
		// Runs for every status, so neighbours are queued even when the current picture is still
		// loading.
		willLoadMore(currPage, position);
	}
	/**
	 * Computes the previous and next picture around (page, posi) and posts a message 15 for each.
	 * Examples: page 2, posi 3 gives next (3,0) and prev (2,2); page 2, posi 0 gives next (2,1)
	 * and prev (1,3); posi 1 gives (2,2) and (2,0). Out-of-range neighbours such as page 0 are
	 * posted anyway and dropped by the handler's guard.
	 */
	private void willLoadMore(int page,int posi){
		int nextPage = page;
		int nextPosi = posi;
		int prevPage = page;
		int prevPosi = posi;
		if(posi==3){
			nextPage = page+1;
			nextPosi = 0;
			prevPage = page;
			prevPosi = posi-1;
		}else if(posi==0){
			nextPage = page;
			nextPosi = posi+1;
			
			prevPage = page-1;
			prevPosi = 3;
		}else{
			prevPage = page;
			prevPosi = posi-1;
			
			nextPage = page;
			nextPosi = posi+1;
		}
		
		int time1,time2;
		// Forward swipe preloads next after 2 s and previous after 3 s; a backward swipe swaps the
		// delays.
		if(isNext){
			time1 = 2000;
			time2 = 3000;
		}else{
			time1 = 3000;
			time2 = 2000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = nextPage;
		msg1.arg2 = nextPosi;
		handler.sendMessageDelayed(msg1, time1);
		
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = prevPage;
		msg2.arg2 = prevPosi;
		handler.sendMessageDelayed(msg2, time2);
		
	}
	
	/**
	 * Local mode: shows the bitmap if DalvonixTools.readImage already has it. Otherwise it clears
	 * the view, sets the placeholder background, and asks imageHandler (message 2) to start a
	 * download 500 ms later. Positions past the page's list size do nothing.
	 */
	private void readCacheForLocal(int page,int posi){
		List<String> data = app.createCurrPageData(page);
		if(posi<data.size()){
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, bitmap==null, bitmap);
			if(bitmap==null){
				Message msg = imageHandler.obtainMessage();
				msg.what =2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	/**
	 * Server mode: when the page's bean list is not cached, the view is cleared without a
	 * placeholder and message 16 fetches the list after 500 ms; otherwise it behaves like
	 * readCacheForLocal using the bean's fullpic.
	 */
	private void readCacheForServer(int page,int posi){
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if(beans==null){
			onShowImage(page, posi, false, null);
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 =page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
			return;
		}
		if(posi<beans.size()){
			Bitmap bitmap = DalvonixTools.readImage(this, beans.get(posi).fullpic, false);
			onShowImage(page, posi, bitmap==null, bitmap);
			if(bitmap==null){
				Message msg = imageHandler.obtainMessage();
				msg.what =2;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	/**这是一个广告视图*/
	public void initAdView(){
		// Config cache timeout is 1000*60*5 = 300000 ms, five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
     	AdWhirlTargeting.setTestMode(false);
         AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, this.getString(R.string.adwhirl_key));
         // 设定容器的宽高为320dp和52dp
         float DENSITY = this.getResources().getDisplayMetrics().density;
         // dp to px with rounding: at density 1.5, 320*1.5+0.5 = 480.5 becomes 480 and 52*1.5+0.5
         // = 78.5 becomes 78.
         int adWidth = (int) (320 * DENSITY + 0.5f);
         int adHeight = (int) (52 * DENSITY + 0.5f);
         RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWidth, adHeight);
         adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
         adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
         RelativeLayout layout = (RelativeLayout)this.findViewById(R.id.photoview);
         // Requires setContentView to have run, since R.id.photoview is looked up in the inflated
         // layout.
         layout.addView(adWhirlLayout, adWhirlLayoutParams);
         layout.invalidate();
	}
	
	private void initData(){
		Bundle bundle = this.getIntent().getExtras();
		// Bundle.getInt returns 0 for a missing key, which would make position 0 and currPage 0.
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
		//获取客户端的宽高
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any side over 500 px resets both to 480x800; for example 720x1280 becomes 480x800 while
		// 320x480 is kept.
		if(clientwidth>500 || clientheight >500){
			clientwidth = 480;
			clientheight = 800;
		}
	}
	
	private void initView(){
		img1 = (ImageView)findViewById(R.id.img1);
		img2 = (ImageView)findViewById(R.id.img2);
		loading = (ProgressBar)findViewById(R.id.process);
		showmenu = (ImageView)findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		menus = (LinearLayout)findViewById(R.id.menus);
		favorite = (ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		// The activity itself is the listener; both image views feed this one detector so a fling
		// works whichever view is on top.
		mGestureDetector = new GestureDetector(this);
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
	 * Runs on the main thread: message 2 starts a download for a picture not found in the cache,
	 * message 5 displays a bitmap a worker produced.
	 */
	Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2://第一次加载缓存
			{
				int page = msg.arg1;
				int posi = msg.arg2;
				// Ignores requests that became stale: with currPage 3, a page 5 or page 0 request
				// is dropped.
				if(page<=0 || page>pageCount || Math.abs(page - currPage)>1)return;
				app.tpe.execute(new LoadImageThread(page,posi));
				break;
			}
			case 5://展示图片
			{
				Bitmap bitmap =(Bitmap)msg.obj;
				onShowImage(msg.arg1, msg.arg2, false,bitmap);
				break;
			}
			}
			// Unknown message codes simply fall through to the base Handler.
			super.handleMessage(msg);
		}
	};
	/**
	 * 这个是负责加载大图的，只加载前后一张图片的级别
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 6:{
					loading.setVisibility(View.VISIBLE);
					break;
				}
				case 14://不能加载网络的时候提示
				{
					tolMessage(getString(R.string.change_one));
					break;
				}
				case 15:
				{
					int page = msg.arg1;
					int posi = msg.arg2;
					// Same staleness guard as imageHandler; the user may have swiped on during the
					// 2 to 3 second delay.
					if(page<=0 || page>pageCount || Math.abs(page - currPage)>1)return;
					AWLog.i("willl load more>>>>"+page+">>>"+posi);
					// Local mode needs no list fetch, only a bitmap download if the position
					// exists.
					if(app.getStatus()==3||app.getStatus()==4){
						if(posi<app.createCurrPageData(page).size()){
							app.tpe.execute(new LoadImageThread(page,posi));
						}
						break;
					}
					ArrayList<WallpaperBean> beans = app.getCacheData(page);
					// Without a cached list the list thread fetches it and then the picture; with
					// a list only the picture is fetched.
					if(beans == null){
						app.tpe.execute(new LoadImageListThread(page,posi));
					}else{
						if(posi<beans.size()){
							app.tpe.execute(new LoadImageThread(page,posi));
						}
					}
					break;
				}
				case 16:
				{
					int page = msg.arg1;
					int posi = msg.arg2;
					if(page<=0 || page>pageCount || Math.abs(page - currPage)>1)return;
					AWLog.i("Load list:"+page);
					app.tpe.execute(new LoadImageListThread(page,posi));
					break;
				}
			}
		};
	};
	/**
	 * Central display step that every load path ends in. A result for any page/position other than
	 * the current one is recycled and ignored, which keeps late worker results from replacing a
	 * newer picture.
	 */
	private void onShowImage(int page, int posi,boolean discolor,Bitmap bitmap) {
		if(page!=currPage || posi!=position ){
			if(bitmap!=null){
				bitmap.recycle();
			}
			return;
		}
		ImageView imageView;
		// Picks whichever view is visible (0 is View.VISIBLE); onFling swaps visibility before
		// loading, so this is the incoming view.
		if (img1.getVisibility() == 0)
			imageView = img1;
		else
			imageView = img2;
		if(bitmap!=null){
			loading.setVisibility(View.GONE);
			Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			imageView.setAnimation(animation);
			imageView.setImageBitmap(bitmap);
			// The star is refreshed only once a real bitmap is shown.
			toggleFavoriteStatus(page, posi);
		}else{
			//有可能其中的一个图片正在变化，所以需要先提前清除已有的bitmap
			imageView.setImageBitmap(null);
		}
		// discolor is true only when no bitmap was found and a download was queued, so the
		// placeholder background marks a picture still loading.
		if(discolor){
			imageView.setBackgroundResource(R.drawable.imageback);
		}else{
			imageView.setBackgroundDrawable(null);
		}
	}
	/**
	 * Sets the star from whether app.getDb().showPhoto(3, path) returns any row. In server mode it
	 * also calls savePhoto(fullpic, 4) each time a picture is displayed, and returns without
	 * touching the star when the page list is not cached.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		List<String> data = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans = app.getCacheData(page);
			if(beans!=null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				data = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case 3:
		case 4:
			data =app.createCurrPageData(page);
			data = app.getDb().showPhoto(3, data.get(posi));
		default:
			break;
		}
		// Null or empty query result means not a favourite.
		if(data!=null && data.size()>0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// In server mode swiping is refused until the current page's list is cached, because the
		// page size comes from that list.
		if(app.getStatus()!=4 && app.getStatus()!=3 && app.getCacheData(currPage)==null){
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		// More than 250 px of vertical movement is not treated as a horizontal swipe.
		if(Math.abs(e1.getY()-e2.getY())>250){
			return false;
		}
        // Leftward fling of over 100 px at over 200 px/s moves forward.
        if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200)  
        {
        	if(app.getStatus()==3 || app.getStatus()==4){
        		// Stops at the last picture of the last page; for example pageCount 5 with a
        		// 4-item page stops at page 5, position 3.
        		if(currPage==pageCount && position==app.createCurrPageData(currPage).size()-1){
        			tolMessage(getString(R.string.lastpage));
        			return false;
        		}
        		position++;
        		// Stepping past the page's list size wraps to position 0 of the next page.
        		if(position>=app.createCurrPageData(currPage).size()){
        			position=0;
        			currPage++;
        		}
        	}else{
        		if(currPage==pageCount && position==app.getCacheData(currPage).size()-1){
        			tolMessage(getString(R.string.lastpage));
        			return false;
        		}
        		position++;
        		if(position>=app.getCacheData(currPage).size()){
        			position=0;
        			currPage++;
        		}
        	}
			// Visibility is swapped before onChangeBegin so onShowImage draws into the view that
			// slides in; the outgoing view keeps its bitmap for the slide-out animation.
			if (img1.getVisibility() == View.VISIBLE) {
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.VISIBLE);
				isNext=true;
				onChangeBegin();
				img1.startAnimation(left_out);
				img2.startAnimation(right_in);
			} else {
				img2.setVisibility(View.INVISIBLE);
				img1.setVisibility(View.VISIBLE);
				isNext=true;
				onChangeBegin();
				img2.startAnimation(left_out);
				img1.startAnimation(right_in);
			}
            
        }
        else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200)  
        {
        	if(position<=0 && currPage==1){
        		tolMessage(getString(R.string.firstpage));
        		//如果在第一页一张的情况
        		return false;
        	} 
    		position--;
    		// Going back from position 0 lands on position 3 of the previous page, assuming four
    		// pictures per page.
    		if(position==-1){
    			position=3;
    			currPage--;
    		}
			if (img1.getVisibility() == View.VISIBLE) {
				img2.setVisibility(View.VISIBLE);
				img1.setVisibility(View.INVISIBLE);
				isNext=false;
				onChangeBegin();
				img1.startAnimation(out_right);
				img2.startAnimation(in_left);
			} else {
				img1.setVisibility(View.VISIBLE);
				img2.setVisibility(View.INVISIBLE);
				isNext=false;
				onChangeBegin();
				img2.startAnimation(out_right);
				img1.startAnimation(in_left);
			}
        }
		// Always false, so the fling is not reported as consumed.
		return false;
	}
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
			// Toggles favourite type 3 in the database; when the delete fails the star stays on,
			// and a failed save leaves it off and shows a failure toast.
			if(app.getStatus()==3 || app.getStatus()==4){
				if(isfavorite){
					List<String> data = app.createCurrPageData(currPage);
					if(app.getDb().deletePhoto(data.get(position),String.valueOf(3))){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite=false;
					}else{
						isfavorite=true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					List<String> data = app.createCurrPageData(currPage);
					if(app.getDb().savePhoto(data.get(position), 3)){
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
				// Server mode cannot resolve the picture until the page list is cached.
				if(app.getCacheData(currPage)==null){
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if(isfavorite){
					WallpaperBean wallpaperBean =  app.getCacheData(currPage).get(position);
					if(app.getDb().deletePhoto(wallpaperBean.fullpic,String.valueOf(3))){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite=false;
					}else{
						isfavorite=true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					WallpaperBean wallpaperBean =  app.getCacheData(currPage).get(position);
					if(app.getDb().savePhoto(wallpaperBean.fullpic, 3)){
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
			// Hides the small menu toggle and shows the full button bar.
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private void setWallpaper(){
		new SetWallpaperTask().execute(0);
	}
	
	/**设置壁纸进度对话框*/
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 2 match the showDialog calls in SetWallpaperTask and SaveToSdCardTask; other
		// ids produce no dialog.
		switch(id){
		case 1:
		{
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		}
		case 2:
		{
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		}
		}
		return null;
	}
	
	private void shareBitmap() {
		if(StringUtil.isNotNull(app.getShare_app_title())){
			String path;
			if(app.getStatus()==4||app.getStatus() ==3){
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size()<=0 || position>=data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				path = data.get(position);
			}else{
			    ArrayList<WallpaperBean> data = app.getCacheData(currPage);
			    if (data == null || position>=data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				path = data.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools.readImage(this, path, false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				path = DalvonixTools.writeBitmap2SDCard(bitmap);
				String url = "file://" + path;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				intent.setType("image/png");
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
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
	
	
	public void initAnimation(){
    	right_in = AnimationUtils.loadAnimation(this,R.anim.push_right_in);
    	left_out = AnimationUtils.loadAnimation(this,R.anim.push_left_out);
    	in_left = AnimationUtils.loadAnimation(this,R.anim.slide_in_left);
    	out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
    	
    	fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    	fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    	right_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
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
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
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
    	fade_out.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility()==View.VISIBLE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
    }
	
	 /**
     * 弹出提示
     */
    public void tolMessage(String message){
    	Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		/* 后台运行的子线程 */
		protected Boolean doInBackground(Integer... params) {
			String path;
			if(app.getStatus()==4||app.getStatus() ==3){
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size()<=0 || position>=data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				path = data.get(position);
			}else{
			    ArrayList<WallpaperBean> data = app.getCacheData(currPage);
			    if (data == null || data.size()<=0 || position>=data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}
				path = data.get(position).fullpic;
			}
			// cacheImage may fetch the picture when it is not yet cached, which is why this is
			// done off the main thread.
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, path, false, false);
			if (bitmap == null) {
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					// Calls the inherited Context.setWallpaper(Bitmap); any exception, including
					// IOException, is logged and reported as failure.
					setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				return true;
			}
		}
		/* 这里的Boolean参数对应AsyncTask中的第三个参数 */
		protected void onPostExecute(Boolean result) {
			// Guarded because the progress dialog is cancelable and may already be gone.
			if(setWallpaperDialog!=null&&setWallpaperDialog.isShowing()){
				setWallpaperDialog.dismiss();
			}
			if (result.booleanValue())
				tolMessage(getString(R.string.setwallsucc));
			else
				tolMessage(getString(R.string.setwallfaild));
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}
	}

	/**
	 * Result codes: 0 picture unavailable, 1 external storage not mounted, 2 saved, 3 writing
	 * failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			String state = Environment.getExternalStorageState();
			// Checked first so a missing card is reported even when the picture is cached.
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String path;
			if(app.getStatus()==4||app.getStatus() ==3){
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size()<=0 || position>=data.size()) {
					return 0;
				}
				path = data.get(position);
			}else{
			    ArrayList<WallpaperBean> data = app.getCacheData(currPage);
			    if (data == null || position>=data.size()) {
					return 0;
				}
				path = data.get(position).fullpic;
			}
			int min = getWallpaperDesiredMinimumWidth();
			// Requests a variant keyed by the desired wallpaper width, e.g. a minimum width of 960
			// gives the token "s960".
			String url = StringUtil.reDoUrl(path, "s"+min);
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,false, false);
			if (bitmap == null) {
				return 0;
			} else {
				path = DalvonixTools.writeBitmap2SDCard(bitmap);
				if (path == null) {
					return 3;
				}
				// Only recycled after a successful write; code 3 returns before this line.
				bitmap.recycle();
				return 2;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismissed directly, since onPreExecute always showed dialog 2 before this runs.
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 0:
				// 读取出错
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard).setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
		}
	}

    /**
     * Downloads one picture on app.tpe and hands it to imageHandler (message 5) if it is still the
     * current picture, recycling it otherwise.
     */
    private class LoadImageThread implements Runnable{
    	private int page;
    	private int posi;
    	public LoadImageThread(int page,int posi){
    		this.page = page;
    		this.posi = posi;
    	}
		public void run(){
			// Checked again on the worker because currPage may have moved while the task waited in
			// the executor queue.
			if(Math.abs(page - currPage)>1) return;
			if(page==currPage && posi==position){
				// Spinner shown only for the picture the user is looking on; neighbours load
				// silently.
				handler.sendEmptyMessage(6);
			}
			String url ="";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				WallpaperBean wallpaperBean =  app.getCacheData(page).get(posi);
				url = wallpaperBean.fullpic;
				break;
			case 3:
			case 4:
				String path = app.createCurrPageData(page).get(posi);
				// Local mode fetches a variant with the "s240" token instead of the stored path
				// itself.
				url = StringUtil.reDoUrl(path, "s240");
				break;
			}
			// Skips the download when another thread is already fetching the same URL; the URL is
			// removed after the fetch, so a failed download can be retried later.
			if(!runThreads.contains(url)){
				runThreads.add(url);
			}else{
				return;
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,false,false);
			runThreads.remove(url);
			if(bitmap==null){
				return;
			}
			// position and currPage are read again after the download because the user may have
			// swiped meanwhile.
			if(page==currPage && position==posi){
				Message msg = imageHandler.obtainMessage();
				msg.arg1 = page;
				msg.arg2 =posi;
				msg.obj = bitmap;
				msg.what = 5;
				msg.sendToTarget();
			}else{
				bitmap.recycle();
			}
		}
	}
    /**
     * 这个是自动加载下一页的图片的信息的，只负责加载到缓存里面去
     */
    class LoadImageListThread implements Runnable{
    	private int page;
    	private int posi;
    	public LoadImageListThread(int page,int posi){
    		this.page = page;
    		this.posi = posi;
    	}

		public void run(){
			if(Math.abs(page - currPage)>1) return;
			String url = app.currURL(page);
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
			if (result != null && result.size()>0) {
				DalvonixApp.cache.put(url, result);
				// Rechecks distance from currPage because the network call can be slow;
				// onShowImage still drops the bitmap if it is not the exact current picture.
				if(Math.abs(page - currPage)<=1 && posi<result.size()){
					WallpaperBean bean = result.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
					if(bitmap==null){
						app.tpe.execute(new LoadImageThread(page,posi));
					}else{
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
