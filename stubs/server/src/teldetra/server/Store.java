/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): the
 * state it keeps (accounts, sessions, files and the catalogue).
 */
package teldetra.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
		Map<String, Object> profile;
		List<String> friends = new ArrayList<String>();
		List<Map<String, Object>> playlists = new ArrayList<Map<String, Object>>();
		/** What the account played, oldest first: {contentId} or {radioId}. */
		List<Map<String, Object>> plays = new ArrayList<Map<String, Object>>();
		List<String> pushTokens = new ArrayList<String>();
		/** Set only by a test (TeldetraServer.markPaid): billing answers paid. */
		boolean paid;
		/** Streams left in the current package (-1: unlimited). */
		int streamsLeft;

		String id() {
			return (String) profile.get(USER_ID);
		}

		String email() {
			return (String) profile.get(USER_EMAIL);
		}

		String name() {
			return (String) profile.get(USER_NAME);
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
	private final List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
	private final Map<String, Map<String, Object>> contents = new LinkedHashMap<String, Map<String, Object>>();

	@SuppressWarnings("unchecked")
	Store(File dataFolder, String serverUrl) throws IOException {
		this.dataFolder = dataFolder;
		this.serverUrl = serverUrl;
		for (Object record : (List<Object>) read("users.json")) {
			Map<String, Object> map = (Map<String, Object>) record;
			Account account = new Account();
			account.password = (String) map.get(ACCOUNT_PASSWORD);
			account.profile = (Map<String, Object>) map.get(ACCOUNT_PROFILE);
			if (map.containsKey(ACCOUNT_FRIENDS)) {
				account.friends = (List<String>) map.get(ACCOUNT_FRIENDS);
			}
			if (map.containsKey(ACCOUNT_PLAYLISTS)) {
				account.playlists = (List<Map<String, Object>>) map.get(ACCOUNT_PLAYLISTS);
			}
			if (map.containsKey(ACCOUNT_PLAYS)) {
				account.plays = (List<Map<String, Object>>) map.get(ACCOUNT_PLAYS);
			}
			accounts.add(account);
		}
		Map<String, Object> catalogue = (Map<String, Object>) read("catalogue.json");
		categories.addAll((List<Map<String, Object>>) catalogue.get(CATALOGUE_CATEGORIES));
		for (Object content : (List<Object>) catalogue.get(CATALOGUE_CONTENTS)) {
			contents.put((String) ((Map<String, Object>) content).get(CONTENT_CODE), (Map<String, Object>) content);
		}
	}

	/** Reads a data file, with {server} replaced by the server's address. */
	Object read(String fileName) throws IOException {
		byte[] bytes = Files.readAllBytes(new File(dataFolder, fileName).toPath());
		return Json.parse(new String(bytes, StandardCharsets.UTF_8).replace("{server}", serverUrl));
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
	Account addAccount(String password, Map<String, Object> profile) {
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

	/** The user as the app reads it: the profile, with the session token when one is given. */
	Map<String, Object> user(Account account, String token) {
		Map<String, Object> user = new LinkedHashMap<String, Object>(account.profile);
		if (token != null) {
			user.put(USER_AUTH_TOKEN, token);
		}
		return user;
	}

	// Files

	void putFile(String hash, StoredFile file) {
		files.put(hash, file);
	}

	StoredFile file(String hash) {
		return files.get(hash);
	}

	// Catalogue

	List<Map<String, Object>> categories() {
		return categories;
	}

	Map<String, Object> category(String catId) {
		for (Map<String, Object> category : categories) {
			if (category.get(CATEGORY_ID).equals(catId)) {
				return category;
			}
		}
		return null;
	}

	/** A content by its code, or null. */
	Map<String, Object> content(String code) {
		return contents.get(code);
	}
}
