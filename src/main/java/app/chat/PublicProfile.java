package app.chat;

import java.util.List;

import z2.i_2;

/**
 * Value class. avatarUrl is the one field not passed to i_2.m in the constructor, and equals and
 * hashCode allow it to be null.
 */
public final class PublicProfile {

    public final String avatarUrl;

    public final String bio;

    public final String displayName;

    public final List<String> galleryUrls;

    public final String userId;

    public PublicProfile(String userId, String displayName, String bio, String avatarUrl, List<String> galleryUrls) {
        i_2.m(userId, "userId");
        i_2.m(displayName, "displayName");
        i_2.m(bio, "bio");
        i_2.m(galleryUrls, "galleryUrls");
        this.userId = userId;
        this.displayName = displayName;
        this.bio = bio;
        this.avatarUrl = avatarUrl;
        this.galleryUrls = galleryUrls;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PublicProfile)) {
            return false;
        }
        PublicProfile publicProfile = (PublicProfile) obj;
        return i_2.d(this.userId, publicProfile.userId) && i_2.d(this.displayName, publicProfile.displayName) && i_2.d(this.bio, publicProfile.bio) && i_2.d(this.avatarUrl, publicProfile.avatarUrl) && i_2.d(this.galleryUrls, publicProfile.galleryUrls);
    }

    public final int hashCode() {
        int e = androidx.activity.p_2.e(this.bio, androidx.activity.p_2.e(this.displayName, this.userId.hashCode() * 31, 31), 31);
        String str = this.avatarUrl;
        // A null avatarUrl adds 0. galleryUrls uses the list's own hashCode, and equals uses the
        // list's own equals, which depends on order. The same URLs in a different order make
        // profiles unequal.
        return this.galleryUrls.hashCode() + ((e + (str == null ? 0 : str.hashCode())) * 31);
    }

    public final String toString() {
        return "PublicProfile(userId=" + this.userId + ", displayName=" + this.displayName + ", bio=" + this.bio + ", avatarUrl=" + this.avatarUrl + ", galleryUrls=" + this.galleryUrls + ")";
    }
}
