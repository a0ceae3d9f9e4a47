// Stand-in for org.webrtc.MediaStream (WebRTC): named only by PeerConnection.Observer; never produced.
package org.webrtc;

public class MediaStream {
    MediaStream() {
    }
}
