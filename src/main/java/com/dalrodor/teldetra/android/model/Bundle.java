/*
 * Adds no fields or behaviour: it is a PremiumBundle under another name, for the bundle list.
 */
package com.dalrodor.teldetra.android.model;

import com.dalrodor.teldetra.android.model.premium.PremiumBundle;

/**
 * A bundle of the bundle list, as GetAllBundlesOperation reads it: the same bundle as
 * PremiumBundle, from the same list.
 */
public class Bundle extends PremiumBundle {

	private static final long serialVersionUID = 1L;

}
