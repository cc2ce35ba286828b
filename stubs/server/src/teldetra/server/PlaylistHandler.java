/*
 * Part of the server replacement, the stand-in for the app's backend (see TeldetraServer): the
 * users' playlists.
 */
package teldetra.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
	static Map<String, Object> newFavorites(Store.Account account) {
		Map<String, Object> favorites = new LinkedHashMap<String, Object>();
		favorites.put(PLAYLIST_ID, "f" + account.id());
		favorites.put(PLAYLIST_NAME, "Favorites");
		favorites.put(PLAYLIST_FAVORITE, true);
		favorites.put(PLAYLIST_CONTENT_CODES, new ArrayList<Object>());
		return favorites;
	}

	@Override
	String[] contexts() {
		return new String[] { "/maz-web/api/playlist/" };
	}

	@Override
	Answer answer(Request request) {
		Store.Account account = signedIn(request);
		if (request.path.equals("/maz-web/api/playlist/list")) {
			return Answer.ok(account.playlists);
		} else if (request.path.equals("/maz-web/api/playlist/update")) {
			Map<String, Object> update = request.json();
			Map<String, Object> playlist = null;
			for (Map<String, Object> own : account.playlists) {
				if (own.get(PLAYLIST_ID).equals(update.get(PLAYLIST_ID))) {
					playlist = own;
				}
			}
			if (playlist == null) {
				throw new Refusal(ERROR_NOT_FOUND, "No such playlist.");
			}
			// The favorites keep their name.
			Object name = update.get(PLAYLIST_NAME);
			if (name != null && ((String) name).trim().length() > 0 && !Boolean.TRUE.equals(playlist.get(PLAYLIST_FAVORITE))) {
				playlist.put(PLAYLIST_NAME, ((String) name).trim());
			}
			if (update.get(PLAYLIST_CONTENT_CODES) instanceof List) {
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
