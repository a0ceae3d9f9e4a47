/*
 * An immutable value pairing a peer with a circle centred on x, y with the given radius. Equality,
 * hashing and the text form cover all four fields.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class HitSlot {

    public final NearPeer peer;

    public final float x;

    public final float y;

    public final float radius;

    public HitSlot(NearPeer peer, float x, float y, float radius) {
        Intrinsics.checkNotNullParameter(peer, "peer");
        this.peer = peer;
        this.x = x;
        this.y = y;
        this.radius = radius;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HitSlot)) {
            return false;
        }
        HitSlot hitSlot = (HitSlot) other;
        if (!Intrinsics.areEqual(this.peer, hitSlot.peer)) {
            return false;
        }
        // Float.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike ==.
        if (Float.compare(this.x, hitSlot.x) != 0) {
            return false;
        }
        if (Float.compare(this.y, hitSlot.y) != 0) {
            return false;
        }
        return Float.compare(this.radius, hitSlot.radius) == 0;
    }

    public final int hashCode() {
        // Folds peer, x, y and radius in that order, multiplying the running value by 31 before
        // each new field is added.
        return Float.hashCode(this.radius) + ((Float.hashCode(this.y) + ((Float.hashCode(this.x) + (this.peer.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "HitSlot(peer=" + this.peer + ", x=" + this.x + ", y=" + this.y + ", radius=" + this.radius + ")";
    }
}
