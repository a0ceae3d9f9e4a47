/*
 * Holds one attachment's id, optional filename and optional size as an immutable value with
 * value-based equality. The constructor rejects a null id, but filename and size may be null.
 */
package app.chat;

import kotlin.jvm.internal.Intrinsics;

public final class Attachment {

    public final String id;
    public final String filename;
    public final Integer size;

    public Attachment(String id, String filename, Integer size) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.id = id;
        this.filename = filename;
        this.size = size;
    }

    /**
     * Two attachments are equal only when all three fields match, with null matching null.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Attachment)) {
            return false;
        }
        Attachment attachment = (Attachment) other;
        if (!Intrinsics.areEqual(this.id, attachment.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.filename, attachment.filename)) {
            return false;
        }
        return Intrinsics.areEqual(this.size, attachment.size);
    }

    /**
     * Combines id, filename and size in that order with the 31-multiplier chain, counting a null
     * field as 0, so equal attachments always hash equally.
     */
    @Override
    public final int hashCode() {
        int iHashCode = this.id.hashCode() * 31;
        String filename = this.filename;
        int iHashCode2 = (iHashCode + (filename == null ? 0 : filename.hashCode())) * 31;
        Integer size = this.size;
        return iHashCode2 + (size != null ? size.hashCode() : 0);
    }

    @Override
    public final String toString() {
        return "Attachment(id=" + this.id + ", filename=" + this.filename + ", size=" + this.size + ")";
    }
}
