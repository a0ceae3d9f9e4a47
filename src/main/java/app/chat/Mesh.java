/*
 * Runs a Nearby Connections mesh: it advertises this device under a name built from the stored
 * profile, discovers peers, and lets only one side of each pair dial. The callback objects made in
 * the constructor receive this instance and share its concurrent maps of endpoints, user ids,
 * names, retries and file payloads. Outgoing JSON goes through sendPayload as UTF-8 bytes, and a
 * file body follows its own mediaMeta header. Incoming chat messages are decoded, filtered by
 * sender and recipient, stored, acknowledged and reported to the listener. stopAll resets this
 * state and the radio.
 */
package app.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AdvertisingOptions;
import com.google.android.gms.nearby.connection.ConnectionOptions;
import com.google.android.gms.nearby.connection.ConnectionsClient;
import com.google.android.gms.nearby.connection.DiscoveryOptions;
import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.Strategy;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import crypto.PacketSealer;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.text.StringsKt;

/**
 * Near mesh over Nearby Connections.
 *
 * Advertises this device, requests connections to peers, exchanges hello/profile photo
 * and sends chat and media payloads through the injected collaborators.
 */
public final class Mesh {
    public final Context context;
    public final NearStore store;
    public final NearListener listener;

    /**
     * Shared by startAdvertising and startDiscovery, so both sides of the mesh use the same
     * topology.
     */
    public static final Strategy strategy = Strategy.P2P_CLUSTER;

    public final ConnectionsClient nearbyClient;

    // endpointId -> peer
    public final ConcurrentHashMap<String, NearPeer> peers = new ConcurrentHashMap<>();
    // Normalized user id (and its alternate key) -> endpointId
    public final ConcurrentHashMap<String, String> endpointsByUserId = new ConcurrentHashMap<>();
    // endpointId -> advertised endpoint name
    public final ConcurrentHashMap<String, String> namesById = new ConcurrentHashMap<>();
    // Endpoints with a connection request in flight, to avoid duplicate requests
    public final ConcurrentHashMap.KeySetView<String, Boolean> requested = ConcurrentHashMap.newKeySet(); // endpointIds
    /**
     * Endpoints counted as linked; requestConnection skips them, and sendHelloToAll and
     * retryPendingSend read them.
     */
    public final ConcurrentHashMap.KeySetView<String, Boolean> connectedEndpoints = ConcurrentHashMap.newKeySet();
    /**
     * Per-endpoint count of connection attempts used by scheduleConnectRetry. stopAll clears it.
     */
    public final ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<>();
    /**
     * Unacknowledged outgoing messages keyed by message id, each with its endpoint, JSON and try
     * count.
     */
    public final ConcurrentHashMap<String, PendingRadio> pendingRetries = new ConcurrentHashMap<>();
    /**
     * The same map object as pendingRetries under a second name, so changes through either field
     * show in both.
     */
    public final ConcurrentHashMap<String, PendingRadio> pendingAcks = pendingRetries;

    /**
     * Posts delayed work on the main thread. stopAll drops every posted callback at once through
     * removeCallbacksAndMessages(null).
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Removed and reposted by stopDiscovery so that at most one copy of it is queued on the
     * handler.
     */
    public final MeshKeepAliveTask restartTask = new MeshKeepAliveTask(9, this);
    public final Charset charset = StandardCharsets.UTF_8;

    /**
     * Set by startSession and cleared by stopDiscovery and stopAll. retryPendingSend gives up
     * early when it is false and no endpoint is connected.
     */
    public boolean started;
    public boolean scanning;
    /**
     * Gates startAdvertising, requestConnection and scheduleConnectRetry. stopAll clears it.
     */
    public boolean active;
    /**
     * Endpoints that have already been sent the profile photo, so sendProfilePhoto sends at most
     * once per endpoint until the set is cleared.
     */
    public final LinkedHashSet<String> profileSent = new LinkedHashSet<>();

    /**
     * Payload id -> mediaMeta JSON with an added peerCanon key, stored for each file sent by
     * sendFile.
     */
    public final ConcurrentHashMap<Long, JSONObject> filePayloads = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Payload> outgoingPayloads = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Payload> incomingPayloads = new ConcurrentHashMap<>();
    // endpointId -> the last mediaMeta header, for the file payload that follows it
    public final ConcurrentHashMap<String, JSONObject> incomingHeaders = new ConcurrentHashMap<>();

