package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Result of an operation. Equality compares ok, message and count.
 */
public final class OpResult {
    public final boolean ok;

    public final String message;

    public final int count;

    public OpResult(boolean z, String str, int i) {
        this.ok = z;
        this.message = str;
        this.count = i;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        boolean z;
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OpResult)) {
            return false;
        }
        OpResult opResult = (OpResult) obj;
        if (this.ok != opResult.ok) {
            return false;
        }
        if (!Intrinsics.areEqual(this.message, opResult.message)) {
            return false;
        }
        if (this.count == opResult.count) {
            z = true;
        } else {
            z = false;
        }
        return z;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Integer.hashCode(this.count) + (Boolean.hashCode(this.ok) * 31 + this.message.hashCode()) * 31;
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Result(ok=" + this.ok + ", message=" + this.message + ", count=" + this.count + ")";
    }

    /**
     * Only bit 4 of i2 is read: when set, count becomes 0. ok and message always come from the
     * arguments.
     */
    public OpResult(boolean z, String str, int i, int i2, DefaultConstructorMarker defaultConstructorMarker) {
        this(z, str, (i2 & 4) != 0 ? 0 : i);
    }
}
