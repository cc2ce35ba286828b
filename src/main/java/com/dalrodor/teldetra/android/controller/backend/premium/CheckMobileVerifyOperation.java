/*
 * Asks the backend whether a mobile number has been verified and reports the answer as a status
 * string. doMain picks the check endpoint from the bundle's direct-billing kind and sends a GET
 * with the URL-encoded number. It returns STATUS_MOBILE_VERIF_SUCCESS only when the reply text is
 * "true", ignoring case and surrounding whitespace. Any other reply, including none, gives null.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;

import java.net.URLEncoder;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

public class CheckMobileVerifyOperation extends TeldetraBaseOperation<Object> {

	/**
	 * The only non-null value doMain can return.
	 */
	public final static String STATUS_MOBILE_VERIF_SUCCESS = "STATUS_MOBILE_VERIF_SUCCESS";

	String telephone;
	PremiumBundle bundle;

	public CheckMobileVerifyOperation(String telephone, PremiumBundle bundle, Object nonce, boolean showLoadingDialog, Context context) {
		super(nonce, showLoadingDialog, context);
		this.telephone = telephone;
		this.bundle = bundle;
	}

	@Override
	public Object doMain() throws Exception {
		String status = null;
		String url;
		// A null bundle is allowed here and falls back to the second endpoint.
		if (null != bundle && (bundle.isDirectTPayMobileBillingPayment() || bundle.isDirectTPayBillingPayment())) {
			url = "http://api.music-backend.example/maz-web/api/tpay/mobile/checkVerified";
		} else {
			url = "http://api.music-backend.example/maz-web/api/user/mobile/checkVerify";
		}
		url += "?mobileNumber=" + URLEncoder.encode(telephone, "UTF-8");
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		CTHttpResponse httpResponse = doRequest(url, "GET", null, headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
		// Lower-casing and trimming accept a reply such as " TRUE\n", but a JSON-quoted "\"true\""
		// does not match and gives null.
		if (null != httpResponse.response && httpResponse.response.toString().toLowerCase().trim().equals("true")) {
			status = STATUS_MOBILE_VERIF_SUCCESS;
		}
		return status;
	}

	/**
	 * Delegates straight to the base check; the answer itself is judged from the reply text in
	 * doMain.
	 */
	@Override
	protected void ensureHTTPRequestSucceeded(CTHttpResponse taskResponse) {
		super.ensureHTTPRequestSucceeded(taskResponse);
	}

}
