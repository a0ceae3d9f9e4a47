// Stand-in for org.webrtc.PeerConnection (WebRTC): moves no media, but its signalling is real.
// createOffer/createAnswer give a description that names this peer (its s= line, "peerN");
// an answer needs a remote offer. setLocalDescription/setRemoteDescription keep the description
// and report success; after the first local description the peer gives one loopback ICE
// candidate to its observer. addIceCandidate takes candidates once a remote description is set.
// As with trickle ICE, once both descriptions and one remote candidate are held, the observer
// hears the CONNECTED ICE state, once; without a remote candidate it never does.
// Observers are called back at once, on the calling thread; nothing after close().
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Of the observer's methods, only onIceCandidate and onIceConnectionChange are ever called,
 * whereas the library also reports signaling and gathering changes as descriptions are set.
 */
public class PeerConnection {
    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SdpSemantics {
        UNIFIED_PLAN
    }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(String url) {
            this.urls = Collections.singletonList(url);
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;

            private Builder(String url) {
                this.url = url;
            }

            public IceServer createIceServer() {
                return new IceServer(url);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    private static int count;

    private final Observer observer;
    private final String name;
    private final int port;
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean candidateGiven;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer) {
        int n;
        synchronized (PeerConnection.class) {
            n = ++count;
        }
        this.observer = observer;
        this.name = "peer" + n;
        this.port = 50000 + n;
    }

    private String sdp(String setup) {
        return "v=0\r\n"
                + "o=" + name + " " + port + " 2 IN IP4 127.0.0.1\r\n"
                + "s=" + name + "\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=mid:0\r\n"
                + "a=setup:" + setup + "\r\n"
                + "a=sendrecv\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n";
    }

    /**
     * The track and stream ids are ignored, and onRenegotiationNeeded never fires; every offer
     * carries the same single audio line, whatever tracks were added.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) return;
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) return;
        // Constraints are ignored by both create methods, which the library uses, for example to
        // ask to receive audio.
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) return;
        // Only null or empty text fails; the SDP is never parsed, whereas the library rejects text
        // it cannot parse.
        if (sdp == null || sdp.description == null || sdp.description.isEmpty()) {
            sdpObserver.onSetFailure("SetLocalDescription: empty session description");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        if (!closed && !candidateGiven) {
            candidateGiven = true;
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        }
        reportConnected();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) return;
        if (sdp == null || sdp.description == null || sdp.description.isEmpty()) {
            sdpObserver.onSetFailure("SetRemoteDescription: empty session description");
            return;
        }
        // The type is not checked against the signaling state, so an answer with no local offer is
        // taken; the library fails such a call.
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        reportConnected();
    }

    private void reportConnected() {
        if (closed || connected || localDescription == null || remoteDescription == null
                || remoteCandidates.isEmpty()) return;
        connected = true;
        // Jumps straight to CONNECTED, whereas the library reports CHECKING first.
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed || candidate == null || remoteDescription == null) return false;
        remoteCandidates.add(candidate);
        reportConnected();
        return true;
    }

    public void close() {
        closed = true;
    }

    /** Closes the connection; there is no native object to free. */
    public void dispose() {
        close();
    }
}
