/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): the
 * state it keeps (accounts, sessions, files and the catalogue).
 */
package teldetra.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * What the server keeps and what several areas share: the accounts (data/users.json: password,
 * profile, friends, playlists, plays; sign-ups are added), the sessions (auth token to account),
 * the uploaded pictures and the catalogue (data/catalogue.json). A data file may write {server}
 * for the server's own address.
 */
final class Store {

	// Fields of a user as the app reads it (the profile of an account).
	static final String USER_ID = "id";
	static final String USER_EMAIL = "email";
	static final String USER_NAME = "name";
	static final String USER_MOBILE = "mobileNo";
	static final String USER_BIRTH_DATE = "birthDate";
	static final String USER_SUBSCRIPTION_DATE = "subscriptionDate";
	static final String USER_PHOTO_HASH = "photoHash";
	static final String USER_HAS_PASSWORD = "hasPassword";
	static final String USER_SOCIAL_FEED = "socialFeed";
	static final String USER_FACEBOOK_CONNECTED = "facebookConnected";
	static final String USER_SMS_SUBSCRIPTION = "smsSubscription";
	static final String USER_VERIFIED = "verified";
	static final String USER_SHOULD_SUBSCRIBE = "shouldSubscribe";
	static final String USER_NEED_TO_ACCEPT_TERMS = "needToAcceptTerms";
	static final String USER_AUTH_TOKEN = "authToken";
	static final String USER_PREMIUM_PACKAGE = "premiumPackage";

	// Fields of an account in data/users.json (the server's own).
	private static final String ACCOUNT_PASSWORD = "password";
	private static final String ACCOUNT_PROFILE = "profile";
	private static final String ACCOUNT_FRIENDS = "friends";
	private static final String ACCOUNT_PLAYLISTS = "playlists";
	private static final String ACCOUNT_PLAYS = "plays";

	// Fields of the catalogue (data/catalogue.json); categories and contents are in the app's form.
	static final String CATALOGUE_CATEGORIES = "categories";
	static final String CATALOGUE_CONTENTS = "contents";
	static final String CATEGORY_ID = "catId";
	static final String CATEGORY_NAME = "name";
	/** The codes of a category's contents (the server's own field, never sent). */
	static final String CATEGORY_CONTENT_CODES = "contentCodes";
	static final String CONTENT_CODE = "code";
	static final String CONTENT_NAME = "name";

	/** Dates without a time (birth date, subscription date), as the app sends them. */
	static final String DATE_FORMAT = "yyyy-MM-dd";

	/** An account: its password, the profile the app reads, and what the server keeps for it. */
	static final class Account {
		String password;
		JSONObject profile;
		List<String> friends = new ArrayList<String>();
		JSONArray playlists = new JSONArray();
		/** What the account played, oldest first: {contentId} or {radioId}. */
		JSONArray plays = new JSONArray();
		List<String> pushTokens = new ArrayList<String>();
		/** Set only by a test (TeldetraServer.markPaid): billing answers paid. */
		boolean paid;
		/** Streams left in the current package (-1: unlimited). */
		int streamsLeft;

		String id() {
			return profile.optString(USER_ID);
		}

		String email() {
			return profile.optString(USER_EMAIL);
		}

		/** The name, or JSONObject.NULL when the sign-up gave none. */
		Object name() {
			return profile.opt(USER_NAME);
		}
	}

	/** A stored file (an uploaded picture). */
	static final class StoredFile {
		final String contentType;
		final byte[] bytes;

