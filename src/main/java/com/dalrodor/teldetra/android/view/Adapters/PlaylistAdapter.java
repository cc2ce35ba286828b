/*
 * Shows songs from adapterList, which is the given ContentCollection's own list, so removals and
 * drags change that collection too. Each bind sets the row buttons from isEditClicked and
 * showDelete. onCheckCanStartDrag and onMoveItem serve the drag manager. A remove updates
 * adapterList and the Playlist together, then sends the Playlist's entries under the id last given
 * to setPlaylistId.
 */
package com.dalrodor.teldetra.android.view.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.backend.playlistOperations.UpdatePlaylistOperation;
import com.dalrodor.teldetra.android.model.Playlist;
import com.dalrodor.teldetra.android.model.robbocon.Content;
import com.dalrodor.teldetra.android.model.robbocon.ContentCollection;
import com.dalrodor.teldetra.android.view.PlaylistActivity;
import com.dalrodor.teldetra.android.view.TeldetraBaseActivity;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

import java.util.List;

/**
 * The songs of a playlist. Outside edit mode a tap plays the playlist from that song; in edit mode
 * each row shows a drag handle (reorder, through RecyclerViewDragDropManager) and, unless
 * showDelete is false, a remove button that removes the song at once on the server.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> implements DraggableItemAdapter<PlaylistAdapter.PlaylistViewHolder> {

	/**
	 * The songs in their on-screen order, drag moves included.
	 */
	public List<Content> adapterList;

	private TeldetraBaseActivity activity;
	private Playlist playlist;
	/**
	 * Null until setPlaylistId is called; removeContent sends whatever is here as the playlist id.
	 */
	private String playlistId;
	/**
	 * Both start from the constructor's isEditMode but change apart: isEditClicked drives the row
	 * buttons and taps, and isDragEnabled drives the drag check.
	 */
	private boolean isEditClicked;
	private boolean isDragEnabled;
	private boolean showDelete;

	/**
	 * screenWidth, recyclerView and callingScreen are not needed by the rows.
	 */
	public PlaylistAdapter(TeldetraBaseActivity activity, ContentCollection songs, boolean isEditMode, int screenWidth, RecyclerView recyclerView,
			ContentAdapter.CallingScreen callingScreen, boolean showDelete, Playlist playlist) {
		this.activity = activity;
		this.adapterList = songs.getContentList();
		this.isEditClicked = isEditMode;
		this.isDragEnabled = isEditMode;
		this.showDelete = showDelete;
		this.playlist = playlist;
		// RecyclerViewDragDropManager requires stable ids.
		setHasStableIds(true);
	}

	public void setIsEditClicked(boolean isEditClicked) {
		this.isEditClicked = isEditClicked;
	}

	public void setDragEnabled(boolean isDragEnabled) {
		this.isDragEnabled = isDragEnabled;
	}

	public void setPlaylistId(String playlistId) {
		this.playlistId = playlistId;
	}

	public void updateContentCollection(ContentCollection songs) {
		adapterList = songs.getContentList();
		// Rebinds every row, since the new list may differ in any way.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return adapterList.size();
	}

	/**
	 * Content codes are numbers and a playlist holds a song once, so the code is the id.
	 */
	@Override
	public long getItemId(int position) {
		// E.g. code "1045" gives id 1045; a code that is not a number throws
		// NumberFormatException.
		return Long.parseLong(adapterList.get(position).getCode());
	}

	@Override
	public PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new PlaylistViewHolder(LayoutInflater.from(activity).inflate(R.layout.playlist_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final PlaylistViewHolder holder, int position) {
		Content content = adapterList.get(position);
		holder.textViewPlaylistItemName.setText(content.getName());
		holder.textViewPlaylistItemArtist.setText(content.getArtist() != null ? content.getArtist().getName() : "");
		// Set on every bind because holders are reused, so a row bound in edit mode would
		// otherwise keep its buttons after editing ends.
		holder.textViewPlaylistItemDrag.setVisibility(isEditClicked ? View.VISIBLE : View.GONE);
		holder.textViewPlaylistItemRemove.setVisibility(isEditClicked && showDelete ? View.VISIBLE : View.GONE);

		// Listeners read holder.getAdapterPosition() when clicked rather than capturing position,
		// because removals shift rows without rebinding them.
		holder.itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isEditClicked) {
					activity.getMediaPlayerService().playPlaylist(holder.getAdapterPosition(), playlist);
				}
			}
		});
		holder.textViewPlaylistItemRemove.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeContent(holder.getAdapterPosition());
			}
		});
	}

	/**
	 * The song leaves the list and the playlist, which is then sent; the operation keeps the
	 * server's playlist in UserManager and PlaylistActivity shows the result
	 * (REQUEST_ID_UPDATE_PLAYLIST_REMOVE_SONG).
	 */
	private void removeContent(int position) {
		// The data changes before notifyItemRemoved, as RecyclerView expects, so the removal
		// animation matches the new list.
		Content content = adapterList.remove(position);
		notifyItemRemoved(position);
		// Removes every entry with this code from the Playlist, so it matches the list before it
		// is sent.
		playlist.removeSong(content.getCode());
		UpdatePlaylistOperation updatePlaylistOperation = new UpdatePlaylistOperation(PlaylistActivity.REQUEST_ID_UPDATE_PLAYLIST_REMOVE_SONG, true, activity,
				playlistId, playlist.getName(), playlist.getSongList());
		// The activity observes the operation so that the result reaches it.
		updatePlaylistOperation.addRequestObserver(activity);
		updatePlaylistOperation.execute();
	}

	/**
	 * In edit mode a drag starts on the handle; x and y are relative to the row.
	 */
	@Override
	public boolean onCheckCanStartDrag(PlaylistViewHolder holder, int position, int x, int y) {
		View handle = holder.textViewPlaylistItemDrag;
		// True only when dragging is on and the touch falls inside the handle's bounds, edges
		// included: a handle spanning x 0 to 48 accepts x 30 and rejects x 60.
		return isDragEnabled && x >= handle.getLeft() && x <= handle.getRight() && y >= handle.getTop() && y <= handle.getBottom();
	}

	@Override
	public ItemDraggableRange onGetItemDraggableRange(PlaylistViewHolder holder, int position) {
		// any position
		return null;
	}

	/**
	 * Called once the drag is dropped; the drag manager has already moved the rows.
	 */
	@Override
	public void onMoveItem(int fromPosition, int toPosition) {
		// Remove, then insert: codes [A, B, C, D] moved from 0 to 2 give [B, C, A, D].
		adapterList.add(toPosition, adapterList.remove(fromPosition));
	}

	@Override
	public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
		return true;
	}

	/**
	 * Nothing is needed at drag start or end, because onMoveItem alone keeps adapterList in step
	 * with the rows.
	 */
	@Override
	public void onItemDragStarted(int position) {
	}

	@Override
	public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
	}

	/**
	 * Looks up the four row views once per holder, so binding only sets text, visibility and
	 * listeners.
	 */
	static class PlaylistViewHolder extends AbstractDraggableItemViewHolder {
		TextView textViewPlaylistItemDrag;
		TextView textViewPlaylistItemName;
		TextView textViewPlaylistItemArtist;
		TextView textViewPlaylistItemRemove;

		PlaylistViewHolder(View itemView) {
			super(itemView);
			textViewPlaylistItemDrag = (TextView) itemView.findViewById(R.id.textViewPlaylistItemDrag);
			textViewPlaylistItemName = (TextView) itemView.findViewById(R.id.textViewPlaylistItemName);
			textViewPlaylistItemArtist = (TextView) itemView.findViewById(R.id.textViewPlaylistItemArtist);
			textViewPlaylistItemRemove = (TextView) itemView.findViewById(R.id.textViewPlaylistItemRemove);
		}
	}
}
