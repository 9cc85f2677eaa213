/*
 * Drives the wallpaper box activity under Robolectric through its options menu and its back key,
 * checking where each path leads. The settings screen clears history records and then the image
 * cache. The info item loads the feedback page, the share and more-apps items start send and view
 * intents, and back asks before it finishes. Each test opens the activity with start() and takes
 * the activity or intent that was started through started(). waitFor is used only where a result
 * arrives after the click.
 */
package com.dalvonix.illusionpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.dalvonix.AppTestRunner;
import com.dalvonix.illusionpics.util.DBOperate;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WallpapersBoxMenuTest extends AppTest {

	@Test
	public void settingsClearHistoryAndTheImageCache() {
		WallpapersBoxActivity box = start();
		DBOperate db = ((DalvonixApp) box.getApplication()).getDb();
		// One history row and one favorite row, so the counts after clearing show that only the
		// history type was removed.
		db.savePhoto("http://lh3.ggpht.example/pics/sky/s480/noon.png", DalvonixApp.APP_STATUS_HISTORY);
		db.savePhoto("http://lh3.ggpht.example/pics/sky/s480/dawn.png", DalvonixApp.APP_STATUS_FAVORITE);
		// Item 4 opens SettingActivity; that intent is used to build a settings activity whose
		// buttons can be clicked.
		shadowOf(box).clickMenuItem(4);
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class, started(box, SettingActivity.class.getName())).setup().get();
		s.findViewById(R.id.clearhistoryrecords).performClick();
		assertEquals(s.getString(R.string.deletehistorysucc), ShadowToast.getTextOfLatestToast());
		assertTrue(db.showPhoto(DalvonixApp.APP_STATUS_HISTORY, null).isEmpty());
		assertEquals(1, db.showPhoto(DalvonixApp.APP_STATUS_FAVORITE, null).size());
		// The cache must hold files before the clearing, or the zero-length check at the end would
		// prove nothing.
		assertTrue(new File(DalvonixApp.CACHE_PATH).list().length > 0);
		s.findViewById(R.id.clearimagecache).performClick();
		// The cache toast is awaited instead of asserted at once, because the deletion completes
		// after the click returns.
		waitFor(() -> s.getString(R.string.deletefilesucc).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, new File(DalvonixApp.CACHE_PATH).list().length);
	}

	@Test
	public void infoLoadsTheFeedbackPageWithTheAppsParameters() {
		WallpapersBoxActivity box = start();
		shadowOf(box).clickMenuItem(1);
		FeedBack f = Robolectric.buildActivity(FeedBack.class, started(box, FeedBack.class.getName())).setup().get();
		String url = shadowOf((WebView) f.findViewById(R.id.feedbackview)).getLastLoadedUrl();
		// Only the prefix up to key= is pinned, so the key value is not checked; the agent is
		// matched with contains because its Android release is left open.
		assertTrue(url, url.startsWith("https://feedback.example/?r=feedback/home&app=4P_" + DalvonixApp.APPNAME
				+ "A&appid=com.dalvonix.illusionpics&v=1.0&lang=en&deviceid=" + DalvonixApp.DEVICEID + "&key="));
		assertTrue(url, url.contains("&agent=4P_" + DalvonixApp.APPNAME + "A/1.0(Android "));
	}

	@Test
	public void menuSharesTheAppAndOpensMoreApps() {
		WallpapersBoxActivity box = start();
		// Share is clicked only once the app holds its share title, since the subject and text
		// checked below must be loaded by then.
		waitFor(() -> ((DalvonixApp) box.getApplication()).getShare_app_title() != null);
		shadowOf(box).clickMenuItem(6);
		Intent it = started(box, null);
		assertEquals(Intent.ACTION_SEND, it.getAction());
		assertEquals("Great wallpapers", it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I use this wallpaper app. Try it too!", it.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(box).clickMenuItem(2);
		it = started(box, null);
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals("market://search?q=pub:SamplePublisher", it.getDataString());
	}

	@Test
	public void backAsksToConfirmExit() {
		WallpapersBoxActivity box = start();
		box.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button must keep the activity running and the positive one must finish it;
		// the main looper is idled after each click so queued work runs before isFinishing is
		// read.
		assertEquals(box.getString(R.string.flinishapp), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(box.isFinishing());
		box.onBackPressed();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(box.isFinishing());
	}
}
