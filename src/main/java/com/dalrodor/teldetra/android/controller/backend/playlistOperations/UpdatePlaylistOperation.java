/*
 * doMain writes the new title and song order as JSON and posts it. It treats the server's answer
 * as the playlist now kept: its contents are loaded and it replaces the copy in UserManager
 * through saveUpdatedPlaylist. Entries are sent only as content codes, so nothing else a
 * PlaylistEntry holds reaches the server.
 */
package com.dalrodor.teldetra.android.controller.backend.playlistOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.Playlist;
import com.dalrodor.teldetra.android.model.PlaylistEntry;

import java.util.List;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.commons.io.Charsets;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Saves a playlist's title and the order of its songs, and puts the playlist the server kept in
 * UserManager.
 */
public class UpdatePlaylistOperation extends TeldetraBaseOperation<Playlist> {

    private String playlistId;
    private String name;
    private List<PlaylistEntry> entries;

    public UpdatePlaylistOperation(Object requestID, boolean isShowLoadingDialog, Context context, String playlistId,
            String name, List<PlaylistEntry> entries) {
        super(requestID, isShowLoadingDialog, context);
        this.playlistId = playlistId;
        this.name = name;
        // The list is kept as given and read only when doMain runs, so any change made to it
        // before then is sent.
        this.entries = entries;
    }

    @Override
    public Playlist doMain() throws Throwable {
        String requestUrl = "http://api.media-host.example/maz-web/api/playlist/update";
        // For id "p1", name "Road" and entries with codes a and b, the body is
        // {"id":"p1","name":"Road","contentCodes":["a","b"]}. A null name is sent as JSON null.
        JSONObject requestJsonObject = JSONConverter.formUpdatePlaylistJson(playlistId, name, entries);
        // Encoded as UTF-8, so titles in non-Latin scripts such as Arabic keep their characters.
        StringEntity requestEntityString = new StringEntity(requestJsonObject.toString(), Charsets.UTF_8.name());
        requestEntityString.setContentType("application/json");
        CTHttpResponse resp = doRequest(requestUrl, "POST", "application/json", Consts.addControlFieldHeaders(null),
                requestEntityString, ServerConnection.ResponseType.RESP_TYPE_STRING);

        // The answer, not the local entries, decides what is saved, so the server's version wins
        // where the two differ.
        Playlist playlist = JSONConverter.parsePlaylist(new JSONObject((String) resp.response));
        downloadPlayListContentCollection(playlist);
        UserManager.getInstance().saveUpdatedPlaylist(playlist);
        return playlist;
    }
}
