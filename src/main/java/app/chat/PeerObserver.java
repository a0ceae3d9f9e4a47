package app.chat;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * Watches the internet call's peer connection. Local ICE candidates go to the peer as "ice"
 * signals. A connection that comes up moves the caller from OUTGOING to ACTIVE; one that fails or
 * drops ends the call. WebRTC calls back on its own thread, so state changes are posted to
 * NearCallManager.mainHandler.
 */
public final class PeerObserver implements PeerConnection.Observer {

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        String pid = NearCallManager.peerId;
        String cid = NearCallManager.callId;
        CallSignaler signaler = NearCallManager.signaler;
        if (candidate == null || pid == null || cid == null || signaler == null) return;
        String json;
        try {
            // The keys are the ones the "ice" branch of CallStateRunnable reads back.
            json = new JSONObject()
                    .put("sdpMid", candidate.sdpMid)
                    .put("sdpMLineIndex", candidate.sdpMLineIndex)
                    .put("candidate", candidate.sdp)
                    .toString();
        } catch (JSONException e) {
            return;
        }
        signaler.sendText(pid, NearCallManager.buildSignal("ice", cid, NearCallManager.encodeBase64Payload(json)));
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
        if (newState == null) return;
        switch (newState) {
            case CONNECTED:
            case COMPLETED:
                NearCallManager.mainHandler.post(new CallTimeoutTask(6));
                return;
            case FAILED:
                NearCallManager.mainHandler.post(new CallTimeoutTask(5));
                return;
            case DISCONNECTED:
            case CLOSED:
                if (NearCallManager.phase != CallPhase.IDLE) {
                    NearCallManager.mainHandler.post(new CallTimeoutTask(4));
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState newState) {
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
    }

    @Override
    public void onAddStream(MediaStream stream) {
    }

    @Override
    public void onRemoveStream(MediaStream stream) {
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
    }

    @Override
    public void onRenegotiationNeeded() {
    }
}
