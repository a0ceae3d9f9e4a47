package radar;

import app.chat.ChatActivity;
import app.chat.NearPeer;
import app.chat.OnPeerSelectedListener;

/** Radar listener of the Near hub: a tapped peer opens its profile. */
public final class PeerSelectedHandler implements OnPeerSelectedListener {
    public final ChatActivity a;

    public PeerSelectedHandler(ChatActivity chatActivity) {
        this.a = chatActivity;
    }

    @Override
    public void onPeerSelected(NearPeer peer) {
        this.a.openProfile(peer);
    }
}
