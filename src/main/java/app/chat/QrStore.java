/*
 * Holds the QR hub's items, receipts and single pending payment in memory. They are loaded once
 * from preferences in the constructor and written back together by persist after each change.
 * createCheckout finds the item, posts it to the configured Tara base and, on a usable answer,
 * records a pending payment and returns a session; otherwise it returns null and leaves a reason
 * in lastMessage. Every payment check goes through the synchronized status method. On a paid
 * answer, status puts the receipt first, clears the matching pending payment and extends the
 * item's expiry. http is the one transport and parses each response body as a JSON object.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The QR hub's store and Tara client. The QR items, the pending payment and the receipts are kept
 * as JSON in the "baobab_qr" preferences (read back by ShareLinkJsonParser, ProductJsonParser and
 * PaymentJsonParser). The Tara server's base URL is the setting "taraApiUrl"; it has no built-in
 * address. Its two calls: POST {base}/checkout {qrId, title, targetUrl, returnUrl} →
 * {ok, message, url, productId, amountXaf, admin, expiresAt, links}; GET {base}/status?productId= →
 * {ok, status, message, expiresAt, receipt}. A payment counts as paid only when the server says
 * "paid"; a return URL only triggers that check.
 */
public final class QrStore {
    public final Context context;
    public final SharedPreferences prefs;
    /**
     * Newest first: save inserts new items at index 0, and persist keeps that order.
     */
    public final ArrayList<BaobabQrItem> items = new ArrayList<>();
    /**
     * The same list object as items, not a copy.
     */
    public final ArrayList<BaobabQrItem> qrItems = items;
    /**
     * Newest first: status adds each receipt at index 0, which is why lastReceipt reads index 0.
     */
    public final ArrayList<ReceiptRecord> receipts = new ArrayList<>();
    /**
     * At most one payment is pending. A new checkout replaces it, and only a paid status for the
     * same product id clears it.
     */
    public TaraPending pending;
    public final long validityMs = 31_536_000_000L;
    public final QrStyle defaults = new QrStyle();
    /**
     * Reason for the last null from createCheckout, which callers read after that result.
     */
    public String lastMessage;