    /**
     * The three callbacks below are built with this instance, so they read and update the same
     * maps as the methods here.
     */
    public final EndpointTracker endpointCallback;
    public final MeshConnectionCallback connectionCallback;
    public final NearPayloadHandler payloadCallback;

    public Mesh(
            Context ctx,
            NearStore store,
            NearListener listener
    ) {
        this.context = ctx;
        this.store = store;
        this.listener = listener;
        // The client comes from the passed context and is kept for every advertising, discovery,
        // connection and payload call.
        this.nearbyClient = Nearby.getConnectionsClient(ctx);
        this.endpointCallback = new EndpointTracker(this);
        this.connectionCallback = new MeshConnectionCallback(this);
        this.payloadCallback = new NearPayloadHandler(this);
    }

    public final void stopDiscovery() {
        // Only discovery stops here; advertising is left running, so the device stays reachable.
        started = false;
        scanning = false;
        // A failed stop is caught and wrapped but not reported, so stopping never throws.
        try {
            nearbyClient.stopDiscovery();
        } catch (Throwable e) { ResultKt.createFailure(e); }
        handler.removeCallbacks(restartTask);
        // When active is set, restartTask is queued 4 s later. Any copy posted earlier was removed
        // on the line before.
        if (active) handler.postDelayed(restartTask, 4000);
        listener.status("Joignable actif — radar Nearby arrêté");
        // Only connected peers are published, so endpoints that were only discovered drop out of
        // the list.
        ArrayList<NearPeer> connectedPeers = new ArrayList<>();
        for (NearPeer peer : peers.values()) {
            if (peer.connected) connectedPeers.add(peer);
        }
        listener.peersChanged(CollectionsKt.toList(connectedPeers));
    }

