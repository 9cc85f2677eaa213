/*
 * Checks that the launcher's CacheFileMonitorTimer leaves 59 private files alone. Once a sixtieth
 * file appears, it must delete everything except the four category cover files whose names start
 * with cate_.
 */
package com.dalvonix.illusionpics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.dalvonix.AppTestRunner;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CacheFileMonitorTimerTest extends AppTest {

	@Test
	public void sixtyPrivateFilesAreCleanedUpAllButTheCategoryCovers() throws Exception {
		WallpapersBoxActivity box = start();
		// The recommended-app alert comes last of the start's downloads into the private files.
		waitFor(() -> shadowOf(box).peekNextStartedActivity() != null);
		long covers = Arrays.stream(box.fileList()).filter(f -> f.startsWith("cate_")).count();
		// Pads with empty files up to 59 in all, counting the files the start's downloads already
		// wrote.
		for (int i = box.fileList().length; i < 59; i++) {
			new File(box.getFilesDir(), "picture" + i).createNewFile();
		}
		box.new CacheFileMonitorTimer().run();
		assertEquals(59, box.fileList().length);
		new File(box.getFilesDir(), "picture59").createNewFile();
		// The sixtieth file pushes the count past the limit, so this run cleans up.
		box.new CacheFileMonitorTimer().run();
		assertEquals(4, covers);
		assertEquals(covers, Arrays.stream(box.fileList()).filter(f -> f.startsWith("cate_")).count());
		assertEquals(covers, box.fileList().length);
	}
}
