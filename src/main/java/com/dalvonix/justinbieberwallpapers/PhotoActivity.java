/*
 * Shows one wallpaper at a time full screen and lets the user swipe through a paged list of
 * pictures, either server lists cached per page (statuses 1, 2, 5) or local lists (3, 4), with
 * currPage and position marking the shown one. onFling moves currPage and position, swaps which of
 * two ImageViews is visible and calls onChangeBegin, which draws a cached bitmap or queues a load
 * and schedules prefetch of both neighbours. Worker Runnables run on app.tpe and post bitmaps back
 * to imageHandler, which draws them only while they still match currPage and position. Menu
 * buttons set the wallpaper, save to external storage, share, or toggle a favourite row in the app
 * database.
 */
package com.dalvonix.justinbieberwallpapers;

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
import com.dalvonix.justinbieberwallpapers.data.WallpaperBean;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DalvonixTools;
import com.dalvonix.justinbieberwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener{
	/**
	 * Maximum distance in pages from currPage at which queued work still runs; every load message
	 * and Runnable compares Math.abs(page-currPage) with it, so work for pages the user has swiped
	 * away from is dropped.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	private DalvonixApp app;
	private ImageButton favorite;
	private int clientheight, clientwidth;
	/**
	 * Index of the shown picture within its page; together with currPage it is what onShowImage
	 * and the loaders compare results against.
	 */
	private int  position;
	/**
	 * Read from the intent; upper bound for every load and for the last-page check in onFling.
	 */
	private int  pageCount;
	private boolean isfavorite;
	/**
	 * Pages are counted from 1: the first-page check tests currPage==1 and the loaders reject
	 * page<=0.
	 */
	private int currPage;
	GestureDetector mGestureDetector;
	private LinearLayout  menus;
	/**
	 * img1 and img2 alternate: the visible one shows the current picture while the other slides
	 * out, and onShowImage always draws into whichever is visible.
	 */
	ImageView img1;
	ImageView img2;
	private ProgressBar loading;
	private ImageView showmenu;
	/**
	 * Set by onFling; willLoadMore uses it to decide which neighbour is prefetched first.
	 */
	private boolean isNext;
	/**
	 * URLs that LoadImageThread is downloading right now, shared across pool threads, so the same
	 * URL is not fetched twice at once.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Both dialogs are built by onCreateDialog (ids 2 and 1) and kept here so the tasks can
	 * dismiss them.
	 */
	ProgressDialog saveToSDCardDialog;
	ProgressDialog setWallpaperDialog;
	private Animation left_out, right_in, out_right, in_left;
	private Animation fade_in, fade_out;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app=(DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// initData and initView must run before onChangeBegin, which reads currPage, position and
		// pageCount and draws into the image views.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	/**
	 * Shows the picture at currPage and position from cache or queues its load, then schedules the
	 * neighbour prefetch; an unknown status skips the display but still prefetches.
	 */
	void onChangeBegin(){
		// statuses 1, 2 and 5 read server lists; 3 and 4 read local pictures
		switch(app.getStatus()){
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);
			break;
		case 3:readCacheForLocal(currPage,position);break;
			case 4:readCacheForLocal(currPage,position);break;
		}
		willLoadMore(currPage,position);
	}
	/**
	 * Finds the previous and next slot, treating positions 0 to 3 as one page, and posts a code-15
	 * message for each to handler. Example: page 2, position 3 gives next (3,0) and previous
	 * (2,2); page 2, position 0 gives next (2,1) and previous (1,3). Out-of-range pages such as 0
	 * are filtered by the handler, not here.
	 */
	private void willLoadMore(int page,int posi){
		int nextPage=page,nextPosi=posi,prevPage=page,prevPosi=posi;
		if(posi==3){
			nextPage=page+1;nextPosi=0;
			prevPage=page;prevPosi=posi-1;
		}
		else if(posi==0){
			nextPage=page;nextPosi=posi+1;
			prevPage=page-1;prevPosi=3;
		}
		else{
			prevPage=page;prevPosi=posi-1;
			nextPage=page;nextPosi=posi+1;
		}
		// The neighbour in the direction of travel is fetched after 2000 ms and the other after
		// 3000 ms, so a forward swipe loads the next picture first and a backward one the
		// previous.
		int time1=2000,time2=3000;
		if(isNext){
			time1=2000;time2=3000;
		}
		else{
			time1=3000;time2=2000;
		}
		Message msg=handler.obtainMessage();
		msg.what=15;
		msg.arg1=nextPage;
		msg.arg2=nextPosi;
		handler.sendMessageDelayed(msg, time1);
		// A second message is obtained because the first belongs to the queue once sent.
		msg=handler.obtainMessage();
		msg.what=15;
		msg.arg1=prevPage;
		msg.arg2=prevPosi;
		handler.sendMessageDelayed(msg, time2);
	}
	/**
	 * Reads the local list for the page and tries DalvonixTools.readImage; on a miss it shows the
	 * placeholder background and asks imageHandler (code 2) to start a LoadImageThread after 500
	 * ms. A position past the end of the list does nothing.
	 */
	private void readCacheForLocal(int page,int posi){
		List<String> data  = app.createCurrPageData(page);
		if(posi<data.size()){
			String url=data.get(posi);
			Bitmap bitmap=DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, bitmap==null?true:false, bitmap);
			if(bitmap==null){
				Message msg=imageHandler.obtainMessage();
				msg.what=2;
				msg.arg1=page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg,  500);
			}
		}
	}
	/**
	 * When the page's server list is not cached yet, clears the view without a placeholder and
	 * posts code 16 after 500 ms so handler fetches the list; otherwise it works like
	 * readCacheForLocal on the bean's fullpic URL.
	 */
	private void readCacheForServer(int page,int posi){
		ArrayList<WallpaperBean> beans=app.getCacheData(page);
		if(beans==null){
			onShowImage(page, posi, false, null);
			Message msg=handler.obtainMessage();
			msg.what=16;
			msg.arg1=page;msg.arg2=posi;
			handler.sendMessageDelayed(msg, 500);
		}
		else if(posi<beans.size()){
			WallpaperBean bean=beans.get(posi);
			Bitmap bitmap=DalvonixTools.readImage(this, bean.fullpic, false);
			onShowImage(page, posi, bitmap==null?true:false, bitmap);
			if(bitmap==null){
				Message msg=imageHandler.obtainMessage();
				msg.what=2;
				msg.arg1=page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg,  500);
			}
		}
	}
	public void initAdView() {
		// The ad configuration expires after 1000*60*5 ms, that is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,
				getString(R.string.adwhirl_key));
		// Converts a 320 by 52 dp banner to pixels with rounding; at density 1.5 that is
		// (int)480.5=480 by (int)78.5=78.
		float DENSITY = (this.getResources().getDisplayMetrics().density);
		int widthInPixels = (int) (320 * DENSITY + 0.5f);
		int heightInPixels = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				widthInPixels, heightInPixels);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The banner is pinned to the bottom centre of the root photoview layout.
		RelativeLayout layout = ((RelativeLayout) findViewById(R.id.photoview));
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Reads the intent extras and the screen size.
	 */
	private void initData() {
		// The launching Intent must carry extras; missing keys read as 0 through Bundle.getInt.
		Bundle bundle=getIntent().getExtras();
		position=bundle.getInt("position");
		pageCount=bundle.getInt("pageCount");
		currPage=bundle.getInt("currPage");
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// Any display above 500 in either dimension is treated as 480 by 800; a 720 by 1280 screen
		// gives 480 and 800.
		if(clientwidth>500||clientheight>500){
			clientwidth=480;
			clientheight=800;
		}
	}
	private void initView() {
		img1=(ImageView)findViewById(R.id.img1);
		img2=(ImageView)findViewById(R.id.img2);
		loading=(ProgressBar)findViewById(R.id.process);
		showmenu=(ImageView)findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		menus=(LinearLayout)findViewById(R.id.menus);
		favorite = (ImageButton) findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		mGestureDetector = new GestureDetector(this);
		// Both images feed the same detector so swipes work whichever one is visible.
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
	 * Draws only if (page, posi) is still the current picture; a late result for a picture the
	 * user has left is recycled instead. A bitmap hides the spinner, fades in and refreshes the
	 * star; a null one clears the view, and discolor picks the placeholder background.
	 */
	private void onShowImage(int page,int posi,boolean discolor,Bitmap bitmap){
		if(page==currPage&&posi==position){
			ImageView imageView=img1.getVisibility()==View.VISIBLE?img1:img2;
			if(bitmap != null){
				loading.setVisibility(View.GONE);
				imageView.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				imageView.setImageBitmap(bitmap);
				toggleFavoriteStatus(page,posi);
			}
			else
				imageView.setImageBitmap(null);
			if(discolor)
				imageView.setBackgroundResource(R.drawable.imageback);
			else
				imageView.setBackgroundDrawable(null);
		}
		else if(bitmap!=null){bitmap.recycle();bitmap=null;}
	}
	/**
	 * Sets the star and isfavorite from the database: the picture counts as favourite when
	 * showPhoto(3, url) returns any row. For server statuses it also calls savePhoto(url, 4) every
	 * time the picture is shown, and returns with the star unchanged if the page list is not
	 * cached.
	 */
	private void toggleFavoriteStatus(int page,int posi){
		boolean isFavoritePhoto=false;
		ArrayList<String> photos=null;
		switch(app.getStatus()){
		case 1:
		case 2:
		case 5:
				ArrayList<WallpaperBean> beans=app.getCacheData(page);
				if(beans!=null){
				app.getDb().savePhoto(beans.get(posi).fullpic, 4);
				photos=app.getDb().showPhoto(3,beans.get(posi).fullpic);
				}else{return;}
				break;
		case 3:photos=app.getDb().showPhoto(3,app.createCurrPageData(page).get(posi));
				break;
		case 4:photos=app.getDb().showPhoto(3,app.createCurrPageData(page).get(posi));
			break;
		}
		if(photos!=null&&photos.size()>0){
			isFavoritePhoto=true;
		}
		if (isFavoritePhoto) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}
	/**
	 * Changes picture on a horizontal swipe and always returns false. Example: a drag from x=400
	 * to x=250 at velocityX -600 moves 150>100 px at 600>200 px/s, so it advances; the mirror drag
	 * goes back. Vertical travel over 250 px cancels the swipe, and an uncached server page only
	 * toasts loadmore.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.i("onFling...");
		if (app.getStatus() != 3&&app.getStatus()!=4&&app.getCacheData(currPage)==null) {
			tolMessage(getString(R.string.loadmore));
		}else if (Math.abs(e1.getY() - e2.getY()) > 250) {
			// mostly vertical movement: ignored
		} else if (e1.getX() - e2.getX() > 100
				&& Math.abs(velocityX) > 200) {
			if (app.getStatus() == 3||app.getStatus()==4) {
				// Stops at the last index of page pageCount.
				if (currPage == pageCount&&position==app.createCurrPageData(currPage).size()-1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				// Advances, wrapping past the end of the list to position 0 of the next page;
				// position 3 of a four-item page 2 becomes page 3, position 0.
				position++;
				if (position >= app.createCurrPageData(currPage).size()) {
					position = 0;
					currPage++;
				}
			} else {
				if (currPage == pageCount&&position==app.getCacheData(currPage).size()-1) {
					tolMessage(getString(R.string.lastpage));
					return false;
				}
					position++;
					if (position >= app.getCacheData(currPage).size()) {
						position = 0;
						currPage++;
					}
			}
			// Visibility is swapped before onChangeBegin so onShowImage draws into the incoming
			// view; the animations start afterwards.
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
			// Stops at page 1, position 0.
			if (position <= 0&&currPage==1) {
				tolMessage(getString(R.string.firstpage));
			} else {
					// Backward wrap always lands on position 3: position 0 of page 3 becomes page
					// 2, position 3.
					position--;
					if (position == -1) {
						position = 3;
						// wrap to the last item of the previous page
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
	 * Wallpaper and save run AsyncTasks behind progress dialogs; share and favourite run on the UI
	 * thread.
	 */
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
			// Toggles the favourite row for the current picture: if favourite, deletePhoto(url,
			// "3") and turn the star off on success; otherwise savePhoto(url, 3) and toast the
			// outcome. Afterwards the star and isfavorite match whether the database call
			// succeeded.
			if (app.getStatus() == 3||app.getStatus()==4) {
				if (isfavorite) {
					if (app.getDb()
							.deletePhoto(
									app.createCurrPageData(currPage).get(position),
									String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite
								.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(
							app.createCurrPageData(currPage).get(position), 3)) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ)
								.toString());
					} else {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			}
			else{
				// Without a cached server list there is no URL, so it toasts and skips the
				// database.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if (isfavorite) {
					if (app.getDb()
							.deletePhoto(app.getCacheData(currPage).get(position).fullpic,
									String.valueOf(3))) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					}else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}
				} else {
					if (app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic, 3)) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());
					}else {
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
	private void setWallpaper() {
		new SetWallpaperTask().execute(0);
	}
	/**
	 * Id 1 serves SetWallpaperTask and id 2 SaveToSdCardTask; other ids return null. The Activity
	 * calls this only on the first showDialog for an id and reuses that dialog afterwards.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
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
	 * Acts only when a share title is set: reads the current picture from the cache, writes it to
	 * external storage and sends ACTION_SEND with a file Uri of type image/png plus the app's
	 * title and description. A missing list, out-of-range position or cache miss gives the
	 * change_one toast instead.
	 */
	private void shareBitmap() {
			if(StringUtil.isNotNull(app.getShare_app_title())){
				String url=null;
				if (app.getStatus() == 3||app.getStatus()==4) {
					List<String> data=	app.createCurrPageData(currPage);
					if(data==null||data.size()<=0||position>=data.size()){
						tolMessage(getString(R.string.change_one));
						return;
					}
					url=data.get(position);
				} else {
					ArrayList<WallpaperBean> items=app.getCacheData(currPage);
					if(items==null||position>=items.size()){
						tolMessage(getString(R.string.change_one));
						return;
					}
					url=items.get(position).fullpic;
				}
				Bitmap bitmap=DalvonixTools.readImage(this, url, false);
				if(bitmap==null){tolMessage(getString(R.string.change_one)); return;}
				url=DalvonixTools.writeBitmap2SDCard(bitmap);
				// writeBitmap2SDCard returns a plain path, so the scheme is added before
				// Uri.parse.
				url="file://"+url;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
				intent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				intent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
			    intent.setType("image/png");
			    startActivity(intent);
			}
	}

	/**
	 * Returning true claims the gesture; otherwise the detector's onTouchEvent returns false, the
	 * view gets no further events and onFling never fires.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Loads the slide animations used by onFling and ties menu fading to them: whenever an
	 * incoming slide starts, a visible menu fades out, and a hidden one fades in only on arrival
	 * at page 1, position 0. fade_in hides the showmenu button at start and shows menus at end;
	 * fade_out swaps them back at end.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		right_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				 if(menus.getVisibility() != View.VISIBLE&&currPage==1&&position==0) {
	          			  menus.startAnimation(fade_in);
	             } else if(menus.getVisibility() == View.VISIBLE) {
	     				menus.startAnimation(fade_out);
	     			}
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
			}
		});
		in_left.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {

				 if(menus.getVisibility() != View.VISIBLE&&currPage==1&&position==0) {
	          			  menus.startAnimation(fade_in);
	             } else if(menus.getVisibility() == View.VISIBLE) {
	     				menus.startAnimation(fade_out);
	     			}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}
		});

		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
			}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if(menus.getVisibility() != View.VISIBLE) {
				    menus.setVisibility(View.VISIBLE);
				}
			}
		});
		fade_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
			   if(menus.getVisibility() == View.VISIBLE) {
	              		menus.setVisibility(View.GONE);
						showmenu.setVisibility(View.VISIBLE);
			   }
			}
		});
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	/**
	 * ----------------------HANDLER------------------------------------------
	 */

	Handler imageHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
         // Code 2 starts a LoadImageThread for a cache miss if the page is in range and near
         // currPage; code 5 carries a loaded bitmap from a worker to onShowImage on the UI thread.
         switch(msg.what){
         case 2:
        	    int page=msg.arg1;
        	    int posi=msg.arg2;
        	    if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT)
         		app.tpe.execute(new LoadImageThread(page,posi));
        	 break;
         case 5:
        	 	page=msg.arg1;
        	    posi=msg.arg2;
        	    Bitmap bitmap=(Bitmap)msg.obj;
        	    onShowImage(page,posi,false,bitmap);
        	 break;
         }
         super.handleMessage(msg);
        }
    };
    Handler handler=new Handler(){
    	public void handleMessage(Message msg){
    		// Code 14 toasts change_one for background tasks, code 6 shows the spinner, code 15
    		// prefetches a neighbour and code 16 fetches a page list.
    		switch(msg.what){
    		case 14:tolMessage(getString(R.string.change_one));break;
    		case 6:loading.setVisibility(View.VISIBLE);break;
    		case 15:
    			int page=msg.arg1;
        	    int posi=msg.arg2;
        	    // Example: from currPage 2, position 3, the posts (3,0) and (2,2) both pass when
        	    // pageCount is 3; with pageCount 2 page 3 is dropped. Local statuses load the
        	    // picture if posi is in the list; server statuses fetch the list first when it is
        	    // not cached, and LoadImageListThread then loads the picture.
        	    if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT){
        	    	AWLog.i("willl load more>>>>"+page+">>>"+posi);
        	    	if (app.getStatus() == 3 || app.getStatus() == 4) {
        	    		if (posi < app.createCurrPageData(page).size()) {
        	    			app.tpe.execute(new LoadImageThread(page, posi));
        	    		}
        	    		break;
        	    	}
        	    	ArrayList<WallpaperBean> beans=app.getCacheData(page);
        	    	if(beans==null)
        	    		app.tpe.execute(new LoadImageListThread(page,posi));
        	    	else{
        	    		if(posi<beans.size())
        	    			app.tpe.execute(new LoadImageThread(page,posi));
        	    	}
        	    }
    			break;
    		case 16:
    			page=msg.arg1;
        	    posi=msg.arg2;
        	    if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT){
        	    	AWLog.i("Load list:"+page);
        	    	app.tpe.execute(new LoadImageListThread(page,posi));
        	    }
    			break;
    		}
    	}
    };


    /**
	 * ----------------------ASYNCTASK----------------------------------------
	 */

	/**
	 * Set the wallpaper picture asynchronously.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {
		@Override
		protected void onPostExecute(Boolean result) {
			// Dismisses only a dialog still showing, since the user can cancel it.
			if(setWallpaperDialog!=null&&setWallpaperDialog.isShowing())setWallpaperDialog.dismiss();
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
			// Resolves the current URL, fetches it with cacheImage on the worker thread and
			// applies it. A missing list or bitmap posts code 14, and onPostExecute then also
			// toasts setwallfaild.
			Boolean result = true;
			String url=null;
			if (app.getStatus() == 3||app.getStatus()==4) {
				List<String> data=	app.createCurrPageData(currPage);
				if(data==null||data.size()<=0||position>=data.size()){
					handler.sendEmptyMessage(14);
					return false;
				}
				url=data.get(position);
			} else {
				ArrayList<WallpaperBean> items=app.getCacheData(currPage);
				if(items==null||items.size()<=0||position>=items.size()){
					handler.sendEmptyMessage(14);
					return false;
				}
				url=items.get(position).fullpic;
			}
			Bitmap bitmap=DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
			if(bitmap==null){handler.sendEmptyMessage(14);return false;	}
			try {
					// This resolves to the inherited Context.setWallpaper(Bitmap) overload, not
					// this class's no-argument setWallpaper; any exception turns the result false.
					setWallpaper(bitmap);
			} catch (Exception e) {result=false; AWLog.e(e.getMessage());}
			return result;
		}
	}
	   /**
	    * Saves the current picture to external storage off the UI thread and reports a result code
	    * to onPostExecute.
	    */
	   class SaveToSdCardTask extends AsyncTask<Integer,Integer,Integer>{
			@Override
			protected void onPreExecute(){
				showDialog(2);
			}
			@Override
			protected Integer doInBackground(Integer... params) {
				// 0: no picture, 1: no SD card, 2: saved, 3: write failed
				int result=1;
				// Only a MEDIA_MOUNTED state counts as available storage.
				boolean sdCardExist = Environment.getExternalStorageState().equals(
						android.os.Environment.MEDIA_MOUNTED);
				if (!sdCardExist) {
					result=1;
					return result;
				}
				String url=null;
				if (app.getStatus() == 3||app.getStatus()==4) {
					List<String> data=	app.createCurrPageData(currPage);
					if(data==null||data.size()<=0||position>=data.size()){
						return 0;
					}
					url=data.get(position);
				} else {
					ArrayList<WallpaperBean> items=app.getCacheData(currPage);
					if(items==null||position>=items.size()){
						return 0;
					}
					url=items.get(position).fullpic;
				}
				// Rewrites the URL with "s" plus getWallpaperDesiredMinimumWidth() through
				// StringUtil.reDoUrl before fetching; a desired width of 960 passes "s960".
				url=StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth());
					Bitmap temBitmap=DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
						if(temBitmap==null){
							result=0;
							return result;
						}
						String path =DalvonixTools.writeBitmap2SDCard(temBitmap);
						if (path != null) {
							// The bitmap is recycled only after a successful write.
							temBitmap.recycle();temBitmap=null;
							url=null;
							result=2;
						} 
						else
							result=3;
						return result;
				}
			@Override
			protected void onPostExecute(Integer result) {
				// saveToSDCardDialog exists here because onPreExecute's showDialog(2) built it.
				saveToSDCardDialog.dismiss();
				Context context = PhotoActivity.this;
				switch(result){
				case 2:
					tolMessage(context.getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
					break;
				case 0:tolMessage(context.getString(R.string.change_one));break;
				// No storage gets a dialog instead of a toast so the user must acknowledge it.
				case 1:new AlertDialog.Builder(context)
				.setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
				.setPositiveButton(R.string.sure, null).show();break;
				case 3:tolMessage(context.getString(R.string.save_faild));break;
				}
			}
		}
    /**
     * Fetches the server list for a page through DataCenter.GetImageList(app.currURL(page)) and
     * stores a non-empty result in DalvonixApp.cache under that URL. If the page is still near
     * currPage it then tries the picture: a cache hit goes to imageHandler as code 5, a miss
     * queues LoadImageThread. The distance check is repeated after the network call because the
     * user may have swiped meanwhile.
     */
    class LoadImageListThread implements Runnable{
    	private int page,posi;
    	public LoadImageListThread(int page,int posi){
    		this.page=page;this.posi=posi;
    	}
		public void run() {
			if(Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT){
				String url=app.currURL(page);
				ArrayList<WallpaperBean> result=DataCenter.GetImageList(url);
				if(result!=null&&result.size()>0){
					DalvonixApp.cache.put(url, result);
					if(Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT&&posi<result.size()){
						WallpaperBean bean=result.get(posi);
						Bitmap bitmap=DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
						if(bitmap==null)
							app.tpe.execute(new LoadImageThread(page,posi));
						else{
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

    /**
     * Downloads one picture with DalvonixTools.cacheImage and posts it to imageHandler only if it
     * is still the current picture, otherwise recycles it. Only the current picture shows the
     * spinner (code 6).
     */
    private class LoadImageThread implements Runnable{
    	private int page, posi;
    	public LoadImageThread(int page, int posi){
    		this.page=page;
    		this.posi=posi;
    	}
		public void run() {
			if(Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT){
				if(page==currPage&&posi==position)
					handler.sendEmptyMessage(6);
				String url="";
				switch(app.getStatus()){
				case 1:
				case 2:
				case 5:
					// For server statuses this is queued only after the page list was found
					// cached.
					url=app.getCacheData(page).get(posi).fullpic;
							break;
				case 3:
				case 4:
								url=app.createCurrPageData(page).get(posi);
								// Local URLs are rewritten with reDoUrl(url, "s240") before
								// fetching.
								url=StringUtil.reDoUrl(url, "s240");
								break;
				}
				// A request whose URL is already downloading is dropped rather than waiting; the
				// URL is removed once cacheImage returns, whether or not it produced a bitmap.
				if(!runThreads.contains(url)){
					runThreads.add(url);
				Bitmap bitmap=DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
				runThreads.remove(url);
				if(bitmap!=null){
					if(page==currPage&&posi==position){
						Message msg=imageHandler.obtainMessage();
						msg.arg1=page;
						msg.arg2=posi;
						msg.obj=bitmap;
						msg.what=5;
						msg.sendToTarget();
					}else{
						bitmap.recycle();bitmap=null;
					}
				}
			}
			}
		}
	
    }
}
