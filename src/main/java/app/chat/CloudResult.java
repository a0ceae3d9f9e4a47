/*
 * Holds the outcome of a cloud operation: a success flag, a user-facing message and a count of
 * items handled. Instances compare, hash and print by value, like a Kotlin data class.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CloudResult {
    public final int count;
    public final String message;
    public final boolean ok;

    public CloudResult(final boolean ok, final String message, final int count) {
        // A null message throws here, before any field is set.
        Intrinsics.checkNotNullParameter(message, "message");
        this.ok = ok;
        this.message = message;
        this.count = count;
    }

    /** Kotlin callers pass ok and message only: count is 0. */
    public CloudResult(final boolean ok, final String message) {
        this(ok, message, 0);
    }

    /**
     * Default-arguments constructor: the bit of value 4 in mask marks count as omitted, so mask 4
     * with count 7 gives count 0, while mask 0 keeps 7.
     */
    public CloudResult(final boolean ok, final String message, final int count, final int mask, final DefaultConstructorMarker marker) {
        this(ok, message, (mask & 4) != 0 ? 0 : count);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CloudResult)) {
            return false;
        }
        final CloudResult result2 = (CloudResult)o;
        return this.ok == result2.ok && Intrinsics.areEqual(this.message, result2.message) && this.count == result2.count;
    }

    @Override
    public final int hashCode() {
        // Uses the same three fields as equals, mixed as (hash(ok)*31 + hash(message))*31 +
        // hash(count), so equal results hash alike.
        return Integer.hashCode(this.count) + (Boolean.hashCode(this.ok) * 31 + this.message.hashCode()) * 31;
    }

    @Override
    public final String toString() {
        // The prefix is "Result(", e.g. Result(ok=true, message=Story publiée (24 h), count=1).
        final StringBuilder sb = new StringBuilder("Result(ok=");
        sb.append(this.ok);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(", count=");
        sb.append(this.count);
        sb.append(")");
        return sb.toString();
    }
}
