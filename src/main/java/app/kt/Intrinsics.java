package app.kt;

import android.net.Uri;

/** Kotlin's Intrinsics (z2.Intrinsics) under the name the files use, and the QR hub's return-URL reader (UiTask kind 0). */
public final class Intrinsics extends z2.Intrinsics {

    private Intrinsics() {
    }

    /**
     * The Tara payment token (the product id) a return URL carries in its "tara" query parameter,
     * for example baobab://qr?tara=p-123; null when there is none. The token is only checked with
     * the server, never taken as proof of payment.
     */
    public static String qrToken(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        try {
            Uri uri = Uri.parse(url.trim());
            if (uri.isOpaque()) return null;
            String token = uri.getQueryParameter("tara");
            return token == null || token.trim().isEmpty() ? null : token.trim();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
