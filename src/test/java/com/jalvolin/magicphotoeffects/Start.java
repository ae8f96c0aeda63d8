/*
 * Renders Main's first screen to image files without a device. It copies the given photos into the
 * emulated external storage's DCIM folder, where the registered media provider lists them. It then
 * launches the activity and draws its window and the latest dialog into bitmaps.
 */
package com.jalvolin.magicphotoeffects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs Main in Robolectric, the Android host here, with the photos of the folder given
 * as -Dphotos=DIR, and writes what it shows to target/main.png and target/dialog.png. Run it with
 * mvn -B test -Dtest=Start -Dphotos=DIR; the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		File camera = new File(Environment.getExternalStorageDirectory(), "DCIM");
		camera.mkdirs();
		// Only regular files are copied and subfolders are skipped; files that are not JPEG or PNG
		// are copied but never listed by the provider.
		for (File photo : new File(System.getProperty("photos", ".")).listFiles()) {
			if (photo.isFile()) {
				Files.copy(photo.toPath(), new File(camera, photo.getName()).toPath());
			}
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Idling runs what setup posted, so the grid is filled before drawing.
		shadowOf(Looper.getMainLooper()).idle();
		write(main.getWindow().getDecorView(), "target/main.png");
		// On a fresh database the latest dialog is the policy prompt shown at launch.
		write(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "target/dialog.png");
	}

	private static void write(View view, String path) throws Exception {
		// getWidth and getHeight are the laid-out size, and createBitmap rejects 0, so the window
		// must be laid out by setup and idle first.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(path);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Wrote " + new File(path).getAbsolutePath());
	}
}
