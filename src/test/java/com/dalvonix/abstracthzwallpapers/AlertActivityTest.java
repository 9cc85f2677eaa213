package com.dalvonix.abstracthzwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvonix.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AlertActivityTest extends AppTest {

	@Test
	public void settingsLeadToTheRecommendedAppAlertWhoseOkOpensTheMarket() {
		WallpapersBoxActivity box = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		waitFor(() -> shadowOf(box.getApplication()).peekNextStartedActivity() != null);
		Intent alert = shadowOf(box.getApplication()).getNextStartedActivity();
		assertEquals(AlertActivity.class.getName(), alert.getComponent().getClassName());
		AlertActivity a = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		assertEquals("Recommended app", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("Try our recommended app.", ((TextView) a.findViewById(R.id.message)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.iconView)).getDrawable()).getBitmap());
		a.findViewById(R.id.btn_ok).performClick();
		assertEquals("market://details?id=com.example.recommended", shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(a.isFinishing());

		AlertActivity b = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		b.findViewById(R.id.btn_cancel).performClick();
		assertTrue(b.isFinishing());
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void okWithoutAStoreAppClosesTheAlert() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent alert = new Intent(RuntimeEnvironment.getApplication(), AlertActivity.class)
				.putExtra("app", "com.example.recommended").putExtra("app_icon", "http://api.example/icon.png");
		AlertActivity a = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		a.findViewById(R.id.btn_ok).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void noAlertWhenTheRecommendedAppIsInstalled() throws Exception {
		PackageInfo installed = new PackageInfo();
		installed.packageName = "com.example.recommended";
		WallpapersBoxActivity box = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		shadowOf(box.getPackageManager()).installPackage(installed);
		waitFor(() -> server.requests().contains("GET /icon.png"));
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(box.getApplication()).getBroadcastIntents().isEmpty());
	}
}
