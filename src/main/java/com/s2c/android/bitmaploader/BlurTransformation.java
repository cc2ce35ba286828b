/*
 * Blurs a bitmap with three horizontal-then-vertical box blur passes on an int pixel array,
 * reusing a pooled bitmap for the output when one of the right size is free. The Glide
 * transformation calls the static blur with a fixed radius and wraps the result so Glide can
 * return it to the pool. blur and boxBlurRows work as a pair: each boxBlurRows call writes its
 * output transposed, so two calls with width and height swapped blur rows, then columns, and end
 * in the original layout.
 */
package com.s2c.android.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Glide transformation that blurs the loaded picture. The blur itself (blur(Bitmap, int,
 * BitmapPool)) is shared with BlurTransformationGlide and BlurImage.
 */
public class BlurTransformation implements Transformation<Bitmap> {

	/**
	 * Blur radius in pixels of the loaded picture.
	 */
	static final int RADIUS = 25;

	private BitmapPool bitmapPool;

	/**
	 * The blur runs in plain Java, so the context is not needed.
	 */
	public BlurTransformation(Context context, BitmapPool pool) {
		this.bitmapPool = pool;
	}

	@Override
	public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
		return BitmapResource.obtain(blur(resource.get(), RADIUS, bitmapPool), bitmapPool);
	}

	@Override
	public String getId() {
		// Glide uses this id in its cache key, so results blurred with different radii are never
		// mixed.
		return "BlurTransformation(radius=" + RADIUS + ")";
	}

	/**
	 * Returns a blurred copy of source (ARGB_8888, same size), taken from the pool when it holds
	 * one; the pool may be null. Three passes of a box blur across and then down come close to a
	 * gaussian blur.
	 */
	public static Bitmap blur(Bitmap source, int radius, BitmapPool pool) {
		int width = source.getWidth();
		int height = source.getHeight();
		// pool.get returns null when no free bitmap has this size and config; a new one is then
		// created.
		Bitmap blurred = pool != null ? pool.get(width, height, Bitmap.Config.ARGB_8888) : null;
		if (blurred == null) {
			blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}

		// Two full-size buffers; a 1000×800 picture takes two arrays of 800,000 ints, about 6.4
		// MB.
		int[] pixels = new int[width * height];
		int[] turned = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int pass = 0; pass < 3; pass++) {
			// Rows into turned, then the rows of turned (the columns) back into pixels.
			boxBlurRows(pixels, turned, width, height, radius);
			boxBlurRows(turned, pixels, height, width, radius);
		}
		blurred.setPixels(pixels, 0, width, 0, 0, width, height);
		return blurred;
	}

	/**
	 * Each pixel of out becomes the mean of the 2 * radius + 1 pixels around it in its row of in
	 * (the edge pixel repeats past the edges). out is written turned (row y of in becomes column y
	 * of out), so a second call with width and height swapped blurs the columns and turns it back.
	 */
	private static void boxBlurRows(int[] in, int[] out, int width, int height, int radius) {
		// Radius 25 gives a window of 51 pixels.
		int window = 2 * radius + 1;
		// Added before each division, so the mean is rounded rather than cut down.
		int half = radius;
		for (int y = 0; y < height; y++) {
			int row = y * width;
			// The sums restart on every row, so no colour carries over from one row into the next.
			int a = 0, r = 0, g = 0, b = 0;
			// Fills the window centred on x = 0; indexes below 0 clamp to the first pixel, so for
			// radius 2 the window holds p0, p0, p0, p1, p2.
			for (int i = -radius; i <= radius; i++) {
				int pixel = in[row + Math.min(Math.max(i, 0), width - 1)];
				// >>> because alpha sits in the sign bit; >> would sign-extend an opaque pixel and
				// give a negative alpha.
				a += pixel >>> 24;
				r += (pixel >> 16) & 0xff;
				g += (pixel >> 8) & 0xff;
				b += pixel & 0xff;
			}
			for (int x = 0; x < width; x++) {
				// Each mean is at most 255, so it fits its byte: 51 opaque pixels sum to 13005,
				// and (13005 + 25) / 51 = 255.
				out[x * height + y] = ((a + half) / window << 24) | ((r + half) / window << 16) | ((g + half) / window << 8) | ((b + half) / window);
				// Slide the window one pixel on: the pixel entering on the right in, the one
				// leaving on the left out.
				int entering = in[row + Math.min(x + radius + 1, width - 1)];
				// The window for x covers x - radius to x + radius; dropping the leftmost and
				// adding x + radius + 1, clamped to the last pixel, gives the window for x + 1.
				int leaving = in[row + Math.max(x - radius, 0)];
				a += (entering >>> 24) - (leaving >>> 24);
				r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
				g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
				b += (entering & 0xff) - (leaving & 0xff);
			}
		}
	}
}
