/*
 * Runs one server operation on an AsyncTask and reports its outcome to observers on the UI thread.
 * onPreExecute registers the operation in a static map by request id and in OperationsManager and
 * may show a waiting dialog; doInBackground runs doMain and catches everything into a
 * CTOperationResponse; doOnPostExecute unregisters, hides the dialog, starts a silent login on a
 * 401 and then notifies observers. Inside doMain, subclasses call doRequest, which sends through
 * ServerConnection, passes the answer to onRespond and then lets ensureHTTPRequestSucceeded throw.
 * The static map is shared by all operations and every access to it holds its lock.
 */
package net.cysalix.android.common.controller.backend;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dalrodor.teldetra.android.controller.managers.OperationsManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.cysalix.android.common.controller.CTOperationResponse;
import net.cysalix.android.common.controller.backend.ServerConnection.ResponseType;

import org.apache.http.HttpEntity;
import org.apache.http.params.HttpParams;

/**
 * An operation run in the background: doMain() runs off the UI thread, then every registered
 * RequestObserver gets, on the UI thread, the request id the operation was created with (the
 * very same object), the error or null, and the result.
 */
public abstract class BaseOperation<T> extends AsyncTask<Void, Integer, CTOperationResponse> {

	/** Running operations by their request id. */
	private static final HashMap<Object, BaseOperation<?>> activeOperations = new HashMap<Object, BaseOperation<?>>();

	/**
	 * The map key; it may be null, since HashMap accepts a null key.
	 */
	private Object uniqueRequestID;
	private boolean isShowWaitingDialog;
	protected Context context;
	/** The waiting dialog, set by showWaitingDialog(); dismissed when the operation ends. */
	protected Dialog dialog;
	private boolean isHandleNotAuthUser = true;
	/**
	 * Copy-on-write, so an observer can remove itself while being notified without breaking the
	 * loop.
	 */
	private List<RequestObserver> requestObservers = new CopyOnWriteArrayList<RequestObserver>();

	/**
	 * @param uniqueRequestID
	 *            handed back to the observers as it is, so they can tell their requests apart.
	 * @param isShowWaitingDialog
	 *            whether a waiting dialog is shown while the operation runs.
	 * @param context
	 *            context of the waiting dialog; may be null.
	 */
	public BaseOperation(Object uniqueRequestID, boolean isShowWaitingDialog, Context context) {
		this.uniqueRequestID = uniqueRequestID;
		this.isShowWaitingDialog = isShowWaitingDialog;
		this.context = context;
	}

	/**
	 * The work of the operation, run in the background. Its result, or what it throws, goes to
	 * the observers.
	 */
	public abstract T doMain() throws Throwable;

	/**
	 * Check the server's answer, throwing an error when the request did not succeed.
	 */
	protected abstract void ensureHTTPRequestSucceeded(CTHttpResponse responseWrapper);

	/**
	 * Called after getting any response from server, before it is checked.
	 */
	public void onRespond(CTHttpResponse response) {
	}

	/**
	 * Show the waiting dialog and keep it in {@link #dialog}.
	 */
	protected void showWaitingDialog() {
	}

	/**
	 * Called after the waiting dialog has been dismissed.
	 */
	protected void onDialogHidden() {
	}

	/**
	 * Null when no running operation has that id; after a second start with the same id the later
	 * operation is the one returned.
	 */
	public static BaseOperation<?> getActiveOperationByRequestId(Object requestId) {
		synchronized (activeOperations) {
			return activeOperations.get(requestId);
		}
	}

	public BaseOperation<T> addRequestObserver(RequestObserver observer) {
		requestObservers.add(observer);
		return this;
	}

	public void removeRequestObserver(RequestObserver observer) {
		requestObservers.remove(observer);
	}

