/*
 * Builds a GET query from the pagination type and the optional limit. It sends the query through
 * the inherited doRequest with the control-field headers. JSONConverter then turns the JSON object
 * in the reply into a page of SocialInfo items. The constructor only stores its arguments, and the
 * request itself runs in doMain.
 */
package com.dalrodor.teldetra.android.controller.backend.socialOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.PaginationResult;
import com.dalrodor.teldetra.android.model.SocialInfo;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONObject;

/**
 * Gets the recent social feed: what the user's friends played lately, the latest first.
 */
public class FindRecentPlayItemOperation extends TeldetraBaseOperation<PaginationResult<SocialInfo>> {

    /**
     * How the page of the feed is asked for.
     */
    public static enum PaginationType {
        /** the latest items, at most the limit (the server's own when none is given) */
        LIMIT
    }

    /**
     * Null leaves the limit out of the query, so the page size is whatever the server picks.
     */
    private Integer limit;
    private PaginationType paginationType;

    public FindRecentPlayItemOperation(Object requestID, boolean isShowLoadingDialog, Context context, Integer limit,
            PaginationType paginationType) {
        super(requestID, isShowLoadingDialog, context);
        this.limit = limit;
        this.paginationType = paginationType;
    }

    @Override
    public PaginationResult<SocialInfo> doMain() throws Throwable {
        // The enum is written in as its name. For example, LIMIT with a limit of 20 gives
        // "?paginationType=LIMIT&limit=20", and LIMIT with a null limit gives just
        // "?paginationType=LIMIT". A null paginationType would be sent as the text "null".
        String requestUrl = "http://api.media-host.example/maz-web/api/social/recent?paginationType=" + paginationType
                + (limit != null ? "&limit=" + limit : "");
        CTHttpResponse resp = doRequest(requestUrl, "GET", "application/json", Consts.addControlFieldHeaders(null), null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);
        // The body is cast to String, which matches the RESP_TYPE_STRING asked for. A body that is
        // not a JSON object makes the JSONObject constructor throw out of doMain.
        return JSONConverter.parseSocialInfoPage(new JSONObject((String) resp.response));
    }
}
