/*
 * Static helper that passes a bitmap and radius straight to BlurTransformation.blur, for callers
 * that need the result at once.
 */
package com.dalrodor.teldetra.android.view;

import android.content.Context;
import android.graphics.Bitmap;

import com.s2c.android.bitmaploader.BlurTransformation;

/**
 * Blurs a bitmap at once, outside Glide (HomeActivity's screenshot behind the search screen).
 */
public class BlurImage {

	/**
	 * Returns a blurred copy of sentBitmap; sentBitmap itself is left as it was. The blur runs in
	 * plain Java, so the context is not needed.
	 */
	public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
		// The radius is passed on unchanged, with no range check here, and the third argument is
		// null.
		return BlurTransformation.blur(sentBitmap, radius, null);
	}
}
