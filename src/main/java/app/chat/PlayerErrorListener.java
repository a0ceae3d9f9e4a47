/*
 * Handles a MediaPlayer error for the music store. It marks the store neither ready nor playing
 * and shows a short toast naming the current track, or "piste" when there is none. It then
 * notifies the onChange listener if one is set.
 */
package app.chat;

import android.media.MediaPlayer;
import android.widget.Toast;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final HubStore owner;

    public PlayerErrorListener(HubStore hubStore) {
        this.owner = hubStore;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        HubStore hubStore = this.owner;
        Intrinsics.checkNotNullParameter(hubStore, "this$0");
        hubStore.ready = false;
        hubStore.playing = false;
        MusicTrack track = hubStore.current;
        Toast.makeText(hubStore.context, "Lecture impossible : " + (track != null ? track.title : "piste"), Toast.LENGTH_SHORT).show();
        if (hubStore.onChange != null) {
            hubStore.onChange.invoke();
        }
        // Returning true reports the error as handled, so MediaPlayer does not also call its
        // completion listener.
        return true;
    }
}
