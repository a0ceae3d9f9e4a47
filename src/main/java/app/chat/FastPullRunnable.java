/*
 * One fast-pull tick. It fetches updates only when the app is in the foreground or a call needs
 * the network, no pull is already busy, and the device is online. Otherwise it reschedules itself,
 * but only if no pull is still busy.
 */
package app.chat;

import com.nordevex.baobab.NearActivity;

import near.chat.NearMessenger;
import kotlin.jvm.internal.Intrinsics;

public final class FastPullRunnable implements Runnable {
    public final NearActivity activity;

    public FastPullRunnable(NearActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        NearActivity activity = this.activity;
        if ((activity.appInForeground || activity.callNeedsNetwork())
                && !activity.fastPullBusy
                && NearMessenger.isOnline(activity)) {
            // Set before the fetch, so a tick that overlaps this pull does not start a second one.
            activity.fastPullBusy = true;
            ChatActivity.companion.getClass();
            boolean chatOpen = ChatActivity.currentPeerId != null;
            NearStore nearStore = activity.nearStore;
            if (nearStore != null) {
                // The third argument is true only when no chat is open. Returning here skips the
                // reschedule below.
                NearMessenger.fetchUpdates(activity, nearStore, !chatOpen, new NearLambda(activity, 2));
                return;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("nearStore");
                throw null;
            }
        }
        if (!activity.fastPullBusy) {
            activity.scheduleFastPull();
        }
    }
}
