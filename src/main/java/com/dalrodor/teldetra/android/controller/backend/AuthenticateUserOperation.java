/*
 * Signs a user in with email and password or with a Facebook token, or signs up a new user, and
 * stores the account the backend returns. doMain calls authenticateUser, which first runs the Wind
 * header-enrichment probe and, if that finds an MSISDN, forwards it in the login request under the
 * configured header. The parsed User is then saved, its auth token is set in Consts, the terms are
 * fetched if the user must accept them, and a GCM push token is registered. The constructor's
 * choice of fields decides the URL and JSON body, and the enrichment fields carry state from
 * doWindEnrichment to authenticateUser.
 */
package com.dalrodor.teldetra.android.controller.backend;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.LangPropertyManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.TermsAndConditions;
import com.dalrodor.teldetra.android.model.User;
import com.dalrodor.teldetra.android.model.premium.LangProperty;
import com.dalrodor.teldetra.android.view.UiEngine;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;
import net.cysalix.android.common.view.CTApplication;

import org.apache.commons.io.Charsets;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateUserOperation extends TeldetraBaseOperation<User> {

    /**
     * Credentials and profile fields; which of them are set depends on the constructor, and only
     * those of the chosen method are sent.
     */
    String email;
    String password;
    String name;
    Date birthday;
    String mobileNumber;
    AuthenticationMethod authenticationMethod;
    String facebookAccessToken;

    /**
     * Formats the sign-up birthday as a calendar date, e.g. 2 March 1990 becomes "1990-03-02";
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    SimpleDateFormat SDF_DATE_ONLY = new SimpleDateFormat("yyyy-MM-dd",
            Locale.US);

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }


    /**
     * Raw response body of the last authentication, held in a public static so other code can read
     * it after the operation ends; it stays empty until a login response arrives.
     */
    public static String userJson = "";
    public static boolean isEnrichmentEmailSent = false;

    /**
     * Shared by the public constructors; authenticationMethod later chooses both URL and body, so
     * every path must set it.
     */
    private AuthenticateUserOperation(int operationID, Activity activity, AuthenticationMethod authenticationMethod, boolean showLoadingDialog) {
        super(operationID, showLoadingDialog, activity);
        this.authenticationMethod = authenticationMethod;
    }

    public AuthenticateUserOperation(int operationID, String email, String password, Activity activity, boolean showLoadingDialog) {
        this(operationID, activity, AuthenticationMethod.SIGN_IN, showLoadingDialog);
        this.email = email;
        this.password = password;
    }

    public AuthenticateUserOperation(int operationID, String facebookAccessToken, Activity activity, boolean showLoadingDialog) {
        this(operationID, activity, AuthenticationMethod.SIGN_IN_FACEBOOK, showLoadingDialog);
        this.facebookAccessToken = facebookAccessToken;
    }


    /**
     * Sign-up always shows the loading dialog, and phoneNumber is sent as mobileNo.
     */
    public AuthenticateUserOperation(int operationID, String email, String password, String name, Date birthday, String phoneNumber, Activity activity) {
        this(operationID, activity, AuthenticationMethod.SIGN_UP, true);
        this.email = email;
        this.password = password;
        this.name = name;
        this.birthday = birthday;
        this.mobileNumber = phoneNumber;
    }

    @Override
    public User doMain() throws Exception {
        // Set before authenticateUser, so it already applies to the login request itself.
        setIsHandleNotAuthUser(false);

        User user = authenticateUser();

        if (user != null && authenticationMethod != null) {
            // An unverified sign-up is remembered in UserManager; any other login clears that
            // record when it belongs to a different user id (compared ignoring case) or when the
            // user need not subscribe.
            if (AuthenticationMethod.SIGN_UP.equals(authenticationMethod)) {
                if (!user.isVerified()) {
                    UserManager.getInstance().saveLastSignUpNotVerifiedUser(user);
                }
            } else {
                User lastUser = UserManager.getInstance().getLastSignUpNotVerifiedUser();
                if ((lastUser != null && lastUser.getId().compareToIgnoreCase(user.getId()) != 0) || !user.isShouldSubscribe()) {
                    UserManager.getInstance().resetLastSignUpNotVerifiedUser();
                }
            }
        }

        // The login type and, for Facebook, the token are stored on the user, so the saved account
        // records how it signed in.
        user.setLoginType(authenticationMethod);
        if (facebookAccessToken != null && !Utilities.isNullString(facebookAccessToken))
            user.setFbAccessToken(facebookAccessToken);

        // The password is kept on the saved account only for email sign-in and sign-up; the
        // Facebook path has none.
        if (AuthenticationMethod.SIGN_IN.equals(authenticationMethod)
                || AuthenticationMethod.SIGN_UP.equals(authenticationMethod)) {
            if (password != null) {
                user.setPassword(password);
            }
        }

        UserManager.getInstance().saveUserAccount(user);

        // Set before the terms and push requests below, which build their headers through
        // Consts.addControlFieldHeaders.
        Consts.setAuthenticationToken(user.getAuthToken());

        // Only users the backend flags fetch the latest terms; AcceptTermAndConditionsOperation
        // later reads their id from UserManager.
        if (user.isNeedToAcceptTermsConditions()) {
            TermsAndConditions tac = retrieveTermsAndConditions();
            UserManager.getInstance().saveTermsAndConditions(tac);
        }

        // An empty id, which is what getPushNotificationRegistrationID returns when GCM
        // registration throws, skips this step; otherwise the token goes to the backend as a query
        // parameter.
        String registrationId = this.getPushNotificationRegistrationID();
        if (registrationId != null && registrationId.length() > 0)
        {
            String requestUrl = "https://api.backend.example/maz-web/api/push/register?pushType=GCM&pushToken=" + registrationId;
            doRequest(requestUrl,
                        "POST",
                        "application/json",
                        Consts.addControlFieldHeaders(null),
                        null,
                        ServerConnection.ResponseType.RESP_TYPE_STRING);
        }

        return user;
    }

    /**
     * Results of doWindEnrichment that authenticateUser reads: the redirect Location, the MSISDN
     * parsed from it, and the header name to send it under.
     */
    String detectedMSISDNLocation = "";
    String detectedMSISDN = "";
    String enrichmentHeader;

    /**
     * Runs only when the system configuration says the service is Wind; otherwise the fields keep
     * their initial empty strings and null header, so no MSISDN is forwarded.
     */
    private void doWindEnrichment() {
        // Reads the MSISDN from the "m" parameter of the redirect location returned by the enrichment url
        if (UiEngine.getSystemConfiguration() != null)
            if (UiEngine.getSystemConfiguration().service != null
                    && UiEngine.getSystemConfiguration().service.isWind()) {
                try {


                    // Read the enrichment configuration
                    ArrayList<LangProperty> langProperties = UiEngine.getSystemConfiguration().service.getLangProperties();
                    String requestUrl = LangPropertyManager.getLangPropertyValue(LangPropertyManager.ENRICH_WINDHUB_URL, langProperties);
                    String testNumber = LangPropertyManager.getLangPropertyValue(LangPropertyManager.ENRICH_WINDHUB_TEST_MSISDN, langProperties);
                    enrichmentHeader = LangPropertyManager.getLangPropertyValue(LangPropertyManager.ENRICH_WINDHUB_HEADER, langProperties);
                    // Redirects are not followed, so the redirect response itself, with its
                    // Location header, is what comes back.
                    HttpParams params = new BasicHttpParams();
                    params.setParameter("http.protocol.handle-redirects", false);
                    HashMap<String, String> headers = new HashMap<>();
                    // When both a test number and a header name are configured, the test number is
                    // sent under that header.
                    if (!Utilities.isNullString(testNumber)
                            && !Utilities.isNullString(enrichmentHeader)) {

                        headers.put(enrichmentHeader, testNumber);

                    }
                    CTHttpResponse httpResponse = doRequest(
                            requestUrl
                            , "GET",
                            null,
                            headers,
                            params,
                            null,
                            ServerConnection.ResponseType.RESP_TYPE_STRING);
                    // Cleared before parsing, so a probe that finds nothing does not leave an
                    // MSISDN from an earlier run.
                    detectedMSISDNLocation = "";
                    detectedMSISDN = "";

                    if (httpResponse != null && httpResponse.responseHeaders != null) {
                        for (Map.Entry<String, String> pair : httpResponse.responseHeaders.entrySet()) {

                            // The header name must match "Location" exactly, case included.
                            if (pair.getKey() != null && !Utilities.isNullString(pair.getKey().toString())
                                    && pair.getKey().equals("Location") && pair.getValue() != null) {

                                detectedMSISDNLocation = pair.getValue().toString();
                                break;
                            }
                        }
                    }
                    if (!Utilities.isNullString(detectedMSISDNLocation)) {
                        // Takes everything after the first '?'; if there is no '?', indexOf gives
                        // -1 and the whole string is used. Example: ".../cb?x=1&m=ABC" gives the
                        // query "x=1&m=ABC", and the loop picks the parameter named exactly m,
                        // giving "ABC".
                        String query = detectedMSISDNLocation.substring(detectedMSISDNLocation.indexOf("?") + 1);
                        String[] queryParams = query.split("&");
                        for (String param : queryParams) {
                            String name = param.split("=")[0];
                            if (name.compareTo("m") == 0) {
                                // The value is everything after the first "m=", so "m=AB==" yields
                                // "AB==" with its trailing '=' intact; it is not URL-decoded.
                                detectedMSISDN = param.substring(param.indexOf("m=") + 2);
                                break;
                            }
                        }
                    }

                    // Builds a plain-text report of the request, the headers sent and received,
                    // and the detected MSISDN, and stores it in UserManager.ENRICHMENT_EMAIL_BODY;
                    // on any exception the report is replaced by the exception text.
                    String emailBody =
                            "Request Url: " + requestUrl + "\n" +
                                    "Test telephone Number: " + testNumber + "\n" +
                                    "Enrichment header to send MSISDN in it: " + enrichmentHeader + "\n" +
                                    "Enrichment request headers sent with the url:\n";
                    if (headers != null) {
                        for (Map.Entry<String, String> pair : headers.entrySet()) {

                            emailBody += "- Header key: " + pair.getKey() + " , Header Value: " + pair.getValue() + "\n";

                        }
                    }
                    emailBody += "Response headers back from enrichment requested url :\n";
                    if (httpResponse != null && httpResponse.responseHeaders != null) {
                        for (Map.Entry<String, String> pair : httpResponse.responseHeaders.entrySet()) {

                            emailBody += "- Header key: " + pair.getKey() + " , Header Value: " + pair.getValue() + "\n";

                        }
                    }
                    emailBody += "\nDetected Encrypted MSISDN: " + detectedMSISDN + "\n";
                    UserManager.ENRICHMENT_EMAIL_BODY = emailBody;


                    Logger.instance().v("Enrichment", "Resp: " + httpResponse.statusCode + " -- " + detectedMSISDN + " -- " + detectedMSISDNLocation + " -- " + httpResponse.responseHeaders + " ,testNumber: " + testNumber + ", enrichmentHeader: " + enrichmentHeader, false);

                    // Stored in UserManager as well as kept in the field that authenticateUser
                    // reads.
                    UserManager.getInstance().setDetectedMSISDNEncrypted(detectedMSISDN);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    UserManager.ENRICHMENT_EMAIL_BODY = ex.toString();
                }
            }
    }


    /**
     * Enrichment runs first because its results decide the extra header on the login request.
     * userJson is assigned before parsing, so it is set even if parsing throws.
     */
    private User authenticateUser() throws UnsupportedEncodingException, JSONException, ParseException {
        doWindEnrichment();
        String requestUrl = "https://api.backend.example/maz-web/api" + getAuthenticationUrl(authenticationMethod);
        JSONObject jsonObject = getRequestJSONObject(authenticationMethod);
        Logger.instance().v("Login",
                "---enrichmentHeader: " + enrichmentHeader
                        + ", detectedMSISDN; " + detectedMSISDN
                , false);

        // The body is encoded as UTF-8, so non-ASCII names and passwords reach the backend
        // unchanged.
        StringEntity entity = new StringEntity(jsonObject.toString(), Charsets.UTF_8.name());
        entity.setContentType("application/json");
        HashMap<String, String> requestHeaders = Consts.addControlFieldHeaders(null);
        // Uses the same configured header name that the probe used for the test number.
        if (!Utilities.isNullString(detectedMSISDN)
                && !Utilities.isNullString(enrichmentHeader)) {

            requestHeaders.put(enrichmentHeader, detectedMSISDN);

        }
        CTHttpResponse httpResponse = doRequest(requestUrl,
                "POST",
                "application/json",
                requestHeaders,
                entity,
                ServerConnection.ResponseType.RESP_TYPE_STRING);
        userJson = (String) httpResponse.response;
        return JSONConverter.parseNewUser(new JSONObject((String) httpResponse.response));
    }


    /**
     * Fetches the latest terms with control headers built after the auth token was set in Consts.
     */
    private TermsAndConditions retrieveTermsAndConditions() throws JSONException {
        String requestUrl = "https://api.backend.example/maz-web/api/terms/lastLingualTerms";

        CTHttpResponse httpResponse = doRequest(requestUrl,
                "GET",
                "application/json",
                Consts.addControlFieldHeaders(null),
                null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);
        return parseTermsAndConditions(new JSONObject((String) httpResponse.response));
    }

    /**
     * Any value other than the two sign-in methods, null included, maps to the sign-up path.
     */
    private static String getAuthenticationUrl(AuthenticationMethod authenticationMethod) {
        return (authenticationMethod == AuthenticationMethod.SIGN_IN) ? "/auth/login/local" :
                (authenticationMethod == AuthenticationMethod.SIGN_IN_FACEBOOK) ? "/auth/login/FACEBOOK" : "/auth/signup";
    }

    /**
     * Uses the same branches as getAuthenticationUrl, so URL and body always match: credentials
     * for sign-in, the Facebook token, or the full sign-up object.
     */
    private JSONObject getRequestJSONObject(AuthenticationMethod authenticationMethod) throws JSONException {
        return (authenticationMethod == AuthenticationMethod.SIGN_IN) ? constructJSONObject() :
                (authenticationMethod == AuthenticationMethod.SIGN_IN_FACEBOOK) ?
                        JSONConverter.constructJSONObjectFacebook(facebookAccessToken) :
                        constructUserJsonObject();
    }

    private JSONObject constructJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("email", email);
        jsonObject.put("password", password);

        return jsonObject;
    }

    /**
     * Email and password are always put, while name, birthDate and mobileNo are added only when
     * present; org.json's put with a null value removes the key, so a missing email is simply left
     * out.
     */
    private JSONObject constructUserJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();


        jsonObject.put("email",
                email);
        jsonObject.put("password",
                password);

        if (this.name != null && this.name.length() > 0)
            jsonObject.put("name",
                    Utilities.isNullString(name) ? JSONObject.NULL : name);
        if (this.birthday != null)
            jsonObject.put("birthDate",
                    SDF_DATE_ONLY.format(birthday));

        if (this.mobileNumber != null && this.mobileNumber.length() > 0)
            jsonObject.put("mobileNo",
                    Utilities.isNullString(this.mobileNumber)?JSONObject.NULL:mobileNumber);

        return jsonObject;
    }

    /**
     * Returns the GCM registration id, or an empty string if registration throws IOException. A
     * successful id is written to the default SharedPreferences under
     * "pushNotificationRegistartionID", where LogoutOperation reads it to unregister; commit
     * writes it synchronously.
     */
    private String getPushNotificationRegistrationID() {
        String regid = "";
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(CTApplication.getContext());
        // Registers with the GCM sender id of the push project
        try {
            regid = gcm.register("YOUR_GCM_SENDER_ID");
        } catch (IOException e) {
            e.printStackTrace();
            // The stored id stays, for the logout to unregister it.
            return regid;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CTApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pushNotificationRegistartionID", regid);
        editor.commit();
        return regid;

    }

    /**
     * Expects id as a number and content and version as strings; a missing or mistyped key throws
     * JSONException, which aborts doMain. The id is stored as a string, so 12 becomes "12".
     */
    private static TermsAndConditions parseTermsAndConditions(JSONObject termsAndConditionsJson) throws JSONException {
        TermsAndConditions termsAndConditions = new TermsAndConditions();

        termsAndConditions.setId("" + termsAndConditionsJson.getLong("id"));
        termsAndConditions.setHtmlContent(termsAndConditionsJson.getString("content"));
        termsAndConditions.setVersion(termsAndConditionsJson.getString("version"));

        return termsAndConditions;
    }

    public static enum AuthenticationMethod {
        SIGN_IN,
        SIGN_IN_FACEBOOK,
        SIGN_UP
    }

}
