/*
 * Zero-argument callback that redraws the mail inbox into a container for a BrowserActivity, with
 * mode choosing how. Mode 0 renders it, and mode 1 renders it and then shows a refreshed toast.
 * Any other mode first asks MailInbox.refreshInbox to reload and hands it a mode-1 task over the
 * same container.
 */
package app.chat;

import android.widget.LinearLayout;
import android.widget.Toast;

import near.chat.NearMessenger;
import kotlin.Unit;

public final class MessageRefreshTask extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final LinearLayout container;

    public final BrowserActivity activity;

    public MessageRefreshTask(BrowserActivity browserActivity, LinearLayout linearLayout, int mode) {
        super(0);
        this.mode = mode;
        this.activity = browserActivity;
        this.container = linearLayout;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                perform();
                return Unit.INSTANCE;
            case 1:
                perform();
                return Unit.INSTANCE;
            default:
                perform();
                return Unit.INSTANCE;
        }
    }

    public final int mode;

    /**
     * Always mode 0, so a task made this way only renders.
     */
    public MessageRefreshTask(LinearLayout linearLayout, BrowserActivity browserActivity) {
        super(0);
        this.mode = 0;
        this.container = linearLayout;
        this.activity = browserActivity;
    }

    public final void perform() {
        switch (this.mode) {
            case 0:
                NearMessenger.renderInbox(this.container, this.activity);
                return;
            case 1:
                NearMessenger.renderInbox(this.container, this.activity);
                Toast.makeText(this.activity, "Messagerie actualisée", Toast.LENGTH_SHORT).show();
                return;
            default:
                ChatState state = MailInbox.inboxState;
                BrowserActivity browserActivity = this.activity;
                // The follow-up task is mode 1, so when refreshInbox runs it the inbox is redrawn
                // and the toast appears; this task itself draws nothing.
                MailInbox.refreshInbox(browserActivity, new MessageRefreshTask(browserActivity, this.container, 1));
                return;
        }
    }
}
