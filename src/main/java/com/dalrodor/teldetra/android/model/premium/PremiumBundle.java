/*
 * Describes a bundle as plain data. Callers read the payment type only through the is...Payment
 * predicates, since that field has a setter and no getter. The download and stream limits share
 * one rule: -1 means unlimited and any other value is a count. payment and langProperties are
 * public fields that are read and written directly.
 */
package com.dalrodor.teldetra.android.model.premium;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A subscription bundle the user can take: its limits, price, validity and how it is paid.
 */
public class PremiumBundle implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * How a bundle is paid.
	 */
	public static enum PaymentType {
		FREE,
		DIRECT_BILLING,
		DIRECT_TPAY_BILLING,
		DIRECT_TPAY_MOBILE_BILLING,
		SMS,
		IN_APP
	}

	/**
	 * What the payment of a bundle needs: the direct payment id, the transaction id, and the SMS
	 * text and number.
	 */
	public static class Payment implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Public, with no accessors, and null until they are filled.
		 */
		public String id;
		public String transactionId;
		public String smsCode;
		public String smsPortalPhoneNumber;
	}

	/** May be null. */
	public Payment payment;
	/** May be null. */
	public ArrayList<LangProperty> langProperties;

	private long id;
	private String name;
	private String description;
	private double bundlePrice;
	/**
	 * An int, so a numeric code written with leading zeros, such as 036, is held as 36.
	 */
	private int currency;
	private int bundleValidity;
	private int numDownload;
	private int numStream;
	private String clientProductID;
	/**
	 * Null until setPaymentType runs; until then every is...Payment predicate, isFree included,
	 * returns false.
	 */
	private PaymentType paymentType;
	private BundleRenewalEnum bundleRenewal;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getBundlePrice() {
		return bundlePrice;
	}

	public void setBundlePrice(double bundlePrice) {
		this.bundlePrice = bundlePrice;
	}

	/**
	 * ISO 4217 numeric code of the price's currency.
	 */
	public int getCurrency() {
		return currency;
	}

	public void setCurrency(int currency) {
		this.currency = currency;
	}

	/**
	 * Days the bundle lasts.
	 */
	public int getBundleValidity() {
		return bundleValidity;
	}

	public void setBundleValidity(int bundleValidity) {
		this.bundleValidity = bundleValidity;
	}

	/**
	 * Songs the bundle lets the user download; -1 for unlimited.
	 */
	public int getNumDownload() {
		return numDownload;
	}

	public void setNumDownload(int numDownload) {
		this.numDownload = numDownload;
	}

	public boolean isDownloadsUnlimited() {
		// Only -1 counts as unlimited: 0 means no downloads, 20 means twenty, and other negative
		// values are not treated as unlimited.
		return numDownload == -1;
	}

	/**
	 * Songs the bundle lets the user stream; -1 for unlimited.
	 */
	public int getNumStream() {
		return numStream;
	}

	public void setNumStream(int numStream) {
		this.numStream = numStream;
	}

	public boolean isStreamingUnlimited() {
		// Follows the same rule as downloads: true only for exactly -1.
		return numStream == -1;
	}

	/**
	 * Google Play product id of the bundle.
	 */
	public String getClientProductID() {
		return clientProductID;
	}

	public void setClientProductID(String clientProductID) {
		this.clientProductID = clientProductID;
	}

	public void setPaymentType(PaymentType paymentType) {
		this.paymentType = paymentType;
	}

	public boolean isFree() {
		// Each predicate compares the one paymentType field, so at most one of them is true for a
		// bundle.
		return paymentType == PaymentType.FREE;
	}

	public boolean isDirectBilling() {
		return paymentType == PaymentType.DIRECT_BILLING;
	}

	public boolean isDirectTPayBillingPayment() {
		return paymentType == PaymentType.DIRECT_TPAY_BILLING;
	}

	public boolean isDirectTPayMobileBillingPayment() {
		return paymentType == PaymentType.DIRECT_TPAY_MOBILE_BILLING;
	}

	public boolean isSmsPayment() {
		return paymentType == PaymentType.SMS;
	}

	public boolean isInAppPayment() {
		return paymentType == PaymentType.IN_APP;
	}

	/**
	 * Null for a bundle bought once.
	 */
	public BundleRenewalEnum getBundleRenewal() {
		return bundleRenewal;
	}

	public void setBundleRenewal(BundleRenewalEnum bundleRenewal) {
		this.bundleRenewal = bundleRenewal;
	}

	/**
	 * A periodic bundle renews by itself.
	 */
	public boolean isAutorenew() {
		return bundleRenewal == BundleRenewalEnum.BUNDLE_RENEWAL_PERIODIC;
	}
}
