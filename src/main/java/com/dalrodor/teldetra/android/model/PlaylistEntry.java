/*
 * Adds nothing to ContentHolder; Playlist reads and sets its code and content.
 */
package com.dalrodor.teldetra.android.model;

/**
 * A song of a playlist, by content code.
 */
public class PlaylistEntry extends ContentHolder {

	private static final long serialVersionUID = 1L;

}
