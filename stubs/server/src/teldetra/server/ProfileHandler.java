/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer):
 * profiles, pictures, friends and the social feed.
 */
package teldetra.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
	Answer answer(Request request) throws JSONException {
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
			JSONObject body = request.json();
			for (String field : UPDATABLE) {
				if (body.has(field)) {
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
			JSONArray friends = new JSONArray();
			for (Store.Account friend : friends(account)) {
				friends.put(new JSONObject().put(FRIEND_ID, friend.id()).put(FRIEND_NAME, friend.name()));
			}
			return Answer.ok(friends);
		} else if (path.equals("/maz-web/api/social/recent")) {
			return Answer.ok(recentFeed(account, request.param("limit")));
		} else if (path.equals("/maz-web/api/social/play")) {
			JSONObject play = new JSONObject();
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
			account.plays.put(play);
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
	private JSONObject recentFeed(Store.Account account, String limitParam) throws JSONException {
		Map<JSONObject, Store.Account> players = new HashMap<JSONObject, Store.Account>();
		List<JSONObject> plays = new ArrayList<JSONObject>();
		for (Store.Account friend : friends(account)) {
			if (Boolean.TRUE.equals(friend.profile.opt(Store.USER_SOCIAL_FEED))) {
				for (int i = 0; i < friend.plays.length(); i++) {
					players.put(friend.plays.getJSONObject(i), friend);
					plays.add(friend.plays.getJSONObject(i));
				}
			}
		}
		Collections.sort(plays, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject first, JSONObject second) {
				return Long.compare(second.optLong(PLAY_AT), first.optLong(PLAY_AT));
			}
		});
		int limit = limitParam != null ? Integer.parseInt(limitParam) : DEFAULT_PAGE_LIMIT;
		JSONArray items = new JSONArray();
		for (JSONObject play : plays.subList(0, Math.min(limit, plays.size()))) {
			Object contentName = play.has(PLAY_CONTENT_ID)
					? store.content(play.getString(PLAY_CONTENT_ID)).opt(Store.CONTENT_NAME)
					: store.category(play.getString(PLAY_RADIO_ID)).opt(Store.CATEGORY_NAME);
			items.put(new JSONObject().put(SOCIAL_FRIEND_NAME, players.get(play).name()).put(SOCIAL_CONTENT_NAME, contentName));
		}
		return new JSONObject().put(PAGE_ITEMS, items);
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
