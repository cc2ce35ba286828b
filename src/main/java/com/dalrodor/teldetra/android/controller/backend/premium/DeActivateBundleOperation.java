/*
 * Deactivates the user's current bundle on the backend and records the package the backend returns
 * afterwards. doMain sends a bodyless POST with only the control-field headers and parses the
 * reply text through getPremiumPackage. It passes the result to PremiumBundlesManager the same way
 * an assignment would, then returns it.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.PremiumBundlesManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;

import java.text.ParseException;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class DeActivateBundleOperation extends TeldetraBaseOperation<Object> {

	public DeActivateBundleOperation(Object nonce, boolean showLoadingDialog, Context context) {
		super(nonce, showLoadingDialog, context);
	}

	@Override
	public Object doMain() throws Exception {
		String url = "http://api.music-backend.example/maz-web/api/user/bundle/deactivate";
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		// Neither a content type nor a body is sent; the request is identified only by its
		// headers.
		CTHttpResponse httpResponse = doRequest(url, "POST", null, headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
		PremiumPackage packgeBundles = getPremiumPackage((String) httpResponse.response);
		// The manager is updated only after parsing succeeds, so a malformed reply leaves its
		// package as it was.
		PremiumBundlesManager.getInstance().assignNewBundleToUser(packgeBundles);
		return packgeBundles;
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
	protected void ensureHTTPRequestSucceeded(CTHttpResponse taskResponse) {
		super.ensureHTTPRequestSucceeded(taskResponse);
	}
}
