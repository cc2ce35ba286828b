/*
 * Static constants and state shared by all requests. It keeps the app client, taken from
 * AppsConfig and replaceable, and the session token. It builds the header maps for backend
 * requests (token, client, language and version) and for catalogue requests (language only). It
 * also appends the store-front parameter to catalogue URLs. The language always comes from
 * Engine's AppConfiguration at the moment of the call, so a change of language applies to the next
 * request.
 */
package com.dalrodor.teldetra.android.model;

import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.apps.AppClient;
import com.talravia.teldetra.android.BuildConfig;
import com.teldetra.config.AppsConfig;

import java.util.HashMap;

/**
 * Constants of the app, and what every request to the backend and to the catalogue carries.
 */
public class Consts {

	/**
	 * The system the app is built for.
	 */
	public static enum TargetOS {
		ANDROID,
		/** BlackBerry 10: no foreground notification and no lock screen controls */
		BB10
	}

	/**
	 * Fixed at build time; checks against BB10 never hold in this build.
	 */
	public static final TargetOS OS_TARGET = TargetOS.ANDROID;

	// Headers of the backend requests (addControlFieldHeaders) and of the catalogue ones.
	private static final String HEADER_AUTH_TOKEN = "Auth-Token";
	private static final String HEADER_APP_CLIENT = "App-Client";
	private static final String HEADER_LANGUAGE = "App-Lang";
	private static final String HEADER_APP_VERSION = "App-Version";

	/** The catalogue parameter naming the store front the contents are listed for. */
	private static final String PARAM_STORE_FRONT = "storeFront";

	/** Milliseconds a song plays before the play is logged and its stream deducted. */
	private static final long PLAY_SONG_LOG_AFTER_TIME = 10 * 1000;

	/**
	 * Starts as the build's configured client; setAPP_CLIENT changes it for every later request.
	 */
	private static AppClient APP_CLIENT = AppsConfig.APP_CLIENT;

	/** The signed-in user's session token; null while nobody is signed in. */
	private static String authenticationToken;

	public static AppClient getAPP_CLIENT() {
		return APP_CLIENT;
	}

	public static void setAPP_CLIENT(AppClient appClient) {
		APP_CLIENT = appClient;
	}

	/**
	 * Null signs the user out as far as the headers go: the Auth-Token header is then left out.
	 */
	public static void setAuthenticationToken(String token) {
		authenticationToken = token;
	}

	/**
	 * 10 × 1000 gives 10000 ms, ten seconds.
	 */
	public static long getPlaySongLogAfterTime() {
		return PLAY_SONG_LOG_AFTER_TIME;
	}

	/**
	 * Adds the headers every backend request carries to the given map (a new one for null): the
	 * session token while a user is signed in, the app client, the language and the app version.
	 */
	public static HashMap<String, String> addControlFieldHeaders(HashMap<String, String> headers) {
		// A passed map is filled and returned, not copied, so the caller's map changes too.
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		// While nobody is signed in, the token header is absent rather than empty.
		if (authenticationToken != null) {
			headers.put(HEADER_AUTH_TOKEN, authenticationToken);
		}
		// The enum's name, the constant exactly as declared, is sent.
		headers.put(HEADER_APP_CLIENT, APP_CLIENT.name());
		headers.put(HEADER_LANGUAGE, Engine.getAppConfiguration().getLanguage());
		// The version name the build was made with.
		headers.put(HEADER_APP_VERSION, BuildConfig.VERSION_NAME);
		return headers;
	}

	/**
	 * Adds the headers every catalogue request carries to the given map (a new one for null): the
	 * language.
	 */
	public static HashMap<String, String> addRoboconControlFieldHeaders(HashMap<String, String> headers) {
		// The same in-place rule holds: a passed map is filled and returned.
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		headers.put(HEADER_LANGUAGE, Engine.getAppConfiguration().getLanguage());
		return headers;
	}

	/**
	 * Appends the parameters every catalogue request carries (the store front) to a catalogue URL.
	 */
	public static String appendRobbocoDefaultParams(String url) {
		// Example: "a/list" becomes "a/list?storeFront=X", and "a/list?p=1" becomes
		// "a/list?p=1&storeFront=X".
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + PARAM_STORE_FRONT + "=" + AppsConfig.getRoboconStoreFront();
	}
}
