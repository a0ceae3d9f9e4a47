/*
 * Handles the send button of a chat. It trims the composer text and stops if the text is empty. A
 * "group:" id is sent through sendGroupText. Any other id becomes a local message, which is then
 * tried over four transports in this order, stopping at the first that works: a direct mesh
 * endpoint with ack tracking, direct BLE, a relay to every connected mesh endpoint, and a BLE
 * relay write. Afterwards it clears the composer and the reply state, reopens the chat, shows a
 * toast for the outcome, and for messages pending online delivery starts a connection test.
 */
package app.chat;

import android.content.Context;
import android.bluetooth.BluetoothProfile;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.nordevex.baobab.NearRuntime;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import near.chat.NearMessenger;

import crypto.PacketSealer;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class SendMessageClickListener implements View.OnClickListener {
    public final EditText input;
    public final String peerId;
    public final String titleName;
    public final ChatActivity screen;

    public SendMessageClickListener(EditText editText, ChatActivity chatScreen, String peerId, String titleName) {
        this.input = editText;
        this.peerId = peerId;
        this.titleName = titleName;
        this.screen = chatScreen;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        try {
            EditText editText = this.input;
            String peerId = this.peerId;
            ChatActivity chatScreen = this.screen;
            String titleName = this.titleName;
            Editable editable = editText.getText();
            String raw;
            String messageText;
            // A null editable becomes empty text, and whitespace-only input trims to empty, so
            // nothing is sent in either case.
            if (editable != null && (raw = editable.toString()) != null) {
                messageText = StringsKt.trim(raw).toString();
            } else {
                messageText = null;
            }
            if (messageText == null) {
                messageText = "";
            }
            if (messageText.length() == 0) {
                return;
            }
            NearStore nearStore = chatScreen.store;
            AppCompatActivity host = chatScreen.activity;
            // The group path returns after starting its connection test, so the transports, the
            // composer reset and the toasts below do not run for groups.
            if (StringsKt.startsWith(peerId, "group:", false)) {
                String groupId = StringsKt.removePrefix(peerId, "group:");
                NearMessenger.sendGroupText(chatScreen.store, groupId, messageText, ChatActivity.replyTo, null, 16);
                NearMessenger.testConnection(host, nearStore, new PeerNameLambda(editText, chatScreen, peerId, titleName));
                return;
            }
            // Mesh and BLE are null when the host is not a NearRuntime or does not provide them;
            // with both null, only the pendingOnline outcome is left.
            NearRuntime runtime = host instanceof NearRuntime ? (NearRuntime) host : null;
            Mesh mesh = runtime != null ? runtime.nearMeshOrNull() : null;
            Ble nearBleOrNull = runtime != null ? runtime.nearBleOrNull() : null;
            NearMessage message = NearMessenger.createLocalMessage(chatScreen.store, peerId, messageText, ChatActivity.replyTo, null, 16);
            if (message != null) {
                String targetId = message.peerId;
                // The created message may carry a different peer id than the one asked for. From
                // here on everything uses targetId, and currentPeerId follows it.
                if (!Intrinsics.areEqual(targetId, peerId)) {
                    ChatActivity.currentPeerId = targetId;
                }
                // The endpoint is resolved again below and checked for null a second time before
                // use.
                boolean meshReachable = mesh != null && mesh.resolveEndpoint(targetId) != null;
                String id = message.id;
                long timestamp = message.createdAt;
                String text = message.text;

                // Direct delivery to a peer reachable on the mesh.
                boolean sentDirect = false;
                if (meshReachable) {
                    String endpoint = mesh.resolveEndpoint(targetId);
                    if (endpoint != null) {
                        JSONObject payload = new JSONObject().put("t", "chat").put("id", id).put("text", text)
                                .put("ts", timestamp);
                        NearStore meshMessenger = mesh.store;
                        // JSONObject.put returns the same object, so payload, withFrom, withName,
                        // withReplyId and full are all one object that gains keys.
                        JSONObject withFrom = payload.put("from", meshMessenger.selfIdentity().userId);
                        String address = meshMessenger.resolvePeerAddress(targetId);
                        // The "to" field uses the peer's resolved address, or targetId when that
                        // address is blank.
                        JSONObject withName = withFrom.put("to", StringsKt.isBlank(address) ? targetId : address)
                                .put("name", meshMessenger.selfIdentity().displayName);
                        String replyToId = message.replyToId;
                        JSONObject withReplyId = withName.put("replyToId", replyToId == null ? "" : replyToId);
                        String replyToText = message.replyToText;
                        JSONObject full = withReplyId.put("replyToText", replyToText == null ? "" : replyToText);
                        String address2 = meshMessenger.resolvePeerAddress(targetId);
                        String recipient = StringsKt.isBlank(address2) ? targetId : address2;
                        NearProfile identity = meshMessenger.selfIdentity();
                        // If wrapping fails and returns null, nothing is sent here and delivery
                        // falls through to BLE.
                        JSONObject wrapped = PacketSealer.wrap(mesh.context, recipient, identity.userId, full);
                        if (wrapped != null) {
                            ConcurrentHashMap pending = mesh.pendingAcks;
                            // The pending ack is recorded before sending and removed again if the
                            // send is refused. Only an accepted send schedules the 2-second
                            // follow-up and counts as direct.
                            pending.put(id, new PendingRadio(endpoint, wrapped, 1));
                            if (mesh.sendToEndpoint(endpoint, wrapped)) {
                                mesh.handler.postDelayed(new PairRunnable(mesh, 20, message), 2000L);
                                sentDirect = true;
                            } else {
                                pending.remove(id);
                            }
                        }
                    }
                }

                // Direct delivery over BLE.
                boolean sentBle = false;
                if (!sentDirect) {
                    boolean bleReachable = false;
                    if (nearBleOrNull != null) {
                        // With no target id, any BLE link counts as reachable: a connected
                        // central, or a connected GATT device. A throw from getConnectedDevices is
                        // caught and counts as no device.
                        if (targetId == null || StringsKt.isBlank(targetId)) {
                            if (!nearBleOrNull.connectedCentrals.isEmpty()) {
                                bleReachable = true;
                            } else {
                                Object connectedDevices;
                                try {
                                    // 7 = GATT profile
                                    connectedDevices = nearBleOrNull.manager.getConnectedDevices(BluetoothProfile.GATT);
                                } catch (Throwable throwable) {
                                    connectedDevices = ResultKt.createFailure(throwable);
                                }
                                Collection collection = (List) (connectedDevices instanceof Result.Failure ? null
                                        : connectedDevices);
                                bleReachable = !(collection == null ? EmptyList.INSTANCE : collection).isEmpty();
                            }
                        } else if (nearBleOrNull.addressFor(targetId) != null) {
                            bleReachable = true;
                        } else {
                            for (Object value : nearBleOrNull.peers.values()) {
                                NearPeer peer = (NearPeer) value;
                                if (Intrinsics.areEqual(peer.userId, targetId) && peer.connected) {
                                    bleReachable = true;
                                    break;
                                }
                            }
                        }
                    }
                    // sendChat is called only when BLE is reachable; a false return leads on to
                    // the relay paths.
                    sentBle = bleReachable && nearBleOrNull.sendChat(message);
                }

                // Relay through the mesh, then through BLE, when no direct link worked.
                boolean relayed = false;
                if (!sentDirect && !sentBle) {
                    boolean meshRelayed = false;
                    if (mesh != null) {
                        ConcurrentHashMap.KeySetView<String, ?> endpoints = mesh.connectedEndpoints;
                        if (!endpoints.isEmpty()) {
                            NearStore meshMessenger = mesh.store;
                            // Relay payloads carry no reply fields, unlike the direct mesh payload
                            // above.
                            String recipient = meshMessenger.resolvePeerAddress(targetId);
                            if (StringsKt.isBlank(recipient)) {
                                recipient = targetId;
                            }
                            NearProfile identity = meshMessenger.selfIdentity();
                            JSONObject payload = new JSONObject().put("t", "chat").put("id", id).put("text", text)
                                    .put("ts", timestamp);
                            String from = identity.userId;
                            JSONObject full = payload.put("from", from).put("to", recipient)
                                    .put("name", meshMessenger.selfIdentity().displayName);
                            Context context = mesh.context;
                            JSONObject wrapped = PacketSealer.wrap(context, recipient, from, full);
                            if (wrapped != null) {
                                JSONObject envelope = NearMessenger.buildEnvelope(id, from, recipient, wrapped, from);
                                // The id is remembered and the envelope queued before any send, so
                                // the envelope stays queued even if no endpoint accepts it.
                                // meshRelayed becomes true if at least one endpoint accepts.
                                NearMessenger.rememberSeenId(context, id);
                                NearMessenger.queuePendingRelay(context, envelope);
                                for (String endpoint : endpoints) {
                                    if (mesh.sendToEndpoint(endpoint, envelope)) {
                                        meshRelayed = true;
                                    }
                                }
                                if (meshRelayed) {
                                    meshMessenger.markInTransit(targetId, id);
                                    NearListener status = mesh.listener;
                                    status.setStatus("Mesh \u00b7 en transit");
                                    status.onMessageSent(id);
                                }
                            }
                        }
                    }
                    if (!meshRelayed) {
                        boolean bleRelayed = false;
                        if (nearBleOrNull != null) {
                            boolean anyConnected = false;
                            for (Object value : nearBleOrNull.peers.values()) {
                                if (((NearPeer) value).connected) {
                                    anyConnected = true;
                                    break;
                                }
                            }
                            boolean hasLink;
                            // A BLE link exists if any peer or central is connected, or GATT
                            // reports a connected device; only a SecurityException is caught here.
                            if (!anyConnected && nearBleOrNull.connectedCentrals.isEmpty()) {
                                Collection connectedDevices;
                                try {
                                    connectedDevices = nearBleOrNull.manager.getConnectedDevices(BluetoothProfile.GATT);
                                } catch (SecurityException e) {
                                    connectedDevices = null;
                                }
                                hasLink = connectedDevices != null && !connectedDevices.isEmpty();
                            } else {
                                hasLink = true;
                            }
                            if (hasLink) {
                                NearStore bleMessenger = nearBleOrNull.store;
                                String recipient = bleMessenger.resolvePeerAddress(targetId);
                                if (StringsKt.isBlank(recipient)) {
                                    recipient = targetId;
                                }
                                NearProfile identity = bleMessenger.selfIdentity();
                                JSONObject payload = new JSONObject().put("t", "chat").put("id", id)
                                        .put("text", text).put("ts", timestamp);
                                String from = identity.userId;
                                JSONObject full = payload.put("from", from).put("to", recipient)
                                        .put("name", bleMessenger.selfIdentity().displayName);
                                Context context = nearBleOrNull.ctx;
                                JSONObject wrapped = PacketSealer.wrap(context, recipient, from, full);
                                if (wrapped != null) {
                                    JSONObject envelope = NearMessenger.buildEnvelope(id, from, recipient, wrapped, from);
                                    NearMessenger.rememberSeenId(context, id);
                                    NearMessenger.queuePendingRelay(context, envelope);
                                    // The envelope is queued as UTF-8 JSON bytes, and the message
                                    // counts as relayed once it is queued, without any check that
                                    // it was delivered.
                                    byte[] bytes = envelope.toString().getBytes(StandardCharsets.UTF_8);
                                    nearBleOrNull.enqueueWrite(bytes, null);
                                    bleMessenger.markInTransit(targetId, id);
                                    StatusListener status = nearBleOrNull.listener;
                                    status.onConnected("Mesh BLE \u00b7 en transit");
                                    status.onDisconnected(id);
                                    bleRelayed = true;
                                }
                            }
                        }
                        relayed = bleRelayed;
                    } else {
                        relayed = true;
                    }
                }

                // These steps run for any created message, whether or not it was sent: clear the
                // composer, stop the typing signal, drop the reply, and reopen the chat on
                // targetId.
                editText.setText("");
                chatScreen.sendTyping(targetId, false);
                ChatActivity.replyTo = null;
                ChatActivity.refocusComposer = true;
                chatScreen.openChat(targetId, titleName, false);
                boolean pendingOnline = message.pendingOnline;
                // Toasts are checked in this order: direct, BLE, relay, pending online, and
                // finally no radio link. Direct and BLE show the same text.
                if (sentDirect) {
                    chatScreen.showToast("Diffus\u00e9 aux personnes en ligne");
                } else if (sentBle) {
                    chatScreen.showToast("Diffus\u00e9 aux personnes en ligne");
                } else if (relayed) {
                    chatScreen.showToast("Diffus\u00e9 \u00b7 mesh et personnes en ligne");
                } else if (pendingOnline) {
                    chatScreen.showToast("Diffusion aux personnes en ligne\u2026");
                } else {
                    chatScreen.showToast("Pas de lien radio \u2014 relancez le scan \u00e0 1\u20132 m");
                }
                // For a message pending online delivery, an offline host gets a toast suggesting a
                // BLE scan; otherwise a connection test runs with a PendingActionCallback for this
                // message.
                if (pendingOnline) {
                    if (!NearMessenger.isOnline(host)) {
                        chatScreen.showToast("Hors ligne \u2014 lancez le scan BLE \u00e0 1\u20132 m");
                    } else {
                        NearMessenger.testConnection(host, nearStore, new PendingActionCallback(message, titleName, chatScreen));
                    }
                }
            } else {
                chatScreen.showToast("Contact invalide \u2014 scannez l\u2019entourage ou collez l\u2019UUID complet");
            }
        } catch (Throwable throwable) {
            // Any throwable, checked ones included, is rethrown unchanged; it is not wrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions (e.g. from JSONObject.put) unchanged.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
