/*
 * Runnable that records a message from a nearby peer and shows it on a NearActivity. Both branches
 * look up the sender among the stored friends and fall back to the name "Near" if there is no
 * match. They add the peer as a friend if it is missing, post a notification unless ChatActivity
 * has this peer's chat open, and show a short toast. The branches differ only in the toast prefix
 * and in how the hub is refreshed: kind 0 renders it at once, other kinds schedule a refresh.
 */
package app.chat;

import android.widget.Toast;

import app.nearby.NotificationHelper;
import com.nordevex.baobab.NearActivity;
import java.util.Iterator;
import kotlin.jvm.internal.Intrinsics;

public final class NearPeerNotifier implements Runnable {
    /**
     * 0 selects the branch whose toast says "Nearby"; any other value selects the one prefixed
     * "BLE".
     */
    public final /* synthetic */ int kind;

    public final /* synthetic */ NearActivity activity;
    public final /* synthetic */ String peerUserId;
    public final /* synthetic */ String text;

    public NearPeerNotifier(int kind, NearActivity nearActivity, String peerUserId, String text) {
        this.kind = kind;
        this.activity = nearActivity;
        this.peerUserId = peerUserId;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int kind = this.kind;
        String text = this.text;
        String peerUserId = this.peerUserId;
        NearActivity nearActivity = this.activity;
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(nearActivity, "this$0");
                Intrinsics.checkNotNullParameter(peerUserId, "$peerUserId");
                Intrinsics.checkNotNullParameter(text, "$text");
                // Linear search that keeps the first friend whose id matches by NearStore.sameId
                // rather than plain equals; found stays null when nothing matches.
                Iterator<NearFriend> it = nearActivity.nearStore.loadFriends().iterator();
                Object found;
                while (true) {
                    if (it.hasNext()) {
                        Object next = it.next();
                        if (NearStore.sameId(((NearFriend) next).userId, peerUserId)) {
                            found = next;
                            break;
                        }
                    } else {
                        found = null;
                        break;
                    }
                }
                NearFriend friend = (NearFriend) found;
                String name = friend != null ? friend.displayName : null;
                // Covers both a missing friend and a friend stored with a null display name.
                if (name == null) {
                    name = "Near";
                }
                // Upserts only when isFriend is false, so a peer already stored keeps its saved
                // record; a new record is built from the peer id and the resolved name.
                if (!nearActivity.nearStore.isFriend(peerUserId)) {
                    nearActivity.nearStore.upsertFriend(new NearFriend(peerUserId, name, null, null, 0L, null, null, 124, null));
                }
                // A null currentPeerId means no chat is open, so the notification is posted; if
                // the open chat is this peer's, only the toast appears.
                boolean chatOpen = ChatActivity.currentPeerId != null ? NearStore.sameId(ChatActivity.currentPeerId, peerUserId) : false;
                if (!chatOpen) {
                    // The unread count is read after the possible upsert; the text joins name and
                    // message, e.g. an unknown sender writing hi gives "Near: hi".
                    NotificationHelper.notify(nearActivity, 1, nearActivity.nearStore.totalUnread(), name + ": " + text, peerUserId, name);
                }
                Toast.makeText(nearActivity, "Nearby · ".concat(text), Toast.LENGTH_SHORT).show();
                nearActivity.renderNearHub();
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(nearActivity, "this$0");
                Intrinsics.checkNotNullParameter(peerUserId, "$peerUserId");
                Intrinsics.checkNotNullParameter(text, "$text");
                Iterator<NearFriend> it = nearActivity.nearStore.loadFriends().iterator();
                Object found;
                while (true) {
                    if (it.hasNext()) {
                        Object next = it.next();
                        if (NearStore.sameId(((NearFriend) next).userId, peerUserId)) {
                            found = next;
                            break;
                        }
                    } else {
                        found = null;
                        break;
                    }
                }
                NearFriend friend = (NearFriend) found;
                String name = friend != null ? friend.displayName : null;
                if (name == null) {
                    name = "Near";
                }
                if (!nearActivity.nearStore.isFriend(peerUserId)) {
                    nearActivity.nearStore.upsertFriend(new NearFriend(peerUserId, name, null, null, 0L, null, null, 124, null));
                }
                boolean chatOpen = ChatActivity.currentPeerId != null ? NearStore.sameId(ChatActivity.currentPeerId, peerUserId) : false;
                if (!chatOpen) {
                    NotificationHelper.notify(nearActivity, 1, nearActivity.nearStore.totalUnread(), name + ": " + text, peerUserId, name);
                }
                Toast.makeText(nearActivity, "BLE · ".concat(text), Toast.LENGTH_SHORT).show();
                // Unlike branch 0, this defers the hub refresh through scheduleNearHubRefresh
                // instead of rendering right away.
                nearActivity.scheduleNearHubRefresh();
                return;
            }
        }
    }
}
