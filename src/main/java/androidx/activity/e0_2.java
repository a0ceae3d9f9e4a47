package androidx.activity;

import app.chat.NearCallController;
import app.chat.NearCallManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import java.util.Collections;

/**
 * Function0 values that capture nothing, one static instance per kind. k to r and s to z fill the
 * callback slots of a ChatActivity built only to send picked media: the pickers, the scan
 * permission request and stop-scan do nothing, isScanning is false, peers is an empty list and
 * statusText is "". A to D are the call chips of a conversation.
 */
public final class e0_2 extends Lambda implements Function0 {
    public static final e0_2 k = new e0_2(0);
    public static final e0_2 l = new e0_2(0);
    public static final e0_2 m = new e0_2(0);
    public static final e0_2 n = new e0_2(0);
    public static final e0_2 o = new e0_2(0);
    public static final e0_2 p = new e0_2(1);
    public static final e0_2 q = new e0_2(2);
    public static final e0_2 r = new e0_2(3);
    public static final e0_2 s = new e0_2(0);
    public static final e0_2 t = new e0_2(0);
    public static final e0_2 u = new e0_2(0);
    public static final e0_2 v = new e0_2(0);
    public static final e0_2 w = new e0_2(0);
    public static final e0_2 x = new e0_2(1);
    public static final e0_2 y = new e0_2(2);
    public static final e0_2 z = new e0_2(3);
    public static final e0_2 A = new e0_2(4);
    public static final e0_2 B = new e0_2(5);
    public static final e0_2 C = new e0_2(6);
    public static final e0_2 D = new e0_2(6);

    public final int kind;

    public e0_2(int kind) {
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
