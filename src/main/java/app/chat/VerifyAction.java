/*
 * Wraps an action on a pay session as a no-argument function: kind 0 opens the session's pay URL
 * through HubBuilder.openLink, and any other kind shows a toast and checks the session on a
 * background thread.
 */
package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class VerifyAction extends Lambda implements Function0 {
    public final TaraPaySession session;
    public final HubBuilder owner;
    public final int kind;

    public VerifyAction(HubBuilder owner, TaraPaySession session, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                perform(); return unit;
            default:
                perform(); return unit;
        }
    }

    public final void perform() {
        HubBuilder owner = this.owner;
        TaraPaySession session = this.session;
        switch (kind) {
            case 0:
                HubBuilder.openLink(owner, session.payUrl);
                return;
            default:
                owner.showToast("Vérification…");
                // Each call starts a fresh thread running SessionTask, so repeated calls run
                // several checks at once.
                new Thread(new SessionTask(owner, session)).start();
                return;
        }
    }
}
