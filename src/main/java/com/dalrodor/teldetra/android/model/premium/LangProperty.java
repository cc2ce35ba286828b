/*
 * Public fields with no accessors or checks; PremiumBundle.langProperties holds a list of them.
 */
package com.dalrodor.teldetra.android.model.premium;

import java.io.Serializable;

/**
 * A text in one language: the value of a key for a language code.
 */
public class LangProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	public String key;
	public String lang;
	public String value;
}
