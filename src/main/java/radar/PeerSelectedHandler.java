package radar;

import app.chat.ChatActivity;
import app.chat.NearPeer;
import app.chat.OnPeerSelectedListener;

/** Radar listener of the Near hub: a tapped peer opens its profile. */
public final class PeerSelectedHandler implements OnPeerSelectedListener {
    public final ChatActivity chat;

    public PeerSelectedHandler(ChatActivity chatActivity) {
        this.chat = chatActivity;
    }

    @Override
    public void onPeerSelected(NearPeer peer) {
        this.chat.openProfile(peer);
    }
}
