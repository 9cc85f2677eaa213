/*
 * Calls DataCenter's static loaders against the test server and checks both what they parse and
 * what each returns when its request fails. Image lists give s240 thumbnails with s480 full
 * pictures. A page past the end gives an empty list, and an unknown list gives null. Page counts
 * drop to 0 on failure, category lists to empty, and app settings to null. http.proxyPort routes
 * requests, so pointing it at port 1 or at a separate server changes which answer each loader
 * gets.
 */
package com.dalvonix.abstracthzwallpapers.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvonix.AppTestRunner;
import com.dalvonix.abstracthzwallpapers.AppTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DataCenterTest extends AppTest {
	/**
	 * Prefix of the all-latest list. Tests append a page number, and page_0 answers the page
	 * count.
	 */
	private static final String ALL = "http://wallpapers.example/pics/all_LATEST/page_";

	@Test
	public void imageListTakesResizedUrlsAndFailsOnErrors() {
		ArrayList<DalvonixWallpaper> page = DataCenter.GetImageList(ALL + 1);
		assertEquals(4, page.size());
		assertTrue(page.get(0).thumbnail.matches("http://lh3\\.ggpht\\.example/pics/\\w+/s240/\\w+\\.png"));
		assertEquals(page.get(0).thumbnail.replace("/s240/", "/s480/"), page.get(0).fullpic);
		// Page 9 lies past the six pages, so the list is empty rather than null.
		assertEquals(0, DataCenter.GetImageList(ALL + 9).size());
		assertNull(DataCenter.GetImageList("http://wallpapers.example/pics/none_LATEST/page_1"));
	}

	@Test
	public void pageCountIsZeroWhenTheRequestFails() {
		assertEquals(6, DataCenter.LoadPageCount(ALL + 0));
		assertEquals(0, DataCenter.LoadPageCount("http://wallpapers.example/pics/none_LATEST/page_0"));
	}

	@Test
	public void pageCountReadsACountEndingInANewline() throws Exception {
		// A separate server on a free loopback port answers every path with 6 and a newline, so
		// LoadPageCount must accept the line ending. Stopping it in finally frees the port even
		// when the assertion fails.
		HttpServer counts = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		counts.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("6\n".getBytes());
			ex.close();
		});
		counts.start();
		System.setProperty("http.proxyPort", String.valueOf(counts.getAddress().getPort()));
		try {
			assertEquals(6, DataCenter.LoadPageCount(ALL + 0));
		} finally {
			counts.stop(0);
		}
	}

	@Test
	public void categoriesCarryTheirSectionAndEmptyOnFailure() {
		ArrayList<DalvonixCategory> list = DataCenter.getCategoryList("http://wallpapers.example/categories");
		assertEquals(4, list.size());
		DalvonixCategory first = list.get(0);
		assertEquals("Art", first.getSection());
		assertEquals("http://wallpapers.example/pics/abstract", first.getSourceurl());
		// Only the first 44 characters of the cover are checked: the prefix up to and including
		// s240/.
		assertEquals("http://lh3.ggpht.example/pics/abstract/s240/", first.getCover().substring(0, 44));
		assertEquals(0, DataCenter.getCategoryList("http://wallpapers.example/nothing").size());
		// An empty URL also gives an empty list.
		assertEquals(0, DataCenter.getCategoryList("").size());
	}

	@Test
	public void appPropReadsTheSettingsOrGivesNull() {
		DalvonixProp prop = DataCenter.loadAppProp();
		assertEquals("com.example.recommended", prop.getRecommend_app());
		assertEquals("Recommended app", prop.getRecommend_app_title());
		assertEquals("Great wallpapers", prop.getShare_app_title());
		assertEquals(1, prop.getRecoment_alert_time());
		// loadAppProp requests /setting, the test's first request.
		assertEquals("GET /setting", server.requests().get(0));

		System.setProperty("http.proxyPort", "1");
		assertNull(DataCenter.loadAppProp());
	}
}
