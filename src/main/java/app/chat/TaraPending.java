/*
 * Holds a pending entry that links a productId and a qrId with an integer amountXaf, a creation
 * time and a status string. Only status can change after construction. Because equals and hashCode
 * cover all five fields, updating status changes both. A static parser instance is shared by all
 * entries.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class TaraPending {
    /**
     * The parser is built with a null argument and held statically, so one instance serves every
     * TaraPending.
     */
    public static final ProductJsonParser parser = new ProductJsonParser(null);

    public final String productId;
    public final String qrId;
    public final int amountXaf;
    public final long createdAt;
    public String status;

    public TaraPending(String productId, String qrId, int amountXaf, long createdAt, String status) {
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(qrId, "qrId");
        Intrinsics.checkNotNullParameter(status, "status");
        this.productId = productId;
        this.qrId = qrId;
        this.amountXaf = amountXaf;
        this.createdAt = createdAt;
        this.status = status;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TaraPending)) {
            return false;
        }
        TaraPending taraPending = (TaraPending) other;
        // Equality needs all five fields to match, including the mutable status.
        return Intrinsics.areEqual(this.productId, taraPending.productId) && Intrinsics.areEqual(this.qrId, taraPending.qrId) && this.amountXaf == taraPending.amountXaf && this.createdAt == taraPending.createdAt && Intrinsics.areEqual(this.status, taraPending.status);
    }

    @Override
    public int hashCode() {
        // The hash is a 31-multiplier chain in declaration order: productId, qrId, amountXaf,
        // createdAt, and then status added last.
        return this.status.hashCode() + ((Long.hashCode(this.createdAt) + ((Integer.hashCode(this.amountXaf) + (this.productId.hashCode() * 31 + this.qrId.hashCode()) * 31) * 31)) * 31);
    }

    @Override
    public String toString() {
        String productId = this.productId;
        String qrId = this.qrId;
        String status = this.status;
        StringBuilder sb = new StringBuilder();
        sb.append("TaraPending(productId=");
        sb.append(productId);
        sb.append(", qrId=");
        sb.append(qrId);
        sb.append(", amountXaf=");
        sb.append(this.amountXaf);
        sb.append(", createdAt=");
        sb.append(this.createdAt);
        sb.append(", status=");
        sb.append(status);
        sb.append(")");
        return sb.toString();
    }
}
