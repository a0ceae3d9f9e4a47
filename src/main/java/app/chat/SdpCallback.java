/*
 * SDP observer for a call setup that works in two steps, through the shared NearCallManager state.
 * A mode 1 callback, on successful creation, sets that description as the local description on the
 * current peer connection and hands the result to a new mode 0 callback. A mode 0 callback, once
 * the set succeeds, reads back the local SDP and sends it to peerId as a base64 "invite" signal.
 * Any other mode/callback pair does nothing.
 */
package app.chat;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public final class SdpCallback extends NoopSdpObserver {
    public final int mode;
    public final String peerId;

    public SdpCallback(String peerId, int mode) {
        this.mode = mode;
        this.peerId = peerId;
    }

    @Override // org.webrtc.SdpObserver
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        switch (this.mode) {
            case 1:
                if (sessionDescription == null) {
                    return;
                }
                PeerConnection peerConnection = NearCallManager.peerConnection;
                if (peerConnection != null) {
                    // The follow-up callback has mode 0 and the same peerId, so a successful set
                    // leads straight to the invite below.
                    peerConnection.setLocalDescription(new SdpCallback(this.peerId, 0), sessionDescription);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override // org.webrtc.SdpObserver
    public final void onSetSuccess() {
        switch (this.mode) {
            case 0:
                PeerConnection peerConnection = NearCallManager.peerConnection;
                SessionDescription localDescription;
                String sdp;
                // The SDP is read back from the connection rather than kept from the create step;
                // without a connection or a local description, nothing is sent.
                if (peerConnection != null && (localDescription = peerConnection.getLocalDescription()) != null) {
                    sdp = localDescription.description;
                } else {
                    sdp = null;
                }
                if (sdp != null) {
                    String callId = NearCallManager.callId;
                    if (callId != null) {
                        CallSignaler signaler = NearCallManager.signaler;
                        if (signaler != null) {
                            // The invite also needs a call id and a signaler; if either is null,
                            // the invite is dropped without any error.
                            signaler.sendText(this.peerId, NearCallManager.buildSignal("invite", callId, NearCallManager.encodeBase64Payload(sdp)));
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                return;
        }
    }
}
