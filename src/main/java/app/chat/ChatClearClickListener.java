/*
 * Click handler tied to one chat: it clears a piece of ChatActivity's static state and then
 * reopens the same chat through openChat with false as the third argument. Reopening rebuilds the
 * screen without the cleared search filter or reply target.
 */
package app.chat;

import android.view.View;
import kotlin.jvm.internal.Intrinsics;

public final class ChatClearClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick: 0 clears the search query, and any other value clears the
     * pending reply target.
     */
    public final /* synthetic */ int kind;

    public final /* synthetic */ ChatActivity screen;

    public final /* synthetic */ String peerId;

    public final /* synthetic */ String titleName;

    public ChatClearClickListener(ChatActivity chatScreen, String peerId, String titleName, int kind) {
        this.kind = kind;
        this.screen = chatScreen;
        this.peerId = peerId;
        this.titleName = titleName;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(this.screen, "this$0");
                Intrinsics.checkNotNullParameter(this.peerId, "$peerId");
                Intrinsics.checkNotNullParameter(this.titleName, "$titleName");
                // Stores the empty string rather than null, the same value SearchTextWatcher
                // writes for an empty field, so both paths agree on what no query means.
                ChatActivity.searchQuery = "";
                this.screen.openChat(this.peerId, this.titleName, false);
                return;
            default:
                Intrinsics.checkNotNullParameter(this.screen, "this$0");
                Intrinsics.checkNotNullParameter(this.peerId, "$peerId");
                Intrinsics.checkNotNullParameter(this.titleName, "$titleName");
                ChatActivity.replyTo = null;
                this.screen.openChat(this.peerId, this.titleName, false);
                return;
        }
    }
}
