package app.kt;

import android.net.Uri;

/** Kotlin's Intrinsics under the name the files use, and the QR hub's return-URL reader (UiTask kind 0). */
public final class Intrinsics {

    private Intrinsics() {
    }

    public static boolean areEqual(Object a, Object b) {
        return kotlin.jvm.internal.Intrinsics.areEqual(a, b);
    }

    public static void checkNotNullParameter(Object value, String name) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNullExpressionValue(Object value, String expression) {
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    public static void throwUninitializedPropertyAccessException(String property) {
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException(property);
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
