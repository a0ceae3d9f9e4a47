/*
 * Holds one chat message as an immutable value: text or media metadata, delivery and read state,
 * reactions, group, sender, reply and forward details. Equality, hashing and the string form cover
 * all 24 fields, so two messages are equal only when every field matches. New instances come from
 * three places. The full constructor sets every field, and the defaults constructor fills chosen
 * fields from a bit mask. copy rebuilds a message field by field and lets a caller replace
 * delivery, media and reaction state while keeping the rest.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable chat message. Any field added here must also be added to the full constructor, the
 * defaults constructor, toString, equals, hashCode and copy, which all list every field by
 * position.
 */
public final class NearMessage {
    public final String channel;
    /**
     * Milliseconds since the epoch when the defaults constructor stamps it from
     * System.currentTimeMillis. copy puts 0 here unless bit 32 keeps the original.
     */
    public final long createdAt;
    public final boolean delivered;
    public final String fileName;
    public final String forwardedFromName;
    public final String fromId;
    public final String fromName;
    public final String groupId;
    public final String id;
    /**
     * Never null; the defaults constructor supplies "text" when bit 256 is set.
     */
    public final String kind;
    public final String mediaId;
    public final String mediaLocalPath;
    public final String mime;
    public final boolean outgoing;
    public final boolean pendingOnline;
    public final String peerId;
    public final boolean forwarded;
    /**
     * JSON text for reactions and read receipts. Both are non-null and default to the empty array
     * "[]" rather than null.
     */
    public final String reactionsJson;
    public final String readByJson;
    public final String replyToId;
    public final String replyToName;
    public final String replyToText;
    /**
     * Boxed so that an unknown size can be null. equals compares it with Intrinsics.areEqual and
     * hashCode maps null to 0.
     */
    public final Long size;
    public final String text;

    /**
     * Defaults constructor: a set bit in mask swaps the argument for a fixed value. Bit 32 stamps
     * createdAt with the current time. Bits 64, 128 and 4194304 give false. Bit 256 gives kind
     * "text". Bits 32768 and 65536 give "[]" for reactionsJson and readByJson. The remaining bits
     * up to 8388608 give null. No bit covers id, peerId, text, outgoing or channel, so those
     * always come from the caller. Example: mask = 288 (32 + 256) stamps the time and sets kind to
     * "text", and every other argument is kept. marker is never read.
     */
    public NearMessage(String id, String peerId, String text, boolean outgoing, String channel, long createdAt, boolean delivered, boolean pendingOnline, String kind, String mediaId, String mime, String fileName, Long size, String mediaLocalPath, String groupId, String reactionsJson, String readByJson, String fromId, String fromName, String replyToId, String replyToText, String replyToName, boolean forwarded, String forwardedFromName, int mask, DefaultConstructorMarker marker) {
        // Resolves each masked argument and then delegates, so the full constructor's null checks
        // still apply. With bit 256 clear and a null kind, construction throws.
        this(id, peerId, text, outgoing, channel, (mask & 32) != 0 ? System.currentTimeMillis() : createdAt, (mask & 64) != 0 ? false : delivered, (mask & 128) != 0 ? false : pendingOnline, (mask & 256) != 0 ? "text" : kind, (mask & 512) != 0 ? null : mediaId, (mask & 1024) != 0 ? null : mime, (mask & 2048) != 0 ? null : fileName, (mask & 4096) != 0 ? null : size, (mask & 8192) != 0 ? null : mediaLocalPath, (mask & 16384) != 0 ? null : groupId, (32768 & mask) != 0 ? "[]" : reactionsJson, (65536 & mask) != 0 ? "[]" : readByJson, (131072 & mask) != 0 ? null : fromId, (262144 & mask) != 0 ? null : fromName, (524288 & mask) != 0 ? null : replyToId, (1048576 & mask) != 0 ? null : replyToText, (2097152 & mask) != 0 ? null : replyToName, (4194304 & mask) != 0 ? false : forwarded, (mask & 8388608) != 0 ? null : forwardedFromName);
    }

