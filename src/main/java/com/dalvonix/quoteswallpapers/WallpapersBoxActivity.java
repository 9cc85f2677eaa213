package com.dalvonix.quoteswallpapers;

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
import com.dalvonix.quoteswallpapers.data.DalvonixCategory;
import com.dalvonix.quoteswallpapers.data.WallpaperBean;
import com.dalvonix.quoteswallpapers.util.AWLog;
import com.dalvonix.quoteswallpapers.util.DalvonixTools;
import com.dalvonix.quoteswallpapers.util.HttpUtils;
import com.dalvonix.quoteswallpapers.util.StringUtil;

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
 * A paged grid of four thumbnails per page. view1 and view2 take turns as the visible page so a
 * swipe can slide one out while the other slides in.
 */
public class WallpapersBoxActivity extends Activity implements OnClickListener, OnGestureListener {

	public RelativeLayout view1, view2;
	public GestureDetector mGestureDetector;
	private HashMap<String, ArrayList<ImageView>> imageViewMap;
	/**
	 * URLs currently being fetched, shared by workers on app.tpe.
	 */
	private Vector<String> runThreads = new Vector<String>();
	
	private ViewFlipper viewFlipper;
	private TextView popularbutton, latestbutton, randombutton, pageText;
	private ImageButton searchbutton;
	public static EditText searchtext;
	private RelativeLayout searchview;
	private ImageView showmenu;
	private LinearLayout menus;
	private ProgressBar loading;
	
	private DalvonixApp app;
	public AlertDialog nodataDialog, noSearchDataDialog, noFavoriteDialog, noHistoryDialog;
	public ProgressDialog loadDataDialog;
	public Animation right_in, out_right, in_left, left_out, fade_in, fade_out;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private Gallery categallery;
	private ArrayList<ProgressBar> processs;

	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;
	
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.quoteswallpapers.alert";
	
	private String[] pagenum;

	/**
	 * currPage is 1-based; pageCount 0 means nothing to show.
	 */
	public int currPage, pageCount;

	private static final String POPULAR = "_POPULAR";
	private static final String LATEST = "_LATEST";
	private static final String RANDOM = "_RANDOM";

	private boolean isNext;

