/*
 * Drives the mesh's Nearby link lifecycle against the shared Mesh state. On initiation the
 * endpoint's advertised name is stored in namesById and the link is accepted. The result then
 * either retries a dialled link, reports the failure, or records the endpoint as connected and
 * builds its NearPeer. A disconnection removes the endpoint from every per-endpoint map and set.
 * Each change to the peer set pushes mesh.peerList() to the listener, followed by a status text
 * through onConnected, and on a successful link the hello is sent before the stored relay
 * envelopes.
 */
package app.chat;


import com.google.android.gms.nearby.connection.ConnectionInfo;
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback;
import com.google.android.gms.nearby.connection.ConnectionResolution;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.text.StringsKt;
import near.chat.NearMessenger;

/**
 * The mesh's connection lifecycle: every offered link is accepted (both sides accept), an open
 * link marks the peer connected and gets our hello and the relay envelopes kept for later links,
 * a failed request is retried, a lost link removes the peer.
 */
public final class MeshConnectionCallback extends ConnectionLifecycleCallback {
    /**
     * Every callback reads and changes this Mesh's maps and sets; the callback keeps no state of
     * its own.
     */
    public final Mesh mesh;

    public MeshConnectionCallback(Mesh mesh) {
        this.mesh = mesh;
    }

    /**
     * Label for an endpoint: the text after the first '|' of its advertised name, or the whole
     * name when there is no '|' or that tail is blank, or a generic phone label when no name was
     * recorded. Examples: 'u42|Awa' gives 'Awa', 'Awa' gives 'Awa', and 'u42| ' gives 'u42| '.
     */
    private String label(String endpointId) {
        String name = mesh.namesById.get(endpointId);
        if (name == null) return "le téléphone";
        String tail = StringsKt.substringAfter(name, '|', name);
        return StringsKt.isBlank(tail) ? name : tail;
    }

    @Override
    public void onConnectionInitiated(String endpointId, ConnectionInfo info) {
        String endpointName = info.getEndpointName();
        // A null name keeps any earlier entry, so label can still use it.
        if (endpointName != null) mesh.namesById.put(endpointId, endpointName);
        mesh.listener.onConnected("Lien avec " + label(endpointId) + "…");
        // Payloads from this endpoint go to payloadCallback once the link opens. A failed accept
        // is handled by ConnectionErrorHandler on the main thread.
        mesh.nearbyClient.acceptConnection(endpointId, mesh.payloadCallback)
                .addOnFailureListener(TaskExecutors.MAIN_THREAD, new ConnectionErrorHandler(mesh, endpointId));
    }

    @Override
    public void onConnectionResult(String endpointId, ConnectionResolution resolution) {
        // remove reports whether we dialled this endpoint ourselves and clears that mark on every
        // outcome, whether it succeeded or failed.
        boolean dialled = mesh.requested.remove(endpointId);
        int code = resolution.getStatus().getStatusCode();
        // Already-connected is treated as success, so a link that was already up is still
        // registered.
        if (!resolution.getStatus().isSuccess() && code != ConnectionsStatusCodes.STATUS_ALREADY_CONNECTED_TO_ENDPOINT) {
            String error = code + ": " + ConnectionsStatusCodes.getStatusCodeString(code);
            // Only links we requested get a retry; a failed incoming link is only reported to the
            // user.
            if (dialled) {
                mesh.scheduleConnectRetry(endpointId, error);
            } else {
                mesh.listener.onConnected(Mesh.toFriendlyError(error));
            }
            return;
        }
        mesh.connectedEndpoints.add(endpointId);
        // A successful link resets the attempt count that the keep-alive compares with its limit.
        mesh.attempts.remove(endpointId);
        NearPeer known = mesh.peers.get(endpointId);
        // User id comes from the peer already known for this endpoint, then the store's endpoint
        // mapping, and otherwise a placeholder such as 'pending:ABCD'.
        String userId = known != null ? known.userId : mesh.store.resolveEndpoint(endpointId);
        if (userId == null) userId = "pending:" + endpointId;
        String name = known != null ? known.displayName : label(endpointId);
        String bio = known != null && known.bio != null ? known.bio : "";
        // The peer entry is replaced rather than merged, with connected set to true and a missing
        // bio turned into an empty string.
        mesh.peers.put(endpointId, new NearPeer(endpointId, userId, name, bio, true));
        mesh.listener.onPeersUpdated(mesh.peerList());
        mesh.listener.onConnected("Lié à " + name);
        mesh.sendHello(endpointId);
        // Relay envelopes that NearMessenger.queuePendingRelay keeps for the links that come up.
        JSONArray pending = NearMessenger.pendingRelays(mesh.context);
        for (int i = 0; i < pending.length(); i++) {
            JSONObject envelope = pending.optJSONObject(i);
            // Malformed or expired envelopes are skipped. The pending list is not cleared here, so
            // each new link receives the same envelopes again.
            if (envelope != null && !NearMessenger.isExpired(envelope)) mesh.sendPayload(endpointId, envelope);
        }
    }

    @Override
    public void onDisconnected(String endpointId) {
        // The label is read before namesById loses the entry; read later, it would always be the
        // generic phone label.
        String name = label(endpointId);
        mesh.connectedEndpoints.remove(endpointId);
        mesh.requested.remove(endpointId);
        mesh.profileSent.remove(endpointId);
        mesh.namesById.remove(endpointId);
        mesh.incomingHeaders.remove(endpointId);
        for (Map.Entry<String, String> entry : mesh.endpointsByUserId.entrySet()) {
            if (endpointId.equals(entry.getValue())) mesh.endpointsByUserId.remove(entry.getKey());
        }
        mesh.peers.remove(endpointId);
        mesh.listener.onPeersUpdated(mesh.peerList());
        mesh.listener.onConnected("Lien perdu avec " + name);
    }
}
