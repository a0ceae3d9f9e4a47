package app.chat;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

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
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import arraymap.SimpleKeyMap;
import connections.AdvertisingOptions;
import connections.ConnectionLifecycle;
import connections.ConnectionOptions;
import connections.Payload;
import connections.PayloadFile;
import connections.Strategy;
import crypto.HexEncoder;
import exec.MainThreadExecutor;
import features.ApiFeature;
import gmsapi.ApiCallBuilder;
import gmsapi.ListenerHandle;
import gmsapi.RegistrationBuilder;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlinsupport.Failures;
import nearby.DiscoveryStoppedListener;
import nearby.ListenerAdapter;
import nearby.ListenerRegistry;
import nearby.NearbyClient;
import app.nearby.NotificationHelper;
import nearby.RegistryKey;
import nearby.StopAdvertisingCall;
import runnables.IndexedRunnable;
import tasks.MainExecutors;
import tasks.PendingTask;
import text.IdHashes;
import text.Truncation;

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

    public static final Strategy strategy = Strategy.DEFAULT;

    public final NearbyClient nearbyClient;

    // endpointId -> peer
    public final ConcurrentHashMap<String, NearPeer> peers = new ConcurrentHashMap<>();
    // Normalized user id (and its alternate key) -> endpointId
    public final ConcurrentHashMap<String, String> endpointsByUserId = new ConcurrentHashMap<>();
    // endpointId -> advertised endpoint name
    public final ConcurrentHashMap<String, String> namesById = new ConcurrentHashMap<>();
    // Endpoints with a connection request in flight, to avoid duplicate requests
    public final ConcurrentHashMap.KeySetView<String, Boolean> requested = ConcurrentHashMap.newKeySet(); // endpointIds
    public final ConcurrentHashMap.KeySetView<String, Boolean> connectedEndpoints = ConcurrentHashMap.newKeySet();
    public final ConcurrentHashMap<String, Integer> attempts = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, PendingSend> pendingRetries = new ConcurrentHashMap<>();

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final IndexedRunnable restartTask = new IndexedRunnable(9, this);
    public final Charset charset = StandardCharsets.UTF_8;

    public boolean started;
    public boolean scanning;
    public boolean active;
    public final LinkedHashSet<String> profileSent = new LinkedHashSet<>();

    public final ConcurrentHashMap<Long, JSONObject> filePayloads = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, Payload> outgoingPayloads = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Long, JSONObject> incomingPayloads = new ConcurrentHashMap<>();

    public final MeshEndpointCallback endpointCallback;
    public final MeshConnectionCallback connectionCallback;
    public final MeshPayloadCallback payloadCallback;

    public Mesh(
            Context ctx,
            NearStore store,
            NearListener listener
    ) {
        this.context = ctx;
        this.store = store;
        this.listener = listener;
        NearbyClient client = new NearbyClient(ctx);
        ListenerRegistry registry;
        // One listener registry per client key, shared process-wide
        synchronized (ListenerRegistry.class) {
            RegistryKey key = new RegistryKey(client);
            SimpleKeyMap registries = ListenerRegistry.instances;
            if (!registries.containsKey(key)) {
                registries.put(key, new ListenerRegistry());
            }
            registry = (ListenerRegistry) registries.getOrDefault(key, null);
        }
        client.registry = registry;
        this.nearbyClient = client;
        this.endpointCallback = new MeshEndpointCallback(this);
        this.connectionCallback = new MeshConnectionCallback(this);
        this.payloadCallback = new MeshPayloadCallback(this);
    }

    public final void stopDiscovery() {
        started = false;
        scanning = false;
        try {
            NearbyClient client = nearbyClient;
            PendingTask task = client.registry.unregister(client, "discovery");
            task.addOnSuccessListener(MainExecutors.MAIN, new DiscoveryStoppedListener(client));
        } catch (Throwable e) { ResultKt.createFailure(e); }
        handler.removeCallbacks(restartTask);
        if (active) handler.postDelayed(restartTask, 4000);
        listener.status("Joignable actif — radar Nearby arrêté");
        ArrayList<NearPeer> connectedPeers = new ArrayList<>();
        for (NearPeer peer : peers.values()) {
            if (peer.connected) connectedPeers.add(peer);
        }
        listener.peersChanged(CollectionsKt.toList(connectedPeers));
    }

    public final void stopAll() {
        NearbyClient client = nearbyClient;
        started = false;
        scanning = false;
        requested.clear();
        connectedEndpoints.clear();
        attempts.clear();
        pendingRetries.clear();
        namesById.clear();
        active = false;
        handler.removeCallbacksAndMessages(null);
        try { client.registry.unregister(client, "advertising"); } catch (Throwable e) { ResultKt.createFailure(e); }
        try {
            PendingTask task = client.registry.unregister(client, "discovery");
            task.addOnSuccessListener(MainExecutors.MAIN, new DiscoveryStoppedListener(client));
        } catch (Throwable e) { ResultKt.createFailure(e); }
        try { client.stopAllEndpoints(); } catch (Throwable e) { ResultKt.createFailure(e); }
        peers.clear();
        endpointsByUserId.clear();
        listener.peersChanged(CollectionsKt.emptyList());
        listener.status("Scan arrêté");
    }

    public final void startAdvertising() {
        if (active) return;

        String name = buildLocalName();
        AdvertisingOptions opts = new AdvertisingOptions();
        opts.strategy = strategy;
        opts.optionFlag = false;
        int[] mediums = opts.mediums;
        if (mediums != null && mediums.length > 0) {
            opts.medium4 = false;
            opts.medium2 = false;
            opts.medium7 = false;
            opts.medium6 = false;
            opts.medium5 = false;
            opts.medium9 = false;
            for (int medium : mediums) {
                switch (medium) {
                    case 2: opts.medium2 = true; break;
                    case 4: opts.medium4 = true; break;
                    case 5: opts.medium5 = true; break;
                    case 6: opts.medium6 = true; break;
                    case 7: opts.medium7 = true; break;
                    case 9: opts.medium9 = true; break;
                    case 11: break;
                    default: Log.d("NearbyConnections", "Illegal advertising medium " + medium);
                }
            }
        }
        int[] upgradeMediums = opts.upgradeMediums;
        if (upgradeMediums != null && upgradeMediums.length > 0) {
            opts.upgradeMedium9 = false;
            for (int medium : upgradeMediums) {
                if (medium == 9) {
                    opts.upgradeMedium9 = true;
                    break;
                }
            }
        }
        // Tri-state settings: 0 = unset (derived from the flag), otherwise the state wins
        int modeState = opts.modeFlagState;
        if (modeState == 0) {
            opts.modeFlagState = opts.modeFlag ? 1 : 3;
        } else {
            opts.modeFlag = modeState != 3;
        }
        int optionState = opts.optionFlagState;
        if (optionState == 0) {
            if (!opts.optionFlag) opts.optionFlagState = 2;
        } else {
            opts.optionFlag = optionState == 1;
        }

        NearbyClient client = nearbyClient;
        ListenerHandle callbackHandle = client.registerListener(
                new ListenerAdapter(client, connectionCallback), ConnectionLifecycle.class.getName());
        ListenerHandle advertisingHandle = client.registry.register(client, new Object(), "advertising");
        ListenerRegistry registry = client.registry;
        RegistrationBuilder builder = new RegistrationBuilder();
        builder.holder = advertisingHandle;
        builder.register = new androidx.fragment.app.g_2(client, name, "com.nordevex.baobab.near", callbackHandle, opts, 2);
        builder.unregister = StopAdvertisingCall.INSTANCE;
        builder.methodKey = 1266;
        PendingTask task = registry.registerWith(client, builder.build());
        SuccessListenerAdapter onSuccess = new SuccessListenerAdapter(new MeshSuccessAction(this, 0), 0);
        MainThreadExecutor executor = MainExecutors.MAIN;
        task.addOnSuccessListener(executor, onSuccess);
        task.addOnFailureListener(executor, new MeshFailureListener(this, 1));
    }

    public final String buildLocalName() {
        NearProfile p = store.loadProfile();
        String nameShort = IdHashes.trim(p.displayName).toString();
        if (IdHashes.isBlank(nameShort)) nameShort = "Baobab";
        nameShort = Truncation.take(12, nameShort);
        String shortUserId = Truncation.take(8, p.userId);
        // format: B<first 8 chars of user id>|<first 12 chars of name>
        return "B" + shortUserId + "|" + nameShort;
    }

    public final void sendHelloToAll() {
        if (!store.isNearEnabled()) return;
        profileSent.clear();
        for (String endpointId : connectedEndpoints) {
            sendHello(endpointId);
            sendProfilePhoto(endpointId);
        }
    }

    public static void requestConnection(Mesh mesh, String endpointId) {
        if (!mesh.active || mesh.connectedEndpoints.contains(endpointId) || mesh.requested.contains(endpointId)) return;
        String endpointName = mesh.namesById.get(endpointId);
        if (endpointName == null) endpointName = "";
        boolean shouldDial = IdHashes.isBlank(endpointName) || mesh.shouldYieldTo(endpointName);
        if (!shouldDial) return;
        mesh.requested.add(endpointId);

        ConnectionOptions options = new ConnectionOptions();
        options.optionFlag = false;
        int[] mediums = options.mediums;
        if (mediums != null && mediums.length > 0) {
            options.connectMediumOne = false;
            options.connectMediumTwo = false;
            options.connectMediumThree = false;
            if (Build.VERSION.SDK_INT >= 28) {
                options.sharedMedium = false;
            }
        }
        int[] upgradeMediums = options.upgradeMediums;
        if (upgradeMediums != null) {
            options.upgradeMediumOne = false;
            options.upgradeMediumTwo = false;
            options.upgradeMediumThree = false;
            if (Build.VERSION.SDK_INT < 28) {
                options.sharedMedium = false;
            }
        }
        if (mediums != null) {
            for (int medium : mediums) {
                ConnectionOptions.applyMedium(medium, options);
            }
        }
        if (upgradeMediums != null) {
            for (int medium : upgradeMediums) {
                ConnectionOptions.applyMedium(medium, options);
            }
        }
        int optionState = options.optionFlagState;
        if (optionState == 0) {
            if (!options.optionFlag) options.optionFlagState = 2;
        } else {
            options.optionFlag = optionState == 1;
        }

        String localName = mesh.buildLocalName();
        NearbyClient client = mesh.nearbyClient;
        ListenerHandle handle = client.registerListener(
                new ListenerAdapter(client, mesh.connectionCallback), ConnectionLifecycle.class.getName());
        client.trackEndpoint(endpointId);
        ApiCallBuilder builder = new ApiCallBuilder();
        builder.features = new ApiFeature[]{Failures.connectionsFeature};
        builder.body = new androidx.fragment.app.g_2(client, localName, endpointId, handle, options, 3);
        builder.methodKey = 1226;
        PendingTask task = client.execute(1, builder.build());
        androidx.appcompat.widget.b0_2 cleanup = new androidx.appcompat.widget.b0_2(client, endpointId, 14);
        MainThreadExecutor executor = MainExecutors.MAIN;
        task.addOnFailureListener(executor, cleanup);
        task.addOnFailureListener(executor, new RequestFailureListener(mesh, endpointId));
    }

    public static String toFriendlyError(String message) {
        String raw = message != null ? message : "";
        if (IdHashes.contains(raw, "8012", false) || IdHashes.contains(raw, "ENDPOINT_IO", true)) return "Lien radio interrompu";
        if (IdHashes.contains(raw, "8002", false) || IdHashes.contains(raw, "ALREADY_DISCOVERING", true)) return "Scan déjà actif";
        if (IdHashes.contains(raw, "8007", false) || IdHashes.contains(raw, "BLUETOOTH_ERROR", true)) return "Bluetooth occupé";
        if (IdHashes.contains(raw, "8003", false)) return "Déjà connecté";
        if (IdHashes.contains(raw, "14:", false) || IdHashes.contains(raw, "API_NOT_CONNECTED", true)) return "Play Services Nearby indisponible";
        if (IdHashes.isBlank(raw)) return "Connexion proche échouée";
        String cleaned = IdHashes.afterDelimiter(raw, ": ");
        return Truncation.take(80, !IdHashes.isBlank(cleaned) ? cleaned : raw);
    }

    public final void retryPendingSend(String messageId) {
        if (!started && connectedEndpoints.isEmpty()) return;
        PendingSend pending = pendingRetries.get(messageId);
        if (pending == null) return;
        int attempt = pending.attempts;
        if (attempt < 2) {
            attempt++;
            pending.attempts = attempt;
            String endpointId = pending.endpointId;
            String target = connectedEndpoints.contains(endpointId) ? endpointId : null;
            sendPayload(target != null ? target : endpointId, pending.payload);
            handler.postDelayed(new EndpointRunnable(this, messageId, 0), 2000L);
        } else {
            pendingRetries.remove(messageId);
            listener.status("Pas d’accusé radio — Internet prend le relais si possible");
            listener.sendFailed(messageId);
        }
    }

    public final void scheduleConnectRetry(String endpointId, String rawError) {
        if (!active) return;
        int attempt = attempts.getOrDefault(endpointId, 0) + 1;
        attempts.put(endpointId, attempt);
        String label = namesById.get(endpointId);
        if (label != null) {
            String tail = IdHashes.afterChar(label, '|', label);
            if (!IdHashes.isBlank(tail)) label = tail;
        }
        if (label == null) label = "le téléphone";
        if (attempt > 4) {
            listener.status("Impossible de lier " + label + " — rapprochez-vous (1–2 m) et relancez le scan");
            return;
        }
        listener.status(toFriendlyError(rawError) + " — essai " + attempt + "/4 avec " + label + "…");
        handler.postDelayed(new EndpointRunnable(this, endpointId, 1), attempt * 700L);
    }

    public final boolean sendToPeer(String peerUserId, JSONObject msg) throws JSONException {
        String endpoint = resolveEndpoint(peerUserId);
        if (endpoint == null) return false;
        if (!msg.has("from") || IdHashes.isBlank(msg.optString("from"))) {
            msg.put("from", store.loadProfile().userId);
        }
        if (!msg.has("to") || IdHashes.isBlank(msg.optString("to"))) {
            String canon = store.canonicalId(peerUserId);
            msg.put("to", !IdHashes.isBlank(canon) ? canon : peerUserId);
        }
        return sendPayload(endpoint, msg);
    }

    public final void handleChatMessage(String endpointId, JSONObject incoming) throws JSONException {
        JSONObject msg = HexEncoder.decodeIncoming(context, incoming);
        if (msg == null) return;

        String t = msg.optString("t");

        if ("chat".equals(t)) {
            String fromUserId = msg.optString("from");
            String text       = msg.optString("text");
            String id         = msg.optString("id", UUID.randomUUID().toString());
            String toField    = msg.optString("to");          // userId cible (vide = sans adresse)
            String to         = IdHashes.isBlank(toField) ? null : toField;

            if (IdHashes.isBlank(fromUserId) || IdHashes.isBlank(text)) return;
            if (NearStore.sameUser(fromUserId, store.loadProfile().userId)) return;
            if (store.isBlocked(fromUserId)) return;

            // ── Filtre de destinataire ─────────────────────────────────────────────
            // Les messages broadcast ne sont pas traités ici
            boolean isBroadcast = msg.optInt("broadcast", 0) == 1 || msg.optBoolean("broadcast", false);
            if (isBroadcast) return;
            // Destinataire absent ou égal à ce nœud ?
            boolean isForMe = to == null || IdHashes.isBlank(to) || NearStore.sameUser(to, store.loadProfile().userId);

            if (!isForMe) {
                // Message pour un autre nœud : pas d'affichage
                return;
            }

            registerPeerName(endpointId, fromUserId);

            String profileName = msg.optString("name");
            String contactId = store.upsertNearContact(endpointId, fromUserId,
                    !IdHashes.isBlank(profileName) ? profileName : null);

            NearPeer existingPeer = peers.get(endpointId);
            String btName = existingPeer != null && existingPeer.name != null ? existingPeer.name : "Baobab";
            String name = msg.optString("name", btName);
            peers.put(endpointId, new NearPeer(endpointId, contactId, name, null, true, 8, null));

            // Doublon si l'id est déjà stocké pour ce contact
            boolean dup = false;
            for (NearMessage m : store.messagesFor(contactId)) {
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
            store.saveMessage(cm);

            // ACK toujours envoyé, même si doublon
            JSONObject ack = new JSONObject()
                    .put("t", "ack")
                    .put("id", id)
                    .put("from", store.loadProfile().userId);
            sendPayload(endpointId, ack);

            if (!dup) {
                NotificationHelper.showMessage(
                        context, 1, store.notificationSetting(),
                        name + ": " + text, contactId, name);
                listener.messageReceived(contactId, text, id);
            }
            listener.peersChanged(peerList());
        }
    }

    public final List peerList() {
        return CollectionsKt.sortedWith(peers.values(), new PeerOrder());
    }

    public final void registerPeerName(String endpointId, String userId) {
        String normalized = IdHashes.trim(userId).toString();
        if (IdHashes.isBlank(normalized)) return;
        endpointsByUserId.put(normalized, endpointId);
        String alternate = ContactNormalizer.alternateKey(normalized);
        if (alternate != null) {
            endpointsByUserId.put(alternate, endpointId);
        }
    }

    public final String resolveEndpoint(String peerUserId) {
        if (IdHashes.isBlank(peerUserId)) return null;
        String direct = endpointsByUserId.get(peerUserId);
        if (direct != null) return direct;
        String lower = peerUserId.toLowerCase(Locale.ROOT);
        String byLower = endpointsByUserId.get(lower);
        if (byLower != null) return byLower;
        for (Map.Entry<String, String> entry : endpointsByUserId.entrySet()) {
            if (NearStore.sameUser(entry.getKey(), peerUserId)) {
                String value = entry.getValue();
                if (value != null) return value;
                break;
            }
        }
        // Fall back to connected peers known under this user id
        for (NearPeer peer : peers.values()) {
            if (peer.connected && (peerUserId.equals(peer.userId) || NearStore.sameUser(peer.userId, peerUserId))) {
                if (peer.endpointId != null) return peer.endpointId;
                break;
            }
        }
        return null;
    }

    public final void sendHello(String toEndpoint) {
        try {
            if (!store.isNearEnabled()) return;
            Context appContext = context;
            HexEncoder.ensureKeys(appContext);
            NearProfile me = store.loadProfile();
            JSONObject hello = new JSONObject()
                    .put("t", "hello")
                    .put("userId", me.userId)
                    .put("name", me.displayName)
                    .put("bio", me.bio)
                    .put("pubKey", HexEncoder.publicKey(appContext))
                    .put("mesh", 1);
            sendPayload(toEndpoint, hello);
            sendProfilePhoto(toEndpoint);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // JSON payload sent as UTF-8 bytes, limited to 30 000 bytes.
    public final boolean sendPayload(String toEndpoint, JSONObject msg) {
        try {
            byte[] bytes = msg.toString().getBytes(charset);
            if (bytes.length > 30_000) {
                listener.status("Message trop long pour la radio");
                return false;
            }
            long payloadId = UUID.randomUUID().getLeastSignificantBits();
            PendingTask task = nearbyClient.sendPayload(toEndpoint, new Payload(payloadId, 1, bytes, null, null));
            task.addOnFailureListener(MainExecutors.MAIN, new MeshFailureListener(this, 0));
            return true;
        } catch (Exception e) {
            listener.status("Envoi : ".concat(toFriendlyError(e.getMessage())));
            return false;
        }
    }

    public final NearMessage sendFile(String peerUserId, File file, String kind, String mime, String fileName, String caption) {
        try {
            String canonicalPeer = peerUserId;
            NearListener log = listener;
            String endpoint = resolveEndpoint(peerUserId);
            if (endpoint == null) return null;
            if (!(file.isFile() && file.length() > 0L && file.length() <= 15728640L)) return null;

            String canon = store.canonicalId(peerUserId);
            if (!IdHashes.isBlank(canon)) canonicalPeer = canon;
            String mediaId = UUID.randomUUID().toString();
            String text;
            if (caption != null && !IdHashes.isBlank(caption)) {
                text = caption;
            } else if ("audio".equals(kind)) {
                text = "\ud83c\udfa4 Vocal";
            } else if ("image".equals(kind)) {
                text = "\ud83d\uddbc Photo";
            } else {
                text = "\ud83d\udcce " + (IdHashes.isBlank(fileName) ? file.getName() : fileName);
            }

            JSONObject meta = new JSONObject()
                    .put("t", "mediaMeta")
                    .put("id", mediaId)
                    .put("kind", kind)
                    .put("mime", mime)
                    .put("fileName", IdHashes.isBlank(fileName) ? file.getName() : fileName)
                    .put("size", file.length())
                    .put("text", text)
                    .put("ts", System.currentTimeMillis())
                    .put("from", store.loadProfile().userId)
                    .put("name", store.loadProfile().displayName);
            if (!sendPayload(endpoint, meta)) return null;

            try {
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                long length = file.length();
                Uri uri = Uri.fromFile(file);
                if (descriptor == null) {
                    throw new NullPointerException("Cannot create Payload.File from null ParcelFileDescriptor.");
                }
                if (uri == null) {
                    throw new NullPointerException("Cannot create Payload.File from null Uri");
                }
                Payload filePayload = Payload.fromFile(new PayloadFile(file, descriptor, length, uri),
                        UUID.randomUUID().getLeastSignificantBits());
                filePayloads.put(filePayload.id, meta.put("peerCanon", canonicalPeer));
                nearbyClient.sendPayload(endpoint, filePayload);

                String extension = IdHashes.startsWith(mime, "image/", false) ? "jpg"
                        : IdHashes.startsWith(mime, "audio/", false) ? "m4a"
                        : IdHashes.startsWith(mime, "video/", false) ? "mp4" : "bin";
                byte[] bytes = FilesKt.readBytes(file);
                String localPath = store.saveMedia(bytes, mediaId, extension);
                String displayFileName = IdHashes.isBlank(fileName) ? file.getName() : fileName;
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
                store.saveMessage(sent);
                log.status("Fichier Near envoi…");
                return sent;
            } catch (Exception e) {
                String message = e.getMessage();
                log.status("Fichier Near : " + (message != null ? Truncation.take(60, message) : null));
            }
            return null;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final void sendProfilePhoto(String endpointId) {
        try {
            Set<String> sent = profileSent;
            if (!sent.add(endpointId)) return;
            byte[] photo = store.loadProfilePhoto();
            if (photo == null) return;
            JSONObject msg = new JSONObject()
                    .put("t", "profilePhoto")
                    .put("from", store.loadProfile().userId)
                    .put("name", store.loadProfile().displayName)
                    .put("b64", Base64.encodeToString(photo, Base64.NO_WRAP));
            if (!sendPayload(endpointId, msg)) {
                sent.remove(endpointId);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Only one side dials: the smaller local name (then user id hash) requests the connection.
    public final boolean shouldYieldTo(String remoteName) {
        int cmp = buildLocalName().compareTo(remoteName);
        if (cmp != 0) {
            return cmp < 0;
        }
        return store.loadProfile().userId.hashCode() < remoteName.hashCode();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
