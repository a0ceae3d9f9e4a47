/*
 * A Runnable with two jobs, selected by which constructor built it. Kind 0 follows an image
 * download. It drops the message id from ChatActivity.requestedImageDownloads and, if the file
 * exists and the open chat is that message's peer, reopens the chat so it is drawn again. Kind 1
 * plays a voice message. It shows a toast when the file is missing; otherwise it opens the peer's
 * chat and toggles playback of the file. Both kinds read the shared static currentPeerId and
 * currentPeerName of ChatActivity.
 */
package app.chat;

import java.io.File;
import kotlin.jvm.internal.Intrinsics;

public final class MessageRunnable implements Runnable {

    public final int kind;

    public final NearMessage message;

    public final String path;

    public final ChatActivity chat;

    /**
     * The argument order (message, path, chat) selects kind 0.
     */
    public MessageRunnable(NearMessage nearMessage, String path, ChatActivity chatActivity) {
        this.kind = 0;
        this.message = nearMessage;
        this.path = path;
        this.chat = chatActivity;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String path = this.path;
        ChatActivity chatActivity = this.chat;
        NearMessage nearMessage = this.message;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(nearMessage, "$msg");
                Intrinsics.checkNotNullParameter(chatActivity, "this$0");
                // The id is removed whether or not the download produced a file.
                ChatActivity.requestedImageDownloads.remove(nearMessage.id);
                // A null path, a missing file or a directory ends the run with no redraw.
                if (path != null && new File(path).isFile()) {
                    ChatCompanion chatCompanion = ChatActivity.companion;
                    // Only redraws when the chat being viewed belongs to the message's peer, so
                    // downloads for other peers change nothing on screen.
                    if (Intrinsics.areEqual(ChatActivity.currentPeerId, nearMessage.peerId)) {
                        String peerId = nearMessage.peerId;
                        String peerName = ChatActivity.currentPeerName;
                        // Falls back to a looked-up display name when no current peer name is
                        // held.
                        if (peerName == null) {
                            peerName = ChatActivity.displayNameFor(chatActivity, peerId);
                        }
                        chatActivity.openChat(peerId, peerName, false);
                        break;
                    }
                }
                break;
            default:
                Intrinsics.checkNotNullParameter(chatActivity, "this$0");
                Intrinsics.checkNotNullParameter(nearMessage, "$msg");
                // A null path, a missing file or a directory counts as not downloaded.
                if (path == null || !new File(path).isFile()) {
                    ChatCompanion chatCompanion2 = ChatActivity.companion;
                    chatActivity.showToast("Vocal non téléchargé — synchronisez (↻)");
                    break;
                } else {
                    ChatCompanion chatCompanion3 = ChatActivity.companion;
                    String peerName = ChatActivity.currentPeerName;
                    String peerId = nearMessage.peerId;
                    if (peerName == null) {
                        peerName = ChatActivity.displayNameFor(chatActivity, peerId);
                    }
                    // The chat is opened before playback is toggled, with the message's own peer
                    // id.
                    chatActivity.openChat(peerId, peerName, false);
                    chatActivity.togglePlayback(nearMessage.id, path, peerId);
                    break;
                }
        }
    }

    /**
     * The argument order (path, chat, message) selects kind 1.
     */
    public MessageRunnable(String path, ChatActivity chatActivity, NearMessage nearMessage) {
        this.kind = 1;
        this.path = path;
        this.chat = chatActivity;
        this.message = nearMessage;
    }
}
