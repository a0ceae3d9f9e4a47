/*
 * NearListener for the background service that acts only on peer updates: while the service's
 * window is active, it records each peer's display name under the peer's user id. It accepts every
 * other event and ignores it.
 */
package app.chat;

import com.nordevex.baobab.NearBackgroundService;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class NearServiceListener implements NearListener {
    public final NearBackgroundService service;

    public NearServiceListener(NearBackgroundService service) {
        this.service = service;
    }

    @Override public final void onConnected(String message) {
        Intrinsics.checkNotNullParameter(message, "message");
    }

    @Override public final void onDisconnected(String messageId) {
        Intrinsics.checkNotNullParameter(messageId, "messageId");
    }

    @Override public final void onAccepted(String endpointId, boolean isIncoming) {
    }

    @Override public final void onPeersUpdated(List peers) {
        NearBackgroundService svc = this.service;
        // Outside an active window the whole update is dropped.
        if (!svc.windowActive) return;
        for (NearPeer peer : (List<NearPeer>) peers) {
            // Blank user ids are skipped so they never become map keys; a later update for the
            // same id overwrites the stored name.
            if (!StringsKt.isBlank(peer.userId)) {
                svc.windowPeerNames.put(peer.userId, peer.displayName);
            }
        }
    }

    @Override public final void onPayload(String peerId, String msgId, String text) {
    }

    @Override public final void onPeerFound(NearPeer peer) {
    }

    @Override public final void onFilesReady(String peerId, ArrayList files) {
    }
}