    public NearMessage(String id, String peerId, String text, boolean outgoing, String channel, long createdAt, boolean delivered, boolean pendingOnline, String kind, String mediaId, String mime, String fileName, Long size, String mediaLocalPath, String groupId, String reactionsJson, String readByJson, String fromId, String fromName, String replyToId, String replyToText, String replyToName, boolean forwarded, String forwardedFromName) {
        // Seven fields are rejected when null: id, peerId, text, channel, kind, reactionsJson and
        // readByJson. Every other reference field may be null.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(peerId, "peerId");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(channel, "channel");
        Intrinsics.checkNotNullParameter(kind, "kind");
        Intrinsics.checkNotNullParameter(reactionsJson, "reactionsJson");
        Intrinsics.checkNotNullParameter(readByJson, "readByJson");
        this.id = id;
        this.peerId = peerId;
        this.text = text;
        this.outgoing = outgoing;
        this.channel = channel;
        this.createdAt = createdAt;
        this.delivered = delivered;
        this.pendingOnline = pendingOnline;
        this.kind = kind;
        this.mediaId = mediaId;
        this.mime = mime;
        this.fileName = fileName;
        this.size = size;
        this.mediaLocalPath = mediaLocalPath;
        this.groupId = groupId;
        this.reactionsJson = reactionsJson;
        this.readByJson = readByJson;
        this.fromId = fromId;
        this.fromName = fromName;
        this.replyToId = replyToId;
        this.replyToText = replyToText;
        this.replyToName = replyToName;
        this.forwarded = forwarded;
        this.forwardedFromName = forwardedFromName;
    }

    @Override
    public final String toString() {
        // Prints every field in constructor order as name=value. Null fields are printed as "null"
        // by StringBuilder.append.
        StringBuilder sb = new StringBuilder("NearMessage(id=");
        sb.append(this.id);
        sb.append(", peerId=");
        sb.append(this.peerId);
        sb.append(", text=");
        sb.append(this.text);
        sb.append(", outgoing=");
        sb.append(this.outgoing);
        sb.append(", channel=");
        sb.append(this.channel);
        sb.append(", createdAt=");
        sb.append(this.createdAt);
        sb.append(", delivered=");
        sb.append(this.delivered);
        sb.append(", pendingOnline=");
        sb.append(this.pendingOnline);
        sb.append(", kind=");
        sb.append(this.kind);
        sb.append(", mediaId=");
        sb.append(this.mediaId);
        sb.append(", mime=");
        sb.append(this.mime);
        sb.append(", fileName=");
        sb.append(this.fileName);
        sb.append(", size=");
        sb.append(this.size);
        sb.append(", mediaLocalPath=");
        sb.append(this.mediaLocalPath);
        sb.append(", groupId=");
        sb.append(this.groupId);
        sb.append(", reactionsJson=");
        sb.append(this.reactionsJson);
        sb.append(", readByJson=");
        sb.append(this.readByJson);
        sb.append(", fromId=");
        sb.append(this.fromId);
        sb.append(", fromName=");
        sb.append(this.fromName);
        sb.append(", replyToId=");
        sb.append(this.replyToId);
        sb.append(", replyToText=");
        sb.append(this.replyToText);
        sb.append(", replyToName=");
        sb.append(this.replyToName);
        sb.append(", forwarded=");
        sb.append(this.forwarded);
        sb.append(", forwardedFromName=");
        return sb.append(this.forwardedFromName).append(")").toString();
    }

