package app.chat;

/** Told which peer was tapped on the radar. */
public interface OnPeerSelectedListener {
    void onPeerSelected(NearPeer peer);
}
