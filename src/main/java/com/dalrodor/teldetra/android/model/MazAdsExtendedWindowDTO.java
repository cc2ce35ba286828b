/*
 * Adds an id and a position to the base window's screen and rotation settings; both start at zero,
 * so an unset position means index 0, the first place.
 */
package com.dalrodor.teldetra.android.model;

/**
 * An ad window placed at a position of its screen (for the home screen, the index of the
 * category it shows above).
 */
public class MazAdsExtendedWindowDTO extends MazAdsBaseWindowDTO {

	private static final long serialVersionUID = 1L;

	private long id;
	private int position;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