    /**
     * A set bit in mask keeps that field from nearMessage. With a clear bit, peerId, channel,
     * delivered, pendingOnline, mediaId, mediaLocalPath, reactionsJson and readByJson take the
     * matching argument. Bit values follow the defaults constructor: 1 id, 2 peerId, 4 text, 16
     * channel, 64 delivered, 128 pendingOnline, 512 mediaId, 8192 mediaLocalPath, 32768
     * reactionsJson, 65536 readByJson.
     */
    public static NearMessage copy(NearMessage nearMessage, String peerId, String channel, boolean delivered, boolean pendingOnline, String mediaId, String mediaLocalPath, String reactionsJson, String readByJson, int mask) {
        // original and keepBits are plain aliases of the parameters. Every field is resolved into
        // a local first, and the object is built once at the end.
        NearMessage original = nearMessage;
        int keepBits = mask;
        // Fields with no matching argument, such as id, text, kind and createdAt, come only from
        // nearMessage. A clear bit gives null, false or 0 instead.
        String newId = (keepBits & 1) != 0 ? original.id : null;
        // peerId is overwritten in place before being copied to newPeerId, so with bit 2 set the
        // peerId argument is ignored.
        if ((keepBits & 2) != 0) {
            peerId = original.peerId;
        }
        String newPeerId = peerId;
        String newText = (keepBits & 4) != 0 ? original.text : null;
        boolean newOutgoing = (keepBits & 8) != 0 ? original.outgoing : false;
        String newChannel = (keepBits & 16) != 0 ? original.channel : channel;
        long newCreatedAt = (keepBits & 32) != 0 ? original.createdAt : 0;
        // delivered, pendingOnline, mediaId and mediaLocalPath fall back to their arguments, not
        // to a default. A clear bit 512 with a null mediaId argument gives a copy with no media
        // id.
        boolean newDelivered = (keepBits & 64) != 0 ? original.delivered : delivered;
        boolean newPendingOnline = (keepBits & 128) != 0 ? original.pendingOnline : pendingOnline;
        String newKind = (keepBits & 256) != 0 ? original.kind : null;
        String newMediaId = (keepBits & 512) != 0 ? original.mediaId : mediaId;
        String newMime = (keepBits & 1024) != 0 ? original.mime : null;
        String newFileName = (keepBits & 2048) != 0 ? original.fileName : null;
        Long newSize = (keepBits & 4096) != 0 ? original.size : null;
        String newMediaLocalPath = (keepBits & 8192) != 0 ? original.mediaLocalPath : mediaLocalPath;
        String newGroupId = (keepBits & 16384) != 0 ? original.groupId : null;
        // Example: a mask that keeps every field except bit 32768, with reactionsJson "[]", yields
        // a copy whose reactions are emptied.
        String newReactionsJson = (keepBits & 32768) != 0 ? original.reactionsJson : reactionsJson;
        String newReadByJson = (keepBits & 65536) != 0 ? original.readByJson : readByJson;
        String newFromId = (keepBits & 131072) != 0 ? original.fromId : null;
        String newFromName = (keepBits & 262144) != 0 ? original.fromName : null;
        String newReplyToId = (keepBits & 524288) != 0 ? original.replyToId : null;
        String newReplyToText = (keepBits & 1048576) != 0 ? original.replyToText : null;
        String newReplyToName = (keepBits & 2097152) != 0 ? original.replyToName : null;
        boolean newForwarded = (keepBits & 4194304) != 0 ? original.forwarded : false;
        String newForwardedFromName = (keepBits & 8388608) != 0 ? original.forwardedFromName : null;
        nearMessage.getClass();
        // These checks throw when a non-null field resolved to null. Callers must therefore set
        // bits 1, 4 and 256, and must pass non-null peerId, channel, reactionsJson and readByJson
        // whenever those bits are clear.
        Intrinsics.checkNotNullParameter(newId, "id");
        Intrinsics.checkNotNullParameter(newPeerId, "peerId");
        Intrinsics.checkNotNullParameter(newText, "text");
        Intrinsics.checkNotNullParameter(newChannel, "channel");
        Intrinsics.checkNotNullParameter(newKind, "kind");
        Intrinsics.checkNotNullParameter(newReactionsJson, "reactionsJson");
        Intrinsics.checkNotNullParameter(newReadByJson, "readByJson");
        // Example: mask 16777151, which is all 24 bits except 64, keeps every field and takes only
        // delivered from the argument.
        return new NearMessage(newId, newPeerId, newText, newOutgoing, newChannel, newCreatedAt, newDelivered, newPendingOnline, newKind, newMediaId, newMime, newFileName, newSize, newMediaLocalPath, newGroupId, newReactionsJson, newReadByJson, newFromId, newFromName, newReplyToId, newReplyToText, newReplyToName, newForwarded, newForwardedFromName);
    }

    @Override
    public final boolean equals(Object other) {
        // The identity shortcut skips the field-by-field comparison when a message is compared
        // with itself.
        if (this == other) {
            return true;
        }
        // instanceof is also false for null, so equals(null) returns false.
        if (!(other instanceof NearMessage)) {
            return false;
        }
        NearMessage nearMessage = (NearMessage) other;
        // Intrinsics.areEqual treats two nulls as equal, so optional fields that are both null
        // count as equal. Primitive fields are compared with ==, and createdAt must match to the
        // millisecond.
        return Intrinsics.areEqual(this.id, nearMessage.id) && Intrinsics.areEqual(this.peerId, nearMessage.peerId) && Intrinsics.areEqual(this.text, nearMessage.text) && this.outgoing == nearMessage.outgoing && Intrinsics.areEqual(this.channel, nearMessage.channel) && this.createdAt == nearMessage.createdAt && this.delivered == nearMessage.delivered && this.pendingOnline == nearMessage.pendingOnline && Intrinsics.areEqual(this.kind, nearMessage.kind) && Intrinsics.areEqual(this.mediaId, nearMessage.mediaId) && Intrinsics.areEqual(this.mime, nearMessage.mime) && Intrinsics.areEqual(this.fileName, nearMessage.fileName) && Intrinsics.areEqual(this.size, nearMessage.size) && Intrinsics.areEqual(this.mediaLocalPath, nearMessage.mediaLocalPath) && Intrinsics.areEqual(this.groupId, nearMessage.groupId) && Intrinsics.areEqual(this.reactionsJson, nearMessage.reactionsJson) && Intrinsics.areEqual(this.readByJson, nearMessage.readByJson) && Intrinsics.areEqual(this.fromId, nearMessage.fromId) && Intrinsics.areEqual(this.fromName, nearMessage.fromName) && Intrinsics.areEqual(this.replyToId, nearMessage.replyToId) && Intrinsics.areEqual(this.replyToText, nearMessage.replyToText) && Intrinsics.areEqual(this.replyToName, nearMessage.replyToName) && this.forwarded == nearMessage.forwarded && Intrinsics.areEqual(this.forwardedFromName, nearMessage.forwardedFromName);
    }

