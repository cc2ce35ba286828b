/*
 * The constructor is private, so instances come only from create; with no setter, the message is
 * fixed once it is made.
 */
package com.dalrodor.teldetra.android.model.log;

/**
 * A message for the app log.
 */
public class LogMessage {

	private String message;

	private LogMessage(String message) {
		this.message = message;
	}

	public static LogMessage create(String message) {
		return new LogMessage(message);
	}

	public String getMessage() {
		return message;
	}
}
