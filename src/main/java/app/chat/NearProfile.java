/*
 * Immutable record of a user's Near profile, holding an id, display name, bio, optional avatar
 * path, gallery paths and creation time. Equality, hashing and toString cover all six fields.
 */
package app.chat;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NearProfile {
    public final String userId;
    public final String displayName;
    public final String bio;
    public final String avatarPath;
    public final List<String> galleryPaths;
    public final long createdAt;

    /**
     * userId, displayName, bio and galleryPaths are required and throw on null. avatarPath may be
     * null.
     */
    public NearProfile(String userId, String displayName, String bio, String avatarPath, List<String> galleryPaths, long createdAt) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(bio, "bio");
        Intrinsics.checkNotNullParameter(galleryPaths, "galleryPaths");
        this.userId = userId;
        this.displayName = displayName;
        this.bio = bio;
        this.avatarPath = avatarPath;
        this.galleryPaths = galleryPaths;
        this.createdAt = createdAt;
    }

    /**
     * Each set bit in mask replaces one argument with a default: 4 gives an empty bio, 8 a null
     * avatarPath, 16 a new empty list and 32 the current time. For example, mask 36 (4 | 32) gives
     * an empty bio and createdAt set to now, and keeps the given avatar and gallery.
     */
    public NearProfile(String userId, String displayName, String bio, String avatarPath, List galleryPaths, long createdAt, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(userId, displayName, (mask & 4) != 0 ? "" : bio, (mask & 8) != 0 ? null : avatarPath, (mask & 16) != 0 ? new ArrayList() : galleryPaths, (mask & 32) != 0 ? System.currentTimeMillis() : createdAt);
    }

    public String toString() {
        return "NearProfile(userId=" + this.userId + ", displayName=" + this.displayName + ", bio=" + this.bio + ", avatarPath=" + this.avatarPath + ", galleryPaths=" + this.galleryPaths + ", createdAt=" + this.createdAt + ")";
    }

    /**
     * The hash folds the fields in declaration order, multiplying the running total by 31 after
     * each one. A null avatarPath adds 0, so two profiles differing only by null avatars still
     * hash the same.
     */
    public int hashCode() {
        int userIdHash = this.userId.hashCode() * 31;
        int displayNameHash = (userIdHash + this.displayName.hashCode()) * 31;
        int bioHash = (displayNameHash + this.bio.hashCode()) * 31;
        String avatar = this.avatarPath;
        int avatarHash = (bioHash + (avatar == null ? 0 : avatar.hashCode())) * 31;
        int galleryHash = (this.galleryPaths.hashCode() + avatarHash) * 31;
        return Long.hashCode(this.createdAt) + galleryHash;
    }

    /**
     * The lists are compared with their own equals, and createdAt must match to the millisecond.
     * Two profiles with identical text but created at different times are therefore unequal.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NearProfile)) {
            return false;
        }
        NearProfile nearProfile = (NearProfile) other;
        return Intrinsics.areEqual(this.userId, nearProfile.userId) && Intrinsics.areEqual(this.displayName, nearProfile.displayName) && Intrinsics.areEqual(this.bio, nearProfile.bio) && Intrinsics.areEqual(this.avatarPath, nearProfile.avatarPath) && Intrinsics.areEqual(this.galleryPaths, nearProfile.galleryPaths) && this.createdAt == nearProfile.createdAt;
    }
}
