/*
 * items is created once and has no setter, so it is never null; callers fill a page through
 * getItems.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of results.
 */
public class PaginationResult<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private ArrayList<T> items = new ArrayList<T>();

	public ArrayList<T> getItems() {
		return items;
	}
}
