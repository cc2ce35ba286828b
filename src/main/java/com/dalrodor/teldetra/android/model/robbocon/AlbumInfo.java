/*
 * Holds an album's name and a cover URL template as plain strings; the placeholders are left in
 * place here, so callers put in a width and height before loading the cover.
 */
package com.dalrodor.teldetra.android.model.robbocon;

import java.io.Serializable;

/**
 * The album of a song.
 */
public class AlbumInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String albumImage;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Cover URL with {width} and {height} placeholders.
	 */
	public String getAlbumImage() {
		return albumImage;
	}

	public void setAlbumImage(String albumImage) {
		this.albumImage = albumImage;
	}
}
