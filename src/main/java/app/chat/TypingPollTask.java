package app.chat;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;

import near.chat.NearMessenger;

import org.json.JSONObject;

/**
 * Kind 4: the typing poll of an open one-to-one conversation. Posted 1.2 s after the conversation
 * is drawn, it asks the server on a worker thread whether the peer is typing to us and hands the
 * answer to PendingActionCallback, which marks the typing state and posts this task again 2.5 s
 * later. It stops once another conversation (or none) is open, or a newer poll replaced it.
 */
public final class TypingPollTask implements Runnable {
    public final ChatActivity chat;
    public final String conversationId;
    public final int kind;

    public TypingPollTask(ChatActivity chat, String conversationId, int kind) {
        this.chat = chat;
        this.conversationId = conversationId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // A newer render started its own poll: this older loop ends here.
        if (ChatActivity.presenceCheck != this || !Objects.equals(ChatActivity.currentPeerId, this.conversationId)) {
            return;
        }
        final NearStore store = this.chat.store;
        final String peerId = this.conversationId;
        final PendingActionCallback callback = new PendingActionCallback(this.chat, peerId, this);
        ThreadsKt.thread(true, false, null, null, -1, () -> {
            callback.invoke(fetchTyping(store, peerId));
            return Unit.INSTANCE;
        });
    }

    /**
     * GET /v1/typing?userId=me&peerId=peer, answered {"typing": true|false}. Any failure, or no
     * server URL, counts as not typing, so the poll goes on.
     */
    public static boolean fetchTyping(NearStore store, String peerId) {
        try {
            String base = NearMessenger.baseUrl(store);
            if (base.isEmpty()) {
                return false;
            }
            String url = base + "/v1/typing?userId=" + NearMessenger.enc(store.loadProfile().userId)
                    + "&peerId=" + NearMessenger.enc(peerId);
            // Short timeouts, as for the PUT side: a late answer is worth nothing.
            byte[] body = NearMessenger.http("GET", url, store, null, null, 4000);
            return new JSONObject(new String(body, StandardCharsets.UTF_8)).optBoolean("typing", false);
        } catch (Exception e) {
            return false;
        }
    }
}
