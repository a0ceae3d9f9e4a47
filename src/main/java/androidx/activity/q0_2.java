package androidx.activity;

import app.chat.ChatActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

/**
 * Function1 values that capture nothing, one static instance per kind. A formats one reaction
 * count, B receives the presence map of the contacts, and t, v and x are result callbacks whose
 * result is not used.
 */
public final class q0_2 extends Lambda implements Function1 {
    public static final q0_2 A = new q0_2(0);
    public static final q0_2 B = new q0_2(1);
    public static final q0_2 t = new q0_2(2);
    public static final q0_2 v = new q0_2(2);
    public static final q0_2 x = new q0_2(2);

    public final int kind;

    public q0_2(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            // An emoji and its count, for example "❤️ 2".
            case 0: {
                Map.Entry entry = (Map.Entry) obj;
                return entry.getKey() + " " + entry.getValue();
            }
            // Called from the presence worker thread, and once on the UI thread with an empty map
            // when there is nothing to fetch. The map is read at the next render.
            case 1: {
                final Map presence = (Map) obj;
                ChatActivity.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ChatActivity.presenceByPeer = presence;
                    }
                });
                return Unit.INSTANCE;
            }
            default:
                return Unit.INSTANCE;
        }
    }
}
