/*
 * Asks the backend to start password retrieval for one email address, showing a waiting dialog
 * while it runs. doMain sends a JSON POST whose body holds only the email and yields no value, so
 * callers learn only whether the call completed or raised an error.
 */
package com.dalrodor.teldetra.android.controller.backend;

import android.content.Context;

import com.dalrodor.teldetra.android.model.Consts;

import java.io.UnsupportedEncodingException;

import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.commons.io.Charsets;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class RetrievePasswordOperation extends TeldetraBaseOperation<Void> {

    private String email;

    public RetrievePasswordOperation(Object requestId, String email, Context context) {
        super(requestId, true, context);
        this.email = email;
    }

    private void doRetrievePasswordRequest(String email) throws UnsupportedEncodingException, JSONException {
        JSONObject request = new JSONObject();
        request.put("email", email);
        // The charset is given explicitly because StringEntity otherwise encodes text as
        // ISO-8859-1, which would mangle non-Latin characters in the address.
        StringEntity body = new StringEntity(request.toString(), Charsets.UTF_8.name());
        doRequest("http://api.streaming.example/web/api/auth/password/retrieve", "POST", "application/json",
                Consts.addControlFieldHeaders(null), body, ServerConnection.ResponseType.RESP_TYPE_STRING);
    }

    @Override
    public Void doMain() throws Exception {
        doRetrievePasswordRequest(email);
        return null;
    }

}
