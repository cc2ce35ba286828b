package net.cysalix.android.common.controller.backend;

public interface RequestObserver {

	/**
	 * Receives the request's result or error, plus the tag identifying it.
	 */
	public void handleRequestFinished(Object response, Throwable error,
			Object tag);

	public void updateStatus(Integer progress, String status);

	public void requestCanceled(Integer errorMessage, Throwable e);

}
