/*
 * Checks the launcher's options menu, info button and back handling through the activities and
 * intents they start. next takes the next started intent, asserts its target class and builds that
 * activity, so a test can inspect the screen the app opens. Menu items are used by id: 4 opens
 * settings, 1 and the info button open the feedback page, 6 shares the app once the server
 * settings are loaded, and 2 opens the publisher search on the market. Back asks for confirmation,
 * and only its positive answer finishes the activity and closes the database.
 */
package com.dalvonix.abstracthzwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;

import com.dalvonix.AppTestRunner;
import com.dalvonix.abstracthzwallpapers.util.DBOperate;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WallpapersBoxMenuTest extends AppTest {

	/** The next activity that a started, which must be of the given class. */
	static <T extends Activity> T next(Activity a, Class<T> type) {
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(type.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(type, it).setup().get();
	}

	@Test
	public void settingsClearHistoryAndTheImageCache() throws Exception {
		WallpapersBoxActivity a = WallpapersBoxActivityTest.start();
		DBOperate db = ((DalvonixApp) a.getApplication()).getDb();
		// One history row and one favorite row let the test show that clearing history removes
		// only the APP_STATUS_HISTORY rows.
		db.savePhoto("http://lh3.ggpht.example/pics/sky/s480/noon.png", DalvonixApp.APP_STATUS_HISTORY);
		db.savePhoto("http://lh3.ggpht.example/pics/sky/s480/dawn.png", DalvonixApp.APP_STATUS_FAVORITE);
		shadowOf(a).clickMenuItem(4);
		SettingActivity s = next(a, SettingActivity.class);
		s.findViewById(R.id.clearhistoryrecords).performClick();
		assertEquals(s.getString(R.string.deletehistorysucc), ShadowToast.getTextOfLatestToast());
		assertTrue(db.showPhoto(DalvonixApp.APP_STATUS_HISTORY, null).isEmpty());
		assertEquals(1, db.showPhoto(DalvonixApp.APP_STATUS_FAVORITE, null).size());

		s.openFileOutput("cate_kept", Context.MODE_PRIVATE).close();
		// At least five files, cate_kept among them, are present before the cache is cleared.
		assertTrue(s.fileList().length >= 5);
		s.findViewById(R.id.clearimagecache).performClick();
		// The cache is cleared off the main thread, so the test waits for deletefilesucc.
		// Afterwards only files whose names start with cate_ remain.
		waitFor(() -> s.getString(R.string.deletefilesucc).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(Arrays.asList(s.fileList()).contains("cate_kept"));
		assertTrue(Arrays.stream(s.fileList()).allMatch(f -> f.startsWith("cate_")));
	}

	@Test
	public void infoButtonAndMenuOpenTheFeedbackPage() {
		WallpapersBoxActivity a = WallpapersBoxActivityTest.start();
		a.findViewById(R.id.info).performClick();
		FeedBack f = next(a, FeedBack.class);
		// The feedback page URL carries WE_NEED as its query.
		assertEquals("https://feedback.example/?r=feedback/home&" + DalvonixApp.WE_NEED,
				shadowOf((WebView) f.findViewById(R.id.feedbackview)).getLastLoadedUrl());
		assertTrue(DalvonixApp.WE_NEED.startsWith("app=4P_AbstractWallpapersA&appid=com.dalvonix.abstracthzwallpapers&v=1.0"));
		shadowOf(a).clickMenuItem(1);
		next(a, FeedBack.class);
	}

	@Test
	public void menuSharesTheAppAndOpensMoreApps() {
		WallpapersBoxActivity a = WallpapersBoxActivityTest.start();
		// Sharing uses the server settings, so the test waits until getProp has them.
		waitFor(() -> ((DalvonixApp) a.getApplication()).getProp() != null);
		shadowOf(a).clickMenuItem(6);
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, it.getAction());
		assertEquals("Great wallpapers", it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I use this wallpaper app. Try it too!", it.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(a).clickMenuItem(2);
		it = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("market://search?q=pub:ExamplePublisher", it.getDataString());
	}

	@Test
	public void shareMenuDoesNothingWithoutTheSettings() {
		// Port 1 makes the settings fetch fail, and item 6 then starts nothing.
		System.setProperty("http.proxyPort", "1");
		WallpapersBoxActivity a = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		shadowOf(a).clickMenuItem(6);
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void backAsksToConfirmAndOkClosesTheDatabaseAndFinishes() {
		WallpapersBoxActivity a = WallpapersBoxActivityTest.start();
		// The writable database is taken before back is pressed, so its closing can be checked
		// after the activity finishes.
		SQLiteDatabase db = ((DalvonixApp) a.getApplication()).getDb().dbHelper.getWritableDatabase();
		a.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.flinishapp), shadowOf(dialog).getMessage().toString());
		// Negative dismisses the dialog and keeps the activity. The second back press reuses the
		// same dialog, whose positive button finishes the activity.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(a.isFinishing());
		a.onBackPressed();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertFalse(db.isOpen());
	}
}
