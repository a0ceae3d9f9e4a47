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
                // This is the audio timeout armed by "answered" (caller) or answerCall (callee). It
                // does nothing once the connection is up or the call is over.
                if (NearCallManager.phase != CallPhase.IDLE && !NearCallManager.mediaConnected) {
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
            // Kind 6: the peer connection came up (PeerObserver); the connect timeout is dropped.
            // The callee is ACTIVE since answerCall; only a caller still waiting moves to ACTIVE.
            case 6:
                if (NearCallManager.phase == CallPhase.IDLE) return;
                NearCallManager.mediaConnected = true;
                NearCallManager.cancelTimeout();
                if (NearCallManager.phase == CallPhase.OUTGOING) {
                    NearCallManager.phase = CallPhase.ACTIVE;
                    NearCallManager.callActive = true;
                    NearCallManager.postStatus("En communication");
                }
                return;
        }
    }
}
