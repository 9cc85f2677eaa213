/*
 * Runs the wallpaper browser screen, which shows four thumbnails per page in two alternating
 * grids, with a side panel of categories and a sort, search and page-picker bar. A status code
 * held by the application object decides where page data comes from: a server feed read through a
 * URL-keyed cache, or a local photo list from the database. Background tasks and pool runnables
 * fetch page counts, page lists and thumbnails, then post results to two main-thread handlers by
 * message code. Each result is tagged with its page number and dropped if the user has moved on.
 * Only pages within one of the current page are loaded, and neighbours are preloaded after a
 * delay.
 */
package com.dalvonix.baseballwallpapers;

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
import com.dalvonix.baseballwallpapers.data.DalvonixCategory;
import com.dalvonix.baseballwallpapers.data.WallpaperBean;
import com.dalvonix.baseballwallpapers.util.AWLog;
import com.dalvonix.baseballwallpapers.util.DalvonixTools;
import com.dalvonix.baseballwallpapers.util.HttpUtils;
import com.dalvonix.baseballwallpapers.util.StringUtil;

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
 * Every branch keys off app.getStatus(): 1 is the startup feed, 2 is a search, 3 and 4 are the
 * local lists picked through the Favorites and History categories, and 5 is a sort-button or
 * category feed. Statuses 1, 2 and 5 read server data through DalvonixApp.cache, while 3 and 4
 * read app.createCurrPageData.
 */
