/*
 * Packs several one-argument callbacks for a BrowserActivity into one Function1, with kind
 * choosing which branch invoke runs. Each branch casts the argument to the type it expects, so an
 * argument of the wrong type for the kind fails on the cast. Branches either compute a value or
 * pass the work to the owner, often on its UI thread. The peer-summary branch returns a String and
 * the others return Unit.
 */
package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

import near.chat.NearMessenger;

import org.jetbrains.annotations.NotNull;

public final class ResultLambda extends Lambda implements Function1 {
    public final int kind;
    public final BrowserActivity owner;

    /**
     * Hands the given action to owner.ensureRecordAudio; kinds 2 and 3 both route here.
     */
    public final void handleAction(@NotNull Function0 it) {
        Intrinsics.checkNotNullParameter(it, "it");
        owner.ensureRecordAudio(it);

    }

    public ResultLambda(BrowserActivity owner, int kind) {
        super(1);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object arg) {
        Unit unit;
        switch (kind) {
            case 0: {
                NearPeer peer = (NearPeer) arg;
                Intrinsics.checkNotNullParameter(peer, "it");
                NearStore store = owner.nearStore;
                if (store == null) {
                    // nearStore is a late-initialised property, so reaching this branch before it
                    // is set throws instead of returning.
                    Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                    throw null;
                }
                String userId = peer.userId;
                String photoPath = store.peerPhotoPath(userId);
                // Builds a key such as "u1:true:1" for user u1, connected, with a stored photo
                // path, or "u1:false:0" without one.
                return userId + ":" + peer.connected + ":" + (!(photoPath == null) ? "1" : "0");
            }
            case 1: {
                CloudResult pull = (CloudResult) arg;
                Intrinsics.checkNotNullParameter(pull, "pull");
                ChatActivity.companion.getClass();
                String currentPeerId = ChatActivity.currentPeerId;
                // An open chat takes priority and is reopened with a kind 8 callback. With no open
                // chat, the hub is redrawn only if the pull's count is above 0; otherwise nothing
                // happens.
                if (currentPeerId != null) {
                    NearStore store = owner.nearStore;
                    if (store == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                        throw null;
                    }
                    NearMessenger.openChat(owner, store, currentPeerId, new ResultLambda(owner, 8));
                    unit = Unit.INSTANCE;
                } else if (pull.count > 0) {
                    owner.runOnUiThread(new NearHubTask(owner, 4));
                    unit = Unit.INSTANCE;
                } else {
                    unit = Unit.INSTANCE;
                }
                return unit;
            }
            case 2:
                handleAction((Function0) arg);
                return Unit.INSTANCE;
            case 3:
                handleAction((Function0) arg);
                return Unit.INSTANCE;
            case 4: {
                String target = (String) arg;
                Intrinsics.checkNotNullParameter(target, "it");
                owner.navigate(target, true);
                return Unit.INSTANCE;
            }
            case 5: {
                OpResult result = (OpResult) arg;
                Intrinsics.checkNotNullParameter(result, "result");
                owner.runOnUiThread(new PairRunnable(owner, 12, result));
                return Unit.INSTANCE;
            }
            case 8:
                // The thread pull of the open chat is done: redraw the Near hub and chat.
                owner.runOnUiThread(new NearHubTask(owner, 4));
                return Unit.INSTANCE;
            // Any kind other than 0 to 5 and 8 treats the argument as a PullResponse.
            default: {
                PullResponse pull = (PullResponse) arg;
                Intrinsics.checkNotNullParameter(pull, "pull");
                owner.runOnUiThread(new PairRunnable(owner, 13, pull));
                return Unit.INSTANCE;
            }
        }

    }
}
