/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): the
 * users' playlists.
 */
package teldetra.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each user's playlists (seeded from data/users.json, changed by updates) and a friend's
 * playlists.
 */
final class PlaylistHandler extends Area {

	// Fields of a playlist; its songs are the codes of its contents, in order.
	private static final String PLAYLIST_ID = "id";
	private static final String PLAYLIST_NAME = "name";
	private static final String PLAYLIST_FAVORITE = "favorite";
	private static final String PLAYLIST_CONTENT_CODES = "contentCodes";

	PlaylistHandler(Store store) {
		super(store);
	}

	/** The empty favorites playlist that every account has from its sign-up on. */
	static JSONObject newFavorites(Store.Account account) throws JSONException {
		return new JSONObject().put(PLAYLIST_ID, "f" + account.id()).put(PLAYLIST_NAME, "Favorites")
				.put(PLAYLIST_FAVORITE, true).put(PLAYLIST_CONTENT_CODES, new JSONArray());
	}

	@Override
	String[] contexts() {
		return new String[] { "/maz-web/api/playlist/" };
	}

	@Override
	Answer answer(Request request) throws JSONException {
		Store.Account account = signedIn(request);
		if (request.path.equals("/maz-web/api/playlist/list")) {
			return Answer.ok(account.playlists);
		} else if (request.path.equals("/maz-web/api/playlist/update")) {
			JSONObject update = request.json();
			JSONObject playlist = null;
			for (int i = 0; i < account.playlists.length(); i++) {
				if (account.playlists.getJSONObject(i).opt(PLAYLIST_ID).equals(update.opt(PLAYLIST_ID))) {
					playlist = account.playlists.getJSONObject(i);
				}
			}
			if (playlist == null) {
				throw new Refusal(ERROR_NOT_FOUND, "No such playlist.");
			}
			// The favorites keep their name.
			String name = update.isNull(PLAYLIST_NAME) ? "" : update.getString(PLAYLIST_NAME).trim();
			if (name.length() > 0 && !Boolean.TRUE.equals(playlist.opt(PLAYLIST_FAVORITE))) {
				playlist.put(PLAYLIST_NAME, name);
			}
			if (update.opt(PLAYLIST_CONTENT_CODES) instanceof JSONArray) {
				playlist.put(PLAYLIST_CONTENT_CODES, update.get(PLAYLIST_CONTENT_CODES));
			}
			return Answer.ok(playlist);
		} else if (request.path.equals("/maz-web/api/playlist/friend")) {
			String friendId = request.requiredParam("friendId");
			Store.Account friend = store.accountById(friendId);
			if (friend == null || !account.friends.contains(friendId)) {
				throw new Refusal(ERROR_NOT_FOUND, "No such friend.");
			}
			return Answer.ok(friend.playlists);
		}
		throw new Refusal(ERROR_NOT_FOUND, "No such request.");
	}
}
