/*
 * Asks the backend to assign a bundle to the current user and turns the reply into a
 * PremiumPackage. doMain runs three steps in a fixed order. doAssignBundle posts the request with
 * the control-field headers, getPremiumPackage parses the reply text as JSON through
 * JSONConverter, and only then is the package handed to PremiumBundlesManager and returned. A
 * parse failure throws out of doMain before the manager is touched, so the manager never receives
 * a package that failed to parse.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.PremiumBundlesManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;

import org.apache.http.entity.mime.MultipartEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class AssignBundleOperation extends TeldetraBaseOperation<PremiumPackage> {
	
	private String bundleID;

	public AssignBundleOperation(String bundleID,Object nonce,boolean showLoadingDialog, Context context) {
		super(nonce, showLoadingDialog, context);
		this.bundleID = bundleID;
	}

	@Override
	public PremiumPackage doMain() throws Throwable {
		CTHttpResponse responsePremiumPackage = doAssignBundle();
		// The cast to String relies on doAssignBundle asking doRequest for the string response
		// type.
		PremiumPackage premiumPackage = getPremiumPackage((String)responsePremiumPackage.response);
		PremiumBundlesManager.getInstance().assignNewBundleToUser(premiumPackage);
		return premiumPackage;
	}

	private CTHttpResponse doAssignBundle() throws JSONException,UnsupportedEncodingException {
		String URrl = "http://api.music-backend.example/maz-web/api/user/bundle?bundleID=" + bundleID;
		// the body is only logged; the bundle id travels in the query string
		String requestBody = JSONConverter.getAssignBundleBody(bundleID).toString();
		// No entity is sent, so the POST carries only the query string and headers even though the
		// content type still says JSON.
		MultipartEntity entity = null;
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		CTHttpResponse httpResponse = doRequest(URrl, "POST", "application/json", headers, entity, ServerConnection.ResponseType.RESP_TYPE_STRING);
		Logger.instance().v("assign bundle", "Req: " + requestBody + " Resp: " + httpResponse.response, false);
		return httpResponse;
	}

	/**
	 * Public so reply text can be parsed apart from the request; the whole text must be one JSON
	 * object, or JSONException is thrown.
	 */
	public PremiumPackage getPremiumPackage(String responseString) throws JSONException, ParseException{
		JSONObject rootObject = new JSONObject(responseString);
		PremiumPackage premiumPackage = JSONConverter.parsePremiumPackage(rootObject);
		return premiumPackage;
	}



}
