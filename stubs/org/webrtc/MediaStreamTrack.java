// Stand-in for org.webrtc.MediaStreamTrack (WebRTC): a track that can be enabled and disposed;
// it carries no media.
package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    MediaStreamTrack() {
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {
    }
}
