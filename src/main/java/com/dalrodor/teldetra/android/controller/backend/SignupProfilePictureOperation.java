/*
 * Runs as a backend operation. doMain posts the picture as a multipart form and reads the user
 * JSON the server answers with. It copies only the photo hash from that answer into the stored
 * user account, then returns the hash.
 */
package com.dalrodor.teldetra.android.controller.backend;

import android.content.Context;

import com.dalrodor.teldetra.android.controller.backend.robocon.JSONConverter;
import com.dalrodor.teldetra.android.controller.managers.UserManager;
import com.dalrodor.teldetra.android.model.Consts;
import com.dalrodor.teldetra.android.model.User;

import java.io.File;

import net.cysalix.android.common.controller.backend.CTHttpResponse;
import net.cysalix.android.common.controller.backend.RequestObserver;
import net.cysalix.android.common.controller.backend.ServerConnection;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;

/**
 * Uploads the user's new profile picture (a JPEG file) and keeps the hash the server gives it.
 */
public class SignupProfilePictureOperation extends TeldetraBaseOperation<String> {

    /** The form field the picture file is sent in. */
    private static final String PICTURE_PART = "picture";

    private File picture;

    /**
     * @param observer
     *            told of the result; registered here, since the caller registers none.
     */
    public SignupProfilePictureOperation(String requestId, File picture, Context context, RequestObserver observer) {
        // false goes in the position where the other operations pass their loading-dialog flag.
        super(requestId, false, context);
        this.picture = picture;
        addRequestObserver(observer);
    }

    @Override
    public String doMain() throws Exception {
        MultipartEntity entity = new MultipartEntity();
        // The picture is labelled image/jpeg whatever the file actually holds.
        entity.addPart(PICTURE_PART, new FileBody(picture, ContentType.create("image/jpeg")));
        CTHttpResponse resp = doRequest("http://api.media-host.example/maz-web/api/user/profile/picture", "POST", null,
                Consts.addControlFieldHeaders(null), entity, ServerConnection.ResponseType.RESP_TYPE_STRING);

        // The server answers the user with the hash of the new picture.
        String photoHash = JSONConverter.parseNewUser(new JSONObject((String) resp.response)).getPhotoHash();
        // The answer must hold an id, or parseNewUser throws before anything is saved. A missing
        // photoHash is stored and returned as null.
        User user = UserManager.getInstance().getUserAccount();
        user.setPhotoHash(photoHash);
        // The stored account is read, changed and saved back, so only its hash changes; every
        // other field of the answer is dropped.
        UserManager.getInstance().saveUserAccount(user);
        return photoHash;
    }
}
