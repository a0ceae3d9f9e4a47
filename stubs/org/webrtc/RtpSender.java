// Stand-in for org.webrtc.RtpSender (WebRTC): what addTrack returns; it sends nothing.
package org.webrtc;

public class RtpSender {
    RtpSender() {
    }
}
