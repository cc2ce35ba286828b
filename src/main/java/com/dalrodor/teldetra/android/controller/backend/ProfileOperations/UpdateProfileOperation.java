/*
 * Sends an edited User to the server with PUT and saves the user the server returns as the local
 * account. doUpdateProfile serialises the user with JSONConverter, sends it with the control-field
 * headers and parses the JSON object reply into a new User. doMain then copies the auth token,
 * login type, password and fb access token from the original onto that reply. UserManager saves
 * the result, so the stored account keeps those fields.
 */
package com.dalrodor.teldetra.android.controller.backend.ProfileOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.User;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;

import org.apache.commons.io.Charsets;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateProfileOperation extends TeldetraBaseOperation<Void> {

    // user attr
    User user;
    /**
     * Read in the constructor, so it holds the token the user had when the operation was created,
     * not when it runs.
     */
    String authenticationToken;


    public UpdateProfileOperation(Object requestID, boolean isShowLoadingDialog, Context context, User user) {
        super(requestID, isShowLoadingDialog, context); // call base class constructor
        // save user object to send it to server
        this.user = user;
        // The user must be non-null; a null user throws NullPointerException here.
        authenticationToken = user.getAuthToken();
    }

    @Override
    public Void doMain() throws Throwable {
        // here we handle operation logic
        User updatedUser = doUpdateProfile();


        // copy the local account fields from the original user onto the user returned by the server
        updatedUser.setAuthToken(authenticationToken);
        // These fields are taken from the user passed in, not from the server reply, so whatever
        // the reply holds for them is overwritten.
        updatedUser.setLoginType(user.getLoginType());
        updatedUser.setPassword(user.getPassword());
        updatedUser.setFbAccessToken(user.getFbAccessToken());

        // The save runs only if the request and parsing both succeed; any exception skips it.
        UserManager.getInstance().saveUserAccount(updatedUser);

        return null;
    }

    private User doUpdateProfile() throws JSONException, ParseException, UnsupportedEncodingException {

        String requestUrl = "http://api.media-host.example/maz-web/api/user/profile";

        JSONObject requestJsonObject = JSONConverter.formUserUpdateProfileJson(user);
        Logger.instance().v("UpdateProfile", "Request, Json: " + requestJsonObject, false);
        StringEntity requestEntityString = new StringEntity(requestJsonObject.toString(), Charsets.UTF_8.name());
        requestEntityString.setContentType("application/json");

        Map<String, String> headers = Consts.addControlFieldHeaders(null);
        CTHttpResponse resp = doRequest(requestUrl, "PUT", "application/json", headers, requestEntityString, ServerConnection.ResponseType.RESP_TYPE_STRING);

        // The reply is a single JSON object; parseNewUser may throw ParseException, which
        // propagates out of doMain.
        JSONObject jsonObject = new JSONObject((String)resp.response);

        return JSONConverter.parseNewUser(jsonObject);
    }

}
