package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable chat message. Any field added here must also be added to the full constructor, the
 * defaults constructor, toString, equals, hashCode and copy$default, which all list every field by
 * position.
 */
public final class NearMessage {
    public final String channel;
    public final long createdAt;
    public final boolean delivered;
    public final String fileName;
    public final String forwardedFromName;
    public final String fromId;
    public final String fromName;
    public final String groupId;
    public final String id;
    public final String kind;
    public final String mediaId;
    public final String mediaLocalPath;
    public final String mime;
    public final boolean outgoing;
    public final boolean pendingOnline;
    public final String peerId;
    public final boolean forwarded;
    public final String reactionsJson;
    public final String readByJson;
    public final String replyToId;
    public final String replyToName;
    public final String replyToText;
    public final Long size;
    public final String text;

    /**
     * Defaults constructor: a set bit in i swaps the argument for a fixed value. Bit 32 stamps
     * createdAt with the current time. Bits 64, 128 and 4194304 give false. Bit 256 gives kind
     * "text". Bits 32768 and 65536 give "[]" for reactionsJson and readByJson. The remaining bits
     * up to 8388608 give null. No bit covers id, peerId, text, outgoing or channel, so those
     * always come from the caller. Example: i = 288 (32 + 256) stamps the time and sets kind to
     * "text", and every other argument is kept. marker is never read.
     */
    public NearMessage(String str, String str2, String str3, boolean z, String str4, long j, boolean z1, boolean z3, String str5, String str6, String str7, String str8, Long l, String str9, String str10, String str11, String str12, String str13, String str14, String str15, String str16, String str17, boolean z4, String str18, int i, DefaultConstructorMarker marker) {
        this(str, str2, str3, z, str4, (i & 32) != 0 ? System.currentTimeMillis() : j, (i & 64) != 0 ? false : z1, (i & 128) != 0 ? false : z3, (i & 256) != 0 ? "text" : str5, (i & 512) != 0 ? null : str6, (i & 1024) != 0 ? null : str7, (i & 2048) != 0 ? null : str8, (i & 4096) != 0 ? null : l, (i & 8192) != 0 ? null : str9, (i & 16384) != 0 ? null : str10, (32768 & i) != 0 ? "[]" : str11, (65536 & i) != 0 ? "[]" : str12, (131072 & i) != 0 ? null : str13, (262144 & i) != 0 ? null : str14, (524288 & i) != 0 ? null : str15, (1048576 & i) != 0 ? null : str16, (2097152 & i) != 0 ? null : str17, (4194304 & i) != 0 ? false : z4, (i & 8388608) != 0 ? null : str18);
    }

    /**
     * Arguments map to fields in declaration order: id, peerId, text, outgoing, channel,
     * createdAt, and so on through forwardedFromName.
     */
    public NearMessage(String str, String str2, String str3, boolean z, String str4, long j, boolean z1, boolean z3, String str5, String str6, String str7, String str8, Long l, String str9, String str10, String str11, String str12, String str13, String str14, String str15, String str16, String str17, boolean z4, String str18) {
        Intrinsics.checkNotNullParameter(str, "id");
        Intrinsics.checkNotNullParameter(str2, "peerId");
        Intrinsics.checkNotNullParameter(str3, "text");
        Intrinsics.checkNotNullParameter(str4, "channel");
        Intrinsics.checkNotNullParameter(str5, "kind");
        Intrinsics.checkNotNullParameter(str11, "reactionsJson");
        Intrinsics.checkNotNullParameter(str12, "readByJson");
        this.id = str;
        this.peerId = str2;
        this.text = str3;
        this.outgoing = z;
        this.channel = str4;
        this.createdAt = j;
        this.delivered = z1;
        this.pendingOnline = z3;
        this.kind = str5;
        this.mediaId = str6;
        this.mime = str7;
        this.fileName = str8;
        this.size = l;
        this.mediaLocalPath = str9;
        this.groupId = str10;
        this.reactionsJson = str11;
        this.readByJson = str12;
        this.fromId = str13;
        this.fromName = str14;
        this.replyToId = str15;
        this.replyToText = str16;
        this.replyToName = str17;
        this.forwarded = z4;
        this.forwardedFromName = str18;
    }

