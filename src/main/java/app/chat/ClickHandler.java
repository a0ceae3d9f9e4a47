/*
 * Dispatches one click to one of four actions, chosen by kind, with owner and value cast to types
 * that depend on that kind. Kind 0 hands an InboxRefreshTask for an email summary's id to
 * MailApi.runAsync. Kind 1 opens an app entry: it either navigates the browser to the entry's url
 * or shows an inbox dialog. Kind 2 appends an emoji string to an EditText. Every other kind opens
 * a peer's profile in a ChatActivity. Each kind needs matching owner and value types, or the casts
 * in onClick throw ClassCastException.
 */
package app.chat;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.concurrent.ExecutorService;

import near.chat.NearMessenger;
import kotlin.jvm.internal.Intrinsics;

public final class ClickHandler implements View.OnClickListener {

    public final int kind;

    public final Object value;

    public final Object owner;

    /**
     * Fixes kind 1, so the owner is the browser and the value is the app entry to open.
     */
    public ClickHandler(AppEntry appEntry, BrowserActivity browserActivity) {
        this.kind = 1;
        this.value = appEntry;
        this.owner = browserActivity;
    }

    /**
     * The caller must pair kind with the owner and value types that its switch case casts to. Kind
     * 3 and any value outside 0 to 2 reach the default case.
     */
    public ClickHandler(Object owner, int kind, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void onClick(View v) {
        int kind = this.kind;
        Object value = this.value;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                BrowserActivity browserActivity = (BrowserActivity) owner;
                EmailSummary mailData = (EmailSummary) value;
                Intrinsics.checkNotNullParameter(browserActivity, "$activity");
                Intrinsics.checkNotNullParameter(mailData, "$item");
                ExecutorService executorService = MailApi.executor;
                // The 2 passed here selects the task's own kind, and the mail id names the message
                // it works on.
                MailApi.runAsync(new InboxRefreshTask(browserActivity, 2, mailData.id));
                break;
            case 1:
                AppEntry appEntry = (AppEntry) value;
                BrowserActivity browser = (BrowserActivity) owner;
                Intrinsics.checkNotNullParameter(appEntry, "$app");
                Intrinsics.checkNotNullParameter(browser, "this$0");
                String appId = appEntry.id;
                // Only the ids "afro-email" and "mail" get the inline inbox dialog. Every other
                // entry loads its url as a browser navigation.
                if (!Intrinsics.areEqual(appId, "afro-email") && !Intrinsics.areEqual(appId, "mail")) {
                    browser.navigate(appEntry.url, true);
                } else {
                    ScrollView scrollView = new ScrollView(browser);
                    LinearLayout linearLayout = new LinearLayout(browser);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setPadding(28, 28, 28, 48);
                    scrollView.addView(linearLayout);
                    // The current inbox is drawn into the layout first, and the refresh task gets
                    // that same layout, so the refreshed result can be shown in the open dialog.
                    NearMessenger.renderInbox(linearLayout, browser);
                    ChatState chatState = MailInbox.inboxState;
                    MailInbox.refreshInbox(browser, new MessageRefreshTask(linearLayout, browser));
                    // A negative button with a null listener only dismisses the dialog.
                    new AlertDialog.Builder(browser).setView(scrollView).setNegativeButton("Fermer", null).show();
                }
                break;
            case 2:
                EditText editText = (EditText) owner;
                String emoji = (String) value;
                ChatCompanion chatCompanion = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(editText, "$input");
                Intrinsics.checkNotNullParameter(emoji, "$emoji");
                // append adds the emoji at the end of the text, not at the cursor position.
                editText.append(emoji);
                break;
            default:
                ChatActivity chatActivity = (ChatActivity) owner;
                NearPeer nearPeer = (NearPeer) value;
                ChatCompanion chatCompanion2 = ChatActivity.companion;
                Intrinsics.checkNotNullParameter(chatActivity, "this$0");
                Intrinsics.checkNotNullParameter(nearPeer, "$peer");
                chatActivity.openProfile(nearPeer);
                break;
        }
    }
}
