/*
 * Serializable record of a user's friend: an id and a display name, with no logic.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;

/**
 * A Facebook friend of the user who also uses the app.
 */
public class Friend implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Identifier as a string.
	 */
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
