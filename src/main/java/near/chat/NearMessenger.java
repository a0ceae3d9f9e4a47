/*
 * Sends and receives chat messages over an HTTP API, keeps outgoing messages in the store until
 * they are posted, and keeps the relay bookkeeping and the mail inbox panel drawing. addLocal
 * writes each outgoing message into its conversation as waiting. flushOutbox later walks every
 * conversation and posts the waiting ones through postMessage, which uploads media first and then
 * rewrites the stored copy. Incoming entries pass through storeIncoming, which matches them by id,
 * updates read receipts and reactions, and hands fresh call signals on. Conversation lists and the
 * relay preferences are read and rewritten under the class lock, and each background job runs on
 * its own new thread, which also runs its callback.
 */
package near.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.MimeTypeMap;

import app.chat.MessagePullTask;
import app.chat.NearCallManager;
import app.chat.NearGroup;
import app.chat.NearMessage;
import app.chat.NearProfile;
import app.chat.NearStore;
import app.chat.NearStory;
import app.chat.RequestTask;
import app.chat.CloudResult;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * The Near cloud messenger: talks to the Near API at {@link NearStore#getNearApiUrl()} (messages, media, profiles,
 * presence, receipts, groups, stories), keeps the outbox of messages waiting for the Internet, and holds the relay
 * bookkeeping shared by Nearby and BLE. Network work runs on its own thread; callbacks run on that thread.
 */
public final class NearMessenger {

    /** Relay envelopes live one day and cross at most this many hops. */
    static final long RELAY_LIFETIME_MS = 24L * 60 * 60 * 1000;
    /**
     * buildEnvelope starts an envelope at ttl 4 and hop 0, and each withRelayHop lowers ttl by
     * one, so after two hops an envelope carries ttl 2 and hop 2.
     */
    static final int RELAY_TTL = 4;
    /** A call signal older than this is history: it is stored but does not ring. */
    static final long CALL_SIGNAL_MAX_AGE_MS = 60_000L;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private NearMessenger() {
    }

    // ---------------------------------------------------------------- connectivity

