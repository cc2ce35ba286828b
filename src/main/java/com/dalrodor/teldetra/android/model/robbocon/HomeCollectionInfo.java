/*
 * The key is fixed, so every instance names the same cached list, e.g. "CategoryCollection_home".
 */
package com.dalrodor.teldetra.android.model.robbocon;

import java.io.Serializable;

/**
 * Names the list of home page categories.
 */
public class HomeCollectionInfo implements CollectionInfo, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public String getCacheKey() {
		return "home";
	}
}
