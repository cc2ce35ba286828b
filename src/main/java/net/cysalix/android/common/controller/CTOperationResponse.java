/*
 * Pairs an operation's result object with any throwable it raised.
 */
package net.cysalix.android.common.controller;

public class CTOperationResponse {
	
	public Object response;
	public Throwable error;

}
