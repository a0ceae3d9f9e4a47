/*
 * Immutable value holding four optional link strings, with equality, hashing and the text form all
 * computed over the four fields in declaration order.
 */
package app.chat;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ChannelLinks {

    public final String whatsapp;

    public final String dikalo;

    public final String web;

    public final String sms;

    public ChannelLinks() {
        // Mask 15 sets bits 1, 2, 4 and 8, so every field starts as null.
        this(null, null, null, null, 15, null);
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChannelLinks)) {
            return false;
        }
        ChannelLinks other = (ChannelLinks) o;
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
        String whatsapp = this.whatsapp;
        int hashCode = 0;
        // Hash follows the 31-multiplier pattern ((h1*31 + h2)*31 + h3)*31 + h4, with a null field
        // counting as 0; links that are all null hash to 0.
        int hashCode2 = (whatsapp == null ? 0 : whatsapp.hashCode()) * 31;
        String dikalo = this.dikalo;
        int hashCode3 = (hashCode2 + (dikalo == null ? 0 : dikalo.hashCode())) * 31;
        String web = this.web;
        int hashCode4 = (hashCode3 + (web == null ? 0 : web.hashCode())) * 31;
        String sms = this.sms;
        if (sms != null) {
            hashCode = sms.hashCode();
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

    public ChannelLinks(String whatsapp, String dikalo, String web, String sms, int mask, DefaultConstructorMarker marker) {
        // Each mask bit nulls one argument: 1 the first, 2 the second, 4 the third, 8 the fourth.
        // Mask 5, for example, keeps only the second and fourth values passed.
        this((mask & 1) != 0 ? null : whatsapp, (mask & 2) != 0 ? null : dikalo, (mask & 4) != 0 ? null : web, (mask & 8) != 0 ? null : sms);
    }
}