    // Started 450 ms after advertising succeeded (TargetRunnable kind 7) or by restartTask.
    public final void startDiscovery() {
        DiscoveryOptions opts = new DiscoveryOptions.Builder().setStrategy(strategy).build();
        // Uses the same service id as startAdvertising, so only endpoints advertising under it are
        // found. Results reach endpointCallback.
        Task<Void> task = nearbyClient.startDiscovery("com.nordevex.baobab.near", endpointCallback, opts);
        // Both outcomes run on the main thread. Kind 1 of ScanStartLambda handles success, and
        // kind 2 of MeshFailureListener handles failure.
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new CallbackAdapter(new ScanStartLambda(this, 1), 0));
        task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new MeshFailureListener(this, 2));
    }

    public final void stopAll() {
        ConnectionsClient client = nearbyClient;
        started = false;
        scanning = false;
        requested.clear();
        connectedEndpoints.clear();
        attempts.clear();
        pendingRetries.clear();
        namesById.clear();
        active = false;
        handler.removeCallbacksAndMessages(null);
        try { client.stopAdvertising(); } catch (Throwable e) { ResultKt.createFailure(e); }
        try {
            client.stopDiscovery();
        } catch (Throwable e) { ResultKt.createFailure(e); }
        try { client.stopAllEndpoints(); } catch (Throwable e) { ResultKt.createFailure(e); }
        peers.clear();
        endpointsByUserId.clear();
        listener.peersChanged(CollectionsKt.emptyList());
        listener.status("Scan arrêté");
    }

    public final void startAdvertising() {
        // A second call while active does nothing, so advertising is not requested twice.
        if (active) return;

        String name = buildLocalName();
        AdvertisingOptions opts = new AdvertisingOptions.Builder().setStrategy(strategy).build();
        // Incoming connection requests are handled by connectionCallback, the same callback
        // requestConnection passes when dialing out.
        Task<Void> task = nearbyClient.startAdvertising(name, "com.nordevex.baobab.near", connectionCallback, opts);
        CallbackAdapter onSuccess = new CallbackAdapter(new ScanStartLambda(this, 0), 0);
        Executor executor = TaskExecutors.MAIN_THREAD;
        task.addOnSuccessListener(executor, onSuccess);
        task.addOnFailureListener(executor, new MeshFailureListener(this, 1));
    }

    // NearActivity's start: the radar is wanted, then this device advertises.
    public final void startSession() {
        // started is set before advertising begins, so retryPendingSend and the callbacks already
        // see a wanted session.
        started = true;
        startAdvertising();
    }

    /**
     * Builds the advertised endpoint name from the profile, which also sets the order used by
     * shouldYieldTo. For example, user id "abcdef123456" and display name " Alice Wonderland "
     * give "Babcdef12|Alice Wonder". A blank display name falls back to a fixed default name.
     */
    public final String buildLocalName() {
        NearProfile p = store.loadProfile();
        String nameShort = StringsKt.trim(p.displayName).toString();
        if (StringsKt.isBlank(nameShort)) nameShort = "Baobab";
        nameShort = StringsKt.take(nameShort, 12);
        String shortUserId = StringsKt.take(p.userId, 8);
        // format: B<first 8 chars of user id>|<first 12 chars of name>
        return "B" + shortUserId + "|" + nameShort;
    }

    public final void sendHelloToAll() {
        // Nothing is sent without an avatar, the same check sendHello makes.
        if (!store.hasAvatar()) return;
        // Clearing the set lets every connected endpoint get the photo again. sendHello already
        // calls sendProfilePhoto, so the call after it returns early once the endpoint is back in
        // profileSent.
        profileSent.clear();
        for (String endpointId : connectedEndpoints) {
            sendHello(endpointId);
            sendProfilePhoto(endpointId);
        }
    }

    /**
     * Dials an endpoint unless the mesh is inactive, or the endpoint is already connected or
     * already being dialed.
     */
    public static void requestConnection(Mesh mesh, String endpointId) {
        if (!mesh.active || mesh.connectedEndpoints.contains(endpointId) || mesh.requested.contains(endpointId)) return;
        String endpointName = mesh.namesById.get(endpointId);
        if (endpointName == null) endpointName = "";
        // An unknown or blank advertised name always dials. Otherwise shouldYieldTo decides, so
        // two devices that see each other don't both request.
        boolean shouldDial = StringsKt.isBlank(endpointName) || mesh.shouldYieldTo(endpointName);
        if (!shouldDial) return;
        // Marked before the request, so another discovery event for the same endpoint returns at
        // the guard above while this one is in flight.
        mesh.requested.add(endpointId);

        ConnectionOptions options = new ConnectionOptions.Builder().build();

        String localName = mesh.buildLocalName();
        Task<Void> task = mesh.nearbyClient.requestConnection(localName, endpointId, mesh.connectionCallback, options);
        Executor executor = TaskExecutors.MAIN_THREAD;
        // Only failure is handled here, by ConnectionErrorHandler with the endpoint id. Success
        // comes through connectionCallback.
        task.addOnFailureListener(executor, new ConnectionErrorHandler(mesh, endpointId));
    }

    /**
     * Turns a Nearby error message into short user text. Numeric codes match case-sensitively and
     * constant names ignore case, checked in this order so the first match wins.
     */
    public static String toFriendlyError(String message) {
        String raw = message != null ? message : "";
        if (StringsKt.contains(raw, "8012", false) || StringsKt.contains(raw, "ENDPOINT_IO", true)) return "Lien radio interrompu";
        if (StringsKt.contains(raw, "8002", false) || StringsKt.contains(raw, "ALREADY_DISCOVERING", true)) return "Scan déjà actif";
        if (StringsKt.contains(raw, "8007", false) || StringsKt.contains(raw, "BLUETOOTH_ERROR", true)) return "Bluetooth occupé";
        if (StringsKt.contains(raw, "8003", false)) return "Déjà connecté";
        if (StringsKt.contains(raw, "14:", false) || StringsKt.contains(raw, "API_NOT_CONNECTED", true)) return "Play Services Nearby indisponible";
        // Null and blank messages both land here, because raw was set to "" for null.
        if (StringsKt.isBlank(raw)) return "Connexion proche échouée";
        // Keeps the part after the first ": ", or the whole text when there is none. For example,
        // "13: timeout" gives "timeout". The result is cut to 80 characters.
        String cleaned = StringsKt.substringAfter(raw, ": ", raw);
        return StringsKt.take(!StringsKt.isBlank(cleaned) ? cleaned : raw, 80);
    }

    /**
     * Resends an unacknowledged message. Try counts 0 and 1 lead to a resend and a new 2 s
     * EndpointRunnable (kind 0) for the same id. At count 2 the entry is dropped and sendFailed is
     * reported, so each message is resent at most twice.
     */
    public final void retryPendingSend(String messageId) {
        // Does nothing once the session is stopped and no endpoint remains connected.
        if (!started && connectedEndpoints.isEmpty()) return;
        PendingRadio pending = pendingRetries.get(messageId);
        if (pending == null) return;
        int attempt = pending.tries;
        if (attempt < 2) {
            attempt++;
            pending.tries = attempt;
            String endpointId = pending.endpointId;
            String target = connectedEndpoints.contains(endpointId) ? endpointId : null;
            // Both branches pass the stored endpoint id, whether or not it is still in
            // connectedEndpoints.
            sendPayload(target != null ? target : endpointId, pending.json);
            handler.postDelayed(new EndpointRunnable(this, messageId, 0), 2000L);
        } else {
            pendingRetries.remove(messageId);
            listener.status("Pas d’accusé radio — Internet prend le relais si possible");
            listener.sendFailed(messageId);
        }
    }

    /**
     * Counts a failed connection to an endpoint and either schedules another attempt or gives up
     * after the fourth.
     */
    public final void scheduleConnectRetry(String endpointId, String rawError) {
        if (!active) return;
        int attempt = attempts.getOrDefault(endpointId, 0) + 1;
        attempts.put(endpointId, attempt);
        String label = namesById.get(endpointId);
        if (label != null) {
            // Shows the name part after '|' of the advertised name, so "B12345678|Alice" becomes
            // "Alice". A blank tail keeps the full name.
            String tail = StringsKt.substringAfter(label, '|', label);
            if (!StringsKt.isBlank(tail)) label = tail;
        }
        if (label == null) label = "le téléphone";
        // The fifth failure reports the give-up status and schedules nothing more. stopAll resets
        // the count.
        if (attempt > 4) {
            listener.status("Impossible de lier " + label + " — rapprochez-vous (1–2 m) et relancez le scan");
            return;
        }
        listener.status(toFriendlyError(rawError) + " — essai " + attempt + "/4 avec " + label + "…");
        // The delay grows with the attempt: 700, 1400, 2100 and 2800 ms for attempts 1 to 4.
        handler.postDelayed(new EndpointRunnable(this, endpointId, 1), attempt * 700L);
    }

    /**
     * Returns false when no endpoint is known for the user. Otherwise it fills a missing or blank
     * "from" with the local user id and "to" with the canonical peer id (or the raw id if that is
     * blank), then sends.
     */
    public final boolean sendToPeer(String peerUserId, JSONObject msg) throws JSONException {
        String endpoint = resolveEndpoint(peerUserId);
        if (endpoint == null) return false;
        if (!msg.has("from") || StringsKt.isBlank(msg.optString("from"))) {
            msg.put("from", store.loadProfile().userId);
        }
        if (!msg.has("to") || StringsKt.isBlank(msg.optString("to"))) {
            String canon = store.canonicalPeerId(peerUserId);
            msg.put("to", !StringsKt.isBlank(canon) ? canon : peerUserId);
        }
        return sendPayload(endpoint, msg);
    }

    public final void handleChatMessage(String endpointId, JSONObject incoming) throws JSONException {
        // PacketSealer.decodeIncoming turns the raw JSON into a message. A null result is dropped,
        // and only type "chat" is handled below.
        JSONObject msg = PacketSealer.decodeIncoming(context, incoming);
        if (msg == null) return;

        String t = msg.optString("t");

        if ("chat".equals(t)) {
            String fromUserId = msg.optString("from");
            String text       = msg.optString("text");
            // A message without an id gets a fresh random one, so it can never match a stored id
            // as a duplicate.
            String id         = msg.optString("id", UUID.randomUUID().toString());
            String toField    = msg.optString("to");          // userId cible (vide = sans adresse)
            String to         = StringsKt.isBlank(toField) ? null : toField;

            if (StringsKt.isBlank(fromUserId) || StringsKt.isBlank(text)) return;
            // Drops echoes of this device's own messages and messages from blocked senders.
            if (NearStore.sameIdentity(fromUserId, store.loadProfile().userId)) return;
            if (store.isBlocked(fromUserId)) return;

            // ── Filtre de destinataire ─────────────────────────────────────────────
            // Les messages broadcast ne sont pas traités ici
            boolean isBroadcast = msg.optInt("broadcast", 0) == 1 || msg.optBoolean("broadcast", false);
            if (isBroadcast) return;
            // Destinataire absent ou égal à ce nœud ?
            boolean isForMe = to == null || StringsKt.isBlank(to) || NearStore.sameIdentity(to, store.loadProfile().userId);

            if (!isForMe) {
                // Message pour un autre nœud : pas d'affichage
                return;
            }

            // Maps the sender's user id to this endpoint so later sendToPeer and sendFile calls
            // can reach it.
            registerPeerName(endpointId, fromUserId);

            String profileName = msg.optString("name");
            // A blank "name" is passed as null. The contact id returned here keys the peer, the
            // conversation and the stored message.
            String contactId = store.registerEndpointAlias(endpointId, fromUserId,
                    !StringsKt.isBlank(profileName) ? profileName : null);

            NearPeer existingPeer = peers.get(endpointId);
            String btName = existingPeer != null && existingPeer.displayName != null ? existingPeer.displayName : "Baobab";
            // When the packet has no "name" key, the name the peer already had on this endpoint is
            // kept, or a fixed default if there was none.
            String name = msg.optString("name", btName);
            // Replaces any earlier record for this endpoint with a connected peer under the
            // resolved contact id.
            peers.put(endpointId, new NearPeer(endpointId, contactId, name, null, true, 8, null));

            // Doublon si l'id est déjà stocké pour ce contact
            boolean dup = false;
            // Scans the stored conversation for the same message id to spot a resend.
            for (NearMessage m : store.conversationMessages(contactId)) {
                if (id.equals(m.id)) { dup = true; break; }
            }

            NearMessage cm = new NearMessage(
                    id,
                    contactId,
                    text,
                    false,
                    "near",
                    0L,
                    true,
                    false,
                    null, null, null, null, null, null, null, null, null,
                    contactId,
                    name,
                    null, null, null,
                    false,
                    null,
                    16383904,
                    null
            );
            // The message is stored even when it is a duplicate.
            store.storeIncoming(cm);

            // ACK toujours envoyé, même si doublon
            JSONObject ack = new JSONObject()
                    .put("t", "ack")
                    .put("id", id)
                    .put("from", store.loadProfile().userId);
            // An ack with the same id lets the sender stop retrying, even when its first copy had
            // arrived and only the ack was lost.
            sendPayload(endpointId, ack);

            // The listener notifies (NearPeerNotifier), once per new message.
            if (!dup) {
                listener.messageReceived(contactId, text, id);
            }
            // The peer list is republished after every accepted chat message, duplicate or not.
            listener.peersChanged(peerList());
        }
    }

    public final List<NearPeer> peerList() {
        // Sorted by name ignoring case, covering all known peers, connected or not.
        return CollectionsKt.sortedWith(peers.values(), new CaseInsensitiveNameComparator());
    }

    public final void registerPeerName(String endpointId, String userId) {
        // The user id is trimmed before use, and a blank id is ignored.
        String normalized = StringsKt.trim(userId).toString();
        if (StringsKt.isBlank(normalized)) return;
        endpointsByUserId.put(normalized, endpointId);
        // The alternate form from ContactNormalizer is mapped too, so lookups in either form find
        // the endpoint.
        String alternate = ContactNormalizer.alternateKey(normalized);
        if (alternate != null) {
            endpointsByUserId.put(alternate, endpointId);
        }
    }

    /**
     * Looks up the endpoint in four steps: exact key, lowercased key (Locale.ROOT), the first map
     * key sameIdentity accepts, and finally a connected peer with that user id. Returns null when
     * none match.
     */
    public final String resolveEndpoint(String peerUserId) {
        if (StringsKt.isBlank(peerUserId)) return null;
        String direct = endpointsByUserId.get(peerUserId);
        if (direct != null) return direct;
        String lower = peerUserId.toLowerCase(Locale.ROOT);
        String byLower = endpointsByUserId.get(lower);
        if (byLower != null) return byLower;
        for (Map.Entry<String, String> entry : endpointsByUserId.entrySet()) {
            if (NearStore.sameIdentity(entry.getKey(), peerUserId)) {
                String value = entry.getValue();
                if (value != null) return value;
                // The search stops at the first identity match even when its value is null.
                break;
            }
        }
        // Fall back to connected peers known under this user id
        for (NearPeer peer : peers.values()) {
            if (peer.connected && (peerUserId.equals(peer.userId) || NearStore.sameIdentity(peer.userId, peerUserId))) {
                if (peer.endpointId != null) return peer.endpointId;
                break;
            }
        }
        return null;
    }

    public final String endpointFor(String peerUserId) {
        return resolveEndpoint(peerUserId);
    }

    public final void sendHello(String toEndpoint) {
        try {
            if (!store.hasAvatar()) return;
            Context appContext = context;
            // Keys must exist before publicKey is read for the hello packet.
            PacketSealer.ensureKeys(appContext);
            NearProfile me = store.loadProfile();
            JSONObject hello = new JSONObject()
                    .put("t", "hello")
                    .put("userId", me.userId)
                    .put("name", me.displayName)
                    .put("bio", me.bio)
                    .put("pubKey", PacketSealer.publicKey(appContext))
                    .put("mesh", 1);
            sendPayload(toEndpoint, hello);
            // Sends the photo right after the hello, once per endpoint because of profileSent.
            sendProfilePhoto(toEndpoint);
        } catch (JSONException e) {
            // sneakyThrow rethrows the checked JSONException without declaring it.
            throw sneakyThrow(e);
        }
    }

    // JSON payload sent as UTF-8 bytes, limited to 30 000 bytes.
    public final boolean sendPayload(String toEndpoint, JSONObject msg) {
        try {
            byte[] bytes = msg.toString().getBytes(charset);
            // Oversized messages are refused with a status, and nothing is queued.
            if (bytes.length > 30_000) {
                listener.status("Message trop long pour la radio");
                return false;
            }
            // The Task only queues the bytes. true means queued, not delivered; later failures
            // reach kind 0 of MeshFailureListener on the main thread.
            Task<Void> task = nearbyClient.sendPayload(toEndpoint, Payload.fromBytes(bytes));
            task.addOnFailureListener(TaskExecutors.MAIN_THREAD, new MeshFailureListener(this, 0));
            return true;
        } catch (Exception e) {
            listener.status("Envoi : ".concat(toFriendlyError(e.getMessage())));
            return false;
        }
    }

    public final boolean sendToEndpoint(String toEndpoint, JSONObject msg) {
        return sendPayload(toEndpoint, msg);
    }

    public final boolean send(String toEndpoint, JSONObject msg) {
        return sendPayload(toEndpoint, msg);
    }

    /**
     * Sends a file as a mediaMeta header followed by a file payload, then keeps a cached local
     * copy and stores an outgoing message. Returns null when no endpoint is known, the file is
     * empty or missing, it exceeds 15 MiB (15728640 bytes), the header can't be sent, or the file
     * send fails.
     */
    public final NearMessage sendFile(String peerUserId, File file, String kind, String mime, String fileName, String caption) {
        try {
            String canonicalPeer = peerUserId;
            NearListener log = listener;
            String endpoint = resolveEndpoint(peerUserId);
            if (endpoint == null) return null;
            if (!(file.isFile() && file.length() > 0L && file.length() <= 15728640L)) return null;

            String canon = store.canonicalPeerId(peerUserId);
            if (!StringsKt.isBlank(canon)) canonicalPeer = canon;
            String mediaId = UUID.randomUUID().toString();
            String text;
            // A non-blank caption wins. Otherwise the text is a labelled default for audio or
            // image, or a clip marker plus the file name.
            if (caption != null && !StringsKt.isBlank(caption)) {
                text = caption;
            } else if ("audio".equals(kind)) {
                text = "\ud83c\udfa4 Vocal";
            } else if ("image".equals(kind)) {
                text = "\ud83d\uddbc Photo";
            } else {
                text = "\ud83d\udcce " + (StringsKt.isBlank(fileName) ? file.getName() : fileName);
            }

            JSONObject meta = new JSONObject()
                    .put("t", "mediaMeta")
                    .put("id", mediaId)
                    .put("kind", kind)
                    .put("mime", mime)
                    .put("fileName", StringsKt.isBlank(fileName) ? file.getName() : fileName)
                    .put("size", file.length())
                    .put("text", text)
                    .put("ts", System.currentTimeMillis())
                    .put("from", store.loadProfile().userId)
                    .put("name", store.loadProfile().displayName);
            // The header goes first so the receiver, which keeps the last mediaMeta per endpoint,
            // can match the file that follows.
            if (!sendPayload(endpoint, meta)) return null;

            try {
                Payload filePayload = Payload.fromFile(file);
                // Records the meta plus the canonical peer under the payload id, so callbacks can
                // link transfer updates for that id to this message.
                filePayloads.put(filePayload.getId(), meta.put("peerCanon", canonicalPeer));
                nearbyClient.sendPayload(endpoint, filePayload);

                // The cache extension comes only from the MIME prefix: jpg, m4a, mp4 or bin.
                String extension = StringsKt.startsWith(mime, "image/", false) ? "jpg"
                        : StringsKt.startsWith(mime, "audio/", false) ? "m4a"
                        : StringsKt.startsWith(mime, "video/", false) ? "mp4" : "bin";
                // Reads the whole file into memory to write the cache copy.
                byte[] bytes = FilesKt.readBytes(file);
                String localPath = store.saveMediaCache(bytes, mediaId, extension);
                String displayFileName = StringsKt.isBlank(fileName) ? file.getName() : fileName;
                Long size = file.length();
                String fromId = store.loadProfile().userId;
                String fromName = store.loadProfile().displayName;
                NearMessage sent = new NearMessage(
                        mediaId,
                        canonicalPeer,
                        text,
                        true,
                        "near",
                        0L,
                        false,
                        false,
                        kind, mediaId, mime, displayFileName, size, localPath,
                        null, null, null,
                        fromId,
                        fromName,
                        null, null, null,
                        false,
                        null,
                        16367648,
                        null
                );
                store.storeIncoming(sent);
                log.status("Fichier Near envoi…");
                return sent;
            } catch (Exception e) {
                String message = e.getMessage();
                // The status shows at most 60 characters of the error, and the method then returns
                // null.
                log.status("Fichier Near : " + (message != null ? StringsKt.take(message, 60) : null));
            }
            return null;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final void sendProfilePhoto(String endpointId) {
        try {
            Set<String> sent = profileSent;
            // add returns false for an endpoint already in the set, so the photo isn't sent twice.
            if (!sent.add(endpointId)) return;
            byte[] photo = store.avatarJpegBytes();
            // With no photo the endpoint stays marked, so no photo is sent to it until the set is
            // cleared.
            if (photo == null) return;
            JSONObject msg = new JSONObject()
                    .put("t", "profilePhoto")
                    .put("from", store.loadProfile().userId)
                    .put("name", store.loadProfile().displayName)
                    .put("b64", Base64.encodeToString(photo, Base64.NO_WRAP));
            // The mark is removed after a failed send, so a later call can try again.
            if (!sendPayload(endpointId, msg)) {
                sent.remove(endpointId);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Only one side dials: the smaller local name (then user id hash) requests the connection.
    public final boolean shouldYieldTo(String remoteName) {
        // Compares names as plain strings. The side whose local name sorts first dials, so exactly
        // one of two different names dials.
        int cmp = buildLocalName().compareTo(remoteName);
        if (cmp != 0) {
            return cmp < 0;
        }
        // Equal names fall back to comparing the local user id's hashCode with the remote name's
        // hashCode.
        return store.loadProfile().userId.hashCode() < remoteName.hashCode();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
