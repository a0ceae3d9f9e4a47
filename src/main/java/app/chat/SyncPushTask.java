/*
 * Sends the captured search settings and bookmarks as one JSON document with a PUT to the sync
 * endpoint, then reports the outcome to the callback as an OpResult. endpoint and open are static
 * and also serve SyncPullTask, so both directions share the URL rule, timeouts and bearer token.
 * The OpResult count is the number of bookmarks sent on a 2xx reply, and 0 on a missing URL,
 * another status or an exception.
 */
package app.chat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONObject;
import android.content.Context;

/**
 * Pushes the search settings and bookmarks to the sync server (prefs baobab_prefs
 * nordevexSyncUrl / nordevexSyncToken): PUT {url}/v1/browser/sync with a bearer token. The
 * callback gets an OpResult; run it on a worker thread.
 */
public final class SyncPushTask extends Lambda implements Function0 {
    public final BrowserActivity activity;
    public final String searchEngineId;
    public final List<BookmarkDto> bookmarks;
    public final Function1 callback;
    public final boolean httpsOnly;
    public final boolean blockTrackers;

    public SyncPushTask(BrowserActivity activity, String searchEngineId, List bookmarks, Function1 callback, boolean httpsOnly, boolean blockTrackers) {
        super(0);
        this.activity = activity;
        this.searchEngineId = searchEngineId;
        this.bookmarks = bookmarks;
        this.callback = callback;
        this.httpsOnly = httpsOnly;
        this.blockTrackers = blockTrackers;
    }

    /** The sync endpoint from the prefs, or null when no server is set. */
    public static String endpoint(BrowserActivity activity) {
        String base = activity.getSharedPreferences("baobab_prefs", Context.MODE_PRIVATE).getString("nordevexSyncUrl", "");
        base = base == null ? "" : base.trim();
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base.isEmpty() ? null : base + "/v1/browser/sync";
    }

    public static HttpURLConnection open(BrowserActivity activity, String url, String method) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // 10 s to connect, 15 s per read; a timeout throws and each caller turns it into a failed
        // result.
        conn.setConnectTimeout(10_000);
        conn.setReadTimeout(15_000);
        conn.setRequestProperty("Accept", "application/json");
        String token = activity.getSharedPreferences("baobab_prefs", Context.MODE_PRIVATE).getString("nordevexSyncToken", "");
        // With a blank or absent token no Authorization header is set and the request goes out
        // without one.
        if (token != null && !token.trim().isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token.trim());
        }
        return conn;
    }

    @Override
    public final Object invoke() {
        OpResult result;
        String url = endpoint(activity);
        if (url == null) {
            result = new OpResult(false, "URL de synchronisation manquante", 0);
        } else {
            try {
                JSONArray marks = new JSONArray();
                for (BookmarkDto b : bookmarks) {
                    // Each bookmark becomes an object with id, title and url keys.
                    marks.put(new JSONObject().put("id", b.id).put("title", b.title).put("url", b.url));
                }
                JSONObject body = new JSONObject()
                    .put("searchEngineId", searchEngineId)
                    .put("httpsOnly", httpsOnly)
                    .put("blockTrackers", blockTrackers)
                    .put("bookmarks", marks);
                HttpURLConnection conn = open(activity, url, "PUT");
                // Output must be enabled before getOutputStream so the request can carry a body.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Reading the status completes the request; the response body is not read.
                int code = conn.getResponseCode();
                conn.disconnect();
                // For example three bookmarks and a 204 reply give "Synchronisé : 3 favori(s)"
                // with count 3.
                result = code >= 200 && code < 300
                    ? new OpResult(true, "Synchronisé : " + bookmarks.size() + " favori(s)", bookmarks.size())
                    : new OpResult(false, "Erreur synchronisation (" + code + ")", 0);
            } catch (Exception e) {
                result = new OpResult(false, "Synchronisation impossible : " + e.getMessage(), 0);
            }
        }
        callback.invoke(result);
        return Unit.INSTANCE;
    }
}
