/*
 * Shows one playlist passed in the intent as a drag-and-drop list, and lets the user rename and
 * reorder it. doOnCreate reads the extras and wires the views. It then either builds the adapter
 * at once or, while the home screen's playlist-list request is still running, shows a loading view
 * and waits for handleRequestFinished to reload the playlist from UserManager before building it.
 * The edit button toggles edit mode. Leaving edit mode copies the adapter's order into the
 * playlist and sends an update request, and when that finishes the title editor is swapped back
 * for the title text. setAdapter replaces the drag manager and wrapped adapter on every call, and
 * onDestroy releases the last one.
 */
package com.dalrodor.teldetra.android.view;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talravia.teldetra.android.R;
import com.dalrodor.teldetra.android.controller.backend.playlistOperations.ListPlaylistOperation;
import com.dalrodor.teldetra.android.controller.backend.playlistOperations.UpdatePlaylistOperation;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Playlist;
import com.dalrodor.teldetra.android.view.Adapters.ContentAdapter;
import com.dalrodor.teldetra.android.view.Adapters.PlaylistAdapter;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.RefactoredDefaultItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;

import net.cysalix.android.common.controller.backend.BaseOperation;
import net.cysalix.android.common.helper.Utilities;

public class PlaylistActivity extends TeldetraBaseActivity {
    /**
     * Request id for the rename/reorder update sent when edit mode is left. Its completion
     * restores the title view.
     */
    public static final Integer REQUEST_ID_UPDATE_PLAYLIST = 0;
    /**
     * Request id whose completion shows a removal toast and rebuilds the adapter from the
     * refreshed playlist.
     */
    public static final Integer REQUEST_ID_UPDATE_PLAYLIST_REMOVE_SONG = 3;
    /**
     * Intent extra key holding the serializable Playlist to show.
     */
    public static String PLAYLIST = "playlist";
    /**
     * Intent extra key. When true, the edit button is set GONE and setAdapter never makes it
     * visible again.
     */
    public static final String BUNDLE_KEY_DISABLE_EDIT_PLAYLIST = "bundleKeyDisableEditInPlaylists";

    /**
     * Read with a default of true when the extra is absent, and passed to the adapter built in
     * initAdapter.
     */
    public static final String SHOW_CONTENT_DELETE = "showContentDelete";
    public static final String IS_FAVORITES_KEY = "isfavorite";
    EditText mtitlePlaylistEditText;
    private TextView textViewNoFavorites;
    ImageView imageViewPlaylistFormCancel, imageViewPlaylistFormEdit;
    TextView textViewPlaylistFormPlaylistTitle;
    RecyclerView listViewPlaylistFormPlaylist;
    /**
     * for advanced list drag and drop
     */
    RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    RecyclerView.Adapter mWrappedAdapter;

    private View loadingViewPlaylist;
    PlaylistAdapter contentAdapter;

    Playlist playlist;
    private boolean isFavorites;
    boolean showContentDelete;
    /**
     * Filled in doOnCreate from the screen width and handed to every PlaylistAdapter built here.
     */
    int screenWidth = 0;
    /**
     * Current edit-mode state, flipped by the edit button and passed to every new adapter so a
     * rebuilt list keeps the mode.
     */
    boolean isEditClicked = false;

    boolean isDisableEditPlaylists = false;

    public PlaylistActivity() {
        // The base class inflates this layout, so the findViewById calls below rely on it.
        super(R.layout.new_playlist);
    }

