/*
 * Builds a TaraPending from one JSON object. Absent fields become empty strings or zero, and a
 * missing status becomes "pending".
 */
package app.chat;

import org.json.JSONObject;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ProductJsonParser {

    public ProductJsonParser(DefaultConstructorMarker marker) {}

    public static TaraPending parseProduct(JSONObject o) {
        return new TaraPending(
                o.optString("productId"),
                o.optString("qrId"),
                o.optInt("amountXaf"),
                o.optLong("createdAt"),
                o.optString("status", "pending")
        );
    }
}
