/*
 * Reads a friend's name and playlist list from the launching intent and shows the playlist names
 * with PlaylistsActivity's shared adapter. A tapped playlist is forwarded to PlaylistActivity with
 * editing and content deletion turned off. The intent extras are the only data source; nothing is
 * fetched or cached here.
 */
package com.dalrodor.teldetra.android.view;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.model.Playlist;

import java.util.List;

/**
 * A friend's playlists, handed over by ProfileActivity under FRIEND_NAME_KEY and
 * FRIEND_PLAYLISTS_KEY. A tap opens the playlist in PlaylistActivity read-only: no edit button
 * and no delete controls.
 */
public class FriendPlaylistsActivity extends TeldetraBaseActivity {

	private ImageView imageViewFriendPlaylistsBack;
	private TextView textViewFriendPlaylistsTitle;
	private ListView listViewFriendPlaylists;

	private List<Playlist> friendPlaylists;

	public FriendPlaylistsActivity() {
		super(R.layout.friend_playlists, false);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		findViewById(R.id.layoutMainContainerFriendPlaylists).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewFriendPlaylistsBack = (ImageView) findViewById(R.id.imageViewFriendPlaylistsBack);
		textViewFriendPlaylistsTitle = (TextView) findViewById(R.id.textViewFriendPlaylistsTitle);
		listViewFriendPlaylists = (ListView) findViewById(R.id.listViewFriendPlaylists);

		textViewFriendPlaylistsTitle.setText(getIntent().getStringExtra(ProfileActivity.FRIEND_NAME_KEY));
		// The sender must have put a serializable List of Playlist here; the element type is not
		// checked at this point, which is why the unchecked warning is suppressed.
		friendPlaylists = (List<Playlist>) getIntent().getSerializableExtra(ProfileActivity.FRIEND_PLAYLISTS_KEY);

		// Rows follow the order of friendPlaylists, so position in the click listener indexes that
		// list directly.
		listViewFriendPlaylists.setAdapter(PlaylistsActivity.getPlaylistNamesAdapter(this, friendPlaylists));

		imageViewFriendPlaylistsBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listViewFriendPlaylists.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// SHOW_CONTENT_DELETE false and BUNDLE_KEY_DISABLE_EDIT_PLAYLIST true together
				// make the opened playlist read-only; IS_FAVORITES_KEY is not set here, unlike in
				// PlaylistsActivity.
				startActivity(new Intent(FriendPlaylistsActivity.this, PlaylistActivity.class)
						.putExtra(PlaylistActivity.PLAYLIST, friendPlaylists.get(position))
						.putExtra(PlaylistActivity.SHOW_CONTENT_DELETE, false)
						.putExtra(PlaylistActivity.BUNDLE_KEY_DISABLE_EDIT_PLAYLIST, true));
			}
		});
	}
}
