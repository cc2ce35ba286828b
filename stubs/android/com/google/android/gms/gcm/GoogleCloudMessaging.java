/*
 * Stand-in for GoogleCloudMessaging of Google Play services (no GCM here): register hands out a
 * fresh registration id (kept until unregister forgets it), and every received intent counts as a
 * plain message.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private String registrationId;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	/**
	 * Ignores the sender ids and never throws; the library asks GCM for the id and throws
	 * IOException when that fails.
	 */
	public synchronized String register(String... senderIds) throws IOException {
		if (registrationId == null) {
			registrationId = "reg-" + UUID.randomUUID().toString();
		}
		return registrationId;
	}

	public synchronized void unregister() throws IOException {
		registrationId = null;
	}

	public String getMessageType(Intent intent) {
		return "gcm";
	}
}
