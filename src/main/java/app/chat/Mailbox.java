/*
 * Groups a mailbox's optional address hint, its unread count and its message list; equals,
 * hashCode and toString cover those three fields.
 */
package app.chat;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import kotlin.jvm.internal.Intrinsics;

/** Boîte mail : indice d'adresse, nombre de non-lus et messages. */
public final class Mailbox {
    public final String emailHint;
    public final int unreadCount;
    @NotNull public final List messages;

    public Mailbox(
            String emailHint, int unreadCount, @NotNull List<EmailSummary> messages) {
        // Only the message list is null-checked; a null emailHint is allowed and hashes as 0.
        Intrinsics.checkNotNullParameter(messages, "messages");
        this.emailHint = emailHint;
        this.unreadCount = unreadCount;
        this.messages = messages;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Mailbox)) {
            return false;
        }
        Mailbox other = (Mailbox) o;
        if (!Intrinsics.areEqual(emailHint, other.emailHint)) {
            return false;
        }
        if (unreadCount != other.unreadCount) {
            return false;
        }
        if (!Intrinsics.areEqual(messages, other.messages)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = (emailHint == null ? 0 : emailHint.hashCode()) * 31;
        // Integer.hashCode returns the count itself, so a null hint, 3 unread and an empty list
        // (hash 1) give (0·31 + 3)·31 + 1 = 94.
        int withUnread = (Integer.hashCode(unreadCount) + result) * 31;
        return messages.hashCode() + withUnread;
    }

    @Override
    public final String toString() {
        return "Mailbox(emailHint=" + emailHint + ", unreadCount=" + unreadCount + ", messages=" + messages + ")";
    }
}
