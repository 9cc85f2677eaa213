/*
 * Checks AlertActivity, which the launcher starts for the recommended app named in the server
 * settings. Its title, message and icon come from those settings. OK opens the app's market
 * details page and finishes, while cancel finishes without starting anything. The second test
 * turns on Robolectric's activity check, so starting the market intent fails with no handler, and
 * OK must still close the alert.
 */
package com.dalvonix.illusionpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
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
		// The alert starts only after the launcher's settings load, so the test waits for a
		// started activity and then takes the AlertActivity intent.
		waitFor(() -> shadowOf(box).peekNextStartedActivity() != null);
		Intent alert = started(box, AlertActivity.class.getName());
		AlertActivity a = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		assertEquals("Recommended app", ((TextView) a.findViewById(R.id.title)).getText().toString());
		assertEquals("Try our recommended app.", ((TextView) a.findViewById(R.id.message)).getText().toString());
		assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.iconView)).getDrawable()).getBitmap());
		a.findViewById(R.id.btn_ok).performClick();
		assertEquals("market://details?id=com.example.recommended", started(a, null).getDataString());
		assertTrue(a.isFinishing());

		// A second alert built from the same intent is used to check cancel.
		AlertActivity b = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		b.findViewById(R.id.btn_cancel).performClick();
		assertTrue(b.isFinishing());
		assertNull(shadowOf(b).getNextStartedActivity());
	}

	@Test
	public void okWithoutAMarketAppClosesTheAlert() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// Only the app extra is given, which is enough for OK to build the market intent.
		Intent alert = new Intent().putExtra("app", "com.example.recommended");
		AlertActivity a = Robolectric.buildActivity(AlertActivity.class, alert).setup().get();
		a.findViewById(R.id.btn_ok).performClick();
		assertTrue(a.isFinishing());
	}
}
