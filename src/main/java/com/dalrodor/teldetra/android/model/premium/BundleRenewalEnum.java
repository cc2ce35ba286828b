/*
 * PremiumBundle.isAutorenew is true only for BUNDLE_RENEWAL_PERIODIC.
 */
package com.dalrodor.teldetra.android.model.premium;

/**
 * How a bundle renews. A bundle bought once has no renewal (null).
 */
public enum BundleRenewalEnum {
	BUNDLE_RENEWAL_PERIODIC
}
