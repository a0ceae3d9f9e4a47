/*
 * An immutable value for one payment session: its identifiers, display text, integer amount,
 * payment address, channel links and cloud flag, all set once in the constructor. Equality,
 * hashing and the text form use every field, so two sessions built from equal values are
 * interchangeable in sets or as map keys.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class TaraPaySession {
    public final String productId;
    public final String qrId;
    public final String title;
    public final int amountXaf;
    public final String message;
    public final String payUrl;
    public final ChannelLinks links;
    public final boolean hasCloud;

    public TaraPaySession(String productId, String qrId, String title, int amountXaf, String message, String payUrl,
            ChannelLinks links, boolean hasCloud) {
        // Each of the six reference fields is checked before any assignment, so a null throws and
        // no partly built session exists. The amount and the flag are primitives and need no
        // check.
        Intrinsics.checkNotNullParameter(productId, "productId");
        Intrinsics.checkNotNullParameter(qrId, "qrId");
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(payUrl, "payUrl");
        Intrinsics.checkNotNullParameter(links, "links");
        this.productId = productId;
        this.qrId = qrId;
        this.title = title;
        this.amountXaf = amountXaf;
        this.message = message;
        this.payUrl = payUrl;
        this.links = links;
        this.hasCloud = hasCloud;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TaraPaySession)) {
            return false;
        }
        TaraPaySession other = (TaraPaySession) o;
        // Fields are compared in declaration order and the first difference returns false. links
        // is compared with its own equals.
        if (!Intrinsics.areEqual(productId, other.productId)) {
            return false;
        }
        if (!Intrinsics.areEqual(qrId, other.qrId)) {
            return false;
        }
        if (!Intrinsics.areEqual(title, other.title)) {
            return false;
        }
        if (amountXaf != other.amountXaf) {
            return false;
        }
        if (!Intrinsics.areEqual(message, other.message)) {
            return false;
        }
        if (!Intrinsics.areEqual(payUrl, other.payUrl)) {
            return false;
        }
        if (!Intrinsics.areEqual(links, other.links)) {
            return false;
        }
        return hasCloud == other.hasCloud;
    }

    @Override
    public final int hashCode() {
        // Each field's hash is added to the running total, which is then multiplied by 31, and
        // hasCloud is added last without a multiply. Equal sessions therefore give equal hashes,
        // and since the constructor rejects nulls, no field hash can throw.
        int result = productId.hashCode() * 31;
        result = (result + qrId.hashCode()) * 31;
        result = (result + title.hashCode()) * 31;
        result = (Integer.hashCode(amountXaf) + result) * 31;
        result = (result + message.hashCode()) * 31;
        result = (result + payUrl.hashCode()) * 31;
        result = (links.hashCode() + result) * 31;
        return Boolean.hashCode(hasCloud) + result;
    }

    @Override
    public final String toString() {
        // Writes every field by name, including message and payUrl in full.
        return "TaraPaySession(productId=" + productId + ", qrId=" + qrId + ", title=" + title + ", amountXaf="
                + amountXaf + ", message=" + message + ", payUrl=" + payUrl + ", links=" + links + ", hasCloud="
                + hasCloud + ")";
    }
}
