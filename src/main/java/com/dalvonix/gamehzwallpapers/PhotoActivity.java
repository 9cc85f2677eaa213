/*
 * Shows one wallpaper at a time and lets the user swipe through numbered pages of them, with
 * buttons to set the picture as wallpaper, save it, share it or mark it as a favorite. The shown
 * picture is identified by the pair currPage and position. A fling updates that pair, swaps which
 * of two ImageViews is visible and calls onChangeBegin, which reads the image from the local image
 * cache or queues a load. Loads run on app.tpe as LoadImageThread or LoadImageListThread and post
 * results back through imageHandler and handler, which drop any result whose page or slot no
 * longer matches. Status 3 and 4 take image URLs from app.createCurrPageData, and statuses 1, 2
 * and 5 take them from the wallpaper lists in app.getCacheData, which stay null until fetched.
 */
package com.dalvonix.gamehzwallpapers;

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
import android.provider.MediaStore.Images;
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
import com.dalvonix.gamehzwallpapers.data.DalvonixProp;
import com.dalvonix.gamehzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.gamehzwallpapers.data.DataCenter;
import com.dalvonix.gamehzwallpapers.util.AWLog;
import com.dalvonix.gamehzwallpapers.util.DalvonixTools;
import com.dalvonix.gamehzwallpapers.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoActivity extends Activity implements AdWhirlLayout.AdWhirlInterface,
		View.OnClickListener,GestureDetector.OnGestureListener {

	/**
	 * Two views alternate, so one can animate out with the old picture while the other animates in
	 * and receives the new one.
	 */
	ImageView img1, img2;
	GestureDetector mGestureDetector;
	/**
	 * Slot of the shown picture within currPage; the fling code keeps it inside the page's list
	 * and wraps it to the next or previous page at either end.
	 */
	private int position;
	/**
	 * Highest valid page number; pages count from 1, and the handlers ignore any request outside 1
	 * to pageCount.
	 */
	private int pageCount;
	/**
	 * Ids of the options menu items, matched in onOptionsItemSelected.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Ids passed to showDialog and built on first use in onCreateDialog.
	 */
	private static final int WALLPAPERDIALOG = 1;
	private static final int SAVETOSDCARD = 2;
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * Tracks whether the shown picture is stored as photo type 3; toggleFavoriteStatus sets it and
	 * the favorite button flips it.
	 */
	private boolean isfavorite;
	private ImageView favorite;
	private ProgressBar loading;
	/**
	 * Page of the shown picture; every loader compares against it to discard work for pages the
	 * user has left.
	 */
	private int currPage;
	/**
	 * Direction of the last swipe, true for forward; willLoadMore uses it to prefetch the
	 * neighbour in that direction first.
	 */
	private boolean isNext;
	private DalvonixApp app; 
	private Animation right_in, left_out;
	private Animation in_left,out_right;
	
	/**
	 * When DalvonixApp.DH is at most 480, the title and status bars are hidden;
	 * requestWindowFeature must run before setContentView or the platform throws. initData must
	 * run before onChangeBegin, because onChangeBegin reads currPage and position.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp)getApplication();
		if(DalvonixApp.DH<=480){
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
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
	 * Shows the picture at currPage and position from the source that the app status selects, then
	 * schedules prefetch of its two neighbours. An unknown status shows nothing but still
	 * schedules the prefetch.
	 */
	void onChangeBegin(){
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage,position);
			break;
		default:
			break;
		}
		willLoadMore(currPage, position);
	}
	
	/**
	 * Runs on the main thread. What 1 starts a background load of slot arg2 on page arg1. What 3
	 * carries a decoded bitmap in obj and passes it to onShowImage, which recycles the bitmap if
	 * the user has moved on.
	 */
	Handler imageHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				int page = msg.arg1;
				int posi = msg.arg2;
				// Drops pages outside 1 to pageCount and pages more than one away from the current
				// page.
				if (page <= 0 || page > pageCount || Math.abs(page - currPage) > 1) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page,posi));
				break;
			case 3:
				Bitmap bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1,msg.arg2, false, bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Main-thread handler for prefetch and UI work. What 2 asks for the picture at page arg1, slot
	 * arg2. What 4 shows the spinner on behalf of loader threads, which cannot touch views. What 9
	 * shows the change_one toast.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				int page = msg.arg1;
				int posi = msg.arg2;
				if(page <= 0 || page > pageCount){
					return;
				}
				// Requests for pages more than one away are dropped, so fast swiping does not
				// queue loads for pages left behind; with currPage 5, a request for page 3 is
				// ignored.
				if(Math.abs(page - currPage) <= 1){
					AWLog.i("willl load list>>>>"+page+">>>"+posi);
					// Local statuses already have their URL list, so only the image needs loading,
					// and slots past the end of the list are skipped.
					if(app.getStatus() == 3 || app.getStatus() == 4){
						if(posi < app.createCurrPageData(page).size()){
							app.tpe.execute(new LoadImageThread(page,posi));
						}
						break;
					}
					ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
					if(beans == null){
						//if data is null,reload...
						AWLog.i("load list");
						// The list job caches the page's list and then shows or loads the
						// requested slot itself.
						app.tpe.execute(new LoadImageListThread(page,posi));
					}else{
						if(posi < beans.size()){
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
			}
		}
	};
	
	/**
	 * Queues handler prefetches for the pictures just before and just after the given slot,
	 * treating slots 0 to 3 as one page. Slot 3 looks ahead to slot 0 of the next page, and slot 0
	 * looks back to slot 3 of the previous page. For example, page 2 slot 3 gives next (3,0) and
	 * previous (2,2). On a forward swipe the next picture is requested after 2 seconds and the
	 * previous after 3, and the handler drops out-of-range pages such as 0.
	 */
	private void willLoadMore(int page,int posi) {
		if(isNext){
			int time1 = 2000;
			int time2 = 3000;
			int nextPage;
			int nextPosi;
			int prevPage;
			int prevPosi;
			if(posi == 3){
				nextPage = page + 1;
				nextPosi = 0;
				prevPage = page;
				prevPosi = 2;
			}else if(posi == 0){
				nextPage = page;
				nextPosi = 1;
				prevPage = page -1;
				prevPosi = 3;
			}else{
				prevPage = page;
				prevPosi = posi - 1;
				nextPage = page;
				nextPosi = posi + 1;
			}
			Message msg1 = handler.obtainMessage();
			msg1.what = 2;
			msg1.arg1 = nextPage;
			msg1.arg2 = nextPosi;
			handler.sendMessageDelayed(msg1, time1);
			
			Message msg2 = handler.obtainMessage();
			msg2.what = 2;
			msg2.arg1 = prevPage;
			msg2.arg2 = prevPosi;
			handler.sendMessageDelayed(msg2, time2);
		}else{
			// Backward swipe: the neighbours are the same, but the timing is reversed so the
			// previous picture is requested first.
			int time1 = 3000;
			int time2 = 2000;
			int prevPage;
			int prevPosi;
			int nextPage;
			int nextPosi;
			if(posi == 3){
				nextPage = page + 1;
				nextPosi = 0;
				prevPage = page;
				prevPosi = 2;
			}else if(posi == 0){
				nextPage = page;
				nextPosi = 1;
				prevPage = page -1;
				prevPosi = 3;
			}else{
				prevPage = page;
				prevPosi = posi - 1;
				nextPage = page;
				nextPosi = posi + 1;
			}
			Message msg1 = handler.obtainMessage();
			msg1.what = 2;
			msg1.arg1 = nextPage;
			msg1.arg2 = nextPosi;
			handler.sendMessageDelayed(msg1, time1);
			
			Message msg2 = handler.obtainMessage();
			msg2.what = 2;
			msg2.arg1 = prevPage;
			msg2.arg2 = prevPosi;
			handler.sendMessageDelayed(msg2, time2);
		}
	}

	/**
	 * Decodes the local URL's image through DalvonixTools.readImage on the main thread. If that
	 * gives null, the view is cleared with the placeholder background and a load is queued 500 ms
	 * later through imageHandler. A slot past the end of the list does nothing.
	 */
	private void readCacheForLocal(int page, int posi) {
		List<String> data = app.createCurrPageData(page);
		if(posi < data.size()){
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url);
			onShowImage(page, posi,bitmap == null, bitmap);
			if(bitmap == null){
				Message msg = imageHandler.obtainMessage();
				msg.what = 1;
				msg.arg1 = page;
				msg.arg2 = posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
		
	}

	/**
	 * If the page's wallpaper list is not cached yet, the view is cleared and handler message 2 is
	 * sent after 500 ms to fetch the list. Otherwise this works like readCacheForLocal, using the
	 * wallpaper's fullpic URL.
	 */
	private void readCacheForServer(int page, int posi) {
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		if(beans == null){
			//show default...
			onShowImage(page,posi,false, null);
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			msg.arg2 = posi;
			handler.sendMessageDelayed(msg, 500);
		}else{
			if(posi < beans.size()){
				DalvonixWallpaper bean = beans.get(posi);
				Bitmap bitmap = DalvonixTools.readImage(this, bean.fullpic);
				onShowImage(page,posi,bitmap == null, bitmap);
				if(bitmap == null){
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
	 * The launching intent must carry extras with position, pageCount and currPage; getInt gives 0
	 * for any missing key.
	 */
	private void initData() {
		Bundle bundle = getIntent().getExtras();
		position = bundle.getInt("position");
		pageCount = bundle.getInt("pageCount");
		currPage = bundle.getInt("currPage");
	}

	private void initView() {
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		loading = (ProgressBar) findViewById(R.id.process);
		favorite = (ImageView) findViewById(R.id.favorite);
		
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);
		
		// Both image views pass their touches to one GestureDetector whose listener is this
		// activity, so a fling on either view reaches onFling.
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
	 * Displays the bitmap only if it belongs to the current slot, in whichever image view is
	 * visible; otherwise the bitmap is recycled to free its memory. A null bitmap clears the view,
	 * and discolor true sets the placeholder background while the image still has to load. A shown
	 * bitmap also hides the spinner and refreshes the favorite star.
	 */
	private void onShowImage(int page,int posi,boolean discolor,Bitmap bitmap) {
		if (page == currPage && posi == position){
			ImageView imageView ;
			if (img1.getVisibility() == View.VISIBLE) {
				imageView = img1;
			}else {
				imageView = img2;
			}
			if (bitmap != null) {
				loading.setVisibility(View.GONE);
				imageView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);
				toggleFavoriteStatus(page,posi);
			}else {
				imageView.setImageBitmap(null);
			}
			if (discolor) {
				imageView.setBackgroundResource(R.drawable.imageback);
			}else {
				imageView.setBackgroundDrawable(null);
			}
			
		}else{
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Sets the star to match whether the picture's URL is stored as photo type 3. For statuses 1,
	 * 2 and 5 it also records the URL as type 4 and logs a ViewPicture entry each time a picture
	 * is shown. If the page list is gone, it returns and leaves the star unchanged.
	 */
	private void toggleFavoriteStatus(int page,int posi) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
			if(beans != null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				app.getDb().saveOperationLog("ViewPicture", beans.get(posi).fullpic);
				locadata = app.getDb().showPhoto(3, beans.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case 3:
		case 4:
			locadata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
			break;
		}
		if (locadata != null && locadata.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}

	}

	/**
	 * Returning true keeps the detector tracking the gesture; with false, onFling would never be
	 * called.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * A fling with at most 250 px of vertical drift counts as a swipe when it moves over 100 px
	 * horizontally at more than 200 px/s. Forward swipes advance position and wrap to slot 0 of
	 * the next page at the end of the list. Backward swipes step back and wrap to slot 3 of the
	 * previous page, so page 2 slot 0 becomes page 1 slot 3. The method always returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		// For statuses 1, 2 and 5, swiping is blocked until the current page's list is loaded,
		// because the wrap checks below need its size.
		if(app.getStatus() == 3 || app.getStatus() == 4){
			//no care!!!
		}else{
			//server status
			if(app.getCacheData(currPage) == null){
				tolMessage(getString(R.string.loadmore));
				return false;
			}
		}
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			// y方向移动不做处理
			return false;
		}
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			// 从右向左滑
			if(app.getStatus() == 3 ||
					app.getStatus() == 4){
				// The last slot of the last page ends forward swiping.
				if(currPage == pageCount && position == app.createCurrPageData(currPage).size()-1){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}else{
				if(currPage == pageCount && position == app.getCacheData(currPage).size()-1){
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.getCacheData(currPage).size()) {
					position = 0;
					currPage++;
				}
			}
			
			// Visibility is swapped before onChangeBegin so that onShowImage writes the new
			// picture into the view that animates in.
			if (img1.getVisibility() == View.VISIBLE) {
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.VISIBLE);
				isNext = true;
				onChangeBegin();
				img1.startAnimation(left_out);
				img2.startAnimation(right_in);
			} else {
				img2.setVisibility(View.INVISIBLE);
				img1.setVisibility(View.VISIBLE);
				isNext = true;
				onChangeBegin();
				img2.startAnimation(left_out);
				img1.startAnimation(right_in);
			}

		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			// 从左向右滑
			
			if (position <= 0 && currPage == 1) {
				tolMessage(getString(R.string.firstpage));
			} else {
				// Stepping back from slot 0 lands on slot 3 of the previous page.
				position--;
				if (position == -1) {
					position = 3;
					currPage--;
				}
				if (img1.getVisibility() == View.VISIBLE) {
					img2.setVisibility(View.VISIBLE);
					img1.setVisibility(View.INVISIBLE);
					isNext = false;
					onChangeBegin();
					img1.startAnimation(out_right);
					img2.startAnimation(in_left);
				} else {
					img1.setVisibility(View.VISIBLE);
					img2.setVisibility(View.INVISIBLE);
					isNext = false;
					onChangeBegin();
					img2.startAnimation(out_right);
					img1.startAnimation(in_left);
				}
			}
		}
		return false;
	}

	/**
	 * Handles the bottom buttons by view id. The favorite button resolves the current URL the same
	 * way the loaders do, then deletes or inserts it as photo type 3. The star is set from the
	 * result of the database call, and an entry is logged either way.
	 */
	@Override
	public void onClick(View v) {
		String url = "";
		switch (v.getId()) {
		case R.id.info:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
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
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				ArrayList<DalvonixWallpaper> beans = app.getCacheData(currPage);
				// Without the page's list no URL is known yet, so the user is asked to wait for
				// loading.
				if (beans == null) {
					tolMessage(getString(R.string.loadmore));
					return;
				}
				url = beans.get(position).fullpic;
				break;
			case 3:
			case 4:
				url = app.createCurrPageData(currPage).get(position);
				break;
			}
			if (isfavorite) {
				if (app.getDb().deletePhoto(url,
						String.valueOf(3))) {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
				} else {
					isfavorite = true;
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
				}
				app.getDb().saveOperationLog("UnFavPicture", url);
			} else {
				boolean success = app.getDb().savePhoto(url, 3);
				if (success) {
					favorite.setImageResource(android.R.drawable.btn_star_big_on);
					isfavorite = true;
					tolMessage(this.getText(R.string.favorite_succ).toString());
				} else {
					favorite.setImageResource(android.R.drawable.btn_star_big_off);
					isfavorite = false;
					tolMessage(this.getText(R.string.favorite_fail).toString());
				}
				app.getDb().saveOperationLog("FavPicture", url);
			}
			break;
		}
	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Shows a progress dialog, then loads the current picture in the background and passes it to
	 * Activity.setWallpaper. The URL is first rewritten by StringUtil.reDoUrl with "s" plus the
	 * desired minimum wallpaper width, so a width of 960 passes "s960". A missing slot or image
	 * sends handler message 9 and returns false. onPostExecute dismisses the dialog and shows a
	 * toast with the outcome.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>{

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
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
			showDialog(WALLPAPERDIALOG);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = "";
			if(app.getStatus() == 3 ||
					app.getStatus() == 4){
				List<String> data = app.createCurrPageData(currPage);
				if(data == null || data.size()<=0 || position>=data.size()){
					handler.sendEmptyMessage(9);
					return false;
				}
				url = data.get(position);
			}else{
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if(data == null || position>=data.size()){
					handler.sendEmptyMessage(9);
					return false;
				}
				url = data.get(position).fullpic;
			}
			if(StringUtil.isNull(url)){
				return false;
			}
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if(bitmap == null){
				handler.sendEmptyMessage(9);
				return false;
			}
			try {
				setWallpaper(bitmap);
				app.getDb().saveOperationLog("SetPicture", url);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}finally{
				// The bitmap is not needed after setWallpaper, so it is recycled whether the call
				// succeeded or threw.
				bitmap.recycle();
			}
			return true;
		}
		
	}
	
	/**
	 * showDialog calls this only the first time an id is shown, and the activity then reuses that
	 * dialog. That is why the progress dialogs are kept in fields for the tasks to dismiss.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case WALLPAPERDIALOG:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			dialog = setWallpaperDialog;
			break;
		case SAVETOSDCARD:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			dialog = saveToSDCardDialog;
		break;
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.upload_title)
				.setMessage(R.string.upload_licensed)
				.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            	Intent it = new Intent(PhotoActivity.this,UploadActivity.class);
						startActivity(it);
		            }
		        })
		        .setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        })
		        .create();
			break;
		}
		return dialog;
	}

	/**
	 * Set in onCreateDialog and dismissed in the tasks' onPostExecute; null until first shown.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	/**
	 * share the current picture as an image stream
	 */
	private void shareBitmap() {
		// Sharing needs the app's share properties for the subject and text, and does nothing
		// without them. The image decoded from the local cache is written to external storage and
		// sent as a file URI of type image/png.
		String path;
		DalvonixProp prop = app.getProp();
		if(prop == null){
			return;
		}
		if (app.getStatus() == 4 || app.getStatus() == 3) {
			List<String> data = app.createCurrPageData(currPage);
			if(data ==null || data.size()<=0 || position>=data.size()){
				tolMessage(getString(R.string.change_one));
				return;
			}
			path = data.get(position);
		} else {
			ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
			if(data ==null ||position>=data.size()){
				tolMessage(getString(R.string.change_one));
				return;
			}
			path = data.get(position).fullpic;
		}
		Bitmap bitmap = DalvonixTools.readImage(this, path);
		if (bitmap == null) {
			tolMessage(getString(R.string.change_one));
		}else{
			path = DalvonixTools.writeBitmap2SDCard(bitmap);
			// writeBitmap2SDCard returns a plain file path, so the file scheme is added to form a
			// URI.
			path = "file://" + path;
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			share.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
			share.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
			share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
			share.setType("image/png");
			startActivity(share);
		}
	}

	/**
	 * Returns a code to onPostExecute: 1 when external storage is not mounted, 0 when the slot,
	 * URL or image is unavailable, and 2 after the image is written and registered in the media
	 * store.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(SAVETOSDCARD);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String state = Environment.getExternalStorageState();
			String url = "";
			if (!state.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			if (app.getStatus() == 4 || app.getStatus() == 3) {
				List<String> data = app.createCurrPageData(currPage);
				if(data ==null || data.size()<=0 || position>=data.size()){
					return 0;
				}
				url = data.get(position);
			} else {
				ArrayList<DalvonixWallpaper> data = app.getCacheData(currPage);
				if(data ==null ||position>=data.size()){
					return 0;
				}
				url = data.get(position).fullpic;
			}
			if (StringUtil.isNull(url)) {
				return 0;
			}
			// Uses the same width-based URL rewrite as SetWallpaperTask, so the saved file matches
			// the wallpaper version.
			url = StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			if (bitmap == null) {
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
						.setPositiveButton(R.string.sure, null)
						.show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success) +" "+DalvonixApp.APPNAME);
				break;
			}
		}

	}

	/**
	 * The remaining gesture callbacks do nothing; onScroll and onSingleTapUp return false so they
	 * do not consume the event.
	 */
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
	 * Loaded once and reused for every swipe: right_in and left_out for forward swipes, in_left
	 * and out_right for backward ones.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}

	/**
	 * Must run on the main thread; background code asks handler to show its toast through message
	 * 9 instead.
	 */
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Background job that loads one picture by page and slot through DalvonixTools.cacheImage. It
	 * quits if the user is more than one page away and shows the spinner through handler when the
	 * slot is current. It reads the URL from the list that matches the app status, and
	 * DalvonixApp.runUrls keeps two jobs from loading the same URL at once. The bitmap goes to
	 * imageHandler only if its slot is still current; otherwise it is recycled.
	 */
	private class LoadImageThread implements Runnable {

		private int page;
		private int posi;

		public LoadImageThread(int page, int posi) {
			super();
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			AWLog.i("page:"+page+">currpage:"+currPage+">posi:"+posi+">position:"+position);
			if(Math.abs(page - currPage) > 1){
				return;
			}
			if (page == currPage && posi == position) {
				handler.sendEmptyMessage(4);
			}
			String url = "";
			switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
					if(bean != null) url = bean.get(posi).fullpic;
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page); 
					if(posi<urls.size()) url = urls.get(posi);
					break;
			}
			if(StringUtil.isNull(url)){
				return;
			}
			// skip urls that another thread is already loading
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap;
			bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url);
			// Removed right after the load, so a later request for the same URL can run again,
			// even when this load gave null.
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				// The user may have swiped while the image loaded, so the slot is checked again.
				if (page == currPage && position == posi) {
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

	}
	
	/**
	 * Background job that fetches a page's wallpaper list from app.currURL through
	 * DataCenter.GetImageList and stores it in DalvonixApp.cache, keyed by that URL. A null or
	 * empty result stores nothing. It then shows the requested slot from the local image cache or,
	 * if the image is not there, queues a LoadImageThread for it.
	 */
	class LoadImageListThread implements Runnable{

		private int page;
		private int posi;
		
		public LoadImageListThread(int page, int posi) {
			super();
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run() {
			if(Math.abs(page - currPage) > 1){
				return;
			}
			String url = app.currURL(page);
			ArrayList<DalvonixWallpaper> as = DataCenter.GetImageList(url);
			if(as == null || as.size() <= 0){
				return;
			}
			DalvonixApp.cache.put(url, as);
			// Checked again because fetching the list can take long, and the user may have moved
			// away meanwhile.
			if(Math.abs(page - currPage) > 1){
				return;
			}
			if (posi < as.size()) {
				DalvonixWallpaper bean = as.get(posi);
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic);
				if (bitmap == null) {
					// after load images,it should show...
					app.tpe.execute(new LoadImageThread(page,posi));
				} else {
					if (page == currPage && position == posi) {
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
	 * AdWhirl callback; no custom handling is needed here.
	 */
	@Override
	public void adWhirlGeneric() {
		
	}

	/**
	 * Adds an AdWhirl banner at the bottom centre of the layout, 320 by 52 dp converted to pixels
	 * with rounding; at density 1.5 that is 480 by 78 px. The config timeout is 5 minutes, which
	 * is 300000 ms.
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		int scaledWidth = (int) (320 * DENSITY + 0.5f);
		int scaledHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Writes the bitmap to external storage and inserts a MediaStore row that points at the file,
	 * so gallery apps can list it. The bucket id is the hash code of the path, and the title and
	 * bucket name are the file name.
	 */
	private void saveImageAndThumbnails(Bitmap bm) {
		String path = DalvonixTools.writeBitmap2SDCard(bm);
		File file = new File(path);
		
		ContentValues values = new ContentValues();
		values.put(Images.Media.TITLE, file.getName());
		values.put(Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(Images.ImageColumns.BUCKET_DISPLAY_NAME,
				file.getName());
		values.put(Images.Media.MIME_TYPE, "image/jpeg");
		values.put(Images.Media.DESCRIPTION,
				DalvonixApp.APPNAME);
		values.put(Images.Media.DATA, file.getAbsolutePath());
		Uri url = getContentResolver().insert(
				Images.Media.EXTERNAL_CONTENT_URI, values);
		url.toString();
	}
	
	/**
	 * Every item uses order 0, so the items appear in the order they are added.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
		.setIcon(android.R.drawable.ic_menu_upload)
		.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}

	/**
	 * The upload item only shows the licence dialog, whose OK button opens UploadActivity; it
	 * falls through to the superclass call, while the other handled items return true. Share here
	 * sends plain text, and only when a share title is set.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent it;
		switch (item.getItemId()) {
		case MENU_INFO:
			it = new Intent(this, FeedBack.class);
			startActivity(it);
			return true;
		case MENU_APP:
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			it = new Intent(Intent.ACTION_VIEW, uri);
			// The device may have no app for this link, so ActivityNotFoundException is caught and
			// logged.
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_SHARE:
			DalvonixProp prop = app.getProp();
			if(prop != null && StringUtil.isNotNull(prop.getShare_app_title())){
				Intent share = new Intent(Intent.ACTION_SEND);
				share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				share.putExtra(Intent.EXTRA_SUBJECT, prop.getShare_app_title());
				share.putExtra(Intent.EXTRA_TEXT, prop.getShare_app_description());
				share.setType("text/plain");
				startActivity(share);
			}
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
