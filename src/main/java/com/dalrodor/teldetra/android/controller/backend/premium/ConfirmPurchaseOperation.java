/*
 * Reports a completed in-app purchase to the backend and returns the premium package the backend
 * grants for it. doMain builds a JSON body from the bundle id, product id and Purchase through
 * JSONConverter.buyBundle. It logs the body, posts it as UTF-8 with the control-field headers, and
 * parses the reply into a PremiumPackage. Unlike the neighbouring operations, it does not pass the
 * package to PremiumBundlesManager, so storing the package is left to whoever receives the result.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.android.vending.billing.util.Purchase;
import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;

import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;

import org.apache.commons.io.Charsets;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class ConfirmPurchaseOperation extends TeldetraBaseOperation<PremiumPackage> {

	private long bundleId;
	private String productId;
	private Purchase purchase;
	private boolean force;

	public ConfirmPurchaseOperation(Object nonce, boolean showLoadingDialog, Context context, long bundleId, String productId, Purchase purchase, boolean force) {
		super(nonce, showLoadingDialog, context);
		this.bundleId = bundleId;
		this.productId = productId;
		this.purchase = purchase;
		this.force = force;
	}

	@Override
	public PremiumPackage doMain() throws Throwable {
		String url = "http://api.music-backend.example/maz-web/api/user/bundle/android";
		JSONObject requestJsonObject = JSONConverter.buyBundle(this.bundleId, this.productId, this.purchase);
		Logger.instance().v("Confirm-inapp-req", "Json: " + requestJsonObject, false);
		// The charset is named explicitly so that non-ASCII characters in the purchase data are
		// encoded as UTF-8.
		StringEntity requestEntity = new StringEntity(requestJsonObject.toString(), Charsets.UTF_8.name());
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		CTHttpResponse httpResponse = doRequest(url, "POST", "application/json", headers, requestEntity, ServerConnection.ResponseType.RESP_TYPE_STRING);
		// The reply must be a single JSON object; otherwise JSONException propagates out of
		// doMain, which declares Throwable.
		JSONObject rootObject = new JSONObject((String) httpResponse.response);
		PremiumPackage premiumPackage = JSONConverter.parsePremiumPackage(rootObject);
		return premiumPackage;
	}

}
