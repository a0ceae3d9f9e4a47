// Stand-in for org.webrtc.AudioTrack (WebRTC): an audio track with no audio.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack() {
    }
}
