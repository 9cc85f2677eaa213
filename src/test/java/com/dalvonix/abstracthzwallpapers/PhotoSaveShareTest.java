package com.dalvonix.abstracthzwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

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
	public void saveWritesThePictureToTheSdCardAndTheMediaStore() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PhotoActivity p = PhotoActivityTest.openPhoto(50, 100);
		p.findViewById(R.id.save).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().startsWith(p.getString(R.string.save_success)));
		Cursor c = p.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		File dir = new File(Environment.getExternalStorageDirectory(), DalvonixApp.APPNAME);
		assertTrue(new File(dir, c.getString(c.getColumnIndex(MediaStore.Images.Media.TITLE))).length() > 0);
		c.close();
		assertTrue(PhotoActivityTest.logged(p).contains("SavePicture\t"));
	}

	@Test
	public void withoutSdCardSaveShowsTheAlert() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		PhotoActivity p = PhotoActivityTest.openPhoto(50, 100);
		p.findViewById(R.id.save).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != p.saveToSDCardDialog);
		assertEquals(p.getString(R.string.check_sdcard), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void shareSendsThePictureFileAndTheMenuTheAppText() {
		PhotoActivity p = PhotoActivityTest.openPhoto(50, 100);
		waitFor(() -> ((DalvonixApp) p.getApplication()).getProp() != null);
		p.findViewById(R.id.share).performClick();
		Intent it = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, it.getAction());
		assertEquals("image/png", it.getType());
		assertEquals("Great wallpapers", it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(new File(((Uri) it.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		shadowOf(p).clickMenuItem(6);
		assertEquals("I use this wallpaper app. Try it too!", shadowOf(p).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}
}
