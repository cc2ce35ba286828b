package com.dalrodor.teldetra.android.model;

import java.io.Serializable;

/**
 * A bundle of the bundle list, as GetAllBundlesOperation reads it.
 */
public class Bundle implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
