/*
 * Shows one wallpaper image at a time, full screen, from a paged list. It lets the user swipe
 * between images and offers set-as-wallpaper, save, share and favorite actions. The current image
 * is identified by currPage and position, and onChangeBegin reads it from cache and schedules
 * neighbour preloads. app.getStatus() decides whether the list comes from app.getCacheData (server
 * beans) or app.createCurrPageData (local URLs). Background runnables on app.tpe send bitmaps back
 * through imageHandler, and onShowImage displays a bitmap only if it still matches the current
 * image, otherwise recycling it. Two ImageViews alternate, so each swipe animates the outgoing
 * view out and the incoming one in.
 */
package com.dalvonix.christmaswallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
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
import com.dalvonix.christmaswallpapers.data.WallpaperBean;
import com.dalvonix.christmaswallpapers.util.AWLog;
import com.dalvonix.christmaswallpapers.util.DalvonixTools;
import com.dalvonix.christmaswallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Of the gesture callbacks, only onFling and onDown do any work; the rest are empty or return
 * false.
 */
public class PhotoActivity extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener{
	ImageView img1;
	ImageView img2;
	private ImageView showmenu;
	private static final int WILL_LOAD_PAGE_COUNT=1;
	private ImageButton favorite;
	/**
	 * Index of the shown image within currPage; together with currPage it is the key every
	 * background load compares against before displaying a result.
	 */
	private int position;
	/**
	 * One-based page number, checked against pageCount before any load is queued.
	 */
	private int currPage;
	private int pageCount;
	/**
	 * Mirrors the star icon; set by toggleFavoriteStatus and by the favorite click, and read to
	 * decide between delete and save.
	 */
	private boolean isfavorite;
	private int clientwidth;
	private int clientheight;
	private DalvonixApp app;
	private LinearLayout menus;
	/**
	 * Direction of the last swipe; willLoadMore uses it to preload the image lying in that
	 * direction one second sooner.
	 */
	private boolean isNext;
	private ProgressBar loading;
	/**
	 * URLs currently being downloaded by LoadImageThread, shared across pool threads; a second
	 * runnable for a URL already listed returns at once.
	 */
	private Vector<String> runThreads=new Vector<String>();
	GestureDetector mGestureDetector;
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	private Animation fade_in;
	private Animation fade_out;
	/**
	 * Created lazily in onCreateDialog for ids 1 and 2 and dismissed in the matching AsyncTask's
	 * onPostExecute.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(DalvonixApp)getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// initData and initView must run before onChangeBegin, because it reads currPage and
		// position and onShowImage writes into img1, img2 and loading.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	void onChangeBegin() {
		// Statuses 1, 2 and 5 use the server bean list and 3 and 4 the local URL list; any other
		// status shows nothing but still schedules preloads.
		switch(app.getStatus()){
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage,position);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage,position);
			break;
		}
		willLoadMore(currPage,position);
	}
	// Schedules preloading of the neighbouring images (pages hold four images)
	private void willLoadMore(int currPage2,int posilist) {
		int nextPage;
		int nextPosi;
		int prePage;
		int prePos;
		// Example: position 3 on page 2 gives next page 3 position 0 and previous page 2 position
		// 2, while position 0 on page 2 gives previous page 1 position 3. On page 1 position 0,
		// prePage becomes 0, which the handler's page>0 check discards.
		if(posilist==3){
			nextPage=currPage2+1;
			nextPosi=0;
			prePos=posilist-1;
			prePage=currPage2;
		}else if(posilist==0){
			nextPage=currPage2;
			nextPosi=posilist+1;
			prePos=3;
			prePage=currPage2-1;
		}else {
			prePage=currPage2;
			prePos=posilist-1;
			nextPage=currPage2;
			nextPosi=posilist+1;
		}
		int time;
		int time1;
		// After a forward swipe the next image is requested at 2000 ms and the previous at 3000
		// ms; after a backward swipe the delays are swapped.
		if(isNext){
			time=2000;
			time1=3000;
		}else{
			time=3000;
			time1=2000;
		}
		// Both requests go to handler message 15, which rechecks the page range and distance from
		// currPage when it is delivered, so preloads queued before a fast run of swipes may be
		// dropped.
		Message msg=handler.obtainMessage();
		msg.what=15;
		msg.arg1=nextPage;
		msg.arg2=nextPosi;
		handler.sendMessageDelayed(msg, time);
		
		Message msg1=handler.obtainMessage();
		msg1.what=15;
		msg1.arg1=prePage;
		msg1.arg2=prePos;
		handler.sendMessageDelayed(msg1, time1);
		
	}
	/**
	 * Reads the image for this URL from cache only. If nothing is cached, the view is cleared with
	 * the placeholder background and imageHandler is asked to download it after 500 ms. A posi
	 * past the end of the list does nothing.
	 */
	private void readCacheForLocal(int page,int posi) {
		List<String> data=app.createCurrPageData(page);
		if(posi<data.size()){
			String url=data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url, false);
			onShowImage(page, posi, bitmap==null,bitmap);
			if(bitmap==null){
				Message msg=imageHandler.obtainMessage();
				msg.what=2;
				msg.arg1=page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	private void readCacheForServer(int page,int posi) {
		ArrayList<WallpaperBean> beans=app.getCacheData(page);
		// The page's bean list is not loaded yet, so the view is cleared without a placeholder,
		// and after 500 ms handler message 16 fetches the list, which in turn loads the image.
		if(beans==null){
			onShowImage(page, posi, false,null);
			Message msg=handler.obtainMessage();
			msg.what=16;
			msg.arg1=page;
			msg.arg2=posi;
			handler.sendMessageDelayed(msg,500);
		}else{
			if(posi<beans.size()){
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, beans.get(posi).fullpic, false);
				onShowImage(page, posi, bitmap==null,bitmap);
				if(bitmap==null){
					Message msg=imageHandler.obtainMessage();
					msg.what=2;
					msg.arg1=page;
					msg.arg2=posi;
					imageHandler.sendMessageDelayed(msg,500);
				}
			}
		}
	}
	/**
	 * 初始化广告
	 */
	public void initAdView(){
		// Ad configuration is refetched after five minutes (1000*60*5 ms).
		AdWhirlManager.setConfigExpireTimeout(1000*60*5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		DisplayMetrics dm=getResources().getDisplayMetrics();
		float DENSITY=dm.density;
		// Converts a 320 by 52 dp banner to pixels with rounding; at density 1.5 this gives 480 by
		// 78.
		int WIDTH=(int)(320*DENSITY+0.5f);
		int HEIGHT=(int)(52*DENSITY+0.5f);
        RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
        adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        RelativeLayout layout=(RelativeLayout)findViewById(R.id.photoview);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
	}
	private void initData() {
		// Requires the launching intent to carry extras with position, pageCount and currPage.
		Bundle bundle=getIntent().getExtras();
		position=bundle.getInt("position");
		pageCount=bundle.getInt("pageCount");
		currPage=bundle.getInt("currPage");
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
		Display d = wm.getDefaultDisplay(); 
		clientheight = d.getHeight(); 
		clientwidth = d.getWidth();
		// If either dimension exceeds 500 px, both are replaced with 480 by 800; for example, a
		// 720 by 1280 display is stored as 480 by 800.
		if(clientwidth>500||clientheight>500){
			clientwidth=480;
			clientheight=800;
		}
	}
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
		// Both image views feed the same detector, so a swipe is recognised on whichever one is
		// visible.
		mGestureDetector=new GestureDetector(this);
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
	 * Runs on the main thread. Message 2 queues a download when the page is within 1..pageCount
	 * and at most one page from currPage. Message 5 carries a finished bitmap from a pool thread
	 * to onShowImage.
	 */
	Handler imageHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 2:
				// 加载图片
				int page=msg.arg1;
				int posi=msg.arg2;
				if(page>0&&page<=pageCount&&(Math.abs(page-currPage)<=1)){
                    app.tpe.execute(new LoadImageThread(page,posi));     //读取图片
                    }
				break;
			case 5:
				Bitmap bitmap = (Bitmap)msg.obj;
				onShowImage(msg.arg1,msg.arg2,false,bitmap);
				break;
			}
			super.handleMessage(msg);
		};
	};
	/**
	 * Main-thread dispatcher: 14 shows the try-another toast for background tasks, 15 preloads a
	 * neighbour, 16 fetches a page's bean list, and 6 shows the spinner.
	 */
	Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
		        case 15:
		        	int page=msg.arg1;
				int posi=msg.arg2;
				if(page>0&&page<=pageCount&&(Math.abs(page-currPage)<=1)){
					AWLog.i("willl load more>>>>"+page+">>>"+posi);
					   // Local statuses need no list fetch; the download is queued only if the
					   // index exists, and the break leaves the switch.
					   if(app.getStatus()==3||app.getStatus()==4){
						   if(posi<app.createCurrPageData(page).size()){
							   app.tpe.execute(new LoadImageThread(page,posi));
						   }
						   break;
					   }
					   ArrayList<WallpaperBean> beans=app.getCacheData(page);
					   // Without a cached list the image URL is unknown, so the list is fetched
					   // first; LoadImageListThread then loads the image itself.
					   if(beans==null){
						   app.tpe.execute(new LoadImageListThread(page, posi));
					   }else{
						   if(posi<beans.size()){
							   app.tpe.execute(new LoadImageThread(page, posi));
						   }
					   }
                    }
			        
				break;
		case 16:
			int page1=msg.arg1;
			int posi1=msg.arg2;
			if(page1>0&&page1<=pageCount&&(Math.abs(page1-currPage)<=1)){
				AWLog.i("Load list:"+page1);
				app.tpe.execute(new LoadImageListThread(page1, posi1));
			}
			break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			}
		};
	};
	// 显示照片
	private void onShowImage(int page,int posi,boolean discolor,Bitmap bitmap) {
		if(page==currPage&&posi==position){
			ImageView imageView;
			// onFling swaps visibility before calling onChangeBegin, so during a swipe this picks
			// the incoming view.
			if (img1.getVisibility() == View.VISIBLE) {
				imageView=img1;
			} else {
				imageView=img2; 
			}
			if(bitmap!=null){
				loading.setVisibility(View.GONE);
				imageView.setAnimation(AnimationUtils.loadAnimation(PhotoActivity.this, android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);
				// The star is refreshed only when a real bitmap is shown.
				toggleFavoriteStatus(page, posi);
			}else{
				imageView.setImageBitmap(null);
			}
			if(discolor)imageView.setBackgroundResource(R.drawable.imageback);
			else
				imageView.setBackgroundDrawable(null);
		}else{
			if(bitmap!=null)bitmap.recycle();
		}
	}
	/**
	 * Looks up the current URL in the database under type 3, and the star is on when any row comes
	 * back. In server mode it first records the URL with savePhoto under type 4; if the bean list
	 * is missing, it returns and leaves the star unchanged. An unlisted status leaves locadata
	 * null and turns the star off.
	 */
	private void toggleFavoriteStatus(int page,int posi) {
		ArrayList<String> locadata=null;
		switch(app.getStatus()){
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> beans=app.getCacheData(page);
			if(beans!=null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case 3:
		case 4:
			List<String> data=app.createCurrPageData(page);
			locadata = app.getDb().showPhoto(3,data.get(posi));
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
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// Local statuses can always swipe; server statuses refuse while the current page's list
		// has not been loaded.
		if(app.getStatus()==3||app.getStatus()==4){
		}else{
			if(app.getCacheData(currPage)==null){
				tolMessage(getString(R.string.loadmore));
				return false;
			}
		}
		// A swipe counts only if vertical drift is at most 250 px, horizontal travel exceeds 100
		// px and horizontal speed exceeds 200 px/s.
		if(Math.abs(e1.getY()-e2.getY())>250){
			return false;
		}
		if(e1.getX()-e2.getX()>100 && Math.abs(velocityX)>200){
			//向左
			if(app.getStatus()==3||app.getStatus()==4){
				// Forward stops at the last item of the last page. Otherwise position wraps to 0
				// on the next page once it reaches the list size; for example, position 3 of a
				// four-item page 2 becomes position 0 of page 3.
				if(currPage==pageCount&&position==(app.createCurrPageData(currPage).size()-1)){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if(position>=app.createCurrPageData(currPage).size()){
					position=0;
					currPage++;
				}
			}else{
				if(currPage==pageCount&&position==(app.getCacheData(currPage).size()-1)){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if(position>=app.getCacheData(currPage).size()){
					position=0;
					currPage++;
				}
			}
			// Visibility is swapped before onChangeBegin so the image lands in the incoming view,
			// and only then do the slide animations start.
			if(img1.getVisibility()==View.VISIBLE){
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.VISIBLE);
				isNext=true;
				onChangeBegin();
				img1.startAnimation(left_out);
				img2.startAnimation(right_in);
			}else{
				img2.setVisibility(View.INVISIBLE);
				img1.setVisibility(View.VISIBLE);
				isNext=true;
				onChangeBegin();
				img2.startAnimation(left_out);
				img1.startAnimation(right_in);
			}
		}else if(e2.getX()-e1.getX()>100 && Math.abs(velocityX)>200){
			//向右
			if(position<=0&&currPage==1){
				tolMessage(getString(R.string.firstpage));
				return false;
			}else{
				position--;
				if(position==-1){
					position=3;
					currPage--;
				}
			}
				
			if(img1.getVisibility()==View.VISIBLE){
				img2.setVisibility(View.VISIBLE);
				img1.setVisibility(View.INVISIBLE);
				isNext=false;
				onChangeBegin();
				img1.startAnimation(out_right);
				img2.startAnimation(in_left);
			}else{
				img1.setVisibility(View.VISIBLE);
				img2.setVisibility(View.INVISIBLE);
				isNext=false;
				onChangeBegin();
				img2.startAnimation(out_right);
				img1.startAnimation(in_left);
			}
		}
		return false;
	}
	@Override
	public boolean onDown(MotionEvent e) {
		
		// Returning true here keeps the detector tracking the gesture, so it can later report
		// onFling.
		return true;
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
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		case R.id.favorite:
			// The favorite button toggles the database row for the current URL under type 3, and
			// the star follows the database result rather than the intended state. Local statuses
			// key on the URL string, server statuses on the bean's fullpic.
			if(app.getStatus()==3||app.getStatus()==4){
				if(isfavorite){
					boolean result=app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position), String.valueOf(3));
					if(result){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite=false;
					}else{
						isfavorite=true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					boolean result=app.getDb().savePhoto(app.createCurrPageData(currPage).get(position), 3);
					if(result){
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite=true;
						tolMessage(getText(R.string.favorite_succ).toString());
					}
					else{
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite=false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			}else{
				// Without a loaded bean list there is no URL to store, so only a toast is shown.
				if(app.getCacheData(currPage)==null){
					tolMessage(getString(R.string.change_one));
					break;
				}
				if(isfavorite){
					boolean result=app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic, String.valueOf(3));
					if(result){
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite=false;
					}else{
						isfavorite=true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				}else{
					boolean result=app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic, 3);
					if(result){
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite=true;
						tolMessage(getText(R.string.favorite_succ).toString());
					}
					else{
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite=false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			}
			break;
		}
	}
	/**
	 * 设置壁纸
	 */
	private void setWallpaper(){
		new SetWallpaperTask().execute(0);
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Id 1 is the set-wallpaper progress and id 2 the save progress; both are indeterminate
		// and can be cancelled by the user.
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
			break;
		}
		return dialog;
	}
	/**
	 * 分享
	 */
	private void shareBitmap(){
		if(!StringUtil.isNotNull(app.getShare_app_title())){
			return;
		}
		String url=null;
		if(app.getStatus()==3||app.getStatus()==4){
			List<String> data=app.createCurrPageData(currPage);
			if(data==null||data.size()<=0||position>=data.size()){
				tolMessage(getString(R.string.change_one));
				return;
			}
			url=data.get(position);
		}else{
			ArrayList<WallpaperBean> data=app.getCacheData(currPage);
			if(data==null||position>=data.size()){
				tolMessage(getString(R.string.change_one));
				return;
			}
			url=data.get(position).fullpic;
		}
		Bitmap bmp=DalvonixTools.readImage(PhotoActivity.this, url, false);
    		if(bmp==null){
    			tolMessage(getString(R.string.change_one));
    		}else{
    			String path=DalvonixTools.writeBitmap2SDCard(bmp);
    			String imageUrl = "file://"+path;
    			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	            shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
	            shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
	            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUrl));
	            shareIntent.setType("image/png");
	            startActivity(shareIntent);
    		}
		
	}
	/**
	 * Downloads one image on app.tpe. It drops requests more than one page from currPage and shows
	 * the spinner if the request is for the current image. Local URLs are rewritten through
	 * StringUtil.reDoUrl with "s240". The result goes to imageHandler message 5 only if it is
	 * still current; otherwise it is recycled.
	 */
	private class LoadImageThread implements Runnable{
		private int page;
		private int posi;

		public LoadImageThread(int page,int posi) {
			this.page=page;
			this.posi=posi;
		}

		@Override
		public void run() {
        	// currPage may have moved while this runnable waited in the pool queue.
        	if(Math.abs(page-currPage)>1)return;
        	if(page==currPage&&posi==position)
			  handler.sendEmptyMessage(6);
        	String url="";
        	switch(app.getStatus()){
        	case 1:
        	case 2:
        	case 5:
        		// Assumes the bean list for page is cached, which the callers check before
        		// queueing.
        		url=app.getCacheData(page).get(posi).fullpic;
        		break;
        	case 3:
        	case 4:
        		url = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi), "s240");
        		break;
        	}
        	// The URL stays in runThreads only for the duration of the download, so a later
        	// request after it finishes downloads again.
        	if(runThreads.contains(url))return;
        	runThreads.add(url);
			 Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url,false,false);
			 runThreads.remove(url);
			 if(bitmap==null)return ;
			 if(page==currPage&&position==posi){
				Message msg = imageHandler.obtainMessage();
				msg.arg1=page;
				msg.arg2=posi;
				msg.obj = bitmap;
				msg.what=5;
				msg.sendToTarget();
			}else{
				bitmap.recycle();
				
			}
		}
	}
	/**
	 * Fetches the bean list for a page through DataCenter.GetImageList and stores it in
	 * DalvonixApp.cache under the page URL. It then displays the requested image from cache, or
	 * queues LoadImageThread to download it. The distance from currPage is checked again after the
	 * network call, since the user may have swiped away meanwhile.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int posi;
		
		public LoadImageListThread(int page,int posi) {
			this.page=page;
			this.posi=posi;
		}
		
		@Override
		public void run() {
			if(Math.abs(page-currPage)>1)return;
			String url=app.currURL(page);
			ArrayList<WallpaperBean> result=DataCenter.GetImageList(url);
			if(result!=null&&result.size()>0){
				DalvonixApp.cache.put(url, result);
				if(Math.abs(page-currPage)>1)return;
				if(posi<result.size()){
					WallpaperBean bean=result.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
					if(bitmap==null){
						app.tpe.execute(new LoadImageThread(page,posi));
					}else{
						Message msg = imageHandler.obtainMessage();
						msg.arg1=page;
						msg.arg2=posi;
						msg.obj = bitmap;
						msg.what=5;
						msg.sendToTarget();
					}
				}
			}
		}
	}
	// 初始化动画
		public void initAnimation() {
			right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
			left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
			in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
			out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
			fade_in=AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			fade_out=AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			// When a slide-in starts, the menu bar fades in if hidden and the view is at page 1
			// position 0, or fades out if it is visible.
			right_in.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					if (menus.getVisibility() != View.VISIBLE
							&& currPage == 1
							&& position == 0) {
						menus.startAnimation(fade_in);
					} else if (menus.getVisibility() == View.VISIBLE) {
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
					if (menus.getVisibility() != View.VISIBLE
							&& currPage == 1
							&& position == 0) {
						menus.startAnimation(fade_in);
					} else if (menus.getVisibility() == View.VISIBLE) {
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
			// Fade-in hides the small menu toggle as it starts and makes the menu bar visible when
			// it ends.
			fade_in.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					AWLog.i("menus.getVisibility()" + menus.getVisibility());
					if (menus.getVisibility() != View.VISIBLE) {
						showmenu.setVisibility(View.GONE);
					}

				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					if (menus.getVisibility() != View.VISIBLE)
						menus.setVisibility(View.VISIBLE);
				}
			});
			// Fade-out hides the menu bar and restores the toggle only after the animation ends.
			fade_out.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					if (menus.getVisibility() == View.VISIBLE) {
						menus.setVisibility(View.GONE);
						showmenu.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		/**
		 * 消息提示
		 * @param message
		 */
		public void tolMessage(String message){
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
		/**
		 * Resolves the current URL, downloads it through cacheImage and applies it with
		 * Activity.setWallpaper. Failures post message 14, because the toast cannot be shown from
		 * the background thread, and return false, so onPostExecute also shows the failure toast.
		 */
		class SetWallpaperTask extends AsyncTask<Integer,Integer,Boolean>{
			@Override
			protected void onPostExecute(Boolean result) {
				if(setWallpaperDialog!=null)if(setWallpaperDialog.isShowing())setWallpaperDialog.dismiss();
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
				String url=null;
				if(app.getStatus()==3||app.getStatus()==4){
					List<String> data=app.createCurrPageData(currPage);
					if(data==null||data.size()<=0||position>=data.size()){
						handler.sendEmptyMessage(14);
						return false;
					}
					url=data.get(position);
				}else{
					ArrayList<WallpaperBean> data=app.getCacheData(currPage);
					if(data==null||data.size()<=0||position>=data.size()){
						handler.sendEmptyMessage(14);
						return false;
					}
					url=data.get(position).fullpic;
				}
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url,false,false);
				if(bitmap==null){
					handler.sendEmptyMessage(14);
					return false;
				}else{
					try {
						PhotoActivity.this.setWallpaper(bitmap);
					} catch (Exception e) {
						AWLog.e(e.getMessage());
						return false;
					}
				}
				return true;
			}
		}
		
		/**
		 * Result codes: 0 means no image could be obtained, 1 means external storage is not
		 * mounted, 2 means saved, and 3 means the write failed.
		 */
		class SaveToSdCardTask extends AsyncTask<Integer,Integer,Integer>{
			@Override
			protected void onPreExecute() {
				showDialog(2);
			}

			@Override
			protected Integer doInBackground(Integer... params) {
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					return 1;
				}
				String url=null;
				if(app.getStatus()==3||app.getStatus()==4){
					List<String> data=app.createCurrPageData(currPage);
					if(data==null||data.size()<=0||position>=data.size()){
						return 0;
					}
					url=data.get(position);
				}else{
					ArrayList<WallpaperBean> data=app.getCacheData(currPage);
					if(data==null||position>=data.size()){
						return 0;
					}
					url=data.get(position).fullpic;
				}
				// Requests a size matched to the wallpaper width; for a desired minimum width of
				// 960, reDoUrl receives "s960".
				url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url,false,false);
				if(bitmap==null){
					return 0;
				}else{
					String path=DalvonixTools.writeBitmap2SDCard(bitmap);
					if(path!=null){
						bitmap.recycle();
						return 2;
					}else{
						return 3;
					}
				}
			}

			@Override
			protected void onPostExecute(Integer result) {
				// saveToSDCardDialog was created by showDialog(2) in onPreExecute before this
				// runs.
				saveToSDCardDialog.dismiss();
				switch(result){
				case 0:
					tolMessage(getString(R.string.change_one));
					break;
				case 1:
					new AlertDialog.Builder(PhotoActivity.this).setIcon(
							R.drawable.sdcard).setTitle(
							R.string.check_sdcard).setPositiveButton(
							R.string.sure, null).show();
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
