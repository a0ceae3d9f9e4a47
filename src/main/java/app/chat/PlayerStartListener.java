/*
 * Starts playback as soon as preparation finishes.
 */
package app.chat;

import android.media.MediaPlayer;
import kotlin.jvm.internal.Intrinsics;

public final class PlayerStartListener implements MediaPlayer.OnPreparedListener {
    public final MediaPlayer player;

    public PlayerStartListener(MediaPlayer mediaPlayer) {
        this.player = mediaPlayer;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        MediaPlayer mediaPlayer2 = this.player;
        Intrinsics.checkNotNullParameter(mediaPlayer2, "$this_apply");
        // Starts the player captured at construction, not the onPrepared argument.
        mediaPlayer2.start();
    }
}