	private static final int WILL_LOAD_PAGE_COUNT = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (DalvonixApp)this.getApplication();

		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Remove notification bar
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(DalvonixApp.ST_LATEST);
	}
	
	/**
	 * Each status resets to page 1 and reloads the page count. ST_LATEST goes through startJob,
	 * which also starts categories, settings and the cache timer.
	 */
	private void changeAppStatus(int status) {
		if (status == DalvonixApp.APP_STATUS_SEARCH && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status) {
			app.setStatus(status);
		}
		switch (app.getStatus()) {
			case DalvonixApp.ST_LATEST:
				currPage = 1;
				app.setUrlType(LATEST);
				app.setCurrUrl(getString(R.string.default_url));
				startJob();
				break;
			case DalvonixApp.ST_SEARCH:
				// An empty query only shows a toast; no load starts.
				if (searchtext.getText().length() == 0) {
					tolMessage(getString(R.string.input_not_null));
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
					// 3 is not one of the tab ids, so buttonCheck falls to its default and clears
					// all three tab highlights.
					buttonCheck(3);
					currPage = 1;
					new LoadPageCountTask().execute(0);
				}
				break;
			case DalvonixApp.ST_MYFAV:
				buttonCheck(3);
				currPage = 1;
				new LoadPageCountTask().execute(0);
				break;
			case DalvonixApp.ST_MYHIS:
				buttonCheck(3);
				currPage = 1;
				new LoadPageCountTask().execute(0);
				break;
			case DalvonixApp.ST_UPL:
				currPage = 1;
				new LoadPageCountTask().execute(0);
				break;
			default:
				break;
		}
	}

	/**
	 * Shows the slot's spinner and blanks the slot with the placeholder background.
	 */
	private void showImageProcess(int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * Without an active network, only a dialog is shown. Its OK sets isflinish so finish() closes
	 * at once instead of asking for confirmation. Otherwise the cache check starts after 60 s and
	 * repeats every 60 s.
	 */
	private void startJob() {
		ConnectivityManager connec =  
				(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(this)
				.setTitle(R.string.net_err_title)
				.setMessage(R.string.net_err)
				.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							WallpapersBoxActivity.this.finish();
						}
						
					}
				).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			timer.schedule(task, 60*1000, 60*1000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}
	
	Timer timer = new Timer();
	
	/**
	 * Cancelling the timer stops the cache check with the activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		if (timer != null)
			timer.cancel();
	}

	/**
	 * Prefetches the page lists of both neighbours through message 15, fetching the one in the
	 * direction of travel first. Going forward, page+1 fires after 2 s and page-1 after 3 s; going
	 * back, the delays swap. Message 15 drops a page that is 0, above pageCount, or more than one
	 * away from currPage when it fires.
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
		msg1.what = 15;
		msg1.arg1 = page + 1;
		handler.sendMessageDelayed(msg1, time1);
		
		Message msg2 = handler.obtainMessage();
		msg2.what = 15;
		msg2.arg1 = page - 1;
		handler.sendMessageDelayed(msg2, time2);
	}
	
	/**
	 * Renders currPage from cache and then prefetches its neighbours. Server statuses read cached
	 * bean lists, local statuses read the local photo list. The label reads like "3/12".
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
			case DalvonixApp.ST_LATEST:
			case DalvonixApp.ST_SEARCH:
			case DalvonixApp.ST_UPL:
				readCacheForServer(currPage);
				break;
			case DalvonixApp.ST_MYFAV:
			case DalvonixApp.ST_MYHIS:
				readCacheForLocal(currPage);
				break;
		}
		pageText.setText(currPage + "/" + pageCount);
		willLoadMore(currPage);
	}
	
	/**
	 * Fills four slots from the local list; slots past the data are blanked. A thumbnail that is
	 * not yet stored locally is requested through imageHandler code 2 after 500 ms.
	 */
	private void readCacheForLocal(int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int position = 0; position < 4; ++position) {
			if (position < data.size()) {
				String url = data.get(position);
				Bitmap bitmap = DalvonixTools.readImage(this, 
						StringUtil.reDoUrl(url, "s240"), false);
				onShowImage(page, position, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = page;
					msg.arg2 = position;
					imageHandler.sendMessageDelayed(msg, 500);
				}
			} else {
				onShowImage(page, position, false, null);
			}
		}
	}
	
	/**
	 * Without a cached list for the page, all four slots are blanked and message 16 loads the list
	 * after 500 ms. Slots past the list size are blanked, and a missing thumbnail is queued as in
	 * the local case.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			for (int position = 0; position < 4; ++position) {
				onShowImage(page, position, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500);
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int position = 0; position < 4; ++position) {
				if (position < beans.size()) {
					WallpaperBean bean = beans.get(position);
					Bitmap bitmap = DalvonixTools.readImage(this, bean.thumbnail, false);
					onShowImage(page, position, (bitmap==null), bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = page;
						msg.arg2 = position;
						imageHandler.sendMessageDelayed(msg, 500);
					}
				} else {
					onShowImage(page, position, false, null);
				}
			}
		}
	}
	
	/**
	 * Results for a page other than currPage are dropped and their bitmap recycled, so a bitmap
	 * passed in must not be used by the caller afterwards. The target set of four views is
	 * whichever of view1/view2 is visible, so callers must swap visibility before rendering a new
	 * page.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
			return;
		}
		ArrayList<ImageView> imageViews;
		if (view1.getVisibility() == View.VISIBLE) {
			imageViews = imageViewMap.get("view1");
		} else {
			imageViews = imageViewMap.get("view2");
		}
		if (imageViews != null) {
			ImageView imageview = imageViews.get(position);
			imageview.setImageBitmap(bitmap);
			if (discolor) {
				imageview.setBackgroundResource(R.drawable.imageback);
			} else {
				imageview.setBackgroundDrawable(null);
			}
		}
		if (bitmap != null && page == currPage) {
			processs.get(position).setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info))
				.setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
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

	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_INFO:
				Intent i = new Intent(this, FeedBack.class);
		        startActivity(i);
				break;
			case MENU_APP:
				Uri uri = Uri.parse("market://search?q=pub:Dalvonix");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					AWLog.i("no activity to open " + uri);
				}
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
				break;
			case MENU_PREFERENCES:
				it = new Intent(this, SettingActivity.class);
		        startActivity(it);
				break;
			case MENU_UPLOAD:
				showDialog(UPLOAD_DIALOG);
				return super.onOptionsItemSelected(item);
			case MENU_SHARE:
				// Sharing does nothing until InitAppTask has loaded a share title.
				if (StringUtil.isNotNull(app.getShare_app_title())) {
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
		            shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
		            shareIntent.setType("text/plain");
		            startActivity(shareIntent);
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Page slides also drive the menu overlay. Arriving at page 1 fades the menu in, and turning
	 * while it is shown fades it out. fade_in hides the menu toggle and page label at start but
	 * shows the menu only at its end.
	 */
	public void initAnimation() {
		// Animation init
		//右进动画
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		//左出动画
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		//左进动画
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		//右出动画
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		//进入动画
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// Animation linsterners
		fade_in.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE) {
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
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
		
		fade_out.setAnimationListener(new AnimationListener() {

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
					pageText.setVisibility(View.VISIBLE);
				}
			}

		});

		right_in.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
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

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

		});

		in_left.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (menus.getVisibility() != View.VISIBLE && currPage == 1) {
					menus.startAnimation(fade_in);
				} else if (menus.getVisibility() == View.VISIBLE) {
					menus.startAnimation(fade_out);
				}
				if (searchview.getVisibility() == View.VISIBLE) {
					searchview.setVisibility(View.GONE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

		});

	}

	@Override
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
				// The URL type is stored before changeAppStatus starts the page-count load.
				changeAppStatus(DalvonixApp.ST_UPL);
				break;
			case R.id.popular:
				buttonCheck(R.id.popular);
				app.setUrlType(POPULAR);
				changeAppStatus(DalvonixApp.ST_UPL);
				break;
			case R.id.random:
				buttonCheck(R.id.random);
				app.setUrlType(RANDOM);
				changeAppStatus(DalvonixApp.ST_UPL);
				break;
			case R.id.searchbutton:
				changeAppStatus(DalvonixApp.ST_SEARCH);
				break;
			case R.id.pageText:
				new AlertDialog.Builder(this)
						.setTitle(R.string.page_num)
						.setIcon(R.drawable.book)
						.setItems(pagenum,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// which is the 0-based list index, so item 0 is page 1.
										// This jump neither swaps view1/view2 nor animates.
										currPage = which + 1;
										onChangeBegin();
									}

								}).show();
				break;
			case R.id.menubutton:
				viewFlipper.showNext();
				break;
			default:
				break;
		}

	}

	/**
	 * Returning true marks the down event consumed, so the view keeps delivering the move and up
	 * events that fling detection needs.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	/**
	 * Vertical drift over 250 px cancels the gesture; otherwise a horizontal move over 100 px at
	 * over 200 px/s turns the page. Dragging right to left goes to the next page, left to right to
	 * the previous one. It always returns false.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		AWLog.d("...onFling...");
		if (Math.abs(e1.getY() - e2.getY()) > 250) {
			return false;
		}
		if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) {
			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(WallpapersBoxActivity.this, getString(R.string.lastpage));
			} else {
				currPage++;
				// Visibility is swapped before onChangeBegin so the new page renders into the
				// incoming layout, and isNext is set first so willLoadMore fetches the next page
				// earlier than the previous one.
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
			}

		} else if ((e2.getX() - e1.getX()) > 100 && Math.abs(velocityX) > 200) {
			if (currPage <= 1) {
				DalvonixTools.tolMessage(WallpapersBoxActivity.this, getString(R.string.firstpage));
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

	/**
	 * Maps the tap to slot 0–3 and opens PhotoActivity only when that slot holds data. For server
	 * statuses the page list must already be cached; otherwise the tap is ignored.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		
		switch (app.getStatus()) {
			case DalvonixApp.ST_LATEST:
			case DalvonixApp.ST_SEARCH:
			case DalvonixApp.ST_UPL:
				if (DalvonixApp.cache.containsKey(app.currURL(currPage))) {
					ArrayList<WallpaperBean> beans = 
							DalvonixApp.cache.get(app.currURL(currPage));
					if (beans == null || beans.size() <= 0) return false;
					position = DalvonixTools.get4Position(e.getX(), e.getY());
					if (position >= beans.size())
						return false;
				} else {
					return false;
				}
				break;
			case DalvonixApp.ST_MYFAV:
			case DalvonixApp.ST_MYHIS:
				List<String> data = app.createCurrPageData(currPage);
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= data.size())
					return false;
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

	public void tolMessage(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	private boolean isflinish = false;
	
	/**
	 * Both layouts list their image views in the same slot order as processs, so one slot index
	 * selects the view and its spinner.
	 */
	private void initMainView() {
		int[] imgs1 = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2,
				R.id.img1_3 };
		ArrayList<ImageView> views1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			views1.add((ImageView) this.findViewById(imgs1[i]));
		}
		int[] imgs2 = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2,
				R.id.img2_3 };
		ArrayList<ImageView> views2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			views2.add((ImageView) this.findViewById(imgs2[i]));
		}
		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", views1);
		imageViewMap.put("view2", views2);
		view1 = (RelativeLayout) this.findViewById(R.id.view1);
		view2 = (RelativeLayout) this.findViewById(R.id.view2);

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
		menus = (LinearLayout) this.findViewById(R.id.menus);
		this.findViewById(R.id.tags).setOnClickListener(this);
		this.findViewById(R.id.menubutton).setOnClickListener(this);

		viewFlipper = (ViewFlipper) this.findViewById(R.id.viewFlipper);
		popularbutton = (TextView) this.findViewById(R.id.popular);
		popularbutton.setOnClickListener(this);
		latestbutton = (TextView) this.findViewById(R.id.latest);
		latestbutton.setOnClickListener(this);
		randombutton = (TextView) this.findViewById(R.id.random);
		randombutton.setOnClickListener(this);

		searchbutton = (ImageButton) this.findViewById(R.id.searchbutton);
		searchbutton.setOnClickListener(this);
		// loading image
		loading = (ProgressBar)findViewById(R.id.loading);

		// imageProcess
		int[] processid = new int[] { R.id.process0, R.id.process1,
				R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++) {
			processs.add((ProgressBar) findViewById(processid[i]));
		}

		showmenu = (ImageView) this.findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);

		pageText = (TextView) this.findViewById(R.id.pageText);
		pageText.setOnClickListener(this);

		searchtext = (EditText) this.findViewById(R.id.searchtext);
		searchview = (RelativeLayout) this.findViewById(R.id.searchview);

		catelist = (ExpandableListView) this.findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
				// These two titles open the local lists; any other category shows its source URL
				// on the latest tab.
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.ST_MYFAV);
				} else if("History".equals(ac.getTitle())) {
					changeAppStatus(DalvonixApp.ST_MYHIS);
				} else {
					// The category URL is stored before the status change starts its load.
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(DalvonixApp.ST_UPL);
				}
				return false;
			}
		});
		categallery = (Gallery) this.findViewById(R.id.categallery);
		categallery.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

	}

	/**
	 * Highlights one of the three tabs; any other value clears all of them.
	 */
	void buttonCheck(int type) {
		switch (type) {
			case R.id.latest:
				latestbutton
						.setBackgroundResource(R.drawable.button_left_radius_select);
				latestbutton.setTextColor(getResources().getColor(
						android.R.color.white));
				popularbutton
						.setBackgroundResource(R.drawable.button_center_unselect);
				popularbutton.setTextColor(getResources().getColor(
						android.R.color.black));
				randombutton
						.setBackgroundResource(R.drawable.button_right_radius_unselect);
				randombutton.setTextColor(getResources().getColor(
						android.R.color.black));
				break;
			case R.id.popular:
				latestbutton
						.setBackgroundResource(R.drawable.button_left_radius_unselect);
				latestbutton.setTextColor(getResources().getColor(
						android.R.color.black));
				popularbutton.setTextColor(getResources().getColor(
						android.R.color.white));
				popularbutton
						.setBackgroundResource(R.drawable.button_center_select);
				randombutton.setTextColor(getResources().getColor(
						android.R.color.black));
				randombutton
						.setBackgroundResource(R.drawable.button_right_radius_unselect);
				break;
			case R.id.random:
				latestbutton.setTextColor(getResources().getColor(
						android.R.color.black));
				latestbutton
						.setBackgroundResource(R.drawable.button_left_radius_unselect);
				popularbutton.setTextColor(getResources().getColor(
						android.R.color.black));
				popularbutton
						.setBackgroundResource(R.drawable.button_center_unselect);
				randombutton.setTextColor(getResources().getColor(
						android.R.color.white));
				randombutton
						.setBackgroundResource(R.drawable.button_right_radius_select);
				break;
			default:
				latestbutton.setTextColor(getResources().getColor(
						android.R.color.black));
				latestbutton
						.setBackgroundResource(R.drawable.button_left_radius_unselect);
				popularbutton.setTextColor(getResources().getColor(
						android.R.color.black));
				popularbutton
						.setBackgroundResource(R.drawable.button_center_unselect);
				randombutton.setTextColor(getResources().getColor(
						android.R.color.black));
				randombutton
						.setBackgroundResource(R.drawable.button_right_radius_unselect);
				break;
		}
	}

	/**
	 * Asks for confirmation through FLINISH_APP unless isflinish is set. Callers that really want
	 * to close set it first, and only then is the database helper closed.
	 */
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
	 * The 320x52 dp banner is converted to px with rounding: at density 1.5 it is 480x78. Ad
	 * config is cached for 5 minutes (1000*60*5 ms).
	 */
	public void initAdView() {
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		//设置 adView的layout大小
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		float DENSITY = this.getResources().getDisplayMetrics().density;  
		int scaledWidth = (int) (320 * DENSITY + 0.5f);
		int scaledHeight = (int) (52 * DENSITY + 0.5f);
		
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(scaledWidth, scaledHeight);
		//设置adView放置的位置（推荐放到底部）
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		
		RelativeLayout layout = (RelativeLayout) this.findViewById(R.id.wallpaperbox);
        layout.addView(adWhirlLayout, adWhirlLayoutParams);
        layout.invalidate();
	}
	
	/**
	 * Activity builds each dialog id only once and reuses it, so nodataDialog and its siblings
	 * stay null until first shown. Message 12 checks for null because of this.
	 */
	@Override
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
						.setMessage(R.string.no_data)
						.create();
				dialog = nodataDialog;
				break;
			case FLINISH_APP:
				dialog = new AlertDialog.Builder(this)
						.setMessage(R.string.flinishapp)
						.setPositiveButton(R.string.alert_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										isflinish = true;
										WallpapersBoxActivity.this.finish();
									}

						}).setNegativeButton(R.string.alert_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {

									}

						}).create();
				break;
			case NO_SEARCH_DATA:
				noSearchDataDialog = new AlertDialog.Builder(this)
						.setMessage(R.string.no_search_data)
						.create();
				dialog = noSearchDataDialog;
				break;
			case NO_FAVORITE_DATA:
				noFavoriteDialog = new AlertDialog.Builder(this)
						.setMessage(R.string.no_favorite_data)
						.create();
				dialog = noFavoriteDialog;
				break;
			case NO_HISTORY_DATA:
				noHistoryDialog = new AlertDialog.Builder(this)
						.setMessage(R.string.no_histroy_data)
						.create();
				dialog = noHistoryDialog;
				break;
			case UPLOAD_DIALOG:
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.upload_title)
						.setMessage(R.string.upload_licensed)
						.setPositiveButton(R.string.alert_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
										startActivity(it);
									}

						}).setNegativeButton(R.string.alert_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {

									}

						}).create();
				break;
		}
		return dialog;
	}

	/**
	 * Runs on the UI thread. Codes: 6 and 7 show and hide the loading spinner; 11 means no data;
	 * 12 closes the no-data dialog; 13 shows the spinner of slot arg1; 15 loads page arg1's list
	 * if not cached; 16 loads it even if cached.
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
				case 11:
					for (int i = 0; i < 4; i++) {
						// Resets to a single empty page so onShowImage(1, ...) passes its
						// current-page check and blanks all four slots.
						currPage = 1;
						pageCount = 1;
						onShowImage(1, i, false, null);
					}

					switch (app.getStatus()) {
						case DalvonixApp.ST_LATEST:
							showDialog(NO_DATA);
							break;
						case DalvonixApp.ST_SEARCH:
							showDialog(NO_SEARCH_DATA);
							break;
						case DalvonixApp.ST_MYFAV:
							showDialog(NO_FAVORITE_DATA);
							break;
						case DalvonixApp.ST_MYHIS:
							showDialog(NO_HISTORY_DATA);
							break;
						case DalvonixApp.ST_UPL:
							showDialog(NO_DATA);
							break;
					}
					// The no-data dialog is closed 2000 ms after it appears.
					Message msg9 = handler.obtainMessage();
					msg9.what = 12;
					handler.sendMessageDelayed(msg9, 2000);
					break;
				case 12:
					switch (app.getStatus()) {
						case DalvonixApp.ST_LATEST:
							if (nodataDialog != null) {
								nodataDialog.dismiss();
								// Closing the dialog also flips the ViewFlipper; a failed search
								// instead returns focus to the search box.
								viewFlipper.showNext();
							}
							break;
						case DalvonixApp.ST_SEARCH:
							if (noSearchDataDialog != null) {
								noSearchDataDialog.dismiss();
								searchtext.requestFocus();
							}
							break;
						case DalvonixApp.ST_MYFAV:
							if (noFavoriteDialog != null) {
								noFavoriteDialog.dismiss();
								viewFlipper.showNext();
							}
							break;
						case DalvonixApp.ST_MYHIS:
							if (noHistoryDialog != null) {
								noHistoryDialog.dismiss();
								viewFlipper.showNext();
							}
							break;
						case DalvonixApp.ST_UPL:
							if (nodataDialog != null) {
								nodataDialog.dismiss();
								viewFlipper.showNext();
							}
							break;
					}
					break;
				case 13:
					showImageProcess(msg.arg1);
					break;
				case 15:
					int page = msg.arg1;
					if (page > 0 && page <= pageCount) {
						if (Math.abs(page - currPage) > 1) return ;
						if (app.getCacheData(page) == null) {
							app.tpe.execute(new LoadImageListThread(page));
						}
					}
					break;
				case 16:
					page = msg.arg1;
					if (page > 0 && page <= pageCount) {
						if (Math.abs(page - currPage) > 1) return ;
						AWLog.i("Load list:"+page);
						app.tpe.execute(new LoadImageListThread(page));
					}
					break;
			}
		}

	};

	/**
	 * Code 2 queues the download of slot arg2 of page arg1 while that page is within one of
	 * currPage. Code 5 shows the Bitmap in obj in that slot.
	 */
	Handler imageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					int page = msg.arg1;
					if (page > 0 && page <= pageCount) {
						if (Math.abs(page - currPage) > 1) return ;
						app.tpe.execute(new LoadImageThread(page, msg.arg2));
						break;
					}
					return ;
				case 5:
					Bitmap bitmap = (Bitmap) msg.obj;
					onShowImage(msg.arg1, msg.arg2, bitmap==null, bitmap);
					break;
			}
			super.handleMessage(msg);
		}

	};
	
	/**
	 * Fetches one page's thumbnail list on app.tpe. Pages more than one away from currPage are
	 * skipped, and runThreads keeps two workers off the same URL. A non-empty list is stored in
	 * DalvonixApp.cache under its URL, and only the current page goes on to load thumbnails.
	 */
	class LoadImageListThread implements Runnable {

		private int page;
		
		public LoadImageListThread(int page) {
			this.page = page;
		}
		
		@Override
		public void run() {
			if (Math.abs(page - currPage) > 1) return ;
			if (page == currPage) {
				handler.sendEmptyMessage(6);
			}
			
			String url = app.currURL(page);
			if (runThreads.contains(url)) return ;
			runThreads.add(url);
			
			ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
			if (result != null && result.size() > 0) {
				DalvonixApp.cache.put(url, result);
				
				runThreads.remove(url);
				
				// For ints this test equals page != currPage, so neighbour pages stop after
				// caching their list and their thumbnails load only once they become current.
				if (Math.abs(page - currPage) >= 1) return ;//只有当前页进行图片下载
				handler.sendEmptyMessage(7);
				for (int i = 0; i < result.size(); ++i) {
					WallpaperBean bean = result.get(i);
					Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail, false);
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
			} else {
				runThreads.remove(url);
				if (page == currPage) {
					handler.sendEmptyMessage(7);
				}
			}
		}
		
	}
	
	/**
	 * Downloads one thumbnail for (page, position). The URL comes from the cached page list for
	 * server statuses or from the local photo list for Favorites and History. A result is posted
	 * to the UI only while that page is still current; otherwise it is recycled here.
	 */
	private class LoadImageThread implements Runnable {

		private int page;
		private int position;
		
		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		@Override
		public void run() {
			if (Math.abs(page - currPage) > 1) return ;
			if (page == currPage) {
				Message msg = handler.obtainMessage();
				msg.what = 13;
				msg.arg1 = position;
				msg.sendToTarget();
			}
			
			// The URL stays empty when the server list for this page is not cached or the slot is
			// past the data, and then nothing is downloaded.
			String url = "";
			switch (app.getStatus()) {
				case DalvonixApp.ST_LATEST:
				case DalvonixApp.ST_SEARCH:
				case DalvonixApp.ST_UPL:
					ArrayList<WallpaperBean> bean = app.getCacheData(page);
					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;
				case DalvonixApp.ST_MYFAV:
				case DalvonixApp.ST_MYHIS:
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size())
						url = StringUtil.reDoUrl(urls.get(position), "s240");
					break;
			}
			if (!StringUtil.isNull(url) && !runThreads.contains(url)) {
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(
						WallpapersBoxActivity.this, url, false, false);
				runThreads.remove(url);
				if (bitmap != null) {
					if (page == currPage) {
						Message msg = imageHandler.obtainMessage();
						msg.arg1 = page;
						msg.arg2 = position;
						msg.obj = bitmap;
						msg.what = 5;
						msg.sendToTarget();
					} else {
						bitmap.recycle();
					}
				}
			}
		}

	}

	/**
	 * Loads the settings JSON and stores the recommend and share texts: the "cn" variants when the
	 * device language is "zh", otherwise "en". A missing key throws JSONException and ends as
	 * NET_ERROR.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {
		
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;
		
		@Override
		protected Integer doInBackground(Integer... params) {
			String resut = HttpUtils.requestXML("http://status.example/status.php");
			resut = HttpUtils.requestXML("http://wallpapers.example/setting");
			// getLanguage gives the bare language code, so every Chinese locale maps to "zh".
			String currLanguage = Locale.getDefault().getLanguage();
			try {
				if (resut != null && resut.length() > 0) {
					
					JSONObject root = new JSONObject(resut);
					
					app.setRecommend_app(root.getString("recommend_app"));
					app.setRecommend_app_version(root.getString("recommend_app_version"));
					app.setRecommend_app_icon(root.getString("recommend_app_icon"));
					JSONObject recommend_app_title = root.getJSONObject("recommend_app_title");
					JSONObject recommend_app_description = root.getJSONObject("recommend_app_description");
					
					if (currLanguage.equals("zh")) {
						app.setRecommend_app_title(recommend_app_title.getString("cn"));
						app.setRecommend_app_description(recommend_app_description.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_title.getString("en"));
						app.setRecommend_app_description(recommend_app_description.getString("en"));
					}
					app.setShare_app(root.getString("share_app"));
					JSONObject share_app_description = root.getJSONObject("share_app_description");
					JSONObject share_app_title = root.getJSONObject("share_app_title");
					
					if (currLanguage.equals("zh")) {
						app.setShare_app_description(share_app_description.getString("cn"));
						app.setShare_app_title(share_app_title.getString("cn"));
					} else {
						app.setShare_app_description(share_app_description.getString("en"));
						app.setShare_app_title(share_app_title.getString("en"));
					}
					
					JSONObject share_picture_title = root.getJSONObject("share_picture_title");
					JSONObject share_picture_description = root.getJSONObject("share_picture_description");
					if (currLanguage.equals("zh")) {
						app.setShare_picture_description(share_picture_description.getString("cn"));
						app.setShare_picture_title(share_picture_title.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_description.getString("en"));
						app.setShare_picture_title(share_picture_title.getString("en"));
					}
					
					// Delay in seconds before the recommendation check; 0 turns the alert off.
					long sleep = root.getLong("recomment_alert_time");
					
					if (sleep == 0) {
						return NO_ALERT;
					} else {
						//预加载图片
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true);
						if (bitmap == null) {
							return NET_ERROR;
						} else {
							try {
								// Seconds to ms: a value of 30 waits 30000 ms on this background
								// thread.
								Thread.sleep(sleep * 1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							//如果已经安装
							getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
							return 6;
						}
					}
				} else {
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
			switch (result) {
				case NO_ALERT:
					AWLog.i("NO ALERT");
					break;
				case NET_ERROR:
					AWLog.i("Alert NET err");
					break;
				case ALREADY_INSTALL:
					AWLog.i("Alert already intall");
					break;
				// NEED_INSTALL and NEED_UPDATE broadcast the same recommendation extras on
				// ALERT_MESSAGE_ACTION.
				case NEED_INSTALL:
					Intent it = new Intent();
					it.setAction(ALERT_MESSAGE_ACTION);
					it.putExtra("app", app.getRecommend_app());
					it.putExtra("app_version", app.getRecommend_app_version());
					it.putExtra("app_icon", app.getRecommend_app_icon());
					it.putExtra("title", app.getRecommend_app_title());
					it.putExtra("description", app.getRecommend_app_description());
					WallpapersBoxActivity.this.sendBroadcast(it);
					break;
				case NEED_UPDATE:
					it = new Intent();
					it.setAction(ALERT_MESSAGE_ACTION);
					it.putExtra("app", app.getRecommend_app());
					it.putExtra("app_version", app.getRecommend_app_version());
					it.putExtra("app_icon", app.getRecommend_app_icon());
					it.putExtra("title", app.getRecommend_app_title());
					it.putExtra("description", app.getRecommend_app_description());
					WallpapersBoxActivity.this.sendBroadcast(it);
					break;
			}
		}
		
	}
	
	/**
	 * Groups are categoryTag and children are categoryChild at the same index.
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

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this,
						R.layout.categorychild, null);
			}
			// A single child is rounded all round; otherwise the first is rounded on top, the last
			// at the bottom, and middle ones not at all.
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
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			if ("Favorites".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.star_big_off);
			} else if ("History".equals(ac.getTitle())) {
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			} else {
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
	 * The gallery shows the same tags; selecting one jumps the list to that group.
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
		public View getView(int position, View convertView, ViewGroup parent) {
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
	 * Loads the category tree. The response map has "tags", the display order, and "data", mapping
	 * each tag to its categories. categoryChild is built in tag order so group indexes match both
	 * adapters.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params) {
			HashMap datas = DataCenter.getCategoryList(
					WallpapersBoxActivity.this.getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				// The lists are shown before any cover downloads; each cover that arrives only
				// triggers notifyDataSetChanged.
				this.publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = acs.get(j);
						// Favorites and History use built-in icons in getChildView, so no cover is
						// fetched for them.
						if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle()))
							continue;
						String url = ac.getCover();
						Bitmap bitmap = DalvonixTools.cacheImage(
								WallpapersBoxActivity.this, url, true, true);
						if (bitmap != null) {
							ac.setBitmap(bitmap);
							this.publishProgress(SHOW_CATEGORY_IMAGE);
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
					// The tag gallery is shown only when there are more than two tags.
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
					myAdapter.notifyDataSetChanged();
					break;
			}
		}

	}	
	
	/**
	 * Loads the page count for the current status, then renders currPage through onProgressUpdate.
	 * A server count is kept in pageCache per URL only when above 0, so a failed load is retried
	 * next time. A count of 0 sends message 11 instead.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		int CHANGE_VIEW = 0;
		
		@Override
		protected void onPreExecute() {
			switch (app.getStatus()) {
				case DalvonixApp.ST_MYFAV:
				case DalvonixApp.ST_MYHIS:
					break;
				default:
					showDialog(ALERT_LOAD_DATA);
					break;
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
				case DalvonixApp.ST_LATEST:
				case DalvonixApp.ST_SEARCH:
				case DalvonixApp.ST_UPL:
					String url = app.currURL(0);
					if (DalvonixApp.pageCache.containsKey(url)) {
						pageCount = DalvonixApp.pageCache.get(url);
					} else {
						pageCount = DataCenter.LoadPageCount(url);
						if (pageCount > 0) {
							DalvonixApp.pageCache.put(url, pageCount);
						}
					}
					break;
				case DalvonixApp.ST_MYFAV:
				case DalvonixApp.ST_MYHIS:
					ArrayList<String> localTemp =  app.getDb().showPhoto(app.getStatus(), null);
					if (localTemp != null && localTemp.size() > 0) {
						app.setLocalPhotos(localTemp);
						// Four photos per page, rounded up: 9 photos give (9-1)/4+1 = 3 pages, 8
						// give 2.
						pageCount = (localTemp.size()-1)/4 + 1;
					} else {
						app.setLocalPhotos(new ArrayList<String>());
						pageCount = 0;
					}
					break;
			}
			if (pageCount > 0) {
				// Builds the labels of the page picker, one per page and numbered from 1.
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i+1);
				}
				this.publishProgress(CHANGE_VIEW);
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
				case DalvonixApp.ST_MYFAV:
				case DalvonixApp.ST_MYHIS:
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
	 * Runs on the Timer thread every 60 s. Once the app's private files reach 60, it deletes every
	 * file not prefixed "cate_", so category covers are kept. Statuses outside the five known ones
	 * delete nothing.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			String[] files = WallpapersBoxActivity.this.fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :"+files.length);
				if (files.length >= 60) {
					for (String path : files) {
						if (path.startsWith("cate_")) continue;
						switch (app.getStatus()) {
							case DalvonixApp.ST_LATEST:
							case DalvonixApp.ST_SEARCH:
							case DalvonixApp.ST_UPL:
								WallpapersBoxActivity.this.deleteFile(path);
								break;
							case DalvonixApp.ST_MYFAV:
							case DalvonixApp.ST_MYHIS:
								WallpapersBoxActivity.this.deleteFile(path);
								break;
						}
					}
				}
			}
		}
		
	}
	
}
