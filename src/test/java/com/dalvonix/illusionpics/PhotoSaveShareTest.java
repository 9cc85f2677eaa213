package com.dalvonix.illusionpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dalvonix.AppTestRunner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PhotoSaveShareTest extends AppTest {

	/** Starts the launcher, taps its top-left thumbnail and shows the photo screen it opens. */
	static PhotoActivity openPhoto() {
		WallpapersBoxActivity box = start();
		long t = SystemClock.uptimeMillis();
		box.view1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		box.view1.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 50, 100, 0));
		PhotoActivity p = Robolectric.buildActivity(PhotoActivity.class, started(box, PhotoActivity.class.getName())).setup().get();
		waitFor(() -> ((ImageView) p.findViewById(R.id.img1)).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) ((ImageView) p.findViewById(R.id.img1)).getDrawable()).getBitmap() != null);
		return p;
	}

	@Test
	public void saveWritesThePictureOnlyWithAnSdCard() {
		PhotoActivity p = openPhoto();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		p.findViewById(R.id.save).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& p.getString(R.string.check_sdcard).equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		p.findViewById(R.id.save).performClick();
		waitFor(() -> (p.getString(R.string.save_success) + " " + DalvonixApp.APPNAME).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, new File(Environment.getExternalStorageDirectory(), DalvonixApp.APPNAME).list().length);
	}

	@Test
	public void shareSendsThePictureWithTheShareTexts() {
		PhotoActivity p = openPhoto();
		DalvonixApp app = (DalvonixApp) p.getApplication();
		waitFor(() -> app.getShare_app_title() != null);
		p.findViewById(R.id.share).performClick();
		Intent it = started(p, null);
		assertEquals(Intent.ACTION_SEND, it.getAction());
		assertEquals("Great wallpapers", it.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("I use this wallpaper app. Try it too!", it.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new File(((Uri) it.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
	}
}
