/*
 * Lazily created singleton that writes verbose messages to the Android log.
 */
package net.cysalix.android.common.helper;

import android.util.Log;

/**
 * Debug log of the app.
 */
public class Logger {

	private static Logger self;

	public static Logger instance() {
		// Created on the first call and kept for the life of the process.
		if (self == null) {
			self = new Logger();
		}
		return self;
	}

	private Logger() {
	}

	/**
	 * Log a verbose message through android.util.Log. Every caller passes false as the last
	 * argument, which asks for nothing beyond that.
	 */
	public void v(String tag, String msg, boolean flag) {
		Log.v(tag, msg);
	}

}
