package app.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * onConnected also receives status text, such as BLE advertising failures.
 */
public interface NearListener {
    void onConnected(String message);

    void onDisconnected(String messageId);

    void onAccepted(String peerUserId, boolean accepted);

    void onPeersUpdated(List peers);

    void onPayload(String peerUserId, String text, String messageId);

    void onPeerFound(NearPeer nearPeer);

    void onFilesReady(String peerUserId, ArrayList files);

    // The names the mesh and the send path use: a status text, the peer list, a received message,
    // and a message whose state changed (sent, or no radio ack) so that its view is redrawn.
    default void status(String text) {
        onConnected(text);
    }

    default void setStatus(String text) {
        onConnected(text);
    }

    default void onStatus(String text) {
        onConnected(text);
    }

    default void peersChanged(List peers) {
        onPeersUpdated(peers);
    }

    default void messageReceived(String peerUserId, String text, String messageId) {
        onPayload(peerUserId, text, messageId);
    }

    default void onMessageSent(String messageId) {
        onDisconnected(messageId);
    }

    default void sendFailed(String messageId) {
        onDisconnected(messageId);
    }
}
