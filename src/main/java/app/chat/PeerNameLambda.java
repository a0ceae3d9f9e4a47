/*
 * Callback that receives a CloudResult from a request made by ChatActivity. It carries the
 * composer field and the peer's id and name, so that PeerUpdateRunnable can apply the result.
 */
package app.chat;

import android.app.Activity;
import android.widget.EditText;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

public final class PeerNameLambda extends Lambda implements Function1 {
    public final ChatActivity owner;
    public final EditText input;
    public final String peerId;
    public final String peerName;

    public PeerNameLambda(EditText input, ChatActivity owner, String id, String name) {
        super(1);
        this.owner = owner;
        this.input = input;
        this.peerId = id;
        this.peerName = name;
    }

    @Override
    public final Object invoke(Object it) {
        CloudResult result = (CloudResult) it;
        ChatActivity chat = owner;
        Activity activity = chat.activity;
        // Posting through runOnUiThread keeps the field, chat and toast changes on the main
        // thread.
        activity.runOnUiThread(new PeerUpdateRunnable(input, chat, peerId, peerName, result));
        return Unit.INSTANCE;
    }
}
