/*
 * Builds a ReceiptRecord from one payment JSON object, field by field, without validating any
 * value.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class PaymentJsonParser {
    public PaymentJsonParser(DefaultConstructorMarker defaultConstructorMarker) {
    }

    /**
     * Missing string keys come back from optString as empty strings, and missing amountXaf, paidAt
     * or expiresAt as 0. A missing method becomes "tara". A null jSONObject throws before anything
     * is read.
     */
    public static ReceiptRecord parse(JSONObject jSONObject) {
        String string = jSONObject.optString("id");
        Intrinsics.checkNotNullExpressionValue(string, "optString(...)");
        String string2 = jSONObject.optString("productId");
        Intrinsics.checkNotNullExpressionValue(string2, "optString(...)");
        String string3 = jSONObject.optString("qrId");
        Intrinsics.checkNotNullExpressionValue(string3, "optString(...)");
        String string4 = jSONObject.optString("title");
        Intrinsics.checkNotNullExpressionValue(string4, "optString(...)");
        int iOptInt = jSONObject.optInt("amountXaf");
        long jOptLong = jSONObject.optLong("paidAt");
        long jOptLong2 = jSONObject.optLong("expiresAt");
        String strOptString = jSONObject.optString("method", "tara");
        Intrinsics.checkNotNullExpressionValue(strOptString, "optString(...)");
        return new ReceiptRecord(string, string2, string3, string4, iOptInt, jOptLong, jOptLong2, strOptString);
    }
}
