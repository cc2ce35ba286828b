/*
 * Fetches the ads for one screen and window from the backend, optionally narrowed to one target.
 * The constructor stores the query inputs, and doMain delegates to getAd. getAd builds a GET query
 * string and sends it through the inherited doRequest with the control-field headers. It then
 * turns the JSON array body into a list of MazAdDTO through JSONConverter. Nothing is cached; the
 * list is only returned to the caller.
 */
package com.dalrodor.teldetra.android.controller.backend.AdsOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.MazAdApplicableScreensEnum;
import com.dalrodor.teldetra.android.model.MazAdConstraintTargetTypeEnum;
import com.dalrodor.teldetra.android.model.MazAdDTO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class GetAdForSpecificWindowConstrained extends TeldetraBaseOperation<List<MazAdDTO>> {

    /**
     * Query inputs, fixed at construction; screen and target are appended by string concatenation,
     * so their toString text is what the server receives.
     */
    private MazAdApplicableScreensEnum screen;
    private long windowId;
    private MazAdConstraintTargetTypeEnum target;
    private String targetId;


    public GetAdForSpecificWindowConstrained(Object requestID, boolean isShowLoadingDialog, Context context, MazAdApplicableScreensEnum screen, long windowId, MazAdConstraintTargetTypeEnum target,String targetId) {
        super(requestID, isShowLoadingDialog, context);
        this.screen = screen;
        this.windowId = windowId;
        this.target = target;
        this.targetId = targetId;
    }

    @Override
    public List<MazAdDTO> doMain() throws Throwable {
        return getAd();
    }

     private List<MazAdDTO> getAd() throws JSONException, UnsupportedEncodingException {
         String requestUrl = "https://api.media-host.example/maz-web/api/ads/get";
         //add param
         requestUrl += "?";
         requestUrl += "screen="+screen+"&windowId="+windowId;
         // The constraint pair is sent only when both parts are non-null; if either is missing,
         // the query carries screen and windowId alone. Only targetId is URL-encoded, so "a b"
         // goes out as "a+b".
         if (target != null && targetId != null){
             requestUrl += "&target="+target+"&targetId="+URLEncoder.encode(targetId, "UTF-8");
         }

        Map<String, String> headers = Consts.addControlFieldHeaders(null);
        CTHttpResponse resp = doRequest(requestUrl, "GET", "application/json", headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
        // The cast to String relies on RESP_TYPE_STRING having been requested; a body that is not
        // a JSON array throws JSONException out of doMain.
        JSONArray responseJson = new JSONArray((String) resp.response);
        return JSONConverter.parseMazAdDTOList(responseJson);
    }
}
