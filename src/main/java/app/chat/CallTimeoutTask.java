package app.chat;

import org.webrtc.EglBase10Impl;
import org.webrtc.EglBase14Impl;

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
                if (NearCallManager.phase == CloudCallPhase.OUTGOING) {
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
            // Kinds 6 and above touch only the EGL connection classes and leave call state alone.
            case 6:
                EglBase10Impl.EglConnection.b();
                return;
            default:
                EglBase14Impl.EglConnection.b();
                return;
        }
    }
}
