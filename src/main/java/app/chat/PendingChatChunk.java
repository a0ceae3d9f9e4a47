/*
 * Reassembly state for one chunked chat message. It holds the expected number of parts, a
 * concurrent map from part index to bytes, the time the last chunk arrived, a
 * negative-acknowledgement count and a device key. The volatile fields and the concurrent map let
 * these values be read and updated from different threads.
 */
package app.chat;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PendingChatChunk {
    public final int total;
    public final ConcurrentHashMap<Integer, byte[]> parts;
    public volatile long lastChunkAt;
    public volatile int nackCount;
    public volatile String deviceKey;

    /**
     * parts and deviceKey are required and throw on null. total is stored without any range check.
     */
    public PendingChatChunk(int total, ConcurrentHashMap<Integer, byte[]> parts, long lastChunkAt, int nackCount, String deviceKey) {
        Intrinsics.checkNotNullParameter(parts, "parts");
        Intrinsics.checkNotNullParameter(deviceKey, "deviceKey");
        this.total = total;
        this.parts = parts;
        this.lastChunkAt = lastChunkAt;
        this.nackCount = nackCount;
        this.deviceKey = deviceKey;
    }

    /**
     * Mask bits pick defaults: 4 sets lastChunkAt to now, 8 sets nackCount to 0 and 16 sets
     * deviceKey to an empty string. total and parts are always taken as given.
     */
    public PendingChatChunk(int total, ConcurrentHashMap parts, long lastChunkAt, int nackCount, String deviceKey, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(total, parts, (mask & 4) != 0 ? System.currentTimeMillis() : lastChunkAt, (mask & 8) != 0 ? 0 : nackCount, (mask & 16) != 0 ? "" : deviceKey);
    }

    public String toString() {
        return "PendingChatChunk(total=" + this.total + ", parts=" + this.parts + ", lastChunkAt=" + this.lastChunkAt + ", nackCount=" + this.nackCount + ", deviceKey=" + this.deviceKey + ")";
    }

    /**
     * The hash includes the mutable lastChunkAt, nackCount, deviceKey and parts. Updating any of
     * them changes the hash, so an instance's hash is not stable while it is in use.
     */
    public int hashCode() {
        return (((((((Integer.hashCode(this.total) * 31) + this.parts.hashCode()) * 31) + Long.hashCode(this.lastChunkAt)) * 31) + Integer.hashCode(this.nackCount)) * 31) + this.deviceKey.hashCode();
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingChatChunk)) {
            return false;
        }
        PendingChatChunk pendingChatChunk = (PendingChatChunk) other;
        // parts is compared as a map, entry by entry, together with every scalar field.
        return this.total == pendingChatChunk.total && Intrinsics.areEqual(this.parts, pendingChatChunk.parts) && this.lastChunkAt == pendingChatChunk.lastChunkAt && this.nackCount == pendingChatChunk.nackCount && Intrinsics.areEqual(this.deviceKey, pendingChatChunk.deviceKey);
    }
}
