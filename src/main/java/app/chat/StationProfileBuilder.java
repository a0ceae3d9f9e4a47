package app.chat;

import com.nordevex.baobab.NearActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * The second step of a two-step cloud sync: receives the second CloudResult and hands both to the UI thread. Kind 2
 * (NearActivity): the thread pull after a fast pull; the next fast pull is scheduled. Kind 3 (ChatActivity): the
 * message pull after a connection test; the two messages are toasted together.
 */
public final class StationProfileBuilder extends Lambda implements Function1 {
    public final Object owner;
    public final int kind;
    public final CloudResult first;

    public StationProfileBuilder(Object owner, int kind, CloudResult first) {
        super(1);
        this.owner = owner;
        this.kind = kind;
        this.first = first;
    }

    @Override
    public final Object invoke(Object result) {
        CloudResult second = (CloudResult) result;
        CloudResult first = this.first;
        switch (this.kind) {
            case 2: {
                NearActivity activity = (NearActivity) this.owner;
                int count = first.count + (second.ok ? second.count : 0);
                activity.runOnUiThread(new PairRunnable(activity, 15, new CloudResult(first.ok, first.message, count)));
                return Unit.INSTANCE;
            }
            default: {
                ChatActivity chat = (ChatActivity) this.owner;
                String message = first.message + " · " + second.message;
                CloudResult both = new CloudResult(first.ok && second.ok, message, first.count + second.count);
                chat.activity.runOnUiThread(new ChatUpdateTask(chat, both, 6));
                return Unit.INSTANCE;
            }
        }
    }
}
