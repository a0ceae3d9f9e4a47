package app.nearby;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.common.api.Status;

import app.chat.NearCallController;
import app.chat.NearFriend;
import app.chat.NearListener;
import app.chat.NearMessage;
import app.chat.NearPeer;
import app.chat.NearProfile;
import app.chat.NearStore;
import app.chat.Mesh;
import app.chat.PayloadManager;
import near.chat.NearMessenger;
import text.IdHashes;
import text.Strings;
import connection.EndpointCallback;
import connection.PayloadChunk;
import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import checks.ArrayChecks;
import tasks.Task;
import w1.i_2;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PayloadHandler extends Task {
    public final int $r8$classId;
    public final Object arg$1;
    public final Object arg$2;

    public /* synthetic */ PayloadHandler(Object first, Object second, int classId) {
        super(0);
        this.$r8$classId = classId;
        this.arg$1 = first;
        this.arg$2 = second;
    }

    @Override // tasks.Task
    public final void notifyListener(Object listener) {
        try {
            switch (this.$r8$classId) {
                case 0:
                    ((EndpointCallback) listener).onConnectionResult(((ConnectionRequest) this.arg$1).endpointId, new SwipeDismissCallback((Status) this.arg$2));
                    return;
                case 1:
                    String endpointId = ((PayloadEndpoint) this.arg$1).endpointId;
                    PayloadManager payloadManager = (PayloadManager) listener;
                    i_2 payload = (i_2) this.arg$2;
                    Intrinsics.checkNotNullParameter(endpointId, "endpointId");
                    Intrinsics.checkNotNullParameter(payload, "payload");
                    Mesh nearbyController = payloadManager.host;
                    int type = payload.b;
                    if (type == 2) {
                        nearbyController.outgoingPayloads.put(Long.valueOf(payload.a), payload);
                        return;
                    } else {
                        byte[] bytes;
                        if (type != 1 || (bytes = payload.c) == null) {
                            return;
                        }
                        JSONObject message;
                        try {
                            message = new JSONObject(new String(bytes, nearbyController.charset));
                        } catch (Throwable th) {
                            message = null;
                        }
                        if (message == null) {
                            return;
                        }
                        String kind = message.optString("t");
                        if (kind == null) {
                            return;
                        }
                        ConcurrentHashMap peers = nearbyController.peers;
                        Context context = nearbyController.context;
                        NearListener nearListener = nearbyController.listener;
                        NearStore nearStore = nearbyController.store;
                        switch (kind.hashCode()) {
                            case -1266283874:
                            case 99162322:
                                if (kind.equals("friend") || kind.equals("hello")) {
                                    break;
                                } else {
                                    return;
                                }
                            case -906342564:
                                if (kind.equals("sealed")) {
                                    nearbyController.handleChatMessage(endpointId, message);
                                    return;
                                }
                                return;
                            case -858798729:
                                if (kind.equals("typing")) {
                                    String from = message.optString("from");
                                    String to = message.optString("to");
                                    if (Strings.isNullOrBlank(to)) {
                                        to = null;
                                    }
                                    boolean on = message.optBoolean("on", true);
                                    Intrinsics.checkNotNull(from);
                                    // Typing events addressed to someone else are ignored.
                                    if (Strings.isNullOrBlank(from) || (to != null && !Strings.isNullOrBlank(to) && !NearStore.sameId(to, nearStore.loadProfile().userId))) {
                                        return;
                                    }
                                    nearbyController.registerPeerName(endpointId, from);
                                    nearListener.onAccepted(nearStore.registerEndpointAlias(endpointId, from, null), on);
                                    return;
                                }
                                return;
                            case -196315310:
                                if (kind.equals("gallery")) {
                                    String from = message.optString("from");
                                    Intrinsics.checkNotNull(from);
                                    if (Strings.isNullOrBlank(from)) {
                                        return;
                                    }
                                    nearbyController.userIdsByName.put(from, endpointId);
                                    JSONArray photos = message.optJSONArray("photos");
                                    if (photos == null) {
                                        return;
                                    }
                                    ArrayList savedPaths = new ArrayList();
                                    int length = photos.length();
                                    for (int index = 0; index < length; index++) {
                                        JSONObject photo = photos.optJSONObject(index);
                                        if (photo != null) {
                                            String encoded = photo.optString("b64");
                                            Intrinsics.checkNotNull(encoded);
                                            if (!Strings.isNullOrBlank(encoded)) {
                                                byte[] image;
                                                try {
                                                    image = Base64.decode(encoded, 0);
                                                } catch (Throwable th) {
                                                    image = null;
                                                }
                                                if (image != null) {
                                                    String savedPath = nearStore.saveMediaFile(image, "near-gal-" + IdHashes.shortHash(8, from) + "-" + index, "jpg");
                                                    savedPaths.add(savedPath);
                                                    if (nearStore.loadProfile().galleryPaths.size() < 10) {
                                                        List<String> gallery = nearStore.loadProfile().galleryPaths;
                                                        if (gallery.size() < 10) {
                                                            File file = new File(savedPath);
                                                            if (file.isFile()) {
                                                                File copy = new File(nearStore.photosDir, "g-near-" + System.currentTimeMillis() + ".jpg");
                                                                // A failed copy only leaves the photo out of the own gallery.
                                                                try {
                                                                    FilesKt.copyTo(file, copy, false, 8192);
                                                                    String absolutePath = copy.getAbsolutePath();
                                                                    Intrinsics.checkNotNullExpressionValue(absolutePath, "getAbsolutePath(...)");
                                                                    gallery.add(absolutePath);
                                                                    nearStore.saveGallery(gallery);
                                                                } catch (Throwable th) {
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (!savedPaths.isEmpty()) {
                                        nearListener.onFilesReady(from, savedPaths);
                                        StringBuilder summary = new StringBuilder("Galerie reçue de ");
                                        summary.append(message.optString("name", IdHashes.shortHash(6, from)));
                                        summary.append(" (");
                                        summary.append(savedPaths.size());
                                        summary.append(')');
                                        nearListener.onConnected(summary.toString());
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case 96393:
                                if (kind.equals("ack")) {
                                    String messageId = message.optString("id");
                                    Intrinsics.checkNotNull(messageId);
                                    if (Strings.isNullOrBlank(messageId)) {
                                        return;
                                    }
                                    nearbyController.pendingRetries.remove(messageId);
                                    nearStore.getClass();
                                    Iterator peerIds = nearStore.allPeerIds().iterator();
                                    while (peerIds.hasNext()) {
                                        String peerId = (String) peerIds.next();
                                        List<NearMessage> messages = nearStore.loadMessages(peerId);
                                        boolean found = false;
                                        for (NearMessage stored : messages) {
                                            if (Intrinsics.areEqual(stored.id, messageId)) {
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (found) {
                                            int sizeOf = CollectionsKt.collectionSizeOrDefault(messages, 10);
                                            ArrayList updated = new ArrayList(sizeOf);
                                            for (NearMessage stored : messages) {
                                                if (Intrinsics.areEqual(stored.id, messageId)) {
                                                    stored = NearMessage.copy$default(stored, null, "near", true, false, null, null, null, null, 16777135);
                                                }
                                                updated.add(stored);
                                            }
                                            nearStore.saveMessages(peerId, updated);
                                        }
                                    }
                                    nearListener.onConnected("Accusé radio reçu");
                                    nearListener.onDisconnected(messageId);
                                    return;
                                }
                                return;
                            case -1073742824:
                            case 3045982:
                                if (!kind.equals("call") && !kind.equals("callAudio")) {
                                    return;
                                }
                                String callerId = message.optString("from");
                                if (Strings.isNullOrBlank(callerId)) {
                                    NearPeer knownPeer = (NearPeer) peers.get(endpointId);
                                    if (knownPeer != null) {
                                        String knownUserId = knownPeer.userId;
                                        callerId = knownUserId == null ? "" : knownUserId;
                                    } else {
                                        callerId = "";
                                    }
                                }
                                if (Strings.isNullOrBlank(callerId) && Intrinsics.areEqual(message.optString("t"), "call")) {
                                    return;
                                }
                                nearbyController.registerPeerName(endpointId, callerId);
                                String callAlias = nearStore.registerEndpointAlias(endpointId, callerId, null);
                                if (!message.has("from")) {
                                    message.put("from", callerId);
                                }
                                NearCallController.handleSignal(callAlias, message, nearStore.loadProfile().userId);
                                return;
                            case 3052376:
                                if (kind.equals("chat")) {
                                    String from = message.optString("from");
                                    String text = message.optString("text");
                                    String messageId = message.optString("id", UUID.randomUUID().toString());
                                    String to = message.optString("to");
                                    if (Strings.isNullOrBlank(to)) {
                                        to = null;
                                    }
                                    Intrinsics.checkNotNull(from);
                                    if (!Strings.isNullOrBlank(from)) {
                                        Intrinsics.checkNotNull(text);
                                        if (Strings.isNullOrBlank(text) || NearStore.sameId(from, nearStore.loadProfile().userId) || nearStore.isBlocked(from)) {
                                            return;
                                        }
                                        boolean broadcast = message.optInt("broadcast", 0) == 1 || message.optBoolean("broadcast", false);
                                        if (broadcast || (to != null && !Strings.isNullOrBlank(to) && !NearStore.sameId(to, nearStore.loadProfile().userId))) {
                                            return;
                                        }
                                        nearbyController.registerPeerName(endpointId, from);
                                        String senderName = message.optString("name");
                                        String alias = nearStore.registerEndpointAlias(endpointId, from, Strings.isNullOrBlank(senderName) ? null : senderName);
                                        NearPeer knownPeer = (NearPeer) peers.get(endpointId);
                                        String fallbackName;
                                        if (knownPeer == null || (fallbackName = knownPeer.displayName) == null) {
                                            fallbackName = "Baobab";
                                        }
                                        String displayName = message.optString("name", fallbackName);
                                        Intrinsics.checkNotNull(displayName);
                                        peers.put(endpointId, new NearPeer(endpointId, alias, displayName, null, true, 8, null));
                                        long now = System.currentTimeMillis();
                                        nearStore.upsertFriend(new NearFriend(alias, displayName, null, null, 0L, now, endpointId, 28, null));
                                        List<NearMessage> conversation = nearStore.loadConversation(alias);
                                        boolean duplicate = false;
                                        for (NearMessage stored : conversation) {
                                            if (Intrinsics.areEqual(stored.id, messageId)) {
                                                duplicate = true;
                                                break;
                                            }
                                        }
                                        Intrinsics.checkNotNull(messageId);
                                        nearStore.storeIncomingMessage(new NearMessage(messageId, alias, text, false, "near", 0L, true, false, null, null, null, null, null, null, null, null, null, alias, displayName, null, null, null, false, null, 16383904, null));
                                        JSONObject ack = new JSONObject().put("t", "ack").put("id", messageId).put("from", nearStore.loadProfile().userId);
                                        Intrinsics.checkNotNullExpressionValue(ack, "put(...)");
                                        nearbyController.sendPayload(endpointId, ack);
                                        if (!duplicate) {
                                            NotificationHelper.show(context, 1, nearStore.totalUnread(), displayName + ": " + text, alias, displayName);
                                            nearListener.onPayload(alias, text, messageId);
                                        }
                                        nearListener.onPeersUpdated(nearbyController.peerList());
                                    }
                                }
                                return;
                            case 3441010:
                            case 3446776:
                                if (!kind.equals("ping") && !kind.equals("pong")) {
                                    return;
                                }
                                if (Intrinsics.areEqual(message.optString("t"), "ping")) {
                                    JSONObject pong = new JSONObject().put("t", "pong").put("from", nearStore.loadProfile().userId);
                                    Intrinsics.checkNotNullExpressionValue(pong, "put(...)");
                                    nearbyController.sendPayload(endpointId, pong);
                                }
                                return;
                            case 108397201:
                                if (kind.equals("relay")) {
                                    String relayId = message.optString("id");
                                    String to = message.optString("to");
                                    Intrinsics.checkNotNull(relayId);
                                    if (Strings.isNullOrBlank(relayId)) {
                                        return;
                                    }
                                    Intrinsics.checkNotNull(to);
                                    if (Strings.isNullOrBlank(to) || !NearMessenger.rememberSeenId(context, relayId) || NearMessenger.isExpired(message)) {
                                        return;
                                    }
                                    if (NearStore.sameId(to, nearStore.loadProfile().userId)) {
                                        JSONObject inner = message.optJSONObject("payload");
                                        if (inner == null) {
                                            return;
                                        }
                                        String innerKind = inner.optString("t");
                                        if (Intrinsics.areEqual(innerKind, "sealed")) {
                                            nearbyController.handleChatMessage(endpointId, inner);
                                            return;
                                        }
                                        if (Intrinsics.areEqual(innerKind, "chat")) {
                                            String from = inner.optString("from");
                                            if (Strings.isNullOrBlank(from)) {
                                                from = message.optString("from");
                                            }
                                            String text = inner.optString("text");
                                            String messageId = inner.optString("id", relayId);
                                            Intrinsics.checkNotNull(from);
                                            if (Strings.isNullOrBlank(from)) {
                                                return;
                                            }
                                            Intrinsics.checkNotNull(text);
                                            if (Strings.isNullOrBlank(text) || nearStore.isBlocked(from)) {
                                                return;
                                            }
                                            nearbyController.registerPeerName(endpointId, from);
                                            String senderName = inner.optString("name");
                                            String alias = nearStore.registerEndpointAlias(endpointId, from, Strings.isNullOrBlank(senderName) ? null : senderName);
                                            String displayName = inner.optString("name", "Baobab");
                                            List<NearMessage> conversation = nearStore.loadConversation(alias);
                                            boolean duplicate = false;
                                            for (NearMessage stored : conversation) {
                                                if (Intrinsics.areEqual(stored.id, messageId)) {
                                                    duplicate = true;
                                                    break;
                                                }
                                            }
                                            Intrinsics.checkNotNull(messageId);
                                            nearStore.storeIncomingMessage(new NearMessage(messageId, alias, text, false, "near", 0L, true, false, null, null, null, null, null, null, null, null, null, alias, displayName, null, null, null, false, null, 16383904, null));
                                            JSONObject ack = new JSONObject().put("t", "ack").put("id", messageId).put("from", nearStore.loadProfile().userId);
                                            Intrinsics.checkNotNullExpressionValue(ack, "put(...)");
                                            nearbyController.sendPayload(endpointId, ack);
                                            if (duplicate) {
                                                return;
                                            }
                                            nearListener.onPayload(alias, text, messageId);
                                            return;
                                        }
                                        return;
                                    } else if ((NearMessenger.isExpired(message) || message.optInt("ttl", 0) <= 0 ? 0 : 1) == 0) {
                                        return;
                                    } else {
                                        NearProfile profile = nearStore.loadProfile();
                                        String lastHop = message.optString("lastHop");
                                        String ownId = profile.userId;
                                        if (NearStore.sameId(lastHop, ownId)) {
                                            return;
                                        }
                                        JSONObject forwarded = NearMessenger.withRelayHop(ownId, message);
                                        NearMessenger.queuePendingRelay(context, forwarded);
                                        for (String connected : nearbyController.connectedEndpoints) {
                                            if (!Intrinsics.areEqual(connected, endpointId)) {
                                                Intrinsics.checkNotNull(connected);
                                                nearbyController.sendPayload(connected, forwarded);
                                            }
                                        }
                                        nearListener.onConnected("Mesh · relay hop " + forwarded.optInt("hop"));
                                        return;
                                    }
                                } else {
                                    return;
                                }
                            case 1209689609:
                                if (kind.equals("profilePhoto")) {
                                    String from = message.optString("from");
                                    String encoded = message.optString("b64");
                                    Intrinsics.checkNotNull(from);
                                    if (!Strings.isNullOrBlank(from) && !Intrinsics.areEqual(from, nearStore.loadProfile().userId)) {
                                        Intrinsics.checkNotNull(encoded);
                                        if (Strings.isNullOrBlank(encoded)) {
                                            return;
                                        }
                                        byte[] photo;
                                        try {
                                            photo = Base64.decode(encoded, 0);
                                        } catch (Throwable th) {
                                            photo = null;
                                        }
                                        if (photo != null && photo.length >= 32 && photo.length <= 40000) {
                                            nearStore.savePeerPhoto(photo, from);
                                            nearListener.onPeersUpdated(nearbyController.peerList());
                                            return;
                                        }
                                        return;
                                    }
                                    return;
                                }
                                return;
                            case 2140235785:
                                if (kind.equals("mediaMeta")) {
                                    nearbyController.incomingPayloads.put(endpointId, message);
                                    return;
                                }
                                return;
                            default:
                                return;
                        }
                        // "friend" and "hello" carry the sender's profile.
                        String userId = message.optString("userId");
                        String name = message.optString("name", "Baobab");
                        String bio = message.optString("bio", "");
                        Intrinsics.checkNotNull(userId);
                        if (Strings.isNullOrBlank(userId)) {
                            return;
                        }
                        String pubKey = message.optString("pubKey");
                        ArrayChecks.storePublicKey(context, userId, Strings.isNullOrBlank(pubKey) ? null : pubKey);
                        nearbyController.registerPeerName(endpointId, userId);
                        String alias = nearStore.registerEndpointAlias(endpointId, userId, name);
                        Intrinsics.checkNotNull(name);
                        Intrinsics.checkNotNull(bio);
                        NearPeer peer = new NearPeer(endpointId, alias, name, bio, true);
                        peers.put(endpointId, peer);
                        nearStore.upsertFriend(new NearFriend(alias, name, null, bio, 0L, System.currentTimeMillis(), endpointId, 20, null));
                        nearListener.onPeersUpdated(nearbyController.peerList());
                        nearListener.onPeerFound(peer);
                        nearbyController.sendProfilePhoto(endpointId);
                        return;
                    }
                default:
                    PayloadManager transferManager = (PayloadManager) listener;
                    PayloadChunk original = (PayloadChunk) this.arg$2;
                    PayloadChunk update = new PayloadChunk();
                    update.payloadId = original.payloadId;
                    update.totalBytes = original.totalBytes;
                    update.bytesTransferred = original.bytesTransferred;
                    update.status = 2;
                    transferManager.handleTransferUpdate((String) this.arg$1, update);
                    return;
            }
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
