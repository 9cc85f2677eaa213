package com.dalvonix.abstracthzwallpapers;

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
import com.dalvonix.abstracthzwallpapers.data.DalvonixOperateLog;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PhotoActivityTest extends AppTest {

	/** Starts the launcher and taps the thumbnail at (x, y); returns the photo screen it opens. */
	static PhotoActivity openPhoto(float x, float y) {
		WallpapersBoxActivity box = WallpapersBoxActivityTest.start();
		tap(box.view1, x, y);
		// The recommended-app alert may have been started before; the tap's intent comes after it.
		Intent it;
		do {
			it = shadowOf(box).getNextStartedActivity();
		} while (!it.getComponent().getClassName().equals(PhotoActivity.class.getName()));
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, it).setup().get();
		waitFor(() -> pictureShown(p));
		return p;
	}

	static boolean pictureShown(PhotoActivity p) {
		ImageView view = p.img1.getVisibility() == ImageView.VISIBLE ? p.img1 : p.img2;
		Drawable d = view.getDrawable();
		return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
	}

	static String fullpic(PhotoActivity p, int page, int position) {
		return ((DalvonixApp) p.getApplication()).getCacheData(page).get(position).fullpic;
	}

	static String logged(PhotoActivity p) {
		StringBuilder sb = new StringBuilder();
		for (DalvonixOperateLog log : ((DalvonixApp) p.getApplication()).getDb().showOperateLog()) {
			sb.append(log);
		}
		return sb.toString();
	}

	@Test
	public void tapOpensThePictureRecordsItAndSwipesCrossPages() {
		PhotoActivity p = openPhoto(240, 350);
		String url = fullpic(p, 1, 3);
		assertTrue(server.requests().contains("GET " + url.replace("http://lh3.ggpht.example", "")));
		assertEquals("[" + url + "]", ((DalvonixApp) p.getApplication()).getDb()
				.showPhoto(DalvonixApp.APP_STATUS_HISTORY, null).toString());
		assertTrue(logged(p).contains("ViewPicture\t" + url + "\t"));

		swipe(p.img1, 250, 50, 200);
		waitFor(() -> pictureShown(p) && ((DalvonixApp) p.getApplication()).getCacheData(2) != null
				&& logged(p).contains("ViewPicture\t" + fullpic(p, 2, 0) + "\t"));
		swipe(p.img2, 50, 250, 200);
		waitFor(() -> pictureShown(p));
		swipe(p.img1, 50, 250, 200);
		waitFor(() -> pictureShown(p) && logged(p).contains("ViewPicture\t" + fullpic(p, 1, 2) + "\t"));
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
		star.performClick();
		assertEquals(new ArrayList<String>(), app.getDb().showPhoto(DalvonixApp.APP_STATUS_FAVORITE, null));
		assertEquals(android.R.drawable.btn_star_big_off, shadowOf(star.getDrawable()).getCreatedFromResId());
		assertTrue(logged(p).contains("FavPicture\t" + url + "\t"));
		assertTrue(logged(p).contains("UnFavPicture\t" + url + "\t"));
	}

	@Test
	public void starOnAPageWhoseListIsNotLoadedAsksToWait() {
		PhotoActivity p = openPhoto(240, 350);
		DalvonixApp app = (DalvonixApp) p.getApplication();
		System.setProperty("http.proxyPort", "1");
		waitFor(() -> app.tpe.getActiveCount() == 0 && app.tpe.getQueue().isEmpty());
		DalvonixApp.cache.remove(app.currURL(2));
		swipe(p.img1, 250, 50, 200);
		p.findViewById(R.id.favorite).performClick();
		assertEquals(p.getString(R.string.loadmore), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsWallpaperGivesThePictureToTheWallpaperManager() {
		PhotoActivity p = openPhoto(240, 100);
		p.findViewById(R.id.wallpaper).performClick();
		waitFor(() -> p.getString(R.string.setwallsucc).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(shadowOf(WallpaperManager.getInstance(p)).getBitmap(WallpaperManager.FLAG_SYSTEM));
		assertTrue(logged(p).contains("SetPicture\t"));
	}
}
