package com.dalvonix.abstracthzwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.adwhirl.AdWhirlLayout;
import com.dalvonix.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class WallpapersBoxActivityTest extends AppTest {

	/** How many of the visible grid's four tiles show a picture. */
	static int tilesShown(WallpapersBoxActivity a) {
		int[] ids = a.view1.getVisibility() == android.view.View.VISIBLE
				? new int[] { R.id.img1_0, R.id.img1_1, R.id.img1_2, R.id.img1_3 }
				: new int[] { R.id.img2_0, R.id.img2_1, R.id.img2_2, R.id.img2_3 };
		int n = 0;
		for (int id : ids) {
			Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null) {
				n++;
			}
		}
		return n;
	}

	static String pageLabel(WallpapersBoxActivity a) {
		return ((TextView) a.findViewById(R.id.btn_page)).getText().toString();
	}

	static WallpapersBoxActivity start() {
		WallpapersBoxActivity a = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		waitFor(() -> tilesShown(a) == 4);
		return a;
	}

	@Test
	public void startShowsFirstPageOfLatestWithAd() {
		WallpapersBoxActivity a = start();
		assertEquals("1/6", pageLabel(a));
		assertTrue(server.requests().contains("GET /pics/all_LATEST/page_1"));
		ViewGroup box = a.findViewById(R.id.wallpaperbox);
		assertTrue(box.getChildAt(box.getChildCount() - 1) instanceof AdWhirlLayout);
	}

	@Test
	public void withoutNetworkTheErrorDialogClosesTheApp() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		WallpapersBoxActivity a = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.net_err), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void swipesAndThePagePickerTurnPages() {
		WallpapersBoxActivity a = start();
		swipe(a.view1, 250, 50, 200);
		waitFor(() -> tilesShown(a) == 4 && pageLabel(a).equals("2/6"));
		swipe(a.view2, 50, 250, 200);
		waitFor(() -> tilesShown(a) == 4 && pageLabel(a).equals("1/6"));
		swipe(a.view1, 50, 250, 200);
		assertEquals(a.getString(R.string.firstpage), ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.btn_page).performClick();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(6, picker.getListView().getAdapter().getCount());
		shadowOf(picker).clickOnItem(5);
		waitFor(() -> tilesShown(a) == 2 && pageLabel(a).equals("6/6"));
		swipe(a.view1, 250, 50, 200);
		assertEquals(a.getString(R.string.lastpage), ShadowToast.getTextOfLatestToast());
	}
}
