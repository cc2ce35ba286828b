/*
 * Describes an ad window's settings as plain data, with no behaviour beyond getters and setters;
 * MazAdsExtendedWindowDTO adds an id and a position on top of it. Fields start as a null screen,
 * no rotation and a zero delay.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;

/**
 * An ad window: the screen it belongs to and whether, and how often, its ads rotate.
 */
public class MazAdsBaseWindowDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private MazAdApplicableScreensEnum screen;
	private boolean adRotating;
	private long delayTime;

	public MazAdApplicableScreensEnum getScreen() {
		return screen;
	}

	public void setScreen(MazAdApplicableScreensEnum screen) {
		this.screen = screen;
	}

	public boolean isAdRotating() {
		return adRotating;
	}

	public void setAdRotating(boolean adRotating) {
		this.adRotating = adRotating;
	}

	/**
	 * Seconds each ad stays before the next one shows.
	 */
	public long getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(long delayTime) {
		this.delayTime = delayTime;
	}
}
