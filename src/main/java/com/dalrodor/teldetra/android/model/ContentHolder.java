/*
 * Pairs a content code with the content, which stays null until loaded; both can be serialized
 * together.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;

import com.dalrodor.teldetra.android.model.robbocon.Content;

/**
 * Refers to a content by its code and holds the content once it is loaded.
 */
public class ContentHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The code is the lasting reference; the content is filled in only once loaded.
	 */
	private String contentCode;
	private Content content;

	public String getContentCode() {
		return contentCode;
	}

	public void setContentCode(String contentCode) {
		this.contentCode = contentCode;
	}

	/**
	 * Null until the content is loaded.
	 */
	public Content getContent() {
		return content;
	}

	public void setContent(Content content) {
		this.content = content;
	}
}
