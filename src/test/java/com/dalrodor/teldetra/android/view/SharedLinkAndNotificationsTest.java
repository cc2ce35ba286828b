/*
 * Checks push notifications and shared web links end to end through the app's screens. Unread
 * counts show on both the Home and menu badges, and each row of the notification list opens its
 * own target. A link sent the way a browser sends it opens its screen over Home, or only Home when
 * the path matches nothing.
 */
package com.dalrodor.teldetra.android.view;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Browser;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talravia.teldetra.android.R;

import org.junit.Test;

import teldetra.start.Host;
import teldetra.test.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SharedLinkAndNotificationsTest extends AppTest {

    @Test
    public void notificationsShowTheirUnreadCountAndATapOpensItsTarget() throws Exception {
        startUp();
        signIn("anna@example.com", "anna1234");
        // Pushes arrive bundles first, then playlists. The strings after the flag read as key and
        // value pairs.
        receivePush(false, "title", "Offers", "msg", "New bundles", "target", "teldetra://bundles");
        receivePush(false, "title", "New playlist", "msg", "Road Trip is ready", "target", "teldetra://playlists");
        HomeActivity home = open(HomeActivity.class, null);
        for (int badge : new int[] { R.id.textViewHomeNotificationsUnreadNumber, R.id.textViewMenuNotificationsUnreadNumber }) {
            TextView count = (TextView) home.findViewById(badge);
            assertEquals("2", count.getText().toString());
            assertEquals(View.VISIBLE, count.getVisibility());
        }

        home.findViewById(R.id.linearLayoutMenuNotifications).performClick();
        assertTrue(host.advance(2000, 10000));
        String shown = Host.describe(host.front());
        // The later push must be listed above the earlier one, so the list runs newest first.
        assertTrue(shown, shown.indexOf("Road Trip is ready") < shown.indexOf("New bundles"));
        ListView list = (ListView) host.front().findViewById(R.id.listViewNotifications);
        // Position 1 therefore holds the earlier push, whose target is bundles.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(host.advance(2000, 10000));
        assertTrue(host.front() instanceof PremiumBundlesActivity);
    }

    @Test
    public void sharedLinkOpensItsTargetOverHomeAndAnUnknownOneOnlyHome() throws Exception {
        signIn("anna@example.com", "anna1234");

        openLinkAsBrowser("http://music-portal.example/en/playlists");
        // Splash opens Home, then the target over it.
        assertTrue(host.front() instanceof PlaylistsActivity);
        // Finishing the target must leave Home in front, which proves Home was started beneath it.
        host.front().finish();
        host.advance(1000, 10000);
        assertTrue(host.front() instanceof HomeActivity);

        openLinkAsBrowser("http://music-portal.example/ar/nothing");
        assertTrue(host.front() instanceof HomeActivity);
    }

    private void openLinkAsBrowser(String link) {
        // Carries the view action, the browsable category and a browser application id, as a
        // browser's request would.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        view.putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.browser");
        // Asks the package manager which activity claims the link, then launches that activity by
        // name. If nothing claims it, app is null and the test fails with an exception.
        ResolveInfo app = host.application().getPackageManager().resolveActivity(view, 0);
        host.launch(view.setClassName(app.activityInfo.packageName, app.activityInfo.name));
        assertTrue(host.advance(8000, 30000));
    }
}
