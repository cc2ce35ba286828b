/*
 * Unchecked exception that carries a server error's message and an integer status code out of
 * doRequest and doMain to the observers.
 */
package net.cysalix.android.common.controller.backend;

/**
 * An error answered by the server: its status code (the server's error code, or the HTTP status)
 * and the message to show to the user.
 */
public class CTHttpError extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private int statusCode;

	public CTHttpError(String errorMsg, double statusCode) {
		super(errorMsg);
		// The code is cut to an int toward zero, so 131.0 becomes 131.
		this.statusCode = (int) statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getErrorMsg() {
		return getMessage();
	}

}
