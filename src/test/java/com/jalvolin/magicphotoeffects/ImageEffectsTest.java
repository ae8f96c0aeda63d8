/*
 * Checks the effects on tiny bitmaps whose results can be worked out by hand: single pixels for
 * the channel and HSV formulas, a 3x3 image for the convolutions and a 2x2 image for flip and
 * reflection. The random effects get 2000 alternating pixels, where only counts within bounds can
 * be asserted.
 */
package com.jalvolin.magicphotoeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE mode runs real graphics code, so bitmaps hold and return the pixels written into them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEffectsTest {
	private static final int PIXEL = Color.argb(255, 200, 100, 40);

	private static Bitmap bitmap(int width, int height, int... colors) {
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int pixel(Bitmap bitmap) {
		return bitmap.getPixel(0, 0);
	}

	private static int[] pixels(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}

	@Test
	public void channelFormulasClampAndLeaveTheInput() {
		Bitmap src = bitmap(1, 1, PIXEL);
		// Red 200 times 2 is 400, clamped to 255; green and blue halve to 50 and 20.
		assertEquals(Color.rgb(255, 50, 20), pixel(ImageEffects.doColorFilter(src, 2, 0.5, 0.5)));
		assertEquals(Color.rgb(55, 155, 215), pixel(ImageEffects.doInvert(src)));
		// 0.299 * 200 + 0.587 * 100 + 0.114 * 40 = 123.06
		assertEquals(Color.rgb(123, 123, 123), pixel(ImageEffects.doGreyScale(src)));
		// Grey 123.06 plus 100 times 0.5 gives 173 on red and green; blue keeps 123.
		assertEquals(Color.rgb(173, 173, 123), pixel(ImageEffects.createSepiaToningEffect(src, 100, 0.5, 0.5, 0.0)));
		// c = 2.25: ((200 / 255 - 0.5) c + 0.5) 255 = 290.6, 100 -> 65.6, 40 -> -69.4
		assertEquals(Color.rgb(255, 65, 0), pixel(ImageEffects.createContrast(src, 50.0)));
		assertEquals(Color.rgb(255, 160, 100), pixel(ImageEffects.doBrightness(src, 60)));
		// 40 - 60 = -20, clamped to 0.
		assertEquals(Color.rgb(140, 40, 0), pixel(ImageEffects.doBrightness(src, -60)));
		assertEquals(0x80, Color.alpha(pixel(ImageEffects.doInvert(bitmap(1, 1, Color.argb(0x80, 10, 20, 30))))));
		assertEquals(PIXEL, pixel(src));
	}

	@Test
	public void saturationIsCappedAndHueTurns() {
		float[] hsv = new float[3];
		// Saturation (120 - 100) / 120 = 0.17, times 7 is 1.17, capped to 1; the hue stays 0,
		// which is red.
		Color.colorToHSV(pixel(ImageEffects.saturationFilter(bitmap(1, 1, Color.rgb(120, 100, 100)), 7)), hsv);
		assertEquals(1f, hsv[1], 0.01f);
		assertEquals(0f, hsv[0], 1f);
		// Level 12 turns 120 degrees, from red to green.
		assertEquals(Color.rgb(0, 255, 0), pixel(ImageEffects.hueFilter(bitmap(1, 1, Color.rgb(255, 0, 0)), 12)));
	}

	@Test
	public void convolutionsChangeTheInsideAndKeepTheEdges() {
		int[] colors = new int[9];
		java.util.Arrays.fill(colors, Color.rgb(10, 10, 10));
		// Only the centre of a 3x3 bitmap is inside; the brighter corner is its upper-left
		// neighbour, which both kernels weigh.
		colors[0] = Color.rgb(50, 50, 50);
		Bitmap src = bitmap(3, 3, colors);
		int[] emboss = pixels(ImageEffects.emboss(src)), engrave = pixels(ImageEffects.engrave(src));
		// 4 * 10 - (50 + 3 * 10) + 127 = 87; -2 * 50 + 2 * 10 + 95 = 15
		assertEquals(Color.rgb(87, 87, 87), emboss[4]);
		assertEquals(Color.rgb(15, 15, 15), engrave[4]);
		// With the centre put back, equality shows every edge pixel kept its colour.
		emboss[4] = engrave[4] = colors[4];
		assertArrayEquals(colors, emboss);
		assertArrayEquals(colors, engrave);
	}

	@Test
	public void flipAndReflectionMoveThePixels() {
		Bitmap src = bitmap(2, 2, Color.RED, Color.GREEN, Color.BLUE, Color.WHITE);
		assertArrayEquals(new int[] { Color.GREEN, Color.RED, Color.WHITE, Color.BLUE }, pixels(ImageEffects.flip(src, 2)));
		assertArrayEquals(new int[] { Color.BLUE, Color.WHITE, Color.RED, Color.GREEN }, pixels(ImageEffects.flip(src, 1)));

		Bitmap reflection = ImageEffects.reflection(src);
		assertEquals(2, reflection.getWidth());
		assertEquals(8, reflection.getHeight());
		assertEquals(Color.WHITE, reflection.getPixel(1, 1));
		// Row 3 lies in the gap, rows 2 to 5, which is left at 0.
		assertEquals(0, Color.alpha(reflection.getPixel(0, 3)));
		// The first row below the gap is the photo's last row, half faded; the next fades more.
		assertEquals(127, Color.alpha(reflection.getPixel(0, 6)));
		assertEquals(63, Color.alpha(reflection.getPixel(0, 7)));
	}

	@Test
	public void snowWhitensSomeBrightPixelsAndNoiseRecoloursSome() {
		int[] colors = new int[2000];
		for (int i = 0; i < colors.length; i++) {
			// Red 51 passes the strict above-50 test and red 50 does not, so only even indexes can
			// turn white.
			colors[i] = (i % 2 == 0) ? Color.rgb(51, 200, 200) : Color.rgb(50, 200, 200);
		}
		int[] snow = pixels(ImageEffects.snow(bitmap(100, 20, colors)));
		int white = 0;
		for (int i = 0; i < colors.length; i++) {
			if (snow[i] != colors[i]) {
				assertEquals(0, i % 2);
				assertEquals(Color.WHITE, snow[i]);
				white++;
			}
		}
		// 1000 eligible pixels at one in ten make about 100.
		assertTrue(white > 50 && white < 150);
		int[] noise = pixels(ImageEffects.noise(bitmap(100, 20, colors)));
		int changed = 0;
		for (int i = 0; i < colors.length; i++) {
			changed += (noise[i] != colors[i]) ? 1 : 0;
		}
		// About 200 of 2000 are expected; a random colour equal to the old one counts as
		// unchanged.
		assertTrue(changed > 100 && changed < 300);
	}
}
