/*
 * Shows wallpaper thumbnails four to a page, on two layouts that take turns as the visible page
 * when the user swipes, in one of five modes kept in the application object: 1 latest default
 * list, 2 search, 3 favorites, 4 history, 5 reload with a chosen sort order or category.
 * changeAppStatus picks the mode and starts LoadPageCountTask, which sets pageCount and then calls
 * onChangeBegin. onChangeBegin fills the four slots from cache and posts delayed messages to
 * handler and imageHandler, which run LoadImageListThread and LoadImageThread on app.tpe; those
 * post bitmaps back to onShowImage on the UI thread. Workers share currPage, pageCount, runThreads
 * and DalvonixApp.cache, and drop work for pages more than one away from currPage. Separate
 * background tasks fill the category list and gallery and read remote share and recommendation
 * settings.
 */
package com.dalvonix.happynewyearwallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import com.dalvonix.happynewyearwallpaper.data.DalvonixCategory;
import com.dalvonix.happynewyearwallpaper.data.WallpaperBean;
import com.dalvonix.happynewyearwallpaper.util.AWLog;
import com.dalvonix.happynewyearwallpaper.util.DalvonixTools;
import com.dalvonix.happynewyearwallpaper.util.HttpUtils;
import com.dalvonix.happynewyearwallpaper.util.StringUtil;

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
 * Handles clicks for every button wired in initView, and gesture callbacks from the
 * GestureDetector that initMainView attaches to both page layouts.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener,GestureDetector.OnGestureListener {
	private ExpandableListView catelist;
	private ViewFlipper viewFlipper;
	public RelativeLayout view1,view2;
	private Gallery categallery;
	/**
	 * Holds the four ImageViews of each page layout under the keys "view1" and "view2";
	 * onShowImage picks the list of whichever layout is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * Four progress bars whose index matches thumbnail slot 0 to 3.
	 */
	private ArrayList<ProgressBar> processs;
	private ImageButton searchbutton;
	private TextView popularbutton,latestbutton,randombutton,pageText;
	private LinearLayout menus;
	private ImageView showmenu;
	private ProgressBar loading;
	private RelativeLayout searchview;
	/**
	 * Read by changeAppStatus to refuse a search with empty text.
	 */
	public static EditText searchtext;
	/**
	 * currPage is 1-based; pageCount is set by LoadPageCountTask on a background thread. Workers
	 * compare their own page with currPage to drop stale results.
	 */
	public int pageCount,currPage;
	public GestureDetector mGestureDetector;
	public Animation right_in, left_out, in_left, out_right, fade_in, fade_out;
	public ProgressDialog loadDataDialog;
	/**
	 * Assigned in onCreateDialog and stay null until that dialog id is first shown; handler
	 * message 12 dismisses them.
	 */
	public AlertDialog nodataDialog, noSearchDataDialog, noFavoriteDialog, noHistoryDialog;
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST+1;
	private static final int MENU_SEARCH = Menu.FIRST+2;
	private static final int MENU_PREFERENCES = Menu.FIRST+3;
	private static final int MENU_UPLOAD = Menu.FIRST+4;
	private static final int MENU_SHARE=Menu.FIRST+5;
	/**
	 * Dialog id for onCreateDialog, kept apart from the ids 1 to 6 declared below.
	 */
	private static final int UPLOAD_DIALOG = 7;
	/**
	 * URLs of lists and images being fetched right now; a Vector because pool threads add and
	 * remove entries concurrently, and a URL found here is skipped so it is not fetched twice at
	 * once.
	 */
	private Vector<String> runThreads=new Vector<String>();
	/**
	 * Sort-order values stored with app.setUrlType when a sort button or category is chosen.
	 */
	private static final String RANDOM = "_RANDOM",LATEST="_LATEST",POPULAR="_POPULAR";
	/**
	 * Labels for the page picker dialog, one per page, rebuilt by LoadPageCountTask.
	 */
	private String[] pagenum;
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	public static final int ALERT_LOAD_DATA=1,NO_DATA=2,FLINISH_APP=3,NO_SEARCH_DATA=4,NO_FAVORITE_DATA=5,NO_HISTORY_DATA=6;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	
	private DalvonixApp app;
	/**
	 * Action of the broadcast InitAppTask sends when it wants the recommended app advertised.
	 */
	private final static String ALERT_MESSAGE_ACTION="com.dalvonix.happynewyearwallpaper.alert";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app=(DalvonixApp) getApplication();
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

	/**
	 * A search request with empty text returns before the stored status changes, so the current
	 * mode stays. The switch runs on the stored status, so calling it again with the same value
	 * reloads that mode.
	 */
	private void changeAppStatus(int nextStatus){
		if (nextStatus == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if(app.getStatus()!=nextStatus)
			app.setStatus(nextStatus);
		InputMethodManager imm = null;
		// 1: latest, 2: search, 3: favorites, 4: history, 5: reload of the current list
		switch(app.getStatus()){
			case 1:
				// Only mode 1 resets to the default URL and LATEST order and goes through
				// startJob, which also checks the network and loads categories; the other modes
				// only recount pages.
				currPage = 1;
				app.setUrlType(LATEST);
				app.setCurrUrl(getString(R.string.default_url));
				startJob();
				break;
			case 2:
				if (searchtext.getText().length() == 0) {
					tolMessage(getString(R.string.input_not_null));
					break;
				}
				// Hides the soft keyboard so the result page is not covered.
				imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// An id of 0 unselects all three sort buttons, since search, favorites and history
				// use no sort order.
				buttonCheck(0);
				currPage = 1;
				new LoadPageCountTask().execute(0);
				break;
			case 3:
				buttonCheck(0);
				currPage = 1;
				new LoadPageCountTask().execute(0);
				break;
			case 4:
				buttonCheck(0);
				currPage = 1;
				new LoadPageCountTask().execute(0);
				break;
			case 5:
				// Mode 5 keeps the URL and sort type the caller set just before, from a sort
				// button or a category tap.
				currPage = 1;
				new LoadPageCountTask().execute(0);
				break;
		}
	}

	/**
	 * Called for handler message 13 from LoadImageThread: shows the slot spinner and clears the
	 * slot to the placeholder background while the image downloads.
	 */
	private void showImageProcess(int progressIndex) {
		processs.get(progressIndex).setVisibility(View.VISIBLE);
		onShowImage(currPage, progressIndex, true, null);
	}

	/**
	 * With no active network a dialog offers only closing; its button sets isflinish so finish
	 * closes at once without the confirm dialog. Otherwise it starts the cache monitor, the page
	 * count, the category load and InitAppTask.
	 */
	private void startJob() {
		ConnectivityManager connec = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
			.setTitle(R.string.net_err_title)
			.setMessage(R.string.net_err)
			.setPositiveButton(R.string.sure, 
					new DialogInterface.OnClickListener() {
				
						@Override
						public void onClick(DialogInterface dialog, int which) {
							isflinish=true;
							finish();
						}
					}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after 60000 ms, then every 60000 ms on the Timer thread.
			timer.schedule(task, 1000 * 60, 1000 * 60);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(Boolean.TRUE);
			// From Honeycomb on, plain execute runs tasks one at a time on a single thread;
			// InitAppTask can sleep for many seconds, so it goes to the thread pool so it does not
			// hold up the other two tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	/**
	 * Runs on the Timer thread. Once the app's private files number 60 or more, it deletes each
	 * file whose name does not start with "cate_" for any status from 1 to 5; for any other status
	 * nothing is deleted. With 59 files nothing happens.
	 */
	class CacheFileMonitorTimer extends TimerTask {
		public void run() {
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String path : files) {
						if(!path.startsWith("cate_")){
							switch(app.getStatus()){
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
	 * One Timer for the activity; cancelling it in onDestroy stops its thread and the scheduled
	 * monitor.
	 */
	Timer timer = new Timer();

	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if(timer!=null)
			timer.cancel();
	}

	/**
	 * All items share order 0, so they appear in the order they are added.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details)
				.setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app))
				.setIcon(R.drawable.google_android_market)
				.setAlphabeticShortcut('A');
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

	public boolean onOptionsItemSelected(MenuItem item) {
		Intent i;
		switch (item.getItemId()) {
		case MENU_APP:
			// If no activity can open this URI the exception is logged and the item still counts
			// as handled.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			return true;
		case MENU_INFO:
			i = new Intent(this, FeedBack.class);
			startActivity(i);
			return true;
		case MENU_SEARCH:
			// Shows the search bar and hides the page label, the show-menu icon and the menu bar
			// so they do not overlap it.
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
			return true;
		case MENU_PREFERENCES:
			it = new Intent(this, SettingActivity.class);
			startActivity(it);
			return true;
		case MENU_UPLOAD:
			// Unlike the other items, this one returns the superclass result after showing the
			// dialog.
			showDialog(UPLOAD_DIALOG);
			return super.onOptionsItemSelected(item);
		case MENU_SHARE:
			// The share title comes from InitAppTask; until it is loaded and non-empty, Share does
			// nothing.
			if(StringUtil.isNotNull(app.getShare_app_title())){
				Intent shareIntent = new Intent(Intent.ACTION_SEND);  
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);  
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * fade_in and fade_out swap the expanded menu bar with the collapsed pair of show-menu icon
	 * and page label. The page animations decide at their start whether the menu bar fades in or
	 * out: it fades in when hidden and currPage is 1, and fades out when shown. Example: swiping
	 * back to page 1 with the bar hidden fades it in; any swipe with the bar shown fades it out.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fade_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// Hides the collapsed pair as the bar starts to fade in, so both are never shown
				// together.
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
				
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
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
				if (menus.getVisibility() == View.VISIBLE) {
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}
		});
		right_in.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE&&currPage==1) {
					menus.startAnimation(fade_in);
				}
				else if(menus.getVisibility()==View.VISIBLE){
					menus.startAnimation(fade_out);
				}
				else if(showmenu.getVisibility()==View.GONE){
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}

		});
		in_left.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE&&currPage==1) {
					menus.startAnimation(fade_in);
				}
				else if(menus.getVisibility()==View.VISIBLE){
					menus.startAnimation(fade_out);
				}
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
			}

		});
	}

	/**
	 * Sort buttons set the highlight and sort type and then reload in mode 5, which keeps the
	 * current URL, so the sort applies to the chosen category. tags and menubutton flip the
	 * ViewFlipper between thumbnails and category list.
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
			new AlertDialog.Builder(this).setTitle(R.string.page_num)
					.setIcon(R.drawable.book).setItems(pagenum,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The picker index is 0-based; tapping the third entry gives
									// page 3. onChangeBegin redraws the visible layout without a
									// swipe animation.
									currPage = which + 1;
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
	 * Returning true keeps the touch sequence going to the detector, which the tap and fling
	 * callbacks below depend on.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position=-1;
		switch (app.getStatus()) {
			case 1:
			case 5:
			case 2:
				if (DalvonixApp.cache.containsKey(app.currURL(currPage)) && 
					DalvonixApp.cache.get(app.currURL(currPage)) != null &&
					DalvonixApp.cache.get(app.currURL(currPage)).size() > 0) {
					ArrayList<WallpaperBean> data=DalvonixApp.cache.get(app.currURL(currPage));
					position=DalvonixTools.get4Position(e.getX(), e.getY());
					if(position>=data.size())
						return false;
				}
				else
					return false;
				break;
			case 3:
			case 4:
				List<String> urls=app.createCurrPageData(currPage);
				position=DalvonixTools.get4Position(e.getX(), e.getY());
				if(position>=urls.size())
					return false;
				break;
		}
		if(position>=0){
			// PhotoActivity gets the slot, page count and page, so it can find the same entry
			// again.
			Intent i=new Intent(this,PhotoActivity.class);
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

	/**
	 * Direction of the last swipe; willLoadMore uses it to preload the page ahead sooner than the
	 * one behind.
	 */
	private boolean isNext;
	/**
	 * Swipes moving more than 250 px vertically are ignored. A swipe counts when horizontal travel
	 * exceeds 100 px and speed exceeds 200 px/s; example: down at x=400, up at x=250 at 500 px/s
	 * gives 150 > 100, so a next-page swipe.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if (e1.getX() - e2.getX() > 100
				&& Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this,getString(R.string.lastpage));
				return false;
			}
			currPage++;
			// The hidden layout is made visible before onChangeBegin because onShowImage writes
			// into whichever layout is visible; isNext is set first because willLoadMore reads it.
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
		} else if (e2.getX() - e1.getX() > 100
				&& Math.abs(velocityX) > 200) {
			// At page 1 a right swipe only shows a message and changes nothing.
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this,getString(R.string.firstpage));
				return false;
			} else {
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
		}
		return false;
	}

	public void tolMessage(String msr) {
		Toast.makeText(this, msr, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Builds the two lists of four slot views, matching the process bar order, and lets both
	 * layouts feed the same GestureDetector so taps and swipes on either reach this activity.
	 */
	private void initMainView() {
		int[] imgs1={R.id.img1_0,R.id.img1_1,R.id.img1_2,R.id.img1_3};
		ArrayList<ImageView> imageViews1=new ArrayList<ImageView>();
		for(int i=0;i<imgs1.length;i++){
			imageViews1.add((ImageView) findViewById(imgs1[i]));
		}
		int[] imgs2={R.id.img2_0,R.id.img2_1,R.id.img2_2,R.id.img2_3};
		ArrayList<ImageView> imageViews2=new ArrayList<ImageView>();
		for(int i=0;i<imgs2.length;i++){
			imageViews2.add((ImageView) findViewById(imgs2[i]));
		}
		imageViewMap=new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);
		
		view1=(RelativeLayout) findViewById(R.id.view1);
		view2=(RelativeLayout) findViewById(R.id.view2);
		
		// The activity itself is passed as the gesture listener.
		mGestureDetector = new GestureDetector(this);
		view1.setOnTouchListener(new View.OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		view2.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGestureDetector.onTouchEvent(event);
			}
		});
		
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * Finds and wires the views. Category taps flip back to thumbnails; the "Favorites" and
	 * "History" titles switch to local modes 3 and 4, any other category sets its URL and LATEST
	 * order and reloads in mode 5. Gallery items and list groups share app.categoryTag indexes, so
	 * selecting gallery item 2 scrolls the list to group 2.
	 */
	private void initView() {
		menus = (LinearLayout) findViewById(R.id.menus);
		findViewById(R.id.tags).setOnClickListener(this);
		findViewById(R.id.menubutton).setOnClickListener(this);
		viewFlipper = (ViewFlipper) findViewById(R.id.viewFlipper);
		popularbutton=(TextView) findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton=(TextView) findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton=(TextView) findViewById(R.id.random);
		randombutton.setOnClickListener(this);
		searchbutton=(ImageButton) findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		loading=(ProgressBar) findViewById(R.id.loading);
		int[] processid={R.id.process0,R.id.process1,
						  R.id.process2,R.id.process3};
		processs=new ArrayList<ProgressBar>();
		for(int i=0;i<processid.length;i++){
			processs.add((ProgressBar) findViewById(processid[i]));
		}
		showmenu=(ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText=(TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		
		searchtext=(EditText) findViewById(R.id.searchtext);
		searchview=(RelativeLayout) findViewById(R.id.searchview);
		
		catelist=(ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
				if("Favorites".equals(ac.getTitle())){
					changeAppStatus(3);
				}
				else if("History".equals(ac.getTitle())){
					changeAppStatus(4);
				}
				else{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(5);
				}
				return false;
			}
		});
		
		categallery=(Gallery) findViewById(R.id.categallery);
		categallery
				.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						view.setBackgroundResource(R.drawable.button_all_radius_unselect);
						catelist.setSelectedGroup(position);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}

				});


	}
	
	/**
	 * Groups come from app.categoryTag and children from app.categoryChild at the same index, as
	 * LoadCategorysTask builds them.
	 */
	class MyAdapter extends BaseExpandableListAdapter{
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
				View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView=View.inflate(WallpapersBoxActivity.this, R.layout.categorygroup, null);
			TextView grouptext=(TextView) convertView.findViewById(R.id.grouptext);
			String section=app.categoryTag.get(groupPosition);
			grouptext.setText(section);
			return convertView;
		}
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView=View.inflate(WallpapersBoxActivity.this, R.layout.categorychild, null);
			// Background by position: a lone child is fully rounded, the first gets top corners,
			// the last bottom corners, others none. Example: a group of three gives up, none,
			// down.
			if(app.categoryChild.get(groupPosition).size()==1)
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			else if(childPosition==0)
				convertView.setBackgroundResource(R.drawable.item_up_radius);
			else if(isLastChild)
				convertView.setBackgroundResource(R.drawable.item_down_radius);
			else
				convertView.setBackgroundResource(R.drawable.item_no_radius);
			ImageView child_icon=(ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text=(TextView) convertView.findViewById(R.id.child_text);
			DalvonixCategory ac=app.categoryChild.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			// Favorites and History use platform icons; other categories show the cover bitmap
			// LoadCategorysTask sets, which stays null until downloaded.
			if("Favorites".equals(ac.getTitle()))
				child_icon.setImageResource(android.R.drawable.star_big_off);
			else if("History".equals(ac.getTitle()))
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			else
				child_icon.setImageBitmap(ac.getBitmap());
			return convertView;
		}
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}

	
	/**
	 * One gallery item per category tag, showing its name.
	 */
	class MyGalleryAdapter extends BaseAdapter{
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
			if(convertView==null)
				convertView=View.inflate(WallpapersBoxActivity.this, R.layout.gallery_item, null);
			TextView grouptext=(TextView) convertView.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}
	}
	
	/**
	 * Fetches the category map, where "tags" is the ordered list of group names and "data" maps
	 * each tag to its categories, then builds categoryChild in tag order so index i of both lists
	 * matches. SHOW_CATEGORY is published before covers download, so the list appears at once;
	 * each cover that loads publishes SHOW_CATEGORY_IMAGE to redraw. A null or empty result shows
	 * nothing; the task always returns true.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean,Integer,Boolean>{
		public final int SHOW_CATEGORY=1,SHOW_CATEGORY_IMAGE=2;
		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap<String, Object> datas=DataCenter.getCategoryList(getString(R.string.category_url));
			if(datas!=null&&datas.size()>0){
				HashMap<String, ArrayList<DalvonixCategory>> data=(HashMap<String, ArrayList<DalvonixCategory>>) datas.get("data");
				app.categoryTag=(ArrayList<String>) datas.get("tags");
				app.categoryChild=new ArrayList<ArrayList<DalvonixCategory>>();
				for(String tag:app.categoryTag){
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY);
				for(int i=0;i<app.categoryChild.size();i++){
					ArrayList<DalvonixCategory> acs=app.categoryChild.get(i);
					for(int j=0;j<acs.size();j++){
						DalvonixCategory ac=acs.get(j);
						// The two local categories have no cover to download.
						if("Favorites".equals(ac.getTitle())||"History".equals(ac.getTitle())){
							continue;
						}
						
						String url=ac.getCover();
						Bitmap bitmap=DalvonixTools.cacheImage(WallpapersBoxActivity.this, url,true,true);
						if(bitmap!=null){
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
			switch(values[0]){
				case SHOW_CATEGORY:
					myAdapter=new MyAdapter();
					catelist.setAdapter(myAdapter);

					galleryAdapter=new MyGalleryAdapter();
					// The gallery is shown only with more than two groups; with two or fewer it is
					// hidden.
					if(app.categoryTag.size()>2)
						categallery.setAdapter(galleryAdapter);
					else
						categallery.setVisibility(View.GONE);
					// Every group starts expanded.
					for(int i=0;i<app.categoryTag.size();i++){
						catelist.expandGroup(i);
					}
					break;
				case SHOW_CATEGORY_IMAGE:
					myAdapter.notifyDataSetChanged();
					break;
			}
		}
	}

	/**
	 * Highlights one of the three segmented sort buttons in white text and unselects the other
	 * two; any other id, such as 0, unselects all three.
	 */
	void buttonCheck(int id) {
		switch (id) {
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
	 * Runs on the UI thread; background threads post here to touch views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 6: // list loading started
				loading.setVisibility(View.VISIBLE);
				break;
			case 7: // list loading finished
				loading.setVisibility(View.GONE);
				break;
			case 11: // no data
				// Blanks all four slots without placeholder and resets the view to page 1 of 1.
				for(int i=0;i<4;i++){
					currPage = 1;
					pageCount = 1;
					onShowImage(1, i, false, null);
				}
				switch (app.getStatus()) {
					case 1:
					case 5:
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
				// The empty-data dialog is dismissed by message 12 after 2000 ms.
				Message msg1=handler.obtainMessage();
				msg1.what=12;
				handler.sendMessageDelayed(msg1, 2000);
				break;
			case 12: // hide the no-data dialog
				switch (app.getStatus()) {
				case 1:
				case 5:
					if(nodataDialog!=null){
						nodataDialog.dismiss();
						// Except in search mode, dismissing flips the ViewFlipper; search instead
						// puts focus back in the text field.
						viewFlipper.showNext();
					}
					break;
				case 2:
					if(noSearchDataDialog!=null){
						noSearchDataDialog.dismiss();
						searchtext.requestFocus();
					}
					break;
				case 3:
					if(noFavoriteDialog!=null){
						noFavoriteDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				case 4:
					if(noHistoryDialog!=null){
						noHistoryDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				}
				break;
			case 13: // show the progress of one image
				showImageProcess(msg.arg1);
				break;
			case 15: // preload a neighbour page that is not cached yet
				// Preloads only pages in range, within one page of the current one and not cached.
				// Example: on page 3 of 3, page 4 is dropped and page 2 loads if not cached.
				int page=msg.arg1;
				if (page > 0 && page <= pageCount&&
						Math.abs(page-currPage)<=1&&
						app.getCacheData(page)==null) {
					app.tpe.execute(new LoadImageListThread(page));
				}
				break;
			case 16: // load the list of a page
				// No cache check here, since readCacheForServer posts this only when the list is
				// missing; LoadImageListThread still skips a URL already in runThreads.
				int nextPage=msg.arg1;
				if (nextPage > 0 && nextPage <= pageCount&&
						Math.abs(nextPage-currPage)<=1) {
					AWLog.i("Load list:"+nextPage);
					app.tpe.execute(new LoadImageListThread(nextPage));
				}
				
				break;
			}
		}
	};

	/**
	 * Runs image work on the UI thread: message 2 queues a retry of one slot if its page is still
	 * near, message 5 shows a result.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			switch (what) {
			case 2: // reload one image
				int page=msg.arg1;
				if (page > 0 && page <= pageCount&&
						 Math.abs(page-currPage)<=1) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				}
				break;
			case 5: // image loaded
				Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap draws the placeholder background in that slot.
				onShowImage(msg.arg1, msg.arg2, (bitmap==null?true:false), bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	
	/**
	 * Runs on app.tpe. Fetches the list for one page once per URL and stores a non-empty result in
	 * DalvonixApp.cache. Only when the page is still current does it hide the spinner and fill
	 * slots, posting thumbnails found by readImage and queuing LoadImageThread for the rest; a
	 * neighbour page only caches its list.
	 */
	class LoadImageListThread implements Runnable {
		private int page;
		public LoadImageListThread(int page) {
			this.page = page;
		}
		public void run() {
			// Drops work if the user moved more than one page away while it waited.
			if(Math.abs(page-currPage)>1)
				return;
			if (page == currPage)
				handler.sendEmptyMessage(6);
			String url = app.currURL(page);
			if(!runThreads.contains(url)){
				runThreads.add(url);
				ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
				if(result==null||result.size()==0){
					// Removing the URL on failure lets a later request retry it.
					runThreads.remove(url);
					// The distance is below 1 only when page equals currPage.
					if (Math.abs(page - currPage) < 1)
						handler.sendEmptyMessage(7);
				}
				if(result!=null&&result.size()>0){
					//成功获取数据进行缓存
					DalvonixApp.cache.put(url, result);
					runThreads.remove(url);
					if (Math.abs(page - currPage) < 1) {
						handler.sendEmptyMessage(7);
						for (int i = 0; i < result.size(); i++) {
							WallpaperBean bean = result.get(i);
							Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail,
									false);
							if (bitmap == null) {
								app.tpe.execute(new LoadImageThread(page, i));
							} else {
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
	
	/**
	 * Runs on app.tpe and downloads one thumbnail. Server modes take the URL from the cached list,
	 * local modes rewrite the stored URL with reDoUrl and "s240". A status outside 1 to 5, a
	 * missing list or an index past the list leaves the URL empty and nothing runs.
	 */
	private class LoadImageThread implements Runnable {
		private int page, position;
		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}
		public void run() {
			if(Math.abs(page-currPage)>1)
				return;
			// The slot spinner is shown only for the current page.
			if (page == currPage){
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = position;
				msg.sendToTarget();
			}
			String url = "";
			switch (app.getStatus()) {
				case 1:
				case 5:
				case 2:
					ArrayList<WallpaperBean> bean = app.getCacheData(page);
					if(bean!=null && position<bean.size())
						url = bean.get(position).thumbnail;
					break;
				case 3:
				case 4:
					List<String> urls = app.createCurrPageData(page);
					if(position<urls.size())
						url=StringUtil.reDoUrl(urls.get(position), "s240");
					break;
			}
			if (!StringUtil.isNull(url)&&!runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false,false);
				runThreads.remove(url);
				if(bitmap!=null){
					// A bitmap for a page no longer current is recycled, since no view will hold
					// it.
					if (page==currPage){
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = position;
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
	 * Redraws the current page for the mode, sets the label such as "3/7", and schedules neighbour
	 * preloads. Called after the page count is known, after a swipe and after the page picker.
	 */
	void onChangeBegin() {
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
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}

	/**
	 * Slots with a local URL get the cached bitmap or the placeholder plus a retry (message 2)
	 * after 500 ms; slots past the list end are blanked. Example: six photos on page 2 fill slots
	 * 0 and 1 and blank 2 and 3.
	 */
	private void readCacheForLocal(int nowPage){
		List<String> data=app.createCurrPageData(nowPage);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++) {
			if(i<data.size()){
				Bitmap bitmap=DalvonixTools.readImage(this, StringUtil.reDoUrl(data.get(i), "s240"), false);
				onShowImage(nowPage, i, true, bitmap);
				if (bitmap == null) {
					Message msg=imageHandler.obtainMessage();
					msg.what=2;
					msg.arg1=nowPage;
					msg.arg2=i;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			}
			else{
				onShowImage(nowPage, i, false, null);
			}
		}
	}
	
	/**
	 * With no cached list the four slots are blanked and message 16 fetches the list after 500 ms;
	 * otherwise slots are filled as in readCacheForLocal.
	 */
	private void readCacheForServer(int nowPage){
		ArrayList<WallpaperBean> beans=app.getCacheData(nowPage);
		if(beans==null){
			for (int i = 0; i < 4; i++) {
				onShowImage(nowPage, i, false, null);
			}
			Message msg=handler.obtainMessage();
			msg.what=16;
			msg.arg1=nowPage;
			handler.sendMessageDelayed(msg, 500);
		}
		else{
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++) {
				WallpaperBean bean=null;
				if(i<beans.size()){
					bean=beans.get(i);
					Bitmap bitmap=DalvonixTools.readImage(this, bean.thumbnail, false);
					onShowImage(nowPage, i, (bitmap==null?true:false), bitmap);
					if (bitmap == null) {
						Message msg=imageHandler.obtainMessage();
						msg.what=2;
						msg.arg1=nowPage;
						msg.arg2=i;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				}
				else{
					onShowImage(nowPage, i, false, null);
				}
			}
		}
	}

	/**
	 * A result for a page other than currPage is recycled and dropped. automic true gives the
	 * placeholder background, false none. index must be 0 to 3.
	 */
	private void onShowImage(int page, int index, boolean automic, Bitmap bitmap) {
		if (page != currPage) {
			if(bitmap!=null)
				bitmap.recycle();
			return;
		}
		ArrayList<ImageView> imageViews=null;
		if(view1.getVisibility()==View.VISIBLE)
			imageViews=imageViewMap.get("view1");
		else
			imageViews=imageViewMap.get("view2");
		if(imageViews!=null){
			ImageView imageview=imageViews.get(index);
			imageview.setImageBitmap(bitmap);
			if(automic)
				imageview.setBackgroundResource(R.drawable.imageback);
			else
				imageview.setBackgroundDrawable(null);
		}
		// A slot's spinner is hidden only when a bitmap arrives.
		if (bitmap != null&&page==currPage) {
			processs.get(index).setVisibility(View.GONE);
		}
	}
	/**
	 * Posts message 15 for the next and previous page, with the page in the swipe direction at
	 * 2000 ms and the other at 3000 ms. Example: swiping forward to page 4 preloads page 5 at 2000
	 * ms and page 3 at 3000 ms; page 0 or a page past pageCount is dropped by the handler.
	 */
	private void willLoadMore(int nowPage){
		int next,back;
		if(isNext){
			next=2000;
			back=3000;
		}
		else{
			next=3000;
			back=2000;
		}
		Message msg1=handler.obtainMessage();
		msg1.what=15;
		msg1.arg1=nowPage+1;
		handler.sendMessageDelayed(msg1, next);
		Message msg2=handler.obtainMessage();
		msg2.what=15;
		msg2.arg1=nowPage-1;
		handler.sendMessageDelayed(msg2, back);
	}

	/**
	 * finish() first shows the confirm dialog; confirming sets this flag and calls finish again,
	 * which closes the database helper and ends the activity.
	 */
	private boolean isflinish=false;
	@Override
	public void finish() {
		if (isflinish) {
			app.getDb().dbHelper.close();
			super.finish();
		} else {
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Shows the loading dialog for server modes, sets pageCount and page labels in the background,
	 * then redraws on the UI thread through onProgressUpdate, or posts message 11 when there are
	 * no pages.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {
		/**
		 * Published value for onProgressUpdate, which ignores it and calls onChangeBegin.
		 */
		int CHANGE_VIEW=0;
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
			switch (app.getStatus()) {
				case 1:
				case 5:
				case 2:
					String url = app.currURL(0);
					// Counts are cached per URL of page 0, and only counts above zero, so a failed
					// count is asked again next time.
					if (DalvonixApp.pageCache.containsKey(url)) {
						pageCount = DalvonixApp.pageCache.get(url);
					} else {
						pageCount = DataCenter.LoadPageCount(url);
						if (pageCount > 0)
							DalvonixApp.pageCache.put(url, pageCount);
					}
					break;
				case 3:
				case 4:
					ArrayList<String> localTemp=app.getDb().showPhoto(app.getStatus(),null);
					if(localTemp!=null&&localTemp.size()>0){
					   app.setLocalPhotos(localTemp);
					   // Four photos per page, rounded up: nine photos give (9-1)/4+1 = 3 pages,
					   // four give 1, and an empty list gives 0.
					   pageCount=(localTemp.size()-1)/4+1;
					}
					else{
						app.setLocalPhotos(new ArrayList<String>());
						pageCount=0;
					}
					break;
			}
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(CHANGE_VIEW);
			}else{
				handler.sendEmptyMessage(11);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}

		/**
		 * Local modes showed no loading dialog, so only server modes dismiss it.
		 */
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
					break;
			}
		}
	}

	/**
	 * showDialog creates each id only once and reuses the dialog later, so the dialog fields are
	 * set on first creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;
		switch (id) {
		case ALERT_LOAD_DATA:
			loadDataDialog = new ProgressDialog(this);
			loadDataDialog.setMessage(getString(R.string.load_data));
			loadDataDialog.setIndeterminate(true);
			loadDataDialog.setCancelable(true);
			dialog=loadDataDialog;
			break;
		case NO_DATA:
			nodataDialog=new AlertDialog.Builder(this)
					.setMessage(R.string.no_data)
					.create();
			dialog=nodataDialog;
			break;
		case FLINISH_APP:
			dialog= new AlertDialog.Builder(this)
					.setMessage(R.string.flinishapp)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Confirming sets the flag first so the second finish call
									// ends the activity instead of showing this dialog again.
									isflinish=true;
									finish();
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog=new AlertDialog.Builder(this)
				.setMessage(R.string.no_search_data)
				.create();
			dialog=noSearchDataDialog;
			break;
		case NO_FAVORITE_DATA:
			noFavoriteDialog=new AlertDialog.Builder(this)
					.setMessage(R.string.no_favorite_data)
					.create();
			dialog=noFavoriteDialog;
			break;
		case NO_HISTORY_DATA:
			noHistoryDialog=new AlertDialog.Builder(this)
					.setMessage(R.string.no_histroy_data)
					.create();
			dialog=noHistoryDialog;
			break;
		case UPLOAD_DIALOG:
			dialog=new AlertDialog.Builder(this)
					.setTitle(R.string.upload_title)
					.setMessage(R.string.upload_licensed)
					.setPositiveButton(R.string.alert_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Confirming the upload terms opens UploadActivity.
									Intent it = new Intent(WallpapersBoxActivity.this,
											UploadActivity.class);
									startActivity(it);
								}
							})
					.setNegativeButton(R.string.alert_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
								}
							}).create();
			break;
		}
		return dialog;
	}
	
	
	/**
	 * Adds an ad banner of 320 by 52 dp at the bottom centre of the root layout; the config expiry
	 * is 5 minutes in milliseconds. Sizes are turned into pixels with +0.5f rounding: at density
	 * 1.5, 320 dp gives (int)480.5 = 480 px and 52 dp gives (int)78.5 = 78 px.
	 */
	public void initAdView(){
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = getResources().getDisplayMetrics().density;
		int scaledWidth = (int)(320 * DENSITY+0.5f);
		int scaledHeight = (int)(52 * DENSITY+0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth,
						scaledHeight);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout=(RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}
	
	/**
	 * Reads a settings JSON, stores the recommend and share texts in the chosen language, and with
	 * a non-zero alert time downloads the recommended icon, waits, and checks whether that package
	 * is installed. A missing package returns NEED_INSTALL; an installed one returns 6, which
	 * onPostExecute handles under default. A missing key or empty reply returns NET_ERROR.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer>
	{
		static final int ALREADY_INSTALL=1,NEED_UPDATE=2,NEED_INSTALL=3,NET_ERROR=4,NO_ALERT=5;
		@Override
		protected Integer doInBackground(Integer... params) {
			// The reply of this first request is not used.
			HttpUtils.requestXML("http://status.example/status.php");
			String result=HttpUtils.requestXML("http://settings.example/setting");
			String lang="zh".equals(Locale.getDefault().getLanguage()) ? "cn" : "en";
			JSONObject json;
			try {
				if(result!=null&&result.length()>0){
					json = new JSONObject(result);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json.getString("recommend_app_version"));
					app.setRecommend_app_icon(json.getString("recommend_app_icon"));
					JSONObject titles_recommend = json.getJSONObject("recommend_app_title");
					JSONObject messages_recommend = json.getJSONObject("recommend_app_description");
					// Chinese strings are used only when the locale language equals "zh"; all
					// others get the "en" strings.
					if(lang.equals("cn")){
						app.setRecommend_app_title(titles_recommend.getString("cn"));
						app.setRecommend_app_description(messages_recommend.getString("cn"));
					}
					else{
						app.setRecommend_app_title(titles_recommend.getString("en"));
						app.setRecommend_app_description(messages_recommend.getString("en"));
					}
					app.setShare_app(json.getString("share_app"));
					JSONObject messages_share=json.getJSONObject("share_app_description");
					JSONObject titles_share = json.getJSONObject("share_app_title");
					if(lang.equals("cn")){
						app.setShare_app_description(messages_share.getString("cn"));
						app.setShare_app_title(titles_share.getString("cn"));
					}
					else{
						app.setShare_app_description(messages_share.getString("en"));
						app.setShare_app_title(titles_share.getString("en"));
					}
					JSONObject titles_share_picture = json.getJSONObject("share_picture_title");
					JSONObject messages_share_picture = json.getJSONObject("share_picture_description");
					if(lang.equals("cn")){
						app.setShare_picture_description(messages_share_picture.getString("cn"));
						app.setShare_picture_title(titles_share_picture.getString("cn"));
					}
					else{
						app.setShare_picture_description(messages_share_picture.getString("en"));
						app.setShare_picture_title(titles_share_picture.getString("en"));
					}
					
					// Delay in seconds, since the sleep is 1000*delay ms: 30 waits 30000 ms. Zero
					// means no alert.
					long delay=json.getLong("recomment_alert_time");
					if(delay==0)
						return NO_ALERT;
					else{
						Bitmap bitmap=DalvonixTools.cacheImage(WallpapersBoxActivity.this,app.getRecommend_app_icon(), false,true);
						if(bitmap==null)
							return NET_ERROR;
						else{
							try {
								Thread.sleep(1000*delay);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							PackageManager pm = WallpapersBoxActivity.this.getPackageManager();
							// Throws NameNotFoundException when the package is not installed,
							// which the catch below turns into NEED_INSTALL.
							pm.getPackageInfo(app.getRecommend_app(), 0);
							return 6;
						}
					}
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
			// Runs on the UI thread. The install and update results broadcast ALERT_MESSAGE_ACTION
			// carrying the recommended app's package, version, icon, title and description; other
			// results only log.
			switch(result){
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
				Intent it = new Intent();
				it.setAction(ALERT_MESSAGE_ACTION);
				it.putExtra("app", app.getRecommend_app());
				it.putExtra("app_version", app.getRecommend_app_version());
				it.putExtra("app_icon", app.getRecommend_app_icon());
				it.putExtra("title", app.getRecommend_app_title());
				it.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it);
				break;
			case NEED_INSTALL:
				Intent it2 = new Intent();
				it2.setAction(ALERT_MESSAGE_ACTION);
				it2.putExtra("app", app.getRecommend_app());
				it2.putExtra("app_version", app.getRecommend_app_version());
				it2.putExtra("app_icon", app.getRecommend_app_icon());
				it2.putExtra("title", app.getRecommend_app_title());
				it2.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it2);
				break;
			case NET_ERROR:
				AWLog.i("Alert NET err");
				break;
			// Falls through to default, which does nothing more.
			case NO_ALERT:
				AWLog.i("NO ALERT");
			default:
				break;
			}
		}
	}
	
}
