/*
 * doMain fetches the signed-in user's playlists and fills in each one's contents. Only then does
 * it hand the full list to UserManager as the user's playlists; the same list is returned.
 */
package com.dalrodor.teldetra.android.controller.backend.playlistOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.Playlist;

import java.util.List;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONArray;

/**
 * Gets the user's playlists, with their songs' contents, into UserManager (the favorites one
 * apart).
 */
public class ListPlaylistOperation extends TeldetraBaseOperation<List<Playlist>> {

    public ListPlaylistOperation(Object requestID, boolean isShowLoadingDialog, Context context) {
        super(requestID, isShowLoadingDialog, context);
    }

    @Override
    public List<Playlist> doMain() throws Throwable {
        String requestUrl = "http://api.media-host.example/maz-web/api/playlist/list";
        CTHttpResponse resp = doRequest(requestUrl, "GET", "application/json", Consts.addControlFieldHeaders(null), null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);

        List<Playlist> playlists = JSONConverter.parsePlaylistList(new JSONArray((String) resp.response));
        for (Playlist playlist : playlists) {
            downloadPlayListContentCollection(playlist);
        }
        // Stored only after every playlist is loaded, so UserManager never holds lists that carry
        // only content codes. If doMain is left by an exception before this line, the stored
        // playlists stay as they were.
        UserManager.getInstance().setUserPlaylists(playlists);
        return playlists;
    }
}
