/*
 * doMain posts the purchase with the number as its only query parameter and no body. It then
 * passes the raw response to ensureTpayResponseSuccess, whose value becomes the result.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.model.Consts;

import java.net.URLEncoder;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

/**
 * Buys the Tunisia build's bundle through TPay for the mobile number found by header enrichment.
 * The TPay status in the answer must be success; the result is then true.
 */
public class TunisiaBundlePurchaseOperation extends TeldetraBaseOperation<Object> {

	private String msisdn;

	public TunisiaBundlePurchaseOperation(String msisdn, Object nonce, boolean showLoadingDialog, Context context) {
		super(nonce, showLoadingDialog, context);
		this.msisdn = msisdn;
	}

	@Override
	public Object doMain() throws Exception {
		// A null msisdn throws from URLEncoder before any request is made; "+216" is sent as
		// "%2B216".
		String url = "http://api.music-backend.example/maz-web/api/tpay/bundle/purchase?mobileNumber=" + URLEncoder.encode(msisdn, "UTF-8");
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		CTHttpResponse httpResponse = doRequest(url, "POST", null, headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
		return ensureTpayResponseSuccess(httpResponse);
	}

}
