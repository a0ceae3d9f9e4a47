package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * kinds 0 and 1 select which MessageRunnable constructor is used; kind 2 opens a downloaded file.
 * All run on the UI thread.
 */
public final class UiMessageLambda extends Lambda implements Function1 {
    public final int kind;
    public final ChatActivity activity;
    public final NearMessage target;

    public UiMessageLambda(int kind, NearMessage target, ChatActivity activity) {
        super(1);
        this.kind = kind;
        this.activity = activity;
        this.target = target;
    }

    public final void dispatch(String text) {
        int kind = this.kind;
        NearMessage nearMessage = this.target;
        ChatActivity screen = this.activity;
        switch (kind) {
            case 0:
                screen.activity.runOnUiThread(new MessageRunnable(nearMessage, text, screen));
                return;
            // Kind 2: a downloaded file opens, or the user is told it could not be fetched.
            case 2:
                screen.activity.runOnUiThread(() -> {
                    if (text == null) screen.showToast("Fichier non téléchargé");
                    else screen.openFile(text, nearMessage.mime != null ? nearMessage.mime : "*/*");
                });
                return;
            default:
                screen.activity.runOnUiThread(new MessageRunnable(text, screen, nearMessage));
                return;
        }
    }

    @Override
    public final Object invoke(Object text) {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0:
                dispatch((String) text);
                return unit;
            default:
                dispatch((String) text);
                return unit;
        }
    }
}
