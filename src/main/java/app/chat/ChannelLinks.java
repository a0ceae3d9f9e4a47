package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Holds one link per channel. Any link may be null, and equals and hashCode use all four.
 */
public final class ChannelLinks {

    public final String whatsapp;

    public final String dikalo;

    public final String web;

    public final String sms;

    public ChannelLinks() {
        // Mask 15 sets all four bits, so every link is null.
        this(null, null, null, null, 15, null);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ChannelLinks)) {
            return false;
        }
        ChannelLinks other = (ChannelLinks) obj;
        if (!Intrinsics.areEqual(this.whatsapp, other.whatsapp)) {
            return false;
        }
        if (!Intrinsics.areEqual(dikalo, other.dikalo)) {
            return false;
        }
        if (!Intrinsics.areEqual(web, other.web)) {
            return false;
        }
        return Intrinsics.areEqual(sms, other.sms);
    }

    @Override
    public final int hashCode() {
        String str = this.whatsapp;
        int hashCode = 0;
        // Folds the fields in declaration order with multiplier 31. A null field adds 0.
        int hashCode2 = (str == null ? 0 : str.hashCode()) * 31;
        String str2 = this.dikalo;
        int hashCode3 = (hashCode2 + (str2 == null ? 0 : str2.hashCode())) * 31;
        String str3 = this.web;
        int hashCode4 = (hashCode3 + (str3 == null ? 0 : str3.hashCode())) * 31;
        String str4 = this.sms;
        if (str4 != null) {
            hashCode = str4.hashCode();
        }
        return hashCode4 + hashCode;
    }

    @Override
    public final String toString() {
        return new StringBuilder("TaraChannelLinks(whatsapp=").append(whatsapp).append(", dikalo=")
                .append(dikalo).append(", web=").append(web).append(", sms=").append(sms).append(")").toString();
    }

    public ChannelLinks(String whatsapp, String dikalo, String web, String sms) {
        this.whatsapp = whatsapp;
        this.dikalo = dikalo;
        this.web = web;
        this.sms = sms;
    }

    /**
     * Each mask bit nulls one argument: 1 whatsapp, 2 dikalo, 4 web, 8 sms. For example, mask 5
     * drops whatsapp and web. The marker is never read.
     */
    public ChannelLinks(String whatsapp, String dikalo, String web, String sms, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? null : whatsapp, (mask & 2) != 0 ? null : dikalo, (mask & 4) != 0 ? null : web, (mask & 8) != 0 ? null : sms);
    }
}
