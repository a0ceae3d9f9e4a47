// Stand-in for org.webrtc.AudioSource (WebRTC): an audio source with no audio.
package org.webrtc;

public class AudioSource extends MediaSource {
    AudioSource() {
    }
}
