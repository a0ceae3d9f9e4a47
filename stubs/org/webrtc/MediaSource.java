// Stand-in for org.webrtc.MediaSource (WebRTC): a source that can be disposed; it produces nothing.
package org.webrtc;

public class MediaSource {
    MediaSource() {
    }

    public void dispose() {
    }
}
