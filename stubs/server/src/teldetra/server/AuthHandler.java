/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): sign-in,
 * sign-up, sign-out, passwords, the terms and push registration.
 */
package teldetra.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Date;

/**
 * Sign-in, sign-up, sign-out, passwords, the terms (data/terms.json) and push registration.
 * There is no Facebook here: a Facebook sign-in or link is refused.
 */
final class AuthHandler extends Area {

	// Fields of the sign-in and sign-up bodies (AuthenticateUserOperation), besides the user's.
	private static final String BODY_PASSWORD = "password";
	/** The token in the set-password body (JSONConverter.formUserSetPassword). */
	private static final String BODY_ACCESS_TOKEN = "accessToken";
	/** The passwords in the change- and set-password bodies (JSONConverter.formUserChangePassword). */
	private static final String BODY_OLD_PASSWORD = "oldPassword";
	private static final String BODY_NEW_PASSWORD = "newPassword";

	// Fields of the terms (data/terms.json; "content" there holds the text per language).
	private static final String TERMS_ID = "id";
	private static final String TERMS_CONTENT = "content";
	private static final String TERMS_VERSION = "version";
	private static final String DEFAULT_LANGUAGE = "en";

	/** Error-Code of a sign-up with an e-mail address that an account already uses. */
	static final int ERROR_EMAIL_USED = 131;

	private final JSONObject terms;

	AuthHandler(Store store) throws IOException {
		super(store);
		terms = (JSONObject) store.read("terms.json");
	}

	@Override
	String[] contexts() {
		return new String[] { "/maz-web/api/auth/", "/web/api/auth/", "/maz-web/api/terms/", "/maz-web/api/push/" };
	}

	@Override
	Answer answer(Request request) throws JSONException {
		String path = request.path;
		if (path.equals("/maz-web/api/auth/login/local")) {
			JSONObject body = request.json();
			Store.Account account = store.accountByEmail(body.optString(Store.USER_EMAIL));
			if (account == null || account.password == null || !account.password.equals(body.opt(BODY_PASSWORD))) {
				throw new Refusal(ERROR_REFUSED, "The e-mail address or the password is wrong.");
			}
			return Answer.ok(store.user(account, store.openSession(account)));
		} else if (path.equals("/maz-web/api/auth/login/FACEBOOK") || path.equals("/maz-web/api/auth/link/FACEBOOK")) {
			throw new Refusal(ERROR_REFUSED, "Facebook is not available here.");
		} else if (path.equals("/maz-web/api/auth/signup")) {
			return Answer.ok(signUp(request.json()));
		} else if (path.equals("/maz-web/api/auth/logout")) {
			store.closeSession(request.header(HEADER_AUTH_TOKEN));
			return Answer.text("", "text/plain");
		} else if (path.equals("/web/api/auth/password/retrieve")) {
			if (store.accountByEmail(request.json().optString(Store.USER_EMAIL)) == null) {
				throw new Refusal(ERROR_REFUSED, "No account uses this e-mail address.");
			}
			// The account's password would be mailed to it.
			return Answer.text("", "text/plain");
		} else if (path.equals("/maz-web/api/auth/password/change")) {
			Store.Account account = signedIn(request);
			JSONObject body = request.json();
			if (account.password == null || !account.password.equals(body.opt(BODY_OLD_PASSWORD))) {
				throw new Refusal(ERROR_REFUSED, "The old password is wrong.");
			}
			account.password = newPassword(body);
			// The app strips the quotes of the new token.
			return Answer.ok(store.openSession(account));
		} else if (path.equals("/maz-web/api/auth/password/set")) {
			JSONObject body = request.json();
			Store.Account account = store.sessionAccount(request.header(HEADER_AUTH_TOKEN));
			if (account == null) {
				account = store.sessionAccount(body.optString(BODY_ACCESS_TOKEN));
			}
			if (account == null) {
				throw new Refusal(ERROR_NOT_SIGNED_IN, "Please sign in again.");
			}
			account.password = newPassword(body);
			account.profile.put(Store.USER_HAS_PASSWORD, true);
			// The app keeps this answer as it is as its new token.
			return Answer.text(store.openSession(account), "text/plain");
		} else if (path.equals("/maz-web/api/terms/lastLingualTerms")) {
			return Answer.ok(lingualTerms(request.header(HEADER_LANGUAGE)));
		} else if (path.equals("/maz-web/api/terms/acceptTerms")) {
			Store.Account account = signedIn(request);
			if (!terms.optString(TERMS_ID).equals(request.param("termsId"))) {
				throw new Refusal(ERROR_REFUSED, "These terms are not the latest ones.");
			}
			account.profile.put(Store.USER_NEED_TO_ACCEPT_TERMS, false);
			return Answer.text("", "text/plain");
		} else if (path.equals("/maz-web/api/push/register")) {
			Store.Account account = signedIn(request);
			String pushToken = request.requiredParam("pushToken");
			if (!account.pushTokens.contains(pushToken)) {
				account.pushTokens.add(pushToken);
			}
			return Answer.text("", "text/plain");
		} else if (path.equals("/maz-web/api/push/unregister")) {
			signedIn(request).pushTokens.remove(request.param("pushToken"));
			return Answer.text("", "text/plain");
		}
		throw new Refusal(ERROR_NOT_FOUND, "No such request.");
	}

