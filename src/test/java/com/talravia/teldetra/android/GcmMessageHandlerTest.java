/*
 * Feeds GCM pushes to the app through AppTest.receivePush and checks what GcmMessageHandler does
 * with them, depending on whether the app is in front. In front, the push shows at once on a
 * NotificationManagerActivity screen and nothing is posted. In the background, the push is
 * counted, stored by CachingManager and posted under PUSH_NOTIFICATION_ID, and tapping it runs the
 * whole startup. A shouldClearCache push empties the collection cache only for the value true.
 */
package com.talravia.teldetra.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.managers.CachingManager;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.view.HomeActivity;
import com.dalrodor.teldetra.android.view.PlaylistsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import teldetra.start.Host;
import teldetra.test.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GcmMessageHandlerTest extends AppTest {

    /**
     * The Robolectric shadow of the system NotificationManager, through which the tests read what
     * the handler posted to the status bar.
     */
    private ShadowNotificationManager statusBar() {
        return shadowOf((NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushWithTheAppInFrontShowsAtOnceAndOpensItsTarget() throws Exception {
        signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);

        receivePush(true, "title", "New playlist", "msg", "Road Trip is ready", "target", "teldetra://playlists");
        // Robolectric keeps the last wake lock that was created; it must already be released once
        // the push has been handled.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(host.advance(2000, 10000));
        String shown = Host.describe(host.front());
        assertTrue(shown, shown.startsWith("NotificationManagerActivity:") && shown.contains("Road Trip is ready"));
        // In front, the push is neither posted nor counted as unread.
        assertNull(statusBar().getNotification(GcmMessageHandler.PUSH_NOTIFICATION_ID));
        assertEquals(0, UserManager.getInstance().getNumberOfUnreadNotifications());

        host.front().findViewById(R.id.buttonNotificationManagerOpen).performClick();
        assertTrue(host.advance(2000, 10000));
        assertTrue(host.front() instanceof PlaylistsActivity);
    }

    /** The app has not started since the user signed in (as after its process ended). */
    @Test
    public void pushInTheBackgroundIsCountedKeptAndPostedAndItsTapOpensIt() throws Exception {
        signIn("anna@example.com", "anna1234");

        receivePush(false, "title", "New playlist", "msg", "Road Trip is ready", "target", "teldetra://playlists");
        assertEquals(1, CachingManager.getInstance().loadNumberOfUnreadNotifications());
        assertEquals("Road Trip is ready", CachingManager.getInstance().loadNotifications().get(0).getDescription());
        Notification posted = statusBar().getNotification(GcmMessageHandler.PUSH_NOTIFICATION_ID);
        assertEquals("New playlist", shadowOf(posted).getContentTitle());

        // Sending the notification's content intent stands in for the user tapping it in the
        // status bar.
        posted.contentIntent.send();
        assertTrue(host.advance(2000, 10000));
        assertTrue(Host.describe(host.front()).contains("Road Trip is ready"));
        host.front().findViewById(R.id.buttonNotificationManagerOpen).performClick();
        assertTrue(host.advance(2000, 10000));
        // Splash starts the app, opens Home and the target over it.
        assertTrue(host.advance(8000, 30000));
        assertTrue(host.front() instanceof PlaylistsActivity);
        // Closing the target must return to Home, which shows that the target was opened over Home
        // and not instead of it.
        host.front().finish();
        host.advance(1000, 10000);
        assertTrue(host.front() instanceof HomeActivity);

        // Thirty more pushes, each with only a message, named Push 2 to Push 31, make 31 unread in
        // all with the first.
        for (int i = 2; i <= 31; i++) {
            receivePush(false, "msg", "Push " + i);
        }
        assertEquals(31, CachingManager.getInstance().loadNumberOfUnreadNotifications());
        // The count goes on to 31 while the stored list stops at 30, with the newest push, Push
        // 31, first.
        assertEquals(30, CachingManager.getInstance().loadNotifications().size());
        assertEquals("Push 31", UserManager.getInstance().getNotificationList().get(0).getDescription());
    }

    @Test
    public void onlyATrueClearCacheFlagClearsTheContentCaches() throws Exception {
        startUp();
        // startUp leaves files in the collection cache, so the clearing can be seen.
        int cached = Engine.DataFolder.COLLECTION_CACHE.listFiles().length;
        assertTrue(cached > 0);

        // A value other than true, here yes, must leave every cached file in place.
        receivePush(false, "shouldClearCache", "yes");
        assertEquals(cached, Engine.DataFolder.COLLECTION_CACHE.listFiles().length);
        receivePush(false, "shouldClearCache", "true");
        assertEquals(0, Engine.DataFolder.COLLECTION_CACHE.listFiles().length);
        // A push with no message posts nothing to the status bar.
        assertNull(statusBar().getNotification(GcmMessageHandler.PUSH_NOTIFICATION_ID));
    }
}
