package app.chat;

import kotlin.jvm.internal.Intrinsics;

/**
 * The two-argument constructor always means kind 2. For kinds 0 and 1 peerId names the peer; for
 * kind 2 it is a user id.
 */
public final class PeerActionTask implements Runnable {

    public final String peerId;
    public final int kind;
    public final ChatActivity owner;

    public PeerActionTask(int i, ChatActivity chatScreen, String str) {
        this.kind = i;
        this.owner = chatScreen;
        this.peerId = str;
    }

    public PeerActionTask(ChatActivity chatScreen, String str) {
        this.kind = 2;
        this.peerId = str;
        this.owner = chatScreen;
    }

    @Override
    public final void run() {
        int i = this.kind;
        String str = this.peerId;
        ChatActivity chatScreen = this.owner;
        switch (i) {
            case 0:
                Intrinsics.checkNotNullParameter(chatScreen, "this$0");
                Intrinsics.checkNotNullParameter(str, "$peerId");
                chatScreen.sendTyping(str, true);
                break;
            case 1:
                Intrinsics.checkNotNullParameter(chatScreen, "this$0");
                Intrinsics.checkNotNullParameter(str, "$peerId");
                // On a playback failure the user is told first, then playback for that peer is
                // stopped.
                chatScreen.showToast("Lecture impossible");
                chatScreen.stopPlayback(str);
                break;
            default:
                Intrinsics.checkNotNullParameter(str, "$userId");
                Intrinsics.checkNotNullParameter(chatScreen, "this$0");
                ChatActivity.companion.getClass();
                // A refresh happens only when this user is the open chat or the pending profile.
                if (Intrinsics.areEqual(ChatActivity.currentPeerId, str) || Intrinsics.areEqual(ChatActivity.pendingProfileId, str)) {
                    chatScreen.onRefresh.invoke();
                    break;
                }
                break;
        }
    }
}
