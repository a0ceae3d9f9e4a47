/*
 * Immutable outcome of a QR payment attempt: an ok flag, non-null status and message strings, and
 * a receipt that may be null. equals, hashCode and toString cover all four fields.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class QrPayResult {
    public final ReceiptRecord receipt;
    public final boolean ok;
    public final String message;
    public final String status;

    /**
     * status and message are checked and throw when null; receipt is not checked.
     */
    public QrPayResult(final boolean ok, final String status, final String message, final ReceiptRecord receipt) {
        Intrinsics.checkNotNullParameter(status, "status");
        Intrinsics.checkNotNullParameter(message, "message");
        this.ok = ok;
        this.status = status;
        this.message = message;
        this.receipt = receipt;
    }

    /**
     * Bit 8 of mask stands for the fourth argument: when it is set, the receipt passed in is
     * ignored and null is stored. For example, mask 8 gives a result with no receipt whatever was
     * passed.
     */
    public QrPayResult(final boolean ok, final String status, final String message, final ReceiptRecord receipt, final int mask, final DefaultConstructorMarker marker) {
        this(ok, status, message, (mask & 8) != 0 ? null : receipt);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof QrPayResult)) {
            return false;
        }
        final QrPayResult qrPayResult = (QrPayResult)o;
        return this.ok == qrPayResult.ok && Intrinsics.areEqual(this.status, qrPayResult.status) && Intrinsics.areEqual(this.message, qrPayResult.message) && Intrinsics.areEqual(this.receipt, qrPayResult.receipt);
    }

    @Override
    public final int hashCode() {
        final int partial = ((Boolean.hashCode(this.ok) * 31 + this.status.hashCode()) * 31 + this.message.hashCode()) * 31;
        final ReceiptRecord receipt = this.receipt;
        // A null receipt adds 0, keeping the hash consistent with equals.
        return partial + (receipt == null ? 0 : receipt.hashCode());
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("QrPayResult(ok=");
        sb.append(this.ok);
        sb.append(", status=");
        sb.append(this.status);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(", receipt=");
        sb.append(this.receipt);
        sb.append(")");
        return sb.toString();
    }
}
