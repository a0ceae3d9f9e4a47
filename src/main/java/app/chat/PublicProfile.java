/*
 * Immutable profile record holding a user id, display name, bio, avatar URL and gallery URL list.
 * Equality compares all five fields, with the list compared by its own equals, and hashCode folds
 * them in declaration order.
 */
package app.chat;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * Value class. avatarUrl is the one field not null-checked in the constructor, and equals and
 * hashCode allow it to be null.
 */
public final class PublicProfile {

    public final String avatarUrl;

    public final String bio;

    public final String displayName;

    /**
     * The constructor keeps the caller's list reference as given, so equals and hashCode reflect
     * the list's contents at the moment they are called.
     */
    public final List<String> galleryUrls;

    public final String userId;

    public PublicProfile(String userId, String displayName, String bio, String avatarUrl, List<String> galleryUrls) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(bio, "bio");
        Intrinsics.checkNotNullParameter(galleryUrls, "galleryUrls");
        this.userId = userId;
        this.displayName = displayName;
        this.bio = bio;
        this.avatarUrl = avatarUrl;
        this.galleryUrls = galleryUrls;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PublicProfile)) {
            return false;
        }
        PublicProfile publicProfile = (PublicProfile) other;
        return Intrinsics.areEqual(this.userId, publicProfile.userId) && Intrinsics.areEqual(this.displayName, publicProfile.displayName) && Intrinsics.areEqual(this.bio, publicProfile.bio) && Intrinsics.areEqual(this.avatarUrl, publicProfile.avatarUrl) && Intrinsics.areEqual(this.galleryUrls, publicProfile.galleryUrls);
    }

    public final int hashCode() {
        // Folds userId, displayName and bio with multiplier 31, then multiplies once more to make
        // room for the avatar term.
        int e = ((this.userId.hashCode() * 31 + this.displayName.hashCode()) * 31 + this.bio.hashCode()) * 31;
        String avatarUrl = this.avatarUrl;
        // A null avatar contributes 0. For example, with hashes of 1 for every other field and a
        // null avatar: e = ((1*31+1)*31+1)*31 = 30783, and the result is 1 + 30783*31 = 954274.
        return this.galleryUrls.hashCode() + ((e + (avatarUrl == null ? 0 : avatarUrl.hashCode())) * 31);
    }

    public final String toString() {
        return "PublicProfile(userId=" + this.userId + ", displayName=" + this.displayName + ", bio=" + this.bio + ", avatarUrl=" + this.avatarUrl + ", galleryUrls=" + this.galleryUrls + ")";
    }
}
