/*
 * Builds on CheckMobileVerifyOperation: the parent's doMain runs first, and a non-null status ends
 * the run there. Only a null status goes on to ask for a PIN. That request uses the same pair of
 * endpoints and parameters as SMSPinVerifyOperation, without the PIN.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;

import java.net.URLEncoder;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

/**
 * Verifies the mobile number a direct billing bundle is paid with. A number verified before needs
 * nothing more: the result is then STATUS_MOBILE_VERIF_SUCCESS, as for CheckMobileVerifyOperation.
 * Otherwise the backend sends a PIN to the number by SMS, and the result is its answer.
 */
public class SMSRequestVerifyOperation extends CheckMobileVerifyOperation {

	public SMSRequestVerifyOperation(PremiumBundle bundle, String telephone, Object nonce, boolean showLoadingDialog, Context context) {
		// The parent takes the number before the bundle, the reverse of this constructor's order.
		super(telephone, bundle, nonce, showLoadingDialog, context);
	}

	@Override
	public Object doMain() throws Exception {
		Object status = super.doMain();
		// A non-null status means the number needs no PIN, so no SMS is requested.
		if (status != null) {
			return status;
		}

		String bundleIdType;
		String url;
		// The same payment-type split as the PIN check, so both steps reach the same endpoint
		// family with the same id parameter name.
		if (bundle.isDirectTPayBillingPayment() || bundle.isDirectTPayMobileBillingPayment()) {
			url = "http://api.music-backend.example/maz-web/api/tpay/mobile/requestPin";
			bundleIdType = "mazDirectPaymentId";
		} else {
			url = "http://api.music-backend.example/maz-web/api/user/mobile/requestPin";
			bundleIdType = "directPaymentID";
		}
		url += "?mobileNumber=" + URLEncoder.encode(telephone, "UTF-8");
		url += "&" + bundleIdType + "=" + (bundle.payment != null ? bundle.payment.id : "");
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		CTHttpResponse httpResponse = doRequest(url, "POST", null, headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
		// The raw answer text is returned unparsed, unlike the PIN check, which returns a package.
		return httpResponse.response;
	}

}
