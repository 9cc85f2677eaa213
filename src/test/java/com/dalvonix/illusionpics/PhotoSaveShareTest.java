/*
 * Checks PhotoActivity's save and share buttons on the first picture of page 1. Save must show the
 * SD-card dialog while storage is removed, then write one file into the APPNAME folder once
 * storage is mounted. Share must start an ACTION_SEND intent carrying the server's share texts and
 * a non-empty picture file.
 */
package com.dalvonix.illusionpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.dalvonix.AppTestRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PhotoSaveShareTest extends AppTest {

	@Test
	public void saveWritesThePictureOnlyWithAnSdCard() {
		PhotoActivity p = PhotoActivityTest.openPhoto(50, 100);
		// The storage state is changed only after the photo is open, so only the save click sees
		// it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		p.findViewById(R.id.save).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& p.getString(R.string.check_sdcard).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		p.findViewById(R.id.save).performClick();
		waitFor(() -> (p.getString(R.string.save_success) + " " + DalvonixApp.APPNAME).equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one file is written, since the refused first attempt wrote nothing.
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), DalvonixApp.APPNAME).list().length);
	}

	@Test
	public void shareSendsThePictureWithTheShareTexts() {
		PhotoActivity p = PhotoActivityTest.openPhoto(50, 100);
		DalvonixApp app = (DalvonixApp) p.getApplication();
		// The share texts arrive from the server in the background, so the click waits for them.
		waitFor(() -> app.getShare_app_title() != null);
		p.findViewById(R.id.share).performClick();
		// The share intent names no class, so the first started intent with no component is the
		// one wanted.
		Intent it = started(p, null);
		assertEquals(Intent.ACTION_SEND, it.getAction());
		assertEquals("Great wallpapers", it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I use this wallpaper app. Try it too!", it.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(((Uri) it.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}
}
