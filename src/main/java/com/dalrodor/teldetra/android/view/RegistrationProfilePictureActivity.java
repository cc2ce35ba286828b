/*
 * Two stateless bitmap helpers: one decodes an image file subsampled toward a target size, and the
 * other rotates a bitmap into a new one.
 */
package com.dalrodor.teldetra.android.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Nothing opens a screen of this name; only its two static bitmap helpers are used, by
 * ProfileActivity when the user picks a new picture.
 */
public class RegistrationProfilePictureActivity {

	/**
	 * Decodes the image file at path, scaled down by the largest power of two that keeps it at
	 * least reqWidth x reqHeight. A size of 0 or less (a view not laid out yet) decodes it whole.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only reads the image size into outWidth and outHeight, without
		// allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// Example: a 4000x3000 file for 1000x750 doubles to 2 (2000x1500), then to 4
			// (1000x750), and stops before 8 because 500 is below 1000, so it decodes at 1000x750.
			while (options.outWidth / (inSampleSize * 2) >= reqWidth
					&& options.outHeight / (inSampleSize * 2) >= reqHeight) {
				inSampleSize *= 2;
			}
		}

		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Returns a copy of source turned clockwise by degrees (90, 180 or 270 from the EXIF
	 * orientation).
	 */
	public static Bitmap RotateBitmap(Bitmap source, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Filtering (true) smooths the rotated pixels; the source bitmap is left as it is.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
}
