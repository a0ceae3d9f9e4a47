/*
 * Fetches the saved search engine, HTTPS-only flag, tracker blocking flag and bookmarks from the
 * sync server with a GET to the endpoint built by SyncPushTask, and hands them to the callback as
 * one PullResponse. It uses SyncPushTask.open, so the timeouts and bearer token match those of a
 * push. On a missing URL, a non-2xx status or any exception, the response is marked failed. It
 * then carries the activity's current settings and an empty bookmark list.
 */
package app.chat;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pulls the search settings and bookmarks from the sync server (GET of SyncPushTask's endpoint).
 * The callback gets a PullResponse; run it on a worker thread.
 */
public final class SyncPullTask extends Lambda implements Function0 {
    public final BrowserActivity activity;
    public final Function1 callback;

    public SyncPullTask(BrowserActivity activity, Function1 callback) {
        super(0);
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final Object invoke() {
        PullResponse response;
        String engine = activity.searchEngineId;
        String url = SyncPushTask.endpoint(activity);
        // One empty list shared by every failure response, so a failed pull never reports
        // bookmarks.
        List<BookmarkDto> none = new ArrayList<>();
        if (url == null) {
            response = new PullResponse(false, "URL de synchronisation manquante", engine, activity.httpsOnly, activity.blockTrackers, none);
        } else {
            try {
                HttpURLConnection conn = SyncPushTask.open(activity, url, "GET");
                int code = conn.getResponseCode();
                // A non-2xx status is reported with its code and the body is never read, for
                // example "Erreur synchronisation (401)".
                if (code < 200 || code >= 300) {
                    conn.disconnect();
                    response = new PullResponse(false, "Erreur synchronisation (" + code + ")", engine, activity.httpsOnly, activity.blockTrackers, none);
                } else {
                    String raw;
                    try (InputStream in = conn.getInputStream()) {
                        // The whole body is read and the stream closed before disconnect.
                        raw = new String(kotlin.io.ByteStreamsKt.readBytes(in), StandardCharsets.UTF_8);
                    }
                    conn.disconnect();
                    JSONObject o = new JSONObject(raw);
                    List<BookmarkDto> marks = new ArrayList<>();
                    JSONArray arr = o.optJSONArray("bookmarks");
                    // A missing "bookmarks" array gives an empty list; a missing id, title or url
                    // in an entry becomes "".
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject b = arr.getJSONObject(i);
                        marks.add(new BookmarkDto(b.optString("id"), b.optString("title"), b.optString("url")));
                    }
                    // A setting absent from the reply keeps the activity's current value, so
                    // {"bookmarks":[]} yields "Récupéré : 0 favori(s)" with the current engine and
                    // flags.
                    response = new PullResponse(true, "Récupéré : " + marks.size() + " favori(s)",
                        o.optString("searchEngineId", engine),
                        o.optBoolean("httpsOnly", activity.httpsOnly),
                        o.optBoolean("blockTrackers", activity.blockTrackers),
                        marks);
                }
            } catch (Exception e) {
                // Malformed JSON or a bookmark entry that is not an object also lands here, and
                // bookmarks already parsed are dropped.
                response = new PullResponse(false, "Synchronisation impossible : " + e.getMessage(), engine, activity.httpsOnly, activity.blockTrackers, none);
            }
        }
        callback.invoke(response);
        return Unit.INSTANCE;
    }
}
