/*
 * Immutable holder for the chat screen's sync state: sign-in flag, unread count, email hint,
 * message list, sync error and message, whether the data came from cache, and when it was last
 * checked. A new state is made with copy, whose bitmask picks which fields keep the old value, or
 * with the mask constructor, whose bitmask picks which fields fall back to defaults. equals
 * compares all eight fields, so two states built from the same values are equal even when they are
 * different objects.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChatState {
    public final boolean signedIn;
    public final int unreadCount;
    public final String emailHint;
    /**
     * Must be non-null for hashCode, which calls messages.hashCode() without a null check; the
     * default path fills it with EmptyList.
     */
    public final List<EmailSummary> messages;
    public final String syncError;
    public final String syncMessage;
    public final boolean fromCache;
    /**
     * Boxed, so null is a valid value; equals and hashCode treat null separately.
     */
    public final Long lastCheckedAt;

    public ChatState() {
        // Mask 255 sets all eight bits, so every argument here is ignored and the state becomes
        // false, 0, null, EmptyList, null, null, false, null.
        this(false, 0, null, null, null, null, false, null, 255, null);
    }

    public ChatState(boolean signedIn, int unreadCount, String emailHint, List<EmailSummary> messages, String syncError, String syncMessage, boolean fromCache, Long lastCheckedAt) {
        this.signedIn = signedIn;
        this.unreadCount = unreadCount;
        this.emailHint = emailHint;
        this.messages = messages;
        this.syncError = syncError;
        this.syncMessage = syncMessage;
        this.fromCache = fromCache;
        this.lastCheckedAt = lastCheckedAt;
    }

    /**
     * Bits 1 through 128 of mask map to the fields in declaration order. A set bit keeps the value
     * from chatState, and a clear bit takes the argument. Example: mask = 254 replaces only signedIn
     * with newSignedIn.
     */
    public static ChatState copy(ChatState chatState, boolean newSignedIn, int newUnreadCount, ArrayList newMessages, String newSyncError, String newSyncMessage, boolean newFromCache, Long newLastCheckedAt, int mask) {
        boolean signedIn;
        int unreadCount;
        String emailHint;
        List messages;
        String syncError;
        String syncMessage;
        boolean fromCache;
        Long lastCheckedAt;
        if ((mask & 1) != 0) {
            signedIn = chatState.signedIn;
        } else {
            signedIn = newSignedIn;
        }
        if ((mask & 2) != 0) {
            unreadCount = chatState.unreadCount;
        } else {
            unreadCount = newUnreadCount;
        }
        if ((mask & 4) != 0) {
            emailHint = chatState.emailHint;
        } else {
            // No argument carries a new hint, so clearing bit 4 sets emailHint to null instead of
            // replacing it with a new value.
            emailHint = null;
        }
        if ((mask & 8) != 0) {
            messages = chatState.messages;
        } else {
            // The replacement list must be passed as an ArrayList, although the field itself
            // accepts any List.
            messages = newMessages;
        }
        if ((mask & 16) != 0) {
            syncError = chatState.syncError;
        } else {
            syncError = newSyncError;
        }
        if ((mask & 32) != 0) {
            syncMessage = chatState.syncMessage;
        } else {
            syncMessage = newSyncMessage;
        }
        if ((mask & 64) != 0) {
            fromCache = chatState.fromCache;
        } else {
            fromCache = newFromCache;
        }
        if ((mask & 128) != 0) {
            lastCheckedAt = chatState.lastCheckedAt;
        } else {
            lastCheckedAt = newLastCheckedAt;
        }
        // The chosen messages reference is stored as is, so with bit 8 set the old and the new
        // state share one list object.
        return new ChatState(signedIn, unreadCount, emailHint, messages, syncError, syncMessage, fromCache, lastCheckedAt);
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ChatState)) {
            return false;
        }
        ChatState chatState = (ChatState) other;
        if (this.signedIn != chatState.signedIn) {
            return false;
        }
        if (this.unreadCount != chatState.unreadCount) {
            return false;
        }
        // Intrinsics.areEqual is null-safe, so two null hints count as equal; the messages list is
        // compared element by element through List.equals.
        if (!Intrinsics.areEqual(this.emailHint, chatState.emailHint)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.messages, chatState.messages)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.syncError, chatState.syncError)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.syncMessage, chatState.syncMessage)) {
            return false;
        }
        if (this.fromCache != chatState.fromCache) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lastCheckedAt, chatState.lastCheckedAt)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Each field is folded in with the usual multiply-by-31 chain, and int overflow wraps
        // silently. Example: signedIn=false, unreadCount=0 gives (1237*31+0)*31 = 1188757 after
        // the second step.
        int hashCode = Boolean.hashCode(this.signedIn) * 31;
        int hashCode2 = (Integer.hashCode(this.unreadCount) + hashCode) * 31;
        String emailHint = this.emailHint;
        // A null string contributes 0, so a null hint and a string whose hash is 0 give the same
        // partial result.
        int hashCode3 = (hashCode2 + (emailHint == null ? 0 : emailHint.hashCode())) * 31;
        int hashCode4 = (this.messages.hashCode() + hashCode3) * 31;
        String syncError = this.syncError;
        int hashCode5 = (hashCode4 + (syncError == null ? 0 : syncError.hashCode())) * 31;
        String syncMessage = this.syncMessage;
        int hashCode6 = (hashCode5 + (syncMessage == null ? 0 : syncMessage.hashCode())) * 31;
        int hashCode7 = (Boolean.hashCode(this.fromCache) + hashCode6) * 31;
        Long lastCheckedAt = this.lastCheckedAt;
        return hashCode7 + (lastCheckedAt != null ? lastCheckedAt.hashCode() : 0);
    }

    @Override // java.lang.Object
    public final String toString() {
        // The label printed is "State(", so logs show State(...) rather than the class name.
        return "State(signedIn=" + this.signedIn + ", unreadCount=" + this.unreadCount + ", emailHint=" + this.emailHint + ", messages=" + this.messages + ", syncError=" + this.syncError + ", syncMessage=" + this.syncMessage + ", fromCache=" + this.fromCache + ", lastCheckedAt=" + this.lastCheckedAt + ")";
    }

    /**
     * Here a set bit in mask means "use the default" for that field. Bit 8 turns a missing messages
     * list into EmptyList.
     */
    public ChatState(boolean signedIn, int unreadCount, String emailHint, List messages, String syncError, String syncMessage, boolean fromCache, Long lastCheckedAt, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Each ternary tests one bit independently. Example: mask = 9 sets bits 1 and 8, so
        // signedIn becomes false and messages becomes EmptyList, while the other six fields come
        // from the arguments.
        this((mask & 1) != 0 ? false : signedIn, (mask & 2) != 0 ? 0 : unreadCount, (mask & 4) != 0 ? null : emailHint, (mask & 8) != 0 ? EmptyList.INSTANCE : messages, (mask & 16) != 0 ? null : syncError, (mask & 32) != 0 ? null : syncMessage, (mask & 64) != 0 ? false : fromCache, (mask & 128) != 0 ? null : lastCheckedAt);
    }
}
