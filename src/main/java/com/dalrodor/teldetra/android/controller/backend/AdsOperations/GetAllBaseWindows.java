/*
 * Downloads every base ad window, stores the list in the AdsManager singleton and returns it.
 * doMain calls getAllBaseWindows, which issues a GET with the control-field headers and parses the
 * JSON array body through JSONConverter. Only after that succeeds is the list handed to the
 * manager and the static success flag raised.
 */
package com.dalrodor.teldetra.android.controller.backend.AdsOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.AdsManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.MazAdsBaseWindowDTO;

import java.util.List;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONArray;
import org.json.JSONException;

public class GetAllBaseWindows extends TeldetraBaseOperation<List<MazAdsBaseWindowDTO>> {

    public static final String REQUEST_ID_GET_BASE_ADS = "REQUEST_ID_GET_BASE_ADS";
    /**
     * Shared by all instances and set only on success; this class never sets it back to false.
     */
    public static boolean isReqSucceeded = false;

    public GetAllBaseWindows(Object requestID, boolean isShowLoadingDialog, Context context) {
        super(requestID, isShowLoadingDialog, context);
    }

    @Override
    public List<MazAdsBaseWindowDTO> doMain() throws Throwable {

        List<MazAdsBaseWindowDTO> mazAdsBaseWindowDTOs = getAllBaseWindows();

        // save them in manager
        AdsManager.getInstance().setAdsBaseWindowDTOList(mazAdsBaseWindowDTOs);
        // Raised after the manager is updated, so true means the manager has been given the list;
        // any exception from the request or parsing skips both steps.
        isReqSucceeded = true;
        return mazAdsBaseWindowDTOs;

    }

    private List<MazAdsBaseWindowDTO> getAllBaseWindows() throws JSONException {

        String requestUrl = "https://api.media-host.example/maz-web/api/ads/window/base/getAll";
        Map<String, String> headers = Consts.addControlFieldHeaders(null);

        CTHttpResponse resp = doRequest(requestUrl, "GET", "application/json",
                headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);

        JSONArray responseJson = new JSONArray((String) resp.response);

        return JSONConverter.parseMazAdsBaseWindowDTOList(responseJson);
    }
}
