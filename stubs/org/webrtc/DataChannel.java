// Stand-in for org.webrtc.DataChannel (WebRTC): named only by PeerConnection.Observer; never produced.
package org.webrtc;

public class DataChannel {
    DataChannel() {
    }
}
