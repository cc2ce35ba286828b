/*
 * Stand-in for Purchase of the Google Play in-app billing helper (no Google Play here): the product
 * bought, with its order id and purchase token. Only a test's own call to
 * IabHelper.makeNextPurchasePaidForTest ever brings one into being.
 */
package com.android.vending.billing.util;

public class Purchase {

	private final String sku;
	private final String orderId;
	private final String token;

	Purchase(String sku, String orderId, String token) {
		this.sku = sku;
		this.orderId = orderId;
		this.token = token;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}

	@Override
	public String toString() {
		return "Purchase: " + sku + " order " + orderId;
	}
}
