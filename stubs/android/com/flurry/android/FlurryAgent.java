/*
 * Stand-in for the Flurry analytics agent (not had here): sessions and page views are not reported
 * anywhere.
 */
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}

	public static void onPageView() {
	}
}
