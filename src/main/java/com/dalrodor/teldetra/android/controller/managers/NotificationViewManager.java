package com.dalrodor.teldetra.android.controller.managers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.view.ArtistListActivity;
import com.dalrodor.teldetra.android.view.DownloadsActivity;
import com.dalrodor.teldetra.android.view.HomeActivity;
import com.dalrodor.teldetra.android.view.NotificationsActivity;
import com.dalrodor.teldetra.android.view.PlayerActivity;
import com.dalrodor.teldetra.android.view.PlaylistsActivity;
import com.dalrodor.teldetra.android.view.PremiumBundlesActivity;
import com.dalrodor.teldetra.android.view.ProfileActivity;
import com.dalrodor.teldetra.android.view.RadioChannelsActivity;
import com.dalrodor.teldetra.android.view.SearchActivity;
import com.dalrodor.teldetra.android.view.SocialActivity;
import com.dalrodor.teldetra.android.view.TeldetraApplication;

import java.util.HashMap;

/**
 * Opens what pushes, ads and shared links point at. Their targets are teldetra:// links whose
 * host names a screen, e.g. teldetra://playlists; shared links
 * http://music-portal.example/en/playlists reach here in that form.
 */
public class NotificationViewManager {

	/**
	 * Created on the first getInstance call; the private constructor keeps it the only instance.
	 */
	private static NotificationViewManager _instance = null;

	private static final String TELDETRA_SCHEME = "teldetra";

	/**
	 * The screens a target can name.
	 */
	private static final HashMap<String, Class<? extends Activity>> TARGET_SCREENS = new HashMap<String, Class<? extends Activity>>();
	static {
		// Keys are lower case because the host is lower-cased before the lookup.
		TARGET_SCREENS.put("home", HomeActivity.class);
		TARGET_SCREENS.put("profile", ProfileActivity.class);
		TARGET_SCREENS.put("playlists", PlaylistsActivity.class);
		TARGET_SCREENS.put("bundles", PremiumBundlesActivity.class);
		TARGET_SCREENS.put("notifications", NotificationsActivity.class);
		TARGET_SCREENS.put("downloads", DownloadsActivity.class);
		TARGET_SCREENS.put("player", PlayerActivity.class);
		TARGET_SCREENS.put("search", SearchActivity.class);
		TARGET_SCREENS.put("artists", ArtistListActivity.class);
		TARGET_SCREENS.put("radio", RadioChannelsActivity.class);
		TARGET_SCREENS.put("social", SocialActivity.class);
	}

	public static NotificationViewManager getInstance() {
		if (_instance == null) {
			_instance = new NotificationViewManager();
		}
		return _instance;
	}

	private NotificationViewManager() {
	}

	/**
	 * Opens the screen the target names on top of the given activity, or brings it forward when
	 * it is already open. A target that is no teldetra:// link, or names no screen, does nothing.
	 */
	public void handleNotificationClick(Activity activity, String target) {
		// A null target returns before parsing, so Uri.parse never receives null.
		if (target == null) {
			return;
		}
		Uri targetUri = Uri.parse(target);
		// equalsIgnoreCase gives false for a null scheme, so a link with no scheme, e.g.
		// "playlists", also returns here.
		if (!TELDETRA_SCHEME.equalsIgnoreCase(targetUri.getScheme()) || targetUri.getHost() == null) {
			return;
		}
		Class<? extends Activity> screen = TARGET_SCREENS.get(targetUri.getHost().toLowerCase());
		if (screen != null) {
			Intent intent = new Intent(activity, screen);
			// If the screen is already in the task, the activities above it are finished and the
			// existing one gets the intent instead of a new copy starting.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}
	}

	/**
	 * A push asked for fresh catalogue data: the cached collections and contents are deleted and
	 * their folders made again, empty.
	 */
	public void clearCacheFromNotification() {
		// Uses the application context, so it does not depend on any open screen.
		Engine.clearCatalogueCache(TeldetraApplication.getContext());
	}
}
