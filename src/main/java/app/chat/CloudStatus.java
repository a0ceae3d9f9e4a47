/*
 * Immutable value pairing an ok flag and a required status string with an optional message and an
 * optional expiry timestamp. Equality, hashing and the text form all cover all four fields.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CloudStatus {

    public final boolean ok;

    public final String status;

    public final String message;

    public final Long expiresAt;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CloudStatus)) {
            return false;
        }
        CloudStatus cloudStatus = (CloudStatus) other;
        if (this.ok != cloudStatus.ok) {
            return false;
        }
        return Intrinsics.areEqual(this.status, cloudStatus.status) && Intrinsics.areEqual(this.message, cloudStatus.message) && Intrinsics.areEqual(this.expiresAt, cloudStatus.expiresAt);
    }

    @Override
    public final int hashCode() {
        int hash = Boolean.hashCode(this.ok) * 31;
        // status is checked non-null in the constructor, so it is hashed directly, while message
        // and expiresAt each contribute 0 when null.
        int statusHash = (hash + this.status.hashCode()) * 31;
        String message = this.message;
        int messageHash = (statusHash + (message == null ? 0 : message.hashCode())) * 31;
        Long expiresAt = this.expiresAt;
        return messageHash + (expiresAt != null ? expiresAt.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "CloudStatus(ok=" + this.ok + ", status=" + this.status + ", message=" + this.message + ", expiresAt=" + this.expiresAt + ")";
    }

    public CloudStatus(boolean ok, String status, String message, Long expiresAt) {
        // A null status throws here, before any field is assigned.
        Intrinsics.checkNotNullParameter(status, "status");
        this.ok = ok;
        this.status = status;
        this.message = message;
        this.expiresAt = expiresAt;
    }

    /**
     * mask bit 4 forces message to null and bit 8 forces expiresAt to null, whatever was passed;
     * for example, mask 12 yields both null. The marker argument is ignored.
     */
    public CloudStatus(boolean ok, String status, String message, Long expiresAt, int mask, DefaultConstructorMarker marker) {
        this(ok, status, (mask & 4) != 0 ? null : message, (mask & 8) != 0 ? null : expiresAt);
    }
}
