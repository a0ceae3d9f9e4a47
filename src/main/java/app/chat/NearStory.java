/*
 * Holds one story, with its id, author userId, media id and URL, text, display name, and creation
 * and expiry times. All six strings must be non-null and every field is final, so equality and
 * hash stay fixed once the object is built. equals, hashCode and toString each use all eight
 * fields, and the masked constructor substitutes a default display name before delegating to the
 * primary one.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class NearStory {
    public final String id;
    public final String userId;
    public final String mediaId;
    public final String text;
    public final long createdAt;
    public final long expiresAt;
    public final String mediaUrl;
    public final String displayName;

    public NearStory(String id, String userId, String mediaId, String text, long createdAt, long expiresAt, String mediaUrl, String displayName) {
        // Checks run in parameter order before any assignment, so the first null parameter is the
        // one named in the thrown exception.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(mediaId, "mediaId");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(mediaUrl, "mediaUrl");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        this.id = id;
        this.userId = userId;
        this.mediaId = mediaId;
        this.text = text;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.mediaUrl = mediaUrl;
        this.displayName = displayName;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NearStory)) {
            return false;
        }
        NearStory nearStory = (NearStory) other;
        // Timestamps are compared with == and strings with areEqual, so a single differing field
        // makes two stories unequal.
        return Intrinsics.areEqual(this.id, nearStory.id) && Intrinsics.areEqual(this.userId, nearStory.userId) && Intrinsics.areEqual(this.mediaId, nearStory.mediaId) && Intrinsics.areEqual(this.text, nearStory.text) && this.createdAt == nearStory.createdAt && this.expiresAt == nearStory.expiresAt && Intrinsics.areEqual(this.mediaUrl, nearStory.mediaUrl) && Intrinsics.areEqual(this.displayName, nearStory.displayName);
    }

    @Override
    public int hashCode() {
        // The hash is a 31-multiplier chain in declaration order: id, userId, mediaId, text,
        // createdAt, expiresAt, mediaUrl, and then displayName added last.
        return this.displayName.hashCode() + ((Long.hashCode(this.expiresAt) + ((Long.hashCode(this.createdAt) + (((this.id.hashCode() * 31 + this.userId.hashCode()) * 31 + this.mediaId.hashCode()) * 31 + this.text.hashCode()) * 31) * 31)) * 31 + this.mediaUrl.hashCode()) * 31;
    }

    @Override
    public String toString() {
        StringBuilder append = new StringBuilder().append("NearStory(id=").append(this.id).append(", userId=").append(this.userId).append(", mediaId=").append(this.mediaId).append(", text=").append(this.text).append(", createdAt=").append(this.createdAt).append(", expiresAt=").append(this.expiresAt).append(", mediaUrl=").append(this.mediaUrl).append(", displayName=");
        return append.append(this.displayName).append(")").toString();
    }

    // Uses the default display name when bit 0x80 of the mask is set.
    public NearStory(String id, String userId, String mediaId, String text, long createdAt, long expiresAt, String mediaUrl, String displayName, int mask, DefaultConstructorMarker marker) {
        // For example, mask 128 makes displayName "Baobab" even when a name was passed, while mask
        // 0 keeps the passed name. No other mask bit is read.
        this(id, userId, mediaId, text, createdAt, expiresAt, mediaUrl, (mask & 128) != 0 ? "Baobab" : displayName);
    }
}
