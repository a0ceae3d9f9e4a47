/*
 * Receives Nearby Connections payloads for the mesh chat and turns them into store updates, peer
 * entries and NearListener callbacks on the shared Mesh host. Bytes payloads are parsed as one
 * JSON object in the host's charset and dispatched on its "t" field: profiles, typing, chat,
 * relays, acks, call signals, gallery and profile photos, pings and media headers. File payloads
 * take two steps: a "mediaMeta" packet leaves its header in incomingHeaders for the sender's
 * endpoint, the file is parked in incomingPayloads, and only the SUCCESS transfer update joins
 * them and stores the message. The same update path also completes outgoing files recorded in
 * filePayloads.
 */
package app.chat;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.nearby.connection.Payload;
import com.google.android.gms.nearby.connection.PayloadCallback;
import com.google.android.gms.nearby.connection.PayloadTransferUpdate;

import crypto.PacketSealer;
import near.chat.NearMessenger;
import kotlin.collections.CollectionsKt;
import kotlin.ResultKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NearPayloadHandler extends PayloadCallback {
    /**
     * host owns all state read and written here.
     */
    public final Mesh host;

    public NearPayloadHandler(Mesh nearbyController) {
        this.host = nearbyController;
    }

    /** A file payload waits for its SUCCESS update; a bytes payload is one JSON packet of the mesh. */
    @Override
    public void onPayloadReceived(String endpointId, Payload payload) {
        try {
            Intrinsics.checkNotNullParameter(endpointId, "endpointId");
            Intrinsics.checkNotNullParameter(payload, "payload");
            Mesh nearbyController = this.host;
            int type = payload.getType();
            if (type == 2) {
                // Kept by payload id until handleTransferUpdate removes it on SUCCESS; nothing is
                // stored yet.
                nearbyController.incomingPayloads.put(Long.valueOf(payload.getId()), payload);
                return;
            } else {
                byte[] bytes;
                // Only bytes payloads with content continue; any other type is ignored.
                if (type != 1 || (bytes = payload.asBytes()) == null) {
                    return;
                }
                JSONObject message;
                // Undecodable bytes or invalid JSON yield null and the packet is dropped without
                // an error.
                try {
                    message = new JSONObject(new String(bytes, nearbyController.charset));
                } catch (Throwable th) {
                    message = null;
                }
                if (message == null) {
                    return;
                }
                // optString gives an empty string for a missing "t", which matches no case and
                // ends in default.
                String kind = message.optString("t");
                if (kind == null) {
                    return;
                }
                ConcurrentHashMap peers = nearbyController.peers;
                Context context = nearbyController.context;
                NearListener nearListener = nearbyController.listener;
                NearStore nearStore = nearbyController.store;
                // Cases switch on the hash of "t" and confirm with equals, so another string with
                // the same hash still returns; "friend" and "hello" break out to the profile
                // handling after the switch, every other kind returns inside it.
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
                            // A blank "to" is treated as no target, so such a typing event is
                            // accepted.
                            if (to == null || StringsKt.isBlank(to)) {
                                to = null;
                            }
                            // A typing packet without "on" counts as typing started.
                            boolean on = message.optBoolean("on", true);
                            Intrinsics.checkNotNull(from);
                            // Typing events addressed to someone else are ignored.
                            if (from == null || StringsKt.isBlank(from) || (to != null && !StringsKt.isBlank(to) && !NearStore.sameIdentity(to, nearStore.loadProfile().userId))) {
                                return;
                            }
                            // The sender's name is registered for this endpoint, and the resulting
                            // alias, not the raw sender id, is passed with the typing flag to
                            // onAccepted.
                            nearbyController.registerPeerName(endpointId, from);
                            nearListener.onAccepted(nearStore.registerEndpointAlias(endpointId, from, null), on);
                            return;
                        }
                        return;
                    case -196315310:
                        if (kind.equals("gallery")) {
                            String from = message.optString("from");
                            Intrinsics.checkNotNull(from);
                            if (from == null || StringsKt.isBlank(from)) {
                                return;
                            }
                            // Records which endpoint reaches this sender, even when the packet
                            // then carries no photos.
                            nearbyController.endpointsByUserId.put(from, endpointId);
                            JSONArray photos = message.optJSONArray("photos");
                            if (photos == null) {
                                return;
                            }
                            ArrayList savedPaths = new ArrayList();
                            // Each entry must be an object with a non-blank "b64" string; entries
                            // that fail to decode are skipped one by one.
                            int length = photos.length();
                            for (int index = 0; index < length; index++) {
                                JSONObject photo = photos.optJSONObject(index);
                                if (photo != null) {
                                    String encoded = photo.optString("b64");
                                    Intrinsics.checkNotNull(encoded);
                                    if (encoded != null && !StringsKt.isBlank(encoded)) {
                                        byte[] image;
                                        try {
                                            image = Base64.decode(encoded, 0);
                                        } catch (Throwable th) {
                                            image = null;
                                        }
                                        if (image != null) {
                                            // Cache name from the first 8 characters of the sender
                                            // id and the photo's index, e.g. sender abcdef123456
                                            // and index 2 give near-gal-abcdef12-2 with extension
                                            // jpg.
                                            String savedPath = nearStore.saveMediaCache(image, "near-gal-" + StringsKt.take(from, 8) + "-" + index, "jpg");
                                            savedPaths.add(savedPath);
                                            // Photos are also copied into the own profile gallery
                                            // until it holds 10 paths; the profile is loaded again
                                            // for each photo.
                                            if (nearStore.loadProfile().galleryPaths.size() < 10) {
                                                List<String> gallery = nearStore.loadProfile().galleryPaths;
                                                if (gallery.size() < 10) {
                                                    File file = new File(savedPath);
                                                    if (file.isFile()) {
                                                        // The copy is named by the current time in
                                                        // milliseconds and may not overwrite an existing
                                                        // file.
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
                            // Only a gallery with at least one decoded photo is announced; the
                            // status text uses the packet's "name" or the first 6 characters of
                            // the sender id, plus the count, e.g. "(3)" for three photos.
                            if (!savedPaths.isEmpty()) {
                                nearListener.onFilesReady(from, savedPaths);
                                StringBuilder summary = new StringBuilder("Galerie reçue de ");
                                summary.append(message.optString("name", StringsKt.take(from, 6)));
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
                            if (messageId == null || StringsKt.isBlank(messageId)) {
                                return;
                            }
                            // The acked id leaves pendingRetries first, then every stored
                            // conversation is searched for it.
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
                                // Only a conversation containing the id is rewritten; the list is
                                // rebuilt in order with the matching message swapped for a copy
                                // carrying the arguments given here.
                                if (found) {
                                    int sizeOf = CollectionsKt.collectionSizeOrDefault(messages, 10);
                                    ArrayList updated = new ArrayList(sizeOf);
                                    for (NearMessage stored : messages) {
                                        if (Intrinsics.areEqual(stored.id, messageId)) {
                                            stored = NearMessage.copy(stored, null, "near", true, false, null, null, null, null, 16777135);
                                        }
                                        updated.add(stored);
                                    }
                                    nearStore.saveMessages(peerId, updated);
                                }
                            }
                            // Both callbacks fire even when no stored message had this id;
                            // onDisconnected receives the message id.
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
                        // A call signal without "from" takes the user id of the peer already known
                        // for this endpoint, or an empty string.
                        String callerId = message.optString("from");
                        if (callerId == null || StringsKt.isBlank(callerId)) {
                            NearPeer knownPeer = (NearPeer) peers.get(endpointId);
                            if (knownPeer != null) {
                                String knownUserId = knownPeer.userId;
                                callerId = knownUserId == null ? "" : knownUserId;
                            } else {
                                callerId = "";
                            }
                        }
                        // A "call" packet still without a caller is dropped, while "callAudio"
                        // goes on with an empty caller id.
                        if ((callerId == null || StringsKt.isBlank(callerId)) && Intrinsics.areEqual(message.optString("t"), "call")) {
                            return;
                        }
                        nearbyController.registerPeerName(endpointId, callerId);
                        String callAlias = nearStore.registerEndpointAlias(endpointId, callerId, null);
                        // The resolved caller is written into "from" only when the key was absent;
                        // a present but blank value stays as it was.
                        if (!message.has("from")) {
                            message.put("from", callerId);
                        }
                        // handleSignal gets the registered alias as peer id, the packet and the
                        // own user id.
                        NearCallController.handleSignal(callAlias, message, nearStore.loadProfile().userId);
                        return;
                    case 3052376:
                        if (kind.equals("chat")) {
                            String from = message.optString("from");
                            String text = message.optString("text");
                            // A chat without "id" gets a random UUID, so it can never match a
                            // stored message as a duplicate.
                            String messageId = message.optString("id", UUID.randomUUID().toString());
                            String to = message.optString("to");
                            if (to == null || StringsKt.isBlank(to)) {
                                to = null;
                            }
                            Intrinsics.checkNotNull(from);
                            if (from != null && !StringsKt.isBlank(from)) {
                                Intrinsics.checkNotNull(text);
                                // Dropped when the text is empty, the sender is the own identity
                                // or the sender is blocked.
                                if (text == null || StringsKt.isBlank(text) || NearStore.sameIdentity(from, nearStore.loadProfile().userId) || nearStore.isBlocked(from)) {
                                    return;
                                }
                                // broadcast is accepted as the int 1 or the boolean true;
                                // broadcasts and chats addressed to another identity are both
                                // ignored here.
                                boolean broadcast = message.optInt("broadcast", 0) == 1 || message.optBoolean("broadcast", false);
                                if (broadcast || (to != null && !StringsKt.isBlank(to) && !NearStore.sameIdentity(to, nearStore.loadProfile().userId))) {
                                    return;
                                }
                                // The endpoint is tied to the sender through registerPeerName and
                                // registerEndpointAlias before the peer entry is rebuilt.
                                nearbyController.registerPeerName(endpointId, from);
                                String senderName = message.optString("name");
                                String alias = nearStore.registerEndpointAlias(endpointId, from, senderName == null || StringsKt.isBlank(senderName) ? null : senderName);
                                NearPeer knownPeer = (NearPeer) peers.get(endpointId);
                                String fallbackName;
                                // Display name comes from the packet's "name", else the name
                                // already shown for this endpoint, else a fixed default.
                                if (knownPeer == null || (fallbackName = knownPeer.displayName) == null) {
                                    fallbackName = "Baobab";
                                }
                                String displayName = message.optString("name", fallbackName);
                                Intrinsics.checkNotNull(displayName);
                                // The endpoint's peer entry is replaced with the alias and that
                                // name, and the friend record is upserted with the current time
                                // and this endpoint.
                                peers.put(endpointId, new NearPeer(endpointId, alias, displayName, null, true, 8, null));
                                long now = System.currentTimeMillis();
                                nearStore.upsertFriend(new NearFriend(alias, displayName, null, null, 0L, now, endpointId, 28, null));
                                List<NearMessage> conversation = nearStore.conversationMessages(alias);
                                // The duplicate check runs before storeIncoming, so it sees only
                                // messages stored earlier.
                                boolean duplicate = false;
                                for (NearMessage stored : conversation) {
                                    if (Intrinsics.areEqual(stored.id, messageId)) {
                                        duplicate = true;
                                        break;
                                    }
                                }
                                Intrinsics.checkNotNull(messageId);
                                // The message is stored and acknowledged even when it is a
                                // duplicate, so the sender's ack branch above can clear its retry;
                                // only onPayload is skipped.
                                nearStore.storeIncoming(new NearMessage(messageId, alias, text, false, "near", 0L, true, false, null, null, null, null, null, null, null, null, null, alias, displayName, null, null, null, false, null, 16383904, null));
                                JSONObject ack = new JSONObject().put("t", "ack").put("id", messageId).put("from", nearStore.loadProfile().userId);
                                Intrinsics.checkNotNullExpressionValue(ack, "put(...)");
                                nearbyController.sendPayload(endpointId, ack);
                                if (!duplicate) {
                                            nearListener.onPayload(alias, text, messageId);
                                }
                                // The peer list is published for every accepted chat, duplicate or
                                // not.
                                nearListener.onPeersUpdated(nearbyController.peerList());
                            }
                        }
                        return;
                    case 3441010:
                    case 3446776:
                        if (!kind.equals("ping") && !kind.equals("pong")) {
                            return;
                        }
                        // A ping is answered on the same endpoint with a pong carrying the own
                        // user id; a received pong needs no further action.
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
                            if (relayId == null || StringsKt.isBlank(relayId)) {
                                return;
                            }
                            Intrinsics.checkNotNull(to);
                            // A relay needs a non-blank id and target, must pass rememberSeenId
                            // and must not be expired; rememberSeenId is called before isExpired,
                            // so it also sees relays then dropped as expired.
                            if (to == null || StringsKt.isBlank(to) || !NearMessenger.rememberSeenId(context, relayId) || NearMessenger.isExpired(message)) {
                                return;
                            }
                            if (NearStore.sameIdentity(to, nearStore.loadProfile().userId)) {
                                // For the own identity the inner "payload" is unwrapped; sealed
                                // packets go to handleChatMessage, plain chats are stored below,
                                // anything else is dropped.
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
                                    // The inner sender falls back to the relay's own "from", and
                                    // the message id to the relay id.
                                    String from = inner.optString("from");
                                    if (from == null || StringsKt.isBlank(from)) {
                                        from = message.optString("from");
                                    }
                                    String text = inner.optString("text");
                                    String messageId = inner.optString("id", relayId);
                                    Intrinsics.checkNotNull(from);
                                    if (from == null || StringsKt.isBlank(from)) {
                                        return;
                                    }
                                    Intrinsics.checkNotNull(text);
                                    if (text == null || StringsKt.isBlank(text) || nearStore.isBlocked(from)) {
                                        return;
                                    }
                                    nearbyController.registerPeerName(endpointId, from);
                                    String senderName = inner.optString("name");
                                    String alias = nearStore.registerEndpointAlias(endpointId, from, senderName == null || StringsKt.isBlank(senderName) ? null : senderName);
                                    // The display name uses the inner "name" or a fixed default;
                                    // the peer map is not updated for relayed chats.
                                    String displayName = inner.optString("name", "Baobab");
                                    List<NearMessage> conversation = nearStore.conversationMessages(alias);
                                    boolean duplicate = false;
                                    for (NearMessage stored : conversation) {
                                        if (Intrinsics.areEqual(stored.id, messageId)) {
                                            duplicate = true;
                                            break;
                                        }
                                    }
                                    Intrinsics.checkNotNull(messageId);
                                    nearStore.storeIncoming(new NearMessage(messageId, alias, text, false, "near", 0L, true, false, null, null, null, null, null, null, null, null, null, alias, displayName, null, null, null, false, null, 16383904, null));
                                    // As with direct chats, the ack goes back to the endpoint that
                                    // delivered the relay, and a duplicate only skips onPayload.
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
                                // The profile is loaded once for both the lastHop comparison and
                                // the hop stamp.
                                NearProfile profile = nearStore.loadProfile();
                                String lastHop = message.optString("lastHop");
                                String ownId = profile.userId;
                                // A relay whose lastHop is the own identity has come back and is
                                // dropped.
                                if (NearStore.sameIdentity(lastHop, ownId)) {
                                    return;
                                }
                                // The hop-stamped copy is passed to queuePendingRelay and sent now
                                // to every connected endpoint except the one it arrived from.
                                JSONObject forwarded = NearMessenger.withRelayHop(ownId, message);
                                NearMessenger.queuePendingRelay(context, forwarded);
                                for (String connected : nearbyController.connectedEndpoints) {
                                    if (!Intrinsics.areEqual(connected, endpointId)) {
                                        Intrinsics.checkNotNull(connected);
                                        nearbyController.sendPayload(connected, forwarded);
                                    }
                                }
                                // The status shows the hop count read from the stamped copy.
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
                            // Own photos are skipped by plain equality of ids, not by
                            // sameIdentity.
                            if (from != null && !StringsKt.isBlank(from) && !Intrinsics.areEqual(from, nearStore.loadProfile().userId)) {
                                Intrinsics.checkNotNull(encoded);
                                if (encoded == null || StringsKt.isBlank(encoded)) {
                                    return;
                                }
                                byte[] photo;
                                try {
                                    photo = Base64.decode(encoded, 0);
                                } catch (Throwable th) {
                                    photo = null;
                                }
                                // The decoded photo must be 32 to 40000 bytes long; e.g. 50000
                                // bytes is ignored without a message.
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
                            // Each endpoint keeps only its latest header: a second mediaMeta
                            // before the file completes replaces the first.
                            nearbyController.incomingHeaders.put(endpointId, message);
                            return;
                        }
                        return;
                    default:
                        return;
                }
                // "friend" and "hello" carry the sender's profile.
                String userId = message.optString("userId");
                // A missing name or bio falls back to a default; a blank userId ends here.
                String name = message.optString("name", "Baobab");
                String bio = message.optString("bio", "");
                Intrinsics.checkNotNull(userId);
                if (userId == null || StringsKt.isBlank(userId)) {
                    return;
                }
                String pubKey = message.optString("pubKey");
                // A blank or absent public key is stored as null for this user.
                PacketSealer.storePublicKey(context, userId, pubKey == null || StringsKt.isBlank(pubKey) ? null : pubKey);
                nearbyController.registerPeerName(endpointId, userId);
                String alias = nearStore.registerEndpointAlias(endpointId, userId, name);
                Intrinsics.checkNotNull(name);
                Intrinsics.checkNotNull(bio);
                // The peer entry replaces any previous one for this endpoint, and the friend
                // record is upserted with the current time.
                NearPeer peer = new NearPeer(endpointId, alias, name, bio, true);
                peers.put(endpointId, peer);
                nearStore.upsertFriend(new NearFriend(alias, name, null, bio, 0L, System.currentTimeMillis(), endpointId, 20, null));
                nearListener.onPeersUpdated(nearbyController.peerList());
                // Listeners hear of the new list before onPeerFound, then the own profile photo is
                // sent back to the endpoint.
                nearListener.onPeerFound(peer);
                nearbyController.sendProfilePhoto(endpointId);
                return;
            }
        } catch (Throwable th) {
            // Any throwable, including a checked JSONException from put, leaves the callback
            // unwrapped.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions such as JSONException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The generic cast is erased, so no check happens; the RuntimeException return type is
        // never produced.
        throw (T) thrown;
    }

    @Override
    public void onPayloadTransferUpdate(String endpointId, PayloadTransferUpdate update) {
        handleTransferUpdate(endpointId, update);
    }

    /**
     * Only SUCCESS updates (status 1) go further. An id found in filePayloads is an outgoing file;
     * anything else is looked up among incoming payloads.
     */
    public final void handleTransferUpdate(String endpointId, PayloadTransferUpdate update) {
        Intrinsics.checkNotNullParameter(endpointId, "endpointId");
        Intrinsics.checkNotNullParameter(update, "update");
        if (update.getStatus() != 1) {
            return;
        }
        // A SUCCESS id is first looked up among outgoing files; the header is removed so each file
        // completes once.
        JSONObject sentHeader = (JSONObject) this.host.filePayloads.remove(Long.valueOf(update.getPayloadId()));
        if (sentHeader != null) {
            String sentId = sentHeader.optString("id");
            String peerCanon = sentHeader.optString("peerCanon");
            Intrinsics.checkNotNull(sentId);
            // The sent message is marked and reported only when its header holds a non-blank id
            // and peerCanon; either way the update ends here.
            if (!StringsKt.isBlank(sentId)) {
                Intrinsics.checkNotNull(peerCanon);
                if (!StringsKt.isBlank(peerCanon)) {
                    this.host.store.markMessageRead(peerCanon, sentId);
                    this.host.listener.onMessageSent(sentId);
                    this.host.listener.onStatus("Fichier Near envoyé");
                }
            }
            return;
        }
        // Removed before the header check, so a file arriving without a prior mediaMeta header is
        // discarded for good.
        Payload payload = (Payload) this.host.incomingPayloads.remove(Long.valueOf(update.getPayloadId()));
        if (payload == null) {
            return;
        }
        // The header is read with get, not remove, so it stays in incomingHeaders until a later
        // mediaMeta from this endpoint replaces it.
        JSONObject header = (JSONObject) this.host.incomingHeaders.get(endpointId);
        if (header == null) {
            return;
        }
        // A payload that is not a file, or has no java.io.File view, ends the update.
        Payload.File payloadFile = payload.asFile();
        if (payloadFile == null) {
            return;
        }
        File file = payloadFile.asJavaFile();
        if (file == null) {
            return;
        }
        // A header without "id" gets a random UUID; a blank sender drops the file.
        String messageId = header.optString("id", UUID.randomUUID().toString());
        String from = header.optString("from");
        Intrinsics.checkNotNull(from);
        if (StringsKt.isBlank(from)) {
            return;
        }
        // kind defaults to "file", mime to application/octet-stream and the sender name to a fixed
        // default.
        String kind = header.optString("kind", "file");
        String mime = header.optString("mime", "application/octet-stream");
        String senderName = header.optString("name", "Baobab");
        String text = header.optString("text");
        // A blank caption is replaced by a label for audio, image or any other kind.
        if (StringsKt.isBlank(text)) {
            if (Intrinsics.areEqual(kind, "audio")) {
                text = "🎤 Vocal";
            } else if (Intrinsics.areEqual(kind, "image")) {
                text = "🖼 Photo";
            } else {
                text = "📎 Fichier";
            }
        }
        // The sender is registered for this endpoint before its alias becomes the conversation id.
        this.host.registerPeerName(endpointId, from);
        String conversationId = this.host.store.registerEndpointAlias(endpointId, from, senderName);
        Intrinsics.checkNotNull(mime);
        String extension;
        // The cache extension follows only the MIME prefix, e.g. audio/ogg gives m4a and
        // text/plain gives bin.
        if (StringsKt.startsWith(mime, "image/", false)) {
            extension = "jpg";
        } else if (StringsKt.startsWith(mime, "audio/", false)) {
            extension = "m4a";
        } else if (StringsKt.startsWith(mime, "video/", false)) {
            extension = "mp4";
        } else {
            extension = "bin";
        }
        Object readResult;
        try {
            // readBytes is wrapped into a Result: a read failure becomes Result.Failure, maps to
            // null and ends the update.
            readResult = FilesKt.readBytes(file);
        } catch (Throwable th) {
            readResult = ResultKt.createFailure(th);
        }
        byte[] bytes = (byte[]) ((readResult instanceof kotlin.Result.Failure) ? null : readResult);
        if (bytes == null) {
            return;
        }
        Intrinsics.checkNotNull(messageId);
        // saveMediaCache runs before the duplicate check, so it is called for a repeated file too.
        String mediaPath = this.host.store.saveMediaCache(bytes, messageId, extension);
        List conversation = this.host.store.conversationMessages(conversationId);
        // skip messages that are already stored
        for (Object message : conversation) {
            if (Intrinsics.areEqual(((NearMessage) message).id, messageId)) {
                return;
            }
        }
        Intrinsics.checkNotNull(kind);
        String fileName = header.optString("fileName");
        // Size defaults to the number of bytes read when the header has none.
        Long size = header.optLong("size", bytes.length);
        this.host.store.storeIncoming(new NearMessage(messageId, conversationId, text, false, "near", 0L, true, false, kind, messageId, mime, fileName, size, mediaPath, null, null, null, conversationId, senderName, null, null, null, false, null, 16367776, null));
        // The listener then gets the conversation id, caption and message id, followed by a status
        // text.
        this.host.listener.onPayload(conversationId, text, messageId);
        this.host.listener.onStatus("Fichier Near reçu");
    }
}
