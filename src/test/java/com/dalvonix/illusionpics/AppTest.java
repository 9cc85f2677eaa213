/*
 * Gives each Robolectric test a freshly started WallpaperService, emptied static page caches, and
 * helpers that drive the launcher with touch events and read back its state. start() builds
 * WallpapersBoxActivity and blocks in waitFor until all four tiles of the visible grid hold
 * bitmaps. waitFor alternates advancing the main looper's clock with real sleeps, because pages
 * and pictures are fetched on background threads that post their results back to the looper.
 */
package com.dalvonix.illusionpics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

import wallpaperservice.WallpaperService;

/**
 * Base of the app's tests: a fresh wallpaper-service stand-in and empty page caches for each
 * test, and a bounded wait that runs the main looper while the app's background threads work.
 */
public abstract class AppTest {
	protected WallpaperService server;

	@Before
	public void startServer() throws Exception {
		// Both caches are static fields of DalvonixApp. Emptying them before each test keeps pages
		// fetched by an earlier test from being served without a request.
		DalvonixApp.cache.clear();
		DalvonixApp.pageCache.clear();
		server = WallpaperService.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper in steps of 100 ms of its clock until the condition holds (at most 20 s). */
	protected static void waitFor(BooleanSupplier condition) {
		// The condition is tested before every round, so one that already holds costs no idling.
		// Each round moves the looper clock 100 ms so delayed posts fire, and the 50 ms real sleep
		// gives worker threads time to deliver.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	/** A finger swipe across the view from fromX to toX at height y. */
	protected static void swipe(View view, float fromX, float toX, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// The move lands halfway: a swipe from 250 to 50 passes through 150. The three events are
		// timed 0, 10 and 20 ms after t.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** A finger tap on the view at (x, y). */
	protected static void tap(View view, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The launcher, once its first page of thumbnails is shown. */
	protected static WallpapersBoxActivity start() {
		WallpapersBoxActivity a = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		waitFor(() -> tilesShown(a) == 4);
		return a;
	}

	/** How many of the visible grid's four tiles show a picture. */
	protected static int tilesShown(WallpapersBoxActivity a) {
		// The two grids alternate between pages. Each tile id is reached by adding 0 to 3 to the
		// grid's first id, so each grid's four ids must be consecutive.
		int first = a.view1.getVisibility() == View.VISIBLE ? R.id.img1_0 : R.id.img2_0;
		int n = 0;
		for (int i = 0; i < 4; i++) {
			Drawable d = ((ImageView) a.findViewById(first + i)).getDrawable();
			// A tile counts only when it has a BitmapDrawable holding a bitmap, so an empty or
			// non-bitmap drawable reads as not yet shown.
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
				n++;
			}
		}
		return n;
	}

	protected static String pageLabel(WallpapersBoxActivity a) {
		return ((TextView) a.findViewById(R.id.pageText)).getText().toString();
	}

	/**
	 * The next activity intent started, skipping the recommended-app alert that may come first:
	 * the next one for the class named, or the next one with no class when className is null.
	 */
	protected static Intent started(Activity a, String className) {
		Intent it;
		do {
			it = shadowOf(a).getNextStartedActivity();
		} while (it.getComponent() == null ? className != null : !it.getComponent().getClassName().equals(className));
		return it;
	}
}
