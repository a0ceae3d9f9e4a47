/*
 * Forwards Near messaging status events to one of two screens: mode 0 casts the owner to
 * BrowserActivity, and any other mode casts it to NearActivity. Each callback then runs the branch
 * for that screen. Status text is stored and triggers a hub refresh, and typing flags go to the
 * screen's NearStore. Disconnections, peer-list changes and incoming messages post their work
 * through runOnUiThread, so the screen changes happen on the main thread.
 */
package app.chat;

import com.nordevex.baobab.NearActivity;

import java.util.List;
import java.util.Objects;

import near.chat.NearMessenger;
import androidx.appcompat.app.AppCompatActivity;
import kotlin.text.StringsKt;

public final class NearStatusCallbacks implements StatusListener {
    public final int mode;
    public final AppCompatActivity owner;

    public NearStatusCallbacks(AppCompatActivity owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onConnected(String message) {
        int i = this.mode;
        AppCompatActivity owner = this.owner;
        switch (i) {
            case 0:
                BrowserActivity browserActivity = (BrowserActivity) owner;
                // A status identical to the stored one is ignored. A new status is stored cut to
                // its first 160 characters before the hub refresh is scheduled.
                if (!Objects.equals(message, browserActivity.nearStatus)) {
                    browserActivity.nearStatus = StringsKt.take(message, 160);
                    BrowserActivity.scheduleNearHubRefresh(browserActivity);
                    // A status that mentions the Internet queue ("file Internet") or missing
                    // acknowledgements ("sans ACK"), matched ignoring case, also starts a
                    // connection test whose result is discarded.
                    if (StringsKt.contains(message, "file Internet", true) || StringsKt.contains(message, "sans ACK", true)) {
                        NearStore nearStore = browserActivity.nearStore;
                        NearMessenger.testConnection(browserActivity, nearStore, StatelessCallback.ignoreResult);
                    }
                }
                return;
            default:
                NearActivity nearActivity = (NearActivity) owner;
                if (!Objects.equals(message, nearActivity.nearStatus)) {
                    nearActivity.nearStatus = StringsKt.take(message, 160);
                    nearActivity.scheduleNearHubRefresh();
                    if (StringsKt.contains(message, "file Internet", true) || StringsKt.contains(message, "sans ACK", true)) {
                        NearStore nearStore2 = nearActivity.nearStore;
                        NearMessenger.testConnection(nearActivity, nearStore2, StatelessCallback.ignoreResult);
                    }
                }
                return;
        }
    }

    @Override
    public final void onDisconnected(String messageId) {
        int i = this.mode;
        AppCompatActivity owner = this.owner;
        switch (i) {
            case 0:
                BrowserActivity browserActivity = (BrowserActivity) owner;
                browserActivity.runOnUiThread(new NearHubTask(browserActivity, 10));
                return;
            default:
                NearActivity nearActivity = (NearActivity) owner;
                nearActivity.runOnUiThread(new NearActivityTask(nearActivity, 5));
                return;
        }
    }

    @Override
    public final void onStateChanged(String peerId, boolean typing) {
        int i = this.mode;
        AppCompatActivity owner = this.owner;
        switch (i) {
            case 0:
                NearStore store = ((BrowserActivity) owner).nearStore;
                // markTyping records in the store whether this peer is typing; nothing is redrawn
                // from this callback.
                ChatCompanion.markTyping(store, peerId, typing);
                return;
            default:
                NearStore store2 = ((NearActivity) owner).nearStore;
                ChatCompanion.markTyping(store2, peerId, typing);
                return;
        }
    }

    @Override
    public final void onMessagesLoaded(List messages) {
        int i = this.mode;
        AppCompatActivity owner = this.owner;
        switch (i) {
            case 0:
                BrowserActivity browserActivity = (BrowserActivity) owner;
                // The peer fingerprint is read before the peer summary is rebuilt. The redraw task
                // is posted only if the rebuild changed it, so a load that leaves the peers as
                // they were causes no redraw.
                String browserFingerprint = browserActivity.lastNearPeerFingerprint;
                BrowserActivity.updatePeerSummary(browserActivity);
                if (!Objects.equals(browserActivity.lastNearPeerFingerprint, browserFingerprint)) {
                    browserActivity.runOnUiThread(new NearHubTask(browserActivity, 9));
                }
                return;
            default:
                NearActivity nearActivity = (NearActivity) owner;
                String nearFingerprint = nearActivity.lastNearPeerFingerprint;
                nearActivity.mergeNearPeers();
                if (!Objects.equals(nearActivity.lastNearPeerFingerprint, nearFingerprint)) {
                    nearActivity.runOnUiThread(new NearActivityTask(nearActivity, 4));
                }
                return;
        }
    }

    @Override
    public final void onMessage(String peerId, String title) {
        int i = this.mode;
        AppCompatActivity owner = this.owner;
        switch (i) {
            case 0:
                BrowserActivity browserActivity = (BrowserActivity) owner;
                // Both notifiers get the sender id and the title, but the two notifier classes
                // take them in a different argument order.
                browserActivity.runOnUiThread(new BrowserPeerNotifier(browserActivity, title, peerId, 3));
                return;
            default:
                NearActivity nearActivity = (NearActivity) owner;
                nearActivity.runOnUiThread(new NearPeerNotifier(1, nearActivity, peerId, title));
                return;
        }
    }
}
