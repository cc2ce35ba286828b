/*
 * Blurs bitmaps handed over by Glide's BitmapTransformation, which supplies the pool to draw the
 * output from. It reuses BlurTransformation's static blur and radius, so the two transformations
 * give the same result.
 */
package com.s2c.android.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide bitmap transformation that blurs the downloaded picture (ImageLoaderManager.downloadBitmap);
 * the same blur as BlurTransformation, with Glide's pool taken from the context.
 */
public class BlurTransformationGlide extends BitmapTransformation {

	public BlurTransformationGlide(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		// The pool Glide passes in is used for the output bitmap.
		return BlurTransformation.blur(toTransform, BlurTransformation.RADIUS, pool);
	}

	@Override
	public String getId() {
		// Differs from BlurTransformation's id, so Glide caches the two transformations' results
		// apart.
		return "BlurTransformationGlide(radius=" + BlurTransformation.RADIUS + ")";
	}
}
