package com.dalvonix.illusionpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;
import com.dalvonix.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class WallpapersBoxActivityTest extends AppTest {

	@Test
	public void startShowsFirstPageOfLatestWithAd() {
		WallpapersBoxActivity a = start();
		assertEquals("1/6", pageLabel(a));
		assertTrue(server.requests().contains("GET /pics/all_LATEST/page_1"));
		ViewGroup box = a.findViewById(R.id.wallpaperbox);
		assertTrue(box.getChildAt(box.getChildCount() - 1) instanceof AdWhirlLayout);
	}
}
