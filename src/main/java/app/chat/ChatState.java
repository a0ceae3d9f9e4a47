package app.chat;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable state snapshot. equals, hashCode and toString all cover the same eight fields.
 */
public final class ChatState {
    public final boolean signedIn;
    public final int unreadCount;
    public final String emailHint;
    public final List<EmailSummary> messages;
    public final String syncError;
    public final String syncMessage;
    public final boolean fromCache;
    public final Long lastCheckedAt;

    /**
     * Mask 255 sets all eight default bits, so every field takes its default: false, 0, null, or
     * the empty list for messages.
     */
    public ChatState() {
        this(false, 0, null, null, null, null, false, null, 255, null);
    }

    public ChatState(boolean z, int i, String str, List<EmailSummary> list, String str2, String str3, boolean z2, Long l) {
        this.signedIn = z;
        this.unreadCount = i;
        this.emailHint = str;
        this.messages = list;
        this.syncError = str2;
        this.syncMessage = str3;
        this.fromCache = z2;
        this.lastCheckedAt = l;
    }

    /**
     * Bits 1 through 128 of i2 map to the fields in declaration order. A set bit keeps the value
     * from chatState, and a clear bit takes the argument. Example: i2 = 254 replaces only signedIn
     * with z.
     */
    public static ChatState copy$default(ChatState chatState, boolean z, int i, ArrayList arrayList, String str, String str2, boolean z2, Long l, int i2) {
        boolean z3;
        int i3;
        String str3;
        List list;
        String str4;
        String str5;
        boolean z4;
        Long l2;
        if ((i2 & 1) != 0) {
            z3 = chatState.signedIn;
        } else {
            z3 = z;
        }
        if ((i2 & 2) != 0) {
            i3 = chatState.unreadCount;
        } else {
            i3 = i;
        }
        if ((i2 & 4) != 0) {
            str3 = chatState.emailHint;
        } else {
            // There is no emailHint argument, so clearing bit 4 always sets emailHint to null.
            str3 = null;
        }
        if ((i2 & 8) != 0) {
            list = chatState.messages;
        } else {
            list = arrayList;
        }
        if ((i2 & 16) != 0) {
            str4 = chatState.syncError;
        } else {
            str4 = str;
        }
        if ((i2 & 32) != 0) {
            str5 = chatState.syncMessage;
        } else {
            str5 = str2;
        }
        if ((i2 & 64) != 0) {
            z4 = chatState.fromCache;
        } else {
            z4 = z2;
        }
        if ((i2 & 128) != 0) {
            l2 = chatState.lastCheckedAt;
        } else {
            l2 = l;
        }
        return new ChatState(z3, i3, str3, list, str4, str5, z4, l2);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChatState)) {
            return false;
        }
        ChatState chatState = (ChatState) obj;
        if (this.signedIn != chatState.signedIn) {
            return false;
        }
        if (this.unreadCount != chatState.unreadCount) {
            return false;
        }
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
        int hashCode = Boolean.hashCode(this.signedIn) * 31;
        int hashCode2 = (Integer.hashCode(this.unreadCount) + hashCode) * 31;
        String str = this.emailHint;
        int hashCode3 = (hashCode2 + (str == null ? 0 : str.hashCode())) * 31;
        // messages must be non-null here because it is dereferenced without a check. The
        // defaulting constructor substitutes the empty list.
        int hashCode4 = (this.messages.hashCode() + hashCode3) * 31;
        String str2 = this.syncError;
        int hashCode5 = (hashCode4 + (str2 == null ? 0 : str2.hashCode())) * 31;
        String str3 = this.syncMessage;
        int hashCode6 = (hashCode5 + (str3 == null ? 0 : str3.hashCode())) * 31;
        int hashCode7 = (Boolean.hashCode(this.fromCache) + hashCode6) * 31;
        Long l = this.lastCheckedAt;
        return hashCode7 + (l != null ? l.hashCode() : 0);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "State(signedIn=" + this.signedIn + ", unreadCount=" + this.unreadCount + ", emailHint=" + this.emailHint + ", messages=" + this.messages + ", syncError=" + this.syncError + ", syncMessage=" + this.syncMessage + ", fromCache=" + this.fromCache + ", lastCheckedAt=" + this.lastCheckedAt + ")";
    }

    /**
     * Here a set bit in i2 means "use the default" for that field. Bit 8 turns a missing messages
     * list into EmptyList.
     */
    public ChatState(boolean z, int i, String str, List list, String str2, String str3, boolean z2, Long l, int i2, DefaultConstructorMarker defaultConstructorMarker) {
        this((i2 & 1) != 0 ? false : z, (i2 & 2) != 0 ? 0 : i, (i2 & 4) != 0 ? null : str, (i2 & 8) != 0 ? EmptyList.INSTANCE : list, (i2 & 16) != 0 ? null : str2, (i2 & 32) != 0 ? null : str3, (i2 & 64) != 0 ? false : z2, (i2 & 128) != 0 ? null : l);
    }
}