    /**
     * Prints every field, message text and reply text included.
     */
    @Override
    public final String toString() {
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

    /** Same as copy$default (the name NearStore calls). */
    public static NearMessage copy(NearMessage nearMessage, String str, String str2, boolean z, boolean z1, String str3, String str4, String str5, String str6, int i) {
        return copy$default(nearMessage, str, str2, z, z1, str3, str4, str5, str6, i);
    }

    /**
     * A set bit in i keeps that field from nearMessage. With a clear bit, peerId, channel,
     * delivered, pendingOnline, mediaId, mediaLocalPath, reactionsJson and readByJson take the
     * matching argument. Bit values follow the defaults constructor: 1 id, 2 peerId, 4 text, 16
     * channel, 64 delivered, 128 pendingOnline, 512 mediaId, 8192 mediaLocalPath, 32768
     * reactionsJson, 65536 readByJson.
     */
    public static NearMessage copy$default(NearMessage nearMessage, String str, String str2, boolean z, boolean z1, String str3, String str4, String str5, String str6, int i) {
        NearMessage nearMessage2 = nearMessage;
        int i2 = i;
        String str7 = (i2 & 1) != 0 ? nearMessage2.id : null;
        if ((i2 & 2) != 0) {
            str = nearMessage2.peerId;
        }
        String str8 = str;
        String str9 = (i2 & 4) != 0 ? nearMessage2.text : null;
        boolean z3 = (i2 & 8) != 0 ? nearMessage2.outgoing : false;
        String str10 = (i2 & 16) != 0 ? nearMessage2.channel : str2;
        long j = (i2 & 32) != 0 ? nearMessage2.createdAt : 0;
        boolean z4 = (i2 & 64) != 0 ? nearMessage2.delivered : z;
        boolean z5 = (i2 & 128) != 0 ? nearMessage2.pendingOnline : z1;
        String str11 = (i2 & 256) != 0 ? nearMessage2.kind : null;
        String str12 = (i2 & 512) != 0 ? nearMessage2.mediaId : str3;
        String str13 = (i2 & 1024) != 0 ? nearMessage2.mime : null;
        String str14 = (i2 & 2048) != 0 ? nearMessage2.fileName : null;
        Long l = (i2 & 4096) != 0 ? nearMessage2.size : null;
        String str15 = (i2 & 8192) != 0 ? nearMessage2.mediaLocalPath : str4;
        String str16 = (i2 & 16384) != 0 ? nearMessage2.groupId : null;
        String str17 = (i2 & 32768) != 0 ? nearMessage2.reactionsJson : str5;
        String str18 = (i2 & 65536) != 0 ? nearMessage2.readByJson : str6;
        String str19 = (i2 & 131072) != 0 ? nearMessage2.fromId : null;
        String str20 = (i2 & 262144) != 0 ? nearMessage2.fromName : null;
        String str21 = (i2 & 524288) != 0 ? nearMessage2.replyToId : null;
        String str22 = (i2 & 1048576) != 0 ? nearMessage2.replyToText : null;
        String str23 = (i2 & 2097152) != 0 ? nearMessage2.replyToName : null;
        boolean z6 = (i2 & 4194304) != 0 ? nearMessage2.forwarded : false;
        String str26 = (i2 & 8388608) != 0 ? nearMessage2.forwardedFromName : null;
        nearMessage.getClass();
        Intrinsics.checkNotNullParameter(str7, "id");
        Intrinsics.checkNotNullParameter(str8, "peerId");
        Intrinsics.checkNotNullParameter(str9, "text");
        Intrinsics.checkNotNullParameter(str10, "channel");
        Intrinsics.checkNotNullParameter(str11, "kind");
        Intrinsics.checkNotNullParameter(str17, "reactionsJson");
        Intrinsics.checkNotNullParameter(str18, "readByJson");
        return new NearMessage(str7, str8, str9, z3, str10, j, z4, z5, str11, str12, str13, str14, l, str15, str16, str17, str18, str19, str20, str21, str22, str23, z6, str26);
    }

    /**
     * All 24 fields take part, so two copies of one message that differ only in delivered,
     * pendingOnline or readByJson are not equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NearMessage)) {
            return false;
        }
        NearMessage nearMessage = (NearMessage) obj;
        return Intrinsics.areEqual(this.id, nearMessage.id) && Intrinsics.areEqual(this.peerId, nearMessage.peerId) && Intrinsics.areEqual(this.text, nearMessage.text) && this.outgoing == nearMessage.outgoing && Intrinsics.areEqual(this.channel, nearMessage.channel) && this.createdAt == nearMessage.createdAt && this.delivered == nearMessage.delivered && this.pendingOnline == nearMessage.pendingOnline && Intrinsics.areEqual(this.kind, nearMessage.kind) && Intrinsics.areEqual(this.mediaId, nearMessage.mediaId) && Intrinsics.areEqual(this.mime, nearMessage.mime) && Intrinsics.areEqual(this.fileName, nearMessage.fileName) && Intrinsics.areEqual(this.size, nearMessage.size) && Intrinsics.areEqual(this.mediaLocalPath, nearMessage.mediaLocalPath) && Intrinsics.areEqual(this.groupId, nearMessage.groupId) && Intrinsics.areEqual(this.reactionsJson, nearMessage.reactionsJson) && Intrinsics.areEqual(this.readByJson, nearMessage.readByJson) && Intrinsics.areEqual(this.fromId, nearMessage.fromId) && Intrinsics.areEqual(this.fromName, nearMessage.fromName) && Intrinsics.areEqual(this.replyToId, nearMessage.replyToId) && Intrinsics.areEqual(this.replyToText, nearMessage.replyToText) && Intrinsics.areEqual(this.replyToName, nearMessage.replyToName) && this.forwarded == nearMessage.forwarded && Intrinsics.areEqual(this.forwardedFromName, nearMessage.forwardedFromName);
    }

    /**
     * Covers the same fields in the same order as equals, folding with a factor of 31. A null
     * optional field adds 0. Keep this in step with equals or hashed collections will misbehave.
     */
    @Override
    public final int hashCode() {
        int e = ((((this.id.hashCode() * 31 + this.peerId.hashCode()) * 31 + this.text.hashCode()) * 31 + Boolean.hashCode(this.outgoing)) * 31 + this.channel.hashCode()) * 31;
        int hashCode = Long.hashCode(this.createdAt);
        int hashCode2 = Boolean.hashCode(this.delivered);
        int hashCode3 = Boolean.hashCode(this.pendingOnline);
        int e2 = ((hashCode3 + ((hashCode2 + ((hashCode + e) * 31)) * 31)) * 31 + this.kind.hashCode()) * 31;
        String str = this.mediaId;
        int i = 0;
        int hashCode4 = (e2 + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.mime;
        int hashCode5 = (hashCode4 + (str2 == null ? 0 : str2.hashCode())) * 31;
        String str3 = this.fileName;
        int hashCode6 = (hashCode5 + (str3 == null ? 0 : str3.hashCode())) * 31;
        Long l = this.size;
        int hashCode7 = (hashCode6 + (l == null ? 0 : l.hashCode())) * 31;
        String str4 = this.mediaLocalPath;
        int hashCode8 = (hashCode7 + (str4 == null ? 0 : str4.hashCode())) * 31;
        String str5 = this.groupId;
        int e3 = (((hashCode8 + (str5 == null ? 0 : str5.hashCode())) * 31 + this.reactionsJson.hashCode()) * 31 + this.readByJson.hashCode()) * 31;
        String str6 = this.fromId;
        int hashCode9 = (e3 + (str6 == null ? 0 : str6.hashCode())) * 31;
        String str7 = this.fromName;
        int hashCode10 = (hashCode9 + (str7 == null ? 0 : str7.hashCode())) * 31;
        String str8 = this.replyToId;
        int hashCode11 = (hashCode10 + (str8 == null ? 0 : str8.hashCode())) * 31;
        String str9 = this.replyToText;
        int hashCode12 = (hashCode11 + (str9 == null ? 0 : str9.hashCode())) * 31;
        String str10 = this.replyToName;
        int hashCode13 = (hashCode12 + (str10 == null ? 0 : str10.hashCode())) * 31;
        int hashCode14 = (Boolean.hashCode(this.forwarded) + hashCode13) * 31;
        String str11 = this.forwardedFromName;
        if (str11 != null) {
            i = str11.hashCode();
        }
        return hashCode14 + i;
    }
}
