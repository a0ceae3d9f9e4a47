/*
 * WebRTC SDP observer that reacts to a session description being set on the call's peer
 * connection. On failure it posts CallTimeoutTask(1) to the main handler. On success it flushes
 * pending candidates, then asks for an answer that offers to receive audio, passing roomId and
 * peerId on to that answer's observer.
 */
package app.chat;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

public final class SetSdpObserver extends NoopSdpObserver {
    public final String roomId;
    public final String peerId;

    public SetSdpObserver(final String roomId, final String peerId) {
        this.roomId = roomId;
        this.peerId = peerId;
    }

    @Override
    public final void onSetFailure(final String s) {
        NearCallManager.mainHandler.post(new CallTimeoutTask(1));
    }

    @Override
    public final void onSetSuccess() {
        final MediaConstraints mediaConstraints = new MediaConstraints();
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        NearCallManager.flushPendingCandidates();
        final PeerConnection peerConnection = NearCallManager.peerConnection;
        // With no peer connection, no answer is created.
        if (peerConnection != null) {
            peerConnection.createAnswer(new SessionDescriptionObserverImpl(1, this.roomId, this.peerId), mediaConstraints);
        }
    }
}
