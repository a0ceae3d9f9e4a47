package app.chat;

import androidx.activity.IndexedFunction;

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
            NearMessenger.refreshInbox(nearStore);
            activity.refreshCloudDirectory();
            NearStore nearStore2 = activity.nearStore;
            NearMessenger.testConnection(activity, nearStore2, IndexedFunction.CompletionListener);
        }
        activity.scheduleSlowSync();
    }
}
