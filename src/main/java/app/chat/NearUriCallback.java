/*
 * Routes an activity result to one of five static NearActivity handlers, chosen by kind. It casts
 * the result to the type that handler takes: a Uri for kinds 0 to 2, a Map for kind 3, and a
 * Boolean for any other kind. A kind paired with the wrong result contract throws
 * ClassCastException here.
 */
package app.chat;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import com.nordevex.baobab.NearActivity;

import java.util.Map;

public final class NearUriCallback implements ActivityResultCallback {

    public final int kind;

    public final NearActivity activity;

    public NearUriCallback(NearActivity nearActivity, int kind) {
        this.kind = kind;
        this.activity = nearActivity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 0:
                // The Uri is passed through as given, so a cancelled pick arrives at the handler
                // as null.
                NearActivity.onAvatarPicked(this.activity, (Uri) result);
                return;
            case 1:
                NearActivity.onGalleryPicked(this.activity, (Uri) result);
                return;
            case 2:
                NearActivity.onChatMediaPicked(this.activity, (Uri) result);
                return;
            case 3:
                NearActivity.onNearPermissionsResult(this.activity, (Map) result);
                return;
            // Covers kind 4 and any higher value.
            default:
                NearActivity.onRecordAudioResult(this.activity, (Boolean) result);
                return;
        }
    }
}
