/*
 * Relays the end of a chat media playback to the UI thread. onCompletion ignores its MediaPlayer
 * argument and posts, through the activity, a TripleRunnable of kind 6 built from the stored chat,
 * player and peer id.
 */
package app.chat;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class ChatPlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final ChatActivity chat;
    public final MediaPlayer player;
    public final String peerId;

    public ChatPlaybackCompletionListener(ChatActivity chatActivity, MediaPlayer mediaPlayer, String peerId) {
        this.chat = chatActivity;
        this.player = mediaPlayer;
        this.peerId = peerId;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        ChatActivity chat = this.chat;
        Intrinsics.checkNotNullParameter(chat, "this$0");
        MediaPlayer player = this.player;
        Intrinsics.checkNotNullParameter(player, "$player");
        String peerId = this.peerId;
        Intrinsics.checkNotNullParameter(peerId, "$peerId");
        // The stored player, not the callback argument, is handed on.
        TripleRunnable playbackFinishedRunnable = new TripleRunnable(chat, player, peerId, 6);
        chat.activity.runOnUiThread(playbackFinishedRunnable);
    }
}
