/*
 * Finishes a conversation sync once the better peer id is known. If the user is still on the
 * conversation, it is moved to better and reopened. At most one toast is then chosen from the pull
 * and thread results.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

import near.chat.NearMessenger;

public final class PeerSelectionTask implements Runnable {
    /**
     * The id the conversation continues under; when it equals peerId no switch happens, though the
     * chat is still reopened.
     */
    public final String better;
    public final String peerId;
    public final ChatActivity chat;
    public final String titleName;
    public final CloudResult pullRes;
    public final CloudResult threadRes;

    public PeerSelectionTask(String better, String peerId, ChatActivity chat, String titleName, CloudResult pullRes, CloudResult threadRes) {
        this.better = better;
        this.peerId = peerId;
        this.chat = chat;
        this.titleName = titleName;
        this.pullRes = pullRes;
        this.threadRes = threadRes;
    }

    @Override
    public final void run() {
        String better = this.better;
        Intrinsics.checkNotNullParameter(better, "$better");
        String peerId = this.peerId;
        Intrinsics.checkNotNullParameter(peerId, "$peerId");
        ChatActivity chat = this.chat;
        Intrinsics.checkNotNullParameter(chat, "this$0");
        String titleName = this.titleName;
        Intrinsics.checkNotNullParameter(titleName, "$titleName");
        CloudResult pullRes = this.pullRes;
        Intrinsics.checkNotNullParameter(pullRes, "$pullRes");
        CloudResult threadRes = this.threadRes;
        Intrinsics.checkNotNullParameter(threadRes, "$threadRes");
        // A sync that ends after the user left this conversation (for the hub, a profile or another
        // conversation) does not bring it back.
        boolean stillOpen = ChatActivity.pendingProfileId == null
                && (Intrinsics.areEqual(ChatActivity.currentPeerId, peerId) || Intrinsics.areEqual(ChatActivity.currentPeerId, better));
        if (stillOpen && !Intrinsics.areEqual(better, peerId)) {
            ChatActivity.currentPeerId = better;
        }
        if (stillOpen) chat.openChat(better, titleName, false);
        // A network error or a failure on either result shows nothing. A thread result with count
        // above 0 shows its message; otherwise the pull message shows only when its count is
        // positive. For example, both ok with thread count 0 and pull count 3 shows
        // pullRes.message.
        String msg = pullRes.message;
        if (!pullRes.ok && NearMessenger.isNetworkError(msg)) {
            msg = null;
        } else {
            String threadMsg = threadRes.message;
            if (!threadRes.ok && NearMessenger.isNetworkError(threadMsg)) {
                msg = null;
            } else if (!pullRes.ok || !threadRes.ok) {
                msg = null;
            } else if (threadRes.count > 0) {
                msg = threadMsg;
            } else if (pullRes.count <= 0) {
                msg = null;
            }
        }
        // The toast shows even when the conversation was not reopened.
        if (msg != null) {
            chat.showToast(msg);
        }
    }
}
