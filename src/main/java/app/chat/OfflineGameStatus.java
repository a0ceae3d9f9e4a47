package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Status of one offline game. equals and hashCode cover all eight fields, so two statuses that
 * differ only in updatedAt are unequal.
 */
public final class OfflineGameStatus {
    public final String id;
    public final boolean installed;
    public final boolean updating;
    public final long bytes;
    public final int fileCount;
    public final long updatedAt;
    public final String localUrl;
    public final String error;
    /** TRUE when the pack can open offline: installed and no error. Derived, so not in equals. */
    public final Boolean value;

    /**
     * id must be non-null. localUrl and error may be null.
     */
    public OfflineGameStatus(String str, boolean z, boolean z2, long j, int i, long j2, String str2, String str3) {
        Intrinsics.checkNotNullParameter(str, "id");
        this.id = str;
        this.installed = z;
        this.updating = z2;
        this.bytes = j;
        this.fileCount = i;
        this.updatedAt = j2;
        this.localUrl = str2;
        this.error = str3;
        this.value = Boolean.valueOf(z && str3 == null);
    }

    /**
     * Default-argument form. Mask bit 4 defaults updating to false, bit 8 bytes to 0, bit 16
     * fileCount to 0 and bit 32 updatedAt to 0, while bits 64 and 128 null the two strings. With
     * mask 252, only id and installed are kept.
     */
    public OfflineGameStatus(String str, boolean z, boolean z2, long j, int i, long j2, String str2, String str3, int i2, DefaultConstructorMarker defaultConstructorMarker) {
        this(str, z, (i2 & 4) != 0 ? false : z2, (i2 & 8) != 0 ? 0L : j, (i2 & 16) != 0 ? 0 : i, (i2 & 32) != 0 ? 0L : j2, (i2 & 64) != 0 ? null : str2, (i2 & 128) != 0 ? null : str3);
    }

    @Override
    public final String toString() {
        String str = this.id;
        boolean z = this.installed;
        boolean z2 = this.updating;
        long j = this.bytes;
        int i = this.fileCount;
        long j2 = this.updatedAt;
        String str2 = this.localUrl;
        String str3 = this.error;
        StringBuilder sb = new StringBuilder("OfflineGameStatus(id=");
        sb.append(str);
        sb.append(", installed=");
        sb.append(z);
        sb.append(", updating=");
        sb.append(z2);
        sb.append(", bytes=");
        sb.append(j);
        sb.append(", fileCount=");
        sb.append(i);
        sb.append(", updatedAt=");
        sb.append(j2);
        sb.append(", localUrl=");
        sb.append(str2);
        sb.append(", error=");
        sb.append(str3);
        sb.append(")");
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        // Fields are folded with multiplier 31 in the same order equals compares them. A null
        // string adds 0.
        int result = ((((((((((this.id.hashCode() * 31) + Boolean.hashCode(this.installed)) * 31) + Boolean.hashCode(this.updating)) * 31) + Long.hashCode(this.bytes)) * 31) + Integer.hashCode(this.fileCount)) * 31) + Long.hashCode(this.updatedAt)) * 31;
        String str = this.localUrl;
        int result2 = 0;
        int hashCode = (result + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.error;
        if (str2 != null) {
            result2 = str2.hashCode();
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
        return Intrinsics.areEqual(this.id, offlineGameStatus.id) && this.installed == offlineGameStatus.installed && this.updating == offlineGameStatus.updating && this.bytes == offlineGameStatus.bytes && this.fileCount == offlineGameStatus.fileCount && this.updatedAt == offlineGameStatus.updatedAt && Intrinsics.areEqual(this.localUrl, offlineGameStatus.localUrl) && Intrinsics.areEqual(this.error, offlineGameStatus.error);
    }
}