	/**
	 * Whether a "user not authenticated" answer (HTTP 401) renews the user's session through the
	 * silent login. True unless turned off, as the login itself does.
	 */
	public void setIsHandleNotAuthUser(boolean isHandleNotAuthUser) {
		this.isHandleNotAuthUser = isHandleNotAuthUser;
	}

	@Override
	protected void onPreExecute() {
		synchronized (activeOperations) {
			// A newer operation with an equal id replaces the older one in the map.
			activeOperations.put(uniqueRequestID, this);
			OperationsManager.getInstance().addToActiveOperations(getClass());
		}

		// The default showWaitingDialog does nothing, so no dialog appears unless a subclass shows
		// one.
		if (isShowWaitingDialog)
			showWaitingDialog();
	}

	@Override
	protected CTOperationResponse doInBackground(Void... params) {
		CTOperationResponse operationResponse = new CTOperationResponse();
		try {
			// Any Throwable, Errors included, is caught, so observers are always called with
			// either a result or an error.
			operationResponse.response = doMain();
		} catch (Throwable e) {
			operationResponse.error = e;
		}
		return operationResponse;
	}

	@Override
	protected void onPostExecute(CTOperationResponse operationResponse) {
		doOnPostExecute(operationResponse);
	}

	/**
	 * Runs on the UI thread when the operation is done: hides the waiting dialog and tells the
	 * observers.
	 */
	protected void doOnPostExecute(CTOperationResponse operationResponse) {
		synchronized (activeOperations) {
			// Removed only if the entry is still this operation, so an older operation finishing
			// late does not unregister a newer one with the same id.
			if (activeOperations.get(uniqueRequestID) == this)
				activeOperations.remove(uniqueRequestID);
			OperationsManager.getInstance().removeFromActiveOperation(getClass());
		}

		// Null when no dialog was shown, and then onDialogHidden is not called either.
		if (dialog != null) {
			if (dialog.isShowing())
				dialog.dismiss();
			dialog = null;
			onDialogHidden();
		}

		// The in-progress flag stops several 401 answers arriving together from starting several
		// silent logins.
		if (isHandleNotAuthUser && operationResponse.error instanceof CTHttpError
				&& ((CTHttpError) operationResponse.error).getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED
				&& !UserManager.isSilentLoginInProgress) {
			// The session is no longer accepted: sign in again with the stored account, whose
			// refusal logs the user out.
			UserManager.getInstance().doSilentLogin(null, false);
		}

		// Observers still receive the 401 error even when a silent login has just been started.
		for (RequestObserver observer : requestObservers) {
			observer.handleRequestFinished(uniqueRequestID, operationResponse.error, operationResponse.response);
		}
	}

	/**
	 * Make a request to the server. Whatever the server answers goes to onRespond(), then
	 * ensureHTTPRequestSucceeded() throws if it is an error.
	 */
	public CTHttpResponse doRequest(String serviceUrl, String httpMethod, String contentType,
			Map<String, String> additionalHeaders, HttpEntity body, ResponseType requestedResponseType) {
		return doRequest(serviceUrl, httpMethod, contentType, additionalHeaders, null, body, requestedResponseType);
	}

	/**
	 * @param params
	 *            connection parameters, e.g. "http.protocol.handle-redirects"; may be null.
	 */
	public CTHttpResponse doRequest(String serviceUrl, String httpMethod, String contentType,
			Map<String, String> additionalHeaders, HttpParams params, HttpEntity body,
			ResponseType requestedResponseType) {
		// A new connection for each request; ServerConnection keeps no state between calls.
		ServerConnection connection = new ServerConnection();

		CTHttpResponse responseWrapper = connection.sendRequestToServer(serviceUrl, httpMethod, contentType,
				additionalHeaders, params, body, requestedResponseType);

		// Runs on every answer, failed ones included, before the check can throw.
		onRespond(responseWrapper);

		// What this throws leaves doMain and reaches the observers as the error.
		ensureHTTPRequestSucceeded(responseWrapper);

		return responseWrapper;
	}

}
