package app.chat;

import java.util.List;
import kotlin.jvm.internal.Intrinsics;

/**
 * Result of a settings pull from the sync server: on success the search settings and the bookmarks
 * to apply (PairRunnable kind 13); message is toasted either way.
 */
public final class PullResponse {
    public final boolean ok;
    public final String message;
    public final String searchEngineId;
    public final boolean httpsOnly;
    public final boolean blockTrackers;
    public final List<BookmarkDto> bookmarks;

    public PullResponse(boolean ok, String message, String searchEngineId, boolean httpsOnly, boolean blockTrackers, List<BookmarkDto> bookmarks) {
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(searchEngineId, "searchEngineId");
        Intrinsics.checkNotNullParameter(bookmarks, "bookmarks");
        this.ok = ok;
        this.message = message;
        this.searchEngineId = searchEngineId;
        this.httpsOnly = httpsOnly;
        this.blockTrackers = blockTrackers;
        this.bookmarks = bookmarks;
    }

    @Override
    public final String toString() {
        return "PullResponse(ok=" + this.ok + ", message=" + this.message + ", searchEngineId=" + this.searchEngineId + ", httpsOnly=" + this.httpsOnly + ", blockTrackers=" + this.blockTrackers + ", bookmarks=" + this.bookmarks + ")";
    }
}
