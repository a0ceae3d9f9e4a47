/*
 * Holds one QR item: its id, title, target URL, public slug, scan mode, four timestamps and a
 * QrStyle. The primary constructor rejects null for every string and for the style, so equals,
 * hashCode and toString read all ten fields without null guards. Title, targetUrl, expiresAt,
 * updatedAt and style can be reassigned after construction, and the other fields are fixed. The
 * masked constructor fills in defaults and then delegates to the primary one, so the same null
 * checks apply to it.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class BaobabQrItem {
    /**
     * One parser instance, built with a null argument, is held statically and shared by every
     * BaobabQrItem.
     */
    public static final ShareLinkJsonParser parser = new ShareLinkJsonParser(null);

    public final String id;
    /**
     * This field is mutable and also takes part in equals and hashCode, so reassigning it, like
     * targetUrl, expiresAt, updatedAt or style, changes the item's equality and hash.
     */
    public String title;
    public String targetUrl;
    public final String publicSlug;
    public final String scanMode;
    public final long publishedAt;
    public final long createdAt;
    public long expiresAt;
    public long updatedAt;
    public QrStyle style;

    public BaobabQrItem(String id, String title, String targetUrl, String publicSlug, String scanMode, long publishedAt, long createdAt, long expiresAt, long updatedAt, QrStyle style) {
        // Every check runs before any field is assigned, so a null argument throws and no object
        // is returned.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(targetUrl, "targetUrl");
        Intrinsics.checkNotNullParameter(publicSlug, "publicSlug");
        Intrinsics.checkNotNullParameter(scanMode, "scanMode");
        Intrinsics.checkNotNullParameter(style, "style");
        this.id = id;
        this.title = title;
        this.targetUrl = targetUrl;
        this.publicSlug = publicSlug;
        this.scanMode = scanMode;
        this.publishedAt = publishedAt;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.updatedAt = updatedAt;
        this.style = style;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BaobabQrItem)) {
            return false;
        }
        BaobabQrItem baobabQrItem = (BaobabQrItem) other;
        // Two items are equal only when all ten fields match, with strings and style compared by
        // areEqual and timestamps by ==.
        return Intrinsics.areEqual(this.id, baobabQrItem.id) && Intrinsics.areEqual(this.title, baobabQrItem.title) && Intrinsics.areEqual(this.targetUrl, baobabQrItem.targetUrl) && Intrinsics.areEqual(this.publicSlug, baobabQrItem.publicSlug) && Intrinsics.areEqual(this.scanMode, baobabQrItem.scanMode) && this.publishedAt == baobabQrItem.publishedAt && this.createdAt == baobabQrItem.createdAt && this.expiresAt == baobabQrItem.expiresAt && this.updatedAt == baobabQrItem.updatedAt && Intrinsics.areEqual(this.style, baobabQrItem.style);
    }

    @Override
    public int hashCode() {
        // The hash is a 31-multiplier chain in declaration order, read from the innermost term
        // outward: id, title, targetUrl, publicSlug, scanMode, publishedAt, createdAt, expiresAt,
        // updatedAt, and then style added last.
        return this.style.hashCode() + ((Long.hashCode(this.updatedAt) + ((Long.hashCode(this.expiresAt) + ((Long.hashCode(this.createdAt) + ((Long.hashCode(this.publishedAt) + ((((this.id.hashCode() * 31 + this.title.hashCode()) * 31 + this.targetUrl.hashCode()) * 31 + this.publicSlug.hashCode()) * 31 + this.scanMode.hashCode()) * 31) * 31)) * 31)) * 31)) * 31);
    }

    @Override
    public String toString() {
        // The mutable fields are copied to locals first, and the output lists all ten fields in
        // declaration order.
        String title = this.title;
        String targetUrl = this.targetUrl;
        long expiresAt = this.expiresAt;
        long updatedAt = this.updatedAt;
        QrStyle qrStyle = this.style;
        StringBuilder sb = new StringBuilder();
        sb.append("BaobabQrItem(id=");
        sb.append(this.id);
        sb.append(", title=");
        sb.append(title);
        sb.append(", targetUrl=");
        sb.append(targetUrl);
        sb.append(", publicSlug=");
        sb.append(this.publicSlug);
        sb.append(", scanMode=");
        sb.append(this.scanMode);
        sb.append(", publishedAt=");
        sb.append(this.publishedAt);
        sb.append(", createdAt=");
        sb.append(this.createdAt);
        sb.append(", expiresAt=");
        sb.append(expiresAt);
        sb.append(", updatedAt=");
        sb.append(updatedAt);
        sb.append(", style=");
        sb.append(qrStyle);
        sb.append(")");
        return sb.toString();
    }

    // Applies the defaults for scanMode (bit 0x10) and publishedAt (bit 0x20) of the mask.
    public BaobabQrItem(String id, String title, String targetUrl, String publicSlug, String scanMode, long publishedAt, long createdAt, long expiresAt, long updatedAt, QrStyle qrStyle, int mask, DefaultConstructorMarker marker) {
        // Only bits 0x10 and 0x20 are read. For example, mask 48 gives scanMode "direct" and
        // publishedAt 0 whatever was passed, mask 16 replaces only scanMode, and mask 0 keeps both
        // arguments.
        this(id, title, targetUrl, publicSlug, (mask & 16) != 0 ? "direct" : scanMode, (mask & 32) != 0 ? 0L : publishedAt, createdAt, expiresAt, updatedAt, qrStyle);
    }
}
