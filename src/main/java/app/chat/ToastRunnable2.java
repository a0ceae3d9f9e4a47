/*
 * Runs one of two UI tasks, chosen by which constructor built it. Kind 0 shows text as a long
 * toast on a BrowserActivity and then opens the game pack only if flag is set. Kind 1 uses text as
 * a peer id on a ChatActivity, marks that peer as typing when flag is set and always reposts the
 * typing task 2.5 s later. owner and extra are cast back to the types the matching constructor
 * stored.
 */
package app.chat;

import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

public final class ToastRunnable2 implements Runnable {
    public final /* synthetic */ int kind;
    /**
     * Held as Object because it is a BrowserActivity for kind 0 and a ChatActivity for kind 1; run
     * casts it according to kind.
     */
    public final Object owner;
    public final String text;
    public final boolean flag;
    public final Object extra;

    public /* synthetic */ ToastRunnable2(BrowserActivity activity, String text, boolean flag, CowryGame game) {
        this.kind = 0;
        this.owner = activity;
        this.text = text;
        this.flag = flag;
        this.extra = game;
    }

    public /* synthetic */ ToastRunnable2(boolean flag, ChatActivity screen, String text, TypingPollTask typingTask) {
        this.kind = 1;
        this.flag = flag;
        this.owner = screen;
        this.text = text;
        this.extra = typingTask;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        boolean flag = this.flag;
        String text = this.text;
        Object extra = this.extra;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                BrowserActivity activity = (BrowserActivity) owner;
                CowryGame game = (CowryGame) extra;
                Intrinsics.checkNotNullParameter(activity, "this$0");
                Intrinsics.checkNotNullParameter(text, "$msg");
                Intrinsics.checkNotNullParameter(game, "$game");
                // The game pack opens only when flag is set.
                Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
                if (flag) {
                    activity.openGamePack(game);
                    return;
                }
                return;
            default:
                ChatActivity screen = (ChatActivity) owner;
                TypingPollTask typingTask = (TypingPollTask) extra;
                Intrinsics.checkNotNullParameter(screen, "this$0");
                Intrinsics.checkNotNullParameter(text, "$peerId");
                Intrinsics.checkNotNullParameter(typingTask, "this$1");
                if (flag) {
                    // In this branch text carries the peer id.
                    ChatCompanion.markTyping(screen.store, text, true);
                }
                // Reposted even when flag is false, so the typing task keeps running every 2500 ms
                // until something removes it.
                screen.handler.postDelayed(typingTask, 2500L);
                return;
        }
    }
}
