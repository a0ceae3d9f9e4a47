/*
 * Handles a tap on a hub conversation row, choosing the conversation or the profile by mode, then
 * asking the activity to redraw through onRefresh.
 */
package app.chat;

import android.view.View;

/** Conversation row of the hub: mode 0 opens the conversation, mode 1 (the avatar) the profile. */
public final class FriendClickListener implements View.OnClickListener {
    public final NearFriend friend;
    public final ChatActivity chat;
    public final int mode;

    public FriendClickListener(NearFriend friend, ChatActivity chat, int mode) {
        this.friend = friend;
        this.chat = chat;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        // Clearing pendingProfileId matters here: a pending profile would otherwise keep the
        // profile on screen instead of the chosen conversation.
        if (this.mode == 0) {
            ChatActivity.pendingProfileId = null;
            ChatActivity.currentPeerId = this.friend.userId;
            ChatActivity.currentPeerName = this.friend.displayName;
        } else {
            ChatCompanion.clearCallState();
            ChatActivity.pendingProfileId = this.friend.userId;
        }
        this.chat.onRefresh.invoke();
    }
}
