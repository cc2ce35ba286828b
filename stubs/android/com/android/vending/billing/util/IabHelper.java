/*
 * Stand-in for IabHelper of the Google Play in-app billing helper (no Google Play here). Setup
 * succeeds, and every purchase answers unpaid: the listener gets a failure result (billing
 * unavailable) and no Purchase. Only a test's own call to makeNextPurchasePaidForTest makes the
 * next purchase of that product succeed.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * The product the next purchase pays for; set only by a test.
	 */
	private static String paidSkuForTest;

	/**
	 * TEST ONLY: the next purchase of this product succeeds, with a Purchase for it. Nothing in the
	 * app calls this; a test calls it to stand in for a user who pays in Google Play.
	 */
	public static void makeNextPurchasePaidForTest(String sku) {
		paidSkuForTest = sku;
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/**
	 * Reports success at once; the library's helper first binds to the Play billing service.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Calls the listener before returning, unlike the library's helper, which starts the Play
	 * purchase screen and calls the listener later, from handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		purchase(sku, listener);
	}

	public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		purchase(sku, listener);
	}

	private void purchase(String sku, OnIabPurchaseFinishedListener listener) {
		if (sku != null && sku.equals(paidSkuForTest)) {
			paidSkuForTest = null;
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
					new Purchase("order-" + UUID.randomUUID(), "token-" + UUID.randomUUID()));
		} else {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable"), null);
		}
	}

	/**
	 * No purchase flow is ever started as an activity, so no result belongs to this helper.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void flagEndAsync() {
	}

	public void dispose() {
	}
}
