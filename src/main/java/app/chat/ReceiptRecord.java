/*
 * Immutable value for one receipt: ids of the receipt, product and QR code, a title, an amount in
 * XAF, paid and expiry times, and the payment method. The constructor rejects null strings. equals
 * and hashCode cover all eight fields, and toString prints them all.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

/**
 * Reçu TARA : produit, QR, titre, montant en XAF, date de paiement, date d'expiration
 * et moyen de paiement.
 */
public final class ReceiptRecord {

    public static final PaymentJsonParser companion = new PaymentJsonParser(null);

    public final String receiptId;
    public final String productId;
    public final String qrId;
    public final String title;
    /**
     * Stored as an int with no range check; zero and negative amounts are accepted.
     */
    public final int amountXaf;
    /**
     * paidAt and expiresAt are stored as given; nothing checks that expiresAt comes after paidAt.
     */
    public final long paidAt;
    public final long expiresAt;
    public final String method;

    public ReceiptRecord(String receiptId, String productId, String qrId, String title, int amountXaf, long paidAt, long expiresAt, String method){
      // A null receiptId is reported under the name id, not receiptId.
      Intrinsics.checkNotNullParameter(receiptId, "id");
      Intrinsics.checkNotNullParameter(productId, "productId");
      Intrinsics.checkNotNullParameter(qrId, "qrId");
      Intrinsics.checkNotNullParameter(title, "title");
      Intrinsics.checkNotNullParameter(method, "method");
      this.receiptId = receiptId;
      this.productId = productId;
      this.qrId = qrId;
      this.title = title;
      this.amountXaf = amountXaf;
      this.paidAt = paidAt;
      this.expiresAt = expiresAt;
      this.method = method;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReceiptRecord)) {
            return false;
        }
        ReceiptRecord paymentrequest = (ReceiptRecord) other;
        String objStr = this.receiptId;
        String objStrOther = paymentrequest.receiptId;
        if (!Intrinsics.areEqual(objStr, objStrOther)) {
            return false;
        }
        String objStrOther1 = paymentrequest.productId;
        if (!Intrinsics.areEqual(this.productId, objStrOther1)) {
            return false;
        }
        String objStrOther2 = paymentrequest.qrId;
        if (!Intrinsics.areEqual(this.qrId, objStrOther2)) {
            return false;
        }
        String objStrOther3 = paymentrequest.title;
        if (!Intrinsics.areEqual(this.title, objStrOther3)) {
            return false;
        }
        if (this.amountXaf != paymentrequest.amountXaf) {
            return false;
        }
        long longOther = paymentrequest.paidAt;
        if (this.paidAt != longOther) {
            return false;
        }
        long longOther1 = paymentrequest.expiresAt;
        if (this.expiresAt != longOther1) {
            return false;
        }
        String objStrOther4 = paymentrequest.method;
        return (Intrinsics.areEqual(this.method, objStrOther4));
    }

    @Override
    public final int hashCode() {
        // Combines the fields with a multiplier of 31 in declaration order, adding method last;
        // equal receipts get equal hashes because the same eight fields are used.
        int iCode = this.receiptId.hashCode();
        return this.method.hashCode() + ((Long.hashCode(this.expiresAt) + ((Long.hashCode(this.paidAt) + ((Integer.hashCode(this.amountXaf) + (((iCode * 31 + this.productId.hashCode()) * 31 + this.qrId.hashCode()) * 31 + this.title.hashCode()) * 31) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        // The text starts with TaraReceipt(id=, not the class or field name, and includes every
        // field, title and method among them.
        return new StringBuilder("TaraReceipt(id=").append(this.receiptId).append(", productId=").append(this.productId).append(", qrId=").append(this.qrId).append(", title=").append(this.title).append(", amountXaf=").append(this.amountXaf).append(", paidAt=").append(this.paidAt).append(", expiresAt=").append(this.expiresAt).append(", method=").append(this.method).append(")").toString();
    }
}
