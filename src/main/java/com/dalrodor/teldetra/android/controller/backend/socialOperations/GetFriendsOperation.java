/*
 * Fetches the friend list with a GET that carries the control-field headers and no body. It then
 * hands the JSON array in the reply to JSONConverter to build the Friend list. It takes no input
 * beyond what the base operation holds.
 */
package com.dalrodor.teldetra.android.controller.backend.socialOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.Friend;

import java.util.List;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONArray;

/**
 * Gets the user's friends who use the app.
 */
public class GetFriendsOperation extends TeldetraBaseOperation<List<Friend>> {

    public GetFriendsOperation(Object requestID, boolean isShowLoadingDialog, Context context) {
        super(requestID, isShowLoadingDialog, context);
    }

    @Override
    public List<Friend> doMain() throws Throwable {
        String requestUrl = "http://api.media-host.example/maz-web/api/user/friends";
        CTHttpResponse resp = doRequest(requestUrl, "GET", "application/json", Consts.addControlFieldHeaders(null), null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);
        // The reply must be a JSON array rather than an object. Any other body makes the JSONArray
        // constructor throw out of doMain, and no list is returned.
        return JSONConverter.parseFriendList(new JSONArray((String) resp.response));
    }
}
