package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Kind 4: a day header was tapped. The day folds or unfolds, and the conversation is drawn again.
 */
public final class ConversationToggle extends Lambda implements Function0 {
    public final int kind;
    public final ChatActivity chat;
    public final String name;
    public final String day;
    public final String conversationId;

    public ConversationToggle(int kind, ChatActivity chat, String name, String day, String conversationId) {
        super(0);
        this.kind = kind;
        this.chat = chat;
        this.name = name;
        this.day = day;
        this.conversationId = conversationId;
    }

    @Override
    public final Object invoke() {
        // Keyed by conversation and day, so folding a date folds it in this conversation only.
        String key = this.conversationId + " " + this.day;
        if (!ChatActivity.collapsedDays.remove(key)) {
            ChatActivity.collapsedDays.add(key);
        }
        // A focused composer would skip the redraw; it gets its focus back after it.
        if (ChatCompanion.isViewActive()) {
            ChatActivity.refocusComposer = true;
        }
        this.chat.showConversation(this.conversationId, this.name, false);
        return Unit.INSTANCE;
    }
}