	/** The new password of a change- or set-password body, which must be there and not empty. */
	private static String newPassword(JSONObject body) {
		String password = body.optString(BODY_NEW_PASSWORD);
		if (body.isNull(BODY_NEW_PASSWORD) || password.length() == 0) {
			throw new Refusal(ERROR_REFUSED, "The request lacks its new password.");
		}
		return password;
	}

	/**
	 * Adds the account of a sign-up, with its empty favorites, and signs it in; a new account has to
	 * accept the terms.
	 */
	private JSONObject signUp(JSONObject body) throws JSONException {
		String email = body.optString(Store.USER_EMAIL);
		String password = body.optString(BODY_PASSWORD);
		if (body.isNull(Store.USER_EMAIL) || email.length() == 0 || body.isNull(BODY_PASSWORD) || password.length() == 0) {
			throw new Refusal(ERROR_REFUSED, "An e-mail address and a password are needed.");
		}
		if (store.accountByEmail(email) != null) {
			throw new Refusal(ERROR_EMAIL_USED, "This e-mail address is already used.");
		}
		JSONObject profile = new JSONObject();
		profile.put(Store.USER_EMAIL, email);
		// What the sign-up leaves out is null (wrap gives JSONObject.NULL for it).
		profile.put(Store.USER_NAME, JSONObject.wrap(body.opt(Store.USER_NAME)));
		profile.put(Store.USER_MOBILE, JSONObject.wrap(body.opt(Store.USER_MOBILE)));
		profile.put(Store.USER_BIRTH_DATE, JSONObject.wrap(body.opt(Store.USER_BIRTH_DATE)));
		profile.put(Store.USER_SUBSCRIPTION_DATE, Store.dateFormat().format(new Date()));
		profile.put(Store.USER_PHOTO_HASH, JSONObject.NULL);
		profile.put(Store.USER_HAS_PASSWORD, true);
		profile.put(Store.USER_SOCIAL_FEED, true);
		profile.put(Store.USER_FACEBOOK_CONNECTED, false);
		profile.put(Store.USER_SMS_SUBSCRIPTION, false);
		profile.put(Store.USER_VERIFIED, true);
		profile.put(Store.USER_SHOULD_SUBSCRIBE, false);
		profile.put(Store.USER_NEED_TO_ACCEPT_TERMS, true);
		profile.put(Store.USER_PREMIUM_PACKAGE, JSONObject.NULL);
		Store.Account account = store.addAccount(password, profile);
		account.playlists.put(PlaylistHandler.newFavorites(account));
		return store.user(account, store.openSession(account));
	}

	/** The terms with their text in the language asked for, or else in the default one. */
	private JSONObject lingualTerms(String language) throws JSONException {
		JSONObject texts = terms.getJSONObject(TERMS_CONTENT);
		Object text = language != null && texts.has(language) ? texts.get(language) : texts.opt(DEFAULT_LANGUAGE);
		return new JSONObject().put(TERMS_ID, terms.opt(TERMS_ID)).put(TERMS_VERSION, terms.opt(TERMS_VERSION)).put(TERMS_CONTENT, text);
	}
}
