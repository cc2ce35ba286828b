/*
 * Tells the backend that the user accepted the terms whose id UserManager holds, then clears the
 * user's need-to-accept flag and saves the account. It relies on AuthenticateUserOperation having
 * stored those terms first. The flag is cleared only after the request, so an exception from
 * doRequest stops the method before the account is changed.
 */
package com.dalrodor.teldetra.android.controller.backend;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.User;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import java.util.HashMap;

public class AcceptTermAndConditionsOperation extends TeldetraBaseOperation<Void> {


    public AcceptTermAndConditionsOperation(Context context) {
        super(0, false, context);

    }


    @Override
    public Void doMain() throws Exception {
        UserManager usermanager = UserManager.getInstance();
        // The terms id travels in the query string, and the POST sends no body.
        String requestUrl = "https://api.backend.example/maz-web/api/terms/acceptTerms?termsId=" + usermanager.getTermsAndConditions().getId();

        HashMap<String, String> requestHeaders = Consts.addControlFieldHeaders(null);
        doRequest(requestUrl, "POST", null,
                requestHeaders, null, ServerConnection.ResponseType.RESP_TYPE_STRING);

        User user = usermanager.getUserAccount();
        user.setNeedToAcceptTermsConditions(false);

        usermanager.saveUserAccount(user);

        return null;
    }


    @Override
    protected void ensureHTTPRequestSucceeded(CTHttpResponse httpResponse) {
        super.ensureHTTPRequestSucceeded(httpResponse);
    }

}
