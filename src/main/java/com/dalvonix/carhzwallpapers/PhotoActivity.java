/*
 * Shows one wallpaper full screen and lets the user fling through a paged list of images, with
 * buttons to set it as wallpaper, save it, share it or mark it as a favorite. The current item is
 * held in currPage and position. Each change runs onChangeBegin, which reads the image from the
 * local cache and schedules delayed prefetches of the neighbours as handler messages. Those
 * messages start LoadImageThread or LoadImageListThread on the app's executor. Results come back
 * to imageHandler on the UI thread, where onShowImage drops anything no longer current. Statuses
 * 1, 2 and 5 take items from the server-backed cache, while 3 and 4 take URLs from a local list.
 */
package com.dalvonix.carhzwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.carhzwallpapers.data.DalvonixProp;
import com.dalvonix.carhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.carhzwallpapers.data.DataCenter;
import com.dalvonix.carhzwallpapers.util.AWLog;
import com.dalvonix.carhzwallpapers.util.DalvonixTools;
import com.dalvonix.carhzwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements AdWhirlLayout.AdWhirlInterface,View.OnClickListener,GestureDetector.OnGestureListener{
	
	/**
	 * Two views take turns: the visible one shows the current image, and the other is the one that
	 * slides out or in during a fling.
	 */
	ImageView img1,img2;
	private ImageView favorite;
	/**
	 * Index of the shown item within its page, starting at 0; pages in currPage are counted from
	 * 1, as the checks against page>0 and currPage==1 show.
	 */
	private int position;
	private int pageCount;
	private int currPage;
	private DalvonixApp app;
	private Animation left_out,out_right,right_in,in_left;
	/**
	 * Set by onFling; willLoadMore uses it to prefetch in the direction of travel first.
	 */
	private boolean isNext;
	/**
	 * Mirrors the star icon, so the favorite button knows whether to delete or save.
	 */
	private boolean isfavorite;
	private ProgressBar loading;
	private static final int UPLOAD_DIALOG = 7;
    
	
	/**
	 * The window feature must be requested before setContentView. Views are looked up before the
	 * ad and the first image load, which both rely on them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(DalvonixApp)getApplication();
		if(DalvonixApp.DH<=480){
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
			                       WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		setContentView(R.layout.photoview);
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	
	/**
	 * Loads the image for the current item, then schedules prefetch of its neighbours. For
	 * statuses 3 and 4 the case falls into the default, which only breaks.
	 */
	void onChangeBegin(){
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage,position);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage,position);
		default:
			break;
		}
		willLoadMore(currPage, position);
	}
	
	/**
	 * Works out the items before and after (page, posi), assuming four items per page, and posts
	 * both as handler message 2. Example: page 2, posi 3 gives next (3, 0) and previous (2, 2);
	 * posi 0 gives next (2, 1) and previous (1, 3). Out-of-range pages such as 0 are dropped by
	 * the handler, not here.
	 */
	private void willLoadMore(int page,int posi){
		int n_page,n_posi,p_page,p_posi; 
		if(posi==3){
			n_page=page+1;
			n_posi=0;
			p_page=page;
			p_posi=2;
		}else if(posi==0){
			n_page=page;
			n_posi=1;
			p_page=page-1;
			p_posi=3;
		}else{
			n_page=p_page=page;
			p_posi=posi-1;
			n_posi=posi+1;
		}
		int tm1,tm2;
		// The neighbour in the direction of travel is fetched after 2000 ms and the other after
		// 3000 ms, so a forward fling warms the next image first.
		if(isNext){
			tm1 = 2000;
			tm2 = 3000;
		}else{
			tm1 = 3000;
			tm2 = 2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = n_page;
		msg.arg2 = n_posi;
		handler.sendMessageDelayed(msg, tm1);
		msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = p_page;
		msg.arg2 = p_posi;
		handler.sendMessageDelayed(msg, tm2);
	}
	
	/**
	 * Shows the cached file for a local-list item at once. When none is cached, it shows the
	 * placeholder background and asks imageHandler to download after 500 ms. A posi beyond the
	 * list does nothing.
	 */
	private void readCacheForLocal(int page,int posi){
		List<String> urls = app.createCurrPageData(page);
		if(posi<urls.size()){
			String url = urls.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			onShowImage(page,posi,bitmap==null, bitmap);
			if(bitmap==null){
				Message msg = imageHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	
	/**
	 * With no list for the page yet, clears the view and retries through handler message 2 after
	 * 500 ms, which downloads the list. Otherwise it behaves like readCacheForLocal for the item's
	 * fullpic.
	 */
	private void readCacheForServer(int page,int posi){
		ArrayList<DalvonixWallpaper> cacheData = app.getCacheData(page);
		//还没加载完数据
		if(cacheData==null){
			onShowImage(page,posi,false, null);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		}else{
			if(posi<cacheData.size()){
				DalvonixWallpaper bean = cacheData.get(posi);
				Bitmap bitmap = DalvonixTools.readImage(this, bean.fullpic);
				onShowImage(page,posi,bitmap==null, bitmap);
				if(bitmap==null){
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = page;
					msg.arg2 = posi;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}
		}
	}
	
	/**
	 * Requires the launching intent to carry position, pageCount and currPage extras.
	 */
	private void initData(){
		Bundle b=getIntent().getExtras();
		position = b.getInt("position");
		pageCount = b.getInt("pageCount");
		currPage = b.getInt("currPage");
	}
	
	/**
	 * Runs on the UI thread. Message 1 starts a download only for a page from 1 to pageCount that
	 * is within one page of the current one; message 3 carries a finished bitmap to onShowImage.
	 */
	Handler imageHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				int page = msg.arg1;
				int posi = msg.arg2;
				if(page>0 && page<=pageCount && Math.abs(page - currPage)<=1){
					app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			case 3:
				Bitmap bitmap = (Bitmap)msg.obj;
				onShowImage(msg.arg1,msg.arg2,false,bitmap);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Handles prefetch and UI signals. Message 2 picks the work for (page, posi): local statuses
	 * download the image directly, while server statuses first download the page list if it is not
	 * cached, and otherwise the image. Message 9 shows a toast and message 4 shows the progress
	 * bar; both let background tasks touch the UI.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				if(page>0 && page<=pageCount && Math.abs(page - currPage)<=1){
					AWLog.i("willl load list>>>>"+page+">>>"+posi);
					if(app.getStatus()==3 || app.getStatus()==4){
						if(posi<app.createCurrPageData(page).size()){
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
					//列表未加载
					if(beans==null){
						AWLog.i("load list");
						app.tpe.execute(new LoadImageListThread(page, posi));
						// Returns rather than breaks; the list thread chains the image download
						// itself when it finishes.
						return;
					}
					//图片未加载
					if(posi<beans.size()){//判断视图角标是否存在
						AWLog.i("load picture");
						app.tpe.execute(new LoadImageThread(page, posi));
					}
				}
				break;
			case 9:
				tolMessage(getString(R.string.change_one));
				break;
			case 4:
				loading.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Downloads one image on the executor. It reads currPage and position when it starts and again
	 * after the download, because the user may have flung meanwhile; a bitmap no longer wanted is
	 * recycled here.
	 */
	private class LoadImageThread implements Runnable{
		private int page,posi;
		public LoadImageThread(int page,int posi) {
			this.page=page;
			this.posi = posi;
		}
		@Override
		public void run() {
			AWLog.i("page:"+page+">currpage:"+currPage+">posi:"+posi+">position:"+position);
			// Same window as the handlers: skip anything more than one page from the current page.
			if(Math.abs(page-currPage)>1)return;
			//显示进度条
			if(page==currPage && posi == position){
				handler.sendEmptyMessage(4);
			}
			String url="";
			Bitmap bitmap;
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
				if (beans != null) {
					url = beans.get(posi).fullpic;
				}
				break;
			case 3:
			case 4:
				List<String> urls = app.createCurrPageData(page);
				if(posi<urls.size()){
					url = urls.get(posi);
				}
				break;
			default:
				break;
			}
			// DalvonixApp.runUrls holds URLs being fetched, so a second request for the same URL
			// while one is running is dropped. The URL is removed again once cacheImage returns.
			if(StringUtil.isNull(url) || DalvonixApp.runUrls.contains(url))return;
			DalvonixApp.runUrls.add(url);
			bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			DalvonixApp.runUrls.remove(url);
			if(bitmap==null)return;
			//发送
			if(page==currPage   && position == posi){
				Message msg = imageHandler.obtainMessage();
				msg.arg1 = page;
				msg.arg2 = posi;
				msg.obj = bitmap;
				msg.what = 3;
				msg.sendToTarget();
			}else{
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Fetches the item list for a page from app.currURL(page) and stores it in DalvonixApp.cache
	 * under that URL so getCacheData can find it. It then shows or downloads the requested item.
	 */
	class LoadImageListThread implements Runnable{
		private int page,posi;
		public LoadImageListThread(int page,int posi) {
			this.page=page;
			this.posi=posi;
		}
		@Override
		public void run() {
			if(Math.abs(page-currPage)>1)return;
			String url=app.currURL(page);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			if(result != null && result.size()>0){
				DalvonixApp.cache.put(url, result);
				// Checked again after the network call, since the current page may have moved.
				if(Math.abs(page-currPage)>1)return;
				if(posi<result.size()){
					DalvonixWallpaper bean = result.get(posi);
					Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic);
					// No cached file yet, so the download is handed to a new LoadImageThread.
					if(bitmap==null){
						app.tpe.execute(new LoadImageThread(page, posi));
					}else if(page==currPage && position == posi){
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = 3;
						msg.sendToTarget();
					}
				}
			}
		}
	}
	
	/**
	 * Both image views share one GestureDetector, so a fling on either reaches onFling.
	 */
	private void initView(){
		img1 = (ImageView)findViewById(R.id.img1);
		img2 = (ImageView)findViewById(R.id.img2);
		loading = (ProgressBar)findViewById(R.id.process);
		favorite = (ImageView)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);
		mGestureDetector = new GestureDetector(this);
		img1.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });  
		img2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });  
	}
	
	
	/**
	 * Only the current (page, posi) is drawn, into whichever view is visible; stale bitmaps are
	 * recycled. discolor chooses the placeholder background, which callers set when the image is
	 * still missing.
	 */
	private void onShowImage(int page,int posi,boolean discolor,Bitmap bitmap){
		//非当前更新
		if(page!=currPage || posi!=position){
			if(bitmap!=null)bitmap.recycle();
			return;
		}
		ImageView iv = img1.getVisibility()==View.VISIBLE?img1:img2;
		if(bitmap!=null){
			loading.setVisibility(View.GONE);
			Animation ani = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
			iv.setAnimation(ani);
			iv.setImageBitmap(bitmap);
			//工具状态
			toggleFavoriteStatus(page, posi);
		}else{
			iv.setImageBitmap(null);
		}
		
		if(discolor){
			iv.setBackgroundResource(R.drawable.imageback);
		}else{
			iv.setBackgroundDrawable(null);
		}
	}
	
	/**
	 * Sets the star for the shown item by asking the database for a record of type 3, the same
	 * type the favorite button saves. For server items it also records the view as type 4 and logs
	 * it, so this runs each time a server image is shown.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if(beans!=null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				//查找收藏
				locadata=app.getDb().showPhoto(3,beans.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case 3:
		case 4:
			List<String> furls = app.createCurrPageData(page);
			locadata=app.getDb().showPhoto(3,furls.get(posi));
			break;
		default:
			break;
		}
		
		if(locadata!=null && locadata.size()>0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	
	
	/**
	 * Accepts only when the current page's items are available. Vertical travel over 250 px
	 * cancels. A horizontal move over 100 px with speed over 200 px/s steps to the next item
	 * (leftward) or the previous one (rightward). Always returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		if(app.getStatus() == 4 || app.getStatus() == 3 || app.getCacheData(currPage)!=null){
			if(Math.abs(e1.getY()-e2.getY())>250)return false;
			//左滑 next
			if(e1.getX()-e2.getX() > 100 && Math.abs(velocityX) > 200){
				//last
				if(app.getStatus() != 4 && app.getStatus() != 3){
					if(currPage==pageCount && position == app.getCacheData(currPage).size()-1){
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					// Example: with four items on page 2 of 5, position 3 becomes 4, which is not
					// below the size, so it wraps to position 0 of page 3.
					position++;
					if(position>=app.getCacheData(currPage).size()){
						position=0;
						currPage++;
					}
				}else{
					if(currPage==pageCount && position == app.createCurrPageData(currPage).size()-1){
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					position++;
					if(position>=app.createCurrPageData(currPage).size()){
						position=0;
						currPage++;
					}
				}
				
				// Visibility is swapped before onChangeBegin because onShowImage draws into
				// whichever view is visible, so the new image goes into the incoming view.
				if (img1.getVisibility() == ImageView.VISIBLE) {
					img1.setVisibility(ImageView.INVISIBLE);
					img2.setVisibility(ImageView.VISIBLE);
					isNext = true;
					onChangeBegin();
					img1.startAnimation(left_out);
					img2.startAnimation(right_in);
				} else {
					img2.setVisibility(ImageView.INVISIBLE);
					img1.setVisibility(ImageView.VISIBLE);
					isNext = true;
					onChangeBegin();
					img2.startAnimation(left_out);
					img1.startAnimation(right_in);
				}
				return false;
			}
			//右滑
			if(e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200){
				if(position <= 0 && currPage == 1) {
					tolMessage(getString(R.string.firstpage));
					return false;
				}
				position--;
				// Going back from position 0 lands on position 3 of the previous page, matching
				// the four-per-page layout assumed in willLoadMore.
				if(position==-1){
					position=3;
					currPage--;
				}
				if (img1.getVisibility() == ImageView.VISIBLE) {
					img2.setVisibility(ImageView.VISIBLE);
					img1.setVisibility(ImageView.INVISIBLE);
					isNext = false;
					onChangeBegin();
					img1.startAnimation(out_right);
					img2.startAnimation(in_left);
				} else {
					img1.setVisibility(ImageView.VISIBLE);
					img2.setVisibility(ImageView.INVISIBLE);
					isNext = false;
					onChangeBegin();
					img2.startAnimation(out_right);
					img1.startAnimation(in_left);
				}
				return false;
			}
		}else{
			tolMessage(getString(R.string.loadmore));
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		Intent i;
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
		// Toggles the favorite record of the shown item. A failed delete leaves the star on and a
		// failed save leaves it off, so the icon follows the database result; each attempt is
		// logged.
		case R.id.favorite:
			String url="";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
				// Without the page list there is no URL to save, so the click is ignored.
				if(beans==null)return;
				url = beans.get(position).fullpic;
				break;
			case 3:
			case 4:
				url = app.createCurrPageData(currPage).get(position);
				break;
			default:
				break;
			}
			if(isfavorite){
				if(app.getDb().deletePhoto(url, String.valueOf(3))){
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}else{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			}else{
				if(app.getDb().savePhoto(url, 3)){
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					tolMessage(getText(R.string.favorite_succ).toString());
				}else{
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					tolMessage(getText(R.string.favorite_fail).toString());
				}
				app.getDb().saveOperationLog("FavPicture", url);
			}
			break;
		case R.id.info:
			 i = new Intent(this, FeedBack.class);
			 startActivity(i);
			break;
		default:
			break;
		}
	}
	
	private void setWallpaper(){
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Created in onCreateDialog for ids 1 and 2, and dismissed by the tasks that show them.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;
	
	/**
	 * Ids 1 and 2 are the progress dialogs for setting and saving. UPLOAD_DIALOG asks for
	 * confirmation and then opens UploadActivity; its cancel button just closes it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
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
		case UPLOAD_DIALOG:
			 dialog=new AlertDialog.Builder(this)
      		.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
				.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent it =new Intent(PhotoActivity.this,UploadActivity.class);
						startActivity(it);
					}
				})
				.setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

				    }
				})
			.create();
		break;
		}
		
		return dialog;
	}

	/**
	 * Downloads the current image at a size tied to the device's desired wallpaper width and sets
	 * it as the wallpaper, with the progress dialog shown meanwhile.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result) {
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
			String url;
			if (app.getStatus() != 3 && app.getStatus() != 4) {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
				if (beans == null || position>=beans.size()){
					// Background threads cannot show a toast directly, so the message is posted to
					// handler.
					handler.sendEmptyMessage(9);
					return false;
				}
				DalvonixWallpaper bean = beans.get(position);
				url = bean.fullpic;
			} else {
				List<String> averageData = app.createCurrPageData(currPage);
				if (averageData!=null && averageData.size()>0 && position<averageData.size()){
					url=averageData.get(position);
				} else {
					handler.sendEmptyMessage(9);
					return false;
				}
			}
			if(StringUtil.isNull(url)){
				return false;
			}
			// The URL is rewritten with a size token built from the desired width; a width of 960
			// gives "s960".
			url=StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap==null){
				handler.sendEmptyMessage(9);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
				return true;
			} catch (Exception e) {
				AWLog.e(e.getMessage());
			}finally{
				bitmap.recycle();
			}
			return false;
		}
	}
	
	/**
	 * Saves the current image to external storage and registers it with the media store. The
	 * result code tells onPostExecute what to show: 1 for storage not mounted, 0 for no image
	 * available, 2 for saved.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {
		
		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String Sdir = Environment.getExternalStorageState();
			if (!Sdir.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url;
			if (app.getStatus() != 3 && app.getStatus() != 4) {
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
				if (beans == null || position>=beans.size()){
					return 0;
				}
				DalvonixWallpaper bean = beans.get(position);
				url = bean.fullpic;
			} else {
				List<String> averageData = app.createCurrPageData(currPage);
				if (averageData!=null && averageData.size()>0 && position<averageData.size()){
					url=averageData.get(position);
				} else {
					return 0;
				}
			}
			if(StringUtil.isNull(url)){
				return 0;
			}
			url=StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap==null){
				return 0;
			}
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture", url);
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (saveToSDCardDialog != null && saveToSDCardDialog.isShowing()) {
				saveToSDCardDialog.dismiss();
			}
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
				tolMessage(getString(R.string.save_success) + " "
						+ DalvonixApp.APPNAME);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Shares the image only if it is already in the local cache. It is written to external storage
	 * and sent as a file URI, with the subject and text from the app properties. Nothing happens
	 * when the properties are null.
	 */
	private void shareBitmap(){
		DalvonixProp prop=app.getProp();
		if(prop!=null){
			Bitmap bitmap;
			String imageUri;
			String f;
			switch (app.getStatus()) {
			case 4:
			case 3:
				//bitmap fo local:
				List<String> averageData = app.createCurrPageData(currPage);
				if (averageData==null || averageData.size()<=0 || position>=averageData.size()){
					tolMessage(getString(R.string.change_one));
					return;
				}
				f=averageData.get(position);
				bitmap = DalvonixTools.readImage(this, f);
				if(bitmap==null){
					tolMessage(getString(R.string.change_one));
					return;
				}else{
					imageUri = DalvonixTools.writeBitmap2SDCard(bitmap);
					imageUri = "file://"+imageUri;
				}
				break;
			default:
				//bitmap fo server:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
				if (beans == null || position>=beans.size()){
					tolMessage(getString(R.string.change_one));
					return;
				}
				f = beans.get(position).fullpic;
				bitmap = DalvonixTools.readImage(this, f);
				if(bitmap==null){
					tolMessage(getString(R.string.change_one));
					return;
				}else{
					imageUri = DalvonixTools.writeBitmap2SDCard(bitmap);
					imageUri = "file://"+imageUri;
				}
				break;
			}
			
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(imageUri));
			shareIntent.setType("image/png"); 
			startActivity(shareIntent);
		}
		
	}
    GestureDetector mGestureDetector;
	/**
	 * Returning true keeps the detector receiving the rest of the gesture, since the touch
	 * listeners return its result; without it onFling would never run.
	 */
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
		right_in=AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out=AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left=AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right=AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}
	public void tolMessage(String str){
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void adWhirlGeneric() {
	}
	
	
	
	/**
	 * Adds a bottom-centred ad banner of 320 by 52 dp, converted to pixels with rounding; at
	 * density 1.5 that is 480 by 78 px. The ad configuration is cached for five minutes.
	 */
	private void initAdView(){
		
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		  //底部居中的广告条
		  AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		  
		  final float DENSITY = getResources().getDisplayMetrics().density;
		  
		  int WIDTH = (int) (320 * DENSITY + 0.5f);
		  int HEIGHT = (int) (52 * DENSITY + 0.5f);
		  RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
		  adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		  adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		  
		  RelativeLayout layout=(RelativeLayout)findViewById(R.id.photoview);
		  layout.addView(adWhirlLayout,adWhirlLayoutParams);
		  layout.invalidate();
	}
	
    
    /**
     * Writes the bitmap to external storage and inserts a media store row for the file so
     * galleries can list it. The bucket id comes from the path's hash code.
     */
    private void saveImageAndThumbnails(Bitmap bm){
    	String imagePath = DalvonixTools.writeBitmap2SDCard(bm);
    	File f = new File(imagePath);
		ContentValues values = new ContentValues();
	    values.put(MediaStore.Images.Media.TITLE, f.getName());
	    values.put(MediaStore.Images.Media.BUCKET_ID, imagePath.hashCode());
	    values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, f.getName());
	    values.put("_data", f.getAbsolutePath());
	    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    values.put(MediaStore.Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
		Uri url = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		url.toString();
    }
    
    /**
     * Menu item ids; they only need to differ from each other.
     */
    private static final int MENU_INFO = 1;
    private static final int MENU_APP=2;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD=5;
	private static final int MENU_SHARE = 6;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}
    
	/**
	 * Menu choices open feedback, settings or the market search, and a missing market app is
	 * caught and logged. Upload shows the confirmation dialog and then falls through to the
	 * superclass result. Share sends a text-only message when the properties carry a title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case MENU_INFO:
	            Intent i = new Intent(this, FeedBack.class);
	            startActivity(i);
	            return true;
	        case MENU_PREFERENCES:
	            Intent p = new Intent(this, SettingActivity.class);
	    		startActivity(p);
	            return true;
	        case MENU_APP:
				Uri uri = Uri.parse("market://search?q=pub:Dalvonix");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					AWLog.i("no activity to open " + uri);
				}
		    	return true;
	        case MENU_UPLOAD:
		    	showDialog(UPLOAD_DIALOG);
		    	break;
	        case MENU_SHARE:
 	            DalvonixProp prop=app.getProp();
 	            if(prop!=null && StringUtil.isNotNull(prop.getShare_app_title())){
 	            	Intent shareIntent = new Intent(Intent.ACTION_SEND);
 	            	shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
 	            	shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
 	            	shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
 	            	shareIntent.setType("text/plain");
 	            	startActivity(shareIntent);
 	            }
	        	return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}
