package app.chat;

import com.nordevex.baobab.NearActivity;

import near.chat.NearMessenger;

public final class NearSyncRunnable implements Runnable {
    public final NearActivity activity;

    public NearSyncRunnable(NearActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        NearActivity activity = this.activity;
        // A sync runs only while in the foreground and online, but the next slow sync is always
        // scheduled, so the cycle continues through skipped rounds.
        if (activity.appInForeground && NearMessenger.isOnline(activity)) {
            NearStore nearStore = activity.nearStore;
            // The fast pull's own run, so that whichever pull brings a message first, it is notified
            // by the same rule (not while a chat is open) and drawn on the hub.
            new FastPullRunnable(activity).run();
            activity.refreshCloudDirectory();
            NearStore nearStore2 = activity.nearStore;
            NearMessenger.testConnection(activity, nearStore2, StatelessCallback.ignoreResult);
        }
        activity.scheduleSlowSync();
    }
}
