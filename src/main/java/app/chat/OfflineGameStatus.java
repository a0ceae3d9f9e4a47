/*
 * Immutable snapshot of an offline game pack's install state, with value-based equals, hashCode
 * and toString over its eight constructor fields. The flag value is computed once in the primary
 * constructor from installed and error. The second constructor fills defaults for omitted fields
 * from a bit mask before delegating.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class OfflineGameStatus {
    public final String id;
    public final boolean installed;
    public final boolean updating;
    /**
     * bytes, fileCount and updatedAt become 0 when omitted through the mask constructor.
     */
    public final long bytes;
    public final int fileCount;
    public final long updatedAt;
    public final String localUrl;
    public final String error;
    /** TRUE when the pack can open offline: installed and no error. Derived, so not in equals. */
    public final Boolean value;

    public OfflineGameStatus(String id, boolean installed, boolean updating, long bytes, int fileCount, long updatedAt, String localUrl, String error) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.installed = installed;
        this.updating = updating;
        this.bytes = bytes;
        this.fileCount = fileCount;
        this.updatedAt = updatedAt;
        this.localUrl = localUrl;
        this.error = error;
        this.value = Boolean.valueOf(installed && error == null);
    }

    /**
     * Bit 4 resets updating to false; bits 8, 16 and 32 reset bytes, fileCount and updatedAt to 0;
     * bits 64 and 128 reset localUrl and error to null. No bit touches id or installed. For
     * example, mask 12 zeroes updating and bytes and keeps the rest as passed.
     */
    public OfflineGameStatus(String id, boolean installed, boolean updating, long bytes, int fileCount, long updatedAt, String localUrl, String error, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        this(id, installed, (mask & 4) != 0 ? false : updating, (mask & 8) != 0 ? 0L : bytes, (mask & 16) != 0 ? 0 : fileCount, (mask & 32) != 0 ? 0L : updatedAt, (mask & 64) != 0 ? null : localUrl, (mask & 128) != 0 ? null : error);
    }

    @Override
    public final String toString() {
        String id = this.id;
        boolean installed = this.installed;
        boolean updating = this.updating;
        long bytes = this.bytes;
        int fileCount = this.fileCount;
        long updatedAt = this.updatedAt;
        String localUrl = this.localUrl;
        String error = this.error;
        StringBuilder sb = new StringBuilder("OfflineGameStatus(id=");
        sb.append(id);
        sb.append(", installed=");
        sb.append(installed);
        sb.append(", updating=");
        sb.append(updating);
        sb.append(", bytes=");
        sb.append(bytes);
        sb.append(", fileCount=");
        sb.append(fileCount);
        sb.append(", updatedAt=");
        sb.append(updatedAt);
        sb.append(", localUrl=");
        sb.append(localUrl);
        sb.append(", error=");
        sb.append(error);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        // Folds each field into a running total multiplied by 31, so field order matters, and a
        // null localUrl or error adds 0.
        int result = ((((((((((this.id.hashCode() * 31) + Boolean.hashCode(this.installed)) * 31) + Boolean.hashCode(this.updating)) * 31) + Long.hashCode(this.bytes)) * 31) + Integer.hashCode(this.fileCount)) * 31) + Long.hashCode(this.updatedAt)) * 31;
        String localUrl = this.localUrl;
        int result2 = 0;
        int hashCode = (result + (localUrl == null ? 0 : localUrl.hashCode())) * 31;
        String error = this.error;
        if (error != null) {
            result2 = error.hashCode();
        }
        return hashCode + result2;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OfflineGameStatus)) {
            return false;
        }
        OfflineGameStatus offlineGameStatus = (OfflineGameStatus) other;
        // Compares the same eight fields that hashCode uses, so equal objects hash alike. value
        // follows from installed and error and needs no separate check.
        return Intrinsics.areEqual(this.id, offlineGameStatus.id) && this.installed == offlineGameStatus.installed && this.updating == offlineGameStatus.updating && this.bytes == offlineGameStatus.bytes && this.fileCount == offlineGameStatus.fileCount && this.updatedAt == offlineGameStatus.updatedAt && Intrinsics.areEqual(this.localUrl, offlineGameStatus.localUrl) && Intrinsics.areEqual(this.error, offlineGameStatus.error);
    }
}
