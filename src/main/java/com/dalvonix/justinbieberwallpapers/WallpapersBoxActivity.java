/*
 * Runs a paged wallpaper browser in which each page shows up to four thumbnails in one of two
 * alternating layouts, and horizontal flings move between pages with slide animations. onCreate
 * wires the views and calls changeAppStatus, which picks the source: an online list, a search, or
 * local favorites or history from the database. LoadPageCountTask then computes pageCount before
 * onChangeBegin renders currPage. Rendering reads the list and thumbnail caches first. Each miss
 * posts a delayed message to handler or imageHandler, which hands a LoadImageListThread or
 * LoadImageThread to the app executor, and results return as messages that end in onShowImage.
 * currPage is read by all of these, and work for a page other than currPage is dropped.
 */
package com.dalvonix.justinbieberwallpapers;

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
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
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
import com.dalvonix.justinbieberwallpapers.data.DalvonixCategory;
import com.dalvonix.justinbieberwallpapers.data.WallpaperBean;
import com.dalvonix.justinbieberwallpapers.util.AWLog;
import com.dalvonix.justinbieberwallpapers.util.DalvonixTools;
import com.dalvonix.justinbieberwallpapers.util.HttpUtils;
import com.dalvonix.justinbieberwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnGestureListener so the GestureDetector built in initMainView reports taps and
 * flings on both page layouts straight to this activity.
 */
