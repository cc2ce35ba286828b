/*
 * Holds the immutable settings of one kind of image load: requested size, blur and circle flags,
 * and placeholder. The placeholder is decoded into a bitmap once, in the constructor, which is the
 * only place the context is used.
 */
package com.s2c.android.bitmaploader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * How ImageLoaderManager loads one kind of image: the size asked for (it fills the {width} and
 * {height} of image URLs and sizes the request), whether the picture is blurred and/or cut to a
 * circle, and the placeholder shown until it arrives.
 */
public class ImageConfiguration {

	private final boolean blurred;
	private final boolean circled;
	private final int width;
	private final int height;
	private final int placeHolderResID;
	private final Bitmap loadingBitmap;

	/**
	 * The two flags come in this order: blurred, then circled. For example the round profile
	 * picture is new ImageConfiguration(false, true, size, size, context, R.drawable.place_holder).
	 * The context decodes the placeholder into the loading bitmap.
	 */
	public ImageConfiguration(boolean blurred, boolean circled, int width, int height, Context context, int placeHolderResID) {
		this.blurred = blurred;
		this.circled = circled;
		this.width = width;
		this.height = height;
		this.placeHolderResID = placeHolderResID;
		// decodeResource returns null for a resource that is not a bitmap image, which
		// getLoadingBitmap then passes on.
		this.loadingBitmap = BitmapFactory.decodeResource(context.getResources(), placeHolderResID);
	}

	public boolean isBlurred() {
		return blurred;
	}

	public boolean isCircled() {
		return circled;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPlaceHolderResID() {
		return placeHolderResID;
	}

	/**
	 * The placeholder as a bitmap, or null when it is not a bitmap (a shape drawable, for
	 * example); ImageLoaderManager then uses getPlaceHolderResID().
	 */
	public Bitmap getLoadingBitmap() {
		return loadingBitmap;
	}
}