    public QrStore(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("baobab_qr", Context.MODE_PRIVATE);
        try {
            // Missing keys read as empty arrays. An exception stops loading where it happens:
            // items parsed before a bad entry stay, and the later receipts and pending payment are
            // not read.
            JSONArray arr = new JSONArray(prefs.getString("items", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                items.add(ShareLinkJsonParser.parseLink(arr.getJSONObject(i)));
            }
            JSONArray rec = new JSONArray(prefs.getString("receipts", "[]"));
            for (int i = 0; i < rec.length(); i++) {
                receipts.add(PaymentJsonParser.parse(rec.getJSONObject(i)));
            }
            String p = prefs.getString("pending", null);
            if (p != null) {
                pending = ProductJsonParser.parseProduct(new JSONObject(p));
            }
        } catch (Exception e) {
            // Unreadable data starts an empty store.
        }
    }

    /**
     * An unset key gives an empty result, which createCheckout and status treat as not configured;
     * surrounding spaces are trimmed.
     */
    public String getTaraApiUrl() {
        String u = prefs.getString("taraApiUrl", "");
        return u != null ? u.trim() : "";
    }

    /** Stores an edited item in its place (a new one goes first) and persists. */
    public void save(BaobabQrItem item) {
        // updatedAt is stamped on the caller's object, which then replaces the stored item that
        // has the same id.
        item.updatedAt = System.currentTimeMillis();
        BaobabQrItem old = find(item.id);
        if (old != null) {
            // The edited item takes the old item's slot, so an edit does not reorder the list.
            items.set(items.indexOf(old), item);
        } else {
            items.add(0, item);
        }
        persist();
    }

    /**
     * All three keys are rewritten in one editor, and apply writes them in the background. A null
     * pending payment removes its key, so a cleared payment does not come back on the next load.
     */
    public void persist() {
        JSONArray arr = new JSONArray();
        for (BaobabQrItem item : items) {
            arr.put(itemJson(item));
        }
        JSONArray rec = new JSONArray();
        for (ReceiptRecord r : receipts) {
            rec.put(receiptJson(r));
        }
        SharedPreferences.Editor edit = prefs.edit().putString("items", arr.toString()).putString("receipts", rec.toString());
        if (pending != null) {
            edit.putString("pending", pendingJson(pending).toString());
        } else {
            edit.remove("pending");
        }
        edit.apply();
    }

    public ReceiptRecord lastReceipt() {
        return receipts.isEmpty() ? null : receipts.get(0);
    }

    public BaobabQrItem find(String id) {
        for (BaobabQrItem item : items) {
            if (item.id.equals(id)) return item;
        }
        return null;
    }

    /** Asks the Tara server for a checkout for this QR; null (with lastMessage) when none could be made. */
    public TaraPaySession createCheckout(Context ctx, String qrId) {
        BaobabQrItem item = find(qrId);
        if (item == null) {
            lastMessage = "QR introuvable";
            return null;
        }
        String base = getTaraApiUrl();
        if (base.isEmpty()) {
            lastMessage = "Tara non configuré";
            return null;
        }
        try {
            JSONObject body = new JSONObject()
                    .put("qrId", item.id)
                    .put("title", item.title)
                    .put("targetUrl", item.targetUrl)
                    .put("returnUrl", "baobab://qr?tara=");
            JSONObject o = http("POST", base + "/checkout", body);
            JSONObject l = o.optJSONObject("links");
            // When the links object is missing, ChannelLinks is empty. Each channel goes through
            // optText, so an absent or empty value, or the text 'null', becomes null.
            ChannelLinks links = l == null ? new ChannelLinks() : new ChannelLinks(optText(l, "whatsapp"), optText(l, "dikalo"), optText(l, "web"), optText(l, "sms"));
            // expiresAt stays null when the key is absent, rather than becoming 0.
            CloudCheckout checkout = new CloudCheckout(o.optBoolean("ok"), o.optString("message"), optText(o, "url"), optText(o, "productId"), o.optBoolean("admin"), o.has("expiresAt") ? Long.valueOf(o.optLong("expiresAt")) : null, links);
            // A usable checkout needs ok, a product id and a payment URL. Otherwise the server's
            // message is kept, or a generic one when the server sent none.
            if (!checkout.ok || checkout.productId == null || checkout.url == null) {
                lastMessage = checkout.message.isEmpty() ? "Tara indisponible" : checkout.message;
                return null;
            }
            int amountXaf = o.optInt("amountXaf");
            // The new pending payment replaces any earlier one and is persisted before the session
            // is returned, so a later background check can find it after a restart.
            pending = new TaraPending(checkout.productId, item.id, amountXaf, System.currentTimeMillis(), "pending");
            persist();
            // With no server message and an amountXaf of 500, this reads 'Payez 500 XAF avec
            // Tara'.
            String message = checkout.message.isEmpty() ? "Payez " + amountXaf + " XAF avec Tara" : checkout.message;
            return new TaraPaySession(checkout.productId, item.id, item.title, amountXaf, message, checkout.url, checkout.links, true);
        } catch (Exception e) {
            // Network, HTTP and JSON failures all end here, with the exception text appended.
            lastMessage = "Tara injoignable : " + e.getMessage();
            return null;
        }
    }

    /** Verifies a payment with the server. */
    public QrPayResult pay(Activity activity, String productId, boolean loud) {
        QrPayResult result = status(productId, loud);
        // A null from the quiet path becomes an error result, so pay never returns null.
        return result != null ? result : new QrPayResult(false, "error", "Tara injoignable", null);
    }

    /** Background check of the pending payment; null when none is pending or the server is out of reach. */
    public QrPayResult checkPayment(Activity activity, boolean loud) {
        TaraPending p = pending;
        // With nothing pending, the result is null even when loud; fallback turns that into a
        // message.
        if (p == null) return null;
        return status(p.productId, loud);
    }

    /** A return URL carried this token (the product id): the server says whether it is paid. */
    public QrPayResult resolve(Activity activity, String token, boolean loud) {
        return status(token, loud);
    }

    /** A return URL looked like a success page without a token: check the pending payment. */
    public QrPayResult fallback(Activity activity, boolean loud) {
        QrPayResult result = checkPayment(activity, loud);
        // Only a loud fallback reports that nothing is pending; a quiet one returns null.
        if (result == null && loud) {
            return new QrPayResult(false, "none", "Aucun paiement Tara en attente", null);
        }
        return result;
    }

    /**
     * Synchronized on the store, so two checks cannot interleave their changes to receipts,
     * pending and the persisted data.
     */
    private synchronized QrPayResult status(String productId, boolean loud) {
        String base = getTaraApiUrl();
        // For a missing base URL or product id, a quiet call returns null and a loud one returns
        // an error result.
        if (base.isEmpty() || productId == null || productId.isEmpty()) {
            return loud ? new QrPayResult(false, "error", "Tara non configuré", null) : null;
        }
        try {
            JSONObject o = http("GET", base + "/status?productId=" + URLEncoder.encode(productId, "UTF-8"), null);
            // status defaults to 'pending' when absent. message goes through optText, so an empty
            // message becomes null and the defaults below apply.
            CloudStatus st = new CloudStatus(o.optBoolean("ok"), o.optString("status", "pending"), optText(o, "message"), o.has("expiresAt") ? Long.valueOf(o.optLong("expiresAt")) : null);
            // Any answer other than ok with 'paid' is returned as it is and changes nothing
            // stored.
            if (!st.ok || !"paid".equals(st.status)) {
                String msg = st.message != null ? st.message : "Paiement en attente";
                return new QrPayResult(st.ok, st.status, msg, null);
            }
            JSONObject r = o.optJSONObject("receipt");
            TaraPending p = pending;
            // Without a receipt in the answer, one is built: receipt id and product id are both
            // productId, the QR id and amount come from the pending payment when there is one
            // (else empty and 0), it is paid now, and the expiry comes from the status or is 0.
            ReceiptRecord receipt = r != null ? PaymentJsonParser.parse(r) : new ReceiptRecord(productId, productId, p != null ? p.qrId : "", "", p != null ? p.amountXaf : 0, System.currentTimeMillis(), st.expiresAt != null ? st.expiresAt.longValue() : 0L, "tara");
            // Stored receipts that FieldSelector matches for this receipt id are dropped before
            // the receipt is added at the head.
            CollectionsKt.removeAll(receipts, new FieldSelector(receipt.receiptId, 3));
            receipts.add(0, receipt);
            // The pending payment is cleared only when it is for this product; a paid token for
            // another product leaves it in place.
            if (p != null && productId.equals(p.productId)) {
                pending = null;
            }
            BaobabQrItem item = find(receipt.qrId);
            // The item's expiry only moves forward: a receipt that ends earlier changes nothing.
            if (item != null && receipt.expiresAt > item.expiresAt) {
                item.expiresAt = receipt.expiresAt;
            }
            persist();
            String msg = st.message != null ? st.message : "Paiement confirmé";
            return new QrPayResult(true, "paid", msg, receipt);
        } catch (Exception e) {
            // Quiet callers get null on network or parse errors.
            return loud ? new QrPayResult(false, "error", "Tara injoignable : " + e.getMessage(), null) : null;
        }
    }

    /**
     * Absent and empty values, and the text 'null' that optString returns for a JSON null, all
     * come back as null.
     */
    private static String optText(JSONObject o, String key) {
        String s = o.optString(key, "");
        return s.isEmpty() || s.equals("null") ? null : s;
    }

    private static JSONObject http(String method, String url, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        // Each call is bounded by a 15 s connect timeout and a 15 s read timeout.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Accept", "application/json");
        if (body != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = conn.getResponseCode();
        // For 4xx and 5xx the error stream is read, so a JSON error reply still parses and carries
        // ok and message.
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        String text = "";
        if (in != null) {
            try (InputStream s = in) {
                text = new String(kotlin.io.ByteStreamsKt.readBytes(s), StandardCharsets.UTF_8);
            }
        }
        conn.disconnect();
        // An error status with an empty body throws 'HTTP <code>'. A body that is not JSON,
        // whatever the status, throws from the parse below.
        if (code >= 400 && text.trim().isEmpty()) {
            throw new Exception("HTTP " + code);
        }
        return new JSONObject(text);
    }

    /**
     * A null style or item field is left out by JSONObject.put, so the key is absent when the data
     * is read back.
     */
    static JSONObject itemJson(BaobabQrItem item) {
        QrStyle s = item.style;
        try {
            JSONObject style = new JSONObject()
                    .put("darkColor", s.darkColor).put("lightColor", s.lightColor)
                    .put("eyeColor", s.eyeColor).put("eyeBallColor", s.eyeBallColor)
                    .put("margin", s.margin).put("errorCorrection", s.errorCorrection)
                    .put("moduleShape", s.moduleShape).put("eyeStyle", s.eyeStyle)
                    .put("gradientFrom", s.gradientFrom).put("gradientTo", s.gradientTo)
                    .put("gradientAngle", s.gradientAngle).put("logoDataUrl", s.logoDataUrl)
                    .put("logoSizeRatio", s.logoSizeRatio).put("logoPadding", s.logoPadding)
                    .put("logoBackground", s.logoBackground).put("logoBgColor", s.logoBgColor)
                    .put("logoRadiusRatio", s.logoRadiusRatio);
            return new JSONObject()
                    .put("id", item.id).put("title", item.title).put("targetUrl", item.targetUrl)
                    .put("publicSlug", item.publicSlug).put("scanMode", item.scanMode)
                    .put("publishedAt", item.publishedAt).put("createdAt", item.createdAt)
                    .put("expiresAt", item.expiresAt).put("updatedAt", item.updatedAt)
                    .put("style", style);
        } catch (Exception e) {
            // org.json put throws only for non-finite numbers, such as a NaN ratio, and that is
            // rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    static JSONObject pendingJson(TaraPending p) {
        try {
            return new JSONObject().put("productId", p.productId).put("qrId", p.qrId)
                    .put("amountXaf", p.amountXaf).put("createdAt", p.createdAt).put("status", p.status);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject receiptJson(ReceiptRecord r) {
        try {
            return new JSONObject().put("id", r.receiptId).put("productId", r.productId).put("qrId", r.qrId)
                    .put("title", r.title).put("amountXaf", r.amountXaf).put("paidAt", r.paidAt)
                    .put("expiresAt", r.expiresAt).put("method", r.method);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
