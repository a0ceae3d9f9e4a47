package app.chat;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Local profile record. avatarPath may be null; the other strings and galleryPaths are checked
 * non-null.
 */
public final class NearProfile {
    public final String userId;
    public final String displayName;
    public final String bio;
    public final String avatarPath;
    public final List<String> galleryPaths;
    public final long createdAt;

    public NearProfile(String userId, String displayName, String bio, String str, List<String> galleryPaths, long j) {
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(bio, "bio");
        Intrinsics.checkNotNullParameter(galleryPaths, "galleryPaths");
        this.userId = userId;
        this.displayName = displayName;
        this.bio = bio;
        this.avatarPath = str;
        this.galleryPaths = galleryPaths;
        this.createdAt = j;
    }

    /**
     * Default-argument constructor. Mask 4 gives an empty bio, 8 a null avatarPath, 16 a new empty
     * list, and 32 the current time. userId and displayName have no default.
     */
    public NearProfile(String str, String str2, String str3, String str4, List list, long j, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(str, str2, (i & 4) != 0 ? "" : str3, (i & 8) != 0 ? null : str4, (i & 16) != 0 ? new ArrayList() : list, (i & 32) != 0 ? System.currentTimeMillis() : j);
    }

    public String toString() {
        return "NearProfile(userId=" + this.userId + ", displayName=" + this.displayName + ", bio=" + this.bio + ", avatarPath=" + this.avatarPath + ", galleryPaths=" + this.galleryPaths + ", createdAt=" + this.createdAt + ")";
    }

    public int hashCode() {
        int i = this.userId.hashCode() * 31;
        int e = (i + this.displayName.hashCode()) * 31;
        int e1 = (e + this.bio.hashCode()) * 31;
        String str = this.avatarPath;
        // avatarPath is the only nullable field and hashes as 0 when null.
        int i1 = (e1 + (str == null ? 0 : str.hashCode())) * 31;
        int i2 = (this.galleryPaths.hashCode() + i1) * 31;
        return Long.hashCode(this.createdAt) + i2;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NearProfile)) {
            return false;
        }
        NearProfile nearProfile = (NearProfile) obj;
        // createdAt takes part in equality, so identical profiles created at different times are
        // unequal.
        return Intrinsics.areEqual(this.userId, nearProfile.userId) && Intrinsics.areEqual(this.displayName, nearProfile.displayName) && Intrinsics.areEqual(this.bio, nearProfile.bio) && Intrinsics.areEqual(this.avatarPath, nearProfile.avatarPath) && Intrinsics.areEqual(this.galleryPaths, nearProfile.galleryPaths) && this.createdAt == nearProfile.createdAt;
    }
}
