/*
 * Adapts a Function0 callback to Runnable so it can be posted for later execution. run invokes the
 * callback once, and every kind value leads to that same single invocation.
 */
package app.chat;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CallbackRunnable implements Runnable {
    public final Function0 callback;
    public final int kind;

    /**
     * The action is stored as given, so a null action is rejected only when run is called.
     */
    public CallbackRunnable(Function0 action, int i) {
        this.kind = i;
        this.callback = action;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Function0 action = this.callback;
                Intrinsics.checkNotNullParameter(action, "$tmp0");
                action.invoke();
                return;
            case 1:
                Function0 action2 = this.callback;
                Intrinsics.checkNotNullParameter(action2, "$tmp0");
                action2.invoke();
                return;
            default:
                Function0 action3 = this.callback;
                Intrinsics.checkNotNullParameter(action3, "$tmp0");
                action3.invoke();
                return;
        }
    }
}
