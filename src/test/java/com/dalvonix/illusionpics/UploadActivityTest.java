/*
 * Runs the picture upload screen against a fake mounted SD card holding a DCIM folder with a
 * 480x800 and a 200x200 PNG, plus an empty folder. open and click drive the file browser by
 * waiting on the path shown in pathview and tapping rows by file name. chooseTags waits until the
 * server's four tags are loaded, ticks rows in the tags dialog and confirms it. The tests cover
 * the licence dialog leading to a successful upload that the server then lists, the browser's
 * filters and navigation, tags tapped before they have loaded or when they cannot be fetched, and
 * the form's checks on size, tag count, tags and email.
 */
package com.dalvonix.illusionpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalvonix.AppTestRunner;
import com.dalvonix.illusionpics.util.SortedDirList;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode decodes real bitmaps, so the preview width can be asserted.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadActivityTest extends AppTest {
	/**
	 * Set again before each test: the card root and its DCIM folder.
	 */
	File sd, dcim;

	/** A mounted SD card with DCIM (a 480x800 and a 200x200 picture) and an empty folder. */
	@Before
	public void mountSdCard() throws Exception {
		// The card has to be mounted for the upload screen to list it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		sd = Environment.getExternalStorageDirectory();
		dcim = new File(sd, "DCIM");
		new File(sd, "Empty").mkdirs();
		dcim.mkdirs();
		// 480x800 passes the size check, and 200x200 is rejected with pic_size_error.
		ImageIO.write(new BufferedImage(480, 800, BufferedImage.TYPE_INT_RGB), "png", new File(dcim, "ok.png"));
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", new File(dcim, "small.png"));
	}

	/** Waits for the upload screen to list the card, then opens its folder. */
	void open(UploadActivity u, String folder) {
		// The browser opens at the card root first, so its listing must be shown before a row can
		// be tapped.
		waitFor(() -> sd.getAbsolutePath().equals(u.pathview.getText().toString()));
		click(u, folder);
		waitFor(() -> new File(sd, folder).getAbsolutePath().equals(u.pathview.getText().toString()));
	}

	/** Taps the row of the file browser's list that shows name. */
	static void click(UploadActivity u, String name) {
		int i = 0;
		// If no row shows the name, the loop runs off the list and the test fails with an
		// IndexOutOfBoundsException.
		while (!u.myFiles.get(i).getFileName().equals(name)) {
			i++;
		}
		u.filesView.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the tags dialog once the server's tags are in, taps the given rows and OK. */
	static void chooseTags(UploadActivity u, int... rows) {
		waitFor(() -> u.tagsAdapter != null && u.tags.size() == 4);
		u.findViewById(R.id.upload_tags).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int row : rows) {
			shadowOf(dialog).clickOnItem(row);
		}
		// The negative button is the one that applies the ticked tags to upload_tags.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void licenceOkOpensTheBrowserAndTheServerStoresAndListsTheUpload() {
		WallpapersBoxActivity box = start();
		// Menu item 5 opens the licence dialog, and its positive button accepts it.
		shadowOf(box).clickMenuItem(5);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The upload screen is built from the intent the grid screen started.
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class, started(box, UploadActivity.class.getName())).setup().get();
		open(u, "DCIM");
		click(u, "ok.png");
		assertEquals(1, u.viewflipper.getDisplayedChild());
		// The 480-wide picture is previewed a quarter wide: 480 / 4 = 120.
		assertEquals(120, ((BitmapDrawable) u.img1.getDrawable()).getBitmap().getWidth());
		chooseTags(u, 3);
		// Row 3 is Sky, and each chosen tag is followed by a comma.
		assertEquals("Sky,", u.upload_tags.getText().toString());
		u.email.setText("me@example.com");
		u.findViewById(R.id.upload_pic).performClick();
		waitFor(() -> u.alertMessageDialog != null && u.alertMessageDialog.isShowing());
		assertEquals("Thank you! Your picture is uploaded to sky.",
				((TextView) u.alertMessageDialog.findViewById(android.R.id.message)).getText().toString());
		// The uploaded file is now the first picture on page 1 of the sky latest list.
		assertTrue(DataCenter.GetImageList("http://wallpapers.example/pics/sky_LATEST/page_1").get(0).fullpic
				.endsWith("/upload1.png"));
	}

	@Test
	public void browserListsPicturesInListOrGridAndGoesUpToTheCardButNotIntoAnEmptyFolder() throws Exception {
		new File(dcim, "notes.txt").createNewFile();
		try (RandomAccessFile big = new RandomAccessFile(new File(dcim, "big.png"), "rw")) {
			// One byte over the limit, so big.png must be left out, and so must the text file.
			big.setLength(SortedDirList.MAX_ATTACHMENT_UPLOAD_SIZE + 1);
		}
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class).setup().get();
		open(u, "DCIM");
		// Sorted, so the check does not depend on listing order.
		assertEquals(Arrays.asList("ok.png", "small.png"), u.myFiles.stream().map(f -> f.getFileName()).sorted().toList());
		// Switching to the grid hides the list, and the grid shows the same two pictures.
		u.changeView.performClick();
		assertEquals(View.GONE, u.filesView.getVisibility());
		assertEquals(2, u.filesgridView.getAdapter().getCount());
		u.findViewById(R.id.prevpath).performClick();
		waitFor(() -> sd.getAbsolutePath().equals(u.pathview.getText().toString()));
		// At the card root the parent button only shows the top_path toast.
		u.findViewById(R.id.prevpath).performClick();
		assertEquals(u.getString(R.string.top_path), ShadowToast.getTextOfLatestToast());
		click(u, "Empty");
		waitFor(() -> u.getString(R.string.empty_folder).equals(ShadowToast.getTextOfLatestToast()));
		// An empty folder is not entered: a toast shows and the path stays at the root.
		assertEquals(sd.getAbsolutePath(), u.pathview.getText().toString());
	}

	@Test
	public void tagsTappedBeforeTheyLoadCanBeChosenOnceIn() {
		UploadActivity u;
		// The stand-in answers nothing while its lock is held, so the tags are not in yet.
		synchronized (server) {
			u = Robolectric.buildActivity(UploadActivity.class).setup().get();
			u.findViewById(R.id.upload_tags).performClick();
		}
		// Once the lock is released the tags load, and the dialog works as usual.
		chooseTags(u, 3);
		assertEquals("Sky,", u.upload_tags.getText().toString());
	}

	@Test
	public void tagsThatCannotBeFetchedLeaveTheScreenOpenWithoutTags() {
		// The stand-in's port stays the proxy but refuses connections, as with no network. The
		// tasks run on the caller, so an exception in one fails the test.
		int port = server.port();
		server.stop();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class).setup().get();
		// The tag fetch failed, so no adapter was set and the screen was still built.
		assertNull(u.tagsAdapter);
	}

	@Test
	public void parentButtonOnAnEmptyCardSaysItIsAtTheTop() {
		// Files are deleted before their folder, because File.delete does not remove a directory
		// that is not empty.
		for (File f : new File[] { new File(dcim, "ok.png"), new File(dcim, "small.png"), dcim, new File(sd, "Empty") }) {
			f.delete();
		}
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class).setup().get();
		// A card with nothing on it gives the empty_folder toast at start.
		waitFor(() -> u.getString(R.string.empty_folder).equals(ShadowToast.getTextOfLatestToast()));
		u.findViewById(R.id.prevpath).performClick();
		assertEquals(u.getString(R.string.top_path), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void formRefusesABadSizeAFourthTagMissingEmailOrTagsAndABadEmail() {
		UploadActivity u = Robolectric.buildActivity(UploadActivity.class).setup().get();
		open(u, "DCIM");
		click(u, "small.png");
		assertEquals(u.getString(R.string.pic_size_error), shadowOf(u.alertMessageDialog).getMessage());
		// A rejected picture keeps the flipper on the browser, child 0.
		assertEquals(0, u.viewflipper.getDisplayedChild());
		click(u, "ok.png");
		u.findViewById(R.id.upload_pic).performClick();
		// With no email the form stops at the email check.
		assertEquals(u.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
		u.email.setText("me@example");
		u.findViewById(R.id.upload_pic).performClick();
		// "me@example" gets past the first email check, and the form then stops on the missing
		// tags.
		assertEquals(u.getString(R.string.tags_error), ShadowToast.getTextOfLatestToast());
		chooseTags(u, 0, 1, 2, 3);
		// Only three tags are allowed; the fourth tap is refused with a toast.
		assertEquals(u.getString(R.string.tags_choose_more), ShadowToast.getTextOfLatestToast());
		assertEquals("Abstract,Flowers,Shapes,", u.upload_tags.getText().toString());
		u.findViewById(R.id.upload_pic).performClick();
		// Now that tags are set, the incomplete address is refused.
		assertEquals(u.getString(R.string.email_error), ShadowToast.getTextOfLatestToast());
		// None of the refused forms sent an upload request.
		assertTrue(server.requests().stream().noneMatch(r -> r.startsWith("POST")));
	}
}
