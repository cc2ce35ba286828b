/*
 * Serializable flag record of the help screens already seen; for now only the home guide.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;

/**
 * Which help screens the user has already seen.
 */
public class GuideScreens implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * False by default, so a fresh record shows the guide.
	 */
	private boolean homeGuideOpened;

	public boolean isHomeGuideOpened() {
		return homeGuideOpened;
	}

	public void setHomeGuideOpened(boolean homeGuideOpened) {
		this.homeGuideOpened = homeGuideOpened;
	}
}
