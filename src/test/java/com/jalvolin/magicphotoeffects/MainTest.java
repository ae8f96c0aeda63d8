/*
 * Drives the Main activity end to end in Robolectric. setUp registers MediaProvider for the media
 * authority and writes two solid JPEGs into DCIM. Each test builds Main and acts through view
 * clicks, back presses and dialog buttons, calling finishTasks after every action, so effect
 * tasks, scanner callbacks and main-thread posts have all run before the asserts read views,
 * toasts, dialogs, files and started intents. Expected bitmaps come from ImageEffects and
 * Main.getBitmap on the same photo, so the checks compare exact pixels.
 */
package com.jalvolin.magicphotoeffects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.os.BackgroundThread;
import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainTest {
	/**
	 * Made anew before each test; their modification times set their grid order.
	 */
	private File older, newer;

	@Before
	public void setUp() throws Exception {
		// Registered before any activity starts, since the grid is expected to list the photos
		// right after setup.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		older = photo("older.jpg", Color.rgb(200, 120, 60), 1000000000000L);
		// The larger modification time puts newer at position 0 and older at position 1.
		newer = photo("newer.jpg", Color.rgb(40, 90, 220), 1100000000000L);
	}

	static File photo(String name, int color, long modified) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
		// Set after the stream is closed, so the write does not move the time again.
		file.setLastModified(modified);
		return file;
	}

	/**
	 * Waits for the effect tasks queued so far and for the media scanner's callbacks on
	 * android.bg, then runs what they posted to the main thread.
	 */
	private static void finishTasks() throws Exception {
		// SERIAL_EXECUTOR runs one task at a time in submission order, so once this empty marker
		// has run, every task queued before it has finished. The 60 second limit makes a stuck
		// task fail with a timeout instead of hanging.
		FutureTask<Void> marker = new FutureTask<Void>(new Runnable() {
			public void run() {
			}
		}, null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		marker.get(60, TimeUnit.SECONDS);
		// The background looper goes first, so what its callbacks post to the main thread is run
		// by the next idle.
		shadowOf(BackgroundThread.getHandler().getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Main open(int position) throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		GridView grid = main.findViewById(R.id.gridView);
		// No view is passed; position and id are equal, as getItemId returns the position.
		grid.performItemClick(null, position, position);
		finishTasks();
		return main;
	}

	private static Bitmap shown(Main main) {
		// Assumes the drawable is a BitmapDrawable; its bitmap may be null.
		return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageView)).getDrawable()).getBitmap();
	}

	private static void click(Main main, int id) throws Exception {
		main.findViewById(id).performClick();
		finishTasks();
	}

	private static void answer(int button) throws Exception {
		// Only the latest dialog is answered, so a test must open the dialog it means to answer
		// just before.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		finishTasks();
	}

	private static boolean visible(Main main, int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void rotationHidesTitleInLandscapeOnly() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		Main main = controller.get();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertFalse(visible(main, R.id.linearTitle));
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange();
		assertTrue(visible(main, R.id.linearTitle));
	}

	@Test
	public void acceptIsStoredAndLoadsAds() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first launch on a fresh database shows the prompt, and the prompt cannot be
		// cancelled.
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("", ((TextView) main.findViewById(R.id.adView)).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(dialog.isShowing());
		assertEquals("Ad", ((TextView) main.findViewById(R.id.adView)).getText().toString());

		// reset clears the record of shown dialogs, so the null below proves the second launch
		// showed none, the stored accept being read back.
		ShadowAlertDialog.reset();
		Main later = Robolectric.buildActivity(Main.class).setup().get();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Ad", ((TextView) later.findViewById(R.id.adView)).getText().toString());
	}

	@Test
	public void cancelFinishesAndAsksAgain() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Cancel finishes the activity without loading the ad, and the stored answer stays
		// unaccepted, so the next launch prompts again.
		assertTrue(main.isFinishing());
		assertEquals("", ((TextView) main.findViewById(R.id.adView)).getText().toString());

		ShadowAlertDialog.reset();
		Robolectric.buildActivity(Main.class).setup();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void gridShowsPhotosNewestFirstAndOpensOne() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		GridView grid = main.findViewById(R.id.gridView);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(newer.getPath(), ((java.util.HashMap<?, ?>) grid.getAdapter().getItem(0)).get("path"));
		ImageView cell = (ImageView) grid.getAdapter().getView(1, null, grid);
		// The cell holds the same 100 px decode that Main.getBitmap makes.
		assertTrue(((BitmapDrawable) cell.getDrawable()).getBitmap().sameAs(main.getBitmap(older.getPath(), 100)));

		grid.performItemClick(null, 1, 1);
		finishTasks();
		assertFalse(visible(main, R.id.linearGrid));
		assertTrue(visible(main, R.id.relativeImage));
		// The 800 px wide photo is shown decoded at 400 px; save waits for an effect, while delete
		// acts on the file itself.
		assertTrue(shown(main).sameAs(main.getBitmap(older.getPath(), 400)));
		assertEquals(400, shown(main).getWidth());
		assertFalse(main.findViewById(R.id.btnSave).isEnabled());
		assertTrue(main.findViewById(R.id.btnDelete).isEnabled());
		int[] effects = { R.id.btnColorFilter, R.id.btnInvert, R.id.btnGreyScale, R.id.btnEmboss, R.id.btnEngrave,
				R.id.btnSaturationFilter, R.id.btnSepiaBrown, R.id.btnSepiaGreen, R.id.btnSepiaBlue, R.id.btnSnow,
				R.id.btnContrast, R.id.btnNoise, R.id.btnReflectation, R.id.btnHue, R.id.btnFlipHorizontal };
		for (int id : effects) {
			// Each effect button gets a bitmap background once a photo opens.
			assertTrue(main.findViewById(id).getBackground() instanceof BitmapDrawable);
		}
	}

	@Test
	public void effectButtonsShowTheirEffectOfTheOpenedPhoto() throws Exception {
		Main main = open(1);
		Bitmap photo = main.getBitmap(older.getPath(), 400);
		// The expected results use the parameters each button is expected to pass, on the same 400
		// px decode: hue 5 is 50 degrees, saturation 7 and contrast 50.
		Object[][] effects = { { R.id.btnColorFilter, ImageEffects.doColorFilter(photo, 0.5, 0.5, 0.5) },
				{ R.id.btnInvert, ImageEffects.doInvert(photo) }, { R.id.btnGreyScale, ImageEffects.doGreyScale(photo) },
				{ R.id.btnEmboss, ImageEffects.emboss(photo) }, { R.id.btnEngrave, ImageEffects.engrave(photo) },
				{ R.id.btnSaturationFilter, ImageEffects.saturationFilter(photo, 7) },
				{ R.id.btnSepiaBrown, ImageEffects.createSepiaToningEffect(photo, 100, 0.5, 0.5, 0.0) },
				{ R.id.btnSepiaGreen, ImageEffects.createSepiaToningEffect(photo, 100, 0.0, 0.5, 0.0) },
				{ R.id.btnSepiaBlue, ImageEffects.createSepiaToningEffect(photo, 100, 0.0, 0.0, 0.5) },
				{ R.id.btnContrast, ImageEffects.createContrast(photo, 50.0) },
				{ R.id.btnReflectation, ImageEffects.reflection(photo) }, { R.id.btnHue, ImageEffects.hueFilter(photo, 5) },
				{ R.id.btnFlipHorizontal, ImageEffects.flip(photo, 2) }, { R.id.btnNoise, null }, { R.id.btnSnow, null } };
		for (Object[] effect : effects) {
			// Buttons are clicked one after another, and each result is compared with its effect
			// on the photo, so every effect must start from the opened photo, not from the
			// previous result.
			click(main, (Integer) effect[0]);
			Bitmap result = shown(main);
			if (effect[1] != null) {
				assertTrue(result.sameAs((Bitmap) effect[1]));
			} else {
				// Noise and snow are random: the result only has to differ from the photo, not
				// from an earlier effect.
				assertEquals(photo.getHeight(), result.getHeight());
				assertFalse(result.sameAs(photo));
			}
			// Any effect enables save, share and undo and disables delete, while the shown image
			// differs from the file.
			assertTrue(main.findViewById(R.id.btnSave).isEnabled());
			assertTrue(main.findViewById(R.id.btnShare).isEnabled());
			assertTrue(main.findViewById(R.id.btnUndo).isEnabled());
			assertFalse(main.findViewById(R.id.btnDelete).isEnabled());
		}
	}

	@Test
	public void saveWritesANewFileEachTime() throws Exception {
		Main main = open(1);
		click(main, R.id.btnInvert);
		click(main, R.id.btnSave);
		// The first save into the app's Images folder takes the plain name.
		File first = new File(Utils.getFolder("Images"), "image.jpg");
		assertTrue(first.exists());
		assertEquals("Image saved in: " + first.getPath(), ShadowToast.getTextOfLatestToast());
		assertTrue(main.findViewById(R.id.btnDelete).isEnabled());
		// Three items: the media provider finds the saved JPEG under external storage next to the
		// two photos.
		assertEquals(3, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());
		click(main, R.id.btnSave);
		// The second save finds image.jpg taken and gets the next number, as getFreeFilename names
		// files.
		assertTrue(new File(Utils.getFolder("Images"), "image_1.jpg").exists());
	}

	@Test
	public void scanOfASaveRefreshesTheShownGridOnTheUiThread() throws Exception {
		Main main = open(1);
		click(main, R.id.btnInvert);
		// The scan waits on android.bg until the user is back on the grid and it is laid out.
		final CountDownLatch hold = new CountDownLatch(1);
		BackgroundThread.getHandler().post(new Runnable() {
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
		});
		main.findViewById(R.id.btnSave).performClick();
		main.onBackPressed();
		// A second of main-thread time passes, so the grid is shown and laid out while the scan is
		// still held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Releasing the latch lets the scan's callback run on android.bg, and finishTasks then
		// runs what it posted.
		hold.countDown();
		finishTasks();
		// A scanner log entry carrying a throwable fails the test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MediaScannerConnection")) {
			assertNull(item.throwable);
		}
		assertEquals(3, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());
	}

	@Test
	public void photoThatCannotBeDecodedOpensWithEmptyPreviews() throws Exception {
		// A zero-byte JPEG written now is newer than both photos, so it sits at position 0 and
		// cannot be decoded.
		new FileOutputStream(new File(older.getParentFile(), "empty.jpg")).close();
		Main main = open(0);
		assertNull(shown(main));
		// The previews come out empty too, and opening the photo still goes ahead.
		assertNull(((BitmapDrawable) main.findViewById(R.id.btnInvert).getBackground()).getBitmap());
	}

	@Test
	public void shareSendsTheFileOrAsksToSaveFirst() throws Exception {
		Main main = open(1);
		// An unedited photo is shared as its own file: the started activity carries the send
		// intent as EXTRA_INTENT, as a chooser does.
		click(main, R.id.btnShare);
		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(older), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("image/jpeg", send.getType());

		// After an effect there is no file to share, so share first asks to save.
		click(main, R.id.btnHue);
		click(main, R.id.btnShare);
		// Cancel neither saves nor starts any activity.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(new File(Utils.getFolder("Images"), "image.jpg").exists());
		assertNull(shadowOf(main).getNextStartedActivity());

		click(main, R.id.btnShare);
		// OK saves the edited image as image.jpg and shares that file.
		answer(DialogInterface.BUTTON_POSITIVE);
		File saved = new File(Utils.getFolder("Images"), "image.jpg");
		assertTrue(saved.exists());
		send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(saved), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void deleteRemovesTheFileOrSaysItCouldNot() throws Exception {
		Main main = open(1);
		click(main, R.id.btnDelete);
		assertEquals("Are you sure you want to delete older.jpg?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(older.exists());
		assertEquals("The file was deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(visible(main, R.id.linearGrid));
		// Only newer remains for the provider to list.
		assertEquals(1, ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount());

		main = open(0);
		// The file is removed outside the app, so the delete fails and the photo stays open.
		assertTrue(newer.delete());
		click(main, R.id.btnDelete);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The file could not be deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(visible(main, R.id.relativeImage));
	}

	@Test
	public void undoShowsThePhotoThenTheGrid() throws Exception {
		Main main = open(1);
		Bitmap photo = shown(main);
		click(main, R.id.btnEmboss);
		assertFalse(shown(main).sameAs(photo));
		// The first undo drops the effect and restores the photo's buttons; the second leaves the
		// photo for the grid.
		click(main, R.id.btnUndo);
		assertTrue(shown(main).sameAs(photo));
		assertFalse(main.findViewById(R.id.btnSave).isEnabled());
		assertTrue(main.findViewById(R.id.btnDelete).isEnabled());
		assertTrue(visible(main, R.id.relativeImage));
		click(main, R.id.btnUndo);
		assertTrue(visible(main, R.id.linearGrid));
		assertFalse(visible(main, R.id.relativeImage));
	}

	@Test
	public void backLeavesThePhotoThenMain() throws Exception {
		Main main = open(0);
		// Back leaves the photo for the grid first and finishes the activity only on the next
		// press.
		main.onBackPressed();
		assertTrue(visible(main, R.id.linearGrid));
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
