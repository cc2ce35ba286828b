/*
 * Stores an artist's name and picture URL template exactly as set; the {width} and {height}
 * placeholders stay for the caller to fill before the URL is used.
 */
package com.dalrodor.teldetra.android.model.robbocon;

import java.io.Serializable;

/**
 * The artist of a song.
 */
public class ArtistInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String image;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Picture URL with {width} and {height} placeholders.
	 */
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}
}
