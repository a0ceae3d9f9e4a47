package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import near.chat.NearMessenger;

import org.jetbrains.annotations.NotNull;

/**
 * One class serves several callbacks. kind picks the branch in f, and the argument must have that
 * branch's type or the cast throws.
 */
public final class ResultLambda extends Lambda implements Function1 {
    public final int kind;
    public final BrowserActivity owner;

    public final void handleAction(@NotNull Function0 it) {
        z2.i_2.m(it, "it");
        owner.ensureRecordAudio(it);

    }

    public ResultLambda(BrowserActivity owner, int kind) {
        super(1);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit a;
        switch (kind) {
            case 0: {
                NearPeer peer = (NearPeer) obj;
                z2.i_2.m(peer, "it");
                NearStore store = owner.nearStore;
                // nearStore must be set before kinds 0 and 1 run. Otherwise the branch ends with
                // "throw null".
                if (store == null) {
                    z2.i_2.v0("nearStore");
                    throw null;
                }
                String userId = peer.userId;
                String photoPath = store.peerPhotoPath(userId);
                // Builds a key such as "u1:true:1": userId, connected, and whether a photo path
                // exists.
                return userId + ":" + peer.connected + ":" + (!(photoPath == null) ? "1" : "0");
            }
            case 1: {
                Result2 pull = (Result2) obj;
                z2.i_2.m(pull, "pull");
                ChatActivity.companion.getClass();
                String currentPeerId = ChatActivity.currentPeerId;
                // With a chat open, the pull result goes to openChat. Otherwise the hub task runs
                // only for a positive count, and a count of zero does nothing.
                if (currentPeerId != null) {
                    NearStore store = owner.nearStore;
                    if (store == null) {
                        z2.i_2.v0("nearStore");
                        throw null;
                    }
                    NearMessenger.openChat(owner, store, currentPeerId, new ResultLambda(owner, 8));
                    a = z2.k_2.a;
                } else if (pull.count > 0) {
                    owner.runOnUiThread(new NearHubTask(owner, 4));
                    a = z2.k_2.a;
                } else {
                    a = z2.k_2.a;
                }
                return a;
            }
            // Kinds 2 and 3 behave the same.
            case 2:
                handleAction((Function0) obj);
                return z2.k_2.a;
            case 3:
                handleAction((Function0) obj);
                return z2.k_2.a;
            case 4: {
                String target = (String) obj;
                z2.i_2.m(target, "it");
                owner.navigate(target, true);
                return z2.k_2.a;
            }
            case 5: {
                OpResult result = (OpResult) obj;
                z2.i_2.m(result, "result");
                owner.runOnUiThread(new androidx.activity.s_2(owner, 12, result));
                return z2.k_2.a;
            }
            case 8:
                // The thread pull of the open chat is done: redraw the Near hub and chat.
                owner.runOnUiThread(new NearHubTask(owner, 4));
                return z2.k_2.a;
            // Any kind other than 0 to 5 and 8 treats the argument as a PullResponse.
            default: {
                PullResponse pull = (PullResponse) obj;
                z2.i_2.m(pull, "pull");
                owner.runOnUiThread(new androidx.activity.s_2(owner, 13, pull));
                return Unit.INSTANCE;
            }
        }

    }
}
