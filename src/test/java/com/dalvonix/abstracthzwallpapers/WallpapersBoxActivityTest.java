/*
 * Runs the wallpaper grid screen under Robolectric against the HTTP server that AppTest provides
 * as server, checking paging, the sort tabs, search, the category view, favorites and history, and
 * the no-network dialog. Most tests begin with start(), which builds the activity and waits until
 * page 1's four tiles hold pictures. tilesShown and pageLabel read the visible grid and the page
 * button, so waitFor can poll until a load has finished. Some tests point the http.proxyPort
 * property at a dead or silent port and then set it back to server.port(). Two tests replace the
 * application's tpe pool to control when a queued thumbnail reload runs.
 */
package com.dalvonix.abstracthzwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.adwhirl.AdWhirlLayout;
import com.dalvonix.abstracthzwallpapers.data.DalvonixCategory;
import com.dalvonix.AppTestRunner;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WallpapersBoxActivityTest extends AppTest {

	/** How many of the visible grid's four tiles show a picture. */
	static int tilesShown(WallpapersBoxActivity a) {
		// The screen has two grids, view1 and view2, and the swipe tests act on one and then the
		// other. Only the grid that is showing is counted, so a page that is still loading on the
		// hidden grid does not count.
		int[] ids = a.view1.getVisibility() == View.VISIBLE
				? new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 }
				: new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		int n = 0;
		for (int id : ids) {
			Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
			// Only a BitmapDrawable that holds a bitmap counts, so an empty tile or a drawable of
			// another type is not counted. On the last page, 6/6, this gives 2.
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The button text has the form current/total, for example "1/6".
	 */
	static String pageLabel(WallpapersBoxActivity a) {
		return ((TextView) a.findViewById(R.id.btn_page)).getText().toString();
	}

	static WallpapersBoxActivity start() {
		// setup() takes the activity through create, start and resume, so the first page request
		// has already been sent.
		WallpapersBoxActivity a = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		// Tests built on start() can assume page 1 is fully shown before they act.
		waitFor(() -> tilesShown(a) == 4);
		return a;
	}

	@Test
	public void startShowsFirstPageOfLatestWithAd() {
		WallpapersBoxActivity a = start();
		assertEquals("1/6", pageLabel(a));
		assertTrue(server.requests().contains("GET /pics/all_LATEST/page_1"));
		ViewGroup box = a.findViewById(R.id.wallpaperbox);
		// The ad view is expected as the last child of wallpaperbox.
		assertTrue(box.getChildAt(box.getChildCount() - 1) instanceof AdWhirlLayout);
	}

	@Test
	public void withoutNetworkTheErrorDialogClosesTheApp() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the activity treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		WallpapersBoxActivity a = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.net_err), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted by the click, so isFinishing reflects it.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void swipesAndThePagePickerTurnPages() {
		WallpapersBoxActivity a = start();
		// A leftward swipe (x 250 to 50) turns to the next page, and a rightward one (50 to 250)
		// turns back.
		swipe(a.view1, 250, 50, 200);
		waitFor(() -> tilesShown(a) == 4 && pageLabel(a).equals("2/6"));
		// Page 2 is shown on the other grid, so the swipe back has to be made on view2.
		swipe(a.view2, 50, 250, 200);
		waitFor(() -> tilesShown(a) == 4 && pageLabel(a).equals("1/6"));
		swipe(a.view1, 50, 250, 200);
		// On page 1 a backward swipe only shows a toast and loads nothing.
		assertEquals(a.getString(R.string.firstpage), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btn_page).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		// The picker has one row per page. Rows are zero-based, so row 5 is page 6.
		assertEquals(6, picker.getListView().getAdapter().getCount());
		shadowOf(picker).clickOnItem(5);
		// Page 6 holds 2 pictures, so with 4 per page the list holds 5 × 4 + 2 = 22.
		waitFor(() -> tilesShown(a) == 2 && pageLabel(a).equals("6/6"));
		swipe(a.view1, 250, 50, 200);
		assertEquals(a.getString(R.string.lastpage), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabsReloadFromTheirListsAndHighlight() {
		WallpapersBoxActivity a = start();
		TextView popular = a.findViewById(R.id.btn_popular);
		popular.performClick();
		waitFor(() -> server.requests().contains("GET /pics/all_POPULAR/page_1") && tilesShown(a) == 4);
		// The selected tab is white and the others are black; switching to random turns popular
		// back to black.
		assertEquals(Color.WHITE, popular.getCurrentTextColor());
		assertEquals(Color.BLACK, ((TextView) a.findViewById(R.id.btn_latest)).getCurrentTextColor());
		a.findViewById(R.id.btn_random).performClick();
		waitFor(() -> server.requests().contains("GET /pics/all_RANDOM/page_1") && tilesShown(a) == 4);
		assertEquals(Color.BLACK, popular.getCurrentTextColor());
	}

	@Test
	public void searchBarListsMatchesAndReportsEmptyTextAndNoMatch() {
		WallpapersBoxActivity a = start();
		a.findViewById(R.id.btn_toggle_search).performClick();
		// Toggling swaps the search bar and the menus. The menus are INVISIBLE while search is
		// open, and the search bar is GONE after toggling back.
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_search).getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.view_menus).getVisibility());

		a.findViewById(R.id.btn_search).performClick();
		// Searching with an empty field only shows the input_not_null toast.
		assertEquals(a.getString(R.string.input_not_null), ShadowToast.getTextOfLatestToast());
		a.searchtext.setText("sky");
		a.findViewById(R.id.btn_search).performClick();
		// The "sky" results fill two pages, and the first page shows four tiles.
		waitFor(() -> tilesShown(a) == 4 && pageLabel(a).equals("1/2"));
		a.searchtext.setText("nothing");
		a.findViewById(R.id.btn_search).performClick();
		// The no-results dialog field is null until it is first created, so it is checked before
		// isShowing is called.
		waitFor(() -> a.dialog_no_search_data != null && a.dialog_no_search_data.isShowing());

		a.findViewById(R.id.btn_toggle_search).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.view_menus).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.view_search).getVisibility());
	}

	@Test
	public void goingBackFromAPageWhoseListIsLoadingHidesTheSpinner() throws Exception {
		WallpapersBoxActivity a = start();
		View loading = a.findViewById(R.id.loading);
		// A server that takes the request and never answers keeps page 4's list loading.
		try (ServerSocket silent = new ServerSocket(0)) {
			// Until this is set back, page requests go to the silent socket, which accepts them
			// and never replies.
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			a.findViewById(R.id.btn_page).performClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
			waitFor(() -> loading.getVisibility() == View.VISIBLE);
			// The port is set back before page 1 is picked, so page 1 can still load from the
			// server.
			System.setProperty("http.proxyPort", String.valueOf(server.port()));
			a.findViewById(R.id.btn_page).performClick();
			shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
			shadowOf(Looper.getMainLooper()).idle();
			// The spinner must be hidden on returning to page 1, even though page 4's request is
			// still open.
			assertEquals(View.GONE, loading.getVisibility());
		}
	}

	@Test
	public void aThumbnailReloadQueuedBeforeASwitchToAShorterListIsSkipped() {
		WallpapersBoxActivity a = start();
		a.findViewById(R.id.btn_toggle_search).performClick();
		a.searchtext.setText("rose");
		a.findViewById(R.id.btn_search).performClick();
		// A "rose" search leaves a one-picture list, which shows as 1/1.
		waitFor(() -> tilesShown(a) == 1 && pageLabel(a).equals("1/1"));
		// The pool runs tasks on the looper here, so a crash in one fails the test.
		((DalvonixApp) a.getApplication()).tpe = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>()) {
			@Override
			public void execute(Runnable task) {
				task.run();
			}
		};
		// The reload of slot 4 that the four-picture list queued.
		a.imageHandler.obtainMessage(DalvonixApp.WILL_DOWNLOAD_IMAGE, 1, 3).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, tilesShown(a));
	}

	@Test
	public void aThumbnailReloadQueuedForAPagePastTheEndOfTheLocalListIsSkipped() {
		WallpapersBoxActivity a = start();
		// Going to page 2 first gives a page that lies past the end of the one-item favorites list
		// chosen later.
		swipe(a.view1, 250, 50, 200);
		waitFor(() -> tilesShown(a) == 4 && pageLabel(a).equals("2/6"));
		DalvonixApp app = (DalvonixApp) a.getApplication();
		ThreadPoolExecutor pool = app.tpe;
		List<Runnable> queued = new ArrayList<Runnable>();
		// A busy pool: the reload of page 2 waits in its queue.
		app.tpe = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()) {
			@Override
			public void execute(Runnable task) {
				queued.add(task);
			}
		};
		// Only this reload, for page 2 slot 0, is captured; it does not run yet.
		a.imageHandler.obtainMessage(DalvonixApp.WILL_DOWNLOAD_IMAGE, 2, 0).sendToTarget();
		shadowOf(Looper.getMainLooper()).idle();
		// The real pool is put back before the favorites are opened, so that list and its
		// thumbnail load normally.
		app.tpe = pool;
		app.getDb().savePhoto("http://lh3.ggpht.example/pics/flowers/s480/rose.png", DalvonixApp.APP_STATUS_FAVORITE);
		choose(openCategories(a), 0, 0);
		waitFor(() -> tilesShown(a) == 1 && pageLabel(a).equals("1/1"));
		// Exactly one task was captured, so the favorites load did not go through the recording
		// pool.
		assertEquals(1, queued.size());
		// The stale page-2 reload now runs against the one-item list, and the single tile must
		// stay as it is.
		queued.get(0).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, tilesShown(a));
	}

	@Test
	public void emptySearchKeepsPagingTheShownList() {
		WallpapersBoxActivity a = start();
		a.findViewById(R.id.btn_toggle_search).performClick();
		// The search text is empty, so the search is refused and the 22-picture latest list stays
		// in place.
		a.findViewById(R.id.btn_search).performClick();
		swipe(a.view1, 250, 50, 200);
		// Paging must still work on the list that was already shown.
		waitFor(() -> tilesShown(a) == 4 && pageLabel(a).equals("2/6"));
	}

	/** Opens the category view with btn_tags and waits until its list and covers are shown. */
	static ExpandableListView openCategories(WallpapersBoxActivity a) {
		a.findViewById(R.id.btn_tags).performClick();
		ExpandableListView list = a.findViewById(R.id.catelist);
		// There must be three groups, and the first cover in group 2 must have loaded, before the
		// view counts as ready.
		waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 3
				&& ((DalvonixCategory) list.getExpandableListAdapter().getChild(2, 0)).getBitmap() != null);
		return list;
	}

	static void choose(ExpandableListView list, int group, int child) {
		// The group and child index are packed, then turned into the row's flat position in the
		// expanded list, which performItemClick takes.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	@Test
	public void categoryViewListsSectionsAndLoadsTheChosenSource() {
		WallpapersBoxActivity a = start();
		ViewFlipper flipper = a.findViewById(R.id.viewFlipper);
		ExpandableListView list = openCategories(a);
		// Flipper child 1 is the category view and child 0 is the grid.
		assertEquals(1, flipper.getDisplayedChild());
		// The three group names, with My first.
		assertEquals("[My, Art, Nature]", DalvonixApp.categoryTag.toString());
		// Group 0 child 0 is Favorites.
		assertEquals("Favorites", ((DalvonixCategory) list.getExpandableListAdapter().getChild(0, 0)).getTitle());
		assertEquals(3, ((Gallery) a.findViewById(R.id.categallery)).getAdapter().getCount());

		DalvonixCategory source = (DalvonixCategory) list.getExpandableListAdapter().getChild(1, 0);
		choose(list, 1, 0);
		assertEquals(0, flipper.getDisplayedChild());
		// The host is removed from the source URL because the server records request paths only.
		String path = source.getSourceurl().replace("http://wallpapers.example", "");
		waitFor(() -> server.requests().contains("GET " + path + "_LATEST/page_1") && tilesShown(a) == 4);
		// The first entry of the operation log records the category view with its source URL after
		// a tab.
		assertTrue(((DalvonixApp) a.getApplication()).getDb().showOperateLog().get(0).toString()
				.startsWith("ViewCategory\t" + source.getSourceurl()));

		a.findViewById(R.id.btn_tags).performClick();
		// btn_home returns the flipper to the grid.
		a.findViewById(R.id.btn_home).performClick();
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void categoriesFetchedAgainAfterAFailureHoldOneMyGroup() {
		WallpapersBoxActivity a = start();
		// With the proxy on port 1 the category fetch fails, yet an adapter is still set on the
		// list.
		System.setProperty("http.proxyPort", "1");
		a.findViewById(R.id.btn_tags).performClick();
		waitFor(() -> ((ExpandableListView) a.findViewById(R.id.catelist)).getExpandableListAdapter() != null);
		a.findViewById(R.id.btn_home).performClick();
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		openCategories(a);
		// A second, successful fetch must give exactly one My group, not one added to each try.
		assertEquals("[My, Art, Nature]", DalvonixApp.categoryTag.toString());
	}

	@Test
	public void categoriesShownFromAFailedTryLayOutWhileTheRetryFillsThem() throws InterruptedException {
		WallpapersBoxActivity a = start();
		System.setProperty("http.proxyPort", "1");
		a.findViewById(R.id.btn_tags).performClick();
		waitFor(() -> ((ExpandableListView) a.findViewById(R.id.catelist)).getExpandableListAdapter() != null);
		a.findViewById(R.id.btn_home).performClick();
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		a.findViewById(R.id.btn_tags).performClick();
		// Polls for up to 400 × 10 ms = 4 s until the retry has filled categoryChild with three
		// entries, while the list may still show the failed try's adapter.
		for (int i = 0; i < 400 && DalvonixApp.categoryChild.size() < 3; i++)
			Thread.sleep(10);
		// A layout pass of the shown list, as a frame may give it before SHOW_CATEGORY runs.
		View list = a.findViewById(R.id.catelist);
		// Making the bounds one pixel larger means they change, so the layout pass runs and is not
		// skipped.
		list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1);
		// The test passes if the retried list lays out and fills without an error.
		openCategories(a);
	}

	@Test
	public void favoritesListStoredPicturesAndEmptyHistoryGivesItsDialog() {
		WallpapersBoxActivity a = start();
		DalvonixApp app = (DalvonixApp) a.getApplication();
		// Both favorites are saved at the s480 size, and their thumbnails are requested at s240.
		app.getDb().savePhoto("http://lh3.ggpht.example/pics/sky/s480/noon.png", DalvonixApp.APP_STATUS_FAVORITE);
		app.getDb().savePhoto("http://lh3.ggpht.example/pics/flowers/s480/rose.png", DalvonixApp.APP_STATUS_FAVORITE);
		choose(openCategories(a), 0, 0);
		waitFor(() -> tilesShown(a) == 2 && pageLabel(a).equals("1/1"));
		// The rose thumbnail is fetched at s240 even though it was saved at s480.
		assertTrue(server.requests().contains("GET /pics/flowers/s240/rose.png"));

		// Group 0 child 1 is the history list. It is empty, so a dialog shows and no list is
		// loaded.
		choose(openCategories(a), 0, 1);
		waitFor(() -> a.dialog_no_history_data != null && a.dialog_no_history_data.isShowing());
		// Back on the blank grid, a tile holds no picture: the favorites list is not reopened.
		waitFor(() -> !a.dialog_no_history_data.isShowing());
		a.findViewById(R.id.btn_tags).performClick();
		// Intents started earlier are cleared, so only intents from this tap are checked.
		shadowOf(a).clearNextStartedActivities();
		tap(a.view1, 50, 100);
		// Every intent started by the tap is drained, and none of them may open PhotoActivity.
		for (Intent it; (it = shadowOf(a).getNextStartedActivity()) != null;)
			assertTrue(it.getComponent() == null || !it.getComponent().getClassName().equals(PhotoActivity.class.getName()));
	}
}