		StoredFile(String contentType, byte[] bytes) {
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	private final File dataFolder;
	private final String serverUrl;
	private final List<Account> accounts = new ArrayList<Account>();
	private final Map<String, Account> sessions = new HashMap<String, Account>();
	private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
	private final JSONArray categories;
	private final Map<String, JSONObject> contents = new HashMap<String, JSONObject>();

	Store(File dataFolder, String serverUrl) throws IOException {
		this.dataFolder = dataFolder;
		this.serverUrl = serverUrl;
		JSONArray records = (JSONArray) read("users.json");
		for (int i = 0; i < records.length(); i++) {
			JSONObject record = records.optJSONObject(i);
			Account account = new Account();
			account.password = record.isNull(ACCOUNT_PASSWORD) ? null : record.optString(ACCOUNT_PASSWORD);
			account.profile = record.optJSONObject(ACCOUNT_PROFILE);
			JSONArray friends = record.optJSONArray(ACCOUNT_FRIENDS);
			for (int f = 0; friends != null && f < friends.length(); f++) {
				account.friends.add(friends.optString(f));
			}
			if (record.has(ACCOUNT_PLAYLISTS)) {
				account.playlists = record.optJSONArray(ACCOUNT_PLAYLISTS);
			}
			if (record.has(ACCOUNT_PLAYS)) {
				account.plays = record.optJSONArray(ACCOUNT_PLAYS);
			}
			accounts.add(account);
		}
		JSONObject catalogue = (JSONObject) read("catalogue.json");
		categories = catalogue.optJSONArray(CATALOGUE_CATEGORIES);
		JSONArray contentList = catalogue.optJSONArray(CATALOGUE_CONTENTS);
		for (int i = 0; i < contentList.length(); i++) {
			contents.put(contentList.optJSONObject(i).optString(CONTENT_CODE), contentList.optJSONObject(i));
		}
	}

	/** Reads a data file (a JSONObject or a JSONArray), with {server} replaced by the server's address. */
	Object read(String fileName) throws IOException {
		byte[] bytes = Files.readAllBytes(new File(dataFolder, fileName).toPath());
		try {
			return new JSONTokener(new String(bytes, StandardCharsets.UTF_8).replace("{server}", serverUrl)).nextValue();
		} catch (JSONException e) {
			throw new IOException(fileName + ": " + e.getMessage(), e);
		}
	}

	static SimpleDateFormat dateFormat() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US);
	}

	// Accounts and sessions

	Account accountByEmail(String email) {
		for (Account account : accounts) {
			if (account.email().equalsIgnoreCase(email)) {
				return account;
			}
		}
		return null;
	}

	Account accountById(String id) {
		for (Account account : accounts) {
			if (account.id().equals(id)) {
				return account;
			}
		}
		return null;
	}

	/** Adds a signed-up account; its id is given here. */
	Account addAccount(String password, JSONObject profile) throws JSONException {
		Account account = new Account();
		account.password = password;
		account.profile = profile;
		profile.put(USER_ID, "u" + (accounts.size() + 1));
		accounts.add(account);
		return account;
	}

	/** Opens a session for the account and gives its token. */
	String openSession(Account account) {
		String token = UUID.randomUUID().toString();
		sessions.put(token, account);
		return token;
	}

	/** The account of a session, or null for no or an unknown token. */
	Account sessionAccount(String token) {
		return token == null ? null : sessions.get(token);
	}

	void closeSession(String token) {
		sessions.remove(token);
	}

	/** The user as the app reads it: a copy of the profile, with the session token when one is given. */
	JSONObject user(Account account, String token) throws JSONException {
		return new JSONObject(account.profile.toString()).putOpt(USER_AUTH_TOKEN, token);
	}

	// Files

	void putFile(String hash, StoredFile file) {
		files.put(hash, file);
	}

	StoredFile file(String hash) {
		return files.get(hash);
	}

	// Catalogue

	JSONArray categories() {
		return categories;
	}

	JSONObject category(String catId) {
		for (int i = 0; i < categories.length(); i++) {
			if (categories.optJSONObject(i).opt(CATEGORY_ID).equals(catId)) {
				return categories.optJSONObject(i);
			}
		}
		return null;
	}

	/** A content by its code, or null. */
	JSONObject content(String code) {
		return contents.get(code);
	}
}
