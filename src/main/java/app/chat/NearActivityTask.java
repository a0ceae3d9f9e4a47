/*
 * Runnable that performs one of several hub actions on a NearActivity, chosen by an integer code
 * fixed at construction. Codes 1 and 3 re-render the hub, and codes 2 and 4 schedule a refresh.
 * Code 0 delegates to a static handler. Any other code schedules a refresh and then runs a
 * connection test.
 */
package app.chat;

import com.nordevex.baobab.NearActivity;

import near.chat.NearMessenger;
import kotlin.jvm.internal.Intrinsics;

public final class NearActivityTask implements Runnable {
    public final int action;
    public final NearActivity activity;

    public NearActivityTask(NearActivity nearActivity, int action) {
        this.action = action;
        this.activity = nearActivity;
    }

    @Override
    public final void run() {
        int action = this.action;
        NearActivity activity = this.activity;
        switch (action) {
            case 0:
                // Unlike the other branches, this one passes the activity to a static method
                // without a null check here.
                NearActivity.onHubRefreshDue(activity);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.renderNearHub();
                return;
            case 2:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.scheduleNearHubRefresh();
                return;
            case 3:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.renderNearHub();
                return;
            case 4:
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.scheduleNearHubRefresh();
                return;
            default: {
                Intrinsics.checkNotNullParameter(activity, "this$0");
                activity.scheduleNearHubRefresh();
                // nearStore must be set before this branch runs. If it is unset, an
                // UninitializedPropertyAccessException is thrown before the connection test.
                NearStore nearStore = activity.nearStore;
                if (nearStore == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                    throw null;
                }
                // The test result goes to a shared callback, so this task does not act on it.
                NearMessenger.testConnection(activity, nearStore, StatelessCallback.ignoreResult);
                return;
            }
        }
    }
}
