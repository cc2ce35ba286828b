package com.dalrodor.teldetra.android.controller.backend.ProfileOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONException;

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

        String newAuthenticationToken = doChangePassword().replaceAll("\n", "").replaceAll("\"", "");

        UserManager.getInstance().getUserAccount().setAuthToken(newAuthenticationToken);
        Consts.setAuthenticationToken(newAuthenticationToken);
        return null;
    }

    private String doChangePassword() throws JSONException, UnsupportedEncodingException {

        String requestUrl = "http://api.media-host.example/maz-web/api/auth/password/change?oldPassword=" + encodeParam(oldPassword) +
                "&newPassword=" + encodeParam(newPassword);


        Map<String, String> headers = Consts.addControlFieldHeaders(null);

        CTHttpResponse resp = doRequest(requestUrl, "POST", "application/json", headers, null, ServerConnection.ResponseType.RESP_TYPE_STRING);
        return (String)resp.response;
    }

    // URL-encodes a query parameter value; null is left as is
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return value == null ? null : URLEncoder.encode(value, "UTF-8");
    }
}
