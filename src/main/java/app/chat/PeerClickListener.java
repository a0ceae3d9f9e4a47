/*
 * Click handler that opens a peer's profile in the chat hub: it clears the call state, stores the
 * peer id as pendingProfileId, hides the chat view, shows the hub scroll view and calls onRefresh.
 * Mode 0 does this for any id; every other mode ignores ids starting with "group:", so a group row
 * click does nothing.
 */
package app.chat;

import android.view.View;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class PeerClickListener implements View.OnClickListener {
    public final int mode;
    public final String peerId;
    public final ChatActivity owner;

    public PeerClickListener(int mode, ChatActivity chatActivity, String peerId) {
        this.mode = mode;
        this.peerId = peerId;
        this.owner = chatActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                Intrinsics.checkNotNullParameter(this.peerId, "$peerId");
                Intrinsics.checkNotNullParameter(this.owner, "this$0");
                ChatActivity.companion.getClass();
                ChatCompanion.clearCallState();
                // The id is stored before onRefresh runs, so the refresh can read it.
                ChatActivity.pendingProfileId = this.peerId;
                this.owner.nearChatHost.setVisibility(View.GONE);
                this.owner.hubScroll.setVisibility(View.VISIBLE);
                this.owner.onRefresh.invoke();
                return;
            default:
                Intrinsics.checkNotNullParameter(this.peerId, "$peerId");
                Intrinsics.checkNotNullParameter(this.owner, "this$0");
                // A "group:" id leaves the screen unchanged, e.g. group:abc.
                if (!StringsKt.startsWith(this.peerId, "group:", false)) {
                    ChatActivity.companion.getClass();
                    ChatCompanion.clearCallState();
                    ChatActivity.pendingProfileId = this.peerId;
                    this.owner.nearChatHost.setVisibility(View.GONE);
                    this.owner.hubScroll.setVisibility(View.VISIBLE);
                    this.owner.onRefresh.invoke();
                }
                return;
        }
    }
}
