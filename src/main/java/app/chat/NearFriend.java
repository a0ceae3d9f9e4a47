/*
 * Describes one saved nearby friend as an immutable value: id, display name, optional avatar path,
 * bio, time added, optional last time seen nearby and optional last endpoint id. Two helpers
 * follow a bit-mask convention. The masked constructor fills in defaults for flagged fields, and
 * copy keeps the source's value for flagged fields. equals, hashCode and toString cover all seven
 * fields.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NearFriend {

    public final String userId;

    public final String displayName;
    public final String avatarPath;

    public final String bio;
    public final long addedAt;
    public final Long lastSeenNearbyAt;
    public final String lastEndpointId;

    /**
     * userId, displayName and bio must not be null; the other reference fields may be.
     */
    public NearFriend(String userId, String displayName, String avatarPath, String bio, long addedAt, Long lastSeenNearbyAt, String lastEndpointId) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(bio, "bio");
        this.userId = userId;
        this.displayName = displayName;
        this.avatarPath = avatarPath;
        this.bio = bio;
        this.addedAt = addedAt;
        this.lastSeenNearbyAt = lastSeenNearbyAt;
        this.lastEndpointId = lastEndpointId;
    }

    /**
     * Bits 4, 8, 16, 32 and 64 select defaults for avatarPath (null), bio (empty), addedAt
     * (current time), lastSeenNearbyAt (null) and lastEndpointId (null). Bits 1 and 2 are never
     * read, so userId and displayName are always taken as passed. Example: mask 12 sets avatarPath
     * to null and bio to empty and keeps every other argument.
     */
    public NearFriend(String userId, String displayName, String avatarPath, String bio, long addedAt, Long lastSeenNearbyAt, String lastEndpointId, int mask, DefaultConstructorMarker defaultArgsMarker) {
        this(userId, displayName, (mask & 4) != 0 ? null : avatarPath, (mask & 8) != 0 ? "" : bio, (mask & 16) != 0 ? System.currentTimeMillis() : addedAt, (mask & 32) != 0 ? null : lastSeenNearbyAt, (mask & 64) != 0 ? null : lastEndpointId);
    }

    /**
     * A set bit keeps the source's field and a clear bit takes the argument. There is no addedAt
     * parameter: with bit 16 set addedAt is copied, and with it clear addedAt becomes 0. Example:
     * mask 125 (every bit but 2) returns a friend equal to the source except for the new
     * displayName.
     */
    public static NearFriend copy(NearFriend nearFriend, String userId, String displayName, String avatarPath, String bio, Long lastSeenNearbyAt, String lastEndpointId, int mask) {
        if ((mask & 1) != 0) {
            userId = nearFriend.userId;
        }
        if ((mask & 2) != 0) {
            displayName = nearFriend.displayName;
        }
        if ((mask & 4) != 0) {
            avatarPath = nearFriend.avatarPath;
        }
        if ((mask & 8) != 0) {
            bio = nearFriend.bio;
        }
        long addedAt = (mask & 16) != 0 ? nearFriend.addedAt : 0L;
        if ((mask & 32) != 0) {
            lastSeenNearbyAt = nearFriend.lastSeenNearbyAt;
        }
        if ((mask & 64) != 0) {
            lastEndpointId = nearFriend.lastEndpointId;
        }
        // Throws NullPointerException if nearFriend is null, before any new object is built.
        nearFriend.getClass();
        // These checks run after the mask is applied, so a clear bit paired with a null argument
        // for userId, displayName or bio throws here.
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(bio, "bio");
        return new NearFriend(userId, displayName, avatarPath, bio, addedAt, lastSeenNearbyAt, lastEndpointId);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NearFriend)) {
            return false;
        }
        NearFriend nearFriend = (NearFriend) other;
        if (!Intrinsics.areEqual(this.userId, nearFriend.userId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displayName, nearFriend.displayName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.avatarPath, nearFriend.avatarPath)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.bio, nearFriend.bio)) {
            return false;
        }
        if (this.addedAt != nearFriend.addedAt) {
            return false;
        }
        if (!Intrinsics.areEqual(this.lastSeenNearbyAt, nearFriend.lastSeenNearbyAt)) {
            return false;
        }
        return Intrinsics.areEqual(this.lastEndpointId, nearFriend.lastEndpointId);
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with the 31-multiplier chain, counting a null
        // field as 0, which keeps the hash consistent with equals.
        int e = (this.userId.hashCode() * 31 + this.displayName.hashCode()) * 31;
        String avatar = this.avatarPath;
        int b = (Long.hashCode(this.addedAt) +
                ((e + (avatar == null ? 0 : avatar.hashCode())) * 31 + this.bio.hashCode()) * 31) * 31;
        Long lastSeen = this.lastSeenNearbyAt;
        int hashCode = (b + (lastSeen == null ? 0 : lastSeen.hashCode())) * 31;
        String endpointId = this.lastEndpointId;
        return hashCode + (endpointId != null ? endpointId.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("NearFriend(userId=");
        sb.append(this.userId);
        sb.append(", displayName=");
        sb.append(this.displayName);
        sb.append(", avatarPath=");
        sb.append(this.avatarPath);
        sb.append(", bio=");
        sb.append(this.bio);
        sb.append(", addedAt=");
        sb.append(this.addedAt);
        sb.append(", lastSeenNearbyAt=");
        sb.append(this.lastSeenNearbyAt);
        sb.append(", lastEndpointId=");
        return sb.append(this.lastEndpointId).append(")").toString();
    }
}
