/*
 * Shows photos as pages of four thumbnails that the user flips with horizontal swipes, taken from
 * one of five sources kept as a status on DalvonixApp: web listing, search, favorites, history or
 * category. LoadPageCountTask sets pageCount and calls onChangeBegin, which fills the visible grid
 * from the list cache or the local list and posts delayed messages to two main-thread Handlers.
 * These start LoadImageListThread and LoadImageThread on app.tpe, whose results come back as
 * messages into onShowImage, which drops anything not for currPage. The runThreads vector stops
 * concurrent fetches of the same URL.
 */
package com.dalvonix.funnypics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.funnypics.data.DalvonixCategory;
import com.dalvonix.funnypics.data.WallpaperBean;
import com.dalvonix.funnypics.util.AWLog;
import com.dalvonix.funnypics.util.DalvonixTools;
import com.dalvonix.funnypics.util.HttpUtils;
import com.dalvonix.funnypics.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersBoxActivity extends Activity implements
		View.OnClickListener, GestureDetector.OnGestureListener {

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each one and keeps the no-data dialogs in
	 * fields so handler message 12 can close them.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	public static final int FLINISH_APP = 3;
	private static final int UPLOAD_DIALOG = 7;
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Item ids given to menu.add in onCreateOptionsMenu and matched in onOptionsItemSelected.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;

	/**
	 * Action of the broadcast InitAppTask sends when the recommended app is not installed; the
	 * extras carry its package, version, icon, title and description.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.funnypics.alert";//广播发送信息

	/**
	 * Url type values handed to app.setUrlType by the latest, popular and random tabs; status 1
	 * and a category pick reset the type to LATEST.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * The three sort tabs; buttonCheck keeps one of them highlighted, or none.
	 */
	private TextView popularbutton, latestbutton, randombutton;
	
	private ProgressBar loading;
	/**
	 * onFling keeps one of these VISIBLE and the other INVISIBLE; onShowImage writes into
	 * whichever is VISIBLE, testing view1 first.
	 */
	public RelativeLayout view1, view2;
	private RelativeLayout searchview;// 搜索栏
	private ViewFlipper viewFlipper;
	/**
	 * One-based number of the page on screen; the loaders also read it from worker threads to skip
	 * work for pages the user has left.
	 */
	public int currPage;// 当前页数
	/**
	 * Number of pages, set by LoadPageCountTask; message 11 sets it to 1 when a source is empty.
	 */
	public int pageCount;// 页数总数
	public Animation left_out, right_in, in_left, out_right, fade_in, fade_out;

	/**
	 * The four ImageViews of each page under the keys "view1" and "view2", in slot order 0 to 3,
	 * as built in initMainView.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;// 页面的图片
	/**
	 * Spinners for slots 0 to 3, shared by both views; message 13 shows one and onShowImage hides
	 * it once a bitmap arrives.
	 */
	private ArrayList<ProgressBar> processs;// 进度条

	private LinearLayout menus;// 借口的菜单
	private ImageButton searchbutton;
	private ImageView showmenu;
	private TextView pageText;

	public GestureDetector mGestureDetector;
	/**
	 * True after a forward swipe; willLoadMore reads it to prefetch the page ahead sooner than the
	 * page behind.
	 */
	private boolean isNext;// 判断滑动的方向

	/**
	 * Page picker labels, one per page, rebuilt whenever LoadPageCountTask finds a positive count.
	 */
	private String[] pagenum;// 可选择页面的字符串

	/**
	 * URLs of lists and thumbnails being fetched right now; a loader that finds its URL here
	 * returns without fetching, and each removes its URL once its fetch returns.
	 */
	private Vector<String> runThreads = new Vector<String>();// 正在执行的线程队列

	private ExpandableListView catelist;
	private Gallery categallery;
	private DalvonixApp app;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;

	/**
	 * Search input; changeAppStatus(2) refuses to run while it is empty, and message 12 gives it
	 * focus after a search with no results.
	 */
	public static EditText searchtext;

	// 处理图片列表的交互
	Handler handler = new Handler() {

		// Runs on the main thread. Codes 6 and 7 show and hide the big spinner, 15 prefetches a
		// neighbour page's list only if not cached, 16 loads a list whether cached or not, 11
		// reports an empty source, 12 closes that report and 13 marks a slot as loading. Codes 15
		// and 16 act only for pages 1 to pageCount no more than one step from currPage, so page 0
		// asked for while on page 1 is dropped.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			case 15:
				int pagePosition = msg.arg1;
				if (pagePosition > 0 && pagePosition <= pageCount && Math.abs(pagePosition - currPage) <= 1) {
					if(app.getCacheData(pagePosition) == null)
						app.tpe.execute(new LoadImageListThread(pagePosition));
				}
				break;
			case 16:
				int position = msg.arg1;
				if (position > 0 && position <= pageCount && Math.abs(position - currPage) <= 1) {
					AWLog.i("Load list:"+position);
					
					app.tpe.execute(new LoadImageListThread(position));
				}
				break;
				
			case 11:
				// currPage and pageCount are set to 1 before each clear so that onShowImage, which
				// ignores any page other than currPage, accepts it.
				for(int i=0;i< 4;i++){				//取出显示的信息
					currPage = pageCount = 1;
					onShowImage(currPage, i, false,null);
				}
				
				// Picks the no-data dialog that fits the source; web listing and category share
				// one message.
				switch (app.getStatus()) {
				case 1:// 网络数据
					showDialog(NO_DATA);
					break;
				case 2:// 本地搜索数据
					showDialog(NO_SEARCH_DATA);
					break;
				case 3:// 本地收藏数据
					showDialog(NO_FAVORITE_DATA);
					break;
				case 4:// 本地历时数据
					showDialog(NO_HISTORY_DATA);
					break;
				case 5:// 分类数据
					showDialog(NO_DATA);
					break;
				}
				// The dialog closes by itself 2000 ms later through message 12.
				Message m = handler.obtainMessage();
				m.what = 12;
				handler.sendMessageDelayed(m, 2000);
				
				break;
			case 12:
				// After an empty search, focus returns to the search box; for the other sources
				// the ViewFlipper advances instead. Each dialog field is null until onCreateDialog
				// has built it, hence the checks.
				switch (app.getStatus()) {
				case 1:
					if(nodataDialog != null){
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if(noSearchDataDialog != null){
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3:
					if(noFavoriteDialog != null){
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if(noHistoryDialog != null){
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 5:
					if(nodataDialog != null){
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}					
					break;
					
				}
				
				break;
			case 13:
				// arg1 is the slot index, 0 to 3.
				showImageProcess(msg.arg1);
				break;
			}
		}
	};

	/**
	 * Runs CacheFileMonitorTimer on its own thread; cancelled in onDestroy.
	 */
	Timer timer = new Timer();
	
	// 处理显示图片
	Handler imageHandler = new Handler() {
		// Code 2 starts a LoadImageThread for page arg1, slot arg2, after the same page window
		// check as message 15; code 5 shows the bitmap in obj and puts the placeholder background
		// behind the slot only when that bitmap is null.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 2:
				int pagePosition = msg.arg1;
				if (pagePosition > 0 && pagePosition <= pageCount && Math.abs(pagePosition - currPage) <= 1)
					app.tpe.execute(new LoadImageThread(pagePosition,msg.arg2));
				break;
			case 5:
				Bitmap bm = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, bm != null ? false : true, bm);
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DalvonixApp) getApplication();
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 不显示程序的标题栏
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();//启动广告
		initAnimation();
		initMainView();
		changeAppStatus(1);// 修改状态，应用使用决定方式
		
	}

	/**
	 * Switches the data source and restarts paging at page 1. Status 1 restores the default
	 * listing URL with the LATEST type and goes through startJob, which checks the network first;
	 * statuses 2 to 5 start LoadPageCountTask with whatever URL and type are already set on app.
	 * An empty search is refused before the status is stored, so the previous source stays active.
	 */
	private void changeAppStatus(int status) {
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case 1:// 网络数据
			currPage = 1;
			app.setUrlType(LATEST);// 最新的图片
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:// 本地搜索数据
			// An empty search loads nothing; only a toast is shown. It is turned away above, before
			// the status changes.
			if(searchtext.getText().length() == 0){
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			// Hides the soft keyboard opened for the search box.
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);   
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);   
			// 3 is not a resource id, so buttonCheck falls to its default branch and clears all
			// three sort tabs.
			buttonCheck(3);
			   
			currPage = 1;

			new LoadPageCountTask().execute(0);
			break;
		case 3:// 本地收藏数据
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:// 本地历时数据
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		// Reached from the sort tabs and the category list; the caller has already set the URL
		// type and the tab highlight.
		case 5:// 网络数据
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * 当前显示的时显示的加载中的图片
	 * 
	 * @param position
	 */
	private void showImageProcess(int position) {
		// Clears the slot to the placeholder background while its spinner runs; message 13 is sent
		// only when the loader's page equals currPage.
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true,null);
	}

	/**
	 *  网络检测
	 */
	private void startJob() {
		// Needs an active network; without one the only way on is the dialog, which sets isflinish
		// so finish skips its confirmation and ends the activity.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {// 没有网络数据
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First cleanup after 60 s, then every 60 s, until onDestroy cancels the timer.
			timer.schedule(task, 60000,60000);//定时设置缓存文件
			// Page count, categories and remote settings load side by side; only the page count
			// drives the grid.
			new LoadPageCountTask().execute(0);// 取得总页数
			new LoadCategorysTask().execute(true);// 取得分类信息
			// From Honeycomb on, plain execute runs AsyncTasks one after another; the pool
			// executor keeps InitAppTask, which can sleep for many seconds, from holding up later
			// tasks such as LoadPageCountTask.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);// 初始化APP
			} else {
				new InitAppTask().execute(0);
			}
		}
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		AWLog.i("onDestory...");
		// Stops the cache timer so its thread does not outlive the activity.
		if(timer != null){
			timer.cancel();
		}
	}
	
	/**
	 * 预读前后页
	 * 
	 * @param currPosition
	 */
	private void willLoadMore(int currPosition) {
		// Prefetches the lists of both neighbour pages after a delay, the one in the swipe
		// direction first. Example: moving forward to page 3 queues page 4 at 2000 ms and page 2
		// at 3000 ms; moving back to page 3 reverses the delays. Message 15 checks range and cache
		// when it is delivered, so page 0, page pageCount+1, a cached page or one the user has
		// since moved away from is skipped.
		int time1, time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what =15;
		msg1.arg1 = currPosition + 1;
		handler.sendMessageDelayed(msg1, time1);

		Message msg2 = handler.obtainMessage();
		msg2.what =15;
		msg2.arg1 = currPosition -1;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * 开始修改 内容页面
	 */
	void onChangeBegin() {
		// Shows currPage after the page count loads, after a swipe or after a pick from the page
		// list. Web, category and search pages come from the list cache, favorites and history
		// from the local photo list; the label then reads like 3/12 and neighbour prefetch is
		// queued.
		switch (app.getStatus()) {
		case 1:
		case 5:	
		case 2:
				
				readCacheForServer(currPage);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage);
			break;
		}
		pageText.setText(currPage +"/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * 读缓存资料 收藏 历史
	 * @param currPosition
	 */
	private void readCacheForLocal(int currPosition) {
		// Local pages need no list fetch, so the big spinner hides at once. Slots past the list,
		// such as slot 3 on a last page of three photos, are cleared; each present slot shows its
		// stored copy over the placeholder background, and a slot with no stored copy asks
		// imageHandler for a LoadImageThread after 500 ms.
		List<String> datas = app.createCurrPageData(currPosition);
			loading.setVisibility(View.GONE);
			for(int i=0;i< 4;i++){				//取出显示的信息
				if(i<datas.size()){
					Bitmap bitmap = DalvonixTools.readImage(this,
							StringUtil.reDoUrl(datas.get(i), "s240"), false);
					onShowImage(currPosition, i, true, bitmap);
					if(bitmap == null){
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = currPosition;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				}else{
					onShowImage(currPosition, i, false, null);
				}
			}
	}

	
	/**
	 * 读缓存资料 网络 分类 搜索
	 * @param currPosition
	 */
	private void readCacheForServer(int currPosition) {
		
		// A missing list clears the four slots and asks for a fetch through message 16 after 500
		// ms; message 16 does not check the cache again.
		ArrayList<WallpaperBean> pageDatas = app.getCacheData(currPosition);
			if(pageDatas == null){
				for(int i=0;i< 4;i++){				//取出显示的信息
					onShowImage(currPosition, i, false,null);
				}
				Message msg = handler.obtainMessage();
				msg.what=16;
				msg.arg1 = currPosition;
				handler.sendMessageDelayed(msg, 500);
				return;
			}
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for(int i=0;i< 4;i++){				//取出显示的信息
				if(i<pageDatas.size()){
					// Stored thumbnails appear at once with no background; missing ones get the
					// placeholder and a delayed LoadImageThread.
					Bitmap bitmap = DalvonixTools.readImage(this,
							pageDatas.get(i).thumbnail, false);
					onShowImage(currPosition, i, bitmap == null?true:false, bitmap);
					if(bitmap == null){
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = currPosition;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				}else{
					onShowImage(currPosition, i, false, null);
				}
			}
	}

	/**
	 * 显示在图片界面， 隐藏 progress
	 * 
	 * @param currPosition
	 * @param position
	 * @param discolor
	 * @param bitmap
	 */
	private void onShowImage(int currPosition, int position,boolean discolor, Bitmap bitmap) {
		// A result for a page the user has left is discarded and its bitmap recycled, since the
		// slot now shows another page.
		if (currPosition != currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}
		ArrayList<ImageView> images = null;
		// Callers must set view visibilities before filling slots, because the target list is
		// chosen from whichever view is VISIBLE now.
		if (view1.getVisibility() == View.VISIBLE) {
			images = imageViewMap.get("view1");
		} else {
			images = imageViewMap.get("view2");
		}
		if (images != null) {
			ImageView imageview = images.get(position);
				imageview.setImageBitmap(bitmap);
				// discolor true shows the placeholder background behind the image; false removes
				// any background.
				if(discolor){
					imageview.setBackgroundResource(R.drawable.imageback);
				}else{
					imageview.setBackgroundDrawable(null);
				}
		}
		// The slot spinner hides only when a bitmap arrived; a null result leaves it as it was.
		if (bitmap != null && currPosition == currPage) {
			processs.get(position).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(
				android.R.drawable.ic_menu_info_details).setAlphabeticShortcut(
				'I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(
				R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search)
				.setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
		.setIcon(android.R.drawable.ic_menu_upload)
		.setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
		.setIcon(android.R.drawable.ic_menu_share)
		.setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	/**
	 * Upload breaks out of the switch, so after opening its dialog it returns the superclass
	 * result; the other handled items return true.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_PREFERENCES:
			Intent it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;
		case MENU_APP:
			// Opens a market search; when no installed app handles the market scheme the failure
			// is only logged.
			Uri uri = Uri.parse("market://search?q=pub:SamplePublisher");
			Intent it2 = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it2);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_SEARCH:
			// Shows the search bar and hides the page label, menu button and menu bar while it is
			// open.
			searchview.setVisibility(View.VISIBLE);
			if(pageText.getVisibility() == View.VISIBLE){
				pageText.setVisibility(View.GONE);
			}
			if(showmenu.getVisibility() == View.VISIBLE){
				showmenu.setVisibility(View.GONE);
			}
			if(menus.getVisibility() == View.VISIBLE){
				menus.setVisibility(View.GONE);
			}
			return true;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_SHARE:
			// Shares the app title and description as plain text; on this screen only InitAppTask
			// sets them, so nothing is shared until a title that StringUtil.isNotNull accepts is
			// stored.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);   
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,app.getShare_app_title());   
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());   
				shareIntent.setType("text/plain");   
				startActivity(shareIntent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * 初始化动画
	 */
	public void initAnimation() {
		// Loads the page slide animations and the menu fades. Fading in hides the menu button and
		// page label at the start and shows the menu bar at the end; fading out hides the bar and
		// restores the button and label at the end.
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		fade_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					
					pageText.setVisibility(View.GONE);
				}
			}

		});

		fade_out.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					
					pageText.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}

		});

		right_in.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// On each forward slide: with the menu hidden on page 1 it fades in, a shown menu
			// fades out, and otherwise the menu button and page label come back if hidden. The
			// search bar is always closed.
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {// 第一页显示菜单动画
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {// 当菜单显示时，菜单消失
					menus.startAnimation(fade_out);
				} else if (showmenu.getVisibility() == View.GONE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					
					pageText.setVisibility(View.VISIBLE);
				}
				if (searchview.getVisibility() == View.VISIBLE) {// 当搜索框是显示时，搜索消失
					searchview.setVisibility(View.GONE);
				}
			}
		});
		in_left.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				// Same as the forward slide, but without restoring the menu button and label when
				// the menu is already hidden.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {// 第一页显示菜单动画
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {// 当菜单显示时，菜单消失
					menus.startAnimation(fade_out);
				}
				if (searchview.getVisibility() == View.VISIBLE) {// 当搜索框是显示时，搜索消失
					searchview.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * The tabs change the URL type and reload with status 5, keeping the URL last set on app, so
	 * sorting applies to the current listing or category.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags:
			viewFlipper.showNext();
			break;
		case R.id.latest:
			buttonCheck(R.id.latest);
			
			app.setUrlType(LATEST);
			changeAppStatus(5);
			break;
		case R.id.popular:
			buttonCheck(R.id.popular);
			
			app.setUrlType(POPULAR);
			changeAppStatus(5);
			break;
		case R.id.random:
			buttonCheck(R.id.random);
			
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		case R.id.searchbutton:
			changeAppStatus(2);
			break;
		case R.id.pageText:
			// Jump to any page: item index 0 maps to page 1, so the third entry shows page 3.
			// onChangeBegin refills the visible view in place, without a slide.
			new AlertDialog.Builder(WallpapersBoxActivity.this)
			.setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(
					pagenum, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int which) {
							currPage =which+1;
							onChangeBegin();
						}
					}).show();
			break;
		case R.id.menubutton:
			viewFlipper.showNext();
			break;
		}
	}

	/**
	 * Returning true keeps the rest of the touch flowing to the detector, so taps and flings are
	 * reported.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Maps the tap to a slot with DalvonixTools.get4Position and opens PhotoActivity with that
	 * slot, currPage and pageCount. The tap is ignored when the page list is not cached yet or the
	 * slot is past its end, for example slot 3 on a page of three photos.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 5:
		case 2:
			if(DalvonixApp.cache.containsKey(app.currURL(currPage))){
				ArrayList<WallpaperBean> datas = DalvonixApp.cache.get(app.currURL(currPage));
				if(datas == null || datas.size() <= 0) {
					return false;
				}
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if(position >= datas.size()) return false;
			}else return false;
			break;
		case 3:
		case 4:
			List<String> datas = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if(position >= datas.size())return false;
			break;
		}
		
		if (position >= 0) {
			Intent i = new Intent(this,PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}

		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		// A swipe with more than 250 px of vertical travel is ignored. A page change needs over
		// 100 px of horizontal travel and over 200 px/s: from x 400 to x 250 at 800 px/s goes to
		// the next page, the reverse to the previous one; at either end a toast shows and the page
		// stays.
		if (Math.abs(e1.getY() - e2.getY()) > 250)
			return false;
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200) {// 左滑	
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this,getString(R.string.lastpage));
				return false;
			}
			// The incoming view becomes VISIBLE before onChangeBegin because onShowImage fills
			// whichever view is visible, and isNext is set first because willLoadMore reads it.
			currPage++;
			if (view1.getVisibility() == View.VISIBLE) {
				view1.setVisibility(View.INVISIBLE);
				view2.setVisibility(View.VISIBLE);
				isNext = true;
				onChangeBegin();
				view1.startAnimation(left_out);
				view2.startAnimation(right_in);
			} else {
				view2.setVisibility(View.INVISIBLE);
				view1.setVisibility(View.VISIBLE);
				isNext = true;
				onChangeBegin();
				view2.startAnimation(left_out);
				view1.startAnimation(right_in);
			}
		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {// 右滑
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this,getString(R.string.firstpage));
				return false;
			}
			currPage--;
			if (view1.getVisibility() == View.VISIBLE) {
				view2.setVisibility(View.VISIBLE);
				view1.setVisibility(View.INVISIBLE);
				isNext = false;
				onChangeBegin();
				view1.startAnimation(out_right);
				view2.startAnimation(in_left);
			} else {
				view1.setVisibility(View.VISIBLE);
				view2.setVisibility(View.INVISIBLE);
				isNext = false;
				onChangeBegin();
				view2.startAnimation(out_right);
				view1.startAnimation(in_left);
			}
		}
		return false;
	}

	/**
	 * 提示信息
	 * 
	 * @param message
	 */
	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 显示主界面
	 */
	private void initMainView() {

		// The slot order in each list, 0 to 3, is the index onShowImage uses and matches the
		// spinners in processs.
		int[] imgs = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2,
				R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		int i = 0;
		for (i = 0; i < imgs.length; i++) {
			imageViews1.add((ImageView) findViewById(imgs[i]));
		}

		imgs = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (i = 0; i < imgs.length; i++) {
			imageViews2.add((ImageView) findViewById(imgs[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);
		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		// 滑动事件 手势识别
		mGestureDetector = new GestureDetector(this);
		// Both pages pass their touches to one detector whose callbacks are this activity's
		// OnGestureListener methods.
		view1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		view2.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * 初始化
	 */
	private void initView() {
		// Finds and wires the widgets; the four slot spinners go into processs in the same order
		// as the image slots.
		menus = (LinearLayout) findViewById(R.id.menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.menubutton).setOnClickListener(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		
		
		popularbutton = (TextView) findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		
		latestbutton = (TextView) findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		
		randombutton = (TextView) findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		
		searchbutton = (ImageButton) findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		
		loading = (ProgressBar) findViewById(R.id.loading);

		// 初始化图片加载
		int[] processid = new int[] { R.id.process0, R.id.process1,
				R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}

		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		
		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Flips away from the category list first, then picks the source by title:
				// Favorites and History read local data, any other entry loads its source URL
				// sorted by latest.
				viewFlipper.showNext();
				
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				if ("Favorites".equals(ac.getTitle())){
					changeAppStatus(3);
				}
				else if ("History".equals(ac.getTitle())) {
					changeAppStatus(4);
				}
				else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);// 最新的图片
					buttonCheck(R.id.latest);
					changeAppStatus(5);// 修改状态，应用使用决定方式
				}
				return false;
			}
		});

		categallery = (Gallery) findViewById(R.id.categallery);
		// Selecting a gallery tag selects the matching list group; both adapters order groups by
		// app.categoryTag.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}
	
	// 其他值时三个按钮都不选中
	void buttonCheck(int id){
		// Makes the chosen tab white text on the selected background and the other two black on
		// the unselected background.
		switch(id){
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.white));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
		}
	}

	/**
	 * False until the user confirms leaving; finish checks it so an unconfirmed call only asks.
	 */
	private boolean isflinish = false;
	@Override
	public void finish() {
		// The first call shows the confirmation; its OK sets isflinish and calls finish again,
		// which closes the database helper before really finishing.
		if (isflinish == true) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * 显示广告
	 */
	public void initAdView() {
	    // Ad configuration expires after 1000*60*5 = 300000 ms, five minutes.
	    AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
	    AdWhirlTargeting.setTestMode(false); /* set test to true to get test ads */
	    
	    String AdWhilrKey = getString(R.string.adwhirl_key); 
	    AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this,AdWhilrKey);
	    
	    // Converts a 320 x 52 dp banner to pixels, rounding half up: at density 1.5 that gives 480
	    // x 78.
	    float DENSITY = getResources().getDisplayMetrics().density;
	    int width = (int) (320 * DENSITY + 0.5f);
	    int height = (int) (52 * DENSITY + 0.5f);

	    RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
	    adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    
	    // The banner sits at the bottom centre of the root layout.
	    RelativeLayout wallpaperboxParent = (RelativeLayout)findViewById(R.id.wallpaperbox);
	    wallpaperboxParent.addView(adWhirlLayout, adWhirlLayoutParams);
	    wallpaperboxParent.invalidate();
	}

	/**
	 * References to dialogs built by onCreateDialog, kept so LoadPageCountTask and handler message
	 * 12 can dismiss them; each stays null until its dialog is first shown.
	 */
	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	
	/**
	 * Called by showDialog for an id not yet built; the platform keeps the returned dialog and
	 * shows that same one next time, so the fields point at the live dialog.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		// Confirmation for leaving; cancel does nothing and leaves isflinish false.
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp).setPositiveButton(
							R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							}).setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this)
			.setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this)
			.setMessage(R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		// Asks the user to accept the upload terms before opening UploadActivity.
		case UPLOAD_DIALOG:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed).setPositiveButton(
					R.string.alert_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							Intent it = new Intent(WallpapersBoxActivity.this,UploadActivity.class);
							startActivity(it);
						}
					}).setNegativeButton(R.string.alert_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
						}
					}).create();
			break;
		}
		return dialog;
	}

	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		/**
		 * Result codes of doInBackground that onPostExecute switches on.
		 */
		final static int ALREADY_INSTALL = 0x0001;
		final static int NEED_UPDATE = 0x0002;
		final static int NEED_INSTALL = 0x0003;
		final static int NET_ERROR = 0x0004;
		final static int NO_ALERT = 0x0005;
		/**
		 * Fetches the settings JSON, stores the recommended app and the share texts on app in the
		 * device language, then after a delay checks whether the recommended app is installed;
		 * onPostExecute broadcasts ALERT_MESSAGE_ACTION when it is not.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {
			HttpUtils.requestXML("http://status.example/status.php");
			String news = HttpUtils
					.requestXML("http://settings.example/setting");
			String local = "zh".equals(Locale.getDefault().getLanguage()) ? "cn" : "en";
			try {
				if (news != null && news.length() > 0) {
					JSONObject json = new JSONObject(news);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json
							.getString("recommend_app_version"));
					app.setRecommend_app_icon(json
							.getString("recommend_app_icon"));

					JSONObject titles = json.getJSONObject("recommend_app_title");
					JSONObject description = json.getJSONObject("recommend_app_description");
					// Only the language code "zh" selects the "cn" texts; every other language
					// uses "en". A missing key throws JSONException and the task ends as
					// NET_ERROR.
					if (local.equals("cn")) {
						app.setRecommend_app_title(titles.getString("cn"));
						app.setRecommend_app_description(description.getString("cn"));
					} else {
						app.setRecommend_app_title(titles.getString("en"));
						app.setRecommend_app_description(description
								.getString("en"));
					}

					app.setShare_app(json.getString("share_app"));
					JSONObject sd = json.getJSONObject("share_app_description");
					JSONObject st = json.getJSONObject("share_app_title");
					if (local.equals("cn")) {
						app.setShare_app_description(sd.getString("cn"));
						app.setShare_app_title(st.getString("cn"));
					} else {
						app.setShare_app_description(sd.getString("en"));
						app.setShare_app_title(st.getString("en"));
					}
					JSONObject pt = json.getJSONObject("share_picture_title");
					JSONObject pd = json.getJSONObject("share_picture_description");
					if (local.equals("cn")) {
						app.setShare_picture_description(pd.getString("cn"));
						app.setShare_picture_title(pt.getString("cn"));
					} else {
						app.setShare_picture_description(pd.getString("en"));
						app.setShare_picture_title(pt.getString("en"));
					}

					// A value of 0 ends the task as NO_ALERT after the share texts are already
					// stored, so sharing still works.
					long recomment_alert_time = json
							.getLong("recomment_alert_time");
					// 0 表示不提示
					if (recomment_alert_time == 0) {
						return NO_ALERT;
					} 
					
					// The icon must be cached before any alert; if it cannot be fetched the task
					// ends as NET_ERROR.
					Bitmap b = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false,true);
					if(b == null){
						return NET_ERROR;
					}
					
					// Waits on the pool thread for the given seconds, 30 giving 30000 ms; an
					// interrupt only cuts the wait short and the check still runs.
					try {
						Thread.sleep(recomment_alert_time * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// getPackageInfo throws NameNotFoundException for a package that is not
					// installed, which becomes NEED_INSTALL below; an installed app returns 6,
					// which matches no case in onPostExecute, so nothing is shown.
					getPackageManager().getPackageInfo(
							app.getRecommend_app(), 0);
					// 已安装，不做处理
					return 6;

				}else{
					return NET_ERROR;
				}
			} catch (PackageManager.NameNotFoundException e) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {

			// Only NEED_UPDATE and NEED_INSTALL broadcast; the other results are just logged.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title",app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			}
		}
	}

	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			String url = getString(R.string.category_url);
			// The result map holds "tags", the group names in display order, and "data", each
			// tag's categories; categoryChild is built in tag order so group i in both adapters is
			// tag i.
			HashMap datas = DataCenter.getCategoryList(url);
			if (datas != null && datas.size() > 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History use built-in icons and have no cover to download.
						if ("Favorites".equals(ac.getTitle())
								|| "History".equals(ac.getTitle()))
							continue;
						String picurl = ac.getCover();

						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, picurl, true,true);
						if(bitmap != null){
							ac.setBitmap(bitmap);
							publishProgress(SHOW_CATEGORY_IMAGE);
						}
					}

				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter();
				// The tag gallery appears only with more than two tags: three tags show it, two
				// hide it.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}

				// Every group starts expanded.
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	class MyAdapter extends BaseExpandableListAdapter {

		/**
		 * Group i is app.categoryTag entry i and its children are app.categoryChild entry i; ids
		 * are plain positions.
		 */
		public int getGroupCount() {
			return app.categoryTag.size();
		}

		public int getChildrenCount(int groupPosition) {
			return app.categoryChild.get(groupPosition).size();
		}

		public Object getGroup(int groupPosition) {
			return app.categoryTag.get(groupPosition);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return app.categoryChild.get(groupPosition).get(childPosition);
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public boolean hasStableIds() {
			return false;
		}

		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorygroup, null);
			}
			TextView grouptext = (TextView) convertView
					.findViewById(R.id.grouptext);
			String section = app.categoryTag.get(groupPosition);
			grouptext.setText(section);
			return convertView;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);
			}
			// The background is set on every call because rows are recycled: a lone child is
			// rounded all round, the first rounded at the top, the last at the bottom, the rest
			// square. A group of three gives top, square, bottom.
			if(app.categoryChild.get(groupPosition).size() == 1){
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			}else if(childPosition == 0){
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			}else if(isLastChild){
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			}else{
				convertView.setBackgroundResource(R.drawable.item_no_radius);
			}
			
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
					childPosition);
			child_text.setText(ac.getTitle());
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
				// The cover stays null until LoadCategorysTask has downloaded it; the next
				// SHOW_CATEGORY_IMAGE redraws the row.
				child_icon.setImageBitmap(ac.getBitmap());

			}
			return convertView;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	class MyGalleryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return app.categoryTag.size();
		}

		@Override
		public Object getItem(int position) {
			return app.categoryTag.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.gallery_item,
						null);
			}
			TextView grouptext = (TextView) convertView
					.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}

	}

	class LoadImageListThread implements Runnable {

		/**
		 * Fetches one page's list on app.tpe and caches it under the page URL. Only for the
		 * current page does it show and hide the big spinner and go on to the thumbnails; a
		 * neighbour page is only cached and its thumbnails load when the user gets there.
		 */
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		public void run() {
			// Checked again at start, since the user may have swiped on while the task waited in
			// the pool.
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}

				String url = app.currURL(page);
				// Another loader already fetching this list goes on; this one returns.
				if (runThreads.contains(url))
					return;
				runThreads.add(url);

				ArrayList<WallpaperBean> datas = DataCenter.GetImageList(url);
				// An empty or failed fetch is not cached, so the next visit tries again.
				if (datas == null || datas.size() == 0) {
					runThreads.remove(url);
					if (page == currPage)
						handler.sendEmptyMessage(7);
				}
				if (datas != null && datas.size() > 0) {
					DalvonixApp.cache.put(url,datas);
					runThreads.remove(url);
					
					// The distance being under 1 means page equals currPage.
					if (Math.abs(page - currPage) < 1) {
						
						handler.sendEmptyMessage(7);
						// Stored thumbnails go to imageHandler as message 5; each missing one gets
						// its own LoadImageThread.
						for (int i = 0; i < datas.size(); i++) {
							WallpaperBean bean = datas.get(i);
							Bitmap bitmap = DalvonixTools.readImage(
									WallpapersBoxActivity.this, bean.thumbnail, false);
							if (bitmap == null) {
								app.tpe.execute(new LoadImageThread(page, i));
							}else{
								Message msg = imageHandler.obtainMessage();
								msg.arg1 = page;
								msg.arg2 = i;
								msg.obj = bitmap;
								msg.what = 5;
								msg.sendToTarget();
							}
						}
					}
				}
			}
		}
	}

	// 加载单张图片
	private class LoadImageThread implements Runnable {

		/**
		 * Page and slot, 0 to 3, this task fills.
		 */
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		/**
		 * Downloads one thumbnail on app.tpe, first marking the slot as loading through message 13
		 * when the page is current. The URL comes from the list cache for web, category and
		 * search, or from the local list for favorites and history; an empty URL or one already
		 * being fetched ends the task. The bitmap is posted only if the page is still current,
		 * otherwise recycled.
		 */
		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}
				
				String url = "";
				switch(app.getStatus()){
				case 1:
				case 5:
				case 2:
					ArrayList<WallpaperBean> bean = app.getCacheData(page);
					if(bean != null && position < bean.size())
						url = bean.get(position).thumbnail;
					break;
				case 3:
				case 4:
					List<String> datas = app.createCurrPageData(page);
					if(position < datas.size()){
						url = StringUtil.reDoUrl(datas.get(position), "s240");
					}
					break;
				}
				
				if (StringUtil.isNull(url) || runThreads.contains(url))
					return;
				runThreads.add(url);

				Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false,false);
				runThreads.remove(url);
				if (bitmap != null) {
					if (page == currPage) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = position;
						msg.obj = bitmap;
						msg.what = 5;
						msg.sendToTarget();
					}else{
						bitmap.recycle();
					}
				}
			}
		}
	}

	// 取得总页数并显示当前页
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Value published once the count is known; onProgressUpdate does not read it.
		 */
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute() {
			// Only sources other than favorites and history show the progress dialog;
			// onPostExecute follows the same split when dismissing it.
			switch (app.getStatus()) {
			case 3:
			case 4:
				break;
			default:
				showDialog(ALERT_LOAD_DATA);
				break;
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 1:
			case 5:	
			case 2:
				// The count is cached per source URL from currURL(0); only a positive count is
				// stored, so a failed or empty answer is asked for again next time.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)) {
					pageCount = DalvonixApp.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(app.currURL(0));
					if (pageCount > 0) {
						DalvonixApp.pageCache.put(url,pageCount);
					}
				}
				break;
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(
						app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Rounds up to whole pages of four: 9 photos give (9-1)/4+1 = 3 pages, 4
					// photos give 1.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}

			if (pageCount > 0) {
				// Each label is the page string, a space and the page number.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				// onChangeBegin runs on the main thread through onProgressUpdate; an empty source
				// instead sends message 11 from this worker thread, and the handler runs it on the
				// main thread.
				publishProgress(CHANGE_VIEW);
			} else {
				handler.sendEmptyMessage(11);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			switch (app.getStatus()) {
			case 3:
			case 4:
				break;
			default:
				// The dialog may be missing or already closed, hence the checks before dismissing.
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
				break;
			}
		}
	}
	
	
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :"+files.length);
				if(files.length >= 60){
					for(String f : files){
						if(f.startsWith("cate_"))continue;
						switch (app.getStatus()) {
						case 1:
						case 5:
						case 2:
							deleteFile(f);
							break;
						case 3:
						case 4:
							deleteFile(f);
							break;
						}
						
					}
				}
			}
		}

	}


}
