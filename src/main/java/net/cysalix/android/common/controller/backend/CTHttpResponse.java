/*
 * Gathers an HTTP call's status, error details, headers and response body; the header map starts
 * empty.
 */
package net.cysalix.android.common.controller.backend;

import java.util.HashMap;

public class CTHttpResponse {

	public Throwable error;
	public int statusCode;
	public String statusMessage;
	public String errorMessage;
	public HashMap<String, String> responseHeaders = new HashMap<String, String>();
	public Object response;
	public String errorMessageFromStream;

}
