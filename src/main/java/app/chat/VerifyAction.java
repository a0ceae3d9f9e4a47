package app.chat;

public final class VerifyAction extends n3.h_2 implements m3.a_2 {
    public final TaraPaySession session;
    public final HubBuilder owner;
    public final int kind;

    public VerifyAction(HubBuilder owner, TaraPaySession session, int kind) {
        super(0);
        this.kind = kind;
        this.owner = owner;
        this.session = session;
    }

    /**
     * Both branches call perform, and kind decides inside perform.
     */
    @Override
    public final Object a() {
        z2.k_2 unit = z2.k_2.a;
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
                // Kind 0 opens payUrl. Any other kind shows a toast and checks the session on a
                // new thread, off the caller's thread.
                HubBuilder.openLink(owner, session.payUrl);
                return;
            default:
                owner.showToast("Vérification…");
                new Thread(new SessionTask(owner, session)).start();
                return;
        }
    }
}
