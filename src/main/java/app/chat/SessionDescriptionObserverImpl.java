/*
 * SDP observer that chains two steps of accepting a call through NearCallManager's shared
 * peerConnection. Kind 1 watches creation of a description: on success it sets that description as
 * local, passing a kind-0 observer with the same peer and session ids. Kind 0 watches that set: on
 * success it reads the local SDP back and sends the peer an "accept" signal carrying the SDP in
 * Base64. A failure at either step posts a CallTimeoutTask, with argument 2 or 3.
 */
package app.chat;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public final class SessionDescriptionObserverImpl extends NoopSdpObserver {
    /**
     * 1 for the create step and 0 for the set step; callbacks that belong to the other step do
     * nothing.
     */
    public final /* synthetic */ int kind;
    public final /* synthetic */ String peerId;
    public final /* synthetic */ String sessionId;

    public SessionDescriptionObserverImpl(int kind, String peerId, String sessionId) {
        this.kind = kind;
        this.peerId = peerId;
        this.sessionId = sessionId;
    }

    @Override // org.webrtc.SdpObserver
    public final void onCreateFailure(String error) {
        switch (this.kind) {
            case 1:
                // Errors are posted to NearCallManager.mainHandler instead of being handled on the
                // thread that called back.
                NearCallManager.mainHandler.post(new CallTimeoutTask(2));
                return;
            default:
                return;
        }
    }

    @Override // org.webrtc.SdpObserver
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        switch (this.kind) {
            case 1:
                // A null description, or a peerConnection already cleared in NearCallManager, ends
                // the chain quietly, with no signal and no failure task.
                if (sessionDescription != null) {
                    PeerConnection peerConnection = NearCallManager.peerConnection;
                    if (peerConnection != null) {
                        peerConnection.setLocalDescription(new SessionDescriptionObserverImpl(0, this.peerId, this.sessionId), sessionDescription);
                    }
                }
                return;
            default:
                return;
        }
    }

    @Override // org.webrtc.SdpObserver
    public final void onSetFailure(String error) {
        switch (this.kind) {
            case 0:
                NearCallManager.mainHandler.post(new CallTimeoutTask(3));
                return;
            default:
                return;
        }
    }

    @Override // org.webrtc.SdpObserver
    public final void onSetSuccess() {
        switch (this.kind) {
            case 0:
                PeerConnection peerConnection = NearCallManager.peerConnection;
                String sdp = null;
                // Reads the description back from the connection, so the SDP sent is the one the
                // connection holds.
                SessionDescription localDescription = peerConnection != null ? peerConnection.getLocalDescription() : null;
                if (localDescription != null) {
                    sdp = localDescription.description;
                }
                if (sdp != null) {
                    CallSignaler signaler = NearCallManager.signaler;
                    if (signaler != null) {
                        // buildSignal receives the type "accept", the session id and the encoded
                        // SDP; if there is no signaler, the accept is not sent.
                        signaler.sendText(this.peerId, NearCallManager.buildSignal("accept", this.sessionId, NearCallManager.encodeBase64Payload(sdp)));
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
