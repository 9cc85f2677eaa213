/*
 * Shows wallpaper thumbnails four to a page in two containers that take turns, with horizontal
 * flings moving between pages. The source can be a latest, popular or random server list, a
 * search, a chosen category, or local favorites or history. A status code kept on the application
 * object picks the source. LoadPageCountTask sets pageCount, then onChangeBegin fills currPage
 * from cached lists and image files and queues work for what is missing. Workers on the
 * application's executor and AsyncTasks report back through two main-thread Handlers keyed by
 * message codes, and results for any page but currPage are dropped. A Timer prunes cached files
 * and uploads batched operation logs, and finish asks for confirmation first.
 */
package com.dalvonix.spacehzwallpapers;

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
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.AdWhirlManager;
import com.adwhirl.AdWhirlTargeting;
import com.dalvonix.spacehzwallpapers.adapter.MyAdapter;
import com.dalvonix.spacehzwallpapers.adapter.MyGalleryAdapter;
import com.dalvonix.spacehzwallpapers.data.DalvonixCategory;
import com.dalvonix.spacehzwallpapers.data.DalvonixOperateLog;
import com.dalvonix.spacehzwallpapers.data.DalvonixProp;
import com.dalvonix.spacehzwallpapers.data.DalvonixWallpaper;
import com.dalvonix.spacehzwallpapers.data.DataCenter;
import com.dalvonix.spacehzwallpapers.util.AWLog;
import com.dalvonix.spacehzwallpapers.util.DalvonixTools;
import com.dalvonix.spacehzwallpapers.util.HttpUtils;
import com.dalvonix.spacehzwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpapersBoxActivity extends Activity implements AdWhirlLayout.AdWhirlInterface, View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Sort-order tags stored with app.setUrlType when a sort button or a category is chosen.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	/**
	 * Action of the broadcast InitAppTask sends when the recommended package is not installed; the
	 * extras carry its name, version, icon, title and description.
	 */
	private static final String ALERT_MESSAGE_ACTION="com.dalvonix.spacehzwallpapers.alert";
	/**
	 * Managed dialog ids for showDialog and onCreateDialog; each value must stay distinct,
	 * including FLINISH_APP (3) and UPLOAD_DIALOG (7) declared apart from this run.
	 */
	private static final int ALERT_LOAD_DATA = 1;
	private static final int NO_DATA = 2;
	private static final int NO_SEARCH_DATA = 4;
	private static final int NO_FAVORITE_DATA = 5;
	private static final int NO_HISTORY_DATA = 6;
	private static final int FLINISH_APP = 3;
	/**
	 * Options menu ids as offsets from Menu.FIRST; onOptionsItemSelected dispatches on them.
	 */
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	private static final int UPLOAD_DIALOG = 7;
	
	/**
	 * Application object holding the status, current URL, sort tag, props, caches and database
	 * that nearly every path here reads.
	 */
	private DalvonixApp app;
	private LinearLayout view_menus;
	private TextView btn_popular, btn_latest, btn_random;
	/**
	 * Page containers used in turn: onFling makes one visible and the other invisible on each page
	 * change, and onShowImage paints whichever is visible.
	 */
	public RelativeLayout view1, view2;
	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	/**
	 * One-based index of the page on screen; workers compare against it to skip or drop work for
	 * pages the user has moved away from.
	 */
	private int currPage;
	/**
	 * Holds each container's four thumbnail ImageViews under the keys "view1" and "view2", in slot
	 * order 0 to 3.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	private TextView btn_page;
	/**
	 * Labels for the page picker, rebuilt by LoadPageCountTask; the entry at index i stands for
	 * page i + 1.
	 */
	private String[] pagenum;
	public GestureDetector mGestureDetector;
	public ProgressDialog dialog_load_data;
	public AlertDialog dialog_no_data;
	public AlertDialog dialog_no_search_data;
	public AlertDialog dialog_no_favorite_data;
	public AlertDialog dialog_no_history_data;
	public EditText searchtext;
	private ImageView btn_toggle_search;
	private ProgressBar loading;
	private RelativeLayout view_search;
	private Gallery categallery;
	
	private Context context;
	
	private Animation right_in;
	private Animation left_out;
	private Animation in_left;
	private Animation out_right;
	
	private ProgressBar press_load_category;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AWLog.i("onCreate...");
		context = this;
		app = (DalvonixApp) getApplication();
		// When DalvonixApp.DH is 480 or less, the title bar and status bar are dropped;
		// requestWindowFeature has to run before setContentView or Android throws.
		if (DalvonixApp.DH <= 480) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		setContentView(R.layout.wallpaperbox);
		// 初始化页面
		initView();
		// Adds the banner to the root layout found by id, so it must follow setContentView.
		initAdView();
		//初始化动画
		initAnimation();
		// 绑定事件
		initMainView();
		// Runs after initMainView because the first page load paints through view1 and
		// imageViewMap; status 1 checks the network and starts the first page count.
		changeAppStatus(1);
	}

	/**
	 * Loads the app properties from the server and stores them with app.setProp. When a delay is
	 * set, it waits that many seconds and checks whether the recommended package is installed; if
	 * it is not, it broadcasts ALERT_MESSAGE_ACTION.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		static final int ALREADY_INSTALL = 1;
		static final int NEED_UPDATE = 2;
		static final int NEED_INSTALL = 3;
		static final int NET_ERROR = 4;
		static final int NO_ALERT = 5;
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// 连接服务器获取提示信息
			Integer result;
			// 获取JSON数据连接URL
			String Url = "http://api.wallsource.example/status.php";
			// 读取XML数据
			HttpUtils.requestXML(Url);
			// 读取JSON数据
			DalvonixProp prop = DataCenter.loadAppProp();
			// A null prop covers any failure of loadAppProp; nothing is stored and no alert
			// follows.
			if(prop==null){
				//网络异常
				result = NET_ERROR;
			}else{
				app.setProp(prop);
				// A zero or negative delay means no recommendation is wanted.
				if(prop.getRecoment_alert_time()<=0){
					//不需要提示
					result = NO_ALERT;
				}else{
					// Caching the icon first makes a failed download end the task as NET_ERROR
					// before any wait.
					Bitmap bm= DalvonixTools.cacheCategoryImage(context, prop.getRecommend_app_icon());
					if(bm == null){
						//网络异常
						result = NET_ERROR;
					}else{
					try {
						// Sleeps on the worker for the given seconds, so 30 becomes 30000 ms.
						// startJob runs this task on the thread pool, so the sleep holds up no
						// other AsyncTask.
						Thread.sleep(prop.getRecoment_alert_time() * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
						try {
							// getPackageInfo throws NameNotFoundException when the package is
							// absent; when it is present, the result 6 matches no case in
							// onPostExecute, so nothing happens.
							WallpapersBoxActivity.this.getPackageManager().getPackageInfo(prop.getRecommend_app(), 0);
							result = 6;
						} catch (PackageManager.NameNotFoundException e) {
							AWLog.e("has not this app");
							result = NEED_INSTALL;
						}
					}
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Runs on the main thread; only NEED_UPDATE and NEED_INSTALL act, reading the props
			// doInBackground stored.
			switch (result) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
			case NEED_INSTALL:
				DalvonixProp prop = app.getProp();
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", prop.getRecommend_app());
				it.putExtra("app_version", prop.getRecommend_app_version());
				it.putExtra("app_icon", prop.getRecommend_app_icon());
				it.putExtra("title", prop.getRecommend_app_title());
				it.putExtra("description", prop.getRecommend_app_description());
				context.sendBroadcast(it);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			case NO_ALERT:
				AWLog.i("NO ALERT");
				break;
			default:
				break;
			}
		}
		
	}

	
	// 状态: 1 壁纸, 2 搜索, 3 收藏, 4 历史, 5 分类/排序浏览
	private void changeAppStatus(int status){ 
		if(status==2 && searchtext.getText().length()==0){
			DalvonixTools.tolMessage(WallpapersBoxActivity.this, getString(R.string.input_not_null));
			return;
		}
		// Stored on the application object, which the handlers and workers read to choose between
		// server and local sources.
		if(app.getStatus()!=status){
			app.setStatus(status);
		}
		switch (app.getStatus()) {
		case 1:
			// Status 1 resets to page 1 of the latest list at default_url and goes through
			// startJob, which also checks the network and starts the timers; in this class only
			// onCreate enters it.
			currPage = 1;
			app.setUrlType(LATEST);
			app.setCurrUrl(getString(R.string.default_url));
			startJob();
			break;
		case 2:
			// An empty text is turned away above, before the status changes.
			if (searchtext.getText().length() == 0) {
				DalvonixTools.tolMessage(WallpapersBoxActivity.this, getString(R.string.input_not_null));
			} else {
				app.setSearch_key(searchtext.getText().toString());
				// 隐藏键盘
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// 3 is no generated view id, so buttonCheck falls to its default branch and
				// unselects all three sort buttons.
				buttonCheck(3);
				currPage = 1;
				new LoadPageCountTask().execute(0);
			}
			break;
		// Favorites and history come from the local database, which LoadPageCountTask reads for
		// statuses 3 and 4.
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
			// Status 5 reloads with whatever URL and sort tag the caller set, so callers must set
			// them before calling.
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;
		}
	}
	
	/**
	 * Highlights the sort button whose view id is given and unselects the other two; any other id
	 * unselects all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
		case R.id.btn_latest:
			// 最新按钮被选中
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_select);
			btn_latest.setTextColor(getResources().getColor(android.R.color.white));

			btn_popular.setBackgroundResource(R.drawable.button_center_unselect);
			btn_popular.setTextColor(getResources().getColor(android.R.color.black));

			btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);
			btn_random.setTextColor(getResources().getColor(android.R.color.black));

			break;

		case R.id.btn_popular:
			// 流行按钮被选中
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);
			btn_latest.setTextColor(getResources().getColor(android.R.color.black));

			btn_popular.setTextColor(getResources().getColor(android.R.color.white));
			btn_popular.setBackgroundResource(R.drawable.button_center_select);

			btn_random.setTextColor(getResources().getColor(android.R.color.black));
			btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);

			break;

		case R.id.btn_random:
			// 随机按钮被选中
			btn_latest.setTextColor(getResources().getColor(android.R.color.black));
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);

			btn_popular.setTextColor(getResources().getColor(android.R.color.black));
			btn_popular.setBackgroundResource(R.drawable.button_center_unselect);

			btn_random.setTextColor(getResources().getColor(android.R.color.white));
			btn_random.setBackgroundResource(R.drawable.button_right_radius_select);

			break;

		default:
			// 无按钮被选中
			btn_latest.setTextColor(getResources().getColor(android.R.color.black));
			btn_latest.setBackgroundResource(R.drawable.button_left_radius_unselect);

			btn_popular.setTextColor(getResources().getColor(android.R.color.black));
			btn_popular.setBackgroundResource(R.drawable.button_center_unselect);

			btn_random.setTextColor(getResources().getColor(android.R.color.black));
			btn_random.setBackgroundResource(R.drawable.button_right_radius_unselect);

			break;

		}

	}

	/**
	 * One progress bar per slot 0 to 3, shared by both containers.
	 */
	private ArrayList<ProgressBar> processs;
	
	/**
	 * Reached through handler message 8 from LoadImageThread; onShowImage with no bitmap blanks
	 * the slot and gives it the placeholder background while the download runs, and does nothing
	 * if the page has changed.
	 */
	private void showImageProcess(int page, int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(page, position, true, null);
	}
	
	private void startJob() {
		// 检测网络连接
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is connected. The dialog's only button
		// sets isflinish, so finish skips its confirmation and closes the activity.
		if (connec.getActiveNetworkInfo() == null) {
		    new AlertDialog.Builder(WallpapersBoxActivity.this)
		           .setTitle(R.string.net_err_title)
		           .setMessage(R.string.net_err)
		           .setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isflinish = true;
						WallpapersBoxActivity.this.finish();
					}
				}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// Prunes the cache every 60000 ms after the first minute; both tasks share the one
			// Timer thread, so a slow log upload delays pruning.
			timer.schedule(task, 1000*60, 1000*60);
			if(DalvonixApp.is_log){
				// The log upload starts after two minutes and repeats every five, only when is_log
				// is set.
				timer.schedule(new SendOperateLogTimer(),1000*60*2,1000*60*5);
			}
			// 记载页数
			new LoadPageCountTask().execute(0);
			// From Honeycomb on, execute runs AsyncTasks one at a time, so InitAppTask's sleep
			// would stall LoadPageCountTask and LoadCategorysTask; the thread pool runs it beside
			// them.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		AWLog.i("onDestory...");
		// cancel stops both timer tasks; a cancelled Timer refuses new schedules.
		if(timer != null){
			timer.cancel();
		}
	}
	
	/**
	 * Timer() makes a non-daemon thread that lives until onDestroy cancels it.
	 */
	Timer timer = new Timer();
	
	/**
	 * Runs on the timer thread. It counts the app's private files that do not start with "cate_";
	 * above 10 such files, it deletes all of them for any status from 1 to 5. For example, 15
	 * files with 4 "cate_" give 11, and those 11 go; 13 files with 3 "cate_" give 10, and nothing
	 * is deleted.
	 */
	class CacheFileMonitorTimer extends TimerTask{
		@Override
		public void run() {
			String[] files = fileList();
			if(files!=null && files.length>0){
				AWLog.i("curr cache file count :"+files.length);
				int count = 0;
				for(String s:files){
					if(!s.startsWith("cate_")){
						count++;
					}
				}
				if(count>10){
					for(String path:files){
						if(!path.startsWith("cate_")){
							switch (app.getStatus()) {
							case 1:
							case 2:
							case 5:
								deleteFile(path);
								break;
							case 3:
							case 4:
								deleteFile(path);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Runs on the timer thread and uploads operation logs only once at least 30 rows exist. The
	 * rows' toString results are joined with nothing added between them. Rows are deleted one by
	 * one only after the server answers.
	 */
	class SendOperateLogTimer extends TimerTask{

		@Override
		public void run() {
			ArrayList<DalvonixOperateLog> logs = app.getDb().showOperateLog();
			if(logs!=null && logs.size()>=30){
				StringBuffer sb = new StringBuffer();
				for(DalvonixOperateLog log:logs){
					sb.append(log.toString());
				}
				AWLog.i("log:"+sb.toString());
				String url = "http://api.wallsource.example/operation.php";
				String result = HttpUtils.postOperateLog(url, sb.toString());
				AWLog.i("operate log result :"+result);
				// Any answer other than "1", including null from a failed post, keeps every row
				// for the next run five minutes later.
				if("1".equals(result)){
					for(DalvonixOperateLog log:logs){
						app.getDb().deleteOperateLog(log.getId());
					}
				}
			}
		}
		
	}
	
	
	// 加载分类
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {
		/**
		 * Codes passed through publishProgress to onProgressUpdate.
		 */
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		
		@Override
		protected void onPreExecute() {
			press_load_category.setVisibility(View.VISIBLE);
			// doInBackground fills categoryTag and categoryChild in place, so the list shown
			// from an earlier try lets them go until SHOW_CATEGORY gives it a new adapter.
			catelist.setAdapter((MyAdapter) null);
		}
		@Override
		protected Boolean doInBackground(Boolean... params) {
			// More than one group means the server sections are already in the shared static
			// lists, so they are shown again without a fetch. Exactly one group ("My") means an
			// earlier fetch failed, so it is retried.
			if (DalvonixApp.categoryTag.size() > 1) {
				publishProgress(SHOW_CATEGORY);
			} else {
				//加入“我的”分类信息
				if (DalvonixApp.categoryTag.size() == 0) {
					DalvonixApp.categoryTag.add("My");
					ArrayList<DalvonixCategory> myCate = new ArrayList<DalvonixCategory>();
					DalvonixCategory f = new DalvonixCategory();
					f.setTitle("Favorites");
					myCate.add(f);
					DalvonixCategory h = new DalvonixCategory();
					h.setTitle("History");
					myCate.add(h);
					DalvonixApp.categoryChild.add(myCate);
				}
				// 得到JSON数据的URL
				String Url = getString(R.string.category_url);

				ArrayList<DalvonixCategory> datas = DataCenter.getCategoryList(Url);
				if (datas != null && datas.size() > 0) {
					// 打包分类数据
					for (DalvonixCategory dalvonixCategory : datas) {
						String section = dalvonixCategory.getSection();
						ArrayList<DalvonixCategory> cates;
						// categoryTag and categoryChild run in parallel: a section's index in one
						// is the index of its list in the other. A new section is appended to
						// both, so posi then equals categoryChild.size(). For example, with two
						// groups present, a new section gets index 2 and a new list at 2.
						if (!DalvonixApp.categoryTag.contains(section)) {
							DalvonixApp.categoryTag.add(section);
						}
						int posi = DalvonixApp.categoryTag.indexOf(section);
						if (posi < DalvonixApp.categoryChild.size()) {
							cates = DalvonixApp.categoryChild.get(posi);
						} else {
							cates = new ArrayList<DalvonixCategory>();
							DalvonixApp.categoryChild.add(cates);
						}
						cates.add(dalvonixCategory);
					}

					// 显示分类
					publishProgress(SHOW_CATEGORY);
					// 缓存分类图片
					for(int i=0;i<DalvonixApp.categoryChild.size();i++){
						ArrayList<DalvonixCategory> acs = DalvonixApp.categoryChild.get(i);
						for(int j=0;j<acs.size();j++){
							DalvonixCategory ac = acs.get(j);
							// The two pseudo-categories were built here without a cover, so they
							// are skipped.
							if("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())){
								continue;
							}
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheCategoryImage(WallpapersBoxActivity.this, url);
							if(bitmap!=null){
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				}else{
					// A failed or empty fetch still shows the "My" group.
					publishProgress(SHOW_CATEGORY);
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Updates run on the main thread in publish order, so within one task myAdapter exists
			// before any SHOW_CATEGORY_IMAGE arrives.
			switch (values[0]) {
			case SHOW_CATEGORY:
				press_load_category.setVisibility(View.GONE);
				myAdapter = new MyAdapter(context, DalvonixApp.categoryTag, DalvonixApp.categoryChild);
				catelist.setAdapter(myAdapter);
				galleryAdapter = new MyGalleryAdapter(context, DalvonixApp.categoryTag);
				// The section gallery is set up only with more than two groups, such as "My" plus
				// two server sections; otherwise it is hidden.
				if(DalvonixApp.categoryTag.size()>2){
					categallery.setAdapter(galleryAdapter);
				}else{
					categallery.setVisibility(View.GONE);
				}
				for (int i = 0; i < DalvonixApp.categoryTag.size(); i++) {
					catelist.expandGroup(i);
				}
				break;
			case SHOW_CATEGORY_IMAGE:
				// 更新封面图片
				myAdapter.notifyDataSetChanged();
				break;
			}
		}
		

	}
	
	private MyAdapter myAdapter;

	private MyGalleryAdapter galleryAdapter; 

	/**
	 * Fills the grid for currPage from the server or local path by status and sets the label, such
	 * as "3/12". It then schedules neighbour prefetch. Callers set currPage first, and for flings
	 * also the container visibility.
	 */
	void onChangeBegin() {
		
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			readCacheForServer(currPage);
			break;
		case 3:
		case 4:
			readCacheForLocal(currPage);
			break;
		}
		btn_page.setText(currPage + "/" + pageCount);
		
		// 游动缓存
		willLoadMore(currPage);
		
	}

	/**
	 * Main-thread handler for page-level codes: 2 prefetches a list, 4 and 5 show and hide the
	 * spinner, 6 handles no data, 7 closes that notice, and 8 shows a slot's progress bar.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				// 游动请求网络
				int page = msg.arg1;
				// Takes only a page within 1..pageCount, at most one from currPage, whose list is
				// not cached yet. On page 1, willLoadMore asks for 0 and 2, and 0 is dropped here.
				if (page > 0 && page <= pageCount
						&& Math.abs(page - currPage) <= 1 && app.getCacheData(page) == null) {
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;
			case 4:
				loading.setVisibility(View.VISIBLE);
				break;
			case 5:
				loading.setVisibility(View.GONE);
				break;
			case 6:
				for (int position = 0; position < 4; position++) {
					// Sets both currPage and pageCount to 1 and blanks all four slots, so the
					// label and the fling bounds treat the empty result as a single page.
					onShowImage(currPage = pageCount = 1, position, false,null);
				}
				// 数据中没有壁纸提示信息
				switch (app.getStatus()) {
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
				// The notice for the status is dismissed 2000 ms later by message 7.
				Message msg1 = handler.obtainMessage();
				msg1.what = 7;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case 7:
				// 关闭提示
				switch (app.getStatus()) {
				// Outside search, closing the notice also advances the flipper to its next child;
				// for search, focus goes back to the text box.
				case 5:
				case 1:
					// 关闭提示并跳到首页
					if (dialog_no_data != null) {
						dialog_no_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 2:
					if (dialog_no_search_data != null) {
						dialog_no_search_data.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3:
					if (dialog_no_favorite_data != null) {
						dialog_no_favorite_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if (dialog_no_history_data != null) {
						dialog_no_history_data.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				break;
			case 8:
				showImageProcess(msg.arg1,msg.arg2);
				break;
			}
		}
	};

	/**
	 * Queues prefetch of both neighbours of page, the one in the direction of travel sooner. With
	 * isNext true and page 4, page 5 is asked for after 2000 ms and page 3 after 3000 ms;
	 * backwards the delays swap.
	 */
	private void willLoadMore(int page) {
		int time1, time2;
		if (isNext) {
			time1 = 2000;
			time2 = 3000;
		} else {
			time1 = 3000;
			time2 = 2000;
		}
		Message msg1 = handler.obtainMessage();
		msg1.what = 2;
		msg1.arg1 = page + 1;
		handler.sendMessageDelayed(msg1, time1);
		Message msg2 = handler.obtainMessage();
		msg2.what = 2;
		msg2.arg1 = page - 1;
		handler.sendMessageDelayed(msg2, time2);
	}

	/**
	 * The page's URLs come from app.createCurrPageData. The "s240" form of each URL from
	 * StringUtil.reDoUrl is the file read here and the one LoadImageThread downloads, so both must
	 * keep that form. Slots past the end of the data are blanked without the placeholder.
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int position = 0; position < 4; position++) {
			if (position < data.size()) {
				String url = data.get(position);
				// 读取图片缓存
				Bitmap bitmap = DalvonixTools.readImage(context, StringUtil.reDoUrl(url, "s240"));
				// 显示图片
				onShowImage(page, position, true, bitmap);
				// 没有图片缓存
				if (bitmap == null) {
					// 缓存图片到本地
					Message msg = imageHandler.obtainMessage();
					// A missing thumbnail is requested 500 ms later through imageHandler message
					// 1, which checks again that the page is still near currPage before queuing
					// the download.
					msg.what = 1;
					msg.arg1 = page;
					msg.arg2 = position;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				// 超出数据范围时
				onShowImage(page, position, false, null);
			}
		}
	}
	
	/**
	 * With no cached list, blanks the slots and asks handler message 2 for the list after 500 ms;
	 * LoadImageListThread then delivers the thumbnails. With a cached list, shows the files on
	 * disk, and only slots whose file is missing get the placeholder background.
	 */
	private void readCacheForServer(int page) {
		// 读取图片Url缓存
		ArrayList<DalvonixWallpaper> beans = app.getCacheData(page);
		// 没有图片Url缓存
		Bitmap bitmap;
		if (beans == null) {
			// 显示无图片状态
			for (int position = 0; position < 4; position++) {
				onShowImage(page, position, false, null);
			}
			// 延迟去缓存图片Url
			Message msg = handler.obtainMessage();
			msg.what = 2;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			// 缓存4张图片
			for (int position = 0; position < 4; position++) {
				// 没有超出数据范围
				if (position < beans.size()) {
					// 读取图片缓存
					bitmap = DalvonixTools.readImage(this, beans.get(position).thumbnail);
					// 显示图片
					onShowImage(page, position, (bitmap == null), bitmap);
					// 没有图片缓存
					if (bitmap == null) {
						// 缓存图片到本地
						Message msg = imageHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = page;
						msg.arg2 = position;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					// 超出数据范围时
					onShowImage(page, position, false, null);
				}
			}
		}
	}

	/**
	 * Main-thread handler for slot-level codes: 1 queues a LoadImageThread and 3 shows a bitmap a
	 * worker produced.
	 */
	Handler imageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bitmap bitmap;
			int page;
			switch (msg.what) {
			case 1:
				// 缓存图片
				page = msg.arg1;
				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case 3:// 缓存完后加载到当前view
				bitmap = (Bitmap) msg.obj;
				onShowImage(msg.arg1, msg.arg2, (bitmap == null), bitmap);
				break;
			}

		}

	};

	/**
	 * True when the last fling moved forward; willLoadMore uses it to order the prefetch delays,
	 * and it starts false.
	 */
	private boolean isNext;

	/**
	 * The single path for painting a slot. A page other than currPage is ignored and its bitmap
	 * recycled. Otherwise the slot in the visible container gets the bitmap with a fade-in and its
	 * progress bar hidden, or is cleared when the bitmap is null. discolor picks the placeholder
	 * background or none.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null) {
				// 卸载图片
				bitmap.recycle();
			}
			return;
		}

		ArrayList<ImageView> imageViews;
		// Visibility picks the target container, which is why onFling flips visibility before
		// calling onChangeBegin.
		if (view1.getVisibility() == View.VISIBLE)
			imageViews = imageViewMap.get("view1");
		else
			imageViews = imageViewMap.get("view2");

		ImageView imageview = imageViews.get(position);
		if (bitmap != null) {
			//去掉缓存进度条
			processs.get(position).setVisibility(View.GONE);
			// 显示图片
			// 设置渐现动画
			imageview.setAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			imageview.setImageBitmap(bitmap);
		} else {
			// 如果图片缓存不成功
			imageview.setImageBitmap(null);
		}
		if (discolor) {
			imageview.setBackgroundResource(R.drawable.imageback);
		} else {
			imageview.setBackgroundDrawable(null);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences)
				.setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_APP:
			// The market: URI needs an app that handles it; when none does, the
			// ActivityNotFoundException is caught and logged.
			Uri uri = Uri.parse("market://search?q=pub:WallSource");
			Intent it =  new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_UPLOAD:
			// After showing the licence dialog this breaks out of the switch and returns super's
			// result.
			showDialog(UPLOAD_DIALOG);
			break;
		case MENU_PREFERENCES:
			Intent ip = new Intent(this, SettingActivity.class);
			startActivity(ip);
			return true;
		case MENU_SHARE:
			DalvonixProp prop = app.getProp();
			// Shares only after InitAppTask has stored the props and StringUtil.isNotNull accepts
			// the title; otherwise the item does nothing.
			if (prop != null && StringUtil.isNotNull(prop.getShare_app_title())) {
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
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

	/**
	 * Must run before any fling or toggle, which start these four animations.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
	}
	
	/**
	 * Closing search brings back the sort menu and reloads status 5 with the current tag and URL.
	 * Opening it only swaps the panels, and the search itself starts from btn_search. Both paths
	 * then blank the current page's four slots with the placeholder background.
	 */
	private void toggleSearchAndMenu(){
		if(view_search.getVisibility()==View.VISIBLE){
			view_search.startAnimation(left_out);
			view_menus.startAnimation(right_in);
			view_search.setVisibility(View.GONE);
			view_menus.setVisibility(View.VISIBLE);
			btn_toggle_search.setImageResource(android.R.drawable.ic_menu_search);
			changeAppStatus(5);
		}else{
			view_menus.startAnimation(left_out);
			view_search.startAnimation(right_in);
			view_search.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the menu's space in the layout while search shows.
			view_menus.setVisibility(View.INVISIBLE);
			btn_toggle_search.setImageResource(R.drawable.large_tiles_48);
		}
		for (int position = 0; position < 4; position++) {
			onShowImage(currPage, position, true, null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			break;
		// 分类按钮
		case R.id.btn_tags:
			// 加载分类数据
			new LoadCategorysTask().execute(true);
			viewFlipper.showNext();
			break;
		// 最新按钮
		case R.id.btn_latest:
			// 改变显示状态
			buttonCheck(R.id.btn_latest);
			app.setUrlType(LATEST);
			// Each sort button stores its tag and reloads with status 5 on the current URL, so the
			// sort applies within a chosen category too.
			changeAppStatus(5);
			break;
		// 流行按钮
		case R.id.btn_popular:
			app.setUrlType(POPULAR);
			buttonCheck(R.id.btn_popular);
			changeAppStatus(5);
			break;
		// 随机按钮
		case R.id.btn_random:
			// 改变显示状态
			buttonCheck(R.id.btn_random);
			app.setUrlType(RANDOM);
			changeAppStatus(5);
			break;
		// 搜索按钮
		case R.id.btn_search:
			changeAppStatus(2);
			break;
		// 页数按钮
		case R.id.btn_page:
			new AlertDialog.Builder(this)
					.setTitle(R.string.page_num)
					.setIcon(R.drawable.book)
					.setItems(pagenum, new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is zero-based, so picking the label at index 2 loads page 3.
							currPage = which + 1;
							onChangeBegin();
						}
					}).show();
			break;
		// 上传按钮
		case R.id.btn_upload:
			showDialog(UPLOAD_DIALOG);
			break;
		// 转换搜索和目录的按钮
		case R.id.btn_toggle_search:
			toggleSearchAndMenu();
			break;
		// 首页按钮
		case R.id.btn_home:
			viewFlipper.showNext();
			break;
		}
	}

	/**
	 * Written by LoadPageCountTask on its worker thread and set to 1 by handler message 6; it is 0
	 * while nothing is found. It is read by the fling bounds, the worker range checks and the
	 * PhotoActivity extras.
	 */
	private int pageCount;

	@Override
	public boolean onDown(MotionEvent e) {
		// Must return true: otherwise the touch listener returns false for ACTION_DOWN and the
		// detector never sees the rest of the gesture.
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Maps the tap to a slot with get4Position and opens PhotoActivity only for a slot holding an
	 * item of the current page. Server statuses need the list cached under app.currURL(currPage),
	 * and local ones check createCurrPageData; a list of 3 items rejects a tap on slot 3.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		//单击事件是否是数据所在的范围内
		//非最新和热门的类别在判断是否在有效的范围内
		int position = -1;
		switch (app.getStatus()) {
		case 5:
		case 2:
		case 1:
			if(DalvonixApp.cache.containsKey(app.currURL(currPage))){
				ArrayList<DalvonixWallpaper> beans = DalvonixApp.cache.get(app.currURL(currPage));
				if(beans==null || beans.size()<=0){
					return false;
				}else{
					position = DalvonixTools.get4Position(e.getX(),e.getY());
					if(position>=beans.size()){
						return false;
					}
				}
			}else{
				return false;
			}
			break;
		case 4:
		case 3:
			List<String> data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(),e.getY());
			if(position>=data.size()){
				return false;
			}
			break;
		}
		
		// A status outside 1..5 leaves position at -1, so nothing opens; the tap is never reported
		// as consumed.
		if(position>=0){
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		AWLog.d("...onFling...");
		// More than 250 px of vertical travel ignores the gesture. Horizontal travel over 100 px
		// at more than 200 px/s counts, so a move from x 400 to x 250 at speed 600 goes to the
		// next page.
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if ((e1.getX() - e2.getX() > 100) && (Math.abs(velocityX) > 200)) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(context, getString(R.string.lastpage));
				return false;
			}
			currPage++;
			// Visibility is swapped before onChangeBegin so the new page paints into the incoming
			// container, while the outgoing one keeps its old images for the slide-out.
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
		} else if ((e2.getX() - e1.getX() > 100) && (Math.abs(velocityX) > 200)) {
			if (currPage <= 1) {
				DalvonixTools.tolMessage(context, getString(R.string.firstpage));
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

	private void initMainView() {
		// Ids in slot order 0 to 3, matching the positions used by every paint and tap path.
		int[] imgs1 = { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		int i;
		for (i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) this.findViewById(imgs1[i]));
		}
		int[] imgs2 = { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView) this.findViewById(imgs2[i]));
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
		// The one-argument constructor binds the detector to the looper of the calling thread,
		// here the main thread, with this activity as listener.
		mGestureDetector = new GestureDetector(this);
		view1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		view2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		view1.setLongClickable(true);
		view2.setLongClickable(true);
		
	}

	private void initView() {
		view_menus = (LinearLayout) findViewById(R.id.view_menus);
		// 分类按钮
		findViewById(R.id.btn_tags).setOnClickListener(this);
		// 首页按钮
		findViewById(R.id.btn_home).setOnClickListener(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		// 流行按钮
		btn_popular = (TextView) findViewById(R.id.btn_popular);
		btn_popular.setOnClickListener(this);
		// 最新按钮
		btn_latest = (TextView) findViewById(R.id.btn_latest);
		btn_latest.setOnClickListener(this);
		// 随机按钮
		btn_random = (TextView) findViewById(R.id.btn_random);
		btn_random.setOnClickListener(this);
		// 搜索按钮
		findViewById(R.id.btn_search).setOnClickListener(this);
		// 上传按钮
		findViewById(R.id.btn_upload).setOnClickListener(this);
		//Info按钮
		findViewById(R.id.info).setOnClickListener(this);
		// 启动或关闭搜索按钮
		btn_toggle_search = (ImageView) findViewById(R.id.btn_toggle_search);
		btn_toggle_search.setOnClickListener(this);
		loading = (ProgressBar) findViewById(R.id.loading);
		press_load_category = (ProgressBar) findViewById(R.id.press_load_category);
		// 缓存进度条
		int[] processid = { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) (findViewById(processid[i])));
		}
		// 页数按钮
		btn_page = (TextView) findViewById(R.id.btn_page);
		btn_page.setOnClickListener(this);

		view_search = (RelativeLayout) findViewById(R.id.view_search);
		searchtext = (EditText) findViewById(R.id.searchtext);

		// Category
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		// Flips the view first, then picks the status by title: "Favorites" gives 3 and "History"
		// gives 4. Any other category sets its source URL, resets to the latest sort, records a
		// "ViewCategory" row and loads status 5.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = DalvonixApp.categoryChild.get(groupPosition).get(childPosition);
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(3);
				}else if("History".equals(ac.getTitle())){
					changeAppStatus(4);
				}else{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.btn_latest);
					app.getDb().saveOperationLog("ViewCategory", app.getCurrUrl());
					changeAppStatus(5);
				}
				return false;
			}
		});
		
		categallery = (Gallery)findViewById(R.id.categallery);
		// The gallery adapter is built from categoryTag, so its position is a group index in
		// catelist.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

	}

	@Override
	public void onPause() {
		super.onPause();
		AWLog.i("onPause...");
	}

	private boolean isflinish = false;
	@Override
	public void finish() {
		AWLog.i("finish...");
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Runs on app.tpe and downloads one thumbnail for one slot of a page. The result goes to
	 * imageHandler if that page is still on screen.
	 */
	private class LoadImageThread implements Runnable {
		private int page;
		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			// Skips pages more than one away, which the user left while the task waited in the
			// queue.
			if(Math.abs(page - currPage)>1){
				return;
			}
			Message msg;
			if (page == currPage) {
				// 显示缓存进度条
				msg = handler.obtainMessage();
				msg.what = 8;
				msg.arg1 = page;
				msg.arg2 = position;
				msg.sendToTarget();
			}
			// The URL is chosen by the same status split as the paint paths: the cached list's
			// thumbnail for server statuses, or the "s240" form for local ones.
			String url = "";
			switch (app.getStatus()) {
			case 5:
			case 2:
			case 1:
				ArrayList<DalvonixWallpaper> bean = app.getCacheData(page);
				if(bean!=null && position<bean.size())url = bean.get(position).thumbnail;
				break;
			case 4:
			case 3:
				List<String> urls = app.createCurrPageData(page);
				if(position<urls.size())url = StringUtil.reDoUrl(urls.get(position), "s240");
				break;
			}
			// runUrls holds URLs being fetched right now; a second request for the same URL
			// returns at once and leaves the delivery to the first.
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			Bitmap bitmap = DalvonixTools.cacheImage(context, url);
			DalvonixApp.runUrls.remove(url);
			if (bitmap != null) {
				// currPage is checked again after the download, and a bitmap for a page no longer
				// shown is recycled here.
				if (page == currPage) {
					msg = imageHandler.obtainMessage();
					msg.arg1 = page;
					msg.arg2 = position;
					msg.obj = bitmap;
					msg.what = 3;
					msg.sendToTarget();
				} else {
					bitmap.recycle();
				}
				return;
			}
		}
	}

	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		protected void onPreExecute() {
			// The progress dialog stays up until onPostExecute, after the first page has been
			// started.
			showDialog(ALERT_LOAD_DATA);
		};

		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 5:
			case 2:
			case 1:
				// Counts are cached in pageCache under currURL(0); only positive counts are
				// stored, so a failed or empty lookup is retried next time.
				String url = app.currURL(0);
				if(DalvonixApp.pageCache.containsKey(url)){
					pageCount = DalvonixApp.pageCache.get(url);
				}else{
					pageCount = DataCenter.LoadPageCount(url);
					if(pageCount>0){
						DalvonixApp.pageCache.put(url, pageCount);
					}
				}
				break;
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp == null || localTemp.size() <= 0) {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				} else {
					app.setLocalPhotos(localTemp);
					// Four per page, rounded up: 9 photos give (9-1)/4+1 = 3 pages, 4 give 1 and 5
					// give 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				}
				break;
			}
			// With pages, labels are built and publishProgress runs onChangeBegin on the main
			// thread; with none, handler message 6 shows the notice for the status.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(0);
			} else {
				handler.sendEmptyMessage(6);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// 加载第一页的数据
			onChangeBegin();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is cancelable, so it may already be gone by the time the task ends.
			if (dialog_load_data != null && dialog_load_data.isShowing())
				dialog_load_data.dismiss();
		}
	}

	/**
	 * Fetches the list for one page on app.tpe and stores it in DalvonixApp.cache under its URL,
	 * the key onSingleTapUp also reads. It then routes each item's thumbnail to the screen or to a
	 * download.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		public void run() {
			// 网络请求后第一个数据项进入前加loading,用户就会每次能看到加载状态的图片
			if (Math.abs(page - currPage) > 1) {
				return;
			}
			if (page == currPage) {
				// The spinner is shown only for the page on screen.
				handler.sendEmptyMessage(4);
			}
			String url = app.currURL(page);
			if (DalvonixApp.runUrls.contains(url)) {
				return;
			}
			DalvonixApp.runUrls.add(url);
			ArrayList<DalvonixWallpaper> result = DataCenter.GetImageList(url);
			DalvonixApp.runUrls.remove(url);

			// An empty or failed list is not cached, so a later visit tries again.
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				if (Math.abs(page - currPage) <= 1) {
					// 不需要加载的动画
					handler.sendEmptyMessage(5);
					// Thumbnails already on disk go straight to imageHandler, and missing ones get
					// a LoadImageThread each; results for a neighbouring page are dropped by
					// onShowImage, leaving only the cached files.
					for (int position = 0; position < result.size(); position++) {
						DalvonixWallpaper bean = result.get(position);
						Bitmap bitmap = DalvonixTools.readImage(context, bean.thumbnail);
						if (bitmap == null) {
							app.tpe.execute(new LoadImageThread(page, position));
						} else {
							Message msg = imageHandler.obtainMessage();
							msg.arg1 = page;
							msg.arg2 = position;
							msg.obj = bitmap;
							msg.what = 3;
							msg.sendToTarget();
						}
					}
				}
			} else if (page == currPage) {
				// A failure on the current page still hides the spinner it showed.
				handler.sendEmptyMessage(5);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case ALERT_LOAD_DATA:
			dialog_load_data = new ProgressDialog(this);
			dialog_load_data.setMessage(getString(R.string.load_data));
			dialog_load_data.setIndeterminate(true);
			dialog_load_data.setCancelable(true);
			return dialog_load_data;
		case NO_DATA:
			// 数据中没有壁纸时提示
			dialog_no_data = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			return dialog_no_data;
		case NO_SEARCH_DATA:
			dialog_no_search_data = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			return dialog_no_search_data;
		case NO_FAVORITE_DATA:
			dialog_no_favorite_data = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
			return dialog_no_favorite_data;
		case NO_HISTORY_DATA:
			dialog_no_history_data = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
			return dialog_no_history_data;
		case FLINISH_APP:
			// 关闭提示
			return new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Sets the flag, then calls finish again, which now passes the check
							// and closes.
							isflinish = true;
							WallpapersBoxActivity.this.finish();
						}
					}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
		case UPLOAD_DIALOG:
			return new AlertDialog.Builder(this)
			.setTitle(R.string.upload_title)
			.setMessage(R.string.upload_licensed)
			.setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The upload screen opens only after the licence text is accepted.
					Intent it = new Intent(context, UploadActivity.class);
					startActivity(it);
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();

		}
		return null;
	}

	/**
	 * Keeps the ad configuration for 300000 ms. It sizes the banner at 320 x 52 dp converted to
	 * pixels with +0.5 rounding, so density 1.5 gives 480 x 78 px, and pins it to the bottom
	 * centre of the root layout.
	 */
	private void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000*60*5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		// Set up the layout parameters and add the AdWhirl banner layout
		// to your own activity's layout
		final float DENSITY = getResources().getDisplayMetrics().density;
		int scaledWidth = (int) (320 * DENSITY + 0.5f);
		int scaledHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Required by AdWhirlInterface; no custom ad event is handled here.
	 */
	@Override
	public void adWhirlGeneric() {
		
	}

}
