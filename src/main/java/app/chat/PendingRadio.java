/*
 * A value record pairing a radio endpoint id with a JSON payload and a try count. Unlike the other
 * fields, tries can be changed after construction, and it takes part in equality and hashing.
 */
package app.chat;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class PendingRadio {

    public final String endpointId;

    public final JSONObject json;

    /**
     * Changing tries changes hashCode, so a record altered while held as a key in a hash-based
     * collection can no longer be found there.
     */
    public int tries;

    public PendingRadio(String endpointId, JSONObject json, int tries) {
        Intrinsics.checkNotNullParameter(endpointId, "endpointId");
        Intrinsics.checkNotNullParameter(json, "json");
        this.endpointId = endpointId;
        this.json = json;
        this.tries = tries;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PendingRadio)) {
            return false;
        }
        PendingRadio pendingRadio = (PendingRadio) other;
        // org.json.JSONObject does not override equals, so two records match only when they hold
        // the same JSONObject instance.
        return Intrinsics.areEqual(this.endpointId, pendingRadio.endpointId) && Intrinsics.areEqual(this.json, pendingRadio.json) && this.tries == pendingRadio.tries;
    }

    public final int hashCode() {
        return Integer.hashCode(this.tries) + ((this.json.hashCode() + (this.endpointId.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return "PendingRadio(endpointId=" + this.endpointId + ", json=" + this.json + ", tries=" + this.tries + ")";
    }
}
