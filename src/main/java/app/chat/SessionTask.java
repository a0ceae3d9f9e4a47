/*
 * Applies a TaraPaySession to a HubBuilder in one of two ways, chosen by which constructor built
 * the task: (hub, session) sets kind 1 and (session, hub) sets kind 0. Kind 0 updates HubBuilder's
 * static draft state and then calls its refresh callback. Kind 1 pays for the session's product
 * through the store and posts the result to the UI thread.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class SessionTask implements Runnable {
    public final int kind;
    public final HubBuilder hub;
    public final TaraPaySession session;

    public SessionTask(HubBuilder hub, TaraPaySession session) {
        this.kind = 1;
        this.hub = hub;
        this.session = session;
    }

    public SessionTask(TaraPaySession session, HubBuilder hub) {
        this.kind = 0;
        this.session = session;
        this.hub = hub;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        if (kind == 0) {
            HubBuilder hubBuilder = this.hub;
            Intrinsics.checkNotNullParameter(hubBuilder, "this$0");
            TaraPaySession paySession = this.session;
            // These fields are static, so the change is seen through every HubBuilder; a null
            // session clears both the draft and the logo path.
            HubBuilder.draftState = paySession;
            HubBuilder.logoPath = paySession != null ? paySession.message : null;
            // A zero amount resets settings to the store defaults and drops the draft, while
            // logoPath keeps the message set just above.
            if (paySession != null && paySession.amountXaf == 0) {
                HubBuilder.settings = hubBuilder.store.defaults;
                HubBuilder.draftState = null;
            }
            hubBuilder.onRefresh.invoke();
        } else if (kind == 1) {
            HubBuilder hubBuilder = this.hub;
            Intrinsics.checkNotNullParameter(hubBuilder, "this$0");
            TaraPaySession paySession = this.session;
            Intrinsics.checkNotNullParameter(paySession, "$session");
            androidx.appcompat.app.AppCompatActivity activity = hubBuilder.activity;
            // The store call runs on whichever thread runs this task; only the handoff of its
            // result goes through runOnUiThread.
            QrPayResult pay = hubBuilder.store.pay(activity, paySession.productId, true);
            activity.runOnUiThread(new PairRunnable(pay, 25, hubBuilder));
        }
    }
}
