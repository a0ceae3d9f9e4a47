package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Tara Money checkout server the QR hub pays through (app.chat.QrStore, base URL =
 * the "taraApiUrl" setting, here http://127.0.0.1:port/tara). In memory, on the stand-in server:
 * <pre>
 * POST /tara/checkout          {qrId, title, targetUrl, returnUrl} → {ok, message, url, productId, amountXaf, admin,
 *                              expiresAt, links:{whatsapp, dikalo, web, sms}}
 * GET  /tara/status?productId= {ok, status:"pending"|"paid", message, expiresAt, receipt?}
 * GET  /tara/pay/{productId}   the pay page (shows the amount; paying on it is not simulated)
 * </pre>
 * Every status check answers "pending" until a test calls {@link #markPaid(String)} on this object
 * (reach it with {@link #of(HttpServer)}); no request, setting or date marks a payment paid.
 */
public final class TaraStandIn {
    public static final int AMOUNT_XAF = 1500;
    public static final long VALIDITY_MS = 365L * 24 * 60 * 60_000L;
    static final Map<HttpServer, TaraStandIn> BY_SERVER = new LinkedHashMap<>();

    final Map<String, JSONObject> checkouts = new LinkedHashMap<>();
    final Map<String, JSONObject> receipts = new LinkedHashMap<>();
    final String base;

    TaraStandIn(String base) {
        this.base = base;
    }

    /** Serves /tara/ on this server and returns the stand-in. */
    public static synchronized TaraStandIn register(HttpServer http) {
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/tara";
        TaraStandIn tara = new TaraStandIn(base);
        http.createContext("/tara/", exchange -> {
            try {
                tara.handle(exchange);
            } catch (Exception e) {
                NearApiServer.send(exchange, 400, "application/json", ("{\"ok\":false,\"message\":"
                        + JSONObject.quote(String.valueOf(e.getMessage())) + "}").getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        BY_SERVER.put(http, tara);
        return tara;
    }

    /** The stand-in registered on this server, or null. */
    public static synchronized TaraStandIn of(HttpServer http) {
        return BY_SERVER.get(http);
    }

    /** The base URL to give the app's "taraApiUrl" setting. */
    public String baseUrl() {
        return base;
    }

    /** The product ids of the checkouts made so far, oldest first. */
    public synchronized java.util.List<String> productIds() {
        return new java.util.ArrayList<>(checkouts.keySet());
    }

    /** For tests only: marks a checkout paid and makes its receipt. */
    public synchronized JSONObject markPaid(String productId) {
        JSONObject c = checkouts.get(productId);
        if (c == null) throw new IllegalArgumentException("unknown productId " + productId);
        JSONObject r = receipts.get(productId);
        if (r == null) try {
            long now = System.currentTimeMillis();
            r = new JSONObject()
                    .put("id", "rcpt-" + UUID.randomUUID().toString().substring(0, 8))
                    .put("productId", productId)
                    .put("qrId", c.getString("qrId"))
                    .put("title", c.optString("title"))
                    .put("amountXaf", c.getInt("amountXaf"))
                    .put("paidAt", now)
                    .put("expiresAt", now + VALIDITY_MS)
                    .put("method", "tara");
            receipts.put(productId, r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return r;
    }

    synchronized void handle(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        if (path.equals("/tara/checkout") && method.equals("POST")) {
            JSONObject body = NearApiServer.body(ex);
            String qrId = body.optString("qrId");
            if (qrId.isEmpty()) {
                NearApiServer.send(ex, 400, new JSONObject().put("ok", false).put("message", "qrId manquant"));
                return;
            }
            String productId = "p-" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            String payUrl = base + "/pay/" + productId;
            String text = URLEncoder.encode("Paiement QR Baobab " + productId + " : " + payUrl, "UTF-8");
            JSONObject c = new JSONObject()
                    .put("productId", productId)
                    .put("qrId", qrId)
                    .put("title", body.optString("title"))
                    .put("amountXaf", AMOUNT_XAF)
                    .put("returnUrl", body.optString("returnUrl"))
                    .put("createdAt", System.currentTimeMillis());
            checkouts.put(productId, c);
            NearApiServer.send(ex, 200, new JSONObject()
                    .put("ok", true)
                    .put("message", "Payez " + AMOUNT_XAF + " XAF pour activer ce QR pendant 1 an")
                    .put("url", payUrl)
                    .put("productId", productId)
                    .put("amountXaf", AMOUNT_XAF)
                    .put("admin", false)
                    .put("links", new JSONObject()
                            .put("whatsapp", "https://wa.me/?text=" + text)
                            .put("dikalo", payUrl + "?channel=dikalo")
                            .put("web", payUrl)
                            .put("sms", "sms:?body=" + text)));
        } else if (path.equals("/tara/status") && method.equals("GET")) {
            String productId = NearApiServer.query(ex.getRequestURI().getRawQuery()).getOrDefault("productId", "");
            if (!checkouts.containsKey(productId)) {
                NearApiServer.send(ex, 404, new JSONObject().put("ok", false).put("status", "unknown").put("message", "Paiement inconnu"));
                return;
            }
            JSONObject r = receipts.get(productId);
            if (r == null) {
                NearApiServer.send(ex, 200, new JSONObject().put("ok", true).put("status", "pending").put("message", "Paiement en attente"));
            } else {
                NearApiServer.send(ex, 200, new JSONObject().put("ok", true).put("status", "paid").put("message", "Paiement confirmé")
                        .put("expiresAt", r.getLong("expiresAt")).put("receipt", r));
            }
        } else if (path.startsWith("/tara/pay/") && method.equals("GET")) {
            String productId = URLDecoder.decode(path.substring("/tara/pay/".length()), "UTF-8");
            JSONObject c = checkouts.get(productId);
            if (c == null) {
                NearApiServer.send(ex, 404, "text/html; charset=utf-8",
                        "<html><body><p>Paiement inconnu</p></body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String back = c.optString("returnUrl") + URLEncoder.encode(productId, "UTF-8");
            NearApiServer.send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>Tara (stand-in)</h1><p>"
                    + c.optString("title").replace("<", "&lt;") + " : " + c.getInt("amountXaf") + " XAF</p>"
                    + "<p><a href=\"" + back + "\">Retour à Baobab</a></p></body></html>").getBytes(StandardCharsets.UTF_8));
        } else {
            NearApiServer.send(ex, 404, new JSONObject().put("ok", false).put("message", "not found"));
        }
    }
}
