package com.dalrodor.teldetra.android.model.robbocon;

/**
 * Names one collection of the catalogue, so that it can be cached: the home category list or
 * the items of one category.
 */
public interface CollectionInfo {

	/**
	 * A key that differs for every collection, made of letters, digits and '_'.
	 */
	public String getCacheKey();
}
