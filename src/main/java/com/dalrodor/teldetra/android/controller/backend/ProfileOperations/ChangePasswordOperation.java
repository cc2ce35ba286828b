/*
 * Changes the signed-in user's password and adopts the authentication token the server sends back.
 * doChangePassword posts the old and new passwords as a UTF-8 JSON body built by JSONConverter and
 * returns the raw response text. doMain strips that text and stores the result both on the
 * UserManager account and in Consts.
 */
package com.dalrodor.teldetra.android.controller.backend.ProfileOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.commons.io.Charsets;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordOperation extends TeldetraBaseOperation<Void> {

    String oldPassword;
    String newPassword;

    public ChangePasswordOperation(Object requestID, boolean isShowLoadingDialog, Context context,String oldPassword,String newPassword) {
        super(requestID, isShowLoadingDialog, context);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;

    }

    @Override
    public Void doMain() throws Throwable {

        // The raw body is treated as a quoted string: every newline and double quote is removed,
        // so a reply of "abc123" in quotes followed by a newline becomes abc123.
        String newAuthenticationToken = doChangePassword().replaceAll("\n", "").replaceAll("\"", "");

        UserManager.getInstance().getUserAccount().setAuthToken(newAuthenticationToken);
        // Both copies get the same token so the account and Consts agree; a failed request throws
        // before either is touched.
        Consts.setAuthenticationToken(newAuthenticationToken);
        return null;
    }

    private String doChangePassword() throws JSONException, UnsupportedEncodingException {

        // Both passwords go in the body, over HTTPS, so that no address or log shows them.
        String requestUrl = "https://api.media-host.example/maz-web/api/auth/password/change";
        JSONObject requestJsonObject = JSONConverter.formUserChangePassword(oldPassword, newPassword);

        // The UTF-8 charset name makes non-ASCII password characters encode as UTF-8; the content
        // type is set on the entity as well as passed to doRequest.
        StringEntity requestEntityString = new StringEntity(requestJsonObject.toString(), Charsets.UTF_8.name());
        requestEntityString.setContentType("application/json");

        Map<String, String> headers = Consts.addControlFieldHeaders(null);

        CTHttpResponse resp = doRequest(requestUrl, "POST", "application/json", headers, requestEntityString, ServerConnection.ResponseType.RESP_TYPE_STRING);
        return (String)resp.response;
    }
}
