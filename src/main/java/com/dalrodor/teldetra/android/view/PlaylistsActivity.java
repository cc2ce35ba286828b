/*
 * Shows the favorite playlist, then every playlist from UserManager. The list is rebuilt in
 * onStart, and again when a playlist fetch started by HomeActivity finishes while this screen is
 * observing it. The playlists field and the adapter rows are always rebuilt together, so a tapped
 * position indexes the matching Playlist.
 */
package com.dalrodor.teldetra.android.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.cysalix.android.common.controller.backend.BaseOperation;

/**
 * The user's playlists as UserManager holds them, the favorite one first. A tap opens the
 * playlist in PlaylistActivity.
 */
public class PlaylistsActivity extends TeldetraBaseActivity {

	private ImageView imageViewPlaylistsBack;
	private ListView listViewPlaylists;

	/**
	 * In the order of the rows of listViewPlaylists.
	 */
	private List<Playlist> playlists = new ArrayList<Playlist>();

	public PlaylistsActivity() {
		super(R.layout.playlists);
	}

	@Override
	protected void doOnCreate(Bundle savedInstanceState) {

		findViewById(R.id.layoutMainContainerPlaylists).setBackgroundDrawable(
				new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));

		imageViewPlaylistsBack = (ImageView) findViewById(R.id.imageViewPlaylistsBack);
		listViewPlaylists = (ListView) findViewById(R.id.listViewPlaylists);

		imageViewPlaylistsBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		listViewPlaylists.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes playlists, where row 0 is always the favorite.
				Playlist playlist = playlists.get(position);
				startActivity(new Intent(PlaylistsActivity.this, PlaylistActivity.class)
						.putExtra(PlaylistActivity.PLAYLIST, playlist)
						.putExtra(PlaylistActivity.IS_FAVORITES_KEY,
								playlist == UserManager.getInstance().getFavoritePlaylist()));
			}
		});

		// As in PlaylistActivity, a playlist fetch still in flight is waited for; the list is
		// shown again when it reports back through handleRequestFinished.
		BaseOperation<?> listPlaylistOperation = BaseOperation
				.getActiveOperationByRequestId(HomeActivity.REQUEST_ID_GET_PLAYLISTS);
		// null means no such fetch is active, so the list built in onStart is all that is shown.
		if (listPlaylistOperation != null) {
			listPlaylistOperation.addRequestObserver(this);
		}
	}

	/**
	 * Shown on every start, so a playlist renamed in PlaylistActivity shows its new name.
	 */
	@Override
	public void onStart() {
		super.onStart();
		showPlaylists();
	}

	private void showPlaylists() {
		playlists = new ArrayList<Playlist>();
		// Added first and on its own, so the favorite is row 0 whatever order getAllPlaylists
		// uses.
		playlists.add(UserManager.getInstance().getFavoritePlaylist());
		playlists.addAll(UserManager.getInstance().getAllPlaylists());
		// A new adapter is set each time rather than notifying the old one, because the rows are
		// rebuilt from scratch.
		listViewPlaylists.setAdapter(getPlaylistNamesAdapter(this, playlists));
	}

	/**
	 * One row per playlist, with its name; SimpleAdapter shows a null name as an empty row. Also
	 * used by FriendPlaylistsActivity.
	 */
	static SimpleAdapter getPlaylistNamesAdapter(Context context, List<Playlist> playlists) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Playlist playlist : playlists) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("name", playlist.getName());
			rows.add(row);
		}
		return new SimpleAdapter(context, rows, android.R.layout.simple_list_item_1, new String[] { "name" },
				new int[] { android.R.id.text1 });
	}

	@Override
	public void handleRequestFinished(Object requestId, Throwable error, Object resultObject) {
		// Only a successful playlist fetch is handled here; errors and other requests go to the
		// base class, so a failed fetch leaves the list from onStart in place.
		if (error == null && HomeActivity.REQUEST_ID_GET_PLAYLISTS.equals(requestId)) {
			showPlaylists();
		} else {
			super.handleRequestFinished(requestId, error, resultObject);
		}
	}
}
