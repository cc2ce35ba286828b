/*
 * Provides thin static wrappers over android.util.Log, all under one tag, so the whole app's
 * messages can be filtered together. Analytics events are only written to the log as info lines.
 */
package com.dalrodor.teldetra.android.controller;

import android.util.Log;

import com.dalrodor.teldetra.android.model.log.LogMessage;

import java.util.Map;

/**
 * The app's log of errors, warnings and analytics events, written through android.util.Log.
 */
public class LogManager {

	/** Google Analytics property of the app; a placeholder here. */
	public static final String GOOGLE_ANALYTICS_PROPERTY_ID = "GOOGLE_ANALYTICS_PROPERTY_ID";

	private static final String TAG = "Teldetra";

	public static void info(String message) {
		Log.i(TAG, message);
	}

	/**
	 * The message may be null (an exception's message).
	 */
	public static void warning(String message) {
		// String.valueOf turns a null message into the text "null", so Log is never given null.
		Log.w(TAG, String.valueOf(message));
	}

	public static void warning(String message, Throwable error) {
		Log.w(TAG, message, error);
	}

	public static void error(String message) {
		Log.e(TAG, message);
	}

	public static void error(LogMessage message, Throwable error) {
		Log.e(TAG, message.getMessage(), error);
	}

	public static void logEvent(String event) {
		logEvent(event, null, null);
	}

	public static void logEvent(String event, Map<String, String> params) {
		logEvent(event, params, null);
	}

	/**
	 * @param params
	 *            may be null.
	 * @param value
	 *            may be null.
	 */
	public static void logEvent(String event, Map<String, String> params, String value) {
		// Null parts are left out. For example, event "play" with params {id=5} and no value logs
		// "Event play {id=5}"; params print through the map's toString.
		Log.i(TAG, "Event " + event + (params != null ? " " + params : "") + (value != null ? " " + value : ""));
	}

}
