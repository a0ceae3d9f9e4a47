/*
 * Describes a nearby friend by transport endpoint id, user id, display name, bio and connection
 * flag. The mask constructor supplies an empty bio and a false connected flag on request. copy
 * builds a new peer from an existing one, choosing each field by a mask bit. Equality and hashing
 * cover all five fields, so a change to connected alone makes two entries unequal.
 */
package app.chat;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/** Un ami visible autour (annuaire nearby). */
public final class NearPeer {
    public final String endpointId;
    public final String userId;
    public final String displayName;
    public final String bio;
    public final boolean connected;

    public NearPeer(
            @NotNull String endpointId,
            @NotNull String userId,
            @NotNull String displayName,
            @NotNull String bio,
            boolean connected) {
        Intrinsics.checkNotNullParameter(endpointId, "endpointId");
        Intrinsics.checkNotNullParameter(userId, "userId");
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        Intrinsics.checkNotNullParameter(bio, "bio");
        this.endpointId = endpointId;
        this.userId = userId;
        this.displayName = displayName;
        this.bio = bio;
        this.connected = connected;
    }

    public NearPeer(
            String endpointId,
            String userId,
            String displayName,
            String bio,
            boolean connected,
            int mask,
            DefaultConstructorMarker marker) {
        // Bit 0x08 replaces bio with "" and bit 0x10 forces connected to false; mask 0x18 sets
        // both, while the first three arguments always pass through.
        this(endpointId, userId, displayName, (mask & 8) != 0 ? "" : bio, (mask & 0x10) != 0 ? false : connected);
    }

    /** Copie : chaque bit posé dans mask reprend la valeur du champ de peer. */
    public static NearPeer copy(NearPeer peer, String userId, String displayName, String bio, boolean connected, int mask) {
        // A set mask bit keeps that field from peer, and a clear bit takes the argument. For
        // example, mask 0x06 keeps peer's userId and displayName and takes bio and connected from
        // the arguments. No endpoint id is taken, so the copy keeps peer's whatever bit 0x01 says.
        String endpointId = peer.endpointId;
        String newUserId = (mask & 2) != 0 ? peer.userId : userId;
        String newDisplayName = (mask & 4) != 0 ? peer.displayName : displayName;
        String newBio = (mask & 8) != 0 ? peer.bio : bio;
        boolean newConnected = (mask & 0x10) != 0 ? peer.connected : connected;
        // These checks run after the mask has chosen each value, so a clear bit paired with a null
        // argument throws before any peer is built.
        Intrinsics.checkNotNullParameter(endpointId, "endpointId");
        Intrinsics.checkNotNullParameter(newUserId, "userId");
        Intrinsics.checkNotNullParameter(newDisplayName, "displayName");
        Intrinsics.checkNotNullParameter(newBio, "bio");
        return new NearPeer(endpointId, newUserId, newDisplayName, newBio, newConnected);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NearPeer)) {
            return false;
        }
        NearPeer other = (NearPeer) o;
        if (!Intrinsics.areEqual(endpointId, other.endpointId)) {
            return false;
        }
        if (!Intrinsics.areEqual(userId, other.userId)) {
            return false;
        }
        if (!Intrinsics.areEqual(displayName, other.displayName)) {
            return false;
        }
        if (!Intrinsics.areEqual(bio, other.bio)) {
            return false;
        }
        return connected == other.connected;
    }

    @Override
    public final int hashCode() {
        int result = endpointId.hashCode() * 31;
        int withUserId = (result + userId.hashCode()) * 31;
        int withDisplayName = (withUserId + displayName.hashCode()) * 31;
        int withBio = (withDisplayName + bio.hashCode()) * 31;
        // Boolean.hashCode gives 1231 for true and 1237 for false, so flipping only connected
        // changes the hash by 6.
        return Boolean.hashCode(connected) + withBio;
    }

    @Override
    public final String toString() {
        return "NearPeer(endpointId=" + endpointId + ", userId=" + userId + ", displayName=" + displayName
                + ", bio=" + bio + ", connected=" + connected + ")";
    }
}
