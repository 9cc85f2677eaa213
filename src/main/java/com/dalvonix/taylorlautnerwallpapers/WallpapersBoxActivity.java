/*
 * Runs a paged wallpaper browser that shows four thumbnails per page, taken either from server
 * lists (latest, search, or a category with a sort order) or from locally stored favorites and
 * history, next to a category list held in a ViewFlipper. changeAppStatus records the mode in the
 * shared app object and starts LoadPageCountTask. That task sets pageCount and calls
 * onChangeBegin, which fills the visible grid from cached data or queues work on the two Handlers.
 * The Handlers run LoadImageListThread and LoadImageThread on app.tpe, and those post bitmaps back
 * to onShowImage. The fields currPage and pageCount, plus the runThreads vector, link the
 * background work to the screen: work for pages more than one away from currPage is dropped, and
 * bitmaps that arrive for any other page are recycled. Horizontal flings page by swapping the two
 * grids view1 and view2, and a timer prunes cached image files once a minute.
 */
package com.dalvonix.taylorlautnerwallpapers;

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
import com.dalvonix.taylorlautnerwallpapers.data.DalvonixCategory;
import com.dalvonix.taylorlautnerwallpapers.data.WallpaperBean;
import com.dalvonix.taylorlautnerwallpapers.util.AWLog;
import com.dalvonix.taylorlautnerwallpapers.util.DalvonixTools;
import com.dalvonix.taylorlautnerwallpapers.util.HttpUtils;
import com.dalvonix.taylorlautnerwallpapers.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpapersBoxActivity extends Activity implements View.OnClickListener, GestureDetector.OnGestureListener {
	/**
	 * Item ids for the options menu; onCreateOptionsMenu adds them and onOptionsItemSelected
	 * switches on them.
	 */
	private static final int MENU_INFO = 1;
	private static final int MENU_APP = 2;
	private static final int MENU_SEARCH = 3;
	private static final int MENU_PREFERENCES = 4;
	private static final int MENU_UPLOAD = 5;
	private static final int MENU_SHARE = 6;
	private static final int WILL_LOAD_PAGE_COUNT = 1;
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; the public ones are also what
	 * the Handler picks from when a mode has no pages.
	 */
	public static final int ALERT_LOAD_DATA = 1;
	public static final int NO_DATA = 2;
	public static final int FLINISH_APP = 3;
	public static final int NO_SEARCH_DATA = 4;
	public static final int NO_FAVORITE_DATA = 5;
	public static final int NO_HISTORY_DATA = 6;
	private static final int UPLOAD_DIALOG = 7;

	/**
	 * Suffixes handed to app.setUrlType by the three sort buttons and by category selection; the
	 * app object combines them into the list URLs.
	 */
	private static final String LATEST = "_LATEST";
	private static final String POPULAR = "_POPULAR";
	private static final String RANDOM = "_RANDOM";

	/**
	 * Broadcast action sent by InitAppTask when a recommended app should be announced.
	 */
	private static final String ALERT_MESSAGE_ACTION = "com.dalvonix.taylorlautnerwallpapers.alert";

	public GestureDetector mGestureDetector;

	public ProgressDialog loadDataDialog;
	public AlertDialog nodataDialog;
	public AlertDialog noSearchDataDialog;
	public AlertDialog noFavoriteDialog;
	public AlertDialog noHistoryDialog;
	private DalvonixApp app;
	private TextView popularbutton, latestbutton, randombutton;
	private ProgressBar loading;
	/**
	 * One spinner per grid slot, indexed by slot position 0 to 3; showImageProcess shows a spinner
	 * and onShowImage hides it once a bitmap lands.
	 */
	private ArrayList<ProgressBar> processs;
	private ImageView showmenu;
	private ImageButton searchbutton;
	public static EditText searchtext;

	private LinearLayout menus;
	private RelativeLayout searchview;
	private TextView pageText;
	/**
	 * Labels for the page-picker dialog, rebuilt by LoadPageCountTask each time a positive page
	 * count is found; it stays null until the first such count.
	 */
	private String[] pagenum;
	/**
	 * URLs whose list or image download is in progress, shared by all worker threads; a worker
	 * skips a URL already present, so two slots or prefetches never fetch the same URL at once
	 * through this path.
	 */
	private Vector<String> runThreads = new Vector<String>();
	/**
	 * Number of pages in the current mode, written by LoadPageCountTask; the Handlers accept only
	 * pages from 1 to this value.
	 */
	public int pageCount;
	/**
	 * Page shown now, counted from 1; workers compare their page with it before and after a
	 * download to decide whether the result is still wanted.
	 */
	public int currPage;
	/**
	 * The two four-slot grids used alternately; the visible one is the target of onShowImage, and
	 * a fling swaps them.
	 */
	public RelativeLayout view1;
	public RelativeLayout view2;

	private ViewFlipper viewFlipper;
	private ExpandableListView catelist;
	private MyAdapter myAdapter;
	private Gallery categallery;
	private MyGalleryAdapter galleryAdapter;

	// App status: 1 latest, 2 search, 3 favorites, 4 history, 5 category / sort change
	Handler handler = new Handler() {
		// Runs on the main thread, so every view change requested by a worker thread goes through
		// this switch or through imageHandler.
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 6: // show loading indicator
				loading.setVisibility(View.VISIBLE);
				break;
			case 7: // hide loading indicator
				loading.setVisibility(View.GONE);
				break;
			case 11: // no pages to show
				// Assigning currPage inside the loop keeps page equal to currPage, so onShowImage
				// clears all four slots of the visible grid and leaves the pager in a 1 of 1
				// state.
				for (int i = 0; i < 4; i++) {
					currPage = 1;
					pageCount = 1;
					onShowImage(1, i, false, null);
				}

				// Picks the empty-result dialog for the current mode; modes 1 and 5 share the
				// generic no-data message.
				switch (app.getStatus()) {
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
				// The empty-result dialog is dismissed on its own: message 12 fires 2000 ms later.
				Message message = handler.obtainMessage();
				message.what = 12;
				handler.sendMessageDelayed(message, 2000);

				break;
			case 13: // show image progress
				showImageProcess(msg.arg1);
				break;
			case 12: // close the "no data" alert

				// Dismisses whichever dialog message 11 opened. Except in search mode, it also
				// flips the ViewFlipper once more; search mode instead puts focus back in the
				// search box so the user can retype.
				switch (app.getStatus()) {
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
				case 5:
					if (nodataDialog != null) {
						nodataDialog.dismiss();
						viewFlipper.showNext();
					}
					break;
				}

				break;
			case 15: // load a neighbouring page's image list if not cached
				final int page = msg.arg1;
				// Accepts only a real page within one of the current page; with currPage 3 and
				// pageCount 10, pages 2, 3 and 4 pass, while a request for page 0 from page 1 is
				// dropped here.
				if (page > 0 && page <= pageCount) {
					if (Math.abs(page - currPage) <= 1) {
						// Prefetch runs only when the page's list is not cached yet; message 16
						// below fetches even when a cached copy exists.
						if (app.getCacheData(page) == null) {
							app.tpe.execute(new LoadImageListThread(page));
						}
					}
				}
				break;
			case 16: // load a page's image list
				final int page3 = msg.arg1;
				if (page3 > 0 && page3 <= pageCount) {
					if (Math.abs(page3 - currPage) <= 1) {
						AWLog.i("Load list:" + page3);
						app.tpe.execute(new LoadImageListThread(page3));
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Drives CacheFileMonitorTimer, which startJob schedules; onDestroy cancels it.
	 */
	Timer timer = new Timer();

	/**
	 * Queues and delivers single thumbnails; message 2 re-checks the page window when it is
	 * handled, because it is posted with a 500 ms delay and the user may have paged away in
	 * between.
	 */
	Handler imageHandler = new Handler() {
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case 2: // load one thumbnail
				int page = msg.arg1;
				if (page > 0 && page <= pageCount && Math.abs(page - currPage) <= 1) {
					app.tpe.execute(new LoadImageThread(page, msg.arg2));
				} else {
					// An out-of-window request returns before super.handleMessage, so nothing
					// further happens for it.
					return;
				}
				break;
			case 5: // show a loaded thumbnail
				final Bitmap bitmap = (Bitmap) msg.obj;
				// A null bitmap puts the placeholder background on the slot; a real bitmap clears
				// the background.
				onShowImage(msg.arg1, msg.arg2, bitmap == null, bitmap);
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Works out how many pages the current mode has, off the main thread, then hands over to
	 * onChangeBegin through publishProgress so the grid is filled on the main thread.
	 */
	private class LoadPageCountTask extends AsyncTask<Integer, Integer, Boolean> {

		int CHANGE_VIEW = 0;

		/**
		 * Favorites and history are read from the local database, so only server modes get the
		 * blocking progress dialog.
		 */
		protected void onPreExecute() {

			// 历史 收藏 都不展示进度
			switch (app.getStatus()) {
			case 3:
				break;
			case 4:
				break;
			default:

				showDialog(ALERT_LOAD_DATA);
			}
		}

		/**
		 * Server modes cache the page count per first-page URL (currURL(0)). Only positive counts
		 * are stored, so a failed or empty lookup is retried next time. Local modes load the
		 * stored photo list into the app object and derive the count from it.
		 */
		@Override
		protected Boolean doInBackground(Integer... params) {
			switch (app.getStatus()) {
			case 1:
			case 2:
			case 5:

				String url = app.currURL(0);
				if (app.pageCache.containsKey(url)) {
					pageCount = app.pageCache.get(url);
				} else {
					pageCount = DataCenter.LoadPageCount(url);
					if (pageCount > 0) {
						app.pageCache.put(url, pageCount);
					}
				}
				break;
			case 3:
			case 4:
				ArrayList<String> localTemp = app.getDb().showPhoto(app.getStatus(), null);
				if (localTemp != null && localTemp.size() > 0) {
					app.setLocalPhotos(localTemp);
					// Four photos per page, rounded up: 9 photos give (9 - 1) / 4 + 1 = 3 pages,
					// and 8 photos give 7 / 4 + 1 = 2.
					pageCount = (localTemp.size() - 1) / 4 + 1;
				} else {
					app.setLocalPhotos(new ArrayList<String>());
					pageCount = 0;
				}
				break;
			}
			// Builds labels such as the page string followed by 1, 2 and so on for the picker.
			// With zero pages, message 11 resets the grid and shows the empty dialog instead of
			// calling onChangeBegin.
			if (pageCount > 0) {
				pagenum = new String[pageCount];
				final String page = getString(R.string.page);
				for (int i = 0; i < pageCount; i++) {
					pagenum[i] = page + " " + (i + 1);
				}

				publishProgress(CHANGE_VIEW);
			} else {
				handler.sendEmptyMessage(11);
			}
			return true;

		}

		protected void onProgressUpdate(Integer... values) {
			onChangeBegin();
		}

		/**
		 * Closes the progress dialog only in modes that opened it in onPreExecute.
		 */
		protected void onPostExecute(Boolean result) {
			switch (app.getStatus()) {
			case 3:
				break;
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
	 * Loads the category tree from the category URL. The returned map carries a "tags" list and a
	 * "data" map from tag to categories. categoryChild is built in tag order, so group index i in
	 * the adapters always matches tag i.
	 */
	class LoadCategorysTask extends AsyncTask<Boolean, Integer, Boolean> {

		public final int SHOW_CATEGORY = 1;
		public final int SHOW_CATEGORY_IMAGE = 2;

		/**
		 * The tree is published before any cover image is fetched, so the list appears at once.
		 * Covers are then downloaded one by one, and each cover that arrives triggers a refresh.
		 * Favorites and History are skipped here because getChildView gives them built-in icons.
		 */
		@SuppressWarnings("unchecked")
		protected Boolean doInBackground(Boolean... flag) {

			final HashMap datas = DataCenter.getCategoryList(getString(R.string.category_url));
			if (datas != null && datas.size() > 0) {
				final HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) datas.get("data");
				app.categoryTag = (ArrayList<String>) datas.get("tags");
				app.categoryChild = new ArrayList<ArrayList<DalvonixCategory>>();
				for (String tag : app.categoryTag) {
					app.categoryChild.add(data.get(tag));
				}
				publishProgress(SHOW_CATEGORY);
				for (int i = 0; i < app.categoryChild.size(); i++) {
					ArrayList<DalvonixCategory> acs = app.categoryChild.get(i);
					for (int j = 0; j < acs.size(); j++) {
						DalvonixCategory ac = (DalvonixCategory) acs.get(j);
						if ("Favorites".equals(ac.getTitle()) || "History".equals(ac.getTitle())) {
						} else {
							String url = ac.getCover();
							Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, true, true);
							if (bitmap != null) {
								ac.setBitmap(bitmap);
								publishProgress(SHOW_CATEGORY_IMAGE);
							}
						}

					}
				}
			}

			return true;

		}

		protected void onProgressUpdate(Integer... values) {
			switch (values[0]) {
			case SHOW_CATEGORY:
				myAdapter = new MyAdapter();
				catelist.setAdapter(myAdapter);

				galleryAdapter = new MyGalleryAdapter();
				// The tag gallery is only worth showing with three or more groups; with two or
				// fewer it is hidden and never gets an adapter.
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
			default:
				break;
			}
		}

	}

	/**
	 * Reads remote settings for sharing and for a recommended app, then decides whether to
	 * broadcast an install prompt for that app.
	 */
	private class InitAppTask extends AsyncTask<Integer, String, Integer> {

		// 已经安装并且是对应的版本
		final static int ALREADY_INSTALL = 1;
		// 没安装和版本对应的软件
		final static int NEED_UPDATE = 2;
		// 没安装该软件
		final static int NEED_INSTALL = 3;
		// 网络问题
		final static int NET_ERROR = 4;
		// 不提示
		final static int NO_ALERT = 5;

		/**
		 * The first request's reply is ignored. A null or empty settings reply, or any
		 * JSONException from a missing key, ends as NET_ERROR. A zero alert time ends as NO_ALERT,
		 * with the titles and share texts already stored.
		 */
		@Override
		protected Integer doInBackground(Integer... params) {

			int status = ALREADY_INSTALL;
			HttpUtils.requestXML("http://status.example/status.php");
			String result = HttpUtils.requestXML("http://settings.example/setting");
			String localeValue = Locale.getDefault().getLanguage();

			try {
				if (result == null || result.length() <= 0) {
					status = NET_ERROR;
				} else {
					// 获取 推荐应用下载包名 和广播时间
					JSONObject json = new JSONObject(result);

					app.setRecommend_app(json.getString("recommend_app"));
					app.setRecommend_app_version(json.getString("recommend_app_version"));
					app.setRecommend_app_icon(json.getString("recommend_app_icon"));

					JSONObject recommend_app_titles = json.getJSONObject("recommend_app_title");
					final JSONObject recommend_app_descriptions = json.getJSONObject("recommend_app_description");
					// Only the language "zh" picks the cn strings; every other locale falls back
					// to "en".
					if (localeValue.equals("zh")) {
						app.setRecommend_app_title(recommend_app_titles.getString("cn"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("cn"));
					} else {
						app.setRecommend_app_title(recommend_app_titles.getString("en"));
						app.setRecommend_app_description(recommend_app_descriptions.getString("en"));
					}

					app.setShare_app(json.getString("share_app"));
					JSONObject share_app_descriptions = json.getJSONObject("share_app_description");
					JSONObject share_app_titles = json.getJSONObject("share_app_title");
					if (localeValue.equals("zh")) {
						app.setShare_app_description(share_app_descriptions.getString("cn"));
						app.setShare_app_title(share_app_titles.getString("cn"));
					} else {
						app.setShare_app_description(share_app_descriptions.getString("en"));
						app.setShare_app_title(share_app_titles.getString("en"));
					}

					JSONObject share_picture_titles = json.getJSONObject("share_picture_title");
					JSONObject share_picture_descriptions = json.getJSONObject("share_picture_description");
					if (localeValue.equals("zh")) {
						app.setShare_picture_description(share_picture_descriptions.getString("cn"));
						app.setShare_picture_title(share_picture_titles.getString("cn"));
					} else {
						app.setShare_picture_description(share_picture_descriptions.getString("en"));
						app.setShare_picture_title(share_picture_titles.getString("en"));
					}

					// The alert time is treated as seconds: 30 becomes Thread.sleep(30000) on this
					// worker thread. The wait starts only after the app icon has been cached, and
					// a failed icon download ends as NET_ERROR.
					long recomment_alert_time = json.getLong("recomment_alert_time");
					// 如果没有值 就不用再发布消息
					if (recomment_alert_time == 0) {
						status = NO_ALERT;
					} else {
						Bitmap iconBitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, app.getRecommend_app_icon(), false, true);
						if (iconBitmap == null) {
							status = NET_ERROR;
						} else {
							try {
								// After the wait, getPackageInfo throws NameNotFoundException when
								// the recommended package is absent, and the catch below turns
								// that into NEED_INSTALL. When the package is installed, status
								// becomes 6, which no case in onPostExecute matches, so nothing is
								// broadcast.
								Thread.sleep(1000 * recomment_alert_time);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							// 判断要推荐的app是否安装没安装给出提示
							getPackageManager().getPackageInfo(app.getRecommend_app(), 0);
							// installed: nothing is announced
							status = 6;
						}
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				status = NEED_INSTALL;
				AWLog.e("has not this app");
			} catch (JSONException e) {
				status = NET_ERROR;
				AWLog.e("Net error ");
			}

			return status;
		}

		protected void onPostExecute(Integer status) {

			// NEED_UPDATE and NEED_INSTALL send the same broadcast carrying the app, version,
			// icon, title and description; the other statuses are only logged.
			switch (status) {
			case ALREADY_INSTALL:
				AWLog.i("Alert already intall");
				break;
			case NEED_UPDATE:
				Intent it2 = new Intent();
				it2.setAction(ALERT_MESSAGE_ACTION);
				it2.putExtra("app", app.getRecommend_app());
				it2.putExtra("app_version", app.getRecommend_app_version());
				it2.putExtra("app_icon", app.getRecommend_app_icon());
				it2.putExtra("title", app.getRecommend_app_title());
				it2.putExtra("description", app.getRecommend_app_description());
				sendBroadcast(it2);
				break;
			case NEED_INSTALL:
				Intent it = new Intent();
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

	/**
	 * Downloads one thumbnail for a page and slot, and posts it to imageHandler only if that page
	 * is still current by the time the download ends.
	 */
	private class LoadImageThread implements Runnable {
		private int page;

		private int position;

		public LoadImageThread(int page, int position) {
			this.page = page;
			this.position = position;
		}

		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				// Only the visible page shows a per-slot spinner; neighbouring pages load
				// silently.
				if (page == currPage) {
					Message msg = handler.obtainMessage();
					msg.what = 13;
					msg.arg1 = position;
					msg.sendToTarget();
				}

				String url = "";

				// Server modes take the thumbnail URL from the cached list for that page. Local
				// modes take the stored URL and derive its s240 variant with reDoUrl. If the slot
				// has no entry, url stays empty and nothing is fetched.
				switch (app.getStatus()) {
				case 1:
				case 2:
				case 5:
					ArrayList<WallpaperBean> bean = app.getCacheData(page);

					if (bean != null && position < bean.size()) {
						url = bean.get(position).thumbnail;
					}
					break;
				case 4:
				case 3:
					List<String> urls = app.createCurrPageData(page);
					if (position < urls.size()) {
						url = urls.get(position);
						url = StringUtil.reDoUrl(url, "s240");
					}
					break;
				default:
					break;
				}

				if (!StringUtil.isNull(url)) {
					if (!runThreads.contains(url)) {
						runThreads.add(url);
						Bitmap bitmap = DalvonixTools.cacheImage(WallpapersBoxActivity.this, url, false, false);

						runThreads.remove(url);
						if (bitmap != null) {
							// currPage is read again because the user may have paged during the
							// download; a bitmap for a page no longer shown is recycled at once.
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
		}
	}

	/**
	 * Fetches the wallpaper list for one page and stores it in app.cache under that page's URL.
	 * For the visible page it also shows each thumbnail.
	 */
	class LoadImageListThread implements Runnable {
		private int page;

		public LoadImageListThread(int page) {
			this.page = page;
		}

		public void run() {
			if (Math.abs(page - currPage) <= 1) {
				// 如果当前页数据加载 则显示进度
				if (page == currPage) {
					handler.sendEmptyMessage(6);
				}
				String url = app.currURL(page);

				// A URL already in runThreads means another worker is fetching the same list, so
				// this run ends without touching the spinner.
				if (!runThreads.contains(url)) {
					runThreads.add(url);

					ArrayList<WallpaperBean> result = DataCenter.GetImageList(url);
					runThreads.remove(url);

					if (result != null && result.size() > 0) {
						app.cache.put(url, result);

						// The test is true only when page equals currPage, so prefetched
						// neighbours are cached but not drawn. For the current page, thumbnails
						// found by readImage are posted at once, and each missing one gets its own
						// LoadImageThread.
						if (Math.abs(page - currPage) < 1) {
							handler.sendEmptyMessage(7);
							for (int position = 0; position < result.size(); position++) {
								WallpaperBean bean = result.get(position);
								Bitmap bitmap = DalvonixTools.readImage(WallpapersBoxActivity.this, bean.thumbnail, false);
								if (bitmap == null) {
									app.tpe.execute(new LoadImageThread(page, position));
								} else {
									Message msg = imageHandler.obtainMessage();
									msg.arg1 = page;
									msg.arg2 = position;
									msg.obj = bitmap;
									msg.what = 5;
									msg.sendToTarget();
								}

							}
						}
					} else {
						// A failed or empty list still hides the spinner, but only if that spinner
						// belongs to the visible page.
						if (page == currPage) {
							handler.sendEmptyMessage(7);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs on the Timer thread every minute. Once the app's private files reach 60 or more, it
	 * deletes every file whose name does not start with "cate_", so category covers survive; 59
	 * files are left alone. In any mode other than 1 to 5 nothing is deleted.
	 */
	class CacheFileMonitorTimer extends TimerTask {

		@Override
		public void run() {
			// Clears cached images once there are too many files
			String[] files = fileList();
			if (files != null && files.length > 0) {
				AWLog.i("curr cache file count :" + files.length);
				if (files.length >= 60) {
					for (String path : files) {
						if (!path.startsWith("cate_")) {
							switch (app.getStatus()) {
							case 1:
							case 2:
							case 5:
								WallpapersBoxActivity.this.deleteFile(path);
								break;
							case 3:
							case 4:
								WallpapersBoxActivity.this.deleteFile(path);
								break;
							default:
								break;
							}
						}
					}
				}
			}

		}

	}

	/**
	 * Feeds the horizontal tag strip, one item per category tag; selecting an item jumps catelist
	 * to the matching group.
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
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.gallery_item, null);
			}
			final TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
			grouptext.setText(app.categoryTag.get(position));
			return convertView;
		}

	}

	/**
	 * Feeds the expandable category list from categoryTag (the groups) and categoryChild (the
	 * children). Both lists must have the same length and order, which LoadCategorysTask ensures.
	 */
	class MyAdapter extends BaseExpandableListAdapter {

		@Override
		public int getGroupCount() {
			return app.categoryTag.size();
		}

		@Override
		public int getChildrenCount(int position) {
			return app.categoryChild.get(position).size();
		}

		@Override
		public Object getGroup(int position) {
			return app.categoryTag.get(position);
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
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorygroup, null);
			}

			final TextView grouptext = (TextView) convertView.findViewById(R.id.grouptext);
			final String section = app.categoryTag.get(groupPosition);
			grouptext.setText(section);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(WallpapersBoxActivity.this, R.layout.categorychild, null);
			}

			// Rounds the corners to match the child's place in its group: a lone child gets all
			// corners rounded, the first child only the top ones, the last only the bottom ones,
			// and middle children none.
			if (app.categoryChild.get(groupPosition).size() == 1) {
				convertView.setBackgroundResource(R.drawable.item_all_radius);
			} else {
				if (childPosition == 0) {
					convertView.setBackgroundResource(R.drawable.item_up_radius);
				} else if (isLastChild) {
					convertView.setBackgroundResource(R.drawable.item_down_radius);
				} else {
					convertView.setBackgroundResource(R.drawable.item_no_radius);
				}
			}

			final ImageView child_icon = (ImageView) convertView.findViewById(R.id.child_icon);
			final TextView child_text = (TextView) convertView.findViewById(R.id.child_text);
			final DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
			child_text.setText(ac.getTitle());
			// The two local entries always use platform icons. Other categories show their
			// downloaded cover, which stays null until LoadCategorysTask has fetched it.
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
	 * requestWindowFeature must come before setContentView. The init methods look up views, so
	 * they must run after the layout is set. changeAppStatus(1) comes last because it starts the
	 * network checks and loading that use those views.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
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
	 * Switches the browsing mode and starts loading page 1 for it. Mode 1 also runs startJob,
	 * which performs the whole startup sequence.
	 */
	private void changeAppStatus(int status) {
		// A search with empty text is refused before the mode changes, so the previous mode and
		// its pages stay as they are.
		if (status == 2 && searchtext.getText().length() == 0) {
			tolMessage(getString(R.string.input_not_null));
			return;
		}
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
			if ((searchtext.getText().length() == 0)) {
				tolMessage(getString(R.string.input_not_null));
			} else {
				// Hides the soft keyboard so the results grid is not covered.
				final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(searchtext.getApplicationWindowToken(), 0);
				buttonCheck(3);
				currPage = 1;
				new LoadPageCountTask().execute(0);
			}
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
			currPage = 1;
			new LoadPageCountTask().execute(0);
			break;

		}
	}

	/**
	 * Shows the slot's spinner and clears the slot to the placeholder background while its
	 * thumbnail downloads.
	 */
	private void showImageProcess(final int position) {
		processs.get(position).setVisibility(View.VISIBLE);
		onShowImage(currPage, position, true, null);
	}

	/**
	 * Without an active network, this only shows an error dialog, whose button sets isflinish so
	 * finish closes right away without the exit prompt. Otherwise it starts the cache pruning
	 * timer, the page count, the category load and the settings check.
	 */
	private void startJob() {
		final ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connec.getActiveNetworkInfo() == null) {
			new AlertDialog.Builder(WallpapersBoxActivity.this).setTitle(R.string.net_err_title).setMessage(R.string.net_err)
					.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							isflinish = true;
							finish();
						}
					}).show();
		} else {
			CacheFileMonitorTimer task = new CacheFileMonitorTimer();
			// Pruning starts one minute after start and repeats every minute until the timer is
			// cancelled.
			timer.schedule(task, 1 * 60 * 1000, 1 * 60 * 1000);
			new LoadPageCountTask().execute(0);
			new LoadCategorysTask().execute(true);
			// On Honeycomb and later, plain execute runs AsyncTasks one after another. Sending
			// InitAppTask to the thread pool keeps its long sleep from holding up the page count
			// and category tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new InitAppTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
			} else {
				new InitAppTask().execute(0);
			}
		}
	}

	public void onDestroy() {
		super.onDestroy();
		AWLog.i("onDestory...");
		// Cancelling stops the pruning task.
		if (timer != null)
			timer.cancel();
	}

	private boolean isNext;

	/**
	 * Prefetches the neighbouring pages' lists through message 15, in the direction of travel
	 * first. After a forward fling, page + 1 is requested at 2 s and page - 1 at 3 s; going back
	 * reverses the delays. From page 1, the request for page 0 is rejected by the Handler's range
	 * check.
	 */
	private void willLoadMore(final int page) {
		int time1 = 2000, time2 = 3000;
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
	 * Fills the visible grid for currPage from the mode's data source, updates the pager text
	 * (page 3 of 10 shows "3/10"), then schedules the neighbour prefetch.
	 */
	void onChangeBegin() {
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			// 读取网络数据
			readCacheForServer(currPage);
			break;
		case 4:
		case 3:
			// 读取 本地照片
			readCacheForLocal(currPage);
			break;
		default:
			break;
		}
		pageText.setText(currPage + "/" + pageCount);

		willLoadMore(currPage);
	}

	/**
	 * Fills up to four slots from the local photo list. Each slot reads the s240 variant from the
	 * local cache. A missed slot asks imageHandler for a download after 500 ms, and slots past the
	 * end of the list are cleared.
	 */
	private void readCacheForLocal(final int page) {
		List<String> data = app.createCurrPageData(page);
		loading.setVisibility(View.GONE);
		for (int position = 0; position < 4; position++) {
			if (position < data.size()) {
				final String url = data.get(position);
				String small_file_path = StringUtil.reDoUrl(url, "s240");
				Bitmap bitmap = DalvonixTools.readImage(this, small_file_path, false);
				onShowImage(page, position, true, bitmap);
				if (bitmap == null) {
					Message msg = imageHandler.obtainMessage();
					msg.what = 2;
					msg.arg1 = page;
					msg.arg2 = position;
					imageHandler.sendMessageDelayed(msg, 500L);
				}
			} else {
				onShowImage(page, position, false, null);
			}
		}
	}

	/**
	 * Without a cached list for the page, the four slots are cleared and message 16 asks for the
	 * list after 500 ms; LoadImageListThread then fills the slots. With a cached list, cached
	 * thumbnails are shown at once, and any missing ones are fetched after 500 ms.
	 */
	private void readCacheForServer(int page) {
		ArrayList<WallpaperBean> beans = app.getCacheData(page);
		if (beans == null) {
			for (int position = 0; position < 4; position++) {
				onShowImage(page, position, false, null);
			}
			Message msg = handler.obtainMessage();
			msg.what = 16;
			msg.arg1 = page;
			handler.sendMessageDelayed(msg, 500L);
			return;
		} else {
			// A list fetch for a page the user has left sends no hide message, so it is hidden here.
			loading.setVisibility(View.GONE);
			for (int position = 0; position < 4; position++) {
				if (position < beans.size()) {
					final WallpaperBean bean = beans.get(position);
					final String url = bean.thumbnail;

					Bitmap bitmap = DalvonixTools.readImage(this, url, false);
					onShowImage(page, position, bitmap == null, bitmap);
					if (bitmap == null) {
						Message msg = imageHandler.obtainMessage();
						msg.what = 2;
						msg.arg1 = page;
						msg.arg2 = position;
						imageHandler.sendMessageDelayed(msg, 500L);
					}
				} else {
					onShowImage(page, position, false, null);
				}
			}
		}
	}

	/**
	 * Holds the four slot ImageViews of each grid under "view1" and "view2", so onShowImage can
	 * pick the grid that is visible.
	 */
	private HashMap<String, ArrayList<ImageView>> imageViewMap;

	private void initMainView() {
		// 初始化显示视图
		final int[] imgs1 = new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 };
		final ArrayList<ImageView> imageViews1 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs1.length; i++) {
			imageViews1.add((ImageView) findViewById(imgs1[i]));
		}

		final int[] imgs2 = new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		final ArrayList<ImageView> imageViews2 = new ArrayList<ImageView>();
		for (int i = 0; i < imgs2.length; i++) {
			imageViews2.add((ImageView) findViewById(imgs2[i]));
		}

		imageViewMap = new HashMap<String, ArrayList<ImageView>>();
		imageViewMap.put("view1", imageViews1);
		imageViewMap.put("view2", imageViews2);
		view1 = (RelativeLayout) findViewById(R.id.view1);
		view2 = (RelativeLayout) findViewById(R.id.view2);

		// Both grids pass touches to one GestureDetector that reports to this activity. Because
		// onDown returns true, each grid receives the rest of the touch sequence, so flings and
		// taps get detected.
		mGestureDetector = new GestureDetector(this);
		view1.setOnTouchListener(new View.OnTouchListener() {
			@Override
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

	private void initView() {

		// 分类操作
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

		final int[] processid = new int[] { R.id.process0, R.id.process1, R.id.process2, R.id.process3 };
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
		// Tapping a category flips back to the grid. Favorites and History switch to local modes.
		// Any other category sets its source URL, resets the sort to latest and reloads in mode 5.
		// Returning false leaves the click unconsumed.
		catelist.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				viewFlipper.showNext();
				DalvonixCategory ac = app.categoryChild.get(groupPosition).get(childPosition);
				if ("Favorites".equals(ac.getTitle())) {
					changeAppStatus(3);
				} else if ("History".equals(ac.getTitle())) {
					changeAppStatus(4);
				} else {
					app.setCurrUrl(ac.getSourceurl());
					app.setUrlType(LATEST);
					buttonCheck(R.id.latest);
					changeAppStatus(5);

				}
				return false;
			}
		});

		categallery = (Gallery) findViewById(R.id.categallery);
		// Highlights the chosen tag and scrolls the list to the same group index.
		categallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				view.setBackgroundResource(R.drawable.button_all_radius_unselect);
				catelist.setSelectedGroup(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}

	/**
	 * Highlights one of the three sort buttons and greys the other two; any other id greys all
	 * three.
	 */
	void buttonCheck(int resid) {
		switch (resid) {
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
			break;

		}
	}

	/**
	 * Builds the six-item options menu; each item's id is matched in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MENU_INFO, 0, getText(R.string.info)).setIcon(android.R.drawable.ic_menu_info_details).setAlphabeticShortcut('I');
		menu.add(Menu.NONE, MENU_APP, 0, getText(R.string.more_app)).setIcon(R.drawable.google_android_market).setAlphabeticShortcut('A');
		menu.add(Menu.NONE, MENU_SEARCH, 0, getText(R.string.search)).setIcon(android.R.drawable.ic_menu_search).setAlphabeticShortcut('Q');
		menu
				.add(Menu.NONE, MENU_UPLOAD, 0, getText(R.string.upload))
				.setIcon(android.R.drawable.ic_menu_upload).setAlphabeticShortcut('U');
		menu.add(Menu.NONE, MENU_SHARE, 0, getText(R.string.share)).setIcon(android.R.drawable.ic_menu_share).setAlphabeticShortcut('S');
		menu.add(Menu.NONE, MENU_PREFERENCES, 0, getText(R.string.setting)).setIcon(android.R.drawable.ic_menu_preferences).setAlphabeticShortcut('P');

		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean flag = false;

		switch (item.getItemId()) {
		case MENU_INFO:
			Intent i = new Intent(this, FeedBack.class);
			startActivity(i);
			flag = true;
			break;
		case MENU_APP:

			// If no app can handle the market link, the exception is only logged and the menu
			// still counts as handled.
			Uri uri = Uri.parse("market://search?q=pub:ExamplePublisher");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			try {
				startActivity(it);
			} catch (ActivityNotFoundException e) {
				AWLog.i("no activity to open " + uri);
			}
			flag = true;
			break;
		case MENU_SEARCH:
			// Opens the search bar and hides the pager text, menu toggle and sort menu so they do
			// not overlap it.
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
			flag = true;
			break;
		case MENU_UPLOAD:
			// Upload first shows a licence dialog; UploadActivity opens only from that dialog's OK
			// button.
			showDialog(UPLOAD_DIALOG);
			flag = super.onOptionsItemSelected(item);
			break;

		case MENU_PREFERENCES:
			Intent it2 = new Intent(this, SettingActivity.class);
			startActivity(it2);
			flag = true;
			break;
		case MENU_SHARE:
			// Sharing does nothing until InitAppTask has stored a share title from the settings
			// reply.
			if (StringUtil.isNotNull(app.getShare_app_title())) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, app.getShare_app_title());
				shareIntent.putExtra(Intent.EXTRA_TEXT, app.getShare_app_description());
				shareIntent.setType("text/plain");
				startActivity(shareIntent);
			}
			flag = true;
			break;

		default:
			flag = super.onOptionsItemSelected(item);
			break;
		}

		return flag;
	}

	public Animation right_in, left_out, in_left, out_right, fade_out, fade_in;

	/**
	 * Loads the paging and fade animations and hooks their listeners. The listeners keep the sort
	 * menu, menu toggle, pager text and search bar in step with page changes.
	 */
	public void initAnimation() {
		right_in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		left_out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
		in_left = AnimationUtils.loadAnimation(this, R.anim.push_in_left);
		out_right = AnimationUtils.loadAnimation(this, R.anim.push_out_right);
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// When the fade-in starts on a hidden menu, the toggle and pager text are hidden; the menu
		// itself becomes visible when the fade ends.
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

		// When the fade-out ends, the menu is hidden and the toggle and pager text come back.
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

			// When a page slides in, the sort menu fades in if it is hidden and the page is 1, and
			// fades out if it is showing. If the menu is hidden and the toggle is gone (for
			// example after opening search), the toggle and pager text are restored. The search
			// bar is always closed.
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
		});

		in_left.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {

			}

			public void onAnimationStart(Animation animation) {
				// Paging back from 2 to 1 lands here with currPage already 1, so a hidden sort
				// menu fades back in; a visible one fades out on any other backward page.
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
	 * Routes clicks from the header views. The three sort buttons set the URL type and reload in
	 * mode 5, and the tags and menu buttons flip between the grid and the category list.
	 */
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.showmenu:
			menus.startAnimation(fade_in);
			break;
		case R.id.tags: {
			viewFlipper.showNext();
		}

			break;

		case R.id.latest: {
			buttonCheck(R.id.latest);
			app.setUrlType(LATEST);
			changeAppStatus(5);
		}

			break;
		case R.id.popular: {
			buttonCheck(R.id.popular);
			app.setUrlType(POPULAR);
			changeAppStatus(5);
		}

			break;
		case R.id.random: {
			buttonCheck(R.id.random);
			app.setUrlType(RANDOM);
			changeAppStatus(5);
		}

			break;
		case R.id.searchbutton: {
			changeAppStatus(2);
		}
			break;
		case R.id.pageText: {

			// The picker lists the labels built by LoadPageCountTask; choosing item 0 shows page
			// 1, with no slide animation.
			new AlertDialog.Builder(this).setTitle(R.string.page_num).setIcon(R.drawable.book).setItems(pagenum, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					currPage = which + 1;
					onChangeBegin();
				}
			}).show();
			break;
		}

		case R.id.menubutton: {
			viewFlipper.showNext();
		}
			break;
		}
	}

	/**
	 * Returning true on down is what lets the detector see the rest of the gesture, so flings and
	 * taps are delivered.
	 */
	public boolean onDown(MotionEvent e) {
		return true;
	}

	public void onShowPress(MotionEvent e) {

	}

	/**
	 * Maps the tap to a grid slot with get4Position and opens PhotoActivity with the slot, page
	 * count and current page, but only when that slot holds an item. It returns false whether or
	 * not the tap was used.
	 */
	public boolean onSingleTapUp(MotionEvent e) {
		int position = -1;
		switch (app.getStatus()) {
		case 1:
		case 2:
		case 5:
			if (!app.cache.containsKey(app.currURL(currPage))) {
				return false;
			}
			final ArrayList<WallpaperBean> beans = app.cache.get(app.currURL(currPage));

			if (beans == null || beans.size() <= 0) {
				return false;
			}
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= beans.size()) {
				return false;
			}
			break;
		case 4:
		case 3:
			List<String> data = app.createCurrPageData(currPage);
			position = DalvonixTools.get4Position(e.getX(), e.getY());
			if (position >= data.size()) {
				return false;
			}
			break;
		default:
			break;
		}
		if (position >= 0) {
			final Intent i = new Intent(this, PhotoActivity.class);
			i.putExtra("position", position);
			i.putExtra("pageCount", pageCount);
			i.putExtra("currPage", currPage);
			startActivity(i);
		}

		return false;
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}

	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

		AWLog.d("...onFling...");

		// Swipes with more than 250 px of vertical travel are ignored. A page turn needs more than
		// 100 px horizontally at over 200 px/s: a swipe from x 400 to x 250 moves 150 px left and
		// goes to the next page.
		if ((Math.abs((e1.getY() - e2.getY())) > 250)) {
			return false;
		}

		if ((e1.getX() - e2.getX()) > 100 && Math.abs(velocityX) > 200) {

			if (currPage >= pageCount) {
				DalvonixTools.tolMessage(this, getString(R.string.lastpage));
			} else {
				currPage += 1;
				// The grids swap visibility before onChangeBegin, so onShowImage writes the new
				// page's images into the grid that is sliding in. isNext tells willLoadMore to
				// prefetch the next page first.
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

		} else if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 200) {
			if (currPage <= 1) {
				DalvonixTools.tolMessage(this, getString(R.string.firstpage));
			} else {
				// Backward turn: same swap order as above, with isNext false so the previous page
				// is prefetched first.
				currPage -= 1;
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

	public void tolMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Draws a result into one slot of the visible grid, but only for the current page; a bitmap
	 * for any other page is recycled. discolor chooses between the placeholder background and no
	 * background, and the slot's spinner is hidden only when a real bitmap arrives.
	 */
	private void onShowImage(int page, int position, boolean discolor, Bitmap bitmap) {
		if (page != currPage) {
			if (bitmap != null) {
				bitmap.recycle();
			}
		} else {

			ArrayList<ImageView> imageViews = null;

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
	}

	/**
	 * The first finish asks for confirmation through the FLINISH_APP dialog. Its OK button sets
	 * isflinish and calls finish again, which closes the database helper and then really finishes.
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
	 * Adds an AdWhirl banner at the bottom centre of the root layout. The 320 x 52 dp banner size
	 * is converted to pixels with rounding; at density 1.5 that is (int)(480.5) = 480 by
	 * (int)(78.5) = 78.
	 */
	public void initAdView() {
		// Ad configuration expires after 5 minutes
		AdWhirlManager.setConfigExpireTimeout(1000 * 60 * 5);
		// true means enable test mode
		AdWhirlTargeting.setTestMode(false);
		// Instantiate a new layout
		AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, getString(R.string.adwhirl_key));
		// Banner size scaled to the screen density
		final float DENSITY = getResources().getDisplayMetrics().density;
		int adWhirlLayoutWidth = (int) (320 * DENSITY + 0.5f);
		int adWhirlLayoutHeight = (int) (52 * DENSITY + 0.5f);
		RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(adWhirlLayoutWidth, adWhirlLayoutHeight);
		// Set alignment rules which will place the AdWhirlLayout in the bottom
		// center
		// of the screen.
		adWhirlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		adWhirlLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout wallpaperbox = (RelativeLayout) findViewById(R.id.wallpaperbox);
		wallpaperbox.addView(adWhirlLayout, adWhirlLayoutParams);
		wallpaperbox.invalidate();
	}

	/**
	 * Set only by a confirmed exit or the no-network dialog; finish checks it to decide between
	 * closing and asking.
	 */
	private boolean isflinish = false;

	/**
	 * Builds each dialog the first time its id is shown, and keeps references to the loading and
	 * empty-result dialogs so later code can dismiss them. The loading dialog can be cancelled by
	 * the user, and both Cancel buttons simply close their dialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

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
			nodataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_data).create();
			dialog = nodataDialog;
			break;
		case NO_SEARCH_DATA:
			noSearchDataDialog = new AlertDialog.Builder(this).setMessage(R.string.no_search_data).create();
			dialog = noSearchDataDialog;
			break;
		case FLINISH_APP:
			dialog = new AlertDialog.Builder(this).setMessage(R.string.flinishapp).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					isflinish = true;
					finish();
				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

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
			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.upload_title)
				.setMessage(R.string.upload_licensed).setPositiveButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent it = new Intent(WallpapersBoxActivity.this, UploadActivity.class);
					startActivity(it);

				}
			}).setNegativeButton(R.string.alert_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).create();
			break;
		}
		return dialog;
	}

}
