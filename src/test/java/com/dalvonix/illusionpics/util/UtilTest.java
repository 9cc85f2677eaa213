/*
 * Tests the app's utilities on Robolectric's application: DBOperate storage of photos by type,
 * StringUtil's empty check and URL rewriting, and DalvonixTools.get4Position against the system
 * display size.
 */
package com.dalvonix.illusionpics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.dalvonix.AppTestRunner;
import com.dalvonix.illusionpics.DalvonixApp;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class UtilTest {

	@Test
	public void photosAreStoredOncePerTypeNewestFirstAndDeletedByType() {
		DBOperate db = new DBOperate(RuntimeEnvironment.getApplication());
		assertTrue(db.savePhoto("a", DalvonixApp.APP_STATUS_FAVORITE));
		assertTrue(db.savePhoto("b", DalvonixApp.APP_STATUS_FAVORITE));
		// A second save of a still returns true, but it neither duplicates a nor moves it: the
		// list is b then a, ordered by the first save.
		assertTrue(db.savePhoto("a", DalvonixApp.APP_STATUS_FAVORITE));
		assertTrue(db.savePhoto("a", DalvonixApp.APP_STATUS_HISTORY));
		assertEquals(Arrays.asList("b", "a"), db.showPhoto(DalvonixApp.APP_STATUS_FAVORITE, null));
		assertEquals(Arrays.asList("a"), db.showPhoto(DalvonixApp.APP_STATUS_FAVORITE, "a"));
		// Delete calls take the type as a string, while save and show take the int constant.
		assertTrue(db.deletePhoto("b", String.valueOf(DalvonixApp.APP_STATUS_FAVORITE)));
		assertEquals(Arrays.asList("a"), db.showPhoto(DalvonixApp.APP_STATUS_FAVORITE, null));
		assertTrue(db.deleteAll(String.valueOf(DalvonixApp.APP_STATUS_HISTORY)));
		assertEquals(new ArrayList<String>(), db.showPhoto(DalvonixApp.APP_STATUS_HISTORY, null));
		assertEquals(Arrays.asList("a"), db.showPhoto(DalvonixApp.APP_STATUS_FAVORITE, null));
	}

	@Test
	public void emptyIsNullButBlankIsNot() {
		assertTrue(StringUtil.isNull(null));
		// Only null and the empty string count; a single space does not.
		assertTrue(StringUtil.isNull(""));
		assertFalse(StringUtil.isNull(" "));
	}

	@Test
	public void urlsGetTheirSizeTheClientParametersAndAFileName() {
		assertEquals("http://lh3.ggpht.example/pics/sky/s480/noon.png",
				StringUtil.reDoUrl("http://lh3.ggpht.example/pics/sky/s240/noon.png", "s480"));
		String params = "app=4P_" + DalvonixApp.APPNAME + "A&v=" + DalvonixApp.VERSION + "&lang=en&deviceid="
				+ DalvonixApp.DEVICEID + "&adfree=0&phonetype=android";
		// The space becomes %20, and the client parameters follow ? or, when a query exists, &.
		assertEquals("http://a.example/x%20y?" + params, StringUtil.formateUrl("http://a.example/x y"));
		assertEquals("http://a.example/x?q=1&" + params, StringUtil.formateUrl("http://a.example/x?q=1"));
		assertEquals("httpa.examplepicsa.png", StringUtil.url2Path("http://a.example/pics/a.png"));
	}

	@Test
	public void get4PositionGivesTheQuarterOfTheScreen() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int w = dm.widthPixels, h = dm.heightPixels;
		// Quarters are 0 top-left, 1 top-right, 2 bottom-left and 3 bottom-right; x = w/2 already
		// counts as right and y = h/2 as bottom.
		assertEquals(0, DalvonixTools.get4Position(0, 0));
		assertEquals(1, DalvonixTools.get4Position(w / 2, h / 2 - 1));
		assertEquals(2, DalvonixTools.get4Position(w / 2 - 1, h / 2));
		assertEquals(3, DalvonixTools.get4Position(w - 1, h - 1));
	}
}
