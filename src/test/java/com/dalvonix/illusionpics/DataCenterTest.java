/*
 * Runs DataCenter's static fetch-and-parse calls against the running service: a page of picture
 * beans, a page count, and the category map. Each test checks a good reply and also the empty,
 * null or zero results that callers must handle.
 */
package com.dalvonix.illusionpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalvonix.AppTestRunner;
import com.dalvonix.illusionpics.data.DalvonixCategory;
import com.dalvonix.illusionpics.data.WallpaperBean;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class DataCenterTest extends AppTest {
	private static final String ALL = "http://wallpapers.example/pics/all_LATEST/page_";

	@Test
	public void imageListTakesResizedUrlsAndFailsOnErrors() {
		ArrayList<WallpaperBean> page = DataCenter.GetImageList(ALL + 1);
		assertEquals(4, page.size());
		assertTrue(page.get(0).thumbnail.matches("http://lh3\\.ggpht\\.example/pics/\\w+/s240/\\w+\\.png"));
		// fullpic is the thumbnail URL with its /s240/ size segment swapped for /s followed by
		// DalvonixApp.DH.
		assertEquals(page.get(0).thumbnail.replace("/s240/", "/s" + DalvonixApp.DH + "/"), page.get(0).fullpic);
		// Page 9 lies past the end and gives an empty list, while an unknown source gives null, so
		// callers can tell "no pictures" from a failed load.
		assertEquals(0, DataCenter.GetImageList(ALL + 9).size());
		assertNull(DataCenter.GetImageList("http://wallpapers.example/pics/none_LATEST/page_1"));
	}

	@Test
	public void pageCountIsZeroForAFailedOrLongReply() {
		assertEquals(6, DataCenter.LoadPageCount(ALL + 0));
		assertEquals(0, DataCenter.LoadPageCount("http://wallpapers.example/pics/none_LATEST/page_0"));
		// This URL's reply is not a short count, so it is read as 0 pages, the same as a failed
		// request.
		assertEquals(0, DataCenter.LoadPageCount("http://wallpapers.example/setting"));
	}

	@Test
	public void pageCountReadsACountEndingInANewline() throws Exception {
		// Port 0 binds a free loopback port. The handler replies with exactly the two bytes "6\n".
		HttpServer counts = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		counts.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("6\n".getBytes());
			ex.close();
		});
		counts.start();
		// The app's requests go through the proxy port named by this property, so the page-count
		// request reaches this server instead of the main one.
		System.setProperty("http.proxyPort", String.valueOf(counts.getAddress().getPort()));
		try {
			// The trailing newline must not spoil the number.
			assertEquals(6, DataCenter.LoadPageCount(ALL + 0));
		} finally {
			counts.stop(0);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void categoriesGroupSourcesBySectionAfterMy() {
		HashMap map = DataCenter.getCategoryList("http://wallpapers.example/categories");
		// "My" always comes first, ahead of the sections read from the reply, as the failed and
		// empty URLs below show.
		assertEquals("[My, Art, Nature]", map.get("tags").toString());
		HashMap<String, ArrayList<DalvonixCategory>> data = (HashMap<String, ArrayList<DalvonixCategory>>) map.get("data");
		assertEquals("History", data.get("My").get(1).getTitle());
		assertEquals(2, data.get("Art").size());
		DalvonixCategory first = data.get("Art").get(0);
		assertEquals("http://wallpapers.example/pics/abstract", first.getSourceurl());
		assertTrue(first.getCover().startsWith("http://lh3.ggpht.example/pics/abstract/s240/"));

		assertEquals("[My]", DataCenter.getCategoryList("http://wallpapers.example/nothing").get("tags").toString());
		assertEquals("[My]", DataCenter.getCategoryList("").get("tags").toString());
	}
}
