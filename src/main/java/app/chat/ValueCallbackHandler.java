/*
 * Receives results of WebView JavaScript evaluation, with behavior chosen by kind. Kind 0 reads a
 * JSON token pair from the script result, stores it through MailApi and then refreshes the inbox.
 * Any other value treats the context as a BrowserActivity and enters picture-in-picture when the
 * script reports "1".
 */
package app.chat;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.util.Rational;
import android.webkit.ValueCallback;

import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class ValueCallbackHandler implements ValueCallback {
    public final Context context;
    public final int kind;

    public ValueCallbackHandler(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onReceiveValue(Object value) {
        String unquoted;
        Activity activity;
        int kind = this.kind;
        Context context = this.context;
        switch (kind) {
            case 0:
                String scriptResult = (String) value;
                Intrinsics.checkNotNullParameter(context, "$ctx");
                String trimmed = scriptResult != null ? StringsKt.trim(scriptResult).toString() : null;
                // The result arrives as a JSON string literal. Trimming, stripping the outer
                // quotes and then unescaping inner quotes turns "{\"token\":\"x\"}" into
                // {"token":"x"}.
                if (trimmed != null && (unquoted = StringsKt.trim(trimmed, '\"')) != null) {
                    String json = StringsKt.replace(unquoted, "\\\"", "\"", false);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        String token = jsonObject.optString("token");
                        String refresh = jsonObject.optString("refresh");
                        // optString yields an empty string for a missing key, so a result whose
                        // token is 20 characters or shorter stores nothing. A malformed JSON body
                        // is likewise dropped by the catch.
                        if (token.length() > 20) {
                            ExecutorService executorService = MailApi.executor;
                            Intrinsics.checkNotNull(refresh);
                            // A blank refresh value is stored as null.
                            MailApi.saveTokens(context, token, StringsKt.isBlank(refresh) ? null : refresh);
                            MailInbox.refreshInbox(context, null);
                            return;
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
                return;
            default:
                activity = (BrowserActivity) context;
                String playingFlag = (String) value;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                // Accepts both the bare and the JSON-quoted form of 1; any other value, including
                // null, does nothing.
                if (Intrinsics.areEqual(playingFlag, "1") || Intrinsics.areEqual(playingFlag, "\"1\"")) {
                    try {
                        // The window is requested at a 16:9 aspect ratio, and a failure to enter
                        // picture-in-picture is swallowed.
                        activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build());
                        return;
                    } catch (Exception e2) {
                        return;
                    }
                }
                return;
        }
    }
}
