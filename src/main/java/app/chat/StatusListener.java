package app.chat;

import java.util.List;

/**
 * Callbacks for presence changes, loaded messages, incoming text and connection events. Ble (the
 * BLE transport) reports through it: onConnected carries a status text, onDisconnected the id of a
 * message whose delivery state changed, onStateChanged a peer's typing flag, onMessagesLoaded the
 * BLE peer list and onMessage a received message.
 */
public interface StatusListener {
    void onStateChanged(String userId, boolean online);

    void onMessagesLoaded(List<NearPeer> list);

    void onMessage(String peerId, String text);

    void onConnected(String message);

    void onDisconnected(String messageId);
}
