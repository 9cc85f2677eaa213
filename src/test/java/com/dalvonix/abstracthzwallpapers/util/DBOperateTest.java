/*
 * Exercises the photo table through the app's DBOperate. Saving a URL again under the same type
 * keeps one row and moves it to the newest position, while another type keeps its own copy.
 * showPhoto lists one type newest first, filtered by URL when one is given. deletePhoto and
 * deleteAll take the type as a string and leave other types untouched.
 */
package com.dalvonix.abstracthzwallpapers.util;

import static org.junit.Assert.assertEquals;

import com.dalvonix.AppTestRunner;
import com.dalvonix.abstracthzwallpapers.DalvonixApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class DBOperateTest {

	@Test
	public void photosAreStoredOncePerTypeNewestFirstAndDeletedByType() {
		DBOperate db = ((DalvonixApp) RuntimeEnvironment.getApplication()).getDb();
		db.savePhoto("a", DalvonixApp.APP_STATUS_HISTORY);
		db.savePhoto("b", DalvonixApp.APP_STATUS_HISTORY);
		// Saving a again puts it ahead of b, so the list reads [b, a].
		db.savePhoto("a", DalvonixApp.APP_STATUS_HISTORY);
		db.savePhoto("a", DalvonixApp.APP_STATUS_FAVORITE);
		assertEquals("[b, a]", db.showPhoto(DalvonixApp.APP_STATUS_HISTORY, null).toString());
		assertEquals("[a]", db.showPhoto(DalvonixApp.APP_STATUS_HISTORY, "a").toString());
		db.deletePhoto("b", String.valueOf(DalvonixApp.APP_STATUS_HISTORY));
		assertEquals("[a]", db.showPhoto(DalvonixApp.APP_STATUS_HISTORY, null).toString());
		db.deleteAll(String.valueOf(DalvonixApp.APP_STATUS_HISTORY));
		assertEquals("[]", db.showPhoto(DalvonixApp.APP_STATUS_HISTORY, null).toString());
		assertEquals("[a]", db.showPhoto(DalvonixApp.APP_STATUS_FAVORITE, null).toString());
	}
}
