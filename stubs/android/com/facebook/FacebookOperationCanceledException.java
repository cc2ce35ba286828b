/*
 * Stand-in for the Facebook SDK 3.x exception of a login the user cancelled. Nothing here throws it
 * (no Facebook login UI is shown); the app only tests for it with instanceof.
 */
package com.facebook;

/**
 * Extends RuntimeException directly; the SDK's class extends FacebookException.
 */
public class FacebookOperationCanceledException extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
