package app.chat;

import java.util.Arrays;
import kotlin.jvm.internal.Intrinsics;

/**
 * One pending BLE write. targetKey may be null.
 */
public final class QueuedBleWrite {
    public final byte[] bytes;
    public final String targetKey;

    public QueuedBleWrite(byte[] bytes, String str) {
        Intrinsics.checkNotNullParameter(bytes, "bytes");
        this.bytes = bytes;
        this.targetKey = str;
    }

    public String toString() {
        return "QueuedBleWrite(bytes=" + Arrays.toString(this.bytes) + ", targetKey=" + this.targetKey + ")";
    }

    public int hashCode() {
        // The array hash uses byte contents, e.g. two copies of the same bytes hash alike.
        int hashCode = Arrays.hashCode(this.bytes) * 31;
        String str = this.targetKey;
        return hashCode + (str == null ? 0 : str.hashCode());
    }

    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof QueuedBleWrite)) {
                return false;
            }
            QueuedBleWrite queuedBleWrite = (QueuedBleWrite) obj;
            if (!Intrinsics.areEqual(this.bytes, queuedBleWrite.bytes) || !Intrinsics.areEqual(this.targetKey, queuedBleWrite.targetKey)) {
                return false;
            }
        }
        return true;
    }
}
