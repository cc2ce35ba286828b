/*
 * Sends one HTTP request with HttpURLConnection and reads status, headers and body into a
 * CTHttpResponse, never throwing on transport failure. The target URL may be redirected to another
 * server by a system property, keeping path and query. Header names are normalised to one letter
 * case so callers can look them up reliably, and the body is read from the error stream for
 * statuses of 400 and up.
 */
package net.cysalix.android.common.controller.backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.params.HttpParams;

/**
 * Sends one HTTP request and reads its answer into a CTHttpResponse.
 * 
 * When the system property "teldetra.server" is set (e.g. http://127.0.0.1:41234), every request
 * goes to that address with its own path and query.
 */
public class ServerConnection {

	public enum ResponseType {
		RESP_TYPE_STRING
	}

	/**
	 * 30 s to connect, 60 s between reads; exceeding either ends up as an IOException in the
	 * response's error.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;

	/**
	 * Make the request. Transport failures (timeout, no connection ...) are not thrown but
	 * returned in the response's error field; error statuses come back with their body.
	 * 
	 * @param params
	 *            may be null; "http.protocol.handle-redirects" false keeps a redirect answer
	 *            (and its Location header) instead of following it.
	 * @param body
	 *            may be null; sent with the given content type, or its own when none is given.
	 */
	public CTHttpResponse sendRequestToServer(String url, String httpMethod, String contentType,
			Map<String, String> headers, HttpParams params, HttpEntity body, ResponseType type) {
		CTHttpResponse response = new CTHttpResponse();
		HttpURLConnection connection = null;
		try {
			// getServerUrl may swap host, port and scheme; the path and query stay the request's
			// own.
			connection = (HttpURLConnection) getServerUrl(url).openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			connection.setRequestMethod(httpMethod);
			// Without params the connection keeps its default, which follows redirects.
			if (params != null)
				connection.setInstanceFollowRedirects(params.getBooleanParameter("http.protocol.handle-redirects", true));

			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// An explicit content type wins over the one the body carries.
			if (contentType != null)
				connection.setRequestProperty("Content-Type", contentType);
			else if (body != null && body.getContentType() != null)
				connection.setRequestProperty("Content-Type", body.getContentType().getValue());

			if (body != null) {
				// Needed before getOutputStream; all request headers must already be set, since
				// opening the stream connects.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				body.writeTo(out);
				out.close();
			}

			// Without a body, this call is what actually sends the request.
			response.statusCode = connection.getResponseCode();
			response.statusMessage = connection.getResponseMessage();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				// The status line comes under the null key.
				if (header.getKey() != null)
					response.responseHeaders.put(getHeaderName(header.getKey()), connection.getHeaderField(header.getKey()));
			}

			// getInputStream throws for error statuses, so their body comes from the error stream,
			// which is null when there is no body; "" then stands for an empty answer.
			InputStream in = response.statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String responseString = in != null ? readString(in) : "";
			response.response = responseString;
			if (response.statusCode >= 400)
				response.errorMessageFromStream = responseString;
		} catch (IOException e) {
			// A malformed URL is an IOException too, so it lands here instead of being thrown.
			response.error = e;
		} finally {
			// Runs on success and failure alike, releasing the connection.
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	private static URL getServerUrl(String url) throws IOException {
		URL requestUrl = new URL(url);
		String server = System.getProperty("teldetra.server");
		if (server == null || server.length() == 0)
			return requestUrl;
		// getFile keeps the path and query and drops the host and fragment; being absolute, it
		// replaces any path the base address has.
		return new URL(new URL(server), requestUrl.getFile());
	}

	/**
	 * Header names are read in one form, whatever case the server wrote them in: every word
	 * capitalised, e.g. "server-name" becomes "Server-Name".
	 */
	private static String getHeaderName(String name) {
		StringBuilder headerName = new StringBuilder(name.length());
		boolean isWordStart = true;
		for (char c : name.toCharArray()) {
			headerName.append(isWordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
			// Only a hyphen starts a new word: "CONTENT-TYPE" and "content-type" both give
			// "Content-Type".
			isWordStart = c == '-';
		}
		return headerName.toString();
	}

	private static String readString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			// Always decoded as UTF-8, whatever charset the answer declares.
			return bytes.toString("UTF-8");
		} finally {
			// Closed even when reading fails.
			in.close();
		}
	}

}
