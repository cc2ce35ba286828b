/*
 * Turns a text into AES-encrypted bytes and returns them as single-line Base64. The key is a fixed
 * constant, and each call builds its own cipher, so calls share no state.
 */
package com.dalrodor.teldetra.android.controller.managers;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the token of the direct-billing registration page (DirectBillingGoldenActivity.getURL)
 * with AES and returns it as Base64 text.
 */
public class DataEncryption {

	/**
	 * A placeholder, like the USERNAME, PASSWORD and SERVICE_ID of the token itself: the billing
	 * partner's real key (16 bytes for AES-128) goes here.
	 */
	private static final String ENCRYPTION_KEY = "ENCRYPTION_KEY16";

	/**
	 * Any failure from the cipher or the encoding is thrown to the caller as a plain Exception.
	 */
	public String encrypt(String text) throws Exception {
		// PKCS5 padding rounds the UTF-8 input up to whole 16-byte blocks, e.g. a 20-byte token
		// becomes 32 bytes.
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ENCRYPTION_KEY.getBytes("UTF-8"), "AES"));
		// NO_WRAP leaves out the line breaks Base64 otherwise inserts, so the 32 bytes above give
		// one 44-character string.
		return Base64.encodeToString(cipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
	}
}
