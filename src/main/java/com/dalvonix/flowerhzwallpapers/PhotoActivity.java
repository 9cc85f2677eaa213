/*
 * Shows full-screen wallpaper images one at a time from a paged list and lets the user flip
 * between them, favorite, save, share or set them as the wallpaper. onChangeBegin looks up the
 * current (currPage, position) item, shows any image it can read at once, and posts delayed
 * messages to two Handlers for the rest. Those handlers pass the download of lists and bitmaps to
 * app.tpe runnables, which send bitmaps back to imageHandler. onShowImage draws a bitmap only if
 * it still matches the current item. App statuses 3 and 4 take URLs from app.createCurrPageData;
 * statuses 1, 2 and 5 take wallpaper beans from app.getCacheData.
 */
package com.dalvonix.flowerhzwallpapers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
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
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Media;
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
import com.dalvonix.flowerhzwallpapers.data.DalvonixProp;
import com.dalvonix.flowerhzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.flowerhzwallpapers.data.DataCenter;
import com.dalvonix.flowerhzwallpapers.util.AWLog;
import com.dalvonix.flowerhzwallpapers.util.DalvonixTools;
import com.dalvonix.flowerhzwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens for ad callbacks, button clicks and gestures itself, so the same activity instance is
 * the target for all three.
 */
public class PhotoActivity extends Activity implements AdWhirlLayout.AdWhirlInterface, View.OnClickListener,GestureDetector.OnGestureListener{
	/**
	 * Two stacked image views that take turns: the visible one shows the current item while the
	 * other animates out on a fling.
	 */
	ImageView img1,img2;
	private ProgressBar loading;
	private ImageView favorite;
	/**
	 * Index of the current item within its page; fling and prefetch code treat slots 0 to 3 as one
	 * page.
	 */
	private int position;
	private int pageCount;
	GestureDetector mGestureDetector;
	/**
	 * One-based page index: page 1 is the first page, and the handlers drop any page below 1 or
	 * above pageCount.
	 */
	private int currPage;
	/**
	 * Mirrors the star icon's state, so a tap on the star knows whether to delete or add the
	 * favorite.
	 */
	private boolean isfavorite;
	private DalvonixApp app;
	
	private Animation right_in,left_out,in_left,out_right;
	/**
	 * Direction of the last fling (true means forward), used only to choose which neighbor
	 * willLoadMore prefetches first.
	 */
	private boolean isNext;
	
