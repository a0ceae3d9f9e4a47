/*
 * Runs a story upload as a no-argument Kotlin function. It uploads the photo file as JPEG media,
 * then posts a story that refers to the returned media id. An exception in the upload, the profile
 * load or the post becomes a failed CloudResult carrying the exception text.
 */
package app.chat;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import near.chat.NearMessenger;

import org.json.JSONObject;

/**
 * Publishes a story from a gallery photo: POST {base}/v1/media, then POST {base}/v1/stories
 * {userId, mediaId, text, displayName}; calls back with a CloudResult.
 */
public final class CloudUploadTask extends Lambda implements Function0 {
    public final String path;
    public final String baseUrl;
    public final NearStore store;
    public final Function1 callback;

    public CloudUploadTask(String path, String baseUrl, NearStore store, Function1 callback) {
        super(0);
        this.path = path;
        this.baseUrl = baseUrl;
        this.store = store;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        try {
            // The upload has to finish first, because its returned id goes into the story body.
            String mediaId = NearMessenger.uploadMedia(this.store, this.baseUrl, new File(this.path), "image/jpeg");
            NearProfile profile = this.store.loadProfile();
            // The story text is always empty, so only the photo is published.
            JSONObject body = new JSONObject().put("userId", profile.userId).put("mediaId", mediaId).put("text", "")
                    .put("displayName", profile.displayName);
            NearMessenger.sendJson("POST", this.baseUrl + "/v1/stories", this.store, body);
            // Success reports a count of 1, for the one story posted.
            this.callback.invoke(new CloudResult(true, "Story publiée (24 h)", 1));
        } catch (Exception e) {
            this.callback.invoke(new CloudResult(false, "Story non publiée : " + e.getMessage(), 0));
        }
        // The outcome goes through the callback, so the return value is only Unit.
        return Unit.INSTANCE;
    }
}
