package app.chat;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final HubStore owner;

    public PlaybackCompletionListener(HubStore owner) {
        this.owner = owner;
    }

    @Override public final void onCompletion(MediaPlayer mediaPlayer) {
        HubStore owner = this.owner;
        z2.i_2.m(owner, "this$0");
        // Only the flag is reset when the track ends; the player itself is not released here.
        owner.playing = false;
    }
}
