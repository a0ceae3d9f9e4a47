/*
 * Click handler for the browser's sync settings. Both modes first save the URL and token fields to
 * the "baobab_prefs" shared preferences, and only then start a sync on a new thread. Mode 0
 * pushes: it copies every bookmark into a fresh BookmarkDto and passes the copies, the search
 * engine id and two flags to SyncPushTask, with ResultLambda 5 as the callback. Any other mode
 * pulls through SyncPullTask, with ResultLambda 6 as the callback.
 */
package app.chat;

import android.view.View;
import android.content.Context;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Iterator;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

public final class SyncSettingsClickListener implements View.OnClickListener {
    /**
     * 0 selects push, any other value pull.
     */
    public final /* synthetic */ int mode;
    public final /* synthetic */ BrowserActivity activity;
    public final /* synthetic */ EditText syncTokenInput;
    public final /* synthetic */ EditText syncUrlInput;

    public SyncSettingsClickListener(BrowserActivity hostActivity, EditText syncUrlInput, EditText syncTokenInput, int mode) {
        this.mode = mode;
        this.activity = hostActivity;
        this.syncUrlInput = syncUrlInput;
        this.syncTokenInput = syncTokenInput;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int mode = this.mode;
        EditText syncTokenInput = this.syncTokenInput;
        EditText syncUrlInput = this.syncUrlInput;
        BrowserActivity hostActivity = this.activity;
        switch (mode) {
            case 0:
                Intrinsics.checkNotNullParameter(hostActivity, "this$0");
                Intrinsics.checkNotNullParameter(syncUrlInput, "$syncUrlInput");
                Intrinsics.checkNotNullParameter(syncTokenInput, "$syncTokenInput");
                String syncUrl = syncUrlInput.getText().toString();
                Intrinsics.checkNotNullParameter(syncUrl, "value");
                // Each field gets its own edit and apply; apply updates the in-memory preferences
                // at once and writes to disk later, so reads in this process see the new value.
                hostActivity.getSharedPreferences("baobab_prefs", Context.MODE_PRIVATE).edit().putString("nordevexSyncUrl", syncUrl).apply();
                String syncToken = syncTokenInput.getText().toString();
                Intrinsics.checkNotNullParameter(syncToken, "value");
                hostActivity.getSharedPreferences("baobab_prefs", Context.MODE_PRIVATE).edit().putString("nordevexSyncToken", syncToken).apply();
                // Copies are made on the click thread, so the push thread works on separate
                // BookmarkDto objects; collectionSizeOrDefault presizes the list to the bookmark
                // count.
                ArrayList bookmarks = hostActivity.bookmarks;
                ArrayList bookmarkDtos = new ArrayList(CollectionsKt.collectionSizeOrDefault(bookmarks, 10));
                Iterator it = bookmarks.iterator();
                while (it.hasNext()) {
                    BookmarkDto favoriteLabel = (BookmarkDto) it.next();
                    bookmarkDtos.add(new BookmarkDto(favoriteLabel.id, favoriteLabel.title, favoriteLabel.url));
                }
                // The string and the two booleans are captured at click time, so the push sends
                // these values even if the settings change while the thread runs.
                String searchEngineId = hostActivity.searchEngineId;
                boolean httpsOnly = hostActivity.httpsOnly;
                boolean blockTrackers = hostActivity.blockTrackers;
                ResultLambda pushCallback = new ResultLambda(hostActivity, 5);
                Intrinsics.checkNotNullParameter(searchEngineId, "searchEngineId");
                // Arguments are start, isDaemon, class loader, name and priority: the thread
                // starts immediately, is not a daemon, and -1 leaves the default priority.
                ThreadsKt.thread(true, false, null, null, -1, new SyncPushTask(hostActivity, searchEngineId, bookmarkDtos, pushCallback, httpsOnly, blockTrackers));
                return;
            default:
                Intrinsics.checkNotNullParameter(hostActivity, "this$0");
                Intrinsics.checkNotNullParameter(syncUrlInput, "$syncUrlInput");
                Intrinsics.checkNotNullParameter(syncTokenInput, "$syncTokenInput");
                String newSyncUrl = syncUrlInput.getText().toString();
                Intrinsics.checkNotNullParameter(newSyncUrl, "value");
                hostActivity.getSharedPreferences("baobab_prefs", Context.MODE_PRIVATE).edit().putString("nordevexSyncUrl", newSyncUrl).apply();
                String newSyncToken = syncTokenInput.getText().toString();
                Intrinsics.checkNotNullParameter(newSyncToken, "value");
                hostActivity.getSharedPreferences("baobab_prefs", Context.MODE_PRIVATE).edit().putString("nordevexSyncToken", newSyncToken).apply();
                ResultLambda pullCallback = new ResultLambda(hostActivity, 6);
                // Pull passes only the activity and the callback; no settings or bookmarks are
                // copied for it.
                ThreadsKt.thread(true, false, null, null, -1, new SyncPullTask(hostActivity, pullCallback));
                return;
        }
    }
}
