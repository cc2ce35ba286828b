/*
 * Describes one category and names its items for caching. getCacheKey gives the key and
 * getItemsCollectionClass gives the class the items are read into. equals and hashCode make two
 * infos with the same catId interchangeable in sets and maps.
 */
package com.dalrodor.teldetra.android.model.robbocon;

import java.io.Serializable;

/**
 * A catalogue category: its id, name, image and the type of its items. A radio channel is a
 * category whose songs play as a radio.
 */
public class CategoryInfo implements CollectionInfo, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The type of a category's items.
	 */
	public static enum ItemType {
		/** songs, shown and played as a list */
		SONGS,
		/** songs played as a radio channel */
		RADIO,
		/** the root of the catalogue: its id is the catalogue id contents are looked up under */
		BROWSE
	}

	private String catId;
	private String name;
	private String imageUrl;
	private ItemType itemsType;

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Image URL with {width} and {height} placeholders.
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public ItemType getItemsType() {
		return itemsType;
	}

	public void setItemsType(ItemType itemsType) {
		this.itemsType = itemsType;
	}

	/**
	 * The collection class the category's items are read into (DownloadCollectionOperation reads
	 * them as contents).
	 */
	public Class<? extends Collection> getItemsCollectionClass() {
		// Returns ContentCollection whatever the item type, RADIO and BROWSE included.
		return ContentCollection.class;
	}

	@Override
	public String getCacheKey() {
		// E.g. catId "42" gives "category_42"; a null catId gives "category_null" by string
		// concatenation.
		return "category_" + catId;
	}

	/**
	 * Categories are the same when their ids are.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof CategoryInfo)) {
			return false;
		}
		String otherId = ((CategoryInfo) object).catId;
		// Two null ids are equal, and the instanceof check also lets a subclass instance equal a
		// CategoryInfo with the same id.
		return catId == null ? otherId == null : catId.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Hashes the same field that equals compares, so equal categories share a hash; a null id
		// hashes to 0.
		return catId == null ? 0 : catId.hashCode();
	}
}
