/*
 * Fetches the list of premium bundles offered to the user and hands it to PremiumBundlesManager
 * before returning it. doMain calls doGeBundlesList, which sends a GET with the control-field
 * headers and logs the raw reply. JSONConverter.getPremiumBundlesList then turns the reply text
 * into the list. handleOnBundelsSuccess runs only after parsing succeeds, so a malformed reply
 * never reaches the manager.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.PremiumBundlesManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.premium.PremiumBundle;

import java.util.ArrayList;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;

import org.json.JSONException;

public class PremiumBundlesListOperation extends TeldetraBaseOperation<ArrayList<PremiumBundle>> {

	public PremiumBundlesListOperation(Object nonce,boolean showLoadingDialog, Context context) {
		super(nonce, showLoadingDialog, context);
	}

	@Override
	public ArrayList<PremiumBundle> doMain() throws Throwable {
		CTHttpResponse responsePremiumPackage = doGeBundlesList();
		// The list is built from the raw reply string, so the reply's expected shape is defined
		// inside JSONConverter.
		ArrayList<PremiumBundle> premiumBundles = JSONConverter.getPremiumBundlesList((String)responsePremiumPackage.response);
		PremiumBundlesManager.getInstance().handleOnBundelsSuccess(premiumBundles);
		return premiumBundles;
	}

	private CTHttpResponse doGeBundlesList() throws JSONException{
		String URrl = "http://api.music-backend.example/maz-web/api/user/bundles";
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		// A JSON content type is passed even though the GET carries no body.
		CTHttpResponse httpResponse = doRequest(URrl, "GET", "application/json", headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
		Logger.instance().v("Bundles", "Resp: " + httpResponse.response, false);
		return httpResponse;
	}

}
