/*
 * Stand-in for Purchase of the Google Play in-app billing helper (no Google Play here): the order
 * id and purchase token of a product bought. Only a test's own call to
 * IabHelper.makeNextPurchasePaidForTest ever brings one into being.
 */
package com.android.vending.billing.util;

public class Purchase {

	private final String orderId;
	private final String token;

	/**
	 * Takes the ids directly; the library's Purchase parses them from Play's JSON.
	 */
	Purchase(String orderId, String token) {
		this.orderId = orderId;
		this.token = token;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getToken() {
		return token;
	}
}
