/*
 * A value record pairing an array of byte arrays with an optional target key. It defines equality,
 * hashing and a text form over both fields.
 */
package app.chat;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

public final class SentChunkBundle {

    public final byte[][] wrappers;

    public final String targetKey;

    public SentChunkBundle(byte[][] wrappers, String targetKey) {
        Intrinsics.checkNotNullParameter(wrappers, "wrappers");
        this.wrappers = wrappers;
        this.targetKey = targetKey;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SentChunkBundle)) {
            return false;
        }
        SentChunkBundle sentChunkBundle = (SentChunkBundle) other;
        // areEqual on arrays falls back to array equals, which is identity. Two bundles holding
        // the same bytes in different arrays are therefore unequal.
        if (!Intrinsics.areEqual(this.wrappers, sentChunkBundle.wrappers)) {
            return false;
        }
        return Intrinsics.areEqual(this.targetKey, sentChunkBundle.targetKey);
    }

    public final int hashCode() {
        // Arrays.hashCode on a byte[][] uses each inner array's identity hash, which matches
        // identity equality.
        int iHashCode = Arrays.hashCode(this.wrappers) * 31;
        String targetKey = this.targetKey;
        // A null key contributes 0.
        return iHashCode + (targetKey == null ? 0 : targetKey.hashCode());
    }

    public final String toString() {
        return "SentChunkBundle(wrappers=" + Arrays.toString(this.wrappers) + ", targetKey=" + this.targetKey + ")";
    }
}
