/*
 * Starts playback from the home page as a paid user, then checks the full player screen and the
 * home player icon against the PlayerManager singleton. playFromHome signs in, marks the user
 * paid, keeps the manager in a field and taps the first song. The tests then drive the buttons and
 * compare the screen's texts with the manager's state, and the After method stops playback through
 * that field.
 */
package com.dalrodor.teldetra.android.view;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.SeekBar;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;

import org.junit.After;
import org.junit.Test;

import teldetra.test.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PlayerActivityTest extends AppTest {

    private PlayerManager player;

    @After
    public void stopPlayer() {
        // so that no play log comes due after the test (its timer runs on the real clock)
        player.stop();
    }

    /** Plays Desert Wind, the first song of Top Songs, from the home page. */
    private HomeActivity playFromHome() {
        startUp();
        signIn("anna@example.com", "anna1234");
        // Marked paid before home opens, so the tap plays the song rather than showing the
        // expired-package alert.
        server.markPaid("anna@example.com");
        player = PlayerManager.getInstance();
        HomeActivity home = open(HomeActivity.class, null);
        ((ViewGroup) home.findViewById(R.id.linearLayoutCategoryFragmentItems)).getChildAt(0).performClick();
        host.idle(30000);
        return home;
    }

    @Test
    public void playerScreenShowsTheContentAndDrivesThePlayer() {
        // The first argument comes back as the seek bar's maximum; the buffering test passes 1000
        // as the second argument where this one passes 0.
        letStreamsPlay(200000, 0);
        playFromHome().findViewById(R.id.playerButtonImageLayout).performClick();
        assertTrue(host.advance(3000, 20000));
        PlayerActivity screen = (PlayerActivity) host.front();
        assertEquals("Top Songs", text(R.id.textViewPlayerCollectionName));
        assertEquals("Desert Wind", text(R.id.textViewPlayerContentName));
        assertEquals("Nour Ensemble", text(R.id.textViewPlayerArtistName));
        assertEquals(200000, ((SeekBar) screen.findViewById(R.id.seekBarPlayer)).getMax());

        // Each click moves the manager, and the button text follows its state: paused shows Play,
        // playing shows Pause.
        clickAndWait(R.id.buttonPlayerPlayPause);
        assertTrue(player.isPaused());
        assertEquals("Play", text(R.id.buttonPlayerPlayPause));
        clickAndWait(R.id.buttonPlayerPlayPause);
        assertTrue(player.isPlaying());
        assertEquals("Pause", text(R.id.buttonPlayerPlayPause));
        // Next and then previous return to the category's first song.
        clickAndWait(R.id.buttonPlayerNext);
        assertEquals("Harbour Lights", text(R.id.textViewPlayerContentName));
        clickAndWait(R.id.buttonPlayerPrevious);
        assertEquals("Desert Wind", text(R.id.textViewPlayerContentName));
        clickAndWait(R.id.toggleButtonPlayerShuffle);
        clickAndWait(R.id.toggleButtonPlayerRepeat);
        assertTrue(player.isShuffleOn() && player.isRepeatOn());
        clickAndWait(R.id.imageViewPlayerClose);
        assertTrue(screen.isFinishing());
    }

    /** One turn of the spin, drawn frame by frame as the display would (Robolectric draws none). */
    private static void turn(Animation spin) {
        // One frame at the start time and one 1500 ms later carry the animation through a turn, so
        // whatever reacts to a finished turn runs.
        spin.getTransformation(0, new Transformation());
        spin.getTransformation(1500, new Transformation());
    }

    @Test
    public void playerIconSpinsWhileBufferingThenShowsTheCover() {
        letStreamsPlay(200000, 1000);
        HomeActivity home = playFromHome();
        View cover = home.findViewById(R.id.imageViewHomeFormArtistIcon);
        Animation spin = cover.getAnimation();
        // With 1000 as the second stream argument the player is still buffering, so after a turn
        // the spin stays on the cover and the plain player icon is hidden.
        assertTrue(player.isBuffering());
        turn(spin);
        assertEquals(spin, cover.getAnimation());
        assertEquals(View.GONE, home.findViewById(R.id.imageViewHomeFormPlayerIcon).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.playerButtonImageLayout).getVisibility());

        host.advance(3000, 20000);
        // Once the player plays, the next finished turn removes the spin from the cover.
        assertTrue(player.isPlaying());
        turn(spin);
        assertNull(cover.getAnimation());
    }
}
