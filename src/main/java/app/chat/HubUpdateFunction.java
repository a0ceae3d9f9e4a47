/*
 * Wraps a callback that receives a CloudResult and forwards it to a PeerSelectionTask run on the
 * owner activity's UI thread. The task also gets the label, detail, code and earlier pendingResult
 * captured at construction, and invoke itself always returns Unit.
 */
package app.chat;

import android.app.Activity;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;

public final class HubUpdateFunction extends Lambda implements Function1 {

    public final ChatActivity owner;

    public final String label;
    public final String detail;
    public final String code;
    public final CloudResult pendingResult;

    public HubUpdateFunction(ChatActivity owner, String label, String detail, String code, CloudResult pendingResult) {
        super(1);
        this.owner = owner;
        this.label = label;
        this.detail = detail;
        this.code = code;
        this.pendingResult = pendingResult;
    }

    /**
     * result must be a Result, or the cast throws ClassCastException. The work is posted with
     * runOnUiThread, so invoke may be called from any thread.
     */
    @Override
    public final Object invoke(Object result) {
        CloudResult threadRes = (CloudResult) result;
        // A null argument passes the cast, since casting null never fails, and is rejected here
        // with a NullPointerException naming threadRes.
        Intrinsics.checkNotNullParameter(threadRes, "threadRes");
        ChatActivity owner = this.owner;
        Activity activity = owner.activity;
        String name = label;
        String fallbackDetail = detail;
        String code = this.code;
        CloudResult betterResult = pendingResult;
        PeerSelectionTask onSelect = new PeerSelectionTask(name, fallbackDetail,owner, code, betterResult, threadRes);
        activity.runOnUiThread(onSelect);
        return Unit.INSTANCE;
    }
}
