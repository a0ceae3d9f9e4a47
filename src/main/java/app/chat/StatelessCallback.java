package app.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Map;

/**
 * Function1 values that capture nothing, one static instance per kind. reactionCount formats one
 * reaction count, presenceReceiver receives the presence map of the contacts, and ignoreResult is
 * the callback of a connection test or sync whose result is not used.
 */
public final class StatelessCallback extends Lambda implements Function1 {
    public static final StatelessCallback reactionCount = new StatelessCallback(0);
    public static final StatelessCallback presenceReceiver = new StatelessCallback(1);
    public static final StatelessCallback ignoreResult = new StatelessCallback(2);

    public final int kind;

    public StatelessCallback(int kind) {
        super(1);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            // An emoji and its count, for example "❤️ 2".
            case 0: {
                Map.Entry entry = (Map.Entry) value;
                return entry.getKey() + " " + entry.getValue();
            }
            // Called from the presence worker thread, and once on the UI thread with an empty map
            // when there is nothing to fetch. The map is read at the next render.
            case 1: {
                final Map presence = (Map) value;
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
