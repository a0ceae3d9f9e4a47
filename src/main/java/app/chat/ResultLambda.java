package app.chat;

import near.chat.NearMessenger;

import org.jetbrains.annotations.NotNull;

/**
 * One class serves several callbacks. kind picks the branch in f, and the argument must have that
 * branch's type or the cast throws.
 */
public final class ResultLambda extends n3.h_2 implements m3.l_2 {
    public final int kind;
    public final HostActivity owner;

    public final void handleAction(@NotNull m3.a_2 it) {
        z2.i_2.m(it, "it");
        owner.ensureRecordAudio(it);

    }

    public ResultLambda(HostActivity owner, int kind) {
        super(1);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final Object f(Object obj) {
        z2.k_2 a;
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
                Result pull = (Result) obj;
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
                    NearMessenger.openChat(owner, store, currentPeerId, new LinkRewriter(owner, 0, pull));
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
                handleAction((m3.a_2) obj);
                return z2.k_2.a;
            case 3:
                handleAction((m3.a_2) obj);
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
            // Any kind other than 0 to 5 treats the argument as a PullResponse.
            default: {
                PullResponse pull = (PullResponse) obj;
                z2.i_2.m(pull, "pull");
                owner.runOnUiThread(new androidx.activity.s_2(owner, 13, pull));
                return z2.k_2.a;
            }
        }

    }
}
