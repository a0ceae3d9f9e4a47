package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Nearby friend record. equals and hashCode both cover all seven fields, so two records with the
 * same userId still differ if, say, lastSeenNearbyAt differs.
 */
public final class NearFriend {

    public final String userId;

    public final String displayName;
    public final String avatarPath;

    public final String bio;
    public final long addedAt;
    public final Long lastSeenNearbyAt;
    public final String lastEndpointId;

    public NearFriend(String str, String str2, String str3, String str4, long j, Long l, String str5) {
        Intrinsics.checkNotNullParameter(str, "userId");
        Intrinsics.checkNotNullParameter(str2, "displayName");
        Intrinsics.checkNotNullParameter(str4, "bio");
        this.userId = str;
        this.displayName = str2;
        this.avatarPath = str3;
        this.bio = str4;
        this.addedAt = j;
        this.lastSeenNearbyAt = l;
        this.lastEndpointId = str5;
    }

    /**
     * Bits 4, 8, 16, 32 and 64 default avatarPath to null, bio to "", addedAt to the current time,
     * and the last two fields to null. userId and displayName have no default and always come from
     * the caller.
     */
    public NearFriend(String str, String str2, String str3, String str4, long j, Long l, String str5, int i, DefaultConstructorMarker defaultArgsMarker) {
        this(str, str2, (i & 4) != 0 ? null : str3, (i & 8) != 0 ? "" : str4, (i & 16) != 0 ? System.currentTimeMillis() : j, (i & 32) != 0 ? null : l, (i & 64) != 0 ? null : str5);
    }

    /** Same as copy$default (the name NearStore calls). */
    public static NearFriend copy(NearFriend nearFriend, String str, String str2, String str3, String str4, Long l, String str5, int i) {
        return copy$default(nearFriend, str, str2, str3, str4, l, str5, i);
    }

    /**
     * For bits 1, 2, 4, 8, 32 and 64, a set bit keeps the existing field and a clear bit takes the
     * argument.
     */
    public static NearFriend copy$default(NearFriend nearFriend, String str, String str2, String str3, String str4, Long l, String str5, int i) {
        if ((i & 1) != 0) {
            str = nearFriend.userId;
        }
        if ((i & 2) != 0) {
            str2 = nearFriend.displayName;
        }
        if ((i & 4) != 0) {
            str3 = nearFriend.avatarPath;
        }
        if ((i & 8) != 0) {
            str4 = nearFriend.bio;
        }
        long j = (i & 16) != 0 ? nearFriend.addedAt : 0L;
        if ((i & 32) != 0) {
            l = nearFriend.lastSeenNearbyAt;
        }
        if ((i & 64) != 0) {
            str5 = nearFriend.lastEndpointId;
        }
        nearFriend.getClass();
        Intrinsics.checkNotNullParameter(str, "userId");
        Intrinsics.checkNotNullParameter(str2, "displayName");
        Intrinsics.checkNotNullParameter(str4, "bio");
        return new NearFriend(str, str2, str3, str4, j, l, str5);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NearFriend)) {
            return false;
        }
        NearFriend nearFriend = (NearFriend) obj;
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
        int e = (this.userId.hashCode() * 31 + this.displayName.hashCode()) * 31;
        // avatarPath, lastSeenNearbyAt and lastEndpointId may be null, and a null one adds 0 to
        // the hash.
        String str = this.avatarPath;
        int b = (Long.hashCode(this.addedAt) +
                ((e + (str == null ? 0 : str.hashCode())) * 31 + this.bio.hashCode()) * 31) * 31;
        Long l = this.lastSeenNearbyAt;
        int hashCode = (b + (l == null ? 0 : l.hashCode())) * 31;
        String str2 = this.lastEndpointId;
        return hashCode + (str2 != null ? str2.hashCode() : 0);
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
