/*
 * doMain asks the backend for a friend's playlists, which arrive holding only content codes. It
 * then loads each playlist's contents through the base class and returns the list. Unlike
 * ListPlaylistOperation it stores nothing in UserManager, so a friend's lists never replace the
 * user's own.
 */
package com.dalrodor.teldetra.android.controller.backend.playlistOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.Playlist;

import java.net.URLEncoder;
import java.util.List;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.json.JSONArray;

/**
 * Gets the playlists of one of the user's friends, with their songs' contents.
 */
public class ListFriendPlaylistsOperation extends TeldetraBaseOperation<List<Playlist>> {

    private String friendId;

    public ListFriendPlaylistsOperation(Object requestID, boolean isShowLoadingDialog, Context context, String friendId) {
        super(requestID, isShowLoadingDialog, context);
        this.friendId = friendId;
    }

    @Override
    public List<Playlist> doMain() throws Throwable {
        // The id is URL-encoded, so "a b" is sent as "a+b"; a null id throws from URLEncoder
        // before any request.
        String requestUrl = "http://api.media-host.example/maz-web/api/playlist/friend?friendId="
                + URLEncoder.encode(friendId, "UTF-8");
        CTHttpResponse resp = doRequest(requestUrl, "GET", "application/json", Consts.addControlFieldHeaders(null), null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);

        List<Playlist> playlists = JSONConverter.parsePlaylistList(new JSONArray((String) resp.response));
        // One load per playlist, in the answer's order, so the run takes longer the more playlists
        // the friend has.
        for (Playlist playlist : playlists) {
            downloadPlayListContentCollection(playlist);
        }
        return playlists;
    }
}
