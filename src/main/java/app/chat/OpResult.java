/*
 * Outcome of an operation: a success flag, a message and a count, compared field by field in
 * equals and mixed together in hashCode.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OpResult {
    public final boolean ok;

    /**
     * Must be non-null, because hashCode calls message.hashCode() directly.
     */
    public final String message;

    public final int count;

    public OpResult(boolean ok, String message, int count) {
        this.ok = ok;
        this.message = message;
        this.count = count;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        boolean result;
        if (this == other) {
            return true;
        }
        if (!(other instanceof OpResult)) {
            return false;
        }
        OpResult opResult = (OpResult) other;
        if (this.ok != opResult.ok) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, opResult.message)) {
            return false;
        }
        if (this.count == opResult.count) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Example: ok=true, message "a" (hash 97), count 2 gives (1231*31+97)*31+2 = 1186000.
        return Integer.hashCode(this.count) + (Boolean.hashCode(this.ok) * 31 + this.message.hashCode()) * 31;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Result(ok=" + this.ok + ", message=" + this.message + ", count=" + this.count + ")";
    }

    /**
     * Only bit 4 of mask is read: when set, count becomes 0. ok and message always come from the
     * arguments.
     */
    public OpResult(boolean ok, String message, int count, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Example: mask 4 gives count 0 whatever count was passed; mask 0 keeps the passed count.
        this(ok, message, (mask & 4) != 0 ? 0 : count);
    }
}