    @Override
    protected void doOnCreate(Bundle savedInstanceState) {

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isDisableEditPlaylists = bundle.getBoolean(BUNDLE_KEY_DISABLE_EDIT_PLAYLIST);
        }

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.linearLayoutPlaylistMainContent);
        mainLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), UiEngine.Bitmaps.APP_BACKGROUND));
        // May be null if the extra is missing. The title is set only when it is present.
        playlist = (Playlist) getIntent().getSerializableExtra(PLAYLIST);
        isFavorites = getIntent().getBooleanExtra(IS_FAVORITES_KEY, false);
        showContentDelete = getIntent().getBooleanExtra(SHOW_CONTENT_DELETE, true);

        imageViewPlaylistFormCancel = (ImageView) findViewById(R.id.imageViewPlaylistFormCancel);
        textViewPlaylistFormPlaylistTitle = (TextView) findViewById(R.id.textViewPlaylistFormPlaylistTitle);
        imageViewPlaylistFormEdit = (ImageView) findViewById(R.id.imageViewPlaylistFormEdit);
        listViewPlaylistFormPlaylist = (RecyclerView) findViewById(R.id.listViewPlaylistFormPlaylist);
        initRecyclerView();

        mtitlePlaylistEditText = (EditText) findViewById(R.id.titlePlaylistEditText);
        textViewNoFavorites = (TextView) findViewById(R.id.textViewNoFavorites);
        loadingViewPlaylist = findViewById(R.id.loadingViewPlaylist);
        screenWidth = Utilities.getScreenWidth(this);
        // Picks the title font by locale language. Languages other than "en" and "ar" keep the
        // layout's default typeface.
        if (getResources().getConfiguration().locale.getLanguage().equals("en")) {
            textViewPlaylistFormPlaylistTitle.setTypeface(UiEngine.Fonts.MAVEN_PRO_MEDIUM);
        } else if (getResources().getConfiguration().locale.getLanguage().equals("ar")) {
            textViewPlaylistFormPlaylistTitle.setTypeface(UiEngine.Fonts.GE_SS_TEXT_MEDIUM);
        }

        if (playlist != null) {
            setTitleText(playlist.getName());
        }

        if(isDisableEditPlaylists){
            imageViewPlaylistFormEdit.setVisibility(View.GONE);
        }

        // If the playlist-list request is still active, the intent's playlist may be out of date.
        // The activity observes the request and builds the adapter in handleRequestFinished
        // instead.
        ListPlaylistOperation listPlaylistOperation = (ListPlaylistOperation) BaseOperation
                .getActiveOperationByRequestId(HomeActivity.REQUEST_ID_GET_PLAYLISTS);
        if (listPlaylistOperation == null) {
            initAdapter();
        } else {
            loadingViewPlaylist.setVisibility(View.VISIBLE);
            listPlaylistOperation.addRequestObserver(this);
        }
    }

    private void setTitleText(String title) {
        textViewPlaylistFormPlaylistTitle.setText(Utilities.getFirstLetterCapitalized(title));
    }

    /**
     * Sets up the layout manager and animator. The drag manager created here is only a
     * placeholder: setAdapter releases it and attaches a fresh one.
     */
    private void initRecyclerView() {
        // Linear Layout Manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        listViewPlaylistFormPlaylist.setLayoutManager(layoutManager);

        /**
         * Drag and drop manager
         */
        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        mRecyclerViewDragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) getResources()
                .getDrawable(R.drawable.material_shadow_z3));

        GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();
        listViewPlaylistFormPlaylist.setItemAnimator(animator);
    }

    /**
     * Builds the adapter from the current playlist and edit state, then decides which view to
     * show. For example, a favorites playlist with 0 items gives showList false, so the "no
     * favorites" text is shown instead of the list. A non-favorites playlist always shows the
     * list.
     */
    private void initAdapter() {
        setTitleText(playlist.getName());
        contentAdapter = new PlaylistAdapter(this, playlist.getContentList(), isEditClicked, screenWidth,
                listViewPlaylistFormPlaylist, ContentAdapter.CallingScreen.PLAYLIST, showContentDelete, playlist);
        contentAdapter.setPlaylistId(playlist.getId());
        setAdapter();
        boolean playlistHasItems = (playlist.getContentList().getContentList().size() > 0) ? true : false;
        boolean showList = true;
        if (isFavorites && !playlistHasItems) {
            showList = false;
        }
        handlePlaylistVisibility(showList);
        // Listeners are set only here, after contentAdapter exists, so the edit button's handler
        // never sees a null adapter.
        handleButtonsEvents();
    }

    private void setAdapter() {
        try {
            // Each call builds a new drag manager, because the wrapped adapter is created by, and
            // bound to, the manager that wraps it; the one before is released from the list.
            if (mRecyclerViewDragDropManager != null) {
                mRecyclerViewDragDropManager.release();
            }
            mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
            mRecyclerViewDragDropManager.setDraggingItemShadowDrawable((NinePatchDrawable) getResources()
                    .getDrawable(R.drawable.material_shadow_z3));
            mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(contentAdapter);
            // Clearing the adapter first detaches the previous wrapped adapter before the new one
            // is set.
            listViewPlaylistFormPlaylist.setAdapter(null);
            listViewPlaylistFormPlaylist.setAdapter(mWrappedAdapter);

            GeneralItemAnimator animator = new RefactoredDefaultItemAnimator();
            listViewPlaylistFormPlaylist.setItemAnimator(animator);
            // Attached after the adapter is set. A failure anywhere in this block is only logged,
            // and the edit-button visibility below is still updated.
            mRecyclerViewDragDropManager.attachRecyclerView(listViewPlaylistFormPlaylist);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A favorites list with 0 or 1 item hides the edit button; INVISIBLE keeps its layout
        // space so the header does not shift. A read-only playlist keeps it hidden.
        if (contentAdapter.getItemCount() < 2 && isFavorites) {
            imageViewPlaylistFormEdit.setVisibility(View.INVISIBLE);
        } else if (!isDisableEditPlaylists) {
            imageViewPlaylistFormEdit.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A true value shows the list and hides the empty text, and false does the reverse, so exactly
     * one of the two is visible.
     */
    private void handlePlaylistVisibility(boolean visibility) {
        listViewPlaylistFormPlaylist.setVisibility(visibility ? View.VISIBLE : View.GONE);
        textViewNoFavorites.setVisibility(!visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pushes the playlist's current content into the adapter when the screen starts again.
        // This is skipped while the adapter is still awaiting the playlist-list request.
        if (contentAdapter != null && playlist != null) {
            contentAdapter.updateContentCollection(playlist.getContentList());
        }
    }

    private void handleButtonsEvents() {

        imageViewPlaylistFormCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imageViewPlaylistFormEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Leaving edit mode restores the unselected icon, then sends the edited title and
                // the adapter's current order to the backend.
                if (isEditClicked) {
                    isEditClicked = false;
                    TypedValue typedValue = new TypedValue();
                    getTheme().resolveAttribute(R.attr.playlist_unselected_btn, typedValue, true);
                    imageViewPlaylistFormEdit.setImageResource(typedValue.resourceId);
                    if (mtitlePlaylistEditText.getText().toString() != null) {
                        // Copies the on-screen order into the playlist before getSongList is read
                        // for the request.
                        playlist.updateSongList(contentAdapter.adapterList);
                        UpdatePlaylistOperation updatePlaylistOperation = new UpdatePlaylistOperation(
                                REQUEST_ID_UPDATE_PLAYLIST, true, PlaylistActivity.this, playlist.getId(),
                                mtitlePlaylistEditText.getText().toString(), playlist.getSongList());
                        updatePlaylistOperation.addRequestObserver(PlaylistActivity.this);
                        updatePlaylistOperation.execute();
                    }
                    // Stops any drag still in progress, so the list does not keep a half-moved row
                    // once edit mode ends.
                    mRecyclerViewDragDropManager.cancelDrag();
                } else {
                    // Entering edit mode prefills the editor with the shown title. For favorites
                    // the editor stays hidden and the fixed title remains, so only the order can
                    // change.
                    isEditClicked = true;
                    TypedValue typedValue = new TypedValue();
                    getTheme().resolveAttribute(R.attr.playlist_selected_btn, typedValue, true);
                    imageViewPlaylistFormEdit.setImageResource(typedValue.resourceId);
                    // title edit text view
                    mtitlePlaylistEditText.setVisibility(isFavorites ? View.GONE : View.VISIBLE);
                    mtitlePlaylistEditText.setText(textViewPlaylistFormPlaylistTitle.getText().toString());
                    textViewPlaylistFormPlaylistTitle.setVisibility(isFavorites ? View.VISIBLE : View.GONE);

                }
                // The adapter learns the new mode first. setAdapter then rebuilds the drag
                // wrapper, and dragging is enabled or disabled on the adapter only after that.
                contentAdapter.setIsEditClicked(isEditClicked);
                contentAdapter.notifyDataSetChanged();
                setAdapter();
                contentAdapter.setDragEnabled(isEditClicked);
            }
        });

    }

    @Override
    public void handleRequestFinished(Object requestId, Throwable exception, Object resultObject) {
        // Successful results are dispatched by request id. Any exception goes to the base class at
        // the else branch.
        if (exception == null) {
            if (requestId.equals(HomeActivity.REQUEST_ID_GET_PLAYLISTS)) {
                // Reloads the playlist by id. If no playlist has that id, it falls back to the
                // user's favorite playlist before building the adapter.
                playlist = UserManager.getInstance().getPlaylist(playlist.getId());
                if (playlist == null) {
                    playlist = UserManager.getInstance().getFavoritePlaylist();
                }
                initAdapter();
                loadingViewPlaylist.setVisibility(View.GONE);
            } else if (requestId == REQUEST_ID_UPDATE_PLAYLIST) {
                // The update has succeeded, so the editor is hidden and its text becomes the
                // displayed, capitalized title.
                mtitlePlaylistEditText.setVisibility(View.GONE);
                textViewPlaylistFormPlaylistTitle.setVisibility(View.VISIBLE);
                setTitleText(mtitlePlaylistEditText.getText().toString());
            } else if (requestId == REQUEST_ID_UPDATE_PLAYLIST_REMOVE_SONG) {
                // After a removal, the playlist is reloaded and a new adapter is built with delete
                // shown regardless of the SHOW_CONTENT_DELETE extra. The new adapter then replaces
                // the old one through setAdapter.
                Toast.makeText(this, getString(R.string.remove_success), Toast.LENGTH_SHORT).show();
                playlist = UserManager.getInstance().getPlaylist(playlist.getId());
                if (contentAdapter != null)
                    contentAdapter.notifyDataSetChanged();
                contentAdapter = new PlaylistAdapter(this, playlist.getContentList(), isEditClicked, screenWidth,
                        listViewPlaylistFormPlaylist, ContentAdapter.CallingScreen.PLAYLIST, true, playlist);
                contentAdapter.setPlaylistId(playlist.getId());
                setAdapter();
            }
        } else {
            super.handleRequestFinished(requestId, exception, resultObject);
        }
    }

    @Override
    protected void onDestroy() {
        // The drag manager is released and cleared before super.onDestroy, and drawables are
        // unbound from the container afterwards.
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }
        super.onDestroy();
        unbindDrawables(findViewById(R.id.layoutMainContainerPlaylist));
    }

    @Override
    protected void onPause() {
        // The manager is non-null here, because doOnCreate creates it and only onDestroy, which
        // comes after onPause, clears it.
        mRecyclerViewDragDropManager.cancelDrag();
        super.onPause();
    }

}
