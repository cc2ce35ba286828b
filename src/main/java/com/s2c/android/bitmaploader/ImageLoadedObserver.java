/*
 * Callback that receives a loaded bitmap together with its caller-supplied key.
 */
package com.s2c.android.bitmaploader;

import android.graphics.Bitmap;

public interface ImageLoadedObserver {

	public void onImageBitmapLoaded(Bitmap b, Object key);

}
