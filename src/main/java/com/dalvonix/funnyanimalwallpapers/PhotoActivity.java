/*
 * Full-screen viewer that pages through wallpaper pictures one at a time. Each picture is
 * addressed by a page number and a position within that page, and the app object's status decides
 * the source: WallpaperBean lists from getCacheData for statuses 1, 2 and 5, or URL strings from
 * createCurrPageData for 3 and 4. Horizontal flings move currPage and position, swap which of the
 * two ImageViews is visible, and call onChangeBegin, which shows the picture from cache and queues
 * prefetches of its neighbours. Misses and prefetches run as LoadImageThread or
 * LoadImageListThread on app.tpe and report back through handler and imageHandler, and a result is
 * dropped or recycled unless it still matches currPage and position.
 */
package com.dalvonix.funnyanimalwallpapers;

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
import com.dalvonix.funnyanimalwallpapers.data.WallpaperBean;
import com.dalvonix.funnyanimalwallpapers.util.AWLog;
import com.dalvonix.funnyanimalwallpapers.util.DalvonixTools;
import com.dalvonix.funnyanimalwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class PhotoActivity extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener {
	/**
	 * Largest distance, in pages, between a requested page and currPage for which prefetch, retry
	 * and load work is still done; each handler case and both Runnables re-check it because
	 * currPage may have moved while a message or task waited.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	ImageView img1, img2;// imageview使用了两个实现了左右滑动的效果
	private LinearLayout menus;
	private ImageView showmenu;
	private int position, pageCount;// position对应位置，pageCount总页数
	private ImageButton favorite;// 收藏按钮
	private ProgressBar loading;
	private int clientheight, clientwidth;
	private int currPage;// 当前页
	private boolean isfavorite;
	private Animation right_in, left_out;
	private Animation in_left, out_right;
	private Animation fade_in, fade_out;
	/**
	 * Direction of the last fling, true for forward; willLoadMore uses it to fetch the neighbour
	 * in that direction first.
	 */
	private boolean isNext;
	private DalvonixApp app;
	/**
	 * URLs currently being downloaded by a LoadImageThread, so a second task for the same URL
	 * skips the download instead of repeating it.
	 */
	private Vector<String> runThreads=new Vector<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.photoview);
		// Order matters: initData fills currPage, position and pageCount, and initView binds img1,
		// img2 and loading, all of which onChangeBegin uses to show the first picture.
		initData();
		initView();
		initAdView();
		initAnimation();
		onChangeBegin();
	}

	/**
	 * Shows the picture at currPage and position from the source the status selects, then
	 * schedules prefetch of its neighbours; a status outside 1 to 5 only schedules the prefetch.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage, position);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage, position);
			break;
		}
		willLoadMore(currPage, position);
	}
	/**
	 * Works out the previous and next picture around (page, posi) and posts one delayed message 15
	 * for each, so neighbours load in the background after the current picture has had time to
	 * appear.
	 */
	private void willLoadMore(int page,int posi){
		int npage = page;
		int nposi = posi;
		int ppage = page;
		int pposi = posi;
		// Neighbours assume four pictures per page, indices 0 to 3: on page 2, posi 3 gives next
		// (3, 0) and previous (2, 2); posi 0 gives next (2, 1) and previous (1, 3); posi 1 gives
		// next (2, 2) and previous (2, 0).
		if (posi == 3) {
			npage = page + 1;
			nposi = 0;
			pposi = posi-1;
		} else if (posi == 0) {
			npage = page;
			nposi = posi + 1;
			ppage = page - 1;
			pposi = 3;
		}else{
			ppage = page;
			pposi=posi-1;
			npage = page;
			nposi = posi + 1;
		}
		// The neighbour in the fling direction is requested after 2 s and the other after 3 s;
		// after a backward fling the two delays swap.
		int t1=2000,t2=3000;
		if(isNext){
			t1=2000;t2=3000;
		}else{
			t1=3000;t2=2000;
		}
		// Both go out as message 15, which handler range-checks on delivery, so a page 0 or a page
		// past pageCount produced above is simply dropped.
		Message msg=handler.obtainMessage();
		msg.what=15;
		msg.arg1=npage;
		msg.arg2=nposi;
		handler.sendMessageDelayed(msg, t1);
		msg=handler.obtainMessage();
		msg.what=15;
		msg.arg1=ppage;
		msg.arg2=pposi;
		handler.sendMessageDelayed(msg, t2);
	}
	

	/**
	 * Looks up the URL for posi in the page's string list and shows whatever readImage returns at
	 * once; on null the view gets the placeholder background and, 500 ms later, imageHandler
	 * message 2 starts a LoadImageThread. A posi past the list's end does nothing.
	 */
	private void readCacheForLocal(int page,int posi){
		List<String> list = app.createCurrPageData(page);
		if (posi < list.size()) {
			String url = list.get(posi);
			Bitmap image = DalvonixTools.readImage(this, url, false);
			onShowImage(page, posi, image==null ,image);
			if(image==null){
				Message msg=imageHandler.obtainMessage();
				msg.what=2;
				msg.arg1=page;
				msg.arg2=posi;
				imageHandler.sendMessageDelayed(msg, 500);
			}
		}
	}
	/**
	 * With no list cached for the page, blanks the view and asks handler (message 16) to fetch the
	 * list after 500 ms; with a list, behaves like readCacheForLocal but uses the bean's fullpic
	 * URL.
	 */
	private void readCacheForServer(int page,int posi){
		ArrayList<WallpaperBean> list=app.getCacheData(page);
		if (list == null) {
			onShowImage(page, posi, false, null);
			Message msg=handler.obtainMessage();
			msg.what=16;
			msg.arg1=page;
			msg.arg2=posi;
			handler.sendMessageDelayed(msg, 500);
		} else {
			if (posi < list.size()) {
				Bitmap image = DalvonixTools.readImage(this, list.get(posi).fullpic,false);
				onShowImage(page, posi, image==null ,image);
				if(image==null){
					Message msg=imageHandler.obtainMessage();
					msg.what=2;
					msg.arg1=page;
					msg.arg2=posi;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}

		}
	}

	public void initAdView() {

		// Ad configuration is kept for 1000 * 60 * 5 ms, that is five minutes.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		
		// 广告
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));


		// 转换像素
		float DENSITY = getResources().getDisplayMetrics().density;
		// Converts the 320 by 52 dp banner to pixels with rounding: at density 1.5, 320 * 1.5 +
		// 0.5 = 480.5 truncates to 480 and 52 * 1.5 + 0.5 = 78.5 truncates to 78.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(
				width, height);
		// The banner is pinned to the bottom centre of the photoview layout, over the pictures.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout photoview = (RelativeLayout) findViewById(R.id.photoview);
		photoview.addView(adWhirlLayout, adWhirlLayoutParams);
		photoview.invalidate();
	}

	private void initData() {

		// Expects the launching Intent to carry the extras position, pageCount and currPage;
		// getExtras returns null when there are none, and getInt on it would then throw.
		Bundle bun = getIntent().getExtras();
		position = bun.getInt("position");
		pageCount = bun.getInt("pageCount");
		currPage = bun.getInt("currPage");

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay(); // 获取屏幕宽、高用
		clientheight = d.getHeight();
		clientwidth = d.getWidth();
		// A display larger than 500 px on either side is treated as 480 by 800: 720x1280 becomes
		// 480x800, while 320x480 keeps its own size.
		if(clientwidth>500||clientheight>500){
			clientwidth=480;
			clientheight=800;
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

		// One detector serves both image views, so a fling works on whichever of them is visible.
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
	 * Runs on the UI thread: what 6 shows the spinner, 14 toasts change_one for background tasks,
	 * 15 prefetches one neighbour picture and 16 fetches a page's list.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 14:
				tolMessage(getString(R.string.change_one));
				break;
			case 15:
				int page=msg.arg1;
				int posi = msg.arg2;
				// Dropped when the page is outside 1..pageCount or more than WILL_LOAD_PAGE_COUNT
				// from the current page at delivery time; for example, a prefetch for page 3
				// queued on page 2 is ignored once the user is on page 1.
				if (page <= 0||page > pageCount||Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
					return;
				}
				AWLog.i("willl load more>>>>"+page+">>>"+posi);
				// Statuses 3 and 4 need only the string list; other statuses fetch the list first
				// when it is not cached, and LoadImageListThread then loads the picture itself.
				if (app.getStatus() == 3 || app.getStatus() == 4) {
					if (posi < app.createCurrPageData(page).size()) {
						app.tpe.execute(new LoadImageThread(page, posi));
					}
					break;
				}
				ArrayList<WallpaperBean> data=app.getCacheData(page);
				if(data==null){
					app.tpe.execute(new LoadImageListThread(page,posi));
				}else{
					if(posi<data.size()){
						app.tpe.execute(new LoadImageThread(page,posi));
					}
				}
				break;
			case 16:
				int page1=msg.arg1;
				int posi1 = msg.arg2;
				if (page1 <= 0||page1 > pageCount||Math.abs(page1 - currPage) > WILL_LOAD_PAGE_COUNT) {
					return;
				}
				AWLog.i("Load list:"+page1);
				app.tpe.execute(new LoadImageListThread(page1,posi1));
				break;
			}
		}
	};
	

	/**
	 * Draws only when (page, posi) is still the current picture, into whichever image view is
	 * visible; a bitmap for any other picture is recycled, so callers must not use it afterwards.
	 * discolor true puts the imageback placeholder behind the view, and false clears the
	 * background.
	 */
	private void onShowImage(int page, int posi,boolean discolor,Bitmap image) {
		if (page == currPage&&posi == position) {//当前图片
			ImageView img = img1;
			if (img1.getVisibility() == View.VISIBLE) {
				img=img1;
			} else {
				img=img2;
			}
			if (image != null) {
				loading.setVisibility(View.GONE);
				img.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
				img.setImageBitmap(image);

				// The favourite star is refreshed only once a real bitmap is shown.
				toggleFavoriteStatus(page,posi);
			} else {
				img.setImageBitmap(null);
			}
			if(discolor){
				img.setBackgroundResource(R.drawable.imageback);
			}else{
				img.setBackgroundDrawable(null);
			}
		}else{
			if(image!=null){
				image.recycle();
			}
		}
	}

	/**
	 * Sets the star and isfavorite from whether showPhoto(3, url) returns any rows; for statuses
	 * 1, 2 and 5 it first calls savePhoto(url, 4) each time a picture is shown, and returns
	 * without touching the star when the page list is not cached. Other statuses leave tmpdata
	 * null and show the star off.
	 */
	private void toggleFavoriteStatus(int page,int posi) {
		List<String> tmpdata=null;
		switch(app.getStatus()){
		case 1:
		case 2:
		case 5:
			ArrayList<WallpaperBean> list=app.getCacheData(page);
			if(list!=null){
				app.getDb().savePhoto(list.get(posi).fullpic, 4);
				tmpdata = app.getDb().showPhoto(3, list.get(posi).fullpic);
			}else{
				return;
			}
			break;
		case 3:
		case 4:
			tmpdata = app.getDb().showPhoto(3, app.createCurrPageData(page).get(posi));
			break;
		}
		
		if (tmpdata != null && tmpdata.size() > 0) {
			favorite.setImageResource(android.R.drawable.btn_star_big_on);
			isfavorite = true;
		} else {
			favorite.setImageResource(android.R.drawable.btn_star_big_off);
			isfavorite = false;
		}
	}


	/**
	 * Pixel distance and pixels-per-second speed that a horizontal fling must both exceed.
	 */
	private static final int FLING_MIN_DISTANCE = 100, FLING_MIN_VELOCITY = 200;

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.i("onFling...");
		// Outside statuses 3 and 4, no paging is possible until the current page's list is cached.
		if (app.getStatus() != 4&&app.getStatus() != 3&&app.getCacheData(currPage)==null) {
			tolMessage(getString(R.string.loadmore));
		} else {
			// A fling that drifts more than 250 px vertically is ignored.
			if (Math.abs(e1.getY() - e2.getY()) > 250) {
				return false;
			}

			if (e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// Fling left
				if (app.getStatus() != 4&& app.getStatus() != 3) {
					// At the last item of the last page the move is refused; otherwise position
					// advances, wrapping to 0 on the next page once it reaches the list size, so
					// position 3 of a four-item page 2 becomes position 0 of page 3.
					if (currPage == pageCount && position == app.getCacheData(currPage).size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					position++;
					if (position >= app.getCacheData(currPage).size()) {
						position = 0;
						currPage++;
					}
				} else {
					if (currPage == pageCount && position == app.createCurrPageData(currPage).size() - 1) {
						tolMessage(getString(R.string.lastpage));
						return false;
					}
					position++;
					if (position >= app.createCurrPageData(currPage).size()) {
						position = 0;
						currPage++;
					}

				}

				// Visibility is swapped before onChangeBegin so that onShowImage, which draws into
				// the visible view, fills the incoming one while the outgoing view keeps the old
				// picture for its exit animation.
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

			} else if (e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY) {
				// Fling right
				if ((position <= 0) && currPage == 1) {
					tolMessage(getString(R.string.firstpage));
				} else {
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
		}
		// Returns false in every case, whether or not a move happened.
		return false;
	}

	GestureDetector mGestureDetector;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.wallpaper:
			setWallpaper();
			break;
		case R.id.save:

			SaveToSdCardTask task = new SaveToSdCardTask();
			task.execute(0);

			break;
		case R.id.share:

			shareBitmap();

			break;
		case R.id.favorite:

			// Toggles the type 3 favourite record for the current URL; isfavorite and the star
			// change only when deletePhoto or savePhoto reports success, and a toast follows each
			// save attempt but not a delete.
			if(app.getStatus()==4||app.getStatus()==3){
				if (isfavorite) {
					boolean delFlag = app.getDb().deletePhoto(app.createCurrPageData(currPage).get(position),
							String.valueOf(3));
					if (delFlag) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}

				} else {
					boolean savePhotoFlag = app.getDb().savePhoto(app.createCurrPageData(currPage).get(position),
							3);

					if (savePhotoFlag) {
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
						isfavorite = true;
						tolMessage(getText(R.string.favorite_succ).toString());

					} else {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
						tolMessage(getText(R.string.favorite_fail).toString());
					}
				}
			}else{
				// Outside statuses 3 and 4 the list must be cached before the current URL can be
				// looked up.
				if (app.getCacheData(currPage) == null) {
					tolMessage(getString(R.string.loadmore));
					break;
				}
				if (isfavorite) {
					boolean delFlag = app.getDb().deletePhoto(app.getCacheData(currPage).get(position).fullpic,
							String.valueOf(3));
					if (delFlag) {
						favorite.setImageResource(android.R.drawable.btn_star_big_off);
						isfavorite = false;
					} else {
						isfavorite = true;
						favorite.setImageResource(android.R.drawable.btn_star_big_on);
					}

				} else {
					boolean savePhotoFlag = app.getDb().savePhoto(app.getCacheData(currPage).get(position).fullpic,
							3);

					if (savePhotoFlag) {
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
		// Reveals the menu bar at once; the fade animations set up in initAnimation hide it again
		// on a later slide.
		case R.id.showmenu:
			showmenu.setVisibility(View.GONE);
			menus.setVisibility(View.VISIBLE);
			break;
		}
	}

	// 设置当前图片为桌面壁纸
	ProgressDialog setWallpaperDialog;
	/**
	 * Each dialog is created by onCreateDialog on the first showDialog for its id and reused by
	 * the Activity afterwards, so these fields hold the instances that the tasks dismiss.
	 */
	ProgressDialog saveToSDCardDialog;

	private void setWallpaper() {
		SetWallpaperTask task = new SetWallpaperTask();
		task.execute(0);
	}

	/**
	 * Shows progress dialog 1, fetches the current picture through cacheImage off the UI thread
	 * and applies it with the Activity's setWallpaper(Bitmap); the result is false on a missing
	 * URL, a null bitmap or an exception.
	 */
	class SetWallpaperTask extends AsyncTask<Integer, Integer, Boolean> {

		@Override
		protected void onPostExecute(Boolean result) {
			if (setWallpaperDialog != null && setWallpaperDialog.isShowing()) {
				setWallpaperDialog.dismiss();
			}

			// A false result after a missing URL or bitmap produces two toasts: change_one through
			// handler, then setwallfaild.
			if (result)
				tolMessage(getString(R.string.setwallsucc));
			else {
				tolMessage(getString(R.string.setwallfaild));
			}
		}

		@Override
		protected void onPreExecute() {
			showDialog(1);
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			Bitmap bitmap;

			String applyurl = "";
			if (app.getStatus() == 4 ||app.getStatus() == 3) {
				List<String> data=app.createCurrPageData(currPage);
				if (data==null||data.size()<=0||position>=data.size()) {
					// runs off the UI thread, so the toast is posted through the handler
					handler.sendEmptyMessage(14);
					return false;
				}else{
					applyurl = data.get(position);
				}
			} else {
				ArrayList<WallpaperBean> data=app.getCacheData(currPage);
				if (data==null||data.size()<=0||position>=data.size()) {
					handler.sendEmptyMessage(14);
					return false;
				}else{
					applyurl = data.get(position).fullpic;
				}
			}
			// Statuses 3 and 4 pass the stored URL unchanged here, whereas SaveToSdCardTask and
			// LoadImageThread rewrite it with reDoUrl first.
			bitmap = DalvonixTools.cacheImage(PhotoActivity.this, applyurl, false,false);
			if (bitmap == null)// 图片为空
			{
				handler.sendEmptyMessage(14);
				return false;
			} else {
				try {
					setWallpaper(bitmap);
				} catch (Exception e) {
					AWLog.e(e.getMessage());
					return false;
				}
				return true;
			}
		}

	}

	/**
	 * Result codes: 0 means no URL or no bitmap, 1 means external storage is not mounted, 2 means
	 * written, and 3 means writeBitmap2SDCard returned null; onPostExecute maps each code to a
	 * message.
	 */
	class SaveToSdCardTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			showDialog(2);
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			String sdStatus = Environment.getExternalStorageState();
			if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
				return 1;
			}
			String applyurl;
			if (app.getStatus() == 4 || app.getStatus() == 3) {
				List<String> data=app.createCurrPageData(currPage);
				if (data==null||data.size()<=0||position>=data.size()) {
					return 0;
				}else{
					applyurl = data.get(position);
				}
			} else {
				ArrayList<WallpaperBean> data=app.getCacheData(currPage);
				if (data==null||position>=data.size()) {
					return 0;
				}else{
					applyurl = data.get(position).fullpic;
				}
			}
			// The URL is rewritten by reDoUrl with "s" plus the desired wallpaper width, for
			// example "s960" for a width of 960.
			applyurl = StringUtil.reDoUrl(applyurl, "s" + getWallpaperDesiredMinimumWidth());
			Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, applyurl, false,false);

			if (bitmap == null)// 图片为空
			{
				return 0;
			} else {
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				if (path != null) {
					// The bitmap is recycled after a successful write; after a failed write it is
					// left as is.
					bitmap.recycle();
					return 2;
				} else {
					return 3;
				}
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismisses directly, relying on onPreExecute's showDialog(2) having already created
			// saveToSDCardDialog.
			saveToSDCardDialog.dismiss();
			switch (result) {
			case 0:
				tolMessage(getString(R.string.change_one));
				break;
			case 1:
				new AlertDialog.Builder(PhotoActivity.this).setIcon(R.drawable.sdcard).setTitle(R.string.check_sdcard)
						.setPositiveButton(R.string.sure, null).show();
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

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids 1 and 2 match the tasks' showDialog calls; the user can cancel either dialog, and
		// the task keeps running when that happens.
		switch (id) {
		case 1:
			setWallpaperDialog = new ProgressDialog(this);
			setWallpaperDialog.setMessage(getString(R.string.setwallpapersing));
			setWallpaperDialog.setIndeterminate(true);
			setWallpaperDialog.setCancelable(true);
			return setWallpaperDialog;
		case 2:
			saveToSDCardDialog = new ProgressDialog(this);
			saveToSDCardDialog.setMessage(getString(R.string.savepicing));
			saveToSDCardDialog.setIndeterminate(true);
			saveToSDCardDialog.setCancelable(true);
			return saveToSDCardDialog;

		}
		return null;
	}

	// 分享到其他的程序
	private void shareBitmap() {
		if (StringUtil.isNotNull(app.getShare_app_title())) {
			String imagepath="";
			if(app.getStatus() == 3 
					|| app.getStatus() == 4)
			{
				List<String> imgurls=app.createCurrPageData(currPage);
				if(imgurls!=null&&imgurls.size()>0&&position<imgurls.size()){
					imagepath = imgurls.get(position);
				}else{
					tolMessage(getString(R.string.change_one));
					return;
				}
			}else
			{
				ArrayList<WallpaperBean> list=app.getCacheData(currPage);
				if(list!=null&&position<list.size()){
					imagepath = list.get(position).fullpic;
				}else{
					tolMessage(getString(R.string.change_one));
					return;
				}
			}
			
			Bitmap bitmap = DalvonixTools.readImage(this, imagepath, false);
			if (bitmap == null) {
				tolMessage(getString(R.string.change_one));
			} else {
				String path = DalvonixTools.writeBitmap2SDCard(bitmap);
				String url="file://" + path;
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
				shareIntent.setType("image/png");
				startActivity(shareIntent);
			}

		}
	}

	/**
	 * Must return true: GestureDetector returns onDown's value for the down event, and without
	 * true the view would not receive the rest of the gesture, so onFling would never fire.
	 */
	public boolean onDown(MotionEvent e) {

		return true;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent e) {

		return false;
	}

	public void initAnimation() {

		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

		in_left = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
		fade_in = AnimationUtils.loadAnimation(this,android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this,android.R.anim.fade_out);

		
		
		// When a slide-in starts, the menu bar fades in only at the very first picture (page 1,
		// position 0), and fades out if it is showing anywhere else.
		right_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE&&currPage==1&&position==0) {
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
				if (menus.getVisibility() != View.VISIBLE&&currPage==1&&position==0) {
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

		// fade_in hides the showmenu button at its start and makes menus visible at its end;
		// fade_out reverses this when it ends.
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				AWLog.i("menus.getVisibility()"+menus.getVisibility());
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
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
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void tolMessage(String info) {
		Toast.makeText(this, info, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Message 2 retries a cache miss by starting a LoadImageThread if the page is still near;
	 * message 5 carries a downloaded bitmap in obj to onShowImage, which shows it or recycles it.
	 */
	Handler imageHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 2:
				int page=msg.arg1;
				int posi = msg.arg2;
				if (page <= 0||page > pageCount||Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page,posi));
				break;
			case 5:
				Bitmap bitmap=(Bitmap)msg.obj;
				onShowImage(msg.arg1, msg.arg2, false, bitmap);
				break;
				
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Runs on app.tpe: it does nothing if the page has drifted away, shows the spinner through
	 * handler message 6 only for the current picture, and picks the URL by status, applying
	 * reDoUrl with "s240" for statuses 3 and 4.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int posi;

		public LoadImageThread(int page,int posi) {
			this.page = page;
			this.posi=posi;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
				return;
			}
			if (page == currPage&&posi == position) {
				handler.sendEmptyMessage(6);
			}

			String applyurl = "";
			
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:
				applyurl=app.getCacheData(page).get(posi).fullpic;
				break;
			case 3:
			case 4:
				applyurl=app.createCurrPageData(page).get(posi);
				applyurl = StringUtil.reDoUrl(applyurl, "s240");
				break;
			}
			
			// Skips the download while another task is already fetching the same URL; the entry is
			// removed as soon as cacheImage returns, whether or not it produced a bitmap.
			if(!runThreads.contains(applyurl)){
				runThreads.add(applyurl);
				Bitmap bitmap = DalvonixTools.cacheImage(PhotoActivity.this, applyurl, false,false);
				runThreads.remove(applyurl);
				if (bitmap != null) {
					// currPage and position are read again after the download; if the user has
					// moved on, the bitmap is recycled here instead of being posted.
					if (page == currPage&&position == posi) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = posi;
						msg.obj = bitmap;
						msg.what = 5;
						msg.sendToTarget();
					}else{
						bitmap.recycle();
					}
				}
			}
			
			return ;
		}
	}

	/**
	 * Downloads the list for a page from app.currURL(page) through DataCenter.GetImageList and
	 * stores a non-empty result in DalvonixApp.cache under that URL; an empty or null result is
	 * discarded and nothing is retried.
	 */
	class LoadImageListThread implements Runnable{
		private int page;
		private int posi;

		public LoadImageListThread(int page,int posi) {
			this.page = page;
			this.posi=posi;
		}
		@Override
		public void run() {
			if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT) {
				return;
			}
			String url=app.currURL(page);
			ArrayList<WallpaperBean>  data = DataCenter.GetImageList(url);
			if (data != null && data.size() > 0) {
				DalvonixApp.cache.put(url, data);
				// The distance is checked again because the list fetch can take long enough for
				// the user to change page; a posi past the end of the new list also stops here.
				if (Math.abs(page - currPage) > WILL_LOAD_PAGE_COUNT||posi>=data.size()) {
					return;
				}
				WallpaperBean wbean=data.get(posi);
				Bitmap bitmap = DalvonixTools.readImage(PhotoActivity.this, wbean.fullpic,false);
				// A picture that readImage cannot return is handed to a LoadImageThread; one it
				// does return goes straight to imageHandler as message 5.
				if(bitmap==null){
					app.tpe.execute(new LoadImageThread(page, posi));
				}else{
					Message msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = posi;
					msg.obj = bitmap;
					msg.what = 5;
					msg.sendToTarget();
				}
			}
			return;
		}
		
		
	}

}
