/*
 * Posts the access token, wrapped in a JSON object by JSONConverter, with the control-field
 * headers. After that it marks the user as linked in UserManager. The reply body is not read, and
 * the result is always null.
 */
package com.dalrodor.teldetra.android.controller.backend.socialOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;

import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.commons.io.Charsets;
import org.apache.http.entity.StringEntity;

/**
 * Links the signed-in account to the user's Facebook account, by the Facebook session's access
 * token.
 */
public class LinkFacebookOperation extends TeldetraBaseOperation<Void> {

    private String facebookAccessToken;

    public LinkFacebookOperation(Object requestID, boolean isShowLoadingDialog, Context context, String facebookAccessToken) {
        super(requestID, isShowLoadingDialog, context);
        this.facebookAccessToken = facebookAccessToken;
    }

    @Override
    public Void doMain() throws Throwable {
        String requestUrl = "https://api.backend.example/maz-web/api/auth/link/FACEBOOK";
        // The body is encoded as UTF-8, and the entity is given its own JSON content type besides
        // the one passed to doRequest.
        StringEntity entity = new StringEntity(JSONConverter.constructJSONObjectFacebook(facebookAccessToken).toString(),
                Charsets.UTF_8.name());
        entity.setContentType("application/json");
        doRequest(requestUrl, "POST", "application/json", Consts.addControlFieldHeaders(null), entity,
                ServerConnection.ResponseType.RESP_TYPE_STRING);

        // This line is reached only when doRequest returns without throwing, so a failed request
        // leaves the linked flag as it was.
        UserManager.getInstance().setLinkedToFacebook(true);
        return null;
    }
}
