package app.chat;

import android.view.View;
import android.widget.EditText;

/**
 * Kind 0, on the composer: while it has focus, renders of the conversation are skipped (see
 * ChatCompanion.isViewActive). When it loses focus outside a rebuild, the typing signal is turned
 * off and, unless another field took the focus, the conversation is drawn again, so what
 * arrived meanwhile shows.
 */
public final class ComposerFocusListener implements View.OnFocusChangeListener {
    public final int kind;
    public final ChatActivity chat;

    public ComposerFocusListener(int kind, ChatActivity chat) {
        this.kind = kind;
        this.chat = chat;
    }

    @Override
    public final void onFocusChange(final View view, boolean hasFocus) {
        if (hasFocus || ChatActivity.rendering) {
            return;
        }
        final String conversationId = ChatActivity.composerConversationId;
        if (conversationId == null || !conversationId.equals(ChatActivity.currentPeerId)) {
            return;
        }
        this.chat.sendTyping(conversationId, false);
        view.post(new Runnable() {
            @Override
            public void run() {
                // Focus that went to another field (the search) is left alone: a redraw would
                // drop that field under the user's finger.
                if (view.getRootView().findFocus() instanceof EditText) {
                    return;
                }
                if (!ChatActivity.rendering && !ChatCompanion.isViewActive()
                        && conversationId.equals(ChatActivity.currentPeerId) && ChatActivity.pendingProfileId == null) {
                    chat.render();
                }
            }
        });
    }
}
