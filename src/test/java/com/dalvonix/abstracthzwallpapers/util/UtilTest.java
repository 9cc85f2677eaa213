/*
 * Checks StringUtil's URL helpers and its null test, plus DalvonixTools.get4Position on a fixed
 * 360x640 dp xhdpi screen.
 */
package com.dalvonix.abstracthzwallpapers.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.dalvonix.AppTestRunner;
import com.dalvonix.abstracthzwallpapers.DalvonixApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
public class UtilTest {

	@Test
	public void reDoUrlRewritesOnlyTheSizeOfGgphtUrls() {
		// Only ggpht host URLs have their size segment rewritten, and URLs on other hosts come
		// back unchanged.
		assertEquals("http://lh3.ggpht.example/pics/sky/s480/noon.png",
				StringUtil.reDoUrl("http://lh3.ggpht.example/pics/sky/s240/noon.png", "s480"));
		assertEquals("http://other.example/pics/s240/noon.png",
				StringUtil.reDoUrl("http://other.example/pics/s240/noon.png", "s480"));
	}

	@Test
	public void nullEmptyAndBlankStrings() {
		assertTrue(StringUtil.isNull(null));
		assertTrue(StringUtil.isNull(""));
		// Only null and empty strings count; a blank string does not.
		assertFalse(StringUtil.isNull(" "));
	}

	@Test
	public void formateUrlEscapesSpacesAndAppendsTheClientParameters() {
		// Spaces become %20, and WE_NEED is added after ?, or after & when the URL already has a
		// query.
		assertEquals("http://a.example/x%20y?" + DalvonixApp.WE_NEED, StringUtil.formateUrl("http://a.example/x y"));
		assertEquals("http://a.example/x?q=1&" + DalvonixApp.WE_NEED, StringUtil.formateUrl("http://a.example/x?q=1"));
		// url2Path drops the colon and slashes but keeps the dots.
		assertEquals("httpa.examplepicsa.png", StringUtil.url2Path("http://a.example/pics/a.png"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void get4PositionGivesTheQuarterOfTheScreen() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int w = dm.widthPixels, h = dm.heightPixels;
		// Quarters are numbered 0 top left, 1 top right, 2 bottom left and 3 bottom right. w/2 and
		// h/2 are the first columns and rows of the right and lower halves, so (w/2, h/2-1) gives
		// 1 and (w/2-1, h/2) gives 2.
		assertEquals(0, DalvonixTools.get4Position(0, 0));
		assertEquals(1, DalvonixTools.get4Position(w / 2, h / 2 - 1));
		assertEquals(2, DalvonixTools.get4Position(w / 2 - 1, h / 2));
		assertEquals(3, DalvonixTools.get4Position(w - 1, h - 1));
	}
}
