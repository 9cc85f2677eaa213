/*
 * A full-screen viewer that pages through wallpapers one at a time with horizontal flings, drawing
 * each image into one of two stacked ImageViews that swap visibility and animate. The shown item
 * is currPage and position, read from the launching intent. Depending on app.getStatus(), its URL
 * comes from app.getCacheData (WallpaperBean lists, statuses 1, 2 and 5) or from
 * app.createCurrPageData (string lists, statuses 3 and 4). Images already readable are shown at
 * once; otherwise delayed messages on two Handlers queue LoadImageThread or LoadImageListThread on
 * app.tpe, and their bitmaps come back through imageHandler, where they are drawn only if the user
 * is still on that item. Each move also schedules preloads of the neighbouring items, and the menu
 * sets the wallpaper, saves to external storage, shares, or toggles a favourite in app.getDb().
 */
package com.dalvonix.meganfoxwallpapers;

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
import com.dalvonix.meganfoxwallpapers.data.WallpaperBean;
import com.dalvonix.meganfoxwallpapers.util.AWLog;
import com.dalvonix.meganfoxwallpapers.util.DalvonixTools;
import com.dalvonix.meganfoxwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements OnClickListener, OnGestureListener {
	private DalvonixApp app;
	private ImageView showmenu;
	private LinearLayout menus;

	private ImageButton favorite;
	/**
	 * Mirrors the star icon; set by toggleFavoriteStatus and onClick, and read on a favorite tap
	 * to choose between deletePhoto and savePhoto.
	 */
	private boolean isfavorite;

	/**
	 * Created in onCreateDialog for ids 1 and 2 and kept here so the tasks' onPostExecute can
	 * dismiss them.
	 */
	ProgressDialog setWallpaperDialog;
	ProgressDialog saveToSDCardDialog;

	private ProgressBar loading;
	private Animation left_out, right_in, fade_in, fade_out, in_left, out_right;

	/**
	 * currPage is 1-based (the checks reject page<=0 and treat currPage==1 as the start), position
	 * indexes that page's list, and pageCount caps paging and preloading.
	 */
	private int currPage, position, pageCount;
	/**
	 * Set by onFling: true after a forward swipe and false after a backward one; willLoadMore uses
	 * it to preload the next item sooner after forward moves.
	 */
	private boolean isNext;
	private int clientheight, clientwidth;
	ImageView img1, img2;
	
	/**
	 * URLs with a download in progress, shared by LoadImageThread runs on app.tpe so the same URL
	 * is not fetched twice at once; Vector synchronizes each single call.
	 */
	private Vector<String>runThreads=new Vector<String>();
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) this.getApplication();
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
	 * Draws the current item by the path its status needs, then schedules preloads of both
	 * neighbours; any status outside 1 to 5 draws nothing but still preloads.
	 */
	void onChangeBegin(){
		switch (app.getStatus()){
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
	

	/**
	 * The farthest a load may be from currPage, in pages; queued work for a page farther away is
	 * dropped when it runs.
	 */
	private final static int WILL_LOAD_PAGE_COUNT=1;
	/**
	 * Works out the neighbours on the basis that a page holds positions 0 to 3. For example, page
	 * 2 position 3 gives next (3,0) and previous (2,2); position 0 gives next (2,1) and previous
	 * (1,3). Out-of-range pages such as 0 are filtered out later by the handler.
	 */
	private void willLoadMore(int willpage,int posi){
		
		int pre_page=0,pre_posi=0,next_page=0,next_posi=0;
		// Backward browsing preloads the previous item after 2 s and the next after 3 s; isNext
		// swaps these delays so forward browsing fetches ahead first.
		int prewaittime=2000,nextwaittime=3000;
			if(posi==3){
				next_page=willpage+1;
				next_posi=0;
				pre_page=willpage;
				pre_posi=posi-1;
			}else if(posi==0){
				next_page=willpage;
				next_posi=posi+1;
				pre_page=willpage-1;
				pre_posi=3;
			}else{
				pre_page=willpage;
				pre_posi=posi-1;
				next_page=willpage;
				next_posi=posi+1;
			}
		if(isNext){
			nextwaittime=2000;
			prewaittime=3000;
		}

		// arg1 carries the page and arg2 the position; the handler checks them again when the
		// message is delivered, because currPage may have moved by then.
		Message msg=handler.obtainMessage();
		msg.what=WILL_LOAD_NEXT;
		msg.arg1=next_page;
		msg.arg2=next_posi;
		handler.sendMessageDelayed(msg, nextwaittime);
		
		msg=handler.obtainMessage();
		msg.what=WILL_LOAD_PRE;
		msg.arg1=pre_page;
		msg.arg2=pre_posi;
		handler.sendMessageDelayed(msg, prewaittime);
	}
	
	/**
	 * Reads the item from the string list. When readImage returns null, the view is cleared with
	 * the placeholder background and LOAD_BITMAP is sent 500 ms later to start a download. A
	 * position past the list end does nothing.
	 */
	private void readCacheForLocal(int page,int posi){
		List<String> currData=app.createCurrPageData(page);
		if(posi<currData.size()){
			String url=currData.get(posi);
			Bitmap b=DalvonixTools.readImage(this,url, false);
			// The flag is true exactly when no bitmap was read, which makes onShowImage put the
			// imageback placeholder behind the empty view.
			onShowImage(page,posi,(b==null)==true?true:false,b);
			if(b==null){
				Message msg=imageHandler.obtainMessage();
				msg.what=LOAD_BITMAP;
				msg.arg1= page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	
	/**
	 * With no list cached for the page, the view is blanked and RESTART_LOAD_LIST is sent after
	 * 500 ms to fetch the list; with a list, this follows the same read-or-download steps as
	 * readCacheForLocal.
	 */
	private void readCacheForServer(int page,int posi){
		ArrayList<WallpaperBean> data= app.getCacheData(page);
		if(data==null ){
			onShowImage(page,posi,false,null);
			Message msg=handler.obtainMessage();
			msg.what=RESTART_LOAD_LIST;
			msg.arg1= page;
			msg.arg2=posi;
			handler.sendMessageDelayed(msg, 500);
		}else{
			if(posi<data.size()){
				Bitmap b=DalvonixTools.readImage(this,data.get(posi).fullpic, false);
				onShowImage(page,posi,(b==null)==true?true:false,b);
				if(b==null){
					Message msg=imageHandler.obtainMessage();
					msg.what=LOAD_BITMAP;
					msg.arg1= page;
					msg.arg2=posi;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}
		}
	}
	
	/**
	 * The ad is 320 by 52 dp, converted to pixels with rounding. At density 1.5 that gives 480.5 →
	 * 480 and 78.5 → 78, aligned to the bottom centre of the photoview layout.
	 */
	public void initAdView(){
		// Five minutes, in milliseconds.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY=(float)getResources().getDisplayMetrics().density;
		int ad_width;
		int ad_height;
		ad_width=(int) (320*DENSITY + 0.5f);
		ad_height=(int) (52*DENSITY + 0.5f);
		
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
				ad_width,ad_height);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout=(RelativeLayout) findViewById(R.id.photoview);
		layout.addView(adWhirlLayout,adParams);
		layout.invalidate();
	}

	private void initData() {
		Bundle data = getIntent().getExtras();
		position = data.getInt("position");
		pageCount = data.getInt("pageCount");
		currPage = data.getInt("currPage");
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();

		// A display larger than 500 px on either side is treated as 480x800; for example, 720x1280
		// becomes 480x800, while 320x480 stays as it is.
		if (clientwidth > 500 || clientheight > 500) {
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

		// Both image views pass their touches to the detector, and the listener returns its
		// result. onDown returning true is what keeps the move and up events coming, so that
		// onFling can fire.
		mGestureDetector = new GestureDetector(this);
		OnTouchListener motiontoch = new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		};
		img1.setOnTouchListener(motiontoch);
		img2.setOnTouchListener(motiontoch);
	}

	
	private static final int WILL_LOAD_NEXT=15;
	private static final int WILL_LOAD_PRE=15;
	/**
	 * Sent by readCacheForServer when a page's list is not cached; handled by starting
	 * LoadImageListThread.
	 */
	private static final int RESTART_LOAD_LIST=16;
	
	/**
	 * Goes to imageHandler, where code 5 carries a finished bitmap back to the UI thread.
	 */
	private static final int LOAD_BITMAP=2;
	
	Handler imageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what){
			case LOAD_BITMAP:{
				int page=msg.arg1;
				int posi=msg.arg2;
				// Drops requests for pages outside 1..pageCount or more than one page from
				// currPage, which may have changed during the 500 ms delay.
				if(page<=0 || page>pageCount)return ;
				if(Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT)return ;
				app.tpe.execute(new LoadImageThread(page,posi));
			}
			break;
			// Posted by the loader runnables with the bitmap in obj; false clears the placeholder
			// background because an image is now present.
			case 5:{
				Bitmap b=(Bitmap)msg.obj;
				onShowImage(msg.arg1,msg.arg2,false,b);
			}
			break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Draws only if page and posi still match the shown item, into whichever of img1 and img2 is
	 * visible. A non-null bitmap also hides the spinner, fades in and refreshes the star.
	 */
	private void onShowImage(int page,int posi,boolean isRemoveBackColor,Bitmap b) {
		if(page==currPage && posi==position){
			ImageView img;
			if (img1.getVisibility() == View.VISIBLE) {
				img = img1;
			} else {
				img = img2;
			}
			if(b!=null){
				loading.setVisibility(View.GONE);
				img.setAnimation(AnimationUtils.loadAnimation(this,android.R.anim.fade_in));
				img.setImageBitmap(b);
				toggleFavoriteStatus(page,posi);
			}else{
				img.setImageBitmap(null);
			}
			if(isRemoveBackColor){
				img.setBackgroundResource(R.drawable.imageback);
			}else{
				img.setBackgroundDrawable(null);
			}
		}else{
			// A result for an item the user has left is not kept, so its memory is released at
			// once.
			if(b!=null)b.recycle();
		}
	}
	
	
	/**
	 * The parameters shadow the fields of the same names. For statuses 1, 2 and 5 the URL is first
	 * passed to savePhoto with 4, then looked up with showPhoto(3, …); a non-empty result turns
	 * the star on.
	 */
	private void toggleFavoriteStatus(int currPage,int position) {
		ArrayList<String> locadata = null;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:{
			ArrayList<WallpaperBean> currentdata = app.getCacheData(currPage);
			if (currentdata != null) {
				app.getDb().savePhoto(currentdata.get(position).fullpic, 4);
				locadata = app.getDb().showPhoto(3,
						currentdata.get(position).fullpic);
			} else {
				return;
			}
		}
		break;
		case 3:
		case 4: {
			List<String> currentdata = app.createCurrPageData(currPage);
			locadata = app.getDb().showPhoto(3, currentdata.get(position));
		}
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
	 * A fling counts only if the vertical drift is at most 250 px and the horizontal travel is
	 * over 100 px at more than 200 px/s. Leftward moves forward and rightward moves back. The
	 * method always returns false.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		
		// With a list-based status, paging needs the current page's list; without it the user is
		// told to load more.
		if (app.getStatus() != 4
					&& app.getStatus() != 3
					&& app.getCacheData(currPage)==null) {
			tolMessage(getString(R.string.loadmore));
			return false;
		}
		if(Math.abs(e1.getY() - e2.getY()) > 250){
			return false;
		}
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {
			if (app.getStatus() != 4
					&& app.getStatus() != 3) {
				// The end is the last entry of the final page; otherwise position steps on, moving
				// to position 0 of the next page when it passes the list size.
				if (currPage == pageCount
						&& position == app.getCacheData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.getCacheData(currPage).size()) {
					position = 0;
					currPage++;
				}
			} else {
				if (currPage == pageCount
						&& position == app.createCurrPageData(currPage).size() - 1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}

			}

			// The visible view is hidden before onChangeBegin, so onShowImage draws into the
			// incoming view while the slide animations run.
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

		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			// Backing up wraps on the same four-per-page basis: page 3 position 0 becomes page 2
			// position 3. Page 1 position 0 stops with the first-page message.
			if (position > 0 || currPage != 1) {
				position--;
				if (position == -1) {
					position = 3;
					currPage--;
				}
			} else {
				tolMessage(getString(R.string.firstpage));
				return false;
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

		return false;
	}

	/**
	 * Favorite taps toggle the database entry for the shown URL using kind 3, and the star and
	 * isfavorite follow the result of the database call.
	 */
	public void onClick(View button) {
		switch (button.getId()) {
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
			// Statuses 3 and 4 take the URL straight from the string list; the others take it from
			// the cached bean's fullpic and need that list loaded first.
			if (app.getStatus() != 4 && app.getStatus() != 3) {
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if (isfavorite) {
					if (app.getDb().deletePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(
							app.getCacheData(currPage).get(position).fullpic,
							3)) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			} else {
				if (isfavorite) {
					if (app.getDb().deletePhoto(
							app.createCurrPageData(currPage).get(position),
							String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(
							app.createCurrPageData(currPage).get(position), 3)) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					} else {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			}
			break;
		case R.id.showmenu:
			// Hides the menu toggle and shows the button bar; the fade listeners in initAnimation
			// hide it again.
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}

	/**
	 * Shows dialog 1, resolves and downloads the shown image off the UI thread, and applies it
	 * with the Activity's setWallpaper(Bitmap); the result only chooses which toast appears.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}
			if (result) {
				tolMessage(getString(R.string.setwallsucc));
			} else {
				tolMessage(getString(R.string.setwallfaild));
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			String url = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					// Sent through handler so the toast is shown on the main thread rather than
					// from doInBackground.
					handler.sendEmptyMessage(GUIDE_CHANGE_ONE);
					return false;
				}
				url = data.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					handler.sendEmptyMessage(GUIDE_CHANGE_ONE);
					return false;
				}
				url = data.get(position).fullpic;
			}
			Bitmap tBitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false,
					false);
			if (tBitmap == null) {
				handler.sendEmptyMessage(GUIDE_CHANGE_ONE);
				return false;
			}
			try {
				// Any exception from applying the wallpaper is logged and reported as failure.
				setWallpaper(tBitmap);
			} catch (Exception e) {
				AWLog.e(e.getMessage());
				return false;
			}
			return true;
		}
	}

	/**
	 * Ids 1 and 2 give the progress dialogs for the wallpaper and save tasks; any other id returns
	 * null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 1: {
			setWallpaperDialog = new ProgressDialog(PhotoActivity.this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		}
		case 2: {
			saveToSDCardDialog = new ProgressDialog(PhotoActivity.this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;
		}
		}
		return null;
	}

	/**
	 * The result code picks the message: 0 no item or image, 1 storage not mounted, 2 saved, 3
	 * write failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		protected Integer doInBackground(Integer... params) {
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return 1;
			}

			String url = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					return 0;
				}
				url = data.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					return 0;
				}
				url = data.get(position).fullpic;
			}

			// The URL passes through reDoUrl with "s" followed by the desired minimum wallpaper
			// width, for example "s960" for 960.
			Bitmap tBitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					StringUtil.reDoUrl(url, "s" + getWallpaperDesiredMinimumWidth()),
					false, false);
			if (tBitmap == null) {
				return 0;
			}
			String result = DalvonixTools.writeBitmap2SDCard(tBitmap);
			if (result == null) {
				return 3;
			} else {
				// The bitmap is recycled only after a successful write; on failure it is left as
				// it is.
				tBitmap.recycle();
				return 2;
			}
		}

		protected void onPostExecute(Integer Status) {
			saveToSDCardDialog.dismiss();
			switch (Status) {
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
				return;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
		}
	}

	/**
	 * Runs only when a share title is set. It reads the shown image, writes it to external storage
	 * and offers that file through ACTION_SEND as image/png with the app's title and description.
	 */
	private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String path = "";
			if (app.getStatus() == 3
					|| app.getStatus() == 4) {
				List<String> data = app.createCurrPageData(currPage);
				if (data == null || data.size() <= 0 || position >= data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				path = data.get(position);
			} else {
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || position >= data.size()) {
					tolMessage(getString(R.string.change_one));
					return;
				}
				path = data.get(position).fullpic;
			}
			Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, path, false);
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

	GestureDetector mGestureDetector;

	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	public void onLongPress(MotionEvent arg0) {

	}

	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}

	public void onShowPress(MotionEvent arg0) {

	}

	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Loads the slide and fade animations. The listeners on the incoming slides fade the menu bar
	 * in when arriving at page 1 position 0 with the bar hidden, and fade it out whenever it is
	 * visible.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		right_in.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE &&
						PhotoActivity.this.currPage==1 && PhotoActivity.this.position==0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
					menus.startAnimation(fade_out);
				}	
			}
		});
		in_left.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				if(menus.getVisibility()!=View.VISIBLE &&
						PhotoActivity.this.currPage==1 && PhotoActivity.this.position==0){
					menus.startAnimation(fade_in);
				}else if(menus.getVisibility()==View.VISIBLE){
					menus.startAnimation(fade_out);
				}
			}
		});
		// At start it hides the menu toggle; at end it makes the bar visible.
		fade_in.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()" + menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}
			}
		});
		// When the fade ends, the bar is hidden and the toggle shown again, so exactly one of them
		// stays on screen.
		fade_out.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		
	}

	/**
	 * Main-thread dispatcher for preloads, list reloads, the change-one toast and showing the
	 * spinner (code 6).
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				// next and previous preloads share the same message code
				case WILL_LOAD_NEXT:{
					int page=msg.arg1;
					int posi=msg.arg2;
					// The same range and distance guards as imageHandler, applied when the delayed
					// message arrives.
					if(page<=0 || page>pageCount)return ;
					if(Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT)return ;
					AWLog.i("willl load more>>>>"+page+">>>"+posi);
					// String-list statuses need no fetched list, so only the image is queued, and
					// only for a position within the page.
					if(app.getStatus()==3||app.getStatus()==4){
						if(posi<app.createCurrPageData(page).size()){
							app.tpe.execute(new LoadImageThread(page,posi));
						}
						break;
					}
					ArrayList<WallpaperBean> aimbean= app.getCacheData(page);
					if(aimbean==null){
						// Without a cached list, the list is fetched first; LoadImageListThread
						// then reads or queues the image itself.
						app.tpe.execute(new LoadImageListThread(page, posi));
						return ;
					}
					if(posi<aimbean.size()){
						app.tpe.execute(new LoadImageThread(page,posi));
					}
				}
				break;
				case GUIDE_CHANGE_ONE:{
					tolMessage(getString(R.string.change_one));
				}
				break;
				case RESTART_LOAD_LIST:{
					int page=msg.arg1;
					int posi=msg.arg2;
					if(page<=0 || page>pageCount)return ;
					if(Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT)return ;
					AWLog.i("Load list:"+page);
					app.tpe.execute(new LoadImageListThread(page,posi));
				}
				break;
				
				case 6:{
					loading.setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	};
	
	/**
	 * Downloads one item's image on app.tpe and hands it to imageHandler as code 5 if that item is
	 * still shown, recycling it otherwise.
	 */
	private class LoadImageThread implements Runnable{
		private int page;
		private int posi;
		
		public LoadImageThread(int page,int posi){
			this.page=page;
			this.posi=posi;
		}
		
		@Override
		public void run() {
			// Checked again on the worker thread, since the user may have paged away while the
			// task waited in the queue.
			if(Math.abs(page-currPage)>WILL_LOAD_PAGE_COUNT)return ;
			Bitmap bitmap=null;
			String url="";
			// Code 6 shows the spinner only when this download is for the item on screen.
			if(page==currPage && posi==position)handler.sendEmptyMessage(6);
			switch (app.getStatus()){
			case 1:
			case 2:
			case 5:{
				url=app.getCacheData(page).get(posi).fullpic;
			}
			break;
			case 3:
			case 4:{
				// String-list URLs pass through reDoUrl with "s240" before download.
				url=StringUtil.reDoUrl(app.createCurrPageData(page).get(posi),"s240");
			}
			break;
			}
			// Another run already fetching this URL makes this one return early; the URL is
			// removed again once cacheImage returns.
			if(runThreads.contains(url))return ;
			runThreads.add(url);
			bitmap=DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
			runThreads.remove(url);
			if(bitmap!=null){
				if(page==currPage && position==posi){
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
	 * Fetches the list for a page and stores it in DalvonixApp.cache under its URL. It then posts
	 * the cached image for posi, or queues a LoadImageThread when no image is cached yet.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int posi;
		
		public LoadImageListThread(int page,int posi){
			this.page=page;
			this.posi=posi;
		}
		
		public void run() {
			// The distance is checked again after the list download in case currPage changed
			// during the network call.
			if(Math.abs(page-currPage)>1)return ;
			String url=app.currURL(page);
			ArrayList<WallpaperBean> aimbeans=DataCenter.GetImageList(url);
			if(aimbeans!=null && aimbeans.size()>0){
				DalvonixApp.cache.put(url, aimbeans);
				if(Math.abs(page-currPage)<=1){
					if(posi<aimbeans.size()){
						WallpaperBean bean=aimbeans.get(posi);
						Bitmap bitmap=DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
						if(bitmap==null){
							app.tpe.execute(new LoadImageThread(page,posi));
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
	}
	

	private static final int GUIDE_CHANGE_ONE = 14;
	/**
	 * Shows a short toast; callers reach it on the main thread, including background work that
	 * goes through handler.
	 */
	public void tolMessage(String mess) {
		Toast.makeText(PhotoActivity.this, mess, Toast.LENGTH_SHORT).show();
	}

}
