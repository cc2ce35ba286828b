/*
 * Classifies status codes taken from server errors; only the timeout check is defined.
 */
package net.cysalix.android.common.controller.backend;

import java.net.HttpURLConnection;

public class RequestHandler {

	/**
	 * Whether the status code of a server error tells of a timeout (HTTP 408 or 504). A
	 * connection error is -1 and is not a timeout.
	 */
	public static boolean isRequestTimedOut(int statusCode) {
		return statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT
				|| statusCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
	}

}
