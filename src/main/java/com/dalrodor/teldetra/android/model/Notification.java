/*
 * Carries a received push as three plain strings, each null until its setter runs; the setters
 * store their arguments unchanged, so an empty or null title is kept as it is.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;

/**
 * A push notification the user received: its title, text and the teldetra:// link it opens.
 */
public class Notification implements Serializable {

	private static final long serialVersionUID = 1L;

	private String title;
	private String description;
	private String target;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * May be null when the push opens nothing.
	 */
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
