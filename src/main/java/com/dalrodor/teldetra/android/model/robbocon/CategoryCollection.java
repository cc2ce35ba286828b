/*
 * getItemList and getCategoryList return the same list object, so generic Collection code and
 * category-aware code see the same items.
 */
package com.dalrodor.teldetra.android.model.robbocon;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of categories, such as the home page categories.
 */
public class CategoryCollection extends Collection {

	private static final long serialVersionUID = 1L;

	private List<CategoryInfo> categoryList = new ArrayList<CategoryInfo>();

	public List<CategoryInfo> getCategoryList() {
		return categoryList;
	}

	public void setCategoryList(List<CategoryInfo> categoryList) {
		this.categoryList = categoryList;
	}

	@Override
	public List<CategoryInfo> getItemList() {
		return categoryList;
	}

	/**
	 * The first category whose items are of this type, or null.
	 */
	public CategoryInfo findCategoryByType(CategoryInfo.ItemType type) {
		for (CategoryInfo category : categoryList) {
			// Compares enum identity in list order; a null type matches the first category whose
			// type was never set.
			if (category.getItemsType() == type) {
				return category;
			}
		}
		return null;
	}
}
