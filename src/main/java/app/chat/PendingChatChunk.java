package app.chat;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Reassembly state for one chunked chat message. parts is a concurrent map, so several threads may
 * add entries. lastChunkAt, nackCount and deviceKey are volatile and may be reassigned later.
 */
public final class PendingChatChunk {
    public final int total;
    public final ConcurrentHashMap<Integer, byte[]> parts;
    public volatile long lastChunkAt;
    public volatile int nackCount;
    public volatile String deviceKey;

    public PendingChatChunk(int i, ConcurrentHashMap<Integer, byte[]> parts, long j, int i2, String deviceKey) {
        Intrinsics.checkNotNullParameter(parts, "parts");
        Intrinsics.checkNotNullParameter(deviceKey, "deviceKey");
        this.total = i;
        this.parts = parts;
        this.lastChunkAt = j;
        this.nackCount = i2;
        this.deviceKey = deviceKey;
    }

    /**
     * Default-argument constructor. Mask bit 4 sets lastChunkAt to now, bit 8 sets nackCount to 0,
     * and bit 16 sets deviceKey to empty. total and parts have no default.
     */
    public PendingChatChunk(int i, ConcurrentHashMap concurrentHashMap, long j, int i2, String str, int i3, DefaultConstructorMarker defaultConstructorMarker) {
        this(i, concurrentHashMap, (i3 & 4) != 0 ? System.currentTimeMillis() : j, (i3 & 8) != 0 ? 0 : i2, (i3 & 16) != 0 ? "" : str);
    }

    public String toString() {
        return "PendingChatChunk(total=" + this.total + ", parts=" + this.parts + ", lastChunkAt=" + this.lastChunkAt + ", nackCount=" + this.nackCount + ", deviceKey=" + this.deviceKey + ")";
    }

    public int hashCode() {
        // The hash covers the live map and the mutable fields, so it changes as parts arrive or
        // nackCount grows.
        return (((((((Integer.hashCode(this.total) * 31) + this.parts.hashCode()) * 31) + Long.hashCode(this.lastChunkAt)) * 31) + Integer.hashCode(this.nackCount)) * 31) + this.deviceKey.hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingChatChunk)) {
            return false;
        }
        PendingChatChunk pendingChatChunk = (PendingChatChunk) obj;
        return this.total == pendingChatChunk.total && Intrinsics.areEqual(this.parts, pendingChatChunk.parts) && this.lastChunkAt == pendingChatChunk.lastChunkAt && this.nackCount == pendingChatChunk.nackCount && Intrinsics.areEqual(this.deviceKey, pendingChatChunk.deviceKey);
    }
}
