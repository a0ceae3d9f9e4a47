/*
 * Carries one mail's detail: id and subject are required, the address lines and both body forms
 * may be null, and attachments is a required list. Equality and hashing cover all eight fields in
 * declaration order, and toString prints them in the same order.
 */
package app.chat;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.Intrinsics;

/** Détail d'un message mail (corps + pièces jointes). */
public final class MailPreview {
    @NotNull public final String id;
    @NotNull public final String subject;
    public final String from;
    public final String to;
    public final String cc;
    public final String bodyHtml;
    public final String bodyText;
    @NotNull public final List attachments;

    public MailPreview(
            @NotNull String id,
            @NotNull String subject,
            String from,
            String to,
            String cc,
            String bodyHtml,
            String bodyText,
            @NotNull List<Attachment> attachments) {
        // Only id, subject and attachments are null-checked; the other five arguments are stored
        // as given, nulls included.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(subject, "subject");
        Intrinsics.checkNotNullParameter(attachments, "attachments");
        this.id = id;
        this.subject = subject;
        this.from = from;
        this.to = to;
        this.cc = cc;
        this.bodyHtml = bodyHtml;
        this.bodyText = bodyText;
        // The list reference passed in is kept as is, not copied.
        this.attachments = attachments;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MailPreview)) {
            return false;
        }
        MailPreview other = (MailPreview) o;
        if (!Intrinsics.areEqual(id, other.id)) {
            return false;
        }
        if (!Intrinsics.areEqual(subject, other.subject)) {
            return false;
        }
        if (!Intrinsics.areEqual(from, other.from)) {
            return false;
        }
        if (!Intrinsics.areEqual(to, other.to)) {
            return false;
        }
        if (!Intrinsics.areEqual(cc, other.cc)) {
            return false;
        }
        if (!Intrinsics.areEqual(bodyHtml, other.bodyHtml)) {
            return false;
        }
        if (!Intrinsics.areEqual(bodyText, other.bodyText)) {
            return false;
        }
        // The list is compared with List.equals, so equal elements in the same order match even
        // across different list objects.
        if (!Intrinsics.areEqual(attachments, other.attachments)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Each step adds a field's hash, then multiplies by 31, with a null field adding 0;
        // attachments is added last, without a multiply. With every nullable field null, the
        // result is id.hashCode()·31^7 + subject.hashCode()·31^6 + attachments.hashCode(),
        // wrapping on int overflow.
        int result = id.hashCode() * 31;
        int withSubject = (result + subject.hashCode()) * 31;
        int withFrom = (withSubject + (from == null ? 0 : from.hashCode())) * 31;
        int withTo = (withFrom + (to == null ? 0 : to.hashCode())) * 31;
        int withCc = (withTo + (cc == null ? 0 : cc.hashCode())) * 31;
        int withHtml = (withCc + (bodyHtml == null ? 0 : bodyHtml.hashCode())) * 31;
        int withText = (withHtml + (bodyText != null ? bodyText.hashCode() : 0)) * 31;
        return attachments.hashCode() + withText;
    }

    @Override
    public final String toString() {
        return "MailPreview(id=" + id + ", subject=" + subject + ", from=" + from + ", to=" + to + ", cc=" + cc
                + ", bodyHtml=" + bodyHtml + ", bodyText=" + bodyText + ", attachments=" + attachments + ")";
    }
}
