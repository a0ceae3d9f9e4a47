/*
 * On a MediaPlayer error, queues PeerActionTask(1, owner, peerId) on the owner activity's UI
 * thread. Returning true marks the error as handled, so the player's completion listener is not
 * called.
 */
package app.chat;

import android.media.MediaPlayer;
import kotlin.jvm.internal.Intrinsics;

// Erreur de lecture : la suite est confiée au thread UI de l'activité, pour le pair concerné.
public final class VoiceNoteErrorListener implements MediaPlayer.OnErrorListener {

    public final String peerId;

    public final ChatActivity owner;

    public VoiceNoteErrorListener(ChatActivity owner, String peerId) {
        this.owner = owner;
        this.peerId = peerId;
    }

    @Override
    public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        ChatActivity context = owner;
        Intrinsics.checkNotNullParameter(context, "this$0");
        String voicePeerId = peerId;
        Intrinsics.checkNotNullParameter(voicePeerId, "$peerId");
        PeerActionTask action = new PeerActionTask(1, context, voicePeerId);
        context.activity.runOnUiThread(action);
        return true;
    }

}
