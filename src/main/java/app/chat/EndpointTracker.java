/*
 * Handles Nearby discovery events for the Mesh host. A found endpoint gets a NearPeer entry named
 * after a matching friend, or else after the advertised name, and the listener receives the
 * updated list. Unless the endpoint is already connected or requested, shouldYieldTo decides
 * whether this side posts a connect task after 350 ms or only reports that it waits. A lost
 * endpoint that is not connected has its request, name, peer and user-id entries removed, and the
 * list is republished.
 */
package app.chat;

import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo;
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * Nearby discovery callbacks: on endpoint found, either initiates the
 * connection after a short delay or waits for the peer to do so.
 */
public final class EndpointTracker extends EndpointDiscoveryCallback {
    public final Mesh host;

    public EndpointTracker(Mesh host) {
        this.host = host;
    }

    public void onEndpointFound(String endpointId, DiscoveredEndpointInfo info) {
        Intrinsics.checkNotNullParameter(endpointId, "endpointId");
        String endpointName = info.getEndpointName();
        Intrinsics.checkNotNullExpressionValue(endpointName, "getEndpointName(...)");
        // Takes the text after the first '|': "abc|Awa" gives "Awa", and a name with no '|' is
        // returned whole. "abc|" gives a blank result, so the full advertised name is used
        // instead.
        String name = StringsKt.substringAfter(endpointName, '|', endpointName);
        if (StringsKt.isBlank(name)) {
            name = info.getEndpointName();
            Intrinsics.checkNotNullExpressionValue(name, "getEndpointName(...)");
        }
        // If even the full name is blank, a fixed label is shown.
        String displayName = StringsKt.isBlank(name) ? "Baobab proche" : name;
        Mesh owner = host;
        String endpointName3 = info.getEndpointName();
        Intrinsics.checkNotNullExpressionValue(endpointName3, "getEndpointName(...)");
        // namesById keeps the raw advertised name, including any part before '|', which
        // shouldYieldTo later receives too.
        owner.namesById.put(endpointId, endpointName3);
        String friendName = null;
        // A null result means the endpoint has no known user id, so no friend lookup is made.
        String resolveEndpoint = owner.store.resolveEndpoint(endpointId);
        if (resolveEndpoint != null) {
            Iterator iterator = owner.store.loadFriends().iterator();
            Object match;
            // Linear search for the first saved friend with that user id. Its display name, when
            // found, takes precedence over the advertised one.
            while (true) {
                if (!iterator.hasNext()) {
                    match = null;
                    break;
                }
                match = iterator.next();
                if (Intrinsics.areEqual(((NearFriend) match).userId, resolveEndpoint)) {
                    break;
                }
            }
            NearFriend nearFriend = (NearFriend) match;
            if (nearFriend != null) {
                friendName = nearFriend.displayName;
            }
        }
        // Unresolved endpoints get a placeholder user id, e.g. endpoint "X1" becomes "pending:X1".
        // Finding the same endpoint again replaces the previous entry.
        NearPeer nearPeer = new NearPeer(endpointId, resolveEndpoint == null ? "pending:".concat(endpointId) : resolveEndpoint, friendName == null ? displayName : friendName, null, false, 8, null);
        owner.peers.put(endpointId, nearPeer);
        List peerList = owner.peerList();
        NearListener nearListener = owner.listener;
        nearListener.onPeersUpdated(peerList);
        // Skipping connected or already requested endpoints keeps a repeated discovery from
        // starting a second connection attempt.
        if (!owner.connectedEndpoints.contains(endpointId) && !owner.requested.contains(endpointId)) {
            String endpointName4 = info.getEndpointName();
            Intrinsics.checkNotNullExpressionValue(endpointName4, "getEndpointName(...)");
            // When shouldYieldTo is true, this side sends the request itself after 350 ms.
            // Otherwise it only reports that it is waiting for the peer.
            if (owner.shouldYieldTo(endpointName4)) {
                nearListener.onConnected("Vu " + displayName + " — j’initie le lien…");
                owner.handler.postDelayed(new EndpointRunnable(owner, endpointId, 2), 350L);
            } else {
                nearListener.onConnected("Vu " + displayName + " — j’attends son lien…");
            }
        }
    }

    public void onEndpointLost(String endpointId) {
        Intrinsics.checkNotNullParameter(endpointId, "endpointId");
        // Losing sight of a connected endpoint changes nothing here; its entries stay until the
        // connection itself ends.
        if (host.connectedEndpoints.contains(endpointId)) {
            return;
        }
        host.requested.remove(endpointId);
        host.namesById.remove(endpointId);
        NearPeer nearPeer = (NearPeer) host.peers.remove(endpointId);
        if (nearPeer != null) {
            String userId = nearPeer.userId;
            if (userId != null) {
                // Also removes the reverse mapping from user id to endpoint, including a
                // "pending:" placeholder key if that was the stored id.
                String remove = (String) host.endpointsByUserId.remove(userId);
            }
        }
        host.listener.onPeersUpdated(host.peerList());
    }
}
