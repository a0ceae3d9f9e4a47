/*
 * A one-argument callback that receives a CloudResult and moves the work onto the chat activity's
 * UI thread. It posts a VoiceSendTask built from that result and the stored peer id, peer name,
 * file path, caption and duration. The callback itself only posts and returns Unit.
 */
package app.chat;

import android.app.Activity;

import kotlin.jvm.functions.Function1;
import kotlin.Unit;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;

public final class RunOnUiLambda extends Lambda implements Function1 {

    public final ChatActivity chat;

    public final String peerId;

    public final String peerName;

    public final String filePath;

    public final String caption;

    public final long durationMs;

    public RunOnUiLambda(ChatActivity chatActivity, String peerId, String peerName, String filePath, String caption, long durationMs) {
        super(1);
        this.chat = chatActivity;
        this.peerId = peerId;
        this.peerName = peerName;
        this.filePath = filePath;
        this.caption = caption;
        this.durationMs = durationMs;
    }

    @Override
    public final Object invoke(Object rawResult) {
        // An argument that is not a CloudResult throws ClassCastException, and a null one fails
        // the check below.
        CloudResult result = (CloudResult) rawResult;
        Intrinsics.checkNotNullParameter(result, "r");
        ChatActivity chatActivity = this.chat;
        Activity activity = chatActivity.activity;
        // runOnUiThread runs the task at once if already on the UI thread; otherwise it is queued
        // there.
        activity.runOnUiThread(new VoiceSendTask(result, chatActivity, this.peerId, this.peerName, this.filePath, this.caption, this.durationMs));
        return Unit.INSTANCE;
    }
}
