/*
 * getItemList returns the same list as getContentList. setContentList swaps the list object, after
 * which a list fetched earlier no longer belongs to the collection.
 */
package com.dalrodor.teldetra.android.model.robbocon;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of songs.
 */
public class ContentCollection extends Collection {

	private static final long serialVersionUID = 1L;

	private List<Content> contentList = new ArrayList<Content>();

	/**
	 * The collection's own list, the same object on every call: changes to it change the
	 * collection.
	 */
	public List<Content> getContentList() {
		return contentList;
	}

	public void setContentList(List<Content> contentList) {
		this.contentList = contentList;
	}

	@Override
	public List<Content> getItemList() {
		return contentList;
	}
}
