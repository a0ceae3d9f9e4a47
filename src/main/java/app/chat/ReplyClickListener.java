/*
 * Dialog button handler that starts a reply to a mail preview. It strips tags from the sender,
 * adds "Re: " to the subject unless one is already present, quotes the preview body, builds a
 * compose url through MailApi and navigates to it. Kind 0 passes no cc; any other kind also passes
 * the preview's cc.
 */
package app.chat;

import android.content.DialogInterface;

import java.util.concurrent.ExecutorService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import near.chat.NearMessenger;

public final class ReplyClickListener implements DialogInterface.OnClickListener {
    public final /* synthetic */ int kind;
    public final BrowserActivity activity;
    public final MailPreview payload;

    public /* synthetic */ ReplyClickListener(BrowserActivity activity, MailPreview payload, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int kind = this.kind;
        MailPreview preview = this.payload;
        BrowserActivity activity = this.activity;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(activity, "$activity");
                Intrinsics.checkNotNullParameter(preview, "$p");
                ExecutorService executorService = MailApi.executor;
                String stripTags = NearMessenger.stripTags(preview.from);
                String subject = preview.subject;
                // The prefix check ignores case: "RE: Hi" is kept as it is, while "Hi" becomes
                // "Re: Hi".
                if (!StringsKt.startsWith(subject, "Re:", true)) {
                    subject = "Re: ".concat(subject);
                }
                // Kind 0 passes null as the cc argument, so only the stripped sender is addressed.
                activity.navigate(MailApi.buildComposeUrl(activity, stripTags, null, subject, NearMessenger.buildQuote(preview)), true);
                return;
            default:
                Intrinsics.checkNotNullParameter(activity, "$activity");
                Intrinsics.checkNotNullParameter(preview, "$p");
                ExecutorService executorService2 = MailApi.executor;
                String stripTags2 = NearMessenger.stripTags(preview.from);
                String subject2 = preview.subject;
                if (!StringsKt.startsWith(subject2, "Re:", true)) {
                    subject2 = "Re: ".concat(subject2);
                }
                String replySubject = subject2;
                String buildQuote = NearMessenger.buildQuote(preview);
                String cc = preview.cc;
                // Same url as kind 0 except that the preview's cc is passed on.
                activity.navigate(MailApi.buildComposeUrl(activity, stripTags2, cc, replySubject, buildQuote), true);
                return;
        }
    }
}