public class WallpapersBoxActivity extends Activity implements View.OnClickListener , GestureDetector.OnGestureListener
{
	/**
	 * URL-type suffixes handed to app.setUrlType by the three sort buttons; startup and every
	 * category pick reset the type to LATEST.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";
	private LinearLayout menus;
	private TextView latestbutton;
	private TextView popularbutton;
	private TextView randombutton;
	private ImageButton searchbutton;
	private ProgressBar loading;
	private ViewFlipper viewFlipper;
	private ImageView showmenu;
	private RelativeLayout searchview;
	private Gallery categallery;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private MyGalleryAdapter galleryAdapter;
	private TextView pageText;
	private String[] pagenum;
	private DalvonixApp app;
	/**
	 * URLs that a pool thread is fetching right now. Each fetch adds its URL before starting and
	 * removes it afterwards, so a second request for the same URL is skipped instead of fetched
	 * twice.
	 */
	private Vector<String> runThreads = new Vector<String>();
	public static EditText searchtext;
	/**
	 * One spinner per thumbnail slot, indexed 0 to 3 like the ImageView lists, and shown while
	 * that slot is loading.
	 */
	private ArrayList<ProgressBar> processs;
	/**
	 * currPage counts from 1; pageCount is written by LoadPageCountTask and is 0 when the source
	 * has no pages.
	 */
	public int currPage;
	public int pageCount;
	/**
	 * Two entries, "view1" and "view2", each holding the four ImageViews of one grid; onShowImage
	 * writes into whichever grid is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	/**
	 * Runs on the main thread and receives codes posted from pool threads and tasks, so every view
	 * change caused by a background load goes through here or through imageHandler.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Preload request for a neighbour page: it is dropped when the page is out of
				// range or more than WILL_LOAD_PAGE_COUNT away, and also when its list is already
				// cached. With currPage 1, a request for page 0 fails the range test and is
				// ignored.
				case 15:
					int page15 = msg.arg1;
					if (page15 > 0 && page15 <= pageCount)
					{
						// 预加载2页
						if (Math.abs(page15 - currPage) <= WILL_LOAD_PAGE_COUNT)
						{
							if (app.getCacheData(page15) == null)
							{
								app.tpe.execute(new LoadImageListThread(page15));
							}
						}
					}
					break;
				// Retry for a page whose list was missing from cache. Unlike code 15 it does not
				// test the cache, and a fetch already in flight for the same URL is skipped inside
				// LoadImageListThread.
				case 16:
					int page16 = msg.arg1;
					if (page16 > 0 && page16 <= pageCount)
					{
						// 预加载2页
						if (Math.abs(page16 - currPage) <= WILL_LOAD_PAGE_COUNT)
						{
							AWLog.i("Load list:" + page16);
							app.tpe.execute(new LoadImageListThread(page16));
						}
					}
					break;
				case 6:
					loading.setVisibility(View.VISIBLE);
					break;
				case 7:
					loading.setVisibility(View.GONE);
					break;
				// Sent by LoadPageCountTask when the source has no pages; it resets paging to 1/1,
				// clears all four slots and shows the no-data dialog that matches the status.
				case 11:
					for (int i = 0; i < 4; i++)
					{
						currPage = 1;
						pageCount = 1;
						onShowImage(currPage, i, false, null);
					}
					switch (app.getStatus())
					{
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
						case 5:
							showDialog(NO_DATA);
							break;
					}

					// Two seconds later, code 12 closes that dialog.
					Message m = handler.obtainMessage();
					m.what = 12;
					handler.sendMessageDelayed(m, 2000);
					break;
				// The dialog fields are filled only once onCreateDialog has built them, hence the
				// null checks. Searches keep the search screen and refocus the text box, while
				// other statuses advance the ViewFlipper to its next child.
				case 12:
					switch (app.getStatus())
					{
						case 1:
							if (nodataDialog != null)
							{
								nodataDialog.dismiss();
								viewFlipper.showNext();
							}
							break;
						case 2:
							if (noSearchDataDialog != null)
							{
								noSearchDataDialog.dismiss();
								searchtext.requestFocus();
							}
							break;
						case 3:
							if (noFavoriteDialog != null)
							{
								noFavoriteDialog.dismiss();
								viewFlipper.showNext();
							}
							break;
						case 4:
							if (noHistoryDialog != null)
							{
								noHistoryDialog.dismiss();
								viewFlipper.showNext();
							}
							break;
						case 5:
							if (nodataDialog != null)
							{
								nodataDialog.dismiss();
								viewFlipper.showNext();
							}
							break;
					}
					break;
				// Posted by LoadImageThread before it downloads a slot of the current page, so the
				// slot's spinner and placeholder background appear at once.
				case 13:
					showImageProcess(msg.arg1);
			}
		}
	};
	Timer timer = new Timer();
	/**
	 * Delivers thumbnails and retry requests for single slots: arg1 holds the page and arg2 the
	 * slot.
	 */
	Handler imageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// ------------------- Page Change has image
				case 5:
					// A null bitmap leaves the slot empty but gives it the placeholder background;
					// onShowImage also recycles a bitmap whose page is no longer current.
					Bitmap bitmap5 = (Bitmap) msg.obj;
					onShowImage(msg.arg1, msg.arg2, bitmap5 != null ? false : true, bitmap5);
					break;
				// --------------- has Page load image
				case 2:
					// Retry for one slot whose thumbnail was not cached, sent 500 ms after a page
					// was shown; it is dropped if the page is out of range or the user has moved
					// more than one page away.
					int page2 = msg.arg1;
					if (page2 > 0 && page2 <= pageCount)
					{
						// 预加载2页
						if (Math.abs(page2 - currPage) <= WILL_LOAD_PAGE_COUNT)
						{
							app.tpe.execute(new LoadImageThread(page2, msg.arg2));
						}
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	// ---------------------------------------------------------------------------------------
	private static final int MENU_INFO = Menu.FIRST;
	private static final int MENU_APP = Menu.FIRST + 1;
	private static final int MENU_SEARCH = Menu.FIRST + 2;
	private static final int MENU_PREFERENCES = Menu.FIRST + 3;
	/**
	 * Only pages with an absolute distance to currPage of at most this value are loaded; with 1
	 * and currPage 5, only pages 4, 5 and 6 pass.
	 */
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	private static final int MENU_UPLOAD = Menu.FIRST + 4;
	private static final int MENU_SHARE = Menu.FIRST + 5;
	/**
	 * Action of the broadcast sent by InitAppTask when the recommended app is not installed.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.baseballwallpapers.alert";
	/**
	 * Gate for finish(): while false, finish() only asks for confirmation.
	 */
	private boolean isflinish = false;

	/**
	 * Views, the image-view map and animations must exist before changeAppStatus(1), because
	 * loading starts there and its callbacks write into them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		app = (DalvonixApp) getApplication();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wallpaperbox);
		initView();
		initAdView();
		initAnimation();
		initMainView();
		changeAppStatus(1);
	}

	/**
	 * Switches the data source. Every case resets currPage to 1 and recounts pages through
	 * LoadPageCountTask; status 1 goes through startJob instead.
	 */
	private void changeAppStatus(int status)
	{
		// An empty search is rejected before the status is stored, so the previous source stays
		// active.
		if (status == 2 && searchtext.getText().length() == 0)
		{
			tolMessage(getString(R.string.input_not_null));
			return;
		}
		if (app.getStatus() != status)
		{
			app.setStatus(status);
		}
		switch (app.getStatus())
		{
			// Startup source: the default URL with the LATEST type, plus the one-time jobs in
			// startJob.
			case 1:
				currPage = 1;
				app.setUrlType(LATEST);
				app.setCurrUrl(getString(R.string.default_url));
				startJob();
				break;
			case 2:
				if (searchtext.getText().length() == 0)
				{
					tolMessage(getString(R.string.input_not_null));
					break;
				}
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				// Passing 3 matches none of the three button ids, so buttonCheck takes its default
				// branch and no sort button looks selected.
				buttonCheck(3);
				currPage = 1;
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
			// Status 5 keeps whatever URL and type the caller set just before.
			case 5:
				currPage = 1;
				new LoadPageCountTask().execute(0);
				break;
		}
	}

	/**
	 * Called for code 13: the slot's spinner is shown and its image cleared with a placeholder
	 * background until the bitmap arrives.
	 */
	private void showImageProcess(int position)
	{
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * Without an active network the user can only close the screen; otherwise it starts the
	 * cache-cleanup timer, the page count, the category list and the settings fetch.
	 */
	private void startJob()
	{
		ConnectivityManager connec = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec.getActiveNetworkInfo() == null)
		{
			// isflinish is set first so the finish() override closes at once instead of asking for
			// confirmation.
			new AlertDialog.Builder(this).setTitle(R.string.net_err_title).setMessage(R.string.net_err).setPositiveButton(R.string.sure, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					isflinish = true;
					WallpapersBoxActivity.this.finish();
				}
			}).show();
		}
		else
		{
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// First run after one minute, then every minute.
			timer.schedule(task, 60 * 1000, 60 * 1000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// On newer platforms plain execute() runs tasks one at a time, and InitAppTask can
			// sleep for a server-given delay, so it goes to the thread pool to avoid holding up
			// the page-count and category tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AWLog.i("onDestory...");
		// Cancelling the timer stops the cleanup task once the screen is gone.
		if (timer != null)
		{
			timer.cancel();
		}
	}

	/**
	 * Fetches the category tree and then each category cover image. Results are stored on the
	 * shared app object and shown through the two adapters.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean>
	{
		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		@Override
		protected Boolean doInBackground(Boolean... params)
		{
			// The map returned holds "tags", the ordered group names, and "data", the categories
			// for each tag; a null or empty result leaves the panel unset.
			HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0)
			{
				HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap) datas.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag)
				{
					app.categoryChild.add(data.get(tag));
				}
				// Adapters are built on the UI thread once the tree is known, before any cover
				// loads, so covers appear one by one as they arrive.
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++)
				{
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++)
					{
						DalvonixCategory ac = acs.get(j);
						// Favorites and History use built-in icons in MyAdapter, so no cover is
						// fetched for them.
						if (!"Favorites".equals(ac.getTitle()) && !"History".equals(ac.getTitle()))
						{
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, true, true);
							if (bitmap != null)
							{
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}
					}
				}
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			switch (values[0])
			{
				case SHOW_CATEGORY:
					myAdapter = new MyAdapter();
					catelist.setAdapter(myAdapter);
					galleryAdapter = new MyGalleryAdapter();
					// The category gallery appears only with more than two groups; otherwise it is
					// hidden.
					if (app.categoryTag.size() > 2)
						categallery.setAdapter(galleryAdapter);
					else
						categallery.setVisibility(View.GONE);
					// Every group starts expanded.
					for (int i = 0; i < app.categoryTag.size(); i++)
					{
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
	 * Set by onFling to the direction of the last page turn: true for forward.
	 */
	private boolean isNext;

	/**
	 * Schedules preloads of both neighbour pages through code 15, with the page in the direction
	 * of travel first. Turning forward to page 4 asks for page 5 after 2000 ms and page 3 after
	 * 3000 ms; turning back swaps the delays.
	 */
	private void willLoadMore(int page)
	{
		int delay1;
		int delay2;
		if (isNext)
		{
			delay1 = 2000;
			delay2 = 3000;
		}
		else
		{
			delay1 = 3000;
			delay2 = 2000;
		}
		// Next Page
		Message next = handler.obtainMessage();
		next.what = 15;
		next.arg1 = page + 1;
		handler.sendMessageDelayed(next, delay1);

		Message back = handler.obtainMessage();
		back.what = 15;
		back.arg1 = page - 1;
		handler.sendMessageDelayed(back, delay2);
	}

	/**
	 * Shows currPage from whichever source the status selects, updates the "page/total" label and
	 * queues the neighbour preloads. The visible grid must already be chosen before this runs.
	 */
	void onChangeBegin()
	{
		switch (app.getStatus())
		{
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
		pageText.setText(currPage + "/" + pageCount);

		willLoadMore(currPage);

	}

	// ------------Read Image
	private void readCacheForLocal(int page)
	{
		// Local statuses need no list fetch: the page's URLs come straight from the photo list, so
		// the main spinner is hidden at once.
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int i = 0; i < 4; i++)
		{
			if (i < data.size())
			{
				String url = data.get(i);
				// Each slot first tries readImage on the s240 form of the URL; a null result puts
				// up the placeholder and queues a code 2 retry 500 ms later that runs
				// LoadImageThread.
				Bitmap bitmap = DalvonixTools.readImage(this, StringUtil.reDoUrl(url, "s240"), false);
				onShowImage(page, i, true, bitmap);
				if (bitmap == null)
				{
					Message m = imageHandler.obtainMessage();
					m.what = 2;
					m.arg1 = page;
					m.arg2 = i;
					// load failed have 500 send message
					imageHandler.sendMessageDelayed(m, 500);
				}
			}
			else
			{
				// Clear Img drawables
				onShowImage(page, i, false, null);
			}
		}
	}

	/**
	 * Shows a server page from the list cache when it holds the page; otherwise it blanks the grid
	 * and asks for the list through code 16.
	 */
	private void readCacheForServer(int page)
	{
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		// no cache
		if (beans == null)
		{
			// All four slots are blanked so the outgoing page's thumbnails do not stay on the new
			// page.
			for (int i = 0; i < 4; i++)
			{
				onShowImage(page, i, false, null);
			}
			// 500毫秒后取缓存
			Message m = handler.obtainMessage();
			m.what = 16;
			m.arg1 = page;
			handler.sendMessageDelayed(m, 500);
		}
		else
		{
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int i = 0; i < 4; i++)
			{
				if (i < beans.size())
				{
					String url = beans.get(i).thumbnail;
					Bitmap bitmap = DalvonixTools.readImage(this, url, false);
					// The placeholder background is shown only for slots without a bitmap.
					onShowImage(page, i, bitmap == null, bitmap);
					if (bitmap == null)
					{
						Message m = imageHandler.obtainMessage();
						m.what = 2;
						m.arg1 = page;
						m.arg2 = i;
						// load failed have 500 send message
						imageHandler.sendMessageDelayed(m, 500);
					}
				}
				else
				{
					// Clear Img drawables
					onShowImage(page, i, false, null);
				}
			}
		}
	}

