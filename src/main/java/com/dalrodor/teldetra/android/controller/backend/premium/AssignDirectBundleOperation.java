/*
 * Assigns a bundle paid through a direct payment method to a mobile number and records the
 * resulting PremiumPackage. doMain first uses the bundle's two direct-billing checks to pick one
 * of two endpoints and the matching name for the payment-id parameter. It then builds the query
 * from the phone number, payment id, force flag and optional orderInfo, and posts it with no body.
 * The reply is parsed by getPremiumPackage and passed to PremiumBundlesManager. bundle must be
 * non-null, because its checks run before anything else.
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
import java.text.ParseException;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

public class AssignDirectBundleOperation extends TeldetraBaseOperation<Object> {

	private PremiumBundle bundle;
	private boolean force;

	private String telephone;
	private String orderInfo;

	public AssignDirectBundleOperation(String orderInfo, String telephone, boolean force, PremiumBundle bundle, Object nonce, boolean showLoadingDialog,
			Context context) {
		super(nonce, showLoadingDialog, context);
		this.telephone = telephone;
		this.bundle = bundle;
		this.orderInfo = orderInfo;
		this.force = force;
	}

	@Override
	public Object doMain() throws Exception {
		// Either of the two direct-billing kinds selects the first endpoint and parameter name;
		// every other bundle takes the second pair.
		boolean isTpay;
		if (bundle.isDirectTPayBillingPayment() || bundle.isDirectTPayMobileBillingPayment()) {
			isTpay = true;
		} else {
			isTpay = false;
		}

		String bundleIdType;
		String url;
		if (isTpay) {
			url = "http://api.music-backend.example/maz-web/api/tpay/direct/assign";
			bundleIdType = "mazDirectPaymentId";
		} else {
			url = "http://api.music-backend.example/maz-web/api/user/bundle/direct";
			bundleIdType = "directPaymentID";
		}
		// The phone number is URL-encoded as UTF-8, so a leading '+' reaches the server as %2B and
		// is not read as a space.
		String queryString = "mobileNumber=" + URLEncoder.encode(telephone, "UTF-8");
		// When the bundle has no payment, the id parameter is still sent, with an empty value.
		queryString += "&" + bundleIdType + "=" + (bundle.payment != null ? bundle.payment.id : "");
		// Worked example for a non-direct-billing bundle with number "+201234", payment id 7,
		// force false and no orderInfo: "?mobileNumber=%2B201234&directPaymentID=7&force=false".
		url += ("?" + queryString);
		// force is always present in the query, as "true" or "false".
		url += "&force=" + force;
		// orderInfo is appended only when isNullString reports it as set, and it is appended as it
		// stands.
		if (!Utilities.isNullString(orderInfo)) {
			url += "&orderInfo=" + orderInfo;
		}
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		CTHttpResponse responsePremiumPackage = doRequest(url, "POST", null, headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
		PremiumPackage premiumPackage = getPremiumPackage((String) responsePremiumPackage.response);
		PremiumBundlesManager.getInstance().assignNewBundleToUser(premiumPackage);
		return premiumPackage;
	}

	public PremiumPackage getPremiumPackage(String responseString) throws JSONException, ParseException {
		JSONObject rootObject = new JSONObject(responseString);
		PremiumPackage premiumPackage = JSONConverter.parsePremiumPackage(rootObject);
		return premiumPackage;
	}

	/**
	 * Delegates straight to the base check, so this class adds no status handling of its own.
	 */
	@Override
	protected void ensureHTTPRequestSucceeded(CTHttpResponse responsePremiumPackage) {
		super.ensureHTTPRequestSucceeded(responsePremiumPackage);
	}
}
