/*
 * Drives the upload flow end to end. The launcher's upload button shows a licence dialog whose
 * positive button opens UploadActivity. There a picture is picked, up to three tags are chosen
 * from the server's four, and an email is entered before upload_pic sends the picture. pick and
 * chooseTags answer the picker and the tags dialog through Robolectric shadows, then idle the main
 * looper so the activity's callbacks have run before the test reads the form. The second test
 * walks the form's checks, one failed click after another, and confirms that no POST ever reaches
 * the server.
 */
package com.dalvonix.abstracthzwallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dalvonix.AppTestRunner;
import com.dalvonix.abstracthzwallpapers.data.DataCenter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class UploadActivityTest extends AppTest {

	/** Taps dirctory and answers the image picker with a new w x h picture. */
	static void pick(UploadActivity u, int w, int h) throws Exception {
		u.findViewById(R.id.dirctory).performClick();
		// The picker is answered with a file URI pointing to a real PNG of the given size in the
		// cache dir, so the activity can measure it. The file name, such as 480x800.png, is what
		// dirctory then shows.
		Intent pick = shadowOf(u).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File file = new File(u.getCacheDir(), w + "x" + h + ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", file);
		shadowOf(u).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Runs the posted result handling before the caller asserts on the form.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the tags dialog once the server's tags are in, taps the given rows and OK. */
	static void chooseTags(UploadActivity u, int... rows) {
		// The dialog can only offer tags once the background fetch has loaded all four, so the
		// wait must come before the click.
		waitFor(() -> u.tags.size() == 4);
		u.findViewById(R.id.upload_tags).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int row : rows) {
			shadowOf(dialog).clickOnItem(row);
		}
		// BUTTON_NEGATIVE is the dialog's OK here. It writes the chosen names into upload_tags,
		// each followed by a comma.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void licenceOkOpensTheFormAndTheServerStoresTheUpload() throws Exception {
		WallpapersBoxActivity a = Robolectric.buildActivity(WallpapersBoxActivity.class).setup().get();
		a.findViewById(R.id.btn_upload).performClick();
		AlertDialog licence = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.upload_licensed), shadowOf(licence).getMessage());
		// Declining dismisses the licence without starting anything. Menu item 5 then shows the
		// same dialog instance again, so its positive button can be clicked to start
		// UploadActivity.
		licence.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(a).clickMenuItem(5);
		licence.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();

		pick(u, 480, 800);
		assertEquals("480x800.png", u.dirctory.getText().toString());
		// Row 3 is Sky, so the upload is filed under sky. It then heads sky's latest page, with a
		// full picture at size s followed by DalvonixApp.DH.
		chooseTags(u, 3);
		assertEquals("Sky,", u.upload_tags.getText().toString());
		u.email.setText("me@example.com");
		u.findViewById(R.id.upload_pic).performClick();
		waitFor(() -> u.alertMessageDialog != null && u.alertMessageDialog.isShowing());
		assertEquals("Thank you! Your picture is uploaded to sky.",
				((TextView) u.alertMessageDialog.findViewById(android.R.id.message)).getText().toString());
		assertTrue(DataCenter.GetImageList("http://wallpapers.example/pics/sky_LATEST/page_1").get(0).fullpic
				.endsWith("/sky/s" + DalvonixApp.DH + "/upload1.png"));
	}

	@Test
	public void formRejectsBadSizeMoreThanThreeTagsMissingTagsAndBadEmail() throws Exception {
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class).setup().get();
		// A 200-pixel-wide picture is refused: the error dialog shows pic_size_error, and dirctory
		// keeps its default text.
		pick(u, 200, 800);
		assertEquals(u.getString(R.string.pic_size_error), shadowOf(u.alertMessageDialog).getMessage());
		assertEquals(u.getString(R.string.dirctory), u.dirctory.getText().toString());

		// With no email yet, the click only toasts email_error. After me@example is entered, the
		// next click toasts tags_error instead.
		u.findViewById(R.id.upload_pic).performClick();
		assertEquals(u.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
		u.email.setText("me@example");
		u.findViewById(R.id.upload_pic).performClick();
		assertEquals(u.getString(R.string.tags_error), ShadowToast.getTextOfLatestToast());
		// Of the four rows tapped, only the first three are kept, and a tags_choose_more toast is
		// shown.
		chooseTags(u, 0, 1, 2, 3);
		assertEquals(u.getString(R.string.tags_choose_more), ShadowToast.getTextOfLatestToast());
		assertEquals("Abstract,Flowers,Shapes,", u.upload_tags.getText().toString());
		// With three valid tags, me@example is still rejected as an email.
		u.findViewById(R.id.upload_pic).performClick();
		assertEquals(u.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
		assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("POST")));
	}
}
