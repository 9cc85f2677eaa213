/*
 * Runs the launcher's two timer tasks directly, on a launcher set up with no active network. The
 * cache monitor is checked by file count: with eleven files it keeps them all, and with twelve it
 * deletes every file except cate_cover. The log sender is checked against the database's operation
 * log. It posts nothing until thirty records are pending, then posts the oldest thirty and removes
 * them from the database. When the post fails, it keeps every record.
 */
package com.dalvonix.abstracthzwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dalvonix.AppTestRunner;
import com.dalvonix.abstracthzwallpapers.util.DBOperate;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The launcher's timer tasks, run as the timer runs them; the launcher is started offline so that
 * nothing else writes files or logs meanwhile.
 */
@RunWith(AppTestRunner.class)
public class TimersTest extends AppTest {

	/**
	 * The network info must be cleared before the activity is built, because the launcher checks
	 * connectivity during setup and takes its offline path from there.
	 */
	static WallpapersBoxActivity offline() {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		return Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
	}

	/**
	 * Adds one ViewPicture log for each index in [from, to), each ending p<i>.png, so logs(a, 0,
	 * 31) stores the 31 records p0 to p30, and the first posted record can be told apart from the
	 * rest.
	 */
	static DBOperate logs(WallpapersBoxActivity a, int from, int to) {
		DBOperate db = ((DalvonixApp) a.getApplication()).getDb();
		for (int i = from; i < to; i++) {
			db.saveOperationLog("ViewPicture", "http://lh3.ggpht.example/pics/sky/s720/p" + i + ".png");
		}
		return db;
	}

	@Test
	public void cleanUpDeletesAllButCategoryFilesOnceThereAreMoreThanTen() throws Exception {
		WallpapersBoxActivity a = offline();
		// Ten pictures plus cate_cover make eleven files, and the first run leaves all eleven in
		// place.
		for (int i = 0; i < 10; i++) {
			a.openFileOutput("picture" + i, Context.MODE_PRIVATE).close();
		}
		a.openFileOutput("cate_cover", Context.MODE_PRIVATE).close();
		a.new CacheFileMonitorTimer().run();
		assertEquals(11, a.fileList().length);
		// A twelfth file makes the next run delete everything except cate_cover.
		a.openFileOutput("picture10", Context.MODE_PRIVATE).close();
		a.new CacheFileMonitorTimer().run();
		assertEquals("[cate_cover]", Arrays.toString(a.fileList()));
	}

	@Test
	public void logTimerPostsThirtyPendingRecordsAndDeletesThemOnReplyOne() {
		WallpapersBoxActivity a = offline();
		assertTrue(DalvonixApp.is_log);
		DBOperate db = logs(a, 0, 31);
		a.new SendOperateLogTimer().run();
		// The server keeps each posted body, with one record per line and tab-separated fields. Of
		// the 31 pending records, the post carries 30 starting at p0, and one record stays in the
		// database.
		String[] records = server.operationLogs().get(0).split("\n");
		assertEquals(30, records.length);
		assertTrue(records[0].startsWith("ViewPicture\thttp://lh3.ggpht.example/pics/sky/s720/p0.png\t"));
		assertEquals(1, db.showOperateLog().size());
	}

	@Test
	public void fewerThanThirtyRecordsOrAFailedPostKeepTheLog() {
		WallpapersBoxActivity a = offline();
		// With only 29 pending records, the timer posts nothing.
		DBOperate db = logs(a, 0, 29);
		a.new SendOperateLogTimer().run();
		assertTrue(server.operationLogs().isEmpty());
		logs(a, 29, 30);
		// Proxy port 1 makes the post fail, so the thirtieth record triggers a post whose failure
		// leaves all 30 records stored.
		System.setProperty("http.proxyPort", "1");
		a.new SendOperateLogTimer().run();
		assertEquals(30, db.showOperateLog().size());
	}
}
