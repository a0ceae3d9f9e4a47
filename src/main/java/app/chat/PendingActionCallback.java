package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 pairs a NearMessage with a CloudResult. Mode 1 pairs the typing poll with a Boolean. Both post their
 * work to the UI thread.
 */
public final class PendingActionCallback extends Lambda implements Function1 {
    public final ChatActivity owner;

    public final Object payload;

    public final String text;

    public PendingActionCallback(ChatActivity chatScreen, String text, TypingPollTask typingPoll) {
        super(1);
        this.mode = 1;
        this.owner = chatScreen;
        this.text = text;
        this.payload = typingPoll;
    }

    @Override
    public final Object invoke(Object arg) {
        Unit unit = Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                CloudResult result = (CloudResult) arg;
                Intrinsics.checkNotNullParameter(result, "it");
                // Posting with runOnUiThread makes the resulting view updates happen on the main
                // thread.
                this.owner.activity.runOnUiThread(new CallStateRunnable(this.owner, (NearMessage) this.payload, this.text, result));
                return unit;
            default:
                // The payload cast relies on the constructor that set mode 1. Here arg must be a
                // Boolean.
                this.owner.activity.runOnUiThread(new ToastRunnable2((Boolean) arg, this.owner, this.text, (TypingPollTask) this.payload));
                return unit;
        }
    }

    public final int mode;

    public PendingActionCallback(NearMessage nearMessage, String text, ChatActivity chatScreen) {
        super(1);
        this.mode = 0;
        this.owner = chatScreen;
        this.payload = nearMessage;
        this.text = text;
    }
}
