/*
 * Holds, serializably, the language the user picked and turns it into a Locale, falling back to
 * "en" when none is set.
 */
package com.dalrodor.teldetra.android.model;

import java.io.Serializable;
import java.util.Locale;

/**
 * Local settings of the app, kept on the device: the language the user picked.
 */
public class AppConfiguration implements Serializable {

	/**
	 * Kept fixed so that a saved copy still reads back after the class changes.
	 */
	private static final long serialVersionUID = 1L;

	/** Language used when none was chosen yet. */
	private static final String DEFAULT_LANGUAGE = "en";

	private String language;

	/**
	 * Never null: falls back to "en" while no language is set.
	 */
	public String getLanguage() {
		return language != null ? language : DEFAULT_LANGUAGE;
	}

	/**
	 * Passing null clears the choice, so getLanguage returns "en" again.
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * Locale of the app language, e.g. for month names.
	 */
	public Locale getLocale() {
		// A new Locale on every call, e.g. "es" gives Locale("es") with no country.
		return new Locale(getLanguage());
	}
}
