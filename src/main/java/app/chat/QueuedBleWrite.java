package app.chat;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

/**
 * Pairs the bytes queued for a BLE write with an optional target key that may be null.
 */
public final class QueuedBleWrite {
    public final byte[] bytes;
    public final String targetKey;

    public QueuedBleWrite(byte[] bytes, String targetKey) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        this.bytes = bytes;
        this.targetKey = targetKey;
    }

    public String toString() {
        // Arrays.toString prints the byte values rather than an array identity.
        return "QueuedBleWrite(bytes=" + Arrays.toString(this.bytes) + ", targetKey=" + this.targetKey + ")";
    }

    public int hashCode() {
        // The hash uses the array's contents, multiplied by 31, plus the key's hash, with 0 for a
        // null key.
        int hashCode = Arrays.hashCode(this.bytes) * 31;
        String targetKey = this.targetKey;
        return hashCode + (targetKey == null ? 0 : targetKey.hashCode());
    }

    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof QueuedBleWrite)) {
                return false;
            }
            QueuedBleWrite queuedBleWrite = (QueuedBleWrite) other;
            // Both the bytes and the target key must compare equal under areEqual.
            if (!Intrinsics.areEqual(this.bytes, queuedBleWrite.bytes) || !Intrinsics.areEqual(this.targetKey, queuedBleWrite.targetKey)) {
                return false;
            }
        }
        return true;
    }
}
