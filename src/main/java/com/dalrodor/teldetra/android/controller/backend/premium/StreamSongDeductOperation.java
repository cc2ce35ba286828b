/*
 * doMain posts the content's code to the billing deduct endpoint and logs the request and answer
 * at verbose level. It then reads the answer as the user's premium package, which replaces the
 * user's bundle through PremiumBundlesManager before it is returned.
 */
package com.dalrodor.teldetra.android.controller.backend.premium;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.PremiumBundlesManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;
import com.dalrodor.teldetra.android.model.robbocon.Content;

import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Deducts the stream of a song played long enough from the user's bundle (CheckStreamSongOperation
 * only checks one may start), and keeps the package the backend answers.
 */
public class StreamSongDeductOperation extends TeldetraBaseOperation<PremiumPackage> {

	private Content content;

	public StreamSongDeductOperation(Content content, Object nonce, boolean showLoadingDialog, Context context) {
		super(nonce, showLoadingDialog, context);
		this.content = content;
	}

	@Override
	public PremiumPackage doMain() throws Throwable {
		String URrl = "http://api.music-backend.example/maz-web/api/billing/stream/deduct";
		// The body is only the code, so a content with code "c9" sends {"contentCode":"c9"}.
		String requestBody = JSONConverter.getSongStreamBody(content).toString();
		StringEntity entity = new StringEntity(requestBody);
		Map<String, String> headers = Consts.addControlFieldHeaders(null);
		CTHttpResponse httpResponse = doRequest(URrl, "POST", "application/json", headers, entity, ServerConnection.ResponseType.RESP_TYPE_STRING);
		// Logged before parsing, so a malformed answer still appears in the log.
		Logger.instance().v("Song-Stream-Deduct", "Request: " + requestBody + " Resp: " + httpResponse.response, false);
		PremiumPackage premiumPackage = JSONConverter.parsePremiumPackage(new JSONObject((String) httpResponse.response));
		// Reached only on a parsed answer, so a failed deduct leaves the stored package as it was.
		PremiumBundlesManager.getInstance().assignNewBundleToUser(premiumPackage);
		return premiumPackage;
	}

}