	/**
	 * Single writer of thumbnails into the grid. A result for a page other than currPage is thrown
	 * away, and its bitmap is recycled because it will never be shown.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap)
	{
		// 只添加当前页图片
		if (page != currPage)
		{
			if (bitmap != null)
				bitmap.recycle();
			return;
		}
		ArrayList<ImageView> imageViews;
		// The grid is chosen by view1's visibility, so onFling must swap visibility before any
		// load for the new page reports back.
		if (view1.getVisibility() == View.VISIBLE)
		{
			imageViews = imageViewMap.get("view1");
		}
		else
		{
			imageViews = imageViewMap.get("view2");
		}
		if (imageViews != null)
		{
			ImageView iv = imageViews.get(position);
			iv.setImageBitmap(bitmap);
			// discolor shows the placeholder background behind an empty or loading slot; false
			// clears the background.
			if (discolor)
			{
				iv.setBackgroundResource(R.drawable.imageback);
			}
			else
			{
				iv.setBackgroundDrawable(null);
			}
		}
		// The slot's spinner is hidden only once a real bitmap reaches the current page.
		if (bitmap != null && page == currPage)
			processs.get(position).setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(0, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(0, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu.add(0, MENU_UPLOAD, 0, getText(R.string.upload)).setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(0, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(0, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent i;
		switch (item.getItemId())
		{
			case MENU_INFO:
				i = new Intent(this, FeedBack.class);
				startActivity(i);
				return true;
			case MENU_APP:
				// Opens a store search; a device with no app for that URI only logs instead of
				// crashing.
				Uri uri = Uri.parse("market://search?q=pub:ExampleDev");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(it);
				} catch (ActivityNotFoundException e) {
					AWLog.i("no activity to open " + uri);
				}
				return true;
			// Shows the search bar and hides the page label, the menu toggle and the menu bar in
			// its place.
			case MENU_SEARCH:
				searchview.setVisibility(View.VISIBLE);
				if (pageText.getVisibility() == View.VISIBLE)
					pageText.setVisibility(View.GONE);
				if (showmenu.getVisibility() == View.VISIBLE)
					showmenu.setVisibility(View.GONE);
				if (menus.getVisibility() == View.VISIBLE)
					menus.setVisibility(View.GONE);
				return true;
			case MENU_PREFERENCES:
				it = new Intent(this, SettingActivity.class);
				startActivity(it);
				return true;
			case MENU_UPLOAD:
				showDialog(UPLOAD_DIALOG);
				break;
			case MENU_SHARE:
				// The share title comes from InitAppTask, so Share does nothing until those
				// settings have loaded.
				if (StringUtil.isNotNull(app.getShare_app_title()))
				{
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
					shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
					shareIntent.setType("text/plain");
					startActivity(shareIntent);
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Page-turn slides in both directions, plus the fades used to show and hide the top menu bar.
	 */
	public Animation right_in;
	public Animation left_out;
	public Animation in_left;
	public Animation out_right;
	public Animation fade_in;
	public Animation fade_out;