    public static boolean isOnline(Context ctx) {
        // The catch covers both the service lookup and the network query, since either may need
        // the network-state permission.
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            // getActiveNetworkInfo gives null when there is no default network, and that case
            // counts as offline.
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state is unknown: let the request decide.
            return true;
        }
    }

    /** True for the messages this class gives when the server could not be reached at all. */
    public static boolean isNetworkError(String msg) {
        // A null message is not treated as a network failure, so callers can pass a result message
        // without checking it first.
        if (msg == null) return false;
        // Locale.ROOT keeps the lowercasing independent of the device language, so a Turkish
        // locale does not change the "I" in the markers.
        String m = msg.toLowerCase(Locale.ROOT);
        // "hors ligne" matches the prefix that failure() puts on connection errors, and "url
        // manquante" matches the result text used when no base URL is set. For example, a
        // SocketTimeoutException becomes "Hors ligne — …", which lowercases to a match.
        return m.startsWith("hors ligne") || m.contains("url manquante") || m.contains("unable to resolve host")
                || m.contains("failed to connect") || m.contains("connection refused") || m.contains("timeout")
                || m.contains("timed out") || m.contains("network is unreachable");
    }

    /**
     * Strips every trailing slash so paths such as "/v1/messages" can be appended directly,
     * turning " host/api// " into "host/api". A null URL gives "", which the callers report as
     * "URL manquante".
     */
    public static String baseUrl(NearStore store) {
        String url = store.getNearApiUrl();
        if (url == null) return "";
        url = url.trim();
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        return url;
    }

    /**
     * Form-encodes the text, so a space becomes "+". UTF-8 is always supported, so the checked
     * exception is only rethrown unchecked to keep callers simple.
     */
    public static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The three connection exception types get the "Hors ligne — " prefix that isNetworkError
     * recognizes. Any other exception gives its message, or its simple class name when the message
     * is null or empty, such as "JSONException".
     */
    static String failure(Exception e) {
        if (e instanceof UnknownHostException || e instanceof ConnectException || e instanceof SocketTimeoutException) {
            return "Hors ligne — " + e.getMessage();
        }
        String m = e.getMessage();
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }

    /** One request; returns the body of a 2xx answer and throws "Erreur serveur (code)" otherwise. */
    public static byte[] http(String method, String url, NearStore store, String contentType, byte[] body, int timeoutMs)
            throws IOException {
        // The connection is always disconnected in the finally block, whether the request
        // succeeds, fails or throws.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestProperty("Accept", "application/json");
            // Asking for the identity encoding keeps the body uncompressed, so it is read as raw
            // bytes.
            conn.setRequestProperty("Accept-Encoding", "identity");
            // The device token header is added only when a store is given, and resolveMediaPath
            // passes null here.
            if (store != null) conn.setRequestProperty("X-Near-Device-Token", store.getOrCreateDeviceToken());
            // GET calls pass a null body, so no output stream is opened and no Content-Type is
            // set.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request. A 404 becomes IOException "Erreur serveur (404)",
            // which isNetworkError does not treat as offline.
            int code = conn.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("Erreur serveur (" + code + ")");
            try (InputStream in = conn.getInputStream()) {
                // The whole response body is read into memory before it is returned.
                return kotlin.io.ByteStreamsKt.readBytes(in);
            }
        } finally {
            conn.disconnect();
        }
    }

    static JSONObject getJson(String url, NearStore store) throws Exception {
        // Needs an object body: an answer that is a bare JSON array throws a JSONException.
        return new JSONObject(new String(http("GET", url, store, null, null, 15_000), StandardCharsets.UTF_8));
    }

    /**
     * An empty or non-object answer, such as a blank body or plain text, gives an empty
     * JSONObject, so callers that ignore the answer do not fail on it.
     */
    public static JSONObject sendJson(String method, String url, NearStore store, JSONObject body) throws Exception {
        byte[] raw = http(method, url, store, "application/json; charset=utf-8",
                body.toString().getBytes(StandardCharsets.UTF_8), 15_000);
        String s = new String(raw, StandardCharsets.UTF_8).trim();
        return s.startsWith("{") ? new JSONObject(s) : new JSONObject();
    }

    /**
     * Each call starts a fresh thread with no pool, so two jobs may run at the same time in any
     * order.
     */
    static void background(Runnable job) {
        new Thread(job, "near-cloud").start();
    }

    /**
     * A null callback is allowed. The callback runs on whichever thread calls deliver.
     */
    static void deliver(Function1 cb, Object value) {
        if (cb != null) cb.invoke(value);
    }

    /**
     * Uses the normalized form of the profile's user id, and falls back to its lowercase form when
     * the normalizer gives null. This id goes into the URLs and the presence and profile bodies.
     */
    static String myId(NearStore store) {
        String id = store.loadProfile().userId;
        String norm = app.chat.ContactNormalizer.normalize(id);
        return norm != null ? norm : id.toLowerCase(Locale.ROOT);
    }

    // ---------------------------------------------------------------- outbox: local messages

    /**
     * Stores an outgoing text for {@code peerId} (a user id, or "group:" + group id) as waiting for the Internet, and
     * returns it; null when the peer is blank. Mask bit 8 drops the reply target, bit 16 the forwarded-from name.
     */
    public static NearMessage createLocalMessage(NearStore store, String peerId, String text,
            NearMessage replyTo, String forwardedFromName, int mask) {
        // For example, mask 24 clears both the reply target and the forwarded-from name. Other
        // bits are not read here.
        if ((mask & 8) != 0) replyTo = null;
        if ((mask & 16) != 0) forwardedFromName = null;
        return addLocal(store, peerId, text, "text", null, null, null, null, replyTo, forwardedFromName);
    }

    /**
     * Same as createLocalMessage, for a direct conversation.
     */
    public static NearMessage sendText(NearStore store, String userId, String text, NearMessage replyTo,
            String forwardedFromName, int mask) {
        return createLocalMessage(store, userId, text, replyTo, forwardedFromName, mask);
    }

    /** The group twin of createLocalMessage: the message goes to every member of {@code groupId}. */
    public static NearMessage sendGroupText(NearStore store, String groupId, String text, NearMessage replyTo,
            String forwardedFromName, int mask) {
        // A blank group id returns null before the peer id is built, so a bare "group:"
        // conversation is never created.
        if (groupId == null || groupId.trim().isEmpty()) return null;
        // Strips an existing prefix so "group:g1" and "g1" both end up as "group:g1".
        String gid = groupId.startsWith("group:") ? groupId.substring(6) : groupId;
        return createLocalMessage(store, "group:" + gid, text, replyTo, forwardedFromName, mask);
    }

    static NearMessage addLocal(NearStore store, String peerId, String text, String kind, String mime,
            String fileName, Long size, String localPath, NearMessage replyTo, String forwardedFromName) {
        // A blank peer gives null, which sendFile reports as "Contact invalide".
        if (peerId == null || peerId.trim().isEmpty()) return null;
        // Group keys are kept as they are. Other ids are trimmed and made canonical so that one
        // contact always maps to the same conversation key.
        String peer = peerId.startsWith("group:") ? peerId : store.canonicalPeerId(peerId.trim());
        String groupId = peer.startsWith("group:") ? peer.substring(6) : null;
        NearProfile me = store.loadProfile();
        // The random UUID is also the id posted to the server. When replying to one's own message,
        // the quoted name is the own display name, otherwise the quoted message's sender name. The
        // message is stored as waiting so flushOutbox will pick it up.
        NearMessage msg = new NearMessage(UUID.randomUUID().toString(), peer, text == null ? "" : text, true, "online",
                System.currentTimeMillis(), false, true, kind, null, mime, fileName, size, localPath, groupId, "[]",
                "[]", me.userId, me.displayName, replyTo != null ? replyTo.id : null,
                replyTo != null ? replyTo.text : null,
                replyTo != null ? (replyTo.outgoing ? me.displayName : replyTo.fromName) : null,
                forwardedFromName != null, forwardedFromName);
        // The load, add and save run under the class lock so that a concurrent postMessage or
        // storeIncoming on another thread cannot overwrite this addition with its own saved list.
        synchronized (NearMessenger.class) {
            List<NearMessage> list = new ArrayList<>(store.loadMessages(peer));
            list.add(msg);
            store.saveMessages(peer, list);
        }
        return msg;
    }

    // ---------------------------------------------------------------- outbox: sending

    /** Sends every message waiting for the Internet, then {@code cb(CloudResult)} with the number sent. */
    public static void syncOutbox(Context ctx, NearStore store, Function1 cb) {
        // The flush runs on a new thread, and the callback gets its CloudResult there.
        background(() -> deliver(cb, flushOutbox(store)));
    }

    /** Announces presence (which checks the server answers), then flushes the outbox. */
    public static void testConnection(Context ctx, NearStore store, Function1 cb) {
        // Steps run in order: base URL check, presence PUT, then outbox flush. A presence failure
        // reports failure(e) and leaves the outbox untouched. After a flush of two messages, the
        // result reads "Connecté · 2 envoyé(s)".
        background(() -> {
            String base = baseUrl(store);
            if (base.isEmpty()) {
                deliver(cb, new CloudResult(false, "URL manquante", 0));
                return;
            }
            try {
                putPresence(store, base, true);
            } catch (Exception e) {
                deliver(cb, new CloudResult(false, failure(e), 0));
                return;
            }
            CloudResult flush = flushOutbox(store);
            if (!flush.ok) {
                deliver(cb, flush);
                return;
            }
            deliver(cb, new CloudResult(true, flush.count > 0 ? "Connecté · " + flush.count + " envoyé(s)" : "Connecté",
                    flush.count));
        });
    }

    /**
     * Runs on the caller's thread over a copy of the peer id set. The first failing post stops the
     * pass: the messages posted before it stay marked sent, and the result is false with their
     * count.
     */
    static CloudResult flushOutbox(NearStore store) {
        String base = baseUrl(store);
        if (base.isEmpty()) return new CloudResult(false, "URL manquante", 0);
        int sent = 0;
        Set<String> posted = new HashSet<>();
        try {
            for (String key : new ArrayList<>(store.allPeerIds())) {
                for (NearMessage m : store.loadMessages(key)) {
                    // Skips incoming messages, messages already sent, and any id already posted in
                    // this pass, so a message found under two peer keys is posted only once.
                    if (!m.outgoing || !m.pendingOnline || !posted.add(m.id)) continue;
                    postMessage(store, base, key, m);
                    sent++;
                }
            }
        } catch (Exception e) {
            return new CloudResult(false, failure(e), sent);
        }
        // "Rien à envoyer" with a count of 0 is still a success.
        return new CloudResult(true, sent > 0 ? sent + " message(s) envoyé(s)" : "Rien à envoyer", sent);
    }

    /**
     * Media is uploaded only when the message has no media id yet and its local path is an
     * existing file. Otherwise the message is posted without a media id, or with the one it
     * already has.
     */
    static void postMessage(NearStore store, String base, String key, NearMessage m) throws Exception {
        String mediaId = m.mediaId;
        if (mediaId == null && m.mediaLocalPath != null && new File(m.mediaLocalPath).isFile()) {
            mediaId = uploadMedia(store, base, new File(m.mediaLocalPath), m.mime);
        }
        // The sender id and name come from the current profile, not from the stored message.
        NearProfile me = store.loadProfile();
        JSONObject o = new JSONObject()
                .put("id", m.id)
                .put("fromId", me.userId)
                .put("fromName", me.displayName)
                .put("text", m.text)
                .put("kind", m.kind)
                .put("createdAt", m.createdAt)
                .put("forwarded", m.forwarded);
        // A group message names the group. A direct message names the recipient in normalized
        // form, or the raw peer id when normalization gives null.
        if (m.groupId != null) {
            o.put("groupId", m.groupId);
        } else {
            String to = app.chat.ContactNormalizer.normalize(m.peerId);
            o.put("toId", to != null ? to : m.peerId);
        }
        // putOpt leaves out null values, so reply, forward and media fields are sent only when
        // set.
        o.putOpt("mediaId", mediaId).putOpt("mime", m.mime).putOpt("fileName", m.fileName).putOpt("size", m.size)
                .putOpt("replyToId", m.replyToId).putOpt("replyToText", m.replyToText)
                .putOpt("replyToName", m.replyToName).putOpt("forwardedFromName", m.forwardedFromName);
        // If the post throws, the stored message is not rewritten and stays waiting for the next
        // flush.
        sendJson("POST", base + "/v1/messages", store, o);
        // The conversation is reloaded under the lock, because it may have changed during the
        // network calls, and only the entry with the posted id is replaced. That entry gets the
        // uploaded media id.
        synchronized (NearMessenger.class) {
            // Sent: no longer pending, delivered to the cloud mailbox; the media id is kept for re-downloads.
            List<NearMessage> next = new ArrayList<>();
            for (NearMessage x : store.loadMessages(key)) {
                next.add(Objects.equals(x.id, m.id)
                        ? NearMessage.copy(x, null, "online", true, false, mediaId, null, null, null, 16776495)
                        : x);
            }
            store.saveMessages(key, next);
        }
    }

    /**
     * Reads the whole file into memory and posts it with a 60-second timeout, sending the file
     * name in the query. The answer must be JSON with "mediaId", or getString throws.
     */
    public static String uploadMedia(NearStore store, String base, File file, String mime) throws Exception {
        String type = mime != null ? mime : "application/octet-stream";
        byte[] raw = http("POST", base + "/v1/media?name=" + enc(file.getName()), store, type,
                Files.readAllBytes(file.toPath()), 60_000);
        return new JSONObject(new String(raw, StandardCharsets.UTF_8)).getString("mediaId");
    }

    /**
     * Sends a file (photo, video, audio, document): stored locally as waiting, then uploaded with the outbox;
     * {@code cb(CloudResult)} reports the upload.
     */
    public static void sendFile(Context ctx, NearStore store, String userId, String path, String mime, String name,
            String kind, String text, NearMessage replyTo, String forwardedFromName, Function1 cb) {
        // The size is null when the path is not a file. The message is still stored, and
        // postMessage then posts it without an upload.
        File f = new File(path);
        NearMessage msg = addLocal(store, userId, text, kind, mime, name, f.isFile() ? f.length() : null, path,
                replyTo, forwardedFromName);
        // This check runs on the caller's thread, so this callback fires synchronously.
        if (msg == null) {
            deliver(cb, new CloudResult(false, "Contact invalide", 0));
            return;
        }
        // The flush sends the whole outbox, not just this file, so the count may include other
        // waiting messages.
        background(() -> {
            CloudResult r = flushOutbox(store);
            deliver(cb, r.ok ? new CloudResult(true, "Fichier envoyé", r.count) : r);
        });
    }

    /**
     * Same as sendFile, with no forwarded-from name.
     */
    public static void uploadFile(Context ctx, NearStore store, String userId, String path, String mime, String name,
            String kind, String text, NearMessage replyTo, Function1 cb) {
        sendFile(ctx, store, userId, path, mime, name, kind, text, replyTo, null, cb);
    }

    // ---------------------------------------------------------------- inbox

    /** Pulls this device's messages ({@code GET /v1/messages}) on a thread; {@code cb(CloudResult)}. */
    public static void fetchUpdates(Context ctx, NearStore store, boolean autoNotify, Function1 cb) {
        // The base URL is checked on the caller's thread, so a missing URL is reported
        // synchronously.
        String base = baseUrl(store);
        if (base.isEmpty()) {
            deliver(cb, new CloudResult(false, "URL manquante", 0));
            return;
        }
        // A no-op callback returning Unit stands in for a null one, so the pull task always has a
        // callback to call.
        Function1 callback = cb != null ? cb : r -> kotlin.Unit.INSTANCE;
        MessagePullTask task = new MessagePullTask(store, base, callback, autoNotify, ctx);
        // The pull itself runs on a new thread.
        background(task::invoke);
    }

    public static void syncMessages(Context ctx, NearStore store, boolean autoNotify, Function1 cb) {
        fetchUpdates(ctx, store, autoNotify, cb);
    }

    /** Pulls the whole thread with {@code peerId} (a user id or "group:" + id), then {@code cb(CloudResult)}. */
    public static void open(Context ctx, NearStore store, String peerId, Function1 cb) {
        // Unlike fetchUpdates, all the work here, including the URL check, runs on the new thread.
        background(() -> {
            String base = baseUrl(store);
            if (base.isEmpty()) {
                deliver(cb, new CloudResult(false, "URL manquante", 0));
                return;
            }
            try {
                String me = myId(store);
                // The peer id goes into the query as given, including a "group:" prefix.
                String url = base + "/v1/thread?userId=" + enc(me) + "&peerId=" + enc(peerId);
                JSONArray msgs = parseMessages(new String(http("GET", url, store, null, null, 15_000),
                        StandardCharsets.UTF_8));
                int changed = 0;
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject o = msgs.optJSONObject(i);
                    if (o == null) continue;
                    try {
                        // peerId is the hint that files direct messages under this conversation,
                        // and calls are not quiet. Both new entries (1) and updated ones (2) count
                        // as changed.
                        if (storeIncoming(store, me, base, o, peerId, false) > 0) changed++;
                    } catch (Exception ignored) {
                        // One bad entry does not stop the thread.
                    }
                }
                // The result reads "Fil à jour (3)" after three changed entries, or "Fil à jour"
                // when nothing changed.
                deliver(cb, new CloudResult(true, changed > 0 ? "Fil à jour (" + changed + ")" : "Fil à jour", changed));
            } catch (Exception e) {
                deliver(cb, new CloudResult(false, failure(e), 0));
            }
        });
    }

    public static void openChat(Context ctx, NearStore store, String peerId, Function1 cb) {
        open(ctx, store, peerId, cb);
    }

    /** Accepts a bare array or {"messages":[…]}. */
    public static JSONArray parseMessages(String raw) throws Exception {
        // Null or blank text gives an empty array. An object without a "messages" array also gives
        // an empty array, while text that is not valid JSON throws.
        String s = raw == null ? "" : raw.trim();
        if (s.isEmpty()) return new JSONArray();
        if (s.startsWith("[")) return new JSONArray(s);
        JSONArray a = new JSONObject(s).optJSONArray("messages");
        return a != null ? a : new JSONArray();
    }

    /**
     * Files one message of the API into the store. Returns 1 when it is new, 2 when a known message got new read-by
     * or reactions, 0 otherwise. {@code peerHint} names the conversation when known; a new call signal is handed to
     * the call manager unless {@code quiet}.
     */
    public static int storeIncoming(NearStore store, String myId, String baseUrl, JSONObject o, String peerHint,
            boolean quiet) throws Exception {
        // Entries without an id or a sender are ignored and return 0.
        String id = o.optString("id");
        String fromId = o.optString("fromId");
        if (id.isEmpty() || fromId.isEmpty()) return 0;
        // A message the own id sent is filed as outgoing.
        boolean outgoing = NearStore.sameIdentity(fromId, myId);
        String groupId = blankToNull(o.optString("groupId"));
        String peer;
        // A group id wins. Otherwise a direct hint is used, and failing that the other party: a
        // message from me to "bob" goes under "bob", one from "alice" under "alice". A "group:"
        // hint on a message without a group id falls to the last branch.
        if (groupId != null) {
            peer = "group:" + groupId;
        } else if (peerHint != null && !peerHint.startsWith("group:")) {
            peer = peerHint;
        } else {
            peer = outgoing ? o.optString("toId") : fromId;
        }
        if (peer.isEmpty()) return 0;
        // The lists are kept as JSON text. A key that exists but is not an array makes
        // optJSONArray return null, which String.valueOf turns into "null" and the next lines
        // replace with "[]".
        String readBy = o.has("readBy") ? String.valueOf(o.optJSONArray("readBy")) : "[]";
        String reactions = o.has("reactions") ? String.valueOf(o.optJSONArray("reactions")) : "[]";
        if ("null".equals(readBy)) readBy = "[]";
        if ("null".equals(reactions)) reactions = "[]";
        // Made canonical the same way as addLocal, so an incoming message lands in the same
        // conversation as the outgoing ones.
        String canon = peer.startsWith("group:") ? peer : store.canonicalPeerId(peer);
        synchronized (NearMessenger.class) {
            // A known id returns 0 when its receipts and reactions are unchanged, unless it is the
            // own copy still marked waiting. In that case, or when either list changed, the
            // delivery receipt is applied and 2 is returned.
            for (NearMessage m : store.conversationMessages(canon)) {
                if (!id.equals(m.id)) continue;
                if (readBy.equals(m.readByJson) && reactions.equals(m.reactionsJson)
                        && (!m.pendingOnline || !outgoing)) {
                    return 0;
                }
                NearStore.applyDeliveryReceipt(store, canon, id, readBy, reactions, 0);
                return 2;
            }
            // A size of -1, the default when the field is missing, is stored as null.
            long size = o.optLong("size", -1L);
            String text = o.optString("text");
            // Messages from the server are stored as already online, and createdAt falls back to
            // the current time.
            NearMessage msg = new NearMessage(id, canon, text, outgoing, "online",
                    o.optLong("createdAt", System.currentTimeMillis()), true, false, o.optString("kind", "text"),
                    blankToNull(o.optString("mediaId")), blankToNull(o.optString("mime")),
                    blankToNull(o.optString("fileName")), size >= 0 ? size : null, null, groupId, reactions, readBy,
                    fromId, blankToNull(o.optString("fromName")), blankToNull(o.optString("replyToId")),
                    blankToNull(o.optString("replyToText")), blankToNull(o.optString("replyToName")),
                    o.optBoolean("forwarded"), blankToNull(o.optString("forwardedFromName")));
            // The store is scanned again after the write, and an entry that did not land returns
            // 0.
            store.storeIncoming(msg);
            boolean stored = false;
            for (NearMessage m : store.conversationMessages(canon)) {
                if (id.equals(m.id)) {
                    stored = true;
                    break;
                }
            }
            if (!stored) return 0;
            // A new call signal goes to the call manager and is not counted as a new message; an old one (seen
            // again after a restart, or older than a minute) is only kept in the conversation.
            if (!outgoing && !quiet && System.currentTimeMillis() - msg.createdAt < CALL_SIGNAL_MAX_AGE_MS
                    && NearCallManager.handleIncoming(id, fromId, text)) {
                return 0;
            }
            // Call messages return 0 even when they are stored, so they are not counted as new
            // messages.
            return NearCallManager.isCallMessage(text) ? 0 : 1;
        }
    }

    /**
     * A non-blank string is returned untrimmed, and a whitespace-only one becomes null.
     */
    static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    /** Downloads a message's media into the cache if needed; {@code cb(path)} or {@code cb(null)}. */
    public static void resolveMediaPath(Context ctx, NearStore store, NearMessage msg, Function1 cb) {
        // When the local file already exists, the callback runs synchronously on the caller's
        // thread with no network access.
        if (msg.mediaLocalPath != null && new File(msg.mediaLocalPath).isFile()) {
            deliver(cb, msg.mediaLocalPath);
            return;
        }
        background(() -> {
            String base = baseUrl(store);
            // Without a media id or a base URL, there is nothing to download and null is reported.
            if (msg.mediaId == null || base.isEmpty()) {
                deliver(cb, null);
                return;
            }
            try {
                // The store argument is null, so this request carries no device-token header. The
                // timeout is 30 seconds.
                byte[] bytes = http("GET", base + "/v1/media/" + enc(msg.mediaId), null, null, null, 30_000);
                String ext = extensionOf(msg);
                // Characters outside letters, digits, "_" and "-" are replaced, so the media id
                // "a/b.c" is cached under "a_b_c".
                String path = store.saveMediaCache(bytes, msg.mediaId.replaceAll("[^A-Za-z0-9_-]", "_"), ext);
                synchronized (NearMessenger.class) {
                    // Records the cached path on the message under the lock, so a later call finds
                    // the file and skips the download.
                    store.setMessageRoute(msg.peerId, msg.id, path);
                }
                deliver(cb, path);
            } catch (Exception e) {
                // Any failure, HTTP or storage, reports null.
                deliver(cb, null);
            }
        });
    }

    public static void downloadMedia(Context ctx, NearStore store, NearMessage msg, Function1 cb) {
        resolveMediaPath(ctx, store, msg, cb);
    }

    /**
     * The extension comes from the file name when a dot appears after its first character, with
     * non-alphanumerics removed: "photo.JPG" gives "JPG", while ".env" is skipped. Otherwise it
     * comes from the MIME map, and failing that it is "bin".
     */
    static String extensionOf(NearMessage msg) {
        if (msg.fileName != null && msg.fileName.lastIndexOf('.') > 0) {
            String ext = msg.fileName.substring(msg.fileName.lastIndexOf('.') + 1).replaceAll("[^A-Za-z0-9]", "");
            if (!ext.isEmpty()) return ext;
        }
        String ext = msg.mime != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(msg.mime) : null;
        return ext != null ? ext : "bin";
    }

    /** {@code POST /v1/receipts} for the messages just read. */
    public static void sendReadReceipts(NearStore store, List ids) {
        // Does nothing without a base URL or ids. The ids are copied into a new list before the
        // task runs on a new thread.
        String base = baseUrl(store);
        if (base.isEmpty() || ids == null || ids.isEmpty()) return;
        RequestTask task = new RequestTask(store, new ArrayList<String>(ids), base);
        background(task::invoke);
    }

    // ---------------------------------------------------------------- profiles, presence, groups, stories

    /** {@code GET /v1/profiles/{id}}; {@code cb(CloudResult, PublicProfile or null)}. */
    public static void fetchProfile(NearStore store, String userId, Function2 cb) {
        // The request runs on a new thread, and the callback is invoked from that thread.
        RequestTask task = new RequestTask(baseUrl(store), userId, cb, 4);
        background(task::invoke);
    }

    /**
     * Returns silently without a base URL. There is no callback, so failures are never reported.
     */
    public static void publishPresence(NearStore store) {
        String base = baseUrl(store);
        if (base.isEmpty()) return;
        background(() -> {
            try {
                putPresence(store, base, true);
            } catch (Exception ignored) {
                // Best effort: the next sync announces again.
            }
        });
    }

    /**
     * The body carries the normalized own id. Every caller in this class passes online = true.
     */
    static void putPresence(NearStore store, String base, boolean online) throws Exception {
        sendJson("PUT", base + "/v1/presence", store,
                new JSONObject().put("userId", myId(store)).put("online", online));
    }

    /**
     * Publishes the own profile: the avatar and gallery photos are uploaded, then {@code PUT /v1/profiles/{id}};
     * {@code cb(CloudResult)}.
     */
    public static void validateProfile(NearStore store, Function1 cb) {
        // Steps run in order: avatar upload, gallery uploads, profile PUT, presence PUT. The first
        // exception stops the rest and reports failure(e). Both the avatar and the gallery files
        // are always uploaded as image/jpeg.
        background(() -> {
            String base = baseUrl(store);
            if (base.isEmpty()) {
                deliver(cb, new CloudResult(false, "URL manquante", 0));
                return;
            }
            try {
                NearProfile p = store.loadProfile();
                JSONObject o = new JSONObject().put("userId", myId(store)).put("displayName", p.displayName)
                        .put("bio", p.bio);
                File avatar = store.findAvatarFile();
                if (avatar != null) o.put("avatarMediaId", uploadMedia(store, base, avatar, "image/jpeg"));
                JSONArray gallery = new JSONArray();
                for (String path : p.galleryPaths) {
                    // Gallery paths that no longer point to a file are skipped, so the list of ids
                    // may be shorter than the list of paths.
                    File f = new File(path);
                    if (f.isFile()) gallery.put(uploadMedia(store, base, f, "image/jpeg"));
                }
                o.put("galleryMediaIds", gallery);
                sendJson("PUT", base + "/v1/profiles/" + enc(myId(store)), store, o);
                putPresence(store, base, true);
                deliver(cb, new CloudResult(true, "Profil publié", 1));
            } catch (Exception e) {
                deliver(cb, new CloudResult(false, failure(e), 0));
            }
        });
    }

    /** The groups this device belongs to ({@code GET /v1/groups?userId=}); {@code cb(List<NearGroup>)}. */
    public static void fetchGroups(NearStore store, Function1 cb) {
        // Without a base URL, or when the request fails, the callback is never called.
        String base = baseUrl(store);
        if (base.isEmpty()) return;
        background(() -> {
            try {
                JSONArray arr = getJson(base + "/v1/groups?userId=" + enc(myId(store)), store).optJSONArray("groups");
                List<NearGroup> groups = new ArrayList<>();
                // A missing "groups" array gives an empty list, which is still delivered.
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject g = arr.optJSONObject(i);
                    if (g == null || g.optString("id").isEmpty()) continue;
                    List<String> members = new ArrayList<>();
                    JSONArray ids = g.optJSONArray("memberIds");
                    for (int j = 0; ids != null && j < ids.length(); j++) members.add(ids.optString(j));
                    // A group without a name gets "Groupe", and one without createdAt gets 0.
                    groups.add(new NearGroup(g.optString("id"), g.optString("name", "Groupe"), members,
                            g.optString("createdBy"), g.optLong("createdAt")));
                }
                deliver(cb, groups);
            } catch (Exception ignored) {
                // Offline: the groups already shown stay.
            }
        });
    }

    /** The live stories of these users and of this device ({@code GET /v1/stories?ids=}); {@code cb(List<NearStory>)}. */
    public static void syncPending(NearStore store, List peerIds, Function1 cb) {
        // The own id always comes first. Nulls and repeated ids are dropped by their string form,
        // so [bob, bob, null] becomes [me, bob]. Without a base URL the callback is never called.
        String base = baseUrl(store);
        if (base.isEmpty()) return;
        List<String> ids = new ArrayList<>();
        ids.add(myId(store));
        if (peerIds != null) {
            for (Object id : peerIds) {
                if (id != null && !ids.contains(id.toString())) ids.add(id.toString());
            }
        }
        background(() -> {
            try {
                // The ids are joined with commas and encoded as one query value.
                JSONArray arr = getJson(base + "/v1/stories?ids=" + enc(String.join(",", ids)), store)
                        .optJSONArray("stories");
                long now = System.currentTimeMillis();
                List<NearStory> stories = new ArrayList<>();
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject s = arr.optJSONObject(i);
                    // A missing expiresAt reads as 0, so such stories are skipped along with the
                    // expired ones.
                    if (s == null || s.optLong("expiresAt") <= now) continue;
                    String mediaId = blankToNull(s.optString("mediaId"));
                    // Stories are photos: one without media cannot be shown.
                    if (mediaId == null) continue;
                    // The media URL joins the base and the raw media id without encoding it. A
                    // missing displayName gets the literal default.
                    stories.add(new NearStory(s.optString("id"), s.optString("userId"), mediaId, s.optString("text"),
                            s.optLong("createdAt"), s.optLong("expiresAt"),
                            base + "/v1/media/" + mediaId,
                            s.optString("displayName", "Baobab")));
                }
                deliver(cb, stories);
            } catch (Exception ignored) {
                // Offline: the stories already shown stay.
            }
        });
    }

    public static void fetchContacts(NearStore store, List contactIds, Function1 cb) {
        syncPending(store, contactIds, cb);
    }

    // ---------------------------------------------------------------- relay (Nearby and BLE)

    static SharedPreferences relayPrefs(Context ctx) {
        // The private file holds two JSON lists: "seen" ids and "pending" envelopes.
        return ctx.getSharedPreferences("baobab_near_relay", Context.MODE_PRIVATE);
    }

    /** A JSON list kept in the relay prefs ("seen" ids or "pending" envelopes); empty when absent or unreadable. */
    static JSONArray relayList(Context ctx, String key) {
        try {
            // An unreadable value gives an empty list, so the next write replaces it.
            return new JSONArray(relayPrefs(ctx).getString(key, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** The relay envelopes kept by queuePendingRelay, for a link that comes up. */
    public static JSONArray pendingRelays(Context ctx) {
        // Returns a fresh parse of the stored list, so changing the returned array does not change
        // what is kept.
        synchronized (NearMessenger.class) {
            return relayList(ctx, "pending");
        }
    }

    /** True the first time this id is seen; the last 500 ids are remembered. */
    public static boolean rememberSeenId(Context ctx, String id) {
        // The scan and rewrite run under the class lock, so two threads cannot both treat the same
        // id as new. With 500 ids stored, the oldest one is dropped before the new id is appended,
        // which keeps the list at 500.
        synchronized (NearMessenger.class) {
            SharedPreferences prefs = relayPrefs(ctx);
            JSONArray seen = relayList(ctx, "seen");
            for (int i = 0; i < seen.length(); i++) {
                if (id.equals(seen.optString(i))) return false;
            }
            JSONArray next = new JSONArray();
            for (int i = Math.max(0, seen.length() - 499); i < seen.length(); i++) next.put(seen.optString(i));
            next.put(id);
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // next call already sees this id.
            prefs.edit().putString("seen", next.toString()).apply();
            return true;
        }
    }

    /**
     * An envelope with no expiresAt, or with 0, never expires.
     */
    public static boolean isExpired(JSONObject o) {
        long expiresAt = o.optLong("expiresAt", 0L);
        return expiresAt > 0 && System.currentTimeMillis() > expiresAt;
    }

    /** A relay envelope for {@code to}, carrying {@code payload} (sealed or plain chat). */
    public static JSONObject buildEnvelope(String id, String from, String to, JSONObject payload, String lastHop) {
        // An envelope built at time T expires at T + 86,400,000 ms.
        long now = System.currentTimeMillis();
        try {
            return new JSONObject().put("t", "relay").put("id", id).put("from", from).put("to", to)
                    .put("payload", payload).put("ttl", RELAY_TTL).put("hop", 0).put("lastHop", lastHop)
                    .put("createdAt", now).put("expiresAt", now + RELAY_LIFETIME_MS);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A copy of the envelope one hop further: hop + 1, ttl - 1, lastHop = this device. */
    public static JSONObject withRelayHop(String ownId, JSONObject o) {
        try {
            // Copying through toString leaves the received envelope unchanged. For example, ttl 4
            // and hop 0 become ttl 3 and hop 1, and this method does not stop at zero.
            JSONObject copy = new JSONObject(o.toString());
            copy.put("hop", o.optInt("hop", 0) + 1);
            copy.put("ttl", o.optInt("ttl", 0) - 1);
            copy.put("lastHop", ownId);
            return copy;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Keeps the envelope (one per id, the 50 newest, live ones only) for the links that come up later. */
    public static void queuePendingRelay(Context ctx, JSONObject envelope) {
        synchronized (NearMessenger.class) {
            SharedPreferences prefs = relayPrefs(ctx);
            // Expired entries and any earlier entry with the same id are dropped. The new envelope
            // goes last, so cutting to the last 50 keeps the newest ones.
            JSONArray pending = relayList(ctx, "pending");
            String id = envelope.optString("id");
            List<JSONObject> keep = new ArrayList<>();
            for (int i = 0; i < pending.length(); i++) {
                JSONObject e = pending.optJSONObject(i);
                if (e != null && !isExpired(e) && !id.equals(e.optString("id"))) keep.add(e);
            }
            keep.add(envelope);
            JSONArray next = new JSONArray();
            for (int i = Math.max(0, keep.size() - 50); i < keep.size(); i++) next.put(keep.get(i));
            // The new envelope is not checked for expiry here, only the ones already kept.
            prefs.edit().putString("pending", next.toString()).apply();
        }
    }

    // ---------------------------------------------------------------- mail inbox panel (app.chat.MailInbox)

    /**
     * Draws the inbox panel from MailInbox.inboxState: the signed-out notice, address hint, unread count and sync
     * message, one row per mail (unread mark, sender, subject, summary; a tap opens it) and "Actualiser".
     */
    public static void renderInbox(android.widget.LinearLayout container, app.chat.BrowserActivity activity) {
        // The panel is cleared and rebuilt in full on every call.
        container.removeAllViews();
        app.chat.ChatState state = app.chat.MailInbox.inboxState;
        inboxLine(container, "Afro.Email", 20f);
        // The signed-out notice appears only when no mails are held either.
        if (!state.signedIn && state.messages.isEmpty()) {
            inboxLine(container, "Non connecté — ouvrez Afro.Email et connectez-vous.", 14f);
        }
        if (state.emailHint != null) inboxLine(container, state.emailHint, 13f);
        // The plural "s" appears only above one, so 0 reads "0 non lu".
        if (state.signedIn) inboxLine(container, state.unreadCount + " non lu" + (state.unreadCount > 1 ? "s" : ""), 13f);
        // A sync error takes the place of the sync message.
        String sync = state.syncError != null ? state.syncError : state.syncMessage;
        if (sync != null) inboxLine(container, sync, 12f);
        for (app.chat.EmailSummary mail : state.messages) {
            // Unread mails get a leading dot, and the sender passes through stripTags so an
            // address in angle brackets stays visible.
            inboxLine(container, (mail.isRead ? "" : "● ") + stripTags(mail.from) + (mail.hasAttachments ? " 📎" : "")
                    + "\n" + mail.subject + (mail.summary != null ? "\n" + mail.summary : ""), 14f)
                    .setOnClickListener(new app.chat.ClickHandler(activity, 0, mail));
        }
        android.widget.Button refresh = new android.widget.Button(activity);
        refresh.setText("Actualiser");
        // Each tap on the button starts a new refresh task for this activity and container.
        refresh.setOnClickListener(v -> new app.chat.MessageRefreshTask(activity, container, 2).invoke());
        container.addView(refresh);
    }

    /**
     * Returns the added view so the caller can attach a click listener to it.
     */
    static android.widget.TextView inboxLine(android.widget.LinearLayout container, String text, float size) {
        android.widget.TextView view = new android.widget.TextView(container.getContext());
        view.setText(text);
        view.setTextSize(size);
        // The padding is in pixels.
        view.setPadding(0, 10, 0, 10);
        container.addView(view);
        return view;
    }

    /**
     * HTML to text: line breaks for br and block ends, tags removed, entities decoded. An address in angle brackets
     * ("Nom <a@b.c>") is not a tag and is kept, so a reply still reaches it.
     */
    public static String stripTags(String html) {
        if (html == null) return "";
        return html.replaceAll("(?i)<br\\s*/?>|</p>|</div>|</li>", "\n")
                .replaceAll("<(?![^\\s<>\"'=]+@[^\\s<>\"'=]+>)[^>]+>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
                .replaceAll("\n{3,}", "\n\n").trim();
    }

    /** The quoted original for a reply ("> " before each line); MailApi.buildComposeUrl cuts it to 3500 characters. */
    public static String buildQuote(app.chat.MailPreview preview) {
        // The plain-text body is used when it has content, otherwise the HTML body converted by
        // stripTags.
        String body = preview.bodyText != null && !preview.bodyText.trim().isEmpty()
                ? preview.bodyText : stripTags(preview.bodyHtml);
        // The quote opens with a blank line and "Name a écrit :", or just " a écrit :" when the
        // sender is null.
        StringBuilder out = new StringBuilder("\n\n").append(preview.from != null ? preview.from : "").append(" a écrit :");
        // The limit of -1 keeps trailing empty lines, and \r?\n splits CRLF text too, so "a\r\nb"
        // quotes as "\n> a\n> b".
        for (String line : body.split("\r?\n", -1)) {
            out.append("\n> ").append(line);
        }
        return out.toString();
    }
}
