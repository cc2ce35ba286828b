/*
 * Fetches the user's bundles from the backend and returns them. doMain delegates to
 * doGetAllBundles, which sends a GET with the control-field headers and hands the body to
 * JSONConverter.parseAllBundlesResponse.
 */
package com.dalrodor.teldetra.android.controller.backend.ConfigurationOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.model.Bundle;
import com.dalrodor.teldetra.android.model.Consts;

import java.util.List;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAllBundlesOperation extends TeldetraBaseOperation<List<Bundle>> {

    public GetAllBundlesOperation(Object requestID, boolean isShowLoadingDialog, Context context) {
        super(requestID, isShowLoadingDialog, context);
    }

    @Override
    public List<Bundle> doMain() throws Throwable {

        return doGetAllBundles();
    }

    private List<Bundle> doGetAllBundles() throws JSONException {

        String requestUrl = "http://api.media-host.example/maz-web/api/user/bundles";
        Map<String, String> headers = Consts.addControlFieldHeaders(null);

        CTHttpResponse resp = doRequest(requestUrl, "GET", "application/json",
                headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);

        // Unlike the ads operations, this body is parsed as a JSON object rather than an array;
        // the converter extracts the list from it, and a body that is not an object throws
        // JSONException.
        JSONObject responseJson = new JSONObject((String) resp.response);

        return JSONConverter.parseAllBundlesResponse(responseJson);
    }
}
