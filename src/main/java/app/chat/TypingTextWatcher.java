/*
 * Reports the local user's typing state for one conversation as the input text changes. Each
 * change first cancels the task scheduled by the previous change, then either reports "stopped",
 * reports "typing" at once, or schedules a follow-up 400 ms later in activity.pendingRequest so
 * that the next keystroke can cancel it.
 */
package app.chat;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import kotlin.text.StringsKt;

public final class TypingTextWatcher implements TextWatcher {
    public final String chatId;
    public final ChatActivity activity;

    public TypingTextWatcher(final ChatActivity activity, final String chatId) {
        this.chatId = chatId;
        this.activity = activity;
    }

    @Override
    public final void afterTextChanged(final Editable editable) {
    }

    @Override
    public final void beforeTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
    }

    @Override
    public final void onTextChanged(final CharSequence charSequence, final int n, final int n2, final int n3) {
        final String chatId = this.chatId;
        // Group conversations, whose ids start with "group:", send no typing reports at all.
        if (StringsKt.startsWith(chatId, "group:", false)) {
            return;
        }
        final boolean hasText = charSequence != null && !StringsKt.isBlank(charSequence);
        final ChatActivity activity = this.activity;
        final PeerActionTask chatLoader = activity.pendingRequest;
        final Handler handler = activity.handler;
        if (chatLoader != null) {
            handler.removeCallbacks(chatLoader);
        }
        if (!hasText) {
            activity.sendTyping(chatId, false);
        }
        else if (System.currentTimeMillis() - activity.lastTypingAt > 1800L) {
            activity.sendTyping(chatId, true);
        }
        else {
            handler.postDelayed(activity.pendingRequest = new PeerActionTask(0, activity, chatId), 400L);
        }
    }
}
