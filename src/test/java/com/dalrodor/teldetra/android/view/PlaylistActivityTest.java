/*
 * Walks the playlist screens as the user does: the list of the user's playlists, one playlist with
 * its song list, its edit mode, and a friend's read-only playlists. Taps go through performClick
 * or a shadowed item click and then host.advance, which brings the next screen to the front. The
 * tests then read rows and songs back from the views. One button both enters and leaves edit mode;
 * leaving it saves the title and the order to the server, and a fresh list operation reads them
 * back.
 */
package com.dalrodor.teldetra.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrodor.teldetra.android.controller.backend.playlistOperations.ListPlaylistOperation;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.controller.player.PlayerManager;
import com.dalrodor.teldetra.android.model.Playlist;
import com.talravia.teldetra.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import teldetra.start.Host;
import teldetra.test.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistActivityTest extends AppTest {

    /** Taps the view and brings the screen that it opens to the front. */
    private Activity tap(View view) {
        view.performClick();
        assertTrue(host.advance(3000, 20000));
        return host.front();
    }

    /** Taps the row of a list of playlists and brings the playlist's screen to the front. */
    private PlaylistActivity tapRow(Activity screen, int list, int row) {
        // Robolectric's shadow performs the item click that a finger on that row would give.
        shadowOf((ListView) screen.findViewById(list)).performItemClick(row);
        assertTrue(host.advance(3000, 20000));
        return (PlaylistActivity) host.front();
    }

    private static List<String> rows(Activity screen, int list) {
        ListView listView = (ListView) screen.findViewById(list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            // Each row of these lists is a plain text view, and only rows laid out as children are
            // read.
            rows.add(((TextView) listView.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    private static RecyclerView songList(PlaylistActivity screen) {
        return (RecyclerView) screen.findViewById(R.id.listViewPlaylistFormPlaylist);
    }

    private static View row(PlaylistActivity screen, int position) {
        // A position not yet bound to a view holder gives null and this throws, so only laid-out
        // rows can be read.
        return songList(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> songs(PlaylistActivity screen) {
        List<String> songs = new ArrayList<String>();
        // The count comes from the adapter but the names come from bound rows, so every song must
        // be laid out.
        for (int i = 0; i < songList(screen).getAdapter().getItemCount(); i++) {
            songs.add(text(row(screen, i), R.id.textViewPlaylistItemName));
        }
        return songs;
    }

    private void edit(PlaylistActivity screen) {
        // The same button enters and leaves edit mode; leaving it saves, which is why the looper
        // is idled afterwards.
        screen.findViewById(R.id.imageViewPlaylistFormEdit).performClick();
        host.idle(30000);
    }

    /**
     * The user's finger on the drag handle of the song at from, moved down onto the song at to and lifted,
     * as RecyclerViewDragDropManager reads it. The looper stays still meanwhile: the manager's edge scrolling
     * asks for a frame after each frame, which Robolectric would run without end.
     */
    private void drag(PlaylistActivity screen, int from, int to) {
        View row = row(screen, from);
        View handle = row.findViewById(R.id.textViewPlaylistItemDrag);
        View target = row(screen, to);
        // x and y are the middle of the drag handle in list coordinates: the row's offset plus the
        // handle's offset within the row.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        // One pixel below the target row's middle, so the finger ends past that row's halfway
        // line.
        float toY = target.getTop() + target.getHeight() / 2f + 1;
        long down = SystemClock.uptimeMillis();
        // 22 events 16 ms apart: a down at step 0, moves at steps 1 to 20 that cover the distance
        // in twentieths, and an up at step 21, 336 ms in, at the same point as step 20. With y at
        // 50 and toY at 250, step 5 sits at 100.
        for (int i = 0; i <= 21; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 21 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            songList(screen).dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, action, x,
                    y + (toY - y) * Math.min(i, 20) / 20, 0));
        }
        // The looper runs only after the up, once the drag is finished.
        host.idle(30000);
    }

    @Test
    public void homeFetchesThePlaylistsWithTheirSongsAndPlaylistsScreenOpensOne() {
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        // Home fetched the playlists on sign-in: favorites is kept apart from the rest, and p2's
        // first song is already filled in.
        assertEquals("Favorites", UserManager.getInstance().getFavoritePlaylist().getName());
        assertEquals("Harbour Lights", UserManager.getInstance().getPlaylist("p2").getContentList().getContentList().get(0).getName());

        Activity playlists = tap(home.findViewById(R.id.linearlayoutMenuFormMyPlaylists));
        assertTrue(playlists instanceof PlaylistsActivity);
        // The playlists list puts favorites first; row 2 is the third playlist, which is opened
        // next.
        assertEquals(Arrays.asList("Favorites", "Calm Evenings", "Road Trip"), rows(playlists, R.id.listViewPlaylists));

        PlaylistActivity roadTrip = tapRow(playlists, R.id.listViewPlaylists, 2);
        assertEquals("Road Trip", text(roadTrip.getWindow().getDecorView(), R.id.textViewPlaylistFormPlaylistTitle));
        assertEquals(Arrays.asList("Harbour Lights", "Old City Morning", "Night Market"), songs(roadTrip));
        assertEquals("Layla Haddad", text(row(roadTrip, 1), R.id.textViewPlaylistItemArtist));
        // The user's own playlist shows the edit button.
        assertEquals(View.VISIBLE, roadTrip.findViewById(R.id.imageViewPlaylistFormEdit).getVisibility());
    }

    @Test
    public void openedWhileThePlaylistsAreFetchedWaitsForThem() {
        startUp();
        signIn("anna@example.com", "anna1234");
        // A one-element array lets the anonymous Runnable hand the screen back out, since the
        // locals it captures must be final.
        final PlaylistActivity[] favorites = new PlaylistActivity[1];
        // While the runnable runs the server holds its answers, so the screen opens while the
        // playlists are still being fetched.
        server.holdAnswersWhile(new Runnable() {
            @Override
            public void run() {
                Activity home = host.launch(new Intent(host.application(), HomeActivity.class));
                home.findViewById(R.id.linearLayoutMenuMyFavorites).performClick();
                // The favorites menu entry only starts an intent; launching that intent is what
                // brings the screen up here.
                favorites[0] = (PlaylistActivity) host.launch(shadowOf(host.application()).getNextStartedActivity());
                assertEquals(View.VISIBLE, favorites[0].findViewById(R.id.loadingViewPlaylist).getVisibility());
                assertEquals(0, songList(favorites[0]).getChildCount());
            }
        });
        // Once the held answers go out, idling delivers the playlists and the waiting screen hides
        // its loading view and fills its list.
        host.idle(30000);

        assertEquals(View.GONE, favorites[0].findViewById(R.id.loadingViewPlaylist).getVisibility());
        assertEquals(Arrays.asList("Desert Wind", "Salt and Honey"), songs(favorites[0]));
    }

    @Test
    public void removingFavoritesTellsItHidesEditBelowTwoSongsAndNoneShowsTheMessage() {
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        PlaylistActivity favorites = (PlaylistActivity) tap(home.findViewById(R.id.linearLayoutMenuMyFavorites));
        View editButton = favorites.findViewById(R.id.imageViewPlaylistFormEdit);
        edit(favorites);
        // Favorites can't be renamed: in edit mode its title field stays hidden.
        assertEquals(View.GONE, favorites.findViewById(R.id.titlePlaylistEditText).getVisibility());

        // Removing the first of two songs leaves one; below two songs the edit button turns
        // invisible and keeps its space.
        row(favorites, 0).findViewById(R.id.textViewPlaylistItemRemove).performClick();
        host.idle(30000);
        assertEquals(favorites.getString(R.string.remove_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("Salt and Honey"), songs(favorites));
        assertEquals(View.INVISIBLE, editButton.getVisibility());
        // Removing the last song empties the favorites.
        row(favorites, 0).findViewById(R.id.textViewPlaylistItemRemove).performClick();
        host.idle(30000);

        // The favorites entry is reachable from this screen too; the reopened screen hides the
        // song list and shows the no-favorites message instead.
        PlaylistActivity again = (PlaylistActivity) tap(favorites.findViewById(R.id.linearLayoutMenuMyFavorites));
        assertEquals(View.VISIBLE, again.findViewById(R.id.textViewNoFavorites).getVisibility());
        assertEquals(View.GONE, songList(again).getVisibility());
        assertTrue(Host.describe(again).contains(again.getString(R.string.playlist_no_favorites)));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void editRenamesAndDragReordersTheServerKeepsBothAndCloseShowsThePlaylists() throws Exception {
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        Activity playlists = tap(home.findViewById(R.id.linearlayoutMenuFormMyPlaylists));
        PlaylistActivity roadTrip = tapRow(playlists, R.id.listViewPlaylists, 2);
        edit(roadTrip);
        EditText title = (EditText) roadTrip.findViewById(R.id.titlePlaylistEditText);
        // Entering edit mode fills the title field with the current name.
        assertEquals("Road Trip", title.getText().toString());
        title.setText("Long Drive");
        // Dragging the first song onto the third moves it to the end, and the other two move up.
        drag(roadTrip, 0, 2);
        assertEquals(Arrays.asList("Old City Morning", "Night Market", "Harbour Lights"), songs(roadTrip));
        // Leaving edit mode saves both the new title and the new order.
        edit(roadTrip);
        // however often edit mode is toggled, one drag manager handles the list's touches
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(songList(roadTrip), "mOnItemTouchListeners")).size());

        TextView shown = (TextView) roadTrip.findViewById(R.id.textViewPlaylistFormPlaylistTitle);
        assertEquals("Long Drive", shown.getText().toString());
        assertEquals(View.VISIBLE, shown.getVisibility());
        assertEquals(View.GONE, title.getVisibility());
        // A fresh list operation asks the server for the playlists; get() after idling returns the
        // finished result, and the loop keeps the p2 entry.
        ListPlaylistOperation readBack = new ListPlaylistOperation("read back", false, null);
        readBack.execute();
        host.idle(30000);
        Playlist stored = null;
        for (Playlist playlist : (List<Playlist>) readBack.get().response) {
            stored = playlist.getId().equals("p2") ? playlist : stored;
        }
        assertEquals("Long Drive", stored.getName());

        // Cancel closes the playlist screen, and the playlists screen beneath it shows the new
        // name.
        roadTrip.findViewById(R.id.imageViewPlaylistFormCancel).performClick();
        host.advance(1000, 10000);
        assertTrue(roadTrip.isFinishing());
        assertTrue(host.front() == playlists);
        assertEquals(Arrays.asList("Favorites", "Calm Evenings", "Long Drive"), rows(playlists, R.id.listViewPlaylists));
        // as the server keeps it (the read-back replaced the app's playlists)
        assertEquals(Arrays.asList("Old City Morning", "Night Market", "Harbour Lights"),
                songs(tapRow(playlists, R.id.listViewPlaylists, 2)));
    }

    @Test
    public void failedUpdateShowsTheErrorAndKeepsTheTitle() {
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        PlaylistActivity roadTrip = tapRow(tap(home.findViewById(R.id.linearlayoutMenuFormMyPlaylists)), R.id.listViewPlaylists, 2);
        edit(roadTrip);
        ((EditText) roadTrip.findViewById(R.id.titlePlaylistEditText)).setText("Long Drive");
        // Stopping the server between the rename and leaving edit mode makes the save fail.
        server.stop();
        edit(roadTrip);

        // After the failure the shown title and the stored playlist both keep the old name, and
        // the connection error is shown.
        assertEquals("Road Trip", text(roadTrip.getWindow().getDecorView(), R.id.textViewPlaylistFormPlaylistTitle));
        assertTrue(Host.describe(roadTrip).contains("Connection interrupted"));
        assertEquals("Road Trip", UserManager.getInstance().getPlaylist("p2").getName());
    }

    @Test
    public void tapOnASongPlaysThePlaylistFromItForAPaidUserOnly() {
        letStreamsPlay(200000, 0);
        HomeActivity home = signInAndOpen("anna@example.com", "anna1234", HomeActivity.class);
        PlaylistActivity roadTrip = tapRow(tap(home.findViewById(R.id.linearlayoutMenuFormMyPlaylists)), R.id.listViewPlaylists, 2);
        PlayerManager player = PlayerManager.getInstance();

        // The unpaid user's tap leaves the player idle and shows the expired-package alert.
        row(roadTrip, 1).performClick();
        host.idle(30000);
        assertEquals(PlayerManager.PlayerState.IDLE, player.getState());
        assertTrue(Host.describe(roadTrip).contains(roadTrip.getString(R.string.bundle_package_expired_alertmsg)));

        // Once the user is marked paid, a tap plays from that song, with this playlist as the one
        // now playing.
        server.markPaid("anna@example.com");
        row(roadTrip, 2).performClick();
        host.idle(30000);
        assertEquals(PlayerManager.PlayerState.PLAYING, player.getState());
        assertEquals("Night Market", player.getCurrentContent().getName());
        assertEquals("Road Trip", player.getNowPlayingPlaylist().getName());
        // Stopped before the test ends, as PlayerActivityTest does after each of its tests.
        player.stop();
    }

    @Test
    public void friendsPlaylistOpensReadOnly() {
        ProfileActivity profile = signInAndOpen("anna@example.com", "anna1234", ProfileActivity.class);
        // The friends tab lists friends; tapping the first one opens that friend's playlists,
        // headed by the friend's name.
        profile.findViewById(R.id.radioButtonProfileFriends).performClick();
        host.idle(30000);
        Activity friendPlaylists = tap(((ListView) profile.findViewById(R.id.listViewProfileFriends)).getChildAt(0));
        assertTrue(friendPlaylists instanceof FriendPlaylistsActivity);
        assertTrue(Host.describe(friendPlaylists).contains("Bob Carter"));
        assertEquals(Arrays.asList("Favorites", "Bob's Mix"), rows(friendPlaylists, R.id.listViewFriendPlaylists));

        PlaylistActivity mix = tapRow(friendPlaylists, R.id.listViewFriendPlaylists, 1);
        assertEquals(Arrays.asList("Salt and Honey", "Night Market"), songs(mix));
        // A friend's playlist hides both the edit button and each row's remove control.
        assertEquals(View.GONE, mix.findViewById(R.id.imageViewPlaylistFormEdit).getVisibility());
        assertEquals(View.GONE, row(mix, 0).findViewById(R.id.textViewPlaylistItemRemove).getVisibility());
    }
}