	private final static int MENU_INFO			= Menu.FIRST;
	private final static int MENU_APP			= Menu.FIRST + 1;
	private final static int MENU_PREFERENCES	= Menu.FIRST + 3;
	private final static int MENU_UPLOAD		= Menu.FIRST + 4;
	private final static int MENU_SHARE			= Menu.FIRST + 5;
	/**
	 * Kept in fields by onCreateDialog so the tasks' onPostExecute can dismiss them.
	 */
	ProgressDialog saveToSDCardDialog;
	ProgressDialog setWallpaperDialog;
	/**
	 * Dialog ids 1 and 2 are used literally for the set-wallpaper and save progress dialogs; this
	 * one asks before opening the upload screen.
	 */
	private static final int UPLOAD_DIALOG        = 7;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		// requestWindowFeature has to run before setContentView, or the platform throws, so the
		// full-screen choice for small screens comes first.
		if(DalvonixApp.DH <=480){
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //Remove notification bar
		}
		setContentView(R.layout.photoview);
		// Order matters: onChangeBegin needs the intent extras, the views and the animations, so
		// it runs last.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	/**
	 * Handles what 1 (download the bitmap for arg1 page, arg2 slot) and what 3 (draw the bitmap in
	 * obj). Both run on the UI thread because the Handler is built on it.
	 */
	Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Drops the request if the page is out of range or more than one page from the
				// current one, e.g. a prefetch for page 0 made from page 1 slot 0.
				if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=1)
				app.tpe.execute(new LoadImageThread(page,posi));
				break;
			// onShowImage recycles the bitmap again if the user has moved to another item since
			// the load began.
			case 3:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1,msg.arg2,false,bitmap);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
		
	};
	/**
	 * what 2 loads the item at page arg1, slot arg2, fetching the page's list first if it is not
	 * cached; what 4 shows the spinner and what 9 shows a toast. Background tasks send 4 and 9
	 * here so the view work runs on the UI thread.
	 */
	Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case 2://list
				int page = msg.arg1;
				int posi = msg.arg2;
				// Same range and distance guard as imageHandler, so stale prefetches for pages the
				// user has left are dropped.
				if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=1){
					AWLog.i("willl load list>>>>"+page+">>>"+posi);
					// Statuses 3 and 4 have their URL list from createCurrPageData right away, so
					// only an in-range slot is loaded and the list step is skipped.
					if(app.getStatus()==3||app.getStatus()==4){
						if(posi<app.createCurrPageData(page).size()){
							app.tpe.execute(new LoadImageThread(page,posi));
						}
						break;
					}
					// A null list means the page has not been fetched yet, so the list thread runs
					// first and starts the image load itself.
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
					if(beans==null){
						AWLog.i("load list");
						app.tpe.execute(new LoadImageListThread(page,posi));
					}else{
						if(posi<beans.size()){
							AWLog.i("load picture");
					    app.tpe.execute(new LoadImageThread(page,posi));
						}
					}
				}
				break;
			case 4:
				loading.setVisibility(View.VISIBLE);
				break;
			case 9:
				tolMessage(getString(R.string.change_one));
				break;
			default:
				break;
			}
			
		}

	};
	@Override
	public void adWhirlGeneric() {
		
	}

	/**
	 * Saves the current image to external storage and adds it to the media store. The result code
	 * is 0 when no image is available, 1 when storage is not mounted, and 2 on success.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer>{

		@Override
		protected void onPreExecute() {
			// Dialog id 2 is built by onCreateDialog, which also keeps it in saveToSDCardDialog
			// for onPostExecute.
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			// Checked first, so an unmounted card ends with code 1 before any URL lookup or
			// download.
			String storageState = Environment.getExternalStorageState();
			if (!storageState.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String url = "";
			// The same status split as elsewhere decides where the URL comes from; an out-of-range
			// position or a missing list gives code 0.
			if(app.getStatus()!=3&&app.getStatus()!=4){
				ArrayList<DalvonixWallpaper> beans  =  app.getCacheData(currPage);
				if(beans==null||position>=beans.size())
					return 0;
				url= beans.get(position).fullpic;
			}else{
				List<String> urls = app.createCurrPageData(currPage);
				if(urls!=null&&urls.size()>0&&position<urls.size())
					url = urls.get(position);
				else
					return 0;
			}
			
			if(StringUtil.isNull(url))
				return 0;
			// The URL is rewritten with "s" plus the desired wallpaper width, e.g. "s960" when
			// that width is 960, before the bitmap is fetched through the cache.
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap==null)
				return 0;
			// The bitmap is recycled only after it has been written, since writing needs its
			// pixels.
			saveImageAndThumbnails(bitmap);
			bitmap.recycle();
			app.getDb().saveOperationLog("SavePicture",url);
			return 2;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(saveToSDCardDialog!=null&&saveToSDCardDialog.isShowing())
			  saveToSDCardDialog.dismiss();
			switch (result) {
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				 new AlertDialog.Builder(PhotoActivity.this)
	                .setIcon(R.drawable.sdcard)
	                .setTitle(R.string.check_sdcard)
	                .setPositiveButton(R.string.sure, null)
	                .show();
				break;
      
			case 2:
				tolMessage(getString(R.string.save_success) + " " + DalvonixApp.APPNAME);
				break;
			default:
				break;
			}
		}
		
	}
	/**
	 * Sets the current image as the wallpaper in the background; it resolves the URL the same way
	 * as SaveToSdCardTask but reports failure as false, and sends what 9 to the UI handler where
	 * no image can be found.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{

		@Override
		protected void onPostExecute(Boolean result) {
			if(setWallpaperDialog!=null&&setWallpaperDialog.isShowing())
			   setWallpaperDialog.dismiss();
			if(result)
				tolMessage(getString(R.string.setwallsucc));
			else
				tolMessage(getString(R.string.setwallfaild));
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		/**
		 * Runs off the UI thread, so the toast for a missing item goes through handler what 9 and
		 * not through tolMessage.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = "";
			if(app.getStatus()!=3&&app.getStatus()!=4){
				ArrayList<DalvonixWallpaper> beans  =  app.getCacheData(currPage);
				if(beans==null||position>=beans.size()){
					// An out-of-range position or a missing list gives false; onPostExecute then
					// shows the failure toast as well.
					handler.sendEmptyMessage(9);
					return false;
				}
				url = beans.get(position).fullpic;
			}else{
				List<String> urls = app.createCurrPageData(currPage);
				
				if(urls!=null&&urls.size()>0&&position<urls.size()){
					url = urls.get(position);
				}else{
					handler.sendEmptyMessage(9);
					return false;
				}
			}
			
			
			if(StringUtil.isNull(url))
				return false;
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap==null){
				handler.sendEmptyMessage(9);
				return false;
			}
			
			// The finally block recycles the bitmap on success and on failure alike; the log entry
			// is written only when setWallpaper returns without throwing.
			try{
			    setWallpaper(bitmap);
			    app.getDb().saveOperationLog("SetPicture",url);
			}catch(Exception e){
				AWLog.e(e.getMessage());
				return false;
			}finally{
				bitmap.recycle();
			}
			return true;
		}
		
	}
	/**
	 * Reads the start item and the page bounds from the launching intent; it assumes extras are
	 * present, since a null bundle would throw here.
	 */
	private void initData(){
		Bundle bundle = this.getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
	}
	/**
	 * Wires the action buttons to onClick and sends touches on both image views through one
	 * gesture detector.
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
		// The activity is the OnGestureListener, so flings on either image view reach onFling.
		mGestureDetector = new GestureDetector(this);   
		// The listener returns the detector's result; since onDown returns true, the view keeps
		// getting the move and up events a fling needs.
		img1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}
	/**
	 * Draws a bitmap into whichever image view is visible, but only if (page, posi) is still the
	 * current item. A stale bitmap is recycled at once. A null bitmap clears the view, and
	 * discolor puts the imageback background behind an empty view.
	 */
	private void onShowImage(int page,int posi,boolean discolor,Bitmap bitmap){
		// Loads finish asynchronously, so a result for an item the user has left must not replace
		// the current image.
		if(page != currPage || posi != position){
			if(bitmap!=null)
				bitmap.recycle();
			return;
		}
		
		ImageView imageView;
		// After a fling the incoming view is already set visible, so the image goes into the view
		// that is sliding in.
		if (img1.getVisibility() == View.VISIBLE) {
			imageView = img1;
		} else {
			imageView = img2;
		}
		if(bitmap!=null){
			loading.setVisibility(View.GONE);
			imageView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		    imageView.setImageBitmap(bitmap);
		    toggleFavoriteStatus(page,posi);
		}
		else
			imageView.setImageBitmap(null);
		// Callers pass discolor true exactly when no bitmap could be read, so the placeholder
		// background shows only while the image is missing.
		if(discolor)
		    imageView.setBackgroundResource(R.drawable.imageback);
		else
			imageView.setBackgroundDrawable(null);
	}
	/**
	 * Sets the star from the favorites store (type 3). For statuses 1, 2 and 5 it also records the
	 * view as type 4 and writes a log entry; these happen each time an image is shown. With no
	 * cached list it returns and leaves the star as it was.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		// These statuses look up the bean's full-picture URL; 3 and 4 look up the URL string
		// itself.
		case 1:
		case 2:
		case 5:
			ArrayList<DalvonixWallpaper> beans  = app.getCacheData(page);
			if(beans!=null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture",beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3,beans.get(posi).fullpic);
			}else
				return;
			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3,app.createCurrPageData(page).get(posi));
			break;
		default:
			break;
		}
		// Any stored row for the URL counts as a favorite; null or empty means not one.
		if(locadata!=null&&locadata.size()>0){
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}else{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
		
	}
	
	
	/**
	 * Moves to the next or previous item on a mostly horizontal fling, swaps the two image views
	 * with slide animations and starts loading the new item. It always returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// With no cached list for statuses other than 3 and 4 there is nothing to page through, so
		// the user is asked to load more.
		if(app.getStatus()!=4&&app.getStatus()!=3&&app.getCacheData(currPage)==null){
			tolMessage(getString(R.string.loadmore));
			return false;//not to operate when no data
		}
		// A fling that drifts more than 250 pixels vertically is ignored, so diagonal swipes don't
		// page.
		if(Math.abs(e1.getY()-e2.getY())>250)
			return false;
		// Forward needs more than 100 pixels of leftward travel and more than 200 px/s horizontal
		// speed; e.g. 150 px at 300 px/s pages forward, 150 px at 150 px/s does not.
		if(e1.getX()-e2.getX()>100&&(Math.abs(velocityX)>200)){
			//right to left
			if(app.getStatus()!=4&&app.getStatus()!=3){
			// On the last page at the last slot there is no next item, so the fling stops here.
			if(currPage==pageCount&&position==app.getCacheData(currPage).size()-1){
				tolMessage(getString(R.string.lastpage));
				return false;
			}
			position++;
			// Running past the page's list wraps to slot 0 of the next page, e.g. slot 3 of a
			// four-item page 2 becomes page 3 slot 0.
			if(position>=app.getCacheData(currPage).size()){
				position = 0;
				currPage++;
			}
			}else{//local data
				if(currPage==pageCount&&position==app.createCurrPageData(currPage).size()-1){
				    tolMessage(getString(R.string.lastpage));
				    return false;
			    }
				position++;
				if(position>=app.createCurrPageData(currPage).size()){
					position = 0;
					currPage++;
				}
			}
			// The visibility swap comes before onChangeBegin so onShowImage writes into the
			// incoming view.
			if(img1.getVisibility()==View.VISIBLE){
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
		}else if(e2.getX()-e1.getX()>100&&(Math.abs(velocityX)>200))
		{
			//left to right
			if(position<=0&&currPage==1){
				tolMessage(getString(R.string.firstpage));
			}else{
				position--;
				// Going back from slot 0 wraps to slot 3 of the previous page, the same four-slot
				// page that willLoadMore uses.
				if(position==-1){
					position = 3;
					currPage--;
				}
				
				if(img1.getVisibility()==View.VISIBLE){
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
		
		
		// Returning false does not stop the paging already done above.
		return false;
	}


	/**
	 * Dispatches the five action buttons. The star handler resolves the current URL by status,
	 * then toggles the favorite in the database and logs the action.
	 */
	@Override
	public void onClick(View v) {
		int vId = v.getId();
		String url = "";
		switch (vId) {
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.favorite:
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
				if(beans==null){
					tolMessage(getString(R.string.loadmore));
					return;
				}
				url = beans.get(position).fullpic;
				break;
			case 3:
			case 4:
				url = app.createCurrPageData(currPage).get(position);
				break;
			default:
				break;
			}
			// If the delete fails the star stays on, so the icon keeps matching the stored state.
			if(isfavorite){
				if(app.getDb().deletePhoto(url, String.valueOf(3))){
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				}else{
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture",url);
			}else{
				// Both strings are read up front; only one is shown, depending on whether
				// savePhoto succeeds.
				String favorite_succ = getText(R.string.favorite_succ).toString();
				String favorite_fail = getText(R.string.favorite_fail).toString();
				if(app.getDb().savePhoto(url,3)){
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					tolMessage(favorite_succ);
				}else{
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					tolMessage(favorite_fail);
				}
				app.getDb().saveOperationLog("FavPicture",url);
			}
			break;
		case R.id.save:
			new SaveToSdCardTask().execute(0);
			break;
		case R.id.share:
			shareBitmap();
			break;
		case R.id.info:
			Intent i = new Intent(this,FeedBack.class);
			startActivity(i);
			break;
		default:
			break;
		}
	}
	private void setWallpaper() {
		 
		new SetWallpaperTask().execute(0);
	
	}
	/**
	 * Builds the managed dialogs the first time each id is shown; the two progress dialogs are
	 * also kept in fields so the tasks can dismiss them. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1:
			// Cancelable, so the user can close it while the task keeps running; the later dismiss
			// is guarded by isShowing.
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case 2:
			saveToSDCardDialog  = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		case UPLOAD_DIALOG:
            return new AlertDialog.Builder(this)
                .setTitle(R.string.upload_title)
                .setMessage(R.string.upload_licensed)
                .setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    	Intent it = new Intent(PhotoActivity.this, UploadActivity.class);  
                        startActivity(it);
                    }
                })
                .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
		}
		return null;
	
	}
	/**
	 * Shares the current image by reading it from the image cache, writing it to external storage
	 * and sending that file's Uri as a PNG stream. Nothing is sent when the shared properties are
	 * null, the item is out of range or no cached bitmap exists.
	 */
	private void shareBitmap() {
		   DalvonixProp prop  = app.getProp();
		   if(prop==null)
			   return;
		   String url = "";
		   if(app.getStatus()==3||app.getStatus()==4){//local data
			   List<String> data = app.createCurrPageData(currPage);
			   if(data==null||data.size()<=0||position>=data.size()){
					tolMessage(getString(R.string.change_one));
				    return;
				}
			   url = data.get(position);
		   }else{//server data
			   ArrayList<DalvonixWallpaper> data  =  app.getCacheData(currPage);
			   if(data ==null||position >= data.size())
			   {
				   tolMessage(getString(R.string.change_one));
				   return;
			   }
			   url = data.get(position).fullpic;
		   }
		   // Only the cache is read, so an image that has not finished loading gives the "change
		   // one" toast.
		   Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url);
		   if(bitmap==null){
				tolMessage(getString(R.string.change_one));
			    return;
			}
		  
		   url = DalvonixTools.writeBitmap2SDCard(bitmap);
		   url = "file://"+url;
		   Intent shareIntent = new Intent(Intent.ACTION_SEND);
		   shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		   shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title()); 
		   shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
		   shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
		   shareIntent.setType("image/png");
		   startActivity(shareIntent);
		   
	   }

	/**
	 * Returning true claims the gesture so the detector keeps receiving events up to the fling.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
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
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}
	/**
	 * Loaded once so every fling reuses the same four slide animations.
	 */
	public void initAnimation(){
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}
	public void tolMessage(String str){
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Downloads one item's bitmap through the image cache and sends it to imageHandler (what 3) if
	 * that item is still current. Pages more than one away from the current page are skipped
	 * before any work is done.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;
		public LoadImageThread(int page,int posi) {
			this.page = page;
			this.posi = posi;
		}
		public void run() {
			AWLog.i("page:"+page+">currpage:"+currPage+">posi:"+posi+">position:"+position);
			// The user may have flung several times before this runs, so a far-away page is
			// dropped without a download.
			if(Math.abs(page-currPage)>1)
				return;
			// The spinner is shown only when the current item is the one being loaded, not for a
			// neighbor prefetch.
			if(page == currPage&&posi==position)
				handler.sendEmptyMessage(4);
			String url = "";
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if(bean!=null)
					url = bean.get(posi).fullpic;
				break;
			case 3:
			case 4:
				List<String> urls = app.createCurrPageData(page);
				if(posi<urls.size())
				   url = urls.get(posi);
				break;
			default:
				break;
			}
			
			if(StringUtil.isNull(url))
				return;
			// The shared runUrls collection marks URLs being downloaded; adding before and
			// removing after the fetch keeps a second loader from downloading the same URL at the
			// same time.
			if(DalvonixApp.runUrls.contains(url))
				return;
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			DalvonixApp.runUrls.remove(url);
			if(bitmap==null)
				return;
			// A neighbor prefetch only warms the cache; its bitmap is recycled here and read again
			// from the cache when the user arrives.
			if(page == currPage&&position==posi){
				Message msg = imageHandler.obtainMessage();
				msg.arg1 = page;
				msg.arg2 = posi;
				msg.obj = bitmap;
				msg.what = 3;
				msg.sendToTarget();
			}else
				bitmap.recycle();
		}
	}
	/**
	 * Fetches a page's wallpaper list, stores it in DalvonixApp.cache under the page URL from
	 * app.currURL, then shows or loads the requested slot. An empty or failed fetch stores
	 * nothing, so the next request tries again.
	 */
	class LoadImageListThread implements Runnable{
        private int page;
        private int posi;
        public LoadImageListThread(int page,int posi){
        	this.page = page;
        	this.posi = posi;
        }
		@Override
		public void run() {
			// Same distance guard as LoadImageThread, checked before the network call.
			if(Math.abs(page-currPage)>1)
				return;
			String url = app.currURL(page);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			if(result==null||result.size()<=0)
				return;
			// The list is stored before any image work, so later lookups for this page find it
			// even if the image load fails.
			DalvonixApp.cache.put(url, result);
            if(Math.abs(page-currPage)<=1&&posi<result.size()){
            	DalvonixWallpaper bean = result.get(posi);
            	Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic);
				// A bitmap that is not cached yet is handed to a LoadImageThread; one that is
				// cached is posted at once if the item is still current.
				if(bitmap==null){
					app.tpe.execute(new LoadImageThread(page,posi));
				}else{
					if(page != currPage || position != posi)
						return;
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
	
	/**
	 * Queues the two neighbors of (page, posi) for delayed loading through handler what 2,
	 * treating slots 0 to 3 as one page. Neighbors that fall outside the page range are dropped by
	 * the handler.
	 */
	private void willLoadMore(int page,int posi){
		int page1,posi1,page2,posi2;
		// Slot 3 is a page's last slot: next is page+1 slot 0, previous is slot 2. Slot 0 gives
		// page-1 slot 3 as previous. For slots 1 and 2 both neighbors are on the same page.
		if(posi==3){
			page1 = page+1;
			posi1 = 0;
			page2 = page;
			posi2 = 2;
		}else if(posi==0){
			page1 = page;
			posi1 = 1;
			page2 = page-1;
			posi2 = 3;
		}else{
			page2 = page;
			posi2 = posi-1;
			page1 = page;
			posi1 = posi+1;
			
		}
		int time1,time2;
		// The neighbor in the direction of the last fling loads a second earlier, e.g. after a
		// forward fling the next item at 2000 ms and the previous at 3000 ms.
		if(isNext){
			time1 = 2000;
			time2 = 3000;
		}else{
			time1 = 3000;
			time2 = 2000;
		}
		Message msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = page1;
		msg.arg2 = posi1;
		handler.sendMessageDelayed(msg, time1);
		
		msg = handler.obtainMessage();
		msg.what = 2;
		msg.arg1 = page2;
		msg.arg2 = posi2;
		handler.sendMessageDelayed(msg, time2);
	}
	/**
	 * Starts showing the current item: it reads what is cached, schedules any download it still
	 * needs, then queues both neighbors.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage,position);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage,position);
			break;
		default:
			break;
		}
		willLoadMore(currPage,position);
		
	}
	/**
	 * Shows the cached bitmap for a status 1, 2 or 5 item. With no list it clears the view and
	 * asks for the list in 500 ms. With a list but no cached bitmap it shows the placeholder and
	 * asks imageHandler for a download in 500 ms.
	 */
	private void readCacheForServer(int currpage, int position) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(currpage);
		// The view is cleared now so the image from the item before does not stay on screen while
		// the list loads.
		if(beans==null){
			onShowImage(currpage,position,false,null);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = currpage;
			msg.arg2 = position;
			handler.sendMessageDelayed(msg,500);
		}else if(position<beans.size()){
				DalvonixWallpaper bean = beans.get(position);
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic);
				onShowImage(currpage,position,(bitmap==null),bitmap);
				if(bitmap==null){
					Message msg = imageHandler.obtainMessage();
					msg.what = 1;
					msg.arg1 = currpage;
					msg.arg2 = position;
					imageHandler.sendMessageDelayed(msg,500);
				}
		}	
	}
	/**
	 * Same as readCacheForServer for statuses 3 and 4, whose URL lists come from
	 * createCurrPageData, so no list-loading step is needed.
	 */
	private void readCacheForLocal(int currpage, int position) {
		List<String> data = app.createCurrPageData(currpage);
		if(position<data.size()){
			String url = data.get(position);
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, url);
			onShowImage(currpage,position,(bitmap==null),bitmap);
			if(bitmap==null){
				Message msg = imageHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = currpage;
				msg.arg2 = position;
				imageHandler.sendMessageDelayed(msg,500);
			}
		}
	}
	/**
	 * Adds a 320 by 52 dp ad layout, centered at the bottom of the photoview layout; the ad config
	 * expires after five minutes.
	 */
	private void initAdView(){
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); 
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout;
		adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// Density-independent pixels are rounded to the nearest pixel, e.g. at density 1.5 the
		// width is 320 * 1.5 + 0.5 = 480.5, which becomes 480, and the height 78.5 becomes 78.
		int w = (int)(320 * DENSITY + 0.5f);
		int h = (int)(52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams
				= new RelativeLayout.LayoutParams(w,h);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout)findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	
	/**
	 * Writes the bitmap to external storage and inserts a media store row for that file so that
	 * gallery apps list it; the file's path hash serves as the bucket id.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String url = DalvonixTools.writeBitmap2SDCard(bm);
		File f= new File(url);
		ContentValues values = new ContentValues();
        values.put(Images.Media.TITLE, f.getName());
        values.put(Images.ImageColumns.BUCKET_ID,
                url.hashCode());
        values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME, f.getName());
        values.put(Images.Media.MIME_TYPE, "image/jpeg");
        values.put(Images.Media.DESCRIPTION, DalvonixApp.APPNAME);
        values.put(Images.Media.DATA, f.getAbsolutePath());
        ContentResolver cr = getContentResolver();
        Uri uriUrl = cr.insert(Media.EXTERNAL_CONTENT_URI, values);//save to database
        uriUrl.toString();
	}
	/**
	 * Builds the five menu items; their ids are the MENU_ constants handled in
	 * onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, this.getText(R.string.info))
		 .setIcon(android.R.drawable.ic_menu_info_details)
		 .setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, this.getText(R.string.more_app))
		.setIcon(R.drawable.google_android_market)
		.setAlphabeticShortcut('A');
        menu.add(0, MENU_UPLOAD, 0, this.getText(R.string.upload))
        .setIcon(android.R.drawable.ic_menu_upload)
        .setAlphabeticShortcut('U');
        menu.add(0, MENU_SHARE, 0, this.getText(R.string.share))
        .setIcon(android.R.drawable.ic_menu_share)
		.setAlphabeticShortcut('S');
        menu.add(0, MENU_PREFERENCES, 0, this.getText(R.string.setting))
        .setIcon(android.R.drawable.ic_menu_preferences)
		.setAlphabeticShortcut('P');
        return true;
	}
	/**
	 * Each handled item returns true except upload, which shows the confirm dialog and then defers
	 * to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
        case MENU_PREFERENCES:{
        	  Intent it = new Intent(this,SettingActivity.class);
        	  this.startActivity(it);
            return true;
        }
        case MENU_UPLOAD:{
        	showDialog(UPLOAD_DIALOG);
        	return super.onOptionsItemSelected(item);
        }
        case MENU_INFO:{
            Intent i = new Intent(this,FeedBack.class);
            startActivity(i);
            return true;
	    }
        case MENU_APP:{
	    	Uri uri = Uri.parse("market://search?q=pub:Dalvonix");
		    Intent it = new Intent(Intent.ACTION_VIEW, uri);
		    try {
		        startActivity(it);
		    } catch (ActivityNotFoundException e) {
		        AWLog.i("no activity to open " + uri);
		    }
		    return true;
	    }
        // Shares only a text message about the app, and only when a share title is set in the
        // properties.
        case MENU_SHARE:{
        	DalvonixProp prop  = app.getProp();
			if(prop != null && StringUtil.isNotNull(prop.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title()); 
				shareIntent.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
            return true;
        }
	}
	return super.onOptionsItemSelected(item);
}
}
