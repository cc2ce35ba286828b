/*
 * Downloads every extended ad window, stores the list in the AdsManager singleton and returns it.
 * getAllExtendedWindows issues a GET with the control-field headers, logs the raw body and parses
 * it as a JSON array through JSONConverter. doMain then logs the count, hands the list to the
 * manager and raises the static success flag, in that order.
 */
package com.dalrodor.teldetra.android.controller.backend.AdsOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.AdsManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.MazAdsExtendedWindowDTO;

import java.util.List;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class GetAllExtendedWindows extends TeldetraBaseOperation<List<MazAdsExtendedWindowDTO>> {

    // REQUEST ID
    public static final String REQUEST_ID_GET_EXTENDED_ADS = "REQUEST_ID_GET_EXTENDED_ADS";
    /**
     * Shared by all instances and set only after a successful fetch and save; this class never
     * clears it.
     */
    public static boolean isReqSucceeded = false;

    public GetAllExtendedWindows(Object requestID, boolean isShowLoadingDialog, Context context) {
        super(requestID, isShowLoadingDialog, context);
    }

    @Override
    public List<MazAdsExtendedWindowDTO> doMain() throws Throwable {

        List<MazAdsExtendedWindowDTO> mazAdsExtendedWindowDTOs = getAllExtendedWindows();

        // Verbose log of how many windows were parsed, under the TeldetraTest tag.
        Logger.instance().v("TeldetraTest", "operation ads: " + mazAdsExtendedWindowDTOs.size(), false);
        // save them in manager
        AdsManager.getInstance().setAdsExtendedWindowDTOList(mazAdsExtendedWindowDTOs);
        // Raised only after the manager holds the list; an exception from the request, the parse
        // or the log above skips both the save and the flag.
        isReqSucceeded = true;
        return mazAdsExtendedWindowDTOs;
    }

    private List<MazAdsExtendedWindowDTO> getAllExtendedWindows() throws JSONException {
        String requestUrl = "https://api.media-host.example/maz-web/api/ads/window/extended/getAll";
        Map<String, String> headers = Consts.addControlFieldHeaders(null);

        CTHttpResponse resp = doRequest(requestUrl, "GET", "application/json",
                headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);

        // Logged before parsing, so a body that then fails to parse as a JSON array is still
        // visible in the log.
        Logger.instance().v("TeldetraTest", "getAllExtendedWindows response: " + resp.response.toString(), false);


        JSONArray responseJson = new JSONArray((String) resp.response);

        return JSONConverter.parseMazAdsExtendedWindowDTOList(responseJson);
    }
}
