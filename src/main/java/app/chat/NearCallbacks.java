/*
 * Turns nearby and mesh-call events into updates on one of two activities, with one switch per
 * event choosing the owner type. Disconnects, call phases, payloads and ready files are wrapped in
 * task Runnables and posted. Peer updates recompute the owner's peer fingerprint and post a redraw
 * only if it changed. A connection message updates a status text and schedules a hub refresh,
 * while acceptance marks typing straight in the owner's store.
 */
package app.chat;

import android.app.Activity;

import com.nordevex.baobab.NearActivity;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Kind 0 routes every event to BrowserActivity and any other kind to NearActivity. The owner must be
 * of that type, or the cast throws. View work is posted with runOnUiThread, so it runs on the UI
 * thread whatever thread calls.
 */
public final class NearCallbacks implements NearListener, MeshCallListener {
    /**
     * Read again on every event, so it must match the owner's type for as long as this object is
     * registered.
     */
    public final int kind;
    public final AppCompatActivity owner;

    public NearCallbacks(AppCompatActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onDisconnected(String peerUserId) {
        int kind = this.kind;
        AppCompatActivity owner = this.owner;
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(peerUserId, "messageId");
                BrowserActivity activity = (BrowserActivity) owner;
                // Only the UI task is posted; no state changes on the calling thread.
                activity.runOnUiThread(new NearHubTask(activity, 7));
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(peerUserId, "messageId");
                NearActivity nearActivity = (NearActivity) owner;
                nearActivity.runOnUiThread(new NearActivityTask(nearActivity, 3));
                return;
            }
        }
    }

    @Override
    public void onPeersUpdated(List peers) {
        int kind = this.kind;
        AppCompatActivity owner = this.owner;
        switch (kind) {
            case 0: {
                BrowserActivity activity = (BrowserActivity) owner;
                // The fingerprint is read before updatePeerSummary so a change can be detected. An
                // unchanged peer set posts no redraw, so repeated identical updates leave the hub
                // as it is.
                String fingerprint = activity.lastNearPeerFingerprint;
                BrowserActivity.updatePeerSummary(activity);
                // areEqual accepts null on either side, so a first fingerprint after null counts
                // as a change.
                if (!Intrinsics.areEqual(activity.lastNearPeerFingerprint, fingerprint)) {
                    activity.runOnUiThread(new NearHubTask(activity, 8));
                }
                return;
            }
            default: {
                NearActivity nearActivity = (NearActivity) owner;
                // Same check for NearActivity: a redraw is posted only if mergeNearPeers leaves a
                // different fingerprint.
                String fingerprint = nearActivity.lastNearPeerFingerprint;
                nearActivity.mergeNearPeers();
                if (!Intrinsics.areEqual(nearActivity.lastNearPeerFingerprint, fingerprint)) {
                    nearActivity.runOnUiThread(new NearActivityTask(nearActivity, 2));
                }
                return;
            }
        }
    }

    /**
     * Only phase is null-checked; peerId and detail reach CallStateRunnable as given.
     */
    public void onPhase(CallPhase phase, String peerId, String detail) {
        int kind = this.kind;
        AppCompatActivity owner = this.owner;
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(phase, "phase");
                BrowserActivity activity = (BrowserActivity) owner;
                // The runnable is built on the calling thread but runs on the UI thread.
                activity.runOnUiThread(new CallStateRunnable(phase, peerId, detail, activity, 0));
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(phase, "phase");
                NearActivity nearActivity = (NearActivity) owner;
                nearActivity.runOnUiThread(new CallStateRunnable(phase, peerId, detail, nearActivity, 2));
                return;
            }
        }
    }

    @Override
    public void onConnected(String message) {
        int kind = this.kind;
        AppCompatActivity owner = this.owner;
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(message, "message");
                BrowserActivity activity = (BrowserActivity) owner;
                // A message equal to the stored status is ignored and schedules no refresh.
                // Otherwise its first 160 characters are stored and a hub refresh is
                // scheduled.
                if (!Intrinsics.areEqual(message, activity.nearStatus)) {
                    activity.nearStatus = StringsKt.take(message, 160);
                    BrowserActivity.scheduleNearHubRefresh(activity);
                }
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(message, "message");
                NearActivity nearActivity = (NearActivity) owner;
                if (!Intrinsics.areEqual(message, nearActivity.nearStatus)) {
                    nearActivity.nearStatus = StringsKt.take(message, 160);
                    // The NearActivity branch keeps the same compare, cut and refresh rule.
                    nearActivity.scheduleNearHubRefresh();
                }
                return;
            }
        }
    }

    @Override
    public void onPayload(String peerUserId, String text, String messageId) {
        int kind = this.kind;
        AppCompatActivity owner = this.owner;
        switch (kind) {
            case 0: {
                BrowserActivity activity = (BrowserActivity) owner;
                // Kind 0 hands only the text to the posted task.
                activity.runOnUiThread(new UiTask(activity, text, 2));
                return;
            }
            default: {
                NearActivity nearActivity = (NearActivity) owner;
                // NearActivity also gets the sender id, so the notice can name the peer.
                nearActivity.runOnUiThread(new NearPeerNotifier(0, nearActivity, peerUserId, text));
                return;
            }
        }
    }

    @Override
    public void onAccepted(String peerUserId, boolean accepted) {
        int kind = this.kind;
        AppCompatActivity owner = this.owner;
        switch (kind) {
            case 0: {
                ChatCompanion companion = ChatActivity.companion;
                BrowserActivity activity = (BrowserActivity) owner;
                NearStore store = activity.nearStore;
                // An unset nearStore throws instead of dropping the event; markTyping runs on the
                // calling thread, not the UI thread.
                if (store != null) {
                    companion.getClass();
                    ChatCompanion.markTyping(store, peerUserId, accepted);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                    throw null;
                }
            }
            default: {
                ChatCompanion companion = ChatActivity.companion;
                NearActivity nearActivity = (NearActivity) owner;
                NearStore store2 = nearActivity.nearStore;
                // Same rule for NearActivity: a missing store throws.
                if (store2 != null) {
                    companion.getClass();
                    ChatCompanion.markTyping(store2, peerUserId, accepted);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                    throw null;
                }
            }
        }
    }

    @Override
    public void onFilesReady(String peerUserId, ArrayList files) {
        int kind = this.kind;
        AppCompatActivity owner = this.owner;
        switch (kind) {
            case 0: {
                Activity activity = (BrowserActivity) owner;
                // The file list is passed on as given, together with the owner and a task number.
                activity.runOnUiThread(new PairRunnable(activity, 14, files));
                return;
            }
            default: {
                Activity nearActivity = (NearActivity) owner;
                nearActivity.runOnUiThread(new PairRunnable(nearActivity, 16, files));
                return;
            }
        }
    }

    @Override
    public void onPeerFound(NearPeer peer) {}
}
