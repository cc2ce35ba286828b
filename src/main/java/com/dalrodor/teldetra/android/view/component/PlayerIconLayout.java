/*
 * A layout that spins its artist icon child while the player reports buffering. As a player
 * observer it records each status change; as the animation's listener it stops the spin at the
 * next repeat once the status is no longer BUFFERING. The icon is found on attach and released on
 * detach, so callbacks outside that window only update the status.
 */
package com.dalrodor.teldetra.android.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;
import com.dalrodor.teldetra.android.model.robbocon.Content;

public class PlayerIconLayout extends RelativeLayout implements PlayerManager.PlayerObserver, Animation.AnimationListener {

    private enum PlayerStatus {
        BUFFERING,
        PLAYING,
        PAUSED,
        STOPPED
    }

    private ImageView artistImage;
    private RotateAnimation bufferingAnimation;
    /**
     * Null until the first player callback arrives.
     */
    private PlayerStatus playerStatus;

    public PlayerIconLayout(Context context) {
        super(context);
        initializeAnimation();
    }

    public PlayerIconLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeAnimation();
    }

    public PlayerIconLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeAnimation();
    }

    private void initializeAnimation() {
        // One turn around the icon's center every 1.5 s. It repeats until onAnimationRepeat or
        // onDetachedFromWindow clears it.
        bufferingAnimation = new RotateAnimation(0, 360,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        bufferingAnimation.setDuration(1500);
        bufferingAnimation.setRepeatCount(RotateAnimation.INFINITE);
        bufferingAnimation.setFillAfter(true);
        bufferingAnimation.setFillEnabled(true);
        bufferingAnimation.setAnimationListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Looked up when the view is attached. If the layout has no view with this id it stays
        // null, and buffering then has no visible effect.
        artistImage = (ImageView) findViewById(R.id.imageViewHomeFormArtistIcon);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (artistImage != null) {
            artistImage.setAnimation(null);
            artistImage = null;
        }
    }

    @Override
    public void onContentBuffering(Content currentlyPlaying) {
        playerStatus = PlayerStatus.BUFFERING;
        if (artistImage != null) {
            artistImage.startAnimation(bufferingAnimation);
        }
    }

    @Override
    public void onContentPlaying(Content currentlyPlaying) {
        playerStatus = PlayerStatus.PLAYING;
    }

    @Override
    public void onContentPause(Content currentlyPaused) {
        playerStatus = PlayerStatus.PAUSED;
    }

    @Override
    public void onContentResume(Content currentlyPaused) {
    }

    @Override
    public void onContentComplete(Content completed, Throwable error) {
        playerStatus = PlayerStatus.STOPPED;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
        // The spin stops only at a repeat boundary, so the icon finishes its turn and ends
        // upright. Example: if playing is reported 0.4 s into a turn, the spin stops after the
        // remaining 1.1 s.
        if (animation == bufferingAnimation
                && artistImage != null
                && playerStatus != PlayerStatus.BUFFERING) {
            artistImage.setAnimation(null);
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
