/*
 * Crops the loaded picture to a circle by drawing it through a BitmapShader into a square bitmap
 * taken from the pool or newly created. The shader is shifted so the source's centre lands on the
 * square's centre, and the result is wrapped so Glide can return it to the same pool.
 */
package com.s2c.android.bitmaploader;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

/**
 * Glide transformation that cuts the loaded picture to a circle: the largest centred square,
 * with everything outside its inscribed circle transparent.
 */
public class CropCircleTransformation implements Transformation<Bitmap> {

	/**
	 * Must not be null: transform calls it without a check.
	 */
	private BitmapPool bitmapPool;

	public CropCircleTransformation(BitmapPool pool) {
		this.bitmapPool = pool;
	}

	@Override
	public Resource<Bitmap> transform(Resource<Bitmap> resource, int outWidth, int outHeight) {
		Bitmap source = resource.get();
		// The side of the largest square that fits: 400×300 gives 300.
		int size = Math.min(source.getWidth(), source.getHeight());

		// Null when the pool has no free bitmap of this size and config.
		Bitmap circle = bitmapPool.get(size, size, Bitmap.Config.ARGB_8888);
		if (circle == null) {
			circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		}

		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		// Moves the centre of the source onto the centre of the square.
		Matrix matrix = new Matrix();
		// For 400×300 the shift is (-50, 0), so 50 pixels are dropped on each side.
		matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		shader.setLocalMatrix(matrix);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		float radius = size / 2f;
		// Only the pixels inside the circle are drawn, anti-aliased at the edge.
		new Canvas(circle).drawCircle(radius, radius, radius, paint);
		return BitmapResource.obtain(circle, bitmapPool);
	}

	@Override
	public String getId() {
		return "CropCircleTransformation()";
	}
}
