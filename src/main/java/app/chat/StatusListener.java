package app.chat;

import java.util.List;

/**
 * Callbacks for presence changes, loaded messages, incoming text and connection events.
 */
public interface StatusListener {
    void onStateChanged(String userId, boolean online);

    void onMessagesLoaded(List list);

    void onMessage(String peerId, String text);

    void onConnected(String str);

    void onDisconnected(String str);
}
