/*
 * A spinner view: it draws a loading circle bitmap centered and rotates itself endlessly while
 * shown. The constructor's color picks the white or the black bitmap, and constructors without a
 * color use white. The animation starts when the view is attached or becomes shown, and is cleared
 * when it is detached or hidden. destroyView drops the background and bitmap, after which nothing
 * is drawn.
 */
package com.dalrodor.teldetra.android.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.RotateAnimation;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.view.TeldetraApplication;
import com.dalrodor.teldetra.android.view.UiEngine;

public class LoadingView extends View {

    private LoadingColor loadingColor;
    private Bitmap loadingCircle;

    public enum LoadingColor {
        black, white
    }

    /**
     * Shared by every instance. It holds the decoded resource only until the first initialize
     * replaces it with the theme's bitmap.
     */
    private static Bitmap LOADING_CIRCLE = BitmapFactory
            .decodeResource(
                    TeldetraApplication.getContext().getResources(),
                    R.drawable.loading_circle);
    private static final Bitmap LOADING_CIRCLE_BLACK = BitmapFactory
            .decodeResource(TeldetraApplication.getContext().getResources(),
                    R.drawable.loading_circle_black);

    private RotateAnimation loopingAnimation;

    public LoadingView(Context context, LoadingColor loadingColor) {
        super(context);
        this.loadingColor = loadingColor;
        initialize();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadingColor = LoadingColor.white;
        initialize();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadingColor = LoadingColor.white;
        initialize();
    }

    private void initialize() {

        // Each new instance overwrites the shared white bitmap from its own context's theme. Sizes
        // reported by every instance then follow the most recent one.
        LOADING_CIRCLE = UiEngine.getBitmapFromAttrId(R.attr.common_loading_circle, getContext());

        switch (loadingColor) {
            case black:
                loadingCircle = LOADING_CIRCLE_BLACK;
                break;
            case white:
            default:
                loadingCircle = LOADING_CIRCLE;
        }
        // setBackground exists only from API 16, so older devices use the deprecated setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(new BitmapDrawable(loadingCircle));
        } else {
            setBackground(new BitmapDrawable(loadingCircle));
        }

        // The pivot is the view's center (0.5 of its own size), so it turns in place, one full
        // turn every 800 ms, forever.
        loopingAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        loopingAnimation.setStartOffset(0);
        loopingAnimation.setDuration(800);
        loopingAnimation.setRepeatCount(RotateAnimation.INFINITE);
        loopingAnimation.setFillAfter(false);
        loopingAnimation.setFillEnabled(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == View.VISIBLE) {
            startAnimation(loopingAnimation);
        } else {
            setAnimation(null);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setAnimation(null);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // isShown also requires every ancestor to be visible, so hiding a parent stops the spin
        // too.
        if (isShown()) {
            startAnimation(loopingAnimation);
        } else {
            setAnimation(null);
        }
    }

    /**
     * The minimum size always comes from the shared white bitmap, even for a black instance.
     */
    @Override
    public int getMinimumHeight() {
        return LOADING_CIRCLE.getHeight();
    }

    @Override
    public int getMinimumWidth() {
        return LOADING_CIRCLE.getWidth();
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw is not called, so only this bitmap is painted. Example: a 100x100 canvas and
        // a 40x40 bitmap draw at (30, 30). The null check covers calls after destroyView.
        if (loadingCircle != null) {
            canvas.drawBitmap(loadingCircle,
                    (canvas.getWidth() - loadingCircle.getWidth()) / 2,
                    (canvas.getHeight() - loadingCircle.getHeight()) / 2, null);
        }
    }

    /**
     * Nothing sets loadingCircle again, so after this call the view stays blank.
     */
    public void destroyView() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            setBackgroundDrawable(null);
        } else {
            setBackground(null);
        }
        loadingCircle = null;
        loadingColor = null;
    }

}
