/*
 * Pairs a collection class with the CollectionInfo that names it to build one cache key, and
 * judges a stored copy's age against expiryHours.
 */
package com.dalrodor.teldetra.android.model.robbocon;

/**
 * How a collection is cached: the class it is stored as, the key naming it, and the hours a
 * cached copy stays fresh.
 */
public class CollectionCachingInfo {

	private Class<? extends Collection> collectionClass;
	private CollectionInfo collectionInfo;
	private int expiryHours;

	public CollectionCachingInfo(Class<? extends Collection> collectionClass, CollectionInfo collectionInfo, int expiryHours) {
		this.collectionClass = collectionClass;
		this.collectionInfo = collectionInfo;
		this.expiryHours = expiryHours;
	}

	/**
	 * For reading only: a copy read this way never expires.
	 */
	public CollectionCachingInfo(Class<? extends Collection> collectionClass, CollectionInfo collectionInfo) {
		this(collectionClass, collectionInfo, 0);
	}

	/**
	 * The class name and the collection's own key, e.g. "CategoryCollection_home"; usable as a
	 * file name.
	 */
	public String getCacheKey() {
		// E.g. ContentCollection.class with a CategoryInfo of catId "42" gives
		// "ContentCollection_category_42".
		return collectionClass.getSimpleName() + "_" + collectionInfo.getCacheKey();
	}

	/**
	 * Whether a copy cached at this time (milliseconds since the epoch) is older than the expiry
	 * hours; never with 0 hours.
	 */
	public boolean isExpired(long cachedAtMillis) {
		// The 60L factors make the product long, since int milliseconds overflow beyond about 596
		// hours. With 24 hours, a copy 25 hours old is expired and one exactly 24 hours old is
		// not; negative hours never expire.
		return expiryHours > 0 && System.currentTimeMillis() - cachedAtMillis > expiryHours * 60L * 60L * 1000L;
	}
}
