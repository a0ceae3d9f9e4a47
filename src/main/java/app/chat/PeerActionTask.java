/*
 * Runs one deferred action for a peer on the chat screen, chosen by kind. Kind 0 sends a typing
 * signal, and kind 1 reports a playback failure and stops playback for that peer. Any other value
 * refreshes the screen. The two-argument constructor fixes kind at 2.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class PeerActionTask implements Runnable {

    public final String peerId;
    public final int kind;
    public final ChatActivity owner;

    public PeerActionTask(int kind, ChatActivity chatScreen, String peerId) {
        this.kind = kind;
        this.owner = chatScreen;
        this.peerId = peerId;
    }

    public PeerActionTask(ChatActivity chatScreen, String peerId) {
        this.kind = 2;
        this.peerId = peerId;
        this.owner = chatScreen;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        String peerId = this.peerId;
        ChatActivity chatScreen = this.owner;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(chatScreen, "this$0");
                Intrinsics.checkNotNullParameter(peerId, "$peerId");
                chatScreen.sendTyping(peerId, true);
                break;
            case 1:
                Intrinsics.checkNotNullParameter(chatScreen, "this$0");
                Intrinsics.checkNotNullParameter(peerId, "$peerId");
                chatScreen.showToast("Lecture impossible");
                // The toast is shown before playback for the peer is stopped.
                chatScreen.stopPlayback(peerId);
                break;
            default:
                Intrinsics.checkNotNullParameter(peerId, "$userId");
                Intrinsics.checkNotNullParameter(chatScreen, "this$0");
                ChatActivity.companion.getClass();
                // Refreshes only when the peer is the open conversation or the pending profile, so
                // an event for any other peer leaves the screen unchanged.
                if (Intrinsics.areEqual(ChatActivity.currentPeerId, peerId) || Intrinsics.areEqual(ChatActivity.pendingProfileId, peerId)) {
                    chatScreen.onRefresh.invoke();
                    break;
                }
                break;
        }
    }
}
