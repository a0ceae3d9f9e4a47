/*
 * Turns one JSON object into a BaobabQrItem, including its QR styling. Only "id" and "targetUrl"
 * are read with getString, so a missing one throws JSONException. Every other field, top-level or
 * style, falls back to a default.
 */
package app.chat;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public final class ShareLinkJsonParser {

    public ShareLinkJsonParser(DefaultConstructorMarker marker) {}

    public static BaobabQrItem parseLink(JSONObject o) throws JSONException {
        String id = o.getString("id");
        String title = o.optString("title");
        String targetUrl = o.getString("targetUrl");
        String publicSlug = o.optString("publicSlug");
        // A scan mode that is absent or blank is treated as "direct".
        String scanMode = o.optString("scanMode", "direct");
        if (StringsKt.isBlank(scanMode)) scanMode = "direct";
        // Missing timestamps read as 0.
        long publishedAt = o.optLong("publishedAt");
        long createdAt = o.optLong("createdAt");
        long expiresAt = o.optLong("expiresAt");
        long updatedAt = o.optLong("updatedAt");

        JSONObject sJson = o.optJSONObject("style");
        QrStyle style;
        // With no "style" object, QrStyle is built through its other constructor from empty
        // arguments rather than from the defaults below.
        if (sJson == null) {
            style = new QrStyle(null, null, null, null, 0, null, null, null, null, null,
                    0.0, null, 0.0, 0.0, false, null, 0.0, 0x1FFFF, null);
        } else {
            // Each missing style key takes the default given here, for example "#1c2820" for dark
            // modules and eyes, "#ffffff" for light modules, margin 2, "H" and "square".
            String darkColor = sJson.optString("darkColor", "#1c2820");
            String lightColor = sJson.optString("lightColor", "#ffffff");
            String eyeColor = sJson.optString("eyeColor", "#1c2820");
            String eyeBallColor = sJson.optString("eyeBallColor", "#1c2820");
            int margin = sJson.optInt("margin", 2);
            String errorCorrection = sJson.optString("errorCorrection", "H");
            String moduleShape = sJson.optString("moduleShape", "square");
            String eyeStyle = sJson.optString("eyeStyle", "square");
            // blank optional values are stored as null
            String gradientFrom = sJson.optString("gradientFrom", null);
            if (gradientFrom == null || StringsKt.isBlank(gradientFrom)) gradientFrom = null;
            String gradientTo = sJson.optString("gradientTo", null);
            if (gradientTo == null || StringsKt.isBlank(gradientTo)) gradientTo = null;
            // Missing numeric keys default to a 135 gradient angle, logo ratios of 0.22 size, 0.02
            // padding and 0.18 radius, and a logo background that is on with "#ffffff".
            double gradientAngle = sJson.optDouble("gradientAngle", 135.0);
            String logoDataUrl = sJson.optString("logoDataUrl", null);
            if (logoDataUrl == null || StringsKt.isBlank(logoDataUrl)) logoDataUrl = null;
            double logoSizeRatio = sJson.optDouble("logoSizeRatio", 0.22);
            double logoPadding = sJson.optDouble("logoPadding", 0.02);
            boolean logoBackground = sJson.optBoolean("logoBackground", true);
            String logoBgColor = sJson.optString("logoBgColor", "#ffffff");
            double logoRadiusRatio = sJson.optDouble("logoRadiusRatio", 0.18);
            style = new QrStyle(darkColor, lightColor, eyeColor, eyeBallColor, margin, errorCorrection,
                    moduleShape, eyeStyle, gradientFrom, gradientTo, gradientAngle, logoDataUrl,
                    logoSizeRatio, logoPadding, logoBackground, logoBgColor, logoRadiusRatio);
        }

        return new BaobabQrItem(id, title, targetUrl, publicSlug, scanMode, publishedAt, createdAt, expiresAt, updatedAt, style);
    }
}
