/*
 * Shared base for the app's backend operations: it shows a transparent loading dialog while an
 * operation runs, turns JSON parse failures into a localized invalid-response message, and
 * validates responses before callers read them. There are two validation paths, and both first run
 * ensureResponseHasNoError. ensureHTTPRequestSucceeded serves the main API, which reports status
 * and error text in response headers. ensureRoboconHTTPRequestSucceeded serves the content service
 * and accepts only HTTP 200. onRespond copies the server's Date header into OperationsManager. The
 * download helpers look up content codes in CachingManager first and batch the misses into one
 * content-service request through doRoboconRequest, saving each downloaded item back to the cache.
 */
package com.dalrodor.teldetra.android.controller.backend;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.LogManager;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.controller.managers.OperationsManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.ContentHolder;
import com.dalrodor.teldetra.android.model.Playlist;
import com.dalrodor.teldetra.android.model.PlaylistEntry;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.dalrodor.teldetra.android.view.component.LoadingView;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.cysalix.android.common.controller.CTOperationResponse;
import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.controller.backend.CTHttpError;
import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;
import net.cysalix.android.common.controller.backend.ServerConnection.ResponseType;
import net.cysalix.android.common.helper.Logger;
import net.cysalix.android.common.helper.Utilities;
import net.cysalix.android.common.view.CTApplication;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TeldetraBaseOperation<T> extends BaseOperation<T> {

    /** The HTTP Date header names its day and month in English, whatever the device's language. */
    private static final SimpleDateFormat DATEHEADER_SDF = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ZZZ", Locale.US);

    /**
     * Set while the waiting dialog is showing and cleared in onDialogHidden, so each dialog gets a
     * fresh view and a second hide call does nothing.
     */
    LoadingView loadingView;

    /**
     * CTOperation base constructor.
     * 
     * @param uniqueRequestID
     *            A unique ID that can be used by receiver threads/objects to identify the operation they
     *            requested.
     * @param isShowWaitingDialog
     *            Whether a waiting dialog is shown to the user when the operation starts.
     * @param context
     *            Main context used for dialog creation.
     */
    public TeldetraBaseOperation(Object uniqueRequestID, boolean isShowWaitingDialog, Context context) {
        super(uniqueRequestID, isShowWaitingDialog, context);
    }

    @Override
    protected void showWaitingDialog() {
        if (context == null) { // This should not happen ever, but make sure the app will not crash.
            Logger.instance().v("TeldetraBaseOperation", "Xx Trying to show dialog on -NULL- Context", false);
            return;
        }
        dialog = new Dialog(context);
        if (dialog != null) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingView = new LoadingView(context, LoadingView.LoadingColor.white);
            dialog.setContentView(loadingView);
            // A transparent window background leaves only the white LoadingView visible instead of
            // the dialog's default frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }

    /**
     * Resource strings come from the application context, not the operation's own context field,
     * so messages can still be built when that field is null.
     */
    private Context getContext() {
        return CTApplication.getContext();
    }

    @Override
    protected void onDialogHidden() {
        // Stop loader animation.
        if (loadingView != null)
            loadingView.destroyView();
        loadingView = null;
    }

    /** This method is overridden to handle JSON exceptions thrown at parse level.. */
    @Override
    protected CTOperationResponse doInBackground(Void... params) {
        // The base class reports failures in result.error; a JSONException there is replaced by an
        // exception carrying the localized invalid-response text, with the parse error kept as its
        // cause.
        CTOperationResponse result = super.doInBackground(params);
        if (result.error instanceof JSONException) {
            result.error = new Exception(getContext().getResources().getString(R.string.error_invalid_server_response),
                    result.error);
        }
        return result;
    }

    /**
     * Validate a response whose error code is carried in the JSON body. Returns true on success, or null if the
     * HTTP status is neither 200 nor 201.
     */

    public Object ensureTpayResponseSuccess(CTHttpResponse responseWrapper) throws JSONException {
        // Boolean rather than boolean so that a status other than 200 or 201 can return null. A
        // failure reported in the body throws instead of returning false, so callers must tell
        // null apart from true.
        Boolean res = null;
        boolean isSuccess = (responseWrapper.statusCode == 200 || responseWrapper.statusCode == 201) ? true : false;
        if (isSuccess) {
            JSONObject jobj = new JSONObject((String)responseWrapper.response);
            String statusCode = jobj.getString("operationStatusCode");
            // Trimming makes a value such as " 0 " count as success. Any other value, for example
            // "3", throws CTHttpError with the body's errorMessage and code 0, so the body's
            // status code is not carried in the error.
            if (!statusCode.trim().equals("0")) {
                String statusMsg = jobj.getString("errorMessage");
                throw new CTHttpError(statusMsg, 0);
            } else {
                res = true; // success
            }
        }
        return res;
    }

    /**
     * Throw if there is no network connection, no response, or a transport/parse error in the response.
     */

    private void ensureResponseHasNoError(CTHttpResponse responseWrapper) {
        // Connectivity is checked first, so when the device is offline the no-network message
        // takes precedence over whatever error the response holds.
        if (!Utilities.isConnected(getContext())) {
            throw new RuntimeException(getContext().getResources().getString(R.string.no_network_connection_toast));
        }

        if (responseWrapper == null) {
            throw new RuntimeException(getContext().getResources()
                    .getString(R.string.error_invalid_server_response));
        }

        if (responseWrapper.error != null) {
            // SocketTimeoutException must be tested before IOException because it is a subclass of
            // it; in the reverse order timeouts would get the generic connection message.
            if (responseWrapper.error instanceof SocketTimeoutException) {
                throw new RuntimeException(getContext().getResources().getString(R.string.error_request_time_out),
                        responseWrapper.error);
            } else if (responseWrapper.error instanceof IOException) {
                throw new RuntimeException(
                        "Connection interrupted, please make sure of your internet connection", responseWrapper.error);
            } else if (responseWrapper.error instanceof JSONException) {
                // JSONException is not an IOException, so it needs its own branch to reach the
                // invalid-response message.
                throw new RuntimeException(getContext().getResources()
                        .getString(R.string.error_invalid_server_response), responseWrapper.error);
            } else {
                // Any other error keeps the operation's class name in the message, so the failing
                // operation can be told apart in logs.
                throw new RuntimeException("Unexpected error " + Utilities.errorToString(responseWrapper.error)
                        + " at [" + getClass().getSimpleName() + "]", responseWrapper.error);
            }
        }

    }

    /**
     * Validate the given operation response, where the server reports its status and errors in response headers.
     */
    @Override
    protected void ensureHTTPRequestSucceeded(CTHttpResponse responseWrapper) {
        // After this call responseWrapper is known to be non-null and free of transport errors,
        // which the header reads below rely on.
        ensureResponseHasNoError(responseWrapper);

        // Check if the response is something from our proxy/firewall.
        String serverName = responseWrapper.responseHeaders.get("Server-Name");

        // A missing header, or one not starting with "Teldetra", is rejected before the status is
        // looked at, so even a success response from another server fails here.
        if (serverName == null || !serverName.startsWith("Teldetra")) {
            throw new RuntimeException(getContext().getResources().getString(
                    R.string.error_invalid_server_response_firewall));
        }

        // Checking for server side error.
        String reqStatus = responseWrapper.responseHeaders.get("Req-Status");
        // Only the exact value "1" means success; any other value or an absent header falls
        // through to building an error, whatever the HTTP status was.
        if (reqStatus != null && reqStatus.equals("1"))
            return;

        String statusCodeStr = responseWrapper.responseHeaders.get("Error-Code");
        String statusMsg = responseWrapper.responseHeaders.get("Error-User-Msg");
        String statusMsg2 = responseWrapper.responseHeaders.get("Error-Msg");
        // Error-Code is parsed as an int and widened to double; without it the HTTP status is
        // used, so a 500 with no error headers yields code 500.
        double errorCode = statusCodeStr != null ? Integer.parseInt(statusCodeStr) : responseWrapper.statusCode;
        // Precedence is Error-User-Msg, then Error-Msg, then the HTTP status message, and an empty
        // header counts as absent: an empty Error-User-Msg with Error-Msg "timeout" gives
        // "timeout".
        String errorMessage = statusMsg != null && statusMsg.length() > 0 ? statusMsg
                : (statusMsg2 != null && statusMsg2.length() > 0 ? statusMsg2 : responseWrapper.statusMessage);

        throw new CTHttpError(errorMessage, errorCode);
    }

    /**
     * Validate the given operation response for the robocon service, where any HTTP status other than 200 is an
     * error.
     */
    protected void ensureRoboconHTTPRequestSucceeded(CTHttpResponse responseWrapper) {
        // The shared checks run first. Then any status other than exactly 200, including 201,
        // becomes a CTHttpError with the HTTP status text and code, and the body is never read.
        ensureResponseHasNoError(responseWrapper);

        // Checking for server side error.
        if (responseWrapper.statusCode != 200) {
            throw new CTHttpError(responseWrapper.statusMessage, responseWrapper.statusCode);
        }
    }

    /**
     * Make a request to robocon server with given parameters. If connection fails, will throw an exception
     * that contains error details.
     */
    public CTHttpResponse doRoboconRequest(String serviceUrl, String httpMethod, String contentType,
            HashMap<String, String> additionalHeaders, HttpEntity body, ResponseType requestedResponseType) {
        // Checking here avoids building a connection when offline; ensureResponseHasNoError
        // repeats the check after the request.
        if (!Utilities.isConnected(getContext())) {
            throw new RuntimeException(getContext().getResources().getString(R.string.no_network_connection_toast));
        }

        ServerConnection connection = new ServerConnection();

        // Make the request to server over HTTP.
        CTHttpResponse responseWrapper = connection.sendRequestToServer(serviceUrl, httpMethod, contentType,
                additionalHeaders, null, body, requestedResponseType);

        // Check for error.
        ensureRoboconHTTPRequestSucceeded(responseWrapper);

        // Reaching here means the status was exactly 200 with no transport error, which the
        // download helpers rely on when they cast the response to String.
        return responseWrapper;
    }

    /**
     * A method from the super class that is called after getting any response from server.
     * 
     * Used here to record the server date and the time difference from the server.
     */
    @Override
    public void onRespond(CTHttpResponse response) {
        // Make sure the response reached the body level first, then process whatever you want.
        if (response != null && response.responseHeaders != null)
            try {
                String dateHeader = response.responseHeaders.get("Date");

                if (!Utilities.isNullString(dateHeader)) {
                    // serverDate is set before parsing, so a header that fails to parse still
                    // replaces the stored string while the time difference keeps its previous
                    // value.
                    OperationsManager.serverDate = dateHeader;
                    OperationsManager.getInstance().setTimeDifferentFromServer(DATEHEADER_SDF.parse(dateHeader));
                }

            } catch (ParseException e) {
                // A malformed Date header is only printed; it does not fail the response.
                e.printStackTrace();
            }
    }

    /**
     * Download Contents details for the given content holders.
     * 
     * @param contents
     *            is a contents list.
     * @return The same list, with content set where it could be loaded.
     */
    public List<? extends ContentHolder> downloadContentList(List<? extends ContentHolder> contents) {
        CachingManager cm = CachingManager.getInstance();
        // Every holder of each code, as a playlist may hold the same song more than once.
        HashMap<String, List<ContentHolder>> listContent = new HashMap<String, List<ContentHolder>>();
        // Comma-separated codes that still need a remote fetch. A code held by two empty holders
        // is appended twice, e.g. "12,12,".
        String contentIds = "";

        // Nothing is removed during the walk, so running from the end only affects the order of
        // codes in the request.
        for (int index = contents.size() - 1; index >= 0; index--) {
            ContentHolder ch = contents.get(index);
            String codeToLookup = ch.getContentCode();
            // Holders that already have content are left untouched and cost no lookup.
            if (ch.getContent() == null) {
                try {
                    // Non-numeric codes are skipped, so their holders keep null content and are
                    // never requested.
                    Long.parseLong(codeToLookup);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    continue;
                }
                // A cached entry that fails to load falls through to the remote fetch instead of
                // leaving the holder empty.
                boolean cached = cm.isContentCachedAndNotExpired(codeToLookup, false);
                if (cached) {
                    // Load from disk.
                    try {
                        Content content = cm.loadContent(codeToLookup, false);
                        ch.setContent(content);
                        continue;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Load remotely if load from cache fails.
                contentIds += codeToLookup + ",";
                // Grouping holders by code lets one downloaded Content be set on every holder that
                // asked for it.
                if (!listContent.containsKey(codeToLookup))
                    listContent.put(codeToLookup, new ArrayList<ContentHolder>());
                listContent.get(codeToLookup).add(ch);
            }
        }

        if (contentIds.length() > 0) {
            // Drops the trailing comma, e.g. "12,34," becomes "12,34".
            contentIds = contentIds.substring(0, contentIds.length() - 1);

            String serviceUrl = "http://rcsl.streaming.example/rcsl/RoboConDataExposer" + "?catid="
                    + Engine.ROBOCON_CAT_ID_BROWSING + "&contentId=" + contentIds;

            // Append default params.
            serviceUrl = Consts.appendRobbocoDefaultParams(serviceUrl);

            try {
                CTHttpResponse response = doRoboconRequest(serviceUrl, "GET", null,
                        Consts.addRoboconControlFieldHeaders(null), null, ResponseType.RESP_TYPE_STRING);

                List<Content> contentsList = JSONConverter.parseContentList(new JSONObject((String) response.response));

                for (Content content : contentsList) {
                    // Each returned item is matched by its code to the holders waiting for it;
                    // holders whose code is missing from the response keep null content.
                    for (ContentHolder holder : listContent.get(content.getCode()))
                        holder.setContent(content);
                    cm.saveContent(content, false);
                }
            } catch (Exception e) {
                // A failed batch is only logged. Holders filled from the cache keep their content,
                // the rest stay null, and the list is returned either way.
                LogManager.warning("Failed to download content details", e);
            }
        }

        // The same list object is returned, filled in place.
        return contents;
    }

    /**
     * Download Many Contents details via content code list.
     * 
     * @param contentCodeList
     *            is a list of content codes.
     * @return Map of content code to content.
     */
    public HashMap<String, Content> downloadContentListDetails(List<String> contentCodeList) {
        CachingManager cm = CachingManager.getInstance();
        // Keys are the requested code for cache hits and Content.getCode() for downloaded items.
        // Non-numeric codes and items the server does not return are absent, so callers must
        // handle missing keys.
        HashMap<String, Content> listContent = new HashMap<String, Content>();
        String contentIds = "";

        for (int index = contentCodeList.size() - 1; index >= 0; index--) {
            String songOrVideoCode = contentCodeList.get(index);
            try {
                Long.parseLong(songOrVideoCode);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                continue;
            }
            boolean cached = cm.isContentCachedAndNotExpired(contentCodeList.get(index), false);
            if (cached) {
                // Load from disk.
                try {
                    Content content = cm.loadContent(contentCodeList.get(index), false);
                    listContent.put(songOrVideoCode, content);
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Load remotely if load from cache fails.
            contentIds += songOrVideoCode + ",";
        }

        if (contentIds.length() > 0) {
            contentIds = contentIds.substring(0, contentIds.length() - 1);

            String serviceUrl = "http://rcsl.streaming.example/rcsl/RoboConDataExposer" + "?catid="
                    + Engine.ROBOCON_CAT_ID_BROWSING + "&contentId=" + contentIds;

            // Append default params.
            serviceUrl = Consts.appendRobbocoDefaultParams(serviceUrl);

            try {
                CTHttpResponse response = doRoboconRequest(serviceUrl, "GET", null,
                        Consts.addRoboconControlFieldHeaders(null), null, ResponseType.RESP_TYPE_STRING);

                List<Content> contentsList = JSONConverter.parseContentList(new JSONObject((String) response.response));

                for (Content content : contentsList) {
                    // Downloaded items are also written to the cache, so a later call skips the
                    // network for them until their cache entries expire.
                    listContent.put(content.getCode(), content);
                    cm.saveContent(content, false);
                }
            } catch (Exception e) {
                // On failure the map still holds the cache hits.
                LogManager.warning("Failed to download content details", e);
            }
        }

        return listContent;
    }

    /**
     * Download Content details via content code.
     * 
     * @param contentCode
     *            is a code of the content.
     * @return Content
     * */

    public Content downloadContentDetails(String contentCode) {
        CachingManager cm = CachingManager.getInstance();
        Content content = null;
        try {
            Long.parseLong(contentCode);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            // A non-numeric code returns null without touching the cache or the network.
            return content;
        }
        try {
            // The cached copy is loaded even when expired, so it can still be returned if the
            // refresh below fails.
            content = cm.loadContent(contentCode, false);
        } catch (Exception e1) {
            e1.printStackTrace();
            LogManager.warning(e1.getMessage());
        }

        // A fetch is made only when the entry is missing or expired; otherwise the copy loaded
        // above is returned.
        boolean cached = cm.isContentCachedAndNotExpired(contentCode, false);
        if (!cached) {
            String serviceUrl = "http://rcsl.streaming.example/rcsl/RoboConDataExposer" + "?catid="
                    + Engine.ROBOCON_CAT_ID_BROWSING + "&contentId=" + contentCode;
            // Append default params.
            serviceUrl = Consts.appendRobbocoDefaultParams(serviceUrl);
            try {
                CTHttpResponse response = doRoboconRequest(serviceUrl, "GET", null,
                        Consts.addRoboconControlFieldHeaders(null), null, ResponseType.RESP_TYPE_STRING);

                // The single-content parser is used here, unlike the list parser in the batch
                // helpers.
                content = JSONConverter.parseContentJSON(new JSONObject((String) response.response),
                        Engine.ROBOCON_CAT_ID_BROWSING);

                cm.saveContent(content, false);
            } catch (Exception e) {
                // On failure content still holds whatever the cache gave: an expired copy, or
                // null.
                LogManager.warning("Failed to download content details", e);
            }
        }
        return content;
    }

    /**
     * Download Playlist data + Content.
     * 
     * @param playlist
     *            including content code list.
     * 
     * @return The same playlist, without entries whose content could not be loaded.
     * */
    public Playlist downloadPlayListContentCollection(Playlist playlist) {
        List<PlaylistEntry> entryList = playlist.getSongList();
        // Fills the entries in place; its return value is the same list, so it is ignored.
        downloadContentList(entryList);

        // Removal runs backwards so deleting an entry does not shift the indices still to be
        // visited. Entries dropped include those with non-numeric codes and those the request
        // failed to fill.
        for (int index = entryList.size() - 1; index >= 0; index--) {
            PlaylistEntry entry = entryList.get(index);
            if (entry.getContent() == null)
                entryList.remove(index);
        }

        // Entries were removed from the list getSongList returned, and the same playlist object is
        // returned.
        return playlist;
    }
}
