/*
 * Drives PhotoActivity the way the launcher opens it. A tapped thumbnail's started intent is
 * replayed into a new PhotoActivity. The tests then check the full-picture request, the history
 * and favourite rows in the app's database, swipes that cross page boundaries, and setting the
 * wallpaper. Helpers read the visible picture, a cached bean and the newest history row through
 * the DalvonixApp instance.
 */
package com.dalvonix.illusionpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.dalvonix.AppTestRunner;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PhotoActivityTest extends AppTest {

	/** Starts the launcher and taps the thumbnail at (x, y); returns the photo screen it opens. */
	static PhotoActivity openPhoto(float x, float y) {
		WallpapersBoxActivity box = start();
		// (50, 100) opens position 0 and (240, 350) opens position 3 of page 1, as the tests'
		// fullpic lookups show.
		tap(box.view1, x, y);
		// The recommended-app alert may have been started before; the tap's intent comes after it.
		Intent it;
		do {
			it = shadowOf(box).getNextStartedActivity();
		} while (!it.getComponent().getClassName().equals(PhotoActivity.class.getName()));
		// Robolectric only records started intents, so the photo screen is built from the recorded
		// intent here.
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, it).setup().get();
		waitFor(() -> pictureShown(p));
		return p;
	}

	static boolean pictureShown(PhotoActivity p) {
		// The screen alternates two image views between pictures, so whichever is visible is
		// checked.
		ImageView view = p.img1.getVisibility() == ImageView.VISIBLE ? p.img1 : p.img2;
		Drawable d = view.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	static String fullpic(PhotoActivity p, int page, int position) {
		return ((DalvonixApp) p.getApplication()).getCacheData(page).get(position).fullpic;
	}

	static String lastViewed(PhotoActivity p) {
		// Row 0 is taken as the latest view. The swipe test relies on showPhoto listing the newest
		// history entry first.
		return ((DalvonixApp) p.getApplication()).getDb().showPhoto(DalvonixApp.APP_STATUS_HISTORY, null).get(0);
	}

	@Test
	public void tapOpensThePictureRecordsItInHistoryAndSwipesCrossPages() {
		PhotoActivity p = openPhoto(240, 350);
		String url = fullpic(p, 1, 3);
		// The request log holds paths only, so the image host is stripped before matching.
		assertTrue(server.requests().contains("GET " + url.replace("http://lh3.ggpht.example", "")));
		assertEquals("[" + url + "]", ((DalvonixApp) p.getApplication()).getDb()
				.showPhoto(DalvonixApp.APP_STATUS_HISTORY, null).toString());

		// Position 3 is the last on page 1, so a leftward swipe moves to page 2, position 0. That
		// page's list must load into the cache before the picture and history update.
		swipe(p.img1, 250, 50, 200);
		waitFor(() -> pictureShown(p) && ((DalvonixApp) p.getApplication()).getCacheData(2) != null
				&& lastViewed(p).equals(fullpic(p, 2, 0)));
		// Swiping right from page 2, position 0 returns to page 1, position 3. The next right
		// swipe reaches position 2, with the views alternating img2, then img1.
		swipe(p.img2, 50, 250, 200);
		waitFor(() -> pictureShown(p));
		swipe(p.img1, 50, 250, 200);
		waitFor(() -> pictureShown(p) && lastViewed(p).equals(fullpic(p, 1, 2)));
	}

	@Test
	public void starAddsAndRemovesTheFavourite() {
		PhotoActivity p = openPhoto(50, 100);
		String url = fullpic(p, 1, 0);
		DalvonixApp app = (DalvonixApp) p.getApplication();
		ImageView star = p.findViewById(R.id.favorite);
		star.performClick();
		assertEquals("[" + url + "]", app.getDb().showPhoto(DalvonixApp.APP_STATUS_FAVORITE, null).toString());
		assertEquals(android.R.drawable.btn_star_big_on, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertEquals(p.getString(R.string.favorite_succ), ShadowToast.getTextOfLatestToast());
		// The second click toggles the same picture back out, leaving the favourites empty and the
		// star off.
		star.performClick();
		assertEquals(new ArrayList<String>(), app.getDb().showPhoto(DalvonixApp.APP_STATUS_FAVORITE, null));
		assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void starOnAPageWhoseListIsStillLoadingStoresNothing() {
		DalvonixApp app = (DalvonixApp) RuntimeEnvironment.getApplication();
		// Sets up the launcher's state by hand so that only page 1's list is cached. The status,
		// URL and sort suffix must be set before currURL(1) builds the key.
		app.setStatus(DalvonixApp.APP_STATUS_LAUNCHER);
		app.setCurrUrl(app.getString(R.string.default_url));
		app.setUrlType("_LATEST");
		DalvonixApp.cache.put(app.currURL(1), DataCenter.GetImageList(app.currURL(1)));
		Intent it = new Intent(app, PhotoActivity.class).putExtra("position", 3).putExtra("pageCount", 6).putExtra("currPage", 1);
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, it).setup().get();
		// With no wait, page 2's list is still missing when the star is pressed, so no favourite
		// may be written.
		swipe(p.img1, 250, 50, 200);
		p.findViewById(R.id.favorite).performClick();
		assertEquals(new ArrayList<String>(), app.getDb().showPhoto(DalvonixApp.APP_STATUS_FAVORITE, null));
	}

	@Test
	public void setAsWallpaperGivesThePictureToTheWallpaperManager() {
		PhotoActivity p = openPhoto(240, 100);
		p.findViewById(R.id.wallpaper).performClick();
		waitFor(() -> p.getString(R.string.setwallsucc).equals(ShadowToast.getTextOfLatestToast()));
		// The wallpaper manager records the bitmap it was given for the system flag.
		assertNotNull(shadowOf(WallpaperManager.getInstance(p)).getBitmap(WallpaperManager.FLAG_SYSTEM));
	}
}
