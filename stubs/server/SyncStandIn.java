// Stand-in for the browser's settings and bookmark sync server (prefs baobab_prefs nordevexSyncUrl / nordevexSyncToken).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * In memory, on the stand-in server, one record per bearer token (app.chat.SyncPushTask / SyncPullTask):
 * <pre>
 * PUT /v1/browser/sync   {searchEngineId, httpsOnly, blockTrackers, bookmarks:[{id, title, url}]} → {ok, count}
 * GET /v1/browser/sync   what the same token last put, or 404 when it put nothing
 * </pre>
 * A request without "Authorization: Bearer &lt;token&gt;" gets 401.
 */
public final class SyncStandIn {
    final Map<String, JSONObject> byToken = new HashMap<>();

    /** Serves /v1/browser/sync on this server (ahead of the Near API's /v1/). */
    public static SyncStandIn register(HttpServer http) {
        SyncStandIn sync = new SyncStandIn();
        http.createContext("/v1/browser/sync", exchange -> {
            try {
                sync.handle(exchange);
            } catch (Exception e) {
                NearApiServer.sendError(exchange, 400, String.valueOf(e.getMessage()));
            } finally {
                exchange.close();
            }
        });
        return sync;
    }

    synchronized void handle(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        if (token.isEmpty()) {
            NearApiServer.sendError(ex, 401, "token manquant");
        } else if (ex.getRequestMethod().equals("PUT")) {
            JSONObject body = NearApiServer.body(ex);
            JSONArray marks = body.getJSONArray("bookmarks");
            JSONObject stored = new JSONObject()
                    .put("searchEngineId", body.getString("searchEngineId"))
                    .put("httpsOnly", body.getBoolean("httpsOnly"))
                    .put("blockTrackers", body.getBoolean("blockTrackers"))
                    .put("bookmarks", marks)
                    .put("updatedAt", System.currentTimeMillis());
            byToken.put(token, stored);
            NearApiServer.send(ex, 200, new JSONObject().put("ok", true).put("count", marks.length()));
        } else if (ex.getRequestMethod().equals("GET")) {
            JSONObject stored = byToken.get(token);
            if (stored == null) {
                NearApiServer.sendError(ex, 404, "rien de synchronisé pour ce jeton");
            } else {
                NearApiServer.send(ex, 200, stored);
            }
        } else {
            NearApiServer.sendError(ex, 405, "méthode non prise en charge");
        }
    }
}
