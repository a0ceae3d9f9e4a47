package app.chat;

import android.widget.Toast;

import app.nearby.NotificationHelper;

/**
 * Kind 3: a message received over BLE while the browser hosts Near, the BrowserActivity twin of
 * NearPeerNotifier's BLE branch. It resolves the sender, adds an unknown sender as a friend,
 * notifies unless that chat is open, shows a toast and refreshes the Near hub.
 */
public final class BrowserPeerNotifier implements Runnable {
    public final BrowserActivity activity;
    public final String text;
    public final String peerUserId;
    public final int kind;

    public BrowserPeerNotifier(BrowserActivity activity, String text, String peerUserId, int kind) {
        this.activity = activity;
        this.text = text;
        this.peerUserId = peerUserId;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BrowserActivity activity = this.activity;
        String peerUserId = this.peerUserId;
        String text = this.text;
        NearStore store = activity.nearStore;
        NearFriend friend = null;
        for (NearFriend candidate : store.loadFriends()) {
            if (NearStore.sameIdentity(candidate.userId, peerUserId)) {
                friend = candidate;
                break;
            }
        }
        String name = friend != null ? friend.displayName : null;
        if (name == null) {
            name = "Near";
        }
        if (!store.isFriend(peerUserId)) {
            store.upsertFriend(new NearFriend(peerUserId, name, null, null, 0L, null, null, 124, null));
        }
        boolean chatOpen = ChatActivity.currentPeerId != null && NearStore.sameIdentity(ChatActivity.currentPeerId, peerUserId);
        if (!chatOpen) {
            NotificationHelper.notify(activity, 1, store.totalUnread(), name + ": " + text, peerUserId, name);
        }
        Toast.makeText(activity, "BLE · ".concat(text), Toast.LENGTH_SHORT).show();
        BrowserActivity.refreshNearHub(activity);
    }
}
