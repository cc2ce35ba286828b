/*
 * Logs the user out in three best-effort steps: backend push unregistration for the stored token,
 * GCM unregistration on the device, and the backend logout call. Each step is wrapped so that its
 * failure does not stop the others. Local user state is then reset through UserManager. After
 * execution the user is sent to a fresh login task, whose first screen depends on whether this is
 * the Tunisia app.
 */
package com.dalrodor.teldetra.android.controller.backend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalrodor.teldetra.android.controller.apps.AppManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.view.HeaderEnrichmentActivity;
import com.dalrodor.teldetra.android.view.LoginOptionsActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import net.cysalix.android.common.controller.CTOperationResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

public class LogoutOperation extends TeldetraBaseOperation<Void> {

    public LogoutOperation(Object operationID, boolean showLoadingDialog, Context context) {
        super(operationID, showLoadingDialog, context);
    }

    @Override
    public Void doMain() throws Throwable {
        // The backend unregistration uses the token saved at login, and it runs before the device
        // registration is dropped.
        try {
            doUnregisterPushNotification();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            gcm.unregister();
        } catch (Throwable e) {
            e.printStackTrace();
        }

        try {
            String requestUrl = "https://api.backend.example/maz-web/api/auth/logout";
            doRequest(requestUrl,
                    "POST",
                    "application/json",
                    Consts.addControlFieldHeaders(null),
                    null,
                    ServerConnection.ResponseType.RESP_TYPE_STRING);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // Reached whatever happened to the network calls, so local state is cleared even when the
        // device is offline.
        UserManager.getInstance().resetOnLogout(context);

        return null;
    }


    @Override
    protected void doOnPostExecute(CTOperationResponse operationResponse) {
        super.doOnPostExecute(operationResponse);


        // Send user to the login screen
        Intent loginIntent = null;
        if(AppManager.isTunisiaApp())
            loginIntent = new Intent(context, HeaderEnrichmentActivity.class);
        else
            loginIntent = new Intent(context, LoginOptionsActivity.class);

        // NEW_TASK with CLEAR_TASK ends every existing activity, so Back cannot return to the
        // logged-out user's screens; NEW_TASK is also needed when context is not an Activity.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(loginIntent);
    }

    private void  doUnregisterPushNotification(){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Reads the id that AuthenticateUserOperation saved; if none is stored, the pushToken
        // parameter is empty.
        String registrationId = prefs.getString("pushNotificationRegistartionID", "");
        String requestUrl = "https://api.backend.example/maz-web/api/push/unregister?pushToken=" + registrationId;
        doRequest(requestUrl,
                "POST",
                "application/json",
                Consts.addControlFieldHeaders(null),
                null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);

    }

}
