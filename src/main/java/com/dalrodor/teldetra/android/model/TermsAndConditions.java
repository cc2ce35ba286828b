/*
 * Holds the terms as three plain strings that start null; htmlContent is markup to render, not
 * plain text, and no method here checks or parses it.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;

/**
 * The terms and conditions the user has to accept: their id, version and HTML text.
 */
public class TermsAndConditions implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String htmlContent;
	private String version;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getHtmlContent() {
		return htmlContent;
	}

	public void setHtmlContent(String htmlContent) {
		this.htmlContent = htmlContent;
	}

	public void setVersion(String version) {
		this.version = version;
	}
}
