/*
 * Stand-in for the Facebook SDK 3.x UiLifecycleHelper (no Facebook here). From onCreate to
 * onDestroy its callback follows the active session, as the SDK's does, so a failed login started
 * from a LoginButton reaches the screen's callback. The other life-cycle calls have nothing to do:
 * no session is ever open.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.trackingCallbacks.add(callback);
		// When no session is active, the SDK creates one here and makes it active; this stub
		// leaves none.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().addCallback(callback);
		}
	}

	public void onResume() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onPause() {
	}

	public void onDestroy() {
		Session.trackingCallbacks.remove(callback);
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().removeCallback(callback);
		}
	}
}
