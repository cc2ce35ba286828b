/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer):
 * profiles, pictures, friends and the social feed.
 */
package teldetra.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The user's profile and picture (and the picture files), friends, the recent social feed (what
 * friends who share their plays played lately) and the play logging that feeds it.
 */
final class ProfileHandler extends Area {

	/** The profile fields a profile update may change (JSONConverter.formUserUpdateProfileJson). */
	private static final String[] UPDATABLE = { Store.USER_NAME, Store.USER_MOBILE, Store.USER_BIRTH_DATE,
			Store.USER_SOCIAL_FEED, Store.USER_SMS_SUBSCRIPTION };

	// Fields of a friend.
	private static final String FRIEND_ID = "id";
	private static final String FRIEND_NAME = "name";

	// Fields of a social feed item, and the list of a feed page.
	private static final String SOCIAL_FRIEND_NAME = "friendName";
	private static final String SOCIAL_CONTENT_NAME = "contentName";
	private static final String PAGE_ITEMS = "items";
	private static final int DEFAULT_PAGE_LIMIT = 20;

	// Fields of a play (data/users.json "plays"): the content or radio played, and when (ms).
	private static final String PLAY_CONTENT_ID = "contentId";
	private static final String PLAY_RADIO_ID = "radioId";
	private static final String PLAY_AT = "at";

	private static final String FILE_PATH = "/web/api/file/resize/";

	ProfileHandler(Store store) {
		super(store);
	}

	@Override
	String[] contexts() {
		return new String[] { "/maz-web/api/user/profile", "/maz-web/api/user/friends", "/maz-web/api/social/",
				FILE_PATH };
	}

	@Override
	Answer answer(Request request) {
		String path = request.path;
		if (path.startsWith(FILE_PATH)) {
			Store.StoredFile file = store.file(path.substring(FILE_PATH.length()));
			if (file == null) {
				return Answer.plain(404, "text/plain", "No such file.".getBytes(StandardCharsets.UTF_8));
			}
			return Answer.plain(200, file.contentType, file.bytes);
		}
		Store.Account account = signedIn(request);
		if (path.equals("/maz-web/api/user/profile") && request.method.equals("PUT")) {
			Map<String, Object> body = request.json();
			for (String field : UPDATABLE) {
				if (body.containsKey(field)) {
					account.profile.put(field, body.get(field));
				}
			}
			return Answer.ok(store.user(account, null));
		} else if (path.equals("/maz-web/api/user/profile/picture")) {
			Store.StoredFile picture = uploadedFile(request);
			String hash = sha1(picture.bytes);
			store.putFile(hash, picture);
			account.profile.put(Store.USER_PHOTO_HASH, hash);
			return Answer.ok(store.user(account, null));
		} else if (path.equals("/maz-web/api/user/friends")) {
			List<Object> friends = new ArrayList<Object>();
			for (Store.Account friend : friends(account)) {
				Map<String, Object> item = new LinkedHashMap<String, Object>();
				item.put(FRIEND_ID, friend.id());
				item.put(FRIEND_NAME, friend.name());
				friends.add(item);
			}
			return Answer.ok(friends);
		} else if (path.equals("/maz-web/api/social/recent")) {
			return Answer.ok(recentFeed(account, request.param("limit")));
		} else if (path.equals("/maz-web/api/social/play")) {
			Map<String, Object> play = new LinkedHashMap<String, Object>();
			String contentId = request.param("contentId");
			String radioId = request.param("radioId");
			if (contentId != null && store.content(contentId) != null) {
				play.put(PLAY_CONTENT_ID, contentId);
			} else if (radioId != null && store.category(radioId) != null) {
				play.put(PLAY_RADIO_ID, radioId);
			} else {
				throw new Refusal(ERROR_NOT_FOUND, "No such song or radio.");
			}
			play.put(PLAY_AT, System.currentTimeMillis());
			account.plays.add(play);
			return Answer.text("", "text/plain");
		}
		throw new Refusal(ERROR_NOT_FOUND, "No such request.");
	}

	private List<Store.Account> friends(Store.Account account) {
		List<Store.Account> friends = new ArrayList<Store.Account>();
		for (String id : account.friends) {
			Store.Account friend = store.accountById(id);
			if (friend != null) {
				friends.add(friend);
			}
		}
		return friends;
	}

	/** What the account's friends who share their plays played, the latest first. */
	private Map<String, Object> recentFeed(Store.Account account, String limitParam) {
		final Map<Map<String, Object>, Store.Account> players = new LinkedHashMap<Map<String, Object>, Store.Account>();
		List<Map<String, Object>> plays = new ArrayList<Map<String, Object>>();
		for (Store.Account friend : friends(account)) {
			if (Boolean.TRUE.equals(friend.profile.get(Store.USER_SOCIAL_FEED))) {
				for (Map<String, Object> play : friend.plays) {
					players.put(play, friend);
					plays.add(play);
				}
			}
		}
		Collections.sort(plays, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> first, Map<String, Object> second) {
				return Long.compare(((Number) second.get(PLAY_AT)).longValue(), ((Number) first.get(PLAY_AT)).longValue());
			}
		});
		int limit = limitParam != null ? Integer.parseInt(limitParam) : DEFAULT_PAGE_LIMIT;
		List<Object> items = new ArrayList<Object>();
		for (Map<String, Object> play : plays.subList(0, Math.min(limit, plays.size()))) {
			Store.Account friend = players.get(play);
			Map<String, Object> item = new LinkedHashMap<String, Object>();
			item.put(SOCIAL_FRIEND_NAME, friend.name());
			item.put(SOCIAL_CONTENT_NAME, play.containsKey(PLAY_CONTENT_ID)
					? store.content((String) play.get(PLAY_CONTENT_ID)).get(Store.CONTENT_NAME)
					: store.category((String) play.get(PLAY_RADIO_ID)).get(Store.CATEGORY_NAME));
			items.add(item);
		}
		Map<String, Object> page = new LinkedHashMap<String, Object>();
		page.put(PAGE_ITEMS, items);
		return page;
	}

	/** The file part of a multipart/form-data body. */
	private static Store.StoredFile uploadedFile(Request request) {
		String contentType = request.header("Content-Type");
		int boundaryAt = contentType == null ? -1 : contentType.indexOf("boundary=");
		if (boundaryAt < 0) {
			throw new Refusal(ERROR_REFUSED, "The picture was not sent.");
		}
		// The boundary ends where the next parameter (e.g. "; charset=US-ASCII") begins.
		String boundary = "--" + contentType.substring(boundaryAt + "boundary=".length()).split(";")[0].replace("\"", "").trim();
		// ISO-8859-1 keeps one char per byte, so positions in the text are positions in the body.
		String body = new String(request.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd < 0 || !part.substring(0, headersEnd).contains("filename=")) {
				continue;
			}
			String partType = "application/octet-stream";
			for (String line : part.substring(0, headersEnd).split("\r\n")) {
				if (line.toLowerCase().startsWith("content-type:")) {
					partType = line.substring("content-type:".length()).trim();
				}
			}
			// The part's data ends with the line break before the next boundary.
			String data = part.substring(headersEnd + 4, part.length() - 2);
			if (data.length() > 0) {
				return new Store.StoredFile(partType, data.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		throw new Refusal(ERROR_REFUSED, "The picture was not sent.");
	}

	private static String sha1(byte[] bytes) {
		try {
			StringBuilder hash = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
				hash.append(String.format("%02x", b & 0xff));
			}
			return hash.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
