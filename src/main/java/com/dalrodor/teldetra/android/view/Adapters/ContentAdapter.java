/*
 * CallingScreen has one value, PLAYLIST, and is named from outside as
 * ContentAdapter.CallingScreen.
 */
package com.dalrodor.teldetra.android.view.Adapters;

/**
 * Holds the screens a content list can be shown on; PlaylistAdapter is told which one created it.
 */
public class ContentAdapter {

	public enum CallingScreen {
		PLAYLIST
	}
}
