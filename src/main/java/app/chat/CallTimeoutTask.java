package app.chat;

/**
 * Timeout tasks posted on NearCallManager's handler. kind picks the action.
 */
public final class CallTimeoutTask implements Runnable {
    public final int kind;

    public CallTimeoutTask(int i) {
        this.kind = i;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // This is the audio timeout armed by "answered". It does nothing once the phase
                // has left OUTGOING.
                if (NearCallManager.phase == CallPhase.OUTGOING) {
                    NearCallManager.endCall(true);
                    NearCallManager.postStatus("Le son n’a pas pu se connecter");
                    return;
                }
                return;
            case 1:
                NearCallManager.endCall(true);
                NearCallManager.postStatus("Le son n’a pas pu se connecter");
                return;
            case 2:
                NearCallManager.endCall(true);
                NearCallManager.postStatus("Le son n’a pas pu se connecter");
                return;
            case 3:
                NearCallManager.endCall(true);
                NearCallManager.postStatus("Le son n’a pas pu se connecter");
                return;
            // Kind 4 is the only call kind that passes false to endCall, and it posts the normal
            // ended status.
            case 4:
                NearCallManager.endCall(false);
                NearCallManager.postStatus("Appel terminé");
                return;
            case 5:
                NearCallManager.endCall(true);
                NearCallManager.postStatus("Le son n’a pas pu se connecter");
                return;
        }
    }
}
