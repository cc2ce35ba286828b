/*
 * Builds one POST whose query names either a radio category or a content code. The request has no
 * body and no content type, and returns nothing. Each constructor sets just one of the two fields,
 * and that field decides the query.
 */
package com.dalrodor.teldetra.android.controller.backend.socialOperations;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.TeldetraBaseOperation;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.robbocon.CategoryInfo;

import net.cysalix.android.common.controller.backend.ServerConnection;

/**
 * Logs a play for the social feed: a song played long enough, or a radio channel started. Sent
 * and forgotten: no dialog, and nobody waits for it.
 */
public class PlaySongRadioOperation extends TeldetraBaseOperation<Void> {

    private String contentCode;
    private CategoryInfo radio;

    public PlaySongRadioOperation(Context context, String contentCode) {
        super(null, false, context);
        this.contentCode = contentCode;
    }

    public PlaySongRadioOperation(Context context, CategoryInfo radio) {
        super(null, false, context);
        this.radio = radio;
    }

    @Override
    public Void doMain() throws Throwable {
        // A radio takes precedence when it is set: a radio with catId 7 gives "play?radioId=7".
        // Otherwise the content code is used, so code A12 gives "play?contentId=A12", and a null
        // code is sent as "null".
        String requestUrl = "http://api.media-host.example/maz-web/api/social/play?"
                + (radio != null ? "radioId=" + radio.getCatId() : "contentId=" + contentCode);
        doRequest(requestUrl, "POST", null, Consts.addControlFieldHeaders(null), null,
                ServerConnection.ResponseType.RESP_TYPE_STRING);
        return null;
    }
}
