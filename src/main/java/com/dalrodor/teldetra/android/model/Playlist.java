/*
 * Keeps a playlist's entries keyed by content code and lets callers add, find, remove and reorder
 * songs by that code. addSong checks hasSong first, so adding a code that is already present does
 * nothing. songList stays one list object for the playlist's whole life: getSongList hands it out
 * and updateSongList refills it in place.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.dalrodor.teldetra.android.model.robbocon.ContentCollection;

/**
 * A playlist of the user: id, name, whether it is the favorites list, and its songs in order.
 * A new playlist is empty, with an empty id and name.
 */
public class Playlist implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id = "";
	private String name = "";
	private boolean userFavorite;
	private List<PlaylistEntry> songList = new ArrayList<PlaylistEntry>();

	/**
	 * Never null.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		// A null id becomes the empty string, which keeps getId non-null; setName has no such
		// guard, so getName can return null.
		this.id = id != null ? id : "";
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isUserFavorite() {
		return userFavorite;
	}

	public void setUserFavorite(boolean userFavorite) {
		this.userFavorite = userFavorite;
	}

	/**
	 * The playlist's own entry list: changes to it change the playlist.
	 */
	public List<PlaylistEntry> getSongList() {
		return songList;
	}

	/**
	 * A new collection of the loaded contents of the entries, in playlist order. Entries whose
	 * content is not loaded are left out.
	 */
	public ContentCollection getContentList() {
		ContentCollection collection = new ContentCollection();
		// Walks songList in order, e.g. entries for codes 1, 2 and 3, where only 2 is unloaded,
		// give a collection of contents 1 and 3.
		for (PlaylistEntry entry : songList) {
			if (entry.getContent() != null) {
				collection.getContentList().add(entry.getContent());
			}
		}
		return collection;
	}

	/**
	 * Appends the content, unless the playlist already holds its code.
	 */
	public void addSong(Content content) {
		if (!hasSong(content.getCode())) {
			PlaylistEntry entry = new PlaylistEntry();
			entry.setContentCode(content.getCode());
			entry.setContent(content);
			songList.add(entry);
		}
	}

	public boolean hasSong(String contentCode) {
		for (PlaylistEntry entry : songList) {
			// Entries without a code never match, and a null contentCode matches no entry.
			if (entry.getContentCode() != null && entry.getContentCode().equals(contentCode)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes every entry with this content code.
	 */
	public void removeSong(String contentCode) {
		// Walks from the end so that a removal only shifts indexes already visited: codes [7, 7,
		// 9] with 7 remove index 1, then index 0, and leave [9].
		for (int index = songList.size() - 1; index >= 0; index--) {
			if (songList.get(index).getContentCode() != null && songList.get(index).getContentCode().equals(contentCode)) {
				songList.remove(index);
			}
		}
	}

	/**
	 * Makes the entries those of the given contents, in their order: an entry is kept for each
	 * content it holds, and entries of contents not in the list are dropped.
	 */
	public void updateSongList(List<Content> contents) {
		List<PlaylistEntry> ordered = new ArrayList<PlaylistEntry>();
		// Example: entries for codes 1, 2, 3 and contents 3, 1 give entries 3 then 1, with entry 2
		// dropped; an empty contents list empties the playlist.
		for (Content content : contents) {
			PlaylistEntry found = null;
			for (PlaylistEntry entry : songList) {
				if (entry.getContentCode() != null && entry.getContentCode().equals(content.getCode())) {
					found = entry;
					break;
				}
			}
			if (found == null) {
				found = new PlaylistEntry();
				found.setContentCode(content.getCode());
			}
			found.setContent(content);
			ordered.add(found);
		}
		// The list is cleared and refilled rather than replaced, so a list got earlier from
		// getSongList is still the playlist's own.
		songList.clear();
		songList.addAll(ordered);
	}
}
