/*
 * Routes invoke by kind to one of three behaviours on a NearActivity. The pull kinds go through
 * handlePull: kind 0 only posts NearActivityTask kind 1 to the UI thread and ignores the result's
 * content. Kind 2 opens the current chat when a peer id is set and the activity is in the
 * foreground, and otherwise posts a PairRunnable carrying the result. Kind 1 returns a key string
 * for a peer. The remaining kinds pass an action to ensureRecordAudio.
 */
package app.chat;

import com.nordevex.baobab.NearActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import near.chat.NearMessenger;

/**
 * Kinds 0 and 2 take a CloudResult, kind 1 maps a NearPeer to a key string, and kind 3 and above take
 * a Function0.
 */
public final class NearLambda extends Lambda implements Function1 {
    public final int kind;
    public final NearActivity activity;

    public /* synthetic */ NearLambda(NearActivity activity, int kind) {
        super(1);
        this.kind = kind;
        this.activity = activity;
    }

    public final void handlePull(CloudResult pull) {
        int kind = this.kind;
        NearActivity activity = this.activity;
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter(pull, "it");
                activity.runOnUiThread(new NearActivityTask(activity, 1));
                return;
            default:
                Intrinsics.checkNotNullParameter(pull, "pull");
                String peerId = ChatActivity.currentPeerId;
                // Both conditions are needed to open the chat directly. With no current peer id,
                // or the app in the background, the result is handed to the UI thread instead.
                if (peerId != null && activity.appInForeground) {
                    NearStore store = activity.nearStore;
                    if (store == null) {
                        // nearStore is set later than construction; reading it before then throws
                        // UninitializedPropertyAccessException, and the throw null after it is
                        // never reached.
                        Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                        throw null;
                    }
                    NearMessenger.openChat(activity, store, peerId, new StationProfileBuilder(activity, 2, pull));
                    return;
                }
                activity.runOnUiThread(new PairRunnable(activity, 15, pull));
                return;
        }
    }

    /**
     * Both branches make the same call, so any kind routed here runs ensureRecordAudio with the
     * action.
     */
    public final void handleRecordAudio(Function0 action) {
        int kind = this.kind;
        NearActivity activity = this.activity;
        switch (kind) {
            case 3:
                Intrinsics.checkNotNullParameter(action, "it");
                activity.ensureRecordAudio(action);
                return;
            default:
                Intrinsics.checkNotNullParameter(action, "it");
                activity.ensureRecordAudio(action);
                return;
        }
    }

    @Override
    public final Object invoke(Object arg) {
        Unit unit = Unit.INSTANCE;
        int kind = this.kind;
        NearActivity activity = this.activity;
        switch (kind) {
            case 0:
                handlePull((CloudResult) arg);
                return unit;
            case 1:
                NearPeer peer = (NearPeer) arg;
                Intrinsics.checkNotNullParameter(peer, "it");
                NearStore store = activity.nearStore;
                if (store != null) {
                    String userId = peer.userId;
                    // The key joins the user id, the connected flag and whether a photo path
                    // exists, e.g. "u42:true:1". The key changes whenever any of the three
                    // changes.
                    return userId + ":" + peer.connected + ":" + (store.peerPhotoPath(userId) != null ? "1" : "0");
                }
                Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                throw null;
            case 2:
                handlePull((CloudResult) arg);
                return unit;
            case 3:
                handleRecordAudio((Function0) arg);
                return unit;
            default:
                handleRecordAudio((Function0) arg);
                return unit;
        }
    }
}
