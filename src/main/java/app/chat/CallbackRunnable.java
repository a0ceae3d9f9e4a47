package app.chat;

import java.util.concurrent.ExecutorService;

/**
 * Every kind just invokes the callback on the thread that runs this Runnable. The kind value does
 * not change the outcome.
 */
public final class CallbackRunnable implements Runnable {
    public final m3.a_2 callback;
    public final int kind;

    public CallbackRunnable(m3.a_2 action, int i) {
        this.kind = i;
        this.callback = action;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                m3.a_2 action = this.callback;
                z2.i_2.m(action, "$tmp0");
                action.a();
                return;
            case 1:
                m3.a_2 action2 = this.callback;
                z2.i_2.m(action2, "$tmp0");
                action2.a();
                return;
            default:
                ExecutorService executorService = MailApi.executor;
                m3.a_2 action3 = this.callback;
                z2.i_2.m(action3, "$tmp0");
                action3.a();
                return;
        }
    }
}
