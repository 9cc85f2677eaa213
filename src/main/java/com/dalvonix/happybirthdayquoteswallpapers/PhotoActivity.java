/*
 * Shows wallpapers full screen one at a time and lets the user swipe between them, set one as the
 * wallpaper, save it to external storage, share it and mark it as a favourite. Each item is
 * addressed by a page and a position. App status 1, 2 or 5 reads each page from a list of
 * WallpaperBean fetched from a server and cached by the application, while status 3 or 4 reads a
 * list of URL strings from the application. Each swipe updates currPage and position and swaps
 * which of the two ImageViews is visible; onChangeBegin then shows the cached image or schedules
 * loads, and queues delayed prefetches of the neighbours. Runnables on the application's executor
 * fetch lists and bitmaps and post results back through two Handlers, and results that no longer
 * match the current page and position are dropped.
 */
package com.dalvonix.happybirthdayquoteswallpapers;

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
import com.dalvonix.happybirthdayquoteswallpapers.data.WallpaperBean;
import com.dalvonix.happybirthdayquoteswallpapers.util.AWLog;
import com.dalvonix.happybirthdayquoteswallpapers.util.DalvonixTools;
import com.dalvonix.happybirthdayquoteswallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Acts as its own click listener for the menu buttons and as the gesture listener for both image
 * views; of the gesture callbacks only onDown and onFling do work.
 */
