/*
 * Stand-in for the Facebook SDK 3.x AppEventsLogger (no Facebook here): app activations are not
 * reported anywhere.
 */
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	/**
	 * Empty here; the SDK logs an activation event to Facebook.
	 */
	public static void activateApp(Context context, String applicationId) {
	}
}
