/*
 * Gives content lists and category lists one type, so CollectionCachingInfo can take a Class of it
 * and any code can read the items through getItemList.
 */
package com.dalrodor.teldetra.android.model.robbocon;

import java.io.Serializable;
import java.util.List;

/**
 * A list of catalogue items (contents, categories) as the catalogue service sends it.
 */
public abstract class Collection implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The items of the collection, whatever their kind.
	 */
	public abstract List<?> getItemList();
}
