package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Collections;

/**
 * Function0 values that capture nothing, one static instance per behaviour. nothing, notScanning,
 * noPeers and noStatus fill the callback slots of a ChatActivity built only to send picked media:
 * the pickers, the scan permission request and stop-scan do nothing, isScanning is false, peers is
 * an empty list and statusText is "". The others are the call chips of a conversation.
 */
public final class StatelessAction extends Lambda implements Function0 {
    public static final StatelessAction nothing = new StatelessAction(0);
    public static final StatelessAction notScanning = new StatelessAction(1);
    public static final StatelessAction noPeers = new StatelessAction(2);
    public static final StatelessAction noStatus = new StatelessAction(3);
    public static final StatelessAction endInternetCall = new StatelessAction(4);
    public static final StatelessAction cancelInternetCall = new StatelessAction(5);
    public static final StatelessAction endMeshCall = new StatelessAction(6);

    public final int kind;

    public StatelessAction(int kind) {
        super(0);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 1:
                return Boolean.FALSE;
            case 2:
                return Collections.emptyList();
            case 3:
                return "";
            // ✂ on a running internet call: hang up and tell the peer.
            case 4:
                NearCallManager.endCall(true);
                NearCallManager.postStatus("Appel terminé");
                return Unit.INSTANCE;
            // "Annuler" on an outgoing internet call: the peer is told, so its ringing stops.
            case 5:
                NearCallManager.endCall(true);
                NearCallManager.postStatus("Appel annulé");
                return Unit.INSTANCE;
            // ✂ or "Annuler" on a mesh call: endCall sends "end" while a call is in progress and
            // posts the status itself.
            case 6:
                NearCallController.endCall();
                return Unit.INSTANCE;
            default:
                return Unit.INSTANCE;
        }
    }
}