	/**
	 * The listeners tie the menu bar to page turns: arriving on page 1 fades the menu in, any turn
	 * fades out a visible menu, and any turn closes the search bar.
	 */
	public void initAnimation()
	{
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		// While the menu fades in, the menu button and page label are hidden; the menu is made
		// visible only when the fade ends.
		fade_in.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
				if (menus.getVisibility() != View.VISIBLE)
				{
					showmenu.setVisibility(View.GONE);
					pageText.setVisibility(View.GONE);
				}
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				if (menus.getVisibility() != View.VISIBLE)
				{
					menus.setVisibility(View.VISIBLE);
				}
			}
		});
		// At the end of the fade-out the menu is removed and the menu button and page label come
		// back.
		fade_out.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation)
			{
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
				if (menus.getVisibility() == View.VISIBLE)
				{
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
			}
		});

		right_in.setAnimationListener(new Animation.AnimationListener()
		{

			public void onAnimationStart(Animation animation)
			{
				// currPage has already been updated when the animation starts, so this tests the
				// page being turned to.
				if (!(menus.getVisibility() == View.VISIBLE) && currPage == 1)
				{
					menus.startAnimation(fade_in);
				}
				else if (menus.getVisibility() == View.VISIBLE)
				{
					menus.startAnimation(fade_out);
				}
				else if (showmenu.getVisibility() == View.GONE)
				{
					// No fade is under way and the menu button is hidden, so the button and page
					// label are restored directly.
					menus.setVisibility(View.GONE);
					showmenu.setVisibility(View.VISIBLE);
					pageText.setVisibility(View.VISIBLE);
				}
				if (searchview.getVisibility() == View.VISIBLE)
					searchview.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
			}

		});
		in_left.setAnimationListener(new Animation.AnimationListener()
		{

			public void onAnimationStart(Animation animation)
			{
				if (!(menus.getVisibility() == View.VISIBLE) && currPage == 1)
				{
					menus.startAnimation(fade_in);
				}
				else if (menus.getVisibility() == View.VISIBLE)
				{
					menus.startAnimation(fade_out);
				}
				if (searchview.getVisibility() == View.VISIBLE)
					searchview.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation)
			{
			}

			public void onAnimationEnd(Animation animation)
			{
			}
		});
	}

	/**
	 * Sort buttons set the URL type and reload through status 5, so the current category or feed
	 * URL is kept and only the ordering changes.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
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
				new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// The dialog index counts from 0 and pages from 1, so index 2 opens page
						// 3.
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

	private static final String NULL_EXCEPT_STR = "";

	/**
	 * Returning true on the down event keeps the rest of the gesture coming, which tap and fling
	 * detection need.
	 */
	public boolean onDown(MotionEvent e)
	{
		return true;
	}

	public void onShowPress(MotionEvent e)
	{
	}

	// 单击
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Stays -1 for any status outside 1 to 5, and then no photo screen is opened.
		int position = -1;
		switch (app.getStatus())
		{
			case 1:
			case 2:
			case 5:
				// A tap counts only once the current page's list is cached and the tapped slot,
				// mapped to 0 to 3 by get4Position, holds a wallpaper; a tap on the fourth slot of
				// a three-item page is ignored.
				if (DalvonixApp.cache.containsKey(app.currURL(currPage)))
				{
					ArrayList<WallpaperBean> list = DalvonixApp.cache.get(app.currURL(currPage));
					if (list != null && list.size() > 0)
					{
						position = DalvonixTools.get4Position(e.getX(), e.getY());
						if (position >= list.size())
							return false;
					}
					else
					{
						return false;
					}
				}
				else
				{
					return false;
				}
				break;
			case 3:
			case 4:
				List<String> data = app.createCurrPageData(currPage);
				position = DalvonixTools.get4Position(e.getX(), e.getY());
				if (position >= data.size())
					return false;
				break;
		}
		if (position >= 0)
		{
			// The photo screen receives the slot, page and page count rather than the image
			// itself.
			Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}
		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		return false;
	}

	public void onLongPress(MotionEvent e)
	{
	}

	/**
	 * A horizontal fling turns the page. It must move more than 100 px with a speed above 200, and
	 * more than 250 px of vertical drift cancels it.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		AWLog.d("...onFling...");
		// 根据y轴偏移量来判断是否滚动
		if (Math.abs(e1.getY() - e2.getY()) > 250)
		{
			return false;
		}
		// 向左滑动
		if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 200)
		{
			// On the last page a left swipe only shows a toast.
			if (currPage >= pageCount)
			{
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			}
			else
			{
				currPage++;
				// The hidden grid is made visible before onChangeBegin so thumbnails for the new
				// page land in it, and then both grids animate.
				if (view1.getVisibility() == View.VISIBLE)
				{
					view1.setVisibility(View.INVISIBLE);
					view2.setVisibility(View.VISIBLE);
					isNext = true;
					onChangeBegin();
					view1.startAnimation(left_out);
					view2.startAnimation(right_in);
				}
				else
				{
					view2.setVisibility(View.INVISIBLE);
					view1.setVisibility(View.VISIBLE);
					isNext = true;
					onChangeBegin();
					view2.startAnimation(left_out);
					view1.startAnimation(right_in);
				}
			}
		}
		// 向右滑动
		else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200)
		{
			// On page 1 a right swipe only shows a toast.
			if (currPage <= 1)
			{
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
			}
			else
			{
				currPage--;
				if (view1.getVisibility() == View.VISIBLE)
				{
					view2.setVisibility(View.VISIBLE);
					view1.setVisibility(View.INVISIBLE);
					isNext = false;
					onChangeBegin();
					view1.startAnimation(out_right);
					view2.startAnimation(in_left);
				}
				else
				{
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

	public void tolMessage(String message)
	{
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The two page grids; at rest one is VISIBLE and the other INVISIBLE, and each swipe swaps
	 * them.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;
	public GestureDetector mGestureDetector;

	/**
	 * Builds the two four-slot ImageView lists in slot order 0 to 3, and routes touches on both
	 * grids to one GestureDetector, whose callbacks are in this class.
	 */
	private void initMainView()
	{
		int[] imgs1 =
		{ R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++)
		{
			ImageView iv = (ImageView) findViewById(imgs1[i]);
			imageViews1.add(iv);
		}

		int[] imgs2 =
		{ R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++)
		{
			ImageView iv = (ImageView) findViewById(imgs2[i]);
			imageViews2.add(iv);
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);

		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);
		mGestureDetector = new GestureDetector(this);
		view1.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return mGestureDetector.onTouchEvent(event);
			}
		});

		view2.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				return mGestureDetector.onTouchEvent(event);
			}
		});
		// Long-clickable makes the grids claim touch events so the detector sees whole gestures.
		view1.setLongClickable(true);
		view2.setLongClickable(true);
	}

	/**
	 * Pool job that fetches one page's list into DalvonixApp.cache; if the page is still current,
	 * it then shows every thumbnail or queues it for download.
	 */
	class LoadImageListThread implements Runnable
	{
		private int page;

		public LoadImageListThread(int page)
		{
			this.page = page;
		}

		@Override
		public void run()
		{
			// currPage may have changed while the job waited in the pool, so distance is checked
			// again here.
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT)
			{
				// Only the current page shows the main spinner; a preload stays silent.
				if (page == currPage)
				{
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);
				if (!runThreads.contains(url))
				{
					runThreads.add(url);
					ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
					if (result != null && result.size() > 0)
					{
						// The URL leaves runThreads only after the list is cached, so a new
						// request arriving in between finds either the running fetch or the cached
						// list.
						DalvonixApp.cache.put(url, result);
						runThreads.remove(url);
						// 要发送消息的
						if (Math.abs(page - currPage) < 1)
						{
							// Thumbnails are pushed only when the page is still current; a
							// neighbour preload just fills the cache.
							handler.sendEmptyMessage(7);
							for (int i = 0; i < result.size(); i++)
							{
								WallpaperBean bean = result.get(i);
								Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail, false);
								// Cached thumbnails go straight to imageHandler; missing ones each
								// get a LoadImageThread.
								if (bitmap == null)
								{
									app.tpe.execute(new LoadImageThread(page, i));
								}
								else
								{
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
					else
					{
						// On an empty or failed fetch the URL is freed so a later request can try
						// again, and the spinner is cleared if the user is waiting on this page.
						runThreads.remove(url);
						if (page == currPage)
							handler.sendEmptyMessage(7);
					}
				}
			}
		}
	}

	/**
	 * Pool job that downloads one slot's thumbnail and hands it to imageHandler if the page is
	 * still current.
	 */
	private class LoadImageThread implements Runnable
	{
		private int position;
		private int page;

		public LoadImageThread(int page, int position)
		{
			this.page = page;
			this.position = position;
		}

		@Override
		public void run()
		{
			if (Math.abs(page - currPage) <= WILL_LOAD_PAGE_COUNT)
			{
				// For the current page, code 13 puts up the slot's spinner before the download
				// starts.
				if (page == currPage)
				{
					Message m = handler.obtainMessage();
					m.what = 13;
					m.arg1 = position;
					m.sendToTarget();
				}
				String url = NULL_EXCEPT_STR;
				switch (app.getStatus())
				{
					case 1:
					case 2:
					case 5:
						// Server statuses take the thumbnail URL from the cached list; a slot past
						// the list's end gets no URL.
						ArrayList<WallpaperBean> bean = app.getCacheData(page);
						if (bean != null && position < bean.size())
							url = bean.get(position).thumbnail;
						break;
					case 3:
					case 4:
						// Local statuses use the s240 form of the stored photo URL, the same form
						// readCacheForLocal reads.
						List<String> urls = app.createCurrPageData(page);
						if (position < urls.size())
						{
							url = StringUtil.reDoUrl(urls.get(position), "s240");
						}
						break;
				}
				if (StringUtil.isNull(url))
					return;
				// Skipped when another thread is already downloading this URL.
				if (runThreads.contains(url))
					return;
				runThreads.add(url);
				Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false, false);
				runThreads.remove(url);
				if (bitmap == null)
				{
					return;
				}
				// The page is checked again after the download, since the user may have turned
				// away meanwhile; a stale bitmap is recycled here.
				if (page == currPage)
				{
					Message m = imageHandler.obtainMessage();
					m.arg1 = page;
					m.arg2 = position;
					m.obj = bitmap;
					m.what = 5;
					m.sendToTarget();
				}
				else
				{
					bitmap.recycle();
				}
			}
		}
	}

	/**
	 * Looks up the bar, panel and spinner views and attaches click handlers; this class is the
	 * listener for the toolbar controls.
	 */
	private void initView()
	{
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

		int[] processid =
		{ R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
		processs = new ArrayList<ProgressBar>();
		for (int i = 0; i < processid.length; i++)
		{
			ProgressBar process = (ProgressBar) findViewById(processid[i]);
			processs.add(process);
		}
		showmenu = (ImageView) findViewById(R.id.showmenu);
		showmenu.setOnClickListener(this);
		pageText = (TextView) findViewById(R.id.pageText);
		pageText.setOnClickListener(this);
		searchtext = (EditText) findViewById(R.id.searchtext);
		searchview = (RelativeLayout) findViewById(R.id.searchview);
		catelist = (ExpandableListView) findViewById(R.id.catelist);
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
		{
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
			{
				// The flipper advances before the status change, so the category panel closes as
				// the new source starts loading.
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
				// Categories are matched by title: Favorites and History switch to the local
				// lists, and any other opens its source URL as a Latest feed.
				if ("Favorites".equals(ac.getTitle()))
				{
					changeAppStatus(3);
				}
				else if ("History".equals(ac.getTitle()))
				{
					changeAppStatus(4);
				}
				else
				{
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(5);
				}
				return false;
			}
		});
		categallery = (Gallery) findViewById(R.id.categallery);
		// Picking a group in the gallery scrolls the category list to that group.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
	}

	/**
	 * Highlights one of the three sort buttons with white text on the selected shape; any other id
	 * clears all three.
	 */
	void buttonCheck(int id)
	{
		switch (id)
		{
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
	 * With isflinish false this only shows the confirm dialog, whose OK sets the flag and calls
	 * finish() again; the database helper is closed only on that second pass.
	 */
	@Override
	public void finish()
	{
		if (isflinish)
		{
			app.getDb().dbHelper.close();
			super.finish();
		}
		else
		{
			showDialog(FLINISH_APP);
		}
	}

	/**
	 * Runs on the Timer thread every minute and clears the app's private files once there are too
	 * many.
	 */
	class CacheFileMonitorTimer extends TimerTask
	{
		@Override
		public void run()
		{
			String[] files = fileList();
			if (files != null && files.length > 0)
			{
				AWLog.i("curr cache file count :" + files.length);
				// Nothing is deleted below 60 files; at 60 or more, every file whose name does not
				// start with "cate_" is removed, whatever the status.
				if (files.length >= 60)
				{
					for (String path : files)
					{
						if (!path.startsWith("cate_"))
						{
							switch (app.getStatus())
							{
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
	 * Expandable category list: groups are app.categoryTag in order, and children are
	 * app.categoryChild at the same index.
	 */
	class MyAdapter extends BaseExpandableListAdapter
	{
		@Override
		public int getGroupCount()
		{
			return app.categoryTag.size();
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			return app.categoryChild.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition)
		{
			return app.categoryTag.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition)
		{
			return app.categoryChild.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			return childPosition;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorygroup, null);
			}
			TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
			String section = app.categoryTag.get(groupPosition);
			grouptext.setText(section);
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorychild, null);
			}
			// Row shapes follow position within the group: an only child is fully rounded, the
			// first is rounded on top, the last on the bottom, and middle rows are square.
			if (app.categoryChild.get(groupPosition).size() == 1)
			{
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			}
			else
			{
				if (childPosition == 0)
				{
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				}
				else if (isLastChild == true)
				{
					convertView.setBackgroundResource(R.drawable.item_down_radius);
				}
				else
				{
					convertView.setBackgroundResource(R.drawable.item_no_radius);
				}
			}

			ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
			TextView child_text = (TextView) convertView.findViewById(R.id.child_text);
			DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			if ("Favorites".equals(ac.getTitle()))
			{
				child_icon.setImageResource(android.R.drawable.star_big_off);
			}
			else if ("History".equals(ac.getTitle()))
			{
				child_icon.setImageResource(android.R.drawable.ic_menu_recent_history);
			}
			else
			{
				// The cover bitmap is null until LoadCategorysTask fetches it; each fetch triggers
				// notifyDataSetChanged, which redraws the row.
				child_icon.setImageBitmap(ac.getBitmap());
			}
			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
	}

	/**
	 * One gallery item per category group, labelled with the tag.
	 */
	class MyGalleryAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return app.categoryTag.size();
		}

		public Object getItem(int position)
		{
			return app.categoryTag.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.gallery_item, null);
			}
			TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}
	}

	/**
	 * Works out pageCount for the current status, builds the page-picker labels and then shows the
	 * current page, or sends code 11 when there are no pages.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean>
	{
		int CHANGE_VIEW = 0;

		@Override
		protected void onPreExecute()
		{
			// Local lists load from the database without the progress dialog; other statuses show
			// it until onPostExecute.
			switch (app.getStatus())
			{
				case 3:
				case 4:
					break;
				default:
					showDialog(ALERT_LOAD_DATA);
					break;
			}
		}

		@Override
		protected Boolean doInBackground(Integer... params)
		{
			switch (app.getStatus())
			{
				case 1:
				case 5:
				case 2:
					// Server page counts are cached per URL, under the URL for page 0.
					String url = app.currURL(0);
					if (DalvonixApp.pageCache.containsKey(url))
					{
						pageCount = DalvonixApp.pageCache.get(url);
					}
					else
					{
						pageCount = DataCenter.LoadPageCount(url);
						// Only a positive count is cached, so a failed or empty result is fetched
						// again next time.
						if (pageCount > 0)
							DalvonixApp.pageCache.put(url, pageCount);
					}
					break;
				case 3:
				case 4:
					ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
					if (localTemp != null && localTemp.size() > 0)
					{
						app.setLocalPhotos(localTemp);
						// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3
						// pages, and 4 photos give 1.
						pageCount = (localTemp.size() - 1) / 4 + 1;
					}
					else
					{
						app.setLocalPhotos(new ArrayList<String>());
						pageCount = 0;
					}
					break;
			}

			// Labels read as the page string plus a number from 1, e.g. "Page 3" at index 2.
			if (pageCount > 0)
			{
				pagenum = new String[pageCount];
				String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++)
				{
					pagenum[i] = page + " " + (i + 1);
				}
				publishProgress(CHANGE_VIEW);
			}
			else
			{
				// The handler runs code 11 on the main thread even though it is sent from this
				// background method.
				handler.sendEmptyMessage(11);
			}
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			switch (values[0])
			{
				// onChangeBegin touches views, so it runs here on the UI thread rather than in
				// doInBackground.
				case 0:
					onChangeBegin();
					break;
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The progress dialog exists only when onPreExecute showed it, which excludes statuses
			// 3 and 4.
			switch (app.getStatus())
			{
				case 3:
				case 4:
					break;
				default:
					if (loadDataDialog != null && loadDataDialog.isShowing())
					{
						loadDataDialog.dismiss();
					}
			}
		}
	}

	/**
	 * Dialog ids for showDialog; Activity builds each dialog once in onCreateDialog and reuses it,
	 * so the fields below hold that single instance.
	 */
	public final static int ALERT_LOAD_DATA = 1;
	public final static int NO_DATA = 2;
	public final static int FLINISH_APP = 3;
	public final static int NO_SEARCH_DATA = 4;
	public final static int NO_FAVORITE_DATA = 5;
	public final static int NO_HISTORY_DATA = 6;
	private final static int UPLOAD_DIALOG = 7;
	public AlertDialog noHistoryDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog nodataDialog;
	public ProgressDialog loadDataDialog;

	/**
	 * Adds the ad view in a 320 x 52 dp box at the bottom centre of the root layout.
	 */
	public void initAdView()
	{
		// Ad configuration is reused for five minutes, 1000 * 60 * 5 ms.
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		AdWhirlTargeting.setTestMode(false);
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		final float DENSITY = getResources().getDisplayMetrics().density;
		// dp are turned into pixels and rounded: at density 1.5, 320 gives 480 px and 52 gives 78
		// px.
		int width = (int) (320 * DENSITY + 0.5f);
		int height = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(width, height);
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.wallpaperbox);
		layout.addView(adWhirlLayout, adWhirlLayoutParams);
		layout.invalidate();
	}

	/**
	 * Builds each dialog the first time its id is shown and stores the no-data ones in fields so
	 * handler code 12 can dismiss them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case ALERT_LOAD_DATA:
				loadDataDialog = new ProgressDialog(this);
				loadDataDialog.setMessage(getString(R.string.load_data));
				loadDataDialog.setIndeterminate(true);
				loadDataDialog.setCancelable(true);
				dialog = loadDataDialog;
				break;
			case NO_DATA:
				nodataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
				dialog = nodataDialog;
				break;
			case NO_SEARCH_DATA:
				noSearchDataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
				dialog = noSearchDataDialog;
				break;
			// Confirming sets isflinish, so the second finish() call really closes the screen.
			case FLINISH_APP:
				dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						isflinish = true;
						finish();
					}
				}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).create();
				break;
			case NO_FAVORITE_DATA:
				noFavoriteDialog = new AlertDialog.Builder(this).setMessage(R.string.no_favorite_data).create();
				dialog = noFavoriteDialog;
				break;
			case NO_HISTORY_DATA:
				noHistoryDialog = new AlertDialog.Builder(this).setMessage(R.string.no_histroy_data).create();
				dialog = noHistoryDialog;
				break;
			case UPLOAD_DIALOG:
				dialog = new AlertDialog.Builder(this).setTitle(R.string.upload_title).setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
						startActivity(it);
					}
				}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
					}
				}).create();
				break;
		}
		return dialog;
	}

	/**
	 * Loads app settings from the server, stores them on the app object and, when asked, checks
	 * after a delay whether the recommended app is installed.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer>
	{
		final static int ALREADY_INSTALL = 1;
		final static int NEED_UPDATE = 2;
		final static int NEED_INSTALL = 3;
		final static int NET_ERROR = 4;
		final static int NO_ALERT = 5;

		protected Integer doInBackground(Integer... params)
		{
			HttpUtils.requestXML("http://status.example/status.php");
			String result = HttpUtils.requestXML("http://wallpapers.example/setting");
			String locale = Locale.getDefault().getLanguage();
			try
			{
				// An empty or failed response counts as a network error; any missing key throws
				// JSONException, which is handled the same way.
				if (result != null && result.length() > 0)
				{
					JSONObject json = new JSONObject(result);
					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json.getString("recommend_app_version"));
					app.setRecommend_app_icon(json.getString("recommend_app_icon"));
					JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
					JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
					// A device language of "zh" picks the "cn" texts; every other language gets
					// "en".
					if (locale.equals("zh"))
					{
						app.setRecommend_app_title(recommend_app_titles.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
					}
					else
					{
						app.setRecommend_app_title(recommend_app_titles.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
					}
					app.setShare_app(json.getString("share_app"));
					JSONObject share_app_descriptions = json.getJSONObject("share_app_description");
					JSONObject share_app_titles = json.getJSONObject("share_app_title");
					if (locale.equals("zh"))
					{
						app.setShare_app_description(share_app_descriptions.getString("cn"));
						app.setShare_app_title(share_app_titles.getString("cn"));
					}
					else
					{
						app.setShare_app_description(share_app_descriptions.getString("en"));
						app.setShare_app_title(share_app_titles.getString("en"));
					}
					JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");
					if (locale.equals("zh"))
					{
						app.setShare_picture_description(share_picture_descriptions.getString("cn"));
						app.setShare_picture_title(share_picture_titles.getString("cn"));
					}
					else
					{
						app.setShare_picture_description(share_picture_descriptions.getString("en"));
						app.setShare_picture_title(share_picture_titles.getString("en"));
					}
					// A delay of 0 turns off the recommendation check; otherwise the value is a
					// delay in seconds, used in the sleep below.
					long recomment_alert_time = json.getLong("recomment_alert_time");
					if (recomment_alert_time == 0)
					{
						return NO_ALERT;
					}
					else
					{
						// The recommended app's icon must be fetchable first; if it is not, no
						// alert is raised.
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true);
						if (bitmap == null)
						{
							return NET_ERROR;
						}
						else
						{
							try
							{
								// This sleep holds the task's thread for the whole delay, e.g. 30
								// seconds for a value of 30.
								Thread.sleep(1000 * recomment_alert_time);
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							// throws NameNotFoundException when the recommended app is missing
							getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
							return 6;
						}
					}
				}
				else
				{
					return NET_ERROR;
				}
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// A missing package is the case that triggers the install alert.
				AWLog.e("has not this app");
				return NEED_INSTALL;
			}
			catch (JSONException e)
			{
				AWLog.e("Net error ");
				return NET_ERROR;
			}
		}

		/**
		 * Runs on the UI thread; only NEED_INSTALL and NEED_UPDATE produce an action.
		 */
		@Override
		protected void onPostExecute(Integer result)
		{
			Intent it;
			switch (result)
			{
				case ALREADY_INSTALL:
					AWLog.i("Alert already intall");
					break;
				// The alert is broadcast with all recommendation fields, so the receiver needs no
				// further lookup.
				case NEED_INSTALL:
					it = new Intent();
					it.setAction(ALERT_MESSAGE_ACTION);
					it.putExtra("app", app.getRecommend_app());
					it.putExtra("app_version", app.getRecommend_app_version());
					it.putExtra("app_icon", app.getRecommend_app_icon());
					it.putExtra("title", app.getRecommend_app_title());
					it.putExtra("description", app.getRecommend_app_description());
					sendBroadcast(it);
					break;
				case NEED_UPDATE:
					it = new Intent();
					it.setAction(ALERT_MESSAGE_ACTION);
					it.putExtra("app", app.getRecommend_app());
					it.putExtra("app_version", app.getRecommend_app_version());
					it.putExtra("app_icon", app.getRecommend_app_icon());
					it.putExtra("title", app.getRecommend_app_title());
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
}
