/*
 * Robolectric tests that drive the player singleton through every path a user has: song taps on
 * the home screen, direct calls, notification buttons, the lock-screen media intent and
 * media-button broadcasts. The setup records every MediaPlayer the service creates, so assertions
 * always inspect the newest stream. home() signs a user in against the test server, optionally
 * marks them paid and fetches the PlayerManager singleton before opening the home screen. Each
 * helper that acts on the player then idles the host so the service, stream checks and observers
 * settle before anything is asserted.
 */
package com.dalrodor.teldetra.android.controller.player;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.player.PlayerManager.PlayerState;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.dalrodor.teldetra.android.model.robbocon.ContentCollection;
import com.dalrodor.teldetra.android.view.HomeActivity;
import com.dalrodor.teldetra.android.view.PlayerActivity;
import com.dalrodor.teldetra.android.view.PremiumBundlesActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.cysalix.android.common.controller.backend.CTHttpError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import teldetra.start.Host;
import teldetra.test.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerManagerTest extends AppTest {

    private PlayerManager player;
    /** The last MediaPlayer made (by PlayerService). */
    private ShadowMediaPlayer media;

    @Before
    public void playStreamsAndKeepTheLastMediaPlayer() {
        // Runs before any screen is opened, so every stream a test starts is already set up to
        // play.
        letStreamsPlay(200000, 0);
        // The listener fires on each MediaPlayer creation, so media is overwritten on every skip
        // or retry. It stays null until the service first creates one.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer mediaPlayer, ShadowMediaPlayer shadow) {
                media = shadow;
            }
        });
    }

    @After
    public void stopPlayer() {
        // so that no play log comes due after the test (its timer runs on the real clock)
        player.stop();
    }

    /**
     * startUp must come before signIn. The paid mark follows sign-in, so the same account starts
     * unpaid unless asked otherwise.
     */
    private HomeActivity home(boolean paid) {
        startUp();
        signIn("anna@example.com", "anna1234");
        if (paid) {
            server.markPaid("anna@example.com");
        }
        player = PlayerManager.getInstance();
        return open(HomeActivity.class, null);
    }

    /** Taps a song of the first category (Top Songs: Desert Wind, Harbour Lights, Old City Morning). */
    private void tap(HomeActivity home, int song) {
        ((ViewGroup) home.findViewById(R.id.linearLayoutCategoryFragmentItems)).getChildAt(song).performClick();
        // The tap starts an asynchronous stream check and service start, so idling is needed
        // before the state or media can be read.
        host.idle(30000);
    }

    private void skip(boolean next) {
        if (next) {
            player.playNextContent();
        } else {
            player.playPreviousContent();
        }
        host.idle(30000);
    }

    private Notification notification() {
        // Looks the player notification up by its fixed id. It returns null once the player has
        // cancelled it, which the stop and close checks rely on.
        return shadowOf((NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(PlayerManager.NOTIFICATION_PLAYER_ID);
    }

    private void click(int notificationButton) {
        // Inflates the notification's RemoteViews and clicks the button, so its pending intent
        // reaches the player as a real notification tap would.
        notification().contentView.apply(host.application(), null).findViewById(notificationButton).performClick();
        host.idle(30000);
    }

    /**
     * An unpaid user's tap stays IDLE and shows the expired-bundle dialog, whose positive button
     * opens the bundle screen. Once marked paid, the second song (index 1) streams from the
     * server's /media/1002.mp3.
     */
    @Test
    public void unpaidUserGetsTheRenewDialogAndPlaysOnceMarkedPaid() {
        HomeActivity home = home(false);
        tap(home, 0);
        assertEquals(PlayerState.IDLE, player.getState());
        // media may still be null here, because a refused tap need not create any MediaPlayer.
        assertFalse(media != null && media.isReallyPlaying());
        assertTrue(Host.describe(home).contains(home.getString(R.string.bundle_package_expired_alertmsg)));
        ((AlertDialog) Host.shownDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.advance(3000, 20000));
        assertTrue(host.front() instanceof PremiumBundlesActivity);

        server.markPaid("anna@example.com");
        tap(home, 1);
        assertEquals(PlayerState.PLAYING, player.getState());
        assertTrue(media.isReallyPlaying());
        assertEquals(DataSource.toDataSource(server.getUrl() + "/media/1002.mp3"), media.getDataSource());
    }

    @Test
    public void failedStreamChecksShowTheirDialogs() {
        HomeActivity home = home(false);
        // Codes and messages pair by index: 601 and 602 map to the download and stream limit
        // texts, 408 to the timeout text and -1 to the connection error. Any other code, such as
        // 404, shows the error's own message.
        int[] codes = { 601, 602, 408, -1, 404 };
        String[] messages = { home.getString(R.string.bundle_exceeded_downloads_limit_alertmsg),
                home.getString(R.string.bundle_exceeded_streams_limit_alertmsg), home.getString(R.string.timeout),
                home.getString(R.string.conn_error), "No such song." };
        for (int i = 0; i < codes.length; i++) {
            // Feeds each error straight to the request observer, with no network round trip. Every
            // message must then appear among the texts shown on the home screen.
            player.requestObserver.handleRequestFinished(PlayerManager.REQUEST_ID_CHECK_STREAMING,
                    new CTHttpError("No such song.", codes[i]), null);
            assertTrue(Host.describe(home).contains(messages[i]));
        }
    }

    @Test
    public void nextAndPreviousFollowRepeatShuffleAndRadio() {
        // Starts on the last song (index 2). The trace runs: without repeat, next stays on Old
        // City Morning; with repeat, next wraps to Desert Wind and previous wraps back; without
        // repeat, three previous calls stop at Desert Wind.
        tap(home(true), 2);
        skip(true);
        assertEquals("Old City Morning", player.getCurrentContentName());
        player.setRepeatNowPlaylist(true);
        skip(true);
        assertEquals("Desert Wind", player.getCurrentContentName());
        skip(false);
        assertEquals("Old City Morning", player.getCurrentContentName());
        player.setRepeatNowPlaylist(false);
        skip(false);
        skip(false);
        skip(false);
        assertEquals("Desert Wind", player.getCurrentContentName());

        player.setShuffleNowPlaylist(true);
        player.setRepeatNowPlaylist(true);
        Set<String> heard = new HashSet<String>();
        // With shuffle and repeat on, three nexts from Desert Wind must visit all three songs and
        // end back on it. So shuffle still covers the whole list before returning.
        for (int i = 0; i < 3; i++) {
            skip(true);
            heard.add(player.getCurrentContentName());
        }
        assertEquals(3, heard.size());
        assertEquals("Desert Wind", player.getCurrentContentName());

        // a radio plays on and on, shuffled, whatever the user's repeat and shuffle
        player.setShuffleNowPlaylist(false);
        player.setRepeatNowPlaylist(false);
        ContentCollection songs = new ContentCollection();
        songs.getContentList().addAll(player.getNowPlayingContentList());
        Collections.reverse(songs.getContentList()); // from a song other than the one playing
        CategoryInfo radio = new CategoryInfo();
        radio.setCatId("103");
        radio.setName("Oud Radio");
        player.playRadioChannel(radio, songs);
        host.idle(30000);
        // Four skips through three songs: the radio must wrap and keep playing even with repeat
        // off.
        for (int i = 0; i < 4; i++) {
            Content before = player.getCurrentContent();
            skip(true);
            assertTrue(player.isPlaying() && player.getCurrentContent() != before);
        }
        // Radio mode leaves the user's own repeat and shuffle flags off.
        assertTrue(player.isPlayingRadio() && !player.isRepeatOn() && !player.isShuffleOn());
        // A radio play is logged by its radio id (103), not by a content id.
        assertTrue(server.requests().contains("POST /maz-web/api/social/play?radioId=103"));
    }

    @Test
    public void controlsTellTheObserversAndStreamErrorsSkipOrPause() {
        final List<String> events = new ArrayList<String>();
        PlayerManager.PlayerObserver observer = new PlayerManager.PlayerObserver() {

            public void onContentComplete(Content content, Throwable exception) {
                events.add(exception == null ? "complete" : "failed: " + exception.getMessage());
            }

            public void onContentPlaying(Content content) {
                events.add("playing");
            }

            public void onContentPause(Content content) {
                events.add("pause");
            }

            public void onContentResume(Content content) {
                events.add("resume");
            }

            public void onContentBuffering(Content content) {
                events.add("buffering");
            }
        };
        HomeActivity home = home(true);
        // The observer is added before the tap, so the initial buffering event is captured too.
        player.addPlayerObserver(observer);
        tap(home, 0);
        player.pause();
        // A seek while paused must not move the position to 60000. The same seek after start()
        // must.
        player.seekTo(60000);
        host.idle(30000);
        assertFalse(media.isReallyPlaying());
        assertTrue(PlayerService.getCurrentPosition() < 60000);
        player.start();
        player.seekTo(60000);
        host.idle(30000);
        assertTrue(media.isReallyPlaying());
        assertTrue(PlayerService.getCurrentPosition() >= 60000);
        player.stop();
        host.idle(30000);
        // The expected order: buffering and playing for the tap, pause, resume and playing again
        // for start(), and complete with no error for stop().
        assertEquals(Arrays.asList("buffering", "playing", "pause", "resume", "playing", "complete"), events);
        assertNull(notification());

        tap(home, 0);
        // An IO error while the network is up shows a toast and reports the failure to observers.
        // Playback then moves to the next song (Harbour Lights) and keeps going.
        media.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.idle(30000);
        assertEquals("Unknown error. Please make sure of your internet connection.", ShadowToast.getTextOfLatestToast());
        assertTrue(events.contains("failed: Unknown error. Please make sure of your internet connection."));
        assertEquals("Harbour Lights", player.getCurrentContentName());
        assertTrue(player.isPlaying());
        // With no active network, a server-died error keeps the current song and pauses instead of
        // skipping.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        media.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        host.idle(30000);
        assertEquals("Harbour Lights", player.getCurrentContentName());
        assertTrue(player.isPaused());
    }

    @Test
    public void notificationLockScreenAndMediaButtonsReachThePlayer() throws Exception {
        HomeActivity home = home(true);
        tap(home, 0);
        // contentView is the compact layout and bigContentView the expanded one. The compact
        // details join the two detail values with " - ", and the expanded view shows the second
        // value alone.
        View content = notification().contentView.apply(home, null);
        View expanded = notification().bigContentView.apply(home, null);
        assertEquals("Desert Wind", text(content, R.id.content_name));
        assertEquals("Nour Ensemble - Sand and Stars", text(content, R.id.content_details));
        assertEquals("Sand and Stars", text(expanded, R.id.content_details_2_expanded));
        click(R.id.next_button);
        assertEquals("Harbour Lights", player.getCurrentContentName());
        click(R.id.pre_button);
        assertEquals("Desert Wind", player.getCurrentContentName());
        click(R.id.pause_button);
        assertTrue(player.isPaused());
        click(R.id.play_button);
        assertTrue(player.isPlaying());

        // the lock screen's buttons send the media button intent of the RemoteControlClient that PlayerService registered
        RemoteControlClient lockScreen = host.service(PlayerService.class).mRemoteControlClientCompat
                .getActualRemoteControlClient();
        assertNotNull(lockScreen.getMediaSession());
        // The media intent comes from the registered RemoteControlClient, so a next key sent
        // through it checks the lock-screen path end to end.
        PendingIntent mediaButton = lockScreen.getRcMediaIntent();
        mediaButton.send(home, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        host.idle(30000);
        assertEquals("Harbour Lights", player.getCurrentContentName());
        // A headset hook key broadcast toggles playback, so the playing song pauses.
        home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        host.idle(30000);
        assertTrue(player.isPaused());

        // Close stops the player completely: it returns to idle and the notification is removed.
        click(R.id.close_btn);
        assertTrue(player.isIdle());
        assertNull(notification());
    }

    @Test
    public void mediaKeysWithNothingPlayedDoNothing() {
        HomeActivity home = home(true);
        // Pause and play/pause keys arrive before any song has been played. They must not start
        // playback, post a notification or finish or cover the home screen.
        for (int key : new int[] {KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE}) {
            home.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                    new KeyEvent(KeyEvent.ACTION_DOWN, key)));
            host.idle(30000);
        }
        assertTrue(player.isIdle());
        assertNull(notification());
        assertTrue(host.front() == home && !home.isFinishing());
    }

    @Test
    public void playIsLoggedAndItsStreamDeductedAfterTheDelay() {
        tap(home(true), 0);
        String log = "POST /maz-web/api/social/play?contentId=1001";
        assertFalse(server.requests().contains(log));
        // The play log is sent only after Consts.getPlaySongLogAfterTime(). Running 500 ms past it
        // and then idling lets the delayed requests reach the server.
        host.runFor(Consts.getPlaySongLogAfterTime() + 500);
        host.idle(30000);
        assertTrue(server.requests().contains(log));
        assertTrue(server.requests().contains("POST /maz-web/api/billing/stream/deduct"));
    }

    @Test
    public void sleepTimerPausesWhenDueAndRemovingItShowsTheTimeLeft() {
        tap(home(true), 0);
        PlayerActivity screen = open(PlayerActivity.class, null);
        PlayerTimerManager timer = PlayerTimerManager.getInstance();
        screen.findViewById(R.id.buttonPlayerSleepTimer).performClick();
        // Sets a 30-minute timer. Reopening the dialog then offers removal, showing 29 because
        // slightly less than 30 minutes remain.
        Host.shownDialog().findViewById(R.id.tv30MinuteSleepTimer).performClick();
        screen.findViewById(R.id.buttonPlayerSleepTimer).performClick();
        TextView remove = (TextView) Host.shownDialog().findViewById(R.id.tvRemoveSleepTimer);
        assertEquals("Cancel the timer, time left: 29 minutes", remove.getText().toString());
        remove.performClick();
        // Removal must clear both the flag and the scheduled future, or a later timer could still
        // pause playback.
        assertFalse(timer.isSleepingTimeSet() || timer.scheduledFutureTimer != null);

        timer.sleepTimeUnit = TimeUnit.MILLISECONDS; // host setup: the timer's minutes pass as milliseconds
        screen.findViewById(R.id.buttonPlayerSleepTimer).performClick();
        Host.shownDialog().findViewById(R.id.tv15MinuteSleepTimer).performClick();
        // With the unit switched, the 15-minute choice lasts 15 ms, so 500 ms of host time is
        // enough for it to fire and pause.
        host.runFor(500);
        assertTrue(player.isPaused());
    }
}
