/*
 * Stand-in for the Facebook SDK 3.x SessionState (no Facebook here): only the states a session of
 * this stand-in goes through. A session is created, its login fails, and it is closed.
 */
package com.facebook;

public enum SessionState {
	/**
	 * The SDK's enum also has isOpened and isClosed; this one has neither.
	 */
	CREATED, CLOSED_LOGIN_FAILED, CLOSED;
}
