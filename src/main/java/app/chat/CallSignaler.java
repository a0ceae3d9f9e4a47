package app.chat;

import com.nordevex.baobab.NearActivity;
import kotlin.jvm.internal.Intrinsics;

/**
 * The internet call's signaler (NearCallManager.signaler). It sends a signal text to a peer in two
 * steps: store it as a local message, then sync the outbox. Both steps need nearStore set up.
 */
public final class CallSignaler {

    public final NearActivity activity;
    /** Set instead of activity when the browser's Near tab holds the calls. */
    public BrowserActivity browser;

    public CallSignaler(NearActivity nearActivity) {
        this.activity = nearActivity;
    }

    public CallSignaler(BrowserActivity browser) {
        this.activity = null;
        this.browser = browser;
    }

    public final void sendText(String peerUserId, String text) {
        Intrinsics.checkNotNullParameter(peerUserId, "peerUserId");
        Intrinsics.checkNotNullParameter(text, "text");
        if (this.browser != null) {
            near.chat.NearMessenger.createLocalMessage(browser.nearStore, peerUserId, text, null, null, 24);
            near.chat.NearMessenger.syncOutbox(browser, browser.nearStore, StatelessCallback.ignoreResult);
            return;
        }
        NearActivity nearActivity = this.activity;
        NearStore nearStore = nearActivity.nearStore;
        if (nearStore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nearStore");
            throw null;
        }
        // Stores the message first, so it is already in the store when syncOutbox runs.
        near.chat.NearMessenger.createLocalMessage(nearStore, peerUserId, text, null, null, 24);
        NearStore nearStore2 = nearActivity.nearStore;
        if (nearStore2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("nearStore");
            throw null;
        }
        near.chat.NearMessenger.syncOutbox(nearActivity, nearStore2, StatelessCallback.ignoreResult);
    }
}
