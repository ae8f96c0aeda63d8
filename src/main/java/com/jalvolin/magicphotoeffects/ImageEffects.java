/*
 * All the effects follow one pattern. pixels copies the source into an int array in row order, a
 * loop rewrites each entry through argb, and bitmap wraps the array as a fresh ARGB_8888 bitmap,
 * which is taller only for reflection. Saturation and hue go through HSV, and emboss and engrave
 * share one 3x3 convolution. Noise and snow draw from one shared Random, so their output differs
 * on every call.
 */
package com.jalvolin.magicphotoeffects;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Random;

/**
 * The effects of the effect buttons. Each reads the pixels of the given bitmap and returns a new
 * bitmap, leaving the input as it is. Channels are clamped to 0..255 and alpha is kept.
 */
public class ImageEffects {
	/**
	 * Unseeded and shared, so each call of noise or snow marks different pixels and tests can only
	 * check counts.
	 */
	private static final Random random = new Random();

	/**
	 * Rows are laid end to end with stride width, so pixel (x, y) sits at y * width + x, the index
	 * every loop below uses.
	 */
	private static int[] pixels(Bitmap src) {
		int width = src.getWidth(), height = src.getHeight();
		int[] pixels = new int[width * height];
		src.getPixels(pixels, 0, width, 0, 0, width, height);
		return pixels;
	}

