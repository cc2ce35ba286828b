/*
 * Asks the billing backend whether a song may be streamed and refreshes the user's premium package
 * from the reply. doMain calls doCheckSongStreaming, which builds a JSON body from the Content
 * through JSONConverter, sends it with PUT and the control-field headers, and logs request and
 * reply. The reply text is then parsed by getPremiumPackage and stored through
 * PremiumBundlesManager before it is returned.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.PremiumBundlesManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;
import com.dalrodor.teldetra.android.model.robbocon.Content;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckStreamSongOperation extends TeldetraBaseOperation<PremiumPackage>{
	
	private Content content;

	public CheckStreamSongOperation(Content content,Object nonce,boolean showLoadingDialog, Context context) {
		super(nonce, showLoadingDialog, context);
		this.content = content;
	}

	@Override
	public PremiumPackage doMain() throws Throwable {
		CTHttpResponse responsePremiumPackage = doCheckSongStreaming();
		// The cast to String relies on doCheckSongStreaming requesting the string response type.
		PremiumPackage premiumPackage = getPremiumPackage((String)responsePremiumPackage.response);
		// The manager is updated only after parsing succeeds, so a malformed reply leaves its
		// package unchanged.
		PremiumBundlesManager.getInstance().assignNewBundleToUser(premiumPackage);
		return premiumPackage;
	}

	private CTHttpResponse doCheckSongStreaming() throws JSONException,UnsupportedEncodingException {
		String URrl = "http://api.music-backend.example/maz-web/api/billing/stream/song";
		String requestBody = JSONConverter.getSongStreamBody(content).toString();
		// This StringEntity constructor declares UnsupportedEncodingException, which is why the
		// method throws it.
		StringEntity entity = new StringEntity(requestBody);
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		// This check uses PUT, while the download check beside it uses POST against its own
		// endpoint.
		CTHttpResponse httpResponse = doRequest(URrl, "PUT", "application/json", headers, entity, ServerConnection.ResponseType.RESP_TYPE_STRING);
		Logger.instance().v("Song-Steam-Check", "Request: " + requestBody + " Resp: " + httpResponse.response, false);
		return httpResponse;
	}
	
	/**
	 * The whole reply must be one JSON object; anything else makes the JSONObject constructor
	 * throw JSONException.
	 */
	public PremiumPackage getPremiumPackage(String responseString) throws JSONException, ParseException{
		JSONObject rootObject = new JSONObject(responseString);
		PremiumPackage premiumPackage = JSONConverter.parsePremiumPackage(rootObject);
		return premiumPackage;
	}

}
