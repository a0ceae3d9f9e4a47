package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.concurrent.ExecutorService;

import near.chat.NearMessenger;
import kotlin.jvm.internal.Intrinsics;

/**
 * Click listener. kind decides both the action and the types expected in owner and value. A
 * mismatched type throws ClassCastException on click.
 */
public final class ClickHandler implements View.OnClickListener {

    public final int kind;

    public final Object value;

    public final Object owner;

    /**
     * Shortcut for kind 1: value is the app entry, owner is the activity.
     */
    public ClickHandler(AppEntry appEntry, BrowserActivity browserActivity) {
        this.kind = 1;
        this.value = appEntry;
        this.owner = browserActivity;
    }

    public ClickHandler(Object owner, int i, Object value) {
        this.kind = i;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        int i = this.kind;
        Object obj = this.value;
        Object obj2 = this.owner;
        switch (i) {
            // Kind 0 hands an InboxRefreshTask for this mail's id to MailApi.runAsync.
            case 0:
                BrowserActivity browserActivity = (BrowserActivity) obj2;
                EmailSummary mailData = (EmailSummary) obj;
                Intrinsics.checkNotNullParameter(browserActivity, "$activity");
                Intrinsics.checkNotNullParameter(mailData, "$item");
                ExecutorService executorService = MailApi.executor;
                MailApi.runAsync(new InboxRefreshTask(browserActivity, 2, mailData.id));
                break;
            case 1:
                AppEntry appEntry = (AppEntry) obj;
                BrowserActivity browserActivity2 = (BrowserActivity) obj2;
                Intrinsics.checkNotNullParameter(appEntry, "$app");
                Intrinsics.checkNotNullParameter(browserActivity2, "this$0");
                String str = appEntry.id;
                // The "afro-email" and "mail" ids open an inbox dialog instead of navigating to
                // the app's url.
                if (!Intrinsics.areEqual(str, "afro-email") && !Intrinsics.areEqual(str, "mail")) {
                    browserActivity2.navigate(appEntry.url, true);
                } else {
                    ScrollView scrollView = new ScrollView(browserActivity2);
                    LinearLayout linearLayout = new LinearLayout(browserActivity2);
                    // 1 is LinearLayout.VERTICAL. setPadding takes raw pixels, not dp.
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setPadding(28, 28, 28, 48);
                    scrollView.addView(linearLayout);
                    // The inbox is drawn at once from current state. refreshInbox then gets the
                    // same layout to update.
                    NearMessenger.renderInbox(linearLayout, browserActivity2);
                    ChatState chatState = MailInbox.inboxState;
                    MailInbox.refreshInbox(browserActivity2, new MessageRefreshTask(linearLayout, browserActivity2));
                    // The "Fermer" button has a null listener, yet it still dismisses the dialog.
                    new AlertDialog.Builder(browserActivity2).setView(scrollView).setNegativeButton("Fermer", null).show();
                }
                break;
            // Kind 2 appends the emoji at the end of the text, not at the cursor.
            case 2:
                EditText editText = (EditText) obj2;
                String str2 = (String) obj;
                CallStateKt callStateKt = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(editText, "$input");
                Intrinsics.checkNotNullParameter(str2, "$emoji");
                editText.append(str2);
                break;
            // Any other kind opens the chat with the clicked peer.
            default:
                ChatActivity chatActivity = (ChatActivity) obj2;
                NearPeer nearPeer = (NearPeer) obj;
                CallStateKt callStateKt2 = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(chatActivity, "this$0");
                Intrinsics.checkNotNullParameter(nearPeer, "$peer");
                chatActivity.openProfile(nearPeer);
                break;
        }
    }
}
