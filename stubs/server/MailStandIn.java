// Stand-in for the mail server of the browser's mail (app.chat.MailApi; base URL = prefs "baobab" key "baobab.mailBaseUrl").
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In memory, on the stand-in server under /mail (the app's base URL is then http://127.0.0.1:port/mail):
 * <pre>
 * POST /mail/api/auth/refresh {refreshToken} → {accessToken, refreshToken}: a new pair (the old refresh token then
 *                             stops working); 401 for a refresh token it did not issue or has dropped
 * POST /mail/graphql          "Authorization: Bearer &lt;access&gt;", {query, variables}; a query naming "inbox" gets
 *                             {data:{inbox:{emailHint, unreadCount, messages:[{id, subject, from, receivedAt, isRead,
 *                             summary, hasAttachments}]}}} (newest first), one naming "message" gets {data:{message:
 *                             {id, subject, from, to, cc, bodyHtml, bodyText, attachments:[{id, filename, size}]}}} for
 *                             variables.id and marks it read; 401 for a missing, unknown or expired access token
 * </pre>
 * Access tokens are JWT-shaped (base64url header.payload.signature) with {@code sub} = the address and {@code exp}
 * (seconds), and are refused once exp has passed. Tests fill it with {@link #addMessage}, sign in with
 * {@link #signIn} and end a session with {@link #signOut}; addresses are {name, email} objects.
 */
public final class MailStandIn {
    static final Map<HttpServer, MailStandIn> BY_SERVER = new LinkedHashMap<>();
    static final SecureRandom RANDOM = new SecureRandom();

    final String base;
    /** Address → its messages, oldest first. */
    final Map<String, List<JSONObject>> mailboxes = new LinkedHashMap<>();
    final Map<String, String> accessTokens = new HashMap<>();
    final Map<String, String> refreshTokens = new HashMap<>();
    /** How long the access tokens issued by a refresh live, in seconds. */
    public long accessLifetimeSeconds = 3600;
    public int refreshCalls;
    public int refusedCalls;

    MailStandIn(String base) {
        this.base = base;
    }

    /** Serves /mail/ on this server and returns the stand-in. */
    public static synchronized MailStandIn register(HttpServer http) {
        MailStandIn mail = new MailStandIn("http://127.0.0.1:" + http.getAddress().getPort() + "/mail");
        http.createContext("/mail/", exchange -> {
            try {
                mail.handle(exchange);
            } catch (Exception e) {
                NearApiServer.sendError(exchange, 400, String.valueOf(e.getMessage()));
            } finally {
                exchange.close();
            }
        });
        BY_SERVER.put(http, mail);
        return mail;
    }

    /** The stand-in registered on this server, or null. */
    public static synchronized MailStandIn of(HttpServer http) {
        return BY_SERVER.get(http);
    }

    /** The base URL to give the app's "baobab.mailBaseUrl" setting. */
    public String baseUrl() {
        return base;
    }

    /**
     * Puts a message in the mailbox of {@code address} (made when new): subject, from, to, cc, bodyText, bodyHtml,
     * summary, isRead and attachments [{filename, size}] as given; id, receivedAt and attachment ids are added.
     */
    public synchronized String addMessage(String address, JSONObject message) throws Exception {
        List<JSONObject> box = mailboxes.computeIfAbsent(address, a -> new ArrayList<>());
        String id = "m" + (box.size() + 1) + "-" + Math.abs(address.hashCode());
        JSONObject m = new JSONObject(message.toString()).put("id", id)
                .put("receivedAt", java.time.Instant.now().toString()).put("isRead", message.optBoolean("isRead"));
        JSONArray attachments = m.optJSONArray("attachments");
        for (int i = 0; attachments != null && i < attachments.length(); i++) {
            attachments.getJSONObject(i).put("id", id + "-a" + (i + 1));
        }
        box.add(m);
        return id;
    }

    /** Signs {@code address} in: {access token living lifetimeSeconds (negative: already expired), refresh token}. */
    public synchronized String[] signIn(String address, long lifetimeSeconds) {
        mailboxes.computeIfAbsent(address, a -> new ArrayList<>());
        String refresh = random(24);
        refreshTokens.put(refresh, address);
        return new String[]{accessToken(address, lifetimeSeconds), refresh};
    }

    /** Ends every session of {@code address}: its tokens are refused from now on. */
    public synchronized void signOut(String address) {
        accessTokens.values().removeIf(address::equals);
        refreshTokens.values().removeIf(address::equals);
    }

    String accessToken(String address, long lifetimeSeconds) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long exp = System.currentTimeMillis() / 1000 + lifetimeSeconds;
        String token = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(("{\"sub\":" + JSONObject.quote(address) + ",\"exp\":" + exp + "}")
                        .getBytes(StandardCharsets.UTF_8)) + "." + random(32);
        accessTokens.put(token, address);
        return token;
    }

    static String random(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    /** The address of a live access token, or null. */
    String owner(String token) throws Exception {
        String address = token == null ? null : accessTokens.get(token);
        if (address == null) return null;
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]),
                StandardCharsets.UTF_8));
        return claims.getLong("exp") * 1000 > System.currentTimeMillis() ? address : null;
    }

    synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        if (!ex.getRequestMethod().equals("POST")) {
            NearApiServer.sendError(ex, 404, "not found");
            return;
        }
        JSONObject body = NearApiServer.body(ex);
        if (path.equals("/mail/api/auth/refresh")) {
            refreshCalls++;
            String address = refreshTokens.remove(body.optString("refreshToken"));
            if (address == null) {
                NearApiServer.send(ex, 401, new JSONObject().put("message", "Refresh token invalide"));
                return;
            }
            String[] pair = signIn(address, accessLifetimeSeconds);
            NearApiServer.send(ex, 200, new JSONObject().put("accessToken", pair[0]).put("refreshToken", pair[1]));
        } else if (path.equals("/mail/graphql")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String address = owner(auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null);
            if (address == null) {
                refusedCalls++;
                NearApiServer.send(ex, 401, new JSONObject().put("errors", new JSONArray()
                        .put(new JSONObject().put("message", "Unauthenticated"))));
                return;
            }
            String query = body.optString("query");
            List<JSONObject> box = mailboxes.get(address);
            JSONObject data = new JSONObject();
            if (query.contains("inbox")) {
                JSONArray rows = new JSONArray();
                int unread = 0;
                for (int i = box.size() - 1; i >= 0; i--) {
                    JSONObject m = box.get(i);
                    unread += m.getBoolean("isRead") ? 0 : 1;
                    JSONArray attachments = m.optJSONArray("attachments");
                    String text = m.optString("bodyText");
                    rows.put(new JSONObject().put("id", m.get("id")).put("subject", m.optString("subject"))
                            .put("from", m.opt("from")).put("receivedAt", m.get("receivedAt"))
                            .put("isRead", m.getBoolean("isRead"))
                            .put("summary", m.optString("summary", text.substring(0, Math.min(120, text.length()))))
                            .put("hasAttachments", attachments != null && attachments.length() > 0));
                }
                data.put("inbox", new JSONObject().put("emailHint", address).put("unreadCount", unread).put("messages", rows));
            } else if (query.contains("message")) {
                String id = body.optJSONObject("variables") != null ? body.getJSONObject("variables").optString("id") : "";
                Object found = JSONObject.NULL;
                for (JSONObject m : box) {
                    if (m.getString("id").equals(id)) {
                        m.put("isRead", true);
                        found = new JSONObject().put("id", id).put("subject", m.optString("subject"))
                                .put("from", m.opt("from")).put("to", m.opt("to")).put("cc", m.opt("cc"))
                                .put("bodyHtml", m.opt("bodyHtml")).put("bodyText", m.opt("bodyText"))
                                .put("attachments", m.optJSONArray("attachments") != null ? m.getJSONArray("attachments") : new JSONArray());
                    }
                }
                data.put("message", found);
            } else {
                NearApiServer.send(ex, 200, new JSONObject().put("data", JSONObject.NULL).put("errors", new JSONArray()
                        .put(new JSONObject().put("message", "Requête inconnue"))));
                return;
            }
            NearApiServer.send(ex, 200, new JSONObject().put("data", data));
        } else {
            NearApiServer.sendError(ex, 404, "not found");
        }
    }
}
