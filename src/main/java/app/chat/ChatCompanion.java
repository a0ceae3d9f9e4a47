/*
 * Static helpers that read and write ChatActivity's shared static state: a French call status
 * line, a map from resolved peer id to a typing deadline, the composer focus fields and an avatar
 * URL map. markTyping records or clears a deadline and, when that peer's chat is open, posts
 * refreshTypingIndicator to the main handler; that method then reposts itself every 800 ms until
 * the deadline passes. cacheAvatarUrl stores a URL only after normalising the id and trimming the
 * URL.
 */
package app.chat;

import android.view.View;
import android.widget.TextView;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * ChatActivity's companion (ChatActivity.companion): the call status line, the typing marks, the
 * avatar URL cache and the view checks that every ChatActivity shares.
 */
public final class ChatCompanion {

    public ChatCompanion(DefaultConstructorMarker marker) {}

    /**
     * Maps the callState ordinal to a French status line with phase appended, and ordinal 0 gives
     * empty text. The text is stored in ChatActivity.callStatusText whatever peerId is.
     */
    public static final void updateCallStatus(CallPhase callState, String peerId, String phase) {
        String text;
        // Example: ordinal 2 with phase "x" yields "Appel entrant · x"; an ordinal above 3 throws
        // NoWhenBranchMatchedException.
        switch (callState.ordinal()) {
            case 0: text = ""; break;
            case 1: text = "Appel mesh… ".concat(phase); break;
            case 2: text = "Appel entrant · ".concat(phase); break;
            case 3: text = "En appel mesh (BLE) · ".concat(phase); break;
            default: throw new kotlin.NoWhenBranchMatchedException();
        }
        ChatActivity.callStatusText = text;
        String current = ChatActivity.currentPeerId;
        if (current == null || peerId == null) return;
        if (!Intrinsics.areEqual(current, peerId)) return;
    }

    /** Note que le pair est en train d'écrire (pendant 4,5 s) et rafraîchit l'indicateur. */
    public static final void markTyping(@NotNull NearStore store, String peerId, boolean typing) {
        Intrinsics.checkNotNullParameter(store, "store");
        // The id is resolved before use, and refreshTypingIndicator resolves its argument the same
        // way, so writer and reader meet on one map key.
        String resolved = store.resolvePeerId(peerId);
        if (typing) {
            // Stores an absolute deadline, not a duration: a mark at 10,000 ms stores 14,500, and
            // a later mark for the same peer overwrites it.
            ChatActivity.stateMap.put(resolved, System.currentTimeMillis() + (long) 4500);
        } else {
            ChatActivity.stateMap.remove(resolved);
        }
        String current = ChatActivity.currentPeerId;
        if (current == null) return;
        // With no open chat, or an open chat that NearStore.sameIdentity does not match to this
        // peer, nothing is redrawn, though the map entry is still kept.
        if (!NearStore.sameIdentity(current, resolved)) return;
        // The refresh touches the view only on the main handler's thread and receives the open
        // chat's id.
        ChatActivity.mainHandler.post(() -> refreshTypingIndicator(store, current));
    }

    public static final void clearCallState() {
        // After this reset, isViewActive returns false because composerInput is null.
        ChatActivity.composerView = null;
        ChatActivity.composerConversationId = null;
        ChatActivity.composerInput = null;
        ChatActivity.composerReplyId = null;
        ChatActivity.refocusComposer = false;
    }

    /**
     * True only if a composer input exists, no profile is pending, the input is focused and
     * attached to a window, and the composer's conversation id equals the open peer id.
     */
    public static final boolean isViewActive() {
        View field = ChatActivity.composerInput;
        if (field == null) return false;
        if (ChatActivity.pendingProfileId != null) return false;
        if (field.isFocused() && field.isAttachedToWindow()) return Intrinsics.areEqual(ChatActivity.composerConversationId, ChatActivity.currentPeerId);
        return false;
    }

    /** Affiche « X écrit… » tant que le pair est marqué comme en train d'écrire. */
    public static final void refreshTypingIndicator(@NotNull NearStore store, String peerId) {
        TextView view = ChatActivity.typingIndicatorView;
        if (view == null) return;
        // Cancelling the previously scheduled refresh keeps a single 800 ms polling chain; without
        // it, each call would start one more loop.
        Runnable previous = ChatActivity.pendingTask;
        if (previous != null) {
            ChatActivity.mainHandler.removeCallbacks(previous);
        }
        Long expiry = (Long) ChatActivity.stateMap.get(store.resolvePeerId(peerId));
        // A peer with no entry gets 0, which always counts as expired.
        long until = expiry != null ? expiry.longValue() : 0L;
        if (until > System.currentTimeMillis()) {
            String peerName = ChatActivity.currentPeerName;
            if (peerName != null) {
                // A null or blank name falls through to the "…" placeholder text below.
                if ((!StringsKt.isBlank(peerName) ? peerName : null) != null) {
                    view.setText(peerName + " écrit…");
                    view.setVisibility(View.VISIBLE);
                    Runnable expire = () -> refreshTypingIndicator(store, peerId);
                    ChatActivity.pendingTask = expire;
                    // Polls again after 800 ms: with a 4,500 ms deadline the text stays shown and
                    // is hidden at the first poll past the deadline, up to 800 ms late.
                    ChatActivity.mainHandler.postDelayed(expire, 800L);
                    return;
                }
            }
            view.setText("…" + " écrit…");
            view.setVisibility(View.VISIBLE);
            Runnable expire = () -> refreshTypingIndicator(store, peerId);
            ChatActivity.pendingTask = expire;
            ChatActivity.mainHandler.postDelayed(expire, 800L);
        } else {
            // No new task is posted here, so the polling chain ends once the deadline has passed.
            view.setVisibility(View.GONE);
            view.setText("");
        }
    }

    /** Met en cache l'URL de l'avatar d'un utilisateur. */
    public static final void cacheAvatarUrl(String userId, String url) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        String normalized = ContactNormalizer.normalize(userId);
        // When normalize returns null, the raw userId becomes the key.
        String cleanId = normalized != null ? normalized : userId;
        String cleanUrl = url != null ? StringsKt.trim(url).toString() : null;
        if (cleanUrl == null) cleanUrl = "";

        if (!StringsKt.isBlank(cleanId) && StringsKt.startsWith(cleanUrl, "http", false)) {
            ChatActivity.avatarUrls.put(cleanId, cleanUrl);
        }
    }
}
