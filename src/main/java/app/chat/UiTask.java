/*
 * Runnable that performs one of three actions on a BrowserActivity using one text value, chosen by
 * kind. Kind 0 treats the text as a payment return link, resolves it through the activity's
 * QrStore and shows any result on the UI thread. Kind 1 navigates to the text. Any other kind
 * shows a short "Nearby · " toast and re-renders the near hub when the current tab shows it.
 */
package app.chat;

import android.net.Uri;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UiTask implements Runnable {
    public final int kind;
    public final BrowserActivity activity;
    public final String text;

    public UiTask(final BrowserActivity activity, final String text, final int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final BrowserActivity activity = this.activity;
        final String text = this.text;
        switch (kind) {
            default: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(text, "$text");
                Toast.makeText(activity, "Nearby · " + text, Toast.LENGTH_SHORT).show();
                final ArrayList tabs = activity.tabs;
                // getOrNull gives null for an out-of-range currentTab instead of throwing, so the
                // toast still shows and no re-render happens.
                final Tab nearEntry = (Tab) CollectionsKt.getOrNull(tabs, activity.currentTab);
                String url;
                if (nearEntry != null && (url = nearEntry.url) != null && StringsKt.startsWith(url, "baobab://near", false)) {
                    activity.renderNearHub();
                    break;
                }
                break;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(text, "$target");
                activity.navigate(text, true);
                break;
            }
            case 0: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(text, "$raw");
                final QrStore qrStore = activity.qrStore;
                // An unset qrStore makes this throw, so kind 0 must only run after the activity
                // has assigned it.
                if (qrStore == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("qrStore");
                    throw null;
                }
                QrPayResult qrPayResult;
                // A tara token takes precedence; only without one does the path check below
                // decide.
                final String token = qrToken(text);
                if (token != null) {
                    qrPayResult = qrStore.resolve(activity, token, true);
                }
                else {
                    boolean isSuccess = false;
                    if (!StringsKt.isBlank(text)) {
                        if (qrToken(text) != null) {
                            isSuccess = true;
                        }
                        else {
                            try {
                                // Matches a path segment that starts with success, paid, complete
                                // or merci, in any letter case. A path of /order/Paid matches, but
                                // /order/paidup does not, because of the word boundary.
                                final Pattern compile = Pattern.compile("/(success|paid|complete|merci)\\b", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                                Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
                                String path;
                                // A link with no path is tested as an empty string, which never
                                // matches.
                                if ((path = Uri.parse(text).getPath()) == null) {
                                    path = "";
                                }
                                isSuccess = compile.matcher(path).find();
                            }
                            catch (Exception ex) {}
                        }
                    }
                    if (isSuccess) {
                        qrPayResult = qrStore.fallback(activity, true);
                    }
                    else {
                        // Text with neither a token nor a success path gives no result, and
                        // nothing is shown.
                        qrPayResult = null;
                    }
                }
                if (qrPayResult != null) {
                    // runOnUiThread runs the PaymentResultRunnable at once when already on the UI
                    // thread and queues it otherwise.
                    activity.runOnUiThread(new PaymentResultRunnable(qrPayResult, activity, 1));
                    break;
                }
                break;
            }
        }
    }

    /**
     * The Tara payment token (the product id) a return URL carries in its "tara" query parameter,
     * for example baobab://qr?tara=p-123; null when there is none. The token is only checked with
     * the server, never taken as proof of payment.
     */
    static String qrToken(String url) {
        if (url == null || url.trim().isEmpty()) return null;
        try {
            Uri uri = Uri.parse(url.trim());
            // Opaque URIs such as mailto:x have no parsed query, and getQueryParameter throws on
            // them, so they give null.
            if (uri.isOpaque()) return null;
            String token = uri.getQueryParameter("tara");
            // The token is returned trimmed; an empty or whitespace-only value counts as absent.
            return token == null || token.trim().isEmpty() ? null : token.trim();
        } catch (RuntimeException e) {
            // A parse failure yields null instead of propagating.
            return null;
        }
    }
}