public class WallpapersBoxActivity extends Activity implements
		OnClickListener, OnGestureListener {

	/**
	 * Action of the broadcast InitAppTask sends when the recommended package is not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.justinbieberwallpapers.alert";
	/**
	 * 跳转到下一页或上一页前，预加载数量。
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;

	/**
	 * Dialog ids share one space with UPLOAD_DIALOG and the other constants below, since
	 * onCreateDialog switches on all of them, so each value must stay distinct.
	 */
	public static final int ALERT_LOAD_DATA = 0x1;

	public static final int NO_DATA = 0x2;

	/**
	 * Suffixes handed to app.setUrlType when a tab is chosen or a source is reset.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	public static final int FLINISH_APP = 0x3;
	public static final int NO_SEARCH_DATA = 0x4;
	public static final int NO_FAVORITE_DATA = 0x5;
	public static final int NO_HISTORY_DATA = 0x6;

	/**
	 * Labels for the page picker opened from pageText. LoadPageCountTask rebuilds them each time
	 * the count is positive, and they stay null until that first happens.
	 */
	private String[] pagenum;

	private static final int UPLOAD_DIALOG = 0x7;

	/**
	 * Menu ids are offsets from Menu.FIRST. Every item is added with order 0, so the menu lists
	 * them in the order onCreateOptionsMenu adds them, not in id order.
	 */
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;

	private RelativeLayout searchview;
	public static EditText searchtext;
	private MyGalleryAdapter galleryAdapter;
	private Gallery categallery;

	private MyAdapter myAdapter;

	private ExpandableListView catelist;

	private LinearLayout menus;

	private TextView popularbutton, latestbutton, randombutton, pageText;
	private ImageView showmenu;
	private ImageButton searchbutton;

	private ViewFlipper viewFlipper;

	/**
	 * Gate checked by finish(): while false, finish only asks for confirmation; the confirm and
	 * network-error handlers set it to true before calling finish again.
	 */
	private boolean isflinish = false;

	/**
	 * URLs that worker threads are fetching at the moment. Each worker adds its URL before the
	 * request and removes it afterwards, so a second request for the same URL during that time
	 * returns without fetching.
	 */
	private Vector<String> runThreads = new Vector<String>();

	private ProgressBar loading;

	/**
	 * currPage is 1-based and pageCount is the total for the current source. Both are read from
	 * worker threads to decide whether a result is still wanted.
	 */
	public int currPage;
	public int pageCount;

	/**
	 * Four slot spinners; index i matches thumbnail slot i in either layout.
	 */
	private ArrayList<ProgressBar> processs;

	public RelativeLayout view1, view2;

	/**
	 * Maps "view1" and "view2" to their four ImageViews; onShowImage picks the list of whichever
	 * layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	public GestureDetector mGestureDetector;

	private DalvonixApp app;

	public Animation right_in, left_out, in_left, out_right;
	public Animation fade_out, fade_in;

	/**
	 * Direction of the last fling, read by willLoadMore to decide which neighbour page preloads
	 * first.
	 */
	private boolean isNext;

	/**
	 * Dialog references are stored by onCreateDialog so handler case 12 can dismiss them later.
	 */
	public ProgressDialog loadDataDialog;

	public AlertDialog nodataDialog;

	public AlertDialog noHistoryDialog;

	public AlertDialog noFavoriteDialog;

	public AlertDialog noSearchDataDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, and initMainView must fill view1,
		// view2 and imageViewMap before changeAppStatus leads to onShowImage.
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);
	}
	
	// 状态: 1 latest, 2 search, 3 favorites, 4 history, 5 mobile
	private void changeAppStatus(int status){
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		 // The switch below reads the status back from app rather than using the argument.
		 if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case 1:
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			if (searchtext.getText().length()==0){
				tolMessage(getString(R.string.input_not_null));
				return;
			}
			// Hides the soft keyboard so the results are not covered.
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
			imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
			// 3 matches none of the tab ids, so buttonCheck falls to its default and shows all
			// three tabs unselected while searching.
			buttonCheck(3);
			currPage = 1;
			// The task ignores its argument and reads the source from app.getStatus().
			new LoadPageCountTask().execute(0);
			break;
		case 3:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 4:
			buttonCheck(3);
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		case 5:
			// Case 5 leaves the tabs alone because every caller has already called buttonCheck for
			// the chosen tab.
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}

	/**
	 * Reads a remote settings JSON, stores recommendation and share texts on app, and, when an
	 * alert delay is set, waits and checks whether the recommended package is installed. The
	 * returned code selects what onPostExecute does.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer>{
		static final int ALREADY_INSTALL=0x1;
		static final int NEED_UPDATE=0x2;
		static final int NEED_INSTALL=0x3;
		static final int NET_ERROR = 0x4;
		static final int NO_ALERT = 0x5;
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// The response of this first request is not used.
			HttpUtils.requestXML("http://status.example/status.php");
			String result = HttpUtils.requestXML("http://settings.example/setting");
			// The "cn" entries are chosen only when the device language is "zh"; every other
			// language gets "en".
			String language = Locale.getDefault().getLanguage();
			try {
				// A null or empty response returns NET_ERROR. Any missing key or wrong type makes
				// the JSON getters throw, which the JSONException catch also turns into NET_ERROR.
				if (result!=null&&result.length()>0){
					JSONObject json = new JSONObject(result);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json.getString("recommend_app_version"));
					app.setRecommend_app_icon(json.getString("recommend_app_icon"));
					
					JSONObject objs = json.getJSONObject("recommend_app_title");
					JSONObject objd = json.getJSONObject("recommend_app_description");
					if (language.equals("zh")){
						app.setRecommend_app_title(objs.getString("cn"));
						app.setRecommend_app_description(objd.getString("cn"));
					}else{
						app.setRecommend_app_title(objs.getString("en"));
						app.setRecommend_app_description(objd.getString("en"));
					}
					
					/*share*/
					app.setShare_app(json.getString("share_app"));
					objd = json.getJSONObject("share_app_description");
					objs = json.getJSONObject("share_app_title");
					if (language.equals("zh")){
						app.setShare_app_description(objd.getString("cn"));
						app.setShare_app_title(objs.getString("cn"));
					}else{
						app.setShare_app_description(objd.getString("en"));
						app.setShare_app_title(objs.getString("en"));
					}
					objs = json.getJSONObject("share_picture_title");
					objd = json.getJSONObject("share_picture_description");
					if (language.equals("zh")){
						app.setShare_picture_description(objd.getString("cn"));
						app.setShare_picture_title(objs.getString("cn"));
					}else{
						app.setShare_picture_description(objd.getString("en"));
						app.setShare_picture_title(objs.getString("en"));
					}
					
					// Delay in seconds; 0 turns the alert off. For example, 30 sleeps this
					// background thread for 30000 ms after the icon is cached. An icon that cannot
					// be cached returns NET_ERROR before any wait.
					long alerttime = json.getLong("recomment_alert_time");
					if (alerttime==0){
						return NO_ALERT;
					}else{
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false,true);
						if (bitmap == null){
							return NET_ERROR;
						}else{
							try {
								Thread.sleep(alerttime*1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// 已安装推荐应用时抛出异常之外的情况，不做提示
							getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
							return 6;
						}
					}
				}else{
					return NET_ERROR;
				}
			} catch (PackageManager.NameNotFoundException nnfe) {
				AWLog.e("has not this app");
				return NEED_INSTALL;
			} catch (JSONException e) {
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the UI thread. Only NEED_UPDATE and NEED_INSTALL lead to an action; every
			// other code is logged or ignored.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				// Any receiver registered for ALERT_MESSAGE_ACTION gets the recommended package
				// name, version, icon URL, title and description as extras.
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app",app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Shows the slot spinner and clears the slot to its placeholder background with no bitmap,
	 * while the thumbnail downloads.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * 启动加载数据工作,包括加载Category和页数计算
	 */
	private void startJob() {
		// A null active network counts as offline; the dialog's button sets isflinish first so
		// finish() closes the activity without the confirmation dialog.
		ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = connec.getActiveNetworkInfo();
		if (net == null) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.net_err_title)
					.setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish=true;
									finish();
								}
							}).show();
		} else {
			// The cache check first runs one minute after this point, then once every minute until
			// onDestroy cancels the timer.
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 1000*60, 1000*60);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// From Honeycomb on, the settings task runs on the thread pool instead of the default
			// executor, so its possible long sleep does not hold up the page-count and category
			// tasks queued with execute.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}
	
	/**
	 * Created with the activity and cancelled in onDestroy, which ends the cache monitor.
	 */
	Timer timer = new Timer();
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Main-thread handler for UI changes posted by background work: 6 and 7 show and hide the
	 * loading bar, 11 and 12 handle an empty source, 13 shows a slot spinner, and 15 and 16 load
	 * page lists.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				loading.setVisibility(View.VISIBLE);
				break;
			case 7:
				loading.setVisibility(View.GONE);
				break;
			// No data: the assignment inside the call sets currPage and pageCount to 1 before slot
			// 0 is cleared, so all four slots pass the current-page check and are emptied.
			case 11:
				// No Data
				for (int i = 0; i < 4; i++) {
					onShowImage(currPage = pageCount = 1, i, false, null);
				}
				switch (app.getStatus()){
				case 5:
				case 1:
					showDialog(NO_DATA);
					break;
				case 2:
					showDialog(NO_SEARCH_DATA);
					break;
				case 3:
					showDialog(NO_FAVORITE_DATA);
					break;
				case 4:
					showDialog(NO_HISTORY_DATA);
					break;
				}
				// The empty-source dialog is closed by case 12 two seconds later.
				Message msg1 = handler.obtainMessage();
				msg1.what = 12;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			// Closes the dialog that case 11 opened. For non-search sources it also flips the view
			// flipper; for a search it returns focus to the search box.
			case 12:
				switch (app.getStatus()){
				case 5:
				case 1:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if (noSearchDataDialog != null) {
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3:
					if (noFavoriteDialog != null) {
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if (noHistoryDialog != null) {
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				break;
			case 13:
				int position = msg.arg1;
				showImageProcess(position);
				break;
			// Preload of a neighbour page. Pages outside 1..pageCount, or more than one page away
			// from the current one when the message arrives, are ignored. A page whose list is
			// already cached is skipped.
			case 15:
				// 预加载 page
				int page = msg.arg1;
				if (page <= 0 || page > pageCount) {
					return;
				}
				int s = Math.abs(page - currPage);
				if (s > 1) {
					return;
				}
				if (app.getCacheData(page) == null) {
					// 没有缓存
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;
			// Same range checks as case 15 but with no cache check; readCacheForServer sends this
			// after finding no cached list.
			case 16:
				// 预加载 page
				int page1 = msg.arg1;
				if (page1 <= 0 || page1 > pageCount) {
					return;
				}
				int s1 = Math.abs(page1 - currPage);
				if (s1 > 1) {
					return;
				}
				AWLog.i("Load list:"+page1);
				app.tpe.execute(new LoadImageListThread(page1));
				break;
			}
		}
	};

	/**
	 * Main-thread handler for thumbnails: 2 starts a LoadImageThread for slot arg2 of page arg1,
	 * and 5 delivers a bitmap in obj for that page and slot.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// 异步加载单张图片
				int page = msg.arg1;
				if (page <= 0 || page > pageCount) {
					return;
				}
				int s = Math.abs(page - currPage);
				if (s > 1) {
					return;
				}
				app.tpe.execute(new LoadImageThread(page, msg.arg2));
				break;
			case 5:
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap keeps the placeholder background on; a real one removes it.
				onShowImage(msg.arg1, msg.arg2, (bitmap == null), bitmap);
				break;
			}
			super.handleMessage(msg);
		}

	};
	/**
	 * Timer-thread task. Once the app's private file count reaches 60, it deletes every file whose
	 * name does not start with "cate_" while the status is 1 to 5. For example, 60 files with 10
	 * "cate_" ones leave only those 10.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = fileList();
			if (files!=null&&files.length>0){
				AWLog.i("curr cache file count :"+files.length);
				if (files.length>=60){
					for (String file:files){
						if (!file.startsWith("cate_")){
							switch (app.getStatus()) {
							case 5:
							case 1:
								deleteFile(file);
								break;
							case 2:
								deleteFile(file);
								break;
							case 3:
								deleteFile(file);
								break;
							case 4:
								deleteFile(file);
								break;
							}
						}
					}
				}
			}
		}
	};
	

	/**
	 * Renders currPage from the server list cache for statuses 1, 2 and 5, or from the local list
	 * for 3 and 4. It then updates the label (for example "3/12") and schedules preloads of the
	 * neighbour pages.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 5:
		case 1:
			readCacheForServer(currPage);
			break;
		case 2:
			readCacheForServer(currPage);
			break;
		case 3:
			readCacheForLocal(currPage);
			break;
		case 4:
			readCacheForLocal(currPage);
			break;
		}
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Schedules preloads of page+1 and page-1 through handler case 15. For example, on page 5
	 * after a forward fling, page 6 is asked for at 2000 ms and page 4 at 3000 ms; after a
	 * backward fling the delays swap. Case 15 drops page 0 or a page past pageCount.
	 */
	private void willLoadMore(int page) {
		int p1 = 2000;
		int p2 = 3000;
		// 如果是下一页翻动，则idle状态下，载入下一页优先
		if (isNext) {
			p1 = 2000;
			p2 = 3000;
		} else {
			p1 = 3000;
			p2 = 2000;
		}
		// next page
		Message msg1 = handler.obtainMessage();
		msg1.what = 15;
		msg1.arg1 = page + WILL_LOAD_PAGE_COUNT;
		handler.sendMessageDelayed(msg1, p1);

		// pre page
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = page - WILL_LOAD_PAGE_COUNT;
		handler.sendMessageDelayed(msg2, p2);
	}

	/**
	 * Local sources need no list download, so the loading bar is hidden at once. Each thumbnail is
	 * read from the cache under the same s240 URL that LoadImageThread downloads for statuses 3
	 * and 4.
	 */
	private void readCacheForLocal(int page) {
		List<String> urls = (List<String>) app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if (i < urls.size()) {
				// 读取Thumbnail的缓存
				Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this,
						StringUtil.reDoUrl(urls.get(i),"s240"), false);
				// Here the placeholder background stays on even when a cached bitmap is found.
				onShowImage(page, i, true, bitmap);
				if (bitmap == null) {
					// 没有缓存则延迟后异步加载
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = page;
					msg.arg2 = i;
					// A missing thumbnail is requested through imageHandler after 500 ms; by then
					// the page may have changed, and case 2 then drops it.
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				// 不足的位置要隐藏起来
				onShowImage(page, i, false, null);
			}

		}

	}

	/**
	 * 读取Cache，并显示到界面
	 * 
	 * @param page
	 */
	private void readCacheForServer(int page) {
		// With no cached list, all four slots are cleared and handler case 16 fetches the list
		// after 500 ms; LoadImageListThread then fills the slots.
		List<WallpaperBean> cacheData = app.getCacheData(page);
		if (cacheData == null) {
			for (int i = 0; i < 4; i++) {
				onShowImage(page, i, false, null);
			}
			// 没有列表缓存则延迟后加载列表
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			// Slots past the list size are cleared. For example, a last page with two wallpapers
			// fills slots 0 and 1 and blanks 2 and 3.
			for (int i = 0; i < 4; i++) {
				if (i < cacheData.size()) {
					// 第i位有值则读取缓存图片，没有则延迟后异步加载
					Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this,
							cacheData.get(i).thumbnail, false);
					onShowImage(page, i, (bitmap == null),bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = page;
						msg.arg2 = i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					// 不足的位置要隐藏起来
					onShowImage(page, i, false, null);
				}
			}
		}
	}

	/**
	 * Draws one slot. Work for a page other than currPage is discarded and its bitmap recycled.
	 * Otherwise it sets the bitmap on slot i of the visible layout and turns the placeholder
	 * background on or off; a non-null bitmap also hides the slot spinner. i must be 0 to 3.
	 */
	private void onShowImage(int page, int i, boolean showcolor, Bitmap bitmap) {
		// 不是当前Page的就不予显示，并释放图片
		if (page != currPage) {
			if (bitmap!=null){
				bitmap.recycle();
			}
			return;
		}
		ArrayList<ImageView> imageViews;
		// onFling swaps visibility before calling onChangeBegin, so this picks the incoming
		// layout.
		if (view1.getVisibility()==View.VISIBLE) {
			imageViews=imageViewMap.get("view1");
		} else {
			imageViews=imageViewMap.get("view2");
		}
		if (imageViews!=null){
			ImageView imageview = imageViews.get(i);
			imageview.setImageBitmap(bitmap);
			if (showcolor) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}
		// 如果有图片则隐藏进度
		if (bitmap != null&&page == currPage) {
			processs.get(i).setVisibility(View.GONE);
		}
	}

	/**
	 * Computes pageCount for the current source. onPreExecute and onPostExecute show and dismiss
	 * the progress dialog for online sources only. A positive count renders the page through
	 * onProgressUpdate; zero sends handler case 11.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		int CHANGE_VIEW = 0x0;

		@Override
		protected void onPreExecute() {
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
			switch (app.getStatus()){
			case 5:
			case 1:
			case 2:
				// Counts are cached under the page-0 URL. Only positive counts are stored, so a
				// zero or failed count is fetched again next time.
				String url = app.currURL(0);
				if (DalvonixApp.pageCache.containsKey(url)){
					pageCount = DalvonixApp.pageCache.get(url);
				}else{
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount>0){
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(),null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9-1)/4+1 = 3 pages, 4 give
					// 1, 5 give 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			
			if (pageCount>0){
				// Builds labels such as "<page> 1" to "<page> N" from the page string resource for
				// the picker dialog.
				pagenum=new String[pageCount];
				String page=getString(R.string.page);
				for (int n = 0; n < pageCount; n++) {
					pagenum[n] = page + " " + (n + 1);
				}
				// publishProgress moves onChangeBegin onto the UI thread, where it may touch
				// views.
				publishProgress(CHANGE_VIEW);
			}else{
				// Handler messages are handled on the main thread, so sending from doInBackground
				// is allowed.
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
				if (loadDataDialog != null && loadDataDialog.isShowing()) {
					loadDataDialog.dismiss();
				}
			}
		}

	}

	/**
	 * Downloads the wallpaper list for one page into DalvonixApp.cache, keyed by the page URL. Only
	 * pages within one of the current page are fetched, and the loading spinner appears only for
	 * the current page.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		@Override
		public void run() {
			int s = Math.abs(page - currPage);
			if (s > 1) {
				return;
			}

			// Message 6 shows the loading bar only when the list belongs to the page on screen.
			if (page == currPage) {
				// 如果是当前也增加一个加载process
				handler.sendEmptyMessage(6);
			}
			String url = app.currURL(page);
			if (runThreads.contains(url)){
				return;
			}

			runThreads.add(url);
			ArrayList<WallpaperBean> result = DataCenter
					.GetImageList(url);
			// 此线程执行完毕，从runThreads中撤销
			runThreads.remove(url);
			if (result != null && result.size() > 0) {
				// 更新到缓存中
				DalvonixApp.cache.put(url, result);
				// Checked again after the download because the user may have flung away meanwhile.
				// Neighbour lists are only cached here; thumbnails load only for the current page.
				s = Math.abs(page - currPage);
				if (s >= 1) {
					return;
				}
				handler.sendEmptyMessage(7);
				// Each wallpaper's thumbnail comes from the cache, with the bitmap sent to
				// imageHandler case 5; on a miss a LoadImageThread is queued for that slot.
				for (int i = 0; i < result.size(); i++) {
					WallpaperBean bean = result.get(i);
					Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this,
							bean.thumbnail, false);
					if (bitmap == null) {
						// cache 中没有该资源则启动异步的远程读取和存储操作
						app.tpe.execute(new LoadImageThread(page, i));
					} else {
						// cache中已经有该资源则发送一个meassge给handler处理显示
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = i;
						msg.obj = bitmap;
						msg.what = 5;
						msg.sendToTarget();
					}
				}
			} else if (page == currPage) {
				handler.sendEmptyMessage(7);
			}
		}
	}

	/**
	 * Downloads one thumbnail for a page slot and posts it to imageHandler case 5 while that page
	 * is still current. Pages more than one away are skipped before any work.
	 */
	private class LoadImageThread implements Runnable {
		private int position;
		private int page;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {

			int s = Math.abs(page - currPage);
			if (s > 1) {
				return;
			}
			// 如果是当前也增加一个加载process
			if (page == currPage) {
				// Handler case 13 shows the slot spinner and clears the slot to its placeholder.
				Message msg= handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = position;
				msg.sendToTarget();
			}
			String url = "";
			// Statuses 1, 2 and 5 take the URL from the cached server list; 3 and 4 take the local
			// photo URL in its s240 thumbnail form. A slot past the list leaves the URL empty, and
			// the thread stops below.
			switch (app.getStatus()){
			case 5:
			case 1:
			case 2:
				// 从缓存中读取每个URL
				ArrayList<WallpaperBean> cacheData = app.getCacheData(page);
				if (cacheData != null && position < cacheData.size()) {
					url = cacheData.get(position).thumbnail;
				}
				break;
			case 3:
			case 4:
				List<String> urls = (List<String>) app.createCurrPageData(page);
				if(position<urls.size()){
					url=urls.get(position);
					// 转换为缩略图地址
					url=StringUtil.reDoUrl(url,"s240");
				}else{
					url="";
				}
				break;
			}
			if (StringUtil.isNull(url)) {
				// 如果url为空，不继续
				return;
			}
			// Another thread already fetching this URL makes this one return; that thread delivers
			// the image.
			if (runThreads.contains(url)) {
				return;
			}
			runThreads.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this,
					url, false, false);
			
			// 此线程执行完毕，从runThreads中撤销
			runThreads.remove(url);
			if (bitmap == null) {
				return;
			}
			// 不是当前页则释放图片
			if (page == currPage) {
				Message msg= imageHandler.obtainMessage();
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

	/**
	 * Six items are added, all with order 0, so they appear in the order added here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search))
				.setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share))
				.setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting))
				.setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}

	/**
	 * Info and preferences open their activities, and more-apps opens a store search; with no
	 * activity to handle it, the error is logged and the item still counts as handled. Search
	 * shows the search bar and hides the page label, menu button and tab bar. Upload shows its
	 * license dialog. Share sends plain text only once InitAppTask has stored a share title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case MENU_INFO:
				Intent i = new Intent(WallpapersBoxActivity.this,FeedBack.class);
				startActivity(i);
				result = true;
			break;
		case MENU_APP:
				Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					AWLog.i("no activity to open " + uri);
				}
				result = true;
			break;
		case MENU_SEARCH:
			searchview.setVisibility(View.VISIBLE);
			if (pageText.getVisibility() == View.VISIBLE) {
				pageText.setVisibility(View.GONE);
			}
			if (showmenu.getVisibility() == View.VISIBLE) {
				showmenu.setVisibility(View.GONE);
			}
			if (menus.getVisibility() == View.VISIBLE) {
				menus.setVisibility(View.GONE);
			}
			result = true;
			break;
		case MENU_PREFERENCES:
				Intent it1 = new Intent(WallpapersBoxActivity.this,SettingActivity.class);
				startActivity(it1);
				result = true;
			break;
		case MENU_UPLOAD:
			showDialog(UPLOAD_DIALOG);
			result = super.onOptionsItemSelected(item);
			break;
		case MENU_SHARE:
			if (StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,app.getShare_app_title());
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Loads the four slide animations used by onFling and two fades for the tab bar. The listeners
	 * keep menus, showmenu and pageText consistent: fade_in reveals the bar, and fade_out hides it
	 * and restores the button and page label.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		fade_in.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					menus.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {

				// At the start of a fade-in, the menu button and page label hide so they do not
				// overlap the bar.
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
			}
		});

		fade_out.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
		right_in.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// On a forward slide, a hidden bar fades in only on page 1 and a visible one fades
				// out. If the bar is hidden and the menu button is gone, button and label are
				// restored directly. Any open search bar is closed.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				} else if (showmenu.getVisibility() == View.GONE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}

				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}
		});

		in_left.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				// Backward slide: same fade choice as right_in, without restoring the button and
				// label.
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}

				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}
		});

	}

	/**
	 * Tab clicks set the tab, the URL type and status 5, keeping the current source URL. The page
	 * picker sets currPage to the chosen index plus one, for example item 2 to page 3, and
	 * re-renders in place without a slide.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tags:
		case R.id.menubutton:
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
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.pageText:

			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							currPage = (which + 1);
							onChangeBegin();
						}
					}).show();
			break;

		default:
			break;
		}
	}

	/**
	 * Returning true makes the detector report ACTION_DOWN as handled, so the touched layout keeps
	 * receiving the rest of the gesture needed for taps and flings.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Maps the tap to slot 0 to 3 through get4Position and opens PhotoActivity with the slot,
	 * pageCount and currPage. A tap past the page's wallpapers, with no cached online list, or
	 * under any status other than 1 to 5 opens nothing.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		switch (app.getStatus()) {
		case 5:
		case 1:
		case 2:
			String url = app.currURL(currPage);
			ArrayList<WallpaperBean> cacheDataTemp = null;
			if (DalvonixApp.cache.containsKey(url)) {
				cacheDataTemp = DalvonixApp.cache.get(url);
			}
			if (cacheDataTemp == null || cacheDataTemp.size() == 0) {
				return false;
			} else {

				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= cacheDataTemp.size()) {
					return false;
				}
			}
			break;
		case 3:
		case 4:
			List<String> urls = (List<String>) app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= urls.size()) {
				return false;
			}
			break;
		}
		if (position >= 0) {
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	/**
	 * A fling counts only when vertical travel is at most 250 px and horizontal travel exceeds 100
	 * px at more than 200 px/s. Leftward moves forward and rightward moves back, with a toast at
	 * either end.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if ((e1.getX() - e2.getX() > 100) && (Math.abs(velocityX) > 200)) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
				return false;
			}
			// currPage changes and the layouts swap before onChangeBegin, so onShowImage fills the
			// layout sliding in; the animations start after that.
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
			return false;
		}

		if ((e2.getX() - e1.getX() > 100) && (Math.abs(velocityX) > 200)) {
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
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
			return false;
		}
		return false;
	}

	/**
	 * Builds the category list from two parallel lists on app: group i is categoryTag[i] and its
	 * children are categoryChild[i]. LoadCategorysTask must have set both before this adapter is
	 * used.
	 */
	class MyAdapter extends BaseExpandableListAdapter {
		@Override
		public int getGroupCount() {
			return app.categoryTag.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return app.categoryChild.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return app.categoryTag.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return app.categoryChild.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				android.view.View convertView, ViewGroup parent) {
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

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);
			}
			// Row background follows the row's place in its group: one child is rounded on all
			// sides, the first on top, the last at the bottom, and the rest have no rounding.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else if (childPosition == 0) {
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			} else if (isLastChild) {
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			} else {
				convertView.setBackgroundResource(R.drawable.item_no_radius);
			}
			ImageView child_icon = (ImageView) convertView
					.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView
					.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
					childPosition);
			child_text.setText(ac.getTitle());
			
			// Favorites and History rows use platform icons. Other rows show the cover bitmap,
			// which stays null until LoadCategorysTask has cached it.
			if ("Favorites".equals(ac.getTitle())){
				child_icon.setImageResource(android.R.drawable.star_big_off);
			}else if ("History".equals(ac.getTitle())){
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			}else{
				child_icon.setImageBitmap(ac.getBitmap());
			}
			
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	/**
	 * Feeds the horizontal strip of group titles; selecting one scrolls the category list to that
	 * group.
	 */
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
		public View getView(int position, android.view.View convertView,
				android.view.ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.gallery_item, null);
			}
			TextView grouptext = (TextView) convertView
					.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}

	}

	/**
	 * LoadCategory EN:Load the Category and icon CN:加载类型以及类型对应的图标
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Fetches a map whose "tags" entry lists group titles and whose "data" entry maps each
		 * title to its categories, and builds categoryChild in tag order. It publishes
		 * SHOW_CATEGORY once, then SHOW_CATEGORY_IMAGE after each cover bitmap loads. Favorites
		 * and History have no cover to fetch.
		 */
		public final int SHOW_CATEGORY = 0x1;
		public final int SHOW_CATEGORY_IMAGE = 0x2;
		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas = DataCenter
					.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				@SuppressWarnings("unchecked")
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas
						.get("data");

				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					ArrayList<DalvonixCategory> item = (ArrayList<DalvonixCategory>) data
							.get(tag);
					app.categoryChild.add(item);
				}
				publishProgress(SHOW_CATEGORY);
				
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						if ("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle()))
							continue;
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);
						if (bitmap != null) {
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
				// The gallery strip is used only with more than two groups; otherwise it is
				// hidden. Every group is expanded.
				if (app.categoryTag.size() > 2) {
					categallery.setAdapter(galleryAdapter);
				} else {
					categallery.setVisibility(View.GONE);
				}
				for (int i = 0; i < app.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// Redraws the list so each newly loaded cover appears.
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Collects the four ImageViews of each layout under "view1" and "view2". Both layouts feed
	 * touches into one GestureDetector that reports to this activity.
	 */
	private void initMainView() {
		int[] imgs1 = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2,
				R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) findViewById(imgs1[i]));
		}

		int[] imgs2 = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2,
				R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView) findViewById(imgs2[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
		mGestureDetector = new GestureDetector(this);
		view1.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view2.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	private void initView() {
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
		catelist.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// A category tap flips back to the page view. Favorites and History switch to
				// local statuses 3 and 4; any other category sets its source URL, resets the tab
				// to latest and loads with status 5.
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(
						childPosition);
				if ("Favorites".equals(ac.getTitle())){
					changeAppStatus(3);
				}else if ("History".equals(ac.getTitle())){
					changeAppStatus(4);
				}else{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(5);
				}
				return false;
			}
		});

		categallery = (Gallery) findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Sets a background on the selected strip item and scrolls the list to the
				// matching group.
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * Highlights the tab whose id is given, with white text on the selected background and black
	 * on the others; any other id leaves all three unselected.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.latest:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_select);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			break;
		case R.id.popular:
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.white));
			popularbutton
					.setBackgroundResource(R.drawable.button_center_select);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		case R.id.random:
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.white));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_select);
			break;
		default:
			latestbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			latestbutton.setBackgroundResource(R.drawable.button_left_radius_unselect);
			popularbutton.setTextColor(getResources().getColor(
					android.R.color.black));
			popularbutton.setBackgroundResource(R.drawable.button_center_unselect);
			randombutton.setTextColor(getResources().getColor(
					android.R.color.black));
			randombutton.setBackgroundResource(R.drawable.button_right_radius_unselect);
			break;
		}
	}

	@Override
	public void finish() {
		// The first call shows the confirmation dialog. Its OK sets isflinish and calls finish
		// again, which closes the database helper before finishing.
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Adds an ad layout, 320 by 52 dp converted to pixels with rounding, at the bottom center of
	 * the root layout; for example, density 1.5 gives 480 by 78 px. The configuration expires
	 * after 1000*60*5 = 300000 ms.
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5); 
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
	    int adWhirlLayoutWidth = (int) (320 * DENSITY + 0.5f);
	    int adWhirlLayoutHeight = (int) (52 * DENSITY + 0.5f);
	    RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWhirlLayoutWidth, adWhirlLayoutHeight); 
	    adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	    adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	    RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog builds each id once and reuses it, so the fields set below keep the first
		// instance, which handler case 12 and LoadPageCountTask dismiss.
		Dialog dialog = null;
		switch (id) {
		case UPLOAD_DIALOG:
			AlertDialog upAd = new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent it = new Intent(
											WallpapersBoxActivity.this,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			dialog = upAd;
			break;
		case FLINISH_APP:
			AlertDialog flAd = new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									isflinish = true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			dialog = flAd;
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_favorite_data).create();
			dialog = noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_histroy_data).create();
			dialog = noHistoryDialog;
			break;
		case NO_DATA:
			nodataDialog = new AlertDialog.Builder(this).setMessage(
					R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			dialog = loadDataDialog;
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

}