    @Override
    public final int hashCode() {
        // Folds the field hashes in constructor order as h = h * 31 + fieldHash, the same fields
        // equals checks, so equal messages always hash equal. The first step is id.hashCode() * 31
        // + peerId.hashCode().
        int e = ((((this.id.hashCode() * 31 + this.peerId.hashCode()) * 31 + this.text.hashCode()) * 31 + Boolean.hashCode(this.outgoing)) * 31 + this.channel.hashCode()) * 31;
        int hashCode = Long.hashCode(this.createdAt);
        int hashCode2 = Boolean.hashCode(this.delivered);
        int hashCode3 = Boolean.hashCode(this.pendingOnline);
        // The nested parentheses compute ((e + createdAtHash) * 31 + deliveredHash) * 31 +
        // pendingOnlineHash, then multiply by 31 again before adding the hash of kind.
        int e2 = ((hashCode3 + ((hashCode2 + ((hashCode + e) * 31)) * 31)) * 31 + this.kind.hashCode()) * 31;
        // Nullable fields add 0 when null, so a null mediaId contributes the same as a mediaId
        // whose hash is 0.
        String mediaId = this.mediaId;
        int forwardedFromNameHash = 0;
        int hashCode4 = (e2 + (mediaId == null ? 0 : mediaId.hashCode())) * 31;
        String mime = this.mime;
        int hashCode5 = (hashCode4 + (mime == null ? 0 : mime.hashCode())) * 31;
        String fileName = this.fileName;
        int hashCode6 = (hashCode5 + (fileName == null ? 0 : fileName.hashCode())) * 31;
        Long size = this.size;
        int hashCode7 = (hashCode6 + (size == null ? 0 : size.hashCode())) * 31;
        String mediaLocalPath = this.mediaLocalPath;
        int hashCode8 = (hashCode7 + (mediaLocalPath == null ? 0 : mediaLocalPath.hashCode())) * 31;
        String groupId = this.groupId;
        int e3 = (((hashCode8 + (groupId == null ? 0 : groupId.hashCode())) * 31 + this.reactionsJson.hashCode()) * 31 + this.readByJson.hashCode()) * 31;
        String fromId = this.fromId;
        int hashCode9 = (e3 + (fromId == null ? 0 : fromId.hashCode())) * 31;
        String fromName = this.fromName;
        int hashCode10 = (hashCode9 + (fromName == null ? 0 : fromName.hashCode())) * 31;
        String replyToId = this.replyToId;
        int hashCode11 = (hashCode10 + (replyToId == null ? 0 : replyToId.hashCode())) * 31;
        String replyToText = this.replyToText;
        int hashCode12 = (hashCode11 + (replyToText == null ? 0 : replyToText.hashCode())) * 31;
        String replyToName = this.replyToName;
        int hashCode13 = (hashCode12 + (replyToName == null ? 0 : replyToName.hashCode())) * 31;
        // Boolean.hashCode gives 1231 for true and 1237 for false, the standard Java values.
        int hashCode14 = (Boolean.hashCode(this.forwarded) + hashCode13) * 31;
        String forwardedFromName = this.forwardedFromName;
        if (forwardedFromName != null) {
            forwardedFromNameHash = forwardedFromName.hashCode();
        }
        // Intermediate products may overflow int and wrap around. Java defines this wraparound, so
        // the hash stays deterministic.
        return hashCode14 + forwardedFromNameHash;
    }
}
