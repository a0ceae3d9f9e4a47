/*
 * Ends a call that is still ringing, incoming or outgoing, and does nothing once the call has left
 * those phases. For an outgoing call it sends the peer "missed", for an incoming one "end", when
 * the peer id, call id and signaler all exist. It then ends the call locally and posts a status
 * line.
 */
package app.chat;

public final class CallEndRunnable implements Runnable {
    public final boolean wasMissed;

    public CallEndRunnable(boolean wasMissed) {
        this.wasMissed = wasMissed;
    }

    @Override
    public final void run() {
        boolean wasMissed = this.wasMissed;
        String peerId = NearCallManager.peerId;
        String callId = NearCallManager.callId;
        CallPhase phase = NearCallManager.phase;
        CallPhase outgoing = CallPhase.OUTGOING;
        boolean isOutgoing = phase == outgoing;
        if (NearCallManager.phase == CallPhase.INCOMING || NearCallManager.phase == outgoing) {
            NearCallManager nearCallManager = NearCallManager.INSTANCE;
            if (peerId != null && callId != null) {
                CallSignaler signaler = NearCallManager.signaler;
                if (signaler != null) {
                    signaler.sendText(peerId, NearCallManager.buildSignal(isOutgoing ? "missed" : "end", callId, ""));
                }
            }
            NearCallManager.endCall(false);
            // Only an incoming call with wasMissed false shows "Appel manqué" (missed call).
            // Outgoing calls, or any call with wasMissed true, show the no-answer,
            // leave-a-voice-message text.
            NearCallManager.postStatus(!wasMissed && !isOutgoing ? "Appel manqué" : "Pas de réponse — laissez un message vocal");
        }
    }
}
