/*
 * Immutable checkout reply holding a success flag, a message, an optional url, product id and
 * expiry time, an admin flag and channel links. Equality and hashing cover all seven fields.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CloudCheckout {
    public final boolean ok;
    public final String message;
    public final String url;
    public final String productId;
    public final boolean admin;
    public final Long expiresAt;
    public final ChannelLinks links;

    public CloudCheckout(boolean ok, String message, String url, String productId, boolean admin, Long expiresAt, ChannelLinks links) {
        // message and links must be non-null and the constructor throws otherwise. url, productId
        // and expiresAt may be null.
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(links, "links");
        this.ok = ok;
        this.message = message;
        this.url = url;
        this.productId = productId;
        this.admin = admin;
        this.expiresAt = expiresAt;
        this.links = links;
    }

    /**
     * Kotlin default-argument constructor: bits 4, 8, 0x10, 0x20 and 0x40 of mask replace url,
     * productId, admin, expiresAt and links with null, null, false, null and an empty
     * ChannelLinks. For example, mask 0x60 keeps url, productId and admin but sets expiresAt to
     * null and uses default links. ok and message are always taken as given.
     */
    public CloudCheckout(boolean ok, String message, String url, String productId, boolean admin, Long expiresAt, ChannelLinks links, int mask, DefaultConstructorMarker marker) {
        this(ok, message, (mask & 4) != 0 ? null : url, (mask & 8) != 0 ? null : productId, (mask & 0x10) != 0 ? false : admin, (mask & 0x20) == 0 ? expiresAt : null, (mask & 0x40) != 0 ? new ChannelLinks(null, null, null, null, 15, null) : links);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CloudCheckout)) {
            return false;
        }
        CloudCheckout other = (CloudCheckout) obj;
        if (this.ok != other.ok) {
            return false;
        }
        // areEqual compares null-safely, so two null urls, product ids or expiry times count as
        // equal.
        if (!Intrinsics.areEqual(this.message, other.message)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.url, other.url)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.productId, other.productId)) {
            return false;
        }
        if (this.admin != other.admin) {
            return false;
        }
        if (!Intrinsics.areEqual(this.expiresAt, other.expiresAt)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.links, other.links)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with the multiplier 31, counting a null field as
        // 0. Objects that equals treats as equal therefore hash alike.
        int hashCode = Boolean.hashCode(this.ok) * 31;
        int combine = (hashCode + this.message.hashCode()) * 31;
        String url = this.url;
        int hashCode2 = (combine + (url == null ? 0 : url.hashCode())) * 31;
        String productId = this.productId;
        int hashCode3 = (hashCode2 + (productId == null ? 0 : productId.hashCode())) * 31;
        int hashCode4 = (Boolean.hashCode(this.admin) + hashCode3) * 31;
        Long expiresAt = this.expiresAt;
        int hashCode5 = (hashCode4 + (expiresAt != null ? expiresAt.hashCode() : 0)) * 31;
        return this.links.hashCode() + hashCode5;
    }

    @Override
    public final String toString() {
        return "CloudCheckout(ok=" + this.ok + ", message=" + this.message + ", url=" + this.url + ", productId=" + this.productId + ", admin=" + this.admin + ", expiresAt=" + this.expiresAt + ", links=" + this.links + ")";
    }
}
