/*
 * Stand-in for the Facebook SDK 3.x Session. There is no Facebook here, so a session never opens:
 * every login attempt fails at once, and the session's status callbacks get CLOSED_LOGIN_FAILED
 * with an exception that carries no message (so each caller shows its own failed-login text). The
 * getters answer as for a session that was never opened (not opened, no access token).
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	/**
	 * Callbacks of the live UiLifecycleHelpers. Like the SDK's session tracker, each one follows
	 * whatever session becomes active.
	 */
	static final List<StatusCallback> trackingCallbacks = new ArrayList<StatusCallback>();

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
		if (session != null) {
			for (StatusCallback callback : trackingCallbacks) {
				session.addCallback(callback);
			}
		}
	}

	/**
	 * Makes a new session active and tries to log it in, which fails: the callback (if any) and the
	 * tracking callbacks are called with CLOSED_LOGIN_FAILED before this returns.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI is ignored: the SDK, when it is false and no token is cached, makes no
		// session and returns null. The SDK also posts callbacks to the main thread instead of
		// calling them here.
		Session session = new Session(activity);
		setActiveSession(session);
		if (callback != null) {
			session.addCallback(callback);
		}
		session.state = SessionState.CLOSED_LOGIN_FAILED;
		Exception exception = new UnsupportedOperationException();
		// A copy, because callbacks remove themselves while being called.
		for (StatusCallback statusCallback : new ArrayList<StatusCallback>(session.callbacks)) {
			statusCallback.call(session, session.state, exception);
		}
		return session;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean isOpened() {
		return false;
	}

	public boolean isClosed() {
		return state != SessionState.CREATED;
	}

	/**
	 * Null: a session that never opened holds no token.
	 */
	public String getAccessToken() {
		return null;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	/**
	 * No Facebook login activity is ever started, so no result belongs to this session.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
