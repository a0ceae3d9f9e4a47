/*
 * Gives every WebRTC SdpObserver callback an empty body. A caller that ignores session-description
 * results can pass it, and a subclass can override only the callbacks it needs.
 */
package app.chat;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class NoopSdpObserver implements SdpObserver {
    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetFailure(String error) {
    }

    @Override
    public void onSetSuccess() {
    }

    public NoopSdpObserver() {
    }
}