	private static Bitmap bitmap(int[] pixels, int width, int height) {
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int argb(int alpha, double red, double green, double blue) {
		return Color.argb(alpha, clamp(red), clamp(green), clamp(blue));
	}

	/**
	 * The range check comes first, then the cast truncates toward zero: 290.6 gives 255, 65.6
	 * gives 65 and -69.4 gives 0.
	 */
	private static int clamp(double value) {
		return (value < 0) ? 0 : (value > 255) ? 255 : (int) value;
	}

	private static double luminance(int color) {
		return 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
	}

	public static Bitmap doColorFilter(Bitmap src, double red, double green, double blue) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			// Each channel is multiplied by its own factor: (200, 100, 40) with 2, 0.5, 0.5 gives
			// 400, clamped to 255, then 50 and 20.
			p[i] = argb(Color.alpha(p[i]), Color.red(p[i]) * red, Color.green(p[i]) * green, Color.blue(p[i]) * blue);
		}
		return bitmap(p, src.getWidth(), src.getHeight());
	}

	public static Bitmap doInvert(Bitmap src) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			p[i] = argb(Color.alpha(p[i]), 255 - Color.red(p[i]), 255 - Color.green(p[i]), 255 - Color.blue(p[i]));
		}
		return bitmap(p, src.getWidth(), src.getHeight());
	}

	public static Bitmap doGreyScale(Bitmap src) {
		return createSepiaToningEffect(src, 0, 0, 0, 0);
	}

	/**
	 * The grey of each pixel, plus depth times each factor on its channel.
	 */
	public static Bitmap createSepiaToningEffect(Bitmap src, int depth, double red, double green, double blue) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			double grey = luminance(p[i]);
			p[i] = argb(Color.alpha(p[i]), grey + depth * red, grey + depth * green, grey + depth * blue);
		}
		return bitmap(p, src.getWidth(), src.getHeight());
	}

	public static Bitmap createContrast(Bitmap src, double value) {
		// Value 50 gives 1.5 squared = 2.25. Value 0 gives 1 and leaves the pixel as it was. Value
		// -100 gives 0, which turns every channel to 127.
		double contrast = Math.pow((100 + value) / 100, 2);
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			p[i] = argb(Color.alpha(p[i]), ((Color.red(p[i]) / 255.0 - 0.5) * contrast + 0.5) * 255,
					((Color.green(p[i]) / 255.0 - 0.5) * contrast + 0.5) * 255,
					((Color.blue(p[i]) / 255.0 - 0.5) * contrast + 0.5) * 255);
		}
		return bitmap(p, src.getWidth(), src.getHeight());
	}

	public static Bitmap doBrightness(Bitmap src, int value) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			p[i] = argb(Color.alpha(p[i]), Color.red(p[i]) + value, Color.green(p[i]) + value, Color.blue(p[i]) + value);
		}
		return bitmap(p, src.getWidth(), src.getHeight());
	}

	/**
	 * Saturation multiplied by level, capped at 1.
	 */
	public static Bitmap saturationFilter(Bitmap src, int level) {
		return hsv(src, level, 0);
	}

	/**
	 * Hue turned by level times ten degrees.
	 */
	public static Bitmap hueFilter(Bitmap src, int level) {
		return hsv(src, 1, level * 10);
	}

	private static Bitmap hsv(Bitmap src, float saturation, float turn) {
		int[] p = pixels(src);
		float[] hsv = new float[3];
		for (int i = 0; i < p.length; i++) {
			Color.colorToHSV(p[i], hsv);
			// Level 12 turns 120 degrees, so red at hue 0 becomes green; the remainder wraps sums
			// past 360, so 350 plus 20 gives 10.
			hsv[0] = (hsv[0] + turn) % 360;
			// HSVToColor takes saturation in 0..1, hence the cap: 0.17 times 7 would be 1.17.
			hsv[1] = Math.min(hsv[1] * saturation, 1);
			p[i] = Color.HSVToColor(Color.alpha(p[i]), hsv);
		}
		return bitmap(p, src.getWidth(), src.getHeight());
	}

	public static Bitmap emboss(Bitmap src) {
		// The weights add up to 0, so a flat area comes out at the offset, 127 on every channel.
		// Only differences between the centre and its four diagonals show.
		return convolute(src, new int[] { -1, 0, -1, 0, 4, 0, -1, 0, -1 }, 127);
	}

	public static Bitmap engrave(Bitmap src) {
		// These weights also add up to 0, so flat areas become 95; only the upper-left neighbour
		// and the centre count.
		return convolute(src, new int[] { -2, 0, 0, 0, 2, 0, 0, 0, 0 }, 95);
	}

	/**
	 * A 3x3 convolution with factor 1 and the given offset; edge pixels keep their colour.
	 */
	private static Bitmap convolute(Bitmap src, int[] kernel, int offset) {
		int width = src.getWidth(), height = src.getHeight();
		// out starts as a copy, so border rows and columns keep their colour. Sums read only p, so
		// a pixel already written never feeds a neighbour's sum.
		int[] p = pixels(src), out = p.clone();
		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				int red = offset, green = offset, blue = offset;
				for (int k = 0; k < 9; k++) {
					// k / 3 - 1 and k % 3 - 1 step the row and column offsets over -1..1: k 0 is
					// the upper-left, 4 the centre and 8 the lower-right.
					int color = p[(y + k / 3 - 1) * width + x + k % 3 - 1];
					red += kernel[k] * Color.red(color);
					green += kernel[k] * Color.green(color);
					blue += kernel[k] * Color.blue(color);
				}
				out[y * width + x] = argb(Color.alpha(p[y * width + x]), red, green, blue);
			}
		}
		return bitmap(out, width, height);
	}

	/**
	 * About one pixel in ten takes a random colour.
	 */
	public static Bitmap noise(Bitmap src) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			if (random.nextInt(10) == 0) {
				p[i] = argb(Color.alpha(p[i]), random.nextInt(256), random.nextInt(256), random.nextInt(256));
			}
		}
		return bitmap(p, src.getWidth(), src.getHeight());
	}

	/**
	 * About one pixel in ten whose red, green and blue are all above 50 turns white.
	 */
	public static Bitmap snow(Bitmap src) {
		int[] p = pixels(src);
		for (int i = 0; i < p.length; i++) {
			// Strictly above 50: a channel of exactly 50 keeps the pixel, and the random draw
			// happens only for pixels that pass.
			if (Color.red(p[i]) > 50 && Color.green(p[i]) > 50 && Color.blue(p[i]) > 50 && random.nextInt(10) == 0) {
				p[i] = argb(Color.alpha(p[i]), 255, 255, 255);
			}
		}
		return bitmap(p, src.getWidth(), src.getHeight());
	}

	/**
	 * The photo with its upside-down copy below, 4 px apart, the copy fading out to transparent.
	 */
	public static Bitmap reflection(Bitmap src) {
		int width = src.getWidth(), height = src.getHeight(), gap = 4;
		// The gap rows are never written, so they stay 0, which is fully transparent.
		int[] p = pixels(src), out = new int[width * (2 * height + gap)];
		System.arraycopy(p, 0, out, 0, p.length);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int color = p[(height - 1 - y) * width + x];
				// Alpha falls from half at the first mirrored row to 1/(2 height) at the last, in
				// integer steps: height 2 and alpha 255 give 127, then 63.
				int alpha = Color.alpha(color) * (height - y) / (2 * height);
				out[(height + gap + y) * width + x] = argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
			}
		}
		return bitmap(out, width, 2 * height + gap);
	}

	/**
	 * Type 2 mirrors left to right, type 1 top to bottom.
	 */
	public static Bitmap flip(Bitmap src, int type) {
		int width = src.getWidth(), height = src.getHeight();
		int[] p = pixels(src), out = new int[p.length];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Any type other than 2 mirrors top to bottom, not only 1.
				out[y * width + x] = (type == 2) ? p[y * width + width - 1 - x] : p[(height - 1 - y) * width + x];
			}
		}
		return bitmap(out, width, height);
	}
}
