/*
 * doMain picks one of two verifyPin endpoints by the bundle's payment type. It posts the number,
 * the PIN and the payment id as query parameters with no body, and reads a premium package from
 * the answer. The package is handed to PremiumBundlesManager before it is returned.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.PremiumBundlesManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;

import java.net.URLEncoder;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONObject;

/**
 * Sends the PIN the user got by SMS for the mobile number; the backend then assigns the bundle,
 * paid with that number, and the new package is the result.
 */
public class SMSPinVerifyOperation extends TeldetraBaseOperation<PremiumPackage> {

	private String telephone;
	private String pin;
	private PremiumBundle bundle;

	public SMSPinVerifyOperation(String telephone, String pin, PremiumBundle bundle, Object nonce, boolean showLoadingDialog, Context context) {
		super(nonce, showLoadingDialog, context);
		this.telephone = telephone;
		this.pin = pin;
		this.bundle = bundle;
	}

	@Override
	public PremiumPackage doMain() throws Throwable {
		String bundleIdType;
		String url;
		// The two direct-billing payment types use their own endpoint and name the id parameter
		// mazDirectPaymentId. Every other bundle uses the user endpoint with directPaymentID.
		if (bundle.isDirectTPayBillingPayment() || bundle.isDirectTPayMobileBillingPayment()) {
			url = "http://api.music-backend.example/maz-web/api/tpay/mobile/verifyPin";
			bundleIdType = "mazDirectPaymentId";
		} else {
			url = "http://api.music-backend.example/maz-web/api/user/mobile/verifyPin";
			bundleIdType = "directPaymentID";
		}
		// URLEncoder form-encodes the number, so "+216 5" becomes "%2B216+5"; a null number or PIN
		// throws here.
		url += "?mobileNumber=" + URLEncoder.encode(telephone, "UTF-8");
		url += "&pin=" + URLEncoder.encode(pin, "UTF-8");
		// The payment id is appended without encoding. A bundle without a payment sends an empty
		// value, as in "&directPaymentID=".
		url += "&" + bundleIdType + "=" + (bundle.payment != null ? bundle.payment.id : "");
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		CTHttpResponse httpResponse = doRequest(url, "POST", null, headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
		PremiumPackage premiumPackage = JSONConverter.parsePremiumPackage(new JSONObject((String) httpResponse.response));
		// Reached only when the answer parsed, so a malformed answer leaves the user's bundle
		// unchanged.
		PremiumBundlesManager.getInstance().assignNewBundleToUser(premiumPackage);
		return premiumPackage;
	}

}