public class PhotoActivity extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener
{
	/**
	 * Two stacked views for the swipe transition: the visible one receives the current image while
	 * the other plays the outgoing animation.
	 */
	ImageView img1,img2;
	private ImageView showmenu;
	/**
	 * currPage runs from 1 to pageCount and position indexes the current page's list; background
	 * runnables read both to decide whether a finished load is still wanted.
	 */
	private int currPage,pageCount,clientheight,clientwidth,position;
	private ProgressBar loading;
	GestureDetector mGestureDetector;
	/**
	 * Loads happen only for pages at most this far from currPage, checked when a message is
	 * handled and again when a runnable starts.
	 */
	private static final int WILL_LOAD_PAGE_COUNT=1;
	ProgressDialog setWallpaperDialog,saveToSDCardDialog;
	/**
	 * URLs whose download is in progress, so a second LoadImageThread for the same URL returns at
	 * once instead of downloading it again.
	 */
	private Vector<String> runThreads = new Vector<String>();
	private DalvonixApp app;
	private LinearLayout menus;
	/**
	 * isNext records the direction of the last swipe (true for forward) and decides which
	 * neighbour willLoadMore fetches first.
	 */
	private boolean isfavorite,isNext;
	private ImageButton favorite;
	/**
	 * Main-thread handler for images: what 2 starts a download for page arg1 and position arg2 if
	 * that page is still in range; what 5 passes a finished bitmap in obj to onShowImage.
	 */
	Handler imageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 2:
					int page=msg.arg1;
					int posi=msg.arg2;
					// Example: with currPage 3 and pageCount 5, pages 2, 3 and 4 pass, while pages
					// 0 and 5 are dropped.
					if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT)
					app.tpe.execute(new LoadImageThread(msg.arg1, msg.arg2));
					break;
				case 5:
					Bitmap bitmap = (Bitmap) msg.obj;
					onShowImage(msg.arg1, msg.arg2, false, bitmap);
					break;
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Order matters: initData must set currPage and position before initView and onChangeBegin use
	 * them, and initAnimation must create the animations before any swipe can start them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app=(DalvonixApp)getApplication();
		// The title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}
	
	/**
	 * Main-thread handler for requests from background threads and for delayed prefetches: 14
	 * shows the 'change one' toast, 15 preloads a neighbouring item, 16 fetches a page's list and
	 * 6 shows the progress spinner.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			case 15:
				int page=msg.arg1;
				int posi=msg.arg2;
				// The range test runs when the message is delivered, so a prefetch queued seconds
				// earlier is dropped if the user has since moved more than one page away.
				if(page>0&&page<=pageCount&&Math.abs(page-currPage)<=WILL_LOAD_PAGE_COUNT)
				{
					AWLog.i("willl load more>>>>"+page+">>>"+posi);
					// Local lists need no fetch: load the bitmap if the position exists, and stop
					// here either way.
					if (app.getStatus() == 3 || app.getStatus() == 4) {
						if (posi < app.createCurrPageData(page).size()) {
							app.tpe.execute(new LoadImageThread(page, posi));
						}
						break;
					}
					// Server mode: when the page's list is not cached yet, fetch the list first;
					// LoadImageListThread then loads the image at posi itself.
					ArrayList<WallpaperBean> data = app.getCacheData(page);
					if (data == null)
						app.tpe.execute(new LoadImageListThread(page, posi));
					else if(posi<data.size())
						app.tpe.execute(new LoadImageThread(page, posi));
				}
				break;
			case 16:
				int page1=msg.arg1;
				int posi1=msg.arg2;
				if(page1>0&&page1<=pageCount&&Math.abs(page1-currPage)<=WILL_LOAD_PAGE_COUNT)
				{
					AWLog.i("Load list:" + page1);
					app.tpe.execute(new LoadImageListThread(page1, posi1));
				}
				break;
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			}
		}
	};
	/**
	 * Runs after currPage or position changes: shows what is cached for the new item or schedules
	 * its loading, then queues preloads of its two neighbours. Any other status shows nothing but
	 * still queues the preloads.
	 */
	void onChangeBegin()
	{
		switch (app.getStatus())
		{
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);
			break;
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
	 * Works out the items after and before posi and posts a delayed message 15 for each. Position
	 * 3 is treated as the last slot of a page and 0 as the first. Example: currPage 2 with posi 3
	 * gives next (3,0) and previous (2,2); posi 0 gives next (2,1) and previous (1,3). The handler
	 * drops neighbours outside 1..pageCount.
	 */
	private void willLoadMore(int currPage,int posi)
	{
		int loadPage,loadPosi;
		int loadPage1,loadPosi1;
		
		if (posi == 3)
		{
			loadPage = currPage + 1;
			loadPosi = 0;
			
			loadPage1 = currPage;
			loadPosi1 = posi - 1;
		}
		else if (posi == 0)
		{
			loadPage = currPage;
			loadPosi = posi + 1;
			
			loadPage1 = currPage - 1;
			loadPosi1 = 3;
		}
		else 
		{
			loadPage1 = currPage;
			loadPosi1 = posi - 1;
			
			loadPage = currPage;
			loadPosi = posi + 1;
		}
		
		// The neighbour in the swipe direction is fetched first: after a forward swipe the next
		// item is requested at 2000 ms and the previous at 3000 ms, and after a backward swipe the
		// other way round.
		int willt1,willt2;
		if (isNext) {
			willt1=2000;willt2=3000;
		} else {
			willt1=3000;willt2=2000;
		}
		
		Message msg1=handler.obtainMessage();
		msg1.what=15;//load more
		msg1.arg1=loadPage;
		msg1.arg2=loadPosi;
		handler.sendMessageDelayed(msg1, willt1);
		
		Message msg=handler.obtainMessage();
		msg.what=15;//load more
		msg.arg1=loadPage1;
		msg.arg2=loadPosi1;
		handler.sendMessageDelayed(msg, willt2);
	}
	
	/**
	 * Shows a local-list item's image from the on-disk cache. When the image is missing, shows the
	 * gray placeholder background and asks imageHandler to download it after 500 ms. A position
	 * past the end of the list does nothing.
	 */
	private void readCacheForLocal(int page,int posi)
	{
		List<String> data = app.createCurrPageData(page);
		if (posi < data.size())
		{
			String url = data.get(posi);
			Bitmap bitmap = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, bitmap == null, bitmap);
			if (bitmap == null)
			{
				Message msg = imageHandler.obtainMessage();
				msg.what = 2;
				msg.arg1=page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	
	/**
	 * Server-mode counterpart of readCacheForLocal. With no cached list for the page, it clears
	 * the view without the gray background and schedules a list fetch (message 16) after 500 ms;
	 * otherwise it works like readCacheForLocal using the bean's fullpic URL.
	 */
	private void readCacheForServer(int page,int posi)
	{
		ArrayList<WallpaperBean> data = app.getCacheData(page);
		if (data == null)
		{
			onShowImage(page, posi, false, null);
			Message msg=handler.obtainMessage();
			msg.what=16;
			msg.arg1=page;
			msg.arg2=posi;
			handler.sendMessageDelayed(msg,500);
		}
		else if(posi<data.size())
		{
			Bitmap bitmap=DalvonixTools.readImage(this, data.get(posi).fullpic, false);
			onShowImage(page, posi, bitmap==null, bitmap);
			if(bitmap==null)
			{
				Message msg=imageHandler.obtainMessage();
				msg.what=2;
				msg.arg1=page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg,500);
			}
		}
	}
	/**
	 * Adds an AdWhirl banner at the bottom centre of the root layout, sized 320 by 52
	 * density-independent pixels converted to pixels with rounding; at density 1.5 that is 480 by
	 * 78 pixels. The ad configuration is kept for five minutes (300000 ms).
	 */
	public void initAdView()
	{
		AdWhirlManager.setConfigExpireTimeout( 1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		final int WIDTH = (int) (320 * DENSITY + 0.5f);
		final int HEIGHT = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(WIDTH, HEIGHT);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.photoview);
		relativeLayout.addView(adWhirlLayout, adWhirlLayoutParams);
		relativeLayout.invalidate();
	}
	/**
	 * Reads the starting item and the page count from the launching intent's extras, which must be
	 * present. The display size is replaced with 480 by 800 when either side exceeds 500: a 720 by
	 * 1280 screen is stored as 480 by 800, while 480 by 320 is kept.
	 */
	private void initData()
	{
		Bundle bundle = this.getIntent().getExtras();
		position=bundle.getInt("position");
		pageCount=bundle.getInt("pageCount");
		currPage=bundle.getInt("currPage");
		WindowManager wm=(WindowManager)getSystemService(WINDOW_SERVICE);
		Display d=wm.getDefaultDisplay();
		clientheight=d.getHeight();
		clientwidth=d.getWidth();
		if(clientwidth>500||clientheight>500)
		{
			clientwidth=480;
			clientheight=800;
		}
	}
	private void initView()
	{
		img1 = (ImageView) findViewById(R.id.img1);
		img2 = (ImageView) findViewById(R.id.img2);
		loading = (ProgressBar) findViewById(R.id.process);
		showmenu=(ImageView)findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		menus=(LinearLayout)findViewById(R.id.menus);
		favorite=(ImageButton)findViewById(R.id.favorite);
		favorite.setOnClickListener(this);
		findViewById(R.id.wallpaper).setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.share).setOnClickListener(this);
		// Both image views feed their touches to one detector, so a fling works whichever view is
		// on top.
		mGestureDetector = new GestureDetector(this);
		img1.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return mGestureDetector.onTouchEvent(event);
			}
		});
		img2.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return mGestureDetector.onTouchEvent(event);
			}
		});
	}
	
	/**
	 * 展示图片
	 * @param page
	 *            第n页
	 * @param posi
	 *            第n张图片
	 * @param discolor
	 *            背景是否为图片，是则显示灰色背景图，否，则透明
	 */
	private void onShowImage(int page, int posi, boolean discolor, Bitmap bitmap)
	{
		// Results for any other page or position are stale, because the user moved on while they
		// loaded.
		if (page == currPage && posi == position)
		{
			ImageView toShow = null;
			// onFling makes the incoming view visible before calling onChangeBegin, so picking the
			// visible view puts the image in the incoming one.
			if (img1.getVisibility() == View.VISIBLE)
				toShow = img1;
			else
				toShow = img2;
			if (bitmap != null)
			{
				this.loading.setVisibility(View.GONE);
				toShow.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				toShow.setImageBitmap(bitmap);
				// The favourite star is refreshed only when a real bitmap arrives, not for
				// placeholders.
				toggleFavoriteStatus(page, posi);
			}
			else
				toShow.setImageBitmap(null);
			if (discolor)
				toShow.setBackgroundResource(R.drawable.imageback);
			else
				toShow.setBackgroundDrawable(null);
		}
		else
			// 图片已经过时
			if (bitmap != null)
				bitmap.recycle();
	}
	
	/**
	 * Sets the star button and isfavorite according to whether the item's URL is stored with type
	 * 3 in the database. In server mode it first saves the URL with type 4, and it returns without
	 * touching the star when the page's list is not cached. Cases 1, 2 and 5 fall through into the
	 * default branch, which has no effect.
	 */
	private void toggleFavoriteStatus(int page,int posi)
	{
		ArrayList<String> locadata=null;
		switch (app.getStatus())
		{
		case 3:
		case 4:
			List<String> data = app.createCurrPageData(page);
			locadata=app.getDb().showPhoto(3, data.get(posi));
			break;
		case 1:
		case 2:
		case 5:
		ArrayList<WallpaperBean> data1=app.getCacheData(page);
		if(data1!=null)
		{
			app.getDb().savePhoto(data1.get(posi).fullpic, 4);
			locadata=app.getDb().showPhoto(3, data1.get(posi).fullpic);
		}
		else
			return;
		default:
			break;
		}
		// 判断收藏状态,在onshowimage时调用该方法
		if (locadata == null||locadata.size()<=0)
		{
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
		else
		{
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		}
	}

	/**
	 * Moves one item forward on a leftward fling and one back on a rightward fling. A fling counts
	 * when horizontal travel exceeds 100 pixels, horizontal speed exceeds 200 and vertical travel
	 * is at most 250 pixels. In server mode nothing moves until the current page's list is cached.
	 * Returns false in every case.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY)
	{
		AWLog.i("onFling...");
		if(app.getStatus()!=3&&app.getStatus()!=4&&app.getCacheData(currPage)==null)
			tolMessage(getString(R.string.loadmore));
		else if(Math.abs(e1.getY()-e2.getY())>250)
			return false;
		else if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200)
		{
			// 向左滑动
			if(app.getStatus()==3||app.getStatus()==4)
			{
				// At the final item of the last page the view stays put. Otherwise it steps
				// forward, wrapping to position 0 of the next page when the list ends: position 3
				// of a four-item page 2 becomes page 3, position 0.
				if(currPage==pageCount&&position==app.createCurrPageData(currPage).size()-1)
				{
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				else
				{
					position++;
					if(position>=app.createCurrPageData(currPage).size())
					{
						position=0;
						currPage++;
					}
				}
			}
			else
			{
				if(currPage==pageCount&&position==app.getCacheData(currPage).size()-1)
				{
					tolMessage(getString(R.string.lastpage));
					return false;
				}
				else
				{
					position++;
					if(position>=app.getCacheData(currPage).size())
					{
						position=0;
						currPage++;
					}
				}
			}
			// The incoming view becomes visible before onChangeBegin so onShowImage draws into it;
			// then the outgoing view slides left and the incoming one slides in from the right.
			if (img1.getVisibility() == View.VISIBLE)
			{
				img1.setVisibility(View.INVISIBLE);
				img2.setVisibility(View.VISIBLE);

				isNext=true;
				onChangeBegin();

				img1.startAnimation(left_out);
				img2.startAnimation(right_in);
			}
			else
			{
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
			// 向右滑动
			if (position<=0&&currPage==1)
			{
				tolMessage(getString(R.string.firstpage));
			}
			else
			{
				position--;
				if(position==-1)
				{
					position=3;
					currPage--;
				}
				if (img1.getVisibility() == View.VISIBLE)
				{
					img2.setVisibility(View.VISIBLE);
					img1.setVisibility(View.INVISIBLE);

					isNext=false;
					onChangeBegin();

					img1.startAnimation(out_right);
					img2.startAnimation(in_left);
				}
				else
				{
					img1.setVisibility(View.VISIBLE);
					img2.setVisibility(View.INVISIBLE);

					isNext=false;
					onChangeBegin();

					img2.startAnimation(out_right);
					img1.startAnimation(in_left);
				}
			}
		}
		return false;
	}

	/**
	 * Handles the four menu buttons and the menu toggle. Favourite toggles the item's type-3
	 * database entry, and the star shows the database result rather than the state the user asked
	 * for.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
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
				if (app.getStatus()==3||app.getStatus()==4)
				{
					// Removing: if the delete fails, the star stays on.
					if (isfavorite)
					{
						if(app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position),
								String.valueOf(3)))
						{
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite=false;
						}
						else
						{
							isfavorite=true;
							favorite.setImageResource(android.R.drawable.btn_star_big_on);
						}
					}
					else
					{
						if(app.getDb().savePhoto(app.createCurrPageData(currPage).get(position),
								3))
						{
							favorite.setImageResource(android.R.drawable.btn_star_big_on);
							isfavorite=true;
							this.tolMessage(getText(R.string.favorite_succ).toString());
						}
						else
						{
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite=false;
							this.tolMessage(getText(R.string.favorite_fail).toString());
						}
					}
				}
				else
				{
					// Server mode needs the page's list to find the item's URL.
					if (app.getCacheData(currPage) == null)
					{
						this.tolMessage(getString(R.string.loadmore));
						break;
					}
					if (isfavorite)
					{
						if(app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic,
								String.valueOf(3)))
						{
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite=false;
						}
						else
						{
							isfavorite=true;
							favorite.setImageResource(android.R.drawable.btn_star_big_on);
						}
					}
					else
					{
						if(app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic,
								3))
						{
							favorite.setImageResource(android.R.drawable.btn_star_big_on);
							isfavorite=true;
							this.tolMessage(getText(R.string.favorite_succ).toString());
						}
						else
						{
							favorite.setImageResource(android.R.drawable.btn_star_big_off);
							isfavorite=false;
							this.tolMessage(getText(R.string.favorite_fail).toString());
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

	private void setWallpaper()
	{
		new SetWallpaperTask().execute(0);
	}
	
	/**
	 * Builds the cancelable indeterminate progress dialogs the tasks show: id 1 while setting the
	 * wallpaper and id 2 while saving. They are kept in fields so the tasks can dismiss them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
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
	 * Downloads the current item's full image off the UI thread and sets it as the system
	 * wallpaper, showing dialog 1 meanwhile. A missing list, an out-of-range position or a failed
	 * download posts message 14 and gives a false result.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean>
	{
		protected void onPostExecute(Boolean result)
		{
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing())
				setWallpaperDialog.dismiss();
			if(result)
				tolMessage(getString(R.string.setwallsucc));
			else
				tolMessage(getString(R.string.setwallfaild));
			super.onPostExecute(result);
		}
		@Override
		protected void onPreExecute()
		{
			showDialog(1);
			super.onPreExecute();
		}
		@Override
		protected Boolean doInBackground(Integer... params)
		{
			String url="";
			if (app.getStatus()!=3&&app.getStatus()!=4)
			{
				ArrayList<WallpaperBean> data=app.getCacheData(currPage);
				if (data == null||data.size()<=0||position>=data.size())
				{
					// toast must be shown on the ui thread
					handler.sendEmptyMessage(14);
					return false;
				}
				else
					url=data.get(position).fullpic;
			}
			else
			{
				List<String> data2=app.createCurrPageData(currPage);
				if (data2 == null||data2.size()<=0||position>=data2.size())
				{
					handler.sendEmptyMessage(14);
					return false;
				}
				else
					url=data2.get(position);
			}
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,url, false, false);
			Boolean b=false;
			if (bitmap == null)
				handler.sendEmptyMessage(14);
			else
				try{
					// This calls the framework's Context.setWallpaper(Bitmap), not the no-argument
					// method of this class; any exception from it turns into a failure toast.
					setWallpaper(bitmap);
					b=true;
				}catch(Exception e){b=false;AWLog.e(e.getMessage());}
			return b;
		}
	}

	/**
	 * Saves the current item to external storage and reports the outcome as a code: 0 no image, 1
	 * storage not mounted, 2 saved, 3 write failed.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			showDialog(2);
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params)
		{
			// 不能执行操作
			if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			{
				return 1;
			}

			String url = "";
			// 获取图片
			if (app.getStatus()!=3&&app.getStatus()!=4)
			{
				ArrayList<WallpaperBean> data = app.getCacheData(currPage);
				if (data == null || position >= data.size())
					return 0;
				else
					url = data.get(position).fullpic;
			}
			else
			{
				List<String> data3 = app.createCurrPageData(currPage);
				if (data3 == null || data3.size() <= 0 || position >= data3.size())
					return 0;
				else
					url = data3.get(position);
			}
			// The URL goes through StringUtil.reDoUrl with 's' followed by the wallpaper's desired
			// minimum width, for example 's960' when that width is 960.
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this,
					StringUtil.reDoUrl(url, "s"+getWallpaperDesiredMinimumWidth()), false, false);
			if (bitmap == null)
				return 0;
			else
			{
				String imgName = DalvonixTools.writeBitmap2SDCard(bitmap);
				if (imgName != null)
				{
					bitmap.recycle();
					return 2;
				}
				else
					// 存储卡写没有权限或者空间不够
					return 3;
			}
		}

		protected void onPostExecute(Integer result)
		{
			// Dialog 2 was shown in onPreExecute, and that created saveToSDCardDialog through
			// onCreateDialog.
			saveToSDCardDialog.dismiss();
			switch (result)
			{
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
				break;
			case 2:
				tolMessage(getString(R.string.save_success)+" "+DalvonixApp.APPNAME);
				break;
			case 3:
				tolMessage(getString(R.string.save_faild));
				break;
			}
			super.onPostExecute(result);
		}
	}

	private void shareBitmap()
	{
		if(!StringUtil.isNotNull(app.getShare_app_title()))
			return;
		Bitmap bitmap = null;
		String url="";
		if (app.getStatus()!=3&&app.getStatus()!=4)
		{
			ArrayList<WallpaperBean> data = app.getCacheData(currPage);
			if (data == null || position >= data.size())
			{
				this.tolMessage(getString(R.string.change_one));
				return;
			}
			else
				url=data.get(position).fullpic;
		}
		else
		{
			List<String> data2=app.createCurrPageData(currPage);
			if (data2 == null || data2.size() <= 0 || position >= data2.size())
			{
				this.tolMessage(getString(R.string.change_one));
				return;
			}
			else
				url=data2.get(position);
		}
			bitmap = DalvonixTools.readImage(PhotoActivity.this,url, false);
		if (bitmap == null)
			tolMessage(getString(R.string.change_one));
		else
		{
			String fileurl = DalvonixTools.writeBitmap2SDCard(bitmap);
			fileurl= "file://" + fileurl;
			Intent it = new Intent(Intent.ACTION_SEND);
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			it.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
			it.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
			it.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(fileurl));
			it.setType("image/png");
			startActivity(it);
		}
	}

	/**
	 * Returning true claims the gesture. The touch listeners return this value for the down event,
	 * so false would keep the rest of the gesture from reaching the detector and onFling would
	 * never fire.
	 */
	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	public void onLongPress(MotionEvent e)
	{
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY)
	{
		return false;
	}

	public void onShowPress(MotionEvent e)
	{
	}

	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}

	/**
	 * Downloads one item's image on the executor. It does nothing when the page is out of range or
	 * another runnable is already downloading the same URL. The bitmap goes to imageHandler only
	 * if the item is still current; otherwise it is recycled.
	 */
	private class LoadImageThread implements Runnable
	{
		private int page, posi;

		public LoadImageThread(int page, int posi)
		{
			super();
			this.page = page;
			this.posi = posi;
		}

		@Override
		public void run()
		{
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT)
			{
				// put the loading sign to the ui.
				if (page == currPage && posi == position)
					handler.sendEmptyMessage(6);
				String url = "";
				switch (app.getStatus())
				{
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> list = app.getCacheData(page);
					url = list.get(posi).fullpic;
					break;
				case 3:
				case 4:
					// Local items are fetched through reDoUrl with 's240'; server mode uses
					// fullpic unchanged.
					url = StringUtil.reDoUrl(app.createCurrPageData(page).get(posi), "s240");
					break;
				default:
					break;
				}
				if (runThreads.contains(url))
					return;
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, url, false, false);
				runThreads.remove(url);
				if (bitmap != null)
				{
					// Checked again after the download, since the user may have swiped while it
					// ran.
					if (page == currPage && PhotoActivity.this.position == posi)
					{
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = 5;
						msg.sendToTarget();
					}
					else
						bitmap.recycle();
				}
			}
		}
	}
	/**
	 * Loads the swipe and fade animations. The incoming-slide animations toggle the menu: at the
	 * first item of page 1 a hidden menu fades in, and anywhere a visible menu fades out. fade_in
	 * hides the show-menu button when it starts and reveals the menu when it ends; fade_out hides
	 * the menu and brings back the button when it ends.
	 */
	public void initAnimation()
	{
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in=AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out=AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		
		right_in.setAnimationListener(new Animation.AnimationListener(){

			public void onAnimationStart(Animation animation)
			{
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0)
					menus.startAnimation(fade_in);
				else if(menus.getVisibility()==View.VISIBLE)
					menus.startAnimation(fade_out);
			}

			public void onAnimationRepeat(Animation animation)
			{
				
			}

			public void onAnimationEnd(Animation animation)
			{
				
			}});
		in_left.setAnimationListener(new Animation.AnimationListener(){

			public void onAnimationStart(Animation animation)
			{
				if(menus.getVisibility()!=View.VISIBLE&&currPage==1&&position==0)
					menus.startAnimation(fade_in);
				else if(menus.getVisibility()==View.VISIBLE)
					menus.startAnimation(fade_out);
			}

			public void onAnimationRepeat(Animation animation)
			{
				
			}

			public void onAnimationEnd(Animation animation)
			{
				
			}});
		
		fade_in.setAnimationListener(new Animation.AnimationListener(){

			public void onAnimationStart(Animation animation)
			{
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if(menus.getVisibility()!=View.VISIBLE)
					showmenu.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation)
			{
				
			}

			public void onAnimationEnd(Animation animation)
			{
				if(menus.getVisibility()!=View.VISIBLE)
					menus.setVisibility(View.VISIBLE);
			}
			
		});
		
		fade_out.setAnimationListener(new Animation.AnimationListener(){

			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationRepeat(Animation animation)
			{
			}
			public void onAnimationEnd(Animation animation)
			{
				if(menus.getVisibility()==View.VISIBLE)
				{
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	private Animation right_in;
	private Animation in_left;
	private Animation left_out;
	private Animation out_right;
	private Animation fade_in,fade_out;//淡入淡出
	
	/**
	 * Shows a short toast. It must run on the UI thread, which is why the background code posts
	 * message 14 instead of calling it.
	 */
	public void tolMessage(String msg)
	{
		Toast.makeText(this, msg,Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Fetches a page's item list from DataCenter using app.currURL(page) and stores a non-empty
	 * result in DalvonixApp.cache under that URL. It then shows the item at posi from disk or
	 * starts a LoadImageThread to download it. A null or empty list is ignored.
	 */
	class LoadImageListThread implements Runnable
	{
		private int page, posi;

		public LoadImageListThread(int page, int pos)
		{
			this.page = page;
			this.posi = pos;
		}

		public void run()
		{
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT)
			{
				// load image list
				String start = app.currURL(page);
				ArrayList<WallpaperBean> listd = DataCenter.GetImageList(start);
				if (listd != null && listd.size() > 0)
				{
					DalvonixApp.cache.put(start,listd);
					// The range is checked again because the fetch may take long enough for the
					// user to move away.
					if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT && posi < listd.size())
					{
						// 显示壁纸，另外，这里读取单条缓存文件
						WallpaperBean bean = listd.get(posi);
						Bitmap b = DalvonixTools.readImage(PhotoActivity.this, bean.fullpic, false);
						if (b == null)// 下载图片
							app.tpe.execute(new LoadImageThread(page, posi));
						else
						{
							// imageHandler passes the bitmap to onShowImage, which recycles it if
							// the item is no longer current.
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = posi;
							msg.obj = b;
							msg.what = 5;
							msg.sendToTarget();
						}
					}
				}
			}
		}
	}
}
