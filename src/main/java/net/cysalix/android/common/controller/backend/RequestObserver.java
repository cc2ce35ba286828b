package net.cysalix.android.common.controller.backend;

public interface RequestObserver {

	/**
	 * Receives the request's id, plus its error or result.
	 */
	public void handleRequestFinished(Object requestId, Throwable error,
			Object result);

	public void updateStatus(Integer progress, String status);

	public void requestCanceled(Integer errorMessage, Throwable e);

}
