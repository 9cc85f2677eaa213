package com.dalvonix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import wallpaperservice.WallpaperService;

/**
 * The start of an app here, where Robolectric is its host: `sh run.sh <app>` runs it, with the
 * system property "app". It starts the wallpaper-service stand-in, boots the app from its
 * manifest (its Application and its launcher activity), waits for the first page of thumbnails,
 * prints what the screen shows and writes target/<app>-start.png. Not part of `mvn test`.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String app = System.getProperty("app");
		WallpaperService service = WallpaperService.start();
		try {
			Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage("com.dalvonix." + app);
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
			View decor = activity.getWindow().getDecorView();
			// the first page: its thumbnails requested from the stand-in and shown, 30 s at most
			int shown = -1;
			int still = 0;
			for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && still < 10;) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(100);
				long thumbnails = service.requests().stream().filter(r -> r.matches("GET /pics/[^/]+/s\\d+/.*")).count();
				int now = bitmaps(decor, new ArrayList<>());
				still = thumbnails >= 4 && now == shown ? still + 1 : 0;
				shown = now;
			}
			if (still < 10) {
				System.out.println("the first page of thumbnails was not shown within 30 s");
			}
			List<String> texts = new ArrayList<>();
			System.out.println(app + " started: " + activity.getClass().getName());
			System.out.println("pictures shown: " + bitmaps(decor, texts));
			System.out.println("texts shown: " + texts);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				List<String> dialogTexts = new ArrayList<>();
				bitmaps(dialog.getWindow().getDecorView(), dialogTexts);
				System.out.println("dialog shown: " + dialogTexts);
			}
			System.out.println("requests to the wallpaper service: " + service.requests());
			DisplayMetrics screen = activity.getResources().getDisplayMetrics();
			decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
			Bitmap bitmap = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			String png = "target/" + app + "-start.png";
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen written to " + png);
		} finally {
			service.stop();
		}
	}

	/** Counts the visible ImageViews showing a bitmap, and adds the visible texts to texts. */
	private static int bitmaps(View view, List<String> texts) {
		if (!view.isShown()) {
			return 0;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		int count = view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable ? 1 : 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += bitmaps(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return count;
	}
}
