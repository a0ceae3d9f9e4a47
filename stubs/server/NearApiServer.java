package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the Near API server (the app's "Near Cloud", base URL = NearStore.getNearApiUrl()). One in-memory
 * com.sun.net.httpserver server on 127.0.0.1 that stores profiles, presence, messages per recipient with read-by,
 * media, groups, stories and typing state, and serves:
 * <pre>
 * GET  /v1/directory/online              {"profiles":[…]} published profiles whose owner is online
 * GET  /v1/presence?ids=a,b              {"a":{"online":b,"lastSeen":t},…}
 * PUT  /v1/presence                      {userId, online}
 * GET  /v1/profiles/{id}                 the profile, or 404
 * PUT  /v1/profiles/{id}                 {userId, displayName, bio, avatarMediaId, galleryMediaIds}
 * POST /v1/media?name=                   raw bytes (Content-Type = mime) → {"mediaId"}
 * GET  /v1/media/{id}                    the bytes
 * POST /v1/messages                      {id, fromId, fromName, toId | groupId, text, kind, mediaId, …}
 * GET  /v1/messages?userId=              {"messages":[…]} received and sent, each with readBy and reactions
 * GET  /v1/thread?userId=&amp;peerId=        {"messages":[…]} between the two (peerId "group:&lt;id&gt;": that group)
 * POST /v1/receipts                      {userId, messageIds} → adds userId to their readBy
 * POST /v1/reactions                     {messageId, userId, emoji} → adds {emoji, userId} to its reactions
 * PUT  /v1/typing                        {fromId, toId, typing}
 * GET  /v1/typing?userId=&amp;peerId=        {"typing":b} whether peerId is typing to userId
 * POST /v1/groups                        {name, memberIds, createdBy} → {"group":{id,name,memberIds,createdBy,createdAt}}
 * GET  /v1/groups?userId=                {"groups":[…]} the groups userId belongs to
 * POST /v1/stories                       {userId, mediaId, text, displayName} → {"story":{…,expiresAt}} (24 h)
 * GET  /v1/stories?ids=a,b               {"stories":[…]} the live stories of those users
 * </pre>
 * Writes in a user's name need the X-Near-Device-Token header; the first token seen for a user id owns it.
 * The same server also serves the game packs stand-in ({@link GamePacksHandler}) under /packs/, the Tara
 * checkout stand-in ({@link TaraStandIn}) under /tara/, the mail stand-in ({@link MailStandIn}) under /mail/ and
 * the settings sync stand-in ({@link SyncStandIn}) at /v1/browser/sync.
 * Start: {@code java -cp <classes and android-all> server.NearApiServer <port> [packs folder]}.
 */
public final class NearApiServer {
    static final long ONLINE_WINDOW_MS = 2 * 60_000L;
    static final long STORY_LIFETIME_MS = 24L * 60 * 60_000L;
    static final long TYPING_WINDOW_MS = 6_000L;
    static final int MAX_MESSAGES_PER_PULL = 500;

    final Map<String, String> tokens = new HashMap<>();
    final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    final Map<String, Boolean> onlineFlags = new HashMap<>();
    final Map<String, Long> lastSeen = new HashMap<>();
    final Map<String, JSONObject> messages = new LinkedHashMap<>();
    /** Recipient id → ids of the messages addressed to them, in arrival order. */
    final Map<String, List<String>> inboxes = new HashMap<>();
    final Map<String, Set<String>> readBy = new HashMap<>();
    final Map<String, String> mediaTypes = new HashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    final Map<String, JSONObject> groups = new LinkedHashMap<>();
    final List<JSONObject> stories = new ArrayList<>();
    /** "to|from" → until when "from" counts as typing to "to". */
    final Map<String, Long> typing = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        start(port, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Near API stand-in on http://127.0.0.1:" + port
                + " (game packs: /packs, Tara: /tara, mail: /mail, sync: /v1/browser/sync)");
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port; read it from getAddress()). */
    public static HttpServer start(int port) throws IOException {
        return start(port, null);
    }

    /** The same, serving the game packs of {@code packsFolder} (a new temporary folder when null) under /packs/. */
    public static HttpServer start(int port, File packsFolder) throws IOException {
        NearApiServer api = new NearApiServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/packs/", new GamePacksHandler(packsFolder != null ? packsFolder
                : Files.createTempDirectory("packs").toFile()));
        TaraStandIn.register(http);
        SyncStandIn.register(http);
        MailStandIn.register(http);
        http.createContext("/v1/", exchange -> {
            try {
                api.handle(exchange);
            } catch (Exception e) {
                sendError(exchange, 400, String.valueOf(e.getMessage()));
            } finally {
                exchange.close();
            }
        });
        http.start();
        return http;
    }

    static String id(String raw) {
        return raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
    }

    synchronized void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        long now = System.currentTimeMillis();
        if (path.equals("/v1/directory/online") && method.equals("GET")) {
            JSONArray out = new JSONArray();
            for (JSONObject p : profiles.values()) {
                if (isOnline(p.getString("userId"), now)) out.put(p);
            }
            send(ex, 200, new JSONObject().put("profiles", out));
        } else if (path.equals("/v1/presence") && method.equals("GET")) {
            JSONObject out = new JSONObject();
            for (String u : q.getOrDefault("ids", "").split(",")) {
                if (id(u).isEmpty()) continue;
                out.put(u.trim(), new JSONObject().put("online", isOnline(id(u), now))
                        .put("lastSeen", lastSeen.getOrDefault(id(u), 0L)));
            }
            send(ex, 200, out);
        } else if (path.equals("/v1/presence") && method.equals("PUT")) {
            JSONObject body = body(ex);
            String user = id(body.optString("userId"));
            if (!owns(ex, user)) return;
            onlineFlags.put(user, body.optBoolean("online", true));
            lastSeen.put(user, now);
            send(ex, 200, new JSONObject().put("ok", true));
        } else if (path.startsWith("/v1/profiles/")) {
            String user = id(URLDecoder.decode(path.substring("/v1/profiles/".length()), "UTF-8"));
            if (method.equals("GET")) {
                JSONObject p = profiles.get(user);
                if (p == null) send(ex, 404, new JSONObject().put("error", "not published"));
                else send(ex, 200, p);
            } else if (method.equals("PUT")) {
                JSONObject body = body(ex);
                if (!owns(ex, user)) return;
                JSONObject p = new JSONObject().put("userId", user)
                        .put("displayName", body.optString("displayName", "Baobab"))
                        .put("bio", body.optString("bio", ""))
                        .put("avatarMediaId", body.optString("avatarMediaId", ""))
                        .put("galleryMediaIds", body.optJSONArray("galleryMediaIds") != null
                                ? body.getJSONArray("galleryMediaIds") : new JSONArray())
                        .put("updatedAt", now);
                profiles.put(user, p);
                lastSeen.put(user, now);
                send(ex, 200, p);
            } else {
                send(ex, 405, new JSONObject().put("error", "method"));
            }
        } else if (path.equals("/v1/media") && method.equals("POST")) {
            byte[] bytes = kotlin.io.ByteStreamsKt.readBytes(ex.getRequestBody());
            if (bytes.length == 0) {
                send(ex, 400, new JSONObject().put("error", "empty"));
                return;
            }
            // The id is the content hash, so uploading the same photo twice gives the same id.
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) sb.append(String.format("%02x", b));
            String mediaId = sb.substring(0, 32);
            media.put(mediaId, bytes);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            mediaTypes.put(mediaId, type != null ? type : "application/octet-stream");
            send(ex, 200, new JSONObject().put("mediaId", mediaId).put("size", bytes.length));
        } else if (path.startsWith("/v1/media/") && method.equals("GET")) {
            String mediaId = URLDecoder.decode(path.substring("/v1/media/".length()), "UTF-8");
            byte[] bytes = media.get(mediaId);
            if (bytes == null) {
                send(ex, 404, new JSONObject().put("error", "no media"));
                return;
            }
            send(ex, 200, mediaTypes.get(mediaId), bytes);
        } else if (path.equals("/v1/messages") && method.equals("POST")) {
            postMessage(ex, body(ex), now);
        } else if (path.equals("/v1/messages") && method.equals("GET")) {
            String user = id(q.get("userId"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject m : messages.values()) {
                if (user.equals(m.getString("fromId")) || inboxes.getOrDefault(user, List.of()).contains(m.getString("id"))) {
                    out.add(m);
                }
            }
            send(ex, 200, new JSONObject().put("messages", withReceipts(out)));
        } else if (path.equals("/v1/thread") && method.equals("GET")) {
            String user = id(q.get("userId"));
            String peer = id(q.get("peerId"));
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject m : messages.values()) {
                String from = m.getString("fromId");
                if (peer.startsWith("group:")) {
                    JSONObject g = groups.get(peer.substring(6));
                    if (peer.substring(6).equals(m.optString("groupId")) && g != null && isMember(g, user)) out.add(m);
                } else if (m.optString("groupId").isEmpty()) {
                    String to = m.optString("toId");
                    if ((from.equals(user) && to.equals(peer)) || (from.equals(peer) && to.equals(user))) out.add(m);
                }
            }
            send(ex, 200, new JSONObject().put("messages", withReceipts(out)));
        } else if (path.equals("/v1/receipts") && method.equals("POST")) {
            JSONObject body = body(ex);
            String user = id(body.optString("userId"));
            if (!owns(ex, user)) return;
            JSONArray ids = body.optJSONArray("messageIds");
            int marked = 0;
            for (int i = 0; ids != null && i < ids.length(); i++) {
                String mid = ids.optString(i);
                // Only a recipient of the message can mark it read.
                if (messages.containsKey(mid) && inboxes.getOrDefault(user, List.of()).contains(mid)) {
                    if (readBy.computeIfAbsent(mid, k -> new LinkedHashSet<>()).add(user)) marked++;
                }
            }
            send(ex, 200, new JSONObject().put("ok", true).put("marked", marked));
        } else if (path.equals("/v1/reactions") && method.equals("POST")) {
            JSONObject body = body(ex);
            String user = id(body.optString("userId"));
            if (!owns(ex, user)) return;
            JSONObject m = messages.get(body.optString("messageId"));
            String emoji = body.optString("emoji");
            // Only the sender or a recipient of the message may react to it.
            if (m == null || emoji.isEmpty() || !(user.equals(m.getString("fromId"))
                    || inboxes.getOrDefault(user, List.of()).contains(m.getString("id")))) {
                send(ex, 404, new JSONObject().put("error", "no such message"));
                return;
            }
            JSONArray reactions = m.optJSONArray("reactions");
            if (reactions == null) {
                reactions = new JSONArray();
                m.put("reactions", reactions);
            }
            boolean known = false;
            for (int i = 0; i < reactions.length(); i++) {
                JSONObject r = reactions.optJSONObject(i);
                if (r != null && user.equals(r.optString("userId")) && emoji.equals(r.optString("emoji"))) known = true;
            }
            // The same reaction from the same user is kept once.
            if (!known) reactions.put(new JSONObject().put("emoji", emoji).put("userId", user));
            send(ex, 200, new JSONObject().put("ok", true).put("reactions", reactions));
        } else if (path.equals("/v1/typing") && method.equals("PUT")) {
            JSONObject body = body(ex);
            String from = id(body.optString("fromId"));
            if (!owns(ex, from)) return;
            String key = id(body.optString("toId")) + "|" + from;
            if (body.optBoolean("typing")) typing.put(key, now + TYPING_WINDOW_MS);
            else typing.remove(key);
            send(ex, 200, new JSONObject().put("ok", true));
        } else if (path.equals("/v1/typing") && method.equals("GET")) {
            // Asked as userId (me) + peerId (the one typing).
            String me = id(q.get("userId"));
            String peer = id(q.get("peerId"));
            Long until = typing.get(me + "|" + peer);
            send(ex, 200, new JSONObject().put("typing", until != null && until > now));
        } else if (path.equals("/v1/groups") && method.equals("POST")) {
            JSONObject body = body(ex);
            String creator = id(body.optString("createdBy"));
            if (!owns(ex, creator)) return;
            JSONArray members = new JSONArray().put(creator);
            JSONArray asked = body.optJSONArray("memberIds");
            for (int i = 0; asked != null && i < asked.length(); i++) {
                String m = id(asked.optString(i));
                if (!m.isEmpty() && !m.equals(creator)) members.put(m);
            }
            String gid = body.optString("id", "").isEmpty() ? UUID.randomUUID().toString() : body.getString("id");
            JSONObject g = new JSONObject().put("id", gid).put("name", body.optString("name", "Groupe"))
                    .put("memberIds", members).put("createdBy", creator).put("createdAt", now);
            groups.put(gid, g);
            send(ex, 200, new JSONObject().put("group", g));
        } else if (path.equals("/v1/groups") && method.equals("GET")) {
            String user = id(q.get("userId"));
            JSONArray out = new JSONArray();
            for (JSONObject g : groups.values()) {
                if (isMember(g, user)) out.put(g);
            }
            send(ex, 200, new JSONObject().put("groups", out));
        } else if (path.equals("/v1/stories") && method.equals("POST")) {
            JSONObject body = body(ex);
            String user = id(body.optString("userId"));
            if (!owns(ex, user)) return;
            JSONObject p = profiles.get(user);
            JSONObject s = new JSONObject().put("id", UUID.randomUUID().toString()).put("userId", user)
                    .put("mediaId", body.optString("mediaId", "")).put("text", body.optString("text", ""))
                    .put("createdAt", now).put("expiresAt", now + STORY_LIFETIME_MS)
                    .put("displayName", body.optString("displayName",
                            p != null ? p.optString("displayName", "Baobab") : "Baobab"));
            stories.add(s);
            send(ex, 200, new JSONObject().put("story", s));
        } else if (path.equals("/v1/stories") && method.equals("GET")) {
            Set<String> ids = new LinkedHashSet<>();
            for (String u : q.getOrDefault("ids", "").split(",")) ids.add(id(u));
            JSONArray out = new JSONArray();
            stories.removeIf(s -> s.optLong("expiresAt") <= now);
            for (JSONObject s : stories) {
                if (ids.contains(s.getString("userId"))) out.put(s);
            }
            send(ex, 200, new JSONObject().put("stories", out));
        } else {
            send(ex, 404, new JSONObject().put("error", "unknown endpoint"));
        }
    }

    void postMessage(HttpExchange ex, JSONObject body, long now) throws Exception {
        String from = id(body.optString("fromId"));
        String mid = body.optString("id");
        if (from.isEmpty() || mid.isEmpty()) {
            send(ex, 400, new JSONObject().put("error", "id and fromId required"));
            return;
        }
        if (!owns(ex, from)) return;
        if (messages.containsKey(mid)) {
            // The same message sent again (a retry after a lost answer) is stored once.
            send(ex, 200, new JSONObject().put("ok", true).put("id", mid));
            return;
        }
        List<String> recipients = new ArrayList<>();
        String groupId = body.optString("groupId", "");
        if (!groupId.isEmpty()) {
            JSONObject g = groups.get(groupId);
            if (g == null || !isMember(g, from)) {
                send(ex, 403, new JSONObject().put("error", "not a member"));
                return;
            }
            JSONArray members = g.getJSONArray("memberIds");
            for (int i = 0; i < members.length(); i++) {
                if (!members.getString(i).equals(from)) recipients.add(members.getString(i));
            }
        } else {
            String to = id(body.optString("toId"));
            if (to.isEmpty()) {
                send(ex, 400, new JSONObject().put("error", "toId or groupId required"));
                return;
            }
            body.put("toId", to);
            recipients.add(to);
        }
        body.put("fromId", from);
        body.put("receivedAt", now);
        if (!body.has("createdAt")) body.put("createdAt", now);
        messages.put(mid, body);
        for (String r : recipients) inboxes.computeIfAbsent(r, k -> new ArrayList<>()).add(mid);
        lastSeen.put(from, now);
        send(ex, 200, new JSONObject().put("ok", true).put("id", mid));
    }

    /** The newest messages, oldest first, each with its current readBy list. */
    JSONArray withReceipts(List<JSONObject> list) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = Math.max(0, list.size() - MAX_MESSAGES_PER_PULL); i < list.size(); i++) {
            JSONObject m = new JSONObject(list.get(i).toString());
            m.put("readBy", new JSONArray(readBy.getOrDefault(m.getString("id"), Set.of())));
            if (!m.has("reactions")) m.put("reactions", new JSONArray());
            out.put(m);
        }
        return out;
    }

    boolean isOnline(String user, long now) {
        return onlineFlags.getOrDefault(user, false) && now - lastSeen.getOrDefault(user, 0L) < ONLINE_WINDOW_MS;
    }

    static boolean isMember(JSONObject g, String user) {
        JSONArray members = g.optJSONArray("memberIds");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (user.equals(members.optString(i))) return true;
        }
        return false;
    }

    /** The first device token used for a user id owns it; a write with no token or another one is refused. */
    boolean owns(HttpExchange ex, String user) throws Exception {
        String token = ex.getRequestHeaders().getFirst("X-Near-Device-Token");
        if (user.isEmpty() || token == null || token.isEmpty()) {
            send(ex, 401, new JSONObject().put("error", "user id and device token required"));
            return false;
        }
        String owner = tokens.putIfAbsent(user, token);
        if (owner != null && !owner.equals(token)) {
            send(ex, 403, new JSONObject().put("error", "user id owned by another device"));
            return false;
        }
        return true;
    }

    static JSONObject body(HttpExchange ex) throws Exception {
        String s = new String(kotlin.io.ByteStreamsKt.readBytes(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        return s.isEmpty() ? new JSONObject() : new JSONObject(s);
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    static void sendError(HttpExchange ex, int code, String error) throws IOException {
        send(ex, code, "{\"error\":" + JSONObject.quote(error) + "}");
    }

    static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, body.toString());
    }

    static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
