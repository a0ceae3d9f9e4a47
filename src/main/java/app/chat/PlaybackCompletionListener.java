package app.chat;

import android.media.MediaPlayer;
import kotlin.jvm.internal.Intrinsics;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final HubStore owner;

    public PlaybackCompletionListener(HubStore owner) {
        this.owner = owner;
    }

    @Override public final void onCompletion(MediaPlayer mediaPlayer) {
        HubStore owner = this.owner;
        Intrinsics.checkNotNullParameter(owner, "this$0");
        // When the track ends the following one of the queue plays, and the hub is redrawn.
        owner.playing = false;
        owner.next();
        if (owner.onChange != null) {
            owner.onChange.invoke();
        }
    }
}
