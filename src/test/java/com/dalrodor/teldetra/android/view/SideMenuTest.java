/*
 * Exercises the side menu drawer on Home and the other screens, using real clicks and synthetic
 * touch swipes. Helpers sign in, open the menu with its button and drag a finger across the
 * screen. Several tests change shared state directly, such as the user's premium package, the
 * favorite playlist or the system configuration, and then reopen the menu or open a new screen.
 * This checks that the menu reads that state each time it is built or opened. Steps within a test
 * depend on what earlier steps left behind, such as the started-intent queue, dialogs and the
 * current language.
 */
package com.dalrodor.teldetra.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import com.dalrodor.teldetra.android.controller.Engine;
import com.dalrodor.teldetra.android.controller.backend.socialOperations.LinkFacebookOperation;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;
import com.dalrodor.teldetra.android.model.Playlist;
import com.dalrodor.teldetra.android.model.premium.PremiumPackage;
import com.dalrodor.teldetra.android.view.fragments.MenuFragment;
import com.talravia.teldetra.android.R;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import teldetra.start.Host;
import teldetra.test.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SideMenuTest extends AppTest {

    private HomeActivity signInAndOpenHome(String email, String password) {
        // Home shows a dialog after sign-in. Dismissing it here keeps it from covering the menu.
        // If no dialog is shown, the call fails with a null pointer exception.
        HomeActivity home = signInAndOpen(email, password, HomeActivity.class);
        Host.shownDialog().dismiss();
        return home;
    }

    private void openMenu(HomeActivity home) {
        home.findViewById(R.id.imageViewHomeFormMenu).performClick();
        // Lets the drawer animation run so that later checks see the menu fully opened.
        host.runFrames(1000);
    }

    /** The user's finger across the screen from fromX to toX (a tap where they are the same). */
    private void swipe(Activity screen, float fromX, float toX) {
        // All eleven events share this down time, as MotionEvent requires for a single gesture.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            // Step 0 presses, step 10 lifts, and the nine steps between move. Each x is fromX plus
            // a tenth of the distance per step. For 2 to 250 the step is 24.8, giving 26.8, 51.6
            // and so on up to 250.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fromX + (toX - fromX) * i / 10, 200, 0));
            // Spacing the events 16 ms apart gives the drawer a gesture that takes time, not an
            // instant jump. Starting at x 2 puts the press on the left edge, where a DrawerLayout
            // accepts an edge drag.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
        host.runFrames(1000);
    }

    private static boolean isMenuOpen(Activity screen, int gravity) {
        // Pass RIGHT for the right-to-left layout, where the menu sits on the right.
        return ((DrawerLayout) screen.findViewById(R.id.drawerLayoutHomeForm)).isDrawerOpen(gravity);
    }

    private static int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void menuSlidesInOnItsScreensRebuiltOnEachOpenButGoldenLocksIt() throws Exception {
        // Marking the user paid gives the account a premium package, which the extras below read.
        server.markPaid("anna@example.com");
        ProfileActivity profile = signInAndOpen("anna@example.com", "anna1234", ProfileActivity.class);
        // The push arrives after Profile is already shown, so the badge must update without
        // reopening the screen.
        receivePush(false, "msg", "New bundles");
        swipe(profile, 2, 250);
        assertTrue(isMenuOpen(profile, Gravity.LEFT));
        assertEquals(View.VISIBLE, visibility(profile, R.id.textViewMenuNotificationsUnreadNumber));
        assertEquals("1", text(profile.getWindow().getDecorView(), R.id.textViewMenuNotificationsUnreadNumber));

        // One intent serves every screen in the loop, so it carries both the playlist and the
        // bundle that these screens read.
        Intent extras = new Intent().putExtra(PlaylistActivity.PLAYLIST, UserManager.getInstance().getFavoritePlaylist())
                .putExtra("bundleKeyBundle", UserManager.getInstance().getUserAccount().getPremiumPackage().getBundle());
        for (Class<? extends Activity> type : Arrays.asList(PlaylistActivity.class, PremiumBundlesActivity.class,
                DirectBillingSilverActivity.class, DirectBillingGoldenActivity.class)) {
            Activity screen = open(type, extras);
            swipe(screen, 2, 250);
            // Every screen except the golden billing screen must let the swipe open the menu. The
            // simple name labels any failure.
            assertEquals(type.getSimpleName(), type != DirectBillingGoldenActivity.class, isMenuOpen(screen, Gravity.LEFT));
        }
    }

    @Test
    public void headerShowsTheUserAndTheDaysAndDownloadsLeftOrThatTheSubscriptionExpired() {
        server.markPaid("anna@example.com");
        HomeActivity home = signInAndOpenHome("anna@example.com", "anna1234");
        openMenu(home);
        View menu = home.findViewById(R.id.fragmentHomeFormMenu);
        assertEquals("Anna Berg", text(menu, R.id.textViewMenuFormUserName));
        assertEquals(View.VISIBLE, visibility(home, R.id.linearLayoutMenuSubscription));
        // Either count is accepted, so the test passes on both sides of a day boundary.
        assertTrue(text(menu, R.id.textViewMenuSubscriptionTitle).matches("(29|30) days"));
        assertEquals("10 downloads\nleft in your subscription", text(menu, R.id.textViewMenuSubscriptionDetails));

        // as the server would answer for an unlimited bundle, then for a package that has ended
        PremiumPackage premiumPackage = UserManager.getInstance().getUserAccount().getPremiumPackage();
        // Minus one stands for an unlimited bundle. The menu shows the new text only because
        // openMenu rebuilds the header on each open.
        premiumPackage.getBundle().setNumDownload(-1);
        openMenu(home);
        assertEquals("Unlimited downloads", text(menu, R.id.textViewMenuSubscriptionDetails));
        // An end date one minute in the past switches both the title and the details to the
        // expired form.
        premiumPackage.setEndDate(new Date(System.currentTimeMillis() - 60000));
        openMenu(home);
        assertEquals("Subscription expired", text(menu, R.id.textViewMenuSubscriptionTitle));
        assertEquals("Tap to renew", text(menu, R.id.textViewMenuSubscriptionDetails));
    }

    @Test
    public void badgeSubscriptionDownloadsAndHelpShowOnlyWhenTheyApply() {
        // This user is never marked paid and gets no push, so the badge and subscription rows stay
        // hidden.
        HomeActivity home = signInAndOpenHome("bob@example.com", "bob12345");
        openMenu(home);
        assertEquals(View.GONE, visibility(home, R.id.textViewMenuNotificationsUnreadNumber));
        assertEquals(View.GONE, visibility(home, R.id.linearLayoutMenuSubscription));
        assertEquals(View.VISIBLE, visibility(home, R.id.linearLayoutMenuDownloads));
        assertEquals(View.VISIBLE, visibility(home, R.id.linearLayoutMenuHelp));

        // as a server configuration without downloads would have it
        UiEngine.getSystemConfiguration().setDownloadsEnabled(false);
        // The configuration change is checked on a newly opened screen, whose menu is built with
        // it. The help row hides together with downloads.
        ProfileActivity profile = open(ProfileActivity.class, null);
        assertEquals(View.GONE, visibility(profile, R.id.linearLayoutMenuDownloads));
        assertEquals(View.GONE, visibility(profile, R.id.linearLayoutMenuHelp));
    }

    @Test
    public void eachItemOpensItsScreen() {
        server.markPaid("anna@example.com");
        HomeActivity home = signInAndOpenHome("anna@example.com", "anna1234");
        openMenu(home);
        // items and screens are paired by index, so they must keep the same length and order. The
        // avatar and the settings row both open Profile.
        int[] items = { R.id.menuUserImageView, R.id.linearLayoutMenuSetting, R.id.linearlayoutMenuFormMyPlaylists,
                R.id.linearLayoutMenuSubscription, R.id.linearLayoutMenuNotifications, R.id.linearLayoutMenuDownloads,
                R.id.menuItemArtists, R.id.radioMenuLinearlayout, R.id.linearLayoutMenuSocial };
        Class<?>[] screens = { ProfileActivity.class, ProfileActivity.class, PlaylistsActivity.class,
                PremiumBundlesActivity.class, NotificationsActivity.class, DownloadsActivity.class,
                ArtistListActivity.class, RadioChannelsActivity.class, SocialActivity.class };
        for (int i = 0; i < items.length; i++) {
            assertEquals(View.VISIBLE, visibility(home, items[i]));
            home.findViewById(items[i]).performClick();
            // nextStarted takes the intents started by each click one at a time. A stray intent
            // left in the queue would shift every later check.
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
        // Home's own item starts nothing while Home is already in front.
        home.findViewById(R.id.menuItemHome).performClick();
        assertNull(nextStarted());

        home.findViewById(R.id.linearLayoutMenuMyFavorites).performClick();
        Intent favorites = nextStarted();
        // The favorites intent must carry the user's favorite playlist together with the favorite
        // flag.
        assertEquals("p1", ((Playlist) favorites.getSerializableExtra(PlaylistActivity.PLAYLIST)).getId());
        assertTrue(favorites.getBooleanExtra("isfavorite", false));
        // as for a user without a favorite playlist
        UserManager.getInstance().setFavoritePlaylist(null);
        home.findViewById(R.id.linearLayoutMenuMyFavorites).performClick();
        // With no favorite playlist set, the click starts nothing.
        assertNull(nextStarted());

        home.findViewById(R.id.radioMenuLinearlayout).performClick();
        // This time the radio screen is actually brought up, so its own Home item can be tested.
        assertTrue(host.advance(3000, 20000));
        Activity radio = host.front();
        assertTrue(radio instanceof RadioChannelsActivity);
        radio.findViewById(R.id.menuItemHome).performClick();
        Intent back = nextStarted();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        // Returning to Home clears the screens above it, and the radio screen finishes itself.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && radio.isFinishing());
    }

    @Test
    public void languageChangeAsksAndRestartsTheAppInItWithTheMenuOnTheRight() {
        HomeActivity home = signInAndOpenHome("anna@example.com", "anna1234");
        Spinner spinner = (Spinner) home.findViewById(R.id.spinner_language);
        assertEquals("English", spinner.getSelectedItem().toString());
        // Choosing another language only asks for confirmation at first. Cancelling restores the
        // previous position, 1, which is English.
        spinner.setSelection(2);
        host.idle(5000);
        assertTrue(Host.describe(home).contains(home.getString(R.string.language_change_msg)));
        ((AlertDialog) Host.shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(5000);
        assertEquals(1, spinner.getSelectedItemPosition());
        assertNull(Host.shownDialog());

        spinner.setSelection(0);
        host.idle(5000);
        ((AlertDialog) Host.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(5000);
        // Position 0 confirmed maps to the code "ar". The app then restarts through the splash
        // screen.
        assertEquals("ar", Engine.getAppConfiguration().getLanguage());
        assertTrue(host.advance(3000, 20000) && host.front() instanceof SplashActivity);
        assertTrue(host.advance(8000, 30000));
        HomeActivity arabic = (HomeActivity) host.front();
        assertEquals("ar", arabic.getResources().getConfiguration().locale.getLanguage());
        Host.shownDialog().dismiss();
        openMenu(arabic);
        // In the right-to-left layout the menu button opens the drawer from the right.
        assertTrue(isMenuOpen(arabic, Gravity.RIGHT));
        // The menu must show its labels in the Arabic text the test expects.
        assertTrue(Host.describe(arabic).contains("قوائم التشغيل"));

        ProfileActivity profile = open(ProfileActivity.class, null);
        // Confirming the Profile switch turns the language from Arabic back to English.
        profile.findViewById(R.id.relativeLayoutProfileLanguageSwitch).performClick();
        ((AlertDialog) Host.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(5000);
        assertEquals("en", Engine.getAppConfiguration().getLanguage());
    }

    @Test
    public void linkingFacebookFailsThroughTheCodesOwnFailurePaths() {
        HomeActivity home = signInAndOpenHome("dana@example.com", "dana1234");
        openMenu(home);
        View link = home.findViewById(R.id.loginButtonFacebookLinkSocial);
        link.performClick();
        host.idle(5000);
        // Without an open Facebook session the button stays, no spinner remains and no link
        // request reaches the server.
        assertEquals(View.VISIBLE, link.getVisibility());
        assertEquals(View.GONE, visibility(home, R.id.linearLayoutMenuSocialLoading));
        assertFalse(server.requests().toString().contains("/auth/link/"));

        // the link request that follows an opened session (none opens here): the server refuses it
        LinkFacebookOperation linking = new LinkFacebookOperation(MenuFragment.REQUEST_ID_LINK_FACEBOOK_OPERATION, false, home, "token");
        // The menu fragment observes the operation, so the fragment itself must show the refusal
        // and keep the account unlinked.
        linking.addRequestObserver(home.fragmentMenu);
        linking.execute();
        host.idle(30000);
        assertTrue(Host.describe(home).contains("Facebook is not available here."));
        assertFalse(UserManager.getInstance().getUserAccount().getIsFacebookConnected());
        assertEquals(View.VISIBLE, link.getVisibility());
    }

    @Test
    public void socialFeedLoadsAndFlipsEveryFiveSecondsWhileTheMenuIsOpen() {
        startUp();
        signIn("anna@example.com", "anna1234");
        // An array holds the activity because the anonymous Runnable cannot assign to a local
        // variable.
        final Activity[] launched = new Activity[1];
        server.holdAnswersWhile(new Runnable() {
            @Override
            public void run() {
                launched[0] = host.launch(new Intent(host.application(), HomeActivity.class));
                // The check runs while server answers are held, so the spinner must still be up.
                assertEquals(View.VISIBLE, visibility(launched[0], R.id.linearLayoutMenuSocialLoading));
            }
        });
        host.idle(30000);
        HomeActivity home = (HomeActivity) launched[0];
        Host.shownDialog().dismiss();
        ViewPager feed = (ViewPager) home.findViewById(R.id.viewPagerMenuSocialFeed);
        assertEquals(View.GONE, visibility(home, R.id.linearLayoutMenuSocialLoading));
        assertEquals(View.VISIBLE, feed.getVisibility());
        // Once the answers are released, three pages are loaded and the spinner gives way to the
        // feed.
        assertEquals(3, feed.getAdapter().getCount());
        assertEquals("Bob Carter", text(feed.getChildAt(0), R.id.textViewSocialPageFriendName));
        assertEquals("Night Market", text(feed.getChildAt(0), R.id.textViewSocialPageContentName));

        openMenu(home);
        // 5.5 seconds with the menu open is more than the five-second flip interval.
        host.runFor(5500);
        // Tapping at x 300, away from the menu, closes the drawer.
        swipe(home, 300, 300);
        assertFalse(isMenuOpen(home, Gravity.LEFT));
        int flipped = feed.getCurrentItem();
        assertTrue(flipped > 0);
        host.runFor(5500);
        // With the menu closed, another 5.5 seconds must leave the page unchanged, so the flipping
        // stops once the drawer closes.
        assertEquals(flipped, feed.getCurrentItem());
    }

    @Test
    public void radioListsItsChannelAndATapPlaysItAsARadio() {
        server.markPaid("anna@example.com");
        letStreamsPlay(200000, 0);
        HomeActivity home = signInAndOpenHome("anna@example.com", "anna1234");
        home.findViewById(R.id.radioMenuLinearlayout).performClick();
        assertTrue(host.advance(3000, 20000));
        host.runFrames(1000);
        ListView channels = (ListView) host.front().findViewById(R.id.listViewRadioChannels);
        assertEquals(1, channels.getCount());
        assertEquals("Oud Radio", text(channels.getChildAt(0), R.id.textViewRadioChannelName));

        channels.performItemClick(channels.getChildAt(0), 0, 0);
        host.idle(30000);
        PlayerManager player = PlayerManager.getInstance();
        assertTrue(player.isPlayingRadio() && player.isPlaying());
        // Playing the channel reports a play to the server under the channel's radio id.
        assertTrue(server.requests().contains("POST /maz-web/api/social/play?radioId=103"));
        // Stopping the player keeps the shared PlayerManager instance from playing into later
        // tests.
        player.stop();
    }

    @Test
    public void socialScreenRefreshesAndListsTheFriendsPlays() {
        SocialActivity social = signInAndOpen("anna@example.com", "anna1234", SocialActivity.class);
        host.runFrames(1000);
        View first = ((ListView) social.findViewById(R.id.listViewSocial)).getChildAt(0);
        // The row uses the platform's two-line item ids: the friend's name, then the content's
        // name.
        assertEquals("Bob Carter", text(first, android.R.id.text1));
        assertEquals("Night Market", text(first, android.R.id.text2));
        assertEquals(View.GONE, visibility(social, R.id.textViewSocialEmpty));
    }

    @Test
    public void idlePlayerButtonOpensThePlaylists() {
        HomeActivity home = signInAndOpenHome("anna@example.com", "anna1234");
        // With nothing playing, the player icon opens the playlists, and Profile does the same.
        home.findViewById(R.id.imageViewHomeFormPlayerIcon).performClick();
        assertEquals(PlaylistsActivity.class.getName(), nextStarted().getComponent().getClassName());
        ProfileActivity profile = open(ProfileActivity.class, null);
        profile.findViewById(R.id.imageViewHomeFormPlayerIcon).performClick();
        assertEquals(PlaylistsActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
